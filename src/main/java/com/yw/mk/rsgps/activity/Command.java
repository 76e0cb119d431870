package com.yw.mk.rsgps.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The command records of the selected device, newest first, from GetCommandList. */
public class Command extends BaseActivity implements WebService.WebServiceListener {
	private JSONArray commandArray = new JSONArray();
	private MyAdapter myAdapter;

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
		myAdapter = new MyAdapter(this);
		((ListView) findViewById(R.id.listView)).setAdapter(myAdapter);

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
				commandArray = jsonObj.getJSONArray("arr");
				myAdapter.notifyDataSetChanged();
			} else if (state == 0 || state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	class MyAdapter extends BaseAdapter {
		private LayoutInflater inflater;

		public MyAdapter(Context context) {
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return commandArray.length();
		}

		@Override
		public Object getItem(int position) {
			return commandArray.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.command_item, parent, false);
			}
			JSONObject item = commandArray.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.textView_name)).setText(item.optString("commandName"));
			((TextView) convertView.findViewById(R.id.textView_time)).setText(item.optString("sendTime"));
			TextView textView_response = (TextView) convertView.findViewById(R.id.textView_response);
			if (item.optInt("isResponse") == 0) {
				textView_response.setText(R.string.command_no_answer);
			} else {
				textView_response.setText(item.optString("responseText"));
			}
			return convertView;
		}
	}
}
