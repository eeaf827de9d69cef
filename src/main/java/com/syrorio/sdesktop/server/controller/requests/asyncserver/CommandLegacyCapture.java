package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Uses only the inherited on flag.
 */
public class CommandLegacyCapture extends CommandBooleanRequest {

}
