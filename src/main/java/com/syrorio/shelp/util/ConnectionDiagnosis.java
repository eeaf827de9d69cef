package com.syrorio.shelp.util;

import com.syrorio.nodelink.NodeLink;
import com.syrorio.nodelink.NodeLinkStatusListener;
import com.syrorio.nodelink.attempt.Attempt;
import com.syrorio.nodelink.attempt.ConcurrentAttempt;
import com.syrorio.nodelink.attempt.ConcurrentAttemptListener;
import com.syrorio.nodelink.attempt.NodelinkAttempt;
import com.syrorio.nodelink.utils.NodelinkStopper;
import com.syrorio.nodelink.utils.UnqueuedSemaphore;

import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

import utils.stream.StreamUtils;

/**
 * Runs a staged diagnosis over one test link and reports into two buffers, while also counting
 * link failures through the status listener callbacks.
 */
public class ConnectionDiagnosis implements NodeLinkStatusListener, ConcurrentAttemptListener
{
	public static boolean VERBOSE_PROGRESS = false;
	
	public static boolean PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE = false;
	
	public static long STOPMEIN = 180000;
	public static long DIAGNOSIS_MIN_MS = 4000;
	
	/**
	 * Raised by linkDown and by any error that ends the diagnosis. It is never reset, so one
	 * instance's count carries over between diagnoses.
	 */
	int failures = 0;
	
	public ConnectionDiagnosis()
	{
	}
	
