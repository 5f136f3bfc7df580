/*
 * Declares an EscapeNode subtype that adds no behaviour and passes its constructor arguments
 * straight to EscapeNode.
 */
package dratalix.jdbc.sqlserverbase;

public class EscapeConvertNode extends EscapeNode {

    private static String footprint = "$Revision: #2 $";

    public EscapeConvertNode(EscapeToken source, ExceptionFactory translator) {
        super(source, translator);
    }
}
