package dratalix.jdbc.sqlserverbase;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.List;

/**
 * One table named in a statement: its name as written ("db.dbo.t", "[dbo].[t]"), its parts and
 * its alias. The part getters return names without their quotes.
 */
public class TableReference {

    private static String footprint = "$Revision: #1 $";

    private final String qualifiedName;

    private final String[] parts;

    private final String alias;

    TableReference(String qualifiedName, List<String> parts, String alias) {
        this.qualifiedName = qualifiedName;
        // Copied into an array, so later changes to the caller's list do not reach this reference.
        this.parts = parts.toArray(new String[parts.size()]);
        this.alias = alias;
    }

    public String getQualifiedName() {
        return qualifiedName;
    }

    /**
     * The alias as written, or "" when the table has none.
     */
    public String getAlias() {
        return (alias == null) ? "" : alias;
    }

    /**
     * The table name as the catalog holds it: a quoted name without its quotes, an unquoted one in
     * the case the connection's database stores identifiers in.
     */
    public String getTableName(BaseConnection connection) {
        // The last part is the table name; parts must hold at least one entry, or this throws
        // ArrayIndexOutOfBoundsException.
        String last = parts[parts.length - 1];
        String name = unquote(last);
        // Only a name that unquote left unchanged is case-folded; a quoted name keeps its case.
        if (name.equals(last) && connection != null) {
            try {
                DatabaseMetaData meta = connection.getMetaData();
                if (meta.storesUpperCaseIdentifiers()) {
                    name = name.toUpperCase();
                } else if (meta.storesLowerCaseIdentifiers()) {
                    name = name.toLowerCase();
                }
            } catch (SQLException e) {
                // the name stays as written
            }
        }
        return name;
    }

    /**
     * The schema part, or null when the name has none.
     */
    public String getSchema() {
        // For example, "db..t" with parts ["db", "", "t"] gives a null schema, not "".
        return (parts.length >= 2) ? emptyToNull(unquote(parts[parts.length - 2])) : null;
    }

    /**
     * The catalog (database) part, or null when the name has none.
     */
    public String getCatalog() {
        return (parts.length >= 3) ? emptyToNull(unquote(parts[parts.length - 3])) : null;
    }

    /**
     * The last part of the name without quotes.
     */
    String getLastPart() {
        return unquote(parts[parts.length - 1]);
    }

    private static String emptyToNull(String s) {
        return (s.length() == 0) ? null : s;
    }

    /**
     * Removes [..] or ".." quotes; a doubled closing quote inside stands for one.
     */
    static String unquote(String name) {
        // Both ends must match: "[t" stays as written, and "[a]]b]" gives "a]b".
        if (name.length() >= 2) {
            char first = name.charAt(0);
            char last = name.charAt(name.length() - 1);
            if (first == '[' && last == ']') {
                return name.substring(1, name.length() - 1).replace("]]", "]");
            }
            if (first == '"' && last == '"') {
                return name.substring(1, name.length() - 1).replace("\"\"", "\"");
            }
        }
        return name;
    }
}
