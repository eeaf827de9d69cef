package bcutil;

import java.util.Collections;
import java.util.Iterator;

/** Accepts only the server key with this one hash. */
public class SingleStringKeyHashProvider implements BCUtil.PublicKeyHashProvider
{
	private final String hash;

	public SingleStringKeyHashProvider(String hash)
	{
		this.hash = hash;
	}

	@Override
	public Iterator<String> iterator()
	{
		return Collections.singletonList(hash).iterator();
	}
}
