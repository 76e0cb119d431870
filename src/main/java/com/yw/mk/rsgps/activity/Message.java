/*
 * Fills DeviceMessage's hooks for the whole account: the user id as ID, TypeID 0 and the Message
 * title.
 */
package com.yw.mk.rsgps.activity;

import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.R;

import org.json.JSONObject;

/** The alarms of every device of the account: DeviceMessage with the user id and TypeID 0. */
public class Message extends DeviceMessage {
	@Override
	protected int getID() {
		return AppData.GetInstance(this).getUserId();
	}

	@Override
	protected int getTypeID() {
		return 0;
	}

	@Override
	protected int getTitleRes() {
		return R.string.Message;
	}

	@Override
	protected String getRowText(JSONObject item) {
		// optString gives "" for a missing key, so an item without deviceName reads ": " followed
		// by the warning text.
		return item.optString("deviceName") + ": " + item.optString("warnTxt");
	}
}
