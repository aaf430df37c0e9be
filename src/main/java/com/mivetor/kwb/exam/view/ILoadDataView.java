/*
 * Contract for a screen that loads data: it shows or hides loading and retry states, reports
 * errors and supplies a context.
 */
package com.mivetor.kwb.exam.view;

import android.content.Context;

public interface ILoadDataView {
	public void showLoading();
	public void hideLoading();
	public void showRetry();
	public void hideRetry();
	public void showError(String message);
	public Context getContext();
}
