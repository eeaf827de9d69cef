package com.syrorio.shelp.mdupload.fs;

public class FSConstants {
	/** A journal pass sleeps JOURNAL_INACTIVE_MS after being busy for JOURNAL_ACTIVE_MS. */
	public static final long JOURNAL_ACTIVE_MS = 200;
	public static final long JOURNAL_INACTIVE_MS = 50;
	/** The delay between two journal passes over the tracked folders. */
	public static final long JOURNAL_SCAN_SLEEP = 2000;
	/** The block size of the file hashes that getHashes returns. */
	public static final int HASH_BLOCK_SIZE = 64 * 1024;
}
