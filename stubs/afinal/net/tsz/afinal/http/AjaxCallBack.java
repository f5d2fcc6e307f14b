// Stand-in for the afinal library's AjaxCallBack, written for this project.
package net.tsz.afinal.http;

/** Result callback of FinalHttp; both methods are called on the main thread. */
public class AjaxCallBack<T> {

	/**
	 * No onStart or onLoading hooks, unlike afinal's AjaxCallBack.
	 */
	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
