/*
 * Prefixes each println of a String or Object with a time stamp and, when showDelta is on, the
 * milliseconds since the previous such line. The stamp comes from an optional CheapTimingProvider,
 * falling back to getMillis when none is set. Other print and println overloads are not overridden
 * here.
 */
package valriza.progtools;

import java.io.OutputStream;
import java.io.PrintStream;

public class CheapTimingPrintStream extends PrintStream {
	long previous = getMillis();
	boolean showDelta = true;
	
	private CheapTimingProvider provider;
	
	public CheapTimingPrintStream(final OutputStream out) {
		super(out);
	}
	
	public void setProvider(CheapTimingProvider provider) {
		this.provider = provider;
	}
	
	public long getMillis() {
		// Keeps the clock's last seven digits and adds 80000000, so stamps stay eight digits; a
		// clock ending in 1234567 gives 81234567.
		return (System.currentTimeMillis() % 10000000L) + 80000000L;
	}
	@Override
	public void println(Object o) {
		long now = getMillis();
		StringBuilder sb = new StringBuilder();
		if(provider!=null) {
			try {
				sb.append(provider.getCheapTime());
			} catch(Exception x) {
				// The provider is cleared before the notice is printed, so if this stream is
				// System.out the notice does not call the failing provider again; this line then
				// gets no stamp.
				provider = null;
				System.out.println("[TimingPrintStream] Had to abort provider due to exception: "+x);
				x.printStackTrace();
			}
		} else {
			sb.append(now);
		}
		if(showDelta) {
			sb.append(" (+");
			// The delta is always measured with getMillis, even when a provider supplies the
			// stamp.
			long delta = now - previous;
			String s = delta+"";
			// Pads to five characters, so a delta of 42 becomes " (+   42) "; longer deltas are
			// not cut.
			int spaces = 5 - s.length();
			for(int i=0;i<spaces;i++) {
				sb.append(' ');
			}
			sb.append(s);
			sb.append(") ");
		} else {
			sb.append(' ');
		}
		sb.append(o);
		super.println(sb);
		previous = now;
	}
	@Override
	public void println(String s) {
		println((Object)s);
	}
}
