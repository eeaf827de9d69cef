/*
 * Maps a macOS version string to its release name by prefix matching, and returns null for
 * versions it does not know.
 */
package utils.ostools.osx;

public class OSMacNames
{
    /**
     * version must be non-null, since startsWith on null throws NullPointerException.
     */
    public static String macOSVersionName(String version)
    {
        // The 10.10 to 10.16 prefixes must be tested before 10.1, which would otherwise claim
        // them, e.g. "10.15.7" would become Puma instead of Catalina.
        if (version.startsWith("10.10"))
        {
            return "Yosemite";
        }
        else if (version.startsWith("10.11"))
        {
            return "El Capitan";
        }
        else if (version.startsWith("10.12"))
        {
            return "Sierra";
        }
        else if (version.startsWith("10.13"))
        {
            return "High Sierra";
        }
        else if (version.startsWith("10.14"))
        {
            return "Mojave";
        }
        else if (version.startsWith("10.15"))
        {
            return "Catalina";
        }
        else if (version.startsWith("10.16")||version.startsWith("11."))
        {
            return "Big Sur";
        }
        else if(version.startsWith("12."))
        {
            return "Monterey";
        }
        else if(version.startsWith("13."))
        {
            return "Ventura";
        }
        else if(version.startsWith("14."))
        {
            return "Sonoma";
        }
        else if(version.startsWith("15."))
        {
            return "Sequoia";
        }
        else if (version.startsWith("10.0"))
        {
            return "Cheetah";
        }
        else if (version.startsWith("10.1"))
        {
            return "Puma";
        }
        else if (version.startsWith("10.2"))
        {
            return "Jaguar";
        }
        else if (version.startsWith("10.3"))
        {
            return "Panther";
        }
        else if (version.startsWith("10.4"))
        {
            return "Tiger";
        }
        else if (version.startsWith("10.5"))
        {
            return "Leopard";
        }
        else if (version.startsWith("10.6"))
        {
            return "Snow Leopard";
        }
        else if (version.startsWith("10.7"))
        {
            return "Lion";
        }
        else if (version.startsWith("10.8"))
        {
            return "Mountain Lion";
        }
        else if (version.startsWith("10.9"))
        {
            return "Mavericks";
        }
        else
        {
            // Versions such as 16.x and malformed strings fall through to null, so callers must
            // handle a missing name.
            return null;
        }
    }
}
