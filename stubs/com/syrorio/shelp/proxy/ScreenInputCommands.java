// Part of the stand-in technician console of StandInSupportServer (the technician's console is not
// in this tree).
package com.syrorio.shelp.proxy;

import static com.syrorio.shelp.proxy.StandInSupportServer.INPUT;
import static com.syrorio.shelp.proxy.StandInSupportServer.SCREEN;

import com.syrorio.CentralDebugging;
import com.syrorio.sdesktop.server.controller.requests.inputserver.KeyCtrlAltDel;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseDownRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseMoveRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseUpRequest;
import com.syrorio.sdesktop.server.controller.requests.inputserver.MouseWheelRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenAsPngsRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenContinuousRequest;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenForceResendAll;
import com.syrorio.sdesktop.server.controller.requests.screenserver.ScreenGrabSpecRequest;
import com.syrorio.utils.keyhandling.KeyRequest;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.awt.Point;
import java.awt.event.InputEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import valriza.message.Message;

import utils.transaction.messages.TypedSerialisableMessage;
import utils.vnc.utils.KeySymMapper;

public class ScreenInputCommands {
	/** One line per command: its words and what it does. */
	public static final String[] HELP = {
		"screen FILE: save the customer's screen as a PNG file",
		"mouse move X Y: move the customer's pointer",
		"mouse click X Y [BUTTON]: click there with button 1 (default), 2 or 3",
		"mouse wheel N: turn the wheel N notches (negative: up)",
		"key TEXT: type the text on the customer's machine",
		"cad: send Ctrl-Alt-Del",
	};

	/** @return What to print, or null when the command is not one of these. */
	public static String run(StandInSupportServer.Session session, String[] words) throws Exception {
		String w1 = words.length > 1 ? words[1] : "";
		if (words[0].equals("screen")) return words.length == 2 ? screen(session, new File(w1)) : "Usage: screen FILE";
		if (words[0].equals("cad")) return input(session, new KeyCtrlAltDel(), 65540);
		if (words[0].equals("key") && words.length > 1) {
			List<TypedSerialisableMessage> keys = new ArrayList<>();
			for (char c : String.join(" ", words).substring(3).trim().toCharArray()) {
				// the local path types characterTyped; the VNC path (131104) presses and releases javaKeycode,
				// which KeySymMapper passes on as the keysym: the character's own code, or its Unicode keysym
				// where the mapper would take the code for another key ('!' is VK_PAGE_UP)
				for (boolean down : new boolean[] { true, false }) {
					KeyRequest key = new KeyRequest(c >= 0x20 && KeySymMapper.getKeySymForCode(c) != c ? 0x1000000 | c : c, 0);
					key.characterTyped = c;
					key.preferMappedMode = true;
					key.keyPressed = down;
					key.andRelease = false;
					keys.add(key);
				}
			}
			return input(session, keys.toArray(new TypedSerialisableMessage[0]));
		}
		if (!words[0].equals("mouse")) return null;
		if (w1.equals("wheel") && words.length == 3) {
			MouseWheelRequest wheel = new MouseWheelRequest();
			wheel.amount = Integer.parseInt(words[2]);
			return input(session, wheel, 131076);
		}
		if (words.length < 4) return "Usage: mouse move X Y | mouse click X Y [BUTTON] | mouse wheel N";
		Point p = new Point(Integer.parseInt(words[2]), Integer.parseInt(words[3]));
		if (w1.equals("move")) {
			MouseMoveRequest move = new MouseMoveRequest();
			move.point = p;
			return input(session, move, 131073);
		}
		if (!w1.equals("click")) return "Usage: mouse move X Y | mouse click X Y [BUTTON] | mouse wheel N";
		MouseDownRequest down = new MouseDownRequest();
		MouseUpRequest up = new MouseUpRequest();
		down.type = 131074;
		up.type = 131075;
		down.point = up.point = p;
		// both mask forms: the VNC path reads BUTTON1_MASK, BUTTON2_MASK or BUTTON3_MASK; the local
		// path drops BUTTON2_MASK (ALT_MASK) and reads the DOWN_MASK
		int button = words.length > 4 ? Integer.parseInt(words[4]) : 1;
		down.button = up.button = InputEvent.getMaskForButton(button) | new int[] { InputEvent.BUTTON1_MASK, InputEvent.BUTTON2_MASK, InputEvent.BUTTON3_MASK }[button - 1];
		down.nativebutton = up.nativebutton = -1;
		return input(session, down, up);
	}

	static String input(StandInSupportServer.Session session, TypedSerialisableMessage request, int type) throws Exception {
		request.type = type;
		return input(session, request);
	}

