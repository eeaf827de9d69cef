package utils.serialize.plist.plist;

import java.time.Instant;
import java.util.Base64;
import java.util.Date;

/**
 * One value of a property list: a String, Long, Double, Boolean, Date or byte[]. PListDict and
 * PListArray hold the containers.
 */
public class PListObject<T> {
	protected final T value;

	PListObject(T value) {
		this.value = value;
	}

	public T getValue(T def) {
		return value == null ? def : value;
	}

	/**
	 * Throws when the value is not a string, so a caller can tell a wrong type from a missing key.
	 */
	public String getString(String def) throws PListException {
		if (value == null) {
			return def;
		}
		if (value instanceof String) {
			return (String) value;
		}
		throw new PListException("Value is a " + value.getClass().getSimpleName() + ", not a string");
	}

	/**
	 * Appends the value as plist XML, indented by level * indent spaces.
	 */
	public void toString(StringBuffer buffer, int level, int indent) {
		buffer.append(" ".repeat(level * indent));
		if (value instanceof Boolean) {
			buffer.append("<").append(value).append("/>\n");
			return;
		}
		String tag = value instanceof Long ? "integer" : value instanceof Double ? "real"
				: value instanceof Date ? "date" : value instanceof byte[] ? "data" : "string";
		String text = value instanceof Date ? Instant.ofEpochMilli(((Date) value).getTime()).toString()
				: value instanceof byte[] ? Base64.getEncoder().encodeToString((byte[]) value)
				: String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		buffer.append("<").append(tag).append(">").append(text).append("</").append(tag).append(">\n");
	}
}
