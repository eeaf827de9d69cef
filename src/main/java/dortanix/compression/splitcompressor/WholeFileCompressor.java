/*
 * Finds byte ranges of one whole file that also occur in other candidate files, records them as
 * segments, cuts those ranges out of the whole file, and writes a spec that tells where each range
 * came from. searchForSubstitutions filters each candidate by OS, bitness and aux markers in the
 * file names, then queues it as a SearchJob on the shared pool. Each job scans with searchForMatch
 * and adds segments under segments_LOCK. waitUntilFinished must return before
 * deleteMatchedSegments sorts the segments, drops overlaps, removes their bytes and moves the
 * file. savePackSpecTo then serialises every instance. The byte cache and the thread pool are
 * static and shared by all instances.
 */
package dortanix.compression.splitcompressor;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;

import utils.progtools.OnDemandThreadPool;
import utils.stream.StreamUtils;

/**
 * The WholeFile represents a whole file that gets compared against all other
 * "part files"
 */
public class WholeFileCompressor extends WholeFile {

	public static final int THREAD_COUNT;
	static {
		int cores = Runtime.getRuntime().availableProcessors();
		// Uses at least four threads; with 8 cores this gives 6, and with 4 cores it gives max(4,
		// 2) = 4.
		THREAD_COUNT = Math.max(4, cores - 2);
		System.out.println("[WholeFile] Using " + THREAD_COUNT + " threads.");
	}

	/**
	 * Shared by all instances and created by the first constructor call, so destroy() needs at
	 * least one instance to have been built before it is called.
	 */
	private static WholeFileCache fileCache;
	public static final OnDemandThreadPool odp;
	static {
		// One pool for the whole class, so searches started for different whole files compete for
		// the same THREAD_COUNT-based workers.
		odp = new OnDemandThreadPool("SubstitutionPackerJobs", WholeFileCompressor.THREAD_COUNT, 99999999, 5);
	}
	/**
	 * Because this is true, searchForSubstitutions queues jobs and waitUntilFinished must be
	 * called before the results are used.
	 */
	public static final boolean PARALLEL_SEARCHES = true;

	final Object segments_LOCK = new Object();
	/**
	 * Search jobs append to this list concurrently under segments_LOCK; sorting and deleting
	 * happen afterwards on one thread.
	 */
	final ArrayList<FileSegment> segments = new ArrayList<FileSegment>();
	long totalDeleted = 0;

	private final static String SPEC_FILENAME = "JWPackSpec";

	/**
	 * Length of the source block that is probed for in the whole file; it is also the distance
	 * skipped after a failed probe.
	 */
	private static final int SEARCH_WINDOW = 1000;

	public WholeFileCompressor(File file) {
		super(file);
		if (fileCache == null) {
			fileCache = new WholeFileCache();
		}
	}

