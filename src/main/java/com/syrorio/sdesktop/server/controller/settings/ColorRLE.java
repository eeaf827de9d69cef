/*
 * Holds whether run-length encoding is to be used, as one shared instance with a setter.
 */
package com.syrorio.sdesktop.server.controller.settings;

public class ColorRLE {
    public static final ColorRLE INSTANCE = new ColorRLE();
    
    private boolean useRLE;
    
    public void setUseRLE(boolean useRLE) {
        this.useRLE = useRLE;
    }
}
