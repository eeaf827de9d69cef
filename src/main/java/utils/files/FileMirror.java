package utils.files;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file, or a folder with everything in it, over a pair of streams into a folder on the
 * other side; one side runs putFileIntoDir and the other getFileIntoDir. Each entry goes as
 * (true, relative path, is folder, last modified, length, bytes), the list ends with false, and
 * the receiver answers with one byte once everything is written.
 */
public class FileMirror {

	private interface IORunnable {
		void run() throws IOException;
	}

	private final InputStream in;
	private final OutputStream out;
	private Thread thread;
	private volatile boolean cancelled = false;
	private volatile IOException failure;

	private FileMirror(InputStream in, OutputStream out) {
		this.in = in;
		this.out = out;
	}

	/** Sends local (a file or a folder) to the other side, which stores it in its folder */
	public static FileMirror putFileIntoDir(InputStream in, OutputStream out, File local) {
		FileMirror m = new FileMirror(in, out);
		return m.begin("Put", () -> m.send(local));
	}

	/**
	 * Receives what the other side sends into dir. An existing file is replaced when overwrite is
	 * set, else the new one is saved beside it as "name (2)" and so on.
	 */
	public static FileMirror getFileIntoDir(InputStream in, OutputStream out, File dir, boolean overwrite) {
		FileMirror m = new FileMirror(in, out);
		return m.begin("Get", () -> m.receive(dir, overwrite));
	}

	private FileMirror begin(String name, IORunnable job) {
		thread = new Thread(() -> {
			try {
				job.run();
			} catch (IOException x) {
				failure = cancelled ? new IOException("Transfer cancelled") : x;
				System.out.println("[FileMirror] " + name + " failed: " + failure);
				closeStreams();
			}
		}, "FileMirror-" + name);
		thread.setDaemon(true);
		thread.start();
		return this;
	}

	/** Blocks until the transfer ends; throws when it failed or was cancelled */
	public void waitForFinish() throws IOException, InterruptedException {
		thread.join();
		if (failure != null) throw failure;
	}

	/** Stops the transfer by closing both streams, which ends the other side as well */
	public void cancelTransfer() {
		cancelled = true;
		closeStreams();
	}

	private void closeStreams() {
		FileUtil.robustClose(in);
		FileUtil.robustClose(out);
	}

	private void send(File local) throws IOException {
		DataOutputStream dout = new DataOutputStream(new BufferedOutputStream(out, 65536));
		sendEntry(dout, local, local.getName());
		dout.writeBoolean(false);
		dout.flush();
		if (in.read() < 0) throw new IOException("Receiver closed before confirming");
		System.out.println("[FileMirror] Sent " + local);
	}

	private void sendEntry(DataOutputStream dout, File f, String path) throws IOException {
		if (cancelled) throw new IOException("Transfer cancelled");
		boolean isDir = f.isDirectory();
		dout.writeBoolean(true);
		dout.writeUTF(path);
		dout.writeBoolean(isDir);
		dout.writeLong(f.lastModified());
		if (isDir) {
			dout.writeLong(0);
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) sendEntry(dout, child, path + "/" + child.getName());
			}
			return;
		}
		long len = f.length();
		dout.writeLong(len);
		try (InputStream fin = new BufferedInputStream(new FileInputStream(f), 65536)) {
			byte[] buf = new byte[65536];
			long left = len;
			while (left > 0) {
				int n = fin.read(buf, 0, (int) Math.min(buf.length, left));
				if (n < 0) throw new IOException("File shrank while sending: " + f);
				dout.write(buf, 0, n);
				left -= n;
			}
		}
	}

	private void receive(File dir, boolean overwrite) throws IOException {
		DataInputStream din = new DataInputStream(new BufferedInputStream(in, 65536));
		String base = dir.getCanonicalPath() + File.separator;
		String topSent = null;
		String topLocal = null;
		while (din.readBoolean()) {
			String path = din.readUTF();
			boolean isDir = din.readBoolean();
			long lastModified = din.readLong();
			long len = din.readLong();
			// the top entry may be renamed to keep an existing one; everything below follows it
			String top = path.contains("/") ? path.substring(0, path.indexOf('/')) : path;
			if (topSent == null) {
				topSent = top;
				topLocal = overwrite ? top : freeName(dir, top);
			}
			if (!top.equals(topSent)) throw new IOException("Unexpected entry " + path);
			File target = new File(dir, topLocal + path.substring(top.length()));
			if (!target.getCanonicalPath().startsWith(base)) throw new IOException("Entry outside target folder: " + path);
			if (isDir) {
				target.mkdirs();
			} else {
				receiveFile(din, target, len);
			}
			target.setLastModified(lastModified);
		}
		out.write(1);
		out.flush();
		System.out.println("[FileMirror] Received " + topLocal + " into " + dir);
	}

	private void receiveFile(DataInputStream din, File target, long len) throws IOException {
		target.getParentFile().mkdirs();
		boolean done = false;
		try (OutputStream fout = new BufferedOutputStream(new FileOutputStream(target), 65536)) {
			byte[] buf = new byte[65536];
			long left = len;
			while (left > 0) {
				if (cancelled) throw new IOException("Transfer cancelled");
				int n = (int) Math.min(buf.length, left);
				din.readFully(buf, 0, n);
				fout.write(buf, 0, n);
				left -= n;
			}
			done = true;
		} finally {
			if (!done) FileUtil.robustDelete(target);
		}
	}

	private static String freeName(File dir, String name) {
		if (!new File(dir, name).exists()) return name;
		int dot = name.lastIndexOf('.');
		String stem = dot > 0 ? name.substring(0, dot) : name;
		String ext = dot > 0 ? name.substring(dot) : "";
		for (int i = 2;; i++) {
			String candidate = stem + " (" + i + ")" + ext;
			if (!new File(dir, candidate).exists()) return candidate;
		}
	}
}
