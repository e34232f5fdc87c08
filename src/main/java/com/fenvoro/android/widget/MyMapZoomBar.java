/*
 * Compound view that inflates a layout holding an AMap MapView plus zoom, map-type and chat
 * buttons, and wraps the map with helpers for drawing a position marker, circular or polygon safe
 * zones and routes. initMap fetches the map once and builds a marker template that updateMark,
 * both drawSafeZone overloads and clearSafezone reuse, so the marker reappears at its last
 * position after each redraw. The last circle and polygon are kept in fields so that updateMark
 * can draw them again after it clears the map. The host activity must forward its lifecycle calls
 * through the onActivity methods, and the widget also serves as the map's info window adapter.
 */
package com.fenvoro.android.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.PolygonOptions;
import com.amap.api.maps.model.PolylineOptions;
import com.fenvoro.android.MyApp;
import com.fenvoro.android.R;
import com.fenvoro.android.ui.VoiceChatActivity;
import com.fenvoro.android.utils.ImgUtils;

import java.util.List;

public class MyMapZoomBar extends RelativeLayout
	implements AMap.InfoWindowAdapter {
	// 定义地图缩放按钮
	private MapView mapView;
	private AMap aMap;
	private TextView tv_zoominfo;
	private ImageView btn_zoomin;
	private ImageView btn_zoomout;
	private ImageView btn_maptype;
	private ImageView btn_chat;
	private MarkerOptions markerOptions;
	private PolygonOptions polygonSafezone;		// 多边形安全区
	private CircleOptions circleSafezone;		// 圆形安全区
	/**
	 * Used to inflate layouts, to start the chat activity and to build each info window.
	 */
	private Context mContext;
	
	//构造函数
	public MyMapZoomBar(Context context) {
		super(context);
		mContext = context;
		init();
	}
	//构造函数
	public MyMapZoomBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
		
	}

	private void init() {

		// With attachToRoot true the inflated children are added to this layout, so the returned
		// view is this layout and the lookups below search it.
		View mapzoombar = LayoutInflater.from(mContext).inflate(R.layout.mapzoombar, this, true);
		tv_zoominfo = (TextView) mapzoombar.findViewById(R.id.tv_zoominfo);
		btn_zoomin = (ImageView) mapzoombar.findViewById(R.id.btn_zoomin);
		btn_zoomout = (ImageView) mapzoombar.findViewById(R.id.btn_zoomout);
		btn_maptype = (ImageView) mapzoombar.findViewById(R.id.btn_maptype);
		btn_chat = (ImageView) mapzoombar.findViewById(R.id.btn_chat);
		
		btn_chat.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(mContext, VoiceChatActivity.class));
			}
		});
				
		
		mapView = (MapView) mapzoombar.findViewById(R.id.map);
		initMap();

		if (aMap != null) {
			// The label is a fixed 85% for the starting zoom of 17.45, not computed with the
			// formula that the button handlers use.
			aMap.animateCamera(CameraUpdateFactory.zoomTo(17.45f));
			tv_zoominfo.setText(String.format("%2.0f%%", 85f));
		}
		
		btn_zoomout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (aMap != null) {
					// Steps out by 0.85 unless that would reach or pass the minimum, in which case
					// it snaps to the minimum and shows 0%. For example, with levels 3 to 20 and
					// zoom 10, the new zoom is 9.15 and the label is (9.15 - 3) / 17 * 100, about
					// 36, shown as "36%".
					if (aMap.getCameraPosition().zoom - 0.85 > aMap.getMinZoomLevel()) {
						float newzoom = (float)(aMap.getCameraPosition().zoom - 0.85);
						aMap.animateCamera(CameraUpdateFactory.zoomTo(newzoom));
						// The percentage is computed from the target newzoom, not by reading the
						// camera position again.
						float scale = (newzoom - aMap.getMinZoomLevel()) /
								(aMap.getMaxZoomLevel() - aMap.getMinZoomLevel());
						tv_zoominfo.setText(String.format("%2.0f%%", scale * 100));
					}else {
						aMap.animateCamera(CameraUpdateFactory.zoomTo(aMap.getMinZoomLevel()));
						tv_zoominfo.setText("0%");
					}
				}
			} 
		});
		
		btn_zoomin.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (aMap != null) {
					// Mirror of zoom out: steps in by 0.85 unless that would reach or pass the
					// maximum, in which case it snaps to the maximum and shows 100%.
					if (aMap.getCameraPosition().zoom + 0.85 < aMap.getMaxZoomLevel()) {
						float newzoom = (float)(aMap.getCameraPosition().zoom + 0.85);
						aMap.animateCamera(CameraUpdateFactory.zoomTo(newzoom));
						float scale = (newzoom - aMap.getMinZoomLevel()) /
								(aMap.getMaxZoomLevel() - aMap.getMinZoomLevel());
						tv_zoominfo.setText(String.format("%2.0f%%", scale * 100));
						
					}else {
						aMap.animateCamera(CameraUpdateFactory.zoomTo(aMap.getMaxZoomLevel()));
						tv_zoominfo.setText("100%");
					}
				}
			}});
		
		btn_maptype.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// This toggles between the normal and satellite maps. Any other current type switches to normal.
				if (aMap.getMapType() == AMap.MAP_TYPE_NORMAL) {
					aMap.setMapType(AMap.MAP_TYPE_SATELLITE);
				}else {
					aMap.setMapType(AMap.MAP_TYPE_NORMAL);
				}
			}});
	}

	
	private void initMap()  
    {  
		// The guard makes repeated calls keep the first map and marker template.
		if (aMap == null) {  
            aMap = mapView.getMap();
            // The map's built-in zoom controls are turned off because this bar's buttons do the
            // zooming.
            aMap.getUiSettings().setZoomControlsEnabled(false);
            // Registering this view means markers get their popup from getInfoWindow below.
            aMap.setInfoWindowAdapter(this);
            
            // Shared marker template: anchor 0.5, 0.5 centres the dot icon on its point, and
            // updateMark fills in the position.
            markerOptions = new MarkerOptions()
	        .anchor(0.5f, 0.5f)
	        .period(50)
	        .title("")
	        .icon(BitmapDescriptorFactory
	            .fromResource(R.drawable.green_dot));
            
            // Initial camera uses zoom 17.45, tilt 30 and bearing 0, the same values updateMark
            // uses for a new point.
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(22.6155056019,114.0390397786), 17.45f, 30, 0)));
        } 
        
    }
	
	public void updateMark(LatLng point) {
		// A null point is ignored and leaves the map unchanged.
		if (point != null) {
			if (aMap == null) {
				init();
			}
			// Clearing removes every overlay, including routes, so only the marker and the stored
			// zones come back below.
			aMap.clear();
			aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(point, 17.45f, 30, 0)));
			tv_zoominfo.setText("85%");
			// Stored in the shared template, so later safe-zone and clear calls re-add the marker
			// at this point.
			markerOptions.position(point);
			aMap.addMarker(markerOptions).showInfoWindow();
			
			if(circleSafezone!=null){
				aMap.addCircle(circleSafezone);
			}
			
			if(polygonSafezone!=null){
				aMap.addPolygon(polygonSafezone);
			}
		}
	}
	
	public void onActivityCreate(Bundle savedInstanceState) {
		// Each onActivity method forwards one lifecycle callback of the host to the MapView.
		mapView.onCreate(savedInstanceState);
	}

	public void onActivityResume() {
		mapView.onResume();
	}

	public void onActivityPause() {
		mapView.onPause();
	}

	public void onActivitySaveInstanceState(Bundle outState) {
		mapView.onSaveInstanceState(outState);
	}

	public void onActivityDestroy() {
		mapView.onDestroy();
		// Drops references to the map, views, options and context after the MapView is destroyed.
		mapView = null;
		aMap = null;
		tv_zoominfo = null;
		btn_zoomin = null;
		btn_zoomout = null;
		markerOptions = null;
		polygonSafezone = null;
		circleSafezone = null;
		mContext = null;
	}
	
	// 画圆(圆心的纬度，经度，半径)
	public void drawSafeZone(double latitude, double longitude, int radius) {
		if (aMap == null) {
			init();
		}
		// Clears the map first, so any route or earlier zone is removed. The polygon field is left
		// as it is, so a later updateMark draws it as well.
		aMap.clear();
		LatLng	centerPoint = new LatLng(latitude, longitude);
		// Radius is in metres. The options are kept so that updateMark can redraw the circle.
		circleSafezone = new CircleOptions().center(centerPoint).radius(radius)
				.fillColor(Color.argb(200, 209, 223, 239)).strokeColor(Color.argb(255, 113, 16, 52)).strokeWidth(3);
		
		aMap.addCircle(circleSafezone);
		
		aMap.addMarker(new MarkerOptions()
		.position(centerPoint)
		.icon(BitmapDescriptorFactory
				.fromResource(R.drawable.mark_safezone))
				);
		
		// Re-adds the position marker removed by clear, without opening its info window.
		if (markerOptions != null) {
			aMap.addMarker(markerOptions);
		}
	}
	
	// 画区域(区域的节点latitude,longitude;latitude,longitude;latitude,longitude;...)
	public void drawSafeZone(String verticesStr) {
		
		// Expects vertices as "lat,lng;lat,lng;...". Null or empty input draws nothing.
		if(verticesStr == null || verticesStr.length() == 0){
			return;
		}
		if (aMap == null) {
			init();
		}
		// This overload does not clear the map, so the polygon and another copy of the marker are
		// drawn over existing overlays.
		if (markerOptions != null) {
			aMap.addMarker(markerOptions);
		}
		String[] vertices = verticesStr.split(";");
		// A string of only semicolons, such as ";;", splits into zero parts and draws nothing.
		if (vertices.length > 0) {
			polygonSafezone = new PolygonOptions()
					.fillColor(Color.argb(200, 209, 223, 239))
					.strokeColor(Color.argb(255, 113, 16, 52))
					.strokeWidth(3);
			for(int i = 0; i < vertices.length; i++){
				try {
    				// A vertex without a comma throws ArrayIndexOutOfBoundsException and a
    				// non-numeric part throws NumberFormatException. Either one discards the whole
    				// polygon, though the marker added above stays.
    				double lat = Double.parseDouble(vertices[i].split(",")[0]);
    				double lng = Double.parseDouble(vertices[i].split(",")[1]);
    				polygonSafezone.add(new LatLng(lat, lng));
				} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
    				e.printStackTrace();
    				polygonSafezone = null;
    				return;
				}
			}
			
			//将第一个顶点添加到多边形的尾部
			try {
				// Closes the ring: "1,2;3,4;5,6" gives four points, the last equal to the first.
				double lat = Double.parseDouble(vertices[0].split(",")[0]);
				double lng = Double.parseDouble(vertices[0].split(",")[1]);
				polygonSafezone.add(new LatLng(lat, lng));
			} catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
				e.printStackTrace();
				polygonSafezone = null;
				return;
			}
			
			aMap.addPolygon(polygonSafezone);
		}
	}
	
	public void clearSafezone(){
		if (aMap == null) {
			init();
		}
		// Also removes routes and the position marker. The marker is added back below.
		aMap.clear();
		// Forgets the stored zones too, so the next updateMark does not draw them again.
		polygonSafezone = null;
		circleSafezone = null;
		
		if (markerOptions != null) {
			aMap.addMarker(markerOptions);
		}
	}
	
	public void drawRoute(List<LatLng> routePoints) {
		// Null or empty input draws nothing.
		if (routePoints == null || routePoints.size() == 0) {
			return;
		}
    	PolylineOptions polylineOptions = new PolylineOptions().width(5).color(Color.argb(100, 129, 201, 248));
    	for (LatLng point : routePoints) {
        	polylineOptions.add(point);
		}		
    	if (aMap == null) {
			init();
			
		}
        // The map is not cleared, so routes add up until updateMark, the circle drawSafeZone or
        // clearSafezone clears it.
        aMap.addPolyline(polylineOptions);
	}

	public void setMapOnClickListener(AMap.OnMapClickListener listener) {
		if (aMap == null) {
			init();
		}
		// Replaces any earlier map click listener.
		aMap.setOnMapClickListener(listener);
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		// Returns null because getInfoWindow supplies the whole window.
		return null;
	}
	@Override
	public View getInfoWindow(Marker marker) {
		
		// Inflates a fresh, unattached view for each marker popup.
		View infoWindow = LayoutInflater.from(mContext).inflate(R.layout.custom_info_window, null, false);
		
		Bitmap bitmap = ImgUtils.getLocalImage("portrait", MyApp.getInstance().getTsn());
		
		// When no stored portrait exists, the image from the layout is shown.
		if(bitmap != null){
			((ImageView)infoWindow.findViewById(R.id.img_headimg)).setImageBitmap(bitmap);
		}
		
        return infoWindow;
	}
}
