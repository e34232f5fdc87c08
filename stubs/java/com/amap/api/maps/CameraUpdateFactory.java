// Stand-in for the AMap SDK's CameraUpdateFactory: the vendor SDK is not available to this build.
// Only the factories the app calls.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdateFactory {
	private CameraUpdateFactory() {
	}

	/** Changes only the zoom. */
	public static CameraUpdate zoomTo(float zoom) {
		return new CameraUpdate(null, zoom, null, null);
	}

	/** Changes only the target. */
	public static CameraUpdate changeLatLng(LatLng target) {
		return new CameraUpdate(target, null, null, null);
	}

	/** Replaces target, zoom, tilt and bearing. */
	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position.target, position.zoom, position.tilt, position.bearing);
	}
}
