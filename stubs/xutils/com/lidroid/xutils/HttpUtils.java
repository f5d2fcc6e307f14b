// Stand-in for the xUtils 2 library's HttpUtils, written for this project.
package com.lidroid.xutils;

import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

/** Sends multipart/form-data requests; see HttpHandler for the transfer itself. */
public class HttpUtils {

	public HttpUtils() {
	}

	/** Starts the request on a new thread and returns its handle (use stop() to abort it). */
	public <T> HttpHandler<T> send(HttpRequest.HttpMethod method, String url, RequestParams params,
			RequestCallBack<T> callBack) {
		HttpHandler<T> handler = new HttpHandler<T>(method, url, params, callBack);
		// Started directly, unlike xUtils, which queues the handler on a shared thread pool.
		handler.start();
		return handler;
	}
}
