/*
 * Exposes native macOS calls (URL scheme registration, showing the application, event listener
 * registration, lazy library loading) through the shared instance of the base native API class.
 */
package dortanix.hidden;

import dortanix.jwutils.JWOSXEventListener;

public class JWMacOSNativeAPI extends JWNativeAPI 
	{	
	public JWMacOSNativeAPI() {
	    }

	/**
	 * The cast fails unless the shared instance is this subclass.
	 */
	public static JWMacOSNativeAPI getInstance() { return (JWMacOSNativeAPI)JWNativeAPI.getInstance(); }
	
	//OS X interface
		public native boolean registerURLHandler(String scheme, String handlerID);
		public native void showApplication();
		public native void registerOSXEventListener(JWOSXEventListener osxHandler);
		
	public native boolean loadLibraryLazy(String libAbsolutePath);
	}
