package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The electronic fences of the selected device (GetGeofence): name, centre and radius.
 */
public class DeviceZone extends BaseActivity implements WebService.WebServiceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicezone);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebService ws = new WebService(this, 0, true, "GetGeofence");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				JSONArray arr = jsonObject.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					Map<String, String> row = new HashMap<String, String>();
					row.put("name", item.getString("name"));
					row.put("center", getString(R.string.zone_center) + item.getString("lat") + "," + item.getString("lng"));
					row.put("radius", getString(R.string.zone_radius) + item.getInt("radius") + "m");
					data.add(row);
				}
				((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, data,
						R.layout.devicezone_item, new String[] { "name", "center", "radius" },
						new int[] { R.id.textView_name, R.id.textView_center, R.id.textView_radius }));
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
