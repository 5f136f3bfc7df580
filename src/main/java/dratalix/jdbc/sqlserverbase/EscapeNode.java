/*
 * Holds the escape token being translated, the exception factory used for errors and a fresh
 * EscapeCache per node. getType reports the token's type code.
 */
package dratalix.jdbc.sqlserverbase;

public class EscapeNode {

    private static String footprint = "$Revision: #3 $";

    ExceptionFactory exceptionFactory;

    EscapeCache escapeCache;

    EscapeToken token;

    public EscapeNode(EscapeToken token, ExceptionFactory exceptionFactory) {
        this.token = token;
        this.exceptionFactory = exceptionFactory;
        escapeCache = new EscapeCache();
    }

    public final int getType() {
        return token.type;
    }
}
