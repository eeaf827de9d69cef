package com.syrorio.monitoring;

import com.syrorio.tests.TestConfig;
import com.syrorio.utils.nativeutils.windows.NativeWinUtils;
import com.syrorio.utils.network.SHIpStats;

import valriza.message.Message;
import valriza.ostools.OSArch;

import dortanix.jwutils.JWGenericOS;

import utils.osstats.ip.IPStatsResult;
import utils.ostools.OS;
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;

public class MonitoringMessages
{
    static Message testing_nets;
    
    
    public static void appendOSInfo(Message m) 
    {
        // Operating System information
        OS os = OS.detect();    
        // With multi-tenanting, the reported OS comes from substrings of the configured hostname
        // rather than the real machine; "7" is tested before "xp" and "2008", so the first match
        // wins.
        if( TestConfig.getBoolean("P_raMultiTenanting") )
        {
            String hostname = TestConfig.getString("P_raServiceHostname");
            // A null hostname keeps the detected OS.
            if(hostname != null)
            {
                hostname = hostname.toLowerCase();
                if(hostname.contains("win"))
                {
                    if(hostname.contains("7"))
                        os = new OSWin( 7, OSArch.INTEL_64, OSArch.INTEL_64 );
                    else if(hostname.contains("xp"))
                        os = new OSWin( 3, OSArch.INTEL_64, OSArch.INTEL_64 );
                    else if(hostname.contains("2008"))
                        os = new OSWin( 6, OSArch.INTEL_64, OSArch.INTEL_64 );
                    else
                        os = new OSWin( 8, OSArch.INTEL_64, OSArch.INTEL_64 );
                }
                else if(hostname.contains("mac"))
                    os = new OSMac( -1, OSArch.INTEL_64, OSArch.INTEL_64);
                else
                    os = new OSLin( -1, OSArch.INTEL_64, OSArch.INTEL_64);
            }
        }

        // The append order is the message layout read by the receiver; keep type, variant, 64-bit
        // flag, name, then OS detail.
        m.append( os.getType().getIndex() );
        m.append( os.getVariant() );
        if( TestConfig.getBoolean("P_raMultiTenanting") )
        {
            m.append( true );
            m.append( TestConfig.getString("P_raServiceOsinfo") );
        }
        else
        {
            m.append( os.is64BitSystem() );
            m.append( os.getName( OS.OSNameFormat.FULL ) );
        }
        m.append( os.toMessage() );
    }
    
    public static void appendHostname(Message m)
    {
        // In multi-tenanting the network list is built once and reused, so later calls keep
        // reporting the first lookup's addresses.
        if(TestConfig.getBoolean("P_raMultiTenanting") && testing_nets != null)
        {
            m.append( TestConfig.getString("P_raServiceHostname") );
            m.append( testing_nets );        
        }
        else
        {
            m.append( JWGenericOS.getInstance().getHostname() );

            Message nets = new Message();
            IPStatsResult[] ipMacPairs = SHIpStats.getIpMacPairs();
            for(IPStatsResult a_ipresult : ipMacPairs)
            {
                nets.append( a_ipresult.toString() );
            }
            m.append( nets );
            // Cache only in multi-tenanting mode; otherwise the list is rebuilt on every call.
            if(TestConfig.getBoolean("P_raMultiTenanting"))
                testing_nets = nets;
        }

        // Only determined on Windows; both stay null elsewhere
        String workgroup = null;
        String domain = null;
        // The domain or workgroup is filled, never both; a machine on a domain leaves workgroup
        // null.
        if( OS.isWindows() )
        {
            try
            {
                NativeWinUtils.WindowsWorkgroup a_computerDomain = ((NativeWinUtils) NativeWinUtils.getInstance()).getComputerDomain();
                if(a_computerDomain.isOnDomain) domain = a_computerDomain.workgroupOrDomain;
                else workgroup = a_computerDomain.workgroupOrDomain;
            }
            catch(Throwable t)
            {
                // Unwraps one level so the logged message names the underlying failure; any
                // failure leaves both values null rather than aborting.
                if(t.getCause() != null) t = t.getCause();
                
                System.out.println("[MonitoringMessages] [WARNING] Unable to determine workgroup / domain (" + t.getMessage() + ") (" + t.getClass() +")");
            }
        }

        // Both are always appended, even as null, so the field positions stay fixed.
        m.append( domain );
        m.append( workgroup );
    }
}
