/*
 * Lists the machine's network adapters by running the platform's network tool and parsing its text
 * output into IPStatsResult entries. getIpMacPairs picks the tool: "ipconfig /all" on Windows, "ip
 * address" on Linux with "ifconfig" when that fails, and "ifconfig" elsewhere. Each parser walks
 * the output line by line. An unindented line starts a new adapter, indented lines give its
 * details, and the gathered adapter is added when the next header or the end of output arrives.
 * Adapters without an address or with a 127. address are dropped, MAC dashes become colons, and
 * the list is sorted with IPStatsResult's ordering.
 */
package utils.osstats.ip;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;

import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;
import utils.stream.StreamUtils;
import utils.string.CharStack;

/** Class for examining ip and mac addresses of the computer */
public class IpStats
{
    /**
     * Returns the adapters found, sorted. An IOException from starting ipconfig or ifconfig
     * propagates to the caller.
     */
    public static IPStatsResult[] getIpMacPairs() throws IOException
    {
        ArrayList<IPStatsResult> pairs=new ArrayList<IPStatsResult>();
        String output;
        if(OS.isWindows())
        {
            String ret=runCommand(new String[]{"ipconfig","/all"});
            parseIPConfigWindowsOutput(ret, pairs);
        }
        else if(OS.isLinux())
        {
            //try ip first, fall back to ifconfig
            RunCommandGetOutput.CommandResponse ipResponse = RunCommandGetOutput.runCommand(new String[]{"ip","address"});
            // A null response or a nonzero exit code switches to ifconfig, whose output layout is
            // handled by processLinux instead.
            if(ipResponse!=null && ipResponse.returnCode==0)
            {
                processLinuxIP(ipResponse.stdout, pairs);
            }
            else
            {
                output=runCommand(new String[]{"ifconfig"});
                processLinux(output, pairs);
            }
        }
        else
        {
            // On other systems the output is parsed inline: lines not starting with a tab are
            // adapter headers, and detail lines must start with a tab.
            output=runCommand(new String[]{"ifconfig"});
            CharStack cs=new CharStack(output);
            String line=cs.popLine(true);
            String ip=null;
            String mac=null;
            String adapter=null;
            // Once the final line has been popped, last forces one more pass so the pending
            // adapter is flushed even though the stack is empty.
            boolean last=false;
            while(!cs.isEmpty() || last)
            {
                CharStack csline=new CharStack(line);
                if(!line.startsWith("\t") || last)
                {
                    // A flush happens when either value was seen, but an entry is only added with
                    // a non-empty, non-loopback IP, so a MAC-only adapter is dropped.
                    if(ip!=null || mac!=null)
                    {
                        if(ip==null)ip="";
                        if(mac==null)mac="";
                        if(adapter==null)adapter="";
                        mac=mac.replace('-', ':');
                        if(!ip.startsWith("127.") && ip.length()>0)
                        {
                            pairs.add(new IPStatsResult(ip, mac,adapter));
                        }
                        ip=null;
                        mac=null;
                        adapter=null;
                    }
                    if(last)
                    {
                        Collections.sort(pairs);
                        return pairs.toArray(new IPStatsResult[0]);
                    }
                    if(line.trim().length()>0)
                    {
                        adapter=csline.popUntil(':',true);
                    }
                }
                else
                {
                    csline.popWhitespace();
                    String name = csline.popJavaFullClassname(true);
                    // "inet6" matches neither keyword, so only the "inet" address is kept.
                    if(name.equalsIgnoreCase("ether"))
                    {
                        csline.popWhitespace();
                        mac=csline.popText(true);
                    }
                    if(name.equalsIgnoreCase("inet"))
                    {
                        csline.popWhitespace();
                        ip=csline.popJavaFullClassname(true);
                    }
                }
                // last is set as soon as popping empties the stack, so the loop condition still
                // admits the closing pass.
                line=cs.popLine(true);
                if(cs.isEmpty())
                {
                    last=true;
                }
            }
        }
        Collections.sort(pairs);
        return pairs.toArray(new IPStatsResult[0]);
    }
    
