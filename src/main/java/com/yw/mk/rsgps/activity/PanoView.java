/*
 * Fetches the selected device's latest position once in onCreate with GetTracking and points the
 * Baidu panorama there. The answer's lng and lat are parsed from strings. Any state other than 0
 * shows the no-result toast, and parse failures are only logged, which leaves the panorama empty.
 * Nothing is requested again while the screen stays open.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.baidu.lbsapi.panoramaview.PanoramaView;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The street panorama at the selected device's latest position (GetTracking, Baidu coordinates).
 */
public class PanoView extends BaseActivity implements WebService.WebServiceListener {

	private PanoramaView panoramaView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.panoview);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		panoramaView = (PanoramaView) findViewById(R.id.panoramaView);

		// The same request as DeviceTrackingNew's GetData.
		WebService ws = new WebService(this, 0, true, "GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		// MapType "Baidu" asks for coordinates in the map's own system, so the panorama can use
		// them directly.
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if (jsonObject.getInt("state") == 0) {
				// lng is passed before lat; swapping the two would look up a different place.
				panoramaView.setPanorama(Double.parseDouble(jsonObject.getString("lng")),
						Double.parseDouble(jsonObject.getString("lat")));
			} else {
				Toast.makeText(this, R.string.no_result, 3000).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
