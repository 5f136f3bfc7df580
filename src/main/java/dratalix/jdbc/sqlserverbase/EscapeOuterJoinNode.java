package dratalix.jdbc.sqlserverbase;

/**
 * The {oj ...} outer join escape. Translators that return null for it leave the escape as written.
 */
public class EscapeOuterJoinNode extends EscapeNode {

    private static String footprint = "$Revision: #1 $";

    /**
     * Nothing of the join is parsed or checked here.
     */
    public EscapeOuterJoinNode(EscapeToken token, ExceptionFactory fact) {
        super(token, fact);
    }
}
