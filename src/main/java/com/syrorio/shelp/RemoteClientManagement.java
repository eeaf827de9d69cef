package com.syrorio.shelp;

/**
 * Extends SessionType. Used to identify whether application is running in
 * SimpleHelp mode or Simple Gateway mode.
 */
public class RemoteClientManagement extends SessionType {
    /**
     * Shared instance starts in support mode, not access.
     */
    public static final RemoteClientManagement INSTANCE = new RemoteClientManagement(true, false);

    public RemoteClientManagement(boolean isSupport, boolean isAccess) {
        super(isSupport, isAccess);
    }

    /**
     * Reads the shared instance, so changing its mode changes these answers everywhere.
     */
    public static boolean isSimpleGateway() {
        return INSTANCE.isAccess();
    }

    public static boolean isSimpleHelp() {
        return INSTANCE.isSupport();
    }
}
