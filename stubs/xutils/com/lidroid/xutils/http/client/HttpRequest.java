// Stand-in for the xUtils 2 library's HttpRequest, written for this project.
package com.lidroid.xutils.http.client;

/** Holds the request method enum; HttpUtils only sends POST. */
public class HttpRequest {

	public enum HttpMethod {
		/**
		 * xUtils 2 also defines PUT, DELETE, HEAD and other methods.
		 */
		GET, POST
	}
}
