/*
 * Checks the three password fields locally and then sends ChangePassword. The ID is the user id
 * when the login type is 0 and the selected device otherwise, and TypeID is the login type. The
 * answer decides between storing the new password and closing, a wrong-old-password toast, or a
 * general error. The request goes out only after both local checks pass.
 */
package com.yw.mk.rsgps.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import com.fw.gps.util.AppData;
import com.fw.gps.util.WebService;
import com.yw.mk.rsgps.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Changes the password of the account (account login) or of the selected device (plate login).
 */
public class Password extends BaseActivity implements WebService.WebServiceListener {
	EditText editText_old, editText_new, editText_confirm;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.password);

		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
		editText_old = (EditText) findViewById(R.id.editText_old);
		editText_new = (EditText) findViewById(R.id.editText_new);
		editText_confirm = (EditText) findViewById(R.id.editText_confirm);
	}

	private void save() {
		String oldPass = editText_old.getText().toString();
		String newPass = editText_new.getText().toString();
		// Fields are not trimmed, so a value made only of spaces counts as filled.
		if (oldPass.length() == 0 || newPass.length() == 0 || editText_confirm.getText().length() == 0) {
			Toast.makeText(this, R.string.password_field_empty, 3000).show();
			return;
		}
		// e.g. new "abc" and confirm "abd" give the mismatch toast, and no request is sent.
		if (!newPass.equals(editText_confirm.getText().toString())) {
			Toast.makeText(this, R.string.password_not_match, 3000).show();
			return;
		}
		// Request id 1, with the loading text shown while the request runs.
		WebService ws = new WebService(this, 1, (String) getResources().getText(R.string.loading), "ChangePassword");
		HashMap<String, Object> property = new HashMap<String, Object>();
		if (AppData.GetInstance(this).getLoginType() == 0) {
			property.put("ID", AppData.GetInstance(this).getUserId());
		} else {
			property.put("ID", AppData.GetInstance(this).getSelectedDevice());
		}
		// TypeID tells the server whether ID is a user id or a device id, and it always matches
		// the choice made just above.
		property.put("TypeID", AppData.GetInstance(this).getLoginType());
		property.put("OldPass", oldPass);
		property.put("NewPass", newPass);
		ws.addWebServiceListener(this);
		ws.SyncGet(property);
	}

	@Override
	public void onWebServiceReceive(String method, int id, String result) {
		try {
			JSONObject jsonObj = new JSONObject(result);
			int state = jsonObj.getInt("state");
			if (state == 0) {
				// Both login types sign in with this password, so remember-password refills it.
				AppData.GetInstance(this).setUserPass(editText_new.getText().toString());
				Toast.makeText(this, R.string.saveSucess, 3000).show();
				// The screen closes only on success, so after a wrong old password or an error the
				// user can try again in place.
				finish();
			} else if (state == 1) {
				// State 1 means the old password was rejected; every other non-zero state shows
				// the general error.
				Toast.makeText(this, R.string.password_old_wrong, 3000).show();
			} else {
				Toast.makeText(this, R.string.getdataerror, 3000).show();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
