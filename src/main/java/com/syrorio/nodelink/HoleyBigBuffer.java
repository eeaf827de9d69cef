/*
 * Reassembles a byte stream from packets tagged with absolute stream offsets and serves it through
 * the InputStream read methods. Writers call addData or fyi, and subAddData first feeds recreated
 * packets from the NodeLink, then places the packet, then retries cached out-of-order packets. A
 * gap ahead of the expected offset triggers a restart request. Received ranges live in valids,
 * with their bytes at the same index in datas, and readers pull them in order once they are
 * contiguous from startingPoint. All this shared state is guarded by LOCK, on which readers wait
 * for data and writers wait for space.
 */
package com.syrorio.nodelink;

import com.syrorio.nodelink.utils.PacketPool;
import com.syrorio.nodelink.vis.NLOptimisationFeed;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

import utils.progtools.clock.TimingClock;

public class HoleyBigBuffer extends InputStream {
	
	/**
	 * Monitor guarding the span lists, datas, dataBuf and the offsets; wait and notify on it pair
	 * readers with writers.
	 */
	final Object LOCK = new Object();
	
	/**
	 * Received ranges in offset order; element i of datas holds the bytes of element i here, so
	 * both lists are inserted into and removed from together.
	 */
	final LinkedList<Span>		valids	= new LinkedList<Span>();
	/**
	 * Gaps still awaiting a patch, in offset order; the first one bounds how far a reader can
	 * read.
	 */
	final LinkedList<Span>	holes	= new LinkedList<Span>();
	
	long oldRestartPoint = 0;
	/**
	 * Pending restart, marked by end -1; while it is set, packets starting past its start are
	 * dropped.
	 */
	Span restartSpan = null;
	
	final LinkedList<byte[]> datas = new LinkedList<byte[]>();
	int	validLength = 0;
	
	/**
	 * Packet currently handed out to readers; dataPtr is the next unread index, and the packet
	 * counts as consumed once dataPtr reaches its length.
	 */
	byte[]	dataBuf = new byte[0];
	int		dataPtr = 0;
	
	boolean isClosed = false;
	
	/**
	 * Wrapped and thrown by throwError when a read reaches the end of a closed stream.
	 */
	IOException fatalerror = null;
	
	/**
	 * These let each side notify only when the other is actually blocked on LOCK.
	 */
	boolean waitingForData = false;
	boolean waitingForSpace = false;
	
	/**
	 * ooop_MAX caps the cached out-of-order packets before a restart is forced; max_buf caps the
	 * buffered bytes, and a negative value turns off waiting for space.
	 */
	int ooop_MAX = 80;
	int max_buf = 400000;
	
	final NodeLink mynl;
	
	public HoleyBigBuffer(NodeLink mynl, int ooopMax, int max_buffer, String threadPostfix) {
		this.mynl = mynl;
		this.ooop_MAX = ooopMax;
		this.max_buf = max_buffer;
		// request hole clocks...
		HoleRequestThread.register(this);
	}
	
	/**
	 * Retries until getLengthOfAll completes without throwing, since it reads the lists without
	 * holding LOCK.
	 */
	public long getSize() {
		while (true) {
			try {
				return getLengthOfAll();
			} catch (Exception e) {
			}
		}
	}
	
	/**
	 * Offset of the first byte not yet moved into dataBuf; byteCount totals the bytes moved and
	 * must equal it after every move.
	 */
	long startingPoint = 0;	
	long byteCount = 0;
	
	/**
	 * Measures from the first buffered valid to the farthest end of valids or holes; valids
	 * 100-150 and 200-250 with hole 150-200 give 250 - 100 = 150.
	 */
	private long getLengthOfAll() {
		return getEndOfAll() - getStartOfValids();
	}
	
	private long getStartOfValids() {
		if (valids.isEmpty()) return startingPoint;
		return valids.getFirst().start;
	}
	
	private long getEndOfValids() {
		if (valids.isEmpty()) return startingPoint;
		return valids.getLast().end;
	}
	
