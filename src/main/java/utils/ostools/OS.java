package utils.ostools;

import valriza.message.Message;
import valriza.ostools.OSArch;
import valriza.ostools.OSJW;
import valriza.ostools.OSType;
import valriza.ostools.win32.OSWinJW;

import utils.ostools.android.OSAndroid;
import utils.ostools.ios.OSiOS;
import utils.ostools.osx.OSMac;
import utils.ostools.unix.OSLin;
import utils.ostools.win32.OSWin;

/**
 * A platform description that travels in Messages. Which platform runs here is worked out by
 * OSJW.detect; this class builds the matching subclass and caches it.
 */
public abstract class OS extends OSJW
{
    private static final byte MESSAGE_VERSION = 1;

    private static OS LOCAL_INSTANCE = null;

    public enum OSNameFormat
    {
        /** The platform alone, e.g. "Windows". */
        BASE,
        /** Product name and version, e.g. "Windows 10 (20H2)". */
        FULL
    }

    protected OS()
    {
        super();
    }

    public OS(OSType baseType, int variant, OSArch architectureJRE, OSArch architectureSystem)
    {
        super(baseType, variant, architectureJRE, architectureSystem);
    }

    /**
     * Reads a Message written by toMessage; subclasses read their own fields in loadFromMessage.
     */
    public OS(Message m)
    {
        super();
        m.resetIndex();
        byte version = m.getNextByte();
        loadFromMessage(m, version);
    }

    public static OS detect()
    {
        return detect(false, false);
    }

    /**
     * Like OSJW.detect, not synchronized: concurrent first calls may each build an instance.
     */
    public static OS detect(boolean silent, boolean redetect)
    {
        OS instance = LOCAL_INSTANCE;
        if (instance != null && !redetect)
            return instance;

        switch (OSJW.detect(true, redetect).getType())
        {
        case WINDOWS:
            instance = new OSWin();
            break;
        case MACOS:
            instance = new OSMac();
            break;
        case LINUX:
            instance = new OSLin();
            break;
        default:
            instance = new Other();
            break;
        }
        LOCAL_INSTANCE = instance;

        // native version data set on OSWinJW later reaches the detected OSWin too
        if (instance instanceof OSWin)
            OSWinJW.setOSNativeWinInterfaceListener((OSWin)instance);

        if (!silent)
            System.out.println("[OS] Detected " + instance);

        return instance;
    }

    public static boolean isWindows()
    {
        return detect().isWindowsInstance();
    }

    public static boolean isMacOS()
    {
        return detect().isMacOSInstance();
    }

    public static boolean isLinux()
    {
        return detect().isLinuxInstance();
    }

    /**
     * By type rather than class, since the OSJW versions test for OSWinJW and its kin.
     */
    @Override
    public boolean isWindowsInstance()
    {
        return base_type == OSType.WINDOWS;
    }

    @Override
    public boolean isMacOSInstance()
    {
        return base_type == OSType.MACOS;
    }

    @Override
    public boolean isLinuxInstance()
    {
        return base_type == OSType.LINUX;
    }

    public static OS fromMessage(Message m)
    {
        if (m == null)
            return null;

        switch (OSType.fromIndex(m.getAsInt(1)))
        {
        case WINDOWS:
            return new OSWin(m);
        case MACOS:
            return new OSMac(m);
        case LINUX:
            return new OSLin(m);
        case IOS:
            return new OSiOS(m);
        case ANDROID:
            return new OSAndroid(m);
        default:
            return new Other(m);
        }
    }

    public Message toMessage()
    {
        Message m = new Message();
        m.append(MESSAGE_VERSION);
        appendToMessage(m);
        return m;
    }

    /**
     * Subclasses call this first, then read their fields in the order appendToMessage wrote them.
     */
    protected void loadFromMessage(Message m, byte version)
    {
        base_type = OSType.fromIndex(m.getNextInt());
        variant = m.getNextInt();
        architectureJRE = archFromIndex(m.getNextInt());
        architectureSystem = archFromIndex(m.getNextInt());
    }

    protected void appendToMessage(Message m)
    {
        m.append(base_type.getIndex());
        m.append(variant);
        m.append(architectureJRE.getIndex());
        m.append(architectureSystem.getIndex());
    }

    private static OSArch archFromIndex(int index)
    {
        OSArch arch = OSArch.fromIndex(index);
        return arch == null ? OSArch.UNKNOWN : arch;
    }

    public int getVariant()
    {
        return variant;
    }

    public String getName(OSNameFormat format)
    {
        if (format == OSNameFormat.BASE)
            return getBaseName();

        String name = getNameWithVariant();
        if (name == null || name.length() == 0)
            name = getBaseName();
        String version = getVariantVersion();
        if (version != null && version.length() > 0 && !name.contains(version))
            name += " (" + version + ")";
        return name;
    }

    /**
     * OSJW's identifier when this describes the running platform, else one built from type,
     * variant and architecture.
     */
    @Override
    public String getOSIdentifier()
    {
        OSJW local = OSJW.detect(true);
        if (local.getType() == base_type)
            return local.getOSIdentifier();
        return OSJW.generate(base_type, variant, architectureJRE, architectureSystem).getOSIdentifier();
    }

    public boolean isIntelSystem()
    {
        return architectureSystem.isIntel();
    }

    public abstract String getNameWithVariant();

    public abstract String getVariantVersion();

    public abstract String getBuild();

    public abstract boolean isDarkModeEnabled();

    /**
     * A platform none of the subclasses covers.
     */
    private static class Other extends OS
    {
        Other()
        {
            super(OSType.UNKNOWN, VARIANT_UNKNOWN, OSArch.detectJRE(), OSArch.detectJRE());
        }

        Other(Message m)
        {
            super(m);
        }

        @Override
        public String getNameWithVariant()
        {
            return getBaseName();
        }

        @Override
        public String getVariantVersion()
        {
            return null;
        }

        @Override
        public String getBuild()
        {
            return null;
        }

        @Override
        public boolean isDarkModeEnabled()
        {
            return false;
        }
    }
}
