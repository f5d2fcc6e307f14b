// Stand-in for the xUtils 2 library's BitmapUtils, written for this project.
package com.lidroid.xutils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.lidroid.xutils.bitmap.BitmapDisplayConfig;
import com.lidroid.xutils.bitmap.core.BitmapSize;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an image from the assets ("assets/NAME") and shows it on a view,
 * synchronously on the calling thread. An ImageView gets the bitmap as its image, any other
 * view as its background. On failure the view is left as it is.
 */
public class BitmapUtils {

	private static final String TAG = "BitmapUtils";
	private static final String ASSETS_PREFIX = "assets/";

	private final Context context;

	public BitmapUtils(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public void display(View view, String uri, BitmapDisplayConfig config) {
		try {
			// Decoded here on the calling thread with no cache, unlike xUtils, which loads on a
			// background pool and keeps a memory and disk cache.
			Bitmap bitmap = decode(uri, config);
			if (bitmap == null) {
				Log.w(TAG, "Cannot decode " + uri);
				return;
			}
			if (view instanceof ImageView) {
				((ImageView) view).setImageBitmap(bitmap);
			} else {
				view.setBackground(new BitmapDrawable(view.getResources(), bitmap));
			}
		} catch (IOException e) {
			Log.w(TAG, "Cannot load " + uri, e);
		}
	}

	private Bitmap decode(String uri, BitmapDisplayConfig config) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapSize max = config == null ? null : config.getBitmapMaxSize();
		if (max != null && (max.getWidth() > 0 || max.getHeight() > 0)) {
			options.inJustDecodeBounds = true;
			InputStream in = open(uri);
			try {
				BitmapFactory.decodeStream(in, null, options);
			} finally {
				in.close();
			}
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight,
					max.getWidth(), max.getHeight());
			options.inJustDecodeBounds = false;
		}
		if (config != null && config.getBitmapConfig() != null) {
			options.inPreferredConfig = config.getBitmapConfig();
		}
		InputStream in = open(uri);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}

	/** The smallest power of two that brings both sides within the limits (a limit <= 0 is none). */
	private static int sampleSize(int width, int height, int maxWidth, int maxHeight) {
		int sample = 1;
		if (width <= 0 || height <= 0) {
			return sample;
		}
		while ((maxWidth > 0 && ceilDiv(width, sample) > maxWidth)
				|| (maxHeight > 0 && ceilDiv(height, sample) > maxHeight)) {
			sample *= 2;
		}
		return sample;
	}

	private static int ceilDiv(int a, int b) {
		return (a + b - 1) / b;
	}

	private InputStream open(String uri) throws IOException {
		// Every uri is read as an asset path after its first seven characters, unlike xUtils,
		// which also loads http URLs and file paths.
		return context.getAssets().open(uri.substring(ASSETS_PREFIX.length()));
	}
}
