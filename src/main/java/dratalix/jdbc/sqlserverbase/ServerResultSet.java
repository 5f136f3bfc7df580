/*
 * Adapts a server cursor (ColumnMeta) to the JDBC ResultSet interface. Value getters check state,
 * index and column order, fetch a BaseData from the cursor under a type code and convert it.
 * Updaters build a BaseData through the connection's protocol and hand it to the cursor, which
 * holds it until updateRow, insertRow or a discard. initFromStatement or initFromConnection must
 * run first, because they set the lock, error factory and cursor that every other method reads.
 * Most public methods lock on the connection, and streams handed out by getters are tracked so
 * moves and close can shut them.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.NClob;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Calendar;
import java.util.Map;

/**
 * Column reads on a cursor of kind 1 must go left to right within a row. lastColumn tracks this
 * and every move resets it; other cursor kinds allow any read order.
 */
public class ServerResultSet implements ResultSet
{
    private static String footprint = "$Revision: #5 $";

    /**
     * Owning statement, or null when built by initFromConnection. A null here makes close and move
     * rethrow failover errors instead of recovering, and getStatement then returns null.
     */
    BaseStatement statement;
    /**
     * Holds the protocol whose presence and mode decide whether this result set is open, and it is
     * the object that most public methods lock on.
     */
    BaseConnection connection;

    /**
     * Same WarningChain instance the cursor writes to; prepareMove clears it on every cursor move,
     * and clearWarnings clears it on request.
     */
    WarningChain warnings;

    /**
     * Column descriptions indexed from 1; findColumn on this list answers 0 for a name it does not
     * know.
     */
    ColumnList columns;

    /**
     * close sets this to null once the cursor close succeeds or its error is handled by failover,
     * and every open check tests it first.
     */
    ColumnMeta cursor;

    /**
     * Upper bound for column indexes: valid values run from 1 to columnCount, so with 4 columns an
     * index of 0 or 5 raises error 6006.
     */
    protected int columnCount;
    /**
     * Highest column read since the last move. It starts at -1 and prepareMove resets it to 0, so
     * no index is at or below it and the first read of any column passes the re-read check.
     */
    int lastColumn = -1;
    /**
     * Null flag of the most recent getter, returned by wasNull. Stream getters set it from whether
     * a stream came back rather than from the value.
     */
    protected boolean lastWasNull;
    /**
     * Limit handed to value conversions; Integer.MAX_VALUE means no limit, and setFieldLimit maps
     * 0 to that value.
     */
    protected int maxFieldSize = Integer.MAX_VALUE;
    /**
     * Despite the name, true when the cursor kind is 1. It makes reading a lower or equal column
     * index an error, and it makes closeStreams(true) close the open streams.
     */
    protected boolean endOfData;
    /**
     * True while endOfData has not been computed. The first column read or stream close queries
     * the cursor kind once and clears this flag, so the kind is not read again for this result
     * set.
     */
    protected boolean endChecked = true;
    /**
     * When true, each getter calls checkCanUpdate before reading. next() on an insensitive result
     * set sets it false while rows remain and back to true once next() returns false.
     */
    protected boolean needsCheck = true;

    /**
     * Builds every SQLException this class raises itself. It is taken from the statement or the
     * connection before any other step, so later checks can fail with a proper error.
     */
    protected ExceptionFactory errors;

    /**
     * Streams and Readers handed out by getters and not yet closed. It is null when none are
     * tracked, which lets each method skip closeStreams with a single null test.
     */
    protected dratalix.sqlserverutil.ObjectList openStreams;

    /**
     * After initialization this is the connection, so all result sets of one connection serialize
     * on one monitor. Before initialization it is null, and entering a synchronized block on it
     * would throw NullPointerException.
     */
    protected Object lock; // synchronization object

    /**
     * Copied from the cursor. TYPE_FORWARD_ONLY makes checkUnsupported reject scrolling and makes
     * isBeforeFirst fetch a row ahead.
     */
    private int resultSetType;
    /**
     * Copied from the cursor. Only CONCUR_UPDATABLE permits updates, and only then do moves
     * discard pending changes.
     */
    private int concurrency;
    /**
     * Reported by getFetchSize and pushed to the cursor by setFetchSize; it is 0 when the result
     * set is built from a connection.
     */
    private int fetchSize;
    /**
     * Only stored and returned; nothing in this class passes it on to the cursor.
     */
    private int fetchDirection = ResultSet.FETCH_UNKNOWN;
    /**
     * True only for result sets that are both forward-only and read-only; it decides whether
     * next() toggles needsCheck.
     */
    private boolean insensitive = false;
    /**
     * True when isBeforeFirst has already advanced the cursor onto the first row. The next call to
     * next() consumes this row instead of moving the cursor.
     */
    private boolean pendingRow;
    /**
     * Set by moveToInsertRow and cleared by moveToCurrentRow. While it is true, the row-state
     * checks are skipped, and updateRow, deleteRow and refreshRow are refused.
     */
    private boolean onInsertRow;

    /**
     * When true, getStatement returns null even though a statement is held.
     */
    boolean hideStatement = false;

    /**
     * Leaves every field unset. One of the init methods must run before any other call, because
     * lock, cursor and errors are still null.
     */
    public ServerResultSet()
    {
    }

    /**
     * Builds a result set over a statement's cursor by running initFromStatement.
     */
    public ServerResultSet(BaseStatement statement, ColumnList columns, ColumnMeta cursor) throws SQLException
    {
        initFromStatement(statement, columns, cursor);
    }

    /**
     * Binds this result set to a statement and its cursor, copies the limits, fetch settings, type
     * and concurrency, and then marks the cursor open.
     */
    final void initFromStatement(BaseStatement statement, ColumnList columns, ColumnMeta cursor) throws SQLException
    {
        // Set the error factory first
        errors = statement.errorFactory;

        this.statement = statement;
        this.columns = columns;

        // The count sets the valid index range, 1 to columnCount, for every getter and updater.
        columnCount = columns.getCount(1);

        // The warning chain is shared with the cursor. Whichever side creates it first, both
        // then hold the same instance, and that instance collects the warnings returned by
        // getWarnings().
        if (cursor.command == null)
        {
            warnings = new WarningChain(errors.getMessages());
            cursor.setWarningChain(warnings);
        }
        else
        {
            warnings = cursor.command;
        }

        this.cursor = cursor;

        // A max-row limit of 0 or less is not pushed to the cursor; only positive limits reach it.
        if (statement.maxRows > 0)
            cursor.setMaxRows(statement.maxRows);

        this.fetchSize = statement.getFetchSize();
        this.resultSetType = cursor.getType();
        this.concurrency = cursor.getConcurrency();

        // Being both forward-only and read-only makes the set insensitive, which lets next() skip
        // the per-read row checks while rows remain.
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY)
            insensitive = true;

        this.fetchDirection = statement.getFetchDirection();

        connection = statement.connection;

        // The cursor is marked open only after all settings are copied, so an exception thrown
        // earlier in this method leaves it unmarked.
        cursor.markOpen();

        // Locking on the connection makes work on this result set exclusive with every other user
        // of the same connection object.
        lock = connection;

