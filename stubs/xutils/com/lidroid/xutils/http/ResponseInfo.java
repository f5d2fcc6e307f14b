// Stand-in for the xUtils 2 library's ResponseInfo, written for this project.
package com.lidroid.xutils.http;

/** A successful reply: the HTTP status code and the body. */
public class ResponseInfo<T> {

	public final int statusCode;
	public T result;

	public ResponseInfo(int statusCode, T result) {
		this.statusCode = statusCode;
		this.result = result;
	}
}
