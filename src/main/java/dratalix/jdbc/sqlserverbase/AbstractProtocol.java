/*
 * Serves as the base of a server protocol: it holds the state that one connection's protocol
 * shares (connection, properties, warning chain, exception factory, logger) and gives subclasses
 * default hooks that do nothing or report "not supported". The driver's internal type codes run
 * through it twice: toJdbcType maps a code to a java.sql.Types constant, and createValue builds
 * the BaseData handler for that code. initialize must run first, because it builds the per-channel
 * ColumnMeta stacks used by acquireStatement and releaseStatement and creates the logger. A cancel
 * is a two-step sequence: startTimeout records the request, the owning connection and a timeout in
 * seconds, then runWithTimeout reads off the rest of that request with the socket timeout raised.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.security.InvalidParameterException;
import java.sql.Array;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;

import dratalix.jdbc.extensions.DDBulkLoad;

abstract public class AbstractProtocol
{
	/**
	 * The connection this protocol serves; createValue stamps it onto every handler, and
	 * applyClientInfo and testConnection call back into it.
	 */
	public BaseConnection connection;
	
	/**
	 * 2 is set again by initialize; discard sets 1, and discard treats mode 1 together with
	 * stopped as already discarded.
	 */
	public int mode = 2;

	public DriverConnectionProperties connectionProperties;

	protected boolean autoCommit;
	
	public WarningChain warnings;
	
	public ExceptionFactory messages;
	
	public dratalix.sqlserverutil.Check serverInfo;
	
	public char quoteChar = '"';
	
	public boolean escapeProcessing = false;
	
	public boolean cancelled = false;
	
	public boolean scrollable = true;
	
	public boolean updatable = true;
	
	public boolean batchMode = false;

	/**
	 * How rows are marked for re-positioning after a failover (0: not at all); a subclass sets it.
	 */
	public int bookmarkSetting = 0;
	
	/**
	 * Set by markClosed; with mode 1 it turns a later discard into a no-op.
	 */
	public boolean stopped;
	
	/**
	 * Read only by initialize, which sizes the statement caches from it, so a subclass must set it
	 * before calling initialize; a later change does not resize them.
	 */
	public int channelCount = 1;
	
	/**
	 * Capacity of each channel's stack: valid top indexes run from 0 to 31.
	 */
	private final int cacheSize = 32;
	
	/**
	 * One array per channel, used as a stack; cacheCounts holds the index of each stack's top
	 * entry.
	 */
	private ColumnMeta statementCache[][];
	
	private int cacheCounts[];
	
	/**
	 * True from startTimeout until runWithTimeout clears it.
	 */
	public boolean timeoutArmed;
	
	/**
	 * currentRequest, timeout (seconds) and owner are written only by startTimeout and read by
	 * runWithTimeout.
	 */
	private ConnectionState currentRequest;
	
	private int timeout;
	
	private BaseConnection owner;

    /**
     * resultType starts equal to defaultResultType, and setDefaultResultType moves both together.
     */
    private int defaultResultType = 1;

    private int resultType = 1;
    
    /**
     * Handlers cached per type code so that repeated lookups reuse one instance; the getters
     * further down fill theirs on first use.
     */
    private BaseData rowHandler = null;
    
    private BaseData tinyIntHandler = null;
    
    private BaseData longVarBinaryHandler = null;
    
    private BaseData binaryHandler = null;
    
    private BaseData bitHandler = null;
    
    private BaseData bigIntHandler = null;
    
    private BaseData realHandler = null;
    
    private BaseData longVarCharHandler = null;
    
    private BaseData doubleHandler = null;
    
    private BaseData decimalHandler = null;
    
    private BaseData dateHandler = null;
    
    private BaseData timeHandler = null;
    
    private BaseData timestampHandler = null;
    
    private BaseData blobHandler = null;
    
    private BaseData clobHandler = null;
    
    private BaseData arrayHandler = null;
    
    private BaseData integerHandler = null;
    
    private BaseData structHandler = null;
    
    private BaseData smallIntHandler = null;
    
    private BaseData numericHandler = null;
    
    private BaseData charHandler = null;
    
    private BaseData varCharHandler = null;
    
    private BaseData floatHandler = null;
    
    private BaseData booleanHandler = null;
    
    private BaseData longHandler = null;
    
    boolean flagSet = false;

	protected dratalix.sqlserverutil.logging.JitLogHandlerLogger logger;
	
	public dratalix.sqlserverutil.logging.JitLogHandlerLogger getLogger()
	{
		return logger;
	}
	
	/**
	 * Must run before the cache or timeout methods. It resets autoCommit to false and mode to 2,
	 * then builds channelCount stacks of cacheSize slots each, e.g. 32 slots for the default
	 * single channel.
	 */
	protected final void initialize(BaseConnection conn, DriverConnectionProperties props, WarningChain warnings, ExceptionFactory errors, dratalix.sqlserverutil.Check info) throws SQLException
	{
		connection = conn;
		connectionProperties = props;
		this.warnings = warnings;
		messages = errors;
		serverInfo = info;
		autoCommit = false;
		mode = 2;
		statementCache = new ColumnMeta[channelCount][];
		cacheCounts = new int[channelCount];
		for(int i = 0; i < channelCount; i++)
			statementCache[i] = new ColumnMeta[cacheSize];
		
		try 
		{
			// Logger creation rejects bad logging properties with InvalidParameterException; that
			// is reported as driver message 6103 with SQLState 08001, so a connect attempt fails
			// with a connection-class error.
			logger = dratalix.sqlserverutil.logging.JitProperties.createJitLogger(props);
		} 
		catch (InvalidParameterException e) 
		{
			throw messages.createException(6103, new String[] { e.getMessage() }, "08001");
		}
	}
	
	public void setAutoCommit(boolean flag) throws SQLException
	{
		autoCommit = flag;
	}
	
    protected abstract BaseDatabaseMetaData2 createMetaDataImpl() throws SQLException;
    
    protected abstract void addDriverProperties(DriverProperties properties);
    
    public boolean isCursorSupported()
    {
    	return true;
    }
    
    public EscapeTranslator createEscapeTranslator() throws SQLException
    {
    	return null;
    }
    
    public void configure(DriverConnectionProperties properties, BaseConnection connection, ExceptionFactory messages) throws SQLException
    {
    }
    
    public abstract void resetState() throws SQLException;

    /**
     * Transaction control of the connection, done the way the server protocol does it.
     */
    public abstract void commit() throws SQLException;

    public abstract void rollback() throws SQLException;

    public abstract void setTransactionIsolation(int level) throws SQLException;
    
    /**
     * Copies every property name of from into to. The three credential names go through the
     * char-array accessors, and every other name goes through getSafeProperty and putProperty.
     */
    public void copyProperties(DriverConnectionProperties from, DriverConnectionProperties to) throws SQLException
    {
    	char copy[];
    	Enumeration props = from.propertyNames();
    	while(props.hasMoreElements()) 
		{
			String command = (String)props.nextElement();
			// compareTo == 0 is an exact, case-sensitive match, so a name such as "user" falls
			// through to the generic branch below.
			if (command.compareTo("USER") == 0)
			{
				copy = from.getUser2();
				if (copy != null)
				{
					to.setUser(copy);
					// After the value is handed to the target, the array returned by the getter is
					// overwritten with zeros so the characters do not stay in that buffer.
					for(int i = 0; i < copy.length; i++)
						copy[i] = 0;
				}
			}
			else if (command.compareTo("PASSWORD") == 0)
			{
				copy = from.getPassword2();
				if (copy != null)
				{
					to.setPassword(copy);
					for(int i = 0; i < copy.length; i++)
						copy[i] = 0;
				}
			}
			else if (command.compareTo("NEWPASSWORD") == 0)
			{
				copy = from.getNewPassword2();
				if (copy != null)
				{
					to.setNewPassword(copy);
					for(int i = 0; i < copy.length; i++)
						copy[i] = 0;
				}
			}
			else
			{
				to.putProperty(command, from.getSafeProperty(command));
			}
		}
    }

    public abstract void closeStatement() throws SQLException;
	
    
    public void onReset() throws SQLException
    {
    }
	
    protected abstract void beginBatch() throws SQLException;

    protected abstract void endBatch() throws SQLException;

    protected abstract void flushBatch() throws SQLException;

    protected void onStatement(String sql) throws SQLException
    {
    }

    protected void onQuery(String sql) throws SQLException
    {
    }

    protected void onUpdate(String sql) throws SQLException
    {
    }

    protected void onMessage(String message) throws SQLException
    {
    }

    protected void onError(String message) throws SQLException
    {
    }

    protected String getServerVersion() throws SQLException
    {
    	return null;
    }
    
    protected int getServerType() throws SQLException
    {
    	return 0;
    }
    
    protected void setServerLevel(int i) throws SQLException
    {
    }
    
    protected abstract void readResponse() throws SQLException;

    protected abstract ConnectionState createStatement(int type, int concurrency) throws SQLException;

    /**
     * Creates the statement executor and gives it the requested holdability.
     */
    public ConnectionState createStatement(int type, int concurrency, int holdability) throws SQLException
    {
        ConnectionState set = createStatement(type, concurrency);
        set.setHoldability(holdability);
        return set;
    }

    /**
     * Like the holdability variant: the statement comes from the abstract two-argument factory,
     * then the fetch size is applied to it.
     */
    protected ConnectionState createStatementWithFetch(int type, int concurrency, int fetchSize) throws SQLException
    {
        ConnectionState set = createStatement(type, concurrency);
        set.setFetchSize(fetchSize);
        return set;
    }

    protected ResultSetMetaDataImpl createResultSetMetaData(Object source, ExceptionFactory errors)
    {
        return DriverUtil.classCreator.createResultSetMetaData(source, errors);
    }
    
    /**
     * Maps internal codes to JDBC types, e.g. 4 gives Types.INTEGER and 13 gives Types.TIMESTAMP.
     * The same codes select handlers in createValue.
     */
    public static int toJdbcType(int resultMetaType)
    {
        switch(resultMetaType)
        {
        case 1:
            return Types.TINYINT;

        case 2:
            return Types.BINARY;

        case 3:
            return Types.SMALLINT;

        case 4:
            return Types.INTEGER;

        case 5:
            return Types.BIGINT;

        case 6:
            return Types.REAL;

        case 7:
            return Types.DOUBLE;

        case 8:
            return Types.NUMERIC;

        case 9:
            return Types.BIT;

        case 10:
            return Types.CHAR;

        case 11:
            return Types.DATE;

        case 12:
            return Types.TIME;

        case 13:
            return Types.TIMESTAMP;

        case 14:
            return Types.LONGVARBINARY;

        // Codes 15 to 18 all report as LONGVARCHAR, although createValue gives 15 to 17 a
        // StreamData2 and 18 a LongVarCharData.
        case 15:
        case 16:
        case 17:
        case 18:
            return Types.LONGVARCHAR;

        case 19:
            return Types.BLOB;

        case 20:
            return Types.CLOB;

        case 22:
            return Types.ARRAY;

        case 23:
            return Types.STRUCT;

        // Any code without a case here, such as 21 or the 100-range codes, reports Types.NULL.
        default:
            return Types.NULL;
        }
    }

    public boolean supportsSavepoints()
    {
        return true;
    }

	public boolean supportsScroll() 
	{
		return false;
	}

	public boolean supportsUpdatable()
	{
		return false;
	}
	
	public boolean isEncrypted()
	{
		return false;
	}
	
	public BulkCopy createBulkCopy()
	{
		return new BulkCopy(connection);
	}
	
    public int getMaxRows()
    {
    	return 0;
    }
    
    public boolean isInTransaction()
    {
    	return false;
    }
    
    public boolean isPrepared()
    {
    	return false;
    }

	public boolean isCancelled() 
	{
		return false;
	}
	
	public Socket getSocket()
	{
		return null;
	}
	
	public void setSocketTimeout(int timeout) throws IOException
	{
		// The value goes straight to Socket.setSoTimeout, so it is in milliseconds, unlike the
		// seconds stored by startTimeout.
		getSocket().setSoTimeout(timeout);
	}
	
	protected void markClosed()
	{
		stopped = true;
	}
	
	protected boolean hasPendingResults()
	{
		return false;
	}
	
	protected int getPendingCount()
	{
		return 0;
	}
	
	protected boolean supportsMultipleResults()
	{
		return true;
	}

	protected boolean isBatchActive()
	{
		return false;
	}
	
	protected String[] getSupportedTypes()
	{
		return null;
	}
	
	protected boolean isAutoIncrementColumn(String tableName, String columnName) throws SQLException
	{
		return false;
	}
	
	public void setMode(int mode)
	{
		this.mode = mode;
	}
	
	protected boolean isCurrent()
	{
		return false;
	}
	
	/**
	 * Pops the top cached entry of the given channel's stack and moves the top index down by one;
	 * when the index is already below zero it returns null and leaves the stack unchanged.
	 */
	public ColumnMeta acquireStatement(int index)
	{
		ColumnMeta statement = null;
		ColumnMeta cache[] = statementCache[index];
		int top = cacheCounts[index];
		if (top >= 0)
		{
			// Post-decrement reads the slot at the current top before lowering it, e.g. top 2
			// returns cache[2] and stores 1.
			statement = cache[top--];
			cacheCounts[index] = top;
		}
		return statement;
	}
	
	/**
	 * Pushes the entry onto the stack of its own channelIndex. The index must be below
	 * channelCount, because the arrays are sized by initialize.
	 */
	public void releaseStatement(ColumnMeta statement)
	{
		ColumnMeta cache[] = statementCache[statement.channelIndex];
		int top = cacheCounts[statement.channelIndex];
		// With top at 31 the stack is full, and the entry is simply not kept.
		if (top < cacheSize - 1)
		{
			cache[++top] = statement;
			cacheCounts[statement.channelIndex] = top;
		}
	}
	
	public boolean isReadOnly()
	{
		return false;
	}
    
    public boolean isConnected()
    {
    	return true;
    }

	/**
	 * Only records what runWithTimeout needs; no I/O happens here.
	 */
	final void startTimeout(BaseConnection conn, ConnectionState result, int timeout)
	{
		owner = conn;
		currentRequest = result;
		this.timeout = timeout;
		timeoutArmed = true;
	}
	
	/**
	 * Reads off the rest of the cancelled request armed by startTimeout, up to the server's
	 * acknowledgement of the cancel. A positive timeout is given in seconds and applied
	 * to the socket read timeout in milliseconds, e.g. 30 becomes 30000. The previous socket
	 * timeout is put back in the finally block, even when the request fails.
	 */
	public void runWithTimeout() throws SQLException
	{
		int berkley = 0;
		Socket socket = null;
		try
		{
			// Cleared before anything that can throw, so a failed drain does not leave the timeout
			// armed.
			timeoutArmed = false;
			if (timeout > 0)
			{
				socket = getSocket();
				berkley = socket.getSoTimeout();
				socket.setSoTimeout(timeout * 1000);
			}
			currentRequest.abortCommand();
		}
		catch(Exception e)
		{
			// Only SQLExceptions are examined or rethrown here; any other exception from abortCommand()
			// ends up swallowed.
			if (e instanceof SQLException)
			{
				SQLException se = (SQLException)e;
				// A message containing SOCKETTIMEOUT means the acknowledgement did not arrive
				// within the timeout. The socket is closed, the owner connection drops its
				// protocol, and 6106 is raised with SQLState 08S01, a communication-link failure.
				// Other SQLExceptions are rethrown unchanged.
				if (se.getMessage().indexOf("SOCKETTIMEOUT") != -1)
				{
					try
					{
						if (socket != null)
							socket.close();
					}
					catch(IOException ee) {}
					// Detaches this protocol from the connection, since its socket has just been
					// closed.
					owner.protocol = null;
					throw messages.createException(6106, "08S01");
				}
				else
					throw se;				
			}
		}
		finally
		{
			try
			{
				if (socket != null)
					socket.setSoTimeout(berkley);
			}
			catch(SocketException e) {}
		}
	}

    protected String escapeName(String name) throws SQLException
    {
    	return name;
    }
    
    protected String escapeValue(String value) throws SQLException
    {
    	return value;
    }

    protected String quoteIdentifier(String name) throws SQLException
    {
    	return name;
    }

    public String getNativeSql(String sql) throws SQLException
    {
    	return null;
    }
    
    public void setOption(String name, Object value) throws SQLException
    {
    }

    public void applyProperties(Properties props) throws SQLException
    {
    }
    
    protected String translateLiteral(String v) throws SQLException
    {
    	return v;
    }
    
    protected String translateCatalog(String name) throws SQLException
    {
    	return name;
    }

    /**
     * Pushes the five client-info connection properties to the connection, each only when it is
     * non-null and non-empty. A failure with an 08 (connection exception) SQLState is rethrown and
     * stops the remaining steps; any other failure becomes a warning and the next property is
     * still tried.
     */
    protected void applyClientInfo() throws SQLException
    {
        String appName = connectionProperties.getSafeProperty("applicationName");
        String user = connectionProperties.getSafeProperty("clientUser");
        String advanced = connectionProperties.getSafeProperty("clientHostName");
        String program = connectionProperties.getSafeProperty("accountingInfo");
        String name = connectionProperties.getSafeProperty("programID");
        // clientInfoMode is forced to 0 only while these setters run; the finally block restores
        // the saved value even when a setter throws.
        int old = connection.clientInfoMode;
        connection.clientInfoMode = 0;
        try
        {
            if ((appName != null) && (appName.length() > 0))
            {
            	try
            	{
            		connection.setClientApplicationName(appName);
            	}
            	catch(SQLException e)
            	{
            		if (e.getSQLState().startsWith("08"))
            			throw e;
            		warnings.addWarning(e);
            	}
            }
            if ((user != null) && (user.length() > 0))
            {
            	try
            	{
            		connection.setClientUser(user);
            	}
            	catch(SQLException e)
            	{
            		if (e.getSQLState().startsWith("08"))
            			throw e;
            		warnings.addWarning(e);
            	}
            }
            if ((advanced != null) && (advanced.length() > 0))
            {
            	try
            	{
            		connection.setClientHostName(advanced);
            	}
            	catch(SQLException e)
            	{
            		if (e.getSQLState().startsWith("08"))
            			throw e;
            		warnings.addWarning(e);
            	}
            }
            if ((program != null) && (program.length() > 0))
            {
            	try
            	{
            		connection.setClientAccountingInfo(program);
            	}
            	catch(SQLException e)
            	{
            		if (e.getSQLState().startsWith("08"))
            			throw e;
            		warnings.addWarning(e);
            	}
            }
            if ((name != null) && (name.length() > 0))
            {
            	try
            	{
            		connection.setClientProgramID(name);
            	}
            	catch(SQLException e)
            	{
            		if (e.getSQLState().startsWith("08"))
            			throw e;
            		warnings.addWarning(e);
            	}
            }
        }
        finally
        {
        	connection.clientInfoMode = old;
        }
    }
    
    public final int getResultType()
    {
        return resultType;
    }

    /**
     * Changes only the current type; the default stays, so isResultType keeps comparing against
     * the default.
     */
    public final void setResultType(int resultType) throws SQLException
    {
        this.resultType = resultType;
    }

    protected final int getDefaultResultType()
    {
        return defaultResultType;
    }

    /**
     * Also resets the current resultType to the new default, discarding any value set through
     * setResultType.
     */
    protected final void setDefaultResultType(int defaultResultType)
    {
        this.defaultResultType = defaultResultType;
        resultType = defaultResultType;
    }

    /**
     * Compares with the default result type, not with the current resultType.
     */
    protected boolean isResultType(int what) throws SQLException
    {
        return what == defaultResultType;
    }

    protected boolean supportsBatchUpdates()
    {
        return false;
    }

    protected String getDefaultSchema() throws SQLException
    {
    	return "";
    }
    
	protected void onConnect(String user, Properties props) throws SQLException
	{
	}
	
	protected void onDisconnect() throws SQLException
	{
	}
	
	protected void onClose() throws SQLException
	{
	}
	
	public String getDatabaseName()
	{
		return connectionProperties.getSafeProperty("databaseName");
	}
	
	public String getServerName()
	{
		return null;
	}
	
	public int getTransactionIsolation()
	{
		return 0;
	}
	
	/**
	 * Uses the JVM's file.encoding normalized through CharsetNames, and falls back to "utf-8" when
	 * normalization yields null.
	 */
	public String getDefaultEncoding()
	{
		String encoding = CharsetNames.normalize(System.getProperty("file.encoding"));
		if (encoding == null)
			encoding = "utf-8";
		return encoding;
	}
	
	public boolean supportsCatalogs()
	{
		return false;
	}

	/**
	 * Created on first call with TypeCodes.DEFAULT column data and reused afterwards; the getters
	 * below follow the same pattern with codes 9, 18, 4, 3 and 10.
	 */
	public BaseData getLongVarBinaryHandler()
	{
		if (longVarBinaryHandler == null)
			longVarBinaryHandler = createValue(14, TypeCodes.DEFAULT);
		return longVarBinaryHandler;
	}
	
	public BaseData getBitHandler()
	{
		if (bitHandler == null)
			bitHandler = createValue(9, TypeCodes.DEFAULT);
		return bitHandler;
	}
	
	public BaseData getLongVarCharHandler()
	{
		if (longVarCharHandler == null)
			longVarCharHandler = createValue(18, TypeCodes.DEFAULT);
		return longVarCharHandler;
	}
	
	public BaseData getIntegerHandler()
	{
		if (integerHandler == null)
			integerHandler = createValue(4, TypeCodes.DEFAULT);
		return integerHandler;
	}
	
	public BaseData getSmallIntHandler()
	{
		if (smallIntHandler == null)
			smallIntHandler = createValue(3, TypeCodes.DEFAULT);
		return smallIntHandler;
	}
	
	public BaseData getCharHandler()
	{
		if (charHandler == null)
			charHandler = createValue(10, TypeCodes.DEFAULT);
		return charHandler;
	}

	protected String translateTableName(String name)
	{
		return name;
	}
	
	protected Array createArray(String baseType, Object elements[]) throws SQLException
	{
		return null;
	}
	
	protected Struct createStruct(String baseType, Object attributes[]) throws SQLException
	{
		return null;
	}

	/**
	 * Probes the link with a throwaway statement. It returns false only for an SQLState of class
	 * 08 or HYT00 (timeout), and in that case it adds warning 6001 carrying the original message.
	 * Any other SQLException still counts as alive, because the server answered.
	 */
	protected boolean testConnection(int timeout) 
	{
		Statement statement = null;
		boolean alive = true;
		try
		{
			statement = connection.createStatement();
			((BaseStatement)statement).disableNativeExecute();
			int saved = 0;
			// The query timeout is changed only while a prepared statement or a transaction is
			// active, and restored after a successful execute; on failure the statement is closed
			// anyway.
			boolean needTimeOut = connection.protocol.isPrepared() || connection.protocol.isInTransaction();
			if(needTimeOut)
			{
				saved = statement.getQueryTimeout();
				statement.setQueryTimeout(timeout);			
			}
			statement.execute("Test Server Connectivity");
			if(needTimeOut)
				statement.setQueryTimeout(saved);
		}
		catch(SQLException e)
		{
			// Checks the first two characters, so any 08xxx state such as 08S01 marks the
			// connection dead.
			if((e.getSQLState().charAt(0) == '0') && (e.getSQLState().charAt(1) == '8') || e.getSQLState().equalsIgnoreCase("HYT00"))
			{
				alive = false;
				warnings.addWarning(6001, new String[]{e.getMessage()}, e.getSQLState());
			}
		}
		finally
		{
			if(statement != null)
			{
				 try
				 {
					 statement.close();
				 }
				 catch(SQLException ignore) {}
			}
		}
		return alive;
	}
	
	/*
	 * Not supported at this level; always throws.
	 */
	public String getCommunicationCharset() throws SQLException
	{
		String args[] = { "Connection.getCommunicationCharset" };
		throw messages.createException(6003, args);
	}
	
	/*
	 * Not supported at this level; always throws.
	 */
	public String getUnicodeCommunicationCharset() throws SQLException
	{
		String args[] = { "Connection.getUnicodeCommunicationCharset" };
		throw messages.createException(6003, args);
	}
	
	public boolean supportsUnicode()
	{
		return false;
	}

	/**
	 * Builds a handler for the given code and loads value into it; the same typeId is passed to
	 * setObject.
	 */
	public BaseData createBoundHandler(int typeId, ColumnMetaData typeData, Object value) throws SQLException
	{
		BaseData setter = createValue(typeId, typeData);
		setter.setObject(typeId, value);
		return setter;
	}
	
	/**
	 * Bulk load is not available at this level: it always throws message 6165 with SQLState HY000.
	 */
	public DDBulkLoad createBulkLoad() throws SQLException
	{
		BaseMessages m = new BaseMessages();
		throw new SQLException(m.getMessage(6165, null, false), "HY000");
	}
	
    /**
     * Chooses a BaseData implementation by internal type code: 1 to 21 are the generic types, and
     * the 100- and 200-range codes are server-specific. Several codes share a class, e.g. 15 to 17
     * all get StreamData2 and 113 to 115 all get Type113Data.
     */
    public BaseData createValue(int typeId, ColumnMetaData typeData)
    {
        BaseData handler;
        switch(typeId)
        {
        case 1:
            handler = new BaseByteData(connection, 1);
            break;

        case 2:
            handler = new BinaryData();
            break;

        case 3:
            handler = new ShortBaseData(connection, 3);
            break;

        case 4:
            handler = new IntData(connection, 4);
            break;

        case 5:
            handler = new LongData(connection, 5);
            break;

        case 6:
            handler = new BaseFixedData(connection, 6);
            break;

        case 7:
            handler = new BaseDoubleData(connection, 7);
            break;

        case 8:
            handler = new DecimalData();
            break;

        case 9:
            handler = new BooleanData(connection, 9);
            break;

        case 10:
            handler = new BaseStringData(connection, 10, 0);
            break;

        case 11:
            handler = new DateData();
            break;

        case 12:
            handler = new TimeData();
            break;

        case 13:
            handler = new TimestampData();
            break;

        case 14:
            handler = new StreamData();
            break;

        case 15:
            handler = new StreamData2();
            break;

        case 16:
            handler = new StreamData2();
            break;

        case 17:
            handler = new StreamData2();
            break;

        case 18:
            handler = new LongVarCharData();
            break;

        case 19:
            handler = new BlobData();
            break;

        case 20:
            handler = new ClobData();
            break;

        case 21:
            handler = new Type21Data();
            break;

        case 101: 
            handler = new dratalix.jdbc.sqlserver.GuidData(connection);
            break;

        case 102: 
            handler = new dratalix.jdbc.sqlserver.RawDateTimeData(connection, 102);
            break;

        case 103:  
            handler = new dratalix.jdbc.sqlserver.NullableSmallDateTimeData(connection);
            break;

        case 104: 
            handler = new Type104Data();
            break;

        case 107:  
        case 121: 
            handler = new DefaultTypeData(typeId);
            break;

        case 112: 
            handler = new dratalix.jdbc.sqlserver.DateData(connection);
            break;

        case 113: 
            handler = new Type113Data();
            break;

        case 114: 
            handler = new Type113Data();
            break;

        case 115:
            handler = new Type113Data();	
            break;

        case 116: 
            handler = new DefaultTypeData(typeId);
            break;
            
        case 117: 
            handler = new DefaultTypeData(typeId);
            break;
            
        case 118:
            handler = new DefaultTypeData(typeId);
            break;

        case 119: 
        case 120: 
            handler = new DefaultTypeData(typeId);
            break;

        case 201:  
            handler = new DefaultTypeData(typeId);
            break;

        case 202:  
            handler = new DefaultTypeData(typeId);
            break;

        case 207: 
            handler = new BaseStringData(connection, typeId, 0);
            break;

        case 208: 
            handler = new BaseStringData(connection, typeId, 0);
            break;

        case 209: 
            handler = new BaseStringData(connection, typeId, 0);
            break;

        case 210: 
            handler = new BaseStringData(connection, typeId, 0);
            break;

        // An unknown code does not fail; it gets a DefaultTypeData that carries the code.
        default:
            handler = new DefaultTypeData(typeId);
            break;
        }
        // The connection has to be assigned before initialize(), which runs last on every handler.
        // The handler carries the code it was made for, which isCompatible compares against.
        handler.type = typeId;
        handler.connection = connection;
        handler.initialize();
        return handler;
    }

    /**
     * The type code is resolved from both the value and the column's SQL type, and the same code
     * is passed to setObject so that the handler and the value agree.
     */
    public BaseData newHandlerFor(Object value, ColumnMetaData headerData) throws SQLException
    {
    	int typeId = BaseData.internalTypeFor(value, headerData.getType());
    	BaseData setter = createValue(typeId, headerData);
        setter.setObject(typeId, value);
		return setter;
    }

    /**
     * Codes 14 to 20 are the stream and LOB codes, whose handlers in createValue are the stream,
     * long-character, Blob and Clob classes; 21 and higher are not long.
     */
    public boolean isLongType(int type)
    {
        switch(type)
        {
        case 14:
        case 15:
        case 16:
        case 17:
        case 18:
        case 19:
        case 20:
            return true;
        }
        return false;
    }
    
    public String getNativeName(String name)
    {
    	return null;
    }

    /**
     * Drops a protocol whose connection attempt was abandoned (a login that finished after its
     * timeout): it is closed quietly and marked closed, mode 1 telling every user it is gone.
     */
    public void discard()
    {
        // A second call after a completed discard returns at once, so onClose is not run twice.
        if (mode == 1 && stopped)
            return;
        try
        {
            // A failure in onClose is swallowed so that markClosed and the mode change still
            // happen.
            onClose();
        }
        catch (SQLException e) {}
        markClosed();
        mode = 1;
    }

    /**
     * Capabilities of the protocol. The generic protocol has none of them; a subclass that
     * implements one says so by overriding the method.
     */
    public boolean supportsQueryTimeout()
    {
        return false;
    }

    public boolean supportsCancel()
    {
        return false;
    }

    public boolean supportsBlobs()
    {
        return false;
    }

    public boolean supportsArrays()
    {
        return false;
    }

    public boolean supportsUnicodeStream()
    {
        return false;
    }

    public boolean supportsColumnNameKeys()
    {
        return false;
    }

    public boolean canReturnEmptyResult()
    {
        return false;
    }

    public boolean keepSelectStar()
    {
        return false;
    }

    public boolean alwaysUseNativeBatch()
    {
        return false;
    }

    /**
     * The default option bits of a bulk load on this connection: the bulkLoadOptions connection
     * property, 0 when it is not set or not a number.
     */
    public int getBulkOptions()
    {
        // Reads the raw property with surrounding blanks trimmed, e.g. " 5 " gives 5 and "abc"
        // gives 0; there is no range check on the result.
        String value = connectionProperties.getProperty("bulkLoadOptions");
        if (value == null)
            return 0;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    /**
     * Whether an update count the server did not report may be returned as -1 instead of 0.
     */
    public boolean allowsUnknownUpdateCount()
    {
        return false;
    }
}
