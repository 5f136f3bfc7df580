/*
 * Builds one parameter row as a token stream on valueSink and then reads the server's reply. The
 * values array holds state that lasts between two methods: readParam fills each slot and
 * getAggregateLabel later reads it back. writeParamHeader and getAggregateLabel switch on the same
 * tdsType codes. A choice made in the header, such as a -1 length or a widened code, fixes the
 * form the row value must take. When the connection's column encryption setting is 1, a parameter
 * with encryption metadata gets a second header for its key-store metadata, and its converted
 * value is encrypted before it is written.
 */
package dratalix.jdbc.sqlserver.tds;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.ParameterMetaData2;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserver.columnencryption.CekTable;
import dratalix.jdbc.sqlserver.columnencryption.ColumnEncryptionUtil;
import dratalix.jdbc.sqlserver.columnencryption.CryptoColumnEntry;
import dratalix.jdbc.sqlserver.columnencryption.EncryptionMetadata;
import dratalix.jdbc.sqlserverbase.ColumnInfo;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserverbase.RecordSource;
import dratalix.sqlserverutil.ByteUtils;
import dratalix.sqlserverutil.UtilException;

/**
 * Sends one parameter row. writeColumnMetadata writes the count, the encryption key table and each
 * parameter's metadata. sendParams converts every value and then writes the row. sendRequest
 * closes the message and reads the reply. Every step writes straight to valueSink, so the message
 * comes out in the order the methods are called. Parameters whose paramFlags entry is -1 are left
 * out of every step.
 */
final public class ParamSender extends TdsTokenReader
{
    static private String footprint = "$Revision: #4 $";

    /**
     * Source of the row's values, read by parameter index. Its isNull result decides, in every
     * step, whether a null marker or a value is written.
     */
    private RecordSource rowData;
    /**
     * Statement text. writeParamHeader writes it, with its character count, after the length in
     * the non-(-1) forms of codes 34, 35 and 99.
     */
    private String sql;
    /**
     * One entry per parameter. Its tdsType drives both the header form and the value form.
     */
    private ParameterMetaData2[] params;
    /**
     * Parallel to params. An entry of -1 leaves that parameter out of the count, the headers, the
     * conversion and the row.
     */
    private int[] paramFlags;
    /**
     * Receives warning 7027 whenever a value is cut to fit, and is passed to readTokens when the
     * reply is read.
     */
    private WarningChain errorLog;
    /**
     * Converted values, one slot per parameter. readParam fills them in sendParams and
     * getAggregateLabel reads them back in the same call; slots of skipped parameters are never
     * filled.
     */
    private ParamValue[] values;
    /**
     * Key table written by writeMetadata. When the encryption setting is 1 and this is null, only
     * a zero count is sent.
     */
    private CekTable metadata;

    /**
     * When true and the metadata is not key-store metadata, codes -89 and -81 are sent as -25 with
     * a doubled length, or with -1 above 4000, and code 35 is sent as 99.
     */
    protected boolean unicodeMode;

    public ParamSender(TdsConnection connection, PacketStream stream,
                       PacketChannel valueSink,
                       RecordSource rowData, String sqlString,
                       ParameterMetaData2[] params, int[] paramFlags,
                       WarningChain errorLog,
                       boolean unicodeMode, CekTable metadata)
    throws SQLException
    {
        // Passes 7, the same number that executeCommand later gives to setChannelMode.
        super(connection, stream, valueSink, 7);
        this.rowData = rowData;
        this.sql = sqlString;
        this.params = params;
        this.paramFlags = paramFlags;
        this.errorLog = errorLog;
        this.unicodeMode = unicodeMode;
        this.metadata = metadata;
        // Every slot is created up front, skipped ones included, so readParam and
        // getAggregateLabel can use the same idx as params without null checks.
        values = new ParamValue[this.params.length];

        for (int idx = 0; idx < this.params.length; ++idx) {
            values[idx] = new ParamValue();
        }
    }

    /**
     * Ignores stmt. It starts reading, sets channel mode 7, flushes everything written so far and
     * prepares the stream buffer, so the reply can be read next. A UtilException from any of these
     * steps becomes the connection's SQLException.
     */
    @Override
    public void executeCommand(SqlServerStatement stmt) throws SQLException
    {
        try {
            beginRead();
            connection.setChannelMode(7);
            valueSink.flush();
            stream.allocateBuffer();
        }
        catch (UtilException e) {
            throw connection.errorFactory.translateException (e);
        }
    }

    public void writeColumnMetadata()
    throws SQLException
    {
        try {
            {

                // The count leaves out skipped parameters, so it equals the number of headers
                // written below and the number of values sendParams writes.
                int count = 0;
                for (int idx = 0; idx < params.length; ++idx) {
                    if (paramFlags[idx] != -1) {
                        ++count;
                    }
                }

                // With no parameters to send, nothing is written at all: no token byte, no count
                // and no key table.
                if (count == 0) {
                    return;
                }

                // Token byte, then the count as a little-endian short. The key table has to follow
                // directly, before the first parameter header.
                valueSink.writeByteInt(129);
                valueSink.writeShortLE (count);

                writeMetadata(valueSink);

                // Read once. Only the value 1 adds the encryption block to a parameter's metadata.
                boolean isColumnEncryptionEnabled = ((SQLServerImplConnection)connection.connection.protocol).columnEncryptionSetting == 1;

                for (int idx = 0; idx < params.length; ++idx) {
                    if (paramFlags[idx] != -1) {
                        // A zero field whose width depends on the version: two bytes below version
                        // 3, four bytes from 3 on.
                        if (connection.getTdsVersion() < 3) {
                            valueSink.writeShortLE (0);
                        }
                        else {
                            valueSink.writeIntLE (0);
                        }
                        // precision2 is written as a two-byte field just before the type header.
                        valueSink.writeShortLE (params[idx].precision2);

                        // false keeps the Unicode widening and the fixed time scale of 7 for the
                        // parameter's own header.
                        writeParamHeader (params[idx], false);

                        EncryptionMetadata cipherInfo = params[idx].getDelegate();

                        // The block is written only when the setting is 1 and the parameter has a
                        // delegate, the same test readParam uses before encrypting. It holds the
                        // flags, a zero int, the key-store type header, and then the encryption
                        // type, key length and key version as single bytes.
                        if(isColumnEncryptionEnabled && null != cipherInfo)
                        {
                            valueSink.writeShortLE(cipherInfo.getFlags());
                            valueSink.writeIntLE(0);

                            writeParamHeader(cipherInfo.getKeyStore(),true);

                            valueSink.writeByteInt((int)cipherInfo.getEncryptionType());

                            valueSink.writeByteInt(cipherInfo.getKeyLength());

                            valueSink.writeByteInt((int)cipherInfo.getKeyVersion());
                        }

                        // Name length in characters as one byte, then the raw name. The name
                        // closes each parameter's metadata.
                        valueSink.writeByteInt (((ColumnInfo) params[idx]).name.length());
                        valueSink.writeStringRaw (((ColumnInfo) params[idx]).name);
                    }
                }

            }
        }
        catch (UtilException e) {
            throw connection.errorFactory.translateException (e);
        }
    }


