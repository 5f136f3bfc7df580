package dratalix.jdbc.sqlserver;

public class CekCacheEntry 
{
	private byte[] data;
	
	public CekCacheEntry(byte[] pdata)
	{
		// Keeps the caller's array itself, so clear() zeroes that array too.
		data = pdata;
		return;
	
	}
	
	public byte[] getCek()
	{
		return data;
	}
	

	/**
	 * Clear the contents of the cache entry.
	 */
	final void clear() 
	{
		// A null array leaves nothing to clear.
		int len = data != null ?data.length: 0;
		for (int i=0; i<len; i++)
			data [i] = 0;
	}
}
