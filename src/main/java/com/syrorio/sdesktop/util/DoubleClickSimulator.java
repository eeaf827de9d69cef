package com.syrorio.sdesktop.util;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;

/**
 * Presses and releases mouse buttons through java.awt.Robot. A technician's double click can reach
 * this machine with its two clicks further apart than the local double-click time; the second
 * press is then preceded by a quick click so the desktop still sees a double click.
 */
public class DoubleClickSimulator
{
	private Robot robot;
	private long lastUp = 0;

	private Robot robot() throws AWTException
	{
		if (robot == null) robot = new Robot();
		return robot;
	}

	/**
	 * The Robot button mask for the buttons named in a mouse event modifier mask (either form).
	 */
	static int toRobotMask(int buttons)
	{
		int mask = 0;
		if ((buttons & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON1_MASK)) != 0) mask |= InputEvent.BUTTON1_DOWN_MASK;
		if ((buttons & (InputEvent.BUTTON2_DOWN_MASK | InputEvent.BUTTON2_MASK)) != 0) mask |= InputEvent.BUTTON2_DOWN_MASK;
		if ((buttons & (InputEvent.BUTTON3_DOWN_MASK | InputEvent.BUTTON3_MASK)) != 0) mask |= InputEvent.BUTTON3_DOWN_MASK;
		return mask;
	}

	public synchronized void mouseDown(long doubleClickTime, int buttons, int nativebuttons, boolean isDoubleClick)
	{
		int mask = toRobotMask(buttons);
		if (mask == 0) return;
		try
		{
			Robot r = robot();
			if (isDoubleClick && System.currentTimeMillis() - lastUp > doubleClickTime)
			{
				r.mousePress(mask);
				r.mouseRelease(mask);
			}
			r.mousePress(mask);
		}
		catch (Exception x)
		{
			System.out.println("[DoubleClickSimulator] Unable to press " + buttons + ": " + x);
		}
	}

	public synchronized void mouseUp(int buttons, int nativebuttons)
	{
		int mask = toRobotMask(buttons);
		if (mask == 0) return;
		try
		{
			robot().mouseRelease(mask);
			lastUp = System.currentTimeMillis();
		}
		catch (Exception x)
		{
			System.out.println("[DoubleClickSimulator] Unable to release " + buttons + ": " + x);
		}
	}
}
