package com.syrorio.monitoring;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import javax.imageio.ImageIO;

import valriza.message.Message;

/**
 * Collects this machine's details (OS, hostname, network), its load and, when the handler wants
 * them, small screenshots, and hands each as a Message to its handler: details and load every
 * STATS_PERIOD_MS once started, a screenshot every SCREENSHOT_PERIOD_MS.
 */
public class DataCollection extends Thread {

	public interface DataCollectionHandler {
		public void broadcast(Message m);
		public boolean sendScreenshots();
	}

	public static final int MSG_DETAILS = 0x44430001;
	public static final int MSG_STATS = 0x44430002;
	public static final int MSG_SCREENSHOT = 0x44430003;

	static final long STATS_PERIOD_MS = 5000;
	static final long SCREENSHOT_PERIOD_MS = 60000;
	static final int SCREENSHOT_WIDTH = 320;

	private final String hostnameOverride;
	private final DataCollectionHandler handler;
	private final boolean collectStats;
	private final boolean collectScreenshots;
	private volatile boolean detailsIndefinite = false;
	private volatile boolean die = false;

	/** hostnameOverride replaces the detected hostname when not null. */
	public DataCollection(String hostnameOverride, DataCollectionHandler handler, boolean collectStats, boolean collectScreenshots) {
		super("DataCollection");
		setDaemon(true);
		this.hostnameOverride = hostnameOverride;
		this.handler = handler;
		this.collectStats = collectStats;
		this.collectScreenshots = collectScreenshots;
	}

	/** Details, load and a screenshot, once, now. */
	public void sendAll() {
		sendDetails();
		if (collectStats) sendStats();
		if (collectScreenshots) sendScreenshot();
	}

	/** From now on the details go out with every round of load figures. */
	public void sendDetailsIndefinite() {
		detailsIndefinite = true;
	}

	public void sendDetails() {
		try {
			Message m = new Message(MSG_DETAILS);
			MonitoringMessages.appendOSInfo(m);
			if (hostnameOverride != null) m.append(hostnameOverride);
			else MonitoringMessages.appendHostname(m);
			handler.broadcast(m);
		} catch (Throwable t) {
			System.out.println("[DataCollection] Unable to collect details: " + t);
		}
	}

	void sendStats() {
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		Runtime rt = Runtime.getRuntime();
		Message m = new Message(MSG_STATS);
		m.append(os.getAvailableProcessors());
		m.append(os.getSystemLoadAverage());
		m.append(rt.totalMemory() - rt.freeMemory());
		m.append(rt.maxMemory());
		handler.broadcast(m);
	}

	void sendScreenshot() {
		if (!handler.sendScreenshots() || GraphicsEnvironment.isHeadless()) return;
		try {
			BufferedImage full = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
			int w = Math.min(SCREENSHOT_WIDTH, full.getWidth());
			int h = Math.max(1, full.getHeight() * w / full.getWidth());
			BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			small.createGraphics().drawImage(full, 0, 0, w, h, null);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ImageIO.write(small, "png", bout);
			Message m = new Message(MSG_SCREENSHOT);
			m.append(bout.toByteArray());
			handler.broadcast(m);
		} catch (Throwable t) {
			System.out.println("[DataCollection] Unable to take screenshot: " + t);
		}
	}

	public void run() {
		long nextShot = System.currentTimeMillis() + SCREENSHOT_PERIOD_MS;
		while (!die) {
			try {
				Thread.sleep(STATS_PERIOD_MS);
			} catch (InterruptedException x) {
			}
			if (die) break;
			if (detailsIndefinite) sendDetails();
			if (collectStats) sendStats();
			if (collectScreenshots && System.currentTimeMillis() >= nextShot) {
				sendScreenshot();
				nextShot = System.currentTimeMillis() + SCREENSHOT_PERIOD_MS;
			}
		}
		System.out.println("[DataCollection] Stopped");
	}

	public void die() {
		die = true;
		interrupt();
	}
}
