/*
 * Only the title differs from Web: it is read from the starting Intent and is null if the extra is
 * absent.
 */
package com.yw.mk.rsgps.activity;

/** The Web screen for Navigation's place search: the "search" extra is the title. */
public class NavigationView extends Web {
	@Override
	protected String getTitleText() {
		return getIntent().getStringExtra("search");
	}
}
