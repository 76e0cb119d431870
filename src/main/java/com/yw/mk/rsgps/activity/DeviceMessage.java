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

/**
 * The alarms of one device (the "deviceId" extra, else the selected device), newest first, from
 * GetWarnList. Message shows the account's alarms with the same code.
 */
public class DeviceMessage extends BaseActivity implements WebService.WebServiceListener {
	private JSONArray warnArray = new JSONArray();
	private MyAdapter myAdapter;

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
		myAdapter = new MyAdapter(this);
		((ListView) findViewById(R.id.listView)).setAdapter(myAdapter);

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
				warnArray = jsonObj.getJSONArray("arr");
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
			return warnArray.length();
		}

		@Override
		public Object getItem(int position) {
			return warnArray.opt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.message_item, parent, false);
			}
			JSONObject item = warnArray.optJSONObject(position);
			((TextView) convertView.findViewById(R.id.textView_text)).setText(getRowText(item));
			((TextView) convertView.findViewById(R.id.textView_time)).setText(item.optString("warnTime"));
			return convertView;
		}
	}
}
