// Stand-in for Google Maps' Polyline: a line on the map, kept with its points, colour, width and visibility.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.List;

public final class Polyline {

	private final GoogleMap map;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;

	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		points = options.points;
		color = options.color;
		width = options.width;
	}

	/** Takes the line off its map. */
	public void remove() {
		map.getPolylines().remove(this);
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}
}
