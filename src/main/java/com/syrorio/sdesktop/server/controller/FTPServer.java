/*
 * Serves file-system requests from a remote client over several message channels. runServer reads
 * each request from min, handleMessage builds a reply by request type, and the reply is written to
 * mout. Getter and Putter threads stream downloads and uploads on their own channel pairs. A roots
 * request caches the volume list in cachedRoots, which processAsImpersonated uses to decide
 * whether a path on a mapped drive is accessed inside impersonateCurrentUser/revertImpersonation
 * through Impersonator. Directory listings register with dirChangePoller, whose callbacks go to
 * the AsyncServer from setAsyncServer, so that must be set before any change is reported.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.util.FTPUtil;
import com.syrorio.sdesktop.util.FTPUtilServer;
import com.syrorio.sdesktop.util.MouseMover;
import com.syrorio.sdesktop.util.SpecialFolderUtil;
import com.syrorio.sdesktop.util.Version;
import com.syrorio.shelp.RemoteClientManagement;
import com.syrorio.shelp.util.WEnv;
import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.filechooser.FileSystemView;

import valriza.message.Message;

import dortanix.jwutils.JWWindowsOS;
import dortanix.jwutils.JWWorkingDirectory;

import utils.files.FileUtil;
import utils.files.watch.DirChangeListener;
import utils.files.watch.DirChangePoller;
import utils.message.MessageReader;
import utils.message.MessageWriter;
import utils.ostools.OS;
import utils.swing.components.path.elements.FTPVolume;
import utils.swing.components.path.elements.OSXVolumeUtil;
import utils.transaction.messages.AbstractTypedSerialisableMessage;

public class FTPServer extends AbstractServer<Message> implements DirChangeListener {
	/**
	 * Null until the first roots request, and until then processAsImpersonated returns false for
	 * every path.
	 */
	private FTPVolume[] cachedRoots;

	@Override
	protected void handleMessage(AbstractTypedSerialisableMessage msg) {
	}

	/**
	 * Runs super.cleanup first, then stops the poller and deletes the working directory created by
	 * getWorkingDir.
	 */
	@Override
	protected void cleanup() {
		super.cleanup();
		dirChangePoller.die();
		FileUtil.robustDelete(workingDir);
	}

	private final MessageReader get_in;
	private final MessageWriter get_out;

	private final MessageReader put_in;
	private final MessageWriter put_out;

	/**
	 * These channels feed FTPUtilServer, which both transfer threads pass to FTPUtil.
	 */
	private final MessageReader crc_serv_in, crc_client_in;
	private final MessageWriter crc_serv_out, crc_client_out;
	/**
	 * Stays null if FTPUtilServer construction throws, and Getter then passes null on to FTPUtil.
	 */
	private FTPUtilServer utilserver;
	private final InputServer inputserver;
	private FileSystemView fileSystemView;
	private final long maxFileSize;

	public FTPServer(final SDesktopServerInstance<Message> instance,
			final SDesktopServerController controller, final MessageReader input, final MessageWriter output,
			final MessageReader get_in, final MessageWriter get_out, final MessageReader put_in,
			final MessageWriter put_out, final MessageReader crc_serv_in, final MessageWriter crc_serv_out,
			final MessageReader crc_client_in, final MessageWriter crc_client_out, final InputServer inputserver,
			final long maxFileSize) {
		super("FTPServer", input, output, controller, instance);
		// Field initializers run right after the super call, so dirChangePoller is already built
		// here.
		dirChangePoller.addListener(this);
		try {
			System.out.println("[FTPServer] Initialising FileSystemView");
			// If this throws, fileSystemView stays null: getRoots then skips display names, and
			// isRoot drops to its path checks.
			fileSystemView = FileSystemView.getFileSystemView();
			System.out.println("[FTPServer] FileSystemView is " + fileSystemView);
		} catch (final Throwable t) {
			t.printStackTrace();
		}
		this.maxFileSize = maxFileSize;
		this.inputserver = inputserver;
		this.get_in = get_in;
		this.get_out = get_out;
		this.put_in = put_in;
		this.put_out = put_out;
		this.crc_serv_in = crc_serv_in;
		this.crc_serv_out = crc_serv_out;
		this.crc_client_in = crc_client_in;
		this.crc_client_out = crc_client_out;
		try {
			utilserver = new FTPUtilServer(crc_serv_in, crc_serv_out, crc_client_in, crc_client_out);
		} catch (final Throwable t) {
			t.printStackTrace();
		}
		// Called last, so every channel and collaborator field is assigned before it.
		start();
	}

	@Override
	public void runServer() throws IOException {
		// Each transfer direction runs on its own thread, so a long transfer does not block the
		// request loop.
		new Getter().start();
		new Putter().start();
		while (!isDead()) {
			lastMessage = min.read();
			lastMessage = handleMessage(lastMessage);
			if (lastMessage != null)
				mout.write(lastMessage);
		}
	}

	/**
	 * Collects roots plus shortcuts under the server's own identity, then lists roots again while
	 * impersonating. Each normal volume found only the second time is relabelled mappedDrive and
	 * appended. For example, if the server sees C: and D: and the user session also sees Z:, Z: is
	 * added as a mapped drive. Matching uses FTPVolume.equals through contains.
	 */
	private FTPVolume[] getWindowsRoots() {
		final ArrayList<FTPVolume> result = new ArrayList<>();
		Collections.addAll(result, getRoots(true));
		((NativeWinUtils) NativeUtils.getInstance()).impersonateCurrentUser();
		try {
			final FTPVolume[] ftpVolumes = getRoots(false);
			for (final FTPVolume volume : ftpVolumes)
				if (volume.volumeType == FTPVolume.VolumeType.normal)
					if (!result.contains(volume)) {
						volume.volumeType = FTPVolume.VolumeType.mappedDrive;
						result.add(volume);
					}
		} catch (final Exception e) {
			e.printStackTrace();
		} finally {
			((NativeWinUtils) NativeUtils.getInstance()).revertImpersonation();
		}
		return result.toArray(new FTPVolume[0]);
	}

	/**
	 * On macOS it uses OSXVolumeUtil volumes and marks the root drive. Elsewhere it uses
	 * File.listRoots and tries to give each root a friendly name. Shortcut volumes are appended
	 * after all roots when fetchShortcuts is true.
	 */
	private FTPVolume[] getRoots(final boolean fetchShortcuts) {
		final ArrayList<FTPVolume> result = new ArrayList<>();
		if (OS.isMacOS()) {
			final File[] roots = OSXVolumeUtil.getMacRoots();
			for (final File f : roots)
				result.add(new FTPVolume(f.getName(), f.getPath(),
						OSXVolumeUtil.isOSXRootDrive(f) ? FTPVolume.VolumeType.macOSRoot : FTPVolume.VolumeType.normal));
		} else {
			final File[] roots = File.listRoots();
			for (final File f : roots) {
				String name = f.getName();

				try {
					if (fileSystemView != null) {
						// The lookup is impersonated only on Windows when
						// RemoteClientManagement.isSimpleGateway() holds.
						final boolean impersonate = OS.isWindows() && RemoteClientManagement.isSimpleGateway();
						if (impersonate)
							try {
								((NativeWinUtils) NativeUtils.getInstance()).impersonateCurrentUser();
							} catch (final Throwable t) {
								t.printStackTrace();
							}
						try {
							System.out.println("[FTPServer] Requesting display name for: " + f);
							if (OS.isWindows()) {
								// getDriveLabel is given the root with a trailing backslash, so
								// "C:" becomes "C:\".
								String rootName = f.getPath();
								if (!rootName.endsWith("\\"))
									rootName += "\\";
								final String newName = NativeWinUtils.getWindowsInstance().getDriveLabel(rootName);
								System.out.println(
										"[FTPServer] Requesting display name for (" + rootName + ") returned (" + newName + ")");
								// A null or empty label keeps f.getName(), which is empty for a
								// filesystem root.
								if ((newName != null) && (newName.length() > 0))
									name = newName;
							} else
								name = fileSystemView.getSystemDisplayName(f);
							System.out.println("[FTPServer] Got display name: " + name);
						} catch (final Throwable t) {
							System.out.println("[FTPServer] Unable to determine the display name for (" + f + ")");
							boolean ignore = false;
							// On Windows a NullPointerException is logged as expected, with no
							// stack trace; any other failure prints one.
							if (t instanceof NullPointerException && OS.isWindows()) {
								System.out.println(
										"[FTPServer] Unable to get fileSystemView systemDisplayName (null) this is expected on windows");
								ignore = true;
							}
							if (!ignore)
								t.printStackTrace();
						} finally {
							if (impersonate)
								try {
									((NativeWinUtils) NativeUtils.getInstance()).revertImpersonation();
								} catch (final Throwable t) {
									t.printStackTrace();
								}
						}
					}
				} catch (final Throwable t) {
					t.printStackTrace();
				}
				// On Windows the trailing separator is dropped, so "C:\" is sent as "C:".
				String path = f.getPath();
				if (OS.isWindows() && path.endsWith(File.separator)) {
					path = path.substring(0, path.length() - 1);
				}
				// A root with no label is named by its path, e.g. "C:".
				if (name.length() == 0)
					name = path;

				result.add(new FTPVolume(name, path, FTPVolume.VolumeType.normal));
			}
		}
		if (fetchShortcuts) {
			final FTPVolume[] specials = SpecialFolderUtil.getSpecialFTPVolumes();
			System.out.println("[FTPServer] Got " + specials.length + " shortcuts");
			for (final FTPVolume volume : specials) {
				System.out.println("[FTPServer] Appending shortcut " + volume.name);
				result.add(volume);
			}
		}
		return result.toArray(new FTPVolume[0]);
	}

	/**
	 * Returns true only on Windows, when isSimpleHelp is false, IMPERSONATE_USER_FTP is set and
	 * roots are cached. Even then the first cached volume whose path prefixes the file decides.
	 * Roots come before shortcuts in cachedRoots, so "C:\Users\x\Desktop" matches the "C:" root
	 * before any shortcut. For example, a mapped "Z:" matches "Z:\docs\a.txt" and returns true.
	 */
	private boolean processAsImpersonated(final File f) {
		if (!OS.isWindows())
			return false;
		if (RemoteClientManagement.isSimpleHelp())
			return false;
		if (!CentralDebugging.IMPERSONATE_USER_FTP)
			return false;
		if (cachedRoots == null)
			return false;
		for (final FTPVolume volume : cachedRoots)
			if (f.getAbsolutePath().startsWith(volume.path))
				return volume.isMappedDrive();
		return false;
	}

	/**
	 * Decides once, at construction, whether to impersonate for the target. Used with
	 * try-with-resources, close reverts only when impersonation started, even if the body throws.
	 */
	public class Impersonator implements AutoCloseable {
		final boolean impersonating;

		public Impersonator(final File target) {
			impersonating = processAsImpersonated(target);
			if (impersonating) {
				if (CentralDebugging.IMPERSONATE_USER_FTP_VERBOSE)
					System.out.println("[Impersonator] " + target);
				((NativeWinUtils) NativeUtils.getInstance()).impersonateCurrentUser();
			}
		}

		@Override
		public void close() {
			if (impersonating)
				((NativeWinUtils) NativeUtils.getInstance()).revertImpersonation();
		}
	}

	/**
	 * ret starts as the failure type code, so an unrecognised type gets that reply. When an input
	 * server exists and elevated FTP is supported, rename, new folder and delete go through
	 * FTPUtil.ElevatedFTPClient. Its MouseMoverFTPFailure becomes a failure reply carrying the
	 * exception message.
	 */
	private Message handleMessage(final Message m) throws IOException {
		final int type = m.getType();
		Message ret = new Message(-286392320);
		boolean useMMove = false;
		if (inputserver != null)
			useMMove = FTPUtil.ElevatedFTPClient.isElevatedFTPSupported();

		if (type == FTPUtilServer.SIZE) {
			final String path = (String) m.get(0);
			final File file = new File(path);
			System.out.println("[FTPServer] Size request for " + file);

			try (Impersonator im = new Impersonator(file)) {
				ret = new Message(FTPUtilServer.SIZE);
				// java.io.File.length gives 0 for a missing file, so a missing file reports size 0
				// rather than an error.
				ret.append(file.length());
			}
		} else if (type == 458755) {
			String path = (String) m.get(0);
			// A bare drive such as "C:" names the drive's current directory on Windows, so a
			// separator is added to list "C:\" instead.
			if (OS.isWindows() && (path.length() == 2) && (path.charAt(1) == ':'))
				path += File.separator;
			final File target = new File(path);
			// The directory is watched on every listing, before its contents are read.
			dirChangePoller.watch(target);

			ret = new Message(458755);
			try (Impersonator im = new Impersonator(target)) {
				final File[] files = target.listFiles();
				// listFiles returns null for a non-directory or an I/O error, which gives a reply
				// with no entries.
				if (files != null)
					for (final File file : files) {
						// Each entry is a nested message in fixed order: name, length,
						// lastModified, isDirectory, isHidden, isRoot; the client reads it by
						// position.
						final Message message = new Message();
						message.append(file.getName());
						message.append(file.length());
						message.append(file.lastModified());
						message.append(file.isDirectory());
						message.append(file.isHidden());
						message.append(isRoot(file));
						ret.append(message);
					}
			}
		} else if (type == FTPUtilServer.CRC) {
			final String remotedir = (String) m.get(0);
			final String remotefile = (String) m.get(1);
			final Long start = (Long) m.get(2);
			final Long length = (Long) m.get(3);
			final File target = new File(remotedir, remotefile);
			ret = new Message(FTPUtilServer.CRC);
			System.out.println("[FTPServer] CRC request for " + target);
			// Only a zero start computes FTPUtil.getCRC64 with the given length; any other start
			// gets an empty byte array.
			if (start != 0)
				ret.append(new byte[0]);
			else
				try (Impersonator im = new Impersonator(target)) {
					ret.append(FTPUtil.getCRC64(target, length));
				}
		} else if (type == 458788) {
			ret = new Message(458788);
			final String dir = (String) m.get(0);
			final String oldname = (String) m.get(1);
			final String newname = (String) m.get(2);
			final File oldFile = new File(dir, oldname);
			final File newFile = new File(dir, newname);
			System.out.println("[FTPServer] Rename " + oldFile + " to " + newFile);

			// Impersonation follows the old file's path.
			try (Impersonator im = new Impersonator(oldFile)) {
				if (useMMove)
					try {
						FTPUtil.ElevatedFTPClient.renameFile(oldFile.getAbsolutePath(), newFile.getAbsolutePath(),
								im.impersonating);
					} catch (final MouseMover.MouseMoverFTPFailure e) {
						ret = new Message(-286392320);
						ret.append(e.getMessage());
					}
				else if (!oldFile.renameTo(newFile))
					ret = new Message(-286392320);
			}
		} else if (type == 458787) {
			ret = new Message(458787);
			final String dir = (String) m.get(0);
			final String file = (String) m.get(1);
			final File f = new File(dir, file);
			System.out.println("[FTPServer] Create folder " + f);

			try (Impersonator im = new Impersonator(f)) {
				if (useMMove)
					try {
						FTPUtil.ElevatedFTPClient.newFolder(f.getAbsolutePath(), im.impersonating);
					} catch (final MouseMover.MouseMoverFTPFailure e) {
						ret = new Message(-286392320);
						ret.append(e.getMessage());
					}
				else
					f.mkdirs();
			}
		} else if (type == 458772) {
			ret = new Message(458772);
			final String dir = (String) m.get(0);
			final String file = (String) m.get(1);
			final File f = new File(dir, file);
			System.out.println("[FTPServer] Deleting " + f);

			try (Impersonator im = new Impersonator(f)) {
				if (useMMove)
					try {
						FTPUtil.ElevatedFTPClient.deleteFile(f.getAbsolutePath(), im.impersonating);
					} catch (final MouseMover.MouseMoverFTPFailure e) {
						ret = new Message(-286392320);
						ret.append(e.getMessage());
					}
				else
					FTPUtil.deleteFiles(f);
			}
		} else if (type == 458753) {
			ret = new Message(458753);
			FTPVolume[] roots;
			// The result is cached so later requests can decide impersonation by volume.
			if (OS.isWindows())
				roots = getWindowsRoots();
			else
				roots = getRoots(true);
			cachedRoots = roots;
			for (final FTPVolume volume : roots)
				ret.append(volume.toMessage());
		} else if (type == 458801) {
			final String name = m.getNextString();
			ret = new Message(458801);
			// On Windows the variable is read through WEnv rather than the JVM environment.
			if (OS.isWindows())
				ret.append(WEnv.getEnv(name));
			else
				ret.append(System.getenv(name));
		} else if (type == 458784) {
			ret = new Message(458784);
			// Replies with the working directory path, always ending in a separator, followed by
			// the user home directory.
			final File targetDir = getWorkingDir();
			String tmpdir = targetDir.getAbsolutePath();
			if (!tmpdir.endsWith(File.separator))
				tmpdir += File.separator;
			ret.append(tmpdir);
			ret.append(getUserHomeDir());
		} else if (type == 458754) {
			ret = new Message(458754);
			ret.append(File.separator);
		} else if (type == 458770) {
			// This flag is the same array passed to Getter's transfer calls; Getter clears it
			// after each transfer.
			put_cancel[0] = true;
			ret = new Message(458770);
		} else if (type == 458774) {
			ret = new Message(458775);
			ret.append(5.0);
			ret.append(5.0);
		} else
			log("unrecognised FTP server message " + m);
		return ret;
	}

	private File workingDir;

	/**
	 * Creates the "ftp-" working directory on first use only, and registers it for cleanup with
	 * the static MouseMover when one exists.
	 */
	private File getWorkingDir() throws IOException {
		if (workingDir == null) {
			workingDir = JWWorkingDirectory.getWorkingDirectory("ftp-", true, 3600000L);
			if (MouseMover.getStaticMouseMover() != null) {
				MouseMover.getStaticMouseMover().setCleanupFile(workingDir.getAbsolutePath());
			}
		}
		return workingDir;
	}

	/**
	 * On Windows with a logged-on user, it looks for a profile folder named after the user. It
	 * checks C:\Users, then C:\Documents and Settings, then the parent of PUBLIC, and uses that
	 * profile folder only if it exists. Otherwise user.home is kept.
	 */
	public static String getUserHomeDir() {
		String homedir = System.getProperty("user.home");
		if (OS.isWindows()) {
			final String username = JWWindowsOS.getWindowsInstance().getLoggedOnUsername();
			if (username != null) {
				File parent = new File("C:\\Users");
				if (!parent.exists()) {
					parent = new File("C:\\Documents and Settings");
				}
				if (!parent.exists()) {
					final String publicFolder = JWWindowsOS.getWindowsInstance().getEnvironmentVariable("PUBLIC");
					if (publicFolder != null) {
						final File test = new File(publicFolder);
						if (test.exists())
							parent = test.getParentFile();
					}
				}
				if (!parent.exists()) {
					final String publicFolder = JWWindowsOS.getWindowsInstance().getEnvironmentVariable("PUBLIC");
					if (publicFolder != null) {
						final File test = new File(publicFolder);
						if (test.exists())
							parent = test.getParentFile();
					}
				}
				if (parent.exists()) {
					final File dir = new File(parent, username);
					if (dir.exists())
						homedir = dir.getAbsolutePath();
				}
			}
		}
		if (!homedir.endsWith(File.separator))
			homedir += File.separator;
		// drop the trailing separator from a bare drive root such as "C:\"
		if (homedir.length() == 3)
			homedir = homedir.substring(0, 2);

		return homedir;
	}

	/**
	 * Asks FileSystemView first. On any throwable, including a null view, it falls back to the
	 * path: a path ending ":\" or equal to "/" is a root. A "\\"-prefixed path whose last
	 * backslash is at index 1 is also a root, so "\\server" is one but "\\server\share" is not.
	 */
	private boolean isRoot(final File file) {
		try {
			return fileSystemView.isFileSystemRoot(file);
		} catch (final Throwable t) {
			final String path = file.getAbsolutePath();
			if (path.endsWith(":\\"))
				return true;
			if (path.equals("/"))
				return true;
			final int lastBackslash = path.lastIndexOf('\\');
			if (path.startsWith("\\\\") && (lastBackslash == 1))
				return true;
			return false;
		}
	}

	/**
	 * A one-element array so the message loop and the Getter thread share one mutable flag through
	 * FTPUtil calls.
	 */
	private final boolean[] put_cancel = new boolean[] { false };
	/**
	 * Watches the same root sources getRoots uses, and reports changes through dirChanged and
	 * rootsChanged.
	 */
	private final DirChangePoller dirChangePoller = new DirChangePoller(true) {
		@Override
		protected File[] getRoots() {
			if (OS.isMacOS())
				return OSXVolumeUtil.getMacRoots();
			else
				return File.listRoots();
		}
	};

	class Getter extends Thread {
		public Getter() {
			super("FTP-Getter");
		}

		@Override
		public void run() {
			Message m = null;
			try {
				while (true) {
					// Each request carries the local dir, remote dir and remote file as strings in
					// that order.
					m = get_in.read();
					final String localdir = m.getNextString();
					final String remotedir = m.getNextString();
					final String remotefile = m.getNextString();
					final File target = new File(remotedir, remotefile);
					try (Impersonator im = new Impersonator(target)) {
						// Type 458790 picks putFileNoRestart; any other type uses putFile. Both
						// send the target file out on get_out.
						if (m.getType() == 458790)
							FTPUtil.putFileNoRestart(0, Version.getEncodedCurrentVersion(), utilserver, get_out, target,
									localdir, put_cancel, null, maxFileSize);
						else
							FTPUtil.putFile(0, Version.getEncodedCurrentVersion(), utilserver, get_out, target, localdir,
									put_cancel, null, maxFileSize);
					}

					// Cleared after every transfer, so a cancel affects only the transfer in
					// progress.
					put_cancel[0] = false;
				}
			} catch (final Throwable e) {
				// Any throwable, including a closed channel, is logged and ends this thread for
				// good.
				CentralDebugging.logServerTerminationException(e, getName() + "/Getter", lastMessage);
				return;
			}
		}
	}

	/**
	 * Adapts Impersonator to FTPUtil's interface; each setupFor creates a new Impersonator, and
	 * revert closes the latest one.
	 */
	public class FTPImpersonatorUtil implements FTPUtil.FTPUtilImpersonationInterface {
		private Impersonator impersonator;

		@Override
		public void setupFor(final File file) {
			impersonator = new Impersonator(file);
		}

		@Override
		public void revert() {
			if (impersonator != null)
				impersonator.close();
		}

		@Override
		public boolean impersonationRequiredFor(final File target) {
			return processAsImpersonated(target);
		}
	}

	class Putter extends Thread {
		public Putter() {
			super("FTP-Putter");
		}

		@Override
		public void run() {
			try {
				while (true) {
					// Receives uploads one after another, with a fresh impersonation helper for
					// each file.
					FTPUtil.receiveFile(0, put_in, null, inputserver, null, new FTPImpersonatorUtil());
				}
			} catch (final Throwable e) {
				CentralDebugging.logServerTerminationException(e, getName() + "/Putter", lastMessage);
				return;
			}
		}
	}

	@Override
	public void dirChanged(final File dir) {
		// Uses asyncServer as set by setAsyncServer; it is null before that call.
		asyncServer.notifyFTPDirChanged();
	}

	@Override
	public void rootsChanged(final File[] roots) {
		asyncServer.notifyFTPRootsChanged();
	}

	private AsyncServer asyncServer;

	public void setAsyncServer(final AsyncServer asyncServer) {
		this.asyncServer = asyncServer;
	}

}