	/**
	 * Diagnoses a connection to the server.
	 * Tests connection latency and bandwidth at progressively greater levels.
	 */
	public String[] diagnoseFromClient(NodelinkAttempt orig, boolean quick, boolean extended, boolean liveConnection, StringBuffer sb) 
	{
		// Works on a fresh copy so the caller's attempt object is never connected or reused by the
		// diagnosis.
		orig = orig.cloneNew();
		
		StringBuilder summary = new StringBuilder();
		summary.append(" ").append(orig.getName()).append("\n");
		
		// - string builders for the summary and detailed reports
		sb.append(new Date()).append(": - Diagnosing connection type ").append(orig.getName()).append("\n");
		sb.append(new Date()).append(": -- (Initial Connect)").append("\n");
		
		if (VERBOSE_PROGRESS)
			System.out.println("[ConnectionDiagnosis] Diagnosing connection type "+orig.getName()+"\n");
		
		// - establish a connection to AEM
		// - using a concurrent attempt object, to supply our self as the ConcurrentAttemptListener
		//   for status callbacks regarding this AEM connection
		ConcurrentAttempt cat = new ConcurrentAttempt(this);
		cat.appendAttemptToCurrentLayer(orig);
		long T = System.currentTimeMillis();
		
		// - share a connection to AEM via nodelink
		sb.append(new Date()).append(": --- trying to establish connection\n");
		Attempt attempt = cat.attemptNow();
		if (attempt == null)
		{
			sb.append(new Date()).append(": --- unable to establish a connection\n");
			summary.append(" --- Could not connect to the server.\n");
			// The returned array is always summary, detail, status. A status of "FAIL" is only
			// returned when no connection could be made at all.
			return new String[]{summary.toString(), sb.toString(), "FAIL"};
		}
		
		T = (System.currentTimeMillis()-T);
		sb.append(new Date()).append(": --- connection established OK, took ").append(T).append("ms\n");
		
		if (VERBOSE_PROGRESS)
			System.out.println("[ConnectionDiagnosis] connection established OK, took "+T+"ms\n");
		
		// - a quick diagnosis only checks that a connection can be made
		if (quick)
			return new String[]{summary.toString(), sb.toString(), "OK"};
		
		NodelinkAttempt nla = (NodelinkAttempt)attempt;
		NodeLink sock = nla.getNodeLink();
		
		NodelinkStopper stopper = null;
		if (stopper != null)
			stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
		
		// Registering here lets linkDown raise 'failures' while the tests are running.
		sock.addLinkStatusListener(this);
		
		sb.append(new Date()).append(": --- connection is ").append(sock).append("\n");
		InputStream in   = sock.getInputStream();
		OutputStream out = sock.getOutputStream();
		Random r = new Random();
		// Slot 0 holds the summed latency in ms and slot 1 holds the number of samples. The final
		// report divides slot 0 by slot 1 to get the average.
		long[] latencies = new long[2];
		UnqueuedSemaphore sem = new UnqueuedSemaphore(0);
		try
		{
			// - greet the listener
			StreamUtils.writeLong(out, 944162751881113601L);
			out.flush();
			
			// - is the listener prepared for a diagnosis?
			if (1 != StreamUtils.readInt(in))
				throw new Exception("Server does not allow connection diagnosis (too old?)");
			
			sb.append(new Date()).append(": --- server ready for connection diagnosis\n");
			System.out.println(new Date() + ": beginning diagnosis of " + orig.getName());
			
			if (stopper != null)
				stopper.stopMeIn(STOPMEIN); // max this operation to N mins for fall back reliability
			
			appendFailures(sb);
			// This first check always runs before the average is taken, so slot 1 is at least 1 by
			// then.
			performLatencyCheck(sb,in,out,latencies);
			
			// - check one way traffic - upload
			// - failures are shown at all the checkups further down towards the end of the process,
			//   we keep a count inside 'failures' and append to the report which we send back
			if (stopper != null)
				stopper.stopMeIn(STOPMEIN); // max this operation to N mins for fall back reliability
			
			sb.append(new Date()).append(": -- (Upload Throughput)").append("\n");
			
			if (VERBOSE_PROGRESS)
				System.out.println("[ConnectionDiagnosis] Checking upload throughput\n");
			
			performIncrementalSpeedUpload(sb,in,out,r);
			appendFailures(sb);
			performLatencyCheck(sb,in,out,latencies);
			
			// - check one way traffic - download
			if (stopper != null)
				stopper.stopMeIn(STOPMEIN); // max this operation to N mins for fall back reliability
			
			sb.append(new Date()).append(": -- (Download Throughput)").append("\n");
			
			if (VERBOSE_PROGRESS)
				System.out.println("[ConnectionDiagnosis] Checking download throughput\n");
			
			performIncrementalSpeedDownload(sb,in,out,r);
			appendFailures(sb);
			performLatencyCheck(sb,in,out,latencies);
			
			// - check with multiple connections for throughput testing
			// The two semaphores act as a handshake. Each helper thread releases 'sig' when it
			// reaches a step, and waits on 'sem' before starting the next step.
			UnqueuedSemaphore sig = new UnqueuedSemaphore(0);
			
			if (PERFORM_PARALLEL_CONNECTIONS_IN_DIAGNOSE)
			{
				sb.append(new Date()).append(": -- (Multiple Connections Initial Connect)").append("\n");
				sb.append(new Date()).append(": --- Starting two additional connections...\n");
				
				ArrayList<ConcurrentSpeedTest> tests = new ArrayList<ConcurrentSpeedTest>();
				int N = 2;
				for (int i=0;i<N;i++)
				{
					ConcurrentSpeedTest cst = new ConcurrentSpeedTest(nla,sem,sig);
					cst.start();
					tests.add(cst);
				}
				
				// - wait for them all to start
				if (stopper != null)
					stopper.dontStopMe(); // do not stop me until further notice
				
				// Blocks until every helper has greeted the server, then lets all of them start
				// uploading at the same moment as this thread.
				sig.acquire(N);
				sem.release(N);
				
				sb.append(new Date()).append(": -- (Multiple Connections Upload Throughput)").append("\n");
				sb.append(new Date()).append(": --- Running x3 connection upload bandwidth test...\n");
				if (stopper != null)
					stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
				
				// Uses a throwaway buffer so only the combined total reaches the report. The same
				// applies to the download below.
				double uploadKbPerSec = performIncrementalSpeedUpload(new StringBuffer(),in,out,r);
				appendFailures(sb);
				// Uses the overload without the array, so these samples do not count toward the
				// average latency.
				performLatencyCheck(sb,in,out);
				
				// - wait for them all to stop
				if (stopper != null)
					stopper.dontStopMe(); // do not stop me just yet

				// Waits until every helper has finished uploading before all of them start the
				// download.
				sig.acquire(N);
				sem.release(N);
				
				sb.append(new Date()).append(": -- (Multiple Connections Download Throughput)").append("\n");
				sb.append(new Date()).append(": --- Running x3 connection download bandwidth test...\n");
				if (stopper != null)
					stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
				
				double downloadKbPerSec = performIncrementalSpeedDownload(new StringBuffer(),in,out,r);
				appendFailures(sb);
				performLatencyCheck(sb,in,out);
				
				if (stopper != null)
					stopper.dontStopMe(); // do not stop me any more
				
				// Waits for the helpers' final release. Totals are only read after this point.
				sig.acquire(N);
				
				// - acquire the two totals
				boolean OK = true;
				for (int i=0;i<N;i++)
				{
					ConcurrentSpeedTest cst = tests.get(i);
					// The main link's rate is added to each helper's rate. This is why the report
					// labels the total as "x3".
					uploadKbPerSec += cst.uploadKbPerSec;
					downloadKbPerSec += cst.downloadKbPerSec;
					if (!cst.success)
						OK = false;
				}
				
				// - if all parallel tests succeeded, we show the total up and dl bps across multiple connections at once
				if (OK)
				{
					sb.append(new Date()).append(": --- x3 connection total upload bandwidth was ").append(uploadKbPerSec).append("kb/sec\n");
					sb.append(new Date()).append(": --- x3 connection total download bandwidth was ").append(downloadKbPerSec).append("kb/sec\n");
				}
				else
					sb.append(new Date()).append(": --- x3 connection total was not valid, one or more parallel connections failed\n");
			}
			
			// - check long duration throughput (hopefully we can see here a drop off in Kb when the stream
			//   is ongoing?
			if (extended)
			{
				sb.append(new Date()).append(": -- (Ongoing Upload)").append("\n");
				int KP = 5; // in k per second
				if (stopper != null)
					stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
				
				// With KP=5 and a count of 300, this sends 1500kb paced one chunk per second, so
				// it takes at least about 300 seconds.
				performTimedUpload(sb,in,out,KP,300,r);

				appendFailures(sb);
				performLatencyCheck(sb,in,out,latencies);
				sb.append(new Date()).append(": -- (Ongoing Download)").append("\n");
				
				if (stopper != null)
					stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
				
				performTimedDownload(sb,in,out,KP,300,r);
				appendFailures(sb);
				performLatencyCheck(sb,in,out,latencies);
				sb.append(new Date()).append(": -- (Ongoing Upload)").append("\n");
				
				if (stopper != null)
					stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
				
				performTimedUpload(sb,in,out,KP,300,r);
				appendFailures(sb);
				performLatencyCheck(sb,in,out,latencies);
				sb.append(new Date()).append(": -- (Ongoing Download)").append("\n");
				
				if (stopper != null)
					stopper.stopMeIn(STOPMEIN); // max this operation to 3mins for fall back reliability
				
				performTimedDownload(sb,in,out,KP,300,r);
				appendFailures(sb);
				performLatencyCheck(sb,in,out,latencies);
			}
			
			sb.append(new Date()).append(": --- Average connection latency: ").append((latencies[0]/latencies[1])).append("ms\n");
			
			System.out.println(new Date() + ": diagnosis / 100%");
			StreamUtils.writeInt(out, 93000); // tell the server the diagnosis is complete
			out.flush();
			// Errors from this point on are caught below and counted as a failure like any other.
			Thread.sleep(500); // delay, to allow the server to close the link first
		}
		catch (Throwable t)
		{
			// Any protocol or I/O error ends the remaining steps, but the summary is still built
			// and the status stays "OK".
			sb.append(new Date()).append(": --- failed to test connection ").append(t).append("\n");
			synchronized (this) { failures++; }
			// - let any helper threads still waiting to start a step run to completion
			sem.release(100);
			t.printStackTrace();
		}
		
		// - make sure to stop socket before returning
		try { sock.stop("end of diagnosis, closing test connection to server"); } catch (Throwable e){}
		
		// - summary the users should see
		summary.append(" --- Connected to the server OK, ");
		if (failures > 0)
			summary.append("but the connection died ").append(failures).append(" times.\n");
		else
			summary.append("and the connection was stable (no failures).\n");
		
		return new String[]{summary.toString(), sb.toString(), "OK"};
	}
	
