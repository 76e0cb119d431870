/*
 * Lists the devices held by Application and marks the one whose id equals the saved selected
 * device. Rows are built in array order, so a tapped position indexes deviceArray directly; the
 * tap copies id, name, model, modelName and sendCommand into AppData and then closes the screen.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.yw.mk.rsgps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account's devices from Application's device list; the selected one is marked. Tapping a device
 * makes it the selected one (the same AppData fields Login sets) and closes the list.
 */
public class DeviceList extends BaseActivity {
	private JSONArray deviceArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.devicelist);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		deviceArray = Application.GetDeviceListArray();
		// A missing list is shown as empty instead of failing.
		if (deviceArray == null) {
			deviceArray = new JSONArray();
		}
		List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		for (int i = 0; i < deviceArray.length(); i++) {
			JSONObject item = deviceArray.optJSONObject(i);
			Map<String, String> row = new HashMap<String, String>();
			// The opt getters give empty text, or 0 for id, when a key is missing, so a device
			// with missing fields still gets a row.
			row.put("name", item.optString("name"));
			row.put("model", item.optString("modelName"));
			// GetInstance is called once per row but returns the same instance while the
			// application context stays the same.
			row.put("mark", item.optInt("id") == AppData.GetInstance(this).getSelectedDevice() ? getString(R.string.devicelist_mark) : "");
			data.add(row);
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new SimpleAdapter(this, data, R.layout.devicelist_item,
				new String[] { "name", "model", "mark" },
				new int[] { R.id.textView_name, R.id.textView_model, R.id.textView_mark }));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					// Each setter commits on its own. If a later key is missing, JSONException
					// stops the copy partway, the fields already written stay saved, and the
					// screen still closes.
					JSONObject item = deviceArray.getJSONObject(position);
					AppData.GetInstance(DeviceList.this).setSelectedDevice(item.getInt("id"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceName(item.getString("name"));
					AppData.GetInstance(DeviceList.this).setSelectedDeviceModel(item.getInt("model"));
					AppData.GetInstance(DeviceList.this).setSelectedModelName(item.getString("modelName"));
					AppData.GetInstance(DeviceList.this).setCommand(item.getString("sendCommand"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				finish();
			}
		});
	}
}
