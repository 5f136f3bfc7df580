/*
 * Holds a 16-byte GUID column value read from a TDS token stream and returns it as text or as
 * bytes. The RowVisitor callbacks fill the inherited data buffer, length and isNull from one of
 * three sources: a one-byte length prefix (onStart), a length supplied by the caller (onRowAt) or
 * a ready chunk (onData). onEnd reads the same prefixed layout but discards it. The getters read
 * that shared state: getBytes copies the raw bytes, and getString, getStringValue and getObject
 * all go through formatGuid, which builds the 36-character hyphenated form in a reused char
 * buffer.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseBinaryData;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;

public class GuidData extends BaseBinaryData implements RowVisitor {

    /**
     * Maps a nibble value from 0 to 15 to its uppercase hex digit; formatGuid indexes it with each
     * masked half-byte.
     */
    static final char HEX_DIGITS[] = {'0', '1', '2', '3', '4', '5',
        '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    /**
     * Scratch space for formatGuid, allocated with 36 characters on first use and overwritten by
     * every later call on the same instance.
     */
    char[] charBuffer;

    public GuidData(BaseConnection connection) {
        super(connection, 151, 16);        
    }

    @Override
    public void onStart(TdsTokenReader r) throws SQLException {
        try {
            PacketStream stream = r.stream;
            // A zero length byte marks SQL NULL; then no value bytes follow and data keeps its
            // previous contents.
            short len = stream.readUnsignedByte();
            if (len != 0) {
                stream.readBytes(data, 0, len);
                this.length = len;
                this.isNull = false;
            } else
                this.isNull = true;
            return;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }

    @Override
    public void onEnd(TdsTokenReader r) throws SQLException {
        try {
            PacketStream stream = r.stream;
            // The length is read only to move past the value so the stream is positioned at the
            // next column; a zero length leaves nothing to skip.
            short length = stream.readUnsignedByte();
            if (0 == length)
                return;

            stream.skip(length);
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }
    @Override
    public void onRowAt(TdsTokenReader r, int valueLength) throws SQLException {
        try {
            PacketStream stream = r.stream;
            // The valueLength is used as the number of bytes to read.
            stream.readBytes(data, 0, valueLength);
            // The length comes from the caller, not from the stream, and the value is always
            // marked non-null here.
            this.length = valueLength;
            this.isNull = false;
        } catch (UtilException e) {
            throw connection.getExceptionFactory().translateException(e);
        }
    }   
    @Override
    public byte[] getBytes() throws SQLException {
        // Copies exactly length bytes, so the caller gets its own array and later reads into data
        // don't change it.
        byte[] result = new byte[length];        
        System.arraycopy(this.data, 0, result, 0, length);
        return result;
    }

    @Override
    public byte[] getBytes(int desiredLength, ConversionContext conversion, ExceptionFactory errorThrower) throws SQLException {
        if (this.isNull)
            return null;
        try {
            byte[] result;
            int len = length;
            // A desiredLength of -1 means no limit; otherwise the copy is cut to at most
            // desiredLength bytes, e.g. length 16 and desiredLength 4 return the first 4 stored
            // bytes.
            if (desiredLength != -1) {
                if (len > desiredLength)
                    len = desiredLength;
            }
            result = new byte[len];
            System.arraycopy(data, 0, result, 0, len);
            return result;
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw errorThrower.createException(6024);
        }
    }
    @Override
    public String getString(int desiredLength, ExceptionFactory errorThrower) throws SQLException {
        if (this.isNull)
            return null;

        try {
            String result = formatGuid();
            if (desiredLength == -1)
                return result;
            else {
                // Truncates the 36-character text, e.g. a desiredLength of 8 keeps only the first
                // group.
                if (result.length() > desiredLength)
                    return result.substring(0, desiredLength);
                return result;
            }
        } catch (Exception e) {
            if (e instanceof SQLException)
                throw (SQLException) e;

            throw errorThrower.createException(6024);
        }
    }
    @Override   
    public String getStringValue() throws SQLException {
        return formatGuid();
    }
    @Override
    public Object getObject() throws SQLException {
        // The object form is the hyphenated string, not the raw bytes, or null when the value is
        // NULL.
        if (this.isNull)
            return null;
        return formatGuid();
    }

    // the first three groups are stored little-endian, the rest in byte order
    private final String formatGuid() {      
        // Each byte yields two hex digits, high nibble first; the mask after the shift drops the
        // sign bits a negative byte carries, so 0xAB gives 'A' then 'B'. For stored bytes 01 02 03
        // 04 at positions 0 to 3, the first group is written as 04030201.
        byte[] bytes = data;
        if(null==charBuffer)
            charBuffer = new char[36];
        charBuffer[0] = HEX_DIGITS[(bytes[3] >> 4) & 0x0F];
        charBuffer[1] = HEX_DIGITS[bytes[3] & 0x0F];
        charBuffer[2] = HEX_DIGITS[(bytes[2] >> 4) & 0x0F];
        charBuffer[3] = HEX_DIGITS[bytes[2] & 0x0F];
        charBuffer[4] = HEX_DIGITS[(bytes[1] >> 4) & 0x0F];
        charBuffer[5] = HEX_DIGITS[bytes[1] & 0x0F];
        charBuffer[6] = HEX_DIGITS[(bytes[0] >> 4) & 0x0F];
        charBuffer[7] = HEX_DIGITS[bytes[0] & 0x0F];
        // Hyphens sit at indexes 8, 13, 18 and 23, giving the 8-4-4-4-12 layout.
        charBuffer[8] = '-';
        charBuffer[9] = HEX_DIGITS[(bytes[5] >> 4) & 0x0F];
        charBuffer[10] = HEX_DIGITS[bytes[5] & 0x0F];
        charBuffer[11] = HEX_DIGITS[(bytes[4] >> 4) & 0x0F];
        charBuffer[12] = HEX_DIGITS[bytes[4] & 0x0F];
        charBuffer[13] = '-';
        charBuffer[14] = HEX_DIGITS[(bytes[7] >> 4) & 0x0F];
        charBuffer[15] = HEX_DIGITS[bytes[7] & 0x0F];
        charBuffer[16] = HEX_DIGITS[(bytes[6] >> 4) & 0x0F];
        charBuffer[17] = HEX_DIGITS[bytes[6] & 0x0F];
        charBuffer[18] = '-';
        // From here on, bytes 8 to 15 are written in stored order with no swapping.
        charBuffer[19] = HEX_DIGITS[(bytes[8] >> 4) & 0x0F];
        charBuffer[20] = HEX_DIGITS[bytes[8] & 0x0F];
        charBuffer[21] = HEX_DIGITS[(bytes[9] >> 4) & 0x0F];
        charBuffer[22] = HEX_DIGITS[bytes[9] & 0x0F];
        charBuffer[23] = '-';
        charBuffer[24] = HEX_DIGITS[(bytes[10] >> 4) & 0x0F];
        charBuffer[25] = HEX_DIGITS[bytes[10] & 0x0F];
        charBuffer[26] = HEX_DIGITS[(bytes[11] >> 4) & 0x0F];
        charBuffer[27] = HEX_DIGITS[bytes[11] & 0x0F];
        charBuffer[28] = HEX_DIGITS[(bytes[12] >> 4) & 0x0F];
        charBuffer[29] = HEX_DIGITS[bytes[12] & 0x0F];
        charBuffer[30] = HEX_DIGITS[(bytes[13] >> 4) & 0x0F];
        charBuffer[31] = HEX_DIGITS[bytes[13] & 0x0F];
        charBuffer[32] = HEX_DIGITS[(bytes[14] >> 4) & 0x0F];
        charBuffer[33] = HEX_DIGITS[bytes[14] & 0x0F];
        charBuffer[34] = HEX_DIGITS[(bytes[15] >> 4) & 0x0F];
        charBuffer[35] = HEX_DIGITS[bytes[15] & 0x0F];
        // The String constructor copies the buffer, so reusing charBuffer on the next call doesn't
        // alter strings already returned.
        return new String(charBuffer);
    }
    @Override
    public void onData(TdsTokenReader r, byte[] chunk) throws SQLException {
        // A null or empty chunk is treated as SQL NULL; otherwise the whole chunk is copied into
        // data from index 0 and its size becomes the length.
        if ((null == chunk) || chunk.length == 0) {
            this.isNull = true;
        } else {
            int len = chunk.length;
            System.arraycopy(chunk, 0, data, 0, len);
            this.length = len;
            this.isNull = false;
        }    
    }       
}
