/*
 * Describes a Linux host's OS by its product name, distribution name and version, either read from
 * the running system or carried in a Message. The no-argument constructor fills these fields by
 * trying /etc/os-release, then /etc/lsb-release, then the output of lsb_release -d. Each later
 * source is tried only while productName is still null. loadFromMessage and appendToMessage read
 * and write the three strings after the superclass fields in the same order, so the two must stay
 * in step. getNameWithVariant and getVariantVersion return productName and version as found, and
 * either may be null.
 */
package utils.ostools.unix;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSType;

import utils.ostools.OS;

public class OSLin extends OS{
	private String productName;
	private String distributionName;
	private String version;
	
	/**
	 * Overwrites all three fields, null included, and does not run the file lookup.
	 */
	public void setProductInfo(String productName, String distributionName, String version) {
		this.productName = productName;
		this.distributionName = distributionName;
		this.version = version;
	}
	
	public OSLin(Message m) {
		super(m);
	}
	
	public OSLin(int variant, OSArch architectureJRE, OSArch architectureSystem) {
		super(OSType.LINUX, variant, architectureJRE, architectureSystem);
	}
    
    public OSLin(){
        super();
        
        base_type = OSType.LINUX;
        
        // The system architecture is set equal to the JRE's architecture; nothing is probed.
        this.architectureSystem = this.architectureJRE;
        
        updateProductName();
    }
    
    private void updateProductName() {
    	// For each key the loop keeps the last matching line.
    	if(productName == null) {
	    	java.io.File target = new java.io.File("/etc/os-release");
	    	
	    	if(target.exists()) {
	    		try {
					String data = utils.files.FileUtil.readFileAsStringUTF8(target);
					String lines[] = data.split("\n");
					
					for(String line : lines) {
						// "PRETTY_NAME=" lines never match "NAME=" here, because startsWith only
						// compares from the first character.
						if(line.startsWith("NAME=")) {
							distributionName = stripQuotes(line.substring(line.indexOf('=')+1));
						}else if(line.startsWith("VERSION=")) {
							version = stripQuotes(line.substring(line.indexOf('=')+1));
						}else if(line.startsWith("PRETTY_NAME=")) {
							productName = stripQuotes(line.substring(line.indexOf('=')+1));
						}
					}
					
					// Drops a repeated prefix from the version. For example, VERSION="12 (code)"
					// with PRETTY_NAME="Distro 12 (code)" gives prefix "12" and inner "code";
					// productName contains "12", so version becomes "code".
					if(version != null && version.contains("(")) {
						int start = version.indexOf('(');
						int end = version.lastIndexOf(')');
						
						if(start != -1 && end != -1) {
							String prefix = version.substring(0, start).trim();
							String inner = version.substring(start+1, end).trim();
							
							// productName is still null here if the file had VERSION= with a
							// parenthesis but no PRETTY_NAME=, so the whole version stays.
							if(productName != null && productName.contains(prefix)) {
								version = inner;
							}
						}
					}
				}catch(java.io.IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
    	
    	// Runs only when os-release was missing, unreadable or lacked PRETTY_NAME, and it may
    	// overwrite a distribution name or version already taken from os-release.
    	if(productName == null) {
	    	java.io.File target = new java.io.File("/etc/lsb-release");
	    	
	    	if(target.exists()) {
	    		try {
					String data = utils.files.FileUtil.readFileAsStringUTF8(target);
					String lines[] = data.split("\n");
					
					for(String line : lines) {
						if(line.startsWith("DISTRIB_DESCRIPTION=")) {
							productName = stripQuotes(line.substring(line.indexOf('=')+1));
						}else if(line.startsWith("DISTRIB_ID=")) {
							distributionName = stripQuotes(line.substring(line.indexOf('=')+1));
						}else if(line.startsWith("DISTRIB_RELEASE=")) {
							version = stripQuotes(line.substring(line.indexOf('=')+1));
						}
					}
				}catch(java.io.IOException e) {
					e.printStackTrace();
				}
	    	}
    	}
    	
    	if(productName == null) {
    		// The expected output has the form "Description:<tab>Name", so the text after the
    		// first colon is trimmed and used; distributionName and version are left as they are.
    		utils.ostools.RunCommandGetOutput.CommandResponse commandResponse = utils.ostools.RunCommandGetOutput.runCommand("/bin/sh", "-c", "lsb_release -d");
    		
    		if(commandResponse != null) {
				String stdout = commandResponse.stdout;
				
				if(stdout != null) {
					int colon = stdout.indexOf(':');
					
					if(colon != -1) {
						productName = stdout.substring(colon+1).trim();
					}
				}
    		}
    	}
    }
    
    /**
     * Removes at most one leading and one trailing double quote, each checked on its own. "\"x"
     * gives "x", a lone "\"" gives an empty string, and single quotes are kept.
     */
    private static String stripQuotes(String s) {
    	if(s == null) return null;
    	
    	if(s.startsWith("\"")) {
    		s = s.substring(1);
    	}
    	if(s.endsWith("\"")) {
    		s = s.substring(0, s.length()-1);
    	}
    	
    	return s;
    }

	@Override
	protected void loadFromMessage(Message m, byte version) {
		super.loadFromMessage(m, version);
		
		// The read order must match appendToMessage.
		productName = m.getNextString();
		distributionName = m.getNextString();
		this.version = m.getNextString();
	}

	@Override
	protected void appendToMessage(Message m) {
		super.appendToMessage(m);
		
		m.append(productName);
		m.append(distributionName);
		m.append(version);
	}

	@Override
	public String getNameWithVariant() {
		return productName;
	}

	@Override
	public String getVariantVersion() {
		return version;
	}

	@Override
	public String getBuild() {
		return null;
	}

	/**
	 * Checks the GNOME gtk-theme setting for "dark" in any case, so a theme name such as
	 * 'Adwaita-dark' gives true. Any Throwable, for example when gsettings cannot run, gives
	 * false.
	 */
	@Override
	public boolean isDarkModeEnabled() {
		try{
			String commandOutput[] = utils.ostools.RunCommandGetOutput.runCommandGetOutput("gsettings", "get", "org.gnome.desktop.interface", "gtk-theme");
			
			String out = commandOutput[0];
			
			return out.toLowerCase().contains("dark");  
		}catch(Throwable ex){ex.printStackTrace(); return false;}
	}
}
