package com.syrorio.sdesktop.server.controller.requests.inputserver;

/**
 * Inform server that wiggle is or is not allowed (on the server
 * this wiggle may start a screensaver client side).
 */
public class WiggleAllowedRequest extends SwitchRequest
{
}
