package dratalix.jdbc.sqlserverbase;

/**
 * The table type names a server reports for DatabaseMetaData.getTableTypes, in the order they
 * are listed.
 */
public class TableTypeList extends java.util.ArrayList<String>
{
    /**
     * Entries are added and read through the ArrayList methods alone.
     */
    private static String footprint = "$Revision: #1 $";
}
