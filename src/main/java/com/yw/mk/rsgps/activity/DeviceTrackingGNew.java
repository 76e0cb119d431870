/*
 * Shows the selected tracker on a Google map and refreshes its position from the GetTracking web
 * call on a countdown. A one-second background thread posts ticks to mhandler, which drives that
 * countdown. Each reply is parsed into location in onWebServiceReceive; refreshHandler then
 * redraws the car marker and its info text, while refreshAddressHandler reverse-geocodes the point
 * on a worker thread. The user's own fix arrives through onMyLocationChange. The distance between
 * the two, judged by thresholds that depend on the device's location source, decides whether the
 * marker stays on the device's reported point with a line to the user or snaps onto the user.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.service.Alert;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceTrackingGNew extends BaseActivity implements
	WebService.WebServiceListener, GoogleMap.OnMyLocationChangeListener, View.OnClickListener {

	private int deviceId = 0; 
	/**
	 * Seconds between fetches, since each tick is posted one second apart by the thread started in
	 * onResume.
	 */
	private int cutdowntime = 10;
	private int cutdown = cutdowntime;
	private TextView textView_timeout;
	private TextView textView_Title;
	int model;
	private View markerView;
	/**
	 * Last fix of the phone's own location layer, set in onMyLocationChange.
	 */
	private LatLng location_person;
	/**
	 * Position reported by the device in the latest reply.
	 */
	private LatLng location_odevice;
	/**
	 * Where the marker is actually drawn: the same object as location_odevice or location_person,
	 * so the reference comparison in onMyLocationChange can tell which one is in use.
	 */
	private LatLng location_device;
	private TextView textview_address;
	private Marker markerCar;
	private Polyline thePolyline;
	private GoogleMap mMap;

	private Location location;
	boolean isFirst = true;

	private Thread getThread = null;
	/**
	 * Location source code from the last reply (0, 1 or 2, shown as LBS, GPS and WIFI in
	 * refreshHandler); it sets the distance thresholds in setDistance, refreshHandler,
	 * onMyLocationChange and drawLine.
	 */
	int gps ;
	ImageButton btn_refresh_loc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.devicetrackingg_new);

		textView_Title = (TextView) findViewById(R.id.textView_Title);
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		findViewById(R.id.btn_refresh_loc).setOnClickListener(this);
		btn_refresh_loc = (ImageButton) findViewById(R.id.btn_refresh_loc);
		
		 gps = 0 ;
			
			textview_address = (TextView) findViewById(R.id.textView_address);
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() +":" + this.getResources().getString(R.string.loading));
		
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);

		// Both positions are still null here, so this only hides the distance row.
		setDistance();

		findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				if (location_device != null)
				{
					mMap.moveCamera(CameraUpdateFactory
							.newLatLng(location_device));
					 
				}
			}
		});

		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (location_person != null)
					mMap.moveCamera(CameraUpdateFactory
							.newLatLng(location_person));
			}
		});

		
		((CheckBox) findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			 
				
				 // Map type follows the checkbox: satellite when ticked, normal otherwise.
				 if(((CheckBox) findViewById(R.id.checkBox_maptype)).isChecked()){  
	                   
					 mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				        } else{
				            	mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				        } 
				
			}
		});
		
		
		// Starts the Alert service alongside the screen; the exit dialog stops it again.
		Intent sIntent=new Intent(this,Alert.class);
		startService(sIntent) ;
		

	}

	private void setUpMapIfNeeded() {
		// Do a null check to confirm that we have not already instantiated the
		// map.
		if (mMap == null) {
			// Try to obtain the map from the MapFragment.
			mMap = ((MapFragment) getFragmentManager().findFragmentById(
					R.id.map)).getMap();
			// Check if we were successful in obtaining the map.
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	
	/**
	 * Configures the map. This should only be called once and when we are
	 * sure that {@link #mMap} is not null.
	 */
	private void setUpMap() {

		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMyLocationChangeListener(this);
		// The built-in button is hidden; btn_watchlocat and btn_mlocat move the camera instead.
		mMap.getUiSettings().setMyLocationButtonEnabled(false);

	}

	/**
	 * Passed to WebService for a request; true only for the first fetch and after a manual
	 * refresh, and cleared once that request is made.
	 */
	private boolean firstLoad = true;

	private Handler mhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				// Each tick takes one second off; at zero a fetch starts and the count restarts at
				// cutdowntime, so with 10 the label runs 9, 8, …, 1, then fetches and shows 10.
				cutdown--;

				if (cutdown <= 0) {
					GetData();
					cutdown = cutdowntime;
				}
				// The "#n" placeholder in the resource text is replaced by the seconds left.
				textView_timeout.setText(getResources().getString(
						R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};
	
	private boolean getAddressFistLoad = true;

	/**
	 * Receives the geocoded address line from the worker thread in GetAddress and shows it on the
	 * UI thread after the device name.
	 */
	private Handler addressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);

				 
				textview_address.setText(AppData.GetInstance(DeviceTrackingGNew.this)
						.getSelectedDeviceName() + ":" + msg.obj);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private Handler refreshAddressHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			try {
				// GetAddress returns at once when the coordinates match the last lookup.
				GetAddress(location.lat, location.lng);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}

	};

	private Handler refreshHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
				 
				location_odevice = new LatLng(location.lat, location.lng);

				setDistance();

				// Source 1 always keeps the reported point; source 0 needs more than 500 m and
				// source 2 more than 200 m. Otherwise the marker is put on the user, e.g. source 0
				// at 400 m.
				if((gps == 0 && distance>500) || gps == 1 ||(gps==2 && distance>200))
					location_device = location_odevice;
				else
					location_device = location_person;

				drawLine();
				
				// The icon is chosen from the heading and the status number.
				Drawable image = getResources().getDrawable(
						CaseData.returnIconInt(
								Integer.parseInt(location.course), location.intStatus));

				// A fresh marker layout is inflated for each refresh and turned into a bitmap
				// further down.
				markerView = getLayoutInflater().inflate(
						R.layout.map_item_g, null);
				TextView textView = (TextView) markerView
						.findViewById(R.id.textView_map_item);
				ImageView imageView = (ImageView) markerView
						.findViewById(R.id.imageView_map_item);

				imageView.setImageDrawable(image);

				textView.setText(location.name);

				String status = "";

				// Status codes outside 0–4 leave the status text empty.
				switch (location.intStatus) {

				case 0:
					status = (getResources().getString(R.string.notenabled))
							+ " " + location.strStatus;
					break;
				case 1:
					status = (getResources().getString(R.string.movement))
							+ " " + location.strStatus;
					break;
				case 2:
					status = (getResources().getString(R.string.stationary))
							+ " " + location.strStatus;
					break;
				case 3:
					status = (getResources().getString(R.string.offline)) + " "
							+ location.strStatus;
					break;
				case 4:
					status = (getResources().getString(R.string.arrears)) + " "
							+ location.strStatus;
					break;

				}

				String strLocation;

				switch (location.isGPS) {
				case 0:
					strLocation = "LBS";
					break;
				case 1:
					strLocation = "GPS";
					break;
				case 2:
					strLocation = "WIFI";
					break;
				default:
					strLocation = "GPS";
					break;
				}

				String viewText = getString(R.string.state) + status + "\n"
						+ getString(R.string.speed)
						+ ":"
						+ location.speed
						+ "Km/h"
						+ "\t\t\t"
						+ getString(R.string.course)
						+ ":"
						+ getString(CaseData.returnCourse(Integer
								.parseInt(location.course))) + "\n"
						+ getString(R.string.location_type) + strLocation;

				if (location.isStop) {
					// StopTime is given in minutes
					int d = Integer.parseInt(location.StopTime) / 1440;
					// Worked example: 1565 minutes gives d = 1, h = (1565 - 1440) / 60 = 2, m =
					// 125 - 120 = 5. Hours are shown whenever days are, even at zero.
					int h = (Integer.parseInt(location.StopTime) - d * 24 * 60)/60;
					int m = Integer.parseInt(location.StopTime) - d * 24 * 60 - h * 60;

					viewText += "\n"
							+ getString(R.string.stopTime)
							+ (d > 0 ? d + getString(R.string.day) : "")
							+ (h > 0 || d > 0 ? h
									+ getString(R.string.hour) : "") + m
							+ getString(R.string.minute);
				}
				viewText += "\n" + getString(R.string.locationTime)

				+ location.time;

				Bitmap bitmap = convertViewToBitmap(markerView);

				// An existing marker is updated in place; only the first refresh creates it.
				if (markerCar != null) {
					markerCar.setPosition(location_device);
					markerCar.setIcon(BitmapDescriptorFactory
							.fromBitmap(bitmap));
					markerCar.setTitle(viewText);
					markerCar.setVisible(true);

				} else {
					// The horizontal anchor is half the icon width over the bitmap width, e.g. a
					// 40 px icon in a 200 px bitmap gives 0.1. The marker anchors at half height,
					// and the info window sits at the top edge at that same x.
					markerCar = mMap.addMarker(new MarkerOptions()
							.position(location_device)
							.title(viewText)
							.icon(BitmapDescriptorFactory
									.fromBitmap(bitmap))
							.anchor((float) (((float) image
									.getIntrinsicWidth() / 2.0) / ((float) bitmap
									.getWidth())), 0.5f)
							.infoWindowAnchor((float) (((float) image
									.getIntrinsicWidth() / 2.0) / ((float) bitmap
									.getWidth())), 0f));
				}

				// The camera fits both points only on the first drawn refresh; later refreshes
				// leave it where the user put it.
				if (isFirst) {
					isFirst = false;
					showAll();
				}

				// Reopened on each refresh so the info window shows the newly set title text.
				markerCar.showInfoWindow();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	private void showAll() 
	{

		// Includes whichever of the two points are known, framed with 50 px of padding.
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();

		if (location_person != null)
			bounds.include(location_person);

		if (location_device != null)
			bounds.include(location_device);

		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
	
	/**
	 * Metres between the device's reported point and the user; stays at 1000 until both are known.
	 */
	double distance = 1000;
	

	private void setDistance() {
		// Coordinates of exactly 0.0 or -1.0 for the user are treated as no fix, and the distance
		// row is hidden.
		if (location_odevice != null && location_person != null
				&& location_person.latitude != 0.0
				&& location_person.longitude != 0.0
				&& location_person.latitude != -1.0
				&& location_person.longitude != -1.0) {

			 distance = Distance(location_odevice.latitude,
					location_odevice.longitude, location_person.latitude,
					location_person.longitude);
			 
			 

			// Distances of 3000 km or more hide the row; from 1000 m up the value is shown in
			// whole km, truncated, so 2500 m shows "2km".
			if (distance < 3000000.0) {

				if (distance < 1000) 
				{
					
					// Same source rule as refreshHandler: when the marker keeps the reported
					// point, the exact metres are shown; otherwise the "nearby" text is shown.
					if((gps == 0 && distance>500) || gps == 1 ||(gps==2 && distance>200))
					{
						findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
						((TextView) findViewById(R.id.textView_distance))
								.setText((getResources().getString(R.string.distance_between_you_and_car))
								+ " "+(int) distance + "m");
					}
					else
					{
						findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
						mMap.getUiSettings().setScrollGesturesEnabled(true);
						((TextView) findViewById(R.id.textView_distance)).setText(R.string.nearby);
						
					}
					
				} else {
					findViewById(R.id.linearLayout_distance).setVisibility(
							View.VISIBLE);
					((TextView) findViewById(R.id.textView_distance))
							.setText(
									(getResources().getString(R.string.distance_between_you_and_car))
											+ " "+(int) (distance / 1000) + "km");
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
	 * Haversine great-circle distance in metres; x is latitude and y is longitude, both in
	 * degrees. Two points 0.01° of latitude apart give about 6378137 × 0.01 × π / 180 ≈ 1113 m.
	 */
	public static double Distance(double x1,double y1,double x2,double y2)
	{
	    double earth_r=6378137.0;// metres

	    double ang1=Math.PI*x1/180.0; 
	    double ang2=Math.PI*x2/180.0; 
	    double x=ang1-ang2; 
	    double y=(y1-y2)*Math.PI/180.0; 
	    return 2*earth_r*Math.asin(Math.sqrt(Math.sin(x/2)*Math.sin(x/2)+Math.cos(ang1)*Math.cos(ang2)*Math.sin(y/2)*Math.sin(y/2)));
	}
	
	public static Bitmap convertViewToBitmap(View view) {

		// UNSPECIFIED specs let the view take its natural size, which is then laid out from the
		// origin so the drawing cache has real dimensions.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();

		return view.getDrawingCache();

	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {

		// Id 0 marks replies from GetData; id 101 marks replies from sendCommand.
		if (id == 0) {
			try {
				JSONObject jsonObject = new JSONObject(result);

				int state = jsonObject.getInt("state");

				if (state == 0) {
					location = new Location();
					location.deviceid = AppData
							.GetInstance(this).getSelectedDevice();
					location.name = AppData
							.GetInstance(this).getSelectedDeviceName();
					location.time = jsonObject.getString("positionTime");
					location.lng = Double.parseDouble(jsonObject
							.getString("lng"));
					location.lat = Double.parseDouble(jsonObject
							.getString("lat"));
					location.course = jsonObject.getString("course");
					location.speed = Double.parseDouble(jsonObject
							.getString("speed"));
					location.isStop = jsonObject.getInt("isStop") == 1 ? true
							: false;
					location.isGPS = jsonObject.getInt("isGPS");
					location.StopTime = jsonObject.getString("stm");
					gps = location.isGPS;
					location.strStatus = "";
					// A status such as "2-text" splits into the number 2 and the text "text"; a
					// plain status is read as an int with no text.
					if (jsonObject.getString("status").indexOf("-") >= 0) {
						String[] sl = jsonObject.getString("status").split("-");
						location.intStatus = Integer.parseInt(sl[0]);
						if (sl.length > 1)
							location.strStatus = sl[1];
					} else {
						location.intStatus = jsonObject.getInt("status");
					}

				}

				// Both handlers are posted whatever the state, so they work with the last location
				// that was parsed.
				refreshHandler.sendEmptyMessage(0);
				refreshAddressHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}  else if (id == 101) {
			// Each of the listed codes shows its own toast; any other reply shows nothing.
			if (result.equals("-1")) {
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			} else if (result.equals("-2")) {
				Toast.makeText(this, R.string.device_offline, 3000).show();
			} else if (result.equals("-3")) {
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			} else if (result.equals("-4")) {
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}else if (result.equals("-6")) {
				Toast.makeText(this, R.string.command_save_success, 3000).show();
			}

		}

	}

	private void GetData() {

		// Id 0 routes the reply to the first branch of onWebServiceReceive.
		WebService ws = new WebService(this, 0, firstLoad,
				"GetTracking");

		HashMap<String, Object> property = new HashMap<String, Object>();

		property.put("DeviceID", deviceId);
		// Model is sent as 0 here, not as the selected device's model.
		property.put("Model", 0);
		property.put("TimeZones", AppData
				.GetInstance(this).getTimeZone());

		property.put("MapType", "Google");
		property.put("Language", getResources().getConfiguration().locale
				.getLanguage());

		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);

		firstLoad = false;
	}

	private double alng;
	private double alat;

	private void GetAddress(final double lat, final double lng) {

		// Identical coordinates skip the lookup, so a stationary device is geocoded only once,
		// unless the lookup fails.
		if (alat == lat && alng == lng)
			return;

		alat = lat;
		alng = lng;
		
		if(getAddressFistLoad)
		textview_address.setText(AppData.GetInstance(this)
				.getSelectedDeviceName() + ":" + getResources().getString(R.string.loading));

		// Geocoder blocks, so it runs off the UI thread and the text is posted back through
		// addressHandler. An empty or null result leaves the previous address on screen.
		Thread getAddressThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Geocoder geocoder = new Geocoder(DeviceTrackingGNew.this);
				 
				 
				try {

					List<Address> address = geocoder.getFromLocation(lat, lng, 5);
					if (address != null && address.size() > 0) {
						Message msg = new Message();
						msg.obj = address.get(0).getAddressLine(0);
						addressHandler.sendMessage(msg);
					}

				} catch (IOException e) {
					e.printStackTrace();
					// Forgetting the coordinates lets the next refresh try again.
					alat = alng = 0;
				}

			}

		});
		
		getAddressThread.start();
		getAddressFistLoad = false;

	}

	@Override
	protected void onPause() {

		if (getThread != null) {
			getThread.interrupt();
		}

		mMap.setMyLocationEnabled(false);

		super.onPause();

	}

	@Override
	protected void onResume() {

		// The selected device is read again on each resume, so choosing another device elsewhere
		// takes effect on return.
		deviceId = AppData
				.GetInstance(this).getSelectedDevice();
		// With the count at 1, this immediate tick reaches zero and fetches at once. The thread's
		// first tick then shows 9.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);

		// Ticks the refresh countdown once per second until interrupted
		getThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep(1000L);

					}
				} catch (InterruptedException e) {
					// Interruption from onPause ends the loop while the thread is sleeping between
					// ticks.
					e.printStackTrace();
				}
			}

		});

		getThread.start();

		// The map must exist before the location layer is turned on below.
		setUpMapIfNeeded();
		
		mMap.setMyLocationEnabled(true);
	

		super.onResume();

		
		model = AppData.GetInstance(this)
				.getSelectedDeviceModel();

		textView_Title.setText(AppData.GetInstance(this)
				.getSelectedDeviceName());
		
		 

		// For these model numbers the refresh button becomes a send-command button; onClick makes
		// the same check.
		if (model == 150 || model == 152 || model == 155 || model == 156) {

			btn_refresh_loc.setImageResource(R.drawable.btn_send_command);

		} else {
			btn_refresh_loc.setImageResource(R.drawable.btn_relat);
		}
	}

	/**
	 * One inflated view is reused for every marker. Because getInfoWindow returns it, the Maps
	 * library draws the whole window from it.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		private final View mWindow = getLayoutInflater().inflate(
				R.layout.pop_view, null);

		CustomInfoWindowAdapter() {
		}

		@Override
		public View getInfoWindow(Marker marker) { 
			
			render(marker, mWindow);
			return mWindow;
		}

		@Override
		public View getInfoContents(Marker marker) {

			render(marker, mWindow);

			return mWindow;
		}

		private void render(Marker marker, View view) {

			TextView titleUi = ((TextView) view.findViewById(R.id.textcache));

			TextView tv_title = (TextView) view.findViewById(R.id.tv_title);

			// The title holds the multi-line status text built in refreshHandler; the heading is
			// the device name.
			titleUi.setText(marker.getTitle());
			tv_title.setText(location.name);

		}

	}

	@Override
	public void onMyLocationChange(
			android.location.Location myLocation) {
		
		// On the first fix the camera frames both points before the distance logic runs.
		if(location_person == null)
		{
			location_person = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
			showAll();
		}
		location_person =  new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
		setDistance();
		
		if((gps == 0 && distance>500) || gps == 1 ||(gps==2 && distance>200))
		{
			// When the reference differs, the marker is on the user (or not yet placed), so it is
			// moved back and fully redrawn; otherwise only the line needs to follow the user.
			if(location_device != location_odevice)
			{
				location_device =location_odevice;
				refreshHandler.sendEmptyMessage(0);
			}else
			{
				drawLine();
			}
		}
		else
		{
			
			 // Within the threshold the marker follows the user on every fix.
			 location_device = location_person;
			 refreshHandler.sendEmptyMessage(0);
		}
		
	}
	

	
	public void drawLine() {

		// The old line is removed before anything else, so no line remains when the marker has
		// snapped to the user's position.
		if(location_device != null&&location_person!= null){

			if (thePolyline != null) {
				thePolyline.remove();
			}

			// Draws a 5 px green line from the marker to the user only when the marker keeps the
			// device's reported point.
			if((gps == 0 && distance>500) || gps == 1 ||(gps==2 && distance>200))
			{
				int color = Color.rgb(0, 255, 51);
				PolylineOptions polylineOpt = new PolylineOptions();
				polylineOpt.add(location_device).add(location_person);
				thePolyline = mMap.addPolyline(polylineOpt.color(color).width(5));
			}
		}

	}

	/**
	 * Sends the "CR" command to the selected device.
	 */
	private void sendCommand() {
		// Id 101 routes the reply to the result-code toasts in onWebServiceReceive.
		WebService ws = new WebService(this, 101,
				true, "SendCommandByAPP");

		HashMap<String, Object> property = new HashMap<String, Object>();

		property.put("SN", "");
		property.put("DeviceID", AppData
				.GetInstance(this).getSelectedDevice());
		property.put("CommandType", "CR");
		property.put("Model", String.valueOf(model));
		property.put("Paramter", "");
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onClick(View v) {

		// btn_panoview is listed here but is not registered as a click target in onCreate.
		switch (v.getId()) {
		case R.id.btn_left: 
			 
			startActivity (new Intent(this,More.class));
			break;
		case R.id.btn_right: 
			startActivity (new Intent(this,CommandNew.class));
			break;
		case R.id.btn_refresh_loc:
			 
			if(model == 150 || model == 152 || model == 155 || model == 156)
			{
				
				shandler.sendEmptyMessage(0);
					
			}
			else
			{
				
				 
				// A manual refresh resets both first-load flags so the loading text appears again,
				// and setting the count to 1 makes the next tick fetch at once.
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0); 
				
			}
			
			break;
		case R.id.btn_panoview:
			
			startActivity (new Intent(this,PanoView.class));
			break;
		}

	}
	
	/**
	 * Sends the command from a message posted to the main looper rather than directly in the click
	 * handler.
	 */
	private Handler shandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg); 

				sendCommand();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returns true for every key, so all keys are consumed here; only a first back press, not
        // a repeat, opens the exit dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK&& event.getRepeatCount() == 0) {
                dialog();
        }
        return true;
}
	protected void dialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	dialog.dismiss();

	// Confirming stops the Alert service and then ends the whole process rather than only
	// finishing this screen.
	Intent sIntent = new Intent(DeviceTrackingGNew.this, Alert.class);   
	sIntent.setPackage(getPackageName());
	stopService(sIntent);

	android.os.Process.killProcess(android.os.Process.myPid());
		}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
	@Override
	public void onClick(DialogInterface dialog, int which) {
	dialog.dismiss();
		}
		});
		builder.create().show();
}

}
