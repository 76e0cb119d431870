package com.yw.mk.rsgps.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.yw.mk.rsgps.R;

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
		if (deviceArray == null) {
			deviceArray = new JSONArray();
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new MyAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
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

	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return deviceArray.length();
		}

		@Override
		public Object getItem(int position) {
			return deviceArray.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.devicelist_item, parent, false);
			}
			JSONObject item = deviceArray.optJSONObject(position);
			boolean selected = item.optInt("id") == AppData.GetInstance(DeviceList.this).getSelectedDevice();
			TextView textView_name = (TextView) convertView.findViewById(R.id.textView_name);
			textView_name.setText(item.optString("name"));
			textView_name.setTextColor(selected ? Color.rgb(0x15, 0x65, 0xC0) : Color.BLACK);
			((TextView) convertView.findViewById(R.id.textView_model)).setText(item.optString("modelName"));
			convertView.findViewById(R.id.textView_mark).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
			return convertView;
		}
	}
}
