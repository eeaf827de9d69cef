/*
 * Checked exception with no fields, message or constructors of its own.
 */
package com.syrorio.sdesktop.server.controller;

public class ServerDisabledException extends Exception 
{
	
}
