// Stand-in for the Baidu map SDK's MapViewLayoutParams: places a child view of MapView at a map position.
package com.baidu.mapapi.map;

import android.view.ViewGroup;

import com.baidu.mapapi.model.LatLng;

public final class MapViewLayoutParams extends ViewGroup.LayoutParams {

	public enum ELayoutMode {
		absoluteMode, mapMode
	}

	public final LatLng position;
	// horizontal: 1 left edge, 2 right edge, 4 centre at the point; vertical: 8 top, 16 bottom, 32 centre
	public final int alignX;
	public final int alignY;
	public final int yOffset;
	/**
	 * The stub MapView ignores the mode and places every child by position. In Baidu's SDK,
	 * absoluteMode places by a screen point instead.
	 */
	public final ELayoutMode layoutMode;

	MapViewLayoutParams(LatLng position, int alignX, int alignY, int yOffset, ELayoutMode layoutMode) {
		super(WRAP_CONTENT, WRAP_CONTENT);
		this.position = position;
		this.alignX = alignX;
		this.alignY = alignY;
		this.yOffset = yOffset;
		this.layoutMode = layoutMode;
	}

	public static final class Builder {

		private LatLng position;
		private int alignX = 4;
		private int alignY = 16;
		private int yOffset;
		private ELayoutMode layoutMode = ELayoutMode.absoluteMode;

		public Builder position(LatLng position) {
			this.position = position;
			return this;
		}

		public Builder align(int alignX, int alignY) {
			this.alignX = alignX;
			this.alignY = alignY;
			return this;
		}

		public Builder yOffset(int yOffset) {
			this.yOffset = yOffset;
			return this;
		}

		public Builder layoutMode(ELayoutMode layoutMode) {
			this.layoutMode = layoutMode;
			return this;
		}

		public MapViewLayoutParams build() {
			return new MapViewLayoutParams(position, alignX, alignY, yOffset, layoutMode);
		}
	}
}