    /**
     * Lines starting with a space or tab are details of the adapter named by the last unindented
     * line. A header flushes the previous adapter only when an IP was found for it.
     */
    private static void parseIPConfigWindowsOutput(String ret,ArrayList<IPStatsResult> pairs)
    {
        CharStack cs=new CharStack(ret);
        String line=cs.popLine(true);
        String ip=null;
        String mac=null;
        String adapter=null;
        boolean last=false;
        while(!cs.isEmpty() || last)
        {
            CharStack csline=new CharStack(line);
            if(!line.startsWith("\t") && !line.startsWith(" ") || last)
            {
                if(ip!=null && ip.length()>0)
                {
                    if(ip==null)ip="";
                    if(mac==null)mac="";
                    if(adapter==null)adapter="";
                    mac=mac.replace('-', ':');
                    if(!ip.startsWith("127."))
                    {
                        pairs.add(new IPStatsResult(ip, mac,adapter));
                    }
                    ip=null;
                    mac=null;
                    adapter=null;
                }
                if(last)
                {
                    return;
                }
                if(line.trim().length()>0)
                {
                    // Clearing here matters when the previous adapter had no IP: without it, its
                    // MAC would carry over to the next adapter.
                    ip=null;
                    mac=null;
                    adapter=csline.popUntil(':',true);
                }
            }
            else
            {
                csline.popWhitespace();
                // The label is cut at ':' or '.' because ipconfig pads labels with dots, and it is
                // lowercased so "IPv4 Address" and "Physical Address" match the tests below.
                String name = csline.popUntil(new String[]{":","."}, true).toLowerCase();
                if(name.startsWith("ipv4") || name.startsWith("ip address"))
                {
                    //try to find ip
                    csline.popUntil(':',false);
                    csline.popWhitespace();
                    ip=csline.popJavaFullClassname(true);
                }
                if(name.startsWith("physical"))
                {
                    //try to find mac
                    csline.popUntil(':',false);
                    csline.popWhitespace();
                    // The MAC comes in dash form, e.g. "AA-BB-CC-DD-EE-FF", and is turned into
                    // colon form when the adapter is flushed.
                    mac=csline.popText(true);
                }
            }
            line=cs.popLine(true);
            if(cs.isEmpty())
            {
                last=true;
            }
        }
    }
    
    /**
     * Parses "ip address" output, where an unindented "N: name: ..." line starts an adapter and
     * indented "link/ether" and "inet" lines give its MAC and address.
     */
    private static void processLinuxIP(String ret,ArrayList<IPStatsResult> pairs)
    {
        String[] lines=ret.split("\n");
        String adapter;
        String hwaddr;
        String inet;
        adapter="";
        hwaddr="";
        inet="";
        for(String line : lines)
        {
            CharStack cl=new CharStack(line);
            if(line.startsWith("\t") || line.startsWith(" "))
            {
                //indented
                cl.popWhitespace();
                String name=cl.popText(true);
                if(name!=null)
                {
                    if(name.equals("link/ether"))
                    {
                        cl.popWhitespace();
                        // The MAC ends at the next space, e.g. "link/ether 52:54:00:12:34:56 brd
                        // ..." gives "52:54:00:12:34:56".
                        hwaddr=cl.popUntil(' ',true);
                    }
                    else if(name.equals("inet"))
                    {
                        cl.popWhitespace();
                        inet=cl.popUntil('/',true);
                    }
                }
            }
            else
            {
                // The previous adapter is flushed when the next header appears; its MAC and IP are
                // then cleared for the next adapter.
                if(adapter.length()>0)
                {
                    hwaddr=hwaddr.replace('-', ':');
                    if(!inet.startsWith("127.") && inet.length()>0)
                    {
                        pairs.add(new IPStatsResult(inet, hwaddr,adapter));
                        inet="";
                        hwaddr="";
                    }
                }
                inet="";
                hwaddr="";
                // For a header like "2: eth0: <...>", the index before the first colon is skipped
                // and the name is read up to the next colon.
                cl.popUntil(':', false);//index
                cl.popWhitespace();
                adapter=cl.popUntil(':', true);
            }
        }
        // The last adapter has no following header, so it is flushed here after the loop.
        if(adapter.length()>0)
        {
            hwaddr=hwaddr.replace('-', ':');
            if(!inet.startsWith("127.") && inet.length()>0)
            {
                pairs.add(new IPStatsResult(inet, hwaddr,adapter));
                inet="";
                hwaddr="";
            }		
        }
    }
    