	/**
	 * A helper that opens its own copy of the link and runs the upload and download tests in step
	 * with the main diagnosis.
	 */
	private class ConcurrentSpeedTest extends Thread
	{
		double uploadKbPerSec;
		double downloadKbPerSec;
		boolean success = true;
		
		UnqueuedSemaphore sem,sig;
		NodelinkAttempt nla;
		public ConcurrentSpeedTest(NodelinkAttempt nla, UnqueuedSemaphore sem, UnqueuedSemaphore sig)
		{
			this.sem = sem;
			this.sig = sig;
			this.nla = nla;
		}
		
		@Override
		public void run()
		{
			Random r = new Random();
			nla = nla.cloneNew();
			// If the connect fails, the error is printed and the helper releases both semaphores so
			// the main diagnosis does not wait on it.
			boolean connected = true;
			try { nla.attemptNow(); }catch(Throwable x) { x.printStackTrace(); connected = false; }
			NodeLink sockB = nla.getNodeLink();
			if (!connected || sockB == null)
			{
				success = false;
				sig.release(100);
				sem.release(100);
				return;
			}
			InputStream inB = sockB.getInputStream();
			OutputStream outB = sockB.getOutputStream();
			NodelinkStopper stopper = new NodelinkStopper(sockB);
			stopper.stopMeIn(STOPMEIN); // fallback - 3mins for fall back reliability
			
			try
			{
				StreamUtils.writeLong(outB, 944162751881113601L);
				outB.flush();
				
				if (1 != StreamUtils.readInt(inB))
					throw new Exception("Server does not allow connection diagnosis (too old?)");

				// The stopper is paused while this thread waits on the semaphore, so the wait
				// itself cannot trip the timeout.
				stopper.dontStopMe(); // do not stop me just yet

				// - tell main diagnosis that we have started
				sig.release(1);
				
				// - wait for the diganosis to tell us to go
				sem.acquire(1);
				stopper.stopMeIn(STOPMEIN); // fallback - 3mins for fall back reliability
				System.out.println("Beginning parallel speed upload...");
				this.uploadKbPerSec = performIncrementalSpeedUpload(new StringBuffer(),inB,outB,r);
				System.out.println("Completed parallel speed upload...");
				stopper.dontStopMe(); // do not stop me just yet
				
				sig.release(1);
				
				sem.acquire(1);
				stopper.stopMeIn(STOPMEIN); // fallback - 3mins for fall back reliability
				System.out.println("Beginning parallel speed download...");
				this.downloadKbPerSec = performIncrementalSpeedDownload(new StringBuffer(),inB,outB,r);
				System.out.println("Completed parallel speed download...");

				sig.release(1);
				
				stopper.dontStopMe(); // do not stop me just yet
			}
			catch (Exception x)
			{
				x.printStackTrace();
				success = false;
				// Releasing far more permits than the main thread waits for unblocks every
				// remaining acquire on both semaphores, so the main diagnosis cannot hang on a
				// dead helper.
				sig.release(100);
				sem.release(100);
			}
			
			// - make sure to stop socket before returning
			try { sockB.stop("end of parallel speed diagnosis, closing test connection"); } catch (Exception x){ x.printStackTrace(); }
			
			stopper.dontStopMe(); // do not stop me any more
		}
	}
	
