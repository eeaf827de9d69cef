package com.syrorio.sdesktop.server.controller;

import com.syrorio.utils.screenutil.IntArrayScreenUtil;

import java.awt.Dimension;
import java.io.IOException;

import utils.vnc.PixelFormat;
import utils.vnc.VNC;
import utils.vnc.encoders.datatarget.ImageDataInterface;

/**
 * Captures the screen of a VNC server instead of this machine's: the server's updates are drawn
 * into a frame buffer, and each grab asks the server for the changes in the grab area.
 */
public class VNCScreenUtil extends IntArrayScreenUtil
{
	private final VNC vnc;
	private final int width, height;
	private final int[] frame;
	private boolean requestedFull = false;

	public VNCScreenUtil(VNC vnc)
	{
		this.vnc = vnc;
		PixelFormat format = vnc.getCurrentPixelFormat();
		width = format.getScreenWidth() & 0xffff;
		height = format.getScreenHeight() & 0xffff;
		frame = new int[width * height];
		updateArray(width, height, frame);
		try
		{
			// each decoded update wakes the first grab, which waits for it
			vnc.setDataInterface(() -> { synchronized (frame) { frame.notifyAll(); } }, new ImageDataInterface()
			{
				public void setRGB(int x, int y, int rgb)
				{
					if (x >= 0 && y >= 0 && x < width && y < height) frame[y * width + x] = 0xff000000 | rgb;
				}

				public int getWidth() { return width; }

				public int getHeight() { return height; }

				public int[] getPixels() { return frame; }
			});
		}
		catch (IOException x)
		{
			System.out.println("[VNCScreenUtil] Unable to start receiving updates: " + x);
		}
	}

	@Override
	public boolean updateGrabArea(int grab_x, int grab_y, int grab_w, int grab_h)
	{
		try
		{
			synchronized (frame)
			{
				vnc.sendFramebufferUpdateRequest(requestedFull ? 1 : 0, Math.max(0, grab_x), Math.max(0, grab_y), Math.min(width, grab_w), Math.min(height, grab_h));
				// the first grab waits for the server's whole frame, else it reads the frame still black
				if (!requestedFull) frame.wait(5000);
			}
			requestedFull = true;
			return true;
		}
		catch (IOException | InterruptedException x)
		{
			System.out.println("[VNCScreenUtil] Update request failed: " + x);
			return false;
		}
	}

	@Override
	public Dimension getPhysicalScreenSize()
	{
		return new Dimension(width, height);
	}
}
