package dratalix.jdbc.sqlserverbase;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of a select list, so result columns can be traced back to their tables: "*" and
 * "t.*" are wildcards, a bare column name must be looked for in every table, a qualified one in
 * the table it names; expressions need no table.
 */
public class SelectItem {

    private static String footprint = "$Revision: #1 $";

    private final String text;

    /** The significant tokens, without whitespace and comments. */
    private final List<SqlToken> words = new ArrayList<SqlToken>();

    SelectItem(List<SqlToken> tokens) {
        StringBuilder all = new StringBuilder();
        for (SqlToken tok : tokens) {
            all.append(tok.text);
            if (tok.type != SqlTokenizer.WHITESPACE && tok.type != SqlTokenizer.COMMENT) {
                words.add(tok);
            }
        }
        // text keeps the whitespace and comments between tokens; only its two ends are trimmed.
        text = all.toString().trim();
    }

    public String getText() {
        return text;
    }

    public boolean isWildcard() {
        int n = words.size();
        if (n == 0 || !"*".equals(words.get(n - 1).text)) {
            return false;
        }
        // "t.*" counts only when everything before the dot is one dotted name: "a.b.*" passes,
        // "f(x).*" does not.
        return n == 1 || (words.get(n - 2).type == SqlTokenizer.DOT && namePartsEnd(0) == n - 2);
    }

    /**
     * A bare column name, possibly with an alias: its table has to be found among all tables.
     */
    public boolean needsAllTables() {
        // Exactly one name, then nothing or an alias: "col", "col x", "col AS x".
        return namePartsEnd(0) == 1 && aliasOnlyFrom(1);
    }

    /**
     * A qualified column name, possibly with an alias.
     */
    public boolean needsAnyTable() {
        int end = namePartsEnd(0);
        // end > 1 means at least one dot was taken: "c" gives 1, "t.c" gives 3.
        return end > 1 && aliasOnlyFrom(end);
    }

    /**
     * The index after the run "name(.name)*" starting at from, or from when there is none.
     */
    private int namePartsEnd(int from) {
        int i = from;
        while (i < words.size() && isName(words.get(i))) {
            i++;
            // A dot is taken only with a name after it, so a trailing dot ends the run before it.
            if (i + 1 < words.size() && words.get(i).type == SqlTokenizer.DOT && isName(words.get(i + 1))) {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * True when the words from index on are nothing, an alias, or AS and an alias.
     */
    private boolean aliasOnlyFrom(int index) {
        int rest = words.size() - index;
        if (rest == 0) {
            return true;
        }
        if (rest == 1) {
            return isName(words.get(index));
        }
        // Two trailing words are an alias only with AS first; more than two never are.
        return rest == 2 && words.get(index).text.equalsIgnoreCase("as") && isName(words.get(index + 1));
    }

    private static boolean isName(SqlToken tok) {
        return tok.type == SqlTokenizer.WORD || tok.type == SqlTokenizer.QUOTED_IDENTIFIER;
    }
}
