package dratalix.jdbc.sqlserver;

import java.net.Socket;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;

import dratalix.jdbc.sqlserver.columnencryption.ColumnKeyProvider;
import dratalix.jdbc.sqlserver.columnencryption.ColumnKeyProviderFactory;
import dratalix.jdbc.sqlserver.tds.LoginPacket;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.jdbc.sqlserver.tds.TdsSqlCommand;
import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.BaseDatabaseMetaData2;
import dratalix.jdbc.sqlserverbase.BulkCopy;
import dratalix.jdbc.sqlserverbase.ColumnMetaData;
import dratalix.jdbc.sqlserverbase.ConnectionState;
import dratalix.jdbc.sqlserverbase.DriverConnectionProperties;
import dratalix.jdbc.sqlserverbase.DriverProperties;
import dratalix.jdbc.sqlserverbase.SqlCommand;

/**
 * The SQL Server protocol of a connection. It reads the connection properties, opens the TDS
 * connection (prelogin and login), keeps the session state the statements and readers consult,
 * creates the statement executors and runs the transaction control of the connection as SQL
 * batches. DriverUtil loads it by name.
 */
public class SQLServerImplConnection extends AbstractProtocol
{
	private static String footprint = "$Revision: #1 $";

	/** TEXTSIZE a statement asks for when it sets no maximum field size. */
	public static final int DEFAULT_TEXT_SIZE = 2147483647;

	/** Column encryption keys decrypted by any connection, kept for getKeyCacheTimeToLive seconds. */
	private static final CekCache keyCache = new CekCache();

	/** The TDS connection; null until onConnect. */
	public TdsConnection tdsConnection;

	/** Scratch builder the parameter writers share. */
	public StringBuilder sharedBuilder = new StringBuilder();

	// Session settings as last sent to the server (0 = never sent).
	public int rowCountSetting;
	public int textSizeSetting;

	// Statement behaviour.
	public boolean resetSupported = true;
	public boolean useServerCursors = true;
	public boolean cursorsEnabled;
	public boolean disallowTransactions;
	/** Passed to cursor requests in their maxRows slot; 1 asks for FOR BROWSE through a cursor. */
	public int cursorSetting;
	/** Largest decimal precision of the server (28 or 38), which sizes decimal parameters. */
	public int maxDecimalPrecision = 38;
	/** 0 sends string parameters as Unicode (nvarchar), anything else as varchar. */
	public int stringParamMode;
	/** 1 declares character output parameters without a value as varchar, else nvarchar. */
	public int charType;
	/** Which parameter types get their server metadata described first: 1 character, 2 date/time, 3 xml, 4 binary, 5 all. */
	public int lobCompatLevel;
	/** Which parameter types get the server's type mapping applied: 1 character and xml, 2 date/time, 5 all. */
	public int largeParamMode;
	/** 1 applies the server's type mapping to every parameter. */
	public int xmlMode;
	private boolean scrollingDisabled;

	// Bulk load.
	/** 0 sends character columns of INSERT BULK as Unicode types. */
	public int charMode;
	private boolean legacyMode;

	// Login and prelogin.
	/** 72 caps the TDS version at 7.2 and turns on the legacy DONE and transaction handling. */
	public int compatibilityMode;
	/** Read-only application intent (TypeFlags 0x20 of LOGIN7 on TDS 7.4). */
	public boolean optionFlag3Enabled;
	public boolean skipInstanceLookup;
	/** The Kerberos SPN, either complete or only the realm to append to the default one. */
	public String serverSpn;
	public boolean serverSpnComplete;
	public boolean multiSubnetFailover;

	// Token reader.
	public boolean drainBeforeRequest = true;
	public boolean distributedTransactionFailed;
	public boolean hideContextWarnings;
	public boolean showContextWarnings;
	public boolean lowerCaseAggregates;

