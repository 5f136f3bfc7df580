/*
 * A stand-in for SQL Server, used to run the driver on a machine without one. It is NOT part of
 * the driver jar: it is compiled with the test classes (pom.xml adds stubs/ as a test source
 * root). It speaks the TDS 7.4 subset the driver sends and reads (see TdsSession) and hands the
 * SQL to an embedded H2 database in its MSSQLServer mode (see SqlSession), so every result is
 * computed by H2 from the statements it is sent.
 */
package stubs;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.h2.tools.SimpleResultSet;

/**
 * Listens on a loopback port and runs one TdsSession per accepted connection. All sessions share
 * one in-memory H2 database, named after the port and the database name, that lives as long as the
 * server. The SQL login is the user and password the server is started with; they are also the
 * credentials of the H2 database.
 */
public final class StandInServer implements AutoCloseable
{
	final String user;
	final String password;
	final String database;
	/** The integrated (SSPI) logins the server accepts besides its SQL login. */
	public final SspiAuth sspi = new SspiAuth();
	/** The token endpoint of federated logins (FedAuthEndpoint.start); null when there is none. */
	volatile FedAuthEndpoint fedAuth;
	/** The Always Encrypted keys and encrypted columns of the database. */
	final ColumnEncryption columnEncryption = new ColumnEncryption();
	/** Set: PRELOGIN answers ENCRYPTION with REQ, as a server that forces encryption does (TlsChannel). */
	public volatile boolean encryptionRequired;
	private final ServerSocket listener;
	private final Set<TdsSession> sessions = ConcurrentHashMap.newKeySet();
	private int nextSpid = 51;
	private SqlBrowser browser;
	/** The port every login is routed to (see Routing); 0: none. */
	volatile int routePort;

	/**
	 * Starts a server on the loopback address. Port 0 takes any free port (see getPort).
	 */
	public static StandInServer start(int port, String user, String password, String database) throws IOException
	{
		return new StandInServer(port, user, password, database);
	}

	private StandInServer(int port, String user, String password, String database) throws IOException
	{
		this.user = user;
		this.password = password;
		this.database = database;
		TlsChannel.trustStore(); // the CN=localhost certificate, made once by keytool
		listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::acceptLoop, "stand-in accept " + getPort());
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort()
	{
		return listener.getLocalPort();
	}

	/** Names this server instance: the SQL Server Browser on UDP 127.0.0.1:1434 gives its port for the name (SqlBrowser). */
	public void setInstanceName(String name) throws IOException
	{
		browser = new SqlBrowser(name, getPort());
	}

	/** The key store (PKCS12, password "standin") holding the certificate the stand-in's TLS presents. */
	public static String trustStore() throws IOException
	{
		return TlsChannel.trustStore();
	}

	/** The JDBC URL of the H2 database behind this server. */
	String h2Url()
	{
		return "jdbc:h2:mem:standin_" + getPort() + "_" + database
			+ ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	}

	synchronized int newSpid()
	{
		return nextSpid++;
	}

	private void acceptLoop()
	{
		while (!listener.isClosed())
		{
			try
			{
				Socket socket = listener.accept();
				TdsSession session = new TdsSession(this, socket);
				sessions.add(session);
				Thread thread = new Thread(() -> {
					try
					{
						session.run();
					}
					finally
					{
						sessions.remove(session);
					}
				}, "stand-in session " + socket.getPort());
				thread.setDaemon(true);
				thread.start();
			}
			catch (IOException e)
			{
				// closed by close(), or a failed accept: the loop condition decides
			}
		}
	}

	/** Routes every later login to localhost:port (0: none), as SQL Server routes a login. */
	public void routeLoginsTo(int port)
	{
		routePort = port;
	}

	/** Cuts every open session, as a lost network would; the server goes on listening. */
	public void cutSessions()
	{
		for (TdsSession session : sessions)
			session.close();
	}

	/**
	 * Stops listening, ends every session and drops the H2 database.
	 */
	@Override
	public void close() throws IOException
	{
		listener.close();
		if (browser != null)
			browser.close();
		for (TdsSession session : sessions)
			session.close();
		try (Connection c = DriverManager.getConnection(h2Url(), user, password))
		{
			c.createStatement().execute("SHUTDOWN");
		}
		catch (SQLException e)
		{
			// no session ever opened the database
		}
	}

	/** USER_NAME() on H2: the login of the session. */
	public static String userName(Connection c) throws SQLException
	{
		return c.getMetaData().getUserName();
	}

