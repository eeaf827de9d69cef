/*
 * Holds one shared on/off flag for the screen cache, with a setter and a getter.
 */
package com.syrorio.sdesktop.server.controller.settings;

public class ScreenCache {
    
    public static final ScreenCache INSTANCE = new ScreenCache();
    
    /**
     * Starts true, so the cache counts as on until setCacheEnabled(false) is called.
     */
    private boolean enabled = true;
    
    public void setCacheEnabled(boolean enabled) {
        this.enabled = enabled;
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
}
