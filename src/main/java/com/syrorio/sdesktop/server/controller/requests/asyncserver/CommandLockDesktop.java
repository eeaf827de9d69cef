package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Uses only the inherited on flag.
 */
public class CommandLockDesktop extends CommandBooleanRequest {

}
