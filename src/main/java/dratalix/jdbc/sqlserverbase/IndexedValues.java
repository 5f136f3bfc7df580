/*
 * Holds three parallel arrays (ids, values, flags) that are read by position or looked up by id;
 * size comes from the ids array. If asked at construction, every String value wrapped in double
 * quotes loses one pair of quotes. clear nulls every value and marks the set closed, after which
 * allNull and isEmpty report true without scanning.
 */
package dratalix.jdbc.sqlserverbase;

public final class IndexedValues 
{
	private static String footprint= "$Revision: #3 $";
	private int[] ids;
	private Object[] values;
	private boolean[] flags;
	
	private boolean closed;
	
	public IndexedValues(int[] ids, Object[] values, boolean[] flags, boolean unquote)
	{
		this.ids = ids;
		this.values = values;
		this.flags = flags;
		
		if(unquote)
			unquoteAll();
	}
	
	private final void unquoteAll()
	{
		unquote('"', '"');
	}
	
	/**
	 * Strips one enclosing pair only: with le and re both '"', a value of "abc" in quotes becomes
	 * abc. Values of length 0 or 1 are skipped, so a lone quote is kept. Non-String entries are
	 * left alone.
	 */
	public void unquote(char le, char re)
	{
		int i, len = values.length;
		Object value;
		String s;
		char c;
		int lenOff;
		
		for(i=0; i<len; i++)
		{
			value = values[i];
			if(value instanceof String)
			{
				if(value == null || ((String)value).length() <= 1)
					continue;
				
				s = (String) value;
				
				lenOff = s.length() -1;
				c = s.charAt(0);
				
				if(c == le  && s.charAt(lenOff) == re)
				{
					values[i] = s.substring(1, lenOff);
				}
			}
		}
	}
	
	public int size()
	{
		int size = 0;
		if(ids != null)
			size = ids.length;
		
		return size;
	}
	
	public boolean allNull()
	{
		if(closed)
			return true; //all references to values are cleared
		
		int i, size = size();
		for(i=0; i < size; i++)
		{
			if(values[i] != null)
				return false;
		}
		
		return true;
	}
	
	/**
	 * Linear scan where the first matching id wins if ids repeat; null is returned both for an
	 * unknown id and for an id whose value is null.
	 */
	public Object valueById(int id)
	{
		int i, size = size();
		for(i=0;i<size;i++)
		{
			if(ids[i] == id)
				return values[i];
		}
		
		
		return null;
	}
	
	/**
	 * True when no entry has a value left, as allNull tells.
	 */
	public boolean isEmpty()
	{
		return allNull();
	}

	public Object valueAt(int i)
	{
		return values[i];
	}
	
	public boolean flagAt(int i)
	{
		return flags[i];
	}
	
	public int idAt(int i)
	{
		return ids[i];
	}
	
	/**
	 * Only the values are cleared; ids and flags keep their contents, so size and idAt still work
	 * afterwards.
	 */
	public void clear()
	{
		int i, size = size();
		for(i=0; i<size; i++)
		{
			values[i] = null;
		}
		
		closed = true;
	}
}
