package com.syrorio.shelp.util;

import com.syrorio.CentralDebugging;

import dortanix.hidden.JWWindowsNativeAPI;

/**
 * This class allows manipulation of the Windows Registry.
 */
public class WReg {

  /**
   * Returns the text before the first backslash, e.g. "HKEY_CURRENT_USER\Software\X" gives
   * "HKEY_CURRENT_USER"; with no backslash the whole name is taken as the root.
   */
  private static String getRootKeyName(String keyName) {
    int firstSlash = keyName.indexOf('\\');
    if (firstSlash == -1) {
      return keyName;
    }
    return keyName.substring(0, firstSlash);
  }

  /**
   * Returns everything after the first backslash, e.g. "HKLM\A\B" gives "A\B"; a bare root key
   * gives "", so callers then act on the root itself.
   */
  private static String getSubKeyName(String keyName) {
    int firstSlash = keyName.indexOf('\\');
    if (firstSlash == -1) {
      return "";
    }
    return keyName.substring(firstSlash+1);
  }

  /**
   * Strips both the root and the last component, e.g. "HKLM\A\B\C" gives "A\B"; used with
   * getLastKeyName so a key is deleted through its parent.
   */
  private static String getParentOfLastKey(String keyName) {
    int firstSlash = keyName.indexOf('\\');
    int lastSlash = keyName.lastIndexOf('\\');
    // A key directly below the root key has no parent sub key
    if (firstSlash == -1 || firstSlash == lastSlash) {
      return "";
    }
    // Cut at the last backslash before cutting at the first, so firstSlash is still a valid index
    // in the shortened string.
    keyName = keyName.substring(0, lastSlash);
    return keyName.substring(firstSlash+1);
  }

  /**
   * Returns the component after the last backslash, e.g. "HKLM\A\B" gives "B"; a name without a
   * backslash gives "".
   */
  private static String getLastKeyName(String keyName) {
    int lastSlash = keyName.lastIndexOf('\\');
    if (lastSlash == -1) {
      return "";
    }
    return keyName.substring(lastSlash+1);
  }

  /**
   * Deletes the value of the registry entry specified by the registry key
   * stored in <code>keyName</code> where <code>valueName</code> is the name of the
   * value entry.
   * @param keyName Full key name. Registry Paths are case insensitive.
   * @param valueName Name of the value.
   */
  public static void deleteValue(String keyName, String valueName) {
    if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Deleting value " + keyName + "!" + valueName);
    if(JWWindowsNativeAPI.getInstance()!=null) {
    	JWWindowsNativeAPI.getInstance().regDeleteValue(getRootKeyName(keyName), getSubKeyName(keyName), valueName);
    }
  }

  /**
   * Deletes the key specified by the registry key that is stored in
   * <code>keyName</code>.
   * @param keyName Full key name. Registry Paths are case insensitive.
   * @return true if the key was deleted successfully, false if the key could
   * not be deleted or the native API is unavailable.
   */
  public static boolean deleteKey(String keyName) {
    if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Deleting key " + keyName);
    if (JWWindowsNativeAPI.getInstance()!=null) {
      // The key is passed as parent path plus last name rather than as one sub key path.
      return JWWindowsNativeAPI.getInstance().regDeleteKey(getRootKeyName(keyName), getParentOfLastKey(keyName),
                                                           getLastKeyName(keyName));
    } else {
      return false;
    }
  }

  /**
   * Sets the value specified by the registry key in <code>keyName</code>,
   * where <code>valueName</code> is the name of the registry entry.  'valueValue' is
   * placed in the registry depending on the specified 'type'. The value is read
   * back afterwards to verify it was stored.
   * <p>
   * @param keyName Registry key.
   * @param valueName Name of the registry entry.
   * @param valueValue Value to store in the registry entry.
   * @param type Data type used to store the value in the registry.
   * @return false if the value read back differs, true otherwise (also when the
   * native API is unavailable).
   */
  public static boolean set(String keyName, String valueName, String valueValue, String type) {
    if (JWWindowsNativeAPI.getInstance()!=null) {
      if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Setting " + keyName + "!" + valueName + " to " + valueValue);
      JWWindowsNativeAPI.getInstance().regSet(getRootKeyName(keyName), getSubKeyName(keyName), valueName, valueValue, type);
      // Verification goes through get, so a missing value reads back as "" and only matches when
      // "" was written.
      String queried=get(keyName,valueName);
      if(CentralDebugging.DEBUG_WREG)
        System.out.println("[WReg] Verifying. Read " + queried);
      // A failed verification is always printed, not only when debugging is on.
      if(!checkEquality(queried,valueValue)) {
        System.out.println("[WReg] Setting " + keyName + "!" + valueName + " to " + valueValue + " failed. Returned " + queried + " instead.");
        return false;
      }
      if(CentralDebugging.DEBUG_WREG)
        System.out.println("[WReg] Set was successful.");
      return true;
    } else {
      return true;
    }
  }
  
