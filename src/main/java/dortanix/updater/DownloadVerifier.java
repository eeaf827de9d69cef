package dortanix.updater;

import java.io.File;
import java.io.IOException;

import com.dortanix.AuthenticodeVerifier;
import com.dortanix.MacSignatureVerifier;
import com.dortanix.SignatureResult;

import valriza.ostools.OSJW;

/**
 * Checks that a downloaded installer is genuine before it is run: the Authenticode signature on
 * Windows, the code signature on macOS. Linux offline installers carry no OS code signature, so
 * there only their presence is checked.
 */
public class DownloadVerifier {

	/** @throws IOException when the download is missing or its signature is not valid */
	public static void verify(String currentURL, File downloaded) throws IOException {
		System.out.println("[DownloadVerifier] Verifying " + downloaded + " from " + currentURL);
		if (downloaded == null || !downloaded.exists()) {
			throw new IOException("Downloaded file is missing: " + downloaded);
		}
		SignatureResult result;
		if (OSJW.isWindows()) {
			result = AuthenticodeVerifier.verifySignature(downloaded.getAbsolutePath());
		} else if (OSJW.isMacOS()) {
			result = MacSignatureVerifier.verifySignature(downloaded.getAbsolutePath());
		} else {
			System.out.println("[DownloadVerifier] No OS code signature to check on this platform");
			return;
		}
		System.out.println("[DownloadVerifier] " + result);
		if (!result.valid || result.signer == null) {
			throw new IOException("Download from " + currentURL + " failed signature verification: " + result.message);
		}
	}
}
