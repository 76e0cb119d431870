/*
 * Shows a tracked device and the phone's own position on a Baidu map, refetching the device
 * position from a web service on a countdown and joining the two with a line. A background thread
 * posts to mhandler about once a second, and when cutdown reaches zero GetData sends
 * "GetTracking". The reply, id 0 in onWebServiceReceive, fills the location field and posts to
 * refreshHandler and refreshAddressHandler. refreshHandler places the marker and info popup,
 * either at the reported coordinates or on the phone's position depending on fix type and
 * distance, then fits the view and draws the line. onResume starts the ticker thread and location
 * client; onPause interrupts and stops them.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.baidu.mapapi.utils.DistanceUtil;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.service.Alert;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for all three web requests it sends, told apart by id (0 tracking, 1
 * address, 101 command), and for the title and toolbar buttons.
 */
public class DeviceTrackingNew extends BaseActivity implements
		WebService.WebServiceListener, OnClickListener {

	// 标题显示
	private TextView textView_Title;
	// 当前参数设备ID
	private int deviceId = 0;
	// 地图类页和组件
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;

	/**
	 * Number of ticks between tracking requests; cutdown counts down from it, so with 10 a request
	 * goes out every tenth tick.
	 */
	private int cutdowntime = 10;
	private int cutdown = cutdowntime;
	ImageButton btn_refresh_loc;

	public MyLocationListenner myListener = new MyLocationListenner();

	boolean isRequest = false;
	/**
	 * Set in onCreate so the first refresh fits both points into view, then cleared so later
	 * refreshes keep the user's pan and zoom.
	 */
	boolean isFirstLoc = false;

	/**
	 * Ticker thread, created anew in each onResume; interrupting it in onPause makes sleep throw
	 * and ends its loop.
	 */
	private Thread getThread = null;
	private TextView popupText = null;
	private View mPopupW = null;
	LocationClient mLocClient;

	/**
	 * Metres between the reported device position and the phone, set by setDistance only when both
	 * are known; it stays at 1000 until then.
	 */
	double distance = 1000.0;
	// 设备方地标经纬度
	private LatLng location_device;
	// 个人方地标经纬度
	private LatLng location_person;
	// 原始车辆经纬度
	private LatLng location_odevice;
	/**
	 * Fix type of the last tracking reply, copied from location.isGPS; per the label switch 1 is
	 * GPS, 0 LBS and 2 WIFI.
	 */
	int gps;
	/**
	 * Runs on the main thread once per tick and drives the countdown label and the fetch.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// 倒计时
				cutdown--;
				// Example: onResume sets cutdown to 1 and posts a tick, which drops it to 0,
				// fetches at once and resets it to 10.
				if (cutdown <= 0) {
					// 重新获取设备位置信息
					GetData();
					cutdown = cutdowntime;
				}

				// The "#n" placeholder in the refresh_timeout text is replaced by the seconds
				// left.
				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout).replace("#n",
						String.valueOf(cutdown)));
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Passed to the WebService constructor for GetTracking; true only for the first request after
	 * creation or after the refresh button.
	 */
	private boolean firstLoad = true;
	/**
	 * While true, GetAddress first shows the "loading" text next to the device name.
	 */
	private boolean getAddressFistLoad = true;

	/**
	 * Reverse-geocodes the current location field; posted after every tracking reply, and a reply
	 * with a non-zero state leaves that field as it was.
	 */
	private Handler refreshAddressHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// 刷新地址
				GetAddress(location.lat, location.lng);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Rebuilds the marker and popup from the location field; each exception, such as a course that
	 * does not parse as an integer, is printed and skips the rest of the refresh.
	 */
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);

				// The popup is detached first because the branches below add it to the map again
				// while it is shown.
				if (popV) {
					mMapView.removeView(mPopupW);
				}
				// location_odevice keeps the reported coordinates, while location_device is where
				// the marker is actually drawn.
				location_odevice = new LatLng(location.lat, location.lng);

				setDistance();

				// The marker uses the reported position for fix type 1, for type 0 beyond 500 m
				// and for type 2 beyond 200 m; otherwise it is placed on the phone. Example: an
				// LBS fix 300 m away is drawn on the phone's position. Before the phone has a fix,
				// distance is still 1000, so types 0, 1 and 2 all use the reported position.
				if ((gps == 0 && distance > 500) || gps == 1
						|| (gps == 2 && distance > 200)) {
					location_device = location_odevice;

				} else {
					location_device = location_person;

				}
				// The icon is chosen by CaseData.returnIconInt from the parsed course and the
				// status code.
				Drawable image = getResources().getDrawable(
						CaseData.returnIconInt(
								Integer.parseInt(location.course),
								location.intStatus)); // 画设备图标

				MapViewLayoutParams layoutParamsMark = new MapViewLayoutParams.Builder()
						.position(location_device).align(4, 32)
						.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
				// The marker view is created once; later refreshes only swap its drawable and move
				// it.
				if (mMark == null) {
					mMark = new ImageView(DeviceTrackingNew.this);
					mMark.setImageDrawable(image);

					mMapView.addView(mMark, layoutParamsMark);
					mMark.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Setting popV makes the refresh re-add the popup, then the map is
							// centred on the marker.
							popV = true;
							refreshHandler.sendEmptyMessage(0);
							MapStatus.Builder builder = new MapStatus.Builder();

							builder.target(location_device);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));

						}
					});
				} else {
					mMark.setImageDrawable(image);

					mMapView.updateViewLayout(mMark, layoutParamsMark);
				}
				String status = "";
				// Status codes 0 to 4 get a label followed by the optional status text; any other
				// code leaves the status empty.
				switch (location.intStatus) {
				case 0:
					status = getResources().getString(R.string.notenabled)
							+ " " + location.strStatus;
					break;
				case 1:
					status = getResources().getString(R.string.movement) + " "
							+ location.strStatus;
					break;
				case 2:
					status = getResources().getString(R.string.stationary)
							+ " " + location.strStatus;
					break;
				case 3:
					status = getResources().getString(R.string.offline) + " "
							+ location.strStatus;
					break;
				case 4:
					status = getResources().getString(R.string.arrears) + " "
							+ location.strStatus;
					break;
				}
				String strLocation = "";
				// Codes other than 0, 1 and 2 are labelled GPS as well.
				switch (location.isGPS) {
				case 1:
					strLocation = "GPS";
					break;
				case 0:
					strLocation = "LBS";
					break;
				case 2:
					strLocation = "WIFI";
					break;
				default:
					strLocation = "GPS";
					break;
				}
				String viewText = getString(R.string.state) + status + "\n"
						+ getString(R.string.speed) + ":"
						+ location.speed + "Km/h" + "\t\t\t"
						+ getString(R.string.course) + ":"
						+ getString(CaseData.returnCourse(Integer.parseInt(location.course)))
						+ "\n" + getString(R.string.location_type)
						+ strLocation;
				// StopTime is split as minutes. Example: 1565 gives 1 day, 2 hours, 5 minutes;
				// hours are shown whenever days are, so 1445 gives 1 day, 0 hours, 5 minutes.
				if (location.isStop) {
					int day = Integer.parseInt(location.StopTime) / (24 * 60);
					int hour = (Integer.parseInt(location.StopTime) - day
							* (24 * 60)) / 60;
					int minute = Integer.parseInt(location.StopTime) - day
							* (24 * 60) - hour * 60;
					viewText += "\n"
							+ getString(R.string.stopTime)
							+ (day > 0 ? day + getString(R.string.day) : "")
							+ (hour > 0 || day > 0 ? hour + getString(R.string.hour) : "") + minute
							+ getString(R.string.minute);
				}
				viewText += "\n" + getString(R.string.locationTime) + location.time;
				// The popup is anchored at the marker's position and lifted 10 dip so it sits
				// above it.
				MapViewLayoutParams layoutParamsPop = new MapViewLayoutParams.Builder()
						.position(location_device)
						.yOffset(-dip2px(10))
						.align(4, 16)
						.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode).build();
				// On first inflation the popup is always added; afterwards it is re-added only
				// when popV is set, matching the removal at the top of this method.
				if (mPopupW == null) {

					mPopupW = getLayoutInflater().inflate(R.layout.pop_view,
							null);
					tv_title = (TextView) mPopupW.findViewById(R.id.tv_title);
					popupText = (TextView) mPopupW.findViewById(R.id.textcache);

					tv_title.setText(location.name);
					popupText.setText(viewText);
					mPopupW.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Tapping the popup detaches it and clears popV, so the next refresh
							// neither removes nor re-adds it.
							if (popV)
								mMapView.removeView(mPopupW);
							popV = false;
						}
					});
					mMapView.addView(mPopupW, layoutParamsPop);
				} else {
					tv_title.setText(location.name);
					popupText.setText(viewText);
					if (popV)
						mMapView.addView(mPopupW, layoutParamsPop);
				}

				// The view is fitted to both points only on the first refresh or when isRequest is
				// set.
				if (isRequest || isFirstLoc) {
					isRequest = false;
					showAllPoint();
				}

				isFirstLoc = false;
				// Drawn after the marker position is settled, so the line ends where the marker
				// is.
				drawLine();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	};

	private ImageView mMark;

	private TextView textView_timeout;

	private TextView tv_title;

	private TextView textview_address;

	/**
	 * Selected device model, read in onResume; it picks the refresh button's icon and what that
	 * button does.
	 */
	int model;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Makes the first tracking refresh zoom to show both points.
		isFirstLoc = true;
		gps = 0;
			setContentView(R.layout.devicetracking_new);
			// 自定义标题栏
			textView_Title = (TextView) findViewById(R.id.textView_Title);
			findViewById(R.id.btn_left).setOnClickListener(this);
			findViewById(R.id.btn_right).setOnClickListener(this);
			findViewById(R.id.btn_refresh_loc).setOnClickListener(this);
			findViewById(R.id.btn_navi).setOnClickListener(this);
			findViewById(R.id.btn_panoview).setOnClickListener(this);
			btn_refresh_loc = (ImageButton) findViewById(R.id.btn_refresh_loc);

			// 地址栏
			textview_address = (TextView) findViewById(R.id.textView_address);
			textview_address.setText(AppData.GetInstance(this)
					.getSelectedDeviceName()
					+ ":"
					+ getResources().getString(R.string.loading));
			// 倒计时栏
			textView_timeout = (TextView) findViewById(R.id.textView_timeout);

			// 地图栏
			mMapView = (MapView) findViewById(R.id.bmapsView);
			mBaiduMap = mMapView.getMap();
			mMapView.showScaleControl(true);
			mMapView.showZoomControls(false);

			MapStatus.Builder builder = new MapStatus.Builder();
			// Initial camera at a fixed centre and zoom 5, used until the first refresh fits the
			// points.
			builder.target(new LatLng(35.915, 112.4035)).zoom(5);
			mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
					.build()));
			// 设备ID号
			deviceId = AppData.GetInstance(this).getSelectedDevice();

			// The client reports in bd09ll, the map's coordinate type, every 10000 ms with GPS on;
			// it is started in onResume, not here.
			mLocClient = new LocationClient(getApplicationContext()); // 声明LocationClient类
			mLocClient.registerLocationListener(myListener); // 注册监听函数
			LocationClientOption option = new LocationClientOption();
			option.setOpenGps(true);
			option.setCoorType("bd09ll");
			option.setScanSpan(10000);
			mLocClient.setLocOption(option);
			mBaiduMap.setMyLocationEnabled(true);

			findViewById(R.id.button_zoomin).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Each tap zooms one level; the button disables itself at the maximum
							// level and re-enables zoom out.
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.zoomTo(mBaiduMap.getMapStatus().zoom + 1));
							if (mBaiduMap.getMapStatus().zoom >= mBaiduMap
									.getMaxZoomLevel()) {
								findViewById(R.id.button_zoomin).setEnabled(
										false);
							}
							findViewById(R.id.button_zoomout).setEnabled(true);
						}
					});
			findViewById(R.id.button_zoomout).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Mirror of zoom in: one level out, disabled at the minimum, zoom in
							// re-enabled.
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.zoomTo(mBaiduMap.getMapStatus().zoom - 1));
							if (mBaiduMap.getMapStatus().zoom <= mBaiduMap
									.getMinZoomLevel()) {
								findViewById(R.id.button_zoomout).setEnabled(
										false);
							}
							findViewById(R.id.button_zoomin).setEnabled(true);
						}
					});

			// No positions exist yet, so this hides the distance bar.
			setDistance();

			findViewById(R.id.btn_watchlocat).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// No-op until a tracking reply has placed the device.
							if (location_device == null)
								return;
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device).zoom(15);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));

						}
					});

			findViewById(R.id.btn_mlocat).setOnClickListener(
					new OnClickListener() {

						@Override
						public void onClick(View v) {
							// No-op until the location client has reported the phone's position.
							if (location_person == null)
								return;
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person).zoom(15);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));

						}
					});
			((CheckBox) findViewById(R.id.checkBox_maptype))
					.setOnCheckedChangeListener(new OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							// Satellite imagery when checked, the normal map otherwise.
							if (((CheckBox) findViewById(R.id.checkBox_maptype))
									.isChecked()) {
								mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
							} else
								mBaiduMap
										.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}
					});
			// Starts the Alert service, which the exit dialog stops.
			Intent sIntent = new Intent(this, Alert.class);
			startService(sIntent);
	}

	/**
	 * Updates the distance bar; phone coordinates of 0 or -1 count as no fix, and when the bar is
	 * hidden distance keeps its previous value.
	 */
	private void setDistance() {

		if (location_odevice == null || location_person == null
				|| location_person.latitude == 0
				|| location_person.longitude == 0
				|| location_person.latitude == -1
				|| location_person.longitude == -1) {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		} else {
			distance = DistanceUtil.getDistance(location_odevice,
					location_person);
			// Beyond 3,000,000 m the bar is hidden. Under 1000 m it shows metres when the marker
			// is at the reported position and the "nearby" text when it is drawn on the phone,
			// using the same rule as refreshHandler. Otherwise whole kilometres are shown,
			// truncated, so 2750 m reads "2km".
			if (distance <= 3000000) {
				if (distance < 1000) {
					if ((gps == 0 && distance > 500) || gps == 1
							|| (gps == 2 && distance > 200)) {
						findViewById(R.id.linearLayout_distance).setVisibility(
								View.VISIBLE);
						((TextView) findViewById(R.id.textView_distance)).setText(getResources()
								.getString(R.string.distance_between_you_and_car)
								+ " "
								+ (int) distance
								+ "m");

					} else {
						findViewById(R.id.linearLayout_distance).setVisibility(
								View.VISIBLE);
						((TextView) findViewById(R.id.textView_distance)).setText(R.string.nearby);
					}

				} else {
					((TextView) findViewById(R.id.textView_distance)).setText(getResources()
							.getString(R.string.distance_between_you_and_car)
							+ " "
							+ (int) (distance / 1000) + "km");
					findViewById(R.id.linearLayout_distance)
							.setVisibility(View.VISIBLE);
				}
			} else
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
		}
	}

	Overlay polylineOverlay;

	/**
	 * Joins the marker position and the phone with one line; the previous overlay is removed first
	 * so only one line is ever on the map.
	 */
	public void drawLine() {

		if (location_device == null || location_person == null)
			return;
		if (polylineOverlay != null) {
			polylineOverlay.remove();
		}
		List<LatLng> pts = new ArrayList<LatLng>();
		pts.add(location_device);
		pts.add(location_person);
		OverlayOptions polylineOptions = new PolylineOptions().points(pts)
				.color(Color.rgb(0, 255, 51)).width(5);
		polylineOverlay = mBaiduMap.addOverlay(polylineOptions);

	}

	/**
	 * Fits the camera to whichever of the two points are known.
	 */
	private void showAllPoint() {
		LatLngBounds.Builder builder = new LatLngBounds.Builder();
		if (location_person != null)
			builder.include(location_person);
		if (location_device != null)
			builder.include(location_device);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory
				.newLatLngBounds(builder.build()));
	}


	/**
	 * Request id 0 routes the reply to the tracking branch of onWebServiceReceive; firstLoad is
	 * cleared once the request is issued.
	 */
	private void GetData() {
		WebService ws = new WebService(this, 0, firstLoad, "GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", deviceId);
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
		firstLoad = false;
	}

	/**
	 * Request id 1 routes the reply to the address branch, where an empty result leaves the
	 * previous address text in place.
	 */
	private void GetAddress(double lat, double lng) {

		if (getAddressFistLoad) {
			textview_address.setText(AppData.GetInstance(this)
					.getSelectedDeviceName()
					+ ":"
					+ getResources().getString(R.string.loading));
		}
		WebService ws = new WebService(this, 1, false, "GetAddressByLatlng");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("Lat", String.valueOf(lat));
		property.put("Lng", String.valueOf(lng));
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
		getAddressFistLoad = false;
	}

	/**
	 * True between onResume and onPause; the location listener stops the client if a fix arrives
	 * while it is false.
	 */
	private boolean start;
	/**
	 * Whether the info popup should be on the map; a tap on the popup clears it and a tap on the
	 * marker sets it.
	 */
	private boolean popV = true;

	@Override
	protected void onDestroy() {

		mMapView.clearAnimation();
		// The MapView needs its own lifecycle calls, as in onPause and onResume.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Interrupting the ticker and stopping the client halt all periodic work while paused.
		start = false;
		if (getThread != null)
			getThread.interrupt();
		mMapView.onPause();
		if (mLocClient != null)
			mLocClient.stop();
		super.onPause();
	}

	@Override
	protected void onResume() {
		start = true;
		// 重新设定地ID
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		// 重新设定刷新时间
		cutdown = 1;
		// One tick is posted directly so the fetch does not wait for the new thread.
		mhandler.sendEmptyMessage(0);
		// 每秒驱动一次倒计时
		this.getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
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

		mMapView.onResume();
		if (mLocClient != null)
			mLocClient.start();
		super.onResume();
		// 设备型号
		model = AppData.GetInstance(this).getSelectedDeviceModel();
		textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());

		// For these model numbers the refresh button shows the command icon and sends a command
		// instead of refetching.
		if (model == 150 || model == 152 || model == 155 || model == 156) {
			btn_refresh_loc.setImageResource(R.drawable.btn_send_command);
		} else {
			btn_refresh_loc.setImageResource(R.drawable.btn_relat);
		}
	}

	/**
	 * Last parsed tracking reply; null until the first reply with state 0.
	 */
	private Location location;

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		JSONObject jsonObject;
		if (id == 0) {
			try {
				jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				// Only state 0 builds a new location; other states keep the old one, but both
				// handlers are still posted.
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData.GetInstance(this)
							.getSelectedDevice();
					location.name = AppData.GetInstance(this)
							.getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject
							.getString("lng"));
					location.lat = Double.parseDouble(jsonObject
							.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject
							.getString("speed"));
					location.isStop = (jsonObject.getInt("isStop") == 1) ? true
							: false;
					location.isGPS = jsonObject.getInt("isGPS");
					location.StopTime = jsonObject.getString("stm");
					gps = location.isGPS;
					location.strStatus = "";
					// A status like "2-text" gives code 2 and status text "text"; a plain "3"
					// gives code 3 and empty text.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] sl = jsonObject.getString("status").split("-");
						location.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1) {
							location.strStatus = sl[1];
						}
					} else
						location.intStatus = jsonObject.getInt("status");

				}

				// UI work is posted to handlers rather than done here; a JSONException skips both
				// posts.
				refreshHandler.sendEmptyMessage(0);
				refreshAddressHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}

		} else if (id == 1) {
			if (result.length() > 0) {
				textview_address.setText(AppData.GetInstance(this)
						.getSelectedDeviceName()
						+ ":" + result);
			}
		} else if (id == 101) {
			// Command reply codes -1 to -4 and -6 each show a toast; any other reply shows
			// nothing.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success, 3000).show();
			}
		}
	}

	/**
	 * Receives the phone's fixes from the location client and keeps location_person current.
	 */
	public class MyLocationListenner implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;

			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					.direction(100)
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();

			// Shows the phone's position as the map's own-location marker.
			mBaiduMap.setMyLocationData(locData);
			location_person = new LatLng(location.getLatitude(),
					location.getLongitude());
			if (start) {
				setDistance();
				// When the marker should be at the reported position and already is (same object),
				// only the line is redrawn; otherwise it is switched back and a full refresh runs.
				if ((gps == 0 && distance > 500) || gps == 1
						|| (gps == 2 && distance > 200))
					if (location_device != location_odevice) {
						location_device = location_odevice;
						refreshHandler.sendEmptyMessage(0);
					} else {
						drawLine();
					}
				else {
					// Otherwise the marker follows the phone, so each new fix moves it and
					// refreshes.
					location_device = location_person;
					refreshHandler.sendEmptyMessage(0);
				}
			} else
				if (mLocClient != null)
					mLocClient.stop();
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * Rounds to the nearest pixel: at density 2.75, 10 dip gives 27.5 + 0.5, so 28.
	 */
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px with the same rounding.
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * Sends command type "CR" for the selected device and model; the reply is handled by the id
	 * 101 branch.
	 */
	private void sendCommand() {
		WebService ws = new WebService(this, 101, true, "SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType", "CR");
		property.put("Model", String.valueOf(model));
		property.put("Paramter", "");
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			startActivity(new Intent(this, More.class));
			break;
		case R.id.btn_right:
			startActivity(new Intent(this, CommandNew.class));
			break;
		case R.id.btn_navi:
			try {

				// Navigation needs both ends, so it does nothing until both positions are known.
				if (location_person == null || location_device == null)
					return;
				// The intent URI asks the Baidu Map app for driving directions from the phone to
				// the device, with the device name as the destination label.
				String path = "intent://map/direction?origin=latlng:"
						+ location_person.latitude
						+ ","
						+ location_person.longitude
						+ "|name:我的位置"
						+ "&destination=latlng:"
						+ location_device.latitude
						+ ","
						+ location_device.longitude
						+ "|name:"
						+ AppData.GetInstance(this).getSelectedDeviceName()

						+ "&mode=driving&src=Fw|GPS#Intent;scheme=bdapp;package=com.baidu.BaiduMap;end";
				Intent intent = Intent.getIntent(path);
				// The intent is started only when the package is installed; otherwise a toast is
				// shown.
				if (isInstalled("com.baidu.BaiduMap")) {
					startActivity(intent); // 启动调用
				} else {
					Toast.makeText(this, "要实现人车导航，请先安装百度地图", 3000).show();
					Log.e("GasStation", "没有安装百度地图客户端");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.btn_refresh_loc:
			if (model == 150 || model == 152 || model == 155 || model == 156) {
				shandler.sendEmptyMessage(0);
			} else {
				// Other models force an immediate refetch, sending the first-load flag again and
				// showing the "loading" address text.
				firstLoad = true;
				getAddressFistLoad = true;
				// 刷新倒计时
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
			break;
		case R.id.btn_panoview:
			startActivity(new Intent(this, PanoView.class));
			break;
		}
	}

	private boolean isInstalled(String packageName) {
		// An installed package is one the package manager knows (the manifest's queries make it
		// visible); other apps' data directories are hidden from this one.
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Sends the command from a handler message, printing any exception instead of letting it
	 * escape.
	 */
	private Handler shandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	};

	/**
	 * Returns true for every key, so keys are consumed here; a first back press, not a repeat,
	 * opens the exit dialog instead of closing the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			dialog();
		}
		return true;
	}
	/**
	 * Confirm stops the Alert service and kills the whole process; cancel just dismisses.
	 */
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent sIntent = new Intent(DeviceTrackingNew.this,
								Alert.class);
						sIntent.setPackage(getPackageName());
						stopService(sIntent);
						android.os.Process.killProcess(android.os.Process
								.myPid());
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new android.content.DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

					}
				});
		builder.create().show();
	}
}
