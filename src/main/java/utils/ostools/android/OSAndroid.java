/*
 * Android subclass that carries an extra int array of build numbers in its Message form, read
 * after the superclass fields and appended after them, so load and append must keep that order. It
 * reports no build string, no Intel system and no dark mode, and its name has no variant suffix.
 */
package utils.ostools.android;

import valriza.message.Message;

import utils.ostools.OS;

public class OSAndroid extends OS
{
    private int[] androidBuild;

    public OSAndroid(Message m)
    {
        super(m);
    }

    private OSAndroid()
    {

    }

    @Override
    public String getNameWithVariant()
    {
        return getBaseName();
    }

    @Override
    public String getVariantVersion()
    {
        return asString(androidBuild);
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
        androidBuild = m.getNextIntArray();
    }

    @Override
    protected void appendToMessage(Message m)
    {
        super.appendToMessage(m);
        m.append(androidBuild);
    }

    @Override
    public boolean isDarkModeEnabled()
    {
        return false;
    }
}