	private long getEndOfAll() {
		return Math.max(getEndOfValids(), getEndOfHoles());
	}
	
	private long getEndOfHoles() {
		if (holes.isEmpty()) return startingPoint;
		return holes.getLast().end;
	}
	
	private long getValidSoFar() {
		return startingPoint+getValidLength();
	}
	
	/**
	 * Bytes readable without crossing a gap: the whole valids range when there are no holes, else
	 * up to the first hole, so startingPoint 100 with a hole at 150 gives 50.
	 */
	private long getValidLength() {
		if (valids.isEmpty()) return 0;
		if (holes.isEmpty()) {
			Span first = valids.getFirst();
			Span last = valids.getLast();
			return last.end-first.start;
		} else {
			Span last = holes.getFirst();
			return Math.max(0, last.start-startingPoint);
		}
	}	
	
	/**
	 * The caller must hold LOCK, because LOCK.wait throws IllegalMonitorStateException otherwise;
	 * interrupts are swallowed and the condition rechecked, so only data or close ends the wait.
	 */
	private void waitUntilData() {
		InfiniteLoop il = new InfiniteLoop();
		while (getValidLength() <= 0 && !isClosed) {
			il.LOOP();
			try {
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("[HBB] reading thread waiting for data ("+startingPoint+", "+getValidLength()+")");
					printHoles();
					printValids();
				}
				waitingForData = true;
				LOCK.wait();
				waitingForData = false;
				
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("DELETEME - reading thread told data is available "+getValidLength());
					printHoles();
					printValids();
				}
			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * The flag is set before the lock is taken so a waiter that wakes sees it; both readers and
	 * writers are woken.
	 */
	public void setClosed() {
		isClosed = true;
		synchronized (LOCK) {
			if (waitingForData || waitingForSpace) LOCK.notifyAll();
		}
	}
	
	private void throwError() throws IOException {
		if (fatalerror != null) {
			throw new IOException(fatalerror.getMessage(), fatalerror);
		}
	}
	
	final long BW_SAMPLE_MS = 6000;
	
	/**
	 * Bytes read in the current window and the time the window started; maxKB keeps the best rate
	 * seen since clearMaxReadRate.
	 */
	long bwReadBytes = 0;
	long bwReadFinish = TimingClock.currentTimeMillis();
	double maxKB = 0;
	
	public void clearMaxReadRate() {
		maxKB = 0;
	}
	
	public double getMaxReadRate() {
		return maxKB;
	}
	
	/**
	 * Once more than BW_SAMPLE_MS has passed, the rate is bytes per millisecond, i.e. kilobytes
	 * per second with 1000-byte kilobytes; 600000 bytes over 6000 ms gives 100, then the window
	 * restarts.
	 */
	private void bwRead(int len) {
		bwReadBytes += len;

		long Tnow = TimingClock.currentTimeMillis();
		if (Tnow > bwReadFinish+BW_SAMPLE_MS) {
			long delta = Tnow-bwReadFinish;
			double kbPerSec = bwReadBytes / (double)delta;
			
			if (kbPerSec > maxKB) maxKB = kbPerSec;

			bwReadBytes = 0;
			bwReadFinish = Tnow;
		}
	}
	
	final byte[] readOne = new byte[1];
	final InfiniteLoop il_read = new InfiniteLoop();
	
	/**
	 * Loops on the array read while holding LOCK, which the inner synchronized re-enters, until
	 * one byte or -1 arrives; the byte is masked to 0..255.
	 */
	@Override
	public int read() throws IOException {
		if (isClosed && dataPtr >= dataBuf.length && valids.isEmpty()) {
			throwError();
			return -1;
		}
		
		int nread = 0;
		
		il_read.reset();

		synchronized (LOCK) {
			while (true) {
				if ((nread = read(readOne)) > 0) {
					return (0xFF&(int)readOne[0]);
				} else {
					il_read.LOOP();
				}
				if (nread == -1) return -1;
			}
		}
	}
	
	@Override 
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}
	
