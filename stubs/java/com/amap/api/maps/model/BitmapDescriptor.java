// Stand-in for the AMap SDK's BitmapDescriptor: the vendor SDK is not available to this build.
// Nothing is drawn, so it only remembers which drawable resource it was made from.
package com.amap.api.maps.model;

public final class BitmapDescriptor {
	private final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	/** Read-back for tests. */
	public int getResourceId() {
		return resourceId;
	}
}