	// Type mapping.
	public boolean timeAsTime = true;
	public boolean dateTimeOffsetAsTimestamp;
	/** java.sql.Types code reported for xml columns: -4 LONGVARBINARY, -1 LONGVARCHAR or 2009 SQLXML. */
	public short xmlType = -1;
	/** java.sql.Types.TIMESTAMP parameters: 1 datetime, 2 datetimeoffset, else datetime2. */
	public int dateTimeMapping;
	/** The same for NULL timestamp parameters. */
	public int nullDateTimeMapping;
	public int defaultDecimalScale;
	public boolean truncateFractionalSeconds;
	public boolean alwaysIsoDateTime;
	private boolean legacyLongTypes;
	private boolean dateTimeCompatible;
	private boolean rowsetParamMetadata;

	// Column encryption.
	/** 1 when column encryption is enabled, else 0. */
	public int columnEncryptionSetting;
	private long keyCacheTimeToLive = 7200;

	// Server identity.
	/** True on TDS 7.2 or later. */
	public boolean isTds72;
	private int engineEdition = -1;
	private String serverVersionString;

	/** The encryption mode TdsConnection reports when it falls back (2). */
	private int encryptMode;

	/**
	 * Every connection gets the same fixed channel count, escape processing and bookmark setting
	 * before any option is read.
	 */
	public SQLServerImplConnection()
	{
		// One statement cache per cursor kind (0 to 3).
		channelCount = 4;
		// JDBC escapes ({call}, {fn}, {d} ...) are translated by this protocol's EscapeTranslator.
		escapeProcessing = true;
		// With failoverMode=extended, the rows of a select are followed by checksum bookmarks, which
		// are checked when the rows are read again after a failover.
		bookmarkSetting = 1;
	}

	/**
	 * Builds the TDS connection to serverName (with "\instance" when given; an instance is
	 * resolved through the browser service unless portNumber is given) and logs in with the
	 * connection properties. The session then runs in autocommit mode.
	 */
	@Override
	protected void onConnect(String user, Properties props) throws SQLException
	{
		DriverConnectionProperties settings = connectionProperties;
		// Options are read first because the TDS connection and the login below depend on them.
		readOptions(settings);

		String host = settings.getSafeProperty("serverName");
		// An unset or empty serverName connects to localhost.
		if (host == null || host.length() == 0)
			host = "localhost";
		String port = settings.getSafeProperty("portNumber");
		// Giving a port skips the instance lookup. Without one, 1433 is used and a named instance
		// is still looked up.
		skipInstanceLookup = (port != null && port.length() > 0);
		if (!skipInstanceLookup)
			port = "1433";

		char[] userChars = settings.getUser2();
		// A missing user is sent as an empty name.
		String userName = (userChars == null) ? "" : new String(userChars);

		int rcvBufferSize = intOption(settings, "replyBufferSize", 0);

		// packetSize is given in 512-byte units: -1 or above 63 means 32767, 0 the server's size.
		int packetSize = 32767;
		String packetSizeValue = settings.getProperty("packetSize");
		if (packetSizeValue != null)
		{
			// A value that cannot be parsed leaves the 32767 default in place.
			try
			{
				int reqPacketSize = Integer.parseInt(packetSizeValue.trim());
				// Example: 8 gives 8 << 9 = 4096 bytes, and 63 gives 32256. Anything above 63 is
				// capped at 32767.
				if ((reqPacketSize == -1) || (reqPacketSize > 63))
					packetSize = 32767;
				else if (reqPacketSize == 0)
					packetSize = 0;
				else
					packetSize = reqPacketSize << 9;
			}
			catch (NumberFormatException e)
			{
			}
		}

		tdsConnection = new TdsConnection(host, port, userName,
			stringOption(settings, "authenticationMethod", "auto"),
			stringOption(settings, "encryptionMethod", "noEncryption"),
			rcvBufferSize, packetSize, connection.getApplicationIntent(),
			stringOption(settings, "codePageOverride", ""), settings,
			warnings, messages, connection);

		// Encryption is marked active before the login packet is built, so the login is written
		// encrypted.
		if (tdsConnection.encryptLogin)
			tdsConnection.encryptionActive = true;

		LoginPacket login = new LoginPacket(tdsConnection, tdsConnection.createPacketStream(),
			tdsConnection.getChannel(), warnings, tdsConnection.getLoginDomain(),
			stringOption(settings, "databaseName", ""), stringOption(settings, "applicationName", ""),
			stringOption(settings, "programID", ""), stringOption(settings, "netAddress", ""),
			stringOption(settings, "wsid", ""), settings);
		login.executeCommand((SqlServerStatement) null);
		tdsConnection = login.connection; // a routed login ends on another connection

		isTds72 = tdsConnection.getTdsVersion() >= 3;
		// getBufferCode is the major part of getServerVersion; majors above 7 get 38 digits, 7 and
		// below get 28.
		maxDecimalPrecision = (tdsConnection.getBufferCode() > 7) ? 38 : 28;
		// The connection is marked open only after the login has succeeded.
		tdsConnection.open = true;
		autoCommit = true;
	}

