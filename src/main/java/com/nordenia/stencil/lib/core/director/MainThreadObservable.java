package com.nordenia.stencil.lib.core.director;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;

/**
 * Tells its observers on the main thread, whatever thread the change happened on, since they
 * update views.
 */
public class MainThreadObservable extends Observable {

	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void notifyObservers(final Object data) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				setChanged();
				MainThreadObservable.super.notifyObservers(data);
			}
		});
	}
}
