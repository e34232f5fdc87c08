// Stand-in for the AMap SDK's CameraUpdate: the vendor SDK is not available to this build. A change
// to the camera made by CameraUpdateFactory; null parts leave that part of the camera as it is.
package com.amap.api.maps;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.LatLng;

public final class CameraUpdate {
	private final LatLng target;
	private final Float zoom;
	private final Float tilt;
	private final Float bearing;

	CameraUpdate(LatLng target, Float zoom, Float tilt, Float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.tilt = tilt;
		this.bearing = bearing;
	}

	/** The camera after this update; the zoom is not clamped here (AMap does that). */
	CameraPosition applyTo(CameraPosition current) {
		return new CameraPosition(target != null ? target : current.target,
				zoom != null ? zoom : current.zoom,
				tilt != null ? tilt : current.tilt,
				bearing != null ? bearing : current.bearing);
	}
}
