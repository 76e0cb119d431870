// Stand-in for the WeChat SDK's WXAPIFactory: a billing service, so it answers unpaid (errCode -2) and reports WeChat missing unless a test says otherwise.
package com.tencent.mm.sdk.openapi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.modelpay.PayResp;

public class WXAPIFactory {
	private static final String EXTRA_TYPE = "wxstub_resp_type";
	private static final String EXTRA_ERRCODE = "wxstub_resp_errcode";
	/**
	 * errCode of a pay that was not completed (the user cancelled).
	 */
	private static final int UNPAID = -2;

	private static boolean installed = false;
	private static int nextPayErrCode = UNPAID;

	/**
	 * For tests: whether the phone has WeChat.
	 */
	public static void setInstalledForTest(boolean value) {
		installed = value;
	}

	/**
	 * For tests: the errCode of the next pay answer (0 paid); later ones answer unpaid again.
	 */
	public static void setNextPayErrCodeForTest(int errCode) {
		nextPayErrCode = errCode;
	}

	public static IWXAPI createWXAPI(Context context, String appId) {
		return new Api(context);
	}

	private static class Api implements IWXAPI {
		private Context context;

		Api(Context context) {
			this.context = context;
		}

		@Override
		public boolean isWXAppInstalled() {
			return installed;
		}

		@Override
		public boolean registerApp(String appId) {
			return installed;
		}

		/**
		 * A pay request comes back to the app's <package>.wxapi.WXPayEntryActivity with the answer.
		 */
		@Override
		public boolean sendReq(BaseReq req) {
			if (!installed || !(req instanceof PayReq)) {
				return false;
			}
			String pkg = context.getPackageName();
			Intent intent = new Intent();
			intent.setComponent(new ComponentName(pkg, pkg + ".wxapi.WXPayEntryActivity"));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(EXTRA_TYPE, req.getType());
			intent.putExtra(EXTRA_ERRCODE, nextPayErrCode);
			nextPayErrCode = UNPAID;
			context.startActivity(intent);
			return true;
		}

		/**
		 * Hands a pay answer carried by intent to handler; false when the intent carries none.
		 */
		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			if (intent == null || intent.getIntExtra(EXTRA_TYPE, 0) != 5) {
				return false;
			}
			PayResp resp = new PayResp();
			resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, UNPAID);
			handler.onResp(resp);
			return true;
		}
	}
}
