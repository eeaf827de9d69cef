/*
 * Offers remote printing on Windows 10 or above. Enabling resets the PDF printer, makes SHPrint
 * listen and registers this object as a print listener. Each PDF that then arrives through
 * printPdf is passed to the AsyncServer set with setAsyncServer. Disabling removes the printer,
 * shuts SHPrint down and unregisters the listener.
 */
package com.syrorio.sdesktop.server.controller.settings;

import com.syrorio.sdesktop.server.controller.AsyncServer;
import com.syrorio.shelp.print.SHPrint;
import com.syrorio.shelp.print.SHPrintListener;
import com.syrorio.shelp.util.FixedTimeSettingsRunner;

import utils.ostools.win32.OSWin;

public class RemotePrinter extends FixedTimeSettingsRunner implements SHPrintListener {
	
	public static final RemotePrinter INSTANCE = new RemotePrinter();
	
	/**
	 * Must be set before any print arrives, since printPdf calls it with no null check.
	 */
	private AsyncServer asyncServer;
	
	public RemotePrinter() {
		super("RemotePrint");
	}

	@Override
	protected void disableSetting() {
		if (!OSWin.isWindows10OrAbove())
			return;

		System.out.println("[RemotePrinter] Disabling printer support");

		// A failure to remove the printer is logged, but shutdown and listener removal still
		// happen.
		try {
			SHPrint.managePdfPrinter(false);
		} catch (Throwable t) {
			t.printStackTrace();
		}
		SHPrint.shutdown();
		SHPrint.removePrintListener(this);
	}
	
	public void setAsyncServer(AsyncServer asyncServer) {
		this.asyncServer = asyncServer;
	}

	@Override
	protected void enableSetting() {
		// Check if we are running Windows 10 or above
		if (!OSWin.isWindows10OrAbove())
			return;

		System.out.println("[RemotePrinter] Enabling printer support");

		// Setup the native services
		try {
			// Refresh print listener
			SHPrint.managePdfPrinter(false);
			// Turning the printer off and then on again sets it up fresh even when one already
			// exists.
			SHPrint.managePdfPrinter(true);
			SHPrint.ensureListening();
			// If SHPrintNotSupportedException is thrown at any earlier step, this registration is
			// skipped.
			SHPrint.addPrintListener(this);
		} catch (SHPrint.SHPrintNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Undoes the setting through disable() only when it is currently enabled.
	 */
	public void restore() {
		if (isEnabled())
			disable();
	}

	@Override
	public void printPdf(byte[] dat) {
		System.out.println("[RemotePrinter] Print request received... sending through to AsyncServer now.");
		// Forwards the raw PDF bytes unchanged on the thread SHPrint calls the listener from.
		this.asyncServer.requestPDFPrint(dat);
	}

}
