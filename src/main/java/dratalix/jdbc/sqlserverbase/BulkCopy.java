package dratalix.jdbc.sqlserverbase;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The settings and counters of one bulk load; protocols that can bulk load subclass it and
 * implement execute. Errors on rows are written to the log file, and the failed rows to the
 * discard file, when those are set. The number of rows one load may send is capped by the
 * connection policy.
 */
public class BulkCopy {

    private static String footprint = "$Revision: #1 $";

    protected BaseConnection connection;

    protected ExceptionFactory errors;

    /** Warnings and errors of the load, reported to the application. */
    protected WarningChain diagnostics;

    protected RecordSource source;

    protected String tableName;

    /** Seconds; 0 for none. */
    protected long timeout;

    /** Rows sent per batch; 0 sends all rows in one batch. */
    protected long batchSize;

    /** The most rows one load may send; 0 or less for no limit. */
    protected long rowLimit;

    protected long rowsProcessed;

    protected long rowsAffected;

    protected long errorCount;

    /** Failed rows allowed before the load stops; -1 for no limit. */
    protected long errorLimit;

    protected long warningLimit;

    protected long startPosition;

    /** The numbers of the rows that failed, for sources that number their rows. */
    protected List<Long> errorRows = new ArrayList<Long>();

    protected int optionFlags;

    protected String logFile;

    protected String discardFile;

    protected String operation;

    protected File file;

    public BulkCopy(BaseConnection connection) {
        this.connection = connection;
        this.errors = connection.getExceptionFactory();
        // reset fills in the defaults, including the row limit from the connection policy.
        reset();
    }

    /**
     * Clears the settings and counters of the previous load.
     */
    public void reset() {
        source = null;
        tableName = null;
        timeout = 0;
        batchSize = 0;
        // The limit is read from the policy on every reset, so each load uses the current policy.
        rowLimit = ConnectionPolicy.getBulkLoadRowLimit();
        rowsProcessed = 0;
        rowsAffected = 0;
        errorCount = 0;
        // The error and warning limits start at -1, meaning no limit.
        errorLimit = -1;
        warningLimit = -1;
        startPosition = 0;
        errorRows.clear();
        optionFlags = 0;
        logFile = null;
        discardFile = null;
        operation = null;
        file = null;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public void setBatchSize(long batchSize) {
        this.batchSize = batchSize;
    }

    public void setSource(RecordSource source) {
        this.source = source;
    }

    public void setLogFile(String logFile) {
        this.logFile = logFile;
    }

    public void setDiscardFile(String discardFile) {
        this.discardFile = discardFile;
    }

    public void setErrorTolerance(long errorTolerance) {
        this.errorLimit = errorTolerance;
    }

    public void setWarningTolerance(long warningTolerance) {
        this.warningLimit = warningTolerance;
    }

    public void setWarningChain(WarningChain diagnostics) {
        this.diagnostics = diagnostics;
    }

    public void setBulkLoadOptions(int options) {
        this.optionFlags = options;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    /**
     * Sends the rows; returns the number of rows loaded.
     */
    protected long execute() throws SQLException {
        // This base class cannot load, so it always fails with error 6165.
        throw errors.createException(6165);
    }

    /**
     * Logs an error of a row and, for numbered rows, lists the row in the discard file.
     */
    public void recordError(SQLException error) {
        // The message is logged even when no discard file is set.
        logMessage(error.getMessage() + "\n", error);
        // Only sources in error mode 1 number their rows, so only those get a discard line, e.g.
        // "Row 12 of data.csv: message".
        if (discardFile != null && source != null && source.getErrorMode() == 1) {
            append(discardFile, "Row " + source.getRowId() + (file != null ? " of " + file.getPath() : "") + ": "
                    + error.getMessage() + "\n");
        }
    }

    /**
     * Appends a message, and the SQL state of the error when there is one, to the log file.
     */
    public void logMessage(String message, SQLException error) {
        if (logFile != null) {
            // Without an SQL state, the message is written with no prefix.
            append(logFile, (error != null && error.getSQLState() != null)
                    ? "[" + error.getSQLState() + "] " + message : message);
        }
    }

    /**
     * Writing the log must not end the load, so a failed write only goes to the diagnostics.
     */
    private void append(String name, String text) {
        PrintWriter out = null;
        try {
            // The file is opened in append mode for each message, so earlier entries are kept and
            // nothing stays open between messages.
            out = new PrintWriter(new FileWriter(name, true));
            out.print(text);
        } catch (IOException e) {
            // Without a diagnostics chain, a failed write is dropped silently.
            if (diagnostics != null) {
                diagnostics.addWarning(new java.sql.SQLWarning(e.getMessage(), "HY000"));
            }
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
