package dratalix.jdbc.sqlserverbase;

import java.util.HashMap;

/**
 * For metadata results, the extra columns (1-based numbers in the described result) that are
 * appended to the result's column list, per metadata cursor type.
 */
public class ColumnHints {

    private static String footprint = "$Revision: #1 $";

    private final HashMap<Integer, short[]> hints = new HashMap<Integer, short[]>();

    public boolean hasHints(int cursorType) {
        return hints.containsKey(Integer.valueOf(cursorType));
    }

    public short getHintCount(int cursorType) {
        short[] columns = hints.get(Integer.valueOf(cursorType));
        return (short) ((columns == null) ? 0 : columns.length);
    }

    public short[] getHintColumns(int cursorType) {
        short[] columns = hints.get(Integer.valueOf(cursorType));
        // Returns a copy, so callers cannot change the stored columns. A type without hints gives
        // an empty array.
        return (columns == null) ? new short[0] : columns.clone();
    }
}
