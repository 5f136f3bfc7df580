package dratalix.jdbc.sqlserverbase;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

import dratalix.sqlserverutil.ObjectList;

/**
 * The protocol side of one statement: it holds the command, the parameter sets and the cursor
 * settings of a BaseStatement and runs them on the connection's protocol. A protocol subclass
 * (the driver's statement executor) does the server work in the hooks; the rest is shared here.
 * <p>
 * Result codes of nextResultType: 0 nothing read yet, 1 no more results, 2 a result set, 3 an
 * update count. Query modes: 0 prepare and execute, 1 prepared row batches, 2 inline row batches,
 * 3 execute with the values inlined.
 */
public abstract class ConnectionState {
    private static String footprint = "$Revision: #1 $";

    public AbstractProtocol connection;

    public SqlCommand sqlCommand;

    /** Where warnings of the statement are collected. */
    public WarningChain executionContext;

    /** The parameter sets (ParameterCollection) of the command; null when it has none. */
    public ObjectList parameterLists;

    /** The generated keys asked for, as the protocol reads them (set from the fields below by setCommand). */
    public String[] outputColumns;
    public boolean appendIdentity;
    /** Cursor type asked for by the statement; -1 when none. */
    public int cursorMode = -1;
    public IndexedValues cursorOptions;
    public IntArrayCursor lockOptions;
    public BasePreparedStatement owner;
    /** The same cursor type for the protocol's reads, 0 when none (a catalog query reads on past DONE tokens). */
    public int resultMode;
    /** Maximum rows (setMaxRows), 0 for no limit. */
    public int rowLimit;
    /** Maximum field size (setMaxFieldSize), 0 for the protocol default. */
    public int textSize;
    public String unsupportedReason;

    /** For catalog queries: the metadata call number and its arguments. */
    public int jdbcType;
    public ObjectList params;

    /* Generated keys. */
    public boolean returnGeneratedKeys;
    public String[] generatedKeyColumnNames;
    public ColumnList generatedKeyColumns;
    public String[] generatedColumns;
    public ColumnList columnInfo;
    public boolean generatedKeysRequested;

    /* Failover bookkeeping of the statement. */
    public int fetchMode;
    public LinkedList<Integer> rowPositions;
    public int savedRowPosition;

    public String originalSql;
    public String processedSql;
    public int queryMode;
    public List<Object> pendingResults;

    protected int fetchSize;
    protected int queryTimeout;
    protected int longDataCacheSize;
    protected int holdability;
    protected String cursorName;
    protected EscapeTranslator escapeTranslator;
    protected String preparedHandle;
    protected boolean executingUpdate;

    /** Output parameters delivered as cursors: their cursors, parameter indexes and columns. */
    protected ColumnMeta[] outputCursors;
    protected int[] outputIndexes;
    protected ColumnList[] outputColumnLists;

    protected ConnectionState() {
    }

    /*
     * Hooks of the protocol subclass.
     */

    /**
     * Installs the next command. A subclass finishes the previous one first and calls this.
     */
    public void setCommand(SqlCommand command) throws SQLException {
        sqlCommand = command;
        // A null command leaves originalSql null as well, so nothing reads the text of a previous
        // command.
        originalSql = (command == null) ? null : command.getSql();
        // The processed text belongs to the previous command and is built again for this one.
        processedSql = null;
        // Key columns named by the statement come back through an OUTPUT clause, otherwise the
        // identity value is asked for.
        outputColumns = (generatedKeyColumnNames != null) ? generatedKeyColumnNames : generatedColumns;
        // The identity value is asked for only when keys are requested and no column is named. For
        // example, returnGeneratedKeys with both name arrays null gives true.
        appendIdentity = returnGeneratedKeys && outputColumns == null;
    }

    /** Sends the current command with the current parameter sets. */
    public abstract void execute() throws SQLException;

    /** Reads on to the next result and returns its code. */
    public abstract int nextResultType() throws SQLException;

    /** The update count of the current result. */
    public abstract int updateCount() throws SQLException;

    /** The column metadata of the current result, merged into meta when it is given. */
    public abstract ColumnList describeColumns(ColumnList meta) throws SQLException;

    /** The cursor kind for the current result (the argument of createCursor). */
    public abstract int getResultMode();

    /** A new cursor of the given kind over the current result. */
    public abstract ColumnMeta createCursor(int kind);

    /** A new cursor matching the current command. */
    public abstract ColumnMeta getCursorType() throws SQLException;

    /** Runs the command once with all parameter sets. */
    public abstract void executeBatch() throws SQLException;

    /** The update counts of the batch just executed. */
    public abstract int[] getBatchCounts() throws SQLException;

    /** Whether metadata for a new result is waiting to be read. */
    public abstract boolean hasUpdateResult() throws SQLException;

