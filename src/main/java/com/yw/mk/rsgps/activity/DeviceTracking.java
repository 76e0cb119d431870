/*
 * Shows one selected tracker device on a Baidu map next to the phone user's own position. The
 * device fix refreshes from a web service on a countdown, and the user's fix comes from the Baidu
 * location client. A background thread posts to mhandler once a second; when the countdown reaches
 * zero, GetData requests the track, and onWebServiceReceive parses it into location and posts
 * refreshHandler (marker, popup, line) and refreshAddressHandler (address lookup). Each user fix
 * arrives in MyLocationListenner, which recomputes the distance and may re-render. The shared
 * fields gps, distance, location_odevice, location_person and location_device decide whether the
 * device marker sits at its reported position or on the user.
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
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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
 * Every web request below reports back through onWebServiceReceive, told apart by the numeric id
 * given to each WebService: 0 for the track, 1 for the address, 101 for a command.
 */
public class DeviceTracking extends BaseActivity  implements
		WebService.WebServiceListener, View.OnClickListener {
	ImageButton btn_refresh_loc;
	private View showView;// 当前显示的view
	private RelativeLayout left_drawer;
	/**
	 * Records whether btn_left last opened the left drawer; DrawerLayoutStateListener keeps it in
	 * step when the drawer opens or closes some other way.
	 */
	private boolean isDirection_left = false;// 左边menu旋转
	private boolean menuClose = true;// true表示menu没有弹出
	private DrawerLayout mDrawerLayout;
	/**
	 * Reloaded in onResume, so a device chosen on another screen is the one tracked on return.
	 */
	private int deviceId = 0;

	private TextView textView_Title; // 标题文本
	private TextView textview_address;// 位置
	/**
	 * 地图部分
	 */
	private MapView mMapView = null;
	private BaiduMap mBaiduMap;
	/**
	 * Device position exactly as the server last reported it; location_device is either this value
	 * or location_person, the phone user's latest fix.
	 */
	private LatLng location_odevice;
	private LatLng location_person;
	private LatLng location_device;
	private TextView textView_timeout;
	/**
	 * Seconds between track requests; cutdown counts down from this value by one per tick of the
	 * ticker thread.
	 */
	private int cutdowntime = 10; // 倒计时时间
	private int cutdown = cutdowntime;

	/**
	 * Fix type of the last device position, copied from isGPS: 0 is LBS, 1 GPS, 2 WIFI, as
	 * labelled in refreshHandler. It sets how close the user must be before the device is drawn on
	 * the user.
	 */
	int gps;

	// 定位监听及定位客户端
	public MyLocationListenner myListener = new MyLocationListenner();
	LocationClient mLocClient;

	/**
	 * When either flag is set, the next refreshHandler pass fits both points into view; isFirstLoc
	 * is cleared after that pass.
	 */
	boolean isRequest = false;// 是否手动触发请求定位
	boolean isFirstLoc = false;
	/**
	 * Holds the single connecting line, so drawLine can remove the previous one before adding the
	 * next.
	 */
	Overlay polylineOverlay;

	private Thread getThread = null;

	private TextView popupText = null;// 泡泡View
	private TextView tv_title = null;
	private View mPopupW = null;
	private ImageView mMark = null;

	/**
	 * Metres between device and user from the last successful setDistance. When a point is missing
	 * it keeps its previous value (1000 at start), so the placement test reuses that value.
	 */
	double distance = 1000;
	/**
	 * True while the device popup should show; tapping the popup clears it and tapping the marker
	 * sets it again.
	 */
	private boolean popV = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature request fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		isFirstLoc = true;
		gps = 0;
		setContentView(R.layout.devicetracking);
		// 滑动菜单
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		left_drawer = (RelativeLayout) findViewById(R.id.left_drawer);
		textView_Title = (TextView) findViewById(R.id.textView_Title);
		showView = left_drawer;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
				GravityCompat.START);
		mDrawerLayout.setDrawerListener(new DrawerLayoutStateListener());
		// Locked closed, so swiping cannot open the drawer; btn_left opens it in code instead.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_refresh_loc).setOnClickListener(this);
		findViewById(R.id.btn_navi).setOnClickListener(this);
		findViewById(R.id.btn_panoview).setOnClickListener(this);

		findViewById(R.id.rl_device_list).setOnClickListener(this);
		findViewById(R.id.rl_monitor).setOnClickListener(this);
		findViewById(R.id.rl_history).setOnClickListener(this);
		findViewById(R.id.rl_fence).setOnClickListener(this);
		findViewById(R.id.rl_mileage_count).setOnClickListener(this);
		findViewById(R.id.rl_tape).setOnClickListener(this);
		findViewById(R.id.rl_msg).setOnClickListener(this);
		findViewById(R.id.rl_alarm).setOnClickListener(this);
		findViewById(R.id.rl_setting).setOnClickListener(this);
		findViewById(R.id.rl_logout).setOnClickListener(this);
		findViewById(R.id.rl_device_info).setOnClickListener(this);
		findViewById(R.id.rl_pwd).setOnClickListener(this);
		findViewById(R.id.rl_dmsg).setOnClickListener(this);

		btn_refresh_loc = (ImageButton) findViewById(R.id.btn_refresh_loc);
		textview_address = (TextView) findViewById(R.id.textView_address);
		// Shows "name:loading" until the first address reply replaces it.
		textview_address.setText(AppData.GetInstance(DeviceTracking.this)
				.getSelectedDeviceName()
				+ ":" + getResources().getString(R.string.loading));
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);

		// 地图部分
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);

		// 初始地图中心及缩放级别
		MapStatus.Builder builder = new MapStatus.Builder();
		// Starting camera before any fix arrives; showAllPoint replaces it on the first refresh.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder
				.build()));

		deviceId = AppData.GetInstance(DeviceTracking.this)
				.getSelectedDevice();

		// The client is only configured here; onResume starts it and onPause stops it.
		mLocClient = new LocationClient(getApplicationContext());
		mLocClient.registerLocationListener(myListener); // 注册监听函数
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		// bd09ll matches the map's own coordinates, so user fixes can be drawn and measured
		// against device points without conversion.
		option.setCoorType("bd09ll");
		// Asks for a user fix about every 10000 ms.
		option.setScanSpan(10000);
		mLocClient.setLocOption(option);
		mBaiduMap.setMyLocationEnabled(true);

		// 放大按钮
		findViewById(R.id.button_zoomin).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom + 1.0f));
						// After each step this button is disabled at the map's limit and the
						// opposite one re-enabled; for example, zooming in to the maximum greys
						// out zoom-in.
						if (mBaiduMap.getMapStatus().zoom >= mBaiduMap
								.getMaxZoomLevel())
							findViewById(R.id.button_zoomin).setEnabled(false);
						findViewById(R.id.button_zoomout).setEnabled(true);
					}
				});
		// 缩小按钮
		findViewById(R.id.button_zoomout).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						mBaiduMap.setMapStatus(MapStatusUpdateFactory
								.zoomTo(mBaiduMap.getMapStatus().zoom - 1.0f));
						if (mBaiduMap.getMapStatus().zoom <= mBaiduMap
								.getMinZoomLevel())
							findViewById(R.id.button_zoomout).setEnabled(false);
						findViewById(R.id.button_zoomin).setEnabled(true);
					}
				});

		// Both points are still null here, so this only hides the distance row.
		setDistance();

		// 区域放大
		findViewById(R.id.btn_watchlocat).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						// Does nothing until a device position has been rendered.
						if (location_device != null) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device).zoom(15.0f);
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
					}
				});
		// 区域放大
		findViewById(R.id.btn_mlocat).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						if (location_person != null) {
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_person).zoom(15.0f);
							// 区域放大
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
					}
				});
		// 卫星地图
		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mBaiduMap
									.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
						} else {
							mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
						}
					}
				});

		// Started with the screen; the logout and exit dialogs stop it again.
		Intent sIntent = new Intent(this, Alert.class);
		startService(sIntent);

		// 用户权限处理
		if (AppData.GetInstance(DeviceTracking.this).getLoginType() == 1) {
			findViewById(R.id.rl_device_list).setVisibility(
					View.GONE); // 设备列表
			findViewById(R.id.rl_monitor).setVisibility(
					View.GONE); // 聚焦
			findViewById(R.id.rl_msg).setVisibility(
					View.GONE); // 用户消息
		}
	}

	/**
	 * Fills the distance row from location_odevice to location_person; a coordinate of 0 or -1
	 * counts as no user fix. Above 3,000,000 m the row is hidden. Under 1000 m it shows metres, or
	 * "nearby" when the fix type is too coarse for that range. Examples: gps 0 at 400 m gives
	 * nearby; gps 0 at 700 m gives 700m; gps 2 at 150 m gives nearby; gps 1 always shows metres;
	 * 2500 m gives 2km, because the division truncates.
	 */
	private void setDistance() { // 距离
		if (location_odevice != null && location_person != null
				&& location_person.latitude != 0
				&& location_person.longitude != 0
				&& location_person.latitude != -1
				&& location_person.longitude != -1) {
			distance = DistanceUtil.getDistance(location_odevice,
					location_person);
			if (distance <= 3000000) {
				if (distance < 1000) {
					// The same test decides marker placement in refreshHandler and in the location
					// listener; keep all three identical, or the label and the marker disagree.
					if ((gps == 0 && distance > 500) || gps == 1
							|| (gps == 2 && distance > 200)) {
						findViewById(R.id.linearLayout_distance)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.textView_distance))
								.setText(getResources().getString(
										R.string.distance_between_you_and_car)
										+ " "
										+ ((int) distance)
										+ "m");
					} else {
						findViewById(R.id.linearLayout_distance)
								.setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.textView_distance))
								.setText(R.string.nearby);
					}
				} else {
					((TextView) findViewById(R.id.textView_distance))
							.setText(getResources()
									.getString(
											R.string.distance_between_you_and_car)
									+ " " + ((int) (distance / 1000)) + "km");
					findViewById(R.id.linearLayout_distance).setVisibility(
							View.VISIBLE);
				}
			} else {
				findViewById(R.id.linearLayout_distance).setVisibility(
						View.GONE);
			}
		} else {
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
	}

	/**
	 * Draws one green 5-pixel line from location_device to location_person, replacing the previous
	 * line; if either point is null nothing changes and the old line stays.
	 */
	public void drawLine() {
		if (location_device != null && location_person != null) {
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

	}

	/**
	 * Fits the camera to whichever of the two points exist.
	 */
	private void showAllPoint() {
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if (location_person != null) {
			bounds.include(location_person);
		}
		if (location_device != null) {
			bounds.include(location_device);
		}
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds
				.build()));
	}

	/**
	 * Passed to the track request's WebService and cleared after the first call; btn_refresh_loc
	 * sets it again.
	 */
	private boolean firstLoad = true;// 第一次读取数据，显示提示信息
	/**
	 * Runs once per ticker message: it decrements cutdown, fetches and resets to cutdowntime when
	 * the count reaches 0, then writes the remaining seconds into the #n slot. With cutdown at 1,
	 * as onResume and refresh set it, the next tick fetches at once and shows 10.
	 */
	private Handler mhandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				cutdown--;
				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout).replace("#n",
						String.valueOf(cutdown)));
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	/**
	 * 获取数据
	 */
	private void GetData() {
		// Id 0 routes the reply to the track branch of onWebServiceReceive.
		WebService ws = new WebService(DeviceTracking.this, 0, firstLoad,
				"GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", deviceId);
		property.put("Model", 0);
		property.put("TimeZones", AppData.GetInstance(DeviceTracking.this)
				.getTimeZone());
		property.put("MapType", "Baidu");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());

		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
		firstLoad = false;
	}

	/**
	 * Requests the address at lat/lng under id 1. Only the first call after loading or a manual
	 * refresh resets the label to loading, so periodic updates keep the old address until the
	 * reply arrives.
	 */
	private void GetAddress(double lat, double lng) {
		if (getAddressFistLoad) {
			textview_address.setText(AppData
					.GetInstance(DeviceTracking.this).getSelectedDeviceName()
					+ ":" + getResources().getString(R.string.loading));
		}

		WebService ws = new WebService(DeviceTracking.this, 1, false,
				"GetAddressByLatlng");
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

	private boolean getAddressFistLoad = true;
	/**
	 * Posted after each track reply and reads the shared location, so it uses the fix just parsed.
	 */
	private Handler refreshAddressHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				GetAddress(location.lat, location.lng);
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	/**
	 * Redraws from location: it chooses where the device goes, creates or updates the marker and
	 * popup, fits the view on first load and redraws the line. It is posted from the track reply,
	 * from the location listener and from a marker tap; an exception drops the pass after printing
	 * it.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				// The popup is re-added further down only while popV is true, so it is removed
				// first only then; a tap on the popup has already removed it.
				if (popV) { // 循环显示pop
					mMapView.removeView(mPopupW);
				}
				location_odevice = new LatLng(location.lat, location.lng);
				setDistance();
				// A precise enough fix keeps the real position; otherwise the device is drawn on
				// the user, e.g. an LBS fix 300 m away puts the marker on the user.
				if ((gps == 0 && distance > 500) || gps == 1
						|| (gps == 2 && distance > 200)) {
					// 用车的真实位置
					location_device = location_odevice;
				} else {
					location_device = location_person;
				}
				// 设置车的图标
				LatLng llA = location_device;
				// The icon depends on course and status; course must parse as an int.
				Drawable image = getResources().getDrawable(
						CaseData.returnIconInt(
								Integer.parseInt(location.course),
								location.intStatus));
				MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
				layoutParamsBuilderMark.position(llA);
				layoutParamsBuilderMark.align(4, 32);
				layoutParamsBuilderMark
						.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The marker is created once and afterwards only updated, so at most one marker
				// view exists.
				if (mMark == null) {
					mMark = new ImageView(DeviceTracking.this);
					mMark.setImageDrawable(image);
					mMapView.addView(mMark, layoutParamsBuilderMark.build());

					// 点击
					mMark.setOnClickListener(new View.OnClickListener() {
						// Re-enables the popup and posts another pass to add it back, then centres
						// the map on the device.
						public void onClick(View v) {
							popV = true;
							refreshHandler.sendEmptyMessage(0);
							MapStatus.Builder builder = new MapStatus.Builder();
							builder.target(location_device);
							// 设置地图中心点
							mBaiduMap.setMapStatus(MapStatusUpdateFactory
									.newMapStatus(builder.build()));
						}
					});
				} else {
					mMark.setImageDrawable(image);
					mMapView.updateViewLayout(mMark,
							layoutParamsBuilderMark.build());
				}

				String state = "";
				// Status codes 0 to 4 get a label; any other code leaves the state text empty.
				switch (location.intStatus) {
				case 0:
					state = getResources().getString(R.string.notenabled)
							+ " " + location.strStatus;
					break;
				case 1:
					state = getResources().getString(R.string.movement) + " "
							+ location.strStatus;
					break;
				case 2:
					state = getResources().getString(R.string.stationary) + " "
							+ location.strStatus;
					break;
				case 3:
					state = getResources().getString(R.string.offline) + " "
							+ location.strStatus;
					break;
				case 4:
					state = getResources().getString(R.string.arrears) + " "
							+ location.strStatus;
					break;
				}

				String gps_type = "";
				switch (location.isGPS) {
				case 0:
					gps_type = "LBS";
					break;
				case 1:
					gps_type = "GPS";
					break;
				case 2:
					gps_type = "WIFI";
					break;
				default:
					gps_type = "GPS";
					break;
				}

				String text_state = getString(R.string.state)
						+ state
						+ "\n"
						+ getString(R.string.speed)
						+ ":"
						+ location.speed
						+ "Km/h"
						+ "\t\t\t"
						+ getString(R.string.course)
						+ ":"
						+ getString(CaseData.returnCourse(Integer
								.parseInt(location.course))) + "\n"
						+ getString(R.string.location_type) + gps_type;
				if (location.isStop) {
					// StopTime is treated as minutes: 1565 gives 1 day, 2 hours, 5 minutes. Hours
					// also show when they are 0 but days are not, so 1445 gives 1 day 0 hours 5
					// minutes.
					int day = Integer.parseInt(location.StopTime) / (24 * 60);
					int hour = (Integer.parseInt(location.StopTime) - day * 24
							* 60)
							/ 60;
					int minute = Integer.parseInt(location.StopTime) - day
							* 24
							* 60 - hour * 60;
					text_state += "\n"
							+ getString(R.string.stopTime)
							+ (day > 0 ? day + getString(R.string.day) : "")
							+ (hour > 0 || day > 0 ? hour
									+ getString(R.string.hour) : "") + minute
							+ getString(R.string.minute);
				}
				text_state += "\n" + getString(R.string.locationTime)
						+ location.time;

				/**
				 * pop部分
				 */
				MapViewLayoutParams.Builder layoutParamsBuilderPop = new MapViewLayoutParams.Builder();
				layoutParamsBuilderPop.position(llA);
				layoutParamsBuilderPop.yOffset(-dip2px(10));
				layoutParamsBuilderPop.align(4, 16);
				layoutParamsBuilderPop
						.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
				// The popup is inflated once; later passes update its text and re-add it only
				// while popV holds, matching the removal at the top of this handler.
				if (mPopupW == null) {
					mPopupW = getLayoutInflater().inflate(
							R.layout.pop_view, null);
					tv_title = (TextView) mPopupW.findViewById(R.id.tv_title);
					popupText = (TextView) mPopupW.findViewById(R.id.textcache);
					tv_title.setText(location.name);
					popupText.setText(text_state);
					// 点击泡泡消失
					mPopupW.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							if (popV) {
								mMapView.removeView(mPopupW);
							}
							popV = false;
						}
					});
					mMapView.addView(mPopupW, layoutParamsBuilderPop.build());
				} else {
					tv_title.setText(location.name);
					popupText.setText(text_state);
					if (popV)
						mMapView.addView(mPopupW, layoutParamsBuilderPop.build());
				}

				// 显示设备和用户位置
				if (isRequest || isFirstLoc) {
					isRequest = false;
					showAllPoint();
				}
				isFirstLoc = false;
				// 画线
				drawLine();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	/**
	 * Sends the command when the refresh button is used on command-capable models.
	 */
	private Handler shandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			try {
				super.handleMessage(msg);
				sendCommand();
			} catch (Exception err) {
				err.printStackTrace();
			}
		}
	};

	@Override
	protected void onDestroy() {
		// 清理动画
		mMapView.clearAnimation();

		// The map view's lifecycle must follow the activity's, so it is destroyed here.
		mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// With start false, the location listener stops the client if a late fix arrives;
		// interrupting the ticker ends its sleep loop.
		start = false;
		if (getThread != null) {
			getThread.interrupt();
		}
		mMapView.onPause();
		if (mLocClient != null) {
			mLocClient.stop();
		}
		super.onPause();
	}

	private boolean start;

	@Override
	protected void onResume() {
		start = true;
		deviceId = AppData.GetInstance(DeviceTracking.this)
				.getSelectedDevice();
		// Together with the immediate message, this makes every resume fetch at once.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		// A new ticker is started on each resume and posts one message per second until onPause
		// interrupts it.
		getThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000); // 每秒刷新一次倒计时
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		getThread.start();

		mMapView.onResume();
		if (mLocClient != null) {
			mLocClient.start();
		}
		super.onResume();

		model = AppData.GetInstance(this).getSelectedDeviceModel();

		textView_Title.setText(AppData.GetInstance(this)
				.getSelectedDeviceName());

		// Models 150, 152, 155 and 156 get the send-command icon, matching how onClick handles
		// btn_refresh_loc.
		if (model == 150 || model == 152 || model == 155 || model == 156) {
			btn_refresh_loc.setImageResource(R.drawable.btn_send_command);
		} else {
			btn_refresh_loc.setImageResource(R.drawable.btn_relat);
		}

		// The tape entry shows for models 72, 73, 75, 78 and any model from 150 to 199.
		if (model == 72 || model == 73 || model == 75 || model == 78
				|| (model >= 150 && model < 200)) {
			findViewById(R.id.rl_tape).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.rl_tape).setVisibility(View.GONE);
		}

	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		if (id == 0) { // 位置信息
			try {
				JSONObject jsonObject = new JSONObject(result);
				int state = jsonObject.getInt("state");
				// Any state other than 0 keeps the previous location, but both handlers are still
				// posted, so the old fix is redrawn and its address requested again.
				if (state == 0) {
					location = new Location();
					location.deviceid = AppData
							.GetInstance(DeviceTracking.this)
							.getSelectedDevice();
					location.name = AppData.GetInstance(DeviceTracking.this)
							.getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject
							.getString("lng"));
					location.lat = Double.parseDouble(jsonObject
							.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject
							.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1;
					location.isGPS = jsonObject.getInt("isGPS");
					location.StopTime = jsonObject.getString("stm");
					// Copied so setDistance and the placement tests use the new fix type.
					gps = location.isGPS;

					location.strStatus = "";
					// Status may be "code-text": "2-abc" gives intStatus 2 and strStatus "abc";
					// otherwise it is read as a plain int and the text stays empty.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] sl = jsonObject.getString("status").split("-");
						location.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1)
							location.strStatus = sl[1];
					} else {
						location.intStatus = jsonObject.getInt("status");
					}
				}
				refreshHandler.sendEmptyMessage(0);
				refreshAddressHandler.sendEmptyMessage(0);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (id == 1) { // 显示地址信息
			// An empty address reply keeps the current label.
			if (result.length() > 0) {
				textview_address.setText(AppData
						.GetInstance(DeviceTracking.this).getSelectedDeviceName()
						+ ":" + result);
			}
		} else if (id == 101) {
			// Command replies: -1 device missing, -2 offline, -3 send failed, -4 invalid, -6
			// saved; any other value shows no toast.
			if (result.equals("-1")) { // 设备不存在
				Toast.makeText(this, R.string.device_notexist, Toast.LENGTH_LONG).show();
			} else if (result.equals("-2")) { // 设备不在线
				Toast.makeText(this, R.string.device_offline, Toast.LENGTH_LONG).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, Toast.LENGTH_LONG)
						.show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, Toast.LENGTH_LONG).show();

			} else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success, Toast.LENGTH_LONG)
						.show();
			}
		}
	}

	int model;
	private Location location;

	/**
	 * 定位SDK监听函数
	 */
	public class MyLocationListenner implements BDLocationListener {
		public void onReceivePoi(BDLocation poiLocation) {
		}

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location == null)
				return;
			MyLocationData locData = new MyLocationData.Builder()
					.accuracy(location.getRadius())
					// 此处设置开发者获取到的方向信息，顺时针0-360
					.direction(100).latitude(location.getLatitude())
					.longitude(location.getLongitude()).build();
			mBaiduMap.setMyLocationData(locData);

			location_person = new LatLng(location.getLatitude(),
					location.getLongitude());
			// Only while resumed; a fix after onPause stops the client instead.
			if (start) {
				setDistance();
				if ((gps == 0 && distance > 500) || gps == 1
						|| (gps == 2 && distance > 200)) {
					// 用车的真实位置
					if (location_device != location_odevice) {
						location_device = location_odevice;
						refreshHandler.sendEmptyMessage(0);
					} else {
						// 画线
						drawLine();
					}

				} else {
					// While near, the device follows the user, so every user fix triggers a full
					// pass.
					location_device = location_person;
					refreshHandler.sendEmptyMessage(0);
				}
			} else {
				if (mLocClient != null) {
					mLocClient.stop();
				}
			}
		}
	}

	/**
	 * Converts dp to pixels, rounding to nearest: density 2.75 and 10 dp give 27.5 + 0.5, so 28.
	 */
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (dipValue * scale + 0.5f);
	}

	/**
	 * Inverse of dip2px, with the same rounding.
	 */
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		return (int) (pxValue / scale + 0.5f);
	}

	/**
	 * 发送指令
	 */
	private void sendCommand() {
		// 发送中控指令
		WebService ws = new WebService(DeviceTracking.this, 101, true,
				"SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN", "");
		property.put("DeviceID", AppData.GetInstance(DeviceTracking.this)
				.getSelectedDevice());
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
			if (showView == left_drawer) {
				// Toggles the drawer according to isDirection_left.
				if (isDirection_left) {
					mDrawerLayout.closeDrawer(left_drawer);
					isDirection_left = false;
				} else {
					mDrawerLayout.openDrawer(left_drawer);
					isDirection_left = true;
					showView = left_drawer;
				}
			}
			break;
		case R.id.btn_right: 
			startActivity(new Intent(DeviceTracking.this, CommandNew.class));
			break;
		case R.id.btn_navi: // 人车导航
			try {

				// Needs both points; otherwise the button does nothing.
				if (location_person != null && location_device != null) {

					// Builds an intent URI for the Baidu Maps app with the user as origin, the
					// device as destination and driving mode.
					String strData = "intent://map/direction?"
							+ "origin=latlng:"
							+ location_person.latitude
							+ ","
							+ location_person.longitude
							+ "|name:"
							+ "我的位置"
							+ // 起点
							"&destination=latlng:"
							+ location_device.latitude
							+ ","
							+ location_device.longitude
							+ "|name:"
							+ AppData.GetInstance(
									DeviceTracking.this)
									.getSelectedDeviceName()
							+ // 终点
							"&mode=driving&" + // 导航路线方式
							"src=Fw|GPS#Intent;"
							+ "scheme=bdapp;"
							+ "package=com.baidu.BaiduMap;" + "end";
					// A parse failure is caught below and only printed.
					Intent intent = Intent.getIntent(strData);
					if (isInstalled("com.baidu.BaiduMap")) {

						startActivity(intent);
					} else {
						Toast.makeText(DeviceTracking.this, "要实现人车导航，请先安装百度地图", 3000).show();
						Log.e("GasStation", "没有安装百度地图客户端");
					}
				}
			} catch (Exception e) {
				e.printStackTrace();

			}

			break;
		case R.id.btn_refresh_loc: //

			// 发送中控指令
			if (model == 150 || model == 152 || model == 155 || model == 156) {
				shandler.sendEmptyMessage(0);
			} else {
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);

			}

			break;
		case R.id.btn_panoview: // 全景图片
			startActivity(new Intent(DeviceTracking.this, PanoView.class));
			break;
		case R.id.rl_device_list: // 车辆列表
			startActivity(new Intent(DeviceTracking.this, DeviceList.class));
			break;
		case R.id.rl_monitor: // 多车
			startActivity(new Intent(DeviceTracking.this, Monitoring.class));
			break;
		case R.id.rl_history: // 历史轨迹
			startActivity(new Intent(DeviceTracking.this,
					DeviceHistory.class));
			break;
		case R.id.rl_fence: // 围栏
			startActivity(new Intent(DeviceTracking.this, DeviceZone.class));
			break;
		case R.id.rl_mileage_count: // 里程统计
			startActivity(new Intent(DeviceTracking.this,
					MileageCount.class));
			break;
		case R.id.rl_tape: // 录音
			Intent i_a = new Intent(DeviceTracking.this,
					VoiceComm.class);
			i_a.putExtra("from", "tape");
			startActivity(i_a);
			break;
		case R.id.rl_msg: // 消息
			startActivity(new Intent(DeviceTracking.this, Message.class));
			break;
		case R.id.rl_dmsg: // 消息
			startActivity(new Intent(DeviceTracking.this,
					DeviceMessage.class));
			break;
		case R.id.rl_alarm: // 报警选项
			startActivity(new Intent(DeviceTracking.this, AlarmSet.class));
			break;
		case R.id.rl_setting: // 设置指令
			startActivity(new Intent(DeviceTracking.this,
					CommandNew.class));
			break;
		case R.id.rl_device_info: // 车辆信息
			startActivity(new Intent(DeviceTracking.this,
					DeviceInfo.class));
			break;
		case R.id.rl_pwd: // 修改密码
			startActivity(new Intent(DeviceTracking.this, Password.class));
			break;
		case R.id.rl_logout: // 退出
			// Confirming logout stops the Alert service, opens Login and finishes this screen.
			@SuppressWarnings("deprecation")
			AlertDialog.Builder builder = new AlertDialog.Builder(
					DeviceTracking.this);
			builder.setMessage(R.string.sure_to_logout);
			builder.setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm,
					new DialogInterface.OnClickListener() {
						@SuppressWarnings("deprecation")
						public void onClick(DialogInterface dialog, int which) {
							Intent sIntent = new Intent(DeviceTracking.this,
									Alert.class);
							sIntent.setPackage(getPackageName());
							stopService(sIntent);
							startActivity(new Intent(DeviceTracking.this,
									Login.class));
							finish();
						}
					});
			builder.setNegativeButton(R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			builder.create().show();
			break;
		default:
			break;
		}
	}

	/**
	 * 判断手机是否安装某个软件
	 * 
	 * @param packagename
	 * @return true表示已安装，false表示没安装
	 */
	private boolean isInstalled(String packagename) {
		// An app counts as installed when the package manager knows it (the manifest's queries
		// make it visible); other apps' data directories are hidden from this one.
		try {
			getPackageManager().getApplicationInfo(packagename, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Keeps menuClose and isDirection_left in step with the drawer's real state.
	 */
	private class DrawerLayoutStateListener extends DrawerLayout.SimpleDrawerListener {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {
		}

		@Override
		public void onDrawerOpened(View drawerView) {
			menuClose = false;
			if (drawerView == left_drawer) {
				isDirection_left = true;
			}
		}

		@Override
		public void onDrawerClosed(View drawerView) {
			menuClose = true;
			if (drawerView == left_drawer) {
				isDirection_left = false;
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press opens the exit dialog; returning true for every key keeps all
		// keys from default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		}
		return true;
	}

	/**
	 * Confirming exit stops the Alert service, then kills the whole process.
	 */
	protected void dialog() {
		@SuppressWarnings("deprecation")
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm,
				new DialogInterface.OnClickListener() {
					@SuppressWarnings("static-access")
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Intent sIntent = new Intent(DeviceTracking.this,
								Alert.class);
						sIntent.setPackage(getPackageName());
						stopService(sIntent);
						android.os.Process.killProcess(android.os.Process
								.myPid());

					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		builder.create().show();
	}

}
