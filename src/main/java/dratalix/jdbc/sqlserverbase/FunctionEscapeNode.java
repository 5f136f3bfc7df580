/*
 * An escape node that adds nothing to EscapeNode. EscapeTranslator.translate builds one for type
 * 8212.
 */
package dratalix.jdbc.sqlserverbase;

public class FunctionEscapeNode extends EscapeNode {

    private static String footprint = "$Revision: #1 $";

    public FunctionEscapeNode(EscapeToken token, ExceptionFactory fact) {
        super(token, fact);
    }
}
