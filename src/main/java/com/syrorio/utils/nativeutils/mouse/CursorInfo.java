package com.syrorio.utils.nativeutils.mouse;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;

/** A change of the cursor image: its hotspot, size and ARGB pixels. */
public class CursorInfo extends TypedSerialisableMessage {
	public int hotspotX, hotspotY, width, height;
	public int[] pixels = new int[0];

	public CursorInfo() {}

	@Override
	public Message toMessage() {
		Message m = super.toMessage();
		m.append(hotspotX);
		m.append(hotspotY);
		m.append(width);
		m.append(height);
		for (int p : pixels) m.append(p);
		return m;
	}

	@Override
	public void loadFromMessage(Message m) {
		super.loadFromMessage(m);
		hotspotX = m.getNextInt();
		hotspotY = m.getNextInt();
		width = m.getNextInt();
		height = m.getNextInt();
		if (width < 0 || height < 0 || (long) width * height > 1 << 20) throw new IllegalArgumentException("Bad cursor size " + width + "x" + height);
		pixels = new int[width * height];
		for (int i = 0; i < pixels.length; i++) pixels[i] = m.getNextInt();
	}
}
