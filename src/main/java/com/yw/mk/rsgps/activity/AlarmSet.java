/*
 * Lets the user switch alarm alerts, alert sound and alert vibration on or off, and saves the
 * choice through the SetWarn web service. The checkboxes start from values stored in AppData.
 * Sound and vibration are forced off and disabled whenever the alarm alert box is off. Save sends
 * the flags as a dash-separated string, and only a server answer with state 0 writes the new flags
 * back to AppData.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AlarmSet extends BaseActivity implements OnCheckedChangeListener,WebServiceListener{
	CheckBox checkBox_alarmAlert,checkBox_alertSound,checkBox_alertVibration;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.alarmset);
		
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				AlarmSet.this.finish();
			}
		}); 
		
		findViewById(R.id.button_save).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				save();
			}
		});
		
		checkBox_alarmAlert=(CheckBox)findViewById(R.id.checkBox_alarmAlert);
		checkBox_alertSound=(CheckBox)findViewById(R.id.checkBox_alertSound);
		checkBox_alertVibration=(CheckBox)findViewById(R.id.checkBox_alertVibration);
		
		// Stored values are applied before the listeners are attached, so loading them does not
		// run onCheckedChanged.
		checkBox_alarmAlert.setChecked(AppData.GetInstance(this).getAlarmAlert());
		checkBox_alertSound.setChecked(AppData.GetInstance(this).getAlertSound());
		checkBox_alertVibration.setChecked(AppData.GetInstance(this).getAlertVibration());
		if(!checkBox_alarmAlert.isChecked()){
			checkBox_alertSound.setChecked(false);
			checkBox_alertVibration.setChecked(false);
			checkBox_alertSound.setEnabled(false);
			checkBox_alertVibration.setEnabled(false);
		}
		checkBox_alarmAlert.setOnCheckedChangeListener(this);
		checkBox_alertSound.setOnCheckedChangeListener(this);
		checkBox_alertVibration.setOnCheckedChangeListener(this);

	}

	/**
	 * One handler serves all three boxes, and only the alarm alert box's state matters. Turning it
	 * back on re-enables the other two but leaves them unchecked, so the user must tick them
	 * again.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {		
		if(!checkBox_alarmAlert.isChecked()){
			checkBox_alertSound.setChecked(false);
			checkBox_alertVibration.setChecked(false);
			checkBox_alertSound.setEnabled(false);
			checkBox_alertVibration.setEnabled(false);
		}else {
			checkBox_alertSound.setEnabled(true);
			checkBox_alertVibration.setEnabled(true);
		}
	}
	
	private void save(){
		WebService ws= new WebService(this, 1,(String)this.getResources().getText(R.string.loading),"SetWarn");
		HashMap<String,Object> property = new HashMap<String,Object>();
		// Login type 0 sends the user id as ID, any other type sends the selected device; TypeID
		// carries that same login type.
		if(AppData.GetInstance(this).getLoginType()==0){
			property.put("ID",AppData.GetInstance(this).getUserId());	
		}else{
			property.put("ID",AppData.GetInstance(this).getSelectedDevice());
		}
		property.put("TypeID",AppData.GetInstance(this).getLoginType());
		// The three checkbox flags come first as "1" or "0", and every later field is a fixed "1".
		// For example, alert on, sound off and vibration on gives a string starting "1-0-1-1-1".
		property.put("WarnStr",(checkBox_alarmAlert.isChecked()?"1":"0")+"-"+(checkBox_alertSound.isChecked()?"1":"0")+"-"+(checkBox_alertVibration.isChecked()?"1":"0")+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1"+"-"+"1");
		// The listener is added before SyncGet starts the worker thread, so the answer can't
		// arrive before anyone is listening.
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	/**
	 * Called on the main thread because save uses SyncGet, so checkboxes and Toasts can be used
	 * directly. The flags stored are the boxes' states when the answer arrives, not when it was
	 * sent. An answer that isn't valid JSON only prints a stack trace and shows the user nothing.
	 */
	public void onWebServiceReceive(String method, int id, String result) {		
		try {			
			JSONObject jsonObj = new JSONObject(result);
			int state=jsonObj.getInt("state");
			if(state==0){
				AppData.GetInstance(this).setAlarmSet("0000");
				AppData.GetInstance(this).setAlarmAlert(checkBox_alarmAlert.isChecked());
				AppData.GetInstance(this).setAlertSound(checkBox_alertSound.isChecked());
				AppData.GetInstance(this).setAlertVibration(checkBox_alertVibration.isChecked());
				Toast.makeText(this,R.string.saveSucess,3000).show();				
			}else{
				Toast.makeText(this,R.string.getdataerror,3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
