package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * Filters the rows of its source on the client: a row is passed on only when, for every entry of
 * the cursor options that still has a value, the result column the entry's id names matches it.
 * A String with its flag set is a LIKE pattern ('%' any run, '_' one character, '\' escapes the
 * next character); a String without the flag must equal the column value; a String[] lists the
 * accepted values (compared without regard to case).
 */
public class OptionsColumnMeta extends ColumnMeta {

    private static String footprint = "$Revision: #1 $";

    private IndexedValues options;

    private int passed;

    private boolean exhausted;

    public void setCursorOptions(IndexedValues options) {
        this.options = options;
    }

    @Override
    protected void initialize() throws SQLException {
        super.initialize();
        passed = 0;
        exhausted = false;
    }

    @Override
    protected boolean next() throws SQLException {
        // Once the source has run out it is not asked again, so next keeps returning false.
        if (exhausted) {
            return false;
        }
        while (source.next()) {
            if (matches()) {
                passed++;
                return true;
            }
        }
        exhausted = true;
        return false;
    }

    @Override
    protected int getRowNumber() throws SQLException {
        // The row number is the count of rows passed so far. It is 0 before the first row and
        // after the end.
        return (!exhausted && passed > 0) ? passed : 0;
    }

    @Override
    protected int getRowCount() {
        // Only the rows passed so far count; the total is known once the source is exhausted.
        return passed;
    }

    private boolean matches() throws SQLException {
        int size = options.size();
        for (int i = 0; i < size; i++) {
            Object wanted = options.valueAt(i);
            // A null entry puts no condition on its column.
            if (wanted == null) {
                continue;
            }
            BaseData value = source.getColumnValue(options.idAt(i), 10);
            String actual = (value == null || value.isNull()) ? null : value.getString(-1, errors);
            if (!matches(actual, wanted, options.flagAt(i))) {
                return false;
            }
        }
        return true;
    }

    static boolean matches(String actual, Object wanted, boolean pattern) {
        // A SQL NULL column matches no list entry, since equalsIgnoreCase(null) is false.
        if (wanted instanceof String[]) {
            for (String one : (String[]) wanted) {
                if (one != null && one.equalsIgnoreCase(actual)) {
                    return true;
                }
            }
            return false;
        }
        // A SQL NULL column never matches a single value or a pattern.
        if (actual == null) {
            return false;
        }
        String text = wanted.toString();
        return pattern ? like(actual, 0, text, 0) : actual.equals(text);
    }

    /**
     * SQL LIKE matching of value from vi against pattern from pi.
     */
    static boolean like(String value, int vi, String pattern, int pi) {
        while (pi < pattern.length()) {
            char p = pattern.charAt(pi);
            if (p == '%') {
                // A run of '%' acts as one; a run at the end of the pattern matches whatever is
                // left.
                while (pi < pattern.length() && pattern.charAt(pi) == '%') {
                    pi++;
                }
                if (pi == pattern.length()) {
                    return true;
                }
                // Tries every split point, the empty rest (k == value.length()) included.
                // like("abc", 0, "a%c", 0) fails at k = 1 ("bc") and matches at k = 2 ("c").
                for (int k = vi; k <= value.length(); k++) {
                    if (like(value, k, pattern, pi)) {
                        return true;
                    }
                }
                return false;
            }
            if (vi >= value.length()) {
                return false;
            }
            // A '\' that is the last pattern character is not an escape and has to match a literal
            // backslash.
            if (p == '\\' && pi + 1 < pattern.length()) {
                pi++;
                if (pattern.charAt(pi) != value.charAt(vi)) {
                    return false;
                }
            } else if (p != '_' && p != value.charAt(vi)) {
                return false;
            }
            pi++;
            vi++;
        }
        // The whole value must be used up: "ab" does not match the pattern "a".
        return vi == value.length();
    }
}
