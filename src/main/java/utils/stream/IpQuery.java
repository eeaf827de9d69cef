package utils.stream;

import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

/**
 * Looks up an IPv4 address of this machine's network interfaces.
 */
public class IpQuery
{
	static InetAddress oneLanIP;
	static final Object oneLanIP_LOCK = new Object();

	/**
	 * The first non-loopback IPv4 address, found once and then cached; callers use it in place of
	 * the wildcard or a 127.x address, so loopback is skipped.
	 */
	public static InetAddress getOneLanIP() throws IOException
	{
		synchronized (oneLanIP_LOCK)
		{
			if (oneLanIP != null) return oneLanIP;
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en != null && en.hasMoreElements();)
			{
				NetworkInterface ni = en.nextElement();
				for (Enumeration<InetAddress> ips = ni.getInetAddresses(); ips.hasMoreElements();)
				{
					InetAddress addr = ips.nextElement();
					if (addr.getAddress().length == 4 && !addr.isLoopbackAddress())
					{
						return (oneLanIP = addr);
					}
				}
			}
		}
		throw new IOException("No LAN IPs found");
	}
}
