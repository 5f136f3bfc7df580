package dratalix.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.Reader;
import java.net.Socket;

import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.EncryptedReader;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.UtilDataProvider;

/**
 * The PacketStream class does cross packet data reads and unsolicited continuations
 *
 * It is directly connected to the Socket InputStream and presents the rest of the
 * driver with an interface to read a TDS stream. It takes care of walking the packets
 * and presenting the data. Bytes can be pushed back, and the data buffer can be
 * kept aside as a snapshot while packets are drained into the decryptor.
 *
 */
public final class PacketStream implements UtilDataProvider
{
    private static String footprint = "$Revision: #3 $";

    private final int maxBufferSize = 64*1024 + 8;

    /**
     * Parent connection object.
     */
    TdsConnection tdsConnection;
    /**
     * Codec used to transform between TDS data and Java strings.
     */
    public ConversionContext charCodec;
    /**
     * Scratch pad used for fixed length reads.
     */
    private byte[] scratch;
    /**
     * Connection socket.
     */
    private Socket socket;
    /**
     * Connection socket stream.
     */
    private InputStream socketInput;
    /**
     * Initial packet size.
     */
    private int bufferSize;
    /**
     * Cureent packet status byte.
     */
    private int packetStatus;
    /**
     * Current segment payload length.
     */
    private int payloadLength;
    /**
     * Fill Buffer state.
     */
    private int state;
    /**
     * Next packet probable offset.
     */
    private int bodyOffset;
    private boolean messageEnd;
    private boolean atEnd;
    private int bytesNeeded = 0;


    /**
     * Buffer containing TDS data.
     */
    private byte[] buffer;
    /**
     * Pushback unread bytes. (Normally used to back out incomplete messages).
     */
    private byte[] pushbackBuffer;
    /**
     * Backup copy of data buffer.
     */
    private byte[] snapshotBuffer;
    /**
     * Holds packet data drained from the data buffer.
     */
    private EncryptedReader decryptor;
    /**
     * Valid data in TDS data buffer.
     */
    private int validLength;
    private int markValidLength;
    private int snapshotValidLength;
    /**
     * Valid data in TDS pushback buffer.
     */
    private int pushbackCount;
    /**
     * Limit of valid data in TDS data buffer for current read.
     */
    int limit;
    int markLimit;
    int snapshotLimit;
    /**
     * Current pointer into TDS data buffer.
     */
    private int position;
    private int markPosition;
    private int snapshotPosition;
    /**
     * Flag telling fillBuffer to handle timeout exceptions.
     */
    public int timeoutFlag = 0x1000;
    /**
     * Flag telling reader that we timed out.
     */
    public boolean timedOut;

    /**
     * The length of the streamed object.
     */
    private int streamLength;

    /**
     * The streamed object is chunked.
     */
    private boolean chunked;

    private boolean initialized = false;

    private byte[] smallBuffer = new byte[8];

    /**
     * Construct a packet input stream for a socket channel.
     *
     * @param tdsConnection     the parent connection
     * @param socket the socket.
     * @param packetSize the initial packet size.
     * @param charCodec the character codec to use.
     */
    public PacketStream(TdsConnection tdsConnection, Socket socket, int packetSize, ConversionContext charCodec) {
        this.tdsConnection = tdsConnection;
        this.socket = socket;
        this.bufferSize = packetSize;
        this.charCodec = charCodec;
        try {
            this.socketInput = socket.getInputStream();
        } catch(Exception jtdsEx) {}
        payloadLength = 0;
        // Starts in state 1 with atEnd set, and with no buffer until allocateBuffer.
        state = 1;
        bodyOffset = 0;
        atEnd = true;
        messageEnd = false;
        bytesNeeded = 0;

        scratch = new byte[256];

        decryptor = null;

        pushbackBuffer = null;
        pushbackCount = 0;

        buffer = null;
        position = 0;
        validLength = 0;
        limit = 0;

        snapshotBuffer = null;
        snapshotPosition = 0;
        snapshotValidLength = 0;
        snapshotLimit = 0;
    }

    /**
     * Reads off what is left of the reply this stream was reading, gives its buffers back to the
     * connection and closes the decryptor. The stream can be used again afterwards.
     */
    public void close() throws java.sql.SQLException {
        try {
            resetState();
        } catch (UtilException e) {
            throw tdsConnection.connection.getExceptionFactory().translateException(e);
        } finally {
            closeDecryptor();
        }
    }

    public void closeDecryptor() {
        if(decryptor != null) {
            decryptor.close();
        }
    }

