package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Switch the background of remote screen. Message contains a boolean.
 *
 */
public class CommandSwitchBackground extends CommandBooleanRequest {

}
