package dratalix.jdbc.sqlserverbase;

import java.sql.NClob;
import java.sql.SQLException;

/**
 * Defines the NClob value data type.
 */
public class NClobValue extends ClobImpl implements NClob {

    /**
     * All storage and access come from ClobImpl; this class only adds the NClob marker interface.
     */
    public static String footprint = "$Revision: #1 $";

    /**
     * Constructor for an object to hold NClob data.
     * @param source  The data.
     * @param conn    The connection to the server from which the data came.
     * @param translator  The exception translator.
     * @throws SQLException  If there is a translated server exception.
     */
    public NClobValue(ClobSource source, BaseConnection conn, ExceptionFactory translator) throws SQLException {
        super(source, conn, translator);
    }
}
