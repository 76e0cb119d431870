/*
 * Registers each screen with the Application object when it is created and removes it when it is
 * destroyed, so finishAll sees the screens still alive; both steps are skipped while that object
 * has no instance.
 */
package com.yw.mk.rsgps.activity;

import android.app.Activity;
import android.os.Bundle;

import com.fw.gps.util.Application;

/**
 * Base of the screens: registers each open screen with Application, so logout can close them.
 */
public class BaseActivity extends Activity {

	public BaseActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (Application.getInstance() != null) {
			Application.getInstance().addActivity(this);
		}
	}

	@Override
	protected void onDestroy() {
		if (Application.getInstance() != null) {
			Application.getInstance().removeActivity(this);
		}
		super.onDestroy();
	}
}