    /**
     * Read a single byte from the TDS data buffer.
     *
     * @return the value as a <code>byte</code>.
     * @throws UtilException
     */
    public final byte readByte()
    throws UtilException {
        if (position < limit)
            return buffer[position++];
        // Pushback bytes come out last-in first-out. When the last one is taken, the buffer
        // pointers saved by saveMark come back, so reading goes on where it left off.
        if(pushbackCount > 0) {
            if(pushbackCount == 1) {
                restoreMark();
            }
            return pushbackBuffer[--pushbackCount];
        }
        // Bytes moved into the decryptor by drainPackets are read before the socket. Once it is
        // empty, the snapshot taken by drainPackets becomes the data buffer again.
        if(decryptor != null && decryptor.available() > 0) {
            decryptor.read(scratch, 0, 1);
            if(decryptor.available() == 0 && snapshotValidLength > 0) {
                restoreSnapshot();
            }
            return scratch[0];
        } else if(!messageEnd && !atEnd) {
            fillBuffer();
            return buffer[position++];
        } else if (validLength > position) {
            packetStatus = 1;
            fillBuffer();
            return buffer[position++];
        } else
            return 0;
    }

    /**
     * Read a single byte from the TDS data buffer.
     *
     * @return the value as a <code>byte</code>.
     * @throws UtilException
     */
    public final byte readByteFast()
    throws UtilException {
        if (position < limit) {
            return buffer[position++];
        } else {
            return readByteSlow();
        }
    }

    /**
     * Read a single unsigned byte from the TDS data buffer.
     *
     * @return the value as a <code>short</code>.
     * @throws UtilException
     */
    public final short readUnsignedByte()
    throws UtilException {
        if (position < limit)
            return (short)(buffer[position++] & 0xFF);
        return (short)(readByteSlow() & 0xFF);
    }

    /**
     * Read a short (2 bytes) integer in Intel (little endian) order.
     *
     * @return the value as a <code>short</code>.
     * @throws UtilException
     */
    public final short readShortLE()
    throws UtilException {
        // The fast path needs both bytes below limit. Values split across packets, pushback or the
        // decryptor go through readByteSlow one byte at a time.
        if (position + 1 < limit)
            return (short)
                ((buffer[position++] & 0x00FF) |
                ((buffer[position++]) << 8));
        return (short)
            ((readByteSlow() & 0x00FF) |
            (readByteSlow() << 8));
    }

    /**
     * Read a short (2 bytes) integer in Motorola (big endian) order.
     *
     * @return the value as a <code>short</code>.
     * @throws UtilException
     */
    public final short readShortBE()
    throws UtilException {
        if (position + 1 < limit)
            return (short)
                (((buffer[position++]) << 8) |
                (buffer[position++] & 0x00FF));
        return (short)
            ((readByteSlow() << 8) |
            (readByteSlow() & 0x00FF));
    }

    /**
     * Read a short (2 bytes) unsigned integer in Intel (little endian) order.
     *
     * @return the value as an <code>int</code>.
     * @throws UtilException
     */
    public final int readUnsignedShortLE()
    throws UtilException {
        if (position + 1 < limit)
            return (buffer[position++] & 0x00FF) |
                ((buffer[position++] & 0x00FF) << 8);
        return (readByteSlow() & 0x00FF) |
            ((readByteSlow() & 0x00FF) << 8);
    }

    /**
     * Read an int (4 bytes) in Intel (little endian) order.
     *
     * @return the value as an <code>int</code>.
     * @throws UtilException
     */
    public final int readIntLE()
    throws UtilException
    {
        if (position + 3 < limit)
            return (buffer[position++] & 0xFF)       |
                ((buffer[position++] & 0xFF) <<  8) |
                ((buffer[position++] & 0xFF) << 16) |
                ((buffer[position++]) << 24);
        return (readByteSlow() & 0xFF)       |
            ((readByteSlow() & 0xFF) <<  8) |
            ((readByteSlow() & 0xFF) << 16) |
            ((readByteSlow()) << 24);
    }

    /**
     * Read an int (4 bytes) in Motorola (big endian) order.
     *
     * @return the value as an <code>int</code>.
     * @throws UtilException
     */
    public final int readIntBE()
    throws UtilException
    {
        if (position + 3 < limit)
            return ((buffer[position++])  << 24) |
                ((buffer[position++] & 0xFF) << 16) |
                ((buffer[position++] & 0xFF) <<  8) |
                (buffer[position++] & 0xFF);
        return ((readByteSlow())  << 24) |
            ((readByteSlow() & 0xFF) << 16) |
            ((readByteSlow() & 0xFF) <<  8) |
            (readByteSlow() & 0xFF);
    }

