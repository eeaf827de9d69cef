package dortanix.jwutils;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

import valriza.ostools.OSJW;
import valriza.ostools.win32.OSWinJW;
import valriza.progtools.ProcessPrinter;
import valriza.progtools.net.SafeHostname;
import valriza.stream.NullOutputStream;

import dortanix.hidden.JWNativeAPI;

/**
 * Base for per-platform helpers; getInstance picks one by the running OS.
 */
public abstract class JWGenericOS {

    public abstract String[] getAllConsoleUsers();

    public String getHostname() {
        try {
            // A null hostname is returned as null, but an exception yields "Unknown", so callers
            // must handle both.
            String hostname = SafeHostname.getCanonicalHostname();
            if (hostname == null) {
                return null;
            }
            return hostname.trim();
        }
        catch (Exception x) {
            return "Unknown";
        }
    }

    /**
     * All three are created when the class loads, whatever the running OS.
     */
    protected final static JWWindowsOS winInstance = new JWWindowsOS();
    protected final static JWLinuxOS linInstance = new JWLinuxOS();
    protected final static JWMacOS macInstance = new JWMacOS();

    public static JWGenericOS getInstance() {
        if (OSJW.isWindows()) {
            return winInstance;
        }
        if (OSJW.isMacOS()) {
            return macInstance;
        }
        // Any OS that is neither Windows nor macOS is treated as Linux.
        return linInstance;
    }

    /**
     * Sets the directory that is returned as the user.dir as well as sets the directory for the process (if possible for the OS)
     */
    public static boolean setCurrentDirectory(File dir) throws IOException {
        // Throws IOException before anything changes, and gives user.dir an absolute, resolved
        // path.
        String directoryPath = dir.getCanonicalPath();
        final boolean result = JWNativeAPI.getInstance().setCurrentDirectory(directoryPath);

        //Always replace user.dir in the system properties too
        System.setProperty("user.dir", directoryPath);
        
        // Reflects only the native call; user.dir has been updated either way.
        return result;
    }

    /**
     * Sets the permissions of the file requested to allow all users read/write/execute to that file, optionally recursively.
     */
    public static void set777(File dir, boolean recursive) throws IOException {
        if (!dir.exists()) {
            System.out.println("[JWGenericOS] Unable to set permissions on (" + dir
                    + ") as it does not exist");
            return;
        }

        System.out.println("[JWGenericOS] Ensuring " + dir.getAbsolutePath() + " is rwx ("
                + recursive + ")");
        // On an OS that is none of these three, nothing is changed.
        if (OSJW.isLinux() || OSJW.isMacOS()) {
            setPosixPermissions(dir, recursive, "rwxrwxrwx");
        }
        else if (OSJW.isWindows()) {
            // Adds full control for Users without removing existing entries.
            setWindowsPermissions(dir.getCanonicalPath(), "F", recursive, false);
        }
    }

    /**
     * On Vista or later, disables permission inheritance on the path and removes the Users group from its access list.
     */
    public static void restrictWindowsPermissions(String absFilePath, boolean recursive)
            throws InterruptedException, IOException {
        // Does nothing below Vista.
        if (OSWinJW.isWindowsVistaOrAbove()) {
            Process p;
            //first disable inheritance
            p =
                    Runtime.getRuntime().exec(
                            "icacls \"" + absFilePath + "\" " + (recursive ? "/t " : "")
                                    + " /inheritance:d");
            // Reads the process output so icacls can't stall on a full pipe while waitFor blocks.
            new ProcessPrinter(p, new NullOutputStream(), System.out);
            p.waitFor();

            //next remove the Users group from the security entries
            p =
                    Runtime.getRuntime().exec(
                            "icacls \"" + absFilePath + "\" " + (recursive ? "/t " : "")
                                    + " /remove *S-1-5-32-545");
            new ProcessPrinter(p, new NullOutputStream(), System.out);
            p.waitFor();
        }
    }

