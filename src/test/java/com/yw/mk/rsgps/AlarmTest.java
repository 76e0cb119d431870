/*
 * Drives the Alert service and the alarm screens against StubServer. Each test signs in, starts
 * the service the tracking screen asked for, then waits for notification id 1 or for list rows.
 * Alert runs a polling thread, so the controller kept in alert is destroyed after every test.
 * Warnings and voices added to StubServer mid-test appear only on a later poll. The helpers turn
 * notifications and rows into strings for the asserts.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.fw.gps.server.StubServer;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.activity.AlarmSet;
import com.yw.mk.rsgps.activity.DeviceMessage;
import com.yw.mk.rsgps.activity.VoiceComm;
import com.yw.mk.rsgps.service.Alert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The Alert service's notifications, AlarmSet, DeviceMessage and Message. */
public class AlarmTest extends AppTest {
	/**
	 * Set by startAlert; stays null in tests that never start the service, which stopAlert checks.
	 */
	private ServiceController<Alert> alert;

	@After
	public void stopAlert() {
		if (alert != null) alert.destroy(); // ends the service's polling thread
	}

	private static AppData data() {
		return AppData.GetInstance(RuntimeEnvironment.getApplication());
	}

	/** Starts the Alert service as the tracking screen asked for it. */
	private void startAlert() {
		// Uses the intent the app itself started, so the service gets the same extras;
		// startCommand(0, 1) passes no flags and start id 1.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals("the tracking screen starts Alert", Alert.class.getName(), started.getComponent().getClassName());
		alert = Robolectric.buildService(Alert.class, started).create().startCommand(0, 1);
	}

