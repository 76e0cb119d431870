/*
 * Shows the selected device's command history: onCreate sends GetCommandList with the DeviceID
 * through ListScreen.ask, and row maps each returned item to the name, time and response fields of
 * command_item.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;

import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The command records of the selected device, newest first, from GetCommandList. */
public class Command extends ListScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ask(R.layout.command, "GetCommandList", property, R.layout.command_item,
				new String[] { "name", "time", "response" },
				new int[] { R.id.textView_name, R.id.textView_time, R.id.textView_response });
	}

	@Override
	protected Map<String, String> row(JSONObject item) throws JSONException {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", item.getString("commandName"));
		row.put("time", item.getString("sendTime"));
		// An isResponse of 0 shows the no-answer text; any other value shows responseText, and a
		// missing key throws JSONException.
		row.put("response", item.getInt("isResponse") == 0 ? getString(R.string.command_no_answer) : item.getString("responseText"));
		return row;
	}
}
