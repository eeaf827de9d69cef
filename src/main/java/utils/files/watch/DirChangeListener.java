package utils.files.watch;

import java.io.File;

public interface DirChangeListener {
	void dirChanged(File dir);

	void rootsChanged(File[] roots);
}
