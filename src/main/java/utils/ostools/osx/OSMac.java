package utils.ostools.osx;

import java.awt.GraphicsEnvironment;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSJW;
import valriza.ostools.OSType;
import valriza.ostools.osx.OSMacJW;

import multirelease.swing.customlaf.LegacySwingUtils;
import utils.ostools.OS;
import utils.ostools.RunCommandGetOutput;

/**
 * macOS flavour of OS; version and system architecture come from OSMacJW's detection.
 */
public class OSMac extends OS
{
    private int[] macOSBuild;

    public OSMac(Message m)
    {
        super(m);
    }

    public OSMac(int variant, OSArch architectureJRE, OSArch architectureSystem)
    {
        super(OSType.MACOS, variant, architectureJRE, architectureSystem);
    }

    public OSMac()
    {
        super();
        base_type = OSType.MACOS;

        OSJW detected = OSJW.detect(true);
        if (detected instanceof OSMacJW)
        {
            macOSBuild = ((OSMacJW)detected).getVersion();
            architectureSystem = detected.getArchitectureSystem();
        }
    }

    public static boolean isMacOSVersionOrLater(int major, int minor)
    {
        return OSMacJW.isMacOSVersionOrLater(major, minor);
    }

    /**
     * True on macOS when the default screen draws two or more device pixels per point.
     */
    public static boolean isOSXRetina()
    {
        if (!isMacOS() || GraphicsEnvironment.isHeadless())
            return false;

        try
        {
            return LegacySwingUtils.isRetina(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice());
        }
        catch (Throwable t)
        {
            System.out.println("[OSMac] Unable to check for a retina screen: " + t);
            return false;
        }
    }

    @Override
    public String getNameWithVariant()
    {
        String version = asString(macOSBuild);
        String name = version.length() > 0 ? OSMacNames.macOSVersionName(version) : null;
        if (name == null)
            return getBaseName();
        return getBaseName() + " " + name;
    }

    @Override
    public String getVariantVersion()
    {
        return asString(macOSBuild);
    }

    @Override
    public String getBuild()
    {
        return null;
    }

    @Override
    public String getOSIdentifier()
    {
        StringBuilder builder = new StringBuilder("m");
        if (macOSBuild != null)
        {
            for (int i = 0; i < macOSBuild.length; i++)
            {
                if (i > 0)
                    builder.append("-");
                builder.append(macOSBuild[i]);
            }
        }
        return builder.toString();
    }

    @Override
    protected void loadFromMessage(Message m, byte version)
    {
        super.loadFromMessage(m, version);
        macOSBuild = m.getNextIntArray();
    }

    @Override
    protected void appendToMessage(Message m)
    {
        super.appendToMessage(m);
        m.append(macOSBuild);
    }

    /**
     * The global AppleInterfaceStyle default reads "Dark" in dark mode and is absent otherwise.
     */
    @Override
    public boolean isDarkModeEnabled()
    {
        String[] output = RunCommandGetOutput.runCommandGetOutput(new String[] { "defaults", "read", "-g", "AppleInterfaceStyle" });
        return output != null && output[0] != null && output[0].trim().equalsIgnoreCase("Dark");
    }
}
