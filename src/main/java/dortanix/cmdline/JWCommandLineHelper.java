/*
 * Drives a command-line update and launch of an app through AllPlatformWrapper. The caller runs
 * init first, which extracts the native library from the classpath and loads it. Next come the
 * setCmdline methods, then loadProperties. That method reads defaults from the XML
 * static.properties resource, lets the command-line settings override them, builds the
 * AllPlatformWrapper and runs its prepareForLaunch on the calling thread. launchNow then starts
 * the launch on a new thread through the shared Launch object, which ignores repeated requests.
 */
package dortanix.cmdline;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Properties;

import valriza.ostools.SaveDir;
import valriza.stream.StreamPiper;

import dortanix.allplatformwrapper.AllPlatformWrapper;
import dortanix.hidden.JWNativeAPI;
import dortanix.jwutils.JWWindowsOS;

/**
 * Internal Utility class to support
 * {@link JWCommandLineWrapper} 
 */
public  class JWCommandLineHelper {
    
    /**
     * loaded is set under START_LOCK, so only the first loadProperties call gets past the check;
     * when stopped is true, init and loadProperties return at once.
     */
    boolean loaded = false;
    boolean stopped = false;

    /**
     * Stored Update URL
     */
    String updateURL;
    
    /**
     * DortaNix folder
     */
    File master;
    
    /**
     * Instance of APW
     */
    AllPlatformWrapper apw;
    
    /**
     * Monitor lock for standard multi-threaded access
     */
    final Object START_LOCK = new Object();

    /**
     * Timestamp loading was started at - easy access for timing logging.
     */
    long started;

    static final boolean extractedJWNativeAPI = false;

    public JWCommandLineHelper() {

        System.out.println("[JWCommandLineHelper] New JWCommandLineHelper - " + new Date());
    }

    /**
     * Extracts the {@link JWNativeAPI} library from the classpath into the
     * temp folder and loads it.
     */
    public void init() {
        if (stopped) return;
        extractAndLoadJWNativeAPI();
    }

    /**
     * Launch the application immediately.
     */
    public void launchNow() {
        // Needs loadProperties to have run first, because launch is only assigned there.
        launch.launchNow();
    }

    /**
     * Sends button actions, mouse presses and direct calls to a single launch; once haveLaunched
     * is set, later requests do nothing.
     */
    class Launch extends MouseAdapter implements ActionListener {

        boolean haveLaunched = false;

        public void launchNow() {
            if (!haveLaunched) {
                haveLaunched = true;
                new Launcher().start();
            }
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            launchNow();
        }

        @Override
        public void mousePressed(MouseEvent e) {
            // A null event is fine because actionPerformed ignores its argument.
            actionPerformed(null);
        }
    }

    /**
     * Trivial thread extender to encapsulate the threaded launch.
     */
    class Launcher extends Thread {

        @Override
        public void run() {
            // Any error from the launch is printed on the launcher thread and goes no further, so
            // the caller of launchNow never sees it.
            try {
                apw.launchNow();
            } catch (Throwable x) {
                x.printStackTrace();
            }
        }
    }

