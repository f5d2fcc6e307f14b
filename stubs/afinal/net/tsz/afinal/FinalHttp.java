// Stand-in for the afinal library's FinalHttp, written for this project.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Minimal HTTP client: form POSTs returning the body as a String, and GET downloads to a file.
 * The request runs on a new thread; the callback runs on the main thread.
 */
public class FinalHttp {

	private static final int TIMEOUT_MS = 15000;


	public FinalHttp() {
	}

	public void post(String url, AjaxCallBack<Object> callBack) {
		post(url, null, callBack);
	}

	public void post(final String url, AjaxParams params, final AjaxCallBack<Object> callBack) {
		// Encoded now: the caller may change the same AjaxParams object before the thread runs.
		final byte[] body = (params == null ? "" : params.getParamString())
				.getBytes(StandardCharsets.UTF_8);
		// A new thread for each request, with no limit, unlike afinal's FinalHttp, which runs
		// requests on a shared pool of a few threads.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = open(url);
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded; charset=UTF-8");
					conn.setFixedLengthStreamingMode(body.length);
					OutputStream out = conn.getOutputStream();
					try {
						out.write(body);
					} finally {
						out.close();
					}
					int code = conn.getResponseCode();
					if (code < 200 || code > 299) {
						failure(callBack, new IOException("HTTP " + code), code, statusText(conn, code));
						return;
					}
					ByteArrayOutputStream buf = new ByteArrayOutputStream();
					InputStream in = conn.getInputStream();
					try {
						copy(in, buf);
					} finally {
						in.close();
					}
					success(callBack, new String(buf.toByteArray(), StandardCharsets.UTF_8));
				} catch (Exception e) {
					failure(callBack, e, 0, message(e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	/** GETs url into the file target; the old file is replaced only when the download completes. */
	public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
		// Returns nothing, so a download cannot be stopped, unlike afinal, whose download returns
		// an HttpHandler with a stop method.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				File file = new File(target);
				File tmp = new File(target + ".download");
				try {
					conn = open(url);
					int code = conn.getResponseCode();
					if (code < 200 || code > 299) {
						failure(callBack, new IOException("HTTP " + code), code, statusText(conn, code));
						return;
					}
					File parent = file.getAbsoluteFile().getParentFile();
					if (parent != null && !parent.exists()) {
						parent.mkdirs();
					}
					InputStream in = conn.getInputStream();
					try {
						OutputStream out = new FileOutputStream(tmp);
						try {
							copy(in, out);
						} finally {
							out.close();
						}
					} finally {
						in.close();
					}
					if (file.exists() && !file.delete()) {
						throw new IOException("Cannot replace " + file);
					}
					if (!tmp.renameTo(file)) {
						throw new IOException("Cannot write " + file);
					}
					success(callBack, file);
				} catch (Exception e) {
					tmp.delete();
					failure(callBack, e, 0, message(e));
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
				}
			}
		}).start();
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT_MS);
		conn.setReadTimeout(TIMEOUT_MS);
		return conn;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static String statusText(HttpURLConnection conn, int code) {
		String text = null;
		try {
			text = conn.getResponseMessage();
		} catch (IOException ignored) {
		}
		return text == null ? "HTTP " + code : "HTTP " + code + " " + text;
	}

	private static String message(Throwable t) {
		return t.getMessage() != null ? t.getMessage() : t.toString();
	}

	private <T> void success(final AjaxCallBack<T> callBack, final T result) {
		if (callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(result);
			}
		});
	}

	private void failure(final AjaxCallBack<?> callBack, final Throwable t, final int code, final String msg) {
		if (callBack == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(t, code, msg);
			}
		});
	}
}
