/*
 * Shows the user's tracked devices as markers on a Google map and keeps them current by polling a
 * web service. A background thread posts one message per second to mhandler, which counts cutdown
 * down and calls GetData when it reaches zero. The reply arrives in onWebServiceReceive, which
 * rebuilds listDevice and hands off to refreshhandler to create or update one marker per device
 * id. Clicking a marker selects that device: its details go into AppData, its address is geocoded
 * on a worker thread, and location_type 2 keeps the camera on it until its info window is clicked.
 */
package com.yw.mk.rsgps.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.Application;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.service.Alert;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own listener for the web service reply and for marker, info window,
 * own-location and camera events; setUpMap registers it with the map.
 */
public class MonitoringG extends BaseActivity implements
		WebService.WebServiceListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMyLocationChangeListener, GoogleMap.OnCameraChangeListener
{
	private LinearLayout linearLayout_address;
	private TextView textView_timeout;
	private TextView textview_address;
	
	/**
	 * listDevice is rebuilt in server order on every reply, while dictDevice and dictMarker are
	 * keyed by the device id as a string and are never cleared, so entries for a device outlive
	 * its absence from a later reply.
	 */
	private List<Location> listDevice;
	private HashMap<String, Location> dictDevice;
	private HashMap<String, Marker> dictMarker;
	/**
	 * The marker whose info window is kept open; its snippet holds the device id.
	 */
	private Marker selectedMarker;
	
	/**
	 * Position of the selected device and the camera target in device-follow mode; refreshhandler
	 * moves it whenever the selected device reports a new position.
	 */
	private LatLng location_device;
	/**
	 * Latest own-location fix, null until the map delivers the first one.
	 */
	private LatLng location_person;
	/**
	 * alat and alng hold the last coordinates sent to the geocoder, so GetAddress does no lookup
	 * for an unchanged position; both start at 0.0, so a device reported at exactly 0,0 is not
	 * looked up until it moves.
	 */
	private double alat;
	private double alng;
	
	private GoogleMap mMap;
	private Thread getThread = null;
	/**
	 * True until the first refresh outside device-follow mode, which then fits the camera around
	 * all markers once.
	 */
	boolean isFirst = true;
	/**
	 * -1 means no device is being cycled; a marker click sets it to listDevice.size(), so the next
	 * cycle press wraps to 0, e.g. with 3 devices 3 becomes 4, which is above 2, so it resets to
	 * 0.
	 */
	private int selectedDeviceIndex = -1;
	private int location_type = 0; // 0:无  1:自己 2:设备
	/**
	 * Set by a marker click and cleared by an info window click; while set, each refresh calls
	 * showInfoWindow again so the open window is rendered with the updated title.
	 */
	private boolean popV = false;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // requestWindowFeature must be called before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        listDevice = new LinkedList<Location>();
        dictDevice = new HashMap<String, Location>();
        dictMarker = new HashMap<String, Marker>();
        
        setContentView(R.layout.monitoringg);
        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				finish();
			}
		});
        findViewById(R.id.button_refresh).setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				// Setting cutdown to 1 makes the next tick decrement it to 0 and fetch at once;
				// firstLoad and getAddressFistLoad are reset so the request and the address label
				// behave as on first load.
				firstLoad = true;
				getAddressFistLoad = true;
				cutdown = 1;
				mhandler.sendEmptyMessage(0);
			}
		});
        textView_timeout = (TextView)findViewById(R.id.textView_timeout);
        this.linearLayout_address = (LinearLayout)findViewById(R.id.linearLayout_address);
        this.linearLayout_address.setVisibility(View.GONE);
        textview_address = (TextView)findViewById(R.id.textView_address);
        this.textview_address.setText("");
        
        setUpMapIfNeeded();
        
        ((CheckBox)findViewById(R.id.checkBox_maptype)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				if(((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked())
				{
					mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
				else
				{
					mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			}
		});
        findViewById(R.id.btn_watchlocat).setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				if(listDevice.size() > 0)
				{
					// Steps to the next device in listDevice order and wraps to 0 past the end or
					// from a negative value.
					selectedDeviceIndex++;
					if(selectedDeviceIndex < 0)
					{
						selectedDeviceIndex = 0;
					}
					else if(selectedDeviceIndex > listDevice.size()-1)
					{
						selectedDeviceIndex = 0;
					}
					// showDevice must run first because it sets location_device; location_type is
					// left unchanged, so unlike a marker click this centres the camera once
					// instead of following the device.
					showDevice(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
					if(location_device != null)
					{
						mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
					}
					selectedMarker = dictMarker.get(String.valueOf(listDevice.get(selectedDeviceIndex).deviceid));
					if(selectedMarker != null)
					{
						selectedMarker.showInfoWindow();
					}
				}
			}
		});
        findViewById(R.id.btn_mlocat).setOnClickListener(new View.OnClickListener()
        {
			
			@Override
			public void onClick(View v)
			{
				// Clears the selection and centres on the user's own position if a fix exists.
				if(selectedMarker != null)
				{
					selectedMarker.hideInfoWindow();
					selectedMarker = null;
				}
				selectedDeviceIndex = -1;
				// As a click on the info window does, this ends following the device and frees
				// the map again.
				location_type = 0;
				mMap.getUiSettings().setScrollGesturesEnabled(true);
				if(location_person != null)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}
			}
		});
	}
	
	private void setUpMapIfNeeded() 
	{
        if (mMap == null) 
        {
            // getMap can return null while the map is not ready; onResume calls this method again,
            // so setup is retried there.
            mMap = ((MapFragment) getFragmentManager().findFragmentById(R.id.map)).getMap();
            if (mMap != null) {
                setUpMap();
            }
        }
    }
	
	private void setUpMap() 
	{
		// Every map listener is registered once here, and the custom adapter draws every info
		// window.
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());
		mMap.setOnMarkerClickListener(this);
		mMap.setOnInfoWindowClickListener(this);
		mMap.setOnMyLocationChangeListener(this);
		mMap.setOnCameraChangeListener(this);
		mMap.getUiSettings().setMyLocationButtonEnabled(false);
    }
	
	/** 设备刷新时间 */
	private int cutdowntime = 15;
	/**
	 * Ticks left until the next fetch; with cutdowntime 15 and one tick per second, a fetch
	 * happens every 15 seconds.
	 */
	private int cutdown = cutdowntime;
	/**
	 * Created on the main thread, so the ticks posted by getThread run here on the UI thread,
	 * where the countdown label can be updated.
	 */
	private Handler mhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				cutdown--;
				if(cutdown <= 0)
				{
					GetData();
					cutdown = cutdowntime;
				}
				// The resource string carries a "#n" placeholder that is replaced with the seconds
				// left.
				textView_timeout.setText(getResources().getString(R.string.refresh_timeout).replace("#n", String.valueOf(cutdown)));
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	private boolean firstLoad = true;
	private void GetData()
	{
		// Request id 0 marks the device-list call; onWebServiceReceive treats every other id as an
		// address reply.
		WebService ws = new WebService(this, 0, firstLoad, "GetMonitorByUserID");
        HashMap<String, Object> property = new HashMap<String, Object>();
        property.put("UserID", AppData.GetInstance(this).getUserId());
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		property.put("MapType", "Google");
		property.put("Language", getResources().getConfiguration().locale.getLanguage());
        ws.addWebServiceListener(this);
        // The reply is delivered through onWebServiceReceive, registered as listener on the line
        // above.
        ws.SyncGetReturnByThread(property);
		// Only the first request, or the first after the refresh button, passes firstLoad as true.
		firstLoad = false;
	}
	
	@Override
	protected void onPause()
	{
		// Interrupting the ticker ends its loop through InterruptedException from sleep; onResume
		// starts a fresh thread each time.
		mMap.setMyLocationEnabled(false);
		if (getThread != null) 
			getThread.interrupt();
		super.onPause();
	}
	
	/** 开启一个线程,每秒更新一次. */
	@Override
	protected void onResume()
	{
		setUpMapIfNeeded();
		mMap.setMyLocationEnabled(true);
		// Together with the thread's own first message this gives two quick ticks: the first
		// fetches and resets cutdown to 15, the second shows 14.
		cutdown = 1;
		mhandler.sendEmptyMessage(0);
		getThread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    while (true)
                    {
                    	mhandler.sendEmptyMessage(0);
                        Thread.sleep(1000);// 睡眠1秒
                    }
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        getThread.start();
        
        // When returning in device-follow mode with a different device selected in AppData than
        // the followed marker's snippet, switches to that device if the last reply contained it.
        if(location_type == 2)
		{
        	if(selectedMarker != null)
        	{
        		if(!selectedMarker.getSnippet().equals(String.valueOf(AppData.GetInstance(this).getSelectedDevice())))
        		{
        			if(dictDevice.containsKey(String.valueOf(AppData.GetInstance(this).getSelectedDevice())))
					{
        				// Set to the list size so the next cycle press wraps to the first device.
        				selectedDeviceIndex = listDevice.size();
        				showDevice(String.valueOf(AppData.GetInstance(this).getSelectedDevice()));
        				if(location_device != null)
        				{
        					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
        				}
        				selectedMarker = dictMarker.get(String.valueOf(AppData.GetInstance(this).getSelectedDevice()));
					}
        		}
        	}
		}
        
		super.onResume();
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result)
	{
		// Only id 0 carries the device list; any other reply is treated as address text for the
		// selected device.
		if (id == 0)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(result);
				// The list is cleared before parsing, so a JSONException partway through leaves a
				// partial list and posts no refresh.
				listDevice.clear();
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				int arrayLength = jsonArray.length();
				for(int i=0; i<arrayLength; i++)
				{
					JSONObject item = jsonArray.getJSONObject(i);
					Location l = new Location();
					l.deviceid = item.getInt("id");
					l.name = item.getString("name");
					l.model = item.getInt("model");
					l.modelName = item.getString("modelName");
					l.time = item.getString("positionTime");
					// lng, lat and speed arrive as strings and are parsed; a non-numeric value
					// throws NumberFormatException, which is not caught here.
					l.lng = Double.parseDouble(item.getString("lng"));
					l.lat = Double.parseDouble(item.getString("lat"));
					l.course = item.getString("course");
					l.speed = Double.parseDouble(item.getString("speed"));
					l.isGPS = item.getInt("isGPS");
					l.isStop = item.getInt("isStop") == 1;
					l.StopTime = item.getString("stm");
					l.strStatus = "";
					// status is either a plain number or "number-text": "1-abc" gives intStatus 1
					// and strStatus "abc", "3-" gives 3 and "" because split drops the trailing
					// empty part, and "2" gives 2 and "".
					if(item.getString("status").indexOf("-") >= 0)
					{
						String[] sl = item.getString("status").split("-");
						l.intStatus = Integer.parseInt(sl[0]);
						if(sl.length > 1)
						{
							l.strStatus = sl[1];
						}
					}
					else
					{
						l.intStatus = item.getInt("status");
					}
					
					listDevice.add(l);
				}
				// Marker work is posted to refreshhandler, which runs on the thread that created
				// the activity.
				refreshhandler.sendEmptyMessage(0);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			if(result.length() > 0)
			{
				this.textview_address.setVisibility(View.VISIBLE);
				this.textview_address.setText(AppData.GetInstance(this).getSelectedDeviceName() + ":" + result);
			}
			else
			{
				this.textview_address.setVisibility(View.GONE);
			}
		}
	}
	
	private Handler refreshhandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				Marker m = null;
				// Each device's marker icon is its name and a course/status drawable rendered from
				// a layout into a bitmap, and its title packs the name and a details text
				// separated by "@@".
				for(int i=0; i<listDevice.size(); i++)
				{
					String deviceId = String.valueOf(listDevice.get(i).deviceid);
					
					LatLng p = new LatLng(listDevice.get(i).lat, listDevice.get(i).lng);
					// course must parse as an integer; it and intStatus choose the drawable
					// resource.
					Drawable image = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(listDevice.get(i).course), listDevice.get(i).intStatus));
					// Keeps location_device on the selected device's newest position, which
					// device-follow mode then centres on.
					if(AppData.GetInstance(MonitoringG.this).getSelectedDevice() == listDevice.get(i).deviceid)
					{
						location_device = p;
					}
					View item_view = getLayoutInflater().inflate(R.layout.map_item_g, null);
					TextView item_text = (TextView)item_view.findViewById(R.id.textView_map_item);
					ImageView item_icon = (ImageView)item_view.findViewById(R.id.imageView_map_item);
					item_icon.setImageDrawable(image);
					item_text.setText(listDevice.get(i).name);
					item_view.setTag(i);
					dictDevice.put(deviceId, listDevice.get(i));
					
					String status = "";
					// Unknown status codes leave the state text empty.
					switch (listDevice.get(i).intStatus)
					{
						case 0:
							status = getResources().getString(R.string.notenabled) + " " + listDevice.get(i).strStatus;
							break;
						case 1:
							status = getResources().getString(R.string.movement) + " " + listDevice.get(i).strStatus;
							break;
						case 2:
							status = getResources().getString(R.string.stationary) + " " + listDevice.get(i).strStatus;
							break;
						case 3:
							status = getResources().getString(R.string.offline) + " " + listDevice.get(i).strStatus;
							break;
						case 4:
							status = getResources().getString(R.string.arrears) + " " + listDevice.get(i).strStatus;
							break;
		
						default:
							break;
					}
					String strLocation = "";
					// Values other than 0, 1 and 2 are shown as GPS.
					switch (listDevice.get(i).isGPS)
					{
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
					
					String viewText = getString(R.string.state) + status + "\n" + 
							getString(R.string.speed) + ":" + listDevice.get(i).speed + "Km/h" + "\t\t\t" + 
							getString(R.string.course)+":" + getString(CaseData.returnCourse(Integer.parseInt(listDevice.get(i).course))) + "\n" + 
							getString(R.string.location_type) + strLocation;
					
					if (listDevice.get(i).isStop)
					{
						// StopTime is in minutes: 1530 gives 1 day, (1530 - 1440) / 60 = 1 hour
						// and 30 minutes; hours are also shown as 0 when there are days, and
						// minutes are always shown.
						int dayi = Integer.parseInt(listDevice.get(i).StopTime) / 1440;
						int houri = (Integer.parseInt(listDevice.get(i).StopTime) - dayi * 24 * 60) / 60;
						int min = Integer.parseInt(listDevice.get(i).StopTime) - dayi * 24 * 60 - houri * 60;
						viewText += "\n" + getResources().getString(R.string.parkingTime) + ":"
										+ (dayi > 0 ? dayi + "" + getResources().getString(R.string.day) : "")
										+ ((houri > 0 || dayi > 0) ? (houri + "" + getResources().getString(R.string.hour)) : "")
										+ min + getResources().getString(R.string.minute);
					}
					viewText += "\n" + getString(R.string.locationTime) + listDevice.get(i).time;
					Bitmap bitmap = convertViewToBitmap(item_view);
			
					// An existing marker is moved and redrawn in place; only an unseen id gets a
					// new marker, so no device is drawn twice.
					if (dictMarker.containsKey(deviceId))
					{
						dictMarker.get(deviceId).setPosition(p);
						dictMarker.get(deviceId).setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
						dictMarker.get(deviceId).setTitle(listDevice.get(i).name + "@@" + viewText);
					}
					else
					{
						// The horizontal anchor is half the icon width over the bitmap width, e.g.
						// a 40 px icon in a 200 px bitmap gives 0.1, so the point sits under the
						// icon's centre; the info window opens from the top edge.
						m = mMap.addMarker(new MarkerOptions()
								.position(p)
								.title(listDevice.get(i).name + "@@" + viewText)
								.icon(BitmapDescriptorFactory.fromBitmap(bitmap))
								.anchor((float)((float)image.getIntrinsicWidth() / 2.0 / (float)bitmap.getWidth()), 0.5f)
								.infoWindowAnchor((float)((float)image.getIntrinsicWidth() / 2.0 / (float)bitmap.getWidth()), 0));
						// The snippet holds the device id, read back by onMarkerClick and
						// onResume.
						m.setSnippet(deviceId);
						dictMarker.put(deviceId, m);
					}
					if(selectedMarker != null && popV)
					{
						selectedMarker.showInfoWindow();
					}
				}
				// In device-follow mode every refresh recentres on the selected device; otherwise
				// only the first refresh fits all markers.
				if(location_type == 2)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				}
				else
				{
					if (isFirst)
					{
						isFirst = false;
						showAll();
					}
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Copies the device's fields into AppData, takes its sendCommand from
	 * Application.GetDeviceListArray by matching id, or "0-0-0-0-0" when none matches, then starts
	 * the address lookup and locks panning. The id must be a key of dictDevice.
	 */
	private void showDevice(String deviceId)
	{
		AppData.GetInstance(this).setSelectedDevice(dictDevice.get(deviceId).deviceid);
		AppData.GetInstance(this).setSelectedDeviceModel(dictDevice.get(deviceId).model);
		AppData.GetInstance(this).setSelectedModelName(dictDevice.get(deviceId).modelName);
		AppData.GetInstance(this).setSelectedDeviceName(dictDevice.get(deviceId).name);
		boolean getCommand = false;
		for (int i = 0; i < Application.GetDeviceListArray().length(); i++)
		{
			JSONObject item;
			try
			{
				item = Application.GetDeviceListArray().getJSONObject(i);
				if (AppData.GetInstance(this).getSelectedDevice() == item.getInt("id"))
				{
					AppData.GetInstance(this).setCommand(item.getString("sendCommand"));
					getCommand = true;
					break;
				}
			}
			catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		if (!getCommand)
		{
			AppData.GetInstance(this).setCommand("0-0-0-0-0");
		}
		
		// Resetting this makes GetAddress show the loading text for the new device instead of the
		// previous address.
		getAddressFistLoad = true;
		this.textview_address.setText("");
		this.linearLayout_address.setVisibility(View.VISIBLE);
		GetAddress(dictDevice.get(deviceId).lat, dictDevice.get(deviceId).lng);
		location_device = new LatLng(dictDevice.get(deviceId).lat, dictDevice.get(deviceId).lng);
		// Panning is locked while a device is selected; the info window click and btn_mlocat
		// unlock it.
		mMap.getUiSettings().setScrollGesturesEnabled(false);
	}

	/**
	 * Fits the camera around the own position, if known, and every marker, with 50 px padding;
	 * with no point at all, build throws IllegalStateException, which in refreshhandler lands in
	 * its catch.
	 */
	private void showAll()
	{
		LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		if(location_person != null)
		{
			bounds.include(location_person);
		}
		for(String key : dictMarker.keySet())
		{
			 bounds.include(dictMarker.get(key).getPosition());
		}
		mMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 50));
	}
	
	/**
	 * Only the first lookup after a selection shows the loading text; later lookups keep the old
	 * address on screen until the new one arrives.
	 */
	private boolean getAddressFistLoad = true;
	/**
	 * Receives the address line from the geocoder thread and shows it on the UI thread, prefixed
	 * with the selected device name.
	 */
	private Handler addressHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			try
			{
				super.handleMessage(msg);
				String address = String.valueOf(msg.obj);
				textview_address.setText(AppData.GetInstance(MonitoringG.this).getSelectedDeviceName() + ":" + address);
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
	};
	private void GetAddress(final double lat, final double lng)
	{
		if(alat != lat || alng != lng)
		{
			alat = lat;
			alng = lng;
			if(getAddressFistLoad)
			{
				this.textview_address.setText(AppData.GetInstance(MonitoringG.this).getSelectedDeviceName() + ":"
						+ getResources().getString(R.string.loading));
			}
			Thread getAddressThread = new Thread(new Runnable()
	        {
	            @Override
	            public void run()
	            {
	    			Geocoder geocoder = new Geocoder(MonitoringG.this);
					try
					{
						// Geocoder blocks on the network, so it runs off the UI thread; up to 5
						// results are requested but only the first line of the first is shown, and
						// an empty result leaves the label unchanged.
						List<Address> address = geocoder.getFromLocation(lat, lng, 5);
						if (address != null && address.size() > 0)
						{
							Message msg = new Message();
							msg.obj = address.get(0).getAddressLine(0);
							addressHandler.sendMessage(msg);
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
	            }
	        });
			getAddressThread.start();
			getAddressFistLoad = false;
		}
	}
	
	
	/**
	 * Enters device-follow mode; returning false lets the map also do its default of centring on
	 * the marker and opening its info window.
	 */
	@Override
	public boolean onMarkerClick(Marker marker)
	{
		location_type = 2;
		selectedDeviceIndex = listDevice.size();
		showDevice(marker.getSnippet());
		selectedMarker = marker;
		popV = true;
		return false;
	}

	/**
	 * Leaves device-follow mode, hides the address panel and unlocks panning.
	 */
	@Override
	public void onInfoWindowClick(Marker marker)
	{
		popV = false;
		selectedDeviceIndex = -1;
		marker.hideInfoWindow();
		
		location_type = 0;
		this.linearLayout_address.setVisibility(View.GONE);
		mMap.getUiSettings().setScrollGesturesEnabled(true);
	}
	
	@Override
	public void onMyLocationChange(android.location.Location location)
	{
		// The first fix fits the camera around the user and all markers once; later fixes only
		// update the stored position.
		if(location_person == null)
		{
			location_person = new LatLng(location.getLatitude(), location.getLongitude());
			showAll();
		}
		location_person = new LatLng(location.getLatitude(), location.getLongitude());
		if(location_type == 1)
		{
			mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
		}
	}
	
	@Override
	public void onCameraChange(CameraPosition cp)
	{
		// In follow modes any camera move off the target is snapped back; the snap fires this
		// callback again, but the target then matches, so it stops.
		if(location_type == 1)
		{
			if(location_person != null)
			{
				if(cp.target.latitude != location_person.latitude ||
						cp.target.longitude != location_person.longitude)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_person));
				}
			}
		}
		else if(location_type == 2)
		{
			if(location_device != null)
			{
				if(cp.target.latitude != location_device.latitude ||
						cp.target.longitude != location_device.longitude)
				{
					mMap.moveCamera(CameraUpdateFactory.newLatLng(location_device));
				}
				if(selectedMarker != null)
				{
					// Reopens the info window after each camera change so it stays visible while
					// following.
					selectedMarker.showInfoWindow();
				}
			}
		}
	}
	
	public static Bitmap convertViewToBitmap(View view)
	{
        // UNSPECIFIED specs let the view take its natural size before it is laid out and drawn
        // into the drawing cache.
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());

        view.buildDrawingCache();
        return view.getDrawingCache();
    }
	
	/** 监听手机的返回键. */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only a first back press opens the exit dialog, and every key is consumed because true is
		// always returned.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			dialog();
		}
		return true;
	}

	protected void dialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_exit);
		builder.setTitle(R.string.notice);
		builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();

				Intent sIntent = new Intent();
				sIntent.setClass(MonitoringG.this, Alert.class);

				// The Alert service is stopped before the process is killed.
				stopService(sIntent);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		builder.create().show();
	}
	
	/**
	 * One inflated view is reused for every marker; the title is split on "@@" into the name and
	 * the details text set in refreshhandler.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter
	{
        private final View mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);
        @Override
        public View getInfoWindow(Marker marker)
        {
        	  render(marker, mWindow);
              return mWindow;
        }

        @Override
        public View getInfoContents(Marker marker)
        {
        	  render(marker, mWindow);
              return mWindow;
        }

        private void render(Marker marker, View view) 
        {
        	TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
        	TextView tv_title = ((TextView) view.findViewById(R.id.tv_title));
        	tv_title.setText(marker.getTitle().split("@@")[0]);
        	titleUi.setText(marker.getTitle().split("@@")[1]);
        }
	}
}