  /**
   * Numbers can come back in hex form, e.g. writing "255" may read back as "0xff"; that counts as
   * equal because 0xff parses to 255. Any parse failure, including a value without "0x", makes the
   * check false.
   */
  private static boolean checkEquality(String queried, String valueValue) {
    if (queried.equals(valueValue)) {
      return true;
    }
    try {
      // A hex value above 0x7fffffff overflows Integer.parseInt and ends up as a mismatch.
      return (Integer.toString(dwordHexToInt(queried)).equals(valueValue));
    }
    catch (Throwable t) {
      return false;
    }
  }
  
  /**
   * Creates a registry key specified by the registry key in <code>keyName</code>
   * @param keyName Full key name. Registry Paths are case insensitive.
   * @return true if the operation was successful, false if it was unsuccessful.
   */
  public static boolean createRegistryKey(String keyName) {
    if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Creating key " + keyName);
    if(JWWindowsNativeAPI.getInstance()!=null) {
      return JWWindowsNativeAPI.getInstance().regCreateKey(getRootKeyName(keyName), getSubKeyName(keyName));
    } else {
      return false;
    }
  }
  /**
   * Returns the names of the subkeys of the registry key stored in
   * <code>keyName</code> at [0], and the value names at [1].
   * If nothing is returned for the key, or the native API is unavailable,
   * an empty array is returned.
   * @param keyName Full key name. Registry Paths are case insensitive.
   * @return String[][]. [0] contains a list of keys. [1] contains a list of values.
   */
  public static String[][] getChildren(String keyName) {
    if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Getting children of " + keyName);
    if(JWWindowsNativeAPI.getInstance()!=null) {
      String[] result = JWWindowsNativeAPI.getInstance().regGetChildren(getRootKeyName(keyName), getSubKeyName(keyName));
      // Note this null case returns a zero length outer array, not the two element {keys, values}
      // form, so callers must check the length before indexing [0] or [1].
      if(result==null) return new String[0][0];
      int numberOfKeys=0;
      int numberOfValues=0;
      // Keys come first, then a "------" separator line, then the values
      for(int i=0; i<result.length; i++) {
        if(result[i].startsWith("------")) break;
        numberOfKeys++;
      }
      // The minus one skips the separator line. If no separator is present this becomes -1 and the
      // arraycopy below throws.
      numberOfValues=result.length-numberOfKeys-1;
      String[] keys=new String[numberOfKeys];
      String[] values=new String[numberOfValues];
      System.arraycopy(result,0,keys,0,numberOfKeys);
      System.arraycopy(result,numberOfKeys+1,values,0,numberOfValues);
      return new String[][]{keys,values};
    } else {
      return new String[0][0];
    }
  }
  /**
   * Returns the value of the registry entry specified by the registry key
   * stored in <code>keyName</code> where valueName is the name of the entry
   * within the key.  If the key has no such entry, or if the specified key
   * doesn't exist, null is returned.
   * <p>
   * @param keyName Full key name. Registry Paths are case insensitive.
   * @param valueName Value Name.
   * @return The value of the registry value in a string representation, regardless of data type.
   * @see #set
   * @see #get
   */
  public static String getOrNull(String keyName, String valueName) {
    if (JWWindowsNativeAPI.getInstance()!=null) {
      if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Querying " + keyName + "!" + valueName);
      String ret = JWWindowsNativeAPI.getInstance().regGet(getRootKeyName(keyName), getSubKeyName(keyName), valueName);
      if(CentralDebugging.DEBUG_WREG) System.out.println("[WReg] Got " + ret);
      // This message is printed even without debugging, for any missing key or value.
      if (ret==null) {
        System.out.println("[WReg] Key " + keyName+ ", value " + valueName +" was empty...\n\n\n\n");
        return null;
      } else return ret;
    } else {
      return null;
    }
  }
  
  /**
   * The type argument is ignored; the result matches the two argument get.
   */
  public static String get(String keyName, String valueName, String typeNotUsed) {
    return get(keyName, valueName);
  }

  /**
   * Returns the value of the registry entry specified by the registry key
   * stored in <code>keyName</code> where valueName is the name of the entry
   * within the key.  If the key has no such entry, or if the specified key
   * doesn't exist, an empty string "" is returned.
   * <p>
   * @param keyName Full key name. Registry Paths are case insensitive.
   * @param valueName Value Name.
   * @return The value of the registry value in a string representation, regardless of data type.
   * @see #set
   * @see #getOrNull
   */
  public static String get(String keyName, String valueName) {
    String result = getOrNull(keyName, valueName);
    if(result==null) return "";
    else return result;
  }

  /**
   * Converts DWORD (hex) to integer
   * @param dword A String containing the DWORD.
   * @throws NumberFormatException if the string does not contain a parsable DWORD.
   */
  private static int dwordHexToInt(final String dword) throws NumberFormatException {
    String s = dword.trim().toLowerCase();
    // Only "0x" prefixed text is accepted; plain decimal or bare hex throws, which checkEquality
    // treats as not equal.
    if (s.startsWith("0x")) { // chop "0x" prefix
      s = s.substring(2);
      return Integer.parseInt(s, 16);
    } else {
      throw new NumberFormatException("[WReg] unable to parse hex value: " + s);
    }
  }
}
