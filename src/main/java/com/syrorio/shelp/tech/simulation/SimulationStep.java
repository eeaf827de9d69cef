package com.syrorio.shelp.tech.simulation;

/**
 * One step of a simulated load that a technician runs against machines.
 */
public abstract class SimulationStep {
	/** A one line description for the logs. */
	public abstract String getSummary();
}
