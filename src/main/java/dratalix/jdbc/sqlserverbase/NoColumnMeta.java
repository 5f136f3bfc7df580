package dratalix.jdbc.sqlserverbase;

/**
 * A cursor without rows: for results that are made up rather than read, and for statements that
 * produced no generated keys.
 */
public class NoColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    public NoColumnMeta() {
        rowCount = 0;
    }

    @Override
    public void reset() {
        super.reset();
        // Set again after super.reset() so the cursor is still empty after a reset.
        rowCount = 0;
    }
}