    /**
     * Parses ifconfig output by splitting each line on whitespace. It handles both the "HWaddr" /
     * "inet addr:" layout and the "ether" / "inet" layout.
     */
    private static void processLinux(String ret,ArrayList<IPStatsResult> pairs)
    {
        String[] lines=ret.split("\n");
        String adapter;
        String hwaddr;
        String inet;
        adapter="";
        hwaddr="";
        inet="";
        for(String _line : lines)
        {
            int i=0;
            String[] line = _line.split("\\s+");
            // An unindented line starts a new adapter whose first token is its name. Setting i to
            // 1 makes the scan below start after the name, so details on the header line itself,
            // such as HWaddr, are also read.
            boolean indented = _line.startsWith("\t") || _line.startsWith(" ");
            if(!indented)
            {
                //new adapter
                if(adapter.length()>0)
                {
                    hwaddr=hwaddr.replace('-', ':');
                    if(!inet.startsWith("127.") && inet.length()>0)
                    {
                        pairs.add(new IPStatsResult(inet, hwaddr,adapter));
                        inet="";
                        hwaddr="";
                    }
                }
                inet="";
                hwaddr="";
                adapter=line[0];
                i=1;
            }
            boolean addrb=_line.contains("addr:");
            boolean etherb =_line.trim().startsWith("ether ");
            for(;i<line.length;i++)
            {
                String addr = line[i].toLowerCase();
                String next=null;
                if(i+1<line.length)
                {
                    next=line[i+1];
                }
                if(addr.startsWith("hwaddr"))
                {
                    // The token after "HWaddr" is taken as the MAC; ++i keeps it from being
                    // scanned again as a keyword.
                    hwaddr=line[++i];
                }
                else if(!addrb && addr.equals("inet"))
                {
                    inet=line[++i];
                }
                else if(etherb && addr.equals("ether"))
                {
                    hwaddr=line[++i];
                }
                else if(next!=null)
                {
                    if(addr.equalsIgnoreCase("inet") && next.startsWith("addr:") && addrb)
                    {
                        int idx=next.indexOf(':');
                        inet=next.substring(idx+1);
                        i+=2;//skip past the address
                    }
                }
            }
        }
        // Flushes the final adapter, which has no following header line to trigger it.
        if(adapter!=null)
        {
            hwaddr=hwaddr.replace('-', ':');
            if(!inet.startsWith("127.") && inet.length()>0)
            {
                pairs.add(new IPStatsResult(inet, hwaddr,adapter));
            }
        }
    }
    
    /**
     * Runs the command and drains stderr on a separate thread, so the child cannot stall on a full
     * error pipe while stdout is read. It returns all of stdout, decoded with the platform default
     * charset. The finally block closes the streams and destroys the process even if reading
     * fails.
     */
    private static String runCommand(String[] strings) throws IOException
    {
        Process proc=Runtime.getRuntime().exec(strings);
        try
        {
            new Ignore(proc.getErrorStream());
            return new String(StreamUtils.readAll(proc.getInputStream()),Charset.defaultCharset());
        }
        finally
        {
            proc.getOutputStream().close();
            proc.getInputStream().close();
            proc.destroy();
        }
    }
    
    /**
     * This thread starts itself in its constructor and copies the stream to System.err one byte at
     * a time, cast to char, until end of stream. Read errors end it quietly, and the stream is
     * closed either way.
     */
    static class Ignore extends Thread
    {
        InputStream in;
        public Ignore(InputStream ein)
        {
            in=ein;
            this.start();
        }
        
        @Override
        public void run()
        {
            try
            {
                int n=in.read();
                while(n!=-1)
                {
                    System.err.print((char)n);
                    n=in.read();
                }
            }
            catch(Exception e)
            {}
            finally
            {
                try
                {
                    in.close();
                }
                catch(Exception e)
                {}
            }
        }
    }
}
