/*
 * Drives the VoiceComm screen under Robolectric against StubServer. It checks that the screen
 * lists a device's voices oldest first and loads an earlier page when pulled at the top. It also
 * checks that new voices arrive by polling, and covers sending a held recording, playing a tapped
 * voice, deleting on long press and sending the tape command. Screens opened through screen() and
 * any started Alert service are kept in fields, so close() can stop their background work after
 * each test. Polling and server answers arrive later, so tests wait with waitFor on a list size or
 * a toast text rather than asserting at once. The helpers read and work the list as a user would,
 * skipping its header rows.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.fw.gps.model.ChatMsgEntity;
import com.fw.gps.server.StubServer;
import com.fw.gps.util.MListView;
import com.yw.mk.rsgps.activity.VoiceComm;
import com.yw.mk.rsgps.service.Alert;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The voice screen VoiceComm: its list, polling, recording, playback, delete and tape mode. */
public class VoiceTest extends AppTest {
	/**
	 * Controllers of the screens opened by screen(). A test that builds its screen directly, as
	 * the playback test does, is not in this list and ends that screen's lifecycle itself.
	 */
	private List<ActivityController<VoiceComm>> screens = new ArrayList<ActivityController<VoiceComm>>();
	/**
	 * Set only by the test that starts the Alert service, and null otherwise, which is why close()
	 * checks it.
	 */
	private ServiceController<Alert> alert;