    /**
     * Read an unsigned int (4 bytes) in Intel (little endian) order.
     *
     * @return the value as a <code>long</code>.
     * @throws UtilException
     */
    public final long readUnsignedIntLE()
    throws UtilException {
        // Returned as a long so values up to 4294967295 stay positive.
        if (position + 3 < limit)
            return (buffer[position++] & 0xFFL) |
                ((buffer[position++] & 0xFFL) <<  8) |
                ((buffer[position++] & 0xFFL) << 16) |
                ((buffer[position++] & 0xFFL) << 24);
        return (readByteSlow() & 0xFFL)       |
            ((readByteSlow() & 0xFFL) <<  8) |
            ((readByteSlow() & 0xFFL) << 16) |
            ((readByteSlow() & 0xFFL) << 24);
    }

    /** Two bytes, little endian; the same as readShortLE. */
    public final short readShort() throws UtilException {
        return readShortLE();
    }

    /** Two bytes, little endian, unsigned; the same as readUnsignedShortLE. */
    public final int readUnsignedShort() throws UtilException {
        return readUnsignedShortLE();
    }

    /** Four bytes, little endian; the same as readIntLE. */
    public final int readInt() throws UtilException {
        return readIntLE();
    }

    /** Four bytes, little endian, unsigned; the same as readUnsignedIntLE. */
    public final long readUnsignedInt() throws UtilException {
        return readUnsignedIntLE();
    }

    /**
     * Read a 4 byte floating point number in Intel order.
     *
     * @return the value as a <code>float</code>.
     * @throws UtilException
     */
    public final float readFloat() throws UtilException {
        return Float.intBitsToFloat(readIntLE());
    }

    /**
     * Read an 8 byte long in Intel order.
     *
     * @return the value as a <code>long</code>.
     * @throws UtilException
     */
    public final long readLong() throws UtilException {

        readBytes(scratch, 0, 8);

        // The low word is masked to unsigned so its sign bit does not spread into the high word.
        return ((long)(
            ((scratch[0] & 0xFF))       |
            ((scratch[1] & 0xFF) <<  8) |
            ((scratch[2] & 0xFF) << 16) |
            ((scratch[3])  << 24)) & 0xFFFFFFFFL) |

            (((long)(
            ((scratch[4] & 0xFF))       |
            ((scratch[5] & 0xFF) <<  8) |
            ((scratch[6] & 0xFF) << 16) |
            ((scratch[7])  << 24)) << 32));
    }

    /**
     * Read an 8 byte floating point number.
     *
     * @return the value as a <code>double</code>.
     * @throws UtilException
     */
    public final double readDouble() throws UtilException {
        return Double.longBitsToDouble(readLong());
    }

    /**
     * Read a Unicode String from the TDS buffer.
     *
     * @param length the length of the string in bytes
     * @return a <code>String</code> containing the server response
     * @throws UtilException
     */
    public final String readString(int length) throws UtilException {
        String str;

        // A string ending exactly at limit also takes the slow path, because the test is strict.
        if (position + length < limit) {
            str = this.charCodec.decode(buffer, position, length);
            position += length;
        } else {
            // String is split across packets
            this.charCodec.ensureCapacity(length << 1);
            byte[] tmp = this.charCodec.getByteBuffer();
            int n = readBytes(tmp, 0, length);
            str = this.charCodec.decode(tmp, 0, n);
        }

        return str;
    }

    public final int readChars(int length, char[] chars)
    throws UtilException {
        int n;

        if (position + length < limit) {
            n = this.charCodec.decodeInto(buffer, position, length, chars, 0);
            position += length;
        } else {
            // String is split across packets
            byte[] tmp = this.charCodec.ensureByteBuffer(length);
            n = readBytes(tmp, 0, length);
            n = this.charCodec.decodeInto(tmp, 0, n, chars, 0);
        }

        return n;
    }

    public Reader readReader(int length, boolean chunked) throws UtilException {
        if (chunked) {
            return this.charCodec.openReader(openStream(length, true));
        }

        return this.charCodec.openReader(openStream(length, false));
    }

