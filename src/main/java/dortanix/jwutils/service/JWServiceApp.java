/*
 * Records a running service's process id in a per-service .lock file in the folder shared by all
 * app versions, and reads that id back so the process can be terminated. The service calls
 * serviceStarted, which writes its own pid and then holds a shared lock until serviceStopping
 * releases it. A reader takes its own shared lock around each read. The serviceFile field is
 * shared state: getServicePid sets it as a side effect, and serviceStarted reuses it when the
 * launch property is empty.
 */
package dortanix.jwutils.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import valriza.files.FileLockUtil;
import valriza.stream.StreamUtils;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

public class JWServiceApp {

	public static final String JWSERVICE_APP_FILE_PARAMETER = "jwservice_lockfile";
	
    public static final String VAPP_NAME = "DortaNix Service Management App";
	
	private File serviceFile;
    
    private FileLockUtil.LockResult lockResult;
    
    public void forceTerminateService(String serviceName) {
    	
    	try {
    		// getServicePid returns -1 when the name is empty, the file is missing or reading
    		// fails. A non-numeric file throws instead, and the catch below handles that.
    		int pid = getServicePid(serviceName);
    		if (pid != -1) {
    			System.out.println("[JWService] Terminating JWService "+serviceName+" with pid "+pid+" now");
    			JWGenericOS.terminateProcess(pid);
    		} else {
    			System.out.println("[JWService] Unable to terminate the JWService, no pid found");
    		}
    	} catch (Exception x) {
    		x.printStackTrace();
    	}
    	
    }
    
    public int getServicePid() {
    	String value = JWSystem.getAppLaunchProperty(JWSERVICE_APP_FILE_PARAMETER);
    	return getServicePid(value);
    }
    
    public int getServicePid(String serviceName) {
    	
    	if (serviceName != null && serviceName.length() > 0) {
    		
    		serviceFile = new File(JWSystem.getAllAppVersionsSharedFolder(), serviceName+".lock");
    		
    		if (serviceFile.exists()) {
    			FileLockUtil.LockResult sharedLock = FileLockUtil.sharedLockFile(serviceFile, false);
    			try {
	    			FileInputStream fin = new FileInputStream(serviceFile);
	    			try {
	    				// The whole file is the pid as decimal text, e.g. "4821" parses to 4821.
	    				// serviceStarted writes it as ASCII, and digits read the same in
	    				// ISO-8859-1.
	    				return Integer.parseInt(StreamUtils.readAllAsStringISO88591(fin));
	    			} finally {
	    				fin.close();
	    			}
    			} catch (IOException x) {
    				x.printStackTrace();
    			} finally {
    				FileLockUtil.releaseLock(sharedLock);
    			}
    		}
    	}
    	return -1;
    }

 

    public void serviceStarted() {
    	
    	String value = JWSystem.getAppLaunchProperty(JWSERVICE_APP_FILE_PARAMETER);
    	System.out.println("[JWServiceApp] Lock file is "+value);
    	
    	if (value != null && value.length() > 0)
    		serviceFile = new File(JWSystem.getAllAppVersionsSharedFolder(), value+".lock");
    	
    	if (serviceFile != null) {
    		
    		// A lock from an earlier call is released before the file is rewritten, so repeated
    		// calls end holding one lock, taken after the new pid is in place.
    		if (lockResult != null) FileLockUtil.releaseLock(lockResult);
    		
    		int pid = JWGenericOS.getInstance().getCurrentProcessID();
    		String pidString = Integer.toString(pid);
    		try {
				FileOutputStream fout = new FileOutputStream(serviceFile);
				try {
					fout.write(pidString.getBytes("ASCII"));
				} finally {
					fout.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
    		
    		System.out.println("[JWServiceApp] Attempting to lock "+serviceFile);
    		lockResult = FileLockUtil.sharedLockFile(serviceFile, false);
    	} else {
    		lockResult = null;
    	}
    }

    public void serviceStopping() {
    	
    	if (lockResult != null) {
    		FileLockUtil.releaseLock(lockResult);
    	}
    }
    
}
