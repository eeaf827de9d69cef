package dortanix.jwutils;

/**
 * Exit codes of an app's JRE check (the class named in the JRE compatibility note that
 * DortaNixJreCheckShim runs): this code says the JRE is not supported.
 */
public class JWJreVerifierApp {

	public static final int EXIT_CODE_JRE_NOT_SUPPORTED = 56;

	public static boolean isExitCodeNotSupported(int code) {
		return code == EXIT_CODE_JRE_NOT_SUPPORTED;
	}

	public static void exitJvm_JreIsNotSupported() {
		System.out.println("[JWJreVerifierApp] JRE is not supported, exiting with " + EXIT_CODE_JRE_NOT_SUPPORTED);
		System.exit(EXIT_CODE_JRE_NOT_SUPPORTED);
	}
}
