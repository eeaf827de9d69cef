/*
 * Describes a Windows host. The no-argument constructor maps os.version and os.name to a variant
 * code. It infers the system architecture from the ProgramFiles(x86) environment variable. It also
 * copies detailed version fields from a static OSNativeWinInterface when one is set, and the
 * static initializer installs that interface from OSWinJW at class load. The static isWindowsXxx
 * helpers call OS.detect() and test the variant of the result. The native fields are serialized
 * after the superclass fields, and getNameWithVariant uses OSWindowsNames when they are filled,
 * falling back to a fixed name per variant.
 */
package utils.ostools.win32;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;
import valriza.ostools.win32.OSNativeWinInterface;
import valriza.ostools.win32.OSNativeWinInterfaceListener;
import valriza.ostools.win32.OSWinJW;

import utils.ostools.OS;
import utils.string.CharStack;

public class OSWin extends OS implements OSNativeWinInterfaceListener{
	/**
	 * Shared by all instances; the setter replaces it only with a non-null value.
	 */
	private static OSNativeWinInterface nativeWinInterface;
    static{
    	OSWin.setOSNativeWinInterface(OSWinJW.getOSNativeWinInterface());
    }
    
    /**
     * These stay zero or null until a native interface or a message supplies them.
     * getNameWithVariant treats nativeMajorVersion > 0 as the sign that they are filled.
     */
    protected String nativeBuild;
    protected int nativeMajorVersion;
    protected int nativeMinorVersion;
    protected byte nativeProductType;
    protected short nativeSuiteMask;
    protected int nativeBuildNumber;

	public OSWin(Message m) {
		super(m);
	}
	
	public OSWin(int variant, OSArch architectureJRE, OSArch architectureSystem) {
		super(OSType.WINDOWS, variant, architectureJRE, architectureSystem);
	}
    
    public OSWin(){
        super();
        String osname = System.getProperty("os.name");
        if(osname == null) osname = "";
        osname = osname.toLowerCase().trim();
        String osver = System.getProperty("os.version");
        if(osver == null) osver = "";
        osver = osver.toLowerCase().trim();
        
        base_type = OSType.WINDOWS;
        
        // For example, "6.1" parses to [6,1] and gives variant 7, "6.3" gives 6, and "10.0" gives
        // 8. "5.1" gives 3, or 4 when os.name contains "2003". A major below 3 leaves variant at
        // whatever the superclass set.
        try {
        	int version[] = OSWin.getMajorMinorVersionNumber(osver);
        	
        	if(version[0] == 6 && version[1] == 0) {
        		variant = 1;
        	}else if(version[0] == 6 && version[1] == 1) {
        		variant = 7;
        	}else if(version[0] >= 7) {
        		variant = 8;
        	}else if(version[0] >= 6) {
        		variant = 6;
        	}else if((version[0] == 3 || version[0] == 4) || (version[0] == 5 && version[1] == 0)) {
        		variant = 5;
        	}else if(version[0] == 5 && osname.contains("2003")){
        		variant = 4;
        	}else if(version[0] == 5) {
        		variant = 3;
        	}
        }catch(java.lang.Exception ex) {
        	ex.printStackTrace();
        	//4.0 Windows NT
            //4.10 Windows 98
            //4.90 Windows Me
        	
        	if(osver.startsWith("6") || osver.startsWith("7") || osver.startsWith("8") || osver.startsWith("9") || osver.startsWith("10")) {
    			switch(osver) {
    			case "6.0":
            		variant = 1;
    				break;
    				
    			case "6.1":
            		variant = 7;
    				break;
    				
    			case "6.3":
            		variant = 6;
    				break;
    				
    			default:
    				variant = 8;
    			}
        	}else if((osver.startsWith("3") || osver.startsWith("4") || osver.startsWith("5.0"))){
        		variant = 5;
        	}else if(osname.contains("2003")){
        		variant = 4;
        	}else {
        		variant = 3;
        	}
        }
        
        // The variable is present only on 64-bit Windows. Arm versus Intel follows the JRE's
        // architecture, since the JRE can run on the system's family only.
        boolean is64bitSystem = System.getenv("ProgramFiles(x86)") != null;
        
        if(is64bitSystem) {
        	if(architectureJRE.isArm()) {
        		architectureSystem = OSArch.ARM_64;
        	}else {
        		architectureSystem = OSArch.INTEL_64;
        	}
        }else {
        	if(architectureJRE.isArm()) {
        		architectureSystem = OSArch.ARM_32;
        	}else {
        		architectureSystem = OSArch.INTEL_32;
        	}
        }
        
        // Without an interface the native fields stay zero, so names come from the variant switch
        // instead of OSWindowsNames.
        if(OSWin.nativeWinInterface != null) {
            nativeBuild = OSWin.nativeWinInterface.getOSBuild();
            nativeMajorVersion = OSWin.nativeWinInterface.getMajorVersion();
            nativeMinorVersion = OSWin.nativeWinInterface.getMinorVersion();
            nativeProductType = OSWin.nativeWinInterface.getProductType();
            nativeSuiteMask = OSWin.nativeWinInterface.getSuiteMask();
            nativeBuildNumber = OSWin.nativeWinInterface.getBuildNumber();            
        }
    }
    
