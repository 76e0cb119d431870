/*
 * Shows a device's details and lets the user edit four of them. onCreate loads them with a
 * GetDeviceDetail request tagged sequence 0 and hides the edit fields. The save button toggles:
 * its first press swaps the text views for edit fields and sets isEdit, its next press sends an
 * UpdateDevice request tagged sequence 1. onWebServiceReceive tells the two replies apart by
 * sequence: a good load fills both sets of views, and a save reply with state 2005 copies the
 * edits back and returns to read-only mode.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo extends BaseActivity implements WebService.WebServiceListener {
	/**
	 * False while the details are shown read-only and true while the edit fields are visible; the
	 * save button acts on it.
	 */
	private boolean isEdit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.deviceinfo);
		findViewById(R.id.button_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The first press only switches to edit mode: text views hidden, edit
						// fields shown, icon changed to save, and nothing is sent.
						if (!isEdit) {
							((TextView) findViewById(R.id.textView_devicename))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.textView_devicephone))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.textView_devicecontact))
									.setVisibility(View.GONE);
							((TextView) findViewById(R.id.textView_devicecontactphone))
									.setVisibility(View.GONE);
							((EditText) findViewById(R.id.editText_devicename))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.editText_devicephone))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.editText_devicecontact))
									.setVisibility(View.VISIBLE);
							((EditText) findViewById(R.id.editText_devicecontactphone))
									.setVisibility(View.VISIBLE);
							isEdit = true;
							((ImageButton)findViewById(R.id.button_save)).setImageResource(R.drawable.save);
						} else {
							// In edit mode a press sends UpdateDevice with sequence 1, so
							// onWebServiceReceive can tell its reply from the load's; edit mode
							// stays on until that reply reports success.
							WebService web = new WebService(
									DeviceInfo.this,
									1,
									(String) getResources().getText(
											R.string.loading),
									"UpdateDevice");
							HashMap<String, Object> property = new HashMap<String, Object>();
							property.put("DeviceID",
									AppData.GetInstance(DeviceInfo.this)
											.getSelectedDevice());
							// Values are trimmed, and only name, phone, contact and contact phone
							// are sent; serial, expiry and model are only displayed.
							property.put(
									"DeviceName",
									((EditText) findViewById(R.id.editText_devicename))
											.getText().toString().trim());
							property.put(
									"PhoneNumbe",
									((EditText) findViewById(R.id.editText_devicephone))
											.getText().toString().trim());
							property.put(
									"CarUserName",
									((EditText) findViewById(R.id.editText_devicecontact))
											.getText().toString().trim());
							property.put(
									"CellPhone",
									((EditText) findViewById(R.id.editText_devicecontactphone))
											.getText().toString().trim());
							web.addWebServiceListener(DeviceInfo.this);
							web.SyncGet(property);
						}
					}
				});

		((EditText) findViewById(R.id.editText_devicename))
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicephone))
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontact))
				.setVisibility(View.GONE);
		((EditText) findViewById(R.id.editText_devicecontactphone))
				.setVisibility(View.GONE);
		// 获取数据

		WebService web = new WebService(DeviceInfo.this,
				0,
				(String) getResources().getText(R.string.loading),
				"GetDeviceDetail");
		// The edit fields are hidden above, so the screen opens read-only; the detail load goes
		// out with sequence 0, the selected device id and the time zone.
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(DeviceInfo.this)
				.getSelectedDevice());
		property.put("TimeZones", AppData.GetInstance(DeviceInfo.this)
				.getTimeZone());
		web.addWebServiceListener(DeviceInfo.this);
		web.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int sequence,
			String result) {
		try {
			JSONObject json = new JSONObject(result);
			int state = json.getInt("state");
			if (sequence == 0) {
				// A good load fills the read-only views and the edit fields alike, so edit mode
				// starts from the current values.
				if (state == 0) {
					((TextView) this.findViewById(R.id.textView_devicename))
							.setText(json.getString("name"));
					((TextView) this.findViewById(R.id.textView_devicesn))
							.setText(json.getString("sn"));
					((TextView) this
							.findViewById(R.id.textView_deviceexpreid))
							.setText(json.getString("hireExpireTime"));
					((TextView) this.findViewById(R.id.textView_devicemodel))
							.setText(json.getString("type"));
					((TextView) this.findViewById(R.id.textView_devicephone))
							.setText(json.getString("phone"));
					((TextView) this.findViewById(R.id.textView_devicecontact))
							.setText(json.getString("userName"));
					((TextView) this
							.findViewById(R.id.textView_devicecontactphone))
							.setText(json.getString("cellPhone"));

					((EditText) this.findViewById(R.id.editText_devicename))
							.setText(json.getString("name"));
					((EditText) this.findViewById(R.id.editText_devicephone))
							.setText(json.getString("phone"));
					((EditText) this.findViewById(R.id.editText_devicecontact))
							.setText(json.getString("userName"));
					((EditText) this
							.findViewById(R.id.editText_devicecontactphone))
							.setText(json.getString("cellPhone"));
				} else {
					// A failed load leaves every field as it was and only shows a toast.
					Toast.makeText(DeviceInfo.this, R.string.getdataerror, 3000)
							.show();
				}
			} else {
				// For the save reply, state 2005 counts as success: the trimmed edits are copied
				// into the text views, the screen returns to read-only, the icon goes back to edit
				// and isEdit is cleared.
				if (state == 2005) {
					((TextView) this.findViewById(R.id.textView_devicename))
							.setText(((EditText) this
									.findViewById(R.id.editText_devicename))
									.getText().toString().trim());
					((TextView) this.findViewById(R.id.textView_devicephone))
							.setText(((EditText) this
									.findViewById(R.id.editText_devicephone))
									.getText().toString().trim());
					((TextView) this.findViewById(R.id.textView_devicecontact))
							.setText(((EditText) this
									.findViewById(R.id.editText_devicecontact))
									.getText().toString().trim());
					((TextView) this
							.findViewById(R.id.textView_devicecontactphone))
							.setText(((EditText) this
									.findViewById(R.id.editText_devicecontactphone))
									.getText().toString().trim());

					((TextView) this.findViewById(R.id.textView_devicename))
							.setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.textView_devicephone))
							.setVisibility(View.VISIBLE);
					((TextView) this.findViewById(R.id.textView_devicecontact))
							.setVisibility(View.VISIBLE);
					((TextView) this
							.findViewById(R.id.textView_devicecontactphone))
							.setVisibility(View.VISIBLE);
					((EditText) this.findViewById(R.id.editText_devicename))
							.setVisibility(View.GONE);
					((EditText) this.findViewById(R.id.editText_devicephone))
							.setVisibility(View.GONE);
					((EditText) this.findViewById(R.id.editText_devicecontact))
							.setVisibility(View.GONE);
					((EditText) this
							.findViewById(R.id.editText_devicecontactphone))
							.setVisibility(View.GONE);
					Toast.makeText(DeviceInfo.this, R.string.saveSucess, 3000)
							.show();
					((ImageButton)findViewById(R.id.button_save)).setImageResource(R.drawable.edit);
					isEdit = false;
				} else {
					// Any other state keeps edit mode and the entered text, so save can be pressed
					// again.
					Toast.makeText(DeviceInfo.this, R.string.savefailed, 3000)
							.show();
				}
			}

		} catch (JSONException e) {
			// A malformed response leaves the screen as it was, with the same message as a
			// failed load or save.
			e.printStackTrace();
			Toast.makeText(DeviceInfo.this, sequence == 0 ? R.string.getdataerror : R.string.savefailed, Toast.LENGTH_LONG)
					.show();
		}
	}

}
