/*
 * Drives the history, monitoring, mileage and geofence screens reached from the More menu under
 * Robolectric. Each test signs in, taps a More item through fromMore, and then works the opened
 * screen through its views and dialogs. Asynchronous results are awaited with waitFor, and toast,
 * texts, follow and nextStarted come from AppTest. The history tests chain query, which fills
 * start and end through pick, into the playback activity started next, then run play and finally
 * emptyRangeCloses on the same history screen. The monitoring tests share watchCyclesAndRefreshes,
 * and only the Google one swaps in NamingGeocoder for the platform geocoder.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MapViewLayoutParams;
import com.baidu.mapapi.map.PolylineOptions;
import com.fw.gps.util.AppData;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.yw.mk.rsgps.activity.DeviceHistoryView;
import com.yw.mk.rsgps.activity.DeviceHistoryViewG;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

public class HistoryTest extends AppTest {

	/** Signs in as demo, opens More from the tracking screen and taps the item labelled label. */
	private Activity fromMore(int mapType, int label) throws Exception {
		// Returns the activity that the tapped item starts, already followed, so callers can work
		// its views directly.
		return follow(moreItem(signInAndTrack(TAB_ACCOUNT, "demo", "123456", mapType), label));
	}

	/** Sets a field through its date picker and, for date-times, the time picker that follows. */
	private static void pick(Activity a, int field, int y, int mo, int d, int h, int mi) {
		a.findViewById(field).performClick();
		// The click is expected to open a date picker; any other dialog type fails this cast.
		DatePickerDialog date = (DatePickerDialog) dialog();
		// DatePicker months count from zero, so the 1-based mo is shifted down: 5 becomes 4.
		date.updateDate(y, mo - 1, d);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Date-only fields open no time picker, so the next dialog is checked by type and h and mi
		// are ignored when it is not one.
		Dialog next = dialog();
		if (next instanceof TimePickerDialog) {
			((TimePickerDialog) next).updateTime(h, mi);
			((TimePickerDialog) next).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
	}

	/** Sets DeviceHistory's range on 2024-05-dd and queries. */
	private static void query(Activity history, int d1, int h1, int d2, int h2) {
		// Minutes are always 0, so the range runs from h1:00 on day d1 to h2:00 on day d2; the
		// history test reads these back as the intent's start and end extras.
		pick(history, R.id.textView_start, 2024, 5, d1, h1, 0);
		pick(history, R.id.textView_end, 2024, 5, d2, h2, 0);
		history.findViewById(R.id.button_query).performClick();
	}

	/** Plays at the slowest speed (ticks of 640 ms), then at the fastest until it stops at the end. */
	private static void play(Activity view) {
		final SeekBar seek = (SeekBar) view.findViewById(R.id.seekBar_play);
		SeekBar speed = (SeekBar) view.findViewById(R.id.seekBar_Speed);
		final CheckBox play = (CheckBox) view.findViewById(R.id.checkBox_play);
		// Progress 0 is the slowest speed; idling the main looper runs the work posted by the
		// change before playback begins.
		speed.setProgress(0);
		shadowOf(Looper.getMainLooper()).idle();
		// Wall-clock start, used below to show that two steps at the slowest speed took real time.
		long t = System.currentTimeMillis();
		play.performClick();
		// While playing the seek bar must be disabled; it must be enabled again once playback
		// ends.
		check("seek bar locked while playing", !seek.isEnabled());
		waitFor("two steps", new Callable<Boolean>() {
			public Boolean call() {
				return seek.getProgress() >= 2;
			}
		});
		// Two 640 ms ticks would take about 1280 ms, and 600 ms is a loose lower bound on that.
		check("slow speed steps slowly", System.currentTimeMillis() - t >= 600);
		// Progress 100 is the fastest speed, so the rest of the track plays out quickly.
		speed.setProgress(100);
		waitFor("playback stops at the end", new Callable<Boolean>() {
			public Boolean call() {
				return !play.isChecked();
			}
		});
		// Playback stops with the bar at its max, the index of the last point.
		assertEquals(seek.getMax(), seek.getProgress());
		check("seek bar free again", seek.isEnabled());
	}

	/** A range without points: the playback screen shows the no-result toast and closes. */
	private static void emptyRangeCloses(Activity history) throws Exception {
		// This range holds no points, so the playback screen it starts gets an empty answer.
		query(history, 10, 0, 11, 0);
		// Follows the screen the query started; the history screen itself stays open.
		final Activity empty = follow(nextStarted());
		waitFor("the empty range closes", new Callable<Boolean>() {
			public Boolean call() {
				return empty.isFinishing();
			}
		});
		// Read after the screen finishes, so this is the toast shown for the empty answer.
		assertEquals(empty.getString(R.string.no_result), toast());
	}

	@Test
	public void historyPlaysBackOnBaidu() throws Exception {
		Activity history = fromMore(BAIDU, R.string.History);
		// The whole first day, from 00:00 to 23:00.
		query(history, 1, 0, 1, 23);
		Intent intent = nextStarted();
		assertEquals(DeviceHistoryView.class.getName(), intent.getComponent().getClassName());
		// The extras carry minute precision, built from the 0 minutes that pick sets.
		assertEquals("2024-05-01 00:00", intent.getStringExtra("start"));
		assertEquals("2024-05-01 23:00", intent.getStringExtra("end"));
		final DeviceHistoryView view = (DeviceHistoryView) follow(intent);
		final MapView map = (MapView) view.findViewById(R.id.bmapsView);
		waitFor("the track line", new Callable<Boolean>() {
			public Boolean call() {
				// A single overlay, the track polyline, shows that the history answer has been
				// drawn.
				return map.getMap().getOverlays().size() == 1;
			}
		});
		// 11 points that day (the LBS one included), two of them at the same place.
		assertEquals(10, ((PolylineOptions) map.getMap().getOverlays().get(0).getOptions()).getPoints().size());
		SeekBar seek = (SeekBar) view.findViewById(R.id.seekBar_play);
		// The bar steps over all 11 points, the duplicate included, so its max is 11 − 1 = 10,
		// while the line has one point fewer.
		assertEquals(10, seek.getMax());
		play(view);
		// After playback the map holds two child views: the marker and its popup.
		check("marker and popup", map.getChildCount() == 2);
		// The last point's time in the shown texts shows that playback reached the end.
		check("last point", texts(map).toString().contains("2024-05-01 18:00:00"));
		// Dragging to the LBS point at 08:25.
		seek.setProgress(3);
		// Both child views are anchored by their MapViewLayoutParams at the dragged-to point's
		// longitude.
		for (int i = 0; i < 2; i++) {
			assertEquals(114.0660, ((MapViewLayoutParams) map.getChildAt(i).getLayoutParams()).position.longitude, 1e-9);
		}
		check("popup of that point", texts(map).toString().contains("LBS") && texts(map).toString().contains("08:25:00"));
		// The map also recentres on that point, checked by its latitude.
		assertEquals(22.5460, map.getMap().getMapStatus().target.latitude, 1e-9);

		// A second query on the same history screen, which is still open behind the playback
		// screen.
		emptyRangeCloses(history);
	}

	@Test
	public void historyPlaysBackOnGoogle() throws Exception {
		Activity history = fromMore(GOOGLE, R.string.History);
		((CheckBox) history.findViewById(R.id.checkBox_showlbs)).setChecked(false);
		// With the LBS box cleared, the query for day 2, 00:00 to 12:00, returns only the points
		// that are not LBS.
		query(history, 2, 0, 2, 12);
		Intent intent = nextStarted();
		assertEquals(DeviceHistoryViewG.class.getName(), intent.getComponent().getClassName());
		final DeviceHistoryViewG view = (DeviceHistoryViewG) follow(intent);
		// The GoogleMap comes from the MapFragment in the layout under R.id.map.
		final GoogleMap map = ((MapFragment) view.getFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor("the track line", new Callable<Boolean>() {
			public Boolean call() {
				return map.getPolylines().size() == 1;
			}
		});
		// 7 points on 05-02 without the LBS one.
		assertEquals(6, map.getPolylines().get(0).getPoints().size());
		play(view);
		// The most recently added marker is the current one.
		Marker last = map.getMarkers().get(map.getMarkers().size() - 1);
		check("marker at the last point", last.isVisible() && last.getTitle().contains("2024-05-02 10:10:00"));
		((SeekBar) view.findViewById(R.id.seekBar_play)).setProgress(2);
		// Re-read after the drag: progress 2 adds a new marker instead of moving the old one,
		// which is now hidden.
		Marker m = map.getMarkers().get(map.getMarkers().size() - 1);
		assertEquals(114.0790, m.getPosition().longitude, 1e-9);
		check("old marker hidden", !last.isVisible());
		// The new marker's info window is open and shows the time of the point at index 2.
		check("info window", m.isInfoWindowShown() && texts(m.getInfoWindowView()).toString().contains("2024-05-02 08:15:00"));

		emptyRangeCloses(history);
	}

	/** A server answer of points, 22.6 north and a minute apart from 08:00. */
	private static String track(int points) throws Exception {
		// Only time and latitude vary between points; every point carries the same c, s, stop, g
		// and stm.
		JSONArray devices = new JSONArray();
		for (int i = 0; i < points; i++) {
			// For index i the time is 8 + i/60 hours and i%60 minutes, so i = 100 gives 09:40;
			// latitude rises 0.0001 per point, so point 0 sits at exactly 22.6.
			devices.put(new JSONObject().put("pt", String.format("2024-06-01 %02d:%02d:00", 8 + i / 60, i % 60))
					.put("lat", String.valueOf(22.6 + i / 1e4)).put("lng", "114.0").put("c", "0").put("s", "30")
					.put("stop", 0).put("g", 1).put("stm", "0"));
		}
		// A state of 0 wraps the array as the answer the playback screens parse in
		// onWebServiceReceive.
		return new JSONObject().put("state", 0).put("devices", devices).toString();
	}

	/** 101 points leave the bar at its own max of 100 and at 0, so it reports no change: the first point shows all the same. */
	@Test
	public void aTrackThatKeepsTheBarsMaxShowsItsFirstPoint() throws Exception {
		Activity history = fromMore(BAIDU, R.string.History);
		query(history, 10, 0, 11, 0); // a day without points: the stand-in's own answer moves nothing
		Intent intent = nextStarted();
		// The empty query's playback screen is kept open here instead of waiting for it to close,
		// and a track is fed into it directly.
		DeviceHistoryView baidu = (DeviceHistoryView) follow(intent);
		// Calls the receive handler with the method name and a 101-point answer, skipping the
		// network.
		baidu.onWebServiceReceive("GetDevicesHistory", 0, track(101));
		MapView map = (MapView) baidu.findViewById(R.id.bmapsView);
		// Point 0's time and a map centre of 22.6 show that the first point was drawn although the
		// bar fired no change.
		check("marker and popup at the first point", map.getChildCount() == 2 && texts(map).toString().contains("2024-06-01 08:00:00"));
		assertEquals(22.6, map.getMap().getMapStatus().target.latitude, 1e-9);

		// Copies the same intent, extras and all, to start the Google screen, so both screens get
		// the same range.
		DeviceHistoryViewG google = (DeviceHistoryViewG) follow(new Intent(intent).setClass(history, DeviceHistoryViewG.class));
		google.onWebServiceReceive("GetDevicesHistory", 0, track(101));
		GoogleMap gmap = ((MapFragment) google.getFragmentManager().findFragmentById(R.id.map)).getMap();
		// Exactly one marker: the first point alone is drawn.
		check("marker at the first point", gmap.getMarkers().size() == 1 && gmap.getMarkers().get(0).getTitle().contains("2024-06-01 08:00:00"));
		assertEquals(22.6, gmap.getCameraPosition().target.latitude, 1e-9);
	}

	@Test
	public void historyRefusesEndNotAfterStart() throws Exception {
		Activity history = fromMore(BAIDU, R.string.History);
		// End before start: day 2 at 00:00 against day 1 at 23:00.
		query(history, 2, 0, 1, 23);
		assertEquals(history.getString(R.string.history_end_before_start), toast());
		// No activity was started, so the refusal comes before any playback screen.
		check("nothing opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
		query(history, 2, 8, 2, 8); // equal
		assertEquals(history.getString(R.string.history_end_before_start), toast());
		check("nothing opened", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() == null);
	}

	@Test
	public void monitoringOnBaidu() throws Exception {
		Activity mon = fromMore(BAIDU, R.string.Monitoring);
		final MapView map = (MapView) mon.findViewById(R.id.bmapsView);
		waitFor("a marker per device", new Callable<Boolean>() {
			public Boolean call() {
				// Three child views, one marker per device of the demo account.
				return map.getChildCount() == 3;
			}
		});
		final TextView address = (TextView) mon.findViewById(R.id.textView_address);
		// Baidu markers are child views tagged with the device id as a string.
		map.findViewWithTag("1002").performClick();
		// The tap selects the device in AppData at once, before the address arrives.
		assertEquals(1002, AppData.GetInstance(mon).getSelectedDevice());
		waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				// The address line reads name:address.
				return address.getText().toString().equals("Truck B:Zhujiang New Town");
			}
		});
		check("address shown", mon.findViewById(R.id.linearLayout_address).getVisibility() == View.VISIBLE);
		check("popup", texts(map).contains("Truck B"));
		watchCyclesAndRefreshes(mon);
	}

	/** The platform's geocoder, answering with the coordinates it was asked about. */
	@Implements(Geocoder.class)
	public static class NamingGeocoder {
		/**
		 * Echoes the coordinates so the test can see which position was geocoded; max is ignored
		 * and exactly one address comes back.
		 */
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address a = new Address(Locale.US);
			a.setAddressLine(0, "near " + lat + "," + lng);
			return Arrays.asList(a);
		}
	}

	@Test
	@Config(shadows = NamingGeocoder.class)
	public void monitoringOnGoogle() throws Exception {
		Activity mon = fromMore(GOOGLE, R.string.Monitoring);
		final GoogleMap map = ((MapFragment) mon.getFragmentManager().findFragmentById(R.id.map)).getMap();
		waitFor("a marker per device", new Callable<Boolean>() {
			public Boolean call() {
				return map.getMarkers().size() == 3;
			}
		});
		final TextView address = (TextView) mon.findViewById(R.id.textView_address);
		// Google markers are clicked through the map; index 1 is device 1002.
		map.clickMarker(map.getMarkers().get(1));
		assertEquals(1002, AppData.GetInstance(mon).getSelectedDevice());
		waitFor("the address", new Callable<Boolean>() {
			public Boolean call() {
				// The address text comes from NamingGeocoder, so it names the coordinates that
				// were asked about.
				return address.getText().toString().equals("Truck B:near 23.12,113.33");
			}
		});
		check("info window", texts(map.getMarkers().get(1).getInfoWindowView()).contains("Truck B"));
		// my location lets go of the device: the map may be moved away from it
		mon.findViewById(R.id.btn_mlocat).performClick();
		// Scroll gestures enabled, and the camera staying where it was moved, show that the map no
		// longer follows the device.
		check("scrolling", map.getUiSettings().isScrollGesturesEnabled());
		map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(22.6, 114.2)));
		assertEquals(22.6, map.getCameraPosition().target.latitude, 1e-9);
		watchCyclesAndRefreshes(mon);
		// After the watch cycle ends on 1001, the first marker's info window is open.
		check("watched marker's window", map.getMarkers().get(0).isInfoWindowShown());
	}

	/** After a tapped marker the watch button starts again at the first device and cycles; refresh fetches again. */
	private static void watchCyclesAndRefreshes(Activity mon) {
		// After the tapped 1002, the first press goes to 1001, not 1003; the presses then cycle
		// through all three devices and wrap around.
		for (int id : new int[] { 1001, 1002, 1003, 1001 }) {
			mon.findViewById(R.id.btn_watchlocat).performClick();
			assertEquals(id, AppData.GetInstance(mon).getSelectedDevice());
		}
		// count gives how many times the server was asked for that method, and the refresh must
		// add one call.
		final int before = count("GetMonitorByUserID");
		mon.findViewById(R.id.button_refresh).performClick();
		waitFor("a refresh", new Callable<Boolean>() {
			public Boolean call() {
				return count("GetMonitorByUserID") > before;
			}
		});
	}

	@Test
	public void mileagePerDayAndTotal() throws Exception {
		Activity mileage = fromMore(BAIDU, R.string.mileage_count);
		// The 0, 0 time is used only if a time picker follows the date.
		pick(mileage, R.id.textView_start, 2024, 4, 30, 0, 0);
		// The range starts on the last day of April, but only days 1 and 2 get rows.
		pick(mileage, R.id.textView_end, 2024, 5, 2, 0, 0);
		mileage.findViewById(R.id.button_query).performClick();
		final TextView total = (TextView) mileage.findViewById(R.id.textView_total);
		waitFor("the total", new Callable<Boolean>() {
			public Boolean call() {
				return total.getText().length() > 0;
			}
		});
		// Great-circle distances between the GPS and WIFI points of each day of Car A.
		assertEquals("Total: 11.60 km", total.getText().toString());
		ListView list = (ListView) mileage.findViewById(R.id.listView);
		// Each row shows the day and then its distance, and the two rows add up to the total: 6.18
		// + 5.42 = 11.60.
		assertEquals(Arrays.asList("2024-05-01", "6.18 km"), texts(list.getAdapter().getView(0, null, list)));
		assertEquals(Arrays.asList("2024-05-02", "5.42 km"), texts(list.getAdapter().getView(1, null, list)));

		pick(mileage, R.id.textView_start, 2024, 6, 1, 0, 0);
		pick(mileage, R.id.textView_end, 2024, 6, 2, 0, 0);
		mileage.findViewById(R.id.button_query).performClick();
		waitFor("the no-result toast", new Callable<Boolean>() {
			public Boolean call() {
				// An empty total text marks the answer for a range that has no data.
				return total.getText().length() == 0;
			}
		});
		assertEquals(mileage.getString(R.string.no_result), toast());
		// The list is emptied too, not left holding the previous rows.
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void zoneListsFences() throws Exception {
		Activity zone = fromMore(BAIDU, R.string.Electronic);
		final ListView list = (ListView) zone.findViewById(R.id.listView);
		waitFor("the fences", new Callable<Boolean>() {
			public Boolean call() {
				// The adapter is set only once the fence list has arrived.
				return list.getAdapter() != null;
			}
		});
		assertEquals(2, list.getAdapter().getCount());
		// A row shows the name, the centre as lat,lng to four decimals, and the radius in metres.
		assertEquals(Arrays.asList("Home", "Centre: 22.5401,114.0502", "Radius: 200m"),
				texts(list.getAdapter().getView(0, null, list)));
		assertEquals("Office", texts(list.getAdapter().getView(1, null, list)).get(0));
	}
}
