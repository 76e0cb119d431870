/*
 * Shows every device of the account on the Baidu map and refreshes them every cutdowntime seconds.
 * A thread started in onResume posts one tick per second to mhandler, which counts down and calls
 * GetData. The GetMonitorByUserID answer is parsed into a new list and posted to refreshHandler,
 * which moves or creates one ImageView marker per device id. Selecting a device through showDevice
 * sets location_type 2 and popDeviceId, so every later refresh re-centres on it, updates its popup
 * and asks for its address (request id 1). hidePopup undoes that selection. The phone's own fix
 * from LocationClient is kept in location_person and included when showAll fits the view.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.MyLocationData;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.service.Alert;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every device of the account on the Baidu map, the twin of MonitoringG. Markers are ImageViews
 * on the MapView; tapping one (or the watch button) selects that device and shows its popup and
 * address.
 */
public class Monitoring extends BaseActivity implements WebService.WebServiceListener {

	private MapView mMapView;
	private BaiduMap mBaiduMap;
	private LocationClient mLocClient;

	private View linearLayout_address;
	private TextView textView_timeout;
	private TextView textview_address;
	private View mPopupW;
	private TextView tv_title;
	private TextView popupText;

	/**
	 * listDevice is replaced as a whole on each refresh. dictDevice and dictMark are keyed by the
	 * device id as a string and are only ever added to, so a marker is created once and then moved
	 * on later refreshes.
	 */
	private List<Location> listDevice = new LinkedList<Location>();
	private HashMap<String, Location> dictDevice = new HashMap<String, Location>();
	private HashMap<String, ImageView> dictMark = new HashMap<String, ImageView>();

	private LatLng location_device;
	/**
	 * Stays null until the first fix arrives; btn_mlocat and showAll both check it.
	 */
	private LatLng location_person;
	/**
	 * The last coordinates passed to GetAddress, used to skip a repeat lookup of the same place;
	 * showDevice resets them to 0.
	 */
	private double alat;
	private double alng;

	/**
	 * The ticker thread of the current resume; onPause interrupts it.
	 */
	private Thread getThread = null;
	/**
	 * Makes the fit-all view happen only on the first refresh that arrives while no device is
	 * followed.
	 */
	private boolean isFirst = true;
	/**
	 * -1 when nothing is selected; otherwise the position in listDevice reached by the watch
	 * button.
	 */
	private int selectedDeviceIndex = -1;
	// 0: nothing followed, 2: the selected device is followed and its popup shown
	private int location_type = 0;
	/**
	 * The id string of the followed device, or null when none is followed.
	 */
	private String popDeviceId = null;

