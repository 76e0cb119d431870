/*
 * Drives the SIM card query screen QueryWLK and its recharge screen Pay through the AppTest
 * helpers, with StubServer answering the queries and the pay calls. openQueryWLK signs in and
 * walks from tracking to More to the grid's first item. openPay then taps recharge and keeps the
 * started Intent in payIntent, which the last test hands back to QueryWLK as the result's request.
 * The WeChat and Alipay SDK classes take static settings per test, and resetStandIns returns them
 * to values under which every pay comes back unpaid, so a test that wants a paid answer must set
 * it before confirming.
 */
package com.yw.mk.rsgps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.fw.gps.server.StubServer;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.mk.rsgps.activity.Pay;
import com.yw.mk.rsgps.activity.QueryWLK;
import com.yw.mk.rsgps.wxapi.WXPayEntryActivity;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The SIM card query and its top-up by WeChat or Alipay. */
public class PayTest extends AppTest {
	/**
	 * Three card numbers the tests type or expect. 1001 is the card QueryWLK shows first after
	 * signing in as demo, 1002 has under 5 M left, and 1003 is answered by StubServer as not
	 * found.
	 */
	static final String SIM_1001 = "89860012345678901001", SIM_1002 = "89860012345678901002", SIM_1003 = "89860012345678901003";

	/**
	 * Runs after every test, because the SDK settings are static and would otherwise carry into
	 * the next test.
	 */
	@After
	public void resetStandIns() {
		WXAPIFactory.setInstalledForTest(false);
		WXAPIFactory.setNextPayErrCodeForTest(-2);
		PayTask.setNextResultStatusForTest("6001");
	}

	/** Signs in as demo, opens More from the tracking screen and its SIM item; waits for the first query. */
	QueryWLK openQueryWLK() throws Exception {
		Activity tracking = signInAndTrack(TAB_ACCOUNT, "demo", "123456", BAIDU);
		tracking.findViewById(R.id.btn_left).performClick();
		Activity more = follow(nextStarted());
		GridView gv = (GridView) more.findViewById(R.id.gv);
		// Position 0 of More's grid is the SIM item, and passing its first child as the view makes
		// this act as a tap on it.
		gv.performItemClick(gv.getChildAt(0), 0, 0);
		QueryWLK q = (QueryWLK) follow(nextStarted());
		// Waits on the ICCID because it fills only once the GetSIMInfo answer arrives, so callers
		// always get a loaded card.
		waitFor("the card's ICCID", () -> shown(q, R.id.tv_ICCID).length() > 0);
		return q;
	}

	/**
	 * Set by openPay and passed back to receiveResult, so QueryWLK sees the same Intent it started
	 * Pay with.
	 */
	Intent payIntent;

	/** Taps recharge on QueryWLK and waits for Pay's meals. */
	Pay openPay(QueryWLK q) throws Exception {
		q.findViewById(R.id.btn_recharge).performClick();
		payIntent = nextStarted();
		// Pay is started for the card QueryWLK shows, so this helper only fits while that card is
		// SIM_1001.
		assertEquals(SIM_1001, payIntent.getStringExtra("SimNum"));
		Pay pay = (Pay) follow(payIntent);
		// Three meal cells mean the meal list has loaded from the server.
		waitFor("the meals", () -> texts(pay.findViewById(R.id.gv)).size() == 3);
		return pay;
	}

	/**
	 * getChildAt counts only laid-out cells, so position must be one of the three meals shown.
	 */
	static CheckBox meal(Pay pay, int position) {
		return (CheckBox) ((GridView) pay.findViewById(R.id.gv)).getChildAt(position).findViewById(R.id.cb);
	}