	/** SERVERPROPERTY(name) on H2, for the name the driver asks for: EngineEdition 3 (a full server). */
	public static String serverProperty(String name)
	{
		// Only EngineEdition has a value here and every other name gives null; SQL Server answers
		// many more property names.
		return "EngineEdition".equalsIgnoreCase(name) ? "3" : null;
	}

	/** @@VERSION and sp_server_info's DBMS_VER. */
	static String version(Connection c) throws SQLException
	{
		// A fixed version text, not the form SQL Server's @@VERSION takes with its build and
		// platform lines.
		return "SQL Server stand-in 15.0.2000 on H2 " + c.getMetaData().getDatabaseProductVersion();
	}

	/** DB_NAME() on H2: the database name the server was started with (the H2 catalog is standin_PORT_NAME). */
	public static String dbName(Connection c) throws SQLException
	{
		return c.getCatalog().replaceFirst("(?i)^standin_\\d+_", "");
	}

	/** SCHEMA_NAME() on H2: the session's current schema. */
	public static String schemaName(Connection c) throws SQLException
	{
		return c.getSchema();
	}

	/** SCHEMA_NAME(schema_id) on H2: the name of the schema with that id in sys.schemas. */
	public static String schemaName(Connection c, Integer id) throws SQLException
	{
		try (java.sql.PreparedStatement p = c.prepareStatement("SELECT name FROM sys.schemas WHERE schema_id = ?"))
		{
			p.setObject(1, id);
			try (ResultSet rs = p.executeQuery())
			{
				return rs.next() ? rs.getString(1) : null;
			}
		}
	}

	/** DATABASEPROPERTYEX(db, property) on H2: the collation of every database. */
	public static String databaseProperty(String db, String property)
	{
		// Every database reports this one collation and other properties give null, where SQL
		// Server gives each database its own settings.
		return "Collation".equalsIgnoreCase(property) ? "SQL_Latin1_General_CP1_CI_AS" : null;
	}

	/** The rows of sp_server_info that the driver's DatabaseMetaData reads, as SQL Server gives them. */
	static ResultSet serverInfo(Connection c) throws SQLException
	{
		SimpleResultSet rs = new SimpleResultSet();
		rs.addColumn("attribute_id", Types.INTEGER, 10, 0);
		rs.addColumn("attribute_name", Types.VARCHAR, 60, 0);
		rs.addColumn("attribute_value", Types.VARCHAR, 255, 0);
		String[] rows = { "1", "DBMS_NAME", "SQL Server", "2", "DBMS_VER", version(c), "10", "OWNER_TERM", "owner",
			"12", "MAX_OWNER_NAME_LENGTH", "128", "13", "TABLE_LENGTH", "128", "14", "MAX_QUAL_LENGTH", "128",
			"15", "COLUMN_LENGTH", "128", "16", "IDENTIFIER_CASE", "MIXED", "17", "TX_ISOLATION", "2",
			"20", "MULTI_RESULT_SETS", "Y", "22", "ACCESSIBLE_TABLES", "Y", "100", "USERID_LENGTH", "128",
			"101", "QUALIFIER_TERM", "database", "104", "ACCESSIBLE_SPROC", "Y", "105", "MAX_INDEX_COLS", "16",
			"108", "DROP_COLUMN", "Y", "110", "DDL_IN_TRANSACTION", "Y" };
		for (int i = 0; i < rows.length; i += 3)
			rs.addRow(Integer.valueOf(rows[i]), rows[i + 1], rows[i + 2]);
		return rs;
	}

	/**
	 * Starts a server from the settings: arguments [port [user [password [database]]]], else the
	 * system properties standin.port, standin.user, standin.password and standin.database
	 * (defaults 1433, sa, standin, standin); standin.ntlm (DOMAIN\\user:password) is the Windows
	 * account of NTLM logins.
	 */
	static StandInServer fromSettings(String[] args) throws IOException
	{
		String port = setting(args, 0, "standin.port", "1433");
		StandInServer server = start(Integer.parseInt(port), setting(args, 1, "standin.user", "sa"),
			setting(args, 2, "standin.password", "standin"), setting(args, 3, "standin.database", "standin"));
		String[] ntlm = System.getProperty("standin.ntlm", "").split("[\\\\:]", 3);
		if (ntlm.length == 3)
			server.sspi.ntlm(ntlm[0], ntlm[1], ntlm[2]);
		return server;
	}

	private static String setting(String[] args, int index, String property, String dflt)
	{
		return (args.length > index) ? args[index] : System.getProperty(property, dflt);
	}
}
