package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Watchdog (with its own thread) that enforces a statement's query timeout when the protocol can
 * cancel a request but offers no socket to put a read timeout on. start arms it for one execution,
 * stop disarms it when the execution ends in time; if the time runs out first the statement is
 * marked as timed out and cancelled, so the cancel error is reported as a timeout. exit ends the
 * thread.
 */
final class TimeoutWatcher implements Runnable {
    private static String footprint = "$Revision: #1 $";

    private BaseStatement statement;

    private long deadline;

    private boolean exiting;

    /**
     * The thread starts at once and waits until it is armed.
     */
    TimeoutWatcher() {
        Thread thread = new Thread(this, "TimeoutWatcher");
        // Daemon, so an idle watcher never keeps the JVM from exiting.
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void start(BaseStatement stmt, int seconds) {
        statement = stmt;
        // For example, 30 seconds gives a deadline 30,000 ms ahead; 1000L keeps the product from
        // overflowing int.
        deadline = System.currentTimeMillis() + 1000L * seconds;
        // Wakes the thread from its idle wait or from a wait on an earlier deadline.
        notifyAll();
    }

    public synchronized void stop() {
        statement = null;
        notifyAll();
    }

    public synchronized void exit() {
        statement = null;
        exiting = true;
        notifyAll();
    }

    @Override
    public void run() {
        while (true) {
            BaseStatement expired = null;
            synchronized (this) {
                try {
                    // Looped, so a spurious wakeup goes back to waiting.
                    while (!exiting && statement == null) {
                        wait();
                    }
                    if (exiting) {
                        return;
                    }
                    // A deadline already passed is cancelled at once, without waiting.
                    long left = deadline - System.currentTimeMillis();
                    if (left > 0) {
                        wait(left);
                        // Re-evaluated from the top: stopped, re-armed or still running.
                        if (statement == null || deadline > System.currentTimeMillis()) {
                            continue;
                        }
                    }
                    // Cleared under the lock, so each arming is cancelled at most once; timedOut
                    // is set before cancel so the cancel error reads as a timeout.
                    expired = statement;
                    statement = null;
                    expired.timedOut = true;
                } catch (InterruptedException e) {
                    // An interrupt ends the thread; no later start() is watched after that.
                    return;
                }
            }
            // Cancelled outside the lock, so a stop() from the executing thread never waits on it.
            try {
                expired.cancel();
            } catch (SQLException e) {
            }
        }
    }
}
