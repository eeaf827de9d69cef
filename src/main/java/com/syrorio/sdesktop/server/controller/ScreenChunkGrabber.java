/*
 * Starts and stops screen capture on the shared platform grab object on behalf of a screen server.
 * Unblocking sends starts capture and then forces one full-screen grab through spinUp, whose
 * chunks go to an EmptyChunkProcessor. Blocking stops capture only if the grabber reports capture
 * ready.
 */
package com.syrorio.sdesktop.server.controller;

import com.syrorio.sdesktop.server.controller.grab.PlatformSpecificGrab;
import com.syrorio.sdesktop.server.controller.screenserver.AbstractScreenServer;
import com.syrorio.sdesktop.util.HumanInputTracker;
import com.syrorio.utils.nativeutils.mouse.NativeMouseObservation;

import java.awt.Dimension;
import java.awt.Point;

/**
 * Controls starting and stopping of screen capture
 */
public class ScreenChunkGrabber
{

	public final PlatformSpecificGrab psgrabSingleton;

	final HumanInputTracker inputTracker;
	
	public ScreenChunkGrabber(HumanInputTracker inputTracker)
	{
		
		this.inputTracker = inputTracker;
		psgrabSingleton = PlatformSpecificGrab.getInstance();
		
	}
	
	/**
	 * Reads the current pointer position from the native mouse observer; it is static, so no
	 * grabber is needed.
	 */
	public static Point getPointer()
	{
		
		return NativeMouseObservation.getInstance().getPointer();
		
	}


	/**
	 * Does a full-screen grab with an empty chunk processor
	 */
	public void spinUp(Point last_pos)
	{

		try 
		{
			
			final Dimension size = psgrabSingleton.getPhysicalScreenSize();
			
			// The spec spans the whole physical screen from the origin, with zero suggested delay
			// and the caller's last mouse position; failures are printed, not thrown.
			ServerGrabSpec spec = new ServerGrabSpec(0, 0, size.width, size.height, 
					3, 51, 101, 
					256, 0, last_pos);
					
			psgrabSingleton.processChanges(spec, new EmptyChunkProcessor());
		
		}
		catch(Throwable tt)
		{
			tt.printStackTrace();
		}
		
	}

	

	public void updateCaptureStatus(final AbstractScreenServer screenServer, boolean blockSends, Point last_pos)
	{

		System.out.println("[ScreenChunkGrabber] Updating capture blocking to "+blockSends+" (capture ready is "+psgrabSingleton.isCaptureReady() +")");
		
		if(blockSends)
		{
			
			if(psgrabSingleton.isCaptureReady())
			{
				System.out.println("[ScreenChunkGrabber] Stopping capture");
				psgrabSingleton.stopResponsibleCapture(screenServer);
			}
			
		}
		else
		{
			
			System.out.println("[ScreenChunkGrabber] Starting capture");
			// Capture is started before the initial grab, and on every unblock, with no check of
			// whether it is already running.
			psgrabSingleton.startResponsibleCapture(screenServer);
			
			System.out.println("[ScreenChunkGrabber] Spinning up grabber now");
			spinUp(last_pos);
			System.out.println("[ScreenChunkGrabber] Spun up");
			
		}
	
	}

		
}
