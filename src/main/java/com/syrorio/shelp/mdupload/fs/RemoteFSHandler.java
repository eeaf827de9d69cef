/*
 * Serves filesystem requests that arrive as Messages by turning each message type into a call on a
 * GenericFS and building a reply message. The constructor that takes a MachineStream starts a
 * transaction server on stream channel 7770. Both its request handler and its one-way listener
 * pass in-range message types to handle. Listing a directory registers it with a directory poller,
 * whose callbacks set flags that a blocked "wait on dir change" request reports and then clears.
 * File transfers open a FileMirror on a caller-chosen channel and cache it by channel so a later
 * cancel request can reach it.
 */
package com.syrorio.shelp.mdupload.fs;

import com.syrorio.shelp.mdupload.LossyClient;
import com.syrorio.shelp.mdupload.fs.journal.FSEvent;
import com.syrorio.shelp.util.MachineStream;

import java.io.File;
import java.util.List;

import valriza.message.Message;

import utils.files.FileMirror;
import utils.files.watch.DirChangeListener;
import utils.files.watch.DirChangePoller;
import utils.message.transaction.multi.BasicMTTransactionServer;
import utils.ostools.OS;
import utils.progtools.Cache;
import utils.progtools.mutex.UnqueuedSemaphore;
import utils.swing.components.path.elements.OSXVolumeUtil;

public class RemoteFSHandler implements DirChangeListener {
	/**
	 * Target of every filesystem operation that handle performs.
	 */
	private GenericFS fs;
	/**
	 * Both stay null when only the one-argument constructor is used; die checks for that.
	 */
	private MachineStream ms;
	private BasicMTTransactionServer mts;

	/**
	 * Set by the poller callbacks and read, then cleared, by the wait-on-change request, always
	 * while holding the dirChangePoller monitor.
	 */
	private boolean dirChanged = false;
	private boolean rootsChanged = false;

	private final DirChangePoller dirChangePoller = new DirChangePoller(true) {
		@Override
		protected File[] getRoots() {
			// On macOS the roots come from OSXVolumeUtil rather than File.listRoots.
			if (OS.isMacOS()) {
				return OSXVolumeUtil.getMacRoots();
			} else
				return File.listRoots();
		}
	};

	public RemoteFSHandler(GenericFS fs) {
		this.fs = fs;

		// Registers this handler so that the poller calls dirChanged and rootsChanged.
		dirChangePoller.addListener(this);
	}

	public RemoteFSHandler(GenericFS fs, MachineStream ms) {
		this(fs);
		this.ms = ms;
		// Input and output both use channel 7770 of the MachineStream, so replies go back on the
		// channel the requests came in on.
		mts = new BasicMTTransactionServer("RemoteFSHandler", ms.in.getInputStream((short) 7770, "MachineStream"),
			ms.out.getOutputStream((short) 7770), msg -> {
				int type = msg.getType();
				// only requests within the remote FS type range are handled
				if (type > 1589723136 && type < 1589727231) {
					Message response = handle(msg, ms);
					if (response == null)
						return new Message(-286392320);
					else
						return response;
				}
				// Out-of-range requests get this fixed reply type without touching the filesystem.
				return new Message(-404291584);
			}, 5, 10, true);
		// One-way messages are handled only for their side effects, and any reply built by handle
		// is discarded.
		mts.setSingleMessageListener((msg) -> {
			int type = msg.getType();
			if (type > 1589723136 && type < 1589727231)
				handle(msg, ms);
		});
	}

	/**
	 * Each shutdown has its own try, so a failure while closing the stream still lets the
	 * transaction server shut down; both exceptions are ignored.
	 */
	public void die() {
		try {
			if (ms != null) {
				ms.shutdown("RemoteFSHandler closed");
			}
		} catch (Exception x) {
		}
		try {
			if (mts != null) {
				mts.shutdown();
			}
		} catch (Exception x) {
		}
	}

	/**
	 * Each transfer takes one permit around waitForFinish and returns it in a finally block, even
	 * if waiting throws.
	 */
	UnqueuedSemaphore semaphore = new UnqueuedSemaphore(10);

	/**
	 * Guards mirrorCache, which transfer requests fill and cancel requests read, possibly on
	 * different threads.
	 */
	final Object LOCK = new Object();
	Cache<Short, FileMirror> mirrorCache = new Cache<>("RemoteFSHandlerMirrors", 500);

