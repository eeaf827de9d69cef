/*
 * Captures the current JVM's launch state (input arguments, class path, application arguments and
 * the launcher under java.home) and uses it to start a new JVM running a given main class. The
 * constructor detects this state once. Setters can then replace the launcher, class path or
 * working directory, or add VM arguments, before fork builds the command line. The fork variants
 * start the child and pump its stdout and stderr into this process's streams on two background
 * threads, optionally waiting for the exit code. setJavaHome can swap in a renamed copy of a JRE
 * launcher.
 */
package dortanix.legacyutils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

@SuppressWarnings("all")
public class VMStateUtil {
    /**
     * Decided once from os.name; it chooses between javaw.exe and java, and whether copied
     * launchers get an .exe suffix.
     */
    private final boolean isWindows;
    /**
     * Starts as this JVM's own input arguments; addVMArgument appends to it, and fork filters this
     * same list in place.
     */
    private final ArrayList<String> vmArguments = new ArrayList<String>();
    private final String className;
    private String classpath;
    private String[] appArguments;
    private String javaExecutable;
    private File workingDir;

    public VMStateUtil(String className, String[] appArguments) {
        String osname = System.getProperty("os.name");
        isWindows = osname.contains("Windows");
        this.className = className;
        detectState(appArguments);
    }

    public String getJavaExecutable() {
        return javaExecutable;
    }

    public void setJavaExecutable(String javaExecutable) {
        this.javaExecutable = javaExecutable;
    }

    public static void main(String[] args) {
        new VMStateUtil("woot", new String[]{});
    }

    private void detectState(String[] appArguments) {
        RuntimeMXBean runtimeMxBean = ManagementFactory.getRuntimeMXBean();
        vmArguments.addAll(runtimeMxBean.getInputArguments());
        // Added only when absent, so an inherited copy of the flag is not duplicated; this JDK
        // property lets the child use the attach API on its own process.
        if (!vmArguments.contains("-Djdk.attach.allowAttachSelf=true")) {
            vmArguments.add("-Djdk.attach.allowAttachSelf=true");
        }
        // The child loads the same classes as this JVM unless setClasspath replaces this value
        // before forking.
        classpath = System.getProperty("java.class.path");
        this.appArguments = appArguments;
        javaExecutable = getJavaExe();

    }

    /**
     * The command line runs in this order: launcher, filtered VM arguments, -cp and class path,
     * main class, then application arguments, as in java -Xmx1g -cp app.jar Main a b. Runtime.exec
     * with a null environment inherits this process's environment, and a null workingDir uses the
     * current directory.
     */
    public Process fork() throws IOException {
        ArrayList<String> commandLine = new ArrayList<String>();
        commandLine.add(javaExecutable);
        commandLine.addAll(filterVMArguments(vmArguments));
        commandLine.add("-cp");
        commandLine.add(classpath);
        commandLine.add(className);
        // appArguments must not be null here, because Arrays.asList of a null array throws
        // NullPointerException.
        commandLine.addAll(Arrays.asList(appArguments));
        System.out.println(commandLine);
        return Runtime.getRuntime().exec(commandLine.toArray(new String[0]), null, workingDir);
    }

