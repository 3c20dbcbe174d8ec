/*
 * Runs one background job per instance on a shared pool of two daemon threads and posts its result
 * to the main thread. The status moves from PENDING to RUNNING in executeOnExecutor, and to
 * FINISHED after the result callback. A cancel flag, checked when the result arrives, picks
 * onCancelled over onPostExecute.
 */
package com.nordenia.stencil.lib.ui.util.bitmaps.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A small stand-in for the platform AsyncTask that behaves the same on every API level: the
 * background work runs on a shared pool, onPreExecute and the result callbacks on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

	public enum Status {
		PENDING, RUNNING, FINISHED
	}

	/**
	 * Shared by every task that calls execute, so at most two jobs run at once and the rest wait
	 * in the queue.
	 */
	public static final Executor THREAD_POOL_EXECUTOR = createExecutor();

	private static final Handler HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * volatile, so a status set on one thread is seen by the others.
	 */
	private volatile Status mStatus = Status.PENDING;
	private final AtomicBoolean mCancelled = new AtomicBoolean();
	private FutureTask<Result> mFuture;

	protected abstract Result doInBackground(Params... params);

	protected void onPreExecute() {
	}

	protected void onPostExecute(Result result) {
	}

	protected void onProgressUpdate(Progress... values) {
	}

	protected void onCancelled(Result result) {
	}

	public final AsyncTask<Params, Progress, Result> execute(Params... params) {
		return executeOnExecutor(THREAD_POOL_EXECUTOR, params);
	}

	public final AsyncTask<Params, Progress, Result> executeOnExecutor(Executor executor, final Params... params) {
		// A second execute throws, whether the first run is still going or has finished.
		if (mStatus != Status.PENDING) {
			throw new IllegalStateException("A task can be executed only once");
		}
		mStatus = Status.RUNNING;
		// Runs on the thread that calls execute, before the job is queued.
		onPreExecute();
		mFuture = new FutureTask<Result>(new Callable<Result>() {
			@Override
			public Result call() {
				final Result result = doInBackground(params);
				// Hands the result to the main thread; call also returns it to the FutureTask.
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						finish(result);
					}
				});
				return result;
			}
		});
		executor.execute(mFuture);
		return this;
	}

	protected final void publishProgress(final Progress... values) {
		// Updates are dropped once the task is cancelled, but an update posted just before cancel
		// still runs.
		if (!isCancelled()) {
			HANDLER.post(new Runnable() {
				@Override
				public void run() {
					onProgressUpdate(values);
				}
			});
		}
	}

	public final boolean cancel(boolean mayInterruptIfRunning) {
		// The flag is set even when no job has started yet, so a later run still ends through
		// onCancelled.
		mCancelled.set(true);
		return mFuture != null && mFuture.cancel(mayInterruptIfRunning);
	}

	public final boolean isCancelled() {
		return mCancelled.get();
	}

	public final Status getStatus() {
		return mStatus;
	}

	private void finish(Result result) {
		if (isCancelled()) {
			onCancelled(result);
		} else {
			onPostExecute(result);
		}
		mStatus = Status.FINISHED;
	}

	private static ExecutorService createExecutor() {
		return Executors.newFixedThreadPool(2, new ThreadFactory() {
			@Override
			public Thread newThread(Runnable runnable) {
				Thread thread = new Thread(runnable, "AsyncTask");
				// Daemon threads do not keep the process alive on their own.
				thread.setDaemon(true);
				return thread;
			}
		});
	}
}
