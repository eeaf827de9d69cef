/*
 * Reads a custom archive stream entry by entry, creating folders and writing files under a
 * destination directory, or discarding the data when no directory is given. It also feeds header
 * and content bytes into an RSA-PSS stream signer when a public key is given. A signature block
 * ends the stream, and unpack200 jobs queued for packed entries are started only after the
 * signature check passes. The method then waits for them, surfaces any job failure, and deletes
 * the destination when the signature is invalid. downloadAndExtract supplies the stream by
 * wrapping a download in LZMA decompression, and it reports download progress to the optional
 * loading UI.
 */
package dortanix.updater;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import valriza.bcutil.BCUtilJW;
import valriza.files.FileUtilJW;
import valriza.files.PathUtilJW;
import valriza.ostools.RunCommandGetOutputJW;
import valriza.progtools.time.TimeSet;
import valriza.stream.CFriendlyStreamUtils;
import valriza.stream.NullOutputStream;

import dortanix.XZUtil;
import dortanix.archive.ArchiveInfo;
import dortanix.archive.ArchiveSignature;
import dortanix.pack200.Pack200Decompressor;
import dortanix.ui.HeadlessSwipeLoadUtil;

import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.signers.PSSSigner;

/** Downloads and unpacks archive files */
public class Unarchiver implements DownloaderInputStream.ProgressListener {

	/**
	 * Static, so the choice is shared by every job and every instance. Once a job sets it, later
	 * jobs skip the Java unpack and go straight to the native tool.
	 */
	private static boolean doNativeUnpack = false;
	/**
	 * Set when an extracted entry's path ends in unpack200 or unpack200.exe, so the native
	 * fallback only works with an archive that ships that tool before the packed entries need it.
	 */
	private static String unpack200Exe;

	private final TimeSet times;

	/**
	 * Tasks are submitted only after extraction and the signature check. The pool is shut down
	 * during unpackArchive, so each instance can unpack only one archive.
	 */
	private final ExecutorService unpackExecutor = Executors.newCachedThreadPool();

	private final ArrayList<P200Thread> unpack200Jobs = new ArrayList<P200Thread>();

	private final HeadlessSwipeLoadUtil swu;

	private DownloaderInputStream downloadInputStream;

	private UnarchiverListener unarchiverListener;

	public Unarchiver(final TimeSet times, final HeadlessSwipeLoadUtil swu) {
		this.times = times;
		this.swu = swu;
	}
	
	public void setUnarchiverListener(final UnarchiverListener listener) {
		unarchiverListener = listener;
	}

	public void downloadAndExtract(final URL archiveURL, final File destinationDir, final String signaturePubkey, final GenericUpdater.UpdaterInfo updaterInfo) throws IOException {

		if (times != null) {
			times.start("Archive - Download and Extract");
		}

		downloadInputStream = new DownloaderInputStream(archiveURL);
		downloadInputStream.addProgressListener(this);
		// The download stream is LZMA1-decoded before parsing. The signer's bytes therefore come
		// from the decompressed content, not from the downloaded bytes.
		final InputStream in = XZUtil.decompressorInputStreamLZMA1(downloadInputStream);
		unpackArchive(in, destinationDir, signaturePubkey, updaterInfo);

		if (times != null) {
			times.stop("Archive - Download and Extract");
		}

	}

