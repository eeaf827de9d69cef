/*
 * Callback that CdbgLauncher invokes from a new thread on the console hotkey.
 */
package utils.centraldebugging;

public interface CdbgLauncherListener {
    void consoleLaunched();
}
