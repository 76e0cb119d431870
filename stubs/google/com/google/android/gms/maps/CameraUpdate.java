// Stand-in for Google Maps' CameraUpdate: a camera move to a point (and zoom) or onto a box.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	final LatLng target; // null: keep
	final float zoom; // NaN: keep
	final LatLngBounds bounds; // non-null: centre on it and zoom to fit inside padding
	final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}
}
