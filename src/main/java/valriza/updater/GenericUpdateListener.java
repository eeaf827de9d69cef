package valriza.updater;

import java.io.File;
import java.io.IOException;

import valriza.files.FileUtilJW;

/** Progress and verification callbacks of a standalone upgrade */
public interface GenericUpdateListener extends FileUtilJW.DownloadProgressListener {
	public void showInfiniteProgress();
	public void hideProgressFrame();
	/** throws if the downloaded files in the directory are not genuine */
	public void verifyDownload(String currentURL, File directory2Verify) throws IOException;
}
