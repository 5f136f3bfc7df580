/*
 * Runs the connection's timed operation on this worker thread while the calling thread waits up to
 * a limit. The worker reports through completed and error, which execute reads after the wait. On
 * expiry execute cancels the operation and throws, and a late-finishing worker discards the
 * response instead. Because a thread starts only once, each instance serves a single execute call.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

final class QueryTimeoutThread extends Thread {
    private static String footprint = "$Revision: #1 $";
    private BaseConnection connection;
    /**
     * volatile because the waiting thread sets it and the worker reads it.
     */
    private volatile boolean timedOut;
    private boolean completed;
    private SQLException error;

    // Threads currently waiting on a timed operation
    static dratalix.sqlserverutil.ObjectList activeThreads = null;
    // Guards activeThreads
    static Object activeLock = new Object();

    /**
     * The shared list is created lazily under activeLock, on first registration.
     */
    public static void register(QueryTimeoutThread t) {
        synchronized (QueryTimeoutThread.activeLock) {
            if (QueryTimeoutThread.activeThreads == null)
                QueryTimeoutThread.activeThreads = new dratalix.sqlserverutil.ObjectList();
            QueryTimeoutThread.activeThreads.add(t);
        }
    }

    public static void unregister(QueryTimeoutThread t) {
        synchronized (QueryTimeoutThread.activeLock) {
            QueryTimeoutThread.activeThreads.remove(t);
        }
    }

    public QueryTimeoutThread() {

    }

    /**
     * join waits timeOut seconds, so 30 gives 30000 ms; a timeOut of 0 makes join wait until the
     * worker ends.
     */
    public void execute(final BaseConnection con, final int timeOut, final ExceptionFactory ddi) throws SQLException {

        this.connection = con;
        timedOut = false;
        completed = false;
        error = null;

        QueryTimeoutThread.register(this);
        ddi.setTimeoutPending(true);

        super.start();

        try {

            // Wait up to 'timeOut' seconds for the worker to finish.
            super.join(1000L * timeOut);
            // Set on every return from join, so a worker that finishes afterwards discards its
            // result instead of marking completed.
            timedOut = true;

        } catch (Exception e) {
            // Ignore the exception
        } finally {
            ddi.setTimeoutPending(false);
        }

        // The error is checked first, so an SQLException from the worker reaches the caller in
        // place of a timeout.
        if (error != null) {
            // Passing thread exception info back to the user
            throw error;
        }

        // Not completed means the worker is still running or failed with a non-SQL Throwable; both
        // paths cancel and report HYT00.
        if (!completed) {

            connection.cancelTimedOperation();
            throw ddi.createException(6049, "HYT00");

        }

    }

    @Override
    public void run() {

        try {
            this.connection.performTimedOperation();

            if (timedOut) {
                // The caller has already given up, so the response is discarded.
                this.connection.protocol.discard();
                return;
            }

            completed = true;

        } catch (SQLException e) {
            // Rethrown by execute on the calling thread
            error = e;

        } catch (Throwable t) {
            // Ignore; execute then reports a timeout
        } finally {

            // In finally, so that every exit path removes this thread from the shared list.
            QueryTimeoutThread.unregister(this);
        }

    }
}
