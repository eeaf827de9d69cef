package valriza.progtools.time;

import java.util.LinkedHashMap;

/** Named timers started and stopped by name */
public class TimeSet {
	private final LinkedHashMap<String, TimeValue> values = new LinkedHashMap<String, TimeValue>();

	public synchronized void start(String name) {
		TimeValue tv = values.get(name);
		if (tv == null) {
			tv = new TimeValue();
			values.put(name, tv);
		}
		tv.time.reset();
	}

	public synchronized void stop(String name) {
		TimeValue tv = values.get(name);
		if (tv == null) {
			System.out.println("[TimeSet] Stopping timer " + name + " that was never started");
			return;
		}
		tv.lastTime = tv.time.lap();
		tv.totalTime += tv.lastTime;
		tv.calls++;
	}

	public static String padRight(String s, int width) {
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < width) sb.append(' ');
		return sb.toString();
	}

	public static String padLeft(String s, int width) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length(); i < width; i++) sb.append(' ');
		return sb.append(s).toString();
	}
}
