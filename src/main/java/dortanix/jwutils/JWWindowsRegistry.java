package dortanix.jwutils;

import dortanix.hidden.JWWindowsNativeAPI;

/** Windows registry writes through the native API; hives as "HKLM" or "HKEY_LOCAL_MACHINE" */
public class JWWindowsRegistry {

	public static boolean regSet(String hive, String subkey, String valueName, String value, String valueType) {
		JWWindowsNativeAPI api = JWWindowsNativeAPI.getInstance();
		api.regCreateKey(hive, subkey);
		boolean result = api.regSet(hive, subkey, valueName, value, valueType);
		System.out.println("[JWWindowsRegistry] Set " + hive + "\\" + subkey + "\\" + valueName + " (" + result + ")");
		return result;
	}

	public static boolean regSetBinary(String hive, String subkey, String valueName, byte[] value, String valueType) {
		JWWindowsNativeAPI api = JWWindowsNativeAPI.getInstance();
		api.regCreateKey(hive, subkey);
		return api.regSetBinary(hive, subkey, valueName, value, value.length, valueType);
	}

	public static String regGet(String hive, String subkey, String valueName) {
		return JWWindowsNativeAPI.getInstance().regGet(hive, subkey, valueName);
	}

	public static boolean deleteKey(String hive, String subkey, String keyName) {
		return JWWindowsNativeAPI.getInstance().regDeleteKey(hive, subkey, keyName);
	}
}
