/*
 * Runs the gateway's uninstall launcher as a child process and records the outcome in an
 * SHProcessOutputUtil log that the constructor opens at the request's log path.
 * uninstallSimpleGateway wraps doUninstallSimpleGateway. It writes result 1 when that returns
 * normally and 2 when anything is thrown, then closes the log, so each instance is meant for one
 * run. While the child is launched and watched, System.out is pointed at the log and restored
 * afterwards. When the caller chooses to wait, an SHLogPoller over the master folder decides
 * between success, failure and timeout.
 */
package com.syrorio.shelp.util;

import com.syrorio.sdesktop.util.SimpleGatewayUninstallRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;

import dortanix.logging.ProcessResult;
import dortanix.logging.SHLogPoller;
import dortanix.logging.SHProcessOutputUtil;

import utils.ostools.OS;
import utils.stream.MultiPrinter;

public class SimpleGatewayUninstaller{

    private final SimpleGatewayUninstallRequest request;
    /**
     * Set by the constructor before any run; the logging helpers below still check it for null
     * before using it.
     */
    private SHProcessOutputUtil outputUtil = null;

    public SimpleGatewayUninstaller(SimpleGatewayUninstallRequest request) throws Exception {
        this.request = request;
        try {
            outputUtil = initLog(new File(request.logFileLocation));
        } catch (FileNotFoundException fe) {
            // When the log file cannot be opened, the parent folder listing is put in the
            // exception message to show what was there; a missing parent gives a null listing.
            File parent = new File(request.logFileLocation).getParentFile();
            File[] files = parent == null ? null : parent.listFiles();
            throw new Exception(Arrays.toString(files), fe);
        }
    }

    private static SHProcessOutputUtil initLog(File logFile) throws FileNotFoundException {
        SHProcessOutputUtil output = new SHProcessOutputUtil("SimpleGatewayUninstaller", logFile);
        output.logMessage("Created log file: " + logFile.getAbsolutePath());
        return output;
    }

    public void uninstallSimpleGateway(boolean waitForResult) {
        try {
            doUninstallSimpleGateway(waitForResult);
            // Also reached when waitForResult is false and the method returns early, so result 1
            // then only means the launcher started.
            outputUtil.writeResult(1);
        } catch (Throwable t) {
            error(t.getMessage());
            stacktrace(t);
            outputUtil.writeResult(2);
        } finally {
            // Runs after either result is written, so the log is closed once the call ends.
            outputUtil.close();
        }
    }

    public void doUninstallSimpleGateway(boolean waitForResult) throws Exception {

        println("[SimpleGatewayUninstaller] Initiating uninstallation");

        File launcher = getLauncher(request);
        System.out.println("[SimpleGatewayUninstaller] Got launcher: " + launcher);

        //how long to wait for installation to finish
        final long WAIT = 5 * 60 * 1000;

        // The launcher's absolute path comes first, followed by fixed tokens asking for an
        // automatic uninstall with no UI.
        ArrayList<String> commands = new ArrayList<>();
        commands.add(launcher.getAbsolutePath());
        commands.add("JWVAPP");
        commands.add("DORTANIX_UNINSTALLER");
        commands.add("GU_JWAutoUninstall=yes");
        commands.add("JW_show_no_ui=yes");

        // inheritIO gives the child this JVM's own standard streams, not the System.out
        // replacement installed below.
        ProcessBuilder builder = new ProcessBuilder().command(commands).inheritIO();

        final MultiPrinter mp = new MultiPrinter();

        final PrintStream originalSout = System.out;
        // dual print output
        mp.addDateStream(new PrintStream(outputUtil.getPrintStream()));
        mp.addThroughStream(System.out);
        // From here until the finally block, plain System.out.println calls write into the log
        // stream.
        System.setOut(outputUtil.getPrintStream());

        try {
            Process start = builder.start();
            println("[SimpleGatewayUninstaller] Uninstaller process launched: " + start);
            // main uninstall process has launched.

            SHLogPoller lp = new SHLogPoller(new File(request.masterFolder));
            // The poller is configured before the waitForResult check, but it is only consulted
            // when waiting.
            lp.addReturnIfAutoupdateFailed();
            lp.addReturnOnErrorCase("Remote Access Configure");
            lp.addReturnOnAnyCase("Remote Access Service");
            if(!waitForResult) {
                println("[SimpleGatewayUninstaller] JW All Platforms Wrapper launched, ignoring result");
                return;
            }

            println("[SimpleGatewayUninstaller] JW All Platforms Wrapper launched, waiting for result");
            // Blocks for up to WAIT = 5 * 60 * 1000 = 300,000 ms; a null result means nothing
            // matched in that time.
            ProcessResult result = lp.waitForResult(WAIT);
            println("[SimpleGatewayUninstaller] Got result");

            if(result == null || !result.isOK()) {
                if(result == null) {
                    println("[SimpleGatewayUninstaller] Silent install timed out");
                    throw new Exception("SimpleGateway installation timed out");
                } else {
                    println("[SimpleGatewayUninstaller] Silent install failed " + result);
                    throw new Exception("SimpleGateway installation failed - " + result.getErrors() );
                }// error or timeout
            } else {
                println("[SimpleGatewayUninstaller] Silent install worked");
            }//success
        } finally {
            // Restored even when an exception is thrown, so that later console output does not
            // keep going into a log that is about to be closed.
            System.setOut(originalSout);
        }


    }

    /**
     * The command line uninstall launcher call varies...
     *
     */
    private File getLauncher(SimpleGatewayUninstallRequest request) {

        File master = new File(request.masterFolder);
        System.out.println("[SimpleGatewayUninstaller] Master folder: " + master + " (" + master.exists() + ")");

        // Windows and Linux take the first file in the master folder whose name contains
        // "Launcher"; listFiles order is not defined, and no match throws
        // IllegalStateException.
        if (OS.isWindows() || OS.isLinux()) {

            //the uninstaller launcher
            File[] files = master.listFiles((File file) -> file.isFile() && file.getName().contains("Launcher"));
            // listFiles returns null when the master folder is not a readable directory, so that
            // case fails here too.
            if (files == null || files.length == 0) {
                throw new IllegalStateException("No launcher found in master folder: " + master);
            }

            return files[0];

        } else {

            // give absolute path for now...
            return new File("/Applications/Remote Access.app/Contents/MacOS/osxwrapper");
        }
    }

    /**
     * error, stacktrace and println each write to the console and also to the log while one is
     * open.
     */
    private void error(String err) {
        System.err.println(err);
        if(outputUtil != null) {
            outputUtil.logError(err);
        }
    }

    private void stacktrace(Throwable t) {
        t.printStackTrace();
        if(outputUtil != null) {
            outputUtil.logStackTrace(t);
        }
    }

    private void println(String s) {
        System.out.println(s);
        if(outputUtil != null) {
            outputUtil.logMessage(s);
        }
    }

}
