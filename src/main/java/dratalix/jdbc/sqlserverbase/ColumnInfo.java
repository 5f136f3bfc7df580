package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.Properties;

import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

/**
 * Plain holder of per-column metadata. Its fields are public and are filled in directly by
 * callers.
 */
public class ColumnInfo implements ColumnMetaData
{
	private static String footprint = "$Revision: #2 $";
	
	
    
    public String catalog;
    
    /**
     * The column's label.
     */
    public String label;
    public String name;
    
    
    /**
     * The column's SQL type.
     */
    public int sqlType;
    
    /**
     * Column's type name
     */
    public String typeName;
    
    /**
     * The column's precision.
     */
    public int precision;
    
    /**
     * Column's numeric scale
     */
    public int scale;

    /**
     * Column's table name
     */
    public String tableName;

    /**
     * Column's schema name
     */
    public String schemaName;


    public boolean autoIncrement;

    /**
     * Column's display size
     */
    public int displaySize;

                /**
                 * This field is not touched by resetDefaults.
                 */
                public boolean readOnlyDefault = false;
    public boolean caseSensitive;
    public boolean currency;
    public boolean definitelyWritable;
    public int nullable;
    public boolean readOnly;
    public boolean writable;
    
    public int searchable;
    public boolean hidden;

    public boolean signed;
    
    public boolean deferred;
    
    public int serverIndex;
    
    public ConversionContext charsetMapping;
    public String charsetName;
    public boolean temporary;
    


    public ColumnInfo(int sqlTypeCode_)
    {
        // Defaults are set before type info, so the type's sizes override the zeros.
        resetDefaults();
        setTypeInfo(sqlTypeCode_);
    }

    public ColumnInfo()
    {
        resetDefaults();
    }

    public void resetDefaults()
    {
        // Initialize defaults
    	catalog = "";
        label = null;
        name=null;
        typeName="";
        schemaName="";
        tableName="";
		autoIncrement = false;
		caseSensitive = false;
		currency = false;
		definitelyWritable = false;
		writable = true;
		readOnly = false;
		// nullable and searchable start at 2 and 4. Other code in this package reads
		// nullable as nullability and treats a searchable of 4 or 3 as making a column
		// deferrable.
		nullable = 2;
		searchable = 4;
		hidden = false;
		displaySize = 0;
		precision = 0;
		scale = 0;
		signed = true;
		deferred = false;
		temporary = false;
        
    }

    public boolean isCaseSensitive() throws SQLException
    {
        return caseSensitive;
    }

    public void setTypeInfo(int sqlTypeCode_)
    {
        sqlType = sqlTypeCode_;
        
        // Take the type's default sizes wherever the type info provides one.
        int[] defaults = BaseData.typeInfo(sqlType);
        // A -1 entry in the type info means no default, and the current field value is kept.
        // serverIndex has no reset value, so it stays 0 until a type supplies one.
        if (defaults[0] != -1) displaySize   = defaults[0];
        if (defaults[1] != -1) precision     = defaults[1];
        if (defaults[2] != -1) scale         = defaults[2];
        if (defaults[3] != -1) serverIndex = defaults[3];
    }

    /**
     * returns the column's conversion context if it is set, otherwise tries to
     * resolve one from the column's character set name.
     *
     * @param connProps the connection properties used for the lookup
     * @return the conversion context, or null if none could be resolved.
     */
    public ConversionContext resolveSource(Properties connProps) {
        // An explicit mapping takes precedence over the charset name.
        ConversionContext c = null;
        if (charsetMapping != null)
            c = charsetMapping;
        else {
            // attempt to map the charsetName into a ConversionContext.
            if (charsetName != null) {
                try {
                    // When the lookup fails, the method returns null rather than propagating the
                    // exception.
                    c = ConversionContext.create(charsetName, connProps);
                }
                catch (UtilException e) {
                    // The charset stays unresolved.
                }
            }
        }
        return c;
    }

    public String getCatalog ()
    {
        // This returns a fixed string and ignores the catalog field.
        return "unknown";
    }

    public int getDefaultLength ()
    {
        return 0;
    }

    public int getScale()
    {
        return scale;
    }

    public int getType()
    {
        return sqlType;
    }

    public int getPrecision()
    {
        return precision;
    }

    public int getNumericPrecision()
    {
        return precision;
    }

    public String getTypeName()
    {
        return typeName;
    }

    public int getDisplaySize()
    {
        return displaySize;
    }

    public int getSqlTypeCode()
    {
        return sqlType;
    }

    public boolean isAutoIncrement()
    {
        return autoIncrement;
    }

    public void setAutoIncrement (boolean autoIncrement_)
    {
        autoIncrement = autoIncrement_;
    }

    public boolean isCurrency()
    {
        return currency;
    }

    public boolean isDefinitelyWritable()
    {
        return definitelyWritable;
    }

    public int getNullable()
    {
        return nullable;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isWritable()
    {
        return writable;
    }

    public int getSearchable()
    {
        return searchable;
    }

    public boolean isSigned()
    {
        return signed;
    }


}
