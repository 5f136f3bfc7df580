/*
 * Escape node for scalar functions. It offers a case-insensitive lookup into a fixed table of
 * function names and reads the function id from the token tree. It also overrides initHead so that
 * the inherited getColumn and toSql walk the function's argument list.
 */
package dratalix.jdbc.sqlserverbase;

public class ScalarFunctionNode extends ColumnListEscapeNode {

    private static String footprint = "$Revision: #3 $";

    public static final String functionNames[] = { "ABS", "ACOS", "ASCII",
            "ASIN", "ATAN", "ATAN2", "BIT_LENGTH", "CEILING", "CHAR",
            "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT", "CONVERT", "COS",
            "COT", "CURDATE", "CURRENT_DATE", "CURRENT_TIME",
            "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME",
            "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE",
            "EXP", "EXTRACT", "FLOOR", "HOUR", "IFNULL", "INSERT", "LCASE",
            "LEFT", "LENGTH", "LOCATE", "LOG", "LOG10", "LTRIM", "MINUTE",
            "MOD", "MONTH", "MONTHNAME", "NOW", "OCTET_LENGTH", "PI",
            "POSITION", "POWER", "QUARTER", "RADIANS", "RAND", "REPEAT",
            "REPLACE", "RIGHT", "ROUND", "RTRIM", "SECOND", "SIGN", "SIN",
            "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN", "TIMESTAMPADD",
            "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR",
            "ATANH", "COSH", "SINH", "TANH" };

    public ScalarFunctionNode(EscapeToken token, ExceptionFactory fact) {
        super(token, fact);
    }

    /**
     * Returns the position in functionNames of the first match, ignoring case, so "abs" gives 0
     * and an unlisted name gives -1.
     */
    protected static int indexOfFunction(String fInputName) {
        int ret = -1;
        for (int i = 0; i < functionNames.length; i++) {
            if (fInputName.equalsIgnoreCase(functionNames[i])) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    public final int getFunctionId() {
        EscapeToken opTok = token;
        // Expects a fixed shape: the first child, then two next steps, whose token's type is the
        // id. A shorter chain makes a getNext call dereference null.
        opTok = token.getChild();
        opTok = opTok.getNext();
        opTok = opTok.getNext();
        return opTok.type;
    }

    @Override
    final void initHead() {
        // Runs from ColumnListEscapeNode's constructor after EscapeNode has set token. It takes
        // the child of the fourth token in the child chain as the first argument token.
        head = token.getChild();
        head = head.getNext();
        head = head.getNext();
        head = head.getNext();
        head = head.getChild();
    }
}
