// Stand-in for afinal's AjaxCallBack (net.tsz.afinal), which no registry reached here serves.
package net.tsz.afinal.http;

/**
 * Lacks afinal's onStart and onFailure.
 */
public abstract class AjaxCallBack<T> {

	public void onLoading(long count, long current) {
	}

	public void onSuccess(T t) {
	}
}
