package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.mdupload.fs.journal.FSJournal;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

/**
 * GenericFS over this machine's own files.
 */
public class LocalFS implements GenericFS {
	private final HashMap<String, RandomAccessFile> open = new HashMap<String, RandomAccessFile>();
	private final HashMap<String, FSJournal> journals = new HashMap<String, FSJournal>();

	public static GFile getFile(File f) throws IOException {
		if (!f.exists())
			throw new IOException("No such file " + f);
		String name = f.getName().length() == 0 ? f.getPath() : f.getName();
		return new GFile(f.getAbsolutePath(), name, f.isDirectory(), f.lastModified(), f.isDirectory() ? 0 : f.length(),
			f.isHidden());
	}

	public GVolume[] listRoots() {
		File[] roots = File.listRoots();
		GVolume[] vols = new GVolume[roots.length];
		for (int i = 0; i < roots.length; i++) {
			File r = roots[i];
			vols[i] = new GVolume(r.getAbsolutePath(), r.getPath(), r.getTotalSpace(), r.getUsableSpace());
		}
		return vols;
	}

	public GFile[] listDir(GFile dir, int fromIndex) throws IOException {
		File[] children = new File(dir.path()).listFiles();
		if (children == null)
			throw new IOException("Cannot list " + dir.path());
		Arrays.sort(children);
		ArrayList<GFile> list = new ArrayList<GFile>();
		for (int i = fromIndex; i < children.length; i++) {
			try {
				list.add(getFile(children[i]));
			} catch (IOException x) {
				// removed while listing
			}
		}
		return list.toArray(new GFile[0]);
	}

	public GFile getParent(GFile file) throws IOException {
		File parent = new File(file.path()).getParentFile();
		if (parent == null)
			throw new IOException(file.path() + " has no parent");
		return getFile(parent);
	}

	private RandomAccessFile handle(GFile file) throws IOException {
		synchronized (open) {
			RandomAccessFile raf = open.get(file.path());
			if (raf == null) {
				raf = new RandomAccessFile(file.path(), "rw");
				open.put(file.path(), raf);
			}
			return raf;
		}
	}

