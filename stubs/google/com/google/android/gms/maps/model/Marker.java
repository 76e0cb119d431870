// Stand-in for Google Maps' Marker: keeps its state; its info window is the view the map's adapter returns.
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private LatLng position;
	private String title;
	private String snippet;
	private BitmapDescriptor icon;
	private boolean visible = true;
	private boolean infoWindowShown;
	private View infoWindowView;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		position = options.position;
		title = options.title;
		icon = options.icon;
	}

	public void setPosition(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public String getSnippet() {
		return snippet;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	// One info window at a time: showing this one closes the others. The adapter's
	// getInfoWindow is asked first, then getInfoContents.
	public void showInfoWindow() {
		// This opens even for a hidden marker, whereas Google Maps shows the info window only
		// while the marker is visible.
		for (Marker m : map.getMarkers()) {
			m.infoWindowShown = false;
		}
		infoWindowView = null;
		GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
		if (adapter != null) {
			infoWindowView = adapter.getInfoWindow(this);
			if (infoWindowView == null)
				infoWindowView = adapter.getInfoContents(this);
		}
		infoWindowShown = true;
	}

	public void hideInfoWindow() {
		infoWindowShown = false;
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	/** The view the adapter gave at the last showInfoWindow (null without an adapter). */
	public View getInfoWindowView() {
		return infoWindowView;
	}
}