	/** Ends the polling threads of the screens and the service a test opened. */
	@After
	public void close() {
		for (ActivityController<VoiceComm> c : screens) {
			c.pause();
		}
		if (alert != null) {
			alert.destroy();
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, so the returned screen is
	 * already running. Its controller is stored first, so close() reaches it even if the test
	 * fails.
	 */
	VoiceComm screen(Intent intent) {
		screens.add(Robolectric.buildActivity(VoiceComm.class, intent).setup());
		return screens.get(screens.size() - 1).get();
	}

	/** Demo account, Car A (model 150): tracking → More → the tape item; returns the intent it starts. */
	static Intent tapeIntent() throws Exception {
		return moreItem(signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU), R.string.tape);
	}

	static MListView list(Activity a) {
		return (MListView) a.findViewById(R.id.listview);
	}

	/** The voices the list shows, top to bottom, as id:length. */
	static List<String> rows(Activity a) {
		List<String> out = new ArrayList<String>();
		MListView list = list(a);
		// Starts past the header views, so element 0 of the result is the first voice. Rows come
		// from the adapter, so voices scrolled off screen are included.
		for (int i = list.getHeaderViewsCount(); i < list.getCount(); i++) {
			ChatMsgEntity e = (ChatMsgEntity) list.getItemAtPosition(i);
			// getTime() holds the length as text such as 3", so a row reads like 4:3".
			out.add(e.getId() + ":" + e.getTime());
		}
		return out;
	}

	static void waitRows(final Activity a, final int n) {
		waitFor(n + " voices", new Callable<Boolean>() {
			public Boolean call() {
				// Only an exact count satisfies the wait, so more voices than expected also fail
				// it.
				return rows(a).size() == n;
			}
		});
	}

	static void waitToast(final String text) {
		waitFor("toast " + text, new Callable<Boolean>() {
			public Boolean call() {
				// Calling equals on the expected text means that no toast yet (null) just gives
				// false.
				return text.equals(toast());
			}
		});
	}

	/** One finger drag of 300 px down the list. */
	static void drag(MListView list) {
		long t = SystemClock.uptimeMillis();
		// Down at y 5, a move to 150 and up at 305 make a 300 px drag. The events share down time
		// t and advance in 50 ms steps, as a real gesture's event times do.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 5, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 305, 0));
		// Lets work queued by the gesture run before the caller looks at the list.
		runFor(100);
	}

	/** Scrolls to the top as a user would, then pulls down there. */
	static void pull(MListView list) {
		// One drag moves the list by at most 300 px, so it repeats until the first row is visible.
		// The last drag is then the pull at the top.
		while (list.getFirstVisiblePosition() > 0) {
			drag(list);
		}
		drag(list);
	}

	static void press(View v, int action) {
		long t = SystemClock.uptimeMillis();
		// Touches at (10, 10) inside the view. Callers send ACTION_DOWN and later ACTION_UP to
		// hold and release.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, 10, 0));
	}

	@Test
	public void listShowsOldestAtTopAndPullLoadsEarlierPage() throws Exception {
		for (int i = 0; i < 30; i++) {
			StubServer.addVoice(1001, "1"); // 33 voices: pages of 30
		}
		VoiceComm voice = screen(tapeIntent());
		waitRows(voice, 30);
		// The first page is the newest 30 of 33, ids 4 to 33, oldest at the top.
		assertEquals("4:3\"", rows(voice).get(0));
		assertEquals("33:3\"", rows(voice).get(29));
		// The pull fetches the remaining three, ids 1 to 3, above the rows already shown.
		pull(list(voice));
		waitRows(voice, 33);
		// Gives the list time to move after the rows arrive, so the check below catches a jump
		// away from the top.
		runFor(300);
		assertEquals("the list stays at its top", 0, list(voice).getFirstVisiblePosition());
		assertEquals(Arrays.asList("1:4\"", "2:3\"", "3:6\"", "4:3\""), rows(voice).subList(0, 4));
		// Nothing older remains, so this pull only gives the no-result toast and the count stays
		// 33.
		pull(list(voice));
		waitToast(voice.getString(R.string.no_result));
		assertEquals(33, rows(voice).size());
	}

	/** Opened for another device than the selected one, the screen lists and polls that device's voices. */
	@Test
	public void screenForAnotherDeviceShowsThatDevicesVoices() throws Exception {
		// Car A is selected, so only the intent extras point the screen at device 1002.
		signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU); // Car A selected
		int id = StubServer.addVoice(1002, "1");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), VoiceComm.class);
		intent.putExtra("deviceId", 1002);
		intent.putExtra("deviceName", "Truck B");
		VoiceComm voice = screen(intent);
		waitRows(voice, 1);
		assertEquals(id + ":3\"", rows(voice).get(0));
		// This voice is added after opening, so it must arrive by polling device 1002 rather than
		// the selected one.
		int next = StubServer.addVoice(1002, "1");
		waitRows(voice, 2);
		assertEquals(next + ":3\"", rows(voice).get(1));
	}

	@Test
	public void newVoiceOnServerAppearsWithinPoll() throws Exception {
		VoiceComm voice = screen(tapeIntent());
		// The demo device starts with three voices. The fourth, added on the server, must appear
		// at the bottom.
		waitRows(voice, 3);
		int id = StubServer.addVoice(1001, "1");
		waitRows(voice, 4);
		assertEquals(id + ":3\"", rows(voice).get(3));
	}

	/** The record button shows outside tape mode: the voice notification of a model without tape opens that. */
	@Test
	public void holdingRecordButtonSendsRecording() throws Exception {
		StubServer.addVoice(1003, "1");
		signInAndTrack(TAB_PLATE, "C1003", "1003", GOOGLE);
		// Sign-in started the Alert service. Building it from that started intent and calling
		// startCommand runs it inside the test.
		alert = Robolectric.buildService(Alert.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		alert.create().startCommand(0, 1);
		final NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waiting for two GetNewWarn calls ensures the service has already taken note of the
		// existing voice before the new one is added.
		waitFor("the second poll", new Callable<Boolean>() {
			public Boolean call() {
				return Collections.frequency(StubServer.calls(), "GetNewWarn") >= 2;
			}
		});
		StubServer.addVoice(1003, "1"); // the first poll only noted the voice that was there
		final Intent[] notified = new Intent[1];
		waitFor("the voice notification", new Callable<Boolean>() {
			public Boolean call() {
				// Keeps the content intent of the last notification. The wait ends once that
				// intent opens VoiceComm.
				for (Notification n : shadowOf(nm).getAllNotifications()) {
					notified[0] = shadowOf(n.contentIntent).getSavedIntent(); // the alarm notification shares its id
				}
				return notified[0] != null && notified[0].getComponent().getClassName().endsWith("VoiceComm");
			}
		});
		VoiceComm voice = screen(notified[0]);
		// Two rows: the voice present before sign-in and the one added after the second poll.
		waitRows(voice, 2);
		assertEquals("Bike C", ((TextView) voice.findViewById(R.id.textView_Title)).getText().toString());
		View button = voice.findViewById(R.id.btn_record);
		press(button, MotionEvent.ACTION_DOWN);
		byte[] sound = "#!AMR\n recorded".getBytes("UTF-8"); // the shadow MediaRecorder writes no file
		// The screen uploads from this path, so these bytes are what the later assertion expects
		// to read back.
		FileOutputStream out = new FileOutputStream(new File(voice.getFilesDir(), "TestRecord/SendVoice.amr"));
		out.write(sound);
		out.close();
		// Moving the main looper clock on 2.4 s holds the button. The length is shown in whole
		// seconds, so 2.4 s gives 2".
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
		press(button, MotionEvent.ACTION_UP);
		waitRows(voice, 3);
		// Position 3 is the third voice, counting the header as 0.
		ChatMsgEntity sent = (ChatMsgEntity) list(voice).getItemAtPosition(3);
		assertEquals("2\"", sent.getTime()); // held 2.4 s
		// Reads the upload back from its stored path to compare the bytes with those written.
		InputStream in = new URL(sent.getPath()).openStream();
		ByteArrayOutputStream got = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			got.write(b);
		}
		in.close();
		assertEquals(new String(sound, "UTF-8"), got.toString("UTF-8"));
	}

	@Test
	public void tappingVoicePlaysItAndLeavingStops() throws Exception {
		final MediaPlayer[] player = new MediaPlayer[1];
		// The listener catches the MediaPlayer the screen creates, which the test has no other
		// handle on.
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
				player[0] = mp;
			}
		});
		// Built directly rather than through screen(), because this test runs the lifecycle down
		// to destroy itself.
		ActivityController<VoiceComm> screen = Robolectric.buildActivity(VoiceComm.class, tapeIntent()).setup();
		waitRows(screen.get(), 3);
		MListView list = list(screen.get());
		String path = ((ChatMsgEntity) list.getItemAtPosition(3)).getPath();
		// The MediaPlayer shadow plays only a data source it has media info for. Here the voice is
		// 6000 ms long with no preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(6000, 0));
		list.performItemClick(null, 3, 3); // the header counts as position 0
		ShadowMediaPlayer shadow = Shadow.extract(player[0]);
		assertEquals(ShadowMediaPlayer.State.STARTED, shadow.getState());
		assertEquals(DataSource.toDataSource(path), shadow.getDataSource());
		screen.get().findViewById(R.id.button_back).performClick();
		screen.pause().stop().destroy();
		// END is the state after release(), so leaving the screen must have released the player.
		assertEquals(ShadowMediaPlayer.State.END, shadow.getState());
	}

	static void delete(VoiceComm voice, int position) {
		MListView list = list(voice);
		// Calls the long-click listener directly and then confirms with the newest dialog's
		// positive button. The position counts the header as 0.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void longClickDeletesVoiceAndRefusedDeleteShowsToast() throws Exception {
		Intent tape = tapeIntent();
		VoiceComm first = screen(tape);
		VoiceComm second = screen(tape); // the same voices on a second screen
		waitRows(first, 3);
		waitRows(second, 3);
		delete(second, 1); // voice 1, below the header
		waitRows(second, 2);
		assertEquals(Arrays.asList("2:3\"", "3:6\""), rows(second));
		delete(first, 1); // gone from the server now
		// The first screen still lists voice 1, so its delete asks for a voice the server no
		// longer has and gets the failure toast. Its list keeps three rows.
		waitToast(first.getString(R.string.deleteFailed));
		assertEquals(3, rows(first).size());
	}

	@Test
	public void tapeModeSendsRecAndWaitsForTheAnswer() throws Exception {
		VoiceComm voice = screen(tapeIntent());
		assertEquals(voice.getString(R.string.tape), ((TextView) voice.findViewById(R.id.textView_Title)).getText().toString());
		// In tape mode the record button is hidden, and the command button sends the tape command
		// instead.
		assertEquals(View.GONE, voice.findViewById(R.id.btn_record).getVisibility());
		View command = voice.findViewById(R.id.btn_command);
		command.performClick();
		waitFor("the wait dialog", new Callable<Boolean>() {
			public Boolean call() {
				// The progress dialog must show while the answer is awaited.
				return dialog() instanceof ProgressDialog && dialog().isShowing();
			}
		});
		waitToast(voice.getString(R.string.commandsendsuccess));
		check("wait dialog closed", !dialog().isShowing());
		// REC with its trailing space is the exact command text the server received.
		assertEquals("REC ", StubServer.lastCommand());

		StubServer.setSilent(1001, true); // online, but it never answers
		// Only calls made after this click count toward the three GetResponse queries.
		final int before = StubServer.calls().size();
		command.performClick();
		waitFor("three unanswered queries", new Callable<Boolean>() {
			public Boolean call() {
				List<String> c = StubServer.calls();
				return Collections.frequency(c.subList(before, c.size()), "GetResponse") >= 3;
			}
		});
		// The unanswered queries end in the timeout toast, and the wait dialog must close.
		waitToast(voice.getString(R.string.commandsendtimeout));
		check("wait dialog closed", !dialog().isShowing());
	}
}
