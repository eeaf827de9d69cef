package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Switch Aero of remote screen. Message contains a boolean.
 *
 */
public class CommandSwitchAero extends CommandBooleanRequest {

}