	public byte[] readFileChunk(GFile file, long start, int len) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file.path(), "r")) {
			long left = raf.length() - start;
			byte[] dat = new byte[(int) Math.max(0, Math.min(len, left))];
			raf.seek(start);
			raf.readFully(dat);
			return dat;
		}
	}

	public void writeFileChunk(GFile file, long start, byte[] dat, int off, int len, long lastmod) throws IOException {
		RandomAccessFile raf = handle(file);
		synchronized (raf) {
			raf.seek(start);
			raf.write(dat, off, len);
		}
		if (lastmod > 0)
			new File(file.path()).setLastModified(lastmod);
	}

	public void closeFile(GFile file) throws IOException {
		RandomAccessFile raf;
		synchronized (open) {
			raf = open.remove(file.path());
		}
		if (raf != null)
			raf.close();
	}

	public void deleteFiles(GFile[] files) throws IOException {
		for (GFile f : files) {
			closeFile(f);
			delete(new File(f.path()));
		}
	}

	private void delete(File f) throws IOException {
		File[] children = f.isDirectory() ? f.listFiles() : null;
		if (children != null)
			for (File c : children)
				delete(c);
		if (f.exists() && !f.delete())
			throw new IOException("Cannot delete " + f);
	}

	public GFile renameFile(GFile file, String name) throws IOException {
		closeFile(file);
		File from = new File(file.path());
		File to = new File(from.getParentFile(), name);
		if (to.exists() || !from.renameTo(to))
			throw new IOException("Cannot rename " + from + " to " + name);
		return getFile(to);
	}

	public GFile createFolder(GFile parent) throws IOException {
		String name = "New Folder";
		for (int i = 2; new File(parent.path(), name).exists(); i++)
			name = "New Folder " + i;
		return createFolder(parent, name);
	}

	public GFile createFolder(GFile parent, String name) throws IOException {
		File f = new File(parent.path(), name);
		if (!f.mkdir())
			throw new IOException("Cannot create folder " + f);
		return getFile(f);
	}

	public long getFileSize(GFile file) {
		return new File(file.path()).length();
	}

	public long getLastModifiedTime(GFile file) {
		return new File(file.path()).lastModified();
	}

	public void setLastModifiedTime(GFile file, long time) throws IOException {
		if (!new File(file.path()).setLastModified(time))
			throw new IOException("Cannot set the time of " + file.path());
	}

	public void setLength(GFile file, long length) throws IOException {
		RandomAccessFile raf = handle(file);
		synchronized (raf) {
			raf.setLength(length);
		}
	}

	/**
	 * CRC32 hashes of the file: one over the whole file, or one per HASH_BLOCK_SIZE block so that
	 * the other end can find the blocks that differ.
	 */
	public int[] getHashes(GFile file, boolean entireFile) throws IOException {
		try (RandomAccessFile raf = new RandomAccessFile(file.path(), "r")) {
			int blocks = (int) ((raf.length() + FSConstants.HASH_BLOCK_SIZE - 1) / FSConstants.HASH_BLOCK_SIZE);
			int[] hashes = new int[entireFile ? 1 : blocks];
			byte[] buf = new byte[FSConstants.HASH_BLOCK_SIZE];
			CRC32 crc = new CRC32();
			for (int b = 0; b < blocks; b++) {
				int n = (int) Math.min(buf.length, raf.length() - (long) b * buf.length);
				raf.readFully(buf, 0, n);
				if (!entireFile)
					crc.reset();
				crc.update(buf, 0, n);
				if (!entireFile)
					hashes[b] = (int) crc.getValue();
			}
			if (entireFile)
				hashes[0] = (int) crc.getValue();
			return hashes;
		}
	}

	/**
	 * A text report, one line a child of the folder: its total size in bytes and its name, the
	 * largest first.
	 */
	public byte[] createSpaceReport(GFile dir) throws IOException {
		File[] children = new File(dir.path()).listFiles();
		if (children == null)
			throw new IOException("Cannot list " + dir.path());
		long[] sizes = new long[children.length];
		Integer[] order = new Integer[children.length];
		for (int i = 0; i < children.length; i++) {
			sizes[i] = sizeOf(children[i]);
			order[i] = i;
		}
		Arrays.sort(order, (a, b) -> Long.compare(sizes[b], sizes[a]));
		StringBuilder sb = new StringBuilder();
		for (int i : order)
			sb.append(sizes[i]).append('\t').append(children[i].getName()).append('\n');
		return sb.toString().getBytes(StandardCharsets.UTF_8);
	}

	private long sizeOf(File f) {
		if (!f.isDirectory() || java.nio.file.Files.isSymbolicLink(f.toPath()))
			return f.length();
		long total = 0;
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				total += sizeOf(c);
		return total;
	}

	public void startJournaling(GFile dir) {
		synchronized (journals) {
			if (!journals.containsKey(dir.path()))
				journals.put(dir.path(), new FSJournal(this, new File(dir.path())));
		}
	}

	public void stopJournaling(GFile dir) {
		FSJournal journal;
		synchronized (journals) {
			journal = journals.remove(dir.path());
		}
		if (journal != null)
			journal.stopJournaling();
	}

	private FSJournal journal(GFile dir) throws IOException {
		synchronized (journals) {
			FSJournal journal = journals.get(dir.path());
			if (journal == null)
				throw new IOException("Not journaling " + dir.path());
			return journal;
		}
	}

	public void notifyJournalFileCreated(GFile journal, GFile file) throws IOException {
		journal(journal).notifyFileCreated(file);
	}

	public void notifyJournalFileDeleted(GFile journal, GFile file) throws IOException {
		journal(journal).notifyFileDeleted(file);
	}

	public List<FSEvent> getJournalEvents(GFile journal, long latestKnownEvent) throws IOException {
		return journal(journal).getEvents(latestKnownEvent);
	}
}
