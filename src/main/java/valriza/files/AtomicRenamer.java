package valriza.files;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * A set of renames kept in an instructions file (one "source<TAB>target" line each), so that a
 * run cut short can be finished by the next one. performAtomicMultiRenameNow carries out every
 * rename whose source still exists, replacing the target, then deletes the file.
 */
public class AtomicRenamer {
	private final File instructions;

	public AtomicRenamer(File instructions) {
		this.instructions = instructions;
	}

	public void performAtomicMultiRenameNow() throws IOException {
		if (!instructions.exists()) {
			System.out.println("[AtomicRenamer] No renames pending in " + instructions);
			return;
		}
		List<String> lines = Files.readAllLines(instructions.toPath(), StandardCharsets.UTF_8);
		for (String line : lines) {
			int tab = line.indexOf('\t');
			if (tab < 0) continue;
			File source = new File(line.substring(0, tab));
			File target = new File(line.substring(tab + 1));
			if (!source.exists()) continue;
			if (target.exists()) {
				if (target.isDirectory()) FileUtilJW.deleteDir(target);
				else target.delete();
			}
			if (!source.renameTo(target)) throw new IOException("Unable to rename " + source + " to " + target);
			System.out.println("[AtomicRenamer] Renamed " + source + " to " + target);
		}
		instructions.delete();
	}
}
