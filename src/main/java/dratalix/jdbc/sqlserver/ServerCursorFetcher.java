package dratalix.jdbc.sqlserver;

import java.sql.ResultSet;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsCursorCommand;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseData;

/**
 * Server-cursor result set of kind 2. Mode 0 drives the server cursor directly; other modes use
 * the base class.
 */
public final class ServerCursorFetcher extends ServerResultSet
{
	private static String footprint = "$Revision: #4 $";
	TdsCursorCommand cursor;
	boolean hasCurrentRow;
	private BaseData[] cachedValues;
	private int cachedCount;
	private boolean cacheDisabled;

	/**
		Constructor
	*/
	ServerCursorFetcher() 
	{
		this.channelIndex = 2; 
	}


	////////////////////////////////// AbstractResultSet ///////////////////////////////////////////////
	
	@Override
	public void reset()
	{
		super.reset();
		cursor = null;
		hasCurrentRow = false;
		// Also clears cacheDisabled, so a reset re-enables caching.
		clearCache();
	}
	
	/**
		Bind against a discovered cursor
	*/
	public void bindCursor(TdsCursorCommand cursor)
	{
		// Request reader and typed cursor are the same object; fetchRow casts tdsRequest back to
		// TdsCursorCommand.
		setTdsRequest(cursor);
		this.cursor = cursor;
	}
	
	/**
		Release current cursor
	*/
	@Override
	public void close() throws SQLException
	{
		// Clean up cursor
		if (!closed)
			internalClose();

		// Reset data
		reset();
	}
	
	/**
	 * Unlike close, does not call internalClose.
	 */
	@Override
	public void cleanup() throws SQLException
	{
		// Reset data
		reset();
	}
	
	/**
		Set the number of rows to fetch in each batch
	*/	
	@Override
	public void setFetchSize(int rows)
	{
		cursor.setFetchSize(connectionState.getMode(),rows);
	}

	/**
		Get the cursor mode
	*/
	@Override
	public int getConcurrency()
	{
		try
		{
			// On SQLException, -1 is returned instead of throwing.
			return cursor.getCursorMode();
		}
		catch (SQLException e)
		{
		}
		return -1;
	}
	
	@Override
	public int getType()
	{
		try
		{
			return cursor.getCursorType();
		}
		catch (SQLException e)
		{
		}
		return -1;
	}
	
	/**
		Disable row caching
	*/
	@Override
	public void disableCache() throws SQLException
	{
		// clearCache resets cacheDisabled, so the flag must be set after it.
		clearCache();
		cacheDisabled = true;
	}

	/**
		Retrieve the value for the given index
	*/
	@Override
	public BaseData getColumnValue(int index, int type) throws SQLException
	{
		// A cached value for the 1-based index takes priority over the row.
		if (cachedCount != 0 && cachedValues != null && index <= cachedValues.length && cachedValues[index-1] != null)
			return cachedValues[index-1];
		else if (cacheDisabled)
		{
			// With the cache disabled, an index with no cached value is error 6102, naming the
			// index.
			String[] subs = {Integer.toString(index)};
			throw errors.createException(6102,subs);
		}
		
		return super.getColumnValue(index,type);
	}

	//////////////////////////////// ServerResultSet ////////////////////////////////////////////////

	@Override
	public boolean fetchRow(int rows) throws SQLException
	{
		if (closed)
			return false;
		
		// Forward cursors act like other result sets
		if (getType() == ResultSet.TYPE_FORWARD_ONLY)
			return super.fetchRow(rows);
		else
		{
			// Scrollable cursors fetch by position. A failed fetch at the update-row position
			// rereads the update count.
			boolean result = ((TdsCursorCommand)tdsRequest).fetchAt(rows,command);
			if (!result && rows == rowCount)
				rowCount = cursor.getRowCount(command);
			return result;
		}
	}

