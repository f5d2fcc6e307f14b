// Stand-in for the afinal library's FinalBitmap, written for this project.
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Loads an image from a URL on a new thread and shows it in an ImageView on the main thread. */
public class FinalBitmap {

	private static final int TIMEOUT_MS = 15000;

	private FinalBitmap() {
	}

	public static FinalBitmap create(Context context) {
		return new FinalBitmap();
	}

	/** Failures (bad URL, network error, undecodable data) are ignored and leave the view as it is. */
	public void display(final ImageView view, final String url) {
		// A new thread for each call and no cache, unlike afinal's FinalBitmap, which loads on a
		// shared pool and keeps memory and disk caches of bitmaps.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(TIMEOUT_MS);
					conn.setReadTimeout(TIMEOUT_MS);
					int code = conn.getResponseCode();
					if (code < 200 || code > 299) {
						return;
					}
					final Bitmap bitmap;
					InputStream in = conn.getInputStream();
					try {
						bitmap = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (bitmap == null) {
						return;
					}
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							view.setImageBitmap(bitmap);
						}
					});
				} catch (Exception ignored) {
					// the view keeps its current image
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}
}
