/*
 * Shows one device's recorded track on a Baidu map and replays it point by point. onCreate wires
 * the controls and calls GetData, which asks the web service for the history; onWebServiceReceive
 * parses the reply into list, draws the route with drawLine and sizes seekBar_play to the number
 * of points. Every progress change of seekBar_play calls moveToPoint, which pans the map and moves
 * a heading icon and an info popup to that point. A background thread started in onResume posts
 * ticks to mhandler at a rate set by seekBar_speed, and the handler advances seekBar_play one step
 * while checkBox_play is checked; onPause unchecks play and interrupts that thread.
 */
package com.yw.mk.rsgps.activity;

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

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.fw.gps.model.Location;
import com.fw.gps.util.AppData;
import com.fw.gps.util.CaseData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHistoryView extends BaseActivity implements WebService.WebServiceListener {
	/**
	 * Parsed points in server order; an index into this list is the same number as seekBar_play's
	 * progress.
	 */
	private List<Location> list;
	private BaiduMap mBaiduMap;
	private MapView mMapView =  null;
	private CheckBox checkBox_play;
	private SeekBar seekBar_play;
	private SeekBar seekBar_speed;
	private ImageView mMark;
	private TextView pop_textView;
	private ImageButton button_back;
	private TextView tv_title;
	private String start;
	private String end;

	/**
	 * Set true when new data arrives so the next moveToPoint also zooms to 15; moveToPoint clears
	 * it, so later steps only pan at the user's zoom.
	 */
	boolean isRequest = false;
	Drawable drawable;

	private View mPopupW;

	/**
	 * Replaced on every onResume and interrupted in onPause, so one ticking thread runs while the
	 * screen is visible.
	 */
	private Thread playThread = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		start = getIntent().getStringExtra("start");
		end  = getIntent().getStringExtra("end");

		list = new LinkedList<Location>();

		setContentView(R.layout.devicehistoryview);

		button_back = (ImageButton) findViewById(R.id.button_back);
		button_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceHistoryView.this.finish();
			}
		});
		
		mMapView = (MapView) findViewById(R.id.bmapsView);
		mBaiduMap = mMapView.getMap();
		mMapView.showScaleControl(true);
		mMapView.showZoomControls(false);



		MapStatus.Builder builder = new MapStatus.Builder();
		// Wide starting view used until history arrives and moveToPoint centres on the first
		// point.
		builder.target(new LatLng(35.915, 112.4035)).zoom(5.0f);
		mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

		checkBox_play = (CheckBox) findViewById(R.id.checkBox_play);
		// Starting play when the bar is already at the end rewinds to 0 so playback restarts, and
		// manual seeking is disabled while playing.
		checkBox_play.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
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
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Fires for user drags and for the handler's setProgress calls alike, so every
				// playback step is drawn through moveToPoint.
				moveToPoint(progress);
			}
		});
		
		findViewById(R.id.button_zoomin).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Zooms one level; the zoom-in button is disabled once the max level is reached
				// and zoom-out is re-enabled, the mirror of the zoom-out handler below.
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom+1));
				if (mBaiduMap.getMapStatus().zoom>=mBaiduMap.getMaxZoomLevel()) {
					findViewById(R.id.button_zoomin).setEnabled(false);
				}
				findViewById(R.id.button_zoomout).setEnabled(true);
			}
		});
		
		findViewById(R.id.button_zoomout).setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.zoomTo(mBaiduMap.getMapStatus().zoom-1));
				if (mBaiduMap.getMapStatus().zoom<=mBaiduMap.getMinZoomLevel()) {
					findViewById(R.id.button_zoomout).setEnabled(false);
				}
				findViewById(R.id.button_zoomin).setEnabled(true);
			}
		});
		CheckBox checkBox_maptype = (CheckBox) findViewById(R.id.checkBox_maptype);
		
		checkBox_maptype.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (((CheckBox)findViewById(R.id.checkBox_maptype)).isChecked()) {
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_SATELLITE);
				} else {
					mBaiduMap.setMapType(BaiduMap.MAP_TYPE_NORMAL);
				}
			}
		});

		
		GetData();
	}

	Overlay polylineOverlay;

	/**
	 * Removes the previous route first, then collapses consecutive identical points, e.g. A, A, B
	 * becomes A, B; a polyline is added only when at least two distinct points remain.
	 */
	public void drawLine() {
		if (polylineOverlay!=null) {
			polylineOverlay.remove();
		}
		List<LatLng> pts = new ArrayList<LatLng>();
		for (int i=0;i<list.size();i++) {
			LatLng p = new LatLng(list.get(i).lat, list.get(i).lng);
			if (pts.size()>0 && pts.get(pts.size()-1).latitude == p.latitude && pts.get(pts.size()-1).longitude == p.longitude) {
				// skip consecutive duplicate points
			} else {
				pts.add(p);
			}
		}
		if (pts.size()>1) {
			OverlayOptions mPolyline = new PolylineOptions().points(pts).color(Color.rgb(0, 255, 51)).width(5);
			polylineOverlay = mBaiduMap.addOverlay(mPolyline);
		}
	}

	private void GetData() {
		list.clear();
		// The reply comes back through onWebServiceReceive, which this activity registers for
		// below.
		WebService ws = new WebService(this, 0, true, "GetDevicesHistory");
		HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("DeviceID", AppData.GetInstance(this).getSelectedDevice());
		property.put("StartTime", start);
		property.put("EndTime", end);
		property.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		// The intent flag defaults to true and is sent as 1 or 0.
		property.put("ShowLBS", getIntent().getBooleanExtra("showlbs", true) ? 1 : 0);
		property.put("MapType", "Baidu");
		property.put("SelectCount", 10000);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	protected void onDestroy() {
		// The map view is torn down before the activity's own destroy.
		mMapView.clearAnimation();
		mMapView.onDestroy();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// Unchecking stops the handler from advancing; the interrupt breaks the thread out of
		// sleep so its loop ends through InterruptedException.
		checkBox_play.setChecked(false);
		if (playThread!=null) {
			playThread.interrupt();
		}
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		// The thread sends a tick every cycle whether or not play is checked; the handler decides
		// whether to step.
		playThread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						mhandler.sendEmptyMessage(0);
						// higher speed setting gives a shorter delay between playback steps
						Thread.sleep((long) (Math.pow(2, (100-seekBar_speed.getProgress())/100.0*5)*20));
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		});
		playThread.start();
		mMapView.onResume();
		super.onResume();
	}
	/**
	 * Created on the main thread, so handleMessage runs there and may change views the ticking
	 * thread must not touch.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (checkBox_play.isChecked()) {
					// One point per tick; reaching the max unchecks play, which also re-enables
					// manual seeking.
					if (seekBar_play.getProgress() < seekBar_play.getMax()) {
						seekBar_play.setProgress(seekBar_play.getProgress()+1);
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
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject = new JSONObject(result);
			list.clear();

			int state = jsonObject.getInt("state");
			if (state == 0) {
				JSONArray jsonArray = jsonObject.getJSONArray("devices");
				for (int i=0, arrayLength = jsonArray.length(); i<arrayLength;i++) {
					JSONObject item = jsonArray.getJSONObject(i);

					Location l = new Location();
					// Device id and name come from the current selection, not from the reply.
					l.deviceid = AppData.GetInstance(this).getSelectedDevice();
					l.name = AppData.GetInstance(this).getSelectedDeviceName();
					l.time = item.getString("pt");

					l.lng = Double.parseDouble(item.getString("lng"));
					l.lat = Double.parseDouble(item.getString("lat"));
					l.course = item.getString("c");
					l.speed = Double.parseDouble(item.getString("s"));
					l.isStop = item.getInt("stop")==1;
					l.isGPS = item.getInt("g");
					l.StopTime = item.getString("stm");

					// intStatus 2 marks a stop and 1 a moving point; moveToPoint passes it with
					// the course to CaseData.returnIconInt to pick the marker icon.
					if (l.isStop) {
						l.intStatus = 2;
					} else {
						l.intStatus = 1;
					}

					list.add(l);
				}
			}
			if (list.size()==0) {
				Toast.makeText(this, R.string.no_result, 3000).show();
				finish();
			} else {
				drawLine();
				isRequest = true;
				// Max is size - 1 so progress maps directly onto list indexes; with one point the
				// max is 0 and playback ends on its first tick.
				seekBar_play.setProgress(0);
				seekBar_play.setMax(list.size()-1);
				// A bar already at 0 reports no change, so the first point is shown here.
				moveToPoint(0);
			}
		} catch (JSONException e) {
			e.printStackTrace();
			// Malformed JSON shows an error toast and closes the screen.
			Toast.makeText(this, R.string.getdataerror, Toast.LENGTH_LONG).show();
			finish();
		}
	}
	/**
	 * Expects index between 0 and list.size() - 1, which the seek bar's max keeps it within.
	 */
	private void moveToPoint(int index) {	
		if (list.size()>0) {
			LatLng p = new LatLng(list.get(index).lat, list.get(index).lng);
			if (isRequest) {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(p).zoom(15.0f);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
				isRequest = false;
			} else {
				MapStatus.Builder builder = new MapStatus.Builder();
				builder.target(p);
				mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));
			}
			
			// The course string must parse as an integer; it selects the icon's direction together
			// with intStatus.
			Drawable image = getResources().getDrawable(CaseData.returnIconInt(Integer.parseInt(list.get(index).course), list.get(index).intStatus));
	
			MapViewLayoutParams.Builder layoutParamsBuilderMark = new MapViewLayoutParams.Builder();
			layoutParamsBuilderMark.position(p);
			layoutParamsBuilderMark.align(4, 32);
			layoutParamsBuilderMark.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			// The marker view is created on the first call and only repositioned afterwards, so
			// one marker exists.
			if (mMark==null) {
				mMark = new ImageView(this);
				mMark.setImageDrawable(image);
				mMapView.addView(mMark, layoutParamsBuilderMark.build());
			} else {
				mMark.setImageDrawable(image);
				mMapView.updateViewLayout(mMark, layoutParamsBuilderMark.build());
			}

			String strLocation;
			// Location source code: 0 LBS, 1 GPS, 2 WIFI, any other value shown as GPS.
			switch (list.get(index).isGPS) {
			case 0:
				strLocation = "LBS";break;
			case 1:
				strLocation = "GPS";break;
			case 2:
				strLocation = "WIFI";break;
			default:
				strLocation = "GPS";
			}
			String viewText = getString(R.string.speed)+":"
					+list.get(index).speed
					+"Km/h"+"\t\t\t"
					+getString(R.string.course)+":"+getString(CaseData.returnCourse(Integer.parseInt(list.get(index).course)))+"\n"
					+getString(R.string.location_type)+strLocation;
			if (list.get(index).isStop) {
				// StopTime is in minutes
				int day = Integer.parseInt(list.get(index).StopTime)/(60*24);
				// Example: 1500 minutes gives day 1, hour 1, minute 0; hours are still printed
				// when a day is shown even if zero, e.g. 1440 gives 1 day 0 hour 0 minute, and
				// minutes are always printed.
				int hour = (Integer.parseInt(list.get(index).StopTime) - day*24*60)/60;
				int minute = Integer.parseInt(list.get(index).StopTime) - day*24*60 - hour*60;
				viewText += "\n"+getString(R.string.stopTime)+
						(day>0?(day+getString(R.string.day)):"")+
						(hour>0||day>0?(hour+getString(R.string.hour)):"")+
						(minute+getString(R.string.minute));
			}
			viewText += "\n"+getString(R.string.locationTime)+list.get(index).time;

			MapViewLayoutParams.Builder layoutParamsBuilderPop = new MapViewLayoutParams.Builder();
			layoutParamsBuilderPop.position(p);
			// Raised 20 dp above the point so the popup sits above the marker instead of covering
			// it.
			layoutParamsBuilderPop.yOffset(-dip2px(20));
			layoutParamsBuilderPop.align(4, 16);
			layoutParamsBuilderPop.layoutMode(MapViewLayoutParams.ELayoutMode.mapMode);
			
			// The popup is inflated and added once; later calls reuse its two text views and only
			// move it.
			if (mPopupW==null) {
				mPopupW = getLayoutInflater().inflate(R.layout.pop_view, null);
				pop_textView = (TextView) mPopupW.findViewById(R.id.textcache);
				tv_title = (TextView) mPopupW.findViewById(R.id.tv_title);

				pop_textView.setText(viewText);
				tv_title.setText(list.get(index).name);
				
				mMapView.addView(mPopupW, layoutParamsBuilderPop.build());
			} else {
				tv_title.setText(list.get(index).name);
				pop_textView.setText(viewText);
				mMapView.updateViewLayout(mPopupW, layoutParamsBuilderPop.build());
			}
		}
	}
	public int dip2px(float dipValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 15 dp at density 1.5 is
		// 22.5 + 0.5, giving 23.
		return (int) (dipValue * scale + 0.5f);
	}
	public int px2dip(float pxValue) {
		final float scale = getResources().getDisplayMetrics().density;
		// Inverse of dip2px with the same rounding, e.g. 45 px at density 1.5 is 30 + 0.5, giving
		// 30.
		return (int) (pxValue / scale + 0.5f);
	}
}