	private void readOptions(DriverConnectionProperties settings)
	{
		compatibilityMode = intOption(settings, "compatibilityMode", 0);
		// Application intent 1 turns on the read-only flag of the login.
		optionFlag3Enabled = (connection.getApplicationIntent() == 1);
		serverSpn = settings.getProperty("serverSPN");
		// An empty serverSPN is treated the same as an unset one.
		if (serverSpn != null && serverSpn.length() == 0)
			serverSpn = null;
		// A complete SPN names the service ("MSSQLSvc/host:port"); anything else is a realm.
		serverSpnComplete = (serverSpn != null && serverSpn.indexOf('/') != -1);
		multiSubnetFailover = booleanOption(settings, "multiSubnetFailover", false);

		boolean unicode = booleanOption(settings, "sendStringParametersAsUnicode", true);
		// Both the parameter type and the output declaration follow this one property, so they
		// cannot disagree.
		stringParamMode = unicode ? 0 : 1;
		charType = unicode ? 0 : 1;
		// Only "cursor", in any case, selects cursors; any other value, including an unset one,
		// means direct.
		cursorsEnabled = "cursor".equalsIgnoreCase(settings.getProperty("selectMethod"));
		useServerCursors = booleanOption(settings, "useServerCursors", true);
		cursorSetting = intOption(settings, "cursorSetting", 0);
		disallowTransactions = booleanOption(settings, "disallowTransactions", false);
		resetSupported = booleanOption(settings, "resetSupported", true);
		drainBeforeRequest = booleanOption(settings, "drainBeforeRequest", true);
		scrollingDisabled = booleanOption(settings, "scrollingDisabled", false);
		lobCompatLevel = intOption(settings, "lobCompatLevel", 0);
		largeParamMode = intOption(settings, "largeParamMode", 0);
		xmlMode = intOption(settings, "xmlMode", 0);

		charMode = intOption(settings, "charMode", 0);
		legacyMode = booleanOption(settings, "legacyMode", false);

		hideContextWarnings = booleanOption(settings, "hideContextWarnings", false);
		showContextWarnings = booleanOption(settings, "showContextWarnings", false);
		lowerCaseAggregates = booleanOption(settings, "lowerCaseAggregates", false);

		timeAsTime = booleanOption(settings, "timeAsTime", true);
		dateTimeOffsetAsTimestamp = booleanOption(settings, "dateTimeOffsetAsTimestamp", false);
		xmlType = (short) intOption(settings, "xmlType", -1);
		dateTimeMapping = intOption(settings, "dateTimeMapping", 0);
		nullDateTimeMapping = intOption(settings, "nullDateTimeMapping", 0);
		defaultDecimalScale = intOption(settings, "defaultDecimalScale", 0);
		truncateFractionalSeconds = booleanOption(settings, "truncateFractionalSeconds", false);
		alwaysIsoDateTime = booleanOption(settings, "alwaysIsoDateTime", false);
		legacyLongTypes = booleanOption(settings, "useLegacyLongTypes", false);
		dateTimeCompatible = booleanOption(settings, "dateTimeCompatible", false);
		rowsetParamMetadata = booleanOption(settings, "useRowsetParamMetadata", false);

		// Only "Enabled", in any case, turns column encryption on.
		columnEncryptionSetting = "Enabled".equalsIgnoreCase(settings.getProperty("columnEncryption")) ? 1 : 0;
		// An unset or invalid AEKeyCacheTTL keeps 7200 seconds.
		keyCacheTimeToLive = intOption(settings, "AEKeyCacheTTL", 7200);
	}

