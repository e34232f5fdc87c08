// Stand-in for the AMap SDK's Projection: the vendor SDK is not available to this build. Nothing is
// rendered, so the visible region is computed from the camera: a 256-pixel square view (one map
// tile) centred on the target, i.e. 360 / 2^zoom degrees of longitude and latitude across. Map
// projection distortion is ignored.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.VisibleRegion;

public final class Projection {
	private final CameraPosition camera;

	Projection(CameraPosition camera) {
		this.camera = camera;
	}

	public VisibleRegion getVisibleRegion() {
		double half = 180.0 / Math.pow(2, camera.zoom);
		LatLng target = camera.target;
		LatLng southwest = new LatLng(Math.max(-90, target.latitude - half), target.longitude - half);
		LatLng northeast = new LatLng(Math.min(90, target.latitude + half), target.longitude + half);
		return new VisibleRegion(new LatLngBounds(southwest, northeast));
	}
}
