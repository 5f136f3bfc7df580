/*
 * Builds and sends the TDS RPC requests that open, execute, move, query and close a server cursor
 * for one statement, and reads the replies through the inherited token reader. The execute paths
 * each reset the request, pick a pending operation, bind a fixed sequence of reused TdsParameter
 * objects and call executeCommand, then consume tokens; cursor moves go through executeWithMode,
 * which binds its operands via sendCursorParams. Values later read from those same parameter
 * objects (status, flags, position, row count) feed getCursorType, getCursorMode and the position
 * queries. Server message 16954 switches the command to cursorless mode, after which reads defer
 * to the superclass and several cursor follow-up requests are skipped.
 */
package dratalix.jdbc.sqlserver.tds;

import java.sql.ResultSet;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.UtilException;

// A TDS RPC request to execute a cursor API statement
public final class TdsCursorCommand extends AbstractSqlRequest {

    private int concurrency;
    private int resultType;
    /**
     * Rows per fetch: starts at 1024, is narrowed by setFetchSize, and is sent as the row count
     * for forward-only read-only moves and as the trailing int of the execute requests.
     */
    private int fetchSize;
    /**
     * Cleared by the execute and send paths and set by getReadState, so the first getReadState
     * after a request returns 2 and later calls return 1.
     */
    private boolean describeSent;
    /**
     * Set only by checkToken on message 16954; once true, getCursorType reports forward-only and
     * readNextRow goes straight to the superclass.
     */
    private boolean cursorless;
    /**
     * Second packet stream, created on first use by getCursorConnection, on which opcode 256 info
     * requests run.
     */
    private PacketStream cursorConnection;

    private static String footprint      = "$Revision: #7 $";
    /**
     * Set true only by executePrepared with opcode 2; cleared after each successful
     * executeWithMode and after executePrepared with opcode 1.
     */
    private boolean cursorOpen = false;

    /**
     * Roles follow use rather than names: concurrencyRequest carries the fetch size or a row
     * count, and cursorTypeRequest carries the position operand; after an info request the
     * position and row count are read back from these two.
     */
    private TdsParameter setupRequest;
    private TdsParameter statusRequest;
    private TdsParameter flagsRequest;
    private TdsParameter concurrencyRequest;
    private TdsParameter cursorTypeRequest;
    private TdsParameter opRequest;
    private TdsParameter scrollRequest;

    private boolean useServerCursors;
    private TdsParameter paramRequest;
    private TdsParameter paramDataRequest;
    private String updatableTable;
    private TdsParameter paramDescRequest;
    /**
     * Set by sendRequest, executeNonFirst and sendFallbackRequest; cleared by return status
     * 0x0010, by message 16954, and once reprepareIfNeeded has run.
     */
    private boolean pendingPrepare;
    /**
     * Set by processPending and cleared by the send paths; readNextRow issues its extra
     * forward-only fetch only while it is false.
     */
    private boolean rowsPending;

    /**
     * Read only by computeFlags, where a nonzero value downgrades an updatable request on the
     * non-metadata path.
     */
    public int cursorSetting;

    /**
     * The fetch size starts at 1024 until setFetchSize is called, and the command starts outside
     * cursorless mode with no second stream.
     */
    public TdsCursorCommand(TdsConnection connection,
                            PacketStream stream,
                            PacketChannel out,
                            boolean batchMode,
                            int resultType,
                            int concurrency,
                            String updatableTable,
                            boolean useServerCursors,
                            int cursorSetting,
                            boolean forBrowse,
                            boolean forXml) {
        super(connection, stream, out, batchMode);
        this.resultType = resultType;
        this.concurrency = concurrency;

        this.updatableTable = updatableTable;

        this.useServerCursors = useServerCursors;

        this.cursorSetting = cursorSetting;
        this.forBrowse = forBrowse;
        this.forXml = forXml;


        this.cursorless = false;
        this.fetchSize = 1024;
        this.cursorConnection = null;
    }

   /**
    * Also decides whether flushFetch, sendCursorParams and executeForwardOnly treat a forward-only
    * cursor as streaming read-only rows.
    */
   public boolean isUpdatableServerCursor() {
        // Metadata tokens are read only for useServerCursors statements whose concurrency is
        // CONCUR_UPDATABLE.
        return (useServerCursors && concurrency == ResultSet.CONCUR_UPDATABLE);
    }

