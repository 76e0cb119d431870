/*
 * Fades an image in over 500 ms the first time the loader finishes it for a given URI; a static,
 * synchronized list of URIs shared by every listener instance remembers which have been shown.
 */
package com.fw.gps.util;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Fades a loaded image in the first time its URI is shown; later showings appear at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	private static List<String> shownUris = new ArrayList<String>();

	/**
	 * Remembers uri and tells whether it was new.
	 */
	private static synchronized boolean firstTime(String uri) {
		if (shownUris.contains(uri)) {
			return false;
		}
		shownUris.add(uri);
		return true;
	}

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		// A failed load with a null bitmap does not mark the URI as shown, so its first real
		// success still fades in.
		if (loadedImage != null && firstTime(imageUri)) {
			FadeInBitmapDisplayer.animate(view, 500);
		}
	}
}
