/*
 * Background service that polls a web service every five seconds for new alarm warnings and new
 * voice messages and raises status-bar notifications for them. A worker thread built in onCreate
 * and started in onStart posts an empty message to mhandler. On each tick, while the alarm-alert
 * setting is on, mhandler sends the warning request and then the voice request. Replies come back
 * through onWebServiceReceive, told apart by request id. It stores the newest warning and voice
 * ids, which the next poll sends as LastID and VoiceId, and builds the notification. onDestroy
 * interrupts the thread and clears all notifications.
 */
package com.yw.mk.rsgps.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.activity.DeviceMessage;
import com.yw.mk.rsgps.activity.VoiceComm;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Alert  extends Service implements WebService.WebServiceListener{

	/**
	 * Request ids passed to WebService and handed back in onWebServiceReceive to tell the two
	 * replies apart.
	 */
	private final int _GetNewWarn = 0;
	private final int _GetVoiceNewAlter = 1;

	/**
	 * Id of the last warning returned by the server, 0 before the first one.
	 */
	private int alarmId;

	/**
	 * Id of the newest voice message seen, 0 until the first voice reply seeds it.
	 */
	private int voiceId;
	/**
	 * Incremented before each warning notification so every PendingIntent gets its own request
	 * code; with flags 0, a PendingIntent with the same request code and target is reused with the
	 * extras of the earlier one.
	 */
	private int alertIndex;
	private Thread getThread = null;
	
	
	private boolean firstLoadAlarm = true;
	private boolean firstLoadVoice = true;
	
	/**
	 * Built by a field initializer with the no-argument constructor, so it is tied to the Looper
	 * of the thread creating the service, the main thread; each tick from the polling thread runs
	 * the web requests there.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				if( AppData.GetInstance(Alert.this).getAlarmAlert() ){
					WebService ws = new WebService(Alert.this, _GetNewWarn,
							false, "GetNewWarn");
					HashMap<String, Object> property = new HashMap<String, Object>();
					// Login type 0 queries by user id, other types by the selected device.
					if( AppData.GetInstance(Alert.this).getLoginType() == 0 ){
						property.put("ID", AppData.GetInstance(Alert.this).getUserId());
					}else{
						property.put("ID", AppData.GetInstance(Alert.this).getSelectedDevice());
					}
					property.put("TypeID", AppData.GetInstance(Alert.this).getLoginType());
					property.put("LastID", alarmId);
					property.put("TimeZones", AppData.GetInstance(Alert.this).getTimeZone());
					property.put("Language", getResources().getConfiguration().locale.getLanguage());
					ws.addWebServiceListener(Alert.this);
					ws.SyncGet(property);
					// The voice poll rides on the same tick, so it also stops while the
					// alarm-alert setting is off.
					GetVoiceNewAlter();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}


	public void onCreate() {
		super.onCreate();
		
		// Polls for new warnings every 5 seconds until interrupted
		getThread = new Thread(new Runnable() {
			
			public void run() {
				try {
					// The loop exits when interrupt() from onDestroy makes sleep throw
					// InterruptedException.
					while(true){
						mhandler.sendEmptyMessage(0);
						Thread.sleep(5000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		
		
	}
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		try{
			// A Thread can be started once; a repeated onStart throws IllegalThreadStateException,
			// which is caught and printed, so one polling thread keeps running.
			getThread.start();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	int fromDeviceID;
	/**
	 * Builds the voice notification opening VoiceComm for the selected device; it uses
	 * notification id 1 like the warning notification, so either replaces the other.
	 */
	private void sendNotify() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon,
				getResources().getString(R.string.app_name), System.currentTimeMillis());
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		if( AppData.GetInstance(Alert.this).getAlertVibration())
			n.defaults |= Notification.DEFAULT_VIBRATE;
		if( AppData.GetInstance(Alert.this).getAlertSound())
			n.defaults |= Notification.DEFAULT_SOUND;
		Intent _intent = new Intent();
		_intent.setClass(Alert.this, VoiceComm.class);

		String deviceName = AppData.GetInstance(this).getSelectedDeviceName();
		_intent.putExtra("deviceName", deviceName);
		
		int model = AppData.GetInstance(this).getSelectedDeviceModel();
		// For these device models VoiceComm also receives from=tape.
		if( (model == 72) 
				|| (model == 73) 
				|| (model == 75) 
				|| (model == 150) ){
			_intent.putExtra("from", "tape");
		}
		PendingIntent pi = PendingIntent.getActivity(this, 0, _intent, 0);
		
		n.contentIntent = pi;
		n.setLatestEventInfo(this,
				deviceName, Application.getContext().getResources().getString(R.string.voice), pi);
		nm.notify(1, n);
	}
	
	private void GetVoiceNewAlter(){
		WebService ws = new WebService(Alert.this, _GetVoiceNewAlter,
				false, "GetVoiceNew");
		HashMap<String, Object> property = new HashMap<String, Object>();
		// Voice messages are polled for the selected device whatever the login type.
		property.put("DeviceID", AppData.GetInstance(Alert.this).getSelectedDevice());
		property.put("VoiceId", voiceId);
		ws.addWebServiceListener(Alert.this);
		ws.SyncGet(property);
	}
	
	@Override
	public void onDestroy() {
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Removes both the warning and the voice notification before stopping the poll.
		nm.cancelAll();
		if( getThread != null )
			getThread.interrupt();
		super.onDestroy();
	}
	@Override
	public void onWebServiceReceive(String method,
			int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			if( id == _GetNewWarn ){
				int state = jsonObject.getInt("state");
				if( state == 0 ){
					// Saved so the next poll passes this warning's id as LastID.
					alarmId = jsonObject.getInt("id");
					NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Notification n = new Notification(R.drawable.icon,
							this.getResources().getString(R.string.app_name), System.currentTimeMillis());
					n.flags |= Notification.FLAG_AUTO_CANCEL;
					if( AppData.GetInstance(Alert.this).getAlertVibration())
						n.defaults |= Notification.DEFAULT_VIBRATE;
					if( AppData.GetInstance(Alert.this).getAlertSound())
						n.sound = Uri.parse("android.resource://" + this.getPackageName() + "/2131034112");
					Intent _intent = new Intent();
					String deviceName = "";
					// For login type 0 the reply names a device; its name comes from the cached
					// device list by matching deviceID to id, and stays empty when no entry
					// matches. Other login types open DeviceMessage with no deviceId and no name
					// prefix.
					if( AppData.GetInstance(this).getLoginType() == 0 ){
						_intent.setClass(this, DeviceMessage.class);
						_intent.putExtra("deviceId", jsonObject.getInt("deviceID"));
						for( int i = 0; i < Application.GetDeviceListArray().length(); i++ ){
							try {
								JSONObject object = Application.GetDeviceListArray().getJSONObject(i);
								if( jsonObject.getInt("deviceID") == object.getInt("id")){
									deviceName = object.getString("name");
									break;
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					
					}else{
						_intent.setClass(this, DeviceMessage.class);
					}
					alertIndex++;
					PendingIntent pi = PendingIntent.getActivity(this, alertIndex, _intent, 0);
					n.contentIntent = pi;
					// Title is the device name directly followed by warnTxt, so name "Car1" and
					// text "Overspeed" give "Car1Overspeed".
					n.setLatestEventInfo(this,deviceName + jsonObject.getString("warnTxt"), 
							jsonObject.getString("warnTime"), pi);
					nm.notify(1, n);
				}
			}else if( id == _GetVoiceNewAlter ){
				int state = jsonObject.getInt("state");
				if( state == 0 ){
					// The last element of arr is taken as the newest message; an empty array makes
					// getJSONObject(-1) throw JSONException, caught below, leaving voiceId
					// unchanged.
					JSONArray voiceArray = jsonObject.getJSONArray("arr");
					JSONObject object = voiceArray.getJSONObject(voiceArray.length() - 1);
					
					voiceId = object.getInt("VoiceId");
					
					// The first successful reply only seeds voiceId, so messages already there
					// raise no notification; each later reply with state 0 notifies.
					if( firstLoadVoice ){
						firstLoadVoice = false;
					}else{
						sendNotify();
					}
					
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
