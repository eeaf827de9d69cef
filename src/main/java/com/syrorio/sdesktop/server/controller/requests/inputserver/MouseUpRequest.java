/*
 * Mouse release that uses MouseClickRequest's wire layout unchanged.
 */
package com.syrorio.sdesktop.server.controller.requests.inputserver;

public class MouseUpRequest extends MouseClickRequest
{

}
