/*
 * Switches the machine's next boot between safe mode with networking and normal mode. On Windows
 * Vista or later it runs bcdedit, trying a direct exec, then cmd.exe, then an absolute path under
 * WINDIR. On older Windows it edits boot.ini, which the constructor must first find, throwing if
 * there is none. On macOS it sets nvram boot-args. Both public methods report failure by returning
 * false instead of throwing.
 */
package com.syrorio.shelp.util;

import java.io.File;
import java.io.IOException;

import valriza.progtools.ProcessPrinter;

import utils.files.FileUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.ostools.win32.OSWin;
import utils.string.CharStack;

public class SafeModeUtil {
	private File bootIni;
	private File backupIni;
	
	public SafeModeUtil() throws Throwable {
		if(OS.isWindows() && !OSWin.isWindowsVistaOrAbove()) {
			bootIni = SafeModeUtil.locateBootIni();
			
			if(bootIni==null) {
				System.err.println("[SafeModeUtil] Error locating boot.ini");
				throw new Throwable("[SafeModeUtil] Error locating boot.ini");
			}
			
			// Every "boot" in the lowercased canonical path is replaced, so C:\boot.ini gives
			// c:\boot_old.ini as the backup that writeBootINI refreshes before each edit.
			backupIni = new File(bootIni.getCanonicalPath().toLowerCase().replaceAll("boot", "boot_old"));
		}
	}
	
