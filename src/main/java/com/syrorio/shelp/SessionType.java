package com.syrorio.shelp;

/**
 * Internal booleans allow other classes to identify whether the program is
 * running in simple gateway mode or simple help mode.
 * 
 * The RemoteClientManagement instance can be used for this purpose.
 */
public class SessionType {

    private boolean isAccess;
    private boolean isSupport;

    public SessionType(boolean isSupport, boolean isAccess) {
        this.isSupport = isSupport;
        this.isAccess = isAccess;
    }

    /**
     * Each setter clears the other flag, so after a setter exactly one mode holds; the constructor
     * alone can set both or neither.
     */
    public void setIsAccess() {
        this.isAccess = true;
        this.isSupport = false;
    }

    public void setIsSupport() {
        this.isSupport = true;
        this.isAccess = false;
    }

    public boolean isAccess() {
        return this.isAccess;
    }

    public boolean isSupport() {
        return this.isSupport;
    }
}
