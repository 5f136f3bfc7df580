package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.sql.SQLWarning;

/**
 * Collects the SQLWarnings of a connection, statement or result set. Each message number is
 * formatted through the driver's messages and chained after the warnings gathered so far, until
 * clear() starts a new chain.
 */
public class WarningChain {
    private static String footprint = "$Revision: #1 $";

    private final BaseMessages messages;

    /** Head of the chain, as returned by getWarnings(). */
    private SQLWarning first;

    /** The warning added last. */
    private SQLWarning last;

    public WarningChain(BaseMessages messages) {
        this.messages = messages;
    }

    /**
     * A warning without its own SQLState carries the general warning state 01000.
     */
    public void addWarning(int key) {
        addWarning(key, null, "01000");
    }

    public void addWarning(int key, String[] args) {
        addWarning(key, args, "01000");
    }

    public void addWarning(int key, String[] args, String sqlState) {
        // False leaves out the driver name tag, unlike the overload with a vendor code.
        add(new SQLWarning(messages.getMessage(key, args, false), sqlState));
    }

    /**
     * The vendor code is the server's number, so the message carries the driver name tag as the
     * exceptions with a vendor code do.
     */
    public void addWarning(int key, String[] args, String sqlState, int vendorCode) {
        add(new SQLWarning(messages.getMessage(key, args, true), sqlState, vendorCode));
    }

    /**
     * Records an exception that is reported rather than thrown; its message, state and code are
     * kept and the exception itself is the warning's cause.
     */
    public void addWarning(SQLException e) {
        if (e instanceof SQLWarning) {
            // Chained as it is, not wrapped, so getWarnings hands back the same object.
            add((SQLWarning) e);
        } else {
            // The cause keeps the original exception and its stack trace reachable from the
            // warning.
            add(new SQLWarning(e.getMessage(), e.getSQLState(), e.getErrorCode(), e));
        }
    }

    /**
     * first and last change together under one lock, so concurrent adds never lose a warning.
     */
    private synchronized void add(SQLWarning w) {
        if (first == null) {
            first = w;
        } else {
            // Linked after the last warning rather than walking from the head.
            last.setNextWarning(w);
        }
        last = w;
    }

    public synchronized SQLWarning getWarnings() {
        return first;
    }

    /**
     * The most recently added warning, or null when none was added since the last clear().
     */
    public synchronized SQLWarning getWarning() {
        return last;
    }

    public synchronized void clear() {
        // Warnings already returned keep their own links; only this chain starts over.
        first = null;
        last = null;
    }
}