    /**
     * Set a file or folder's permissions to be appropriate for the given mode. CURRENTLY JUST FOR WINDOWS!
     * 
     * @param mode
     *            The permissions mode to use. Common possible values:
     *            <ul>
     *            <li>W Write</li>
     *            <li>R Read</li>
     *            <li>X Execute</li>
     *            <li>F Full control (read/write/execute)</li>
     *            </ul>
     * @param recursive
     *            Whether the change should be done recursively.
     * @param replace
     *            Whether the permission should replace existing permissions, in which case existing permissions are removed first.
     *            Otherwise the permission is added to the existing ones.
     */
    private static void setWindowsPermissions(String absFilePath, String mode, boolean recursive, boolean replace) throws IOException {
        try {
            System.out.println("[JWGenericOS] Setting permissions for " + absFilePath + " to "
                    + mode + " (recursive: " + recursive + ")");
            Process p;

            if (OSWinJW.isWindowsVistaOrAbove()) {
                if (replace) {
                    // For replace, Users is stripped first, and /grant:r then sets its entry
                    // afresh.
                    restrictWindowsPermissions(absFilePath, recursive);
                }
                File f = new File(absFilePath);
                String inherit = "";
                // Inheritance flags apply only to an existing directory, so files and folders
                // created later inside it get the grant too.
                if (f.exists() && f.isDirectory()) {
                    inherit = "(OI)(CI)";
                }

                String cmd =
                        "icacls \"" + absFilePath + "\" " + (recursive ? "/t " : "")
                                + " /c /grant" + (replace ? ":r" : "") + " *S-1-5-32-545:"
                                + inherit + mode;
                p = Runtime.getRuntime().exec(cmd);
            }
            else {
                // Pre-Vista cacls: /e edits the ACL instead of replacing it, /p replaces the Users
                // entry, /g adds to it; the group is named, not given by SID.
                p =
                        Runtime.getRuntime().exec(
                                "cacls \"" + absFilePath + "\" " + (recursive ? "/t " : "") + "/e "
                                        + (replace ? "/p " : "/g ") + "\"Users\":" + mode);
                try {
                    // cacls asks for confirmation on stdin; without the answer waitFor could
                    // block.
                    OutputStream out = p.getOutputStream(); // answer the confirmation prompt
                    out.write("Y\r\n".getBytes());
                    out.flush();
                    out.close();
                }
                catch (IOException ex) {
                    System.out.println("[JWGenericOS] Warning: unable to flush output stream. ("
                            + ex.getMessage() + ")");
                }
            }
            new ProcessPrinter(p, new NullOutputStream(), System.out);

            p.waitFor(); //must wait for the permissions to be actually set...
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            InterruptedIOException iioe = new InterruptedIOException("Interrupted while setting permissions for " + absFilePath);
            iioe.initCause(e);
            throw iioe;
        }
        catch (IOException e) {
            throw e;
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Sets the permissions of the file requested to give the owner full access and everyone else read/execute access
     */
    public static void set755(File dir, boolean recursive) throws IOException {
        if (!dir.exists()) {
            System.out.println("[JWGenericOS] Unable to set permissions on (" + dir
                    + ") as it does not exist");
            return;
        }

        System.out.println("[JWGenericOS] Setting permissions for " + dir.getAbsolutePath() + " ("
                + recursive + ")");
        if (OSJW.isLinux() || OSJW.isMacOS()) {
            setPosixPermissions(dir, recursive, "rwxr-xr-x");
        }
        else if (OSJW.isWindows()) {
            setWindowsPermissions(dir.getCanonicalPath(), "RX", recursive, false);
        }
    }

    /**
     * Like set755, but on Windows replaces the existing permissions instead of adding to them
     */
    public static void force755(File dir, boolean recursive) throws IOException {
        if (!dir.exists()) {
            System.out.println("[JWGenericOS] Unable to set permissions on (" + dir
                    + ") as it does not exist");
            return;
        }

        System.out.println("[JWGenericOS] Setting permissions for " + dir.getAbsolutePath() + " ("
                + recursive + ")");
        if (OSJW.isLinux() || OSJW.isMacOS()) {
            setPosixPermissions(dir, recursive, "rwxr-xr-x");
        }
        else if (OSJW.isWindows()) {
            setWindowsPermissions(dir.getCanonicalPath(), "RX", recursive, true);
        }
    }

    /**
     * Sets this entry, then recurses into each child; a failure on one entry is logged and the
     * walk goes on.
     */
    private static void setPermissionsRecursively(File file, Set<PosixFilePermission> permissions) {
        try {
            Set<PosixFilePermission> existingPermissions =
                    Files.getPosixFilePermissions(file.toPath());
            // Entries that already match are not written.
            if (existingPermissions.equals(permissions)) {
                //No change.
            }
            else {
                Files.setPosixFilePermissions(file.toPath(), permissions);
            }
        }
        catch (IOException e) {
            System.out.println("[JWGenericOS] Unable to set permissions for " + file);
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            // listFiles returns null for an unreadable directory, whose children are then skipped.
            if (children != null) {
                for (File f : children) {
                    setPermissionsRecursively(f, permissions);
                }
            }
        }
    }

    private static void setPosixPermissions(File dir, boolean recursive, String permissionsString)
            throws IOException {
        Set<PosixFilePermission> permissions =
                PosixFilePermissions.fromString(permissionsString);
        if (recursive) {
            setPermissionsRecursively(dir, permissions);
        }
        else {
            // Unlike the recursive path, errors here reach the caller as IOException.
            Set<PosixFilePermission> existingPermissions =
                    Files.getPosixFilePermissions(dir.toPath());
            if (existingPermissions.equals(permissions)) {
                // No change
            }
            else {
                Files.setPosixFilePermissions(dir.toPath(), permissions);
            }
        }
    }

    /**
     * Returns the process id for the current process
     */
    public int getCurrentProcessID() {
        return JWNativeAPI.getInstance().getProcessID();
    }

    /**
     * terminate the requested process on this operating system
     */
    public static boolean terminateProcess(int pid) {
        // Any OS that is neither Linux nor macOS is treated as Windows, unlike getInstance, which
        // falls back to Linux.
        if (OSJW.isLinux()) {
            return JWLinuxOS.getLinuxInstance().killProcess(pid);
        }
        else if (OSJW.isMacOS()) {
            return JWMacOS.getMacOSInstance().killProcess(pid);
        }
        else {
            return JWWindowsOS.getWindowsInstance().killProcess(pid);
        }
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public String getOSBuild() {
        // Not implemented by default.
        return null;
    }
}
