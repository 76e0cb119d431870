/*
 * Lists the selected device's geofences through ListScreen. onCreate only builds the request with
 * DeviceID, and ask adds the time zone, shows the layout and sends it. row then turns each fence
 * in the answer into the three texts that fill a row's views.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;

import com.fw.gps.util.AppData;
import com.yw.mk.rsgps.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The electronic fences of the selected device (GetGeofence): name, centre and radius.
 */
public class DeviceZone extends ListScreen {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HashMap<String, Object> property = new HashMap<String, Object>();
		// The fences asked for are those of the device currently selected in AppData.
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		ask(R.layout.devicezone, "GetGeofence", property, R.layout.devicezone_item,
				new String[] { "name", "center", "radius" },
				new int[] { R.id.textView_name, R.id.textView_center, R.id.textView_radius });
	}

	@Override
	protected Map<String, String> row(JSONObject item) throws JSONException {
		Map<String, String> row = new HashMap<String, String>();
		row.put("name", item.getString("name"));
		// lat and lng are joined with a comma after the label, e.g. lat "22.5" and lng "113.9"
		// give the zone_center text followed by "22.5,113.9".
		row.put("center", getString(R.string.zone_center) + item.getString("lat") + "," + item.getString("lng"));
		// radius is read as an int and gets "m" appended, so 300 becomes the zone_radius text
		// followed by "300m".
		row.put("radius", getString(R.string.zone_radius) + item.getInt("radius") + "m");
		return row;
	}
}
