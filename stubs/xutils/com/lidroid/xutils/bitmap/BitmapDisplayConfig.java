// Stand-in for the xUtils 2 library's BitmapDisplayConfig, written for this project.
package com.lidroid.xutils.bitmap;

import android.graphics.Bitmap;

import com.lidroid.xutils.bitmap.core.BitmapSize;

/** How BitmapUtils decodes an image: pixel format and largest size (null means no limit). */
public class BitmapDisplayConfig {

	/**
	 * Null by default, so decoding uses ARGB_8888, unlike xUtils, which defaults to RGB_565.
	 */
	private Bitmap.Config bitmapConfig;
	private BitmapSize bitmapMaxSize;

	public BitmapDisplayConfig() {
	}

	public Bitmap.Config getBitmapConfig() {
		return bitmapConfig;
	}

	public void setBitmapConfig(Bitmap.Config bitmapConfig) {
		this.bitmapConfig = bitmapConfig;
	}

	public BitmapSize getBitmapMaxSize() {
		return bitmapMaxSize;
	}

	public void setBitmapMaxSize(BitmapSize bitmapMaxSize) {
		this.bitmapMaxSize = bitmapMaxSize;
	}
}
