package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Carries only the boolean handled by CommandBooleanRequest, with no extra fields.
 */
public class CommandUseRLE extends CommandBooleanRequest {

}
