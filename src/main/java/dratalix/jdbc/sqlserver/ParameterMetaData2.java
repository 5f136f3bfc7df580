/*
 * Holds the metadata of one column or parameter read from TDS, together with its value handlers,
 * converters and flags. Most ColumnInfo getters first ask isDelegated. When an encryption delegate
 * is set and the connection's columnEncryptionSetting is nonzero, they answer from the delegate's
 * key store, which describes the base column; otherwise they answer from this object's own fields.
 * isEncrypted and getEncryptedLength look only at whether a delegate is set. The TdsConnection
 * taken in the constructor serves both the charset lookup in getCatalog and the encryption-setting
 * check.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.columnencryption.EncryptionMetadata;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.ColumnInfo;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.ConversionContext;

public class ParameterMetaData2 extends ColumnInfo
{

    private static String footprint = "$Revision: #4 $";
    /**
     * TDS type code; getDefaultLength returns it, or the key store's value when delegated.
     */
    public byte tdsType;
    /**
     * Own length; getEncryptedLength returns it only when no delegate is set.
     */
    public int length;
    public int precision2;
    public String name;

    /**
     * When non-null, getCatalog derives its charset name from these bytes instead of from the
     * connection's raw buffer.
     */
    public byte[] rawValue;

    public BaseData valueType;

    public RowVisitor listener;
    public SqlVariantHandler value;
    public ConversionContext charConverter;
    public boolean lob;
    private TdsConnection tdsConnection;
    /**
     * Encryption metadata; non-null marks the column as encrypted, and its key store holds the
     * base column's attributes.
     */
    private EncryptionMetadata delegate;
    private int sequence;

    /** Converter for the column's streamed character values (the column's or the server's). */
    public ConversionContext streamConverter;
    /** Collation name for the COLLATE clause of INSERT BULK; null when unknown. */
    public String collation;
    /** The COLMETADATA flags word (0x800 marks an encrypted column). */
    public int flags;
    /** The driver's internal type code of the column's values. */
    public int internalType;
    /** True for a (max) type, whose values are sent in PLP form (declared length 65535). */
    public boolean isPlp;
    public boolean writable;
    public boolean currency;
    private int userType;

    /**
     * conn.protocol must be a SQLServerImplConnection or the cast throws ClassCastException; all
     * other fields keep their defaults until set.
     */
    public ParameterMetaData2(BaseConnection conn) {
        tdsConnection = ((SQLServerImplConnection) conn.protocol).tdsConnection;
    }

    @Override
    public String getCatalog() {
        // Yields the Java charset name for rawValue, else for the connection's raw buffer; it is
        // null when neither exists or when the lookup throws SQLException.
        String record = null;
        try {
            if (this.rawValue != null) {
                record = this.tdsConnection.getJavaCharsetName(rawValue);
            } else if (this.tdsConnection.getRawBuffer() != null) {
                record = this.tdsConnection.getJavaCharsetName(tdsConnection.getRawBuffer());
            }
        } catch (SQLException ignore) {}
        return record;
    }

    @Override
    public int getDefaultLength() {
        if (isDelegated()) {
            return delegate.getKeyStore().tdsType;
        }
        return tdsType;
    }

    @Override
    public String getTypeName() {
        // An encrypted column reports its own fields while the connection's encryption setting is
        // 0, because isDelegated then returns false.
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).typeName;
        else
            return typeName;
    }

    @Override
    public int getDisplaySize() {
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).displaySize;
        else
            return displaySize;
    }

    @Override
    public int getSqlTypeCode() {
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).sqlType;
        else
            return sqlType;
    }

    @Override
    public int getType() {
        if (isDelegated()) {
            return ((ColumnInfo) delegate.getKeyStore()).sqlType;
        } else {
            return sqlType;
        }
    }

    @Override
    public boolean isAutoIncrement() {
        if (isDelegated()) {
            return ((ColumnInfo) delegate.getKeyStore()).autoIncrement;
        } else {
            return autoIncrement;
        }
    }

    @Override
    public void setAutoIncrement(boolean flg) {
        // Both copies are written, so the flag reads the same whether or not later reads are
        // delegated.
        autoIncrement = flg;
        if (isDelegated())
            ((ColumnInfo) delegate.getKeyStore()).autoIncrement = flg;
    }

    @Override
    public boolean isCurrency() {
        if (isDelegated()) {
            return delegate.getKeyStore().currency;
        } else {
            return currency;
        }
    }

    @Override
    public boolean isDefinitelyWritable() {
        if (isDelegated()) {
            return delegate.getKeyStore().definitelyWritable;
        } else {
            return definitelyWritable;
        }
    }

    @Override
    public int getNullable() {
        if (isDelegated()) {
            return delegate.getKeyStore().nullable;
        } else {
            return nullable;
        }
    }

    @Override
    public boolean isReadOnly() {
        if (isDelegated()) {
            return delegate.getKeyStore().readOnly;
        } else {
            return readOnly;
        }
    }

    @Override
    public boolean isWritable() {
        if (isDelegated()) {
            return delegate.getKeyStore().writable;
        } else {
            return writable;
        }
    }

    @Override
    public int getSearchable() {
        if (isDelegated()) {
            return delegate.getKeyStore().searchable;
        } else {
            return searchable;
        }
    }

    @Override
    public boolean isSigned() {
        if (isDelegated()) {
            return delegate.getKeyStore().signed;
        } else {
            return signed;
        }
    }

    @Override
    public int getPrecision() {
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).precision;
        else
            return precision;
    }

    @Override
    public int getNumericPrecision() {
        // Gives the same result as getPrecision.
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).precision;
        else
            return precision;
    }

    @Override
    public int getScale() {
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).scale;
        else
            return scale;
    }

    @Override
    public boolean isCaseSensitive() throws SQLException {
        if (isDelegated())
            return ((ColumnInfo) delegate.getKeyStore()).caseSensitive;
        else
            return caseSensitive;
    }

    /** Sets the java.sql.Types code of the column and the type's default sizes. */
    public void setJdbcType(int jdbcType) {
        setTypeInfo(jdbcType);
    }

    /**
     * Reads the own sqlType even when delegated, unlike getSqlTypeCode and getType.
     */
    public int getJdbcType() {
        return sqlType;
    }

    public void setUserType(int userType) {
        this.userType = userType;
    }

    public int getUserType() {
        return userType;
    }

    public boolean isLob() {
        return lob;
    }

    /** True when the column is sent encrypted; its real type is then the delegate's base column. */
    public boolean isEncrypted() {
        // Ignores the connection's encryption setting, unlike isDelegated.
        return null != delegate;
    }

    /** The length of the value that is encrypted: the base column's for an encrypted column. */
    public int getEncryptedLength() {
        // With a key store length of 16 and an own length of 48, this returns 16 even when
        // isDelegated is false.
        if (isEncrypted())
            return delegate.getKeyStore().length;
        return length;
    }

    public boolean isDelegated() {
        // Both conditions are needed: a delegate alone does not redirect the getters when the
        // connection's columnEncryptionSetting is 0.
        return (null != delegate && 0 != ((SQLServerImplConnection) tdsConnection.connection.protocol).columnEncryptionSetting);
    }

    public EncryptionMetadata getDelegate() {
        return delegate;
    }

    public void setDelegate(EncryptionMetadata delegate) {
        // Passing null clears both isEncrypted and isDelegated.
        this.delegate = delegate;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
