// Stand-in for afinal's AjaxCallBack (the afinal library is not served by any registry): the
// result callback of FinalHttp.post, called on the main thread. Only the two callbacks the app
// overrides.
package net.tsz.afinal.http;

public abstract class AjaxCallBack<T> {

	/** The response body. */
	public void onSuccess(T t) {
	}

	/**
	 * errorNo is the HTTP status for a non-2xx reply, with strMsg the reply body (or the status
	 * message when the body is empty); for a connection failure errorNo is 0 and strMsg describes
	 * the exception.
	 */
	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
