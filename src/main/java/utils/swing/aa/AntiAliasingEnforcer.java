package utils.swing.aa;

/**
 * Asks Java2D to anti-alias text in every component created afterwards.
 */
public class AntiAliasingEnforcer {

    public static void tryToSetAllFontsAntialiased() {
        try {
            if (System.getProperty("awt.useSystemAAFontSettings") == null)
                System.setProperty("awt.useSystemAAFontSettings", "on");
            System.setProperty("swing.aatext", "true");
        } catch (Throwable ex) {
            System.out.println("[AntiAliasingEnforcer] Unable to set anti-aliasing: " + ex);
        }
    }
}