	/** 设备刷新时间 */
	private int cutdowntime = 15;
	/**
	 * Seconds left before the next fetch; mhandler counts it down once per tick.
	 */
	private int cutdown = cutdowntime;
	/**
	 * Passed to WebService so that only the first fetch, or the first one after the refresh
	 * button, shows the loading dialog; GetData clears it afterwards.
	 */
	private boolean firstLoad = true;
	/**
	 * When true, the next address lookup first writes the "name:loading" placeholder; it is set
	 * again on refresh and on each new selection.
	 */
	private boolean getAddressFistLoad = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.monitoring);
		findViewById(R.id.button_back).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_refresh).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as MonitoringG: the next tick fetches at once with the loading dialog.
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
		});
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		linearLayout_address = findViewById(R.id.linearLayout_address);
		linearLayout_address.setVisibility(View.GONE);
		textview_address = (TextView) findViewById(R.id.textView_address);

		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);
		MapStatus.Builder builder = new MapStatus.Builder();
		// The starting view before any device or fix is known; refreshHandler or the location
		// listener replaces it later.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(new BDLocationListener() {
			@Override
			public void onReceiveLocation(BDLocation location) {
				if (location == null)
					return;
				mBaiduMap.setMyLocationData(new MyLocationData.Builder()
						.accuracy(location.getRadius()).direction(100)
						.latitude(location.getLatitude())
						.longitude(location.getLongitude()).build());
				boolean first = location_person == null;
				location_person = new LatLng(location.getLatitude(), location.getLongitude());
				// The first fix widens the view to the user and all markers, as MonitoringG does.
				if (first && location_type == 0)
					showAll();
			}
		});
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll coordinates match the Baidu map, and the device requests ask for them too with
		// MapType "Baidu".
		option.setCoorType("bd09ll");
		// Asks for a new fix every 10000 ms while the client is started.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		mBaiduMap.setMyLocationEnabled(true);

		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mBaiduMap.setMapType(isChecked ? BaiduMap.MAP_TYPE_SATELLITE : BaiduMap.MAP_TYPE_NORMAL);
			}
		});
		findViewById(R.id.btn_watchlocat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// With no devices loaded the watch button does nothing. With three devices, index
				// 2 steps to 3 and wraps to 0.
				if (listDevice.size() > 0) {
					// From -1 (or past the end) this goes to the first device.
					selectedDeviceIndex++;
					if (selectedDeviceIndex < 0 || selectedDeviceIndex > listDevice.size() - 1)
						selectedDeviceIndex = 0;
					showDevice(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
				}
			}
		});
		findViewById(R.id.btn_mlocat).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Following stops before the map moves; otherwise the next refresh would pull the
				// view back to the device.
				hidePopup();
				if (location_person == null)
					return;
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(location_person).zoom(15);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
		});
	}

	/**
	 * Created on the UI thread, so its ticks run there. Ticks come from the ticker thread, from
	 * onResume and from the refresh button. With cutdowntime 15, the fetch happens on every 15th
	 * tick; the refresh button sets cutdown to 1, so its own tick reaches 0 and fetches at once.
	 * The countdown text replaces "#n" with the seconds left.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				// One tick per second; at zero the devices are fetched and the count restarts.
				cutdown--;
				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout)
						.replace("#n", String.valueOf(cutdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	private void GetData() {
		WebService ws = new WebService(this, 0, firstLoad, "GetMonitorByUserID");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		// The answer comes back on a worker thread, which is why it is parsed there and handed to
		// refreshHandler.
		ws.SyncGetReturnByThread(property);
		// Cleared after the first request, so the periodic fetches run without the loading dialog.
		firstLoad = false;
	}

	private void GetAddress(double lat, double lng) {
		// The same coordinates are not asked for twice in a row.
		if (alat == lat && alng == lng)
			return;
		alat = lat;
		alng = lng;
		if (getAddressFistLoad) {
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":"
					+ getResources().getString(R.string.loading));
		}
		// Request id 1 tells onWebServiceReceive that this answer is an address and not the device
		// list.
		WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		getAddressFistLoad = false;
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if (id == 0) {
			try {
				// Parsed on the worker thread into a new list, handed to the UI thread whole.
				JSONArray jsonArray = new JSONObject(result).getJSONArray("devices");
				List<Location> list = new LinkedList<Location>();
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject item = jsonArray.getJSONObject(i);
					Location l = new Location();
					l.deviceid = item.getInt("id");
					l.name = item.getString("name");
					l.model = item.getInt("model");
					l.modelName = item.getString("modelName");
					l.time = item.getString("positionTime");
					l.lng = Double.parseDouble(item.getString("lng"));
					l.lat = Double.parseDouble(item.getString("lat"));
					l.course = item.getString("course");
					l.speed = Double.parseDouble(item.getString("speed"));
					l.isGPS = item.getInt("isGPS");
					l.isStop = item.getInt("isStop") == 1;
					l.StopTime = item.getString("stm");
					l.strStatus = "";
					// status is either a plain number or "number-text". "1-abc" gives intStatus 1
					// and strStatus "abc". "1-" splits into one part, so strStatus stays "". "3"
					// is read with getInt.
					if (item.getString("status").indexOf("-") >= 0) {
						String[] sl = item.getString("status").split("-");
						l.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1)
							l.strStatus = sl[1];
					} else
						l.intStatus = item.getInt("status");
					list.add(l);
				}
				// Any item that fails to parse throws before this line, so the whole refresh is
				// dropped and the markers keep their previous places.
				refreshHandler.sendMessage(refreshHandler.obtainMessage(0, list));
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (id == 1) {
			// An empty address answer leaves whatever text was there, such as the loading
			// placeholder.
			if (result != null && result.length() > 0) {
				textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + result);
			}
		}
	}

	/**
	 * Runs on the UI thread. The course is parsed as an int and is used with the status to pick
	 * each marker's icon. An existing marker only has its image and position updated, so its click
	 * listener is kept.
	 */
	private Handler refreshHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				listDevice = (List<Location>) msg.obj;
				for (Location l : listDevice) {
					String deviceId = String.valueOf(l.deviceid);
					dictDevice.put(deviceId, l);
					Drawable image = getResources().getDrawable(
							CaseData.returnIconInt(Integer.parseInt(l.course), l.intStatus));
					MapViewLayoutParams params = new MapViewLayoutParams.Builder()
							.position(new LatLng(l.lat, l.lng)).align(4, 32)
							.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
					ImageView mark = dictMark.get(deviceId);
					if (mark == null) {
						mark = new ImageView(Monitoring.this);
						mark.setImageDrawable(image);
						mark.setTag(deviceId);
						mark.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// The next watch press then starts again from the first device.
								selectedDeviceIndex = listDevice.size();
								showDevice((String) v.getTag());
							}
						});
						mMapView.addView(mark, params);
						dictMark.put(deviceId, mark);
					} else {
						mark.setImageDrawable(image);
						mMapView.updateViewLayout(mark, params);
					}
				}
				// While a device is followed, each refresh recentres on its new position without
				// changing the zoom. GetAddress then skips the lookup if the device has not moved.
				if (location_type == 2 && dictDevice.containsKey(popDeviceId)) {
					Location l = dictDevice.get(popDeviceId);
					location_device = new LatLng(l.lat, l.lng);
					showPopup(l);
					GetAddress(l.lat, l.lng);
					MapStatus.Builder builder = new MapStatus.Builder();
					builder.target(location_device);
					mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				} else if (isFirst) {
					isFirst = false;
					showAll();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/** Selects the device as MonitoringG does, follows it and shows its popup and address. */
	private void showDevice(String deviceId) {
		// Callers pass ids taken from a marker tag, from listDevice, or checked with containsKey,
		// so l is present in dictDevice.
		Location l = dictDevice.get(deviceId);
		AppData.GetInstance(this).setSelectedDevice(l.deviceid);
		AppData.GetInstance(this).setSelectedDeviceModel(l.model);
		AppData.GetInstance(this).setSelectedModelName(l.modelName);
		AppData.GetInstance(this).setSelectedDeviceName(l.name);
		boolean getCommand = false;
		// The command string comes from the entry in Application's device list with the same id;
		// "0-0-0-0-0" is used when no entry matches.
		for (int i = 0; i < Application.GetDeviceListArray().length(); i++) {
			try {
				JSONObject item = Application.GetDeviceListArray().getJSONObject(i);
				if (l.deviceid == item.getInt("id")) {
					AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
					getCommand = true;
					break;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (!getCommand)
			AppData.GetInstance(this).setCommand("0-0-0-0-0");

		location_type = 2;
		popDeviceId = deviceId;
		// Clearing alat and alng makes the first lookup for this device always go out. Without it,
		// a device at exactly the previous device's coordinates would keep the old name's address.
		getAddressFistLoad = true;
		alat = 0;
		alng = 0;
		textview_address.setText("");
		linearLayout_address.setVisibility(View.VISIBLE);
		GetAddress(l.lat, l.lng);
		location_device = new LatLng(l.lat, l.lng);
		showPopup(l);
		MapStatus.Builder builder = new MapStatus.Builder();
		builder.target(location_device);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
	}

	/** The pop_view above the device's marker, placed as DeviceTrackingNew places its popup. */
	private void showPopup(Location l) {
		// The popup is raised by 10 dp converted to pixels and rounded; at density 2.0 that is
		// 20.5, which becomes 20 px.
		MapViewLayoutParams params = new MapViewLayoutParams.Builder()
				.position(new LatLng(l.lat, l.lng))
				.yOffset(-(int) (10 * getResources().getDisplayMetrics().density + 0.5f))
				.align(4, 16)
				.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
		// The popup view is inflated once and reused for every device; only its texts and position
		// change.
		if (mPopupW == null) {
			mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
			tv_title = (TextView) mPopupW.findViewById(R.id.tv_title);
			popupText = (TextView) mPopupW.findViewById(R.id.textcache);
			mPopupW.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the popup deselects, as MonitoringG's info window click does.
					hidePopup();
				}
			});
		}
		tv_title.setText(l.name);
		popupText.setText(popText(l));
		// hidePopup removes the view from the map, so it is added again when it has no parent and
		// only moved when it is still attached.
		if (mPopupW.getParent() == null)
			mMapView.addView(mPopupW, params);
		else
			mMapView.updateViewLayout(mPopupW, params);
	}

	/**
	 * Resets every part of the follow state. Index -1 makes the next watch press start at the
	 * first device.
	 */
	private void hidePopup() {
		if (mPopupW != null && mPopupW.getParent() != null)
			mMapView.removeView(mPopupW);
		location_type = 0;
		popDeviceId = null;
		selectedDeviceIndex = -1;
		linearLayout_address.setVisibility(View.GONE);
	}

	private String popText(Location l) {
		String status = "";
		// An intStatus outside 0 to 4 leaves status empty, so the state line shows only its label.
		switch (l.intStatus) {
		case 0:
			status = getString(R.string.notenabled) + " " + l.strStatus;
			break;
		case 1:
			status = getString(R.string.movement) + " " + l.strStatus;
			break;
		case 2:
			status = getString(R.string.stationary) + " " + l.strStatus;
			break;
		case 3:
			status = getString(R.string.offline) + " " + l.strStatus;
			break;
		case 4:
			status = getString(R.string.arrears) + " " + l.strStatus;
			break;
		}
		// isGPS 0 reads as LBS and 2 as WIFI; any other value is shown as GPS.
		String strLocation = l.isGPS == 0 ? "LBS" : l.isGPS == 2 ? "WIFI" : "GPS";
		String viewText = getString(R.string.state) + status + "\n"
				+ getString(R.string.speed) + ":" + l.speed + "Km/h" + "\t\t\t"
				+ getString(R.string.course) + ":" + getString(CaseData.returnCourse(Integer.parseInt(l.course))) + "\n"
				+ getString(R.string.location_type) + strLocation;
		if (l.isStop) {
			// StopTime is in minutes: days, hours (shown whenever days are) and minutes.
			int day = Integer.parseInt(l.StopTime) / 1440;
			int hour = (Integer.parseInt(l.StopTime) - day * 1440) / 60;
			int minute = Integer.parseInt(l.StopTime) - day * 1440 - hour * 60;
			viewText += "\n" + getString(R.string.parkingTime) + ":"
					+ (day > 0 ? day + getString(R.string.day) : "")
					+ (hour > 0 || day > 0 ? hour + getString(R.string.hour) : "")
					+ minute + getString(R.string.minute);
		}
		return viewText + "\n" + getString(R.string.locationTime) + l.time;
	}

	private void showAll() {
		// An empty bounds cannot be built: nothing to show yet.
		if (location_person == null && listDevice.size() == 0)
			return;
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null)
			builder.include(location_person);
		for (Location l : listDevice)
			builder.include(new LatLng(l.lat, l.lng));
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(builder.build()));
	}

	@Override
	protected void onResume() {
		// With cutdown at 1, the tick sent below fetches straight away each time the screen
		// resumes.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The loop ends only through the InterruptedException from onPause. An
					// interrupt that arrives outside sleep keeps the flag set, so the next sleep
					// throws at once.
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000);
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();
		// Another screen may have chosen another device meanwhile: follow that one instead.
		String selected = String.valueOf(AppData.GetInstance(this).getSelectedDevice());
		if (location_type == 2 && !selected.equals(popDeviceId) && dictDevice.containsKey(selected)) {
			selectedDeviceIndex = listDevice.size();
			showDevice(selected);
		}
		// The map view and the location client follow the activity's resume and pause, and the map
		// view is also destroyed with the activity.
		mMapView.onResume();
		mLocClient.start();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if (getThread != null)
			getThread.interrupt();
		mMapView.onPause();
		mLocClient.stop();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press opens the exit dialog; repeats from a held key are ignored.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		// Returning true marks every key as handled, so back never finishes this screen directly.
		return true;
	}

	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The Alert service is stopped by an explicit package-scoped intent before the
				// process is killed, because nothing runs after killProcess.
				Intent sIntent = new Intent(Monitoring.this, Alert.class);
				sIntent.setPackage(getPackageName());
				stopService(sIntent);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
}