	/** Waits until the shown notification has this title. */
	private static Notification notification(final String title) {
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The title is the device name and the warning text with no separator, "Truck B" plus
		// "Overspeed alarm". Every notification is read at id 1, so a newer one replaces the older
		// and the wait keys on the title.
		waitFor("notification " + title, () -> shadowOf(nm).getNotification(1) != null
				&& title.equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(1)).getContentTitle())));
		return shadowOf(nm).getNotification(1);
	}

	/** The rows of an alarm list, "text / time", once the answer has come. */
	private static List<String> rows(Activity a) {
		final ListView lv = (ListView) a.findViewById(R.id.listView);
		waitFor("the alarm list", () -> lv.getAdapter() != null);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			// Each row becomes its visible non-empty texts joined by " / ", alarm text first, then
			// its time.
			out.add(String.join(" / ", texts(lv.getAdapter().getView(i, null, lv))));
		}
		return out;
	}

	@Test
	public void newWarningRaisesNotificationThatOpensDeviceMessage() throws Exception {
		signIn(TAB_ACCOUNT, "fleet", "fleet88", BAIDU); // fleet (device 1002) is offered an update: decline it
		waitFor("update offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// The negative button declines the offer; the next started activity is then the tracking
		// screen.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		follow(nextStarted());
		// Set before startAlert, so every notification in this run is built with sound off.
		data().setAlertSound(false); // vibration stays on
		startAlert();
		Notification n = notification("Truck BOverspeed alarm"); // the warning already on the server
		assertEquals("2024-05-01 09:41:00", String.valueOf(shadowOf(n).getContentText()));
		// Added while the service polls, so only a later poll sees it; the wait below covers that
		// delay.
		StubServer.addWarning(1002, "Geofence alarm");
		n = notification("Truck BGeofence alarm");
		check("vibration on, sound off", (n.defaults & Notification.DEFAULT_VIBRATE) != 0 && n.sound == null
				&& (n.defaults & Notification.DEFAULT_SOUND) == 0);
		check("auto cancel", (n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		// getSavedIntent gives the intent the PendingIntent wraps, which follow then opens as a
		// tap would.
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(DeviceMessage.class.getName(), tap.getComponent().getClassName());
		assertEquals(1002, tap.getIntExtra("deviceId", 0));
		List<String> rows = rows(follow(tap));
		// The just-added warning leads, with a time StubServer set, so only its text is matched.
		check("DeviceMessage of 1002, newest first: " + rows, rows.size() == 2 && rows.get(0).startsWith("Geofence alarm / ")
				&& rows.get(1).equals("Overspeed alarm / 2024-05-01 09:41:00"));
	}

	@Test
	public void alertsOffMakesNoRequest() throws Exception {
		signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU);
		data().setAlarmAlert(false);
		startAlert();
		// About 1.5 s of polling with alerts off must leave no warning or voice request in the
		// server's call log.
		runFor(1500);
		check("no alert polling", !StubServer.calls().contains("GetNewWarn") && !StubServer.calls().contains("GetVoiceNew"));
		data().setAlarmAlert(true); // sound on, as Login stored it
		// The service is not restarted: turning the switch on is enough for a later poll to raise
		// the notification.
		android.net.Uri sound = notification("Bike CPower cut alarm").sound;
		// The sound Uri's last segment is a raw resource id; resolving its name shows the alarm
		// sound is used.
		assertEquals("com.yw.mk.rsgps:raw/alarm", RuntimeEnvironment.getApplication().getResources()
				.getResourceName(Integer.parseInt(sound.getLastPathSegment())));
	}

	@Test
	public void newVoiceRaisesNotificationThatOpensVoiceComm() throws Exception {
		signInAndTrack(TAB_PLATE, "A1001", "1001", BAIDU);
		startAlert();
		notification("Low battery alarm"); // the device's last warning; the first voice answer only notes the latest voice
		// A voice added after the first answer counts as new and raises a notification titled with
		// the device name alone.
		StubServer.addVoice(1001, "1");
		Notification n = notification("Car A");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.voice), String.valueOf(shadowOf(n).getContentText()));
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(VoiceComm.class.getName(), tap.getComponent().getClassName());
		assertEquals("tape", tap.getStringExtra("from"));
	}

	@Test
	public void alarmSetSavesTheSwitches() throws Exception {
		Activity tracking = signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU);
		data().setAlertSound(false);
		AlarmSet set = (AlarmSet) follow(moreItem(tracking, R.string.AlarmSetting));
		CheckBox alarm = (CheckBox) set.findViewById(R.id.checkBox_alarmAlert);
		CheckBox sound = (CheckBox) set.findViewById(R.id.checkBox_alertSound);
		CheckBox vibration = (CheckBox) set.findViewById(R.id.checkBox_alertVibration);
		check("loaded from AppData", alarm.isChecked() && !sound.isChecked() && vibration.isChecked());
		// Turning alerts off clears and disables the other two switches; turning it back on and
		// then sound on leaves vibration off.
		alarm.performClick();
		check("alerts off: sound and vibration off and disabled",
				!sound.isChecked() && !vibration.isChecked() && !sound.isEnabled() && !vibration.isEnabled());
		alarm.performClick();
		sound.performClick();
		set.findViewById(R.id.button_save).performClick();
		waitFor("saved toast", () -> set.getString(R.string.saveSucess).equals(ShadowToast.getTextOfLatestToast()));
		check("stored", data().getAlarmAlert() && data().getAlertSound() && !data().getAlertVibration());
		// Waits until no thread runs WebService code, so the save's request has ended before the
		// user id changes below.
		waitFor("each request's thread ends with it", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				stack -> Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(WebService.class.getName()))));

		data().setUserId(99); // an account the server does not know: SetWarn fails
		vibration.performClick();
		set.findViewById(R.id.button_save).performClick();
		waitFor("error toast", () -> set.getString(R.string.getdataerror).equals(ShadowToast.getTextOfLatestToast()));
		// A failed save leaves AppData as it was: vibration stays off although its box is now
		// checked.
		check("nothing stored", !data().getAlertVibration());

		// Local values are set to the opposite, so only the answer at the next Login can bring
		// back the saved switches.
		data().setAlarmAlert(false);
		data().setAlertSound(false);
		data().setAlertVibration(true);
		signIn(TAB_ACCOUNT, "demo", "123456", BAIDU);
		waitFor("the next Login brings the saved switches",
				() -> data().getAlarmAlert() && data().getAlertSound() && !data().getAlertVibration());
	}

	@Test
	public void deviceMessageListsTheDevicesAlarms() throws Exception {
		Activity list = follow(moreItem(signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU), R.string.DeviceMessage));
		assertEquals(Arrays.asList("Low battery alarm / 2024-05-02 08:41:30", "SOS alarm / 2024-05-01 08:22:10"), rows(list));
		list.findViewById(R.id.button_back).performClick();
		check("back closes it", list.isFinishing());

		// Cleared so the wait below can only match a toast from the second sign-in.
		ShadowToast.reset();
		Activity none = follow(moreItem(signInAndTrack(TAB_PLATE, "D1004", "1004", BAIDU), R.string.DeviceMessage));
		waitFor("no result toast", () -> none.getString(R.string.no_result).equals(ShadowToast.getTextOfLatestToast()));
		// With no result the list never gets an adapter.
		assertNull(((ListView) none.findViewById(R.id.listView)).getAdapter());
	}

	@Test
	public void messageListsTheAccountsAlarms() throws Exception {
		Activity list = follow(moreItem(signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU), R.string.Message));
		// Message covers all the account's devices, each row prefixed with the device name and ":
		// ", newest first.
		assertEquals(Arrays.asList("Car A: Low battery alarm / 2024-05-02 08:41:30", "Truck B: Overspeed alarm / 2024-05-01 09:41:00",
				"Car A: SOS alarm / 2024-05-01 08:22:10", "Bike C: Power cut alarm / 2024-04-30 18:12:00"), rows(list));
	}
}
