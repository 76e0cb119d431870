/*
 * Resolves a lowercased name to a drawable id in the app package; a null, empty or unmatched name
 * (getIdentifier returns 0) yields the default scjg_icon.
 */
package com.fw.gps.util;

import android.content.Context;

import com.yw.mk.rsgps.R;

/**
 * 获取指令图标
 * 
 */
public class CommandIcon {
	public int getIcon(Context context, String name) {
		int icon = R.drawable.scjg_icon;
		if (name != null && name.length() > 0) {
			int id = context.getResources().getIdentifier(name.toLowerCase(), "drawable", context.getPackageName());
			if (id != 0) {
				icon = id;
			}
		}
		return icon;
	}
}
