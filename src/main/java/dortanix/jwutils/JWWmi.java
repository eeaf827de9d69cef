package dortanix.jwutils;

import valriza.winutils.WMIResults;

import dortanix.hidden.JWWindowsNativeAPI;
import dortanix.jwutils.wmi.JWWmiQueryResult;

/** WMI queries through the native COM connection, one query at a time */
public class JWWmi {

	private static final Object LOCK = new Object();
	private static boolean connected = false;

	/** @return the results, or null when the query fails */
	public static WMIResults runQuery(String wmiQuery) {
		synchronized (LOCK) {
			JWWindowsNativeAPI api = JWWindowsNativeAPI.getInstance();
			if (!connected) {
				connected = api.initJWCom();
				if (!connected) {
					System.out.println("[JWWmi] Unable to connect to WMI");
					return null;
				}
			}
			JWWmiQueryResult result = api.queryJWCom(wmiQuery);
			if (result == null || !result.isSuccess()) {
				System.out.println("[JWWmi] Query failed (" + (result == null ? "null" : "" + result.errorCode) + "): " + wmiQuery);
				// Reconnect on the next query
				api.disconnectJWCom();
				connected = false;
				return null;
			}
			return new WMIResults(result.rows);
		}
	}
}
