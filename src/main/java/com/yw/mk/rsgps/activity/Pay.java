/*
 * Lets the user pick a recharge plan for a device's SIM and pay for it through WeChat or Alipay.
 * onCreate reads the device and SIM identifiers from the launching intent, then asks the pay web
 * service for the plan list, which onWebServiceReceive appends to mealItems before the grid
 * redraws. Tapping a grid cell sets selectPosition, and WxPay or AliPay read that plan when
 * confirm is pressed. Each payment request returns signed order data that is handed to the
 * matching SDK. The outcome arrives as a broadcast or a handler message and either finishes the
 * activity with RESULT_OK or re-enables the confirm button.
 */
package com.yw.mk.rsgps.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.fw.gps.util.WebService.WebServiceListener;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.yw.mk.rsgps.R;
import com.yw.mk.rsgps.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Pay extends BaseActivity implements WebServiceListener, OnClickListener{


	GridView gv;
	Context mContext;
	
	MyAdapter myAdapter;
	
	/**
	 * 1 wx,2 ali
	 */
	private int payType=1;
	/**
	 * Set to the tapped plan's money by the grid click handler; the request builders read the
	 * price from mealItems at selectPosition instead.
	 */
	private double money=30d;
	
	List<MealItem> mealItems=new ArrayList<Pay.MealItem>();
	/**
	 * Index into mealItems of the chosen plan, starting at the first one; WxPay, AliPay and the
	 * adapter's check state all read it, so it must be below mealItems.size() when confirm is
	 * pressed.
	 */
	int selectPosition=0;
	String SerialNumber,SimNum;
	private int DeviceID;
	
	CheckBox cb_weixin,cb_alipay;
	
	Button btn_confirm;
	/**
	 * Request ids are passed to each WebService and come back as the id argument of
	 * onWebServiceReceive, which uses them to route the response.
	 */
	final int _WxPay=1;
	final int _AliPay=2;
	final int _GetDeviceDetail=3;
	final int _GetMealDetail=4;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pay);
		mContext=this;
		SerialNumber=getIntent().getStringExtra("SerialNumber");
		SimNum=getIntent().getStringExtra("SimNum");
		DeviceID=getIntent().getIntExtra("DeviceID", -1);
		// -1 means the intent carried no DeviceID extra, as when QueryWLK opens this screen, so
		// the device selected in AppData is used instead.
		if (DeviceID==-1) {
			DeviceID=AppData.GetInstance(this).getSelectedDevice();
		}
		
		// Created here, before any click, because WxPay checks installation and
		// onWebServiceReceive sends the request through this same instance.
		wxApi = WXAPIFactory.createWXAPI(this, AppData.WXAppId);
		
		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_confrim).setOnClickListener(this);
		btn_confirm=(Button)findViewById(R.id.btn_confrim);
		gv=(GridView)findViewById(R.id.gv);
		
		
		
		myAdapter=new MyAdapter(mealItems);
		gv.setAdapter(myAdapter);
		
		cb_weixin=(CheckBox)findViewById(R.id.cb_weixin);
		cb_alipay=(CheckBox)findViewById(R.id.cb_alipay);
		
		cb_weixin.setOnClickListener(this);
		cb_alipay.setOnClickListener(this);
		// Registered here and removed in onDestroy through unReceiver, so results broadcast with
		// this action are only handled while the screen exists.
		IntentFilter filterService = new IntentFilter();
		filterService.addAction("com.yw.mk.rsgps.pay");
		registerReceiver(payReceiver, filterService);
		
		
		// The plan list is requested once; until it arrives, confirm does nothing because of the
		// size check in onClick.
		GetMealDetail();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			finish();
			break;
		case R.id.cb_weixin:
			// A CheckBox toggles before its click listener runs, so isChecked already shows the
			// new state; unchecking the active box is undone, which makes the pair behave like
			// radio buttons.
			if (cb_weixin.isChecked()) {
				cb_alipay.setChecked(false);
			}else {
				cb_weixin.setChecked(true);
			}
			payType=1;
			break;
		case R.id.cb_alipay:
			if (cb_alipay.isChecked()) {
				cb_weixin.setChecked(false);
			}else {
				cb_alipay.setChecked(true);
			}
			payType=2;
			break;
		case R.id.btn_confrim:
			// With no plans loaded, selectPosition 0 would be out of range for the request
			// builders, so confirm is ignored.
			if (mealItems.size()>0) {
				if (payType==1) {
					WxPay();
				}else {
					AliPay();
				}
			}
			
			break;


		default:
			break;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		unReceiver();
	}
	
	private void unReceiver(){
		// Any exception from unregistering is swallowed so onDestroy always completes.
		try {
			unregisterReceiver(payReceiver);
		} catch (Exception e) {
		}
	}
	
	private BroadcastReceiver payReceiver=new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Result 1 means success and closes with RESULT_OK; a missing extra defaults to 0 and,
			// like any other value, re-enables confirm so the user can retry.
			if (intent.getAction().equals("com.yw.mk.rsgps.pay")) {
				int result=intent.getIntExtra("Result", 0);
				if (result==1) {
					btn_confirm.setEnabled(false);
					Pay.this.setResult(RESULT_OK);
					finish();
				}else {
					btn_confirm.setEnabled(true);
				}
			}
			
		}
	};
	
	private class MyAdapter extends BaseAdapter{
		private List<MealItem> mealItems;
		
		class ViewHolder{
			public CheckBox cb;
		}
		
		public MyAdapter(List<MealItem> mealItems) {
			this.mealItems=mealItems;
		}

		@Override
		public int getCount() {
			return mealItems.size();
		}

		@Override
		public MealItem getItem(int position) {
			return mealItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// A new row is inflated on every call, so each row gets a fresh listener that captures
			// its own position.
			convertView=LayoutInflater.from(mContext).inflate(R.layout.pay_item, parent,false);
			final ViewHolder vh=new ViewHolder();
			vh.cb=(CheckBox)convertView.findViewById(R.id.cb);
			vh.cb.setText(getItem(position).mealname+"\n"+getItem(position).money+getString(R.string.yuan));
			// Only the row at selectPosition is checked; a tap updates selectPosition and
			// notifyDataSetChanged redraws every row, which unchecks the previous one.
			vh.cb.setChecked(position==selectPosition);
			vh.cb.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selectPosition=position;
					money=mealItems.get(position).money;
					myAdapter.notifyDataSetChanged();
				}
			});
			return convertView;
		}
	}
	
	class MealItem{
		/**
		 * money is a whole number because the plan list is parsed with getInt.
		 */
		public int id,money;
		public String mealcode,mealname;
	}
	
	IWXAPI wxApi;
	private void WxPay(){
		// When the WeChat app is not installed, no request is sent and nothing is shown.
		if (wxApi.isWXAppInstalled()) {
			WebService ws = new WebService(this, "http://203.0.113.10:8093/pay.asmx", _WxPay, true, "WxPay");  
	        HashMap<String, Object> property = new HashMap<String, Object>();  
	        property.put("LoginName", AppData.GetInstance(this).getUserName());
			property.put("Password",AppData.GetInstance(this).getUserPass());
			property.put("LoginType",AppData.GetInstance(this).getLoginType());
			property.put("DeviceId",DeviceID);
			property.put("ObjType","2");
			property.put("SimNum",SimNum);
			// The int price is multiplied by 100 before being sent, so a plan with money 30 sends
			// "3000", while AliPay sends the same plan as "30".
			property.put("TotalFee",String.valueOf(mealItems.get(selectPosition).money*100));
			property.put("MealCode",mealItems.get(selectPosition).mealcode);
			property.put("key","YOUR_API_KEY");
	        ws.setNeedKey(false);
	        ws.addWebServiceListener(this);
	        ws.SyncGet(property);
		}
	}
	
	private void AliPay(){
		WebService ws = new WebService(this, "http://203.0.113.10:8093/pay.asmx", _AliPay, true, "AliPay");  
        HashMap<String, Object> property = new HashMap<String, Object>();  
        property.put("LoginName", AppData.GetInstance(this).getUserName());
		property.put("Password",AppData.GetInstance(this).getUserPass());
		property.put("LoginType",AppData.GetInstance(this).getLoginType());
		property.put("DeviceId",DeviceID);
		property.put("ObjType","2");
		property.put("SimNum",SimNum);
		property.put("WIDsubject",mealItems.get(selectPosition).mealname);
		property.put("WIDtotal_fee",String.valueOf(mealItems.get(selectPosition).money));
		property.put("key","YOUR_API_KEY");
        ws.setNeedKey(false);
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
	}
	
	void GetMealDetail(){
		WebService ws = new WebService(this, "http://203.0.113.10:8093/pay.asmx", _GetMealDetail, true, "GetMealDetail");  
        HashMap<String, Object> property = new HashMap<String, Object>();
		property.put("LoginName", AppData.GetInstance(this).getUserName());
		property.put("Password",AppData.GetInstance(this).getUserPass());
        property.put("key","YOUR_API_KEY");
        ws.setNeedKey(false);
        ws.addWebServiceListener(this);
        ws.SyncGet(property);
	}
	
	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObject=new JSONObject(result);
			if (id==_WxPay) {
				int state=jsonObject.getInt("Code");
		    	if(state==0)
		    	{
		    		PayReq req = new PayReq();
		    		req.appId =AppData.WXAppId;
		    		req.partnerId = jsonObject.getString("partnerid");
		    		req.prepayId = jsonObject.getString("prepay_id");
		    		req.nonceStr = jsonObject.getString("nonce_str");
		    		req.timeStamp = jsonObject.getString("timestamp");
		    		req.packageValue = jsonObject.getString("package");
		    		req.sign = jsonObject.getString("sign");
		    		
		    		// Confirm is disabled only once registration succeeds and the request goes
		    		// out; payReceiver re-enables it when the returned Result is not 1.
		    		if (wxApi.registerApp(AppData.WXAppId)) {
		    			btn_confirm.setEnabled(false);
		    			wxApi.sendReq(req);
					}
		    		
		    	}
		    	else
		    	{
		    		Toast.makeText(this, jsonObject.getString("Message"), 3000).show();
		    	}
			}else if (id==_AliPay) {
				int state=jsonObject.getInt("Code");
		    	if(state==0)
		    	{
		    		final String orderInfo=jsonObject.getString("result");
		    		
		    		// Disabled before the background payment starts; mHandler enables it again
		    		// when the payment fails.
		    		btn_confirm.setEnabled(false);
		    		Runnable payRunnable=new Runnable() {
						
						@Override
						public void run() {
							// PayTask.pay blocks until the user finishes in the Alipay flow, so it
							// runs on its own thread and reports through mHandler on the UI
							// thread.
							PayTask alipay=new PayTask(Pay.this);
							String result=alipay.pay(orderInfo, true);
							Log.i("Pay", result);
							// Extract the value between "resultStatus={" and "};memo="
							String tradeStatus="resultStatus={";
							// For a result such as "resultStatus={9000};memo=...", the start is 0
							// + 14 = 14 and the end is 18, so substring gives "9000".
							int imemoStart=result.indexOf("resultStatus=");
							imemoStart+=tradeStatus.length();
							int imemoEnd=result.indexOf("};memo=");
							tradeStatus=result.substring(imemoStart, imemoEnd);
							// The status texts 9000 and 8000 post message 1; every other value
							// posts 0.
							if (tradeStatus.equals("9000")||tradeStatus.equals("8000")) {
								mHandler.sendEmptyMessage(1);
							}else {
								mHandler.sendEmptyMessage(0);
							}
						}
					};
					Thread payThread=new Thread(payRunnable);
					payThread.start();
		    	}
		    	else
		    	{
		    		Toast.makeText(this, jsonObject.getString("Message"), 3000).show();
		    	}
			}else if (id==_GetMealDetail) {
				// Success here is status 1 rather than Code 0, and entries are appended without
				// clearing, which relies on GetMealDetail running only once.
				int status=jsonObject.getInt("status");
				if (status==1) {
					JSONArray data=jsonObject.getJSONArray("data");
					for (int i = 0; i < data.length(); i++) {
						JSONObject item=data.getJSONObject(i);
						MealItem mi=new MealItem();
						mi.id=item.getInt("id");
						mi.money=item.getInt("money");
						mi.mealcode=item.getString("mealcode");
						mi.mealname=item.getString("mealname");
						mealItems.add(mi);
					}
					myAdapter.notifyDataSetChanged();
				}else {
					Toast.makeText(this, jsonObject.getString("msg"), 3000).show();
					// Without a plan list there is nothing to pay for, so the screen closes after
					// showing the server message.
					finish();
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there and may
	 * touch views and finish the activity.
	 */
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what==1) {
				btn_confirm.setEnabled(false);
				setResult(RESULT_OK);
				finish();
			}else {
				btn_confirm.setEnabled(true);
			}
			// WXPayEntryActivity is started for both outcomes, with Result set to msg.what, 1 or
			// 0.
			Intent _intent=new Intent();
			_intent.setClass(Pay.this, WXPayEntryActivity.class);
			_intent.putExtra("Result", msg.what);
			startActivity(_intent);
		};
	};
	
}