        pendingRow = false;
    }

    /**
     * Variant for result sets that belong to no statement: there is no max-row limit, the fetch
     * size is 0 and the fetch direction is unknown.
     */
    final void initFromConnection(BaseConnection connection, ColumnList columns, ColumnMeta cursor) throws SQLException
    {
        // Set the error factory first
        errors = connection.exceptionTranslator;

        // A null statement makes close and move rethrow failover errors, makes getStatement return
        // null, and skips the max-rows test in setFetchSize.
        statement = null;

        this.columns = columns;
        columnCount = columns.getCount(1);

        // Reuses the cursor's warning chain when it already has one; otherwise it creates a chain
        // and gives it to the cursor.
        if (cursor.command == null)
        {
            warnings = new WarningChain(errors.getMessages());
            cursor.setWarningChain(warnings);
        }
        else
        {
            warnings = cursor.command;
        }

        this.cursor = cursor;
        this.fetchSize = 0;
        this.resultSetType = cursor.getType();
        this.concurrency = cursor.getConcurrency();

        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY && concurrency == ResultSet.CONCUR_READ_ONLY)
            insensitive = true;

        this.fetchDirection = ResultSet.FETCH_UNKNOWN;
        this.connection = connection;

        cursor.markOpen();

        lock = this.connection;

        pendingRow = false;
    }

    /**
     * Reports closed when the cursor is gone, or when the connection's protocol is missing or in
     * mode 1. It never throws, unlike the same test elsewhere, which raises error 6009.
     */
    @Override
    public boolean isClosed() throws SQLException
    {
        synchronized (lock)
        {
            return (cursor == null || connection.protocol == null || connection.protocol.mode == 1);
        }
    }

    /**
     * Rejects scrolling operations on forward-only result sets with error 6003 naming the method;
     * for other result set types it returns without effect.
     */
    final void checkUnsupported(String name) throws SQLException
    {
        if (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
            throw connection.exceptionTranslator.createException(6003,
                            new String[]
                            {   name });
    }

    /**
     * Requires an updatable result set (error 6054) and, unless index is -1, a writable column
     * (error 6055). Row-level operations pass -1 to skip the column test.
     */
    final void checkUpdateColumn(int index) throws SQLException
    {
        if (concurrency != ResultSet.CONCUR_UPDATABLE)
            throw connection.exceptionTranslator.createException(6054);

        if (index != -1)
        {
            if (!columns.getColumn(index).isWritable())
                throw connection.exceptionTranslator.createException(6055);
        }
    }

    /**
     * Works in a set order: streams are closed first so they do not outlive the cursor, then the
     * cursor is closed, and then the statement forgets this result set.
     */
    @Override
    public void close() throws SQLException
    {
        synchronized (lock)
        {
            // Free up open streams on this result set.
            if (openStreams != null)
                closeStreams(false);

            // The cursor is closed only while the connection is usable. Otherwise it stays
            // referenced, and isClosed already reports true through the protocol test.
            if (cursor != null && connection.protocol != null && connection.protocol.mode != 1)
            {
                try
                {
                    cursor.close();
                }
                catch (SQLException e)
                {
                    // Without a statement, or for an error the connection does not treat as
                    // failover, the error propagates and cursor stays set. A failover error is
                    // absorbed by failing the connection over with this statement.
                    if (statement == null || !connection.isFailoverError(e))
                        throw e;

                    connection.failover(statement);
                }

                // Reached only after a successful close or a failover, so later calls see the
                // result set as closed.
                cursor = null;
            }

            if (statement != null)
            {
                // Runs even when the cursor was not closed above, so a result set on a dead
                // connection is still detached from its statement.
                statement.removeResult(this);
                // Also clears the statement's queued pendingResults list when there is one.
                if (statement.statementImpl != null && statement.statementImpl.pendingResults != null)
                    statement.statementImpl.pendingResults.clear();
            }
        }
    }

    /**
     * Closes every tracked stream and drops the list. With nextKnown false this always happens.
     * With nextKnown true, which callers pass just before a column read or update, streams are
     * closed only when endOfData is true and otherwise stay readable.
     */
    protected void closeStreams(boolean nextKnown)
    {
        if (openStreams == null)
            return;
        // Computes the cursor-kind flag lazily in the same way the getters do, in case no getter
        // has run yet.
        if (endChecked)
        {
            endChecked = false;
            endOfData = (cursor.getCursorKind() == 1);
        }

        if (nextKnown && !endOfData)
            return;

        int n = openStreams.size();
        // Each entry is an InputStream or a Reader, because only the stream getters add to the
        // list. An IOException is swallowed, so one failing stream does not leave the others open.
        for (int i = 0; i < n; i++)
        {
            Object stream = openStreams.get(i);
            try
            {
                if (stream instanceof InputStream)
                    ((InputStream) stream).close();
                else
                    ((Reader) stream).close();
            }
            catch (IOException e)
            {
                // Ignore this.
            }
        }

        // Null means no streams are tracked; the next stream getter allocates a fresh list.
        openStreams = null;
    }

    /**
     * Shared preamble of cursor moves: it refuses a closed result set with error 6009, drops the
     * warnings of the previous row, closes all streams unconditionally, and resets lastColumn to 0
     * so every column of the new row can be read.
     */
    private final void prepareMove() throws SQLException
    {
        if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
            throw errors.createException(6009);

        warnings.clear();

        if (openStreams != null)
            closeStreams(false);

        lastColumn = 0;
    }

    /**
     * On an updatable result set, drops column values that were set but not written, and leaves
     * the insert row. next, previous, absolute, relative, first and last call it before moving;
     * read-only sets are left untouched.
     */
    public void resetRowState() throws SQLException
    {
        if (concurrency == ResultSet.CONCUR_UPDATABLE)
        {
            // Forget any changes the user has made.
            cursor.discardChanges();

            if (onInsertRow)
            {
                moveToCurrentRow();
            }
        }
    }

    /**
     * Returns the flag left by the last getter. Moves do not reset it, so before any read on a new
     * row it still holds the previous row's answer, or false if nothing was read.
     */
    @Override
    public boolean wasNull() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            return lastWasNull;
        }
    }

    /**
     * Guards reads and updateRow off the insert row. The cursor must report canUpdate and no row
     * may be pending from isBeforeFirst (error 6004, SQLSTATE 24000), and the row must not be
     * deleted (error 6089). On the insert row nothing is checked.
     */
    final void checkCanUpdate() throws SQLException
    {
        if (!onInsertRow)
        {
            if (!cursor.canUpdate() || pendingRow)
                throw errors.createException(6004, "24000");

            if (cursor.isDeletedRow())
                throw errors.createException(6089, "24000");
        }
    }

    /**
     * Same checks as checkCanUpdate without the pendingRow test, so column updaters do not fail
     * only because isBeforeFirst fetched a row ahead.
     */
    final void checkCanWrite() throws SQLException
    {
        if (!onInsertRow)
        {
            if (!cursor.canUpdate())
                throw errors.createException(6004, "24000");

            if (cursor.isDeletedRow())
                throw errors.createException(6089, "24000");
        }
    }

    /**
     * Refuses operations on the current row with error 6058 while the insert row is active.
     */
    final void checkNotInsertRow() throws SQLException
    {
        if (onInsertRow)
            throw errors.createException(6058);
    }

    /**
     * Resolves a column label to its 1-based index for the name overloads. A 0 from the column
     * list means not found and becomes error 6005, carrying the name and SQLSTATE 42S22.
     */
    final int findColumnIndex(String name) throws SQLException
    {
        int index = columns.findColumn(name);
        if (index == 0)
        {
            String[] params = new String[1];
            params[0] = name;
            throw errors.createException(6005, params, "42S22");
        }
        return index;
    }

    /**
     * Raises error 6006 with the index as text. It never returns normally, so callers go on only
     * with a valid index.
     */
    protected void throwBadIndex(int index) throws SQLException
    {
        Integer integer = new Integer(index);
        String[] params = new String[1];
        params[0] = integer.toString();
        throw errors.createException(6006, params, "42S22");
    }

    /**
     * Raises error 6007 (SQLSTATE HY010) when a column at or before the last one read is requested
     * on a cursor of kind 1.
     */
    protected void throwColumnReread(int index) throws SQLException
    {
        Integer integer = new Integer(index);
        String[] params = new String[1];
        params[0] = integer.toString();
        throw errors.createException(6007, params, "HY010");
    }

    /**
     * Sets the sequence shared by all value getters: open check (6009), index range (6006),
     * one-time cursor-kind lookup, order check, row check, stream closing, then a typed read whose
     * null flag is stored before conversion.
     */
    @Override
    public String getString(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            // For a set with 3 columns, indexes 0 and 4 are rejected here.
            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            // On a cursor of kind 1, a column may not be read again once a
            // later one has been read.
            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            // Example on a kind-1 cursor: reading 2 and then 5 passes because 5 > 2, but a later
            // read of 3 raises 6007 because 3 <= 5. Reading the same column twice also fails,
            // since the test uses <=.
            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            // Recorded before the row check and the read, so a read that fails below still counts
            // as done for the order rule.
            lastColumn = index;

            // 'needsCheck' is cleared for forward-only, read-only result sets
            // while rows remain, which skips the row state check below.
            if (needsCheck)
                checkCanUpdate();

            // With nextKnown true, a stream from an earlier column survives this read unless the
            // cursor kind is 1.
            if (openStreams != null)
                closeStreams(true);

            // The cursor is asked for the value under type code 10, and the String conversion,
            // bounded by maxFieldSize, happens in BaseData.
            BaseData col = cursor.getColumnValue(index, 10);
            // The null flag is captured before conversion, so wasNull reflects this read even if
            // the conversion then throws.
            lastWasNull = col.isNull();

            return col.getString(maxFieldSize, errors);
        }
    }

    @Override
    public String getString(String name) throws SQLException
    {
        // The name lookup happens outside the lock; the index overload then takes the lock for the
        // read.
        return getString(findColumnIndex(name));
    }

    @Override
    public boolean getBoolean(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 9 is requested here, the same code updateBoolean passes to createValue.
            BaseData col = cursor.getColumnValue(index, 9);
            lastWasNull = col.isNull();

            return col.getBoolean(errors);
        }
    }

    @Override
    public boolean getBoolean(String name) throws SQLException
    {
        return getBoolean(findColumnIndex(name));
    }

    @Override
    public byte getByte(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 1 is requested, the same code updateByte uses to build its value.
            BaseData col = cursor.getColumnValue(index, 1);
            lastWasNull = col.isNull();

            return col.getByte(errors);
        }
    }

    @Override
    public byte getByte(String name) throws SQLException
    {
        return getByte(findColumnIndex(name));
    }

    @Override
    public short getShort(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 3 matches the one updateShort builds with.
            BaseData col = cursor.getColumnValue(index, 3);
            lastWasNull = col.isNull();

            return col.getShort(errors);
        }
    }

    @Override
    public short getShort(String name) throws SQLException
    {
        return getShort(findColumnIndex(name));
    }

    @Override
    public int getInt(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 4 matches updateInt, so an int column is read and written under the same code.
            BaseData col = cursor.getColumnValue(index, 4);
            lastWasNull = col.isNull();

            return col.getInt(errors);
        }
    }

    @Override
    public int getInt(String name) throws SQLException
    {
        return getInt(findColumnIndex(name));
    }

    @Override
    public long getLong(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 5 matches updateLong.
            BaseData col = cursor.getColumnValue(index, 5);
            lastWasNull = col.isNull();

            return col.getLong(errors);
        }
    }

    @Override
    public long getLong(String name) throws SQLException
    {
        return getLong(findColumnIndex(name));
    }

    @Override
    public float getFloat(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 6 matches updateFloat.
            BaseData col = cursor.getColumnValue(index, 6);
            lastWasNull = col.isNull();

            return col.getFloat(errors);
        }
    }

    @Override
    public float getFloat(String name) throws SQLException
    {
        return getFloat(findColumnIndex(name));
    }

    @Override
    public double getDouble(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 7 matches updateDouble.
            BaseData col = cursor.getColumnValue(index, 7);
            lastWasNull = col.isNull();

            return col.getDouble(errors);
        }
    }

    @Override
    public double getDouble(String name) throws SQLException
    {
        return getDouble(findColumnIndex(name));
    }

    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 8 is shared with the scale variant, updateBigDecimal, and the decimal handling
            // in updateObject with a scale.
            BaseData col = cursor.getColumnValue(index, 8);
            lastWasNull = col.isNull();

            return col.getBigDecimal(errors);
        }
    }

    @Override
    public BigDecimal getBigDecimal(String name) throws SQLException
    {
        return getBigDecimal(findColumnIndex(name));
    }

    /**
     * Deprecated scale variant: reads under the same code 8 and leaves it to
     * BaseData.getBigDecimal(scale, errors) to apply the scale.
     */
    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(int index, int scale) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 8);
            lastWasNull = col.isNull();

            return col.getBigDecimal(scale, errors);
        }
    }

    @Override
    public byte[] getBytes(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 2);
            lastWasNull = col.isNull();

            // Besides the size limit, passes what the column's resolveSource returns for the
            // connection properties, so the bytes produced can depend on connection settings.
            return col.getBytes(maxFieldSize, columns.getColumn(index).resolveSource(connection.connectionProperties), errors);
        }
    }

    @Override
    public byte[] getBytes(String name) throws SQLException
    {
        return getBytes(findColumnIndex(name));
    }

    @Override
    public java.sql.Date getDate(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 11);
            lastWasNull = col.isNull();

            // The value -9999 is passed to BaseData as given; the Calendar overload passes the
            // same value along with the calendar.
            return col.getDate(-9999, errors);
        }
    }

    @Override
    public java.sql.Time getTime(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 12);
            lastWasNull = col.isNull();

            return col.getTime(-9999, errors);
        }
    }

    @Override
    public java.sql.Timestamp getTimestamp(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 13);
            lastWasNull = col.isNull();

            // Code 13 is also the code updateTimestamp binds with.
            return col.getTimestamp(errors);
        }
    }

    /**
     * Stream getters take the null flag from the returned stream rather than from BaseData, so a
     * null stream is reported as SQL NULL.
     */
    @Override
    public java.io.InputStream getAsciiStream(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 15);

            java.io.InputStream result = col.getAsciiStream(maxFieldSize, connection, errors, true);
            // Only a non-null stream is tracked; it is then closed on the next move, on close, or
            // on a later column read when the cursor kind is 1.
            if (result != null)
            {
                // The list is created lazily, because closeStreams sets it back to null after
                // closing.
                if (openStreams == null)
                    openStreams = new dratalix.sqlserverutil.ObjectList();

                openStreams.add(result);
                lastWasNull = false;
            }
            else
            {
                lastWasNull = true;
            }

            return result;
        }
    }

    @Override
    public java.io.InputStream getUnicodeStream(int index) throws SQLException
    {
        synchronized (lock)
        {
            // Protocols without unicode-stream support get error 6003 before any other check runs.
            if (!connection.protocol.supportsUnicodeStream())
            {
                String[] params = new String[1];
                params[0] = new String("ResultSet.getUnicodeStream");
                throw connection.exceptionTranslator.createException(6003, params);
            }

            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 17);

            java.io.InputStream result = col.getUnicodeStream(maxFieldSize, connection, errors);
            if (result != null)
            {
                if (openStreams == null)
                    openStreams = new dratalix.sqlserverutil.ObjectList();

                openStreams.add(result);
                lastWasNull = false;
            }
            else
            {
                lastWasNull = true;
            }

            return result;
        }
    }

    @Override
    public java.io.InputStream getBinaryStream(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 14 is the same one updateBinaryStream binds with.
            BaseData col = cursor.getColumnValue(index, 14);

            java.io.InputStream result = col.getBinaryStream(maxFieldSize, connection, errors, true);
            if (result != null)
            {
                if (openStreams == null)
                    openStreams = new dratalix.sqlserverutil.ObjectList();

                openStreams.add(result);
                lastWasNull = false;
            }
            else
            {
                lastWasNull = true;
            }

            return result;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public BigDecimal getBigDecimal(String name, int scale) throws SQLException
    {
        return getBigDecimal(findColumnIndex(name), scale);
    }

    @Override
    public java.sql.Date getDate(String name) throws SQLException
    {
        return getDate(findColumnIndex(name));
    }

    @Override
    public java.sql.Time getTime(String name) throws SQLException
    {
        return getTime(findColumnIndex(name));
    }

    @Override
    public java.sql.Timestamp getTimestamp(String name) throws SQLException
    {
        return getTimestamp(findColumnIndex(name));
    }

    @Override
    public java.io.InputStream getAsciiStream(String name) throws SQLException
    {
        return getAsciiStream(findColumnIndex(name));
    }

    @Override
    public java.io.InputStream getUnicodeStream(String name) throws SQLException
    {
        return getUnicodeStream(findColumnIndex(name));
    }

    @Override
    public java.io.InputStream getBinaryStream(String name) throws SQLException
    {
        return getBinaryStream(findColumnIndex(name));
    }

    @Override
    public SQLWarning getWarnings() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            // The warnings are those collected in the shared warning chain. They are reset on
            // each cursor move.
            return warnings.getWarnings();
        }
    }

    @Override
    public void clearWarnings() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // Empties the chain the cursor also writes to, so warnings the cursor has collected
            // are dropped too.
            warnings.clear();
        }
    }

    @Override
    public String getCursorName() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            return cursor.getCursorName();
        }
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // The metadata object is created by the connection's protocol around this result set.
            return connection.protocol.createResultSetMetaData(this, errors);
        }
    }

    /**
     * Chooses how to read from the column's declared SQL type. SQLXML and NCLOB columns come back
     * as LOB objects built by LobFactory under code 20; every other type maps through
     * BaseData.mapSqlType, and SQL NULL returns null without any conversion.
     */
    @Override
    public Object getObject(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Only the declared type decides the path; the stored value is not inspected.
            int typ = columns.getColumn(index).getSqlTypeCode();

            if (typ == Types.SQLXML)
            {
                BaseData val = cursor.getColumnValue(index, 20);
                lastWasNull = val.isNull();

                if (lastWasNull)
                    return null;
                else
                    return LobFactory.createSqlXml(val, connection, errors);
            }

            if (typ == Types.NCLOB)
            {
                BaseData val = cursor.getColumnValue(index, 20);
                lastWasNull = val.isNull();

                if (lastWasNull)
                    return null;
                else
                    return LobFactory.createNClob(val, connection, errors);
            }

            // The mapped code is used both to fetch the value and to tell getObject which Java
            // form to build.
            int preferred = BaseData.mapSqlType(columns.getColumn(index).getSqlTypeCode());
            BaseData col = cursor.getColumnValue(index, preferred);
            lastWasNull = col.isNull();
            if (lastWasNull)
                return null;

            return col.getObject(preferred, maxFieldSize, -9999, connection, errors);
        }
    }

    @Override
    public Object getObject(String name) throws SQLException
    {
        return getObject(findColumnIndex(name));
    }

    @Override
    public int findColumn(String name) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            int index = columns.findColumn(name);
            if (index == 0)
                throw errors.createException(6005, "42S22");

            return index;
        }
    }

    @Override
    public java.io.Reader getCharacterStream(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // Code 18 is shared with updateCharacterStream and updateSQLXML.
            BaseData col = cursor.getColumnValue(index, 18);

            Reader result = col.getCharacterStream(maxFieldSize, connection, errors, true);
            if (result != null)
            {
                lastWasNull = false;
                if (openStreams == null)
                    openStreams = new dratalix.sqlserverutil.ObjectList();

                openStreams.add(result);
            }
            else
            {
                lastWasNull = true;
            }

            return result;
        }
    }

    @Override
    public java.io.Reader getCharacterStream(String name) throws SQLException
    {
        return getCharacterStream(findColumnIndex(name));
    }

    @Override
    public boolean next() throws SQLException
    {
        // Pending changes are discarded before anything else, even when the row is then served
        // from a fetch-ahead.
        synchronized (lock)
        {
            prepareMove(); // this checks to see if the result set is closed
                           // as well.

            resetRowState();

            // Consumes the row that isBeforeFirst fetched. The cursor already sits on it, so no
            // move is made and no failover path is involved.
            if (pendingRow)
            {
                pendingRow = false;
                return true;
            }

            boolean result = move(0, 0);
            // For insensitive sets, needsCheck turns false while next returns true, so getters
            // skip checkCanUpdate. It turns true once rows run out, so reads after the end go
            // through that check.
            if (insensitive)
                needsCheck = !result;
            return result;
        }
    }

    /**
     * Moves the cursor: 0 next, 1 previous, 2 absolute, 3 relative, 4 first, 5 last. If the move
     * fails with an error the connection says it can recover from, the connection fails over and
     * the move is tried once more; a second failure propagates. Without a statement there is
     * nothing to fail over, so the error is rethrown. With failoverMode=extended a scrollable
     * result set records each row it reaches, for BaseStatement.repositionCursor.
     */
    private boolean move(int kind, int row) throws SQLException
    {
        boolean moved;
        try
        {
            moved = moveCursor(kind, row);
        }
        catch (SQLException e)
        {
            if (statement == null || !connection.isFailoverError(e))
                throw e;

            // Failover is passed null here, whereas close passes the statement.
            connection.failover(null);
            if (cursor == null) // failoverMode=connect drops the result set; its rows are gone
                throw e;
            moved = moveCursor(kind, row);
        }
        // After a successful move on a scrollable set owned by a statement with a rowPositions
        // list, the cursor's row number for the new row is appended. Forward-only sets and failed
        // moves append nothing.
        if (moved && resultSetType != ResultSet.TYPE_FORWARD_ONLY && statement != null
            && statement.statementImpl.rowPositions != null)
            statement.statementImpl.rowPositions.add(Integer.valueOf(cursor.getRowNumber()));
        return moved;
    }

    /**
     * Maps the move kind to a cursor call; any kind other than 0 to 4 falls to last(), and callers
     * pass only 0 to 5.
     */
    private boolean moveCursor(int kind, int row) throws SQLException
    {
        switch (kind)
        {
            case 0:
                return cursor.next();
            case 1:
                return cursor.previous();
            case 2:
                return cursor.absolute(row);
            case 3:
                return cursor.relative(row);
            case 4:
                return cursor.first();
            default:
                return cursor.last();
        }
    }

    /**
     * Scrolling moves reject forward-only sets first and then share the preamble of next. They
     * ignore pendingRow, which only the forward-only branch of isBeforeFirst can set.
     */
    @Override
    public boolean previous() throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.previous");
            prepareMove();
            resetRowState();
            return move(1, 0);
        }
    }

    @Override
    public boolean absolute(int row) throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.absolute");
            prepareMove();
            resetRowState();
            return move(2, row);
        }
    }

    @Override
    public boolean relative(int row) throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.relative");
            prepareMove();
            resetRowState();
            return move(3, row);
        }
    }

    @Override
    public boolean first() throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.first");
            prepareMove();
            resetRowState();
            return move(4, 0);
        }
    }

    @Override
    public boolean last() throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.last");
            prepareMove();
            resetRowState();
            return move(5, 0);
        }
    }

    /**
     * Unlike the other moves, beforeFirst and afterLast neither discard pending changes nor go
     * through the failover retry.
     */
    @Override
    public void beforeFirst() throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.beforeFirst");
            prepareMove();
            cursor.beforeFirst();
        }
    }

    @Override
    public void afterLast() throws SQLException
    {
        synchronized (lock)
        {
            checkUnsupported("ResultSet.afterLast");
            prepareMove();
            cursor.afterLast();
        }
    }

    @Override
    public boolean isFirst() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // A row fetched ahead by isBeforeFirst() has not been reached
            // by the caller yet.
            if (pendingRow)
                return false;

            return cursor.isFirst();
        }
    }

    @Override
    public boolean isLast() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // Forward-only sets get error 6003 here, even though isFirst and isAfterLast answer
            // for them.
            checkUnsupported("ResultSet.isLast");
            return cursor.isLast();
        }
    }

    @Override
    public boolean isBeforeFirst() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (pendingRow)
                return true;

            // Example: on an empty forward-only set, cursor.next() returns false, pendingRow stays
            // false and the answer is false. On a set with rows the answer is true, and the
            // following next() returns true without moving.
            if (cursor.isBeforeFirst())
            {
                if (resultSetType == ResultSet.TYPE_FORWARD_ONLY)
                {
                    // Fetch ahead: an empty forward-only result set is not
                    // before its first row. The fetched row is kept pending
                    // for the next call to next().
                    pendingRow = cursor.next();
                    return pendingRow;
                }
                // Scrollable sets answer from the cursor without moving it.
                return true;
            }

            return false;
        }
    }

    @Override
    public boolean isAfterLast() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            return cursor.isAfterLast();
        }
    }

    @Override
    public int getRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // The row fetched ahead has not been reached yet.
            if (pendingRow)
                return 0;

            return cursor.getRowNumber();
        }
    }

    /**
     * Example: setFieldLimit(0) stores Integer.MAX_VALUE, meaning no limit, and setFieldLimit(100)
     * stores 100. Negative sizes are stored as given, and the value reaches conversions through
     * maxFieldSize.
     */
    void setFieldLimit(int size) throws SQLException
    {
        synchronized (lock)
        {
            if (size == 0)
                maxFieldSize = Integer.MAX_VALUE;
            else
                maxFieldSize = size;
        }
    }

    @Override
    public void setFetchDirection(int direction) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // Forward-only sets refuse any fetch direction with error 6003, including
            // FETCH_FORWARD, because checkUnsupported does not look at the argument.
            checkUnsupported("ResultSet.setFetchDirection");
            fetchDirection = direction;
        }
    }

    @Override
    public int getFetchDirection() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            return fetchDirection;
        }
    }

    @Override
    public void setFetchSize(int fs) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // Example: with maxRows 50, sizes 0 to 50 are accepted, while 51 or -1 raise error
            // 6002. With maxRows 0, or without a statement, only negative sizes fail.
            if (fs < 0 || (statement != null && statement.maxRows > 0 && fs > statement.maxRows))
            {
                String[] params = new String[1];
                params[0] = "setFetchSize";
                throw errors.createException(6002, params);
            }

            fetchSize = fs;

            cursor.setFetchSize(fetchSize);
        }
    }

    @Override
    public int getFetchSize() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            return fetchSize;
        }
    }

    /**
     * Answers without an open check, so it still works after close.
     */
    @Override
    public int getType() throws SQLException
    {
        synchronized (lock)
        {
            return resultSetType;
        }
    }

    @Override
    public int getConcurrency() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            return concurrency;
        }
    }

    /**
     * rowUpdated and rowInserted answer false in every state; rowDeleted is the only change the
     * cursor reports here.
     */
    @Override
    public boolean rowUpdated() throws SQLException
    {
        synchronized (lock)
        {
            return false;
        }
    }

    @Override
    public boolean rowInserted() throws SQLException
    {
        synchronized (lock)
        {
            return false;
        }
    }

    @Override
    public boolean rowDeleted() throws SQLException
    {
        synchronized (lock)
        {
            return (cursor.isDeletedRow());
        }
    }

    /**
     * Pattern shared by the value updaters: open check, index range, updatable set and writable
     * column, row state through checkCanWrite, and stream closing. A new BaseData then goes to the
     * cursor, which keeps it until updateRow or insertRow writes it or a discard drops it.
     */
    @Override
    public void updateNull(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // The null is bound under the column's own mapped type rather than a fixed code.
            BaseData col = connection.protocol.createBoundHandler(BaseData.mapSqlType(columns.getColumn(index).getSqlTypeCode()), TypeCodes.DEFAULT, null);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateBoolean(int index, boolean x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // createValue builds an empty value for code 9 that setBoolean then fills. Updaters
            // that take object values pass them to createBoundHandler instead.
            BaseData col = connection.protocol.createValue(9, TypeCodes.DEFAULT);
            col.setBoolean(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateByte(int index, byte x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createValue(1, TypeCodes.DEFAULT);
            col.setByte(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateShort(int index, short x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createValue(3, TypeCodes.DEFAULT);
            col.setShort(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateInt(int index, int x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createValue(4, TypeCodes.DEFAULT);
            col.setInt(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateLong(int index, long x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createValue(5, TypeCodes.DEFAULT);
            col.setLong(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateFloat(int index, float x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createValue(6, TypeCodes.DEFAULT);
            col.setFloat(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateDouble(int index, double x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createValue(7, TypeCodes.DEFAULT);
            col.setDouble(x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateBigDecimal(int index, BigDecimal x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // The value, including null, goes straight to createBoundHandler. With null, this
            // differs from updateNull only in using code 8 instead of the column's mapped type.
            BaseData col = connection.protocol.createBoundHandler(8, TypeCodes.DEFAULT, x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateString(int index, String x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // Code 10 is the one getString reads with.
            BaseData col = connection.protocol.createBoundHandler(10, TypeCodes.DEFAULT, x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateBytes(int index, byte[] x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // Code 2 is the one getBytes reads with.
            BaseData col = connection.protocol.createBoundHandler(2, TypeCodes.DEFAULT, x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateDate(int index, java.sql.Date x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // Code 11 matches getDate; code 12 in updateTime matches getTime.
            BaseData col = connection.protocol.createBoundHandler(11, TypeCodes.DEFAULT, x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateTime(int index, java.sql.Time x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createBoundHandler(12, TypeCodes.DEFAULT, x);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateTimestamp(int index, java.sql.Timestamp x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col;
            // A non-null timestamp is wrapped in DateTimeValue with a null second argument, while
            // a null timestamp is bound directly as null.
            if (x == null)
                col = connection.protocol.createBoundHandler(13, TypeCodes.DEFAULT, null);
            else
                col = connection.protocol.createBoundHandler(13, TypeCodes.DEFAULT, new DateTimeValue(x, null));

            cursor.setColumnValue(index, col);
        }
    }

    /**
     * An int length widens to long and reuses the long overload; the lock is reentrant, so taking
     * it again inside is allowed.
     */
    @Override
    public void updateAsciiStream(int index, java.io.InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(index, x, (long) length);
        }
    }

    @Override
    public void updateBinaryStream(int index, java.io.InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(index, x, (long) length);
        }
    }

    @Override
    public void updateCharacterStream(int index, java.io.Reader x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(index, x, (long) length);
        }
    }

    /**
     * For NClob and SQLXML values this behaves like updateObject(int, Object). Other values are
     * passed through wrapStream and given to the protocol with the column description.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void updateObject(int index, Object x, int scale) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col;
            // An NClob value is sent as its character stream.
            if (x != null && x instanceof java.sql.NClob)
            {
                java.io.Reader reader = ((java.sql.NClob) x).getCharacterStream();
                col = connection.protocol.newHandlerFor(reader, TypeCodes.DEFAULT);
                cursor.setColumnValue(index, col);
            }
            else if (x != null && x instanceof SQLXML)
            {
                Reader stream;
                // SqlXmlImpl hands out its reader directly, while any other SQLXML is read through
                // getCharacterStream.
                if (x instanceof SqlXmlImpl)
                    stream = ((SqlXmlImpl) x).getReader();
                else
                    stream = ((SQLXML) x).getCharacterStream();

                // A null reader leaves data null, so the column is bound with a null stream.
                LimitedReader data = null;
                if (stream != null)
                {
                    // The length -1 is the no-length value the other stream updaters also use, and
                    // disableCheck is called just as wrapStream does for Readers.
                    data = new LimitedReader(stream, -1L, connection, errors);
                    data.disableCheck();
                }

                col = connection.protocol.newHandlerFor(data, TypeCodes.DEFAULT);
                cursor.setColumnValue(index, col);
            }
            else
            {
                x = wrapStream(x, scale);
                col = connection.protocol.newHandlerFor(x, columns.getColumn(index));
                // When the protocol picked code 8, the value is set again to what
                // getBigDecimal(scale, errors) returns, so the scale argument reaches decimals
                // before the cursor stores them.
                if (col.type == 8)
                    col.setBigDecimal(col.getBigDecimal(scale, errors));
                cursor.setColumnValue(index, col);
            }
        }
    }

    /**
     * Chooses a binding first by the class of the value (NClob, SQLXML), then by the column's type
     * (STRUCT, ARRAY). Otherwise it lets the protocol pick a handler from the value and the column
     * description.
     */
    @Override
    public void updateObject(int index, Object x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col;

            if (x != null && x instanceof java.sql.NClob)
            {
                java.io.Reader reader = ((java.sql.NClob) x).getCharacterStream();
                col = connection.protocol.newHandlerFor(reader, TypeCodes.DEFAULT);
                cursor.setColumnValue(index, col);
            }
            else if (x != null && x instanceof SQLXML)
            {
                Reader stream;
                if (x instanceof SqlXmlImpl)
                    stream = ((SqlXmlImpl) x).getReader();
                else
                    stream = ((SQLXML) x).getCharacterStream();

                LimitedReader data = null;
                if (stream != null)
                {
                    data = new LimitedReader(stream, -1L, connection, errors);
                    data.disableCheck();
                }

                col = connection.protocol.newHandlerFor(data, TypeCodes.DEFAULT);
                cursor.setColumnValue(index, col);
            }
            else
            {
                ColumnInfo recipient = columns.getColumn(index);
                int type = recipient.getType();
                col = null;
                // STRUCT columns accept only a StructValue and raise error 6185 naming the type
                // otherwise. A null value falls through to the generic handler, because col stays
                // null.
                if (type == Types.STRUCT)
                {
                    if (x != null)
                    {
                        if (!(x instanceof StructValue))
                        {
                            String[] params = new String[1];
                            params[0] = new String("java.sql.Types.STRUCT");
                            throw errors.createException(6185, params);
                        }

                        col = ((StructValue) x).toSqlValue();
                    }
                }
                else if (type == Types.ARRAY)
                {
                    // ARRAY columns follow the same rule, with ArrayValue.
                    if (x != null)
                    {
                        if (!(x instanceof ArrayValue))
                        {
                            String[] params = new String[1];
                            params[0] = new String("java.sql.Types.ARRAY");
                            throw errors.createException(6185, params);
                        }

                        col = ((ArrayValue) x).toSqlValue();
                    }
                }

                // Also reached for null STRUCT or ARRAY values. Streams are wrapped with length
                // -1, the no-length value.
                if (col == null)
                {
                    x = wrapStream(x, -1L);
                    col = connection.protocol.newHandlerFor(x, recipient);
                }

                cursor.setColumnValue(index, col);
            }
        }
    }

    @Override
    public void updateNull(String name) throws SQLException
    {
        updateNull(findColumnIndex(name));
    }

    @Override
    public void updateBoolean(String name, boolean x) throws SQLException
    {
        updateBoolean(findColumnIndex(name), x);
    }

    @Override
    public void updateByte(String name, byte x) throws SQLException
    {
        updateByte(findColumnIndex(name), x);
    }

    @Override
    public void updateShort(String name, short x) throws SQLException
    {
        updateShort(findColumnIndex(name), x);
    }

    @Override
    public void updateInt(String name, int x) throws SQLException
    {
        updateInt(findColumnIndex(name), x);
    }

    @Override
    public void updateLong(String name, long x) throws SQLException
    {
        updateLong(findColumnIndex(name), x);
    }

    @Override
    public void updateFloat(String name, float x) throws SQLException
    {
        updateFloat(findColumnIndex(name), x);
    }

    @Override
    public void updateDouble(String name, double x) throws SQLException
    {
        updateDouble(findColumnIndex(name), x);
    }

    @Override
    public void updateBigDecimal(String name, BigDecimal x) throws SQLException
    {
        updateBigDecimal(findColumnIndex(name), x);
    }

    @Override
    public void updateString(String name, String x) throws SQLException
    {
        updateString(findColumnIndex(name), x);
    }

    @Override
    public void updateBytes(String name, byte[] x) throws SQLException
    {
        updateBytes(findColumnIndex(name), x);
    }

    @Override
    public void updateDate(String name, java.sql.Date x) throws SQLException
    {
        updateDate(findColumnIndex(name), x);
    }

    @Override
    public void updateTime(String name, java.sql.Time x) throws SQLException
    {
        updateTime(findColumnIndex(name), x);
    }

    @Override
    public void updateTimestamp(String name, java.sql.Timestamp x) throws SQLException
    {
        updateTimestamp(findColumnIndex(name), x);
    }

    @Override
    public void updateAsciiStream(String name, java.io.InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(findColumnIndex(name), x, (long) length);
        }
    }

    @Override
    public void updateBinaryStream(String name, java.io.InputStream x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(findColumnIndex(name), x, (long) length);
        }
    }

    @Override
    public void updateCharacterStream(String name, java.io.Reader x, int length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(findColumnIndex(name), x, length);
        }
    }

    @Override
    public void updateObject(String name, Object x, int scale) throws SQLException
    {
        updateObject(findColumnIndex(name), x, scale);
    }

    @Override
    public void updateObject(String name, Object x) throws SQLException
    {
        updateObject(findColumnIndex(name), x);
    }

    /**
     * Requires an updatable set and an active insert row (error 6061 otherwise), and the cursor
     * writes the values set by the updaters. onInsertRow stays true afterwards.
     */
    @Override
    public void insertRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            checkUpdateColumn(-1);

            if (!onInsertRow)
                throw errors.createException(6061);

            cursor.insertRow();
        }
    }

    /**
     * Writes the current row's changes. It is refused on the insert row, on a deleted or
     * non-updatable row, and while a fetch-ahead row is pending.
     */
    @Override
    public void updateRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            checkUpdateColumn(-1);
            checkNotInsertRow();
            checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            cursor.updateRow();
        }
    }

    @Override
    public void deleteRow() throws SQLException
    {
        synchronized (lock)
        {
            checkUpdateColumn(-1);

            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);
            checkNotInsertRow();
            // After the cursor deletes the row, rowDeleted reports it through cursor.isDeletedRow.
            cursor.deleteRow();
        }
    }

    /**
     * Forward-only sets are refused. A scrollable set must be on a real row, since a position
     * before the first or after the last row raises error 6004.
     */
    @Override
    public void refreshRow() throws SQLException
    {
        synchronized (lock)
        {
            checkNotInsertRow();
            checkUnsupported("ResultSet.refreshRow");

            if (cursor.isBeforeFirst() || cursor.isAfterLast())
                throw errors.createException(6004);

            cursor.refreshRow();
        }
    }

    @Override
    public void cancelRowUpdates() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // Uses the same checks as the updaters, so on a read-only set it raises error 6054
            // instead of doing nothing.
            checkUpdateColumn(-1);
            checkCanWrite();

            // Cancel updates to the current row.

            cursor.discardChanges();
        }
    }

    @Override
    public void moveToInsertRow() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            // There is no concurrency check here. While the flag is set, checkCanUpdate and
            // checkCanWrite skip all cursor-row tests.
            onInsertRow = true;

            cursor.moveToInsertRow();
        }
    }

    @Override
    public void moveToCurrentRow() throws SQLException
    {
        synchronized (lock)
        {
            // resetRowState also calls this on moves that start from the insert row.
            onInsertRow = false;

            cursor.moveToCurrentRow();
        }
    }

    @Override
    public java.sql.Statement getStatement() throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (hideStatement)
                return null;

            // For a prepared statement, the object returned is the one its getOwner gives, not the
            // statement held in the field.
            if (statement instanceof BasePreparedStatement)
            {
                return ((BasePreparedStatement) statement).getOwner();
            }
            return statement;
        }
    }

    @Override
    public Object getObject(int index, @SuppressWarnings("rawtypes") Map map) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            int type = columns.getColumn(index).getSqlTypeCode();
            // Only CHAR and VARCHAR consult the BYTESFORCHAR key, and only NVARCHAR, ROWID and
            // NCHAR consult BYTESFORNCHAR. Other types never read the map, and a class value other
            // than byte[] is ignored.
            Object retType = null;
            switch (type)
            {
                case Types.VARCHAR:
                case Types.CHAR:
                    retType = map.get("BYTESFORCHAR");
                    break;
                case Types.NVARCHAR:
                case Types.ROWID:
                case Types.NCHAR:
                    retType = map.get("BYTESFORNCHAR");
                    break;
            }

            int preferred = -1;
            if (retType != null)
            {
                if (retType == byte[].class)
                {
                    // Hand the bytes out unconverted.
                    preferred = -999;
                }
            }

            // Example: a VARCHAR column with the map entry BYTESFORCHAR to byte[].class reads
            // under -999. The same column with an empty map reads under mapSqlType(VARCHAR), as
            // getObject(int) does.
            if (preferred == -1)
                preferred = BaseData.mapSqlType(type);

            BaseData col = cursor.getColumnValue(index, preferred);
            lastWasNull = col.isNull();
            if (lastWasNull)
                return null;
            return col.getObject(preferred, maxFieldSize, -9999, connection, errors);
        }
    }

    /**
     * getRef raises error 6003 in every state, even on a closed result set.
     */
    @Override
    public java.sql.Ref getRef(int index) throws SQLException
    {
        synchronized (lock)
        {
            String[] params = new String[1];
            params[0] = new String("ResultSet.getRef");
            throw connection.exceptionTranslator.createException(6003, params);
        }
    }

    @Override
    public java.sql.Blob getBlob(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            int typ = columns.getColumn(index).getSqlTypeCode();
            // BLOB always qualifies, and LONGVARBINARY only when the protocol supports blobs;
            // anything else is error 6008. For example, a LONGVARBINARY column fails on a protocol
            // without blob support.
            if (!(typ == Types.BLOB || (typ == Types.LONGVARBINARY && connection.protocol.supportsBlobs())))
                throw errors.createException(6008);

            BaseData col = cursor.getColumnValue(index, 19);
            lastWasNull = col.isNull();

            // The Blob is built from the value read under code 19, the same code updateBlob(int,
            // Blob) binds with.
            return col.getBlob(connection, errors);
        }
    }

    @Override
    public java.sql.Clob getClob(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            int typ = columns.getColumn(index).getSqlTypeCode();
            // CLOB and NCLOB always qualify, while LONGVARCHAR and LONGNVARCHAR qualify only when
            // the protocol supports blobs.
            if (!(typ == Types.CLOB || typ == Types.NCLOB || ((typ == Types.LONGVARCHAR || typ == Types.LONGNVARCHAR) && connection.protocol.supportsBlobs())))
                throw errors.createException(6008);

            BaseData col = cursor.getColumnValue(index, 20);
            lastWasNull = col.isNull();

            return col.getClob(connection, errors);
        }
    }

    @Override
    public java.sql.Array getArray(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            // The capability check sits after the index check but before the order check, so an
            // unsupported protocol does not mark the column as read.
            if (!connection.protocol.supportsArrays())
            {
                String[] params = new String[1];
                params[0] = new String("ResultSet.getArray");
                throw connection.exceptionTranslator.createException(6003, params);
            }

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 22);
            lastWasNull = col.isNull();

            return col.getArray(-9999, errors);
        }
    }

    @Override
    public Object getObject(String name, @SuppressWarnings("rawtypes") Map map) throws SQLException
    {
        synchronized (lock)
        {
            return getObject(findColumnIndex(name), map);
        }
    }

    @Override
    public java.sql.Ref getRef(String name) throws SQLException
    {
        synchronized (lock)
        {
            String[] params = new String[1];
            params[0] = new String("ResultSet.getRef");
            throw connection.exceptionTranslator.createException(6003, params);
        }
    }

    @Override
    public java.sql.Blob getBlob(String name) throws SQLException
    {
        return getBlob(findColumnIndex(name));
    }

    @Override
    public java.sql.Clob getClob(String name) throws SQLException
    {
        return getClob(findColumnIndex(name));
    }

    @Override
    public java.sql.Array getArray(String name) throws SQLException
    {
        return getArray(findColumnIndex(name));
    }

    @Override
    public java.sql.Date getDate(int index, Calendar cal) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            // The Calendar variants read under the same codes as the plain getters and leave it to
            // BaseData to apply the calendar.
            BaseData col = cursor.getColumnValue(index, 11);
            lastWasNull = col.isNull();

            return col.getDate(-9999, cal, errors);
        }
    }

    @Override
    public java.sql.Date getDate(String name, Calendar cal) throws SQLException
    {
        return getDate(findColumnIndex(name), cal);
    }

    @Override
    public java.sql.Time getTime(int index, Calendar cal) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 12);
            lastWasNull = col.isNull();

            return col.getTime(-9999, cal, errors);
        }
    }

    @Override
    public java.sql.Time getTime(String name, Calendar cal) throws SQLException
    {
        return getTime(findColumnIndex(name), cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int index, Calendar cal) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = cursor.getColumnValue(index, 13);
            lastWasNull = col.isNull();

            return col.getTimestamp(cal, errors);
        }
    }

    @Override
    public java.sql.Timestamp getTimestamp(String name, Calendar cal) throws SQLException
    {
        return getTimestamp(findColumnIndex(name), cal);
    }

    /**
     * getURL raises error 6003 naming the method in every state.
     */
    @Override
    public java.net.URL getURL(int index) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.getURL";
        throw errors.createException(6003, params);
    }

    @Override
    public java.net.URL getURL(String name) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.getURL";
        throw errors.createException(6003, params);
    }

    @Override
    public void updateRef(int arg0, java.sql.Ref arg1) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.updateRef";
        throw errors.createException(6003, params);
    }

    @Override
    public void updateRef(String arg0, java.sql.Ref arg1) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.updateRef";
        throw errors.createException(6003, params);
    }

    @Override
    public void updateBlob(int index, java.sql.Blob blob) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // Code 19 matches getBlob; updateClob binds under code 20, which getClob reads with.
            BaseData col = connection.protocol.createBoundHandler(19, TypeCodes.DEFAULT, blob);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateBlob(String name, java.sql.Blob x) throws SQLException
    {
        updateBlob(findColumnIndex(name), x);
    }

    @Override
    public void updateClob(int index, java.sql.Clob clob) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            BaseData col = connection.protocol.createBoundHandler(20, TypeCodes.DEFAULT, clob);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateClob(String name, java.sql.Clob x) throws SQLException
    {
        updateClob(findColumnIndex(name), x);
    }

    @Override
    public void updateArray(int arg0, java.sql.Array arg1) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.updateArray";
        throw errors.createException(6003, params);
    }

    @Override
    public void updateArray(String arg0, java.sql.Array arg1) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.updateArray";
        throw errors.createException(6003, params);
    }

    @Override
    public int getHoldability() throws SQLException
    {
        // Answered by the cursor, without the lock or an open check.
        return cursor.getHoldability();
    }

    @Override
    public Reader getNCharacterStream(int arg0) throws SQLException
    {
        synchronized (lock)
        {
            // The national-character getters reuse the plain ones, so no separate type code is
            // requested.
            return getCharacterStream(arg0);
        }
    }

    @Override
    public Reader getNCharacterStream(String arg0) throws SQLException
    {
        synchronized (lock)
        {
            return getCharacterStream(arg0);
        }
    }

    @Override
    public String getNString(int arg0) throws SQLException
    {
        synchronized (lock)
        {
            return getString(arg0);
        }
    }

    @Override
    public String getNString(String arg0) throws SQLException
    {
        synchronized (lock)
        {
            return getString(arg0);
        }
    }

    @Override
    public void updateAsciiStream(int index, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            // The value -1L stands for no length and is passed on to LimitedInputStream.
            updateAsciiStream(index, x, -1L);
        }
    }

    @Override
    public void updateAsciiStream(String name, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(findColumnIndex(name), x, -1L);
        }
    }

    @Override
    public void updateAsciiStream(int index, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // The stream is wrapped in a LimitedInputStream with the given length and bound under
            // code 15, the code getAsciiStream reads with.
            BaseData col = connection.protocol.createBoundHandler(15, TypeCodes.DEFAULT, new LimitedInputStream(x, length, connection, errors));
            cursor.setColumnValue(index, col);
        }

    }

    @Override
    public void updateAsciiStream(String name, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateAsciiStream(findColumnIndex(name), x, length);
        }
    }

    @Override
    public void updateBinaryStream(int index, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(index, x, -1L);
        }
    }

    @Override
    public void updateBinaryStream(String name, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(findColumnIndex(name), x, -1L);
        }
    }

    @Override
    public void updateBinaryStream(int index, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            // Binds under code 14, the code getBinaryStream reads with.
            BaseData col = connection.protocol.createBoundHandler(14, TypeCodes.DEFAULT, new LimitedInputStream(x, length, connection, errors));
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateBinaryStream(String name, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(findColumnIndex(name), x, length);
        }
    }

    @Override
    public void updateBlob(int index, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            // Blob stream updates are handled as binary stream updates.
            updateBinaryStream(index, x);
        }
    }

    @Override
    public void updateBlob(String name, InputStream x) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(name, x);
        }
    }

    @Override
    public void updateBlob(int index, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(index, x, length);
        }
    }

    @Override
    public void updateBlob(String name, InputStream x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateBinaryStream(name, x, length);
        }
    }

    @Override
    public void updateCharacterStream(int index, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(index, x, -1L);
        }
    }

    @Override
    public void updateCharacterStream(String name, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(findColumnIndex(name), x, -1L);
        }
    }

    /**
     * Core of every Reader-based updater, including the character, N-character, clob and nclob
     * variants. It wraps the Reader in a LimitedReader with the given length and binds it under
     * code 18.
     */
    @Override
    public void updateCharacterStream(int index, Reader x, long length) throws SQLException
    {
        if (cursor == null || connection.protocol == null)
            throw errors.createException(6009);

        if (index <= 0 || index > columnCount)
            throwBadIndex(index);

        checkUpdateColumn(index);
        checkCanWrite();

        if (openStreams != null)
            closeStreams(true);

        BaseData col = connection.protocol.createBoundHandler(18, TypeCodes.DEFAULT, new LimitedReader(x, length, connection, errors));
        cursor.setColumnValue(index, col);
    }

    @Override
    public void updateCharacterStream(String name, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(findColumnIndex(name), x, length);
        }
    }

    @Override
    public void updateClob(int index, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(index, x, -1L);
        }
    }

    @Override
    public void updateClob(String name, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(name, x, -1L);
        }
    }

    @Override
    public void updateClob(int index, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(index, x, length);
        }
    }

    @Override
    public void updateClob(String name, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateCharacterStream(name, x, length);
        }
    }

    @Override
    public void updateNCharacterStream(int index, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(index, x, -1L);
        }
    }

    @Override
    public void updateNCharacterStream(String name, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(name, x, -1L);
        }
    }

    @Override
    public void updateNCharacterStream(int index, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            // N-character streams are bound exactly like character streams.
            updateCharacterStream(index, x, length);
        }
    }

    @Override
    public void updateNCharacterStream(String name, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(findColumnIndex(name), x, length);
        }
    }

    @Override
    public void updateNClob(int index, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(index, x, -1L);
        }
    }

    @Override
    public void updateNClob(String name, Reader x) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(name, x, -1L);
        }
    }

    @Override
    public void updateNClob(int index, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(index, x, length);
        }
    }

    @Override
    public void updateNClob(String name, Reader x, long length) throws SQLException
    {
        synchronized (lock)
        {
            updateNCharacterStream(name, x, length);
        }
    }

    @Override
    public void updateNString(int index, String x) throws SQLException
    {
        synchronized (lock)
        {
            // updateNString is handled as updateString, under code 10.
            updateString(index, x);
        }
    }

    @Override
    public void updateNString(String name, String x) throws SQLException
    {
        synchronized (lock)
        {
            updateString(name, x);
        }
    }

    /**
     * Prepares raw streams for binding. An InputStream becomes a LimitedInputStream with init
     * called, a Reader becomes a LimitedReader with disableCheck called, and any other object is
     * returned as is, so a String passes through untouched.
     */
    final Object wrapStream(Object stream, long length)
    {
        if (stream instanceof InputStream)
        {
            LimitedInputStream data = new LimitedInputStream((InputStream) stream, length, connection, errors);
            data.init();
            return data;
        }
        else if (stream instanceof Reader)
        {
            LimitedReader data = new LimitedReader((Reader) stream, length, connection, errors);
            data.disableCheck();
            return data;
        }

        return stream;
    }

    /**
     * Uses the same type gate as getClob, but builds the result with LobFactory.createNClob
     * instead of BaseData.
     */
    @Override
    public NClob getNClob(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            int typ = columns.getColumn(index).getSqlTypeCode();
            if (!(typ == Types.CLOB || typ == Types.NCLOB || ((typ == Types.LONGVARCHAR || typ == Types.LONGNVARCHAR) && connection.protocol.supportsBlobs())))
                throw errors.createException(6008);

            BaseData col = cursor.getColumnValue(index, 20);
            lastWasNull = col.isNull();

            return LobFactory.createNClob(col, connection, errors);
        }
    }

    @Override
    public NClob getNClob(String name) throws SQLException
    {
        return getNClob(findColumnIndex(name));
    }

    /**
     * Row ids are refused with error 6137 in every state.
     */
    @Override
    public RowId getRowId(int index) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.getRowId(int columnIndex)";
        throw errors.createException(6137, params);
    }

    @Override
    public RowId getRowId(String name) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.getRowId(String columnLabel)";
        throw errors.createException(6137, params);
    }

    /**
     * Reads under code 20 like getClob, but applies no column-type gate before handing the value
     * to LobFactory.createSqlXml.
     */
    @Override
    public SQLXML getSQLXML(int index) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            if (endChecked)
            {
                endChecked = false;
                endOfData = (cursor.getCursorKind() == 1);
            }

            if (index <= lastColumn && endOfData)
                throwColumnReread(index);

            lastColumn = index;

            if (needsCheck)
                checkCanUpdate();

            if (openStreams != null)
                closeStreams(true);

            columns.getColumn(index).getSqlTypeCode();

            BaseData col = cursor.getColumnValue(index, 20);
            lastWasNull = col.isNull();

            return LobFactory.createSqlXml(col, connection, errors);
        }
    }

    @Override
    public SQLXML getSQLXML(String name) throws SQLException
    {
        return getSQLXML(findColumnIndex(name));
    }

    @Override
    public void updateNClob(int index, NClob x) throws SQLException
    {
        // An NClob is a Clob, so it binds under code 20 through updateClob.
        updateClob(index, x);
    }

    @Override
    public void updateNClob(String name, NClob x) throws SQLException
    {
        updateNClob(findColumnIndex(name), x);
    }

    @Override
    public void updateRowId(String name, RowId x) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.updateRowId(String columnLabel, RowId x)";
        throw errors.createException(6137, params);
    }

    @Override
    public void updateRowId(int index, RowId x) throws SQLException
    {
        String[] params = new String[1];
        params[0] = "ResultSet.updateRowId(int columnIndex, RowId x";
        throw errors.createException(6137, params);
    }

    /**
     * XML is bound as a character stream under code 18, without the LimitedReader wrapping that
     * updateObject applies.
     */
    @Override
    public void updateSQLXML(int index, SQLXML x) throws SQLException
    {
        synchronized (lock)
        {
            if (cursor == null || connection.protocol == null || connection.protocol.mode == 1)
                throw errors.createException(6009);

            if (index <= 0 || index > columnCount)
                throwBadIndex(index);

            checkUpdateColumn(index);
            checkCanWrite();

            if (openStreams != null)
                closeStreams(true);

            Reader reader;
            if (x instanceof SqlXmlImpl)
                reader = ((SqlXmlImpl) x).getReader();
            else
                reader = x.getCharacterStream();

            BaseData col = connection.protocol.createBoundHandler(18, TypeCodes.DEFAULT, reader);
            cursor.setColumnValue(index, col);
        }
    }

    @Override
    public void updateSQLXML(String name, SQLXML x) throws SQLException
    {
        updateSQLXML(findColumnIndex(name), x);
    }

    @Override
    public <T> T getObject(int index, Class<T> type) throws SQLException
    {
        // Reads through getObject(int) and then converts. A null type is rejected inside
        // convertObject only after the read, so the column still counts as read.
        return convertObject(getObject(index), type, errors);
    }

    @Override
    public <T> T getObject(String name, Class<T> type) throws SQLException
    {
        return getObject(findColumnIndex(name), type);
    }

    /**
     * Converts a value read by getObject to the class asked for: numbers and booleans into each
     * other and from text, anything to String, and the java.sql date/time values into each other
     * and into java.time values. SQL NULL stays null; any other conversion is error 6024.
     */
    static <T> T convertObject(Object value, Class<T> type, ExceptionFactory errors) throws SQLException
    {
        // A null target class is rejected with error 6002 before the value is looked at.
        if (type == null)
            throw errors.createException(6002, new String[] { "getObject" });
        // SQL NULL, and values already of the target class, are returned unchanged; for example,
        // Integer 7 asked as Number returns the same Integer.
        if (value == null || type.isInstance(value))
            return type.cast(value);
        Object result = null;
        try
        {
            // String takes toString of any value. For Boolean, a number is true when nonzero (0.0
            // gives false, 2 gives true); any other value is true only for the trimmed text 1 or
            // true in any letter case, so yes gives false and never fails.
            if (type == String.class)
                result = value.toString();
            else if (type == Boolean.class)
                result = Boolean.valueOf((value instanceof Number) ? ((Number) value).doubleValue() != 0
                        : value.toString().trim().equals("1") || value.toString().trim().equalsIgnoreCase("true"));
            else if (Number.class.isAssignableFrom(type))
            {
                // Numbers pass through BigDecimal: booleans become 1 or 0, and everything else is
                // parsed from its trimmed text, so text that does not parse ends in error 6024.
                // Primitive classes such as int.class are not assignable to Number and end in 6024
                // as well.
                BigDecimal number = (value instanceof Boolean) ? (((Boolean) value).booleanValue() ? BigDecimal.ONE
                        : BigDecimal.ZERO) : new BigDecimal(value.toString().trim());
                // Integer targets truncate and then check range: 12.7 to Integer gives 12 and
                // -12.7 gives -12, while 3000000000 throws ArithmeticException, reported as 6104.
                // Double and Float have no range check, and an unlisted Number subclass leaves
                // result null, giving 6024.
                if (type == BigDecimal.class)
                    result = number;
                else if (type == Integer.class)
                    result = Integer.valueOf(number.toBigInteger().intValueExact());
                else if (type == Long.class)
                    result = Long.valueOf(number.toBigInteger().longValueExact());
                else if (type == Short.class)
                    result = Short.valueOf(number.toBigInteger().shortValueExact());
                else if (type == Byte.class)
                    result = Byte.valueOf(number.toBigInteger().byteValueExact());
                else if (type == Double.class)
                    result = Double.valueOf(number.doubleValue());
                else if (type == Float.class)
                    result = Float.valueOf(number.floatValue());
                else if (type == java.math.BigInteger.class)
                    result = number.toBigInteger();
            }
            else if (value instanceof java.util.Date)
            {
                // Dates convert through a Timestamp. An existing java.sql.Timestamp is used as is,
                // so its nanoseconds reach LocalDateTime, LocalTime and Instant, while other Date
                // values keep only their milliseconds.
                java.sql.Timestamp ts = (value instanceof java.sql.Timestamp) ? (java.sql.Timestamp) value
                        : new java.sql.Timestamp(((java.util.Date) value).getTime());
                // The java.time results come from Timestamp.toLocalDateTime, which reads the
                // fields in the JVM's default time zone; Instant comes from toInstant.
                if (type == java.sql.Timestamp.class)
                    result = ts;
                else if (type == java.sql.Date.class)
                    result = new java.sql.Date(ts.getTime());
                else if (type == java.sql.Time.class)
                    result = new java.sql.Time(ts.getTime());
                else if (type == java.time.LocalDateTime.class)
                    result = ts.toLocalDateTime();
                else if (type == java.time.LocalDate.class)
                    result = ts.toLocalDateTime().toLocalDate();
                else if (type == java.time.LocalTime.class)
                    result = ts.toLocalDateTime().toLocalTime();
                else if (type == java.time.Instant.class)
                    result = ts.toInstant();
            }
        }
        catch (NumberFormatException e)
        {
            // A parse failure is folded into the no-conversion error 6024 raised below.
            result = null;
        }
        catch (ArithmeticException e)
        {
            throw errors.createException(6104);
        }
        // Any target no branch handles ends here; for example, asking for LocalDate from a number
        // gives error 6024.
        if (result == null)
            throw errors.createException(6024);
        return type.cast(result);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface)
    {
        return WrapperSupport.isWrapperFor(iface, this);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        Object ret = WrapperSupport.unwrap(iface, this);
        // A null from WrapperSupport becomes an SQLException with SQLSTATE HY000 naming the
        // requested class.
        if (ret == null)
        {
            throw new SQLException("Cannot unwrap object to class " + iface.getCanonicalName(), "HY000");
        }
        return (T) ret;
    }
}
