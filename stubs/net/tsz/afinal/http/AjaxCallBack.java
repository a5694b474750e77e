/* Stand-in for the afinal library: own code, written from this app's callers. */
package net.tsz.afinal.http;

/**
 * FinalHttp's callbacks, all run on the main thread: onStart, any onLoading, then exactly one of
 * onSuccess or onFailure.
 */
public abstract class AjaxCallBack<T> {
	public void onStart() {
	}

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}

	public void onFailure(Throwable t, int errorNo, String strMsg) {
	}
}
