/*
 * Finds a setsid binary in the app folder and makes it runnable, on macOS only; every other
 * platform gets null or no action. getSetSidInstance returns the file itself if it is executable,
 * or an executable temp copy if it is only readable, and otherwise null. setSetSidExecutable
 * instead tries to set the execute bit on the file in place.
 */
package com.syrorio.sgateway.common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import dortanix.jwutils.JWSystem;

import utils.files.FileUtil;
import utils.ostools.OS;

public class SetSidUtil {
    public static File getSetSidInstance(){
        if ( !OS.isMacOS())
            return null;
        
        File file = new File(JWSystem.getAppFolder(),"setsid");
        if ( file.exists()){
            Path path = file.toPath();
            if ( Files.isExecutable(path)){
                return file;
            }else if ( Files.isReadable(path)){
                // copy it to temp and make it executable
                try{
                    // The copy lives in the temp folder so the execute bit can be set even when
                    // the original cannot be changed.
                    File target = File.createTempFile("setsid", "tmp");
                    
                    // copy file to temp
                    FileUtil.copyFileOrDir(file, target);
                    
                    // A copy that cannot be made executable is removed and not returned, so
                    // callers never get a file they cannot run.
                    if ( !target.setExecutable(true)){
                        target.delete();
                        return null;
                    }
                    
                    // The temp copy is removed when the JVM exits, so each run leaves none behind.
                    target.deleteOnExit();
                    return target;
                }catch(IOException err){
                    err.printStackTrace();
                    return null;
                }
            }
        }
        // Reached when the file is absent or neither executable nor readable.
        return null;
    }
    
    public static void setSetSidExecutable(){
        if ( !OS.isMacOS())
            return;
        
        File file = new File(JWSystem.getAppFolder(),"setsid");
        if ( file.exists()){
            Path path = file.toPath();
            if ( !Files.isExecutable(path)){
                // A failure here is only printed; callers get no signal.
                if (!file.setExecutable(true)){
                    System.out.println("[SetSidUtil] Unable to mark setsid as executable");
                }
            }
        }
        
    }
}
