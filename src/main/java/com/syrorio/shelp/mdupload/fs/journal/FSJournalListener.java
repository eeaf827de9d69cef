package com.syrorio.shelp.mdupload.fs.journal;

/**
 * A single callback signalling that new journal events are ready.
 */
public interface FSJournalListener {
	public void newEventsReady();
}
