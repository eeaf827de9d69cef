package dortanix.updater;

public class GenericUpdaterLaunch {
	
	public static final String targetClass="dortanix.updater.GenericUpdater";
	
	public static void main(String[] args) throws Exception {
		String osname = System.getProperty("os.name").toLowerCase();
		// The property has to be set before any AWT class loads, so it comes before the launch.
		if(osname.contains("mac") || osname.contains("darwin")) { // We don't want the generic updater appearing in the Dock
			System.setProperty("apple.awt.UIElement", "true");
		}
		StandalonePartitionedLauncher.launch(args, targetClass);
	}
	
}
