// Stand-in for the AMap SDK's VisibleRegion: the vendor SDK is not available to this build. Only
// the bounds field the app reads.
package com.amap.api.maps.model;

public final class VisibleRegion {
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
