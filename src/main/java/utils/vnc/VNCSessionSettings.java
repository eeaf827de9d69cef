package utils.vnc;

/**
 * Where VNC.connect finds the server.
 */
public interface VNCSessionSettings {

    public String getHostname();

    public int getPort();
}
