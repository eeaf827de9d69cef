package valriza.files;

import java.io.File;
import java.io.IOException;
import java.util.Random;

/**
 * Tool to efficiently allow reading from and writing to the same atomic value on disk.
 * <p>
 * This class is intended for usage in dealing with programs that aren't sure or don't care
 * what the final value for some variable is corresponding to a 0-100 progress bar or some
 * other use.
 * <p>
 * The advantage to this is that a file is used on disk, so some other program or the next
 * incarnation of this program can easily get/resume from this information or be made to know
 * the right amount of progress.
 */
public class AtomicFileIndicator {

	File indicatorFile;
	
	/**
	 * Create a new indicator based on a file on-disk which can be
	 * shared with other programs to indicate progress 0-100 of
	 * some operation.
	 * @param file the file to store the atomic value in
	 */
	public AtomicFileIndicator(File file) {
		indicatorFile = file;
	}
	
	/**
	 * Store the value in disk, ensuring that it is between 0 and 100.
	 * @param val must be between 0 and 100
	 * @throws IllegalArgumentException if the value is not between 0 and 100
	 */
	public void set0to100(int val) throws IllegalArgumentException {
		// The range check keeps the value within one byte, so the cast below never changes it.
		if (val<0 || val>100) throw new IllegalArgumentException("Atomic values must be between 0 and 100");
		try {
			FileUtilJW.writeFile(indicatorFile, new byte[]{(byte)val});
		} catch (IOException x) {
			x.printStackTrace();
		}
	}
	
	/**
	 * Get the value from the disk, returning -1 if the file is empty or can't be read.
	 * @return the atomic value, or -1 if unknown or file inaccessible.
	 */
	public int get() {
		try {
			byte[] dat = FileUtilJW.readFile(indicatorFile);
			if (dat.length==0) return -1;
			// Values 0 to 100 come back unchanged as a signed byte; only a file written by
			// something else could read negative.
			return (int)dat[0];
		} catch (IOException x) {
			x.printStackTrace();
		}
		// Also reached after an IOException, so -1 means both empty and unreadable.
		return -1;
	}
	
	/**
	 * Stress test writing and reading back random values in the range 0 to 99 and throwing on the
	 * first mismatch.
	 */
	public static void main(String[] args) throws Exception {
		AtomicFileIndicator atom = new AtomicFileIndicator(new File("/tmp/atomic"));
		Random r = new Random();
		for (int i=0; i<100000; i++) {
			int val = r.nextInt(100);
			atom.set0to100(val);
			int N = atom.get();
			if (N!=val) throw new Exception("Expected " +val+ " but got " + N);
			if (i%20==0) System.out.println();
			System.out.print(N+",");
		}
	}
	
	
}
