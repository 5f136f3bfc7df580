package dratalix.jdbc.sqlserverbase;

/**
 * valueAt returns 0 for any index out of range, so a stored 0 cannot be told apart from a miss.
 * done can only become true.
 */
public final class IntArrayCursor 
{
	private static String footprint= "$Revision: #1 $";
	private int[] values;
	private boolean done;
	
	public IntArrayCursor(int[] values)
	{
		this.values = values;
		done = false;
	}
	
	public void markDone()
	{
		done = true;
	}
	
	public boolean isDone()
	{
		return done;
	}
	
	public int size()
	{
		int size = 0;
		if(values != null)
			size = values.length;
		
		return size;
	}
	
	/**
	 * True when there is nothing left to use: marked done, or no values at all.
	 */
	public boolean isEmpty()
	{
		return done || size() == 0;
	}

	public int valueAt(int i)
	{
		if(i > -1 && i < size())
			return values[i];	
		else
			return 0;
	}
}