	public boolean setBootIntoSafeMode() {
		try {
			if(OS.isWindows()) {
				if(OSWin.isWindowsVistaOrAbove()) {
					Process p;
					
					try {
						// This first attempt needs bcdedit on the PATH; if it cannot be started,
						// exec throws IOException and the same command is retried through cmd.exe.
						p = Runtime.getRuntime().exec(new String[]{"bcdedit", "/set","safeboot","network"});
					} catch (IOException ex) {
						p = Runtime.getRuntime().exec(new String[]{"cmd.exe","/c","bcdedit", "/set","safeboot","network"});
					}
					new ProcessPrinter(p, System.out, System.err);
					int ret = p.waitFor();
					
					// A non-zero exit code falls through to the next way of running bcdedit rather
					// than failing at once.
					if(ret==0) return true;
					
					p = Runtime.getRuntime().exec("cmd.exe /c bcdedit /set safeboot network");
					new ProcessPrinter(p, System.out, System.err);
					ret = p.waitFor();
					
					if(ret==0) return true;
					
					String windir = WEnv.getEnv("WINDIR").trim();
					System.out.println("[SafeModeUtil] Windir is '" + windir + "'");
					// The trailing backslash is added so that, for example, C:\Windows becomes
					// C:\Windows\System32\bcdedit.exe.
					if(!windir.endsWith("\\")) windir = windir + "\\";
					File queryexe = new File(windir + "System32\\bcdedit.exe");
					
					if(!queryexe.exists())
					{
						//If the java is x86 on an x64 system
						//When accessing %windir%\System32, it is redirected to %windir%\SysWOW64
						//Thus in most cases it should be okay
						queryexe = new File(windir + "sysnative\\bcdedit.exe");
					}
					
					if(!queryexe.exists())
						queryexe = new File(windir + "SysWOW64\\bcdedit.exe");
					
					String command = "\"" + queryexe.getAbsolutePath() + "\" /set safeboot network";
					
					p = Runtime.getRuntime().exec(command);
					new ProcessPrinter(p, System.out, System.err);
					ret = p.waitFor();
					
					if(ret==0) return true;
					else throw new Throwable("bcdedit returned " + ret);
				} else {
					// Pre-Vista: edit boot.ini
					String bootIni = readBootINI();
					String defOs = getDefaultOS(bootIni);
					
					// The default OS path appears first on the default= line, so the
					// case-insensitive search after that first index finds the same path again on
					// the entry line under [operating systems], and the flag is added to that
					// line.
					int firstIndex = bootIni.indexOf(defOs);
					int nextIndex = bootIni.toLowerCase().indexOf(defOs.toLowerCase(),firstIndex+1);
					int newLine;
					
					newLine = bootIni.indexOf('\n', nextIndex+1);
					int cr = bootIni.indexOf('\r', nextIndex+1);
					
					// The line ends at the first CR or LF after it. If neither follows, the line
					// is treated as ending at the end of the file.
					if(cr != -1 && (newLine == -1 || cr < newLine)) newLine = cr;
					
					// No CR or LF after the entry means it is the last line, so the flag is simply
					// appended to the whole file.
					if(newLine==-1) {
						String bootLine = bootIni.substring(nextIndex);
						if (bootLine.toLowerCase().contains("/SAFEBOOT".toLowerCase())) {
							System.out.println("SAFEBOOT Already set.");
							return true;
						}
						bootIni += " /SAFEBOOT:NETWORK ";
					} else {
						String bootLine = bootIni.substring(nextIndex, newLine);
						if (bootLine.toLowerCase().contains("/SAFEBOOT".toLowerCase())) {
							System.out.println("SAFEBOOT Already set.");
							return true;
						}
						
						// Text before the line end is trimmed and the flag plus CRLF is inserted,
						// so "...\WINDOWS="XP" /fastdetect\r\n[x]" becomes "...\WINDOWS="XP"
						// /fastdetect /SAFEBOOT:NETWORK\r\n[x]".
						String str1 = bootIni.substring(0, newLine).trim();
						String str2 = "";
						if (newLine < bootIni.length()) {
							str2 = bootIni.substring(newLine);
						}
						// Just in case
						str1 = str1.trim();
						str2 = str2.trim();
						
						bootIni = str1 + " /SAFEBOOT:NETWORK\r\n" + str2;
					}
					
					writeBootINI(bootIni);
					return true;
				}
			} else if(OS.isMacOS()) {
				// The "-x" boot argument requests safe boot; success needs both a response and an
				// exit code of 0.
				RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[] { "nvram", "boot-args=\"-x\"" });
				return (commandResponse != null && commandResponse.returnCode == 0);
			} else {
				// Other platforms are not supported
				return false;
			}
		} catch (Throwable t) {
			System.out.println("[SafeModeUtil] Requesting safe mode reboot failed: " + t.getMessage());
			t.printStackTrace();
			
			return false;
		}
	}
	
	public boolean setBootIntoNormalMode() {
		try {
			if(OS.isWindows()) {
				if(OSWin.isWindowsVistaOrAbove()) {
					Process p;
					
					try {
						p = Runtime.getRuntime().exec(new String[]{"bcdedit", "/deletevalue","safeboot"});
					} catch (IOException ex) {
						
						p = Runtime.getRuntime().exec(new String[]{"cmd.exe","/c","bcdedit", "/deletevalue","safeboot"});
					}
					new ProcessPrinter(p, System.out, System.err);
					int ret = p.waitFor();
					
					if(ret==0) return true;
					
					p = Runtime.getRuntime().exec("cmd.exe /c bcdedit /deletevalue safeboot");
					new ProcessPrinter(p, System.out, System.err);
					ret = p.waitFor();
					
					if(ret==0) return true;
					
					String windir = WEnv.getEnv("WINDIR").trim();
					System.out.println("[SafeModeUtil] Windir is '" + windir + "'");
					if(!windir.endsWith("\\")) windir = windir + "\\";
					File queryexe = new File(windir + "System32\\bcdedit.exe");
					
					if(!queryexe.exists()) {
						//If the java is x86 on an x64 system
						//When accessing %windir%\System32, it is redirected to %windir%\SysWOW64
						//Thus in most cases it should be okay
						queryexe = new File(windir + "sysnative\\bcdedit.exe");
					}
					
					if(!queryexe.exists()) {
						queryexe = new File(windir + "SysWOW64\\bcdedit.exe");
					}
					
					String command = "\"" + queryexe.getAbsolutePath() + "\" /deletevalue safeboot";
					
					p = Runtime.getRuntime().exec(command);
					new ProcessPrinter(p, System.out, System.err);
					ret = p.waitFor();
					
					if(ret==0) return true;
					else throw new Throwable("bcdedit returned " + ret);
				} else {
					// Pre-Vista: edit boot.ini
					String bootIni = readBootINI();
					// Only the exact upper-case text "/SAFEBOOT:NETWORK" is removed, in every
					// place it occurs; the pattern has no regex metacharacters.
					bootIni = bootIni.replaceAll("/SAFEBOOT:NETWORK", "");
					writeBootINI(bootIni);
					return true;
				}
			} else if(OS.isMacOS()) {
				// Sets boot-args to an empty value rather than removing only the "-x" flag.
				RunCommandGetOutput.CommandResponse commandResponse = RunCommandGetOutput.runCommand(new String[] { "nvram", "boot-args=\"\"" });
				return (commandResponse != null && commandResponse.returnCode == 0);
			} else {
				// Other platforms are not supported
				return false;
			}
			
		} catch (Throwable t) {
			System.out.println("[SafeModeUtil] Resetting normal mode reboot failed: " + t.getMessage());
			t.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Skips the text up to "default=" and returns the rest of that line, trimmed, which is the
	 * path that names the default boot entry.
	 */
	private static String getDefaultOS(String bootIniContent)
	{
		CharStack stack=new CharStack(bootIniContent.toCharArray());
		
		stack.popUntil("default=", false);
		
		String def = stack.popUntil('\n', true);
		
		if(def != null) {
			def = def.trim();
		}
		
		return def;
	}
	
	/**
	 * boot.ini is unlocked only for the read; its hidden, read-only and system attributes are set
	 * again before returning.
	 */
	private String readBootINI() throws Throwable
	{
		setAttributes(bootIni, true);
		
		String ret = FileUtil.readFileAsStringISO88591(bootIni);
		// Set boot.ini back to read-only.
		setAttributes(bootIni, false);
		
		return ret;
	}
	
	/**
	 * Order matters: unlock boot.ini, replace any old backup with a copy of the current file, lock
	 * the backup, then write the trimmed new content and lock boot.ini again. The backup therefore
	 * holds the content from before this edit.
	 */
	private void writeBootINI(String content) throws Throwable
	{
		setAttributes(bootIni, true);
		
		if(backupIni.exists())
		{
			setAttributes(backupIni, true);
			backupIni.delete();
		}				
		// Create a backup of boot.ini.
		FileUtil.copy(bootIni, backupIni);
		
		// Set boot_old backup copy to read-only.
		setAttributes(backupIni, false);
		
		content = content.trim();
				
		FileUtil.writeFileAsStringISO88591(bootIni, content);
		
		// Set the boot.ini back to read-only.
		setAttributes(bootIni, false);
	}
	
	/**
	 * Runs attrib through cmd.exe, clearing -h -r -s when enableReadWrite is true and setting them
	 * otherwise. It returns true on exit code 0 and throws otherwise, so it never returns false.
	 */
	private boolean setAttributes(File file, boolean enableReadWrite) throws Throwable
	{
		Process p;
		if(enableReadWrite)
			p = Runtime.getRuntime().exec(new String[]{"cmd.exe","/c", "attrib", "-h","-r","-s", file.getCanonicalPath()});
		else
			p = Runtime.getRuntime().exec(new String[]{"cmd.exe","/c", "attrib", "+h", "+r", "+s", file.getCanonicalPath()});
		
		new ProcessPrinter(p, System.out, System.err);
		int ret = p.waitFor();
		
		if(ret==0) return true;
		else throw new Throwable("Setting attributes returned " + ret);
	}
	
	/**
	 * Drives are checked in order from C: to Z:, skipping A: and B:. The first boot.ini found
	 * wins, and null is returned when there is none.
	 */
	private static File locateBootIni() {
		char drive = 'C';
		File file;
		
		while(drive <= 'Z') {
			file = new File(drive + ":\\boot.ini");
			if(file.exists()) return file;
			drive++;
		}
		
		return null;
	}
	
}
