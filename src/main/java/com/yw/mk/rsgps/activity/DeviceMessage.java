package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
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

/**
 * The alarms of one device (the "deviceId" extra, else the selected device), newest first, from
 * GetWarnList. Message shows the account's alarms with the same code.
 */
public class DeviceMessage extends BaseActivity implements WebService.WebServiceListener {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.message);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.textView_Title)).setText(getTitleRes());

		WebService ws = new WebService(this, 1, (String) getResources().getText(R.string.loading), "GetWarnList");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", getID());
		property.put("TypeID", getTypeID());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	protected int getID() {
		int deviceId = getIntent().getIntExtra("deviceId", -1);
		return deviceId != -1 ? deviceId : AppData.GetInstance(this).getSelectedDevice();
	}

	protected int getTypeID() {
		return 1;
	}

	protected int getTitleRes() {
		return R.string.DeviceMessage;
	}

	protected String getRowText(JSONObject item) {
		return item.optString("warnTxt");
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
					Map<String, String> row = new HashMap<String, String>();
					row.put("text", getRowText(arr.getJSONObject(i)));
					row.put("time", arr.getJSONObject(i).getString("warnTime"));
					data.add(row);
				}
				((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, data,
						R.layout.message_item, new String[] { "text", "time" },
						new int[] { R.id.textView_text, R.id.textView_time }));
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
