package dortanix.jwutils.swing;

import utils.swing.aa.AntiAliasingEnforcer;

/** Swing settings of the launcher runtime */
public class JWSwing {

	public static void tryToSetAllFontsAntialiased() {
		AntiAliasingEnforcer.tryToSetAllFontsAntialiased();
	}
}