   @Override
   public boolean readToken(byte tokenType, WarningChain out) throws SQLException {
       try
        {

            // Token 121 carries a four-byte little-endian return status; a status of 0x0010 clears
            // pendingPrepare so reprepareIfNeeded sends nothing. Any other token goes to the
            // superclass.
            switch (tokenType) {
            // return status token
            case 121:
                returnValue = stream.readIntLE();
                hasReturnValue = true;
                if (returnValue == 0x0010)
                    pendingPrepare = false;
                break;

            default:
                return super.readToken(tokenType, out);

            }
            return true;
        }
        catch (UtilException utilError) {
            // Low-level read failures are turned into SQLException by the connection's error
            // factory.
            throw connection.errorFactory.translateException(utilError);
        }
    }

   @Override
   protected void createParams() {
        // These objects are created here and rebound on each request, so a value stays in them
        // between a request and the later reads of its reply.
        setupRequest    = new TdsParameter(connection, maxPrecision);
        statusRequest   = new TdsParameter(connection, maxPrecision);
        flagsRequest    = new TdsParameter(connection, maxPrecision);
        concurrencyRequest = new TdsParameter(connection, maxPrecision);
        cursorTypeRequest = new TdsParameter(connection, maxPrecision);
        opRequest       = new TdsParameter(connection, maxPrecision);
        scrollRequest   = new TdsParameter(connection, maxPrecision);
        super.createParams();
    }

   /**
    * The result is the smaller of the request and a cap, where the cap is configFetchSize when
    * positive and 1024 otherwise; a request of zero or less keeps the cap. Example: (50, 0) gives
    * 50, (5000, 2000) gives 2000, (0, 300) gives 300.
    */
   public void setFetchSize(int fetchSize, int configFetchSize) {
        if (configFetchSize > 0)
            this.fetchSize = configFetchSize;
        else
            this.fetchSize = 1024;

        if (fetchSize > 0) {
            if (fetchSize < this.fetchSize)
                this.fetchSize = fetchSize;
        }
    }

   @Override
   protected void executeFirst(SqlServerStatement stmt, WarningChain out)
       throws SQLException {

        // reset clears the previous parameter list before the fixed positional order is rebuilt:
        // handle, parameter definitions, statement text, then three ints.
        reset();
        describeSent = false;

        setPendingOp(3, 0);

        // The handle is bound with no value; onFlush later reads columnCodec.value to decide
        // whether there is a handle to close.
        columnCodec.bindStringValue((byte)0x26, false, true, 4, 0, 0, null);
        addParam(columnCodec);

        // Add parms for the statement text:
        if (paramList.size() == 0) {
            // With no bound parameters the definitions parameter is sent as a null string of
            // length -1.
            paramBuffer.bindStringValue((byte)0x63, true, false, 0, -1, 0, null);
        }
        addParam(paramBuffer);
        textParam.bindStringValue((byte)0x63, true, false, sql.length(), sql.length(), 0, sql);
        addParam(textParam);

        scrollRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, 1);
        addParam(scrollRequest);

        statusRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeRequestType());
        addParam(statusRequest);


        flagsRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeFlags());
        addParam(flagsRequest);
        executeCommand(stmt);

        // Mode 4 consumes the whole reply before the method returns.
        readTokens(4, out);

        // without a server cursor the results are read a second time
        if (cursorless) {
            readTokens(4, out);
        }
    }

   @Override
   protected void sendRequest(WarningChain out) throws SQLException {

        describeSent = false;

        // Operation 4 gets option 2 only when column metadata already exists and at most one
        // result set was seen; otherwise option 0.
        if (columns != null && resultSetCount <= 1) {
            setPendingOp(4, 2);
        } else {
            setPendingOp(4, 0);
        }

        // Reuse the handle parameter as input only
        columnCodec.output = false;
        columnCodec.nullable = true;
        columnCodec.actualLength = 4;
        addParam(columnCodec);

        setupRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, 0);
        addParam(setupRequest);

        statusRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeRequestType());
        addParam(statusRequest);


        flagsRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeFlags());
        addParam(flagsRequest);

        // This slot carries the fetch size, not a concurrency value.
        concurrencyRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, fetchSize);
        addParam(concurrencyRequest);
        // Marks a prepare as outstanding, which lets readNextRow fetch more and processPending
        // send operation 9 afterwards.
        pendingPrepare = true;
        rowsPending = false;

        rebindParams();
    }

   /**
    * Used by executeAlt in cursorless mode: operation 12 with only the handle, followed by
    * rebindParams.
    */
   protected void sendReexecute(WarningChain out) throws SQLException {
        setPendingOp(12, 0);

        columnCodec.output = false;
        columnCodec.nullable = true;
        columnCodec.actualLength = 4;
        addParam(columnCodec);
        rebindParams();
    }


   @Override
   protected void executeNonFirst(SqlServerStatement stmt, WarningChain out) throws SQLException {

        // Same shape as executeFirst but operation 5, with setupRequest zero after the handle and
        // the fetch size in place of the scroll int; the reply is drained by flushFetch instead of
        // being read twice.
        reset();
        describeSent = false;

        setPendingOp(5, 0);

        columnCodec.bindStringValue((byte)0x26, false, true, 4, 0, 0, null);
        addParam(columnCodec);

        setupRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, 0);
        addParam(setupRequest);

        // Add parms for the statement text:
        if (paramList.size() == 0) {
            paramBuffer.bindStringValue((byte)0x63, true, false, 0, -1, 0, null);
        }
        addParam(paramBuffer);
        textParam.bindStringValue((byte)0x63, true, false, sql.length(), sql.length(), 0, sql);
        addParam(textParam);

        statusRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeRequestType());
        addParam(statusRequest);


        flagsRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeFlags());
        addParam(flagsRequest);

        concurrencyRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, fetchSize);
        addParam(concurrencyRequest);
        pendingPrepare = true;
        rowsPending = false;

        rebindParams();
        executeCommand(stmt);
        flushFetch(out);
    }

   @Override
   protected void sendFallbackRequest(WarningChain out) throws SQLException {
        describeSent = false;
        // Operation 2 sends no handle parameter; the definitions parameter and user values are
        // added only when parameters are bound, after the fixed ints.
        setPendingOp(2, 0);

        setupRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, 0);
        addParam(setupRequest);

        textParam.bindStringValue((byte)0x63, true, false, sql.length(), sql.length(), 0, sql);
        addParam(textParam);

        statusRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeRequestType());
        addParam(statusRequest);


        flagsRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, computeFlags());
        addParam(flagsRequest);

        concurrencyRequest.bindIntValue((byte)0x26, true, true, 4, 4, 0, fetchSize);
        addParam(concurrencyRequest);
        if (paramList.size() != 0) {
            addParam(paramBuffer);
            rebindParams();
        }
        pendingPrepare = true;
        rowsPending = false;
    }

   @Override
   protected void executeDefault(SqlServerStatement stmt, WarningChain out) throws SQLException {
        // reset must precede sendFallbackRequest, which only appends parameters.
        reset();
        sendFallbackRequest(out);
        executeCommand(stmt);
        flushFetch(out);
    }

   @Override
   protected void executeAlt(SqlServerStatement stmt, WarningChain out) throws SQLException {
        reset();
        // Cursorless commands re-execute by handle through sendReexecute; others send operation 4
        // through sendRequest.
        if (cursorless)
            sendReexecute(out);
        else
            sendRequest(out);
        executeCommand(stmt);
        flushFetch(out);
    }

    private final void flushFetch(WarningChain out) throws SQLException {
        // A forward-only read-only cursor reads in mode 1 and leaves the rest to readNextRow;
        // otherwise mode 4 reads the whole reply and, unless cursorless or an updatable server
        // cursor, the cursor is closed at once with opcode 1 option 0.
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY && !isUpdatableServerCursor()) {
            readTokens(1, out);
        }
        else {
            readTokens(4, out);
            if (!cursorless && !isUpdatableServerCursor())
                closeCursor(out);
        }
    }

    /**
     * executeWithMode.
     * Call the cursor API with a specific opcode and options.
     * Opcode 256 is an info request and runs on a separate stream.
     * @param opcode The cursor API operation.
     * @param option The option parameter for the operation.
     **/
   private final void executeWithMode(int opcode, int option, WarningChain out)
        throws SQLException {

        PacketStream savedStream = null;
        // lastToken is saved before the swap so the main stream's parser state can be put back.
        byte savedToken = lastToken;
        try {
            // Info requests swap in the second stream and a cleared lastToken; the finally block
            // restores both even when the request throws.
            if (opcode == 256) {
                savedStream = stream;
                stream = getCursorConnection();
                lastToken = 0;
            }
            reset();
            sendCursorParams(opcode, option, out);
            executeCommand((SqlServerStatement) null);
            if (opcode == 256) {
                readTokens(3, out);
            } else {
                // Tokens are read in mode 1 only for TDS version 2 or higher, but readState is set
                // to 2 either way.
                if (connection.getTdsVersion() >= 2)
                    readTokens(1, out);
                readState = 2;
            }
            // Reached only when no exception was thrown, info requests included.
            cursorOpen = false;
        }
        finally {
            // The info reply comes on the cursor's own stream, read with no row pending: a row
            // left half read on this one stays there, to be skipped before this stream's next
            // request.
            if (opcode == 256) {
                stream = savedStream;
                lastToken = savedToken;
            }
        }
    }

    private final void sendCursorParams(int opcode, int option, WarningChain out) throws SQLException {
        // rowCount is zeroed so the reply's count starts fresh; four parameters follow in order:
        // handle, opcode, position operand and row count.
        setPendingOp(7, 2);
        rowCount = 0;

        //cursor id
        setupRequest.output = false;
        addParam(setupRequest);

        // Add a param for the opcode parameter:
        opRequest.bindIntValue((byte)0x26, true, false, 4, 4, 0, opcode);
        addParam(opRequest);

        // Only the positioning operations pass the option as row number
        int p4 = (opcode == 16 || opcode == 32)
                 ? option : 1;
        boolean infoOp = (opcode == 256);
        // For info requests the two boolean flags on the trailing ints are swapped, and their
        // values are read back by the position queries afterwards.
        cursorTypeRequest.bindIntValue((byte)0x26, !infoOp, infoOp, 4, 4, 0, p4);
        addParam(cursorTypeRequest);

        // p5: row count
        int nrows;
        // The row count is 0 only for opcode 1 or 8 with option 0, as closeCursor and
        // releaseCursor send. Example: fetchFirst (1, 1) and fetchAt (16, 5) pass the check and
        // get fetchSize on a forward-only read-only cursor, else 1.
        if (opcode != 1 && opcode != 8 || option != 0) {
            if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY && !isUpdatableServerCursor())
                nrows = fetchSize;
            else
                nrows = 1;
        } else
            nrows = 0;

        concurrencyRequest.bindIntValue((byte)0x26, !infoOp, infoOp, 4, 4, 0, nrows);

        addParam(concurrencyRequest);
    }

    @Override
    public int getReadState() {
        // Outside cursorless mode the first call after a send returns 2 and sets describeSent, so
        // later calls return 1 until the next send clears it.
        if (cursorless) {
            return super.getReadState();
        } else if (describeSent) {
            return 1;
        } else {
            describeSent = true;
            return 2;
        }
    }
    /**
     * reprepareIfNeeded.
     * Sends the pending prepare request, if any.
     */
    public void reprepareIfNeeded(WarningChain out) throws SQLException {
        // Operation 9 is sent with the handle as input only; pendingPrepare is cleared in finally
        // so a failed attempt is not repeated on the next call.
        if (pendingPrepare) {

            reset();
            setPendingOp(9, 0);

            setupRequest.output = false;
            addParam(setupRequest);

            try {
                executeCommand((SqlServerStatement) null);
                readTokens(3, out);
            } catch (SQLException sqe) {
                // error 16909 is ignored here
                if (sqe.getErrorCode() != 16909)
                    throw sqe;
            }
            finally {
                pendingPrepare = false;
            }
        }
    }

    @Override
    public boolean readNextRow(WarningChain out) throws SQLException {
        // When buffered rows run out, mode 3 finishes the reply; a forward-only cursor with a
        // prepare still pending and no rows from processPending then fetches with opcode 2 option
        // 1 and tries one more row.
        if (cursorless)
            return super.readNextRow(out);
        else if (super.readNextRow(out)) {
            return true;
        }

        readTokens(3, out);
        if (getCursorType() == ResultSet.TYPE_FORWARD_ONLY && pendingPrepare && !rowsPending) {
            executeWithMode(2, 1, out);
            if (super.readNextRow(out))
                return true;
            else
                readTokens(3, out);
        }
        return false;
    }
    /** The next row of the current result, fetching from the cursor as readNextRow does. */
    private final boolean hasMoreResults(WarningChain out) throws SQLException {
        return readNextRow(out);
    }

   @Override
   public void onFlush (WarningChain out) throws SQLException {
        // A finished command whose handle value is null drains the remaining tokens instead of
        // sending a close.
        if (done && columnCodec.value.isNull()){
            drainToEnd(out);
        }

        // Nothing to close without a handle value.
        if (columnCodec.value == null || columnCodec.value.isNull())
            return;
        reset();
        // Operation 6 with the handle as input closes it; the reply is read in mode 3.
        setPendingOp(6, 0);

        columnCodec.nullable = true;
        columnCodec.output = false;
        columnCodec.actualLength = 4;
        addParam(columnCodec);
        executeCommand((SqlServerStatement) null);
        readTokens(3, out);
    }

    public boolean executeForwardOnly(WarningChain out) throws SQLException {
        // Forward-only read-only or cursorless commands just read on; others first move the cursor
        // with opcode 2 option 1.
        if (cursorless || getCursorType() == ResultSet.TYPE_FORWARD_ONLY && !isUpdatableServerCursor())
            return hasMoreResults(out);
        else {
            executeWithMode(2, 1, out);
            return hasMoreResults(out);
        }
    }

    public boolean executeWithSkip(WarningChain out) throws SQLException {
        executeWithMode(4, 1, out);
        return hasMoreResults(out);
    }

    public boolean fetchFirst(WarningChain out) throws SQLException {
        executeWithMode(1, 1, out);
        return hasMoreResults(out);
    }

    public boolean executeLast(WarningChain out) throws SQLException {
        executeWithMode(8, 1, out);
        return hasMoreResults(out);
    }

    public void closeCursor(WarningChain out) throws SQLException {
        // Option 0 with opcode 1 makes sendCursorParams send a row count of 0, unlike fetchFirst's
        // option 1.
        executeWithMode(1, 0, out);
    }

    public void releaseCursor(WarningChain out) throws SQLException {
        // Same as closeCursor but with opcode 8; the row count sent is 0.
        executeWithMode(8, 0, out);
    }

    /**
     * fetchAt.
     * Cursor operation: absolute positioning.
     */
    public boolean fetchAt(int absolutePosition, WarningChain out) throws SQLException {
        // Opcode 16 is one of the two whose option goes into the position operand, so
        // absolutePosition is passed through unchanged.
        executeWithMode(16, absolutePosition, out);
        return hasMoreResults(out);
    }

    /* fetchRelative()
     * Cursor operation: relative positioning.
     */
    public boolean fetchRelative(int number, WarningChain out) throws SQLException {
        // Opcode 32 also passes its option as the position operand, so a negative number reaches
        // the server as is.
        executeWithMode(32, number, out);
        return hasMoreResults(out);
    }

    /**
     * Get the current cursor row number.
     * Return zero for BEFORE_FIRST and AFTER_LAST.  Otherwise return
     * 1-based index.
     */
    public int getCurrentRow (WarningChain out) throws SQLException {
        executeWithMode (256, 0, out);
        // Example: a reply position of -1 gives 0, and 7 gives 7.
        int rowPos = cursorTypeRequest.value.getInt();
        // -1 is AFTER LAST. Make it zero.
        //
        if (-1 == rowPos)
            rowPos = 0;
        return rowPos;
    }

   public boolean isAfterLast(WarningChain out) throws SQLException {
        executeWithMode (256, 0, out);
        int rowPos = cursorTypeRequest.value.getInt();

        // Example: rows 10 and position -1 give true; rows 0 give false whatever the position.
        int rows = concurrencyRequest.value.getInt();

        // Empty sets are not after-last.
        if (rows == 0)
            return false;
        return(rowPos == -1);
    }

   public boolean isBeforeFirst(WarningChain out) throws SQLException {
        executeWithMode (256, 0, out);
        int rowPos = cursorTypeRequest.value.getInt();

        // Example: rows 10 and position 0 give true; rows 0 and position 0 give false.
        int rows = concurrencyRequest.value.getInt();

        // Empty sets are not before-first.
        if (rows != 0 && rowPos == 0)
            return true;
        return false;
    }

   public boolean isOnLastRow(WarningChain out) throws SQLException {
        executeWithMode (256, 0, out);
        int rowPos = cursorTypeRequest.value.getInt();
        int rows = concurrencyRequest.value.getInt();

        // Example: rows 10 and position 10 give true; rows 0 give false even at position 0.
        if (rows > 0 && rowPos == rows)
           return true;
        return false;
    }

   public boolean isOnFirstRow(WarningChain out) throws SQLException {
        executeWithMode (256, 0, out);
        // A value of exactly 1 in the position parameter means the cursor is on the first row.
        int status = cursorTypeRequest.value.getInt();
        return(status == 1);
    }

   public boolean isOpen()  throws SQLException {
        return(cursorOpen);
    }

   public void executePrepared(int opcode, BaseData[] params, WarningChain out) throws SQLException {
        reset();
        // Operation 1 sends the handle, the opcode, a constant 1, and a 0xe7 string of length 8000
        // bound with no value, then the row values.
        setPendingOp(1, 0);

        // handle param
        setupRequest.output = false;
        addParam(setupRequest);

        // opcode param
        if (paramRequest == null)
            paramRequest = new TdsParameter(connection, maxPrecision);
        paramRequest.bindIntValue((byte)0x26, true, false, 4, 4, 0, opcode);
        addParam(paramRequest);


        if (paramDescRequest == null)
            paramDescRequest = new TdsParameter(connection, maxPrecision);
        paramDescRequest.bindIntValue((byte)0x26, true, false, 4, 4, 0, 1);

        addParam(paramDescRequest);

        if (paramDataRequest == null)
            paramDataRequest = new TdsParameter(connection, maxPrecision);
        paramDataRequest.bindStringValue((byte)0xe7, true, false, 8000, 0, 0, null);
        addParam(paramDataRequest);

        // cursor values
        if (params != null) {
            for (int i = 0; i < params.length; ++i) {
                if (params[i] != null) {
                    TdsParameter param = new TdsParameter(connection, maxPrecision);
                    // Each non-null entry binds against metadata column i + 1, so a null entry
                    // adds no parameter and later values shift down in the list.
                    param.bindFromColumn(getCurrentMetadata().getColumn(i + 1), params[i]);
                    addParam(param);
                }
            }
        } else if (opcode == 4) {
            //insert default values
            TdsParameter param = new TdsParameter(connection, maxPrecision);
            param.bindStringValue((byte)0x63, true, false, Integer.MAX_VALUE, -1, 0,
                                         "INSERT " + updatableTable + " DEFAULT VALUES");
            addParam(param);
        }

        executeCommand((SqlServerStatement) null);
        flushFetch(out);

        // Opcode 1 is followed by a second request with cursor opcode 128 option 1, whose reply is
        // read and one row attempted before currentColumn resets; opcode 2 marks the cursor open.
        if (opcode == 1) {
            // finish up the extra request
             reset();
            sendCursorParams(128, 1, out);
            executeCommand((SqlServerStatement) null);

            if (connection.getTdsVersion() >= 2)
                readTokens(1, out);
            hasMoreResults(out);
            currentColumn = 0;
            cursorOpen = false;
        } else if (opcode == 2) {
            cursorOpen = true;
        }
    }

    @Override
    protected boolean checkToken(int messageNumber, byte state, byte severity) {
        // Message 16954 turns on cursorless mode and drops the pending prepare, returning false;
        // every other message returns true.
        if (messageNumber == 16954) { //cursorless
            cursorless = true;
            pendingPrepare = false;
            return false;
        } else
            return true;
    }


    @Override
    public void processPending(WarningChain out) throws SQLException {
        // rowsPending is set before the superclass reads, so readNextRow skips its extra fetch;
        // any pending prepare is then sent unless cursorless.
        rowsPending = true;
        super.processPending(out);
        if (!cursorless)
            reprepareIfNeeded(out);
    }

    private final PacketStream getCursorConnection() {
        // Created on first use and kept for later info requests.
        if (cursorConnection == null)
            cursorConnection = connection.createPacketStream();
        return cursorConnection;
    }

   public int getCursorType() throws SQLException {
       if (cursorless)
           return ResultSet.TYPE_FORWARD_ONLY;
       if (resultType == ResultSet.TYPE_FORWARD_ONLY)
           return ResultSet.TYPE_FORWARD_ONLY;
       // The status low byte decides: 1 gives scroll-sensitive, 8 scroll-insensitive, anything
       // else forward-only.
       switch(getStatusFlags()) {
        case 1:
          return ResultSet.TYPE_SCROLL_SENSITIVE;
        case 8:
          return ResultSet.TYPE_SCROLL_INSENSITIVE;
        default:
          return ResultSet.TYPE_FORWARD_ONLY;
        }
    }

   public int getStatusFlags() throws SQLException {
        int status = statusRequest.value.getInt();
        // Only the low byte is kept, so 0x6010 gives 0x10 and 0x1008 gives 0x08.
        return (status & 0xff);
   }

   public int getCursorMode() throws SQLException {
       if (concurrency == ResultSet.CONCUR_READ_ONLY)
           return ResultSet.CONCUR_READ_ONLY;
       // Example: a flags value of 0x2002 has bit 2 set and gives updatable, while 0x2001 gives
       // read-only.
       int mode = flagsRequest.value.getInt();
       if ((mode & 2) != 0)
           return ResultSet.CONCUR_UPDATABLE;
       else
           return ResultSet.CONCUR_READ_ONLY;
    }

   private final int computeRequestType() {
        int value;
        // Example: forward-only with flags 0x2001 gives 0x6010, with 0x2002 gives 4;
        // scroll-insensitive gives 8.
        switch(resultType) {
            case ResultSet.TYPE_FORWARD_ONLY:
                if ((computeFlags() & 1) != 0)
                    value = 0x6010;
                else
                    value = 4;
                break;
            case ResultSet.TYPE_SCROLL_INSENSITIVE:
                value = 8;
                break;
            case ResultSet.TYPE_SCROLL_SENSITIVE:
                value = 1;
                break;
            default:
                value = 4;
        }
        // Bit 0x1000 is added when parameters are bound and doneCount is not 4, so
        // scroll-insensitive with parameters gives 0x1008.
        if (super.paramList.size() > 0 && super.doneCount != 4)
            value |= 0x1000;
        return value;
    }

   private final int computeFlags() {
        int value;
        // Updatable requests downgrade to 1 for XML, scroll-insensitive, no updatableTable, or a nonzero
        // cursorSetting on the non-metadata path. Non-updatable requests use 2 only in browse mode.
        if (concurrency == ResultSet.CONCUR_UPDATABLE) {
            // Example: updatable, not XML, server cursors, scroll-sensitive with a table name
            // gives 0x2002; the same with a null table gives 0x2001.
            if (forXml)
                value = 1;
            else if (isUpdatableServerCursor()) {
                if (resultType != ResultSet.TYPE_SCROLL_INSENSITIVE && updatableTable != null)
                    value = 2;
                else
                    value = 1;
            } else if (cursorSetting != 0 || resultType == ResultSet.TYPE_SCROLL_INSENSITIVE || updatableTable == null)
                value = 1;
            else
                value = 2;
        } else {
            if (forBrowse)
                value = 2;
            else
                value = 1;
        }
        // Bit 0x2000 is added in every branch, so the result is 0x2001 or 0x2002.
        value |= 0x2000;
        return value;
    }

   public final int getParamCount() {
        // Counts the entries in columns, not those in paramList.
        return columns.length;
    }

   public final boolean isCursorless() {
        return cursorless;
    }

  /**
   * Runs an info request on the cursor.
   * @return the row count reported by the server
   **/
  public int getRowCount (WarningChain out) throws SQLException {
        // The row count comes back in concurrencyRequest, the same value isAfterLast and
        // isOnLastRow compare against.
        executeWithMode(256, 0, out);
        return concurrencyRequest.value.getInt();
  }
}
