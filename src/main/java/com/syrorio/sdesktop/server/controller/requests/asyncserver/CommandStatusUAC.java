/*
 * Reuses the boolean request shape unchanged under its own class name.
 */
package com.syrorio.sdesktop.server.controller.requests.asyncserver;

public class CommandStatusUAC extends CommandBooleanRequest
{

}
