// Stand-in for Google Maps' GoogleMap: keeps markers, lines, camera, map type and listeners; my location comes from LocationManager; draws no tiles.
package com.google.android.gms.maps;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;

	private static final float MIN_ZOOM = 2f;
	private static final float MAX_ZOOM = 21f;
	private static final long MY_LOCATION_INTERVAL = 3000; // ms

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	private final MapFragment fragment;
	private final List<Marker> markers = new ArrayList<Marker>();
	private final List<Polyline> polylines = new ArrayList<Polyline>();
	private final UiSettings uiSettings = new UiSettings();
	private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
	private int mapType = MAP_TYPE_NORMAL;
	private InfoWindowAdapter infoWindowAdapter;
	private OnMarkerClickListener markerClickListener;
	private OnInfoWindowClickListener infoWindowClickListener;
	private OnCameraChangeListener cameraChangeListener;
	private OnMyLocationChangeListener myLocationChangeListener;
	private boolean myLocationEnabled;
	private final Handler handler = new Handler(Looper.getMainLooper());

	// The phone's last known position now, then every few seconds while my location is enabled.
	private final Runnable myLocationTick = new Runnable() {
		@Override
		public void run() {
			Location fix = lastKnownLocation();
			if (fix != null && myLocationChangeListener != null)
				myLocationChangeListener.onMyLocationChange(fix);
			if (myLocationEnabled)
				handler.postDelayed(this, MY_LOCATION_INTERVAL);
		}
	};

	GoogleMap(MapFragment fragment) {
		this.fragment = fragment;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public InfoWindowAdapter getInfoWindowAdapter() {
		return infoWindowAdapter;
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
	}

	public void setMapType(int mapType) {
		this.mapType = mapType;
	}

	public int getMapType() {
		return mapType;
	}

	/**
	 * Options with no position still give a marker, with a null position, whereas Google Maps
	 * rejects a marker with no position by throwing IllegalArgumentException.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public List<Marker> getMarkers() {
		return markers;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	public List<Polyline> getPolylines() {
		return polylines;
	}

	public void moveCamera(CameraUpdate update) {
		LatLng target = update.target != null ? update.target : camera.target;
		float zoom = Float.isNaN(update.zoom) ? camera.zoom : update.zoom;
		if (update.bounds != null) {
			target = update.bounds.getCenter();
			zoom = fitZoom(update.bounds, update.padding);
		}
		camera = new CameraPosition(target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom)));
		if (cameraChangeListener != null)
			cameraChangeListener.onCameraChange(camera);
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * Without location permission this still turns on, and each tick finds no fix; Google Maps
	 * instead throws SecurityException from setMyLocationEnabled(true).
	 */
	public void setMyLocationEnabled(boolean enabled) {
		if (enabled == myLocationEnabled)
			return;
		myLocationEnabled = enabled;
		handler.removeCallbacks(myLocationTick);
		if (enabled)
			myLocationTick.run();
	}

	public boolean isMyLocationEnabled() {
		return myLocationEnabled;
	}

	/** A user's tap on a marker: the click listener, then (if it did not consume it) the info window. */
	public boolean clickMarker(Marker marker) {
		// When the listener returns false, only the info window opens here; Google Maps' default
		// also moves the camera to the marker.
		boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
		if (!consumed)
			marker.showInfoWindow();
		return consumed;
	}

	/** A user's tap on a marker's info window. */
	public void clickInfoWindow(Marker marker) {
		if (infoWindowClickListener != null)
			infoWindowClickListener.onInfoWindowClick(marker);
	}

	private Location lastKnownLocation() {
		Activity activity = fragment.getActivity();
		if (activity == null)
			return null;
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		try {
			Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			return fix != null ? fix : lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (SecurityException e) {
			return null; // no location permission: no fix
		}
	}

	private static double mercatorY(double lat) {
		double s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, lat))));
		return 0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI);
	}

	// Web Mercator: the world is 256 dp wide at zoom 0 and doubles with each level.
	private float fitZoom(LatLngBounds bounds, int padding) {
		View view = fragment.getView();
		DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
		// Before layout the view has no size, so the screen's pixels are used instead; Google Maps
		// throws IllegalStateException when a bounds update is applied to a map not yet laid out.
		int w = view != null && view.getWidth() > 0 ? view.getWidth() : dm.widthPixels;
		int h = view != null && view.getHeight() > 0 ? view.getHeight() : dm.heightPixels;
		w = Math.max(1, w - 2 * padding);
		h = Math.max(1, h - 2 * padding);
		double world = 256 * dm.density;
		double dx = (bounds.northeast.longitude - bounds.southwest.longitude) / 360;
		double dy = mercatorY(bounds.southwest.latitude) - mercatorY(bounds.northeast.latitude);
		double scale = Math.min(w / Math.max(dx * world, 1e-9), h / Math.max(dy * world, 1e-9));
		return (float) (Math.log(scale) / Math.log(2));
	}
}