    /**
     * Writes the type part of one parameter's metadata, often under a different code than
     * param.tdsType. isColumnEncrypted is true for key-store metadata; it turns off the Unicode
     * widening and the fixed scale 7 for those types.
     */
    final void writeParamHeader (ParameterMetaData2 param, boolean isColumnEncrypted)
    throws SQLException
    {
        try {

        // Declared size. For -89 and -81 under unicodeMode it counts characters, which is why the
        // widened header doubles it.
        int length = param.length;

        switch (param.tdsType) {
        // Binary codes keep their own code and carry only a two-byte length.
        case -91:
            valueSink.writeByteInt (-91);
            valueSink.writeShortLE (length);
            break;

        // Above 4000 the length is written as -1, and getAggregateLabel answers that with a PLP
        // body. Example: length 100 gives a widened length of 200. Every branch follows the length
        // with param.rawValue.
        case -89:
            if (unicodeMode && !isColumnEncrypted) {
                if (length > 4000) {
                    valueSink.writeByteInt (-25);
                    valueSink.writeShortLE (-1);
                    valueSink.writeBytes (param.rawValue);
                }
                else {
                    valueSink.writeByteInt (-25);
                    valueSink.writeShortLE (length << 1);
                    valueSink.writeBytes (param.rawValue);
                }
            }
            else {
                valueSink.writeByteInt (-89);
                valueSink.writeShortLE (length);
                valueSink.writeBytes (param.rawValue);
            }
            break;

        case -83:
            valueSink.writeByteInt (-83);
            valueSink.writeShortLE (length);
            break;

        // Same rules as -89, applied to code -81.
        case -81:
            if (unicodeMode && !isColumnEncrypted) {
                if (length > 4000) {
                    valueSink.writeByteInt (-25);
                    valueSink.writeShortLE (-1);
                    valueSink.writeBytes (param.rawValue);
                }
                else {
                    valueSink.writeByteInt (-25);
                    valueSink.writeShortLE (length << 1);
                    valueSink.writeBytes (param.rawValue);
                }
            }
            else {
                valueSink.writeByteInt (-81);
                valueSink.writeShortLE (length);
                valueSink.writeBytes (param.rawValue);
            }
            break;

        // Already a -25 or -17 code, so the length and rawValue are copied unchanged, with no
        // widening.
        case -25:
            valueSink.writeByteInt (-25);
            valueSink.writeShortLE (length);
            valueSink.writeBytes (param.rawValue);
            break;

        case -17:
            valueSink.writeByteInt (-17);
            valueSink.writeShortLE (length);
            valueSink.writeBytes (param.rawValue);
            break;

        // -15 is always written as -25 with a -1 length, followed by a zero int and a zero byte.
        // Its row value is always a PLP body.
        case -15:
            valueSink.writeByteInt (-25);
            valueSink.writeShortLE (-1);
            valueSink.writeIntLE (0);
            valueSink.writeByteInt (0);
            break;

        // A length of 65535 switches to code -91 with a -1 length. Any other length writes code
        // 34, a four-byte length and the statement text with its character count.
        case 34:
            if (length == 65535) {
                valueSink.writeByteInt (-91);
                valueSink.writeShortLE (-1);
            }
            else {
                valueSink.writeByteInt (34);
                valueSink.writeIntLE (length);
                valueSink.writeShortLE (sql.length ());
                valueSink.writeStringRaw (sql);
            }
            break;

        // Under unicodeMode, without key-store metadata, the code is widened to 99; otherwise 35
        // is kept. In both branches 65535 selects the -1 length form, of -25 or -89 respectively.
        case 35:
            if (unicodeMode && !isColumnEncrypted) {
                if (length == 65535) {
                    valueSink.writeByteInt (-25);
                    valueSink.writeShortLE (-1);
                    valueSink.writeBytes (param.rawValue);
                }
                else {
                    valueSink.writeByteInt (99);
                    valueSink.writeIntLE (length);
                    valueSink.writeBytes (param.rawValue);
                    valueSink.writeShortLE (sql.length ());
                    valueSink.writeStringRaw (sql);
                }
            }
            else {
                if (length == 65535) {
                    valueSink.writeByteInt (-89);
                    valueSink.writeShortLE (-1);
                    valueSink.writeBytes (param.rawValue);
                }
                else {
                    valueSink.writeByteInt (35);
                    valueSink.writeIntLE (length);
                    valueSink.writeBytes (param.rawValue);
                    valueSink.writeShortLE (sql.length ());
                    valueSink.writeStringRaw (sql);
                }
            }
            break;

        // Key-store metadata gets code 36 with size 16. Otherwise the value is sent as -89 with
        // length 8000 and the connection's raw buffer, and getAggregateLabel writes it as a
        // byte-length string.
        case 36:
            if (isColumnEncrypted) {
                valueSink.writeByteInt (36);
                valueSink.writeByteInt (16);
            }
            else {
                valueSink.writeByteInt (-89);
                valueSink.writeShortLE (8000);
                valueSink.writeBytes (connection.getRawBuffer ());
            }
            break;

        case 38:
            valueSink.writeByteInt (38);
            valueSink.writeByteInt (length);
            break;

        // Up to version 3, codes 40 to 43 are sent as -25 strings, matching the text readParam
        // builds for those versions. Later versions use the code itself.
        case 40:
            if (connection.getTdsVersion() <= 3) {
                valueSink.writeByteInt (-25);
                valueSink.writeShortLE (length);
                valueSink.writeBytes (param.rawValue);
            }
            else {
                valueSink.writeByteInt (40);
            }
            break;

        // This scale byte has to match the scale readParam encodes with. That is 7 for unencrypted
        // 41, 42 and 43, and the column's own scale for encrypted 41.
        case 41:
            if (connection.getTdsVersion() <= 3) {
                valueSink.writeByteInt (-25);
                valueSink.writeShortLE (length);
                valueSink.writeBytes (param.rawValue);
            }
            else {
                valueSink.writeByteInt (41);
                if (isColumnEncrypted) {
                    valueSink.writeByteInt (((ColumnInfo) param).scale);
                }
                else {
                    valueSink.writeByteInt (7);
                }
            }
            break;

        case 42:
            if (connection.getTdsVersion() <= 3) {
                valueSink.writeByteInt (-25);
                valueSink.writeShortLE (length);
                valueSink.writeBytes (param.rawValue);
            }
            else {
                valueSink.writeByteInt (42);
                if (isColumnEncrypted) {
                    valueSink.writeByteInt (((ColumnInfo) param).scale);
                }
                else {
                    valueSink.writeByteInt (7);
                }
            }
            break;

        case 43:
            if (connection.getTdsVersion() <= 3) {
                valueSink.writeByteInt (-25);
                valueSink.writeShortLE (length);
                valueSink.writeBytes (param.rawValue);
            }
            else {
                valueSink.writeByteInt (43);
                if (isColumnEncrypted) {
                    valueSink.writeByteInt (((ColumnInfo) param).scale);
                }
                else {
                    valueSink.writeByteInt (7);
                }
            }
            break;

        // Fixed-size codes are sent as a variable code plus a byte size, so the row can carry a
        // length byte and send 0 for null. 48, 52, 56 and 127 all go out as 38, with sizes 1, 2, 4
        // and 8.
        case 48:
            valueSink.writeByteInt (38);
            valueSink.writeByteInt (1);
            break;

        // 50 becomes 104 with size 1. The row then sends the flag as one byte.
        case 50:
            valueSink.writeByteInt (104);
            valueSink.writeByteInt (1);
            break;

        case 52:
            valueSink.writeByteInt (38);
            valueSink.writeByteInt (2);
            break;

        case 56:
            valueSink.writeByteInt (38);
            valueSink.writeByteInt (4);
            break;

        // 58 and 61 become 111 with sizes 4 and 8, 59 and 62 become 109 with 4 and 8, 60 becomes
        // 110 with 8, and 122 below becomes 110 with 4.
        case 58:
            valueSink.writeByteInt (111);
            valueSink.writeByteInt (4);
            break;

        case 59:
            valueSink.writeByteInt (109);
            valueSink.writeByteInt (4);
            break;

        case 60:
            valueSink.writeByteInt (110);
            valueSink.writeByteInt (8);
            break;

        case 61:
            valueSink.writeByteInt (111);
            valueSink.writeByteInt (8);
            break;

        case 62:
            valueSink.writeByteInt (109);
            valueSink.writeByteInt (8);
            break;

        // 98 is sent like unencrypted 36: as -89 with length 8000 and the raw buffer.
        case 98:
            valueSink.writeByteInt (-89);
            valueSink.writeShortLE (8000);
            valueSink.writeBytes (connection.getRawBuffer ());
            break;

        // 65535 selects -25 with a -1 length. Any other length writes code 99, a four-byte length,
        // rawValue and the statement text.
        case 99:
            if (length == 65535) {
                valueSink.writeByteInt (-25);
                valueSink.writeShortLE (-1);
                valueSink.writeBytes (param.rawValue);
            }
            else {
                valueSink.writeByteInt (99);
                valueSink.writeIntLE (length);
                valueSink.writeBytes (param.rawValue);
                valueSink.writeShortLE (sql.length ());
                valueSink.writeStringRaw (sql);
            }
            break;

        case 104:
            valueSink.writeByteInt (104);
            valueSink.writeByteInt (length);
            break;

        // Both codes go out as 108 with size, precision and scale, so readParam builds the same
        // 16-byte form for either.
        case 106:
        case 108:
            valueSink.writeByteInt (108);
            valueSink.writeByteInt (length);
            valueSink.writeByteInt (((ColumnInfo) param).precision);
            valueSink.writeByteInt (((ColumnInfo) param).scale);
            break;

        case 109:
            valueSink.writeByteInt (109);
            valueSink.writeByteInt (length);
            break;

        case 110:
            valueSink.writeByteInt (110);
            valueSink.writeByteInt (length);
            break;

        case 111:
            valueSink.writeByteInt (111);
            valueSink.writeByteInt (length);
            break;

        case 122:
            valueSink.writeByteInt (110);
            valueSink.writeByteInt (4);
            break;

        case 127:
            valueSink.writeByteInt (38);
            valueSink.writeByteInt (8);
            break;

            // A code not listed writes nothing, so the metadata has no type part for it.
            default:
                break;
        }
     }
     catch (UtilException e) {
         throw connection.errorFactory.translateException (e);
     }
    }

