package dratalix.jdbc.sqlserverbase;

import java.nio.charset.Charset;

/**
 * Maps a character set name or alias to the canonical name the JVM uses for it.
 */
public final class CharsetNames {
    private static String footprint = "$Revision: #1 $";

    private CharsetNames() {
    }

    /**
     * Returns the canonical (lower-case) name of the character set, or null when the name is null
     * or the JVM does not support it.
     */
    public static String normalize(String name) {
        if (name == null) {
            return null;
        }
        try {
            // The name is trimmed and lower-cased, so " UTF8 " becomes "utf-8". Unknown or
            // malformed names raise runtime exceptions, which give null.
            return Charset.forName(name.trim()).name().toLowerCase();
        } catch (RuntimeException e) {
            return null;
        }
    }
}
