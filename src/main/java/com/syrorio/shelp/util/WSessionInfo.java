/*
 * Detects the current Windows session: its id, whether it is the console session, the session user
 * and that user's SID. Construction runs init, which first asks the native API for the session and
 * console ids and the session user, then matches the user against an account-name/SID table loaded
 * once from wmic and shared by all instances. If the native step throws, or no SID matches for any
 * of three user names, init parses the output of "query session", locating query.exe under WINDIR
 * when running it by name fails. A static instance is built on a worker thread and returned after
 * join; clearStaticWSessionInfo drops it so the next call builds a new one.
 */
package com.syrorio.shelp.util;

import com.syrorio.utils.nativeutils.NativeUtils;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;

import java.io.File;

import dortanix.hidden.JWWindowsNativeAPI;

import utils.osstats.winutils.WmicUtil;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.string.CharStack;

public class WSessionInfo {

  /**
   * When set and still present on disk, searchForQuery returns this file without walking winsxs.
   */
  private File queryAbsolutePathFile = null;
  
  private int id;
  private String user;
  private boolean isConsole;
  /**
   * Set only by getSidFromUser: "" when no account line matched, so it stays null only if that
   * method never ran.
   */
  private String sid;

  public String getSessionSid() {
    return sid;
  }

  public int getSessionID() {
    return id;
  }

  public boolean isSessionConsole() {
    return isConsole;
  }

  /**
   * Guards creation and clearing of thread and info; info itself is written by the worker thread,
   * and callers read it after join.
   */
  private final static Object LOCK = new Object();

  private static WSessionThread thread = null;
  private static WSessionInfo info = null;

  public static void clearStaticWSessionInfo() {
    synchronized (LOCK) {
      thread = null;
      info = null;
    }
  }

  /**
   * Only the first call after a clear starts a worker; concurrent callers all join that same
   * thread, and later calls return at once because join on a finished thread does not block.
   */
  public static WSessionInfo getStaticWSessionInfo_Slow() {
    System.out.println("[WSessionInfo] getStaticWSessionInfo called.");
    // Cache it.
    if (!OS.isWindows())
      return null;
    WSessionThread th;
    synchronized (LOCK) {
      if (thread == null) {
        thread = new WSessionThread();
        thread.start();
      }
      th = thread;
    }
    // Wait till it picks it up...
    try {
      th.join();
    }
    catch (Exception x) {
      x.printStackTrace();
    }
    return info;
  }

  static class WSessionThread
      extends Thread {
    @Override
    public void run() {
      // Init all.
      WSessionInfo inf = new WSessionInfo();
      // Place thread data to static variable
      info = inf;
    }
  }

  /**
   * Initialization
   */
  public WSessionInfo() {
    System.out.println("[WSessionInfo] New session info requested.");
    init();
  }

