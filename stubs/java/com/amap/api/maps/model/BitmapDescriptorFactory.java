// Stand-in for the AMap SDK's BitmapDescriptorFactory: the vendor SDK is not available to this
// build. Only fromResource, the one factory the app calls.
package com.amap.api.maps.model;

public final class BitmapDescriptorFactory {
	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
