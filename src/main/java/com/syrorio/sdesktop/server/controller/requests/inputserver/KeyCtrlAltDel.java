package com.syrorio.sdesktop.server.controller.requests.inputserver;

/**
 * Request to send Ctrl+Alt+Del.
 */
public class KeyCtrlAltDel extends InputServerRTTBundledMessage
{

}
