// Stand-in for the xUtils 2 library's HttpHandler, written for this project.
package com.lidroid.xutils.http;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * One multipart/form-data request, run on its own thread. Callbacks go to the main thread.
 * After stop() no callback is delivered any more, not even one already posted.
 */
public class HttpHandler<T> {

	private static final int TIMEOUT_MS = 15000;
	private static final int CHUNK = 8192;

	private final HttpRequest.HttpMethod method;
	private final String url;
	private final List<RequestParams.Part> parts;
	private final RequestCallBack<T> callBack;

	private volatile boolean stopped;
	private volatile HttpURLConnection connection;

	public HttpHandler(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		this.method = method;
		this.url = url;
		this.parts = new ArrayList<RequestParams.Part>(params.parts);
		this.callBack = callBack;
	}

	/** Starts the request on a new thread. */
	public void start() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		}).start();
	}

	/** Aborts the transfer: the connection is closed and no further callback is made. */
	public void stop() {
		stopped = true;
		HttpURLConnection conn = connection;
		if (conn != null) {
			conn.disconnect();
		}
	}

	private void execute() {
		HttpURLConnection conn = null;
		try {
			String boundary = "----xutils" + UUID.randomUUID().toString().replace("-", "");
			List<Object> pieces = buildPieces(boundary);
			long total = 0;
			for (Object piece : pieces) {
				total += piece instanceof File ? ((File) piece).length() : ((byte[]) piece).length;
			}

			conn = (HttpURLConnection) new URL(url).openConnection();
			connection = conn;
			if (stopped) {
				return;
			}
			conn.setConnectTimeout(TIMEOUT_MS);
			conn.setReadTimeout(TIMEOUT_MS);
			conn.setRequestMethod(method.name());
			conn.setDoOutput(true);
			// The body is always multipart, even for GET, whereas xUtils 2 sends a GET with no
			// body.
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			conn.setFixedLengthStreamingMode(total);

			OutputStream out = conn.getOutputStream();
			try {
				long current = 0;
				for (Object piece : pieces) {
					if (piece instanceof byte[]) {
						byte[] bytes = (byte[]) piece;
						for (int off = 0; off < bytes.length; off += CHUNK) {
							int n = Math.min(CHUNK, bytes.length - off);
							checkStopped();
							out.write(bytes, off, n);
							current += n;
							// Progress here always has isUploading true and covers only the
							// upload; xUtils 2 also reports download progress with isUploading
							// false.
							loading(total, current);
						}
					} else {
						InputStream in = new FileInputStream((File) piece);
						try {
							byte[] buffer = new byte[CHUNK];
							int n;
							while ((n = in.read(buffer)) != -1) {
								checkStopped();
								out.write(buffer, 0, n);
								current += n;
								loading(total, current);
							}
						} finally {
							in.close();
						}
					}
				}
			} finally {
				out.close();
			}

			int code = conn.getResponseCode();
			if (code < 200 || code > 299) {
				String text = conn.getResponseMessage();
				String msg = text == null ? "HTTP " + code : "HTTP " + code + " " + text;
				// The HttpException built here carries no status code, unlike xUtils 2, where
				// getExceptionCode gives it.
				failure(new HttpException(msg), msg);
				return;
			}
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			InputStream in = conn.getInputStream();
			try {
				byte[] buffer = new byte[CHUNK];
				int n;
				while ((n = in.read(buffer)) != -1) {
					buf.write(buffer, 0, n);
				}
			} finally {
				in.close();
			}
			@SuppressWarnings("unchecked")
			T body = (T) new String(buf.toByteArray(), StandardCharsets.UTF_8);
			success(new ResponseInfo<T>(code, body));
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : e.toString();
			failure(new HttpException(msg, e), msg);
		} finally {
			connection = null;
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/** The body as byte arrays (headers, string values, boundaries) and Files (file contents). */
	private List<Object> buildPieces(String boundary) {
		List<Object> pieces = new ArrayList<Object>();
		for (RequestParams.Part part : parts) {
			StringBuilder head = new StringBuilder();
			head.append("--").append(boundary).append("\r\n");
			head.append("Content-Disposition: form-data; name=\"").append(quote(part.name)).append('"');
			if (part.file != null) {
				head.append("; filename=\"").append(quote(part.file.getName())).append("\"\r\n");
				head.append("Content-Type: application/octet-stream\r\n");
				head.append("Content-Transfer-Encoding: binary\r\n\r\n");
				pieces.add(utf8(head.toString()));
				pieces.add(part.file);
				pieces.add(utf8("\r\n"));
			} else {
				head.append("\r\n");
				head.append("Content-Type: text/plain; charset=UTF-8\r\n");
				head.append("Content-Transfer-Encoding: 8bit\r\n\r\n");
				head.append(part.value).append("\r\n");
				pieces.add(utf8(head.toString()));
			}
		}
		pieces.add(utf8("--" + boundary + "--\r\n"));
		return pieces;
	}

	private static String quote(String s) {
		if (s == null) {
			return "";
		}
		return s.replace("\"", "%22").replace("\r", "%0D").replace("\n", "%0A");
	}

	private static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private void checkStopped() throws IOException {
		if (stopped) {
			throw new IOException("stopped");
		}
	}

	private void loading(final long total, final long current) {
		deliver(new Runnable() {
			@Override
			public void run() {
				callBack.onLoading(total, current, true);
			}
		});
	}

	private void success(final ResponseInfo<T> info) {
		deliver(new Runnable() {
			@Override
			public void run() {
				callBack.onSuccess(info);
			}
		});
	}

	private void failure(final HttpException error, final String msg) {
		deliver(new Runnable() {
			@Override
			public void run() {
				callBack.onFailure(error, msg);
			}
		});
	}

	/** Runs a callback on the main thread unless stop() came first. */
	private void deliver(final Runnable callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (!stopped) {
					callback.run();
				}
			}
		});
	}
}
