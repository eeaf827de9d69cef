package utils.json;

import com.google.gson.Gson;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;

/**
 * An object that converts itself to and from JSON through Gson, field by field.
 */
public interface JSONSerialisable
{
	public default JsonElement toJSONElement()
	{
		return JSONSerialisableGson.GSON.toJsonTree(this);
	}

	/**
	 * Loads the fields present in e into this object; fields absent from e keep their values.
	 */
	public default void fromJSON(JsonElement e)
	{
		final Object self = this;
		Gson gson = JSONSerialisableGson.GSON.newBuilder()
				.registerTypeAdapter(getClass(), (InstanceCreator<Object>) t -> self)
				.create();
		gson.fromJson(e, getClass());
	}
}

final class JSONSerialisableGson
{
	static final Gson GSON = new Gson();
}
