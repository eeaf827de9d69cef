package com.syrorio.shelp.print;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import utils.ostools.win32.OSWin;

/**
 * A local PDF printer whose documents go to the technician. On Windows 10 and above a printer
 * on the built-in PDF driver prints into a file port, which is watched for finished documents.
 */
public class SHPrint {
	public static final String PRINTER_NAME = "Remote Session Printer";

	public static class SHPrintNotSupportedException extends Exception {
		public SHPrintNotSupportedException(String message) {
			super(message);
		}
	}

	private static final Object LOCK = new Object();
	private static final ArrayList<SHPrintListener> listeners = new ArrayList<SHPrintListener>();
	private static Thread watcher = null;

	private static File getPortFile() {
		return new File(System.getProperty("java.io.tmpdir"), "shprint-output.pdf");
	}

	/**
	 * Adds or removes the PDF printer.
	 */
	public static void managePdfPrinter(boolean install) throws SHPrintNotSupportedException {
		if (!OSWin.isWindows10OrAbove()) {
			throw new SHPrintNotSupportedException("PDF printing needs Windows 10 or above");
		}
		String port = getPortFile().getAbsolutePath().replace("'", "''");
		String script;
		if (install) {
			script = "Add-PrinterPort -Name '" + port + "' -ErrorAction SilentlyContinue; "
					+ "Add-Printer -Name '" + PRINTER_NAME + "' -DriverName 'Microsoft Print To PDF' -PortName '" + port + "'";
		} else {
			script = "Remove-Printer -Name '" + PRINTER_NAME + "' -ErrorAction SilentlyContinue; "
					+ "Remove-PrinterPort -Name '" + port + "' -ErrorAction SilentlyContinue";
		}
		try {
			Process p = new ProcessBuilder("powershell", "-NoProfile", "-NonInteractive", "-Command", script)
					.redirectErrorStream(true).start();
			p.getInputStream().transferTo(System.out);
			if (!p.waitFor(60, TimeUnit.SECONDS)) {
				p.destroy();
				throw new SHPrintNotSupportedException("Printer setup timed out");
			}
			if (install && p.exitValue() != 0) {
				throw new SHPrintNotSupportedException("Printer setup failed (" + p.exitValue() + ")");
			}
		} catch (IOException | InterruptedException x) {
			throw new SHPrintNotSupportedException("Printer setup failed: " + x);
		}
	}

	/**
	 * Starts watching the printer's output, if not done yet.
	 */
	public static void ensureListening() throws SHPrintNotSupportedException {
		if (!OSWin.isWindows10OrAbove()) {
			throw new SHPrintNotSupportedException("PDF printing needs Windows 10 or above");
		}
		synchronized (LOCK) {
			if (watcher != null) return;
			watcher = new Thread(SHPrint::watch, "SHPrint");
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	private static void watch() {
		File out = getPortFile();
		long lastLength = -1;
		while (true) {
			synchronized (LOCK) {
				if (watcher != Thread.currentThread()) return;
			}
			try {
				Thread.sleep(1000);
				long length = out.exists() ? out.length() : 0;
				// A document is done once the file has stopped growing.
				if (length > 0 && length == lastLength) {
					byte[] pdf = Files.readAllBytes(out.toPath());
					if (!out.delete()) {
						Files.write(out.toPath(), new byte[0]);
					}
					lastLength = -1;
					System.out.println("[SHPrint] Printed document of " + pdf.length + " bytes");
					for (SHPrintListener l : getListeners()) {
						l.printPdf(pdf);
					}
				} else {
					lastLength = length;
				}
			} catch (InterruptedException ie) {
				return;
			} catch (Throwable t) {
				System.out.println("[SHPrint] Unable to read printed document: " + t);
			}
		}
	}

	private static SHPrintListener[] getListeners() {
		synchronized (LOCK) {
			return listeners.toArray(new SHPrintListener[0]);
		}
	}

	public static void addPrintListener(SHPrintListener l) {
		synchronized (LOCK) {
			if (!listeners.contains(l)) listeners.add(l);
		}
	}

	public static void removePrintListener(SHPrintListener l) {
		synchronized (LOCK) {
			listeners.remove(l);
		}
	}

	/**
	 * Stops watching the printer's output.
	 */
	public static void shutdown() {
		synchronized (LOCK) {
			if (watcher != null) {
				watcher.interrupt();
				watcher = null;
			}
		}
	}
}
