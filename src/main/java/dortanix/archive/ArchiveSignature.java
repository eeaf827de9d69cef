package dortanix.archive;

/**
 * The digital signature block read from the end of an archive: its declared length and hex text.
 */
public class ArchiveSignature {

	public final int len;
	public final String sig;

	public ArchiveSignature(int len, String sig) {
		this.len = len;
		this.sig = sig;
	}
}
