package dratalix.jdbc.sqlserverbase;

/**
 * Codec of the licence keys and values kept in encoded form in connectjdbc.properties. No codec
 * is shipped with this driver, so nothing is recognised: both directions answer null, which makes
 * the callers keep their defaults (the default bulk row limit; a licence term that cannot be read
 * is reported as missing).
 */
public class ValueDecoder {
    private static String footprint = "$Revision: #1 $";

    public ValueDecoder() {
    }

    /**
     * Returns null: no encoded form is known for any value.
     */
    public String encode(String value) {
        // Null for every input, including null.
        return null;
    }

    /**
     * Returns null: no encoded value is recognised.
     */
    public String decode(String value) {
        // Null for every input, including null.
        return null;
    }
}
