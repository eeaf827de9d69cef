/*
 * Holds one network adapter's IP, MAC, name, description and gateway, and orders adapters so that
 * those with an IP come first, then those with a MAC, then by their slash-joined text. isVirtual
 * flags adapters whose name or description mentions "virtual".
 */
package utils.osstats.ip;

public class IPStatsResult implements Comparable<IPStatsResult>
{
    public String ipAddress;
    public String macAddress;
    public String name;//adapter name
    public String description;
    public String gatewayAddress;
    
    public IPStatsResult()
    {
        
    }
    
    public IPStatsResult(String ip,String mac,String adapter)
    {
        this.ipAddress=ip;
        this.macAddress=mac;
        this.name=adapter;
    }
    
    /**
     * The test ignores case and skips a null name or description, so an adapter with neither
     * returns false.
     */
    public boolean isVirtual()
    {
        if(name!=null && name.toLowerCase().contains("virtual"))
        {
            return true;
        }
        if(description!=null && description.toLowerCase().contains("virtual"))
        {
            return true;
        }
        return false;
    }
    
    @Override
    public String toString()
    {
        StringBuilder sb=new StringBuilder();
        if(ipAddress!=null)sb.append(ipAddress);
        sb.append('/');
        if(macAddress!=null)sb.append(macAddress);
        sb.append('/');
        sb.append(name);
        sb.append('/');
        if(gatewayAddress!=null)
        {
            sb.append(gatewayAddress);
        }
        else
        {
            sb.append(" ");
        }
        sb.append('/');
        if(description!=null)
        {
            sb.append(description);
        }
        else
        {
            sb.append(" ");
        }
        
        return sb.toString();
    }

    public boolean is000Address()
    {
        return this.ipAddress.startsWith("0.0.0");
    }

    public boolean hasIP()
    {
        return this.ipAddress!=null && !this.ipAddress.isEmpty();
    }
    
    /**
     * The IP check comes before the MAC check, so an entry with an IP but no MAC sorts before one
     * with a MAC but no IP. Ties fall back to the toString text.
     */
    @Override
    public int compareTo(IPStatsResult o)
    {
        if(this.hasIP() && !o.hasIP())return -1;
        if(o.hasIP() && !this.hasIP())return 1;
        if(this.hasMAC() && !o.hasMAC())return -1;
        if(o.hasMAC() && !this.hasMAC())return 1;
        
        return this.toString().compareTo(o.toString());
    }

    private boolean hasMAC()
    {
        return this.macAddress!=null && !this.macAddress.isEmpty();
    }
}