	private static String stringOption(DriverConnectionProperties settings, String name, String dflt)
	{
		String value = settings.getProperty(name);
		return (value == null) ? dflt : value;
	}

	/**
	 * The value is trimmed before parsing, so " 8 " gives 8. Blank or non-numeric text gives the
	 * default.
	 */
	private static int intOption(DriverConnectionProperties settings, String name, int dflt)
	{
		String value = settings.getProperty(name);
		if (value == null || value.trim().length() == 0)
			return dflt;
		try
		{
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e)
		{
			return dflt;
		}
	}

	/**
	 * Only "true", in any case, is true. Any other non-blank text, such as "yes" or "1", is false
	 * rather than the default.
	 */
	private static boolean booleanOption(DriverConnectionProperties settings, String name, boolean dflt)
	{
		String value = settings.getProperty(name);
		if (value == null || value.trim().length() == 0)
			return dflt;
		return value.trim().equalsIgnoreCase("true");
	}

	/**
	 * Registers the properties onConnect reads, with their defaults.
	 */
	@Override
	protected void addDriverProperties(DriverProperties properties)
	{
		String[] booleans = { "true", "false" };
		properties.addProperty("serverName", "Host of the server, with \\instance for a named instance", null, null, true);
		properties.addProperty("portNumber", "TCP port of the server", null, null, false);
		properties.addProperty("databaseName", "Database to use", null, null, false);
		properties.addProperty("authenticationMethod", "How the login is authenticated", "auto",
			new String[] { "auto", "ntlm", "ntlmjava", "ntlm2java", "kerberos", "type2", "type4", "none", "UserIdPassword", "ActiveDirectoryPassword" }, false);
		properties.addProperty("encryptionMethod", "Encryption of the session", "noEncryption",
			new String[] { "noEncryption", "SSL", "requestSSL", "LoginSSL" }, false);
		properties.addProperty("packetSize", "TDS packet size in units of 512 bytes (0 server default, -1 largest)", "-1", null, false);
		properties.addProperty("applicationName", "Application name sent with the login", null, null, false);
		properties.addProperty("programID", "Client process id sent with the login", null, null, false);
		properties.addProperty("wsid", "Client host name sent with the login", null, null, false);
		properties.addProperty("netAddress", "Client id (12 hex digits) sent with the login", null, null, false);
		properties.addProperty("serverSPN", "Kerberos service principal name or realm", null, null, false);
		properties.addProperty("multiSubnetFailover", "Retry routed connections on every address", "false", booleans, false);
		properties.addProperty("sendStringParametersAsUnicode", "Send string parameters as nvarchar", "true", booleans, false);
		properties.addProperty("selectMethod", "Run selects through server cursors", "direct", new String[] { "direct", "cursor" }, false);
		properties.addProperty("columnEncryption", "Always Encrypted column encryption", "Disabled", new String[] { "Enabled", "Disabled" }, false);
		properties.addProperty("AEKeyCacheTTL", "Seconds a decrypted column encryption key is cached (0 no cache)", "7200", null, false);
		properties.addProperty("bulkLoadOptions", "INSERT BULK options (2 TABLOCK, 16 CHECK_CONSTRAINTS, 32 FIRE_TRIGGERS, 64 KEEP_NULLS)", "0", null, false);
		properties.addProperty("codePageOverride", "Character set used instead of the server's", null, null, false);
		properties.addProperty("insensitiveResultSetBufferSize", "Kilobytes of a client-side scrollable result set kept in memory; the rest goes to a temporary file (-1 no limit)", "2048", null, false);
	}

	@Override
	protected BaseDatabaseMetaData2 createMetaDataImpl() throws SQLException
	{
		return new SQLServerDatabaseMetaData();
	}

	@Override
	protected ConnectionState createStatement(int type, int concurrency) throws SQLException
	{
		SqlServerStatement statement = new SqlServerStatement(tdsConnection, type, concurrency, messages);
		statement.attachConnection(this);
		return statement;
	}

	/**
	 * The TDS column readers for their internal type codes (sql_variant delegates, copies); the
	 * generic handlers for the others.
	 */
	@Override
	public BaseData createValue(int code, ColumnMetaData md)
	{
		// A reader from SqlVariantData takes precedence; the generic handler is used only when it
		// returns null.
		BaseData reader = SqlVariantData.createReader(connection, code, md);
		return reader != null ? reader : super.createValue(code, md);
	}

