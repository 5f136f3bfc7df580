/*
 * Reads row values from a cursor whose columns must be consumed in order. Asking for a later
 * column first drains each column in between, then reads the current one from the shared request
 * state and advances the position. The loop only moves forward.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseData;

public class DynamicCursor extends ServerResultSet
{
	/**
		Constructor
	*/
	DynamicCursor() 
	{
		this.channelIndex = 3;
	}
	
	@Override
	public int getCursorKind()
	{
		return 1;
	}

	@Override
	public BaseData getColumnValue(int index, int type) throws SQLException
	{
		// Make sure the current position is correct
		while (index > tdsRequest.currentColumn + 1)
		{
			// Invoke event to bypass the value
			int activeCol = tdsRequest.currentColumn;
			ParameterMetaData2 column = tdsRequest.columns[activeCol];
			byte value = tdsRequest.nullBitmap[activeCol >> 3];
			// Column n is null when bit n&7 of byte n>>3 is set, so column 10 checks mask 4 in
			// byte 1. Only skipped columns that are not null have data for onEnd to finish.
			if (value == 0 || (value & (1 << (activeCol & 7))) == 0)
				column.listener.onEnd(tdsRequest);
			tdsRequest.currentColumn = activeCol + 1;
		}
		
		// Move to the active column
		int activeCol = tdsRequest.currentColumn;
		ParameterMetaData2 column = tdsRequest.columns[activeCol];
		BaseData result = column.valueType;

		// Is the current value null?
		byte value = tdsRequest.nullBitmap[activeCol >> 3];
		if (value != 0 && (value & (1 << (activeCol & 7))) != 0)
			result.setNull();
		else if (column.value != null)
			result = column.value.getValue(tdsRequest,type);
		else
		{
			// Values with no direct reader are streamed through the listener, and a large binary
			// listener is first told whether the column is encrypted.
			if (column.listener instanceof LargeBinaryValue)
				( (LargeBinaryValue)column.listener).setEncrypted(column.isDelegated());
			column.listener.onStart(tdsRequest);
		}
			
			
		// Set the new column position
		tdsRequest.currentColumn = activeCol + 1;
		
		// Encrypted columns are decrypted only after the position advances, and the caller gets
		// the delegate's value holder instead of result.
		if (column.isDelegated())
		{
			tdsRequest.decryptColumnValue(column,result,type);
			return column.getDelegate().getValueSource().valueType;
		}
		
		return result;
	}
}
//---------------------------------------------------------------------
//				END OF FILE             
//---------------------------------------------------------------------
