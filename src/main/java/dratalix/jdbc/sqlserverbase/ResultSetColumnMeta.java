/*
 * Serves the columns of an executed result as rows of a getColumns-style catalog listing, one row
 * per result column. The constructor captures the result's column array and count and fixes the
 * catalog, schema and table names, and markOpen then runs the inherited initialize. Each field
 * read goes through getColumnValue, which builds a fresh value from a protocol handler using the
 * ColumnInfo of the current row.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Presents result-set column metadata as rows shaped like DatabaseMetaData.getColumns. currentRow
 * selects the current row, and column1 selects the field.
 */
public class ResultSetColumnMeta extends ColumnMeta {
	private static String footprint = "$Revision: #2 $";
	
	
	/**
	 * Backing array of the result's column list; it can be longer than the column count, so
	 * rowCount, not its length, bounds the rows.
	 */
	private ColumnInfo columns[];
    ResultSetMetaData metaData;
    /**
     * These three names are reported unchanged on every row, whatever the column.
     */
    private String catalogName;
    private String schemaName;
    private String tableName;

    public ResultSetColumnMeta(AbstractProtocol protocol, ResultSetMetaData metaData, String catalogName, String schemaName, String tableName) throws SQLException {
        this.metaData=metaData;
        this.catalogName=catalogName;
        this.schemaName=schemaName;
        this.tableName=tableName;
        
        currentRow = 0;
        // The cast requires metaData to be a ResultSetMetaDataImpl; any other implementation fails
        // here with a ClassCastException.
        columns=((ResultSetMetaDataImpl)this.metaData).columns.getColumns();
        // One row per result column, so row n describes column ordinal n.
        rowCount=this.metaData.getColumnCount();
        this.protocol=protocol;
    }

    @Override
    public void markOpen() throws SQLException {
        initialize();
    }
    
    @Override
	public int getCursorKind() {
    	return 2;
	}

	@Override
    public BaseData getColumnValue(int column1, int column2) throws SQLException {
        
        BaseData value = null;
        // currentRow is 1-based and must be set to a row before this is called. At its initial 0
        // this throws.
        ColumnInfo colinfo = columns[currentRow-1];
        
        switch(column1) {
            // Text fields take the protocol's char handler and integer fields its integer handler,
            // so each case sets the value type its field expects.
            case 1: //Catalog
                value = protocol.getCharHandler();
                value.setString(catalogName);
                break;
            case 2: //Schema
                value = protocol.getCharHandler();
                value.setString(schemaName);
                break;
            case 3: //Table Name
                value = protocol.getCharHandler();
                value.setString(tableName);
                break;
            case 4: //Column Name
                value = protocol.getCharHandler();
                value.setString(colinfo.name);
                break;
            case 5: //Datatype
                value = protocol.getIntegerHandler();
                value.setInt(colinfo.getSqlTypeCode());
                break;
            case 6: //TypeName
                value = protocol.getCharHandler();
                // The type name is upper-cased; a null typeName would throw here, but
                // resetDefaults sets it to an empty string.
                value.setString(colinfo.getTypeName().toUpperCase());
                break;
            case 7: //Column Size
                value = protocol.getIntegerHandler();
                value.setInt(colinfo.getPrecision());
                break;
            case 8: // transfer octet length
                value = protocol.getIntegerHandler();
                value.setInt(0);
                break;
            case 9: //number of decimal digits
	        // Only date/time and numeric types report a scale: a DECIMAL column of scale 2 gives
	        // 2, while a VARCHAR column gives SQL NULL.
	        int sqlType = colinfo.getSqlTypeCode();
                value = protocol.getIntegerHandler();
                //For date/time and numeric types set Scale=column.scale
                if (sqlType == Types.DATE || sqlType == Types.DECIMAL || sqlType == Types.DOUBLE || sqlType == Types.FLOAT ||
                    sqlType == Types.NUMERIC || sqlType == Types.REAL
                    || sqlType == Types.TIME || sqlType == Types.TIMESTAMP
                   ) {
                    value.setInt(colinfo.getScale());
                }
                else {
                    value.setNull();
                }
                break;
            case 10: //precision radix
                value = protocol.getIntegerHandler();
                sqlType = colinfo.getSqlTypeCode();
                // A radix of 10 is given only for REAL, DOUBLE and DECIMAL; FLOAT and NUMERIC fall
                // to SQL NULL here.
                if (sqlType == Types.REAL || sqlType == Types.DOUBLE || sqlType==Types.DECIMAL) {

                    value.setInt(10);
                }
                else {
                    value.setNull();
                }
                break;
            case 11: // Column nullability
                value = protocol.getIntegerHandler();
                value.setInt(colinfo.getNullable());
                break;
            case 12: // REMARKS
                value = protocol.getCharHandler();
                value.setNull();
                break;
            case 13: // COLUMN_DEF
                value = protocol.getCharHandler();
                value.setNull();
                break;
            case 14: // SQL_DATA_TYPE
                value = protocol.getIntegerHandler();
                value.setNull();
                break;
            case 15: // SQL_DATETIME_SUB
                value = protocol.getIntegerHandler();
                value.setNull();
                break;
            case 16: // CHAR_OCTET_LENGTH
                int curtype = colinfo.getSqlTypeCode();
                value = protocol.getIntegerHandler();
                switch (curtype) {
                    case Types.LONGNVARCHAR:
                    case Types.NCHAR:
                    case Types.NVARCHAR:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                        // getNumericPrecision and getPrecision both return the precision field, so
                        // character and LOB types report the same number; other types get SQL
                        // NULL.
                        value.setInt(colinfo.getNumericPrecision());
                        break;
                    case Types.CLOB:
                    case Types.NCLOB:
                        value.setInt(colinfo.getPrecision());
                        break;
		    
                    default:
                       value.setNull();
                }
                break;
            case 17: // Column ordinal position
                value = protocol.getIntegerHandler();
                // Rows are 1-based and line up with column ordinals, so the current row number is
                // the ordinal position.
                value.setInt(currentRow);
                break;
            case 18: // IS_NULLABLE
                value = protocol.getCharHandler();
                int coln=colinfo.getNullable();
                // Maps nullability to the catalog text: 0 gives "NO", 1 gives "YES", and anything
                // else, such as the default 2, gives an empty string.
                String str = (coln == 0) ? "NO" : (coln == 1 ? "YES" : "");
                value.setString(str);
                break;
            case 19: // SCOPE_CATALOG
            case 20: // SCOPE_SCHEMA
            case 21: // SCOPE_TABLE
            case 22: // SOURCE_DATA_TYPE
                value = protocol.getCharHandler();
                value.setNull();
                break;
            case 23: // IS_AUTOINCREMENT
                value = protocol.getCharHandler();
                // Unlike the other fields, this asks the result's metadata by ordinal, using
                // currentRow as the column index, instead of reading colinfo.
                value.setString(
                    metaData.isAutoIncrement(currentRow) ?
                        "YES" : "NO");
                break;

        }
        return value;
    }
    
    
}
