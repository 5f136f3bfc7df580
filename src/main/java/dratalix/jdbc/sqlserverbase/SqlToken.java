package dratalix.jdbc.sqlserverbase;

/**
 * One token of SQL text as SqlTokenizer returns it: the type code and the exact text, so that the
 * texts of all tokens put together give back the input. The text may be rewritten by a caller.
 */
public class SqlToken {

    private static String footprint = "$Revision: #1 $";

    /**
     * The type codes are the constants of SqlTokenizer, for example 9 for a word.
     */
    public int type;

    public String text;

    public SqlToken(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
