package dratalix.jdbc.sqlserverbase;

/**
 * One row of DatabaseMetaData.getTypeInfo. The fields are the JDBC columns of that result; a
 * null field is reported as SQL NULL.
 */
public class TypeInfoRow
{
    private static String footprint = "$Revision: #1 $";

    public String typeName;
    /**
     * Wrapper types, not primitives, so an absent value can stay null and be reported as SQL NULL.
     */
    public Short dataType;
    public Integer precision;
    public String literalPrefix;
    public String literalSuffix;
    public String createParams;
    public Short nullable;
    public Boolean caseSensitive;
    public Short searchable;
    public Boolean unsigned;
    public Boolean fixedPrecScale;
    public Boolean autoIncrement;
    public String localTypeName;
    public Short minimumScale;
    public Short maximumScale;
    /** NUM_PREC_RADIX (the protocol reads it from the 18th column of the server's type list). */
    public Integer sqlDataType;

    /**
     * A shallow copy; the field values are immutable, so the copy can be changed on its own.
     */
    public static TypeInfoRow copyOf(TypeInfoRow row)
    {
        // Lists every field; a field added to the class must be added here too, or copies leave it
        // null. A null row throws NullPointerException.
        TypeInfoRow copy = new TypeInfoRow();
        copy.typeName = row.typeName;
        copy.dataType = row.dataType;
        copy.precision = row.precision;
        copy.literalPrefix = row.literalPrefix;
        copy.literalSuffix = row.literalSuffix;
        copy.createParams = row.createParams;
        copy.nullable = row.nullable;
        copy.caseSensitive = row.caseSensitive;
        copy.searchable = row.searchable;
        copy.unsigned = row.unsigned;
        copy.fixedPrecScale = row.fixedPrecScale;
        copy.autoIncrement = row.autoIncrement;
        copy.localTypeName = row.localTypeName;
        copy.minimumScale = row.minimumScale;
        copy.maximumScale = row.maximumScale;
        copy.sqlDataType = row.sqlDataType;
        return copy;
    }
}
