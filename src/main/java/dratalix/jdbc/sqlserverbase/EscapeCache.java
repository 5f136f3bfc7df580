package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;
import java.util.IdentityHashMap;

/**
 * Renders parts of an escape (one function argument or list entry) back to SQL text, with the
 * escapes nested inside written in their translated form, and keeps each result so a part asked
 * for again is not rendered twice. Surrounding whitespace is not part of the result.
 */
public class EscapeCache {

    private static String footprint = "$Revision: #1 $";

    /**
     * Keyed by identity, so tokens with equal text are cached separately; entries are kept for the
     * life of this cache.
     */
    private final IdentityHashMap<EscapeToken, String> cache = new IdentityHashMap<EscapeToken, String>();

    /**
     * With original set, nested escapes are written as given instead of translated. A missing
     * part is an error.
     */
    public String translate(EscapeToken token, boolean original, ExceptionFactory factory) throws SQLException {
        if (token == null) {
            SQLException missing = new SQLException("Incomplete JDBC escape: a part is missing.", "42000");
            throw (factory == null) ? missing : factory.translateException(missing);
        }
        if (original) {
            return token.render(true).trim();
        }
        // Only the translated form is cached, and it is fixed once stored: a translation set on a
        // nested escape afterwards is not seen here.
        String sql = cache.get(token);
        if (sql == null) {
            sql = token.render(false).trim();
            cache.put(token, sql);
        }
        return sql;
    }

    /**
     * Like translate for a part known to exist; the text as given is used if rendering fails.
     */
    final String translateOrEmpty(EscapeToken token, ExceptionFactory factory) {
        try {
            return translate(token, false, factory);
        } catch (SQLException e) {
            // The SQLException is dropped and the part as written, trimmed, is returned instead.
            return token.render(true).trim();
        }
    }
}
