package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.ArrayList;

/**
 * The statement pool a pooled statement wrapper hands its statement back to. The pool holds at
 * most its capacity; a statement that does not fit, or one handed back after the pool was shut,
 * is closed instead.
 */
public class StatementContext {

    private static String footprint = "$Revision: #1 $";

    /** The number of statements the pool holds now. */
    int nativeBatch;

    /** The most statements the pool holds. */
    int exKey;

    private boolean open = true;

    private final ArrayList<BaseStatement> pooled = new ArrayList<BaseStatement>();

    public StatementContext(int capacity) {
        this.exKey = capacity;
    }

    /**
     * True while the pool takes statements back.
     */
    boolean clearsWarnings() {
        return open;
    }

    void releaseStatement(BaseStatement statement) throws SQLException {
        synchronized (pooled) {
            // Capacity check and add share one lock, so two releases never both take the last free
            // place; nativeBatch follows the list size.
            if (open && nativeBatch < exKey) {
                pooled.add(statement);
                nativeBatch = pooled.size();
                return;
            }
        }
        // Reached when the pool is full or shut; the statement is closed outside the lock.
        statement.close();
    }

    /**
     * Shuts the pool and closes the statements it holds.
     */
    public void close() throws SQLException {
        ArrayList<BaseStatement> held;
        synchronized (pooled) {
            open = false;
            // Copied and cleared under the lock, then closed outside it, so a racing release
            // either lands in the copy or sees the pool shut and closes its own statement.
            held = new ArrayList<BaseStatement>(pooled);
            pooled.clear();
            nativeBatch = 0;
        }
        for (BaseStatement statement : held) {
            statement.close();
        }
    }
}
