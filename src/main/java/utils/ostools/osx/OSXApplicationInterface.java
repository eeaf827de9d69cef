/*
 * Application callbacks for quit, about and preferences, each paired with a handles flag.
 */
package utils.ostools.osx;

public interface OSXApplicationInterface
{
    public void about();

    public void preferences();

    public boolean quit();

    public boolean handlesQuit();

    public boolean handlesAbout();

    public boolean handlesPreferences();
}
