// Stand-in for Google Maps' Polyline: a line on the map, kept with its points, colour, width and visibility.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polyline {

	private final List<LatLng> points;
	private final int color;
	private final float width;
	private boolean visible = true;

	public Polyline(PolylineOptions options) {
		points = options.points;
		color = options.color;
		width = options.width;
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
