package com.syrorio.sdesktop.server.controller.requests.asyncserver;

/**
 * Uses only the inherited on flag, with no extra fields.
 */
public class CommandBlockControl extends CommandBooleanRequest {
	
}
