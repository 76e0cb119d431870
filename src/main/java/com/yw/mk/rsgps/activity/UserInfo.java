/*
 * Shows the account details of the user id held in AppData. onCreate sets up a layout with no
 * title bar, makes the back button close the screen, and sends one GetUserInfo request with that
 * user id and the stored time zone. The reply comes back through onWebServiceReceive, which parses
 * the JSON and copies six string fields into the layout's text views.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo extends BaseActivity implements WebService.WebServiceListener{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, because Android rejects window
		// features requested after content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.userinfo);
		
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		// The callback id 1 is never checked in onWebServiceReceive, so every reply delivered to
		// this listener is read as user info.
		WebService webService = new WebService(UserInfo.this,1,(String)getResources().getText(R.string.loading),"GetUserInfo");
		HashMap<String, Object> nameParams = new HashMap<String, Object>();
		nameParams.put("UserID",AppData.GetInstance(this).getUserId());
		nameParams.put("TimeZones", AppData.GetInstance(this).getTimeZone());
		webService.addWebServiceListener(this);
		webService.SyncGet(nameParams);
		
	}
	
	@Override
	public void onWebServiceReceive(String callbackMethod, int callbackId,String result) {
		try {
			
			
			// Text that is not JSON, or a reply without an integer "state", throws here and ends
			// in the same error toast as a non-zero state.
			JSONObject jsonObject = new JSONObject(result);
			int state = jsonObject.getInt("state");
			// Only state 0 fills the fields; any other state shows a toast and leaves the layout's
			// defaults. A missing key throws at that field, so the fields above it stay set, and
			// the same toast shows.
			if(state==0){
				((TextView)findViewById(R.id.textView_customername)).setText(jsonObject.getString("name"));
				((TextView)findViewById(R.id.textView_username)).setText(jsonObject.getString("loginName"));
				((TextView)findViewById(R.id.textView_contact)).setText(jsonObject.getString("contact"));
				((TextView)findViewById(R.id.textView_contactphone)).setText(jsonObject.getString("phone"));
				((TextView)findViewById(R.id.textView_email)).setText(jsonObject.getString("email"));
				((TextView)findViewById(R.id.textView_address)).setText(jsonObject.getString("address"));
				
				
			}else{
				Toast.makeText(UserInfo.this,R.string.getdataerror, Toast.LENGTH_LONG).show();
			}
		}catch (JSONException e) {
			e.printStackTrace();
			Toast.makeText(UserInfo.this,R.string.getdataerror, Toast.LENGTH_LONG).show();
		}
	}
}
