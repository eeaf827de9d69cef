package utils.progtools.profiler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Samples the stacks of all running threads at a fixed interval and reports, per method, the
 * share of samples in which it was running (self) and on the stack at all (total).
 */
public class SamplingProfiler {

	private final HashMap<String, int[]> counts = new HashMap<>(); // method -> {self, total}
	private int samples = 0;
	private volatile boolean sampling = false;
	private Thread sampler;

	public synchronized void startSampling(final long intervalMS) {
		if (sampling) return;
		sampling = true;
		sampler = new Thread(() -> {
			while (sampling) {
				sample();
				try {
					Thread.sleep(intervalMS);
				} catch (InterruptedException x) {
					return;
				}
			}
		}, "SamplingProfiler");
		sampler.setDaemon(true);
		sampler.start();
	}

	public synchronized void stopSampling() {
		sampling = false;
		if (sampler != null) sampler.interrupt();
	}

	private void sample() {
		Thread self = Thread.currentThread();
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			if (e.getKey() == self || e.getKey().getState() != Thread.State.RUNNABLE) continue;
			StackTraceElement[] stack = e.getValue();
			if (stack.length == 0) continue;
			synchronized (counts) {
				samples++;
				HashSet<String> seen = new HashSet<>();
				for (int i = 0; i < stack.length; i++) {
					String m = stack[i].getClassName() + "." + stack[i].getMethodName();
					int[] c = counts.computeIfAbsent(m, k -> new int[2]);
					if (i == 0) c[0]++;
					// recursion counts a method once per sample
					if (seen.add(m)) c[1]++;
				}
			}
		}
	}

	/** Methods on the stack in at least minPercent of samples, most frequent first */
	public String dumpToString(double minPercent) {
		StringBuilder sb = new StringBuilder();
		synchronized (counts) {
			sb.append("[SamplingProfiler] ").append(samples).append(" thread samples\n");
			sb.append("[SamplingProfiler]  total%   self%  method\n");
			if (samples == 0) return sb.toString();
			ArrayList<Map.Entry<String, int[]>> list = new ArrayList<>(counts.entrySet());
			list.sort((a, b) -> b.getValue()[1] - a.getValue()[1]);
			for (Map.Entry<String, int[]> e : list) {
				double total = 100.0 * e.getValue()[1] / samples;
				if (total < minPercent) break;
				double self = 100.0 * e.getValue()[0] / samples;
				sb.append(String.format("[SamplingProfiler] %6.1f  %6.1f  %s%n", total, self, e.getKey()));
			}
		}
		return sb.toString();
	}

	public void dump(double minPercent) {
		System.out.print(dumpToString(minPercent));
	}
}
