// Stand-in for the xUtils 2 library's RequestCallBack, written for this project.
package com.lidroid.xutils.http.callback;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;

/** Callbacks of HttpUtils.send; all of them are called on the main thread. */
public abstract class RequestCallBack<T> {

	/** Upload progress: current of total body bytes have been written. */
	public void onLoading(long total, long current, boolean isUploading) {
	}

	/**
	 * There are no onStart or onCancelled hooks, unlike xUtils 2.
	 */
	public abstract void onSuccess(ResponseInfo<T> responseInfo);

	public abstract void onFailure(HttpException error, String msg);
}
