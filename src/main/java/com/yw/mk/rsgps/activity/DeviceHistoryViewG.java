/*
 * Fetches a device's track for a time range from a web service, draws it as a polyline on a Google
 * map, and replays it point by point with a marker. onCreate wires the controls and sends the
 * request, and onWebServiceReceive parses the reply into list, draws the line and sets
 * seekBar_play's range to list's indices. A thread started in onResume posts ticks to mhandler at
 * a rate set by seekBar_speed. While play is checked, each tick advances seekBar_play, whose
 * listener calls moveToPoint to put a new marker on that point. mMap is assigned only in
 * setUpMapIfNeeded, called from onResume, and onPause unchecks play and interrupts the thread.
 */
package com.yw.mk.rsgps.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.yw.mk.rsgps.R;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives the history reply, camera changes and marker clicks for the map it drives.
 */
public class DeviceHistoryViewG extends BaseActivity implements WebService.WebServiceListener,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {
	private ImageButton button_back;
	private String start,end;
	private GoogleMap mMap;
	/**
	 * Track points in server order; seekBar_play's progress is used as an index into this list,
	 * from 0 to size-1.
	 */
	private List<Location> list;
	private List<Marker> listMarker;
	private SeekBar seekBar_play,seekBar_speed;
	private CheckBox checkBox_play;
	/**
	 * Marker for the current replay point; each moveToPoint call adds a new one and hides the one
	 * held here.
	 */
	private Marker markerDevice;
	private View markerView;
	/**
	 * True until the first point is shown, so only that first move zooms to level 15 and later
	 * moves keep the user's zoom.
	 */
	private boolean isFirst = true;
	/**
	 * Line from the latest drawLine call, kept so that a redraw can hide it.
	 */
	private Polyline thePolyline;
	/**
	 * Ticker thread created in each onResume and interrupted in onPause.
	 */
	private Thread playThread = null;
	BitmapDescriptor bitmap;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The start and end times come as intent extras and go unchanged to the server as
		// StartTime and EndTime.
		start = this.getIntent().getStringExtra("start");
		end = this.getIntent().getStringExtra("end");

