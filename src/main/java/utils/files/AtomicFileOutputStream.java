package utils.files;

import java.io.File;
import java.io.FileNotFoundException;

import valriza.files.AtomicFileOutputStreamJW;

public class AtomicFileOutputStream extends AtomicFileOutputStreamJW {

	public AtomicFileOutputStream(File file) throws FileNotFoundException {
		super(file);
	}
}