	/**
	 * A new translator of JDBC escapes into SQL Server syntax (getDialect).
	 */
	@Override
	public dratalix.jdbc.sqlserverbase.EscapeTranslator createEscapeTranslator()
	{
		return new EscapeTranslator(connection);
	}

	/**
	 * The bulk loader of the connection.
	 */
	@Override
	public BulkCopy createBulkCopy()
	{
		return new BulkInsertStatement(this);
	}

	@Override
	public Socket getSocket()
	{
		if (tdsConnection == null)
			return null;
		// Once TLS is set up, callers get the TLS socket instead of the plain one beneath it.
		return (tdsConnection.tlsSocket != null) ? tdsConnection.tlsSocket : tdsConnection.socket;
	}

	public void setEncryptMode(int mode)
	{
		encryptMode = mode;
	}

	@Override
	public boolean isEncrypted()
	{
		// A session counts as encrypted only while it has a TLS socket.
		return tdsConnection != null && tdsConnection.tlsSocket != null;
	}

	@Override
	protected void onClose() throws SQLException
	{
		if (tdsConnection != null)
		{
			TdsConnection closing = tdsConnection;
			closing.close();
		}
	}

	/**
	 * After a connection failure the transport is unusable; it is closed without error.
	 */
	@Override
	public void closeStatement() throws SQLException
	{
		if (tdsConnection != null)
		{
			try
			{
				// Close errors are dropped here because the transport has already failed.
				tdsConnection.close();
			}
			catch (SQLException e)
			{
			}
		}
	}

	/**
	 * Reads off what is left of the reply the connection is reading and forgets the session
	 * settings, so the next statement sends them again.
	 */
	@Override
	public void resetState() throws SQLException
	{
		// The pending reply is read off before the settings are zeroed, so the next statement
		// resends them on a clean stream.
		readResponse();
		rowCountSetting = 0;
		textSizeSetting = 0;
	}

	@Override
	protected void beginBatch() throws SQLException
	{
		batchMode = true;
	}

	@Override
	protected void endBatch() throws SQLException
	{
		// The replies are read before batch mode is turned off.
		flushBatch();
		batchMode = false;
	}

	/**
	 * The requests of a batch are sent as they are written; what is left is their replies, which
	 * are read off here.
	 */
	@Override
	protected void flushBatch() throws SQLException
	{
		readResponse();
	}

	/**
	 * Reads the rest of the reply of the request holding the connection, if any.
	 */
	@Override
	protected void readResponse() throws SQLException
	{
		if (tdsConnection != null && tdsConnection.packetReader != null)
			tdsConnection.packetReader.skipRemaining();
	}

	/**
	 * Runs one SQL batch and reads its reply to the end; errors of the reply are thrown.
	 */
	private void runBatch(String sql) throws SQLException
	{
		TdsSqlCommand command = new TdsSqlCommand(tdsConnection, tdsConnection.createPacketStream(), tdsConnection.getChannel());
		command.setSql(sql);
		command.executeCommand((SqlServerStatement) null);
		try
		{
			command.readTokens(3, warnings);
		}
		finally
		{
			// The connection is released even when the reply carries an error.
			command.releaseConnection();
		}
	}

	/**
	 * Runs a query and returns the first column of its first row as text, or null.
	 */
	private String queryValue(String sql) throws SQLException
	{
		TdsSqlCommand command = new TdsSqlCommand(tdsConnection, tdsConnection.createPacketStream(), tdsConnection.getChannel());
		command.setSql(sql);
		command.executeCommand((SqlServerStatement) null);
		String value = null;
		try
		{
			command.readTokens(1, warnings);
			// A reply without columns or rows gives null. A NULL value in the first cell gives
			// null too.
			if (command.columns != null && command.readNextRow(warnings))
			{
				ParameterMetaData2 column = command.readRowsUpTo(1, 4);
				if (!column.valueType.isNull())
					value = column.valueType.getStringValue();
			}
		}
		finally
		{
			command.releaseConnection();
		}
		return value;
	}

