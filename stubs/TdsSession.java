/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar.
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One client connection. A reader thread joins the client's packets into messages and queues
 * them; an ATTENTION also cancels the running H2 statement at once. The session thread answers the
 * messages in order: PRELOGIN (with the TLS of TlsChannel), LOGIN7 (TDS 7.4, or 7.2) with the
 * server's SQL login or an integrated (SspiAuth) or federated (FedAuthEndpoint) one, SQL batches
 * (type 1) and RPCs (type 3: sp_executesql, sp_prepexec, sp_execute, sp_unprepare, the sp_cursor
 * procedures of ServerCursors, sp_describe_parameter_encryption of ColumnEncryption, other names by
 * NamedProcedures). A request that an ATTENTION reaches ends with DONE and the attention bit; an
 * ATTENTION that comes after its request has ended gets that DONE as a message of its own.
 */
final class TdsSession
{
	/** Thrown at a checkpoint when an ATTENTION is waiting: the request ends there. */
	static final class Attention extends RuntimeException
	{
		Attention()
		{
			super(null, null, false, false);
		}
	}

	static final class Param
	{
		String name;
		boolean output;
		TdsType type;
		Object value;
		int ordinal;
	}

	private static final String[] PROCEDURES = { "sp_cursor", "sp_cursoropen", "sp_cursorprepare", "sp_cursorexecute",
		"sp_cursorprepexec", "sp_cursorunprepare", "sp_cursorfetch", "sp_cursoroption", "sp_cursorclose",
		"sp_executesql", "sp_prepare", "sp_execute", "sp_prepexec", "sp_prepexecrpc", "sp_unprepare" };

	private final StandInServer server;
	private final Socket socket;
	private final int spid;
	private final BlockingQueue<Object[]> queue = new LinkedBlockingQueue<>();
	private final AtomicInteger attentions = new AtomicInteger();
	private final TdsWriter out;
	private final TlsChannel tls;
	private volatile SqlSession sql;
	private final Map<Integer, String[]> prepared = new HashMap<>();
	private int nextHandle = 1;
	private ServerCursors cursors;
	/** The return status of the running RPC. */
	private int status;

	TdsSession(StandInServer server, Socket socket) throws IOException
	{
		this.server = server;
		this.socket = socket;
		this.spid = server.newSpid();
		tls = new TlsChannel(socket.getInputStream(), socket.getOutputStream());
		out = new TdsWriter(tls.out, spid, 4096);
	}

	void run()
	{
		Thread reader = new Thread(this::readLoop, "stand-in reader " + socket.getPort());
		reader.setDaemon(true);
		reader.start();
		try
		{
			for (Object[] message = queue.take(); message.length == 2; message = queue.take())
			{
				if (!answer((Integer) message[0], (byte[]) message[1]))
					break;
			}
		}
		catch (IOException | InterruptedException e)
		{
			// the client went away
		}
		finally
		{
			close();
		}
	}

	void close()
	{
		try
		{
			socket.close();
		}
		catch (IOException e)
		{
			// closing anyway
		}
		if (sql != null)
			sql.close();
	}

	private void readLoop()
	{
		try
		{
			DataInputStream in = new DataInputStream(tls.in);
			while (true)
			{
				int type = -1;
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int status = 0;
				while ((status & 1) == 0)
				{
					byte[] header = new byte[8];
					in.readFully(header);
					type = header[0] & 0xFF;
					status = header[1] & 0xFF;
					byte[] data = new byte[(((header[2] & 0xFF) << 8) | (header[3] & 0xFF)) - 8];
					in.readFully(data);
					body.write(data, 0, data.length);
				}
				if (tls.consumed(type, body.toByteArray()))
					continue;
				if (type == 6)
				{
					attentions.incrementAndGet();
					SqlSession s = sql;
					if (s != null)
						s.cancel();
				}
				// status 0x02, "ignore this event": the client cut the message short (type -1 below)
				queue.add(new Object[] { (status & 2) != 0 ? -1 : type, body.toByteArray() });
			}
		}
		catch (IOException e)
		{
			queue.add(new Object[0]);
		}
	}

	/** Ends the running request when an ATTENTION is waiting. */
	void checkAttention()
	{
		if (attentions.get() > 0)
		{
			attentions.decrementAndGet();
			throw new Attention();
		}
	}