    /**
     * Converts every value before writing any part of the row. A conversion or encryption error is
     * therefore thrown before the row token byte reaches valueSink.
     */
    public void sendParams() throws SQLException
    {

        try
        {
            // Read once and passed to every readParam call, so all parameters see the same
            // setting.
            boolean isColumnEncryptionEnabled = ((SQLServerImplConnection)connection.connection.protocol).columnEncryptionSetting == 1;

            for (int idx = 0; idx < params.length; ++idx)
            {
                if (paramFlags[idx] != -1)
                {
                    readParam (idx, values[idx], isColumnEncryptionEnabled);
                }
            }

            // Row token byte, followed by one value for each parameter that is not skipped.
            valueSink.writeByteInt (209);
            // Values are written in parameter order, which matches the metadata order from
            // writeColumnMetadata.
            for (int idx = 0; idx < params.length; ++idx)
            {
                if (paramFlags[idx] != -1)
                {
                    // Writes the value readParam stored in values[idx], or a null marker.
                    getAggregateLabel (idx);
                }
            }
        }
        catch (UtilException e)
        {
            throw connection.errorFactory.translateException (e);
        }
    }

    /**
     * Converts row value idx into values[idx] without writing anything. When encryption is on and
     * the parameter has a delegate, the conversion follows the key-store metadata instead, and
     * length may be replaced by the plain size valueToBytes needs. A null value leaves the slot as
     * it is.
     */
    private final void readParam(int idx, ParamValue value, boolean isColumnEncryptionEnabled)
    throws SQLException
    {
        ParameterMetaData2 param = params[idx];
        boolean isColumnEncrypted = false;
        EncryptionMetadata cipherInfo = null;

        if(isColumnEncryptionEnabled)
        {
            cipherInfo = param.getDelegate();
            if(null != cipherInfo)
            {
                // From here on, param is the key-store metadata, so its tdsType, length and scale
                // drive the conversion.
                param = cipherInfo.getKeyStore();
                isColumnEncrypted = true;
            }
        }

        // Local copy. Some cases overwrite it with the size passed to valueToBytes, and the change
        // never reaches params.
        int length = param.length;

        switch (param.tdsType) {
        // Values longer than length are cut, and warning 7027 names the zero-based index. Example:
        // length 10 with a 12-byte value keeps the whole array but sets value.length to 10, so
        // only 10 bytes are written.
        case -91:
        case -83:
            if (! rowData.isNull (idx)) {
                byte[] bytesValue = null;
                try {
                    bytesValue = rowData.getBytes (idx);
                }
                catch (SQLException e) {
                    if(isColumnEncrypted)
                    {
                        throw e;
                    }
                    throw connection.errorFactory.createException(7080);
                }
                int bytesLength = bytesValue.length;
                if (bytesLength > length) {
                    bytesLength = length;
                    String[] msgArgs = new String[1];

                    msgArgs[0] = String.valueOf (idx);
                    errorLog.addWarning (7027, msgArgs);
                }

                value.length      = bytesLength;
                value.value       = bytesValue;
            }
            break;

        // Binary storage is decoded to text with the parameter's charset mapping, and other
        // storage is read as a string. The result is then cut to length characters.
        case -89:
        case -81:
            if (! rowData.isNull (idx)) {
                String stringValue = "";
                int storageType = rowData.getStorageType(idx);

                if(storageType == java.sql.Types.VARBINARY || storageType == java.sql.Types.LONGVARBINARY || storageType == java.sql.Types.BINARY)
                {
                    byte[] bytesValue = rowData.getBytes(idx);

                    try
                    {
                        stringValue = param.charsetMapping.decode(bytesValue, 0, bytesValue.length);
                    }
                    catch (UtilException e)
                    {
                        throw connection.errorFactory.translateException(e);
                    }
                }
                else
                {
                    stringValue = rowData.getString(idx);
                }

                if (stringValue.length() > length) {
                    stringValue = stringValue.substring(0, length);
                    String[] msgArgs = new String[1];

                    msgArgs[0] = String.valueOf (idx);
                    errorLog.addWarning (7027, msgArgs);
                }
                value.value = stringValue;
            }
            break;

        case -25:
        case -17:
            // Example for the check below: length 20 keeps at most 10 characters.
            if (! rowData.isNull (idx)) {
                String stringValue = "";
                int storageType = rowData.getStorageType(idx);

                if(storageType == java.sql.Types.VARBINARY || storageType == java.sql.Types.LONGVARBINARY || storageType == java.sql.Types.BINARY)
                {
                    byte[] bytesValue = rowData.getBytes(idx);

                    try
                    {
                        stringValue = param.charsetMapping.decode(bytesValue, 0, bytesValue.length);
                    }
                    catch (UtilException e)
                    {
                        throw connection.errorFactory.translateException(e);
                    }
                }
                else
                {
                    stringValue = rowData.getString(idx);
                }

                // length is in bytes, two per character
                if (stringValue.length() > (length / 2)) {
                    stringValue = stringValue.substring(0, length / 2);
                    String[] msgArgs = new String[1];

                    msgArgs[0] = String.valueOf (idx);
                    errorLog.addWarning (7027, msgArgs);
                }
                value.value = stringValue;
            }
            break;

        // No size check, because -15 is always sent as a PLP body.
        case -15:
            if (! rowData.isNull (idx)) {
                value.value = rowData.getString (idx);
            }
            break;

        // Bytes are kept as read. getAggregateLabel picks the PLP form or the text-pointer form
        // from param.isPlp.
        case 34:
            if (! rowData.isNull (idx)) {
                value.value = rowData.getBytes (idx);
            }
            break;

        // Same decoding as the character cases above, but with no truncation.
        case 35:
        case 99:
            if (! rowData.isNull (idx)) {
                String stringValue = "";
                int storageType = rowData.getStorageType(idx);

                if(storageType == java.sql.Types.VARBINARY || storageType == java.sql.Types.LONGVARBINARY || storageType == java.sql.Types.BINARY)
                {
                    byte[] bytesValue = rowData.getBytes(idx);

                    try
                    {
                        stringValue = param.charsetMapping.decode(bytesValue, 0, bytesValue.length);
                    }
                    catch (UtilException e)
                    {
                        throw connection.errorFactory.translateException(e);
                    }
                }
                else
                {
                    stringValue = rowData.getString(idx);
                }

                value.value = stringValue;
            }
            break;

        case 36:
            if (! rowData.isNull (idx)) {
                value.value = rowData.getString (idx);
            }
            break;

        // Converted by JDBC type. The java.sql.Types codes -6, -5, 4 and 5 are TINYINT, BIGINT,
        // INTEGER and SMALLINT. Any other type leaves the slot empty.
        case 38:
        case 48:
        case 52:
        case 56:
        case 127:
            if (! rowData.isNull (idx)) {
                switch (param.getJdbcType()) {
                case -6:
                    {
                        short shortValue = rowData.getShort (idx);
                        // TINYINT accepts only 0 to 255. A value such as 300 or -1 raises error
                        // 6104.
                        if (shortValue < 0 || shortValue > 255) {
                            throw connection.errorFactory.createException(6104);
                        }
                        value.value = new Short (shortValue);
                        break;
                    }
                case -5:
                    {
                        long longValue = rowData.getLong (idx);
                        value.value = new Long (longValue);
                        break;
                    }
                case 4:
                    {
                        int intValue = rowData.getInt (idx);
                        value.value = new Integer (intValue);
                        break;
                    }
                case 5:
                    {
                        short shortValue = rowData.getShort (idx);
                        value.value = new Short (shortValue);
                        break;
                    }
                default:
                    break;
                }
            }
            break;

        case 40:
            if (rowData.isNull(idx)) {
                return;
            }
            // From version 4 on, the date is encoded into 3 bytes. Earlier versions send the
            // java.sql.Date text, which getAggregateLabel writes with writeUnicodeShortLen.
            if (connection.getTdsVersion() > 3) {
                    DateTimeValue dateValue = rowData.getDateTime(idx);
                    byte []result = new byte[3];
                    TemporalCodec.encodeDate(dateValue,false,result);
                    value.value = result;
                }
            else{
                    DateTimeValue dateTime = rowData.getDateTime(idx);
                    value.value = new Date(dateTime.getYear()-1900,dateTime.getMonth(),dateTime.getDay()).toString();
            }
            break;

        case 41:
            if (rowData.isNull(idx)) {
                return;
            }
            if (connection.getTdsVersion() > 3) {
                DateTimeValue dateValue = rowData.getDateTime(idx);
                // Unencrypted times always use scale 7, matching the 7 that writeParamHeader
                // writes; encrypted times use the column's scale, as their header does.
                // lengthsByScale gives the byte count.
                int scale = isColumnEncrypted ? ((ColumnInfo) param).scale : 7;
                // SCALE_LENGTHS maps the scale to a byte count, and value.length keeps that count
                // so getAggregateLabel can write it as the size byte.
                int lengthCode = TemporalCodec.SCALE_LENGTHS[scale];
                byte[] valueBytes = new byte[lengthCode];
                TemporalCodec.encodeTime(dateValue,scale,lengthCode, false,valueBytes);
                value.length = lengthCode;
                value.value = valueBytes;
                }
            else{
                String string = rowData.getDateTime(idx).toString();
                // Keeps the text from the first space onward, the space included. If there is no
                // space, indexOf returns -1 and substring throws.
                value.value = string.substring(string.indexOf(' '));
            }
            break;

        case 42:
            if (rowData.isNull(idx)) {
                return;
            }
            if (connection.getTdsVersion() > 3) {
                DateTimeValue dateValue = rowData.getDateTime(idx);
                // Encrypted values store the DateTimeValue itself, with getEncryptedLength as its
                // size. Unencrypted values are encoded at scale 7 into 3 plus SCALE_LENGTHS[7]
                // bytes.
                if(isColumnEncrypted)
                {
                    value.value = dateValue;
                    length = param.getEncryptedLength();
                }
                else
                {
                    int scale = 7;
                    int lengthCode = 3 + TemporalCodec.SCALE_LENGTHS[scale];
                    byte[] valueBytes = new byte[lengthCode];
                    TemporalCodec.encodeDateTime2(dateValue,scale,lengthCode,valueBytes);
                    value.length = lengthCode;
                    value.value = valueBytes;
                }

            }
            else{
                // Version 3 and below send the DateTimeValue's text.
                value.value = rowData.getDateTime(idx).toString();
            }
            break;

        case 43:
            if (rowData.isNull(idx)) {
                return;
            }
            if (connection.getTdsVersion() > 3) {
                    // Code 43 reads the trimmed string form instead of getDateTime. Unencrypted
                    // values take 5 plus SCALE_LENGTHS[7] bytes.
                    String dateValue = rowData.getString(idx).trim();
                    if(isColumnEncrypted)
                    {
                        value.value = dateValue;
                        length = param.getEncryptedLength();
                    }
                    else
                    {
                        int scale = 7;
                        int lengthCode = 5 + TemporalCodec.SCALE_LENGTHS[scale];
                        byte[] valueBytes = new byte[lengthCode];
                        TemporalCodec.encodeDateTimeOffset(dateValue,scale,lengthCode,valueBytes);
                        value.length = lengthCode;
                        value.value = valueBytes;
                    }
            }
            else{
                rowData.getDateTime(idx);
                value.value = rowData.getString(idx);
            }
            break;

        case 50:
        case 104:
            if (! rowData.isNull (idx)) {
                // Stored as a Boolean. getAggregateLabel sends it as the single byte 1 or 0.
                boolean flag = rowData.getBoolean (idx);
                value.value = new Boolean(flag);
            }
            break;

        case 58:
            if (! rowData.isNull (idx)) {
                // getAggregateLabel reads the result as two shorts. When encrypted, size 4 goes to
                // valueToBytes.
                value.value = TemporalCodec.toSmallDateTimeParts (rowData.getDateTime(idx), isColumnEncrypted);
                if (isColumnEncrypted)
                {
                    length = 4;
                }
            }
            break;

        case 59:
            if (! rowData.isNull (idx)) {
                float floatValue = rowData.getFloat (idx);
                value.value = new Float (floatValue);
                if(isColumnEncrypted)
                {
                    length = 4;
                }
            }
            break;

        case 60:
            if (! rowData.isNull (idx)) {
                // Scaled to a whole number of units of the column scale; digits past the scale are
                // dropped by toBigInteger. Example: 1.2345 at scale 4 gives 12345, which is
                // 0x3039. putLong writes it big-endian and reverse turns it into 39 30 00 00 00 00
                // 00 00.
                BigDecimal decValue = rowData.getBigDecimal (idx).movePointRight(((ColumnInfo)param).scale);
                if (isColumnEncrypted)
                {
                    // Encrypted values stay a long of size 8 for valueToBytes.
                    value.value = decValue.toBigInteger().longValue();
                    length = 8;
                }
                else
                {
                    byte[] bytes = ByteBuffer.allocate(8).putLong(decValue.toBigInteger().longValue()).array();
                    ByteUtils.reverse(bytes);
                    value.value = bytes;
                }
            }
            break;

        case 61:
            if (! rowData.isNull (idx)) {
                // Stored as parts that getAggregateLabel reads as two ints.
                value.value = TemporalCodec.toDateTimeParts (rowData.getDateTime(idx));
                if (isColumnEncrypted)
                {
                    length = 8;
                }
            }
            break;

        case 62:
            if (! rowData.isNull (idx)) {
                double dblValue = rowData.getDouble (idx);
                value.value = new Double (dblValue);
                if(isColumnEncrypted)
                {
                    length = 8;
                }
            }
            break;

        case 98:
            if (! rowData.isNull (idx)) {
                value.value = rowData.getString (idx);
            }
            break;

        case 106:
        case 108:
            if (! rowData.isNull (idx)) {
                BigDecimal decValue;

                decValue = rowData.getBigDecimal (idx);

                if (isColumnEncrypted)
                {
                    // Encrypted values keep a BigDecimal rounded half up to the column scale, for
                    // valueToBytes.
                    value.value = decValue.setScale(((ColumnInfo)param).scale, BigDecimal.ROUND_HALF_UP);
                }
                else
                {
                    // Unencrypted values become an unscaled magnitude in 16 little-endian bytes,
                    // plus a separate sign byte.
                    BigDecimal absValue = decValue.abs();

                    BigDecimal constValue;
                    // If the value has no more fraction digits than the scale, shifting alone is
                    // exact; otherwise it is rounded half up first. Example: -12.345 at scale 2
                    // rounds to 12.35 and shifts to 1235 = 0x04D3. That reverses to D3 04 and is
                    // padded to 16 bytes, with sign 0.
                    if (((ColumnInfo)param).scale >= absValue.scale())
                    {
                        constValue = absValue.movePointRight(((ColumnInfo)param).scale);
                    }
                    else
                    {
                        constValue = absValue.setScale(((ColumnInfo)param).scale, BigDecimal.ROUND_HALF_UP);
                        constValue = constValue.movePointRight(((ColumnInfo)param).scale);
                    }

                    byte[] bytes = constValue.toBigInteger().toByteArray();
                    ByteUtils.reverse(bytes);
                    // toByteArray includes a sign bit, so a magnitude that needs more than 16
                    // bytes raises error 7013 with the original value.
                    if(bytes.length > 16){
                        String[] msgArgs = new String[]{decValue.toString()};
                        throw connection.errorFactory.createException(7013, msgArgs);
                    }
                    byte[] newBytes = ByteUtils.create(16, 0);
                    System.arraycopy(bytes, 0, newBytes, 0, bytes.length);
                    // 0 marks a negative value; 1 marks zero or positive.
                    value.sign = (decValue.signum() == -1) ? 0 : 1;
                    value.value = newBytes;
                }
            }
            break;

        case 109:
            if (! rowData.isNull(idx)) {
                // Only sizes 4 and 8 are converted, to Float and Double; any other size leaves the
                // slot empty.
                switch(length)
                {
                    case 4:
                        value.value = new Float (rowData.getFloat(idx));
                        break;

                    case 8:
                        value.value = new Double (rowData.getDouble(idx));
                        break;
                    default:
                        break;
                }
            }
            break;

        case 110:
            if (! rowData.isNull(idx)) {
                BigDecimal decValue = rowData.getBigDecimal(idx);
                switch(length)
                {
                    case 4:
                        // Scaled to the column scale as in case 60. Size 4 keeps an int and size 8
                        // a long.
                        int intVal = decValue.movePointRight(((ColumnInfo)param).scale).intValue();
                        value.value = new Integer(intVal);
                        break;
                    case 8:
                        long longVal = decValue.movePointRight(((ColumnInfo)param).scale).toBigInteger().longValue();
                        if (isColumnEncrypted)
                        {
                            value.value = longVal;
                        }
                        else
                        {
                            // Big-endian bytes reversed into little-endian, the same layout case
                            // 60 builds with ByteBuffer.
                            byte bytes[] = new byte[8];
                            bytes[0] = (byte)(int)(longVal >>>  56 );
                            bytes[1] = (byte)(int)(longVal >>>  48 );
                            bytes[2] = (byte)(int)(longVal >>>  40);
                            bytes[3] = (byte)(int)(longVal >>>  32);
                            bytes[4] = (byte)(int)(longVal >>>  24 );
                            bytes[5] = (byte)(int)(longVal >>>  16 );
                            bytes[6] = (byte)(int)(longVal >>>  8);
                            bytes[7] = (byte)(int) longVal;
                            ByteUtils.reverse(bytes);
                            value.value       = bytes;
                        }
                        break;
                    default:
                        break;
                }

            }
            break;

        case 111:
            if (! rowData.isNull(idx)) {
                DateTimeValue dateValue = rowData.getDateTime(idx);
                // Size 4 gives the short parts and size 8 the int parts, matching the casts in
                // getAggregateLabel.
                switch(length)
                {
                    case 4:
                        value.value = TemporalCodec.toSmallDateTimeParts (dateValue, isColumnEncrypted);
                        break;
                    case 8:
                        value.value = TemporalCodec.toDateTimeParts (dateValue);
                        break;
                    default:
                        break;
                }
            }
            break;

        case 122:
            if(!rowData.isNull (idx))
            {
                // Example: 12.34 at scale 4 becomes the int 123400.
                int intValue = rowData.getBigDecimal(idx).movePointRight(((ColumnInfo)param).scale).intValue();
                value.value = new Integer(intValue);
                if(isColumnEncrypted)
                {
                    length = 4;
                }
            }
            break;

        default:
            break;
        }

        // encrypted columns send the encoded plain value encrypted
        if(isColumnEncrypted && !rowData.isNull(idx))
        {

            // valueToBytes receives the key-store code, JDBC type, name and the possibly
            // overridden length. The cipher bytes then replace the value, and value.length becomes
            // their count.
            byte[] plainValue = valueToBytes(value.value, param.tdsType, param.getJdbcType(), ((ColumnInfo) param).name, length);
            byte[] arr = ColumnEncryptionUtil.encryptValue(plainValue, cipherInfo, connection);
            value.value = arr;
            value.length = arr.length;
        }

    }