	/**
	 * Turning autocommit on commits the open transaction; turning it off makes the server open
	 * a transaction with the next statement.
	 */
	@Override
	public void setAutoCommit(boolean flag) throws SQLException
	{
		// When the mode does not change, nothing is sent to the server.
		if (flag == autoCommit)
			return;
		// The @@TRANCOUNT guard commits only an open transaction, so turning autocommit on never
		// fails just because no transaction exists.
		if (flag)
			runBatch("IF @@TRANCOUNT > 0 COMMIT TRAN SET IMPLICIT_TRANSACTIONS OFF");
		else
			runBatch("SET IMPLICIT_TRANSACTIONS ON");
		// The local flag changes only after the batch succeeds. If runBatch throws, the old mode
		// stays.
		super.setAutoCommit(flag);
	}

	@Override
	public void commit() throws SQLException
	{
		// With no transaction open the batch does nothing, so commit raises no error.
		runBatch("IF @@TRANCOUNT > 0 COMMIT TRAN");
	}

	@Override
	public void rollback() throws SQLException
	{
		// With no transaction open the batch does nothing, so rollback raises no error.
		runBatch("IF @@TRANCOUNT > 0 ROLLBACK TRAN");
	}

	/**
	 * Levels are java.sql.Connection's; 4096 is the server's SNAPSHOT isolation.
	 */
	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		String name;
		switch (level)
		{
		case Connection.TRANSACTION_READ_UNCOMMITTED:
			name = "READ UNCOMMITTED";
			break;
		case Connection.TRANSACTION_READ_COMMITTED:
			name = "READ COMMITTED";
			break;
		case Connection.TRANSACTION_REPEATABLE_READ:
			name = "REPEATABLE READ";
			break;
		case Connection.TRANSACTION_SERIALIZABLE:
			name = "SERIALIZABLE";
			break;
		case 4096:
			name = "SNAPSHOT";
			break;
		default:
			// Any level not listed above is refused with error 6002, and nothing is sent to the
			// server.
			throw messages.createException(6002, new String[] { "Connection.setTransactionIsolation" });
		}
		runBatch("SET TRANSACTION ISOLATION LEVEL " + name);
	}

	/**
	 * A transaction is open while the server has sent a transaction descriptor.
	 */
	@Override
	public boolean isInTransaction()
	{
		// A transaction id of 0 means no transaction is open; before connect the answer is false.
		return tdsConnection != null && tdsConnection.transactionId != 0L;
	}

	/** The SQL the statement path sends for sql: its JDBC escapes translated. */
	@Override
	public String getNativeSql(String sql) throws SQLException
	{
		return new SqlCommand(sql, 0, escapeProcessing, createEscapeTranslator(), messages).getSqlText();
	}

	/** The session's default schema, as the server names it. */
	@Override
	protected String getDefaultSchema() throws SQLException
	{
		return queryValue("SELECT SCHEMA_NAME()");
	}

	@Override
	public String getDatabaseName()
	{
		if (tdsConnection != null && tdsConnection.getDatabaseName() != null)
			return tdsConnection.getDatabaseName();
		return super.getDatabaseName();
	}

	@Override
	protected String quoteIdentifier(String name) throws SQLException
	{
		// A closing bracket is doubled so it stays inside the name. Example: a]b becomes [a]]b].
		return "[" + name.replace("]", "]]") + "]";
	}

	/**
	 * The server version the login acknowledgement reported, as "major.minor.build", e.g.
	 * "15.00.2000"; null before the login.
	 */
	@Override
	protected String getServerVersion() throws SQLException
	{
		if (tdsConnection == null || tdsConnection.getBufferCode() == 0)
			return null;
		int minor = tdsConnection.getTdsSubCode();
		// The minor part is padded to two digits. Example: major 15, minor 0 and build 2000 give
		// "15.00.2000".
		return tdsConnection.getBufferCode() + "." + (minor < 10 ? "0" : "") + minor + "." + tdsConnection.serverBuild;
	}

	@Override
	public boolean supportsCancel()
	{
		return true;
	}

	@Override
	public boolean supportsBlobs()
	{
		return true;
	}

	/**
	 * The metadata of the given columns of a table, read with FMTONLY, and the encryption keys
	 * they were sent with.
	 */
	public ColumnSet getColumnSet(String table, String columnList) throws SQLException
	{
		TdsSqlCommand command = new TdsSqlCommand(tdsConnection, tdsConnection.createPacketStream(), tdsConnection.getChannel());
		// FMTONLY returns only the column metadata, without rows, and it is switched off again in
		// the same batch.
		command.setSql("SET FMTONLY ON SELECT " + columnList + " FROM " + table + " SET FMTONLY OFF");
		command.executeCommand((SqlServerStatement) null);
		try
		{
			command.readTokens(1, warnings);
		}
		finally
		{
			command.releaseConnection();
		}
		// The columns and cipher info are taken from the command after it has been released.
		return new ColumnSet(command.columns, command.getCipherInfo());
	}

	public boolean isLegacyMode()
	{
		return legacyMode;
	}

	public boolean isCompatibilityMode()
	{
		return compatibilityMode == 72;
	}

	public boolean isScrollingDisabled()
	{
		return scrollingDisabled;
	}

	public boolean useLegacyLongTypes()
	{
		return legacyLongTypes;
	}

	public boolean isDateTimeCompatible()
	{
		return dateTimeCompatible;
	}

	public boolean useRowsetParamMetadata()
	{
		return rowsetParamMetadata;
	}

	public boolean supportsDateTime2()
	{
		return tdsConnection.getTdsVersion() >= 5 && tdsConnection.getBufferCode() >= 10;
	}

	public boolean isSqlServer7Family()
	{
		return tdsConnection.getBufferCode() == 7;
	}

	public boolean isSqlServer2000Family()
	{
		return tdsConnection.getBufferCode() == 8;
	}

	/**
	 * SERVERPROPERTY('EngineEdition') of the server, read once.
	 */
	public int getEngineEdition() throws SQLException
	{
		if (engineEdition == -1)
		{
			String value = queryValue("SELECT CAST(SERVERPROPERTY('EngineEdition') AS INT)");
			// A null answer is stored as 0. It differs from -1, so the query is not run again.
			engineEdition = (value == null) ? 0 : Integer.parseInt(value.trim());
		}
		return engineEdition;
	}

	/**
	 * True for the cloud editions (5 and 6).
	 */
	public boolean isAzure() throws SQLException
	{
		int edition = getEngineEdition();
		return edition == 5 || edition == 6;
	}

	/**
	 * @@version of the server, read once.
	 */
	public String getServerVersionString() throws SQLException
	{
		if (serverVersionString == null)
			serverVersionString = queryValue("select @@version");
		return serverVersionString;
	}

	public long getKeyCacheTimeToLive()
	{
		return keyCacheTimeToLive;
	}

	public CekCache getKeyCache()
	{
		return keyCache;
	}

	/**
	 * The key store provider of that name, made from the AEKeyStore* connection properties, or
	 * null when the properties do not give one.
	 */
	public ColumnKeyProvider getKeyStoreProvider(String name)
	{
		return ColumnKeyProviderFactory.createKeyProvider(connectionProperties, name);
	}

	/**
	 * The SQLSTATE of a server error number; HY000 for numbers without a more precise state.
	 */
	public static String getSqlState(int number)
	{
		// Several server numbers can map to one SQLSTATE; any number not listed gives HY000.
		switch (number)
		{
		case 102:
		case 105:
		case 156:
		case 170:
		case 229:
		case 230:
		case 2812:
			return "42000";
		case 207:
			return "42S22";
		case 208:
			return "42S02";
		case 515:
		case 547:
		case 2601:
		case 2627:
			return "23000";
		case 220:
		case 8115:
			return "22003";
		case 241:
			return "22007";
		case 242:
			return "22008";
		case 245:
		case 8114:
			return "22018";
		case 8134:
			return "22012";
		case 8152:
			return "22001";
		case 1205:
			return "40001";
		case 1222:
			return "HYT00";
		case 3902:
		case 3903:
			return "25000";
		case 4060:
			return "08004";
		case 18456:
			return "28000";
		default:
			return "HY000";
		}
	}
}
