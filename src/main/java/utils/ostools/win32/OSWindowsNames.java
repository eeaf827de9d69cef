/*
 * Turns the native Windows version fields of an OSWin into display strings. getOSName picks a
 * product name from the major and minor version, product type, build number and suite mask, and
 * falls back to the os.name property. getOSProductName picks a release label from the build string
 * or build number. Both read OSWin's protected fields directly, which works because they share a
 * package, and both stop any Throwable: getOSProductName then returns null, getOSName falls back
 * to os.name.
 */
package utils.ostools.win32;

public class OSWindowsNames {

   /**
    * A null result means no label. A type 1 system on 10.0 maps the nativeBuild string, and an
    * unknown build string is returned unchanged. Type 27 gives null, and every other case maps
    * nativeBuildNumber.
    */
   public static String getOSProductName(OSWin win){
       try{
           
           if(win.nativeMajorVersion == 10 && win.nativeMinorVersion == 0 && win.nativeProductType == 1){
               if(win.nativeProductType == 1){
                   
                   String build = win.nativeBuild;
                   
                   if(build == null){
                       return null;
                   }
                   
                   if(build.equals("1511")){
                       return "November Update";
                   }else if(build.equals("1607")){
                       return "Anniversary Update";
                   }else if(build.equals("1703")){
                       return "Creators Update";
                   }else if(build.equals("1709")){
                       return "Fall Creators Update";
                   }else if(build.equals("1803")){
                       return "April 2018 Update";
                   }else if(build.equals("1809")){
                       return "October 2018 Update";
                   }else if(build.equals("1903")){
                       return "May 2019 Update";
                   }else if(build.equals("1909")){
                       return "November 2019 Update";
                    }else if(build.equals("2004")){
                        return "20H1";
                    }else if(build.equals("2009")){
                        return "20H2";
                    }else if(build.equals("2104")){
                        return "21H1";
                    }else{
                        return build;
                    }
               }else{
                   return null;
               }
               
           }else if(win.nativeProductType == 27) {
        	   return null;
           }else{
               // Thresholds are checked from the highest down. 19045 gives "20H2", 19041 gives
               // "2004", 18363 up to 19040 gives "1909", and 20348 or more, or below 18363, gives
               // null.
               if(win.nativeBuildNumber >= 20348) {
            	   return null;
               } if(win.nativeBuildNumber >= 19042) {
            	   return "20H2";
               }else if(win.nativeBuildNumber >= 19041) {
            	   return "2004";
               }else if(win.nativeBuildNumber >= 18363) {
                   return "1909";
               }else {
            	   return null;
               }    
           }
           
       }catch(java.lang.Throwable e){
           return null;
       } 
   }
    
    public static String getOSName(OSWin win){
        
        try{
            // Product type 1 selects the client names and other types the server names. Type 27 on
            // 10.0 matches no branch and falls through to os.name.
            if(win.nativeMajorVersion == 10 && win.nativeMinorVersion == 0 && win.nativeProductType != 27){
                
                if(win.nativeProductType == 1){

                    // For example, build 22621 gives "Windows 11" and 19045 gives "Windows 10".
                    if(win.nativeBuildNumber < 22000) {
                        return "Windows 10";
                    }else {
                        return "Windows 11";
                    }                    
                }else if(win.nativeBuildNumber >= 20348) {
                	return "Windows Server 2022";
                }else if(win.nativeBuildNumber >= 18363) {
                	return "Windows Server";
                }else if(win.nativeBuildNumber >= 17763) {
                	return "Windows Server 2019";
                }else {
                	return "Windows Server 2016";
                }
            }else if(win.nativeMajorVersion == 6 && win.nativeMinorVersion == 3){
                
                if(win.nativeProductType == 1){
                    return "Windows 8.1";
                }else{
                    return "Windows Server 2012 R2";
                }
                
            }else if(win.nativeMajorVersion == 6 && win.nativeMinorVersion == 2){
                
                if(win.nativeProductType == 1){
                    return "Windows 8";
                }else{
                    return "Windows Server 2012";
                }
                
            }else if(win.nativeMajorVersion == 6 && win.nativeMinorVersion == 1){
                
                if(win.nativeProductType == 1){
                    return "Windows 7";
                }else{
                    return "Windows Server 2008 R2";
                }
                
            }else if(win.nativeMajorVersion == 6 && win.nativeMinorVersion == 0){
                
                if(win.nativeProductType == 1){
                    return "Windows Vista";
                }else{
                    return "Windows Server 2008";
                }
                
            }else if(win.nativeMajorVersion == 5 && win.nativeMinorVersion == 2){
                
                // VER_SUITE_WH_SERVER
                if((win.nativeSuiteMask & 0x8000) != 0){
                    return "Windows Home Server";
                }else{
                    return "Windows Server 2003";
                }
                
            }else if(win.nativeMajorVersion == 5 && win.nativeMinorVersion == 1){
                
                return "Windows XP";
                
            }else if(win.nativeMajorVersion == 5 && win.nativeMinorVersion == 0){
                
                return "Windows 2000";
                
            }
        }catch(java.lang.Throwable e){
            
        }
        
        
        // Reached for versions no branch matches or after any Throwable; the result is null if
        // os.name is unset.
        return System.getProperty("os.name");
    }
}