    /** The metadata of generated identity values, or null when there are none. */
    public abstract ColumnList getIdentityMetadata() throws SQLException;

    /** The cursor over the generated identity values. */
    public abstract ColumnMeta getCursorFetcher() throws SQLException;

    /**
     * Sends a cancel for the running request; false when nothing was cancelled.
     */
    public abstract boolean cancel(int mode) throws SQLException;

    /** Forgets the state of a cancelled request. */
    public void cancel() throws SQLException {
        // Only the results still waiting are forgotten; the command, parameter sets and cursor
        // settings stay for a later execution.
        pendingResults = null;
    }

    /** Marks the command to be prepared again before its next execution. */
    public abstract void markNeedsPrepare() throws SQLException;

    /** Moves the executor to another protocol object (after a failover). */
    public abstract void attachConnection(AbstractProtocol protocol);

    public abstract boolean supportsResultSetType(int type);

    public abstract int getCursorHoldability(String cursor);

    public abstract boolean supportsPooling();

    /** Drops what is left of the current response. */
    public abstract void abortCommand() throws SQLException;

    public abstract BulkCopy getBulkCopier();

    public abstract boolean isTraceActive();

    /** Releases the executor. */
    public abstract void close() throws SQLException;

    /** Clears the per-execution state before the statement is used again. */
    public void reset() throws SQLException {
        // Cursor settings, limits and the prepared handle survive a reset; only what one execution
        // produced is cleared.
        parameterLists = null;
        pendingResults = null;
        processedSql = null;
        executingUpdate = false;
    }

    /*
     * Called by the statements.
     */

    /**
     * Binds the executor to the protocol and to the statement's warnings.
     */
    public void attach(AbstractProtocol protocol, WarningChain warnings) {
        executionContext = warnings;
        attachConnection(protocol);
    }

    public void setParameters(ObjectList sets) {
        parameterLists = sets;
    }

    public void setBatch(ObjectList sets) {
        parameterLists = sets;
    }

    /**
     * Binds a prepared statement's parameter set; a command with bound parameters goes out
     * prepared (its markers sent as parameters).
     */
    public void bindParameters(ParameterCollection values) throws SQLException {
        // A single set is wrapped in a one-element list, so execute and executeBatch always see a
        // list of sets.
        ObjectList one = new ObjectList();
        one.add(values);
        parameterLists = one;
        // The new values go out with parameter markers, so the command is prepared again even if a
        // handle exists.
        markNeedsPrepare();
    }

    /**
     * The generic protocol cannot ask the server for parameter types; the collection stays
     * undescribed and the statement infers the types itself.
     */
    public void describeParameters(ParameterCollection values) throws SQLException {
    }

    public void setFetchSize(int rows) {
        fetchSize = rows;
    }

    public void setMaxFieldSize(int size) {
        textSize = size;
    }

    public void setMaxRows(int rows) {
        rowLimit = rows;
    }

    public void setQueryTimeout(int seconds) {
        queryTimeout = seconds;
    }

    public void setLongDataCacheSize(int size) {
        longDataCacheSize = size;
    }

    public void setCursorName(String name) {
        cursorName = name;
    }

    public String getCursorName() {
        return cursorName;
    }

    public void setHoldability(int holdability) {
        this.holdability = holdability;
    }

    public int getHoldability() {
        return holdability;
    }

    public void setCursorOptions(int mode, IndexedValues options, IntArrayCursor locks) {
        cursorMode = mode;
        // A statement without a cursor (-1) reads with mode 0. Any other mode is passed on
        // unchanged.
        resultMode = (mode == -1) ? 0 : mode;
        cursorOptions = options;
        lockOptions = locks;
    }

    public void setEscapeTranslator(EscapeTranslator translator) {
        escapeTranslator = translator;
    }

    public void setExecutingUpdate(boolean executing) {
        executingUpdate = executing;
    }

    public void setPreparedHandle(String handle) {
        preparedHandle = handle;
    }

    public String getPreparedHandle() {
        return preparedHandle;
    }

    /**
     * The parse flags the command needs: parameter markers ask for the candidate queries that give
     * the parameters' types.
     */
    public int analyze(String sql) {
        // Any '?' sets the flag, even one inside a quoted literal or comment. Null text or text
        // without a marker gives 0.
        return (sql != null && sql.indexOf('?') >= 0) ? SqlCommand.CANDIDATES : 0;
    }

    /** The column that identifies a row for keyset cursors; none in the generic protocol. */
    public String getRowIdColumn() throws SQLException {
        return null;
    }

    public abstract boolean supportsPositionedUpdates();

    public boolean supportsNativeBatch() {
        return connection.supportsBatchUpdates();
    }

    /** Batched statements can be sent as one text when the protocol reads several results. */
    public boolean canConcatenateBatch(ObjectList entries) {
        return connection.supportsMultipleResults();
    }

