/*
 * Builds display data for a simulated remote service from an OS descriptor. The constructor calls
 * generateNames, which picks a form factor, derives an OS label and hostname prefix, and adds a
 * random eight-character suffix. It then assigns a group path and a screenshot URL. A static
 * counter shared by all instances switches grouping from coarse region plus form factor to
 * country/city paths once more than 100 instances exist.
 */
package com.syrorio.sgateway.mtsimulation;

import utils.ostools.OS;
import utils.ostools.win32.OSWin;
import utils.progtools.QuickRandom;

public class RaServiceNameSimulation {
    
    /**
     * Guards overallCount when several threads build simulations at once.
     */
    static final Object overallCount_LOCK = new Object();
    /**
     * Counts every instance built in this JVM; it is never reset.
     */
    static int overallCount = 0;
    
    OS os;
    
    String formfactor;
    String hostname;
    String serviceName;
    String serviceGroup;
    String screenshotUrl;
    
    public RaServiceNameSimulation(OS os){
        this.os = os;
        
        generateNames();
    }
    
    
    public String getFormfactor() {
        return formfactor;
    }

    public String getHostname() {
        return hostname;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }
    
    /**
     * Maps n to '0'..'9' for 0 to 9 and to letters above that, e.g. n = 12 becomes 2 and then 'C'.
     */
    private static char generateAN(){
        int n = QuickRandom.nextPosInt(36);
        
        if ( n < 10)
            return (char)('0'+n);
        else
            n-=10;
        
        return (char)('A'+n);
    }
    
    /**
     * Used as the suffix for every OS family, not only Windows.
     */
    private static String generateWindowsHostnameSuffix(){
        StringBuilder sb = new StringBuilder();
        
        for(int i = 0; i < 8; i++)
            sb.append(generateAN());
        
        return sb.toString();
    }
    
    void generateNames(){
        // after the first 100 simulated services, use the detailed country/city groups
        boolean largeTest = false;
        // The increment and the check share one lock, so each instance sees its own count; the
        // 101st and later get largeTest.
        synchronized(overallCount_LOCK){
            overallCount++;
            if ( overallCount > 100)
                largeTest = true;
        }
        
        // sgnum drives both the group choice and the Windows screenshot index.
        int sgnum = QuickRandom.nextPosInt(10000000);
        
        // ff 0 to 4 gives Desktop, 5 and 6 Laptop, 7 and up Server.
        int ff = QuickRandom.nextPosInt(10);
        
        if ( ff < 5)
            formfactor = "Desktop";
        else if ( ff < 7)
            formfactor = "Laptop";
        else
            formfactor = "Server";
        
        String osinfo;
        
        os.getNameWithVariant();
                
        
        // Version checks run newest first, so a Windows 10 host is caught before the 8 and 7
        // branches, which would also match it.
        if ( os.isWindowsInstance() ){
            OSWin win = (OSWin)os;
            
            // A Server form factor selects the server edition name for each Windows generation.
            if ( win.isXpOr2003() ){
                if ( formfactor.equals("Server")){
                    osinfo = "Windows 2003";
                    hostname = "Win2003-";
                }else{
                    osinfo = "Windows XP";
                    hostname = "WinXP-";
                }
            }else if ( win.is10OrAbove() ){
                if ( formfactor.equals("Server")){
                    osinfo = "Windows 2019";
                    hostname = "Win2019-";
                }else{
                    osinfo = "Windows 10";
                    hostname = "Win10-";
                }
            }else if ( win.is8OrAbove() ){
                if ( formfactor.equals("Server")){
                    osinfo = "Windows 2016";
                    hostname = "Win2016-";
                }else{
                    osinfo = "Windows 8";
                    hostname = "Win8-";
                }
            }else if ( win.is7OrAbove() ){
                if ( formfactor.equals("Server")){
                    osinfo = "Windows 2012";
                    hostname = "Win2012-";
                }else{
                    osinfo = "Windows 7";
                    hostname = "Win7-";
                }
            }else{
                osinfo = "Windows";
                hostname = "Win-";
            }
            
        }else if ( os.isMacOSInstance() ){
            osinfo = "macOS";
            hostname = "MacOS-";
            
            // macOS never keeps the Server form factor; it becomes Desktop.
            if ( formfactor.equals("Server"))
                formfactor = "Desktop";
            
        }else{
            osinfo = "Linux";
            hostname = "Linux-";
            
            // Linux never keeps Laptop; it becomes Server.
            if ( formfactor.equals("Laptop"))
                formfactor="Server";
        }
        
        
        String suffix = generateWindowsHostnameSuffix();
        
        serviceName = osinfo + " "+suffix;
        // Uses the adjusted form factor, e.g. "Win10-" + "Desktop" + "-" + "A1B2C3D4" gives
        // "Win10-Desktop-A1B2C3D4", and serviceName is "Windows 10 A1B2C3D4".
        hostname += formfactor+"-"+suffix;
        
        // Small runs get a region plus form factor, e.g. sgnum 6 gives 6 % 4 = 2, so the group is
        // "UK/Laptop/".
        if ( largeTest )
            serviceGroup = getGroupFor(sgnum);
        else
            serviceGroup = getSimpleCountryGroupFor(sgnum) + formfactor+"/";
        
        if ( os.isWindowsInstance() ){
            OSWin win = (OSWin)os;
            
            if ( win.isXpOr2003() )
                screenshotUrl = "http://screenshots.example/media/static/mtscreens/winxp/0.jpg";
            else if ( win.is7OrAbove() && !win.is8OrAbove() )
                screenshotUrl = "http://screenshots.example/media/static/mtscreens/win7/0.jpg";
            else{
                // Covers every other Windows, including 8 and above, with one of three images,
                // e.g. sgnum 1234567 % 3 = 1 selects 1.jpg.
                int index = sgnum % 3;
                screenshotUrl = "http://screenshots.example/media/static/mtscreens/win10/"+index+".jpg";
            }
        }else{
            if ( os.isMacOSInstance() ){
                screenshotUrl = "http://screenshots.example/media/static/mtscreens/macos/0.jpg";
            }else{
                screenshotUrl = "http://screenshots.example/media/static/mtscreens/linux/0.jpg";
            }
        }
    }
    
