package com.syrorio.sdesktop.server.controller.requests.screenserver;

import utils.transaction.messages.TypedSerialisableMessage;

/**
 * Forces server to resend all the data for the screen. 
 * Useful if say small pieces are all that is tracked
 * and when screen size changes a resend is wanted.
 */
public class ScreenForceResendAll extends TypedSerialisableMessage
{
    
}
