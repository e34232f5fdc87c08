// Stand-in for the AMap SDK's Polygon: the vendor SDK is not available to this build. What
// AMap.addPolygon drew; the points are copied, so adding to the options afterwards does not change
// it.
package com.amap.api.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
	private final List<LatLng> points;

	public Polygon(PolygonOptions options) {
		this.points = new ArrayList<LatLng>(options.getPoints());
	}

	public List<LatLng> getPoints() {
		return points;
	}
}
