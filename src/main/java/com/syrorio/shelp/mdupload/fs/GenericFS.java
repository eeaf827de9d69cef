package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;

import java.util.List;

/**
 * The file operations that RemoteFSHandler serves to the other end.
 */
public interface GenericFS {
	public GVolume[] listRoots() throws Exception;

	public GFile[] listDir(GFile dir, int fromIndex) throws Exception;

	public GFile getParent(GFile file) throws Exception;

	public byte[] readFileChunk(GFile file, long start, int len) throws Exception;

	public void writeFileChunk(GFile file, long start, byte[] dat, int off, int len, long lastmod) throws Exception;

	public void closeFile(GFile file) throws Exception;

	public void deleteFiles(GFile[] files) throws Exception;

	public GFile renameFile(GFile file, String name) throws Exception;

	public GFile createFolder(GFile parent) throws Exception;

	public GFile createFolder(GFile parent, String name) throws Exception;

	public long getFileSize(GFile file) throws Exception;

	public long getLastModifiedTime(GFile file) throws Exception;

	public void setLastModifiedTime(GFile file, long time) throws Exception;

	public void setLength(GFile file, long length) throws Exception;

	public int[] getHashes(GFile file, boolean entireFile) throws Exception;

	public byte[] createSpaceReport(GFile dir) throws Exception;

	public void startJournaling(GFile dir) throws Exception;

	public void stopJournaling(GFile dir) throws Exception;

	public void notifyJournalFileCreated(GFile journal, GFile file) throws Exception;

	public void notifyJournalFileDeleted(GFile journal, GFile file) throws Exception;

	public List<FSEvent> getJournalEvents(GFile journal, long latestKnownEvent) throws Exception;
}