    /**
     * Gets the platform library name, copies that classpath resource to a fresh temp file and
     * loads it with System.load. A missing resource is treated as not needed. Any failure is
     * printed rather than thrown, so the caller carries on without the library.
     */
    public void extractAndLoadJWNativeAPI() {

        String libname = JWNativeAPI.getAppropriateLibName(true);

        System.out.println("[JWCommandLineHelper] Trying to load JWNativeAPI lib " + libname);
        try {
            // The leading slash makes the lookup start at the classpath root instead of this
            // class's package.
            InputStream libStream = this.getClass().getResourceAsStream("/" + libname);
            if (libStream == null) {
                System.out.println("[JWCommandLineHelper] native lib " + libname + " is not present on classpath, presumably it is not required for APW installs on this platform");
            } else {
                System.out.println("[JWCommandLineHelper] Found input stream for win lib: " + libStream);
                File tmpdir = new File(System.getProperty("java.io.tmpdir"));
                // The temp copy gets a new, unpredictable name on every call.
                File tmpfile = File.createTempFile("jwapplet_wrapper_", "_" + libname, tmpdir);
                // The file is removed at JVM exit; the library is loaded from this copy, so it
                // must exist until then.
                tmpfile.deleteOnExit();
                try {
                    OutputStream out = new BufferedOutputStream(new FileOutputStream(tmpfile));
                    StreamPiper.pipe(libStream, out, true, false, false);
                    // Closing before System.load flushes the buffered bytes, so the file that gets
                    // loaded is complete.
                    out.close();
                } catch (Throwable tt) {
                    tt.printStackTrace();
                    // If the copy fails, returning here means a partial file is never loaded; the
                    // finally block still closes the resource stream.
                    return;
                } finally {
                    libStream.close();
                }
                // System.load needs an absolute path; the canonical form resolves relative parts
                // and links in java.io.tmpdir.
                System.load(tmpfile.getAbsoluteFile().getCanonicalPath());
                System.out.println("[JWCommandLineHelper] Loaded JWNativeAPI lib " + libname + " OK");
            }
        } catch (Throwable t) {
            System.out.println("[JWCommandLineHelper] Unable to load win lib from jar.");
            t.printStackTrace();
        }
    }

    private final Object propertiesLock = new Object();

    private Properties staticProperties;

    /**
     * Loads static.properties lazily on the first call, under propertiesLock, and answers every
     * later call from the cache. If the resource is missing or cannot be parsed, the error is
     * printed and the empty Properties stays cached. After that, every key returns null and
     * nothing is retried.
     */
    public String getStaticProperty(String key) {
        synchronized (propertiesLock) {
            if (staticProperties != null) {
                return staticProperties.getProperty(key);
            } else {
                staticProperties = new Properties();
                try {
                    InputStream propertiesStream = this.getClass().getResourceAsStream("/static.properties");
                    System.out.println("[JWCommandLineHelper] Found input stream for static properties: " + propertiesStream);
                    // The resource must be in the Properties XML format, not key=value text; a
                    // missing resource gives a null stream, and loadFromXML then throws into the
                    // catch.
                    staticProperties.loadFromXML(propertiesStream);
                    System.out.println("[JWCommandLineHelper] Loaded static properties.");
                    for (Object kkey : staticProperties.keySet()) {
                        System.out.println(kkey + " = " + staticProperties.get(kkey));
                    }
                } catch (Throwable t) {
                    System.out.println("[JWCommandLineHelper] Unable to load static properties from jar.");
                    t.printStackTrace();
                }
                return staticProperties.getProperty(key);
            }
        }
    }
    /**
     * These fields are filled by the setCmdline methods; loadProperties reads them once, so they
     * must be set before it runs.
     */
    Properties cmdlineProps;
    String cmdlineBase64png;
    String cmdlineApp;
    boolean cmdlineMatch;
    String cmdlineInstallType;
    String cmdlineURL;
    Launch launch;

    public void setCmdlineLaunchProps(Properties props) {
        cmdlineProps = props;
    }

    public void setCmdlineBase64SplashPNG(String image) {
        cmdlineBase64png = image;
    }

    public void setCmdlineApp(String app, boolean match, String install) {
        cmdlineApp = app;
        cmdlineMatch = match;
        cmdlineInstallType = install;
    }

    public void setCmdlineURL(String url) {
        cmdlineURL = url;
    }

