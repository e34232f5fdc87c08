// Stand-in for the AMap SDK's LatLngBounds: the vendor SDK is not available to this build. Only
// the corners and contains(), which RouteReplayActivity uses to decide whether to move the camera.
package com.amap.api.maps.model;

public final class LatLngBounds {
	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/** Edges count as inside. Bounds crossing the 180th meridian are not handled. */
	public boolean contains(LatLng point) {
		if (point == null) {
			return false;
		}
		return point.latitude >= southwest.latitude && point.latitude <= northeast.latitude
				&& point.longitude >= southwest.longitude && point.longitude <= northeast.longitude;
	}
}
