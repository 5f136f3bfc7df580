/*
 * Reads a forward-only result set row by row and rewrites selected columns for the row shapes
 * chosen by connectionState.jdbcType. For some shapes, fetchRow reads the whole row and caches the
 * SQL type, precision and a display size. getColumnValue then uses those cached fields, through
 * typeNameValue, fixupLength and applyMaxLength, to replace type names and lengths for types
 * stored with precision zero on connections at version level 3 or higher. fetchRow must therefore
 * run for a row before any getColumnValue call on it.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;
import java.sql.Types;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.ConnectionState;

public class ForwardCursor extends ServerResultSet
{
	private static String footprint = "$Revision: #4 $";
	/**
	 * Type and precision of the current row, read in fetchRow; they stay 0 and -1 for row shapes
	 * that cache nothing.
	 */
	private short sqlType;
	private int precision;
	/**
	 * Short.MAX_VALUE means the size is not yet determined, and fetchRow falls back to mapSqlType
	 * while it still holds that value.
	 */
	private short displaySize = 32767;


	/**
		Constructor
	*/
	ForwardCursor() 
	{
		this.channelIndex = 1; 
	}

	/**
		Advance to the next row in the current result set
	*/
	@Override
	public boolean fetchRow(int targetRow) throws SQLException
	{
		// Cleared before each row so the previous row's type is never applied; precision -1 never
		// matches the precision == 0 checks.
		sqlType = 0;
		precision = -1;
		if (closed) return false;
		if (tdsRequest.readNextRow(command))
		{
			// Read through the remaining columns of the row
			tdsRequest.readRowsUpTo(tdsRequest.columns.length, -1);

			boolean doMap = false;
			int typeColumn = 0;
			int lenColumn = 0;
			// Only shapes 2, 6 and 24 cache type data, and they differ in where it sits: shape 2
			// takes the type from column 5 and the length from column 7.
			switch (connectionState.jdbcType)
			{
				case 2:
					doMap = true;
					typeColumn = 5;
					lenColumn = 7;
					break;
					
				case 6:
				case 24:
					doMap = true;
					typeColumn = 6;
					lenColumn = 8;
					break;

				default:
					break;
			}

			// Cache sql type and any length information
			if (doMap)
			{
				sqlType = tdsRequest.readRowsUpTo(typeColumn, 3).valueType.getShort(errors);
				precision = tdsRequest.readRowsUpTo(lenColumn, 4).valueType.getInt(errors);
			
				displaySize = Short.MAX_VALUE;
				// At precision 0, VARCHAR, NVARCHAR and VARBINARY get negative display sizes here.
				// NVARCHAR gives -1 on a connection that reports SQL Server and -16 on any other.
				if (((SQLServerImplConnection) connectionState.connection).connection.getVersionLevel() >= 3)
				{
					if (sqlType == -152)
						displaySize = ((SQLServerImplConnection) connectionState.connection).xmlType;
					else if (sqlType == Types.VARCHAR && precision == 0 )
						displaySize = -1;
					else if (sqlType == Types.NVARCHAR && precision == 0)
					{
						if (connectionState.connection.connection.isSqlServer())
							displaySize = -1;
						else
							displaySize = -16;
					}
					else if (sqlType == Types.VARBINARY && precision == 0 )
						displaySize = -4;			
				}


				// In any case, look up base type info if display size not determined
				if (displaySize == Short.MAX_VALUE)
				{
					String baseType = tdsRequest.columns[typeColumn].valueType.getString(-1, errors);
					displaySize = SQLServerDatabaseMetaData.mapSqlType(sqlType, baseType,
							(SQLServerImplConnection) connectionState.connection);
				}
			}
			return true;
		}
		
		// No more rows
		internalClose();
		return false;
	}
	
	/**
		Retrieve the value for the given index
	*/
	@Override
	public BaseData getColumnValue(int index, int type) throws SQLException
	{
		ParameterMetaData2 column = null;

		// An index past the column count leaves column null, so such an index works only where a
		// branch below returns a value or assigns column.
		if (index <= tdsRequest.columns.length)
			column = tdsRequest.columns[index-1];
		
		// Each branch either returns a replacement or leaves through break checkSpecial to return
		// column.valueType. Shapes 5 and 23 use a plain break instead and reach the shared index 3
		// and 9 handling after the switch.
		checkSpecial:
		{
			switch (connectionState.jdbcType)
			{
				case 1:
				{
					if (index > 5)
					{
						BaseData value = connectionState.connection.getCharHandler();
						value.setNull();
						return value;
					}
					break checkSpecial;
				}
				
				case 2:
				{
					// Indexes 5 and 14 both report the display size cached by fetchRow.
					if (index == 5 || index == 14)
					{
						BaseData value = connectionState.connection.getSmallIntHandler();
						value.setShort(displaySize);
						return value;
					}
					if (index == 6)
						return typeNameValue(column,sqlType,precision);
					if (index == 7)
						return fixupLength(column, tdsRequest.readRowsUpTo(9, type).valueType);
					if (index == 8 || index == 16)
						return applyMaxLength( column);
					// Indexes 19 to 22 return null; index 23 answers YES when the sixth column's
					// text contains "identity" and NO otherwise.
					if (index > 18 && index <= 23) 
					{
						BaseData value = connectionState.connection.getCharHandler();
						if (index == 23) 
						{
							String  name = tdsRequest.columns[5].valueType.getString(-1, errors);
							if (name.indexOf("identity") == -1)
								value.setString("NO");
							else
								value.setString("YES");
						}
						else
							value.setNull();
						return value;	
					}
					// Later indexes shift down by five, so index 24 takes its value from
					// readRowsUpTo(19).
					if (index > 23) 
						column = tdsRequest.readRowsUpTo(index-5,type);
					break checkSpecial;
				}
				
				case 5:
					break;
				
				case 24:
				{
					if (index == 5)
					{
						// Remap the returned code: 3 becomes 5, 5 becomes 4
						BaseData value = column.valueType;
						switch (value.getInt(errors))
						{
							case 3:
								value.setInt(5);
								break;
							case 5:
								value.setInt(4);
								break;
							default:
								break;
						}
						return value;
					}
					// Indexes above 13 shift up by three and then pass through the shape 6 rules,
					// so index 17 becomes 20 and returns column 3.
					if (index > 13)
					{
						index = index + 3;
						column = tdsRequest.columns[index-1];
					}
				}
				// fall through
				
				case 6:
				{
					if (index == 3)
					{
						String name = column.valueType.getString(-1, errors);
						// Will return -1 if semicolon position not found
						int semiColonPos = name.indexOf(';');
						// A name with a ';' must end in a number: "orders;1" passes and, with trim
						// mode 0, becomes "orders", while a non-numeric suffix makes parseInt
						// throw NumberFormatException. This branch splits at the first ';' and the
						// shared branch after the switch splits at the last.
						if (semiColonPos != -1)
						{
							// The suffix must be numeric
							Integer.parseInt(name.substring(semiColonPos+1));
							if (connectionState.connection.connection.getTrimMode() == 0)
								name = name.substring(0, semiColonPos );
							
							// Assign new column value 
							BaseData value = connectionState.connection.getCharHandler();
							value.setString(name);
							return value;
						}
						break checkSpecial;
					}
					if (index == 6)
					{
						BaseData value = connectionState.connection.getSmallIntHandler();
						value.setShort(displaySize);
						return value;
					}
					if (index == 7)
						return typeNameValue(column,sqlType,precision);
					if (index == 8)
						return fixupLength(column, tdsRequest.readRowsUpTo(10, type).valueType);
					if (index == 9)
						return applyMaxLength( column );
					if (index == 20)
						return tdsRequest.readRowsUpTo(3, type).valueType;
					break checkSpecial;
				}
				
				case 7:
				case 18:
				{
					if (index == 3)
					{
						// mapSqlType combines the short in this column with the type name text
						// from column 4 to give the reported data type.
						short dataType = SQLServerDatabaseMetaData.mapSqlType(column.valueType.getShort(errors),
								tdsRequest.readRowsUpTo(4, type).valueType.getString(-1, errors),
								(SQLServerImplConnection) connectionState.connection);
						BaseData value = connectionState.connection.getSmallIntHandler();
						value.setShort(dataType);
						return value;
					}
					break checkSpecial;
				}
				
				case 13:
				{
					if (index == 4)
					{
						// A null fourth value becomes a non-nullable bit value, and a null eighth
						// value becomes integer 0.
						if (column.valueType.isNull())
						{
							BaseData value = connectionState.connection.getBitHandler();
							value.setNullable(false);
							return value;
						}
						break checkSpecial;
					}
					if (index == 8 && column.valueType.isNull())
					{
						BaseData value = connectionState.connection.getIntegerHandler();
						value.setInt(0);
						return value;
					}
					break checkSpecial;
				}
				
				case 15:
				{
					if (index == 2)
					{
						String  name = null;
						// When params.get(2) is a non-empty string, it replaces column 2.
						if (connectionState.params != null)
							name = (String) connectionState.params.get(2);
						if (name != null && !name.isEmpty())
						{
							BaseData value = connectionState.connection.getCharHandler();
							value.setString(name);		
							return value; 
						}	
					}
								
					// Below major version 9, columns 1 and 2 swap places: 3 - 1 = 2 and 3 - 2 = 1.
					if (((SQLServerImplConnection) connectionState.connection).connection.getMajorVersion() < 9)
						index = 3 - index;
					column = tdsRequest.readRowsUpTo(index, type);
					break checkSpecial;
				}
				
				case 23:
				{
					if (index > 3)
					{
						if (index == 5)
						{
							// Index 5 comes from column 8 when the database major version is above
							// 7 and is integer 0 otherwise. The plain break reaches the shared
							// checks, which match neither 3 nor 9 here.
							if (connection.getMetaData().getDatabaseMajorVersion() > 7)
							{
								column = tdsRequest.readRowsUpTo(8, type);
								break;
							}
							BaseData value = connectionState.connection.getIntegerHandler();
							value.setInt(0);
							return value;
						}
						// Other indexes above 3 shift up by three. Only index 4, which becomes 7,
						// rereads its column; index 6 becomes 9 and returns column 3 below, and
						// the rest keep their original column.
						index = index + 3;
						if (index == 7)
							column = tdsRequest.columns[index-1];
					}
					break;
				}
				
				default:
					break checkSpecial;
			}
			
			if (index == 3)
			{
				String name = column.valueType.getString(-1, errors);
				// Will return -1 if semicolon position not found
				int semiColonPos = name.lastIndexOf(';');
				if (semiColonPos != -1)
				{
					// The suffix must be numeric
					Integer.parseInt(name.substring(semiColonPos+1));
					if (connectionState.connection.connection.getTrimMode() == 0)
						name = name.substring(0, semiColonPos );
					// Assign new column value 
					BaseData value = connectionState.connection.getCharHandler();
					value.setString(name);
					return value;
				}
			}
			else if (index == 9 )
				return tdsRequest.readRowsUpTo(3, type).valueType;
		}
		return column.valueType;
	}	
	
	/**
		Apply length information to max types
	*/
	private final BaseData applyMaxLength( ParameterMetaData2 originalColumn) throws SQLException
	{
		
		// At version level 3 or higher, VARCHAR, NVARCHAR, VARBINARY and -152 with precision 0
		// report Integer.MAX_VALUE; every other case returns the column unchanged.
		if (((SQLServerImplConnection) connectionState.connection).connection.getVersionLevel() >= 3)
		{
			switch( sqlType)
			{
				case -152 :
				case Types.VARCHAR :
				case Types.NVARCHAR :
				case Types.VARBINARY :
				{
					if ( precision == 0)
					{
						BaseData result = connectionState.connection.getIntegerHandler();
						result.setInt(Integer.MAX_VALUE);
						return result;
					}
				}
			}
		}
		return originalColumn.valueType;
	}

	/**
		Adjust the length reported for timestamp and max types
	*/
	private final BaseData fixupLength( ParameterMetaData2 originalColumn, BaseData result) throws SQLException
	{
		// Applies when sqlType is -154 and the mapped display size equals Types.TIMESTAMP. A
		// max_len of 3 gives 19 + 4 = 23, and a max_len of 0 or less keeps 19.
		if (sqlType == -154 && displaySize == Types.TIMESTAMP) 
		{
			int max_len = result.getInt();
			
			BaseData length = connectionState.connection.getIntegerHandler();
			
			length.setInt(19 + (max_len > 0 ? max_len + 1 : 0));
				/* min 19 = YYYY-MM-DD HH:MM:SS */
			return length;
		}
		else if (((SQLServerImplConnection) connectionState.connection).connection.getVersionLevel() >= 3)
		{
			// -1 means no override. At precision 0, VARCHAR and VARBINARY report
			// Integer.MAX_VALUE, while NVARCHAR and -152 report half of it, 1073741823.
			int maxLength = -1;
			switch( sqlType)
			{
				case Types.VARCHAR :
				case Types.VARBINARY :
				{
					if ( precision == 0)
						maxLength = Integer.MAX_VALUE;
					break;
				}
				case Types.NVARCHAR :
				case -152 :
				{
					if ( precision == 0)
						maxLength = Integer.MAX_VALUE / 2;
					break;
				}
			}
			if (maxLength == -1)
				return originalColumn.valueType;
			BaseData result2 = connectionState.connection.getIntegerHandler();
			result2.setInt(maxLength);
			return result2;
		}
		return originalColumn.valueType;
	}
	
	/**
		Replacement for max type names
	*/
	private final BaseData typeNameValue(ParameterMetaData2 originalColumn, short sqlType, int precision) throws SQLException
	{
		// The parameters shadow the fields of the same name, but callers pass the cached fields.
		// At version level 3 or higher this always returns a new character value, either a "(max)"
		// name for precision 0 or the column's own text. Below that level the column is returned
		// as is.
		if (((SQLServerImplConnection) connectionState.connection).connection.getVersionLevel() >= 3)
		{
			String typeName = null; 
			if (sqlType == Types.VARCHAR && precision == 0 )
				typeName = "varchar(max)"; 
			else if (sqlType == Types.NVARCHAR && precision == 0 )
				typeName = "nvarchar(max)"; 
			else if (sqlType == Types.VARBINARY && precision == 0 )
				typeName = "varbinary(max)"; 
			else
				typeName =  originalColumn.valueType.getString(-1, errors);
				
			BaseData result = connectionState.connection.getCharHandler();
			result.setString(typeName);
			return result;
			
		}
		return originalColumn.valueType;
	}
}
//---------------------------------------------------------------------
//				END OF FILE             
//---------------------------------------------------------------------