	/** Answers one message; false ends the session. */
	private boolean answer(int type, byte[] body) throws IOException
	{
		if (type == -1)
		{
			// MS-TDS 2.2.1.7: an ignored message is discarded and answered by a DONE with DONE_ERROR
			out.done(TdsWriter.DONE, TdsWriter.DONE_ERROR, 0, 0);
			out.end();
			return true;
		}
		if (type == 6)
		{
			if (attentions.get() > 0)
			{
				attentions.decrementAndGet();
				out.done(TdsWriter.DONE, TdsWriter.DONE_ATTN, 0, 0);
				out.end();
			}
			return true;
		}
		if (type == 0x12 && sql == null)
		{
			prelogin(body);
			return true;
		}
		if (type == 0x10 && sql == null)
			return login(new TdsReader(body));
		if (sql == null)
		{
			loginError(18456, 14, "Login failed: the stand-in expects PRELOGIN and LOGIN7 first.");
			return false;
		}
		try
		{
			if (type == 1)
				batch(new TdsReader(body));
			else if (type == 3)
				rpc(new TdsReader(body));
			else
			{
				out.message(0xAA, 50000, 1, 16, String.format("The stand-in does not support TDS messages of type 0x%02X.", type));
				out.done(TdsWriter.DONE, TdsWriter.DONE_ERROR, 0, 0);
			}
		}
		catch (Attention a)
		{
			out.done(TdsWriter.DONE, TdsWriter.DONE_ATTN, 0, 0);
		}
		catch (RuntimeException e)
		{
			// a message cut short or malformed: what was written of the reply is followed by the error
			out.message(0xAA, 50000, 1, 16, "The stand-in could not read the request: " + e);
			out.done(TdsWriter.DONE, TdsWriter.DONE_ERROR, 0, 0);
		}
		out.end();
		return true;
	}

	/**
	 * The PRELOGIN reply: VERSION 15.0.2000, ENCRYPTION (see TlsChannel), INSTOPT, THREADID, MARS,
	 * and FEDAUTHREQUIRED 1 when asked for and the server has a token endpoint.
	 */
	private void prelogin(byte[] body) throws IOException
	{
		boolean fedAuth = server.fedAuth != null && FedAuthEndpoint.asked(body);
		int[][] options = { { 0, 6 }, { 1, 1 }, { 2, 1 }, { 3, 0 }, { 4, 1 }, { 6, fedAuth ? 1 : 0 } };
		int offset = options.length * 5 + 1;
		for (int[] option : options)
		{
			out.b(option[0]);
			out.b(offset >> 8);
			out.b(offset);
			out.b(option[1] >> 8);
			out.b(option[1]);
			offset += option[1];
		}
		out.b(0xFF);
		// A fixed VERSION 15.0.2000; SQL Server reports its own build here.
		out.bytes(new byte[] { 15, 0, 0x07, (byte) 0xD0, 0, 0 });
		out.b(tls.negotiate(body, server.encryptionRequired));
		out.b(0);
		out.b(0);
		if (fedAuth)
			out.b(1);
		out.end();
	}

	/**
	 * Reads LOGIN7 and answers with ENVCHANGE database and collation, LOGINACK, ENVCHANGE packet
	 * size and DONE, or with the login-failed ERROR and a DONE with the error bit.
	 */
	private boolean login(TdsReader r) throws IOException
	{
		r.i32();
		int version = r.i32();
		int packetSize = r.i32();
		r.pos = 36;
		String host = text(r, false);
		String user = text(r, false);
		String password = text(r, true);
		for (int k = 0; k < 5; k++) // AppName, ServerName, Extension, CltIntName, Language
			r.i32();
		String database = text(r, false);
		boolean columnEncryption = ColumnEncryption.requested(r.data);
		// Only TDS 7.4 and 7.2 are accepted; SQL Server also accepts other versions, such as 7.3.
		if (version != 0x74000004 && version != 0x72090002)
		{
			loginError(18456, 14, String.format("Login failed: the stand-in does not support TDS version 0x%08X.", version));
			return false;
		}
		boolean fedAuth = server.fedAuth != null && FedAuthEndpoint.requested(r.data);
		if ((r.data[25] & 0x80) != 0 || fedAuth)
		{
			try
			{
				user = fedAuth ? server.fedAuth.login(this) : server.sspi.login(this, r.data);
			}
			catch (SQLException e)
			{
				loginError(18456, 14, e.getMessage());
				return false;
			}
		}
		else if (!user.equalsIgnoreCase(server.user) || !password.equals(server.password))
		{
			loginError(18456, 14, "Login failed for user '" + user + "'.");
			return false;
		}
		if (database.length() > 0 && !database.equalsIgnoreCase(server.database))
		{
			loginError(4060, 11, "Cannot open database \"" + database + "\" requested by the login. The login failed.");
			return false;
		}
		try
		{
			sql = new SqlSession(server, this, spid);
			sql.columnEncryption = columnEncryption;
		}
		catch (SQLException e)
		{
			loginError(4060, 11, "Cannot open database \"" + server.database + "\": " + e.getMessage());
			return false;
		}
		int size = (packetSize == 0) ? 4096 : Math.max(512, Math.min(packetSize, 32767));
		String program = "SQL Server stand-in (" + host + ")";
		out.envChange(1, server.database, "master");
		out.envChange(7, TdsWriter.COLLATION, new byte[0]);
		out.b(0xAD);
		out.s(1 + 4 + 1 + program.length() * 2 + 4);
		out.b(1);
		out.b(version >>> 24);
		out.b(version >>> 16);
		out.b(version >>> 8);
		out.b(version);
		out.bVarchar(program);
		out.bytes(new byte[] { 15, 0, 0x07, (byte) 0xD0 });
		if (fedAuth)
			out.bytes(new byte[] { (byte) 0xAE, 2, 0, 0, 0, 0, (byte) 0xFF }); // FEATUREEXTACK: FEDAUTH, no data
		if (columnEncryption)
			ColumnEncryption.acknowledge(out);
		if (server.routePort != 0)
			return Routing.route(out, server.routePort);
		out.envChange(4, Integer.toString(size), "4096");
		out.done(TdsWriter.DONE, 0, 0, 0);
		out.end();
		out.setPacketSize(size);
		return true;
	}

