/*
 * Answers custom test control requests using the input server of the first server instance. Type 1
 * replies with the last mouse position received, type 2 with the age in milliseconds of the last
 * input, and any other type throws.
 */
package com.syrorio.shelp.common;

import com.syrorio.sdesktop.server.controller.InputServer;
import com.syrorio.sdesktop.server.controller.SDesktopServerControllerTesting;
import com.syrorio.tests.control.AbstractControllable;

import java.awt.Point;

import valriza.message.Message;

public class SessionTestControl extends AbstractControllable<SDesktopServerControllerTesting> {

	public SessionTestControl(String appName, String description,SDesktopServerControllerTesting coreObject) {
		super(appName,description,coreObject);
	}

	@Override
	public Message handleCustomControl(Message request) throws Exception {
		// Each reply is a new Message of type 0 with values appended in order, so callers must
		// read them back in the same order.
		int type = request.getType();
		
		if (type==1) {
			//last mouse position received
			InputServer inputServer = getCoreObject().getFirstServerInstance().getInputServer();
			Point loc = inputServer.getLastMousePositionReceived();
			Message ret = new Message(0);
			ret.append(loc.x);
			ret.append(loc.x);
			ret.append(loc.y);
			return ret;
		} else if (type==2) {
			//age of last input in ms
			InputServer inputServer = getCoreObject().getFirstServerInstance().getInputServer();
			long ageMs = inputServer.getAgeOfLastInput();
			Message ret = new Message(0);
			ret.append(ageMs);
			return ret;
		} else {
			throw new Exception("Unrecognised command: "+type);
		}
		
	}

	
	
}
