/*
 * Detects a pull-down gesture on a list. touchDown records where the finger started and whether
 * the first row is visible; on release, a downward move beyond pullDistance switches the header to
 * the refreshing text and calls the listener once. refreshing stays true until the owner calls
 * onRefreshFinished, so further pulls are ignored while a refresh is pending.
 */
package com.fw.gps.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.yw.mk.rsgps.R;

/**
 * A ListView with one header row: pulling the list down from its top shows "refreshing" in the
 * header and calls OnRefreshListener.toRefresh(); onRefreshFinished() restores the header.
 */
public class MListView extends ListView {

	public interface OnRefreshListener {
		void toRefresh();
	}

	private OnRefreshListener mOnRefreshListener;
	private TextView headerView;
	/**
	 * How far (in px) the finger must move down.
	 */
	private int pullDistance;
	private float downY;
	/**
	 * true while a touch that began with the top row shown is going on.
	 */
	private boolean pulling = false;
	private boolean refreshing = false;

	public MListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 50 dp in pixels: on a density-2 screen this is 50 * 2 = 100 px, and the header's padding
		// is a quarter of that above and below.
		pullDistance = (int) (50 * getResources().getDisplayMetrics().density);
		headerView = new TextView(context);
		headerView.setGravity(Gravity.CENTER);
		headerView.setPadding(0, pullDistance / 4, 0, pullDistance / 4);
		headerView.setText(R.string.voice_pull_to_refresh);
		// Added as not selectable and with no data, so taps on the header are not item clicks.
		addHeaderView(headerView, null, false);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		this.mOnRefreshListener = listener;
	}

	public void onRefreshFinished() {
		refreshing = false;
		headerView.setText(R.string.voice_pull_to_refresh);
	}

	/**
	 * A row may take the touch itself, so the start of the pull is also noted here.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			touchDown(ev);
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_UP:
			// getY is relative to the view, so a 120 px downward move passes a 100 px threshold; a
			// pull that began with the list scrolled down never triggers.
			if (pulling && !refreshing && ev.getY() - downY > pullDistance) {
				refreshing = true;
				headerView.setText(R.string.voice_refreshing);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.toRefresh();
				}
			}
			pulling = false;
			break;
		case MotionEvent.ACTION_CANCEL:
			pulling = false;
			break;
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void touchDown(MotionEvent ev) {
		pulling = getFirstVisiblePosition() == 0;
		downY = ev.getY();
	}
}