	/** Sends the requests on the input channel; returns the agent's answers, one per request. */
	static String input(StandInSupportServer.Session session, TypedSerialisableMessage... requests) throws Exception {
		while (answer(session, INPUT, 300) != null) {
			// what the agent sent before these requests (its installation details) is not an answer
		}
		for (TypedSerialisableMessage r : requests) {
			if (session.isJSON()) session.sendJSON(INPUT, r);
			else session.send(INPUT, r.toMessage());
		}
		StringBuilder text = new StringBuilder("InputServer answered:");
		for (int i = 0; i < requests.length; i++) {
			JsonObject a = answer(session, INPUT, 10000);
			if (a == null) return text.append(" no answer").toString();
			int type = a.get("type").getAsInt();
			text.append(' ').append(type == 131071 || type == 196607 ? "done" : type == 126702 ? "remote control not permitted" : "type " + type);
		}
		return text.toString();
	}

	/** The agent's next message on a channel as JSON (a Message's type and items), or null. */
	static JsonObject answer(StandInSupportServer.Session session, int channel, long timeoutMs) throws Exception {
		if (session.isJSON()) {
			JsonElement e = session.nextJSON(channel, timeoutMs);
			return e == null ? null : e.getAsJsonObject();
		}
		Message m = session.next(channel, timeoutMs);
		if (m == null) return null;
		JsonObject o = new JsonObject();
		o.addProperty("type", m.getType());
		if (m.getType() == 196631 || m.getType() == 196633 && m.length() >= 2) {
			o.addProperty("x", m.getAsInt(0));
			o.addProperty("y", m.getAsInt(1));
		}
		if (m.getType() == 196631) o.addProperty("img", new String((byte[]) m.get(2), "US-ASCII"));
		return o;
	}

	/** Asks the screen server for one full capture as PNG chunks and saves them as one PNG file. */
	static String screen(StandInSupportServer.Session session, File file) throws Exception {
		while (answer(session, SCREEN, 300) != null) {
			// updates left over from an earlier capture
		}
		// the grab spec (ScreenGrabSpecRequest's layout): all of the screen, 64-pixel chunks, full colour, 40 ms delay
		Message spec = new Message(196609);
		if (CentralDebugging.SCR_USE_MINIMAL_ENCODING) {
			spec.append(0);
			spec.append(0xffffffff);
			spec.append(1 << 27 | 255 << 14 | 40);
		} else {
			for (int v : new int[] { 0, 0, 65535, 65535, 0, 51, 100, 150, 255, 40 }) spec.append(v);
		}
		ScreenGrabSpecRequest grab = new ScreenGrabSpecRequest();
		grab.loadFromMessage(spec);
		ScreenForceResendAll all = new ScreenForceResendAll();
		all.type = 196627;
		ScreenContinuousRequest send = new ScreenContinuousRequest();
		send.type = 196624;
		send.continuousSend = true;
		if (session.isJSON()) {
			session.sendJSON(SCREEN, all);
			session.sendJSON(SCREEN, grab);
			session.sendJSON(SCREEN, send);
		} else {
			ScreenAsPngsRequest pngs = new ScreenAsPngsRequest();
			pngs.type = 196630;
			session.send(SCREEN, pngs.toMessage());
			session.send(SCREEN, all.toMessage());
			session.send(SCREEN, spec);
			session.send(SCREEN, send.toMessage());
		}
		Map<Point, BufferedImage> chunks = new LinkedHashMap<>();
		String pointer = "";
		int width = 0, height = 0;
		JsonObject a;
		// chunks (196631) until the capture ends: the pointer (196633) or, on JSON, the batch mark (196617)
		while ((a = answer(session, SCREEN, 20000)) != null) {
			int type = a.get("type").getAsInt();
			if (type == 196631) {
				BufferedImage chunk = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(a.get("img").getAsString())));
				int x = a.get("x").getAsInt(), y = a.get("y").getAsInt();
				chunks.put(new Point(x, y), chunk);
				width = Math.max(width, x + chunk.getWidth());
				height = Math.max(height, y + chunk.getHeight());
			} else if (type == 196633 && a.has("x")) {
				pointer = ", pointer at " + a.get("x") + "," + a.get("y");
			}
			if ((type == 196633 || type == 196617) && !chunks.isEmpty()) break;
		}
		send.continuousSend = false;
		if (session.isJSON()) session.sendJSON(SCREEN, send);
		else session.send(SCREEN, send.toMessage());
		if (chunks.isEmpty()) return "ScreenServer sent no screen: no answer";
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (Map.Entry<Point, BufferedImage> c : chunks.entrySet()) image.getGraphics().drawImage(c.getValue(), c.getKey().x, c.getKey().y, null);
		ImageIO.write(image, "png", file);
		return "Saved " + file + ": " + width + "x" + height + " pixels in " + chunks.size() + " chunks" + pointer;
	}
}