    /**
     * Writes row value idx from values[idx] in the form the header chose. It switches on
     * params[idx] itself, not on the key-store metadata readParam may have used. It checks
     * rowData.isNull again to pick the null marker: -1 as a short for two-byte-length forms, -1 as
     * a long for PLP forms, and 0 for byte-length forms.
     */
    private final void getAggregateLabel (int idx)
    throws SQLException
    {
        try {

        ParameterMetaData2 param = params[idx];
        int length = param.length;
        ParamValue value = values[idx];

        switch (param.tdsType) {
        case -91:
        case -83:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeShortLE(-1);
                    break;
                }
                // Only the first value.length bytes are written, so the truncated array never has
                // to be copied.
                byte[] bytesValue = (byte[]) value.value;
                int bytesLength = value.length;
                valueSink.writeShortLE(bytesLength);
                valueSink.writeBytesChecked(bytesValue, 0, bytesLength);
                break;
            }

        case -89:
        case -81:
            {
                // Matches the -1 header length that writeParamHeader writes above 4000 characters
                // under unicodeMode.
                if (unicodeMode && param.length > 4000) {
                    if (rowData.isNull(idx)) {
                        valueSink.writeLong (-1L);
                        break;
                    }
                    String stringValue = (String) value.value;
                    valueSink.writePlpBody(stringValue, stringValue.length(), true);
                    break;
                }
                if (rowData.isNull(idx)) {
                    valueSink.writeShortLE(-1);
                    break;
                }

                String stringValue = (String) value.value;

                // Under unicodeMode the header was widened to -25, so the text is written as
                // Unicode and no charset is applied.
                if(unicodeMode)
                {
                    valueSink.writeUnicodeShortLen(stringValue);
                    break;
                }
                // The encoder is swapped for this one write and set back to connection.ucs2Encoder
                // afterwards, so later Unicode writes use that encoder again.
                if (param.charsetMapping != null) {
                    valueSink.encoder = param.charsetMapping;
                }
                else {
                    valueSink.encoder = connection.currentCharset;
                }

                valueSink.writeStringByteLen(stringValue);
                valueSink.encoder = connection.ucs2Encoder;
                break;
            }

        case -25:
        case -17:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeShortLE(-1);
                    break;
                }
                valueSink.writeUnicodeShortLen((String) value.value);
                break;
            }

        case -15:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeLong (-1L);
                    break;
                }
                String stringValue = (String) value.value;
                valueSink.writePlpBody(stringValue, stringValue.length(), true);
                break;
            }

        case 34:
            {
                // isPlp chooses between a PLP body and the text-pointer form. In the pointer form,
                // a null is a single 0 byte.
                if (param.isPlp) {
                    if (rowData.isNull(idx)) {
                        valueSink.writeLong (-1L);
                        break;
                    }
                    byte[] rowBytesValue = (byte[]) value.value;
                    valueSink.writePlpBody(rowBytesValue, rowBytesValue.length, false);
                    break;
                }
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                // empty text pointer
                valueSink.writeByteInt(16);
                for (int ii = 0; ii < 24; ++ii) {
                    valueSink.writeByteInt(0);
                }
                byte[] bytesValue = (byte[]) value.value;
                valueSink.writeIntLE (bytesValue.length);
                valueSink.writeBytes (bytesValue);
                break;
            }

        case 35:
            {
                // In the PLP form, code 35 is encoded with the parameter's charset unless
                // unicodeMode is set.
                if (param.isPlp) {
                    if (rowData.isNull(idx)) {
                        valueSink.writeLong (-1L);
                        break;
                    }
                    String stringValue = (String) value.value;
                    if (unicodeMode) {
                        valueSink.writePlpBody(stringValue, stringValue.length(), true);
                        break;
                    }
                    if (param.charsetMapping != null) {
                        valueSink.encoder = param.charsetMapping;
                    }
                    else {
                        valueSink.encoder = connection.currentCharset;
                    }
                    valueSink.writePlpBody(stringValue, stringValue.length(), true);
                    valueSink.encoder = connection.ucs2Encoder;
                    break;
                }
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                valueSink.writeByteInt(16);
                for (int ii = 0; ii < 24; ++ii) {
                    valueSink.writeByteInt(0);
                }
                String stringValue = (String) value.value;
                // Under unicodeMode the text goes through writeUnicodeIntLen, matching the header
                // widened to 99.
                if (unicodeMode) {
                    valueSink.writeUnicodeIntLen(stringValue);
                    break;
                }
                if (param.charsetMapping != null) {
                    valueSink.encoder = param.charsetMapping;
                }
                else {
                    valueSink.encoder = connection.currentCharset;
                }
                valueSink.writeStringIntLen(stringValue);
                valueSink.encoder = connection.ucs2Encoder;
                break;
            }

        case 36:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                String stringValue = (String) value.value;

                if (param.charsetMapping != null) {
                    valueSink.encoder = param.charsetMapping;
                }
                else {
                    valueSink.encoder = connection.currentCharset;
                }

                valueSink.writeStringByteLen(stringValue);
                valueSink.encoder = connection.ucs2Encoder;
                break;
            }

        case 38:
        case 48:
        case 52:
        case 56:
        case 127:
            if (rowData.isNull(idx)) {
                valueSink.writeByteInt(0);
                break;
            }
            // The size byte follows the JDBC type (1, 8, 4 or 2), not the size the header wrote.
            switch (param.getJdbcType()) {
            case -6:
                {
                    short shortValue = ((Short) value.value).shortValue();
                    valueSink.writeByteInt(1);
                    valueSink.writeByteInt(shortValue);
                    break;
                }
            case -5:
                {
                    long longValue = ((Long) value.value).longValue();
                    valueSink.writeByteInt(8);
                    valueSink.writeLong(longValue);
                    break;
                }
            case 4:
                {
                    int intVal = rowData.getInt(idx);
                    valueSink.writeByteInt(4);
                    valueSink.writeIntLE(intVal);
                    break;
                }
            case 5:
                {
                    short shortValue = ((Short) value.value).shortValue();
                    valueSink.writeByteInt(2);
                    valueSink.writeShortLE(shortValue);
                    break;
                }
            default:
                break;
            }
            break;

        case 40:
            {
                // From version 4 on: size byte 3 and then the encoded date. Earlier versions send
                // the date text, with a -1 short for null.
                if (connection.getTdsVersion() > 3) {
                    if (rowData.isNull(idx)) {
                        valueSink.writeByteInt(0);
                        break;
                    }
                    byte[] dateValue = (byte[]) value.value;
                    valueSink.writeByteInt(3);
                    valueSink.writeBytes(dateValue);
                    break;
                }
                if (rowData.isNull(idx)) {
                    valueSink.writeShortLE(-1);
                    break;
                }
                String strTime = (String) value.value;
                valueSink.writeUnicodeShortLen(strTime);
                break;
            }

        case 41:
        case 42:
        case 43:
            {
                if (connection.getTdsVersion() > 3) {
                    if (rowData.isNull(idx)) {
                        valueSink.writeByteInt(0);
                        break;
                    }
                    // value.length is the byte count readParam gave the encoded value, for example
                    // 3 plus SCALE_LENGTHS[7] for code 42.
                    int valueLength = value.length;
                    byte[] dateValue = (byte[]) value.value;
                    valueSink.writeByteInt(valueLength);
                    valueSink.writeBytes(dateValue);
                    break;
                }
                if (rowData.isNull(idx)) {
                    valueSink.writeShortLE(-1);
                    break;
                }
                String strTime = (String) value.value;
                valueSink.writeUnicodeShortLen(strTime);
                break;
            }

        case 50:
        case 104:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                boolean booleanValue = ((Boolean) value.value).booleanValue();
                valueSink.writeByteInt(1);
                valueSink.writeByteInt(booleanValue ? 1 : 0);
                break;
            }

        case 58:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }
                short[] smallDateTime = (short[]) value.value;
                // Size 4, then the two short parts in order.
                valueSink.writeByteInt(4);
                valueSink.writeShortLE(smallDateTime[0]);
                valueSink.writeShortLE(smallDateTime[1]);
                break;
            }

        case 59:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                // Size byte 4 first, as the header's 109 with size 4 requires.
                valueSink.writeByteInt (4);

                float floatValue = ((Float) value.value).floatValue();

                valueSink.writeFloat (floatValue);
                break;
            }

        case 60:
            {
                if (rowData.isNull (idx)) {
                    valueSink.writeByteInt (0);
                    break;
                }

                byte[] moneyValue = (byte[]) value.value;

                // high half first, then low half
                valueSink.writeByteInt (length);
                valueSink.writeBytesChecked (moneyValue, 4, 4);
                valueSink.writeBytesChecked (moneyValue, 0, 4);
                break;
            }

        case 61:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }
                int[] dateTime = (int[]) value.value;
                valueSink.writeByteInt(8);
                valueSink.writeIntLE(dateTime[0]);
                valueSink.writeIntLE(dateTime[1]);
                break;
            }

        case 62:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt (0);
                    break;
                }

                valueSink.writeByteInt (8);

                double dblValue = ((Double) value.value).doubleValue();
                valueSink.writeDouble (dblValue);
                break;
            }

        case 98:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                String stringValueS = (String) value.value;

                if (param.charsetMapping != null) {
                    valueSink.encoder = param.charsetMapping;
                }
                else {
                    valueSink.encoder = connection.currentCharset;
                }

                valueSink.writeStringByteLen(stringValueS);
                valueSink.encoder = connection.ucs2Encoder;
                break;
            }

        case 99:
            {
                // Code 99 in either the PLP or the text-pointer form. The text is always written
                // as Unicode here.
                if (param.isPlp) {
                    if (rowData.isNull(idx)) {
                        valueSink.writeLong (-1L);
                        break;
                    }
                    String stringValue = (String) value.value;
                    valueSink.writePlpBody(stringValue, stringValue.length(), true);
                    break;
                }
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }

                valueSink.writeByteInt(16);
                for (int ii = 0; ii < 24; ++ii) {
                    valueSink.writeByteInt(0);
                }
                valueSink.writeUnicodeIntLen((String) value.value);
                break;
            }

        case 106:
        case 108:
            if (rowData.isNull (idx)) {
                valueSink.writeByteInt (0);
                break;
            }

            // Size byte, then the sign byte from readParam, then the 16 magnitude bytes.
            valueSink.writeByteInt (length);

            valueSink.writeByteInt (value.sign);
            valueSink.writeBytes((byte[]) value.value);
            break;

        case 109:
            if (rowData.isNull(idx)) {
                valueSink.writeByteInt(0);
                break;
            }
            valueSink.writeByteInt(length);
            switch(length)
            {
                case 4:
                    float floatn_4 =((Float) value.value).floatValue();
                    valueSink.writeFloat (floatn_4);
                    break;

                case 8:
                    double floatn_8 =((Double) value.value).doubleValue();
                    valueSink.writeDouble (floatn_8);
                    break;

                default:
                    break;
            }

            break;

        case 110:
            if (rowData.isNull(idx)) {
                valueSink.writeByteInt(0);
                break;
            }
            // Size 8 uses the little-endian bytes built in readParam and writes the high half
            // first, as case 60 does.
            switch (length) {
            case 4:
                {
                    int intVal = ((Integer) value.value).intValue();
                    valueSink.writeByteInt(length);
                    valueSink.writeIntLE(intVal);
                    break;
                }

            case 8:
                {
                    byte[] moneyValue = (byte[]) value.value;
                    valueSink.writeByteInt(length);
                    valueSink.writeBytesChecked(moneyValue, 4, 4);
                    valueSink.writeBytesChecked(moneyValue, 0, 4);
                    break;
                }
            default:
                break;
            }
            break;

        case 111:
            if (rowData.isNull(idx)) {
                valueSink.writeByteInt(0);
                break;
            }
            valueSink.writeByteInt(length);
            switch (length) {
            case 4:
                {
                    short[] smallDateTime = (short[]) value.value;
                    valueSink.writeShortLE(smallDateTime[0]);
                    valueSink.writeShortLE(smallDateTime[1]);
                    break;
                }
            case 8:
                {
                    int[] dateTime = (int[]) value.value;
                    valueSink.writeIntLE(dateTime[0]);
                    valueSink.writeIntLE(dateTime[1]);
                    break;
                }
            default:
                break;
            }
            break;

        case 122:
            {
                if (rowData.isNull(idx)) {
                    valueSink.writeByteInt(0);
                    break;
                }
                int intVal = ((Integer) value.value).intValue();
                valueSink.writeByteInt(length);
                valueSink.writeIntLE(intVal);
                break;
            }

        default:
            break;
        }
     }
     catch (UtilException e) {
         throw connection.errorFactory.translateException (e);
     }
    }


    /**
     * Finishes the message begun by writeColumnMetadata and sendParams, so it has to come last:
     * executeCommand flushes valueSink and the reply is read straight away.
     */
    public void sendRequest() throws SQLException
    {
        try {
            // Writes the closing DONE token (status and command 0, row count 0: 8 bytes from
            // TDS 7.2 on, 4 before), flushes through executeCommand, then reads the reply tokens.
            valueSink.writeByteInt (253);
            valueSink.writeIntLE (0);
            if (connection.getTdsVersion() > 2)
                valueSink.writeLong (0L);
            else
                valueSink.writeIntLE (0);
            // executeCommand does not use its argument, so null is passed.
            executeCommand ((SqlServerStatement) null);
            // Reads the reply tokens with 5 and collects warnings into errorLog.
            readTokens (5, errorLog);
        }
        catch (UtilException e) {
            throw connection.errorFactory.translateException (e);
        }
    }

    /**
     * Writes the encryption key table. For version 1 with metadata it sends a two-byte entry
     * count, then for each entry the database id, key id, key version, the 8-byte metadata version
     * and a value count of 1 with that value (encrypted key, key store name, key path, algorithm),
     * the layout the CEK table of COLMETADATA has. Version 1 without metadata and version 2 send
     * only a zero count. Any other version writes nothing.
     */
    private final void writeMetadata(PacketChannel pc) throws UtilException
    {
        if (((SQLServerImplConnection)connection.connection.protocol).columnEncryptionSetting == 1)
        {
            if(null != metadata)
            {
                // The entry count is written as a little-endian short.
                pc.writeShortLE(metadata.size());

                CryptoColumnEntry ce = null;
                for (int i = 0; i < metadata.size(); i++)
                {
                    ce = metadata.getEntry(i).getValues().get(0);

                    pc.writeIntLE(ce.getDatabaseId());
                    pc.writeIntLE(ce.getKeyId());
                    pc.writeIntLE(ce.getKeyVersion());
                    pc.writeBytes(ce.getMetadataVersion());
                    pc.writeByteInt(1);
                    pc.writeShortLE(ce.getEncryptedKey().length);
                    pc.writeBytes(ce.getEncryptedKey());
                    // Provider name and algorithm lengths are written as one byte and the key path
                    // length as two, all in characters. Each length is followed by its text
                    // through writeUnicode.
                    pc.writeByteInt(ce.getProviderName().length());
                    pc.writeUnicode(ce.getProviderName());
                    pc.writeShortLE(ce.getMasterKeyPath().length());
                    pc.writeUnicode(ce.getMasterKeyPath());
                    pc.writeByteInt(ce.getKeyEncryptionAlgorithm().length());
                    pc.writeUnicode(ce.getKeyEncryptionAlgorithm());
                }
            }
            else
            {
                pc.writeShortLE(0);
            }
        }
        else if(((SQLServerImplConnection)connection.connection.protocol).columnEncryptionSetting == 2)
        {
            pc.writeShortLE(0);
        }
    }

    /**
     * readParam's result for one parameter. value holds a type-dependent object: a String, byte
     * array, boxed number or parts array. length is the byte count for binary, temporal and
     * encrypted values, and sign is the decimal sign byte.
     */
    private final class ParamValue
    {
        Object value;
        int length;
        int sign;
    }
}