  /**
   * First attempt to detect session information using native methods. If this
   * fails, the output of `query session` is parsed. If this also fails,
   * the fields keep the values set at the start.
   */
  private void init() {
    // These defaults (console session 0) are what remain if both detection paths end early.
    boolean nativeDetectionOk = false;
    isConsole = true;
    id = 0;
    boolean redetectUsername = false;

    // 1. Try native call to detect session
    try {
      System.out.println("[WSessionInfo] Trying native session detection...");
      id = JWWindowsNativeAPI.getInstance().getTsMySessionId();
      System.out.println("[WSessionInfo] natively detected session as " + id);
      int consoleId = JWWindowsNativeAPI.getInstance().getTsConsoleSessionId();
      System.out.println("[WSessionInfo] natively detected console as " + consoleId);
      // Failed?
      if (id == NativeWinUtils.TS_GET_SESSION_FAILED || consoleId == NativeWinUtils.TS_GET_SESSION_FAILED) {
        throw new Exception("Failed to natively detect session");
      }
      if (id != consoleId) {
        isConsole = false;
      }
      else {
        isConsole = true;
      }

      // Get the user that is associated with the current session
      user = JWWindowsNativeAPI.getInstance().getUsernameForSession(id);
      // Now, we have id and user detected.

      if (getSidFromUser(true) == false) {
        // No SID found for the session user; try the USERNAME environment
        // variable, then the user.name system property.
        user = WEnv.getEnv("USERNAME");
        System.out.println("[WSessionInfo] natively detected user as " + user);
        if (getSidFromUser(false) == false) {
          user = System.getProperty("user.name");
          System.out.println("[WSessionInfo] non-natively redetected user as " + user);
          if (getSidFromUser(false) == false) {
            // Reached only when the session user, USERNAME and user.name all failed to match a
            // SID; the native id and console flag are kept, and the query-session path below
            // re-reads just the user and SID.
            redetectUsername = true;
          }
        }
      }
      nativeDetectionOk = true;
    }
    catch (Throwable t) {
      // Native detection failed. Go to 2. and do the
      // same process by parsing output from `query session`.
      System.out.println("[WSessionInfo] Native session detection not possible...");
    }

    // 2. Parse the output of `query session`
    if (nativeDetectionOk == false || redetectUsername) {
      String[] out;
      try {
        System.out.println("[WSessionInfo] Trying alternative windows current session detection...");
        // out[0] is used below as the command's standard output; the call is given 30000 ms.
        out = RunCommandGetOutput.runCommandGetOutputThrowErrors("query session", 30000L);
      }
      catch (Throwable t) {
        System.out.println("[WSessionInfo] Error: " + t.getMessage());
        System.out.println("[WSessionInfo] Trying alternative windows current session detection...");
        try {
          NativeWinUtils nutils = null;
          try {
            nutils = (NativeWinUtils) NativeUtils.getInstance();
            System.out.println("[WSessionInfo] Got NativeUtils OK in WSessionInfo, trying alternative windows current session detection");
          }
          catch (Throwable nt) {
            System.out.println(
                "[WSessionInfo] Unable to load NativeUtils in WSessionInfo, will use WEnv (" + nt +
                "), trying alternative windows current session detection");
          }
          // The fixed locations are tried in order and the first existing one wins; if the winsxs
          // search also finds nothing, queryexe is null, the next call throws, and the catch below
          // returns with the current field values.
          String windir = WEnv.getEnv("WINDIR").trim();
          System.out.println("[WSessionInfo] Windir is '" + windir + "'");
          if (!windir.endsWith("\\")) windir = windir + "\\";
          File queryexe = new File(windir + "System32\\dllcache\\query.exe");
          if (queryexe.exists() == false) queryexe = new File(windir + "System32\\query.exe");
          if (queryexe.exists() == false) queryexe = new File(windir + "sysnative\\query.exe");
          if (queryexe.exists() == false) queryexe = new File(windir + "SysWOW64\\query.exe");
          if (queryexe.exists() == false) {
              queryexe = searchForQuery(windir);
            if (queryexe != null)
              System.out.println("[WSessionInfo] Search for query returned: "+queryexe.getAbsolutePath());
          }
          out = RunCommandGetOutput.runCommandGetOutputThrowErrors("\"" + queryexe.getAbsolutePath() + "\" session", 30000L);
        }
        catch (Throwable tt) {
          System.out.println("[WSessionInfo] Windows current session detection not possible (" + tt + ")");
          tt.printStackTrace();
          return;
        }
      }

      String output = out[0].trim();
      if (output.trim().length() == 0) {
        System.out.println("[WSessionInfo] no output from session query...\n\n");
      }
      String[] lines = output.split("\n");
      System.out.println("[WSessionInfo] picked out zero line:\n" + lines[0]);
      // idIndex is moved six characters left of the ID header; popWhitespace then skips the blanks
      // before popInteger reads the digits, so with the header at column 42 parsing starts at 36.
      int idIndex = lines[0].indexOf("ID");
      if (idIndex == -1) {
        System.out.println("[WSessionInfo] Unable to find ID index in session query...\n\n");
        idIndex = 36;
      }
      else {
        idIndex -= 6; // more convenient
      }
      int userIndex = lines[0].indexOf("USERNAME");
      if (userIndex == -1) {
        System.out.println("[WSessionInfo] Unable to find username index in session query...\n\n");
        userIndex = 19;
      }
      String active = null;
      // The current session's line is marked with a leading '>'
      for (int x = 1; x < lines.length; ++x) {
        if (lines[x].startsWith(">")) {
          active = lines[x].trim();
        }
      }
      System.out.println("[WSessionInfo] picked out active line:\n" + active);
      if (active == null) {
        System.out.println("[WSessionInfo] no current session line in session query...\n\n");
        return;
      }
      // When only the user name is being re-detected, the console flag and id from the native path
      // are kept.
      if (redetectUsername == false) {
        // got stuff from the line
        isConsole = active.startsWith(">console");
        if (isConsole) System.out.println("[WSessionInfo] current session is console");
        else System.out.println("[WSessionInfo] current session is not console");
      }

      if (redetectUsername == false) {
        try {
          // If the active line is shorter than idIndex, substring throws and id keeps its earlier
          // value.
          CharStack cs = new CharStack(active.substring(idIndex));
          cs.popWhitespace();
          id = (int) cs.popInteger();
          System.out.println("[WSessionInfo] picked out ID " + id);
        }
        catch (Exception x) {
          x.printStackTrace();
        }
      }

      try {
        CharStack cs = new CharStack(active.substring(userIndex));
        cs.popWhitespace();
        user = cs.popText(true);
        System.out.println("[WSessionInfo] picked out Username " + user);
      } // parsing error if USERNAME not there
      catch (Exception x) {
        x.printStackTrace();
      }

      // The result is ignored; sid ends as "" when no account matches the parsed user.
      getSidFromUser(false);
    }
  }