    /**
     * Works like fork(boolean), but each pump stops copying after msToPrintOutputFor milliseconds
     * while still reading, so the child's pipes keep draining; zero or less copies for the whole
     * run. Returns the exit code when block is true, otherwise Integer.MIN_VALUE as a marker that
     * no code is known.
     */
    public int forkWithOutput(boolean block, long msToPrintOutputFor) throws IOException, InterruptedException {
        final Process p = fork();
        new Thread(() -> {
            try {
                pipe(p.getInputStream(), System.out, 65536, msToPrintOutputFor);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        new Thread(() -> {
            try {
                pipe(p.getErrorStream(), System.err, 65536, msToPrintOutputFor);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        if (block)
            return p.waitFor();
        else
            return Integer.MIN_VALUE;
    }

    /**
     * Pumps output with no time limit; the threads end when the child closes its streams.
     */
    public int fork(boolean block) throws IOException, InterruptedException {
        final Process p = fork();
        new Thread(() -> {
            try {
                pipe(p.getInputStream(), System.out, 65536);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        new Thread(() -> {
            try {
                pipe(p.getErrorStream(), System.err, 65536);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }).start();
        if (block)
            return p.waitFor();
        else
            return Integer.MIN_VALUE;
    }

    /**
     * Walks backwards so that a removal does not shift indexes still to be visited. It mutates and
     * returns the list passed in, so the stored VM arguments lose these entries for good.
     */
    private Collection<String> filterVMArguments(ArrayList<String> vmArguments) {
        for (int i = vmArguments.size() - 1; i >= 0; i--) {
            String arg = vmArguments.get(i);
            if (arg != null)
                if (arg.equals("abort") || arg.equals("exit") || arg.equals("vfprintf"))
                    vmArguments.remove(i);
        }
        return vmArguments;
    }

    private static void pipe(InputStream in, OutputStream out, int bufSize) throws IOException {
        pipe(in, out, bufSize, -1);
    }

    /**
     * Copies in to out until end of stream. When msToPipeFor is positive, chunks read after the
     * deadline are dropped but reading continues; with 5000 ms, output arriving 6 s in is read and
     * discarded. An InterruptedIOException does not end the loop: any partly transferred bytes are
     * written and reading resumes.
     */
    private static void pipe(InputStream in, OutputStream out, int bufSize, long msToPipeFor) throws IOException {
        long endTime = 0;
        if (msToPipeFor > 0)
            endTime = System.currentTimeMillis() + msToPipeFor;

        int n = 0;
        byte[] buf = new byte[bufSize];
        boolean discard = false;
        while (n != -1) {
            try {
                n = in.read(buf, 0, bufSize);

                if (n > 0 && !discard) {

                    if (msToPipeFor > 0) {
                        if ((endTime > 0) && (System.currentTimeMillis() > endTime)) {
                            discard = true;
                            // continue skips the write, and because discard stays set, every later
                            // chunk is dropped without checking the clock again.
                            continue;
                        }
                    }
                    out.write(buf, 0, n);
                    out.flush();
                }

            } catch (InterruptedIOException x) {
                if (x.bytesTransferred > 0) {
                    out.write(buf, 0, x.bytesTransferred);
                }
                out.flush();
            }
        }
        out.flush();
    }

    /**
     * For example, java.home /opt/jre gives /opt/jre/bin/java, or bin\javaw.exe on Windows, a
     * launcher that starts without a console window.
     */
    private String getJavaExe(String javaHome) {
        File result = new File(javaHome);
        result = new File(result, "bin");
        if (isWindows)
            return new File(result, "javaw.exe").getAbsolutePath();
        else
            return new File(result, "java").getAbsolutePath();
    }

    private String getJavaExe() {
        return getJavaExe(System.getProperty("java.home"));
    }

    /**
     * Changes Java home to the specified location using the specified appName parameter.
     * A copy of the JRE launcher named after appName is created in the bin folder and used
     * as the java executable; if copying fails, the original launcher is used instead.
     */
    public void setJavaHome(File latestJREHome, String appName) {
        File binFolder = new File(latestJREHome, "bin");
        File newJREExecutable;
        if (isWindows) {
            newJREExecutable = new File(binFolder, appName + ".exe");
        } else {
            newJREExecutable = new File(binFolder, appName);
            // Off Windows an existing copy is reused without copying again; on Windows the copy is
            // always refreshed through REPLACE_EXISTING.
            if (newJREExecutable.exists()) {
                setJavaExecutable(newJREExecutable.getAbsolutePath());
                return;
            }
        }
        File source;
        if (isWindows) {
            // Prefers windowslauncher.exe when it exists and falls back to javaw.exe.
            source = new File(binFolder, "windowslauncher.exe");
            if (!source.exists())
                source = new File(binFolder, "javaw.exe");
        } else
            source = new File(binFolder, "java");
        try {
            Files.copy(source.toPath(), newJREExecutable.toPath(), StandardCopyOption.REPLACE_EXISTING);
            setJavaExecutable(newJREExecutable.getAbsolutePath());
            return;
        } catch (IOException e) {
            System.out.println("[VMStatUtil] Unable to setup runAs executable");
            e.printStackTrace();
        }
        // Reached only when the copy fails; the child then runs under the source launcher itself.
        setJavaExecutable(source.getAbsolutePath());
    }

    public String getClasspath() {
        return classpath;
    }

    public void setClasspath(String classpath) {
        this.classpath = classpath;
    }

    public void setWorkingDirectory(File workingDir) {
        this.workingDir = workingDir;
    }

    /**
     * Appended after detection; fork still drops bare abort, exit or vfprintf entries.
     */
    public void addVMArgument(String arg) {
        vmArguments.add(arg);
    }

}
