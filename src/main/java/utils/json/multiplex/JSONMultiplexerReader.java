package utils.json.multiplex;

import java.io.IOException;
import java.util.HashMap;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import utils.json.JSONReader;

/**
 * Splits the planes JSONMultiplexerWriter puts on one stream. A reader thread hands each value to
 * its plane; values for a plane nobody has asked for yet wait there until getReader is called.
 */
public class JSONMultiplexerReader
{
	final JSONReader in;
	final HashMap<Short,JSONMultiplexerPlaneReader> planes = new HashMap<>();
	IOException failure;
	boolean closed = false;

	public JSONMultiplexerReader(JSONReader in, String readername)
	{
		this.in = in;
		Thread t = new Thread(this::readLoop, readername);
		t.setDaemon(true);
		t.start();
	}

	public JSONMultiplexerPlaneReader getReader(short plane, String name)
	{
		synchronized (planes) {
			JSONMultiplexerPlaneReader r = plane(plane, name);
			r.setName(name + "-" + plane);
			return r;
		}
	}

	private JSONMultiplexerPlaneReader plane(short plane, String name)
	{
		synchronized (planes) {
			JSONMultiplexerPlaneReader r = planes.get(plane);
			if (r == null) {
				r = new JSONMultiplexerPlaneReader(name + "-" + plane);
				if (closed) r.setClosed(failure);
				planes.put(plane, r);
			}
			return r;
		}
	}

	private void readLoop()
	{
		IOException end = null;
		try {
			while (true) {
				JsonElement e = in.read();
				JsonObject wrap = e.getAsJsonObject();
				short plane = wrap.get("plane").getAsShort();
				plane(plane, "Plane").add(wrap.get("data"), in.getLastReadLength());
			}
		} catch (IOException x) {
			end = x;
		} catch (RuntimeException x) {
			System.out.println("[JSONMultiplexerReader] Bad plane message: " + x);
			end = new IOException("Bad plane message", x);
		}
		synchronized (planes) {
			closed = true;
			failure = end;
			for (JSONMultiplexerPlaneReader r : planes.values()) r.setClosed(end);
		}
	}
}
