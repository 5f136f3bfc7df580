/*
 * Holds the column encryption settings for a value. The key list, encryption type, algorithm name,
 * key length, key version and flags are fixed at construction, while the cipher, alias and related
 * column metadata are set later. The value counts as encrypted only once a cipher has been
 * attached with setCipher.
 */
package dratalix.jdbc.sqlserver.columnencryption;

import dratalix.jdbc.sqlserver.ParameterMetaData2;

public class EncryptionMetadata {

    
    private final CekValueList keyMetadata;
    
    private String columnName;
    
    private ParameterMetaData2 baseColumn;
    
    private CellCipher cipher = null;
    
    private final byte encryptionType;
    
    private final String algorithmName;
    
    private final int keyLength;
    
    private byte keyVersion;
    
    private CryptoColumnEntry cekValue;  
    
    private short flags;

    public EncryptionMetadata(CekValueList keyMetadata, short flags, byte encryptionType, String algorithmName, byte keyLength, byte keyVersion) {
        super();
        this.keyMetadata = keyMetadata;
        this.flags = flags;
        this.encryptionType = encryptionType;
        this.algorithmName = algorithmName;
        this.keyLength = keyLength;
        this.keyVersion = keyVersion;
        // No CEK value exists at construction; setCekValue supplies it later.
        this.cekValue = null;
    }

    public CekValueList getKeyMetadata() {
        return keyMetadata;
    }

    public CellCipher getCipher() {
        return cipher;
    }

    public void setCipher(CellCipher cipher) {
        this.cipher = cipher;
    }

    public void setCekValue(CryptoColumnEntry cekValue) {
        this.cekValue = cekValue;
    }

    public byte getEncryptionType() {
        return encryptionType;
    }

    public String getAlgorithmName() {
        return algorithmName;
    }

    public int getKeyLength() {
        return keyLength;
    }

    /**
     * getKeyStore, getBaseColumn and getValueSource all return the same field, and setKeyStore and
     * setBaseColumn both overwrite it, so a change made through one name shows through all of
     * them.
     */
    public ParameterMetaData2 getKeyStore() {
        return baseColumn;
    }

    public void setKeyStore(ParameterMetaData2 keyStore) {
        this.baseColumn = keyStore;
    }

    /** The same as getKeyStore: the metadata of the plain column the cipher text holds. */
    public ParameterMetaData2 getBaseColumn() {
        return baseColumn;
    }

    /** The same as setKeyStore. */
    public void setBaseColumn(ParameterMetaData2 baseColumn) {
        this.baseColumn = baseColumn;
    }

    /** The same as getKeyStore: the column whose value holds the decrypted value. */
    public ParameterMetaData2 getValueSource() {
        return baseColumn;
    }

    /**
     * Derived from the cipher, not from encryptionType: false until setCipher is given a non-null
     * cipher, and false again if it is set back to null.
     */
    public boolean isEncrypted() {
        return null != cipher;
    }

    /**
     * The alias is stored in the columnName field and is null until setAlias is called.
     */
    public String getAlias() {
        return columnName;
    }

    public void setAlias(String columnName) {
        this.columnName = columnName;
    }

    public byte getKeyVersion() {
        return keyVersion;
    }
    
    public short getFlags() {
    		return this.flags;
    }
}