	/**
	 * Sends the tokens as a reply of their own; returns the client's next message, which must be
	 * of the given type (none is read for type -1).
	 */
	byte[] exchange(byte[] tokens, int type) throws IOException
	{
		out.bytes(tokens);
		out.end();
		if (type == -1)
			return null;
		try
		{
			Object[] message = queue.take();
			if (message.length != 2 || (Integer) message[0] != type)
				throw new IOException("the client did not send a message of type " + type);
			return (byte[]) message[1];
		}
		catch (InterruptedException e)
		{
			throw new IOException(e);
		}
	}

	/** A LOGIN7 string: offset and character count, the text at that offset (the password unscrambled). */
	private static String text(TdsReader r, boolean password)
	{
		int offset = r.u16();
		int length = r.u16() * 2;
		byte[] b = new byte[length];
		System.arraycopy(r.data, offset, b, 0, length);
		if (password)
		{
			for (int k = 0; k < length; k++)
			{
				int x = (b[k] & 0xFF) ^ 0xA5;
				b[k] = (byte) (((x & 0x0F) << 4) | (x >> 4));
			}
		}
		return new String(b, StandardCharsets.UTF_16LE);
	}

	private void loginError(int number, int severity, String message) throws IOException
	{
		out.message(0xAA, number, 1, severity, message);
		out.done(TdsWriter.DONE, TdsWriter.DONE_ERROR, 0, 0);
		out.end();
	}

	private void batch(TdsReader r) throws IOException
	{
		r.skipAllHeaders();
		String text = r.text(r.data.length - r.pos, StandardCharsets.UTF_16LE);
		try
		{
			sql.runBatch(text, out, false, false);
		}
		catch (SQLException e)
		{
			sql.writeError(e, out);
			out.done(TdsWriter.DONE, TdsWriter.DONE_ERROR, 0, 0);
		}
	}

	/** Runs each RPC of the message (separated by 0xFF); each one ends with DONEPROC (MORE set but on the last). */
	private void rpc(TdsReader r) throws IOException
	{
		r.skipAllHeaders();
		while (r.hasMore())
		{
			int length = r.u16();
			String name = (length == 0xFFFF) ? procedureName(r.u16()) : r.ucs2(length);
			int options = r.u16();
			List<Param> params = new ArrayList<>();
			SQLException failure = null;
			boolean read = false;
			try
			{
				while (r.hasMore())
				{
					if ((r.data[r.pos] & 0xFF) == 0xFF)
					{
						r.pos++;
						break;
					}
					Param p = new Param();
					p.ordinal = params.size();
					p.name = r.ucs2(r.u8());
					int flags = r.u8();
					p.output = (flags & 1) != 0;
					p.type = TdsType.read(r);
					p.value = p.type.readValue(r);
					if ((flags & 8) != 0)
						ColumnEncryption.skipCipherInfo(r);
					params.add(p);
				}
				read = true;
				status = 0;
				List<Param> outputs = runProcedure(name.toLowerCase(Locale.ROOT), params, (options & 2) != 0);
				out.b(0x79);
				out.i(status);
				for (Param p : outputs)
				{
					out.b(0xAC);
					out.s(p.ordinal);
					out.bVarchar(p.name);
					out.b(1);
					out.i(0);
					out.s(1);
					p.type.writeInfo(out);
					p.type.writeValue(out, p.value, 0);
				}
			}
			catch (SQLException e)
			{
				failure = e;
				sql.writeError(e, out);
			}
			// after a parameter it cannot read, the rest of the message cannot be read either
			boolean last = !read || !r.hasMore();
			out.done(TdsWriter.DONEPROC, (last ? 0 : TdsWriter.DONE_MORE) | ((failure != null) ? TdsWriter.DONE_ERROR : 0), 0xE0, 0);
			if (last)
				break;
		}
	}

