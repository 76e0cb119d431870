/*
 * Reuses the Web screen unchanged except for the title text, which comes from a string resource.
 */
package com.yw.mk.rsgps.activity;

import com.yw.mk.rsgps.R;

/** The Web screen for a command that is a web address (CommandNew passes only "url"). */
public class CommandWeb extends Web {
	@Override
	protected String getTitleText() {
		return getString(R.string.command_web_title);
	}
}
