/*
 * Callbacks that are each handed a TdsTokenReader: onStart and onEnd mark the start and end,
 * onRowAt receives a value length and onData a byte array.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;

public interface RowVisitor
{  
    public void onStart( TdsTokenReader fentry) throws SQLException;

    public void onRowAt( TdsTokenReader reader, int valueLength) throws SQLException;
    
    public void onEnd( TdsTokenReader fentry) throws SQLException;
    
    public void onData( TdsTokenReader fentry, byte data[]) throws SQLException;
    
}