    /**
     * Set the native win 32 interface to be used.
     * @param nativeWinInterface
     */
    public static void setOSNativeWinInterface(OSNativeWinInterface nativeWinInterface) {
    	// A null argument keeps the current interface and skips the OS.detect(true, true) call.
    	if(nativeWinInterface != null) {
    		OSWin.nativeWinInterface = nativeWinInterface;
    		OS.detect(true, true);
    	}
    }
    
    
    
    /**
     * Variant codes, as named in getNameWithVariant: 1 Vista, 3 XP, 4 2003, 5 pre-XP, 6 Windows 8,
     * 7 Windows 7, 8 Windows 10 or above. The codes do not follow release order, so each check
     * lists its codes by hand.
     */
    public static boolean isVariantVistaOrAbove(int variant){
        return variant == 1 || variant == 6 || variant == 8 || variant == 7;
    }
    
    public static boolean isVariantWindows10OrAbove(int variant){
        return variant == 8;
    }
    
    public static boolean isVariantWindows8OrAbove(int variant){
        return variant == 6 || variant == 8;
    }
    
    public static boolean isVariantWindows7OrAbove(int variant){
        return variant == 7 || variant == 6 || variant == 8;
    }
    
    /**
     * Returns false whenever the detected OS is not an OSWin.
     */
    public static boolean isWindows10OrAbove(){
        
        OS detect = OS.detect();
        
        return detect instanceof OSWin && ((OSWin)detect).is10OrAbove();
    }
    
    public static boolean isWindowsVistaOrAbove(){
        OS detect = OS.detect();
    	
    	return detect instanceof OSWin && ((OSWin)detect).isVistaOrAbove();
    }
    
    public static boolean isWindows8OrAbove(){
        OS detect = OS.detect();
    	
    	return detect instanceof OSWin && ((OSWin)detect).is8OrAbove();
    }
    
    public static boolean isWindows2003(){
        OS detect = OS.detect();
    	
    	return detect instanceof OSWin && ((OSWin)detect).is2003();
    }
    
    public static boolean isWindows7OrAbove(){
        OS detect = OS.detect();
    	
    	return detect instanceof OSWin && ((OSWin)detect).is7OrAbove();
    }
    
    public static boolean isWindowsPreXp(){
        OS detect = OS.detect();
    	
    	return detect instanceof OSWin && ((OSWin)detect).isPreXp();
    }
    
    public boolean isVistaOrAbove(){
        return isVariantVistaOrAbove(variant);
    }
    
    public boolean is8OrAbove(){
        return isVariantWindows8OrAbove(variant);
    }
        
    public boolean is10OrAbove(){
        return isVariantWindows10OrAbove(variant);
    }
    
