/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes one reply message at a time as TDS packets (type 4, tabular result): a packet goes out
 * whenever it is full, with status 0, and end() sends the last one with status 1 (end of message).
 * Numbers are little-endian unless named otherwise; the token helpers write the tokens the
 * stand-in answers with.
 */
final class TdsWriter
{
	static final int DONE = 0xFD, DONEPROC = 0xFE, DONEINPROC = 0xFF;
	static final int DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;

	/** The collation of every character value: LCID 0x0409, sort id 52 (SQL_Latin1_General_CP1_CI_AS, cp1252). */
	static final byte[] COLLATION = { 0x09, 0x04, (byte) 0xD0, 0x00, 0x34 };

	private final OutputStream out;
	private final int spid;
	private byte[] packet;
	private int pos = 8;
	private int packetId;

	TdsWriter(OutputStream out, int spid, int packetSize)
	{
		this.out = out;
		this.spid = spid;
		setPacketSize(packetSize);
	}

	/** Packets after the current message have this size (header included). */
	void setPacketSize(int size)
	{
		byte[] bigger = new byte[size];
		if (packet != null)
			System.arraycopy(packet, 0, bigger, 0, Math.min(pos, size));
		packet = bigger;
	}

	void b(int v) throws IOException
	{
		if (pos == packet.length)
			send(0);
		packet[pos++] = (byte) v;
	}

	void s(int v) throws IOException
	{
		b(v);
		b(v >> 8);
	}

	void i(int v) throws IOException
	{
		s(v);
		s(v >>> 16);
	}

	void l(long v) throws IOException
	{
		i((int) v);
		i((int) (v >>> 32));
	}

	void bytes(byte[] v, int off, int len) throws IOException
	{
		for (int k = off; k < off + len; k++)
			b(v[k]);
	}

	void bytes(byte[] v) throws IOException
	{
		bytes(v, 0, v.length);
	}

	/** UCS-2 text without a length. */
	void ucs2(String v) throws IOException
	{
		bytes(v.getBytes(StandardCharsets.UTF_16LE));
	}

	/** B_VARCHAR: a character count in one byte, then UCS-2. */
	void bVarchar(String v) throws IOException
	{
		b(v.length());
		ucs2(v);
	}

	/** US_VARCHAR: a character count in two bytes, then UCS-2. */
	void usVarchar(String v) throws IOException
	{
		s(v.length());
		ucs2(v);
	}

	/** Ends the message: sends what is buffered as the last packet. */
	void end() throws IOException
	{
		send(1);
		packetId = 0;
	}

	private void send(int status) throws IOException
	{
		packet[0] = 4;
		packet[1] = (byte) status;
		packet[2] = (byte) (pos >> 8);
		packet[3] = (byte) pos;
		packet[4] = (byte) (spid >> 8);
		packet[5] = (byte) spid;
		packet[6] = (byte) ++packetId;
		packet[7] = 0;
		out.write(packet, 0, pos);
		out.flush();
		pos = 8;
	}

	// ---- tokens ----

	void done(int token, int status, int curcmd, long count) throws IOException
	{
		b(token);
		s(status);
		s(curcmd);
		l(count);
	}

	/** ERROR (0xAA) or INFO (0xAB): number, state, class, message, server, procedure, line. */
	void message(int token, int number, int state, int severity, String text) throws IOException
	{
		// The server name is always "standin", the procedure always empty and the line number
		// always 1, where SQL Server sends its own name, the procedure and the batch line that
		// raised the message.
		String server = "standin";
		b(token);
		s(4 + 1 + 1 + 2 + text.length() * 2 + 1 + server.length() * 2 + 1 + 4);
		i(number);
		b(state);
		b(severity);
		usVarchar(text);
		bVarchar(server);
		bVarchar("");
		i(1);
	}

	/** ENVCHANGE with a text new and old value (database 1, packet size 4, ...). */
	void envChange(int kind, String newValue, String oldValue) throws IOException
	{
		b(0xE3);
		s(1 + 1 + newValue.length() * 2 + 1 + oldValue.length() * 2);
		b(kind);
		bVarchar(newValue);
		bVarchar(oldValue);
	}

	/** ENVCHANGE with binary new and old values (collation 7, transaction begin 8, commit 9, rollback 10). */
	void envChange(int kind, byte[] newValue, byte[] oldValue) throws IOException
	{
		b(0xE3);
		s(1 + 1 + newValue.length + 1 + oldValue.length);
		b(kind);
		b(newValue.length);
		bytes(newValue);
		b(oldValue.length);
		bytes(oldValue);
	}
}
