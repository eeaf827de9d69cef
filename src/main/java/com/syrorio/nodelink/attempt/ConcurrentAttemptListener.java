package com.syrorio.nodelink.attempt;

/** Told by {@link ConcurrentAttempt} when every attempt of a layer has failed. */
public interface ConcurrentAttemptListener {
	public void layerFailed(int layerIndex);
}
