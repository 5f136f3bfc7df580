/*
 * Walks a linked list of escape tokens that starts at head and translates each ARGUMENT token
 * through the EscapeCache inherited from EscapeNode. getColumn returns one argument by position,
 * and toSql joins all of them with ", " wherever a SEPARATOR token appears. The constructor calls
 * initHead after the superclass has set token. In this class initHead does nothing, so head stays
 * null: getColumn returns null and toSql returns an empty string unless a subclass sets head.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

class ColumnListEscapeNode extends EscapeNode {

    private static String footprint = "$Revision: #1 $";

    EscapeToken head;

    public ColumnListEscapeNode(EscapeToken token, ExceptionFactory fact) {
        super(token, fact);
        initHead();
    }

    public final StringBuilder getColumn(int index) throws SQLException {
        StringBuilder ret = null;
        EscapeToken tok = head;
        // The index is 1-based and curCol counts only ARGUMENT tokens. For the tokens A , B, index
        // 2 yields B, while index 0 or any index above the argument count returns null.
        for (int curCol = 0; tok != null; tok = tok.getNext()) {
            if (tok.type == EscapeToken.ARGUMENT) {
                curCol++;
                if (curCol == index) {
                    // A failed translation throws its SQLException.
                    ret = new StringBuilder().append(translateToken(tok));
                    break;
                }
            }
        }
        return ret;
    }

    public final String toSql() throws SQLException {
        StringBuilder ret = new StringBuilder();
        EscapeToken tok = head;
        while (tok != null) {
            if (tok.type == EscapeToken.ARGUMENT) {
                ret.append(translateToken(tok));
            } else if (tok.type == EscapeToken.SEPARATOR) {
                ret.append(", ");
            }
            tok = tok.getNext();
        }
        return new String(ret);
    }

    /**
     * Subclasses override this hook to point head at the first token of their column list. It runs
     * inside the constructor, after token is set.
     */
    void initHead() {
    }

    /**
     * A failed translation throws its SQLException to the caller.
     */
    private final String translateToken(EscapeToken tok) throws SQLException {
        return escapeCache.translate(tok, false, super.exceptionFactory);
    }
}
