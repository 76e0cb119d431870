/*
 * Shows a device's alarm list: onCreate sends GetWarnList with the ID and TypeID from overridable
 * methods and sets the title, and row fills the text and time of message_item. Subclasses change
 * the source, type, title and row text by overriding getID, getTypeID, getTitleRes and getRowText.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alarms of one device (the "deviceId" extra, else the selected device), newest first, from
 * GetWarnList. Message shows the account's alarms with the same code.
 */
public class DeviceMessage extends ListScreen {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("ID", getID());
		property.put("TypeID", getTypeID());
		ask(R.layout.message, "GetWarnList", property, R.layout.message_item,
				new String[] { "text", "time" }, new int[] { R.id.textView_text, R.id.textView_time });
		((TextView) findViewById(R.id.textView_Title)).setText(getTitleRes());
	}

	protected int getID() {
		// -1 marks an absent extra, so the saved selection is used then, and a device id of -1
		// cannot be passed in.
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
	protected Map<String, String> row(JSONObject item) throws JSONException {
		Map<String, String> row = new HashMap<String, String>();
		row.put("text", getRowText(item));
		// warnTime is required and throws JSONException when missing, while a missing warnTxt
		// becomes empty text.
		row.put("time", item.getString("warnTime"));
		return row;
	}
}
