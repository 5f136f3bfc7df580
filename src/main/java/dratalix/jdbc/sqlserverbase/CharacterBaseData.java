/*
 * Holds one character column value in a CharBuffer and converts it to strings, readers, ASCII
 * streams, Clobs, bytes, and numeric or date values. Each numeric and date getter trims and parses
 * the text from getString. Values arrive through readFrom, which reads a null flag and then a
 * reader, or through populate, which copies another column's character stream. writeTo writes
 * values back in the same flag-then-reader order. Before either fill, releaseBuffer uses
 * bufferInUse and the buffer's reference count to decide whether the old CharBuffer can be cleared
 * and reused or must be dropped for a new one. getObject and getClob hand out the CharBuffer
 * itself rather than a copy.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;

/**
 * Basis for character data types.
 */
public abstract class CharacterBaseData extends BaseData {

    /**
     * Shared with any Clob or getObject result built from it; set to null by releaseBuffer when it
     * cannot be reused, so the next fill creates a new one.
     */
    protected CharBuffer charBuffer;

    /**
     * True after readFrom loads the buffer, meaning this column owes one release on charBuffer;
     * freeBuffer or releaseBuffer pays it back once and clears the flag.
     */
    protected boolean bufferInUse;

    protected boolean streaming = true;

    protected final int bufferSize;

    private final char[] EMPTY_CHARS = new char[0];

    /**
     * Reusable scratch array for getString. It grows to fit the longest value read and is dropped
     * back to the empty array once it exceeds CHAR_CACHE_LIMIT.
     */
    private char[] charCache = EMPTY_CHARS;

    /**
     * A scratch array larger than this many chars is not kept between getString calls.
     */
    private final int CHAR_CACHE_LIMIT = 65536;
    /**
     * Construct a column data basis object.
     *
     * @param connection
     *            the <code>Connection</code> used by the result set
     * @param jdbcType
     *            the data type for this column
     */
    protected CharacterBaseData(BaseConnection connection, int jdbcType)
    {
        this.connection = connection;
        this.type = jdbcType;
        // Read once; -1 makes readFrom start a new buffer at 2048.
        this.bufferSize = connection.getInitialBufferSize();
    }

    @Override
    public boolean isCharacterData()
    {
        return true;
    }
    
    @Override
    public void setNull(int sqlType) throws SQLException {
        // The SQL type is ignored here
        isNull = true;
        cached = false;
        values = null;
    }

    @Override
    public void setNull() {
        isNull = true;
        cached = false;
        values = null;
    }

    @Override
    public void populate(BaseData data) throws SQLException {
        super.populate(data);

        if (!isNull) {
            // Drops the old buffer if a Clob or reader handed out still refers to it
            releaseBuffer();
            if (charBuffer == null) {
                charBuffer = new CharBuffer(Integer.MAX_VALUE, connection.getExceptionFactory());
            }
            else {
                // Reuse the existing buffer
                charBuffer.truncate(0L);
            }
            // The source stream is requested with cchPrecision -1, which in this class's own
            // getCharacterStream sets no maxLength, and it is written from position 0.
            charBuffer.write(0L, data.getCharacterStream(-1, connection, connection.getExceptionFactory()));
        }
    }