    /**
     * Remainders 0 and 1 both give US, so US is twice as likely as UK or EU.
     */
    private static String getSimpleCountryGroupFor(int abs) {
        
        int ret = abs%4;
            
        if ( ret == 0 || ret== 1)
            return "US/";
        else if ( ret == 2)
            return "UK/";
        else
            return "EU/";
    }

    /**
     * The tens digit picks the country and the units digit the city, e.g. 1234567 gives 67, so
     * country 6 is Germany and city 7 is Hamburg. Countries split 0-4, 5-7, 8, 9, and cities use
     * the same split inside each country.
     */
    private static String getGroupFor(int abs) {
        int country = (abs%100) / 10;
        int city = (abs % 10);
        
        String group = "";
        if ( country >= 0 && country <= 4){
            group = "Brazil/";
            
            if ( city >= 0 && city <=4){
                group+="Sao Paolo/";
            }else if ( city >= 5 && city <= 7){
                group+="Rio de Janeiro/";
            }else if ( city == 8 ){
                group+="Salvador/";
            }else{
                group+="Fortaleza/";
            }
            
        }else if ( country >= 5 && country <= 7){
            group="Germany/";
            
            if ( city >= 0 && city <=4){
                group+="Berlin/";
            }else if ( city >= 5 && city <= 7){
                group+="Hamburg/";
            }else if ( city == 8 ){
                group+="Munich/";
            }else{
                group+="Frankfurt/";
            }
            
        }else if ( country == 8){
            group="Italy/";
            
            
            if ( city >= 0 && city <=4){
                group+="Rome/";
            }else if ( city >= 5 && city <= 7){
                group+="Milan/";
            }else if ( city == 8 ){
                group+="Naples/";
            }else{
                group+="Turin/";
            }
            
        }else{
            group="Greece/";
            
            if ( city >= 0 && city <=4){
                group+="Athens/";
            }else if ( city >= 5 && city <= 7){
                group+="Thessalonika/";
            }else if ( city == 8 ){
                group+="Patras/";
            }else{
                group+="Heraklion/";
            }
        }
        
        return group;
    }
    
    /**
     * Builds five samples from the detected host OS; the count stays under 100, so they use simple
     * groups.
     */
    public static void main(String [] args) throws Exception{
        for(int i = 0; i < 5;i++){
            RaServiceNameSimulation sim = 
                    new RaServiceNameSimulation(OS.detect());
        
            System.out.println("Service:     "+sim.getServiceName());
            System.out.println("Group:       "+sim.getServiceGroup());
            System.out.println("Hostname:    "+sim.getHostname());
            System.out.println("Form factor: "+sim.getFormfactor());
        }
    }
    
}
