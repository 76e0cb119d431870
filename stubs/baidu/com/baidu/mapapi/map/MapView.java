// Stand-in for the Baidu map SDK's MapView: a ViewGroup holding a BaiduMap; lays out its child views at map positions, draws no tiles.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class MapView extends ViewGroup {

	private final BaiduMap map = new BaiduMap(this);

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BaiduMap getMap() {
		return map;
	}

	public void showScaleControl(boolean show) {
		// no controls are drawn
	}

	public void showZoomControls(boolean show) {
		// no controls are drawn
	}

	/**
	 * These lifecycle calls do nothing here, whereas Baidu's MapView resumes, pauses and frees its
	 * map rendering in them.
	 */
	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			int x = 0;
			int y = 0;
			if (child.getLayoutParams() instanceof MapViewLayoutParams) {
				MapViewLayoutParams p = (MapViewLayoutParams) child.getLayoutParams();
				if (p.position != null) {
					Point pt = map.toScreen(p.position);
					x = pt.x;
					y = pt.y;
				}
				if (p.alignX == 2)
					x -= w;
				else if (p.alignX == 4)
					x -= w / 2;
				if (p.alignY == 16)
					y -= h;
				else if (p.alignY == 32)
					y -= h / 2;
				y += p.yOffset;
			}
			child.layout(x, y, x + w, y + h);
		}
	}
}
