/*
 * Fixed-size byte array with one cursor that is shared by reads and writes, used to build and
 * parse NTLM messages. Multi-byte values are little-endian. A write past the array throws 1050 and
 * a read past it throws 1052. setPosition lets a parser jump to a payload offset and then return.
 */
package dratalix.sqlserverutil;

public class MessageBuffer {

	int position = 0;
	byte[] buffer = null;
	/**
	 * Only the array constructor sets this field; every bounds check uses buffer.length instead.
	 */
	int length = 0;
	String label = null;

	public MessageBuffer(int len) {
		buffer = new byte[len];
	}

	/**
	 * Wraps the caller's array as it is and starts reading at position 0.
	 */
	public MessageBuffer(byte[] src) {
		buffer = src;
		length = src.length;
	}

	final void writeByte(byte b) throws UtilException {
		if (position >= buffer.length)
			throw new UtilException(1050);
		buffer[position++] = b;
	}

	final void writeBytes(byte[] bytes) throws UtilException {
		// The whole write is checked first, so a writeBytes that fails writes nothing.
		if ((position + bytes.length) > buffer.length)
			throw new UtilException(1050);

		for (int i = 0; i < bytes.length; i++)
			buffer[position++] = bytes[i];
	}

	// little-endian
	final void writeShort(short s) throws UtilException {
		writeByte((byte) (s & 0x00ff));
		// 0x1234 is written as 0x34 followed by 0x12.
		writeByte((byte) ((s & 0xff00) >> 8));
	}

	// little-endian
	final void writeInt(int i) throws UtilException {
		writeByte((byte) (i & 0x000000ff));
		writeByte((byte) ((i & 0x0000ff00) >> 8));
		writeByte((byte) ((i & 0x00ff0000) >> 16));
		writeByte((byte) ((i & 0xff000000) >> 24));
	}

	final byte readByte() throws UtilException {
		if (position >= buffer.length)
			throw new UtilException(1052);
		return buffer[position++];
	}

	final byte[] readBytes(int count) throws UtilException {
		byte[] b = new byte[count];

		for (int i = 0; i < count; i++)
			b[i] = readByte();

		return b;
	}

	//NOTE: In Java, bytes are 2C, making signedness important!
	final short readShort() throws UtilException {
		short s = -1;
		// Operands are evaluated left to right, so the low byte is read first; bytes 0xFE,0xFF
		// give 0x00FE + 0xFF00 = 0xFFFE, which is -2 as a short.
		s = (short) ((short) (readByte() & 0xff) + (short) ((readByte() << 8) & 0xff00));
		return s;
	}

	//NOTE: In Java, bytes are 2C, making signedness important!
	final int readInt() throws UtilException {
		int i = -1;
		// Each mask strips the sign extension of its byte; bytes 02 00 00 00 give 2.
		i = (readByte() & 0xff) + ((readByte() << 8) & 0xff00) + ((readByte() << 16) & 0xff0000) + ((readByte() << 24) & 0xff000000);
		return i;
	}

	final byte[] readByteArray(int count) throws UtilException {
		byte[] b = new byte[count];

		for (int i = 0; i < count; i++)
			b[i] = readByte();

		return b;
	}

	final void setPosition(int offset) throws UtilException {
		// An offset equal to the capacity is rejected, so the cursor can never be placed at the
		// end.
		if (offset >= buffer.length || offset < 0)
			throw new UtilException(1056, String.valueOf(offset));

		position = offset;
	}

	final int getPosition() {
		return position;
	}

	final byte[] getBuffer() {
		return buffer;
	}

	final int getCapacity() {
		return buffer.length;
	}
}