	private void appendFailures(StringBuffer sb)
	{
		sb.append(new Date()).append(": --- total underlying network failures so far: ").append(failures).append(" (").append(failures == 0 ? "OK":"***WARNING***").append(")").append("\n");
	}
	
	private void performLatencyCheck(StringBuffer sb, InputStream in, OutputStream out) throws Exception
	{
		performLatencyCheck(sb,in,out,null);
	}
	
	/**
	 * Measures one round trip: send the request value, then wait for the server to answer 1. Any
	 * other answer aborts the diagnosis.
	 */
	private void performLatencyCheck(StringBuffer sb, InputStream in, OutputStream out, long latencies[]) throws Exception
	{
		long T = System.currentTimeMillis();
		StreamUtils.writeInt(out,96000);
		out.flush(); 
		if (1 != StreamUtils.readInt(in))
			throw new Exception("Unexpected response after latency check\n");
		
		T = (System.currentTimeMillis()-T);
		sb.append(new Date()).append(": --- Connection latency is (").append(T).append("ms)\n");
		if (latencies != null)
		{
			latencies[0] += T;
			latencies[1] += 1;
		}
	}
	
	// - the upload speed check repeats upload tests with growing amounts of data until a single
	//   run takes at least DIAGNOSIS_MIN_MS, then reports the rate of that run
	private double performIncrementalSpeedUpload(StringBuffer sb, InputStream in, OutputStream out, Random r) throws Exception
	{
		return performIncrementalSpeedTest(sb,in,out,r,true);
	}
	
