package utils.message.typedmap;

import java.util.LinkedHashMap;
import java.util.Map;

import valriza.message.Message;

/**
 * Named settings whose values keep their own type.
 */
public class TypedMap
{
	final LinkedHashMap<String,Object> map = new LinkedHashMap<>();

	public TypedMap() {}

	public TypedMap(TypedMap copy)
	{
		synchronized (copy.map) {
			map.putAll(copy.map);
		}
	}

	public int getInt(String key, int def)
	{
		synchronized (map) {
			Object o = map.get(key);
			return (o instanceof Integer) ? (Integer) o : def;
		}
	}

	public void setInt(String key, int value)
	{
		synchronized (map) {
			map.put(key, value);
		}
	}

	/**
	 * One flat message of key, value pairs in insertion order.
	 */
	public Message toCompressedMessage()
	{
		Message m = new Message();
		synchronized (map) {
			for (Map.Entry<String,Object> e : map.entrySet()) {
				m.append(e.getKey());
				m.append((Integer) e.getValue());
			}
		}
		return m;
	}
}
