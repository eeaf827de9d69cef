package utils.serialize.plist.plist;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A plist dict. Getters return the default (or null) for a missing key and throw PListException
 * for a value of another type.
 */
public class PListDict extends PListObject<Map<String, PListObject<?>>> {

	PListDict() {
		super(new LinkedHashMap<String, PListObject<?>>());
	}

	void put(String key, PListObject<?> object) {
		value.put(key, object);
	}

	public boolean has(String key) {
		return value.containsKey(key);
	}

	private Object get(String key, Class<?> type) throws PListException {
		PListObject<?> object = value.get(key);
		if (object == null) {
			return null;
		}
		Object v = object instanceof PListDict || object instanceof PListArray ? object : object.value;
		if (!type.isInstance(v)) {
			throw new PListException("Value of " + key + " is not a " + type.getSimpleName());
		}
		return v;
	}

	public String getString(String key, String def) throws PListException {
		String v = (String) get(key, String.class);
		return v == null ? def : v;
	}

	public long getInt(String key, long def) throws PListException {
		Long v = (Long) get(key, Long.class);
		return v == null ? def : v;
	}

	public Date getDate(String key, Date def) throws PListException {
		Date v = (Date) get(key, Date.class);
		return v == null ? def : v;
	}

	public PListDict getPListDict(String key) throws PListException {
		return (PListDict) get(key, PListDict.class);
	}

	public PListArray getPListArray(String key) throws PListException {
		return (PListArray) get(key, PListArray.class);
	}

	@Override
	public void toString(StringBuffer buffer, int level, int indent) {
		String pad = " ".repeat(level * indent);
		buffer.append(pad).append("<dict>\n");
		for (Map.Entry<String, PListObject<?>> e : value.entrySet()) {
			buffer.append(pad).append(" ".repeat(indent)).append("<key>").append(e.getKey()).append("</key>\n");
			e.getValue().toString(buffer, level + 1, indent);
		}
		buffer.append(pad).append("</dict>\n");
	}
}