	private double performIncrementalSpeedDownload(StringBuffer sb, InputStream in, OutputStream out, Random r) throws Exception
	{
		return performIncrementalSpeedTest(sb,in,out,r,false);
	}
	
	/**
	 * Repeats a fixed-size transfer with a growing chunk count until one run lasts at least
	 * DIAGNOSIS_MIN_MS. Only that last run's rate is reported, in kb/sec.
	 */
	private double performIncrementalSpeedTest(StringBuffer sb, InputStream in, OutputStream out, Random r, boolean upload) throws Exception
	{
		sb.append(new Date()).append(": --- transferring data to ascertain ").append((upload ? "up" : "down")).append("load bandwidth...\n");
		int K = 10; // in kb
		int N = 5; // minimum number of Kb chunks to send each run
		
		long T = 0;
		long min = DIAGNOSIS_MIN_MS;
		
		// - the idea is, we scale up the amount of bytes to be sent in each run until it
		//   takes at least DIAGNOSIS_MIN_MS to send them
		while (T < min)
		{
			// - calculate size of N
			if (T != 0)
			{
				// The growth factor is clamped to the range 3..20. For example, with min=4000 and
				// T=500, 4000/1500=2, which becomes 3 after the increment, so N goes from 5 to 15.
				// With T=100, 4000/1100=3, which becomes 4.
				int bestFactor = (int)(min/(1000+T));
				if (++bestFactor < 3)
					bestFactor = 3;
				if (bestFactor > 20)
					bestFactor = 20;
				N *= bestFactor;
			}
			
			long Tn = System.currentTimeMillis();
			
			if (upload)
				performUntimedUpload(sb,in,out,K,N,r);
			else
				performUntimedDownload(sb,in,out,K,N,r);
			
			T = (System.currentTimeMillis()-Tn);
		}
		
		// - report speed
		double tmp = T;
		tmp/=1000;
		tmp = (K*N)/tmp;

		DecimalFormat df0 = new DecimalFormat("###,###,###,##0");
		DecimalFormat df2 = new DecimalFormat("###,###,###,##0.00");
		
		String speed;
		// Rates above 10 are shown without decimals; smaller rates keep two decimal places.
		if (tmp > 10)
			speed = df0.format(tmp);
		else
			speed = df2.format(tmp);
		
		sb.append(new Date()).append(": --- transfer OK (").append(T).append("ms n=").append(K*N).append("k rate=").append(speed).append("kb/sec ").append((upload ? "upload" : "download")).append(")\n");
		
		return tmp;
	}

	/**
	 * The client reads exactly K*N kb, then sends 1 and expects 1 back. This keeps both sides
	 * aligned for the next command.
	 */
	private void performUntimedDownload(StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r) throws Exception
	{
		StreamUtils.writeInt(out, 95000);
		StreamUtils.writeInt(out, K);
		StreamUtils.writeInt(out, N);
		out.flush();
		
		untimedReceive(in,K,N);

		StreamUtils.writeInt(out,1); // one indicates test finished
		out.flush();
		if (1 != StreamUtils.readInt(in))
			throw new Exception("Unexpected response after untimed download\n");
	}
	
	/**
	 * The server's single 1 after the data confirms that it received everything before the next
	 * command is sent.
	 */
	private void performUntimedUpload(StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r) throws Exception
	{
		StreamUtils.writeInt(out, 94000);
		StreamUtils.writeInt(out, K);
		StreamUtils.writeInt(out, N);
		out.flush();

		untimedSend(out,K,N,r);

		if (1 != StreamUtils.readInt(in))
			throw new Exception("Unexpected response after untimed upload\n");
	}
	
	private void performTimedUpload(StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r) throws Exception
	{
		sb.append(new Date()).append(": --- transferring ").append(K*N).append("kb up at ").append(K).append("kb/sec\n");

		long T = System.currentTimeMillis();
		
		StreamUtils.writeInt(out, 91000);
		StreamUtils.writeInt(out, K);
		StreamUtils.writeInt(out, N);
		out.flush();

		timedSend(out,K,N,r);

		if (1 != StreamUtils.readInt(in))
			throw new Exception("Unexpected response after timed upload\n");
		
		T = (System.currentTimeMillis()-T);
		sb.append(new Date()).append(": --- transfer OK (").append(T).append("ms)\n");
	}
	