	static String shown(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Taps confirm and waits for the screen the pay answer starts. */
	static Activity confirmAndFollow(Activity pay) throws Exception {
		pay.findViewById(R.id.btn_confrim).performClick();
		return follow(nextStarted());
	}

	@Test
	public void queryWLKShowsTheDevicesCardAndHandlesUnknownAndEmpty() throws Exception {
		QueryWLK q = openQueryWLK();
		assertEquals(SIM_1001, shown(q, R.id.et_sim));
		assertEquals("Normal", shown(q, R.id.tv_status));
		assertEquals("Balance:25.60", shown(q, R.id.tv_balance));
		assertEquals("Online", shown(q, R.id.tv_active_state));
		assertEquals("356.20M", shown(q, R.id.tv_residual_flow));
		assertEquals(View.GONE, q.findViewById(R.id.tv_no_more_flow).getVisibility());
		assertEquals("143.80M", shown(q, R.id.tv_used_flow));
		assertEquals("500M", shown(q, R.id.tv_total_flow));
		assertEquals("37 SMS", shown(q, R.id.tv_used_SMS));
		assertEquals(SIM_1001, shown(q, R.id.tv_ICCID));
		assertEquals("460001234561001", shown(q, R.id.tv_IMSI));

		// under 5 M left: the warning shows
		((EditText) q.findViewById(R.id.et_sim)).setText(SIM_1002);
		// The query sends the field's text; waiting on the ICCID makes sure the 1002 answer has
		// replaced the 1001 one.
		q.findViewById(R.id.btn_query).performClick();
		waitFor("card 1002", () -> shown(q, R.id.tv_ICCID).equals(SIM_1002));
		assertEquals("3.50M", shown(q, R.id.tv_residual_flow));
		// 3.50 M is under the 5 M limit, so the warning shows, while the 356.20 M of the first
		// card kept it gone.
		assertEquals(View.VISIBLE, q.findViewById(R.id.tv_no_more_flow).getVisibility());

		((EditText) q.findViewById(R.id.et_sim)).setText(SIM_1003);
		q.findViewById(R.id.btn_query).performClick();
		waitFor("the server's message", () -> ("SIM card " + SIM_1003 + " not found").equals(toast()));

		// Counted before the empty-field taps, so the check below shows that they send no
		// GetSIMInfo.
		int queries = Collections.frequency(StubServer.calls(), "GetSIMInfo");
		((EditText) q.findViewById(R.id.et_sim)).setText("");
		q.findViewById(R.id.btn_query).performClick();
		assertEquals("SIM card ICCID", toast());
		// Cleared so the next assertion sees the toast from the recharge tap and not the one left
		// by the query tap.
		ShadowToast.reset();
		q.findViewById(R.id.btn_recharge).performClick();
		assertEquals("SIM card ICCID", toast());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		assertEquals(queries, Collections.frequency(StubServer.calls(), "GetSIMInfo")); // the tracking screen behind still polls
	}

	@Test
	public void weChatPayUnpaidShowsFailureAndEnablesConfirmAgain() throws Exception {
		Pay pay = openPay(openQueryWLK());
		assertEquals("1 G a month\n50 yuan", texts(pay.findViewById(R.id.gv)).get(1));
		meal(pay, 1).performClick();
		// The meal cells act as a single choice, so checking the second unchecks the first.
		waitFor("meal 2 chosen", () -> meal(pay, 1).isChecked() && !meal(pay, 0).isChecked());

		// WeChat missing: nothing is sent
		pay.findViewById(R.id.btn_confrim).performClick();
		// Gives any background send time to run, so the absence of WxPay below means something.
		runFor(300);
		assertFalse(StubServer.calls().contains("WxPay"));
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		WXAPIFactory.setInstalledForTest(true);
		pay.findViewById(R.id.btn_confrim).performClick();
		Intent toWeChat = nextStarted();
		// Confirm stays disabled while a WeChat pay is out, so a second tap cannot start another
		// one.
		assertFalse(pay.findViewById(R.id.btn_confrim).isEnabled());
		Activity result = follow(toWeChat);
		assertTrue(result instanceof WXPayEntryActivity);
		// With the reset error code of -2 the answer screen reports failure, and Pay enables
		// confirm again instead of closing.
		assertEquals("Recharge failed", shown(result, R.id.textView_status));
		waitFor("confirm enabled again", () -> pay.findViewById(R.id.btn_confrim).isEnabled());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void alipayUnpaidShowsFailureAndPayStaysOpen() throws Exception {
		Pay pay = openPay(openQueryWLK());
		pay.findViewById(R.id.cb_alipay).performClick();
		// The pay methods exclude each other: picking Alipay unchecks WeChat.
		assertFalse(((CheckBox) pay.findViewById(R.id.cb_weixin)).isChecked());
		Activity result = confirmAndFollow(pay);
		assertTrue(StubServer.calls().contains("AliPay"));
		assertEquals("Recharge failed", shown(result, R.id.textView_status));
		// Unlike the WeChat path, confirm is already enabled here with no waiting.
		assertTrue(pay.findViewById(R.id.btn_confrim).isEnabled());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void paidOnlyByTheTestsCallThenPayClosesAndQueryWLKQueriesAgain() throws Exception {
		QueryWLK q = openQueryWLK();
		Pay pay = openPay(q);
		WXAPIFactory.setInstalledForTest(true);
		// Error code 0 makes the WeChat answer report success.
		WXAPIFactory.setNextPayErrCodeForTest(0);
		Activity result = confirmAndFollow(pay);
		assertEquals("Recharge succeeded", shown(result, R.id.textView_status));
		waitFor("Pay closed", () -> pay.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());

		int before = Collections.frequency(StubServer.calls(), "GetSIMInfo");
		// The test delivers Pay's result itself, with payIntent as the request, and QueryWLK must
		// answer it with exactly one fresh GetSIMInfo.
		shadowOf(q).receiveResult(payIntent, shadowOf(pay).getResultCode(), null);
		waitFor("the card queried again", () -> Collections.frequency(StubServer.calls(), "GetSIMInfo") == before + 1);

		Pay ali = openPay(q);
		ali.findViewById(R.id.cb_alipay).performClick();
		// Status 9000 makes the Alipay answer count as paid, and Pay is finishing right after the
		// confirm with no waiting.
		PayTask.setNextResultStatusForTest("9000");
		confirmAndFollow(ali);
		assertTrue(ali.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ali).getResultCode());
	}
}
