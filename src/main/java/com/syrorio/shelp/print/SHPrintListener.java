package com.syrorio.shelp.print;

/**
 * Receives the documents printed to the session's PDF printer.
 */
public interface SHPrintListener {
	public void printPdf(byte[] pdf);
}