	/**
		Return true if the cursor has a current row
	*/
	@Override
	protected boolean hasCurrentRowFlag() throws SQLException
	{
		// In every traversal method below, a mode other than 0 defers to the base class; only mode
		// 0 tracks hasCurrentRow here.
		if (connectionState.getMode() != 0)
			return super.hasCurrentRowFlag();
			
		else
			return hasCurrentRow;
	}
	
	// Traversal methods
	
	/** Skip to next row in the result set */
	@Override
	protected boolean next() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.next();
		
		if (closed)
			return false;
		
		// On a forward-only cursor, success also counts the row, and EOF closes the cursor.
		if ( cursor.executeForwardOnly( command ) ) 
		{
			hasCurrentRow = true;
			if ( getType() == ResultSet.TYPE_FORWARD_ONLY)
				currentRow++;
			return true;
		} 
		else 
		{
			// Close the cursor on EOF
			if (getType() == ResultSet.TYPE_FORWARD_ONLY)
				internalClose();
			hasCurrentRow = false;
			return false;
		}
	}
	
	/** Skip to pevious row in the result set */
	@Override
	protected boolean previous() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.previous();

		if (closed)
			return false;
			
		if ( cursor.executeWithSkip( command) ) 
		{
			hasCurrentRow = true;
			return true;
		} 
		else 
		{
			hasCurrentRow = false;
			return false;
		}
	}
	
	/** Fetch first row */
	@Override
	protected boolean first() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.first();

		if (closed)
			return false;
			
		if ( cursor.fetchFirst( command ) ) 
		{
			hasCurrentRow = true;
			return true;
		} 
		else 
		{
			hasCurrentRow = false;
			return false;
		}
	}
	
	/** Skip to last row in the result set */
	@Override
	protected boolean last() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.last();

		if (closed)
			return false;
		
		if ( cursor.executeLast( command ) ) 
		{
			hasCurrentRow = true;
			return true;
		} 
		else 
		{
			hasCurrentRow = false;
			return false;
		}
	}
	
	/** Skip to the before first row position */
	@Override
	protected void beforeFirst() throws SQLException
	{
		if (connectionState.getMode() != 0)
			super.beforeFirst();
		else
		{
			if (closed)
				return;
			
			cursor.closeCursor(command);
			hasCurrentRow = false;
		}
	}

	/** Skip to the after last row position */
	@Override
	protected void afterLast() throws SQLException
	{
		if (connectionState.getMode() != 0)
			super.afterLast();
		else
		{
			if (closed)
				return;
			
			cursor.releaseCursor(command);
			hasCurrentRow = false;
		}
	}

	/** Get the row at the given row position */
	@Override
	protected boolean absolute(int rows) throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.absolute(rows);

		if (closed)
			return false;
			
		if ( cursor.fetchAt(rows,command) )
		{  
			hasCurrentRow = true;
			return true;
		} 
		else 
		{
			hasCurrentRow = false;
			return false;
		}
	}

	/** Get the row at a relative row position */
	@Override
	protected boolean relative(int rows) throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.relative(rows);

		if (closed)
			return false;

		// Must be on a row
		if (!hasCurrentRow)
			throw errors.createException(6042,"HY109");

		if ( cursor.fetchRelative(rows,command)) 
		{
			// Move to a new current row
			hasCurrentRow = true;
			return true;
		}  
		else
		{
			hasCurrentRow = false;
			return false;
		}
	}

	/** Return the row position */
	@Override
	protected int getRowNumber() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.getRowNumber();
		
		if ( closed )
			return 0;

		// Forward-only cursors answer from the local count; other types ask the server.
		if ( getType() == ResultSet.TYPE_FORWARD_ONLY)
			return currentRow;

		return cursor.getCurrentRow( command );
	}

	/** Is after last row reached */
	@Override
	protected boolean isAfterLast() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.isAfterLast();
		else
		{
			if (getType() == ResultSet.TYPE_FORWARD_ONLY)
			{
				return (currentRow != 0 && !hasCurrentRow) ? true : false;
			}
			else
			{
				if ( closed )
					return false;

				return cursor.isAfterLast(command);
			}
		}
	}

	/** Is before first row reached */
	@Override
	protected boolean isBeforeFirst() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.isBeforeFirst();
		else
		{
			if (getType() == ResultSet.TYPE_FORWARD_ONLY)
			{
				return (currentRow == 0) ? true : false;
			}
			else
			{
				if ( closed )
					return false;

				return cursor.isBeforeFirst(command);
			}
		}
	}

	/** Is on first row */
	@Override
	protected boolean isFirst() throws SQLException
	{
		if (connectionState.getMode() != 0
			|| getType() == ResultSet.TYPE_FORWARD_ONLY)
			return super.isFirst();
		else
		{
			if ( closed )
				return false;
			return cursor.isOnFirstRow(command);
		}
	}
	
	/** Is on last row */
	@Override
	protected boolean isLast() throws SQLException
	{
		if (connectionState.getMode() != 0)
			return super.isLast();
			
		else
		{
			if ( closed )
				return false;
			return cursor.isOnLastRow(command);
		}
	}
	
	@Override
	protected void refreshRow() throws SQLException
	{
		if (connectionState.getMode() != 0)
			super.refreshRow();
		else
		{
			clearCache();
			if (!relative(0))
				;
		}
	}
	
	/** Determine if the current row was deleted */
	@Override
	public boolean isDeletedRow() throws SQLException
	{
		// Once metadata tokens are read, the answer is whether the cursor is open.
		if (cursor.isUpdatableServerCursor())
			return cursor.isOpen();

		if (getType() == ResultSet.TYPE_SCROLL_SENSITIVE)
		{
			// Reads the last parameter as an int. Only a status of 2 counts as empty.
			int status = (getColumnValue(cursor.getParamCount(),4)).getInt(errors);
			if (status == 2)
				return true;
		}
		return false;
	}

	/**
		Clear all cached data
	*/
	@Override
	public void clearCache()
	{
		if (cachedValues != null)
			for (int i=0;i<cachedValues.length;i++)
				cachedValues[i] = null;
		cachedCount = 0;
		cacheDisabled = false;
	}

	/**
		Save a cache value
	*/
	@Override
	public void setCachedValue(int index, BaseData value) throws SQLException
	{
		// Sized to the reader's column count on first use, and regrown to it when index exceeds
		// the array.
		if (cachedValues == null)
			cachedValues = new BaseData[((TdsTokenReader) cursor).columns.length];
		else if (index > cachedValues.length)
		{
			BaseData[] larger = new BaseData[((TdsTokenReader) cursor).columns.length];
			for (int i=0;i<cachedValues.length;i++)
				larger[i] = cachedValues[i];
			cachedValues = larger;
		}
		cachedValues[index-1] = value;
		// Counts calls, not distinct indexes; it is only tested against zero by getValue,
		// flushBatch and commitBatch.
		cachedCount++;
	}

	/**
		Send the cached values
	*/
	@Override
	public void flushBatch() throws SQLException
	{
		// Nothing is sent when no value was cached.
		if (cachedCount > 0)
			cursor.executePrepared(1, cachedValues, command);
	}
	
	/**
		Cancel a batch
	*/
	@Override
	public void discardBatch() throws SQLException
	{
		cursor.executePrepared(2, null, command);
	}
	
	/**
		Commit a batch
	*/
	@Override
	public void commitBatch() throws SQLException
	{
		// An empty cache commits with null values instead.
		if (cachedCount > 0)
			cursor.executePrepared(4, cachedValues, command);
		else
			cursor.executePrepared(4, null, command);
	}

	@Override
	protected int getRowCount() throws SQLException
	{
		return getRowNumber();
	}

}
//---------------------------------------------------------------------
//				END OF FILE             
//---------------------------------------------------------------------
