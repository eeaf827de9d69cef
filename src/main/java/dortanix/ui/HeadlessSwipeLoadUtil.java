package dortanix.ui;

/**
 * Progress sink for downloads when no splash is shown: keeps the fraction done and logs each tenth.
 */
public class HeadlessSwipeLoadUtil {

	private double progress = 0;
	private int lastLoggedTenth = -1;

	public synchronized void setProgress(double progress) {
		this.progress = Math.max(0, Math.min(1, progress));
		int tenth = (int) (this.progress * 10);
		if (tenth != lastLoggedTenth) {
			lastLoggedTenth = tenth;
			System.out.println("[HeadlessSwipeLoadUtil] Progress " + (tenth * 10) + "%");
		}
	}
}
