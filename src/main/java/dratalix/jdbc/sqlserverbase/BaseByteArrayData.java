package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The procedure call escape, {call name[(args)]} or {? = call name[(args)]}: the procedure name
 * and its argument list for translators that turn the call into their own syntax.
 */
public class BaseByteArrayData extends ColumnListEscapeNode {

    private static String footprint = "$Revision: #1 $";

    public BaseByteArrayData(EscapeToken token, ExceptionFactory fact) {
        super(token, fact);
    }

    /**
     * The argument list is the child of the parenthesized group, when the call has one.
     */
    @Override
    void initHead() {
        EscapeToken group = token.findChild(EscapeToken.GROUP);
        // Without a parenthesized group, head stays null and getParameters gives "".
        head = (group == null) ? null : group.getChild();
    }

    /**
     * The procedure name as written, for example "dbo.proc" or "[my proc];2".
     */
    public String getName() {
        EscapeToken name = token.findChild(EscapeToken.NAME);
        // A call with no name token yields "" rather than null.
        return (name == null) ? "" : name.render(false).trim();
    }

    /**
     * The arguments joined by ", ", nested escapes translated; "" for a call without arguments.
     */
    public String getParameters() throws SQLException {
        // Built from head, which initHead sets to the argument list.
        return toSql();
    }
}
