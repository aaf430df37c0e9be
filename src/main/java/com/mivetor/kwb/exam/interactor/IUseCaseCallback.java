package com.mivetor.kwb.exam.interactor;

/**
 * A callback for use case execute complete and error
 */

public interface IUseCaseCallback<T> {
	/**
	 * Execute complete callback
	 * @param results results from callback
	 */
	void onComplete(T results);
	/**
	 * Execute error callback
	 * @param throwable exception load
	 */
	void onError(Throwable throwable);
}
