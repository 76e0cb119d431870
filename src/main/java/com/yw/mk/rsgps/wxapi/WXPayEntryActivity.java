/*
 * Activity that receives a payment result from the WeChat SDK, shows success or failure, and
 * rebroadcasts the outcome inside the app. onCreate and onNewIntent hand the intent to
 * IWXAPI.handleIntent, which calls back onResp. onResp maps the pay error code to message 1 or 0
 * on refreshHandler, which updates the status views and sends the com.yw.mk.rsgps.pay broadcast
 * with that value as Result.
 */
package com.yw.mk.rsgps.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.fw.gps.util.AppData;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.mk.rsgps.R;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private static final String TAG = "MicroMsg.SDKSample.WXPayEntryActivity";
	
    private IWXAPI api;
    private boolean success;
    private TextView textView_status;
    private ImageView imageView_status;
	
	/**
	 * Runs on the main thread, so the views can be updated here; what 1 means success, anything
	 * else failure.
	 */
	private Handler refreshHandler = new Handler() {
		public void handleMessage(Message msg) {
			try {
				super.handleMessage(msg);
								
				if( msg.what == 1 ){
					Log.i(TAG,"recharge_success");
					textView_status.setText(R.string.recharge_suc);
					imageView_status.setBackgroundResource(R.drawable.recharge_success);
					success = true;
				}else{
					Log.i(TAG,"recharge_fail");
					textView_status.setText(R.string.recharge_fail);
					imageView_status.setBackgroundResource(R.drawable.recharge_fail);
				}
				Intent _intent = new Intent();
				_intent.setAction("com.yw.mk.rsgps.pay");
				// setPackage limits the broadcast to receivers in this app.
				_intent.setPackage(getPackageName());
				_intent.putExtra("Result", msg.what);
				sendBroadcast(_intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.payresult);
		
		textView_status = (TextView) findViewById(R.id.textView_status);
		imageView_status = (ImageView) findViewById(R.id.imageView_status);

		findViewById(R.id.btn_left).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WXPayEntryActivity.this.finish();
			}
		});
    	
    	
        // handleIntent may call onResp, so the views are looked up first for the handler it
        // triggers.
        api = WXAPIFactory.createWXAPI(this, AppData.WXAppId);
        api.handleIntent(getIntent(), this);
        
    	// A Result extra of 0 shows failure at once; a message queued by onResp is handled after
    	// onCreate returns and sets the final text.
    	if( getIntent().getIntExtra("Result", 1) == 0 ){
    		textView_status.setText(R.string.recharge_fail);
			imageView_status.setBackgroundResource(R.drawable.recharge_fail);
    	}
    }

	@Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the newest intent when the activity is reused.
        setIntent(intent);
        api.handleIntent(intent, this);
    }
    
	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		Log.i(TAG, "onPayFinish, errCode = " + resp.errCode);

		// 5: response to a WeChat pay command
		if (resp.getType() == 5) {
			if( resp.errCode == 0 ){
	            refreshHandler.sendEmptyMessage(1);
        	}else{
        		refreshHandler.sendEmptyMessage(0);
        	}
		}
	}
	
}
