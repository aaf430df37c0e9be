package com.mivetor.kwb.exam.interactor;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * This is the main abstraction. This abstract class represent
 * any operation or task that the user can run and it should return a result
 */
public abstract class UseCase<T> {

	private Executor executor;

	public UseCase(Executor executor) {
		this.executor = executor;
	}

	/**
	 * Runs buildUseCaseResult on the given executor and delivers to callback on the main thread. A
	 * null result goes to onError, with a null throwable if nothing was thrown.
	 */
	public void execute(final IUseCaseCallback callback)  {
		AsyncTask<Void, Void, T> task = new AsyncTask<Void, Void, T>() {
			private Exception exception;

			@Override
			protected T doInBackground(Void... params) {
				T results = null;
				try {
					results = buildUseCaseResult();
				} catch (Exception e) {
					exception = e;
				}
				return results;
			}

			@Override
			protected void onPostExecute(T t) {
				if (callback != null) {
					if (t != null) {
						callback.onComplete(t);
					} else {
						callback.onError(exception);
					}
				}
			}
		};

        // AsyncTask expects this to be called from the main thread.
        task.executeOnExecutor(executor);
	}

	/**
	 * Builds the use case object execute.
	 */
	public abstract T buildUseCaseResult() throws Exception;

}
