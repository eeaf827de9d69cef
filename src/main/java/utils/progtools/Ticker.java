/*
 * Token bucket. A background TickerCounter thread adds tokens at about ratePerSecond, capped at
 * max. tryClaim takes N tokens at once or none.
 */
package utils.progtools;

public class Ticker {
	TickerCounter counter;
	final int max;
	int cur;
	final Object LOCK = new Object();
	
	public Ticker(int max) {
		this.max=max;
	}
	
	public void startCounting(int ratePerSecond) {
		synchronized (LOCK) {
			// Any previous counter is flagged to stop; that thread ends at its next loop check.
			stopCounting();
			counter = new TickerCounter(ratePerSecond);
			counter.start();
		}
	}
	
	public void stopCounting() {
		synchronized (LOCK) {
			if (counter != null) {
				counter.running=false;
			}
		}
	}
	
	public boolean tryClaim(int N) {
		synchronized (LOCK) {
			// Requires at least N tokens, so the last token in the bucket can be claimed.
			if (cur >= N) {
				cur -= N;
				return true;
			}
			else return false;
		}
	}
	
	class TickerCounter extends Thread {
		
		boolean running = true;
		final int ratePerSecond;
		
		public TickerCounter(int ratePerSecond) {
			this.ratePerSecond = ratePerSecond;
		}

		@Override public void run() {
			try {
				int tick=1;
				long sleep = 1000 / ratePerSecond;
				
				// Rates above 50 per second would need sleeps under 20 ms, so the sleep is fixed
				// at 20 ms with several tokens per tick. For example, 200/s gives 5 ms, raised to
				// 20 ms with tick 4, so 4*50=200 per second.
				if (sleep < 20) {
					sleep=20;
					tick = ratePerSecond / 50;
				}
				
				System.out.println("[Ticker] Rate is "+tick+" per "+sleep+" = "+(tick * (1000 / sleep)) + " vs "+ratePerSecond);
				
				while (running) {
					Thread.sleep(sleep);
					synchronized (LOCK) {
						cur += tick;
						if (cur > max) cur=max;
					}
				}
			}
			catch (Exception e) { }
		}
	}
	
}
