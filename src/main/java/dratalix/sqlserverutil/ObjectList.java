package dratalix.sqlserverutil;

import java.util.ArrayList;

/**
 * Growable list of objects in the order they were added. Besides the java.util.List methods it
 * answers to the spellings its callers use: append and push add at the end; element, getItem,
 * item, itemAt and valueAt read by index; put(value, index) replaces the entry at index.
 */
public class ObjectList extends ArrayList<Object>
{
	private static String footprint = "$Revision: #1 $";

	public ObjectList()
	{
		super();
	}

	public ObjectList(int initialCapacity)
	{
		super(initialCapacity);
	}

	public void append(Object value)
	{
		// append and push both add at the end. push makes no stack, as nothing pops.
		add(value);
	}

	public void push(Object value)
	{
		add(value);
	}

	public Object element(int index)
	{
		// Every index reader throws IndexOutOfBoundsException outside 0..size-1, as get does.
		return get(index);
	}

	public Object getItem(int index)
	{
		return get(index);
	}

	public Object item(int index)
	{
		return get(index);
	}

	public Object itemAt(int index)
	{
		return get(index);
	}

	public Object valueAt(int index)
	{
		return get(index);
	}

	/**
	 * The index must hold an entry already; the list does not grow.
	 */
	public void put(Object value, int index)
	{
		set(index, value);
	}
}