	/** Unpacks an archive to a destination directory
	 * @param appDirectory application directory, or null for no extract
	 * @param signaturePubkey public key hex, or null for no signature verification
	 * @return always false */
	public boolean unpackArchive(final InputStream archiveStream, final File appDirectory, final String signaturePubkey, final GenericUpdater.UpdaterInfo updaterInfo) throws IOException {
		// Create a copy prevention openfile
		final File copyPrevent;
		// This marker file stays open and present for the whole extraction and is closed and
		// deleted in the outer finally. Its creation needs appDirectory to exist already.
		final FileOutputStream copyPrevention;
		if (appDirectory != null) {
			System.out.println("[UnArchiver] Extracting archive to " + appDirectory);
			copyPrevent = new File(appDirectory, "extracting_nocopy");
			copyPrevention = new FileOutputStream(copyPrevent);
		} else {
			copyPrevention = null;
			copyPrevent = null;
		}

		PSSSigner signer = null;
		if (signaturePubkey != null) {
			final RSAKeyParameters pubkey = BCUtilJW.getPublicKeyFromHex(signaturePubkey);
			signer = BCUtilJW.initStreamSigner(pubkey);
		}

		ArchiveSignature archiveSignature = null;

		// The raw bytes of each header read are cached so they can be fed to the signer
		final CFriendlyStreamUtils.ReadCache readCache = new CFriendlyStreamUtils.ReadCache();

		// A stream that ends cleanly right before a type int is the normal finish; ending anywhere
		// inside an entry is turned into an IOException by the EOFException handler below.
		boolean expectingMoreData = false; // If the input terminates while this is set, the archive was cut off suspiciously early. Generate a fatal error.

		try {
			try {

				final byte[] buf = new byte[100000];
				while (true) {
					// Each entry starts with an int type. Folders then carry a path, and files a
					// path, a long length and that many content bytes.
					final int t = CFriendlyStreamUtils.INSTANCE.readInt(archiveStream, readCache);
					expectingMoreData = true; // If EOFexception is thrown after this point, then it was at a suspicious point.
					if (t == ArchiveInfo.TYPE_FOLDER) {

						String path = CFriendlyStreamUtils.INSTANCE.readString(archiveStream, readCache);
						expectingMoreData = false;
						if(unarchiverListener!=null) {
							unarchiverListener.extractedDirectory(path);
						}
						path = PathUtilJW.makePathNative(path);

						if (appDirectory != null) {
							final File folder = resolveUnder(appDirectory, path);
							folder.mkdirs();
						}

						System.out.println("[Archive] Extracted folder " + path);

						if (signer != null) {
							signer.update(readCache.getByteArray(), 0, readCache.getLength()); // Update the signature value with the content we just read
						}
						readCache.clear();

						continue;
					} else if (t == ArchiveInfo.TYPE_FILE || t == ArchiveInfo.TYPE_FILE_P200) {
						String path = CFriendlyStreamUtils.INSTANCE.readString(archiveStream, readCache);
						// Special blocks are never written to disk, and their header bytes are not
						// given to the signer at this point. For a skipped block, readCache is not
						// cleared, so its header bytes reach the signer together with the next
						// folder or file header.
						if (path.startsWith("jwArcSpBlock_")) {
							// Special block
							final long asblen = CFriendlyStreamUtils.INSTANCE.readLong(archiveStream, readCache);
							path = path.substring("jwArcSpBlock_".length());
							if (path.equals("DigitalSignature1")) {
								final int len = CFriendlyStreamUtils.INSTANCE.readInt(archiveStream, readCache);
								final String sig = CFriendlyStreamUtils.INSTANCE.readString(archiveStream, readCache);
								if(unarchiverListener!=null) {
									unarchiverListener.extractedSignature(sig);
								}
								System.out.println("[Archive] Digital Signature (SHA256+SHA3, RSA) " + len);
								archiveSignature = new ArchiveSignature(len, sig);
								expectingMoreData = false;
								// Stops parsing at the signature, so any bytes after it are never
								// read or signed.
								break; // Read all streamable data
							} else {
								long tot = 0;
								int n = 0;
								// Skips exactly asblen bytes of the block in buffer-sized reads,
								// or fewer if the stream ends first.
								while (n != -1 && tot < asblen) {
									n = archiveStream.read(buf, 0, (int) Math.min(buf.length, asblen - tot));
									if (n > 0) {
										tot += n;
									}
								}
							}
						} else {
							final long len = CFriendlyStreamUtils.INSTANCE.readLong(archiveStream, readCache);

							final File f;
							if (appDirectory != null) {
								f = resolveUnder(appDirectory, path);
							} else {
								f = null;
							}

							if (times != null) {
								times.start("Archive - Extract");
							}

							OutputStream out;
							if (appDirectory != null) {
								try {
									out = new BufferedOutputStream(new FileOutputStream(f));
								} catch (final FileNotFoundException x) {
									// If opening fails, mkdirs creates the missing parents along
									// with a directory at the file's own path, and delete then
									// removes that last directory so the file can be created on
									// the second try.
									f.mkdirs();
									f.delete();
									out = new BufferedOutputStream(new FileOutputStream(f));
								}
							} else {
								out = new NullOutputStream();
							}

							long tot = 0; // Total bytes output
							int n = 0;
							// Header bytes are signed before the content so the signed sequence
							// matches the archive's byte order.
							if (signer != null) {
								signer.update(readCache.getByteArray(), 0, readCache.getLength()); // Update the signature value with the content we just read
							}
							readCache.clear();
							
							try {
								while (n != -1 && tot < len) {
									n = archiveStream.read(buf, 0, (int) Math.min(buf.length, len - tot));
									if (n > 0) {
										out.write(buf, 0, n);
										if (signer != null) {
											signer.update(buf, 0, n);
										}
										tot += n;
									}
								}
							} finally {
								FileUtilJW.robustClose(out);
							}
							// On a short entry, the EOFException thrown here still has
							// expectingMoreData set, so the handler below turns it into the
							// "expecting more data" IOException.
							if (tot == len) {
								System.out.println("[Archive] Extracted file " + path + " (" + tot + ")");
							} else {
								System.out.println("[Archive] Extracted file " + path + " (" + tot + " of " + len + ")");
								throw new EOFException("Archive entry truncated: " + path);
							}
							
							if(unarchiverListener!=null) {
								unarchiverListener.extractedFile(path, len, (t == ArchiveInfo.TYPE_FILE_P200));
							}

							if (times != null) {
								times.stop("Archive - Extract");
							}

							if (f != null) {
								if (t == ArchiveInfo.TYPE_FILE_P200) {
									// Queue the pack200 extraction job
									final File p2 = new File(appDirectory, path.substring(0, path.length() - 4) + ".p2");
									f.renameTo(p2);
									final P200Thread p200Thread = new P200Thread(path, p2, appDirectory, updaterInfo);
									synchronized (unpack200Jobs) {
										unpack200Jobs.add(p200Thread);
									}
								} else if (path.endsWith("unpack200") || path.endsWith("unpack200.exe")) {
									unpack200Exe = f.getCanonicalPath();
									System.out.println("[Archive] Noted unpack200 executable path: " + unpack200Exe);
									JWCentralisedPermissions.setPermissionsForPack200(f);
								}
							}
						}
					} else {
						// Unknown item type, skipped
						continue;
					}
					expectingMoreData = false;
				}
			} catch (final EOFException x) {
				if (expectingMoreData) {
					System.out.println("[Unarchiver] Extraction terminated but it was at a suspicious point.");
					throw new IOException("Unarchiver terminated when expecting more data");
				}
				// Reached end of stream
				System.out.println("[Unarchiver] Extraction complete");
			} finally {
				FileUtilJW.robustClose(archiveStream);
			}

			boolean signatureValid = false;
			// There are three outcomes. With a key and a signature, the signer decides. A key with
			// no signature block is invalid. With no key, the archive is accepted whether or not
			// it carries a signature.
			if (signaturePubkey != null && archiveSignature != null) {
				System.out.println("[Archive] Author pubkey provided, checking signature");
				// Verify the signature
				if (times != null) {
					times.start("Archive - Signature");
				}
				final byte[] signature = BCUtilJW.getSignatureFromHex(archiveSignature.sig);
				signatureValid = BCUtilJW.finishStreamSigner(signer, signature);
				if (times != null) {
					times.stop("Archive - Signature");
				}
				if(unarchiverListener!=null) {
					unarchiverListener.signatureVerificationResult(signatureValid);
				}
			} else if (signaturePubkey != null) {
				System.out.println("[Archive] Author pubkey provided, archive has no signature");
				signatureValid = false;
			} else {
				if (archiveSignature != null) {
					System.out.println("[Archive] Author pubkey not provided, ignoring signature");
				} else {
					System.out.println("[Archive] Author pubkey not provided, archive has no signature");
				}
				signatureValid = true; // Not being verified - so it will be.
			}

			// Start Unpack200 only once the signature has been checked
			if (signatureValid) {
				synchronized (unpack200Jobs) {
					for (final P200Thread job : unpack200Jobs) {
						unpackExecutor.submit(job);
					}
				}
			}

			// Wait for Unpack200 (if it hasn't finished).
			unpackExecutor.shutdown();
			// The wait covers every submitted job, with a ten-minute limit; if it runs out, an
			// IOException is thrown without deleting anything.
			try {
				if (!unpackExecutor.awaitTermination(10, TimeUnit.MINUTES)) {
					throw new IOException("Timed out waiting for Pack200 unpack");
				}
			} catch (final InterruptedException iex) {
				Thread.currentThread().interrupt();
				throw new InterruptedIOException("Interrupted waiting for Pack200 unpack");
			}

			// Only the first failed job is reported; its exception becomes the cause of the thrown
			// IOException.
			for (final P200Thread job : unpack200Jobs) {
				if (job.error != null) {
					final IOException ioException = new IOException("Pack200 delegate thread failed");
					ioException.initCause(job.error);
					throw ioException;
				}
			}

			if (!signatureValid) {
				System.out.println("[Archive] Archive signature was INVALID, deleting...");
				if (appDirectory != null) {
					// Removes the whole destination directory, itself included, not just the files
					// this call extracted.
					FileUtilJW.deleteDir(appDirectory);
				}
				throw new IOException("Archive contained an invalid signature");
			} else {
				if (signaturePubkey != null) {
					System.out.println("[Archive] Archive signature was verified OK");
				} else {
					System.out.println("[Archive] Archive signature not checked");
				}
			}
		} finally {
			if (copyPrevention != null) {
				FileUtilJW.robustClose(copyPrevention);
			}
			if (copyPrevent != null) {
				copyPrevent.delete();
			}
		}

		// Returns false in all cases; failures are reported only by exceptions.
		return false;

	}

