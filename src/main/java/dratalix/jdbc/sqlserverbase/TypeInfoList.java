package dratalix.jdbc.sqlserverbase;

/**
 * The rows of DatabaseMetaData.getTypeInfo, in the order they are reported.
 */
public class TypeInfoList extends java.util.ArrayList<TypeInfoRow>
{
    /**
     * Rows are added and read through the ArrayList methods alone.
     */
    private static String footprint = "$Revision: #1 $";
}