    public boolean is7OrAbove(){
        return isVariantWindows7OrAbove(variant);
    }

	public boolean isXpOr2003(){
		return variant == 3 || variant == 4;
	}
	
	public boolean is2003(){
		return variant == 4;
	}

	public boolean isPreXp() {
		return variant == 5;
	}
    
    /**
     * Reads "major.minor" into a two-element array. "6.1" gives [6,1], and a version with no '.'
     * after the major number leaves the minor at 0.
     */
    protected static int[] getMajorMinorVersionNumber(String version) {
    	int result[] = new int[2];
    	CharStack stack = new CharStack(version);
    		
    	 result[0] = (int)stack.popInteger();
    	 
    	 if(stack.peek() == '.') {
    		 stack.pop();
    		 
    		 result[1] = (int)stack.popInteger();
    	 }

    	return result;
    }

	@Override
	public boolean isIntelSystem() {
		return true;
	}
	
	@Override
	protected void loadFromMessage(Message m, byte version) {
		super.loadFromMessage(m, version);
		
	    nativeBuild = m.getNextString();
	    nativeMajorVersion = m.getNextInt();
	    nativeMinorVersion = m.getNextInt();
	    nativeProductType = m.getNextByte();
	    // The field order must match appendToMessage. The suite mask is read as an int and
	    // narrowed to short.
	    nativeSuiteMask = (short)m.getNextInt();
	    nativeBuildNumber = m.getNextInt();
	}

	@Override
	protected void appendToMessage(Message m) {
		super.appendToMessage(m);
		
	    m.append(nativeBuild);
	    m.append(nativeMajorVersion);
	    m.append(nativeMinorVersion);
	    m.append(nativeProductType);
	    m.append(nativeSuiteMask);
	    m.append(nativeBuildNumber);
	}

	@Override
	public String getNameWithVariant() {

	    // A positive native major version means native data was captured, either locally or from a
	    // message.
	    if(nativeMajorVersion > 0) {
	        return OSWindowsNames.getOSName(this);
	    }
		
		switch(variant) {
		case 1:
			return "Windows Vista";
		
		case 3:
			return "Windows XP";
			
		case 4:
			return "Windows 2003";
			
		case 5:
			return "Windows < XP";
			
		case 6:
			return "Windows 8";
			
		case 8:
			return "Windows 10 or above";
		case 7:
		    return "Windows 7";
			
			
			default:
				return "Windows";
		}
	}

	@Override
	public String getVariantVersion() {
	    return OSWindowsNames.getOSProductName(this);
	}

	@Override
	public String getBuild() {
		return nativeBuild;
	}

	/**
	 * Reads AppsUseLightTheme and takes the first whitespace-separated token starting with "0x".
	 * The digits after "0x" are parsed as decimal, so "0x0" gives 0 and dark mode, and "0x1" gives
	 * 1 and light mode. No such token, or any Throwable, gives false.
	 */
	@Override
	public boolean isDarkModeEnabled() {
		try{
			/*
			 * Work out if dark mode is enabled of Windows 10 or above
			 */
			String commandOutput[] = utils.ostools.RunCommandGetOutput.runCommandGetOutput("reg", "query", "Software\\Microsoft\\Windows\\CurrentVersion\\Themes\\Personalize", "/v", "AppsUseLightTheme");
			
			String out = commandOutput[0];
			
			String parts[] = out.split("\\s+");
			
			int i=0;
			for(; i<parts.length; i++){
				if(parts[i] != null && parts[i].startsWith("0x")){
					break;
				}
			}
			
			if(i == parts.length) {
				return false;
			}
			
			int value = Integer.parseInt(parts[i].substring(2));
			
			return value != 1;
		}catch(Throwable ex){ex.printStackTrace(); return false;}
	}

	/**
	 * Forwards to the static setter, so the new interface applies to every OSWin, not only this
	 * one.
	 */
	@Override
	public void setNativeWinInterface(OSNativeWinInterface osNativeWinInterface) {
		setOSNativeWinInterface(osNativeWinInterface);
	}
}
