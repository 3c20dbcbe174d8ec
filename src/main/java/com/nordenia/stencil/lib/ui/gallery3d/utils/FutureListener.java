package com.nordenia.stencil.lib.ui.gallery3d.utils;

/**
 * Told on the pool's thread when a submitted job is done.
 */
public interface FutureListener<T> {

	void onFutureDone(Future<T> future);
}
