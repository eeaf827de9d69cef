/*
 * Entry point that passes its arguments and the verifier class name to
 * StandalonePartitionedLauncher.launch.
 */
package dortanix.updater;

public class GenericUpdaterJreVerifierLaunch {
	
	public static final String targetClass="dortanix.updater.GenericUpdaterJreVerifier";
	
	public static void main(String[] args) throws Exception {
		StandalonePartitionedLauncher.launch(args, targetClass);
	}
	
}
