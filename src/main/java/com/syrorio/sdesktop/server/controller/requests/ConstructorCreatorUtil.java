package com.syrorio.sdesktop.server.controller.requests;

import java.io.File;
import java.io.IOException;

import utils.files.FileUtil;

public class ConstructorCreatorUtil {

	public static void main(String[] args) throws IOException {
		// Adds a no-argument constructor to every request source file that lacks one
		File target = new File("SimpleHelp/base/src/main/java/com/syrorio/sdesktop/server/controller/requests");

		for (File file : FileUtil.deepList(target)) {
			if (file.getName().endsWith(".java")) {
				System.out.println("----");
				addConstructor(file);
			}
		}
	}

	private static void addConstructor(File file) throws IOException {

		String s = FileUtil.readFileAsStringUTF8(file);

		String className = file.getName().replace(".java", "");

		String constructor = className + "()";

		// Any text containing the constructor signature, including a call to it, counts as already
		// present.
		if (s.contains(constructor)) {
			return;
		}

		// The constructor goes after the first line break following the first brace, normally the
		// end of the class declaration line.
		int first = s.indexOf('{');
		int firstLineBreak = s.indexOf('\n', first + 1);

		s = s.substring(0, firstLineBreak) + "\n\tpublic " + constructor + " {\n\t\tsuper();\n\t}" + s.substring(firstLineBreak);

		FileUtil.writeFileAsStringUTF8(file, s);
	}
}
