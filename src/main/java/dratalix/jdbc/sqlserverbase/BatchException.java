package dratalix.jdbc.sqlserverbase;

import java.sql.BatchUpdateException;
import java.sql.SQLException;

/**
 * A BatchUpdateException built from the error that stopped a batch. It carries that error's
 * message, SQLState and vendor code (and the error as its cause), together with the update counts
 * known so far, which can be replaced once more results have been read.
 */
public class BatchException extends BatchUpdateException {
    private static String footprint = "$Revision: #1 $";

    private static final long serialVersionUID = 1L;

    private int[] counts;

    /**
     * counts may be null while the counts are not known yet.
     */
    public BatchException(SQLException cause, int[] counts) {
        // counts is handed to the superclass as well, but getUpdateCounts reads only the field.
        super(cause.getMessage(), cause.getSQLState(), cause.getErrorCode(), counts, cause);
        this.counts = counts;
    }

    public void setUpdateCounts(int[] counts) {
        this.counts = counts;
    }

    @Override
    public int[] getUpdateCounts() {
        // A clone, so callers cannot change the stored counts; null passes through.
        return (counts == null) ? null : counts.clone();
    }
}