  private File searchForQuery(String windir) {
    if(queryAbsolutePathFile!=null && queryAbsolutePathFile.exists()) return queryAbsolutePathFile;
  
    System.out.println("[WSessionInfo] Cannot find query.exe. Searching...");
    File directory = new File(windir+"winsxs");
    // With depth 2, files up to three levels below winsxs are checked.
    return searchForQuery(directory,2); // go max 2 deep
  }
  private File searchForQuery(File directory, int go) {
    if(directory==null || directory.exists()==false) return null;
    File[] children = directory.listFiles();
    // Depth-first: a subdirectory's tree is searched before the directory's own name is compared,
    // and the first match returns.
    for(File f : children) {
      if(f==null) continue;
      if(f.isDirectory() && go!=0) {
        File r = searchForQuery(f,go-1);
        if(r!=null) return r;
      }
      if(f.getName().equalsIgnoreCase("query.exe")) return f;
    }
    return null;
  }

  private final static Object userList_LOCK = new Object();

  /**
   * Shared by all instances and filled once under userList_LOCK; init declares locals with the
   * same names, which hide these fields there.
   */
  private static String[] lines;

  private static String[] out;

  private static void slowLoadAllUserSids() {
    synchronized (userList_LOCK) {
      if (lines == null) {
        // This output is overwritten by the next call; only the account query is kept.
        System.out.println("[WSessionInfo] warming up wmic");
        out = WmicUtil.launchWmicCommandGetOutput(new String[] {
            "registry", "get", "status"
        });

        System.out.println("[WSessionInfo] calling wmic");
        out = WmicUtil.launchWmicCommandGetOutput(new String[] {
            "PATH", "Win32_UserAccount", "get", "name,sid"
        });
        System.out.println("[WSessionInfo] done calling wmic");
        String output = out[0].trim();
        if (output.trim().length() == 0) {
          System.out.println("[WSessionInfo] empty account query...\n\nSTDOUT[" + out[0] + "]\n\nSTDERR[" + out[1] + "]\n\n");
        }
        // lines[0] is the header, so getSidFromUser reads from index 1.
        lines = output.split("\n");
      }
    }
  }

  /**
   * Returns true and sets sid when the first token of an account line equals user exactly
   * (case-sensitive); a null user is compared as "". For the line "alice S-1-5-21-1" and user
   * "alice", sid becomes "S-1-5-21-1". A line that fails to parse is skipped.
   */
  private boolean getSidFromUser(boolean currentUser) {
    if (user == null) {
      user = "";
    }
    // defaults to triggering the old WMIC session detection.
    System.out.println("[WSessionInfo] WARNING: forced to call old WMIC session detection");
    sid = null; // Set it to null for now. If a match isn't found, set it to "" below.

    try {
      slowLoadAllUserSids();
      for (int x = 1; x < lines.length; ++x) {
        try {
          CharStack cs = new CharStack(lines[x]);
          cs.popWhitespace();
          String wuser = cs.popText(true);
          cs.popWhitespace();
          String wsid = cs.popText(true);
          if (user.equals(wuser)) {
            sid = wsid;
            System.out.println("[WSessionInfo] picked out SID " + sid);
            break;
          }
        }
        catch (Exception xx) {
          System.out.println("[WSessionInfo] unable to parse line: " + lines[x]);
        }
      }
      // The dump shows the stored stdout and stderr of the account query.
      if (sid == null) {
        // No match found, so sid becomes ""
        System.out.println("[WSessionInfo] unable to pick sid from account query...\n\nSTDOUT[" + out[0] + "]\n\nSTDERR[" +
                           out[1] + "]\n\n");
        sid = "";
        return false;
      }
      return true;
    }
    catch (Exception x) {
      // Any failure, including one while loading the table, leaves sid as "" and returns false.
      if (sid == null) {
        sid = "";
      }
      return false;
    }
  }
}
