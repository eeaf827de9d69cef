/*
 * Holds a fixed VNC host name and port for one session, parsing the port once from text at
 * construction.
 */
package utils.vnc.utils;

import utils.vnc.VNCSessionSettings;

public class SimpleVNCSessionSettings implements VNCSessionSettings {
    
    private String hostname;
    private int port;
    
    public SimpleVNCSessionSettings(String hostname, String port)
    {
        this.hostname = hostname;
        // Integer.parseInt throws NumberFormatException for null or non-numeric text, so a bad
        // port makes construction fail.
        this.port = Integer.parseInt(port);
    }
    
    @Override
    public String getHostname()
    {
        return hostname;
    }
    
    @Override
    public int getPort()
    {
        return this.port;
    }
}
