package dortanix.updater;

/**
 * Told about each entry the Unarchiver extracts, and about the signature check.
 */
public interface UnarchiverListener {

	public void extractedDirectory(String path);

	public void extractedFile(String path, long length, boolean pack200);

	public void extractedSignature(String signature);

	public void signatureVerificationResult(boolean valid);
}
