package dortanix.updater;

import dortanix.DortaNixJreCheckShim;

/**
 * Launcher target that checks the JRE against the app's own verifier before the app runs (see
 * GenericUpdaterJreVerifierLaunch); DortaNixJreCheckShim does the check and ends the JVM.
 */
public class GenericUpdaterJreVerifier {

	public static void main(String[] args) {
		DortaNixJreCheckShim.main(args);
	}
}
