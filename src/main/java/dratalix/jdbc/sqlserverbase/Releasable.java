/*
 * Declares a single freeBuffer operation that may throw SQLException.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

public interface  Releasable
{
    public void freeBuffer() throws SQLException;
}
