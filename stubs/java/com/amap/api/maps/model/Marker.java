// Stand-in for the AMap SDK's Marker: the vendor SDK is not available to this build. Made by
// AMap.addMarker from a snapshot of the options, so later changes to the options do not move it.
package com.amap.api.maps.model;

import android.view.View;

import com.amap.api.maps.AMap;

public final class Marker {
	private final AMap map;
	private LatLng position;
	private final String title;
	private final BitmapDescriptor icon;
	private boolean infoWindowShown;

	public Marker(AMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.icon = options.getIcon();
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public BitmapDescriptor getIcon() {
		return icon;
	}

	/**
	 * Asks the map's InfoWindowAdapter for the window, getInfoWindow first and getInfoContents when
	 * that returns null. The view is not drawn anywhere.
	 */
	public void showInfoWindow() {
		AMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null) {
			View window = adapter.getInfoWindow(this);
			if (window == null) {
				adapter.getInfoContents(this);
			}
		}
		infoWindowShown = true;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}
}