    /**
     * Load all details from properties file, including launchers.
     */
    public void loadProperties() {

        try {
            if (stopped) return;
            started = System.currentTimeMillis();

            // Ignore repeated start calls
            synchronized (START_LOCK) {
                if (loaded) {
                    System.out.println("[JWCommandLineHelper] Minor Warning: had to ignore start call");
                    return;
                } else {
                    loaded = true;
                }
            }

            // The URL comes only from setCmdlineURL and must be non-null; otherwise endsWith
            // throws, the outer catch prints it, and loaded stays true, so a second call will not
            // retry.
            updateURL = cmdlineURL;
            // autoLaunch is never changed from false, so MainRun only prepares and the launch
            // waits for launchNow.
            boolean autoLaunch = false;

            String appName = getStaticProperty("app_name");
            getStaticProperty("min_splash_ms");
            String matchVersions = getStaticProperty("match_versions");
            String installType = getStaticProperty("install_type");
            String reqJavaVersion = getStaticProperty("java_version");
            String prop;
            boolean skipSystemJRE = false;
            prop = getStaticProperty("skip_system_jre");
            // Only the exact string 1 turns this on; an absent key or any other value leaves it
            // false.
            if (prop != null && prop.equals("1")) skipSystemJRE = true;
            boolean canOverrideSplash = false;
            String dynamicBase64PNGSplash = null;
            String canOverrideSplashStr = getStaticProperty("can_override_splash");
            if (canOverrideSplashStr != null && canOverrideSplashStr.equals("1")) canOverrideSplash = true;
            if (canOverrideSplash) {
                dynamicBase64PNGSplash = cmdlineBase64png;
            }
            
            // A command-line app replaces the name, version matching and install type together,
            // even when the given install type is null.
            if (cmdlineApp != null) {
                appName = cmdlineApp;
                matchVersions = "" + cmdlineMatch;
                installType = cmdlineInstallType;
                System.out.println("[JWCommandLineHelper] Switching app to " + appName + " (match=" + matchVersions + ") (type=" + installType + ")");
            }

            // Removes a single trailing slash, so a/b/ becomes a/b and a/b// becomes a/b/.
            if (updateURL.endsWith("/")) {
                updateURL = updateURL.substring(0, updateURL.length() - 1);
            }

            System.out.println("[JWCommandLineHelper] Update URL is: " + updateURL);

            launch = new Launch();

            Properties lprops = new Properties();
            if (cmdlineProps != null) {
                // Command-line launch properties are used as they are, replacing the empty default
                // rather than merging into it.
                lprops = cmdlineProps;
            }

            // matchVersions is trimmed and compared ignoring case, so " TRUE " counts as true and
            // any other text as false.
            apw = new AllPlatformWrapper(appName, updateURL, installType, canOverrideSplash,dynamicBase64PNGSplash, matchVersions.trim().equalsIgnoreCase("true"), lprops, false, reqJavaVersion, skipSystemJRE);

            // This resolver has no SlowWEnv fallback, so a native link error here reaches the
            // outer catch after apw has already been built.
            master = new File(SaveDir.getUserSpecificSaveDirWithSlash("DortaNix-" + appName, new SaveDir.WindowPathResolver() {
                @Override
                public String getEnv(String env, boolean getShortPath) {
                    JWWindowsOS winOS = new JWWindowsOS();
                    if (getShortPath) {
                        return winOS.getEnvShortPath(env);
                    } else {
                        return winOS.getEnvironmentVariable(env);
                    }
                }
            }));

            System.out.println("[JWCommandLineHelper] DortaNix folder is = " + master);


            // run is called directly instead of start, so prepareForLaunch finishes on this thread
            // before loadProperties returns and launchNow can follow straight after.
            MainRun mr = new MainRun(autoLaunch);
            mr.run();

        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private class MainRun extends Thread {

        private final boolean autoLaunch;

        public MainRun(boolean autoLaunch) {
            this.autoLaunch = autoLaunch;
        }

        @Override
        public void run() {
            try { 
                apw.prepareForLaunch();
                if (autoLaunch) launch.actionPerformed(null);
            } catch (Exception x) {
                x.printStackTrace();
            }
        }
    }
}
