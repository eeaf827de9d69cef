/*
 * Collects launch overrides, then takes JWCommandLineHelper through its whole sequence. It reads
 * the default update URL, loads the native library, and passes on the URL, the launch properties,
 * any app override and the splash image. It then loads properties and launches. main sets the
 * log-redirect flag and treats an optional first argument as the update URL.
 */
package dortanix.cmdline;

import java.util.Properties;

import dortanix.allplatformwrapper.APWFoundations;
import dortanix.updater.JWLaunchProperties;

/**
 * Command Line API Class to perform Update / Launch of DortaNix App.
 */
public class JWCommandLineWrapper {

    Properties lprops = new Properties();
   
    public void setLaunchProperties(Properties props) {
        lprops = props;
    }
   
    /**
     * Holds the launch_elevate and gu_virt_app keys; elevate is stored as the string true or
     * false.
     */
    final Properties rprops = new Properties();
    String oVapp;
    String oupdateURL;
    String oApp;
    boolean oMatch;
    String oInstall;
    
    public void setElevate(boolean elevate) {
        rprops.setProperty("launch_elevate",elevate+"");
    }
    
    public void setVirtualApp(String vapp) {
        rprops.setProperty("gu_virt_app",vapp);
    }
    
    public void overrideUpdateURL(String url) {
        oupdateURL = url;
    }
    
    public void overrideApp(String appName, boolean matchAppVersionToServer, String installType) {
       oApp = appName;
       oMatch = matchAppVersionToServer;
       oInstall = installType;
    }
    
    /**
     * Update and launch the app.
     */
    public void updateAndLaunchAppNow() {
        launch();
    }

    private void launch() {

        JWCommandLineHelper jwa = new JWCommandLineHelper();
        // The static update_url is read before init and used only when no override was given.
        String updateURL = jwa.getStaticProperty("update_url");
        if (oupdateURL != null) {
            updateURL = oupdateURL;
        }

        // Runs before loadProperties so the native library is loaded before the helper's Windows
        // resolver needs it.
        jwa.init();
        jwa.setCmdlineURL(updateURL);

        
        JWLaunchProperties.addAllProperties(lprops, rprops);

        jwa.setCmdlineLaunchProps(lprops);

        // The app override applies only after overrideApp has been called with a non-null name.
        if (oApp != null) {
            jwa.setCmdlineApp(oApp, oMatch, oInstall);
        }

        // The splash image is passed on only when JWLaunchProperties.isNonEmpty accepts the
        // splash_image value.
        if (JWLaunchProperties.isNonEmpty(lprops.getProperty("splash_image"))) {
            jwa.setCmdlineBase64SplashPNG(lprops.getProperty("splash_image"));
        }

        jwa.loadProperties();
        jwa.launchNow();
    }

    /**
     * Internal mainline - just checks and launches
     *
     * @param args
     */
    public static void main(String[] args) {

        // The usage line is printed on every run, whether or not an argument is given.
        System.out.println("Usage: JWCommandLineWrapper <Optional Update URL>");
        APWFoundations.APW_REDIRECT_TO_LOG = true;
        JWCommandLineWrapper jwc = new JWCommandLineWrapper();

        // Only the first argument is used; any further arguments are ignored.
        if (args.length > 0) {
            jwc.overrideUpdateURL(args[0]);
        }

        jwc.launch();
    }
}