    /**
     * Joins the statements of a batch: the line break ends a trailing line comment, the semicolon
     * ends the statement (SqlCommand counts statements at semicolons).
     */
    public String getStatementSeparator() {
        // For example, "SELECT 1 -- note" followed by this separator ends the comment before the
        // semicolon closes the statement.
        return "\n;";
    }

    public boolean hasPendingResults() {
        return connection.hasPendingResults();
    }

    /** The protocol, which decides how unknown update counts are reported. */
    public AbstractProtocol getSession() {
        return connection;
    }

    public void registerCursor(int kind, ColumnMeta cursor) {
        // The kind is stored on the cursor itself, which makes it the cursor's channel.
        cursor.channelIndex = kind;
    }

    /** Most parameters one request may carry. */
    public int getParameterLimit() {
        // Callers that split work by parameter count rely on this bound.
        return 2100;
    }

    public boolean usesPreparedRowBatch() {
        return queryMode == 1;
    }

    public boolean usesInlineRowBatch() {
        return queryMode == 2;
    }

    public boolean isInlineExecute() {
        return queryMode == 3;
    }

    /** How rows are fetched: 0 plain, 1 by key (set by the statement as fetchMode). */
    public int getMode() {
        return fetchMode;
    }

    public SqlCommand getSqlCommand() {
        return sqlCommand;
    }

    /**
     * Reads on until every result is consumed, so output parameters are delivered.
     */
    public void ensureFetched() throws SQLException {
        int type;
        do {
            // Result sets and update counts are skipped. Any other code, 1 or a 0, ends the loop.
            type = nextResultType();
        } while (type == 2 || type == 3);
    }

    public ColumnMeta[] getColumnMetas() {
        return outputCursors;
    }

    public int[] getIndexes() {
        return outputIndexes;
    }

    /** The columns of the index-th output cursor (0-based). */
    public ColumnList getColumnMeta(int index) {
        // Null when the command returned no output cursors. An index outside the array throws.
        return (outputColumnLists == null) ? null : outputColumnLists[index];
    }

    /**
     * A batch failure with the counts gathered so far.
     */
    public BatchException toBatchException(SQLException e, int[] counts) {
        // An existing BatchException is reused and its counts are replaced, so the caller's counts
        // always win.
        if (e instanceof BatchException) {
            ((BatchException) e).setUpdateCounts(counts);
            return (BatchException) e;
        }
        return new BatchException(e, counts);
    }

    /**
     * The parameter's value written as an SQL literal.
     */
    public String toLiteral(ParameterValue p) throws SQLException {
        ExceptionFactory ef = connection.messages;
        // A null value is checked before the switch, so no typed getter is ever called on it.
        if (p.isNull()) {
            return "NULL";
        }
        switch (p.sqlType) {
        case Types.BIT:
        case Types.BOOLEAN:
            // BIT and BOOLEAN are written as the numbers 1 and 0, not as TRUE or FALSE.
            return p.getBoolean(ef) ? "1" : "0";
        case Types.TINYINT:
        case Types.SMALLINT:
        case Types.INTEGER:
        case Types.BIGINT:
            return String.valueOf(p.getLong(ef));
        case Types.REAL:
        case Types.FLOAT:
        case Types.DOUBLE:
            return String.valueOf(p.getDouble(ef));
        case Types.DECIMAL:
        case Types.NUMERIC:
            BigDecimal d = p.getBigDecimal(ef);
            // toPlainString never gives an exponent. For example, 1E+3 is written as 1000.
            return d.toPlainString();
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
        case Types.BLOB:
            byte[] bytes = p.getBytes(-1, ef);
            // Two hex digits per byte after the "0x" prefix; an empty array gives "0x" alone.
            StringBuilder hex = new StringBuilder(2 + 2 * bytes.length).append("0x");
            for (byte b : bytes) {
                // The mask drops the sign extension of negative bytes, and forDigit gives
                // lowercase letters. For example, the bytes 0x0A and 0xFF give "0x0aff".
                hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
            }
            return hex.toString();
        case Types.DATE:
            // The java.sql toString forms are quoted as text.
            return quote(p.getDate(ef).toString());
        case Types.TIME:
            return quote(p.getTime(ef).toString());
        case Types.TIMESTAMP:
            return quote(p.getTimestamp(ef).toString());
        default:
            // Every other type is turned into VARCHAR text. With Unicode support it gets the N
            // prefix, so the server reads it as national text.
            Object text = p.getValueAs(Types.VARCHAR, -1, connection.connection, ef);
            String literal = quote(String.valueOf(text));
            return connection.supportsUnicode() ? "N" + literal : literal;
        }
    }

    private static String quote(String s) {
        // Embedded quotes are doubled. For example, O'Brien becomes 'O''Brien'.
        return "'" + s.replace("'", "''") + "'";
    }
}
