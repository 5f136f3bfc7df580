/*
 * Dispatches an escape token by its numeric type to a translate hook. The result is stored in sql,
 * and for list tokens a WHERE clause is also built into where; callers read both with getSql and
 * getWhere after translate. In this class every hook returns null, getPrecedence returns 2 and
 * needsParentheses returns false, so subclasses supply the real SQL text.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

import dratalix.sqlserverutil.Check;

public class EscapeTranslator {

    private static String footprint = "$Revision: #5 $";

    protected ConnectionState context;

    private String sql;

    private String where;

    protected WarningChain settings;

    protected ExceptionFactory exceptionFactory;

    public void reset() {
    }

    public void setSettings(WarningChain settings) {
        this.settings = settings;
    }

    public void setExceptionFactory(ExceptionFactory exceptionFactory) {
        this.exceptionFactory = exceptionFactory;
    }

    protected void setContext(ConnectionState context) {
        this.context = context;
    }

    public String translateDate(BaseByteArrayData literal) throws SQLException {
        return null;
    }

    public String translateScalarFunction(ScalarFunctionNode factory)
            throws SQLException {
        return null;
    }

    public String translateLiteral(EscapeLiteralNode factory)
            throws SQLException {
        return null;
    }

    public String translateFunctionEscape(FunctionEscapeNode factory)
            throws SQLException {
        return null;
    }

    public String translateConvert(EscapeConvertNode factory)
            throws SQLException {
        return null;
    }

    public String translateOuterJoin(EscapeOuterJoinNode factory)
            throws SQLException {
        return null;
    }

    public int getPrecedence(int id) {
        return 2;
    }

    public boolean needsParentheses() {
        return false;
    }

    /**
     * Joins the cursor's name and value pairs with ", ", and a name is followed by its value only
     * when the value is non-null. For example, names a and b with values ASC and null give "a ASC,
     * b".
     */
    public String translateList(EscapeCursor cursor) throws SQLException {
        boolean first = true;
        StringBuilder builder = new StringBuilder("");
        while (cursor.hasNext()) {
            String op = cursor.getName();
            String operand = cursor.getValue();
            if (first) {
                first = false;
            } else {
                builder.append(", ");
            }
            builder.append(op);
            if (operand != null) {
                builder.append(" ");
                builder.append(operand);
            }
        }
        return builder.toString();
    }

    public void appendPrefix(StringBuilder builder, int totalToken) {
    }

    /**
     * Starts from "WHERE ", or from the caller's criteria text when one is supplied. Every
     * condition after the first is preceded by " ) AND " and counted. Then one " (" is inserted at
     * offset 6 per count, which is just after "WHERE ". Three conditions c1, c2 and c3 with null
     * criteria give "WHERE  ( (c1 ) AND c2 ) AND c3". With no conditions and null criteria the
     * result is "WHERE ". When criteria is supplied, the inserts still land at offset 6 of that
     * text.
     */
    private final String buildWhere(EscapeCursor cursor, String criteria) {
        boolean terminal = true;
        boolean first = true;
        int totalToken = 0;
        
        StringBuilder builder;
        if (criteria == null) {
            builder = new StringBuilder("WHERE ");
            first = true;
        } else {
            builder = new StringBuilder(criteria);
            first = false;
        }

        while (cursor.hasNextCondition()) {
            StringBuilder temp = new StringBuilder(cursor.getCondition());
            // appendPrefix is a hook that receives the condition's token count and may prepend
            // text to it. In this class it adds nothing.
            appendPrefix(temp, cursor.getConditionTokenCount());

            if (first) {
                first = false;
            } else {
                builder.append(" ) AND ");
                totalToken += 1;
            }
            builder.append(temp.toString());
        }

        // Open one parenthesis after "WHERE " for every " ) AND " appended
        while (totalToken != 0) {
            builder.insert(6, " (");
            totalToken -= 1;
        }
        return builder.toString();
    }

    /**
     * Each call overwrites sql, and where is set to null for every type except 8208. An
     * unrecognised type goes to Check.verify with a false condition and assigns neither field.
     */
    public final void translate(EscapeToken token, String outerSelect)
            throws SQLException {
        int type = token.type;
        if (type == 8193
                || type == 8194
                || type == 8196) {
            sql = translateLiteral(new EscapeLiteralNode(token, exceptionFactory));
            where = null;
        } else if (type == 8200) {
            sql = translateScalarFunction(new ScalarFunctionNode(token,
                    exceptionFactory));
            where = null;
        } else if (type == 8208) {
            EscapeCursor cursor = new EscapeCursor(token, exceptionFactory);
            // translateList runs before buildWhere on the same cursor. Keep that order, because
            // both read from the cursor.
            sql = translateList(cursor);
            where = buildWhere(cursor, outerSelect);
        } else if (type == 8209 || type == 8210) {
            sql = translateDate(new BaseByteArrayData(token,
                    exceptionFactory));
            where = null;
        } else if (type == 8212) {
            sql = translateFunctionEscape(new FunctionEscapeNode(token,
                    exceptionFactory));
            where = null;
        } else if (type == 8213) {
            sql = translateConvert(new EscapeConvertNode(token, exceptionFactory));
            where = null;
        } else if (type == 8214) {
            sql = translateOuterJoin(new EscapeOuterJoinNode(token,
                    exceptionFactory));
            where = null;
        } else {
            Check.verify("Unknown escape type.", false);
        }
    }

    public final String getSql() {
        return sql;
    }

    public final String getWhere() {
        return where;
    }
}
