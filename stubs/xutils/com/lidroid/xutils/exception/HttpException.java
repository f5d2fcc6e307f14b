// Stand-in for the xUtils 2 library's HttpException, written for this project.
package com.lidroid.xutils.exception;

/** A failed HTTP request: an I/O error or a reply whose status is not 2xx. */
public class HttpException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * No exception-code constructor or getExceptionCode here, unlike xUtils 2.
	 */
	public HttpException(String detailMessage) {
		super(detailMessage);
	}

	public HttpException(String detailMessage, Throwable cause) {
		super(detailMessage, cause);
	}
}
