package com.nordenia.stencil.lib.ui.gallery3d.utils;

import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Runs jobs on background threads and tells a listener when each one is done. Idle threads end
 * after a few seconds, so a pool that is no longer used holds none.
 */
public class ThreadPool {

	private static final String TAG = "ThreadPool";
	private static final int POOL_SIZE = 2;
	private static final int KEEP_ALIVE_SECONDS = 10;

	private final ThreadPoolExecutor mExecutor;

	public interface Job<T> {
		T run();
	}

	public ThreadPool() {
		mExecutor = new ThreadPoolExecutor(POOL_SIZE, POOL_SIZE, KEEP_ALIVE_SECONDS, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>());
		mExecutor.allowCoreThreadTimeOut(true);
	}

	/**
	 * Queues the job; the listener, if any, is called on the pool's thread once it is done.
	 */
	public <T> Future<T> submit(Job<T> job, FutureListener<T> listener) {
		Worker<T> worker = new Worker<T>(job, listener);
		mExecutor.execute(worker);
		return worker;
	}

	private static class Worker<T> implements Runnable, Future<T> {
		private final Job<T> mJob;
		private final FutureListener<T> mListener;
		private T mResult;
		private boolean mIsDone;

		Worker(Job<T> job, FutureListener<T> listener) {
			mJob = job;
			mListener = listener;
		}

		@Override
		public void run() {
			T result = null;
			try {
				result = mJob.run();
			} catch (Throwable t) {
				Log.w(TAG, "Exception in running a job", t);
			}
			synchronized (this) {
				mResult = result;
				mIsDone = true;
				notifyAll();
			}
			if (mListener != null) {
				mListener.onFutureDone(this);
			}
		}

		@Override
		public synchronized T get() {
			while (!mIsDone) {
				try {
					wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return null;
				}
			}
			return mResult;
		}
	}
}