		list = new LinkedList<Location>();
		listMarker = new LinkedList<Marker>();
		setContentView(R.layout.devicehistoryviewg);
		button_back = (ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		bitmap = BitmapDescriptorFactory.fromResource(R.drawable.marker);

		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
		checkBox_play
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// Starting play at the last point rewinds to 0 so the track replays from
						// the start; the bar is disabled while playing so a drag cannot compete
						// with the ticker, and enabled again when play is unchecked.
						if (checkBox_play.isChecked()) {
							if (seekBar_play.getProgress() >= seekBar_play.getMax()) {
								seekBar_play.setProgress(0);
							}
							seekBar_play.setEnabled(false);
						} else {
							seekBar_play.setEnabled(true);
						}
					}
				});
		seekBar_play = (SeekBar) findViewById(R.id.seekBar_play);
		seekBar_speed = (SeekBar) findViewById(R.id.seekBar_Speed);

		seekBar_play.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// User drags and ticker steps both arrive here, so every progress change redraws
				// the marker for that index.
				moveToPoint(progress);
			}
		});

		((CheckBox) findViewById(R.id.checkBox_maptype))
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (((CheckBox) findViewById(R.id.checkBox_maptype))
								.isChecked()) {
							mMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
						} else {
							mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
						}
					}
				});

		// The request is sent once per activity creation; the track is drawn when
		// onWebServiceReceive gets the reply.
		GetData();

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
				// Listeners and the custom info window are attached only when the map is first
				// obtained, not on every resume.
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		mMap.setInfoWindowAdapter(new CustomInfoWindowAdapter());

		mMap.getUiSettings().setMyLocationButtonEnabled(false);

		mMap.setOnMarkerClickListener(this);
		mMap.setOnCameraChangeListener(this);

	}

	private void GetData() {
		list.clear();
		WebService web = new WebService(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();

		property.put("DeviceID", AppData.GetInstance(DeviceHistoryViewG.this)
				.getSelectedDevice());
		property.put("StartTime", start);
		property.put("EndTime", end);
		property.put("TimeZones", AppData.GetInstance(DeviceHistoryViewG.this)
				.getTimeZone());
		// ShowLBS is sent as 1 or 0, and a missing showlbs extra counts as true.
		property.put("ShowLBS", this.getIntent().getBooleanExtra("showlbs", true)?1:0);
		property.put("MapType", "Google");
		property.put("SelectCount", 10000);
		web.addWebServiceListener(DeviceHistoryViewG.this);
		web.SyncGet(property);

	}

	@Override
	protected void onPause() {
		// Unchecking play stops the handler from advancing; interrupting makes the ticker's sleep
		// throw, which ends its loop through the catch.
		checkBox_play.setChecked(false);
		if (playThread != null)
			playThread.interrupt();

		super.onPause();
	}

	@Override
	protected void onResume() {

		// The ticker only posts message 0, and the seek bars are changed on the main thread in
		// handleMessage. The pause is 20 * 2^(5 * (100 - speed) / 100) ms, so a speed progress of
		// 100 gives 20 ms, 50 gives about 113 ms and 0 gives 640 ms.
		playThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						Thread.sleep((long) (Math
								.pow(2,
										((100 - seekBar_speed.getProgress()) / (double) 100) * 5) * 20));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});

		playThread.start();

		setUpMapIfNeeded();
		super.onResume();
	}

	/**
	 * Each tick advances playback by one point while play is checked; at the max it unchecks play,
	 * which enables the seek bar again through its listener.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress() + 1);
					} else {
						checkBox_play.setChecked(false);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	public void onWebServiceReceive(String method, int sequence, String result) {
		try {
			JSONObject json = new JSONObject(result);
			list.clear();
			int state = json.getInt("state");
			// Only state 0 yields points; any other state leaves list empty and takes the
			// no-result path below.
			if (state == 0) {
				JSONArray playArray = json.getJSONArray("devices");

				int playArrayLength = playArray.length();

				for (int i = 0; i < playArrayLength; i++) {
					JSONObject jsonMarker = playArray.getJSONObject(i);
					Location l = new Location();
					// Device id and name come from the current selection, not from the reply item.
					l.deviceid = AppData.GetInstance(this).getSelectedDevice();
					l.name = AppData.GetInstance(this).getSelectedDeviceName();
					l.time = jsonMarker.getString("pt");
					l.lng = Double.parseDouble(jsonMarker.getString("lng"));
					l.lat = Double.parseDouble(jsonMarker.getString("lat"));
					l.course = jsonMarker.getString("c");
					l.speed = Double.parseDouble(jsonMarker.getString("s"));
					l.isStop = jsonMarker.getInt("stop") == 1;
					l.isGPS = jsonMarker.getInt("g");
					l.StopTime = jsonMarker.getString("stm");
					// intStatus 2 marks a stop and 1 a moving point; moveToPoint passes it with
					// the course to pick the icon.
					if (l.isStop) {
						l.intStatus = 2;
					} else {
						l.intStatus = 1;
					}
					list.add(l);
				}

			}
			// An empty track shows a toast and closes the screen.
			if (list.size() == 0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				this.finish();
			} else {
				drawLine();
				seekBar_play.setProgress(0);
				// The max is the last index, so progress maps one-to-one onto list; with a single
				// point the max is 0 and play unchecks itself on its first tick.
				seekBar_play.setMax(list.size() - 1);
				// A bar already at 0 reports no change, so the first point is shown here.
				moveToPoint(0);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void moveToPoint(int index) {

		// Does nothing while list is empty; index must lie in 0..size-1, which the seek bar's
		// range keeps.
		if (list.size() > 0) {
			LatLng p = new LatLng(list.get(index).lat, list.get(index).lng);
			// course is a string holding an integer; it is parsed here for the icon and again
			// below for the heading text.
			Drawable image = getResources().getDrawable(
					CaseData.returnIconInt(
							Integer.parseInt(list.get(index).course),
							list.get(index).intStatus));

			// A fresh view is inflated for each point with its name text set to GONE, so the name
			// takes no space in the bitmap.
			markerView = getLayoutInflater().inflate(R.layout.map_item_g, null);
			TextView textView = (TextView) markerView
					.findViewById(R.id.textView_map_item);
			ImageView imageView = (ImageView) markerView
					.findViewById(R.id.imageView_map_item);
			imageView.setImageDrawable(image);
			textView.setText(list.get(index).name);
			textView.setVisibility(View.GONE);
			markerView.setTag(index);
			String strLocation = "GPS";
			// Location type: 0 is LBS, 1 GPS, 2 WIFI; any other value keeps the GPS default.
			switch (list.get(index).isGPS) {
			case 0:
				strLocation = "LBS";
				break;
			case 1:
				strLocation = "GPS";
				break;
			case 2:
				strLocation = "WIFI";
				break;
			}

			// The marker title carries the whole info text, which CustomInfoWindowAdapter shows in
			// the info window.
			String strSnip = getString(R.string.speed) + ":"
					+ list.get(index).speed + "Km/h" + "\t\t\t"
					+ getString(R.string.course) + ":"
					+ getString(CaseData.returnCourse(Integer.parseInt(list.get(index).course)))
					+ "\n" + getString(R.string.location_type)
					+ strLocation;

			if (list.get(index).isStop) {
				// StopTime is in minutes and is split into days, hours and minutes: 1500 gives 1
				// day, 1 hour, 0 minutes, and 130 gives 2 hours 10 minutes. Hours are printed
				// whenever there are days, even when zero.
				int day = Integer.parseInt(list.get(index).StopTime) / 1440;
				int h = (Integer.parseInt(list.get(index).StopTime) - day * 24
						* 60)
						/ 60;
				int m = Integer.parseInt(list.get(index).StopTime) - day * 24
						* 60 - h * 60;
				strSnip += "\n"
						+ getString(R.string.stopTime)
						+ (day > 0 ? day + getString(R.string.day) : "")
						+ ((h > 0 || day > 0) ? h + getString(R.string.hour)
								: "") + m + getString(R.string.minute);
			}
			strSnip += "\n" + getString(R.string.locationTime)
					+ list.get(index).time;
			Bitmap b = convertViewToBitmap(markerView);
			// The previous marker is hidden rather than removed before the new one is added.
			if (markerDevice != null) {
				markerDevice.setVisible(false);
			}
			// The x anchor is half the icon's width over the bitmap's width, putting the icon's
			// centre on the point: a 40 px icon in an 80 px bitmap gives 0.25. The info window
			// sits at that x on the top edge.
			markerDevice = mMap.addMarker(new MarkerOptions().position(p)
					.title(strSnip)
					
					.icon(BitmapDescriptorFactory.fromBitmap(b))
					.anchor((float) ((float) image.getIntrinsicWidth() / 2.0 / (float) b
							.getWidth()), (float) 0.5).infoWindowAnchor(
							(float) ((float) image.getIntrinsicWidth() / 2.0 / (float) b
									.getWidth()), 0));

			// Snippet -1 tells onMarkerClick to ignore this marker.
			markerDevice.setSnippet("-1");
			if (isFirst) {
				isFirst = false;
				mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(p, 15));
			} else {
				mMap.moveCamera(CameraUpdateFactory.newLatLng(p));
			}

			markerDevice.showInfoWindow();
		}

	}

	public void drawLine() {
		if (thePolyline != null) {
			thePolyline.setVisible(false);
		}

		int color = Color.rgb(0, 255, 51);
		PolylineOptions lineOption = new PolylineOptions();
		for (int i = 0; i < list.size(); i++) {
			lineOption.add(new LatLng(list.get(i).lat, list.get(i).lng));
		}

		thePolyline = mMap.addPolyline(lineOption.color(color).width(5));
	}

	public static Bitmap convertViewToBitmap(View view) {
		// Measuring with UNSPECIFIED lets the view take its natural size, and laying it out at
		// that size before building the drawing cache gives a bitmap of that size.
		view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
		view.buildDrawingCache();
		return view.getDrawingCache();
	}

	@Override
	public void onCameraChange(CameraPosition position) {
		// Reopens the info window after every camera change, including the pan made by each
		// moveToPoint call.
		if (markerDevice != null) {
			markerDevice.showInfoWindow();
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {

		// A marker whose snippet holds an index moves playback there; the device marker carries -1
		// and is ignored. Returning true consumes the click in both cases.
		if (Integer.parseInt(marker.getSnippet()) != -1) {
			moveToPoint(Integer.parseInt(marker.getSnippet()));
			seekBar_play.setProgress(Integer.parseInt(marker.getSnippet()));
		}
		return true;
	}

	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
		/**
		 * One inflated view is reused for every info window and rewritten by render on each call.
		 */
		private final View mWindow;

		CustomInfoWindowAdapter() {
			mWindow = getLayoutInflater().inflate(R.layout.pop_view, null);

		}

		@Override
		public View getInfoWindow(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		/**
		 * Both hooks render the same view; since getInfoWindow returns non-null, the map uses it
		 * as the whole window.
		 */
		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

		private void render(Marker marker, View view) {

			TextView titleUi = ((TextView) view.findViewById(R.id.textcache));
			TextView tv_title = ((TextView) view.findViewById(R.id.tv_title));
			// The body shows the marker title built in moveToPoint, and the header shows the
			// selected device's name.
			titleUi.setText(marker.getTitle());
			tv_title.setText(AppData.GetInstance(DeviceHistoryViewG.this)
					.getSelectedDeviceName());
		}
	}

}
