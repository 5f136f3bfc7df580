package dratalix.sqlserverutil;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

/**
 * A connection's codecs by charset name. A name not held yet is made by ConversionContext.create
 * with the connection's properties; past the capacity the least recently used codec is dropped.
 */
public class CharsetCache
{
	private static String footprint = "$Revision: #1 $";

	private final Properties properties;

	private final LinkedHashMap<String, ConversionContext> codecs;

	public CharsetCache(final int capacity, Properties properties)
	{
		this.properties = properties;
		// Access order, so a get counts as use when choosing what to drop.
		this.codecs = new LinkedHashMap<String, ConversionContext>(16, 0.75f, true)
		{
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, ConversionContext> eldest)
			{
				// Checked after each put; with capacity 2, a third name drops the one used longest
				// ago. Capacity 0 keeps nothing, though lookup still returns the new codec.
				return size() > capacity;
			}
		};
	}

	public synchronized ConversionContext lookup(String name) throws UtilException
	{
		ConversionContext codec = codecs.get(name);
		if (codec == null)
		{
			// A failed create throws before put, so nothing is cached and the next lookup tries
			// again.
			codec = ConversionContext.create(name, properties);
			codecs.put(name, codec);
		}
		return codec;
	}

	public synchronized void clear()
	{
		codecs.clear();
	}
}
