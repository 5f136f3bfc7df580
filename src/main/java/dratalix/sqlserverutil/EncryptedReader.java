package dratalix.sqlserverutil;

/**
 * Bounded first-in first-out byte store: a packet stream drains the rest of a response into it
 * and reads it back before the socket. A write takes only as many bytes as there is room for.
 * With wipe set, reset and close also overwrite the held bytes, so no response data stays in
 * memory.
 */
public class EncryptedReader
{
	private static String footprint = "$Revision: #1 $";

	private final byte[] data;

	private final boolean wipe;

	private int head;

	private int count;

	public EncryptedReader(int capacity, boolean wipe)
	{
		this.data = new byte[capacity];
		this.wipe = wipe;
	}

	/**
	 * Returns the number of bytes taken, fewer than len when the store fills up.
	 */
	public int write(byte[] b, int off, int len)
	{
		int n = Math.min(len, data.length - count);
		if (n <= 0)
			return 0;
		// Writes wrap. With capacity 8, head 6 and count 1, tail is 7, so writing 3 bytes puts 1
		// at index 7 and 2 at indexes 0 and 1.
		int tail = (head + count) % data.length;
		int first = Math.min(n, data.length - tail);
		System.arraycopy(b, off, data, tail, first);
		System.arraycopy(b, off + first, data, 0, n - first);
		count += n;
		return n;
	}

	/**
	 * Returns -1 when the store is empty.
	 */
	public int read(byte[] b, int off, int len)
	{
		if (len == 0)
			return 0;
		if (count == 0)
			return -1;
		int n = Math.min(len, count);
		int first = Math.min(n, data.length - head);
		System.arraycopy(data, head, b, off, first);
		System.arraycopy(data, 0, b, off + first, n - first);
		drop(n);
		return n;
	}

	public int available()
	{
		return count;
	}

	public long skip(long n)
	{
		// A negative n skips nothing, and clipping to count keeps the int cast in range.
		int k = (int) Math.max(0, Math.min(n, count));
		drop(k);
		return k;
	}

	private void drop(int n)
	{
		if (n == 0)
			return;
		head = (head + n) % data.length;
		count -= n;
		// An empty store restarts at 0, so the next write needs only one copy.
		if (count == 0)
			head = 0;
	}

	public void reset()
	{
		head = 0;
		count = 0;
		if (wipe)
			java.util.Arrays.fill(data, (byte) 0);
	}

	public void close()
	{
		reset();
	}
}
