// Stand-in for the AMap SDK's AMap controller: the vendor SDK is not available to this build and
// nothing is rendered under Robolectric. It keeps what the app adds and sets (overlays, camera,
// map type, listeners) so the results can be read back. Methods are synchronized because
// RouteReplayActivity drives the map from a Timer thread.
package com.amap.api.maps;

import android.view.View;

import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polygon;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class AMap {

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnMapClickListener {
		void onMapClick(LatLng latLng);
	}

	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Circle> circles = new ArrayList<Circle>();
	private final List<Polygon> polygons = new ArrayList<Polygon>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	// Zoom range 3 to 20; the zoom bar's percentage label is computed against it.
	private float minZoomLevel = 3f;
	private float maxZoomLevel = 20f;
	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private int mapType = MAP_TYPE_NORMAL;
	private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 10f, 0, 0);
	private InfoWindowAdapter infoWindowAdapter;
	private OnMapClickListener onMapClickListener;

	AMap() {
	}

	public synchronized Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public synchronized Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options);
		circles.add(circle);
		return circle;
	}

	public synchronized Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options);
		polygons.add(polygon);
		return polygon;
	}

	public synchronized Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options);
		polylines.add(polyline);
		return polyline;
	}

	/** Removes every marker and shape; camera, settings and listeners stay. */
	public synchronized void clear() {
		markers.clear();
		circles.clear();
		polygons.clear();
		polylines.clear();
	}

	public synchronized void moveCamera(CameraUpdate update) {
		CameraPosition next = update.applyTo(cameraPosition);
		float zoom = Math.max(minZoomLevel, Math.min(maxZoomLevel, next.zoom));
		cameraPosition = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
	}

	/** Nothing is animated: the camera is at its end position when this returns. */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public synchronized CameraPosition getCameraPosition() {
		return cameraPosition;
	}

	public synchronized Projection getProjection() {
		return new Projection(cameraPosition);
	}

	public synchronized float getMinZoomLevel() {
		return minZoomLevel;
	}

	public synchronized float getMaxZoomLevel() {
		return maxZoomLevel;
	}

	public synchronized void setMinZoomLevel(float zoom) {
		minZoomLevel = zoom;
	}

	public synchronized void setMaxZoomLevel(float zoom) {
		maxZoomLevel = zoom;
	}

	public synchronized int getMapType() {
		return mapType;
	}

	public synchronized void setMapType(int type) {
		mapType = type;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public synchronized void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public synchronized InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public synchronized void setOnMapClickListener(OnMapClickListener listener) {
		onMapClickListener = listener;
	}

	// Read-back for tests: what the map would show and whom a tap would reach. Lists are copies.

	public synchronized OnMapClickListener getOnMapClickListener() {
		return onMapClickListener;
	}

	public synchronized List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	public synchronized List<Circle> getCircles() {
		return new ArrayList<Circle>(circles);
	}

	public synchronized List<Polygon> getPolygons() {
		return new ArrayList<Polygon>(polygons);
	}

	public synchronized List<Polyline> getPolylines() {
		return new ArrayList<Polyline>(polylines);
	}
}
