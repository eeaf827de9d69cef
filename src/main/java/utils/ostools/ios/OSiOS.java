/*
 * iOS subclass that keeps an int array of build numbers, read from a Message after the superclass
 * fields and appended in the same position, so both orders must stay aligned.
 */
package utils.ostools.ios;

import valriza.message.Message;

import utils.ostools.OS;

public class OSiOS extends OS
{
    private int[] iOSBuild;

    public OSiOS(Message m)
    {
        super(m);
    }

    private OSiOS()
    {
    }

    @Override
    public String getNameWithVariant()
    {
        // Only the first build number is added, e.g. {17, 2} gives the base name plus " 17"; a
        // null or empty array yields the bare base name.
        if (iOSBuild != null && iOSBuild.length > 0)
        {
            return getBaseName() + " " + iOSBuild[0];
        }

        return getBaseName();
    }

    @Override
    public String getVariantVersion()
    {
        return asString(iOSBuild);
    }

    @Override
    public String getBuild()
    {
        return null;
    }

    @Override
    public boolean isIntelSystem()
    {
        return false;
    }

    @Override
    protected void loadFromMessage(Message m, byte version)
    {
        super.loadFromMessage(m, version);
        iOSBuild = m.getNextIntArray();
    }

    @Override
    protected void appendToMessage(Message m)
    {
        super.appendToMessage(m);
        m.append(iOSBuild);
    }

    @Override
    public boolean isDarkModeEnabled()
    {
        return false;
    }
}
