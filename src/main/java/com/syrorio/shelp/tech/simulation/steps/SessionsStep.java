package com.syrorio.shelp.tech.simulation.steps;

import com.syrorio.shelp.tech.simulation.SimulationStep;

/**
 * Simulated sessions: the screen server sends the given image instead of the screen, changing
 * the given share of it each second.
 */
public class SessionsStep extends SimulationStep {
	private final int percentScreenChangePerSecond;
	private final byte[] imageData;

	/**
	 * @param percentScreenChangePerSecond Percent of a 1920x1080 screen changed each second.
	 * @param imageData The screen image, in a format ImageIO reads.
	 */
	public SessionsStep(int percentScreenChangePerSecond, byte[] imageData) {
		this.percentScreenChangePerSecond = percentScreenChangePerSecond;
		this.imageData = imageData;
	}

	public int getPercentScreenChangePerSecond() {
		return percentScreenChangePerSecond;
	}

	public byte[] getImageData() {
		return imageData;
	}

	@Override
	public String getSummary() {
		return "Sessions (" + percentScreenChangePerSecond + "% change/s, " + (imageData == null ? 0 : imageData.length) + " byte image)";
	}
}