	/**
	 * The spec is written as an int count (0 when spec is null) followed by each file's record;
	 * any older spec in deploy is deleted first.
	 */
	public static void savePackSpecTo(WholeFileCompressor[] spec, File deploy) throws IOException {
		File target = new File(deploy, SPEC_FILENAME);
		if (target.exists()) {
			target.delete();
		}
		try (BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(target))) {
			if (spec == null) {
				StreamUtils.writeInt(bout, 0);
				return;
			}
			StreamUtils.writeInt(bout, spec.length);
			for (WholeFileCompressor wholeFile : spec) {
				wholeFile.writeTo(bout, deploy);
			}
		}
	}

	/**
	 * Walks up the child's parent links until it reaches parent, so child must be parent itself or
	 * lie beneath it; for parent /a and child /a/b/c.txt the result is "b/c.txt".
	 */
	static String getChildPath(File parent, File child) {
		if (parent.equals(child)) {
			return "";
		}
		String path = getChildPath(parent, child.getParentFile());
		if (path.length() > 0) {
			path += "/";
		}
		path += child.getName();
		return path;
	}

	public static void destroy() {
		fileCache.destroy();
	}

	/**
	 * Per-file record: path relative to baseDir in UTF-8, size before packing, segment count, then
	 * each segment's own record.
	 */
	private void writeTo(BufferedOutputStream bout, File baseDir) throws IOException {
		StreamUtils.writeStringUTF8(bout, getChildPath(baseDir, originalFile));
		StreamUtils.writeLong(bout, originalFileSize);
		StreamUtils.writeInt(bout, segments.size());
		for (FileSegment segment : segments) {
			segment.writeTo(bout, baseDir);
		}
	}

	/**
	 * A folder counts as packed exactly when a spec file sits in it.
	 */
	public static boolean needsExtracting(File folder) {
		File target = new File(folder, SPEC_FILENAME);
		return target.exists();
	}

	public static class OverlapDetectedException extends Exception {
	};

	/**
	 * Removes the segment's bytes in place by moving the tail forward. For a 100-byte file with a
	 * segment at 30 of length 20, the 50 tail bytes at 50 are read, the file is cut to 80 bytes,
	 * and the tail is written at 30, ending at 80. The int casts limit this to files under 2 GB.
	 */
	public void delete(FileSegment segment) throws IOException {
		int bytesToRemove = segment.segmentLength;

		String filename = segment.wholeFile.originalFile.getParentFile().getName() + "/" + segment.wholeFile.originalFile.getName();

		int tailLen = (int) (originalFile.length() - (segment.wholeFileSegmendStartIndex + segment.segmentLength));
		byte[] tail = new byte[tailLen];
		try (RandomAccessFile raf = new RandomAccessFile(originalFile, "rw")) {
			int originalSize = (int) originalFile.length();

			raf.seek(segment.wholeFileSegmendStartIndex + segment.segmentLength);
			raf.readFully(tail);

			raf.seek(segment.wholeFileSegmendStartIndex);
			raf.setLength(originalSize - bytesToRemove);
			raf.write(tail);
		}
	}

	@Override
	public void dumpDebug() {
		System.out.println("WholeFile: " + getNiceFilePath() + " [" + segments.size() + " segments]");
		for (FileSegment seg : segments) {
			seg.dumpDebug();
		}
	}

	/**
	 * Every pair is compared regardless of order, so sorting here only fixes the order that
	 * deleteMatchedSegments walks.
	 */
	public void verifySegments() throws OverlapDetectedException {
		Collections.sort(segments);

		checkForOverlaps();
	}

	/**
	 * Segments are removed from the end of the sorted list. A removal shifts only the bytes behind
	 * it, so earlier start offsets stay valid while later ranges go first. Afterwards the trimmed
	 * file replaces any file at the compressed path, and originalFile no longer exists.
	 */
	public String deleteMatchedSegments() throws IOException, OverlapDetectedException {
		verifySegments();

		StringBuilder builder = new StringBuilder();
		builder.append("Target: ").append(getNiceFilePath()).append("\n");
		for (int i = segments.size() - 1; i >= 0; i--) {
			FileSegment segment = segments.get(i);
			if (segment.deleted) {
				continue;
			}
			for (FilePart part : segment.parts) {
				builder.append("    <- ").append(part.subFile.file).append("@").append(segment.wholeFileSegmendStartIndex).append("->")
						.append(segment.segmentLength).append("\n");
			}
			delete(segment);

			// Stores the file length just after this segment was cut, before any earlier segment
			// is removed.
			segment.wholeFileSizeBeforeUnpack = originalFile.length();
			segment.deleted = true;

			totalDeleted += segment.segmentLength;
		}
		Files.move(originalFile.toPath(), getCompressedFile().toPath(), StandardCopyOption.REPLACE_EXISTING);
		return builder.toString();
	}

	/**
	 * Checks for overlapping segments that suggest a situation where different
	 * filenames/-types share parts of the same whole files. Of two overlapping
	 * segments the contained or shorter one is removed.
	 */
	private void checkForOverlaps() {
		// Removals are collected and applied after both loops so the indices in the pairwise scan
		// do not shift.
		ArrayList<FileSegment> segmentsToRemove = new ArrayList<FileSegment>();
		boolean overlap = false;
		for (int i = 0; i < segments.size(); i++) {
			FileSegment seg1 = segments.get(i);
			for (int j = i + 1; j < segments.size(); j++) {
				FileSegment seg2 = segments.get(j);

				int seg1Start = seg1.wholeFileSegmendStartIndex;
				int seg2Start = seg2.wholeFileSegmendStartIndex;
				int seg1End = seg1.wholeFileSegmendStartIndex + seg1.segmentLength;
				int seg2End = seg2.wholeFileSegmendStartIndex + seg2.segmentLength;

				// Two ranges overlap when their combined span is shorter than the sum of their
				// lengths. [10,30) and [25,40) span 30 < 35, so they overlap; [10,20) and [20,30)
				// span 20 = 20, so they do not.
				if (Math.max(seg1End, seg2End) - Math.min(seg1Start, seg2Start) < (seg2End - seg2Start) + (seg1End - seg1Start)) {
					if (seg1.contains(seg2)) {
						segmentsToRemove.add(seg2);
					} else if (seg2.contains(seg1)) {
						segmentsToRemove.add(seg1);
					} else {
						// On equal lengths the later segment in the list is dropped.
						if (seg1.segmentLength >= seg2.segmentLength) {
							segmentsToRemove.add(seg2);
						} else {
							segmentsToRemove.add(seg1);
						}
					}
				}
			}
		}
		// removeAll drops every occurrence, so a segment marked by several pairs is removed once.
		segments.removeAll(segmentsToRemove);
	}

	/**
	 * Increments the pending count in the constructor, before the job is queued, so
	 * waitUntilFinished cannot see zero while a job is waiting to start.
	 */
	class SearchJob implements Runnable {

		final File partFileCandidate;
		final boolean isLinux;
		final boolean isLinuxArm;
		final boolean isMac;
		final boolean isWindows;
		final boolean isAuxFile;
		final boolean is64BitFile;
		final boolean is32BitFile;

		public SearchJob(File partFileCandidate, boolean isLinux, boolean isLinuxArm, boolean isMac, boolean isWindows, boolean isAuxFile, boolean is64BitFile, boolean is32BitFile) {
			this.partFileCandidate = partFileCandidate;
			this.isLinux = isLinux;
			this.isLinuxArm = isLinuxArm;
			this.isMac = isMac;
			this.isWindows = isWindows;
			this.isAuxFile = isAuxFile;
			this.is64BitFile = is64BitFile;
			this.is32BitFile = is32BitFile;

			synchronized (searchesLock) {
				searchesStillToRun++;
			}
		}

		@Override
		public void run() {
			try {
				searchPartFileCandidate(partFileCandidate, isLinux, isLinuxArm, isMac, isWindows, isAuxFile, is64BitFile, is32BitFile);
			} catch (IOException x) {
				x.printStackTrace();
				// Only IOExceptions are recorded, and a later failure overwrites an earlier one;
				// the finally block decrements the count for any outcome.
				error = x;
			} finally {
				synchronized (searchesLock) {
					searchesStillToRun--;
				}
			}
		}
	}

	private final Object searchesLock = new Object();
	private int searchesStillToRun = 0;
	private Throwable error;

	/**
	 * Rejects the whole file as a candidate before any job is queued, then derives the OS, bitness
	 * and aux flags once from the whole file's name.
	 */
	public void searchForSubstitutions(ArrayList<File> partFileCandidates) throws IOException {

		for (File f : partFileCandidates) {
			if (f.equals(originalFile)) {
				throw new IOException("Cannot search in the same file!");
			}
		}

		String wholeFileNameLowercase = originalFile.getName().toLowerCase();

		boolean isLinux = wholeFileNameLowercase.contains("-linux") || wholeFileNameLowercase.startsWith("linuxwrapper");
		boolean isLinuxArm = wholeFileNameLowercase.contains("-linuxarm") || wholeFileNameLowercase.contains("-linux32arm") || wholeFileNameLowercase.contains("-linux64arm");
		// A name like "x-linuxarm" also contains "-linux", so plain Linux is cleared to keep the
		// two classes apart.
		if (isLinuxArm) {
			isLinux = false;
		}
		boolean isWindows = wholeFileNameLowercase.contains("-windows");
		boolean isMac = wholeFileNameLowercase.contains("-mac");

		boolean is32BitFile = SearchConfig.is32Bit(wholeFileNameLowercase);
		boolean is64BitFile = SearchConfig.is64Bit(wholeFileNameLowercase);
		boolean isAuxFile = SearchConfig.isAUXArchive(wholeFileNameLowercase);

		for (File partFileCandidate : partFileCandidates) {
			if (PARALLEL_SEARCHES) {
				odp.runAsync(new SearchJob(partFileCandidate, isLinux, isLinuxArm, isMac, isWindows, isAuxFile, is64BitFile, is32BitFile));
			} else {
				searchPartFileCandidate(partFileCandidate, isLinux, isLinuxArm, isMac, isWindows, isAuxFile, is64BitFile, is32BitFile);
			}
		}
	}

	/**
	 * Jobs decrement the counter without notifying, so the 100 ms wait timeout is what rechecks
	 * it. Interrupts are swallowed. A stored error is rethrown wrapped only after every job has
	 * ended.
	 */
	public void waitUntilFinished() throws IOException {
		synchronized (searchesLock) {
			long lastPrintout = System.currentTimeMillis();
			while (searchesStillToRun > 0) {
				try {
					searchesLock.wait(100);
				} catch (Exception x) {
				}
				if (System.currentTimeMillis() - lastPrintout > 10 * 1000l) {
					lastPrintout = System.currentTimeMillis();
				}
			}
		}

		if (error != null) {
			throw new IOException(error);
		}
	}

	/**
	 * Returns early, without searching, when the candidate's names mark it for another OS, bitness
	 * or aux class than the whole file. A candidate with no OS marker is not excluded by the OS
	 * checks.
	 */
	private void searchPartFileCandidate(File partFileCandidate, boolean isLinux, boolean isLinuxArm, boolean isMac, boolean isWindows, boolean isAuxFile, boolean is64BitFile,
			boolean is32BitFile) throws IOException {
		if (partFileCandidate.equals(originalFile)) {
			return;
		}

		SubFile subFile;
		if (partFileCandidate.exists()) {
			subFile = new SubFile();
		} else {
			subFile = new EmptySubFile();
		}
		subFile.file = partFileCandidate;

		// exclude whole archives that do not match the architecture/os
		// (bitness/Linux-Mac-Windows)

		String partFilename = partFileCandidate.getName();

		// A JRE archive name carrying the opposite bitness of the whole file's "32-"/"64-" marker
		// is skipped outright.
		boolean is32JREArchive = partFilename.endsWith(".p2.l2") && partFilename.contains("32JRE-");
		boolean is64JREArchive = partFilename.endsWith(".p2.l2") && partFilename.contains("64JRE-");
		boolean is64Bit = originalFile.getName().contains("64-");
		boolean is32Bit = originalFile.getName().contains("32-");

		if (is32JREArchive && is64Bit) {
			return;
		}
		if (is64JREArchive && is32Bit) {
			return;
		}

		String subNameLowerCase = subFile.file.getName().toLowerCase();

		// Candidate names are also matched against "os_jw..." markers, which the whole file's
		// flags do not check.
		boolean isSubLinux = subNameLowerCase.contains("-linux") || subNameLowerCase.contains("os_jwlin") || subNameLowerCase.startsWith("linuxwrapper");
		boolean isSubLinuxArm = subNameLowerCase.contains("-linuxarm") || subNameLowerCase.contains("os_jwarm");
		if (isSubLinuxArm) {
			isSubLinux = false;
		}
		boolean isSubWindows = subNameLowerCase.contains("-windows") || subNameLowerCase.contains("os_jwwin");
		boolean isSubMac = subNameLowerCase.contains("-mac") || subNameLowerCase.contains("os_jwmac");

		if (isLinuxArm && (isSubWindows || isSubMac || isSubLinux)) {
			return;
		}

		if (isLinux && (isSubLinuxArm || isSubWindows || isSubMac)) {
			return;
		}
		if (isMac && (isSubLinuxArm || isSubWindows || isSubLinux)) {
			return;
		}
		if (isWindows && (isSubLinuxArm || isSubLinux || isSubMac)) {
			return;
		}

		boolean is32BitSubFile = SearchConfig.is32Bit(subNameLowerCase);
		boolean is64BitSubFile = SearchConfig.is64Bit(subNameLowerCase);
		boolean isSubAuxFile = SearchConfig.isAUXArchive(subNameLowerCase);

		// Aux archives are matched only against aux whole files, and non-aux only against non-aux.
		if (isSubAuxFile && !isAuxFile) {
			return;
		}
		if (isAuxFile && !isSubAuxFile) {
			return;
		}

		// A 32-bit JRE archive skips the general bitness test below; it is filtered only by the
		// check against a 64- whole file above.
		if (is32JREArchive && !is64JREArchive) {
			// always search file!
		} else
		// skip sub files whose bitness differs from the whole file
		if ((is32BitSubFile && is64BitFile) || (is64BitSubFile && is32BitFile)) {
			return;
		}

		searchForMatch(subFile, false);
	}

	/**
	 * Probes a window-sized block of the candidate in the whole file, grows each hit forwards and
	 * backwards, and records it as a part and segment. It continues from the byte after the hit.
	 * With a 1000 window, if block [0,1000) is found at 200 and extends forward to source 3000,
	 * one 3000-byte segment at 200 is recorded, and the next probe starts at 3000. The method
	 * returns true when at least one part was found.
	 */
	private boolean searchForMatch(SubFile subFile, boolean fullMatchesOnly) throws IOException {
		// Sources shorter than the window are probed as one block; an EmptySubFile always uses the
		// full window.
		int SIZE = (int) Math.min(SEARCH_WINDOW, subFile.getFileLength());
		if (subFile instanceof EmptySubFile) {
			SIZE = SEARCH_WINDOW;
		}
		byte[] buffer = new byte[SIZE];

		// Both byte arrays come from the shared cache and are released in finally on every exit
		// path.
		byte[] sourceBytes = subFile instanceof EmptySubFile ? subFile.readFile() : fileCache.openFile(subFile.file);
		byte[] targetBytes = fileCache.openFile(originalFile);
		try {
			ArrayList<FilePart> foundFileParts = new ArrayList<FilePart>();
			ArrayList<FileSegment> foundFileSegments = new ArrayList<FileSegment>();

			int iteration = 0;
			int totalProcessed = 0;

			int sourceIndex = 0;
			int index = -1;
			while (sourceIndex < sourceBytes.length) {
				int maxCanRead = Math.min(buffer.length, sourceBytes.length - sourceIndex);
				// The final block is shorter; the buffer shrinks to fit and stays that size.
				if (maxCanRead < buffer.length) {
					buffer = new byte[maxCanRead];
				}
				System.arraycopy(sourceBytes, sourceIndex, buffer, 0, maxCanRead);

				int searchAfterIndex = 0;
				// Only for an EmptySubFile does the next search start after the previous hit;
				// otherwise the whole file is searched from 0 again.
				if (index >= 0) {
					if (subFile instanceof EmptySubFile) {
						searchAfterIndex = index + 1;
					}
				}

				index = indexOf(targetBytes, buffer, searchAfterIndex);

				if (index >= 0) {
					int thisMatchLength = buffer.length;

					totalProcessed += buffer.length;

					int sourcePosition = sourceIndex + thisMatchLength;
					int targetPosition = index + thisMatchLength;

					// extend this match
					while (sourcePosition < sourceBytes.length && targetPosition < targetBytes.length && sourceBytes[sourcePosition] == targetBytes[targetPosition]) {
						sourcePosition++;
						targetPosition++;
						totalProcessed++;
						thisMatchLength++;
					}

					// extend the match backwards
					while (sourceIndex - 1 > 0 && index - 1 > 0 && sourceBytes[sourceIndex - 1] == targetBytes[index - 1]) {
						sourceIndex--;
						index--;

						totalProcessed++;
						thisMatchLength++;
					}

					// renewed match? create new segment!

					FilePart filePart = new FilePart();
					filePart.subFile = subFile;
					filePart.partIndex = sourceIndex;
					filePart.length = thisMatchLength;
					foundFileParts.add(filePart);

					FileSegment segment = new FileSegment(this);
					segment.wholeFileSegmendStartIndex = index;
					segment.segmentLength = thisMatchLength;
					segment.parts.add(filePart);
					filePart.segment = segment;
					foundFileSegments.add(segment);

					sourceIndex += thisMatchLength;
					index += thisMatchLength;
				} else if (totalProcessed > 0) {
					if (fullMatchesOnly) {
						return false;
					}
					break;

				} else {
					if (subFile instanceof EmptySubFile) {
						return false;
					}

					// With no hit yet, probes are tried at source offsets 0, 1000 and 2000. After
					// the third miss sourceIndex jumps to the end, which exits the loop.
					int maxIterations = 2;
					if (iteration < maxIterations) {
						// skip part of the file and try again
						sourceIndex += SEARCH_WINDOW;
					} else {
						// abandon searching for this file
						if (iteration == maxIterations) {
							sourceIndex = sourceBytes.length;
						} else {
							break;
						}
					}
					iteration++;
					continue;
				}
			}

			if (foundFileParts.size() == 0) {
				return false;
			}

			subFile.fileParts.addAll(foundFileParts);

			// Insert file segments into the whole file
			int matchCount = 0;
			String matchFilename = null;

			Collections.sort(foundFileSegments);

			// Other jobs for this same whole file may be adding segments at the same time, hence
			// the lock around each add.
			for (int i = foundFileSegments.size() - 1; i >= 0; i--) {
				FileSegment seg = foundFileSegments.get(i);
				synchronized (segments_LOCK) {
					segments.add(seg);
				}

				if (matchFilename == null) {
					matchCount = 1;
					matchFilename = seg.parts.get(0).subFile.file.getName();
				} else if (matchFilename.equals(seg.parts.get(0).subFile.file.getName())) {
					matchCount++;
				} else {
					matchCount = 1;
					matchFilename = seg.parts.get(0).subFile.file.getName();
				}
			}

			return true;
		} finally {
			fileCache.releaseFile(subFile.file);
			fileCache.releaseFile(originalFile);
		}
	}

	/**
	 * Takes candidate origins from the indexer and skips those before afterOuterIndex or those
	 * that would run past the end. It verifies each remaining one byte by byte and returns the
	 * first that matches fully, or -1.
	 */
	public static int indexOf(ByteArraySubIndexer subIndexer, byte[] outerArray, byte[] smallerArray, int afterOuterIndex) {
		int[] originsFor = subIndexer.getOriginsFor(smallerArray);
		for (Integer index : originsFor) {
			if (index < afterOuterIndex) {
				continue;
			}
			if (index + smallerArray.length > outerArray.length) {
				continue;
			}
			boolean found = true;
			for (int j = 0; j < smallerArray.length; j++) {
				if (outerArray[index + j] != smallerArray[j]) {
					found = false;
					break;
				}
			}
			if (found) return index;
		}
		return -1;
	}

	/**
	 * Brute-force scan that compares the first and last bytes before the full comparison. For an
	 * outer length of 10 and a pattern of 4, positions 0 to 6 are tried.
	 */
	public static int indexOf(byte[] outerArray, byte[] smallerArray, int afterOuterIndex) {
		OUTER: for (int i = afterOuterIndex; i < outerArray.length - smallerArray.length + 1; ++i) {
			if (i + smallerArray.length > outerArray.length) {
				break OUTER;
			}
			boolean found = true;
			if (outerArray[i] == smallerArray[0] && outerArray[i + smallerArray.length - 1] == smallerArray[smallerArray.length - 1]) {
				for (int j = 0; j < smallerArray.length; ++j) {
					if (outerArray[i + j] != smallerArray[j]) {
						found = false;
						break;
					}
				}
			} else {
				found = false;
			}
			if (found) return i;
		}
		return -1;
	}
}
