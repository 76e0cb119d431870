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
import org.json.JSONException;
import org.json.JSONObject;

/** The command records of the selected device, newest first, from GetCommandList. */
public class Command extends BaseActivity implements WebService.WebServiceListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.command);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		WebService ws = new WebService(this, 1, (String) getResources().getText(R.string.loading), "GetCommandList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			int state = jsonObj.getInt("state");
			if (state == 0 && jsonObj.getJSONArray("arr").length() > 0) {
				JSONArray arr = jsonObj.getJSONArray("arr");
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				for (int i = 0; i < arr.length(); i++) {
					JSONObject item = arr.getJSONObject(i);
					Map<String, String> row = new HashMap<String, String>();
					row.put("name", item.getString("commandName"));
					row.put("time", item.getString("sendTime"));
					row.put("response", item.getInt("isResponse") == 0 ? getString(R.string.command_no_answer) : item.getString("responseText"));
					data.add(row);
				}
				((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, data,
						R.layout.command_item, new String[] { "name", "time", "response" },
						new int[] { R.id.textView_name, R.id.textView_time, R.id.textView_response }));
			} else if (state == 0 || state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
