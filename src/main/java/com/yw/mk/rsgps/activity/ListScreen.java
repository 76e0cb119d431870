/*
 * Runs a one-shot list request for its subclasses. A subclass calls ask from onCreate, after
 * super.onCreate, with its layouts, method name and key/view mapping. The server's answer arrives
 * in onWebServiceReceive, which passes every item of "arr" through the subclass's row and binds
 * the results with a SimpleAdapter.
 */
package com.yw.mk.rsgps.activity;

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

/**
 * A screen that asks the server once for a list and shows the rows of its "arr": the base of
 * Command, DeviceMessage (and Message) and DeviceZone. An empty answer shows the no-result toast.
 */
public abstract class ListScreen extends BaseActivity implements WebService.WebServiceListener {
	/**
	 * rowLayout, from and to are set by ask before the request goes out, and are read only when
	 * the answer builds the adapter.
	 */
	private int rowLayout;
	private String[] from;
	private int[] to;

	/**
	 * Shows layout (with button_back and listView) and asks method, with the time zone added to
	 * property; each row is shown in rowLayout, the texts of row() by the keys in from put into
	 * the views in to.
	 */
	protected void ask(int layout, String method, HashMap<String, Object> property, int rowLayout, String[] from, int[] to) {
		// requestWindowFeature must run before setContentView, so ask has to come before any other
		// content setup in the subclass.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layout);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		this.rowLayout = rowLayout;
		this.from = from;
		this.to = to;
		WebService ws = new WebService(this, 0, true, method);
		// The time zone is written into the caller's own map, so that map holds TimeZones once ask
		// returns.
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/** The texts of one row, by key. */
	protected abstract Map<String, String> row(JSONObject item) throws JSONException;

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			int state = jsonObj.getInt("state");
			// The "arr" array is read only when state is 0, so an answer with state 2002 and no
			// "arr" falls through to the no-result branch.
			if (state == 0 && jsonObj.getJSONArray("arr").length() > 0) {
				JSONArray arr = jsonObj.getJSONArray("arr");
				List<Map<String, String>> data = new ArrayList<Map<String, String>>();
				for (int i = 0; i < arr.length(); i++) {
					// If row throws for any one item, the whole list is abandoned: no adapter is
					// set and the exception is only logged.
					data.add(row(arr.getJSONObject(i)));
				}
				((ListView) findViewById(R.id.listView)).setAdapter(new SimpleAdapter(this, data, rowLayout, from, to));
			} else if (state == 0 || state == 2002) {
				// An empty "arr" with state 0 and state 2002 both count as "no result"; every
				// other state shows the data error.
				Toast.makeText(this, R.string.no_result, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
