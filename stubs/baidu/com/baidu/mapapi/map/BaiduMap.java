// Stand-in for the Baidu map SDK's BaiduMap: keeps the map's state (status, type, my location, overlays); draws no tiles.
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class BaiduMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 3f;
	private static final float MAX_ZOOM = 21f;

	private final MapView view;
	private MapStatus status = new MapStatus(new LatLng(39.915, 116.404), 12f);
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled;
	private MyLocationData myLocationData;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	BaiduMap(MapView view) {
		this.view = view;
	}

	public void setMapStatus(MapStatusUpdate update) {
		LatLng target = update.target != null ? update.target : status.target;
		float zoom = Float.isNaN(update.zoom) ? status.zoom : update.zoom;
		if (update.bounds != null) {
			target = update.bounds.getCenter();
			zoom = fitZoom(update.bounds);
		}
		status = new MapStatus(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		view.requestLayout();
	}

	public MapStatus getMapStatus() {
		return status;
	}

	public float getMaxZoomLevel() {
		return MAX_ZOOM;
	}

	public float getMinZoomLevel() {
		return MIN_ZOOM;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	public Overlay addOverlay(OverlayOptions options) {
		// The overlay is only recorded in the list, whereas Baidu's map draws it.
		Overlay overlay = new Overlay(this, options);
		overlays.add(overlay);
		return overlay;
	}

	void removeOverlay(Overlay overlay) {
		overlays.remove(overlay);
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	public void setMyLocationData(MyLocationData data) {
		// Only kept for getLocationData, whereas Baidu's map draws a location marker when
		// my-location is enabled.
		myLocationData = data;
	}

	public MyLocationData getLocationData() {
		return myLocationData;
	}

	// Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each level.
	private double worldSize(float zoom) {
		return 256 * view.getResources().getDisplayMetrics().density * Math.pow(2, zoom);
	}

	private static double mercatorX(double lng) {
		return (lng + 180) / 360;
	}

	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	private int viewWidth() {
		return view.getWidth() > 0 ? view.getWidth() : view.getResources().getDisplayMetrics().widthPixels;
	}

	private int viewHeight() {
		return view.getHeight() > 0 ? view.getHeight() : view.getResources().getDisplayMetrics().heightPixels;
	}

	private float fitZoom(LatLngBounds bounds) {
		double dx = mercatorX(bounds.northeast.longitude) - mercatorX(bounds.southwest.longitude);
		double dy = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
		double scale = Math.min(viewWidth() / Math.max(dx * worldSize(0), 1e-9),
				viewHeight() / Math.max(dy * worldSize(0), 1e-9));
		return (float) (Math.log(scale) / Math.log(2));
	}

	// The screen pixel of a position, with the map centre in the middle of the view.
	Point toScreen(LatLng p) {
		double world = worldSize(status.zoom);
		double x = (mercatorX(p.longitude) - mercatorX(status.target.longitude)) * world;
		double y = (mercatorY(p.latitude) - mercatorY(status.target.latitude)) * world;
		return new Point((int) Math.round(x + viewWidth() / 2.0), (int) Math.round(y + viewHeight() / 2.0));
	}
}