	/**
	 * Arguments are read in sequence with getNext*, so the read order in each branch must match
	 * the field order the sender appended. A request with nothing to return still gets the plain
	 * reply type. Any exception, including an unrecognised type, becomes the error reply type
	 * carrying the exception's toString text.
	 */
	public Message handle(Message message, MirrorStreamProvider provider) {
		int type = message.getType();
		Message response = null;
		try {
			if (type == 1589723157) { // read file chunk
				GFile path = GFile.fromMessage(message.getNextMessage());
				long start = message.getNextLong();
				int len = message.getNextInt();

				byte[] tmp = fs.readFileChunk(path, start, len);
				response = new Message(1589723177);
				response.append(tmp);
			}else if (type == 1589723158) { // write file chunk
				GFile path = GFile.fromMessage(message.getNextMessage());
				long start = message.getNextLong();
				byte[] dat = message.getNextByteArray();
				long lastmod = message.getNextLong();
				fs.writeFileChunk(path, start, dat, 0, dat.length, lastmod);
			}else if (type == 1589723159) { // delete files
				// Each element of the message is deleted with its own deleteFiles call. If one
				// throws, the earlier ones stay deleted and the rest are skipped.
				for (int i = 0;i<message.length();i++){
					GFile del = GFile.fromMessage(message.getAsMessage(i));
					fs.deleteFiles(new GFile[] {del});
				}
			}else if (type == 1589723160) { // rename file
				GFile path = GFile.fromMessage(message.getNextMessage());
				String name = message.getNextString();

				// The reply carries the file as renamed by fs, not the name sent in.
				GFile np = fs.renameFile(path, name);
				response = new Message(1589723177);
				response.append(np.toMessage(fs));
			}else if (type == 1589723169 || type == 1589723170) { // create folder / create named folder
				GFile path = GFile.fromMessage(message.getNextMessage());
				GFile ge;
				if (type == 1589723169)
					ge = fs.createFolder(path);
				else {
					String newname = message.getNextString();
					ge = fs.createFolder(path, newname);
				}

				response = new Message(1589723177);
				response.append(ge.toMessage(fs));
			}else if (type == 1589723171) { // get parent
				GFile path = GFile.fromMessage(message.getNextMessage());
				GFile ge = fs.getParent(path);
				response = new Message(1589723177);
				response.append(ge.toMessage(fs));
			}

			else if (type == 1589723161) { // list dir
				GFile path = GFile.fromMessage(message.getNextMessage());
				// The start index is optional and defaults to 0 when the message ends after the
				// path.
				int fromIndex = 0;
				if (message.hasNext()){
					fromIndex = message.getNextInt();
				}

				// After listing, the directory is watched, so later changes to it wake a pending
				// wait-on-change request.
				GFile[] tmp = fs.listDir(path,fromIndex);

				// watch the dir
				dirChangePoller.watch(new File(path.path()));

				response = new Message(1589723177);
				for (GFile ge : tmp)
					response.append(ge.toMessage(fs));
			}
			// root request
			else if (type == 1589723168) {
				GVolume[] tmp = fs.listRoots();
				response = new Message(1589723177);
				for (GVolume ge : tmp)
					response.append(ge.toMessage());
			}
			else if (type == 1589723172) { // start journaling
				GFile path = GFile.fromMessage(message.getNextMessage());
				fs.startJournaling(path);
			}else if (type == 1589723173) { // stop journaling
				GFile path = GFile.fromMessage(message.getNextMessage());
				fs.stopJournaling(path);
			}else if (type == 1589723185) { // close file handle
				GFile file = GFile.fromMessage(message.getNextMessage());
				fs.closeFile(file);
			}else if (type == 1589723174) { // journal file created
				GFile journal = GFile.fromMessage(message.getNextMessage());
				GFile file = GFile.fromMessage(message.getNextMessage());
				fs.notifyJournalFileCreated(journal, file);
			}else if (type == 1589723175) { // journal file deleted
				GFile journal = GFile.fromMessage(message.getNextMessage());
				GFile file = GFile.fromMessage(message.getNextMessage());
				fs.notifyJournalFileDeleted(journal, file);
			}else if (type == 1589723176) { // get journal events
				GFile journal = GFile.fromMessage(message.getNextMessage());
				long latestEvent = message.getNextLong();

				List<FSEvent> list = fs.getJournalEvents(journal, latestEvent);

				response = new Message(1589723177);
				for (FSEvent fe : list)
					response.append(fe.toMessage(fs));
			}else if (type == 1589723186) { // get file size
				GFile file = GFile.fromMessage(message.getNextMessage());
				response = new Message(1589723177);
				response.append(fs.getFileSize(file));
			}else if (type == 1589723190) { // get current time
				response = new Message(1589723177);
				response.append(System.currentTimeMillis());
			}else if (type == 1589723187) { // get last modified time
				GFile file = GFile.fromMessage(message.getNextMessage());
				response = new Message(1589723177);
				response.append(fs.getLastModifiedTime(file));
			}else if (type == 1589723188) { // get hashes
				GFile file = GFile.fromMessage(message.getNextMessage());
				boolean entireFile = message.getNextBoolean();

				int[] result = fs.getHashes(file,entireFile);
				response = new Message(1589723177);
				response.append(result);
			}else if (type == 1589723189) { // set last modified time
				GFile file = GFile.fromMessage(message.getNextMessage());
				long time = message.getNextLong();

				fs.setLastModifiedTime(file, time);
			}else if (type == 1589723202) { // wait on dir change
				// Uses the same monitor as dirChanged and rootsChanged, so a change cannot be
				// flagged between the flag check and the wait without being seen. If a flag is
				// already set, the request answers at once; otherwise it waits at least 10000 ms.
				// For example, with STD_TIMEOUT at 30000 the wait is 25000 ms, and at 12000 it is
				// 10000 ms. An interrupt ends the wait early and the flags are reported as they
				// stand.
				synchronized(dirChangePoller) {
					try {
						if (!dirChanged && !rootsChanged)
							dirChangePoller.wait(Math.max(LossyClient.STD_TIMEOUT-5000, 10000));
					} catch (InterruptedException x) {
						
					}
					response = new Message(1589723177);
					response.append(dirChanged);
					response.append(rootsChanged);
					
					// Clearing the flags after the reply is built means each change is reported to
					// one wait request only.
					dirChanged = false;
					rootsChanged = false;
				}
			}else if (type == 1589723201) { // create space report
				GFile file = GFile.fromMessage(message.getNextMessage());

				System.out.println("[RemoteFS] Creating space report for [" + file.path() + "]...");
				byte[] ret = fs.createSpaceReport(file);
				System.out.println("[RemoteFS] Space report complete");
				
				response = new Message(1589723177);
				response.append(ret);
			}else if (type == 1589723193) { // set file length
				GFile file = GFile.fromMessage(message.getNextMessage());
				long length = message.getNextLong();
				fs.setLength(file, length);
			}else if (type == 1589723191) { // receive file
				// The channel is sent as an int and narrowed to short; the mirror runs over the
				// provider's streams on that channel.
				short chan = (short) message.getNextInt();
				GFile file = GFile.fromMessage(message.getNextMessage());
				File local = new File(file.path());

				// Real local file: receive it into the dir/name specified
				System.out.println("[RemoteFS] Receiving file to local dir " + local);

				// mirror copy from the requesting client to this local path
				FileMirror mirror = FileMirror.getFileIntoDir(
					provider.getIn(chan), provider.getOut(chan),
					local, false);

				// Cached by channel so that a cancel request carrying the same channel can find
				// this mirror.
				synchronized (LOCK) {
					mirrorCache.add(chan, mirror);
				}

				// The handling thread blocks here until the transfer finishes, so the reply is
				// sent only after completion.
				semaphore.doWait(1);
				try {
					mirror.waitForFinish();
				} finally {
					semaphore.doSignal(1);
				}

			}else if (type == 1589723200) { // cancel transfer
				short chan = (short) message.getNextInt();

				try {
					synchronized (LOCK) {
						// A failure to cancel is printed and swallowed, so the request still
						// answers with the plain reply type rather than the error type.
						mirrorCache.get(chan).cancelTransfer();
					}
				}catch (Exception x){
					x.printStackTrace();
				}

			}else if (type == 1589723192) { // send file
				short chan = (short) message.getNextInt();
				GFile file = GFile.fromMessage(message.getNextMessage());
				
				File local = new File(file.path());
				
				System.out.println("[RemoteFS] Sending local file " + local);
				FileMirror mirror = FileMirror.putFileIntoDir(
					provider.getIn(chan), provider.getOut(chan),
					local);
				synchronized (LOCK) {
					mirrorCache.add(chan, mirror);
				}

				semaphore.doWait(1);
				try {
					mirror.waitForFinish();
				} finally {
					semaphore.doSignal(1);
				}
			} else {
				// Lands in the catch below, so the sender gets an error reply naming the type in
				// decimal and in hex.
				throw new Exception("Unrecognised FS message " + type + "/" + Integer.toHexString(type));
			}

			if (response == null)
				response = new Message(1589723177);
		} catch (Exception x) {
			x.printStackTrace();
			response = new Message(1589723184);
			response.append("" + x);
		}
		return response;
	}

	@Override
	public void dirChanged(File dir) {
		synchronized(dirChangePoller) {
			dirChanged = true;
			dirChangePoller.notify();
		}
	}

	@Override
	public void rootsChanged(File[] roots) {
		synchronized(dirChangePoller) {
			rootsChanged = true;
			dirChangePoller.notify();
		}
	}
}
