package com.syrorio.nodelink;

/**
 * Receives notice when the underlying link fails or recovers.
 */
public interface TransportStatusListener {
	/** Usually this is thrown because an IO problem of some kind, but it might not be - ie. simple timeout. */
	public void transportLinkDown(Throwable reason);
	/** Once we start getting data again it's NOT guaranteed that we get the same conversation back - connection may be brand new */
	public void transportLinkOK();
}