	/**
	 * The server does the pacing. This side just reads the full amount, then exchanges the same
	 * 1/1 acknowledgement as the untimed download.
	 */
	private void performTimedDownload(StringBuffer sb, InputStream in, OutputStream out, int K, int N, Random r) throws Exception
	{
		sb.append(new Date()).append(": --- transferring ").append(K*N).append("kb down at ").append(K).append("kb/sec\n");
		
		long T = System.currentTimeMillis();
		
		StreamUtils.writeInt(out,92000);
		StreamUtils.writeInt(out,K);
		StreamUtils.writeInt(out,N);
		out.flush();
		
		untimedReceive(in,K,N);
		StreamUtils.writeInt(out,1); // one indicates test finished
		out.flush();
		if (1 != StreamUtils.readInt(in))
			throw new Exception("Unexpected response after timed download\n");
		
		T = (System.currentTimeMillis()-T);
		sb.append(new Date()).append(": --- transfer OK (").append(T).append("ms)\n");
	}

	private void untimedSend(OutputStream out, int K, int N, Random r) throws Exception
	{
		if (VERBOSE_PROGRESS)
		{
			System.out.println("[ConnectionDiagnosis] New Untimed Send in 3... "+K+"k\n");
			Thread.sleep(3000);
		}
		
		// - keep sending as fast as possible the same amount
		byte[] dat = new byte[1024*K];
		// The buffer is filled once and the same bytes are resent N times.
		r.nextBytes(dat);
		
		for (int i=0;i<N;i++)
		{
			if (VERBOSE_PROGRESS)
				System.out.println("[ConnectionDiagnosis] Sending "+K+"k\n");
			
			out.write(dat,0,dat.length);
			
			if (VERBOSE_PROGRESS)
				System.out.println("[ConnectionDiagnosis] Sent "+K+"k\n");
			
			out.flush();
		}
		
		if (VERBOSE_PROGRESS)
			System.out.println("[ConnectionDiagnosis] Data send complete "+N+"*"+K+"k\n");
		
	}
	
	private void timedSend(OutputStream out, int K, int N, Random r) throws Exception
	{
		// - keep sending K kb every second for the duration
		byte[] dat = new byte[1024*K];
		
		for (int i=0;i<N;i++)
		{
			// Unlike the untimed send, fresh random bytes are generated for every chunk.
			r.nextBytes(dat);
			out.write(dat,0,dat.length);
			// The one-second pause is what holds the rate to K kb/sec. The total time is therefore
			// at least N seconds.
			Thread.sleep(1000);
			
			// - the receiver knows how many bytes we are sending, so no sync is needed
			out.flush();
		}
	}
	
	/**
	 * Reads exactly K*N*1024 bytes. For example, K=10 and N=5 give 51200 bytes, read in pieces of
	 * at most 512.
	 */
	private void untimedReceive(InputStream in, int K, int N) throws Exception
	{
		// - read K*N*1024 bytes from the input stream
		int len = K*1024*N;
		int tot = 0;
		byte[] buf = new byte[512];
		int n=0;
		while (tot < len)
		{
			if (VERBOSE_PROGRESS)
				System.out.println("[ConnectionDiagnosis] Reading 0.5k\n");

			// - never read past the expected data, the following response belongs to the protocol
			n = in.read(buf, 0, Math.min(buf.length, len - tot));
			if (n > 0)
				tot += n;
			
			// A read that returns 0 or an end of stream before the count is reached aborts the
			// test.
			if (n == 0)
				throw new Exception("ZERO data length?");
			else if (n == -1)
				throw new Exception("Unexpected end of stream");
		}
	}

	@Override
	public void linkOK(NodeLink link) 
	{
	}

	@Override
	public void linkDead(NodeLink link, String reason) 
	{
	}

	/**
	 * Called by the link on each underlying drop, and may be called from another thread. The count
	 * is reported by appendFailures and in the summary.
	 */
	@Override
	public synchronized void linkDown(NodeLink link, Throwable reason)
	{
		// - main way of keeping track of bad connections
		// - we use this to record the number of underlying failures per test, and report that
		failures++;
	}

	@Override
	public void layerFailed(int layerIndex) 
	{
	}
}
