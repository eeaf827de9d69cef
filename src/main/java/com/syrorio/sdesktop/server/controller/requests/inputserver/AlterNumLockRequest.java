package com.syrorio.sdesktop.server.controller.requests.inputserver;

/**
 * Request to turn numlock on or off.
 */
public class AlterNumLockRequest extends SwitchRequest
{
}
