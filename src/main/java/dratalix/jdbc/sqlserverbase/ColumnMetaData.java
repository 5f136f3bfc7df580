package dratalix.jdbc.sqlserverbase;

import java.util.Properties;

import dratalix.sqlserverutil.ConversionContext;

/**
 * Type description of a column, parameter or value, used when a value handler is made for it.
 */
public interface ColumnMetaData {

    /** revision information */
    public static final String footprint = "$Revision: #1 $";

    /**
     * The java.sql.Types code.
     */
    public int getType();

    /**
     * Precision and scale are read with the type code, and their meaning follows that code, as in
     * java.sql metadata.
     */
    public int getPrecision();

    public int getScale();

    /**
     * The character conversion for the data, or null when none is known.
     */
    public ConversionContext resolveSource(Properties props);
}
