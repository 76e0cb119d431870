// Stand-in for Alipay's PayTask: a billing service, so it answers unpaid (resultStatus 6001) unless a test sets the next status.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
	private static final String UNPAID = "6001";
	private static String nextStatus = UNPAID;

	/**
	 * For tests: the resultStatus of the next pay (e.g. "9000" paid); later ones answer unpaid again.
	 */
	public static synchronized void setNextResultStatusForTest(String status) {
		nextStatus = status;
	}

	private static synchronized String takeStatus() {
		String status = nextStatus;
		nextStatus = UNPAID;
		return status;
	}

	public PayTask(Activity activity) {
	}

	/**
	 * Answers in Alipay's form: resultStatus={..};memo={..};result={..}.
	 */
	public String pay(String orderInfo, boolean showLoading) {
		// Answers at once with no payment screen, whereas Alipay's PayTask runs its pay flow and
		// blocks until it ends.
		String status = takeStatus();
		String memo = status.equals("9000") ? "paid" : "payment not completed";
		String result = status.equals("9000") ? orderInfo : "";
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}
}
