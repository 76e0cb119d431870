// Stand-in for the Baidu panorama SDK's PanoramaView: keeps the requested position, shows no imagery.
package com.baidu.lbsapi.panoramaview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PanoramaView extends View {

	private double longitude;
	private double latitude;

	public PanoramaView(Context context) {
		super(context);
	}

	public PanoramaView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Only stores the point, whereas Baidu's PanoramaView loads street view imagery there.
	 */
	public void setPanorama(double lng, double lat) {
		longitude = lng;
		latitude = lat;
	}

	public double getPanoramaLongitude() {
		return longitude;
	}

	public double getPanoramaLatitude() {
		return latitude;
	}
}
