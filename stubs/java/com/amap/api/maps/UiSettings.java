// Stand-in for the AMap SDK's UiSettings: the vendor SDK is not available to this build. It only
// keeps the setting the app changes.
package com.amap.api.maps;

public final class UiSettings {
	private boolean zoomControlsEnabled = true;

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public boolean isZoomControlsEnabled() {
		return zoomControlsEnabled;
	}
}