	private static String procedureName(int id)
	{
		return (id >= 1 && id <= PROCEDURES.length) ? PROCEDURES[id - 1] : "procedure id " + id;
	}

	/**
	 * Runs one of the prepared-statement procedures and returns its output parameters with their
	 * values.
	 */
	private List<Param> runProcedure(String name, List<Param> params, boolean noMetadata) throws SQLException, IOException
	{
		String procedure = name.replaceFirst("^(master\\.)?(sys|dbo)?\\.", "");
		List<Param> outputs = new ArrayList<>();
		String statement;
		String declarations;
		int first;
		int needed = procedure.equals("sp_prepexec") ? 3 : 1;
		if (params.size() < needed && procedure.matches("sp_(executesql|prepexec|execute|unprepare)"))
			throw SqlSession.error(201, "Procedure or function '" + procedure + "' expects parameter #" + (params.size() + 1)
				+ ", which was not supplied.");
		switch (procedure)
		{
		case "sp_executesql":
			statement = string(params, 0);
			declarations = string(params, 1);
			first = 2;
			break;
		case "sp_prepexec":
		{
			Param handle = params.get(0);
			handle.value = (long) nextHandle;
			prepared.put(nextHandle++, new String[] { string(params, 2), string(params, 1) });
			outputs.add(handle);
			statement = string(params, 2);
			declarations = string(params, 1);
			first = 3;
			break;
		}
		case "sp_execute":
		case "sp_unprepare":
		{
			Object handle = params.get(0).value;
			String[] p = (handle == null) ? null : prepared.get(((Number) handle).intValue());
			if (p == null)
				throw SqlSession.error(8179, "Could not find prepared statement with handle " + handle + ".");
			if (procedure.equals("sp_unprepare"))
			{
				prepared.remove(((Number) handle).intValue());
				return outputs;
			}
			statement = p[0];
			declarations = p[1];
			first = 1;
			break;
		}
		default:
			if (procedure.equals("sp_describe_parameter_encryption"))
			{
				sql.writeResults(server.columnEncryption.describe(sql.h2, string(params, 0), declaredNames(string(params, 1))), out);
				return outputs;
			}
			if (procedure.startsWith("sp_cursor"))
			{
				if (cursors == null)
					cursors = new ServerCursors(sql, out);
				return cursors.run(procedure, params);
			}
			status = NamedProcedures.call(sql, out, name, params, outputs);
			return outputs;
		}
		bind(sql, params, first, declarations);
		// The SQL runs on H2 in its MSSQLServer mode, so T-SQL that H2 cannot parse fails here
		// though SQL Server would run it.
		sql.runBatch(statement, out, true, noMetadata);
		for (int i = first; i < params.size(); i++)
		{
			Param p = params.get(i);
			if (p.output)
			{
				p.value = sql.getVariable(p.name, p.type);
				outputs.add(p);
			}
		}
		return outputs;
	}

	/** The text of the parameter at index, "" when it is missing or NULL. */
	static String string(List<Param> params, int index)
	{
		return (index < params.size() && params.get(index).value != null) ? params.get(index).value.toString() : "";
	}

	/**
	 * Sets the statement's variables from the parameters at index first on: a parameter sent
	 * without a name takes its name from the declarations ("@P1 int,@P2 decimal(10,2) OUTPUT").
	 */
	static void bind(SqlSession sql, List<Param> params, int first, String declarations) throws SQLException
	{
		List<String> declared = declaredNames(declarations);
		for (int i = first; i < params.size(); i++)
		{
			Param p = params.get(i);
			if (p.name.isEmpty())
				p.name = (i - first < declared.size()) ? declared.get(i - first) : "@P" + (i - first + 1);
			sql.setVariable(p.name, p.value);
		}
	}

	/** The parameter names of a declaration list. */
	private static List<String> declaredNames(String declarations)
	{
		List<String> names = new ArrayList<>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i <= declarations.length(); i++)
		{
			char c = (i < declarations.length()) ? declarations.charAt(i) : ',';
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			else if (c == ',' && depth == 0)
			{
				String d = declarations.substring(start, i).trim();
				if (d.length() > 0)
					names.add(d.split("\\s+")[0]);
				start = i + 1;
			}
		}
		return names;
	}
}