    /**
     * Convert from this column to a Java character stream.
     *
     * @param cchPrecision
     *            the maximum stream length
     * @param connection
     *            the <code>Connection</code> used by the result set
     * @param errors
     *            the exception builder
     * @return a character stream
     * @throws java.sql.SQLException
     *             on error
     */
    @Override
    public Reader getCharacterStream(int cchPrecision,
                                     BaseConnection connection,
                                     ExceptionFactory errors,
                                     boolean unlimited)
        throws SQLException
    {
        if (isNull)
            return null;

        try 
        {
            Reader reader = this.charBuffer.getReader();

            if ( streaming ) { 
                // A reader that is already a LimitedReader is not wrapped a second time.
                if( ! (reader instanceof LimitedReader) )
                    reader = new LimitedReader(reader, -1, connection, errors);
                // Example: cchPrecision 100 sets maxLength 50 on the reader.
                if (cchPrecision != -1)
                    ((LimitedReader) reader).maxLength = cchPrecision/2;
            }

            return reader;
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
                throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public InputStream getAsciiStream(int cchPrecision,
                                      BaseConnection connection,
                                      ExceptionFactory errors,
                                      boolean unlimited)
        throws SQLException
    {
        if (isNull)
            return null;
        
        // Here cchPrecision caps the byte stream directly, without the halving applied to readers;
        // cchPrecision 100 gives maxLength 100.
        InputStream in = new dratalix.sqlserverutil.ReaderInputStream(this.charBuffer.getReader());
        if (in != null) {
            if (! (in instanceof LimitedInputStream)) {
                in = new LimitedInputStream(in, -1L, connection, errors);
            }
            if (cchPrecision != -1) {
                ((LimitedInputStream) in).maxLength = cchPrecision;
            }
        }
        return in;
    }

    @Override
    public String getString(int cchMaxPrecision,
                            ExceptionFactory errors)
            throws SQLException {

        if (isNull)
            return null;

        try {
            // Example: a 300-character value with cchMaxPrecision 200 reads 200 characters, and
            // with -1 it reads all 300.
            long cchLength = charBuffer.length();
            if (cchMaxPrecision != -1 && cchLength > cchMaxPrecision) {
                cchLength = cchMaxPrecision;
            }
            // A length of Integer.MAX_VALUE or more fails with error 6024 before any array is
            // sized.
            if (cchLength >= Integer.MAX_VALUE) {
                throw errors.createException(6024);
            }
            if (charCache.length < (int)cchLength) {
                // Ensure cache is large enough
                charCache = new char[(int)cchLength];
            }
            // An empty value skips getChars and yields an empty string built from the cache.
            if (cchLength != 0) {
                this.charBuffer.getChars(charCache, 0, 1L, (int)cchLength);
            }
            // The String constructor copies the characters, so the cache can be reused
            String value = new String(charCache, 0, (int)cchLength);
            // Example: a 100000-character value leaves a 100000-char cache, which is dropped here;
            // a 2000-char cache is kept for the next call.
            if (charCache.length > CHAR_CACHE_LIMIT) {
                charCache = EMPTY_CHARS;
            }
            return value;
        } catch (Exception e) {
            if(e instanceof SQLException)
                throw (SQLException) e;
            throw errors.createException(6024);
        }
    }

    @Override
    public Object getObject()
            throws SQLException {
        if (isNull)
            return null;

        // Rewinds the shared buffer and returns the buffer itself, so the caller reads the
        // column's own data from the start.
        charBuffer.rewind();

        return charBuffer;
    }

    @Override
    public java.sql.Clob getClob(BaseConnection conn,
                                 ExceptionFactory errors)
            throws SQLException {

       if (isNull)
           return null;

        try
        {
            // The Clob is built over this column's own buffer, not over a copy of it.
            charBuffer.rewind();
            return new ClobImpl(charBuffer, conn, errors);
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }
    
    //--------------------------------------------------------------------
    // State manipulation - Startup, Binary I/O
    //--------------------------------------------------------------------

    @Override
    public void writeTo(ValueWriter out)
            throws SQLException {

        out.writeBoolean(isNull);

        if (!isNull)
        {
            // The null flag goes first and the characters follow, which is the order readFrom
            // expects.
            out.writeReader(charBuffer.getReader());
        }
    }

    /**
     * Update this column with data from a character
     * input stream.
     *
     * @param block
     *            the input stream
     */
    @Override
    public void readFrom(ValueReader block)
            throws SQLException {
        // Release or drop the previous buffer before reading
        releaseBuffer();

        // The flag is read only after releaseBuffer, so even a null value gives up the previous
        // buffer.
        isNull = block.readBoolean();

        if (!isNull) {

            Reader in = block.readReader();
            // charBuffer is null on first use or after releaseBuffer dropped a shared buffer;
            // otherwise the kept buffer is cleared and refilled.
            if (charBuffer == null) {
                int cchInit = bufferSize;
                if (cchInit == -1) {
                    cchInit = 2048;
                }
                charBuffer = new CharBuffer(cchInit, connection.getExceptionFactory());
            } else {
                charBuffer.clear();
            }
            // Records the release this column now owes on the buffer, paid back by freeBuffer or
            // by the next releaseBuffer.
            bufferInUse = true;
            charBuffer.load(in);
        }

        cached = false;
        values = null;
    }

    @Override
    public boolean supportsStreams() {
        return true;
    }

    /**
     * Flag to indicate if output streams should be limited.
     * @param limit <code>boolean</code>
     */
    @Override
    public void setStreamLimiting(boolean limit) {
        streaming = limit;
    }

    //--------------------------------------------------------------------
    // Basic data access methods
    //--------------------------------------------------------------------

    @Override
    public byte getByte(ExceptionFactory errors) throws SQLException
    {
       if (isNull)
            return 0;

        try
        {
            // Like the other numeric and date getters below, this trims the whole string and
            // parses it. Text that does not parse, such as "abc", or "300" for a byte, fails with
            // error 6024, and a null column gives 0.
            return Byte.parseByte(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public BigDecimal getBigDecimal(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            String s = getString(-1, errors);
            return new BigDecimal(s.trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public boolean getBoolean(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return false;

        try
        {
            String value = getString(-1, errors).trim();

            // Accepts only true, false, 1 and 0, ignoring case and surrounding spaces; any other
            // text, such as "yes", falls through to error 6024.
            if (value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("1"))
            {
                return true;
            }

            if (value.equalsIgnoreCase("false") ||
                value.equalsIgnoreCase("0"))
            {
                return false;
            }
        }
        catch (Exception e)
        {
            // A non-SQL exception is dropped here and ends in the same 6024 error thrown below.
            if(e instanceof SQLException)
                throw (SQLException) e;
        }

        throw errors.createException(6024);
    }

    @Override
    public byte[] getBytes(int maxLength,
                           dratalix.sqlserverutil.ConversionContext context,
                           ExceptionFactory errors) throws SQLException {
        if (isNull)
            return null;

        try {
            // The full string is encoded with the conversion context and only then cut; 10 encoded
            // bytes with maxLength 4 return the first 4 bytes.
            byte[] data = stringToBytes(getString(-1, errors), context, errors);
            if (maxLength != -1 && data.length > maxLength) {
                byte[] truncated = new byte[maxLength];
                System.arraycopy(data, 0, truncated, 0, maxLength);
                data = truncated;
            }
            return data;
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            }
            throw errors.createException(6024);
        }
    }

    @Override
    public Date getDate(int precisionLimit, ExceptionFactory errors)
            throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            // Date.valueOf accepts only yyyy-[m]m-[d]d text, so anything else, such as a time,
            // fails with error 6024.
            return Date.valueOf(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public Time getTime(int precisionLimit, ExceptionFactory errors)
            throws SQLException
    {
        if (isNull)
            return null;

        try
        {
            // Time.valueOf needs hh:mm:ss text; any other form fails with error 6024.
            return Time.valueOf(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public DateTimeValue getDateTimeValue(int precisionLimit, ExceptionFactory errors)
        throws SQLException
    {
        if (isNull)
            return null;

        try 
        {
            return DateTimeValue.parse(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public short getShort(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return 0;

        try
        {
            return Short.parseShort(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public int getInt(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return 0;

        try
        {
            return Integer.parseInt(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public long getLong(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return 0;

        try
        {
            return Long.parseLong(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public float getFloat(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return 0;

        try
        {
            return new Float(getString(-1, errors).trim()).floatValue();
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    @Override
    public double getDouble(ExceptionFactory errors) throws SQLException
    {
        if (isNull)
            return 0;

        try
        {
            return Double.valueOf(getString(-1, errors).trim());
        }
        catch (Exception e)
        {
        	if(e instanceof SQLException)
        		throw (SQLException) e;

            throw errors.createException(6024);
        }
    }

    public void freeBuffer() throws SQLException {
        // Pays back the release owed after readFrom, while the buffer stays assigned for reuse.
        if (bufferInUse) {
            charBuffer.release();
            bufferInUse = false;
        }
    }

    protected void releaseBuffer() throws SQLException {
        if (charBuffer != null) {
            // The count is read before release, so the checks below use it as it stood while this
            // column still held the buffer.
            int count = charBuffer.getReferenceCount();
            // Example: if the buffer is in use with count 1, it is released and kept for reuse;
            // with count 2, it is released and dropped.
            if (bufferInUse) {
                charBuffer.release();
                bufferInUse = false;
                if (count > 1) {
                    // Other references remain, so the buffer cannot be reused
                    charBuffer = null;
                }
            } else if (count > 0) {
                // The buffer is still referenced; drop it so a new one is allocated
                charBuffer = null;
            }
        }
    }
}