	/**
	 * Returns at most the rest of the current packet, so one call never spans two packets: with
	 * 100 bytes left and length 512 it copies 100.
	 */
	@Override
	public int read(byte[] b, int off, int length) throws IOException {
		
		if (isClosed && dataPtr >= dataBuf.length && valids.isEmpty()) {
			throwError();
			return -1;
		}
		
		synchronized (LOCK) {
			if (isClosed && getValidLength() == 0 && dataPtr >= dataBuf.length) {
				throwError();
				return -1;
			}
		
			// get next packet
			getNextData();
			
			// Checked again because waitUntilData also returns on close with no data, leaving
			// dataBuf exhausted.
			if (isClosed && getValidLength() == 0 && dataPtr >= dataBuf.length) {
				throwError();
				return -1;
			}
		
			// read across appropriate components..
			int tmplen = dataBuf.length - dataPtr;
			if (tmplen <= length) {
				bwRead(tmplen);
				System.arraycopy(dataBuf, dataPtr, b, off, tmplen);
				dataPtr += tmplen;
				return tmplen;
			} else {
				bwRead(length);
				System.arraycopy(dataBuf, dataPtr, b, off, length);
				dataPtr += length;
				return length;
			}
		}
	}
	
	// DATA
	private void getNextData() {
		// Runs only once dataBuf is consumed: moves the head of datas and valids into dataBuf and
		// advances startingPoint. A head that does not start at startingPoint, or a byte total out
		// of step, throws RuntimeException. Removing a packet frees buffer space, so a writer
		// waiting for space is woken.
		if (dataPtr >= dataBuf.length) {
			// finished with the current data, get the next packet. Wait if there aren't any (to be precise, wait if
			// there *isn't enough* and it hasn't been closed).
			waitUntilData();
			
			if (!isClosed || getValidLength() > 0) {
				// free up.
				dataBuf = datas.removeFirst();
				Span span = valids.removeFirst();
				if (span.start != startingPoint) {
					System.err.println("*** VALID START NOT SAME AS STARTING POINT "+span+" vs "+startingPoint);
					throw new RuntimeException("*** VALID START NOT SAME AS STARTING POINT "+span+" vs "+startingPoint);
				}
				doneWithSpan(span);
								
				startingPoint = span.end;
				byteCount += dataBuf.length;
				if (byteCount != startingPoint) {
					System.err.println("*** BYTE COUNT NOT SAME AS STARTING POINT "+span+", "+byteCount+" vs "+startingPoint);
					throw new RuntimeException("*** BYTE COUNT NOT SAME AS STARTING POINT "+span+", "+byteCount+" vs "+startingPoint);
				}

				// get ready to use a new buffer
				dataPtr = 0;
			}
			
			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] - reading thread freed up "+dataBuf.length+" of data, new starting point is "+startingPoint);
			
			if (waitingForSpace) {
				LOCK.notifyAll();
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] - reading notified more space is available");
			}
		}
	}
	
	// Out of Band Data
	
	final byte[] empty = new byte[0];
	
	/**
	 * Empty packet announcing the sender's offset, routed through subAddData so that a gap is
	 * noticed; offset 0 is ignored, and so is any FYI while a restart is pending.
	 */
	public void fyi(long start) {
	
		if (start == 0) return;
		
		if (restartSpan == null) {
			if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] Incoming FYI current pos packet "+start);
			
			// piggy back onto the normal way of doing things, but empty.
			subAddData(empty, start);
		}
	}
	
	// Data In (RAW)
	
	public long addData(byte[] dat, long start) {
		return subAddData(dat, start);
	}

	// Holes handling
	
	void requestRestart(long from, long fyiHoleSize, String justification) {
		// Builds a restart span (end -1) stamped with a fresh logical clock and asks the NodeLink
		// to resend from there; fyiHoleSize is passed along unchanged.
		Span tmp = getHole(from, -1, holesLogicalClock++, fyiHoleSize);
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] had to request restart from "+tmp.start);
		
		mynl.requestRestart( justification, tmp.holeClock, tmp.start, tmp.fyiHoleSize);
		// Passing a time 500 ms ahead advances the clock at once only if the interval computed in
		// updateClock is under 500 ms.
		tmp.updateClock(System.currentTimeMillis()+500);
		
		restartSpan = tmp;
	}
	
	/**
	 * Source of increasing stamps for hole and restart requests; each getHole call and each clock
	 * advance takes the next value.
	 */
	long holesLogicalClock = 0;
	
	void requestHole(Span hole) {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] had to request hole "+hole);
		
		mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
		mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
	}
	
	/**
	 * Optional feed; waitingForResend makes it hear each switch between waiting for resends and
	 * fresh data only once.
	 */
	NLOptimisationFeed OPT_FEED;
	boolean waitingForResend = false;
	
	/**
	 * Called repeatedly to re-send requests: it throws when the NodeLink is dead, re-requests
	 * every hole and the pending restart, and refreshes their clocks. The restart is skipped while
	 * a writer waits for space.
	 */
	void requestAllHoles() throws IOException {
		if (!mynl.isAlive()) throw new IOException("NL "+mynl+" is dead, unable to request further resends");
		
		if (restartSpan == null && holes.isEmpty()) {
			if (OPT_FEED != null && waitingForResend) {
				waitingForResend = false;
				System.out.println("[NL Optimisation] Receiving fresh data ->->->");
				OPT_FEED.receivingFreshData();
			}
		} else {
			if (OPT_FEED != null && !waitingForResend) {
				waitingForResend = true;
				System.out.println("[NL Optimisation] Waiting for resend ->....");
				OPT_FEED.waitingForResend();
			}
			
			synchronized (LOCK) {
				long T = System.currentTimeMillis();

				for (Span hole : holes) {
					mynl.requestHolePatch(hole.holeClock, hole.start, hole.end);
					hole.updateClock(T);
				}
				
				if (restartSpan != null && !waitingForSpace) {
					if (mynl == null) System.out.println("WARNING MYNL:"+mynl);
					
					mynl.requestRestart(
							"HBB is full up but waiting for patches "
							+ "(holes="+holes.size()+") "
							+(restartSpan != null ? restartSpan : "(no restart span)"),
							restartSpan.holeClock,
							restartSpan.start,
							restartSpan.fyiHoleSize);
					restartSpan.updateClock(T);
				}
			}
		}
		
	}
	
	/**
	 * Widest offset range that one hole request covers.
	 */
	final static long MAX_PACKETS_PER_HOLE = 5000;
	
	/**
	 * Splits the gap into chunks: from 0 to 12000 gives 0-5000, 5000-10000 and 10000-12000, each
	 * queued and requested.
	 */
	void addHole(long from, long to) {
		System.out.println("[NL HBB] Hole detected: "+from+" "+to+" ("+(to-from)+")");
		
		synchronized (LOCK) {
			while (to-from > MAX_PACKETS_PER_HOLE) {
				Span hole = getHole(from, from+MAX_PACKETS_PER_HOLE, holesLogicalClock++, 0);
				from += MAX_PACKETS_PER_HOLE;
				
				holes.addLast(hole);
				requestHole(hole);
			}
			
			if (to-from > 0) {
				Span hole = getHole(from, to, holesLogicalClock++, 0);
				from += MAX_PACKETS_PER_HOLE;
				
				holes.addLast(hole);
				requestHole(hole);
			}
		}
	}

	/**
	 * While this is positive, each incoming packet is logged and the count goes down by one.
	 */
	int printPacketsNminus = 0;

	/**
	 * Out-of-order packets held until the gap before them closes; if the newest 20 are all empty
	 * FYIs, a restart is forced.
	 */
	final ArrayList<Packet> ooop = new ArrayList<Packet>();
	final int ooop_FAIL_ON_FYIS_ONLY = 20;
	
	// stream composition - holes
	static class Packet {
		final byte[] dat;
		final long start;
		public Packet(byte[] dat, long start) {
			this.dat = dat;
			this.start = start;
		}
	}
	
	/**
	 * Last offset filled from a recreated packet, used only to report a repeat.
	 */
	long lastRecreated = -999;
	
	final InfiniteLoop il_subAddData = new InfiniteLoop();
	
	/**
	 * For a non-empty packet that is not at the next required offset, phase one pulls recreated
	 * packets from the NodeLink for that offset until none is available. Phase two places this
	 * packet. Unless that returned -1, phase three rescans ooop, applies the first cached packet
	 * that fits and restarts the scan, drops entries that return -5, and stops when a pass uses
	 * none. More than 60 recreated packets asks the NodeLink to slow down.
	 */
	private long subAddData(byte[] dat, long start) {
		
		long nextPacketRequired = getNextPacketRequired();
		
		int recreatedCount = 0;
		
		synchronized (LOCK) {
			while (nextPacketRequired != start && dat.length != 0) {
				byte[] recreated = mynl.getRecreatedPacket(nextPacketRequired);
				if (recreated == null) break; // Not recreated yet. - This fixes holes
				else {
					if (lastRecreated == nextPacketRequired) (new Throwable("DUPLICATE RECREATION?")).printStackTrace();
					lastRecreated = nextPacketRequired;
					recreatedCount++;
					subAddDataProcess(recreated, nextPacketRequired, false);
				}

				nextPacketRequired = getNextPacketRequired();
			}
		}

		start = subAddDataProcess(dat, start, false);

		int ooopFilledCount = 0;
		
		if (start != -1) {
			synchronized (LOCK) {
				while (!ooop.isEmpty()) {
					if (NodeLink.VERBOSE_OOOP) System.out.println("[NL HBB] "+ooop.size()+" cached ooo packets");
	
					boolean usedOoop = false;
					for (int i=0;i<ooop.size();i++) {
						Packet p = ooop.get(i);
						long nret = subAddDataProcess(p.dat, p.start, true);
						if (nret == -5) {
							// packet already received, remove it
							ooop.remove(i--);
							if (NodeLink.VERBOSE_OOOP) System.out.println("[NL HBB] Trimmed to "+ooop.size()+" cached ooo packets");
							continue;
						} else if (nret == -1) {
							continue; // no good. move along.
						} else {
							ooopFilledCount++;
						}
						if (NodeLink.VERBOSE_OOOP) System.out.println("[NL HBB] Processed out of order packet "+p.start);
						ooop.remove(i);
						usedOoop = true;
						start = nret;
						break;
					}
					if (!usedOoop) break;
				}
			}
		}
		
		if (recreatedCount > 0 || ooopFilledCount > 0) {
			System.out.println("[NL HBB] Patched RS="+recreatedCount+" OOOP="+ooopFilledCount);
			
			if (recreatedCount > 60) {
				mynl.requestSlowdown("large area");
			}
		}
		
		return start;
	}
	
	/**
	 * The restart point if one is pending, else the end of all valids and holes.
	 */
	private long getNextPacketRequired() {
		synchronized (LOCK) {
			return restartSpan != null ? restartSpan.start : getEndOfAll();
		}
	}
	
	/**
	 * Returns -1 when the packet is dropped, cached or cannot be placed, -5 when it lies wholly
	 * before the current end, and getValidSoFar() when an append leaves no holes or a patch fills
	 * the first hole.
	 */
	private long subAddDataProcess(byte[] dat, long start, boolean fromCache) {
		
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] incoming data packet ("+start+" - "+(start+dat.length)+")");

		if (printPacketsNminus > 0) {
			printPacketsNminus--;
			System.out.println("[NL HBB] --p(" + (15 - printPacketsNminus) + ")-- " + start + " -> " + (start + dat.length) + " (" + dat.length + ")");
		}
		
		synchronized (LOCK) {
			boolean inDetail=false;
			if (restartSpan != null) {
				// Packets past the restart point are dropped; one exactly at it clears the restart
				// and is handled as normal, and earlier ones fall through.
				if (start > restartSpan.start) {
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] ignored "+start+" (!= "+restartSpan.start+")");
					return -1;	// ignore, waiting for this patch.
				} else if (start == restartSpan.start) {
					System.out.println("[NL HBB] ***restart "+start+" ("+getEndOfAll()+") picked up OK (+"+(start-oldRestartPoint)+"b since last one)");
					
					oldRestartPoint = start;
					
					restartSpan = null;
					inDetail = true; 
					
					System.out.println("[NL HBB] ***restart "+start+" ("+getEndOfAll()+") picked up OK (+"+(start-oldRestartPoint)+"b since last one)");
				}
			}
			
			long endAll = getEndOfAll();
			
			// With this true, a gap always takes the cache-or-restart path, never addHole.
			final boolean DONT_PATCH_HOLES_JUST_RESTART = true;
			final boolean DONT_MAKE_HOLES_AFTER_HOLES = false;
			
			// Wholly before the end, e.g. end 1000 and a 50-byte packet at 900; a 100-byte packet
			// at 900 ends exactly at 1000 and goes to the patch path instead.
			if (start+dat.length < endAll) {
				if (inDetail) System.out.println("[NL HBB] Remove from cache");
				return -5;		// remove from cache
			} else if (start > endAll) {
				if (inDetail) System.out.println("[NL HBB] Hole");
				// Cached packets never trigger restarts or get cached again.
				if (fromCache) {
					return -1; // don't make holes from this stuff.
				}
				// Gap ahead: this logs sparsely (for an FYI, the first cached packet, every 40th
				// and at the cap), then caches the packet or forces a restart, returning -1 either
				// way.
				if (DONT_PATCH_HOLES_JUST_RESTART || (DONT_MAKE_HOLES_AFTER_HOLES && endAll > getEndOfValids())) {
					
					// hole into restart requirement...
					
					if (dat.length == 0 || ooop.isEmpty() || ooop.size() % 40 == 0 || ooop.size() == ooop_MAX) {
						String connectionID = "unconnected";
						if (mynl != null) connectionID = mynl.getConnectionID();
						if (ooop.size() == ooop_MAX) {
							System.out.println("[HoleyBigBuffer "+connectionID+"] Expected "+endAll+", Got "+start+" (gap "+(endAll-start)+") "+(dat.length == 0 ? "(FYI)" : "(Data)")+" (ooop="+ooop.size()+" max)");
						} else {
							System.out.println("[HoleyBigBuffer "+connectionID+"] Expected "+endAll+", Got "+start+" (gap "+(endAll-start)+") "+(dat.length == 0 ? "(FYI)" : "(Data)")+" (ooop="+ooop.size()+")");
						}
					}

					boolean noRealDataComingThrough = false;
					if (ooop.size() > ooop_FAIL_ON_FYIS_ONLY) {
						boolean allFYI = true;
						// Scans only the newest ooop_FAIL_ON_FYIS_ONLY entries: with 25 cached,
						// indices 5 to 24.
						for (int i=ooop.size()-ooop_FAIL_ON_FYIS_ONLY;i<ooop.size();i++) {
							Packet p = ooop.get(i);
							if (p.dat.length > 0) {
								allFYI = false;
							}
						}
						if (allFYI) {
							noRealDataComingThrough = true;
						}
					}
					
					// Drops the cache, reports failed recreation at the required offset and
					// restarts from endAll; fyiHoleSize is endAll - start, e.g. 1000 - 1500 =
					// -500.
					if (noRealDataComingThrough || ooop.size() >= ooop_MAX) {
						ooop.clear();

						mynl.dumpRecreatedPacketFail(getNextPacketRequired());
						
						requestRestart(endAll, endAll-start, "ooop maxed out");	
					} else {
						// FYIs are cached too, and these are what the all-FYI check above counts.
						ooop.add(new Packet(dat, start));
					}
					return -1;
				} else {
					// hole
					addHole(endAll, start);
					endAll = getEndOfAll();
				}
			}
			
			if (dat.length > 0) {
				if (inDetail) System.out.println("[NL HBB] Non empty packet");
				if (start == endAll) {
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] valid latest data  ("+start+" == "+endAll+")");
					
					boolean printValids = false;
					il_subAddData.reset();
					// Waits while incoming plus buffered plus unread bytes exceed max_buf: with
					// max_buf 400000, 399000 buffered, 500 unread and 1000 incoming, the total of
					// 400500 is over. An empty buffer, close, or a negative max_buf skips the
					// wait.
					while (!isClosed && dat.length + getLengthOfAll() + (dataBuf.length-dataPtr) > max_buf && (!valids.isEmpty() || !holes.isEmpty()) &&  max_buf >= 0) {
						il_subAddData.LOOP();
						
						// With holes present the reader cannot pass the first hole to free space,
						// so the packet is dropped and a restart from endAll is requested instead
						// of waiting.
						if (!holes.isEmpty()) {
							// Verbose is forced on so that the dumps below print, then restored.
							boolean oldVerbose = NodeLink.VERBOSE_HOLEY_BIG_BUFFER;
							NodeLink.VERBOSE_HOLEY_BIG_BUFFER = true;
							
							System.out.println("[NL HBB] full up and unable to wait for space ("+waitingForData+")");
							printHoles();
							printValids();
							
							NodeLink.VERBOSE_HOLEY_BIG_BUFFER = oldVerbose;
							
							if (restartSpan == null) {
								requestRestart(endAll, 0, "ooop not maxed out");
							}
							// ignore..
							return -1;
						} else if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
							System.out.println("[NL HBB] waiting for space ("+waitingForData+")");
						}
						waitingForSpace = true;
						try {
							LOCK.wait();
						} catch (InterruptedException e) {
						}
						waitingForSpace = false;
						if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] got space ("+waitingForData+")");
						printValids = true;
					}
					
					datas.addLast(dat);
										
					Span span = getValidSpan(start, start+dat.length);
					valids.addLast(span);
					
					if (printValids) {
						printHoles();
						printValids();					
					}
					
					// Wakes the single reader that may be blocked in waitUntilData.
					if (waitingForData) LOCK.notify();
					
					return (holes.isEmpty() ? getValidSoFar() : -1);
					
				} else {
					// Patch path: the packet must start exactly at a hole and end exactly at its
					// end, else -1. The hole span itself becomes the valid span, inserted before
					// the first valid that starts after it, right after a valid ending at its
					// start, or at the end. firstHole stays true only when index 0 matched or
					// there are no holes, and only then does the readable range grow and the
					// reader get woken.
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] patch (" + start + " < " + endAll + ")");
					boolean applied = false;
					boolean firstHole = true;
					for (int i = 0; i < holes.size(); i++) {
						Span hole = holes.get(i);
						if (start != hole.start) {
							firstHole = false;
							continue;
						}
						if (start + dat.length != hole.end) {
							// application of patch is impossible, valid packet in the way.
							return -1;
						}

						applied = true;
						
						System.out.println("DELETEME applied patch to " + hole);
						printHoles();
						
						// matching patch
						holes.remove(i--);
						
						printHoles();
						printValids();
						
						// place into valids at this point
						boolean added = false;
						if (!valids.isEmpty()) {
							for (int k=0;k<valids.size();k++) {
								Span valid = valids.get(k);
								if (start < valid.start) {
									valids.add(k, hole);
									datas.add(k, dat);
									added = true;
									break;
								} else if (valid.end == start) {
									valids.add(k+1, hole);
									datas.add(k+1, dat);
									added = true;
									break;
								} else if (k == valids.size()-1 && start > valid.end) {
									valids.add(hole);
									datas.add(dat);
									added = true;
								}
							}
						} else {
							valids.add(hole);
							datas.add(dat);
							added = true;
						}
						if (!added) {
							System.err.println("*** VALID "+hole+" NOT ADDED TO LIST FOR SOME REASON");
							printValids();
							throw new RuntimeException("*** VALID "+hole+" NOT ADDED TO LIST FOR SOME REASON");
						}
						
						printValids();
						
						if (firstHole) {
							if (waitingForData) LOCK.notify();
						}
						break;
					}
					if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER && applied) System.out.println("[NL HBB] patch just didn't match at all");
					
					if (firstHole) {
						return getValidSoFar();
					} else {
						return -1;
					}
				}
			} else {
				// An empty packet that is not past the end has nothing to store.
				if (inDetail) System.out.println("[NL HBB] Empty packet");
				if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
					System.out.println("[NL HBB] Empty packet before current valid position");
				}
				return -1;
			}
		}
	}
	
	private void printValids() {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("Valids:");
			for (Object valid : valids) System.out.println(valid);
		}
	}
	
	private void printHoles() {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) {
			System.out.println("Holes:");
			for (Object hole : holes) System.out.println(hole);
		}
	}
	
	// Pooling
	
	final PacketPool<Span> pool = new PacketPool<Span>(100);
	
	/**
	 * Reuses a pooled span when the pool gives one; only start and end are set here.
	 */
	private Span getValidSpan(long start, long end) {
		Span span = pool.getFromPool();
		if (span == null) {
			span = new Span();
		}
		span.start = start;
		span.end = end;
		return span;
	}
	
	/**
	 * end -1 marks a restart span; realClock starts at the current time for updateClock.
	 */
	private Span getHole(long start, long end, long holeClock, long fyiHoleSize) {
		if (NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB]    adding " + (end == -1 ? "restart" : "") + " hole: " + start + " " + end + " (" + (end != -1 ? ("" + (end - start)) : "-") + ")");

		Span tmp = getValidSpan(start,end);
		tmp.holeClock = holeClock;
		tmp.realClock = System.currentTimeMillis();
		tmp.fyiHoleSize = fyiHoleSize;
		return tmp;
	}

	public void requestImmediateRestart() {
		requestRestart(getEndOfAll(), 0, "New patched connection restart");
	}

	
	private void doneWithSpan(Span span) {
		pool.returnToPool(span);
	}
	
	// Classes
	
	class Span {
		/**
		 * Inner class, so updateClock can reach mynl and holesLogicalClock; holeClock is the stamp
		 * sent with requests, and realClock is the wall time it was last advanced.
		 */
		long start, end;
		long holeClock;
		long realClock;
		long myClockCount = 0;
		long fyiHoleSize;
		
		@Override
		public String toString() {
			return "(" + start + " - " + end + " clock=" + holeClock + ")";
		}

		/**
		 * The interval is (RTT + 600 + min(2000, 250 per advance)) × 1.1, clamped to 200..5000 ms
		 * and truncated to a long: RTT 100 after two advances gives 1200 × 1.1 = 1320. Once more
		 * than that has passed since realClock, a fresh logical stamp is taken.
		 */
		public void updateClock(long tnow) {
			long updateTime = mynl.getLatestRTT()+100+500+Math.min(2000, myClockCount*250);
			updateTime *= 1.1;
			updateTime = Math.max(200, updateTime);
			updateTime = Math.min(5000, updateTime);
			
			if (tnow - realClock > updateTime) {
				if (end == -1 && NodeLink.VERBOSE_HOLEY_BIG_BUFFER) System.out.println("[NL HBB] restart span clock updated (every "+updateTime+") (based on rtt="+mynl.getLatestRTT()+")");
				myClockCount++;
				holeClock = holesLogicalClock++;
				realClock = tnow;
			}
		}
	}

}
