package dortanix.jwutils.wmi;

import java.util.Properties;

/** What the native WMI query hands back: one Properties per object, or an error */
public class JWWmiQueryResult {

	public Properties[] rows;
	/** 0 on success, else the COM error code */
	public int errorCode;

	public JWWmiQueryResult() {
	}

	public boolean isSuccess() {
		return errorCode == 0 && rows != null;
	}
}
