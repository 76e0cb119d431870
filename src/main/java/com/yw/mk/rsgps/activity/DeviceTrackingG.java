/*
 * Shows one selected tracking device on a Google map next to the user's own position, and
 * refetches the device's fix on a ten-second countdown. A background thread posts a tick to
 * mhandler once a second. When the countdown reaches zero it calls GetData, and
 * onWebServiceReceive parses the JSON into location. It then posts to refreshHandler, which
 * updates the distance, line, marker and info text, and to refreshAddressHandler, which
 * reverse-geocodes on a worker thread. onMyLocationChange updates the user's position and may move
 * the marker. onResume starts the ticker, onPause interrupts it, and the exit and logout dialogs
 * stop the Alert service.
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
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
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

public class DeviceTrackingG extends BaseActivity implements WebService.WebServiceListener,GoogleMap.OnMyLocationChangeListener,android.view.View.OnClickListener {
	private DrawerLayout mDrawerLayout;
	/**
	 * True while the left drawer is open; onClick and DrawerLayoutStateListener keep it in step.
	 */
	private boolean isDirection_left = false;
	/**
	 * Only ever set to left_drawer, so the check in the btn_left case passes.
	 */
	private View showView;
	private RelativeLayout left_drawer;
	private TextView textView_Title;
	private boolean menuClose = true;
	
	private Location location;
	private int deviceId = 0;
	/**
	 * The user's own position, taken from the map's my-location updates.
	 */
	private LatLng location_person;
	/**
	 * The device's reported position from the latest parsed fix.
	 */
	private LatLng location_odevice;
	/**
	 * Where the marker is drawn: the same reference as either location_odevice or location_person.
	 */
	private LatLng location_device;
	int model ;
	private GoogleMap mMap;
	/**
	 * Seconds between fetches; cutdown counts the ticks still left.
	 */
	private int cutdowntime = 10;
	private int cutdown = cutdowntime;
	/**
	 * Lets the camera be fitted to both points only on the first marker draw.
	 */
	boolean isFirst = true;
	private Marker markerCar;
	private View markerView;
	ImageButton btn_refresh_loc;
	/**
	 * Copy of location.isGPS (0 LBS, 1 GPS, 2 WIFI), which picks the proximity threshold used in
	 * several places.
	 */
	int gps;
	private TextView textview_address;
	private TextView textView_timeout;
	private Thread getThread = null;
	/**
	 * Metres between device and user. It starts at 1000, so with LBS thresholds the device keeps
	 * its own position until a real distance is known.
	 */
	double distance = 1000;
	
	private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
    		 try {
     			super.handleMessage(msg);
     			// Example: onResume sets cutdown to 1, so the first tick drops it to 0, fetches at
     			// once and resets it to 10.
     			cutdown--;
     			if(cutdown <= 0){
     				GetData();
    				cutdown = cutdowntime;
     			}
    			// Fills the "#n" placeholder of the resource text with the seconds left.
    			textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
         	} catch (Exception e) {
 				e.printStackTrace();
 			}
        }
	};
	
	/**
	 * Passed to the WebService for the first request; a manual refresh sets it back to true.
	 */
	private boolean firstLoad = true;
	/**
	 * Controls whether the loading text is shown before a lookup: on the first one and after a
	 * manual refresh.
	 */
	private boolean getAddressFistLoad = true;
	/**
	 * Receives the address line from the geocoder thread so the label is updated on the main
	 * thread.
	 */
	private Handler addressHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
        	 try {
         		super.handleMessage(msg);
         		textview_address.setText(AppData.GetInstance(DeviceTrackingG.this).getSelectedDeviceName()+":"+msg.obj);
        	} catch (Exception e) {
    			e.printStackTrace();
    		}	
        }
	};
	/**
	 * Starts an address lookup for the latest fix. The catch also covers the case where no fix has
	 * been parsed yet and location is still null.
	 */
	private Handler refreshAddressHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
        	try {
        		GetAddress(location.lat, location.lng);
           	} catch (Exception e) {
   				e.printStackTrace();
   			}
        }
	};
	
	
	/**
	 * Redraws everything that depends on the device fix; onMyLocationChange also posts here when
	 * the marker has to switch positions.
	 */
	private Handler refreshHandler = new Handler(){
        @Override
        public void handleMessage(android.os.Message msg) {
        	try {
     			super.handleMessage(msg);
     			location_odevice  = new LatLng(location.lat, location.lng);

     			// setDistance runs first so distance is current for the threshold test below.
     			setDistance();
     			drawLine();

     			// When the device is close enough to the user, its marker is placed at the user's position
     			if((gps == 0 && distance > 500) || (gps == 1) || (gps == 2 && distance >200)){
     				// Example: an LBS fix (gps 0) at 400 m fails since 400 is not above 500, so
     				// the marker snaps to the user. A WIFI fix at 250 m passes and keeps the
     				// device's own position. GPS fixes always pass.
     				location_device =  location_odevice;
     			}else{
     				location_device = location_person;
     			}
     			// The icon depends on course and status; a non-numeric course throws here and the
     			// catch skips the whole redraw.
     			Drawable image =getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(location.course),location.intStatus));
     			// A fresh view is inflated on each refresh and turned into the marker bitmap
     			// below.
     			markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);
 				TextView textView  = (TextView) markerView.findViewById(R.id.textView_map_item);
 				
 				ImageView imageView  = (ImageView) markerView.findViewById(R.id.imageView_map_item);
 				imageView.setImageDrawable(image);
 				
         		textView.setText(location.name);
         	
 				String status = "";
 				// Status codes 0 to 4 give a label plus the server's extra text; any other code
 				// leaves the status empty.
 				switch (location.intStatus) {
 				case 0:
 					status = getResources().getString(R.string.notenabled) + " " +location.strStatus ;
 					break;
 				case 1:
 					status = getResources().getString(R.string.movement)+ " " + location.strStatus;
 					break;
 				case 2:
 					status = getResources().getString(R.string.stationary)+ " " +location.strStatus;
 					break;
 				case 3:
 					status = getResources().getString(R.string.offline)+ " " +location.strStatus;
 					break;
 				case 4:
 					status = getResources().getString(R.string.arrears)+ " " +location.strStatus;
 					break;

 				default:
 					break;
 				}

 				String strLocation = "";
 				// Unknown source codes are shown as GPS.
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
 						+ getString(R.string.speed) + ":" + (location.speed)+"Km/h"
 						+ "\t\t\t" + getString(R.string.course) + ":"
 						+ getString(CaseData.returnCourse(Integer.parseInt(location.course))) + "\n"
 						+ getString(R.string.location_type)	+ strLocation;

 				if(location.isStop){
 					// StopTime is in minutes. Example: 1565 gives day 1 (1565/1440), hour
 					// (1565-1440)/60 = 2 and minute 125-120 = 5. Hours are shown whenever days are
 					// shown, even if zero.
 					int day = Integer.parseInt(location.StopTime) / (60*24);
 					int hour = (Integer.parseInt(location.StopTime) - (day * 24 * 60)) / 60;
 					int minute = Integer.parseInt(location.StopTime) - (day * 24 * 60) - (hour*60);

 					viewText = viewText + "\n"+getString(R.string.stopTime)+
 									(day > 0 ? day + getString(R.string.day) :"") +
 									(hour > 0 || day > 0? hour + getString(R.string.hour) :"") +
 									minute + getString(R.string.minute)
 									;
 				}

 				viewText += "\n" + getString(R.string.locationTime)+ location.time;

         		Bitmap bitmap = convertViewToBitmap(markerView);
         		
         		
         		
         		// The existing marker is updated in place, so only one device marker ever exists.
         		if(markerCar != null){
         			markerCar.setPosition(location_device);
         			markerCar.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
         			markerCar.setTitle(viewText);
         			markerCar.setVisible(true);
         		}else{
         			markerCar = mMap.addMarker(new MarkerOptions()
         					.position(location_device)
         					.title(viewText)
         					.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
         					.anchor(((float)image.getIntrinsicWidth()/2)/(float)bitmap.getWidth(), 0.5f)
         					.infoWindowAnchor(((float)image.getIntrinsicWidth()/2)/(float)bitmap.getWidth(), 0f)
         					);
         		}
         	
         		if(isFirst){
         			isFirst = false;
         			showAll() ;
         		}
         		
         		// Reopened after each update so the info window keeps showing current text;
         		// CustomInfoWindowAdapter renders it.
         		markerCar.showInfoWindow();
         	} catch (Exception e) {
 				e.printStackTrace();
 			}
        	
        }

	};
	
    
    
	
	/**
	 * Called from onResume; the map is set up only once, when getMap first returns a map.
	 */
	private void setUpMapIfNeeded() {
	    // Do a null check to confirm that we have not already instantiated the map.
		if (mMap == null) {
		    mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map))
		            .getMap();
		    // Check if we were successful in obtaining the map.
		    if (mMap != null) {
		        setUpMap();
		    }
		}
	}
	
	private void setUpMap() {
		 // Installs the info window adapter and location listener; the built-in my-location button
		 // is hidden because btn_mlocat does the same job.
		 mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		 mMap.setOnMyLocationChangeListener(this);
		 mMap.getUiSettings().setMyLocationButtonEnabled(false);
		 
	}

	private void showAll(){
 		// Callers set at least one of the two points first; LatLngBounds.Builder.build throws
 		// IllegalStateException when nothing was included.
 		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
 		if(location_person != null){
 			bounds.include(location_person);
 		}
 		
		if(location_device != null){
			bounds.include(location_device);
 		}
		
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
		
	
	private void setDistance(){
		// The distance row is hidden until both points exist and the user's coordinates are not 0
		// or -1.
		if(location_odevice == null || location_person == null || location_person.latitude == 0 || location_person.longitude == 0
				|| location_person.latitude == -1|| location_person.longitude == -1){
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
			return;
		}
		distance = Distance(location_odevice.latitude, location_odevice.longitude ,location_person.latitude, location_person.longitude);
		// Bands: 3000 km or more hides the row; 1000 m or more shows whole km, so 2500 m reads
		// "2km"; below that, metres, or the "nearby" text when the marker sits on the user.
		if(distance < 3000000){
			if(distance < 1000){
				if(((gps == 0 && distance > 500) || (gps == 1) || (gps == 2 && distance >200))){
					findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
					((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car)+" "+(int)distance+"m");
				}else{
					findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
					mMap.getUiSettings().setScrollGesturesEnabled(true);
					((TextView)findViewById(R.id.textView_distance)).setText(R.string.nearby);
					
				}
			}else{
				
				findViewById(R.id.linearLayout_distance).setVisibility(View.VISIBLE);
				((TextView)findViewById(R.id.textView_distance)).setText(getResources().getString(R.string.distance_between_you_and_car) +" "+(int)(distance/1000)+"km");
			}
		}else{
			findViewById(R.id.linearLayout_distance).setVisibility(View.GONE);
		}
		
		
	}
	
	
	/**
	 * Haversine distance in metres on a sphere of radius 6378137 m. Example: two points 0.01
	 * degrees of latitude apart on one meridian give about 6378137 × 0.0001745, roughly 1113 m.
	 */
	public static double Distance(double lat1, double long1, double lat2, double long2) {
		double a, b, R;
		R = 6378137;
		lat1 = lat1 * Math.PI / 180.0;
		lat2 = lat2 * Math.PI /180.0;
		a = lat1 -lat2;
		b = (long1-long2) * Math.PI / 180.0;
		double sa2, sb2;
		sa2 = Math.sin(a/2.0);
		sb2 = Math.sin(b/2.0);
		return 2* R* Math.asin(Math.sqrt(sa2*sa2+Math.cos(lat1)* Math.cos(lat2)*sb2*sb2));
	}
	
	private void GetData(){
		// Id 0 routes the reply to the tracking branch of onWebServiceReceive; Model is always
		// sent as 0 here.
		WebService ws = new WebService(this, 0, firstLoad,"GetTracking");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID",deviceId);
		property.put("Model",0);
		property.put("TimeZones",AppData.GetInstance(this).getTimeZone());
		property.put("MapType","Google");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
		ws.addWebServiceListener(this);
		ws.SyncGetReturnByThread(property);
		firstLoad = false;
	}
	
	private void GetAddress(final double lat,final double lng){
		// Skips the lookup when the coordinates equal the last ones looked up; alat and alng start
		// at 0, so a fix at exactly 0,0 is never looked up.
		if(alat == lat && alng == lng){
			return ;
		}
		alat = lat ;
		alng = lng ;
		if(getAddressFistLoad){
			textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		}
		// Geocoder.getFromLocation blocks, so it runs on its own thread and hands the first line
		// of the first result to addressHandler. On IOException or no results the label keeps its
		// previous text.
		Thread getAddressThread = new Thread(new Runnable() {
			public void run(){
				Geocoder geocoder = new Geocoder(DeviceTrackingG.this);
				try {
					 List<Address> addresses = geocoder.getFromLocation(lat, lng, 5);
					 if(addresses != null && addresses.size()>0){
						 
						 android.os.Message msg = new android.os.Message();
						 msg.obj = addresses.get(0).getAddressLine(0);
						 addressHandler.sendMessage(msg);
					 }
			      } catch(IOException e) {
			         e.printStackTrace();
			         
			      }
			}
		});
			 
		getAddressThread.start();
		getAddressFistLoad = false ;
	}
	
	/**
	 * Coordinates of the last address lookup, used by GetAddress to avoid repeat lookups.
	 */
	private double alat,alng ;
	
	@Override
	protected void onPause() {
		if(getThread != null){
			// Interrupting the ticker breaks its sleep with InterruptedException, which ends the
			// loop.
			getThread.interrupt();
		}
		mMap.setMyLocationEnabled(false);
		super.onPause();
		
	}
	
	@Override
	protected void onResume() {
		deviceId = AppData.GetInstance(this).getSelectedDevice();
		
		// Makes the tick posted next trigger a fetch at once.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		// Posts a tick every second until onPause interrupts it.
		getThread = new Thread(new Runnable() {
			public void run(){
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
		
		// The map must exist before the my-location layer is enabled below.
		setUpMapIfNeeded();
		
		mMap.setMyLocationEnabled(true);
		super.onResume();
		model = AppData.GetInstance(this).getSelectedDeviceModel();
		textView_Title.setText(AppData.GetInstance(this).getSelectedDeviceName());
		// These models get the send-command icon; onClick uses the same list to send a command
		// instead of refreshing.
		if(model == 150 || model == 152 || model == 155 || model == 156){
			btn_refresh_loc.setImageResource(R.drawable.btn_send_command);
		}else{
			btn_refresh_loc.setImageResource(R.drawable.btn_relat);
		}
		
		// The voice entry is shown for models 72, 73, 75 and 78 and for 150 through 199.
		if(model == 72 || model == 73 || model == 75 || model == 78 || (model >= 150 && model < 200)){
			findViewById(R.id.rl_tape).setVisibility(View.VISIBLE);
		}else{
			findViewById(R.id.rl_tape).setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		// Id 0 carries tracking data from GetData; id 101 carries command results from
		// sendCommand.
		if(id == 0){
			try {
				JSONObject jsonObject = new JSONObject(result);
    					int state = jsonObject.getInt("state");
    					// Only state 0 builds a new Location; otherwise the previous fix stays and
    					// both handlers redraw it.
    					if(state == 0 ){	
    						location = new Location();
    						location.deviceid = AppData.GetInstance(this).getSelectedDevice();
    						location.name = AppData.GetInstance(this).getSelectedDeviceName();
    						location.time = jsonObject.getString("positionTime");
    						location.lng = Double.parseDouble(jsonObject.getString("lng"));
    						location.lat = Double.parseDouble(jsonObject.getString("lat"));
    						location.course = jsonObject.getString("course");
    						location.speed = Double.parseDouble(jsonObject.getString("speed"));
    						location.isStop = (jsonObject.getInt("isStop") == 1 ? true : false);
    						location.isGPS = jsonObject.getInt("isGPS");
    						location.StopTime = jsonObject.getString("stm");
    						
    						gps = location.isGPS;
    						location.strStatus = "";
    						// Status is either a bare number or "number-text". Example: "2-abc"
    						// gives intStatus 2 and strStatus "abc"; text after a second dash is
    						// dropped.
    						if(jsonObject.getString("status").indexOf("-")>= 0){
    							String sl[] = jsonObject.getString("status").split("-");
    							location.intStatus = Integer.parseInt(sl[0]);
    							if(sl.length > 1){
    								location.strStatus = sl[1];
    							}
    						}else{
    							location.intStatus = jsonObject.getInt("status");
    						}
    					}
    					
    					// Both steps are posted to handlers so the map and label updates run on
    					// the main thread.
    					refreshHandler.sendEmptyMessage(0);
    					refreshAddressHandler.sendEmptyMessage(0);
	    	}catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(id == 101){
			// Known negative codes each show a toast; any other result is ignored.
			if(result.equals("-1")){
				Toast.makeText(this, R.string.device_notexist, 3000).show();
			}else if(result.equals("-2")){
				Toast.makeText(this, R.string.device_offline, 3000).show();
			}else if(result.equals("-3")){
				Toast.makeText(this, R.string.command_send_failed, 3000).show();
			}else if(result.equals("-4")){
				Toast.makeText(this, R.string.command_invalid, 3000).show();
			}else if(result.equals("-6")){
				Toast.makeText(this, R.string.command_save_success, 3000).show();
			}
		}
		
	}
	
	
	
	/**
	 * Renders the marker title into the pop_view layout. Because getInfoWindow returns a view, the
	 * map uses it as the whole window. One view is reused for every call.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	    private final View mWindow;

	    CustomInfoWindowAdapter() {
	        mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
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
	    		TextView tv_title = ((TextView) view.findViewById(R.id.tv_title));

	    		titleUi.setText(marker.getTitle());
	    		// The header shows the device name, while the body shows the marker title built in
	    		// refreshHandler.
	    		tv_title.setText(location.name);
	    }
	}
	
	/**
	 * Measures the view at its natural size, lays it out and returns its drawing cache. The bitmap
	 * belongs to that view's cache.
	 */
	public static Bitmap convertViewToBitmap(View view) {
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
		View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public void onMyLocationChange(android.location.Location location) {
        // The first fix fits the camera to the user and to the device if known.
        if(location_person == null){
        	location_person = new LatLng(location.getLatitude(),location.getLongitude());
        	showAll();
        	
        }
		location_person = new LatLng(location.getLatitude(),location.getLongitude());
		
		setDistance();

	
		
		if((gps == 0 && distance > 500) || (gps == 1) || (gps == 2 && distance >200)){
			// A reference comparison: it is true only when the marker currently sits on the user.
			// In that case a full redraw moves it back; otherwise only the line is redrawn.
			if(location_device != location_odevice){
				location_device = location_odevice;
				refreshHandler.sendEmptyMessage(0);
			}else{
				drawLine();
			}
		}else{
			// Inside the threshold the marker follows the user, so each location change redraws
			// it.
			location_device = location_person;
			refreshHandler.sendEmptyMessage(0);
		}
	}

	
	/**
	 * The one line between device and user; drawLine replaces it on each call.
	 */
	private Polyline thePolyline;
	public void drawLine() {
		 if(location_device == null || location_person == null) {
			 return;
		 }
		 // The previous line is removed before a new one is added, so only the latest stays
		 // on the map. No line is drawn while the marker is placed at the user.
		 if(thePolyline != null) {
			 thePolyline.remove();
		 }
		 if((gps == 0 && distance > 500) || (gps == 1) || (gps == 2 && distance >200)){
			 
			 
			 int color = Color.rgb(0, 255, 51);
			 PolylineOptions options = new PolylineOptions().add(location_device).add(location_person);
			 thePolyline = mMap.addPolyline(options.color(color).width(5));
		 }
	}
	
	private void sendCommand(){
		// Id 101 routes the reply to the command-result branch of onWebServiceReceive.
		WebService ws = new WebService(this, 101,true,"SendCommandByAPP");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("SN","");
		property.put("DeviceID",AppData.GetInstance(this).getSelectedDevice());
		property.put("CommandType","CR");
		property.put("Model",String.valueOf(model));
		property.put("Paramter","");
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}
	
	/**
	 * Runs sendCommand from a posted message when the refresh button is pressed on command models.
	 */
	private Handler shandler = new Handler(){
       @Override
       public void handleMessage(android.os.Message msg) {
       	  try {
    			super.handleMessage(msg);
    			sendCommand();
        	} catch (Exception e) {
				e.printStackTrace();
			}
       }
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView, or the window feature cannot be requested.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		this.setContentView(R.layout.devicetrackingg);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		left_drawer = (RelativeLayout) findViewById(R.id.left_drawer);
		
		textView_Title = (TextView) findViewById(R.id.textView_Title);
		
		showView = left_drawer;
		mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
		mDrawerLayout.setDrawerListener(new DrawerLayoutStateListener());
		// Locked closed so the drawer cannot be swiped open; btn_left opens it in code.
		mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);
		
		findViewById(R.id.btn_refresh_loc).setOnClickListener(this);
		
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
		
		// Until the first fix arrives, the LBS thresholds apply.
		gps = 0;
			
			
		textview_address = (TextView) findViewById(R.id.textView_address);
		textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName()+":"+getResources().getString(R.string.loading));
		
	
		textView_timeout = (TextView) findViewById(R.id.textView_timeout);
		
		// No points exist yet, so this hides the distance row.
		setDistance();
		
		findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(location_device != null)
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device)); 
			}
		});
		
		findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(location_person != null)
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person)); 
			}
		});
		
		((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()){
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE); 
				}else{
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL); 
				}
			}
		});
		
		
		// Login type 1 hides the device list, monitor and message entries.
		if(AppData.GetInstance(this).getLoginType() == 1){
			
			findViewById(R.id.rl_device_list).setVisibility(View.GONE);
			findViewById(R.id.rl_monitor).setVisibility(View.GONE);
			findViewById(R.id.rl_msg).setVisibility(View.GONE);
		}
		
		// Started here and stopped by the logout and exit dialogs.
		Intent sIntent=new Intent(this, Alert.class);
		startService(sIntent);
	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			if(showView == left_drawer){
				if (!isDirection_left) {
					mDrawerLayout.openDrawer(left_drawer);
					isDirection_left = true;
					showView = left_drawer;
				}else{
					mDrawerLayout.closeDrawer(left_drawer);
					isDirection_left = false;
				}
			}
			break;
		case R.id.btn_right:
			startActivity(new Intent(this, CommandNew.class));
			break;
		case R.id.btn_refresh_loc:
			if(model == 150 || model == 152 || model == 155 || model == 156){
				shandler.sendEmptyMessage(0);
			}else{
				// Forces a fetch on the next tick with the first-load flags set again, so the
				// loading text reappears.
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
			break;
		case R.id.btn_panoview:
			startActivity(new Intent(this, PanoView.class));
			break;
		case R.id.rl_device_list:
			startActivity(new Intent(this, DeviceList.class));
			break;
		case R.id.rl_monitor:
			startActivity(new Intent(this, MonitoringG.class));
			break;
		case R.id.rl_history:
			startActivity(new Intent(this, DeviceHistory.class));
			break;
		case R.id.rl_fence:
			startActivity(new Intent(this, DeviceZone.class));
			break;
		case R.id.rl_mileage_count:
			startActivity(new Intent(this, MileageCount.class));
			break;
		case R.id.rl_tape:
			Intent i_a = new Intent(this, VoiceComm.class);  
			i_a.putExtra("from", "tape");
			startActivity(i_a);  
			break;
		case R.id.rl_msg:
			startActivity(new Intent(this, Message.class));
			break;
		case R.id.rl_dmsg:
			startActivity(new Intent(this, DeviceMessage.class));
			break;
		case R.id.rl_alarm:
			startActivity(new Intent(this, AlarmSet.class));
			break;
		case R.id.rl_setting:
			startActivity(new Intent(this, CommandNew.class));
			break;
		case R.id.rl_device_info:
			startActivity(new Intent(this, DeviceInfo.class));
			break;
		case R.id.rl_pwd:
			startActivity(new Intent(this, Password.class));
			break;
		case R.id.rl_logout:
			// Logout asks for confirmation, stops the Alert service and returns to Login.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sure_to_logout);
			builder.setTitle(R.string.notice);
			builder.setPositiveButton(R.string.confirm,new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent sIntent=new Intent(DeviceTrackingG.this,Alert.class);
							sIntent.setPackage(getPackageName());
							stopService(sIntent);
							startActivity(new Intent(DeviceTrackingG.this, Login.class));
							finish();
							
						}

					});
			builder.setNegativeButton(R.string.cancel,new DialogInterface.OnClickListener() {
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
	 * Keeps isDirection_left and menuClose in step however the drawer opens or closes.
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
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			dialog();
		

		}
		// Returning true consumes every key, so the default back action never runs; the exit
		// dialog handles back instead.
		return true;
	}
	

	protected void dialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent sIntent=new Intent(DeviceTrackingG.this,Alert.class);
				sIntent.setPackage(getPackageName());
				stopService(sIntent);
				// Exit kills the whole process after stopping the Alert service.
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