    public InputStream openStream(int length, boolean chunked) throws UtilException {
        streamLength = length;
        this.chunked = chunked;

        return new InputStream() {
            // Number of bytes read from the stream.
            private int count;
            // Number of bytes in the stream. If chunked the value will be modified while to stream is read.
            private int length = streamLength;
            // True if the end of the stream has been reached.
            private boolean done;
            // Is the stream chunked.
            private boolean chunked = PacketStream.this.chunked;
            // Length of the current chunk.
            private int chunkLength;
            // Start of the current chunk expressed as a byte count from the start of the stream.
            private int chunkStart;

            @Override
            public int read() throws IOException {
                if (!chunked) {
                    if (count < length) {
                        try {
                            byte b = readByteSlow();
                            count++;
                            return b & 0xff;
                        } catch (UtilException e) {
                            throw e.toIOException();
                        }
                    }

                    if (done) {
                        return -1;
                    }

                    done = true;
                    return -1;
                }

                // Chunked stream.
                if (done) {
                    return -1;
                }

                // chunkLength and count both start at 0, so the first call reads the first 4-byte
                // little-endian chunk length. A zero length ends the stream.
                if (count - chunkStart == chunkLength) {
                    // At end of chunk.
                    try {
                        chunkLength = readIntLE();
                        chunkStart = count;
                        // A length of 0 indicates the end of the stream.
                        if (chunkLength == 0) {
                            done = true;
                            return -1;
                        }
                    } catch (UtilException e) {
                        throw e.toIOException();
                    }
                }

                try {
                    byte b = readByteSlow();
                    count++;
                    return b & 0xff;
                } catch (UtilException e) {
                    throw e.toIOException();
                }
            }

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                if (!chunked) {
                    // Non chunked stream.
                    int avail = length - count;

                    if (avail >= len) {
                        try {
                            readBytes(b, off, len);
                            count += len;
                            return len;
                        } catch (UtilException e) {
                            throw e.toIOException();
                        }
                    }

                    if (avail > 0) {
                        try {
                            readBytes(b, off, avail);
                            count = length;
                            done = true;
                            return avail;
                        } catch (UtilException e) {
                            throw e.toIOException();
                        }
                    }

                    done = true;
                    return -1;
                }

                // Chunked stream.
                if (done) {
                    return -1;
                }

                // Reads across chunk boundaries until len is met or the zero-length chunk is
                // reached. In that case it returns what it has, or -1 if nothing.
                for (int read = 0;;) {
                    if (count - chunkStart == chunkLength) {
                        // At end of chunk.
                        try {
                            chunkLength = readIntLE();
                            chunkStart = count;
                            // A length of 0 indicates the end of the stream.
                            if (chunkLength == 0) {
                                done = true;
                                return read == 0 ? -1 : read;
                            }
                        } catch (UtilException e) {
                            throw e.toIOException();
                        }
                    }

                    // The rest of the request fits in the current chunk.
                    if (chunkLength >= (count - chunkStart) + len) {
                        try {
                            readBytes(b, off, len);
                            count += len;
                            return len + read;
                        } catch (UtilException e) {
                            throw e.toIOException();
                        }
                    }

                    int chunkBytesLeft = chunkLength - (count - chunkStart);

                    try {
                        readBytes(b, off, chunkBytesLeft);
                        count += chunkBytesLeft;
                        read += chunkBytesLeft;
                        len -= chunkBytesLeft;
                        off += chunkBytesLeft;
                    } catch (UtilException e) {
                        throw e.toIOException();
                    }
                }
            }

            @Override
            public void close() throws IOException {
                // Skips whatever was not read so the PacketStream is left just past the value. The
                // returned stream reads from the shared position, so other reads must wait until
                // it is closed.
                if (!chunked) {
                    int avail = length - count;
                    if (avail > 0) {
                        try {
                            PacketStream.this.skip(avail);
                        } catch (UtilException e) {
                            throw e.toIOException();
                        }
                    }
                    count = length;
                    done = true;
                    return;
                }

                if (done) {
                    return;
                }

                int bytesLeft = 0;
                int chunkBytesLeft = chunkLength - (count - chunkStart);
                if (chunkBytesLeft > 0) {
                    try {
                        PacketStream.this.skip(chunkBytesLeft);
                        count += chunkBytesLeft;
                    } catch (UtilException e) {
                        throw e.toIOException();
                    }
                }

                try {
                    for (;;) {
                        chunkLength = readIntLE();
                        if (chunkLength == 0) {
                            done = true;
                            return;
                        }
                        PacketStream.this.skip(chunkLength);
                        count += chunkLength;
                    }
                } catch (UtilException e) {
                    throw e.toIOException();
                }
            }
        };
    }

    /**
     * Skip a number of bytes in the TDS buffer.
     *
     * @param n the number of bytes to skip.
     * @throws UtilException
     */
    public final void skip(int n)
    throws UtilException {
        // Skips in the same order reads use: buffer, pushback, decryptor, then the socket. It
        // throws if the message ends first.
        while (true) {
            int i = limit - position;
            if (i > 0) {
                if (n <= i) {
                    position += n;
                    return;
                }
                position += i;
                n -= i;
            }
            if(pushbackCount > 0) {
                while(n > 0 && pushbackCount > 0) {
                    pushbackCount--;
                    n--;
                }
                if(pushbackCount == 0) {
                    restoreMark();
                    if(n > 0) {
                        continue;
                    }
                }
            }
            if(n > 0 && decryptor != null) {
                i = decryptor.available();
                if(i > 0) {
                    if(n <= i) {
                        decryptor.skip(n);
                        i -= n;
                        n = 0;
                    } else {
                        decryptor.skip(i);
                        n -= i;
                        i = 0;
                    }
                    if(i == 0 && snapshotValidLength > 0) {
                        restoreSnapshot();
                        if(n > 0) {
                            continue;
                        }
                    }
                }
            }
            if (n <= 0)
                break;
            if (messageEnd || atEnd)
                throw new UtilException(1001, true);
            fillBuffer();
        }
    }

    /** The same as skip. */
    public final void skipBytes(int n) throws UtilException {
        skip(n);
    }

    /**
     * True when the whole reply this stream was reading has come in, so another request may take
     * the connection; what is left unread of it stays in this stream's buffer.
     */
    public final boolean isReplyRead() {
        if (decryptor != null && decryptor.available() > 0)
            return false;
        return messageEnd || atEnd;
    }

    private final void restoreMark() {
        validLength = markValidLength;
        position = markPosition;
        limit = markLimit;
    }

    private final void saveMark() {
        markValidLength = validLength;
        markPosition = position;
        markLimit = limit;
        validLength = position = limit = 0;
    }

    /**
     * Worker method for the readByte method.
     *
     * @return the value as a <code>byte</code>.
     * @throws UtilException
     */
    public final byte readByteSlow()
    throws UtilException {
        byte b;

        if (position < limit) {
            // Data available
            b = buffer[position++];
        } else if(pushbackCount > 0) {
            if(pushbackCount == 1) {
                restoreMark();
            }
            b = pushbackBuffer[--pushbackCount];
        } else if(decryptor != null && decryptor.available() > 0) {
            decryptor.read(scratch, 0, 1);
            b = scratch[0];
            if(decryptor.available() == 0 && snapshotValidLength > 0) {
                restoreSnapshot();
            }
        } else if(!messageEnd && !atEnd) {
            fillBuffer();
            b = buffer[position++];
        } else throw new UtilException(1001, true);

        return b;
    }
    @Override
    public final int readBytes(byte[] buf, int ofs, int len)
    throws UtilException {
        int total = 0;

        while (true) {
            if (len > 0) {
                // Read any cached data
                int count = limit - position;
                if (count > 0) {
                    if (len <= count) {
                        // Deplete data buffer
                        if (len < 15) {
                            for (int i = len-1; i >= 0; i--) {
                                buf[ofs + i] = buffer[position + i];
                            }
                        } else {
                            System.arraycopy(buffer, position, buf, ofs, len);
                        }
                        position += len;

                        return total + len;
                    }

                    // Data buffer was completely emptied
                    if (count < 15) {
                        for (int i = count-1; i >= 0; i--) {
                            buf[ofs + i] = buffer[position + i];
                        }
                    } else {
                        System.arraycopy(buffer, position, buf, ofs, count);
                    }
                    position += count;
                    total += count;
                    ofs += count;
                    len -= count;
                }
            }

            if(pushbackCount > 0) {
                while(len > 0 && pushbackCount > 0) {
                    buf[ofs++] = pushbackBuffer[--pushbackCount];
                    total++;
                    len--;
                }
                if(pushbackCount == 0) {
                    restoreMark();
                    if(len > 0) {
                        continue;
                    }
                }
            }

            if(len > 0 && decryptor != null && decryptor.available() > 0) {
                int n = decryptor.read(buf, ofs, len);
                len -= n;
                ofs += n;
                total += n;
                // The decryptor ran dry in the middle of a read, so the read continues from the
                // buffer where draining stopped.
                if(decryptor.available() == 0 && snapshotValidLength > 0) {
                    restoreSnapshot();
                    if(len > 0) {
                        continue;
                    }
                }
            }

            if (len <= 0)
                break;
            if (messageEnd || atEnd)
                throw new UtilException(1001, true);
            fillBuffer();
        }

        return total;
    }

    public final void allocateBuffer() throws UtilException {
        // Room for two packets plus 8 bytes. For example, packet size 4096 gives 8200 bytes.
        buffer = tdsConnection.acquireBuffer((tdsConnection.packetSize << 1) + 8);
        fillBuffer();
    }

    /**
     * After a timeout the interrupted fillBuffer is resumed. Otherwise a buffer is only allocated,
     * and filled, if none is held.
     */
    public final void resumeRead() throws UtilException {
        if (timedOut)
        {
            fillBuffer();
            timedOut = false;
        }
        else
        {
            if (buffer == null) {
                allocateBuffer();
            }
        }
    }
    /**
     * Reads and discards the rest of the current message, then any message already begun after it.
     * Pointers, snapshot and buffers then return to the state the constructor sets.
     */
    public final void resetState() throws UtilException {
        if(pushbackCount > 0) {
            restoreMark();
            pushbackCount = 0;
        }
        if(validLength != 0) {
            for (;;) {
                position = limit;
                if (messageEnd || atEnd)
                    break;
                fillBuffer();
            }
            messageEnd = false;
            if(validLength > position) {
                do {
                    fillBuffer();
                    position = limit;
                } while(validLength > position);
                // A further message was read past and discarded here, so the connection's current
                // request is cleared.
                tdsConnection.setCurrentRequest((SqlServerStatement)null);
            }
        } else if(snapshotValidLength != 0) {
            restoreSnapshot();
            for (;;) {
                position = limit;
                if (messageEnd || atEnd)
                    break;
                fillBuffer();
            }
            messageEnd = false;
            if(validLength > position) {

                do {

                    fillBuffer();
                    position = limit;

                } while(validLength > position);

                tdsConnection.setCurrentRequest((SqlServerStatement)null);
            }
        }
        if(decryptor != null) {
            decryptor.reset();
        }

        // Buffers are owned by the connection and go back to it rather than being kept.
        if (buffer != null) {
            tdsConnection.releaseBuffer(buffer);
            buffer = null;
        }

        if (snapshotBuffer != null) {
            tdsConnection.releaseBuffer(snapshotBuffer);
            snapshotBuffer = null;
        }

        payloadLength = 0;
        state = 1;
        bodyOffset = 0;
        atEnd = true;
        messageEnd = false;
        bytesNeeded = 0;

        position = 0;
        validLength = 0;
        limit = 0;

        snapshotPosition = 0;
        snapshotValidLength = 0;
        snapshotLimit = 0;
    }

    /**
     * Copies the rest of the current message into the decryptor. It returns false when the
     * decryptor fills up, leaving the rest of the buffer kept as a snapshot.
     */
    public final boolean drainPackets() throws UtilException {
        boolean fullyDrained = false;

        if (!(messageEnd || atEnd)) {
            fullyDrained = false;

            if(decryptor == null) {
                decryptor = new EncryptedReader(bufferSize, true);
            }
            // Pushback bytes are written in the order they would be read, then the saved pointers
            // come back before the buffer is drained.
            if(pushbackCount > 0) {
                while(pushbackCount > 0) {
                    decryptor.write(pushbackBuffer, --pushbackCount, 1);
                }
                restoreMark();
            }
            for (;;) {
                int count = limit-position;
                int n = decryptor.write(buffer, position, count);
                position += n;
                // A short write means the decryptor is full. The buffer is put aside so reads go
                // on from it once the decryptor is empty.
                if (n != count) {
                    saveSnapshot();
                    return fullyDrained;
                }
                // The whole message is in the decryptor, so the buffer goes back to the
                // connection.
                if (messageEnd || atEnd) {
                    tdsConnection.releaseBuffer(buffer);
                    buffer = null;
                    return true;
                }

                fillBuffer();
            }
        } else {
            fullyDrained = true;
        }

        return fullyDrained;
    }

    /**
     * Unread a single byte. The pushback buffer grows as needed.
     *
     * @param b the byte to push back.
     */
    public final void unreadByte(byte b)
    throws UtilException {
        // If an unread byte still lies in the buffer behind it, the byte is written back in place.
        // Otherwise it goes to the pushback buffer.
        if(position < limit && position > 0) {
            buffer[--position] = b;
        } else {
            if(pushbackBuffer == null) {
                pushbackBuffer = new byte[128];
            }
            if(pushbackCount == pushbackBuffer.length) {
                byte[] tmp = new byte[pushbackBuffer.length << 1];
                System.arraycopy(pushbackBuffer, 0, tmp, 0, pushbackCount);
                pushbackBuffer = tmp;
            }
            // The first pushed-back byte saves the buffer pointers and sets limit to 0, so every
            // read goes to the pushback bytes first.
            if(pushbackCount == 0) {
                saveMark();
            }
            pushbackBuffer[pushbackCount++] = b;
        }
    }

    public final void unreadShort(int n)
    throws UtilException {
        // The high byte is pushed first, so the low byte comes back first and readShortLE reads
        // the same value.
        unreadByte((byte)(n >> 8));
        unreadByte((byte)n);
    }

    /**
     * Any earlier snapshot buffer is released first. The data buffer then moves to the snapshot
     * and buffer is left null.
     */
    public final void saveSnapshot() {
        if(snapshotBuffer != null) {
            tdsConnection.releaseBuffer(snapshotBuffer);
            snapshotBuffer = null;
        }

        snapshotBuffer = buffer;
        snapshotValidLength = validLength;
        snapshotPosition = position;
        snapshotLimit = limit;

        buffer = null;
        validLength = 0;
        position = 0;
        limit = 0;
    }

    /**
     * The current buffer goes back to the connection, and the snapshot takes its place with its
     * pointers.
     */
    public final void restoreSnapshot() {
        if (buffer != null) {
            tdsConnection.releaseBuffer(buffer);
            buffer = null;
        }

        buffer = snapshotBuffer;
        validLength = snapshotValidLength;
        position = snapshotPosition;
        limit = snapshotLimit;

        snapshotBuffer = null;
        snapshotValidLength = 0;
        snapshotPosition = 0;
        snapshotLimit = 0;
    }

    /**
     * Fill the packet data buffer with the next block of data.
     *
     * @throws UtilException
     */
    private final void fillBuffer() throws UtilException
    {
        // A state machine that loops until a branch returns with limit set. Each pass may end with
        // one socket read of bytesNeeded bytes appended at validLength.
        atEnd = false;

        while (true) {
            // bytesNeeded is kept only while resuming after a timeout, so the interrupted read
            // asks for the same count again.
            if((state & (timeoutFlag)) == 0) {
                bytesNeeded = 0;
            }
            if (state == 1) {
                // Bytes past limit already belong to the next packet and are moved to the front.
                // For example, validLength 600 and limit 520 leave 80 bytes at offset 0.
                if(limit != validLength) {
                    validLength -= limit;
                    System.arraycopy(buffer, limit, buffer, 0, validLength);
                } else {
                    validLength = 0;
                }
                state = 8;
            } else if (state == 8) {
                // At least a full 8-byte header and one body byte are required. Otherwise it reads
                // up to one packet past what it has and tests again.
                if (validLength < 9) {
                    bytesNeeded = tdsConnection.packetSize - validLength + 8;
                    state = 8;
                } else {
                    packetStatus = buffer[1];
                    // The header length is big-endian and includes the 8-byte header. For example,
                    // 0x02 0x00 gives 512, so 504 payload bytes.
                    payloadLength = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
                    payloadLength -= 8;
                    bodyOffset = 8;
                    position = 8;
                    state = 4;
                }
            } else if (state == 2) {
                // Turns bodyOffset into minus the number of payload bytes already consumed, since
                // the buffer is refilled from offset 0. For example, a 504-byte payload that began
                // at offset 8 with validLength 300 gives bodyOffset -292 and bytesNeeded 504 - 292
                // + 8 = 220: the rest of the payload plus the next 8-byte header.
                bodyOffset = -(position - bodyOffset);
                bytesNeeded = payloadLength + bodyOffset + 8;
                validLength = position = 0;
                state = 4;
            } else if (state == 3) {
                bodyOffset = -(position - bodyOffset);
                bytesNeeded = payloadLength + bodyOffset;
                validLength = position = 0;
                state = 4;
            } else if (state == 4) {
                // With a negative bodyOffset, n also counts payload bytes already handed out, so
                // it can be compared with the full payloadLength. Status bit 1 is the TDS
                // end-of-message flag.
                int n = validLength - bodyOffset;
                if ((packetStatus & 1) == 1) {
                    // More bytes than the payload means the next message has begun. limit stops at
                    // this payload's end, and state 17 later moves the extra bytes to offset 0.
                    if (n > payloadLength) {
                        bodyOffset += payloadLength;
                        limit = bodyOffset;
                        messageEnd = true;
                        state = 17;
                        return;
                    }

                    if (n < payloadLength) {
                        limit = validLength;
                        state = 3;
                        return;
                    }

                    limit = validLength;
                    messageEnd = true;
                    state = 1;
                    return;
                }

                // For a packet that is not the last, the whole payload plus the next 8-byte header
                // is needed before the packets can be joined. If only the payload is complete, it
                // is exposed, and state 1 moves the partial header to the front.
                if (n < payloadLength + 8) {
                    if (n >= payloadLength) {
                        bodyOffset += payloadLength;
                        limit = bodyOffset;
                        state = 1;
                        return;
                    }
                    limit = validLength;
                    state = 2;
                    return;
                }

                // The whole payload and the next header are present, so state 12 removes that
                // header in place.
                bodyOffset += payloadLength;
                state = 12;
            } else if (state == 12) {
                packetStatus = buffer[bodyOffset + 1];
                payloadLength = ((buffer[bodyOffset + 2] & 0xFF) << 8) | (buffer[bodyOffset + 3] & 0xFF);
                payloadLength -= 8;
                if (validLength > bodyOffset+8)
                {
                    // Shifts the following bytes down over the 8-byte header, so consecutive
                    // payloads sit next to each other in the buffer. bodyOffset now marks where
                    // the next payload starts.
                    System.arraycopy(buffer, bodyOffset+8, buffer, bodyOffset, validLength-(bodyOffset+8));
                    state = 4;
                }
                else if ((packetStatus & 1) == 1) {
                    state = 14;
                } else {
                    state = 13;
                }
                validLength -= 8;
            } else if (state == 13) {
                bytesNeeded = payloadLength + 8;
                // When the next packet will not fit in the space left, only the data already
                // present is exposed. State 2 refills from offset 0 once the reader has used it
                // up. The buffer holds two packets plus 8 bytes.
                if (bytesNeeded > buffer.length - validLength) {
                    limit = validLength;
                    state = 2;
                    return;
                }
                state = 4;
            } else if (state == 14) {
                bytesNeeded = payloadLength;
                if (bytesNeeded > buffer.length - validLength) {
                    limit = validLength;
                    state = 3;
                    return;
                }
                state = 4;
            } else if (state == 17) {
                // Moves the start of the next message to offset 0 so it can be parsed from a fresh
                // header.
                System.arraycopy(buffer, bodyOffset, buffer, 0, validLength-bodyOffset);
                validLength -= bodyOffset;
                state = 8;
            } else if ((state & timeoutFlag) != 0) {
                state &= ~timeoutFlag;
            }

            if(bytesNeeded > 0) {
                try {
                    // The read may return fewer bytes than requested. The loop then re-enters the
                    // same state and checks again with the larger validLength.
                    int n = socketInput.read(buffer, validLength, bytesNeeded);
                    if(n == -1) {
                        throw new UtilException(1001, true);
                    }
                    validLength += n;
                } catch(InterruptedIOException ex1) {
                    // A timeout equal to the connection's read timeout is final. Any other timeout
                    // leaves the state resumable through resumeRead.
                    int timeout = -1;
                    try
                    {
                        timeout = socket.getSoTimeout();
                    }
                    catch (Exception e)
                    {}
                    // timed out at the connection's read timeout
                    if (timeout == tdsConnection.connection.socketTimeout)
                    {
                        throw new UtilException(1069);
                    }
                    // remember the timeout so the read can be resumed
                    timedOut = true;
                    state |= timeoutFlag;
                    throw new UtilException(1029);
                } catch(IOException ex2) {
                    if(ex2.getMessage().indexOf("recv failed") != -1 ||
                        ex2.getMessage().indexOf("Connection reset") != -1) {
                        // Connection reset by the server
                        throw new UtilException(1032, ex2.getMessage(), true);
                    }
                    throw new UtilException(1001, true);
                }
            }
        }
    }

    public final boolean readBytesEndingIn(int n, byte[] bytes)
    throws UtilException {
        boolean endInBytes = false;
        int count = 0;

        if(smallBuffer.length < n) {
            smallBuffer = new byte[n];
        }
        try {
            while(count < n) {
                smallBuffer[count] = readByteSlow();
                count++;
            }
            if(count == n) {
                for(int i = 0; i < bytes.length; i++) {
                    if(smallBuffer[n-1] == bytes[i]) {
                        endInBytes = true;
                    }
                }
            }
        } catch(UtilException ex) {
            endInBytes = false;
        } finally {
            // Pushes back in reverse so the bytes are read again in their first order, leaving the
            // stream as it was.
            for(int i = count-1; i >= 0; i--) {
                unreadByte(smallBuffer[i]);
            }
        }

        return endInBytes;
    }

    public final boolean peekByteIs(byte b)
    throws UtilException {
        boolean same = false;
        byte bytes = 0;
        boolean read = false;
        if(position < limit) {
            same = buffer[position] == b;
        } else {
            try {
                bytes = readByteSlow();
                read = true;
                if(bytes == b) {
                    same = true;
                }
            } catch(UtilException ex) {
                same = false;
            } finally {
                if(read) {
                    unreadByte(bytes);
                }
            }
        }

        return same;
    }

    public void setSocket(Socket socket)
    throws UtilException {
        try {
            this.socket = socket;
            this.socketInput = socket.getInputStream();
        } catch(Exception jtdsEx) {
            throw new UtilException(1018, jtdsEx.toString());
        }
    }
}
