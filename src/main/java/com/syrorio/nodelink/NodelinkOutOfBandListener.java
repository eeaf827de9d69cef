package com.syrorio.nodelink;

/** Out of band data handed on by a {@link NodeLink}; the same call as {@link NodeOutOfBandListener}. */
public interface NodelinkOutOfBandListener extends NodeOutOfBandListener {
}