	/**
	 * Canonical paths resolve ".." and symlinks before the check. With base /app, "../etc/x"
	 * resolves to /etc/x and is rejected. The separator is added to the prefix so that a sibling
	 * such as /app2/x does not pass as being under /app.
	 */
	private static File resolveUnder(final File base, final String path) throws IOException {
		final File f = new File(base, path);
		final String basePath = base.getCanonicalPath();
		final String filePath = f.getCanonicalPath();
		final String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!filePath.equals(basePath) && !filePath.startsWith(prefix)) {
			throw new IOException("Archive entry outside destination directory: " + path);
		}
		return f;
	}

	private class P200Thread extends Thread {

		private final String path;

		final private File p2;

		final private File appDirectory;

		final private GenericUpdater.UpdaterInfo updaterInfo;

		/**
		 * Set only when run catches an IOException; unpackArchive reads it after the executor has
		 * terminated.
		 */
		private Exception error;

		public P200Thread(final String path, final File p2, final File appDirectory, final GenericUpdater.UpdaterInfo updaterInfo) {
			this.appDirectory = appDirectory;
			this.path = path;
			this.p2 = p2;
			this.updaterInfo = updaterInfo;
		}

		@Override
		public void run() {
			try {
				System.out.println("[Archive] Unpacking file " + path);
				if (times != null) {
					times.start("Archive - Unpack200");
				}
				// Both flags are checked in turn because tryJavaUnpack can set doNativeUnpack. A
				// recognised failure whose native retry did not work leads to a second native
				// attempt here, and if that also fails the job reports "Unable to unpack".
				if (!doNativeUnpack) {
					tryJavaUnpack();
				}
				if (doNativeUnpack) {
					if (!tryNativeUnpack()) {
						// No alternative method of unpack. Report the failure.
						throw new IOException("Unable to unpack " + path);
					}
				}

				if (times != null) {
					times.stop("Archive - Unpack200");
				}
			} catch (final IOException ex) {
				ex.printStackTrace();
				synchronized (this) {
					error = ex;
				}
			}
		}

		/** @return true if success */
		private boolean tryNativeUnpack() throws IOException {
			// Runs the extracted tool on the .p2 file, with the original entry path as output. A
			// null result from the command runner is treated as failure.
			final String[] output = RunCommandGetOutputJW.runCommandGetOutput(new String[] { unpack200Exe, "-r", p2.getCanonicalPath(), new File(appDirectory, path).getCanonicalPath() });
			if (output == null) {
				System.out.println("[Archive] Unable to unpack p2 archive");
				return false;
			}

			System.out.println("[Archive] Native unpack OK: " + output[0]);
			return true;
		}

		private void tryJavaUnpack() throws IOException {
			try {
				// A launch property allows skipping the Java Pack200 unpack

				boolean forceNativeUnpack = false;

				try {
					// When the launch property asks for it, the Java unpack is skipped by throwing
					// a message with "corrupted", which sends control through the same native
					// fallback as a real bad-magic error. Any exception while reading the property
					// is ignored and leaves forcing off.
					if (JWLaunchProperties.isDortaNixSetup()) {
						final String upcheck = JWLaunchProperties.getProperty("force_native_unpack200");
						if (upcheck.equalsIgnoreCase("true")) {
							System.out.println("[Archive] Forcing native unpack");
							forceNativeUnpack = true;
						}
					}
				} catch (final Exception x) {
					;
				}

				if (forceNativeUnpack) {
					throw new IOException("Forcing native unpack (corrupted magic simulation)");
				}
				Pack200Decompressor.initDecompressor().decompressDirectory(p2, false);
			} catch (final IOException x) {
				String s = x.getMessage();
				s = s == null ? "" : s.toLowerCase();
				// Recognise a failed magic number check from the error description
				if (s.contains("cafe") || s.contains("corrupted") || s.contains("should be") || s.contains("magic")) {
					System.out.println("[Unarchiver] Detected corrupted pack file. Attempting native fallback if this is a JRE");

					if (unpack200Exe != null) {
						System.out.println("[Unarchiver] Unpack200 is currently " + unpack200Exe);
						if (tryNativeUnpack()) {
							doNativeUnpack = true;
							System.out.println("[Unarchiver] Native fallback worked. Returning.");
							return;
						}
					}
					System.out.println("[Unarchiver] Native fallback failed. Updating JRE.");

					// Switches every later job to native unpack even though this attempt did not
					// succeed, then returns normally so run retries natively.
					doNativeUnpack = true;

				} else {
					throw x;
				}
			}
		}

	}

	private long previousProgressComplete = -1;

	@Override
	public void progressChanged(final long bytesDownloaded, final long totalBytes) {
		// Progress is a fraction, e.g. 512 of 1024 bytes gives 0.5, and the UI gets the fraction.
		// The percent is truncated, so 0.509 gives 50, and the UI is updated only when that whole
		// percent changes.
		double progress = bytesDownloaded;
		progress /= totalBytes;
		final long newPercentComplete = (long) (progress * 100);
		// Track the change to prevent pointless setProgress()
		if (previousProgressComplete != newPercentComplete && swu != null) {
			swu.setProgress(progress);
		}
		previousProgressComplete = newPercentComplete;
	}

}
