/*
 * Lets the user choose a date range and asks GetMileage for the selected device's distance on each
 * day and in total. The range starts at seven days back and ends now. Both ends are passed to
 * DeviceHistory.bindPicker as the same Calendar objects that GetData later formats. Each answer
 * clears and refills the one data list behind the adapter, sets the total line, and then notifies
 * the adapter.
 */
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The selected device's distance per day and in total over a date range (GetMileage).
 */
public class MileageCount extends BaseActivity implements WebService.WebServiceListener {

	/**
	 * Only the yyyy-MM-dd part of each Calendar is sent, so the time of day on either end is
	 * dropped.
	 */
	private SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
	private Calendar start = Calendar.getInstance();
	private Calendar end = Calendar.getInstance();
	private TextView textView_total;
	private ListView listView;
	/**
	 * The adapter is built once on this list. Answers change the list in place and then call
	 * notifyDataSetChanged, and never create a new adapter.
	 */
	private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mileagecount);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Defaults: the last 7 days up to today.
		start.add(Calendar.DAY_OF_MONTH, -7);
		textView_total = (TextView) findViewById(R.id.textView_total);
		listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new SimpleAdapter(this, data, R.layout.mileage_item,
				new String[] { "date", "mileage" },
				new int[] { R.id.textView_date, R.id.textView_mileage }));
		// start and end are passed to the pickers as the same instances that GetData reads when
		// the query button is pressed.
		DeviceHistory.bindPicker(this, start, (TextView) findViewById(R.id.textView_start), format);
		DeviceHistory.bindPicker(this, end, (TextView) findViewById(R.id.textView_end), format);
		findViewById(R.id.button_query).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GetData();
			}
		});
	}

	/**
	 * Each press of the query button sends a fresh request with the range as it stands; the order
	 * of start and end is not checked here.
	 */
	private void GetData() {
		WebService ws = new WebService(this, 0, true, "GetMileage");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("StartTime", format.format(start.getTime()));
		property.put("EndTime", format.format(end.getTime()));
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// The list and the total are cleared first, so an error or empty answer leaves a blank
		// screen rather than the previous query's figures.
		data.clear();
		textView_total.setText("");
		try {
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			if (state == 0) {
				JSONArray arr = jsonObject.getJSONArray("arr");
				for (int i = 0; i < arr.length(); i++) {
					Map<String, String> row = new HashMap<String, String>();
					row.put("date", arr.getJSONObject(i).getString("date"));
					// The mileage text is shown as the server sends it with " km" appended, e.g.
					// "12.5" becomes "12.5 km".
					row.put("mileage", arr.getJSONObject(i).getString("mileage") + " km");
					data.add(row);
				}
				textView_total.setText(getString(R.string.mileage_total) + jsonObject.getString("total") + " km");
			} else if (state == 2002) {
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (Exception e) {
			// Rows added before an exception stay in the list and are still shown by the notify
			// below, while the total stays blank.
			e.printStackTrace();
		}
		((SimpleAdapter) listView.getAdapter()).notifyDataSetChanged();
	}
}
