package com.syrorio.shelp.mdupload;

/**
 * The remote file system client's timing: a request that is not answered within STD_TIMEOUT
 * milliseconds is treated as lost, so a server that holds a request open (RemoteFSHandler's wait
 * on a directory change) answers before then.
 */
public class LossyClient {
	public static final int STD_TIMEOUT = 60000;
}
