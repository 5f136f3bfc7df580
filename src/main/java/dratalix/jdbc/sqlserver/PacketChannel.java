/*
 * Builds outgoing messages as a run of fixed-size packets in one byte array and writes them to a
 * socket's output stream. Every write method goes through the same boundary check and
 * flushPacketIfFull. When the current packet is empty, flushPacketIfFull opens it with an 8-byte
 * header. When the packet is full, it either keeps the packet in the buffer for batching or sends
 * everything buffered before starting the next packet. Values wider than the room left in a packet
 * are split byte by byte across packets, so callers never deal with packet boundaries. A message
 * ends with flush, which stamps the final status and real length into the last packet's header and
 * sends it, or with abort, which does the same with a different status; reset and close drop
 * buffered bytes instead.
 */
package dratalix.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.Socket;

import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.PagedTempBuffer;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.TraceSocketFactory;
import dratalix.sqlserverutil.StringUtil;
import dratalix.sqlserverutil.UtilTempBuffer;

/**
 * The public fields bufferPos, bytesInPacket, packetNumber, pendingPackets and lengthOffset are
 * the same counters the write methods update, so code that changes them from outside must keep
 * them consistent with buffer.
 */
public final class PacketChannel
{
    private static String footprint = "$Revision: #3 $";

    // contains the implementation of a batching channel
    private Socket socket;
    /**
     * Every packet is written to this stream; it stays null when the constructor could not get it,
     * until setSocket succeeds.
     */
    private OutputStream out;
    /**
     * startPacket copies this type byte into each packet header, so it must hold the message's
     * type before the message's first byte is written; flush and startPacket also test it for 13
     * and 6, and for 1, 3 and 14.
     */
    public int packetType;
    private int packetSize;
    /**
     * Lowest set bit of packetSize minus one (4095 for 4096, 31 for 4000); every multiple of
     * packetSize has these bits clear, so testing them first skips the modulo on most writes.
     */
    private int alignMask;
    /**
     * Number of packets the buffer holds before they are sent together; 1 means each full packet
     * is sent at once.
     */
    private int maxPending;
    /**
     * Full packets held in buffer and not yet sent; flushPacketIfFull keeps it below maxPending.
     */
    public int pendingPackets;
    /**
     * Holds the pending full packets back to back, followed by the packet being filled, each
     * beginning with its 8-byte header.
     */
    private byte[] buffer;
    /**
     * Next free index in buffer across all pending packets; unlike bytesInPacket it returns to 0
     * only when the buffer is written out or reset.
     */
    public int bufferPos;
    /**
     * Index of the current packet's status byte; finishPacket writes the status there and the
     * big-endian length in the two bytes after it.
     */
    public int lengthOffset;
    /**
     * Bytes in the current packet, header included, from 0 (no packet started) to packetSize
     * (full); the write paths flush only at these two ends.
     */
    public int bytesInPacket;
    /**
     * Zero-based count of packets in the current message; the header stores it plus one as a
     * single byte, so count 255 gives byte 0.
     */
    public int packetNumber;
    public ConversionContext encoder;
    /**
     * Shared 256-byte work area for writeLong and the stream copy loops; its length sets the read
     * size in writeStreamShortLen and writeStreamIntLen.
     */
    protected byte[] scratch;
    /**
     * One-slot out parameter that encoder.encodeWithLength fills with the number of valid bytes in
     * the array it returns.
     */
    private int[] encodedLength;
    /**
     * Created on the first variable-width stream or reader write and then reused; cleared after
     * each value and released by reset and clearTempBuffer.
     */
    private UtilTempBuffer tempBuffer;
    private boolean logPackets = false;
    /**
     * Reused by writeUnicode and grown to packetSize chars, more than the at most packetSize/2
     * chars one pass places.
     */
    private char[] charBuffer;
    /**
     * startPacket adds the transaction header only when this is above 2, so with the default
     * nothing is added until setTdsVersion raises it.
     */
    private int tdsVersion = 2;
    // status of the last packet of a message: end of message, with ignore this event when aborted
    private int endStatus = 0x01;
    // 22 byte header added to the first packet of some request types
    byte[] transactionHeader =
    {
        22, 0, 0, 0, // total length
        18, 0, 0, 0, // header length
        2, 0, // header type
        0, 0, 0, 0, 0, 0, 0, 0, //transactionId
        1, 0, 0, 0 // outstandingReqCount
    } ;

    /**
     * Starts with 4096-byte packets, and batchPackets turns batching on through setPacketSize; the
     * scratch array and the length holder are allocated once and reused by every write.
     */
    public PacketChannel(Socket socket, ConversionContext encoder, boolean logPackets, boolean batchPackets)
    {
        this.socket = socket;
        this.logPackets = logPackets;
        this.encoder = encoder;

        scratch = new byte[256];
        encodedLength = new int[1];

        try
        {
            out = this.socket.getOutputStream();
        }
        catch(Exception e)
        {
            // drop through and fail on first packet send
        }

        setPacketSize(4096, batchPackets);
    }

    /**
     * Releases the paged buffer used by variable-width stream writes and ignores any failure from
     * release; counters and buffered packets are untouched.
     */
    public void clearTempBuffer()
    {
        if (tempBuffer != null)
        {
            try
            {
                tempBuffer.release(true);
            }
            catch (UtilException ex)
            {

            }
        }

    }

    /**
     * Discards buffered packets without sending them, so the next write starts packet one at
     * buffer index 0; lengthOffset is cleared too, but finishPacket only reads it after
     * startPacket has set it again.
     */
    public void reset()
    {
        if (tempBuffer != null)
        {
            try
            {
                tempBuffer.release(true);
            }
            catch (UtilException ex)
            {

            }
        }

        bufferPos = 0;
        packetNumber = 0;
        bytesInPacket = 0;
        pendingPackets = 0;
        lengthOffset = 0;
    }

    // Methods that can be called externally

    public final void writeByteInt(int n) throws UtilException
    {
        // The check is true only at bytesInPacket 0 or packetSize, the two cases flushPacketIfFull
        // handles; afterwards at least one byte of room is free.
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();

        buffer[bufferPos++] = (byte)n;
        bytesInPacket++;
    }

    public final void writeShortLE(int n) throws UtilException
    {
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();

        // With fewer than 2 bytes of room the value goes out one byte at a time so writeByte can
        // open the next packet in between; with packetSize 4096 and bytesInPacket 4095, the low
        // byte ends one packet and the high byte follows the next header.
        if (packetSize - bytesInPacket >= 2)
        {
            buffer[bufferPos++] = (byte)n;
            buffer[bufferPos++] = (byte)(n >> 8);
            bytesInPacket += 2;
        }
        else
        {
            writeByte((byte)n);
            writeByte((byte)(n >> 8));
        }
    }

    /**
     * Same splitting as writeShortLE, high byte first.
     */
    public final void writeShortBigEndian(int n) throws UtilException
    {

        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();

        if (packetSize - bytesInPacket >= 2)
        {
            buffer[bufferPos++] = (byte)(n >> 8);
            buffer[bufferPos++] = (byte)n;
            bytesInPacket += 2;
        }
        else
        {
            writeByte((byte)(n >> 8));
            writeByte((byte)n);
        }
    }

    public final void writeIntLE(int n) throws UtilException
    {
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();

        // bytesInPacket 4094 in a 4096-byte packet leaves 2 bytes, so bytes 0 and 1 of n close the
        // packet and bytes 2 and 3 follow the next header.
        if (packetSize - bytesInPacket >= 4)
        {
            buffer[bufferPos++] = (byte)n;
            buffer[bufferPos++] = (byte)(n >> 8);
            buffer[bufferPos++] = (byte)(n >> 16);
            buffer[bufferPos++] = (byte)(n >> 24);
            bytesInPacket += 4;
        }
        else
        {
            writeByte((byte)n);
            writeByte((byte)(n >> 8));
            writeByte((byte)(n >> 16));
            writeByte((byte)(n >> 24));
        }
    }

    /**
     * Same splitting as writeIntLE, most significant byte first.
     */
    public final void writeIntBigEndian(int n) throws UtilException
    {

        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();

        if (packetSize - bytesInPacket >= 4)
        {
            buffer[bufferPos++] = (byte)(n >> 24);
            buffer[bufferPos++] = (byte)(n >> 16);
            buffer[bufferPos++] = (byte)(n >> 8);
            buffer[bufferPos++] = (byte)n;
            bytesInPacket += 4;
        }
        else
        {
            writeByte((byte)(n >> 24));
            writeByte((byte)(n >> 16));
            writeByte((byte)(n >> 8));
            writeByte((byte)n);
        }
    }

    /** One byte, the low 8 bits of n; the same as writeByteInt. */
    public final void writeByte(int n) throws UtilException
    {
        writeByteInt(n);
    }

    /** Two bytes, little endian; the same as writeShortLE. */
    public final void writeShort(int n) throws UtilException
    {
        writeShortLE(n);
    }

    /** Four bytes, little endian; the same as writeIntLE. */
    public final void writeInt(int n) throws UtilException
    {
        writeIntLE(n);
    }

    /**
     * Sends the IEEE 754 bit pattern of d as a 4-byte little-endian int.
     */
    public final void writeFloat(float d) throws UtilException
    {
        writeIntLE(Float.floatToIntBits(d));
    }

    /**
     * Builds the 8 little-endian bytes in scratch and lets writeBytesRange split them at a packet
     * boundary.
     */
    public final void writeLong(long n) throws UtilException
    {
        scratch[0] = (byte)n;
        scratch[1] = (byte)(n >> 8);
        scratch[2] = (byte)(n >> 16);
        scratch[3] = (byte)(n >> 24);
        scratch[4] = (byte)(n >> 32);
        scratch[5] = (byte)(n >> 40);
        scratch[6] = (byte)(n >> 48);
        scratch[7] = (byte)(n >> 56);
        writeBytesRange(scratch,0,8);
    }

    /**
     * Sends the IEEE 754 bit pattern of d as 8 little-endian bytes.
     */
    public final void writeDouble(double d) throws UtilException
    {
        writeLong(Double.doubleToLongBits(d));
    }

    /**
     * Writes the encoded bytes with no length; only the first encodedLength[0] bytes of the
     * returned array are sent. A null value writes nothing.
     */
    public final void writeStringRaw(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }
        byte[] bytes = encoder.encodeWithLength(value,encodedLength);
        writeBytesRange(bytes,0,encodedLength[0]);
    }

    /**
     * Prefixes the encoded bytes with their count as a two-byte little-endian value from
     * writeShortLE; null writes neither prefix nor data.
     */
    public final void writeStringByteLen(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }
        byte[] bytes = encoder.encodeWithLength(value,encodedLength);
        int valueLen = encodedLength[0];
        writeShortLE(valueLen);
        writeBytesRange(bytes,0,valueLen);
    }

    public final void writeStringIntLen(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }

        // Asks for room for the worst case, with every char taking getMaxByteCount bytes; the
        // count that encodeChars returns then becomes the 4-byte prefix. For example, 10 chars
        // with a maximum of 3 bytes ask for 30 even if they encode to 10.
        int byteLength = value.length() * encoder.getMaxByteCount();
        byte[] bytes = encoder.ensureByteBuffer(byteLength);
        char[] chars = StringUtil.getCharsOf(value);
        int offset = StringUtil.getOffset(value);
        byteLength = encoder.encodeChars(chars,offset,value.length(),
            bytes,0);
        writeIntLE(byteLength);
        writeBytesRange(bytes,0,byteLength);

    }

    /**
     * Encodes the string in blocks of 131072 chars, each sent as its own 4-byte little-endian
     * length followed by its bytes, so one buffer of min(length, 131072) × getMaxByteCount bytes
     * serves every block.
     */
    public final void writeLongString(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }

        int stringBlock = 128 * 1024; // 128K
        // fullBlockMask rounds a char count down to a multiple of the block size; for 300000 chars
        // endBlockIndex is 262144, giving two full blocks and a last block of 37856 chars.
        int fullBlockMask = ~(stringBlock-1);
        int totalLength = value.length();
        int byteLength = totalLength > stringBlock ? stringBlock : totalLength;
        byteLength *= encoder.getMaxByteCount();

        byte[] bytes = encoder.ensureByteBuffer(byteLength);
        char[] chars = StringUtil.getCharsOf(value);
        int offset = StringUtil.getOffset(value);
        int endBlockIndex = totalLength & fullBlockMask;
        int currentIndex = 0;

        for (; currentIndex < endBlockIndex; currentIndex += stringBlock)
        {
            byteLength = encoder.encodeChars(chars,
                offset+currentIndex,stringBlock,bytes,0);

            writeIntLE(byteLength);
            writeBytesRange(bytes,0,byteLength);
        }
        // Runs only for a partial last block; a length that is zero or an exact multiple of 131072
        // writes no extra block.
        if (totalLength != endBlockIndex)
        {
            byteLength = encoder.encodeChars(chars,
                offset+endBlockIndex,totalLength-endBlockIndex,
                bytes,0);

            writeIntLE(byteLength);
            writeBytesRange(bytes,0,byteLength);
        }
    }

    /**
     * Sends two bytes per char, low byte first, with no length prefix; null writes nothing.
     */
    public final void writeUnicodeRaw(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }
        writeUnicode(value);

    }

    public final void writeUnicodeShortLen(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }
        // The prefix is the byte count, two per char, so 5 chars give 10; writeShortLE keeps 16
        // bits, which covers strings up to 32767 chars.
        writeShortLE(value.length() << 1);
        writeUnicode(value);
    }

    public final void writeUnicodeIntLen(String value) throws UtilException
    {
        if (null == value)
        {
            return;
        }
        // Same as writeUnicodeShortLen with a 4-byte byte-count prefix.
        writeIntLE(value.length() << 1);
        writeUnicode(value);
    }

    public final void writeBytes(byte[] value) throws UtilException
    {
        if (null == value)
        {
            return;
        }
        // A null array writes nothing; an empty one writes nothing either, since writeBytesRange
        // returns at length 0.
        writeBytesRange(value,0,value.length);
    }

    public final void writeBytesChecked(byte[] value, int offset, int len) throws UtilException
    {
        // Null arrays and lengths of zero or less write nothing; offset and len go to
        // writeBytesRange without further checks.
        if (null == value || len <= 0)
        {
            return;
        }
        writeBytesRange(value,offset,len);
    }

    /**
     * Carries the limit to the anonymous stream, which copies it when created, so a later call
     * does not change streams already returned.
     */
    private int outputLimit;

    /**
     * Returns a stream that feeds bytes into this channel's packets but accepts at most
     * outputLimit bytes, letting encoder output go straight into packets after a length prefix is
     * written.
     */
    public final OutputStream openOutputStream(final int outputLimit) throws UtilException
    {
        this.outputLimit = outputLimit;
        return new OutputStream()
        {
            private int limit = PacketChannel.this.outputLimit;
            private int written;

            public void write(int b) throws IOException
            {
                // Once limit bytes have gone through, every further byte fails with an IOException
                // that has no message.
                if (written >= limit)
                {
                    throw new IOException();
                }
                try
                {
                    PacketChannel.this.writeByteInt(b);
                    written++;
                }
                catch (UtilException ex)
                {
                    throw ex.toIOException();
                }
            }

            public void write(byte[] b, int off, int len) throws IOException
            {
                int leftOver = limit - written;
                try
                {
                    // An array larger than what is left is cut: the first leftOver bytes are still
                    // written and counted before the IOException, so with limit 10, 7 already
                    // written and len 5, only 3 bytes go out.
                    if (len > leftOver)
                    {
                        PacketChannel.this.writeBytesChecked(b,off,leftOver);
                        written = limit;
                        throw new IOException();
                    }
                    else
                    {
                        PacketChannel.this.writeBytesChecked(b,off,len);
                        written += len;
                    }
                }
                catch (UtilException ex)
                {
                    throw ex.toIOException();
                }
            }
        };
    }

    public final void writeStreamShortLen(InputStream in, int len) throws UtilException
    {
        // The prefix is the caller's len, written before anything is read. Exactly len bytes are
        // then copied in reads of at most 256 bytes; a read may return fewer, so the loop repeats
        // until the count is reached. For len 600 with full reads that is 256, 256 and 88.
        writeShortLE(len);
        int actual;
        int pending = len;
        try
        {
            while (pending > 0)
            {
                actual = Math.min(pending,scratch.length);
                actual = in.read(scratch,0,actual);
                // Input ending before len bytes raises 1002. The catch below turns it into 1030,
                // like any other UtilException here, including send failures.
                if (actual == -1)
                {
                    throw new UtilException(1002);
                }
                writeBytesRange(scratch,0,actual);
                pending -= actual;
            }
        }
        catch (UtilException ex)
        {
            throw new UtilException(1030);
        }
        catch (IOException ex)
        {
            // A read failure whose message contains this text becomes 1017; any other IOException,
            // including one with no message, becomes 1030.
            if (ex.getMessage() != null && ex.getMessage().indexOf("Object has been closed") != -1)
            {
                throw new UtilException(1017);
            }
            else
            {
                throw new UtilException(1030);
            }
        }
    }

    /**
     * Same as writeStreamShortLen with a 4-byte prefix, including the same error mapping.
     */
    public final void writeStreamIntLen(InputStream in, int len) throws UtilException
    {
        writeIntLE(len);
        int actual;
        int pending = len;
        try
        {
            while (pending > 0)
            {
                actual = Math.min(pending,scratch.length);
                actual = in.read(scratch,0,actual);
                if (actual == -1)
                {
                    throw new UtilException(1002);
                }
                writeBytesRange(scratch,0,actual);
                pending -= actual;
            }
        }
        catch (UtilException ex)
        {
            throw new UtilException(1030);
        }
        catch (IOException ex)
        {
            if (ex.getMessage() != null && ex.getMessage().indexOf("Object has been closed") != -1)
            {
                throw new UtilException(1017);
            }
            else
            {
                throw new UtilException(1030);
            }
        }
    }

    public final void writeStreamPlpShort(InputStream in, int charLength) throws UtilException
    {
        try
        {
            // With a fixed-width encoder the byte count, charLength × getMaxByteCount, is known
            // before reading, so the prefix goes first and encoder output flows into the packets
            // through a stream capped at that count.
            if (encoder.isFixedWidth() == true)
            {
                // zero-copy scenario
                int totalBytes = charLength * encoder.getMaxByteCount();
                writeShortLE(totalBytes);
                encoder.decodeStream(in,charLength,openOutputStream(totalBytes));
            }
            else
            {
                // Otherwise the output is collected in tempBuffer, and its measured size, not the
                // char count, becomes the prefix when writeStreamShortLen copies it back.
                if (tempBuffer == null)
                {
                    tempBuffer = new PagedTempBuffer();
                }
                encoder.decodeStream(in,charLength,tempBuffer.getOutputStream());
                writeStreamShortLen(tempBuffer.getInputStream(),(int)tempBuffer.size());
                tempBuffer.clear();
            }
        }
        catch (UtilException ex)
        {
            // Every UtilException, including 1017 from the copy, leaves this method as 1030.
            throw new UtilException(1030);
        }
    }

    /**
     * Same two paths as writeStreamPlpShort with a 4-byte prefix.
     */
    public final void writeStreamPlpInt(InputStream in, int charLength) throws UtilException
    {
        try
        {
            if (encoder.isFixedWidth() == true)
            {
                // zero-copy scenario
                int totalBytes = charLength * encoder.getMaxByteCount();
                writeIntLE(totalBytes);
                encoder.decodeStream(in,charLength,openOutputStream(totalBytes));
            }
            else
            {
                if (tempBuffer == null)
                {
                    tempBuffer = new PagedTempBuffer();
                }
                encoder.decodeStream(in,charLength,tempBuffer.getOutputStream());
                writeStreamIntLen(tempBuffer.getInputStream(),(int)tempBuffer.size());
                tempBuffer.clear();
            }
        }
        catch (UtilException ex)
        {
            throw new UtilException(1030);
        }
    }

    /**
     * Same two paths as writeStreamPlpShort, with the Reader's chars going through
     * encoder.encodeStream.
     */
    public final void writeReaderShortLen(Reader in, int charLength) throws UtilException
    {
        try
        {
            if (encoder.isFixedWidth() == true)
            {
                // zero-copy scenario
                int totalBytes = charLength * encoder.getMaxByteCount();
                writeShortLE(totalBytes);
                encoder.encodeStream(in,charLength,openOutputStream(totalBytes));
            }
            else
            {
                if (tempBuffer == null)
                {
                    tempBuffer = new PagedTempBuffer();
                }
                encoder.encodeStream(in,charLength,tempBuffer.getOutputStream());
                writeStreamShortLen(tempBuffer.getInputStream(),(int)tempBuffer.size());
                tempBuffer.clear();
            }
        }
        catch (UtilException ex)
        {
            throw new UtilException(1030);
        }
    }

    /**
     * Same as writeReaderShortLen with a 4-byte prefix.
     */
    public final void writeReaderIntLen(Reader in, int charLength) throws UtilException
    {
        try
        {
            if (encoder.isFixedWidth() == true)
            {
                // zero-copy scenario
                int totalBytes = charLength * encoder.getMaxByteCount();
                writeIntLE(totalBytes);
                encoder.encodeStream(in,charLength,openOutputStream(totalBytes));
            }
            else
            {
                if (tempBuffer == null)
                {
                    tempBuffer = new PagedTempBuffer();
                }
                encoder.encodeStream(in,charLength,tempBuffer.getOutputStream());
                writeStreamIntLen(tempBuffer.getInputStream(),(int)tempBuffer.size());
                tempBuffer.clear();
            }
        }
        catch (UtilException ex)
        {
            throw new UtilException(1030);
        }
    }

    /**
     * Writes the 8-byte marker, then any chunks each led by a 4-byte length, then a 4-byte zero. A
     * null value writes nothing at all, not even the ending, and a zero actualCharLen gives only
     * the 12 bytes of marker and terminator.
     */
    public final void writePlpBody(Object columnValue, int actualCharLen,
        boolean charData) throws UtilException
    {
        if (null == columnValue)
        {
            return;
        }
        if (!charData)
        {
            // For binary data actualCharLen is a byte count: a 5-byte array with actualCharLen 5
            // gives 8 + 4 + 5 + 4 = 21 bytes in a single chunk.
            if (columnValue instanceof byte[])
            {
                writeLong(0xFFFFFFFFFFFFFFFEL); // init to unknown
                if (actualCharLen != 0)
                {
                    writeIntLE(actualCharLen);
                    writeBytesChecked((byte[])columnValue,0,actualCharLen);
                }
            }
            else if (columnValue instanceof InputStream)
            {
                writeLong(0xFFFFFFFFFFFFFFFEL); // init to unknown
                if (actualCharLen != 0)
                {
                    writeStreamIntLen((InputStream)columnValue,actualCharLen);
                }
            }
            else
            {
                Check.verify("unexpected object in WritePlpBody",false);
            }
        }
        else if (columnValue instanceof String)
        {
            writeLong(0xFFFFFFFFFFFFFFFEL); // init to unknown
            // A String ignores actualCharLen and is sent whole, in 131072-char blocks, by
            // writeLongString.
            if (((String)columnValue).length() != 0)
            {
                writeLongString((String)columnValue);
            }
        }
        else if (columnValue instanceof Reader)
        {
            writeLong(0xFFFFFFFFFFFFFFFEL); // init to unknown
            if (actualCharLen != 0)
            {
                writeReaderIntLen((Reader)columnValue,actualCharLen);
            }
        }
        else if (columnValue instanceof InputStream)
        {
            writeLong(0xFFFFFFFFFFFFFFFEL); // init to unknown
            if (actualCharLen != 0)
            {
                writeStreamPlpInt((InputStream)columnValue,actualCharLen);
            }
        }
        else
        {
            Check.verify("unexpected object in WritePlpBody",false);
        }
        // Written after the chunks for every handled type, including when no chunk was written.
        writeIntLE(0); // terminator

    }

    /* Internal methods */

    private final void flushPacketIfFull() throws UtilException
    {
        // Called only at bytesInPacket 0 or packetSize. At 0 it opens a message's first packet. At
        // packetSize the full packet keeps the status and length that startPacket wrote, and is
        // either left in buffer or sent along with every packet before it.
        if (bytesInPacket == 0)
        {
            // just starting
            startPacket();
        }
        else if (bytesInPacket == packetSize)
        {
            // end of packet is reached; send the pending packets
            // unless there is still room to batch this one
            if (pendingPackets < maxPending-1) // make room for final
            {
                // one more packet is waiting to flush
                pendingPackets++;
            }
            else
            {
                // send the pending packets
                try
                {
                    // With maxPending 4, the first three full packets only raise pendingPackets to
                    // 3, and the fourth sends 16384 bytes from index 0, exactly the buffer size
                    // setPacketSize allocated.
                    out.write(buffer,0,bufferPos);
                }
                catch (InterruptedIOException ex)
                {
                    // InterruptedIOException, a subclass of IOException, must be caught first;
                    // both become 1018, this one with the text of message 1033 instead of the
                    // stream's message.
                    String message = UtilException.formatMessage(1033, (String) null);
                    throw new UtilException(1018,message);
                }
                catch (IOException ex)
                {
                    throw new UtilException(1018,ex.getMessage());
                }
                // Counters are cleared only after a successful write; when it throws, they keep
                // their values.
                pendingPackets = 0;
                bufferPos = 0;
            }
            // start the next packet
            packetNumber++;
            // bytesInPacket must be 0 before startPacket, which adds the header size to it.
            bytesInPacket = 0;
            startPacket();
        }
    }

    public final void setPacketSize(int packetSize, boolean isBulkCopy)
    {
        // 16384 / packetSize gives 8 for 2048, 4 for 4096, 2 for 8192 and 1 for 16384; sizes that
        // don't divide evenly round down, so 5000 gives 3.
        this.packetSize = packetSize;
        int activeBitCount = this.packetSize - 1;
        // (activeBitCount & packetSize) is packetSize without its lowest set bit, so alignMask is
        // that bit minus one: 4096 gives 4095, 4000 gives 32 - 1 = 31.
        alignMask = activeBitCount - (activeBitCount & this.packetSize);
        // packet batching is enabled only when requested and the packet size is small enough
        if (this.packetSize <= 16384 && isBulkCopy)
        {
            // If the packet is 2K send 8 at a time, 4k -> 4, 8k -> 2 and all else 1
            maxPending = 16384 / this.packetSize;
        }
        else
        {
            maxPending = 1;
        }

        // if we are going to batch up the packets we must allocate a buffer not just a single packet
        if (buffer == null || buffer.length < (this.packetSize * maxPending))
        {
            // The buffer only grows, and a new array does not carry over buffered bytes; with
            // nothing buffered, as after flush or reset, no data is lost.
            buffer = new byte[this.packetSize * maxPending];
        }
    }

    /**
     * Appends an 8-byte header at bufferPos. The length is preset to packetSize, which stays
     * correct for every packet sent full; only the message's last packet gets its real length from
     * finishPacket.
     */
    private final void startPacket() throws UtilException
    {
        if (logPackets)
        {
            // With logPackets set, passes the socket, this packet's buffer offset and a label to
            // TraceSocketFactory.addTraceMarker.
            TraceSocketFactory.addTraceMarker(socket,bufferPos,"Start of Packet",true);
        }

        buffer[bufferPos++] = (byte)packetType;
        lengthOffset = bufferPos;
        buffer[bufferPos++] = 0x04; // status; status and length are filled in when the packet is finished
        buffer[bufferPos++] = (byte)(packetSize >> 8);
        buffer[bufferPos++] = (byte)packetSize;
        buffer[bufferPos++] = 0;
        buffer[bufferPos++] = 0;
        buffer[bufferPos++] = (byte)(packetNumber + 1); // packet number
        buffer[bufferPos++] = 0; // const value
        bytesInPacket += 8;

        // add the transaction descriptor to the first packet of these packet types
        if (tdsVersion > 0x02 &&
            packetNumber == 0 && (packetType == 1 || packetType == 3 || packetType == 14)) // manage transaction
        {
            // The 22-byte header follows the packet header only in a message's first packet.
            // Setting bytesInPacket to bufferPos relies on that packet starting at buffer index 0,
            // as it does after flush or reset, giving 8 + 22 = 30.
            System.arraycopy(transactionHeader,0,buffer,bufferPos,transactionHeader.length);
            bufferPos += transactionHeader.length;
            bytesInPacket = bufferPos;
        }
    }

    private final void finishPacket() throws UtilException
    {
        // Stamps the packet being filled, the message's last, with endStatus and its real length;
        // a packet of 100 payload bytes gets length 108, stored as bytes 0 and 108.
        buffer[lengthOffset] = (byte)endStatus; // mark packet as final
        buffer[lengthOffset+1] = (byte)(bytesInPacket >> 8);
        buffer[lengthOffset+2] = (byte)bytesInPacket;
    }

    /**
     * The byte overload that writeShortLE, writeIntLE and writeUnicode call when a value straddles
     * a packet boundary; it uses the same boundary check as writeByteInt.
     */
    public final void writeByte(byte n) throws UtilException
    {
        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();

        buffer[bufferPos++] = n;
        bytesInPacket++;
    }

    public final void writeUnicode(String string) throws UtilException
    {
        // handle writing unicode strings, 2 bytes at a time.

        int byteIndex = 0;
        int stringLength = string.length();

        if ((bytesInPacket & alignMask) == 0 && bytesInPacket % packetSize == 0) flushPacketIfFull();
        if (charBuffer == null || charBuffer.length < packetSize)
        {
            charBuffer = new char[packetSize];
        }

        while (true)
        {
            // Each pass copies as many whole chars as fit. With packetSize 4096 and bytesInPacket
            // 4001, 47 chars fill bytes up to 4095. The next char is then written through
            // writeByte: its low byte takes the last byte, and its high byte opens the next
            // packet.
            int numberOfIterations = Math.min(stringLength - byteIndex, (packetSize - bytesInPacket) / 2);
            string.getChars(byteIndex, byteIndex + numberOfIterations, charBuffer,0);

            for (int i=0;  i < numberOfIterations; ++i)
            {
                // strip of the low byte
                buffer[bufferPos++] = (byte)charBuffer[i];
                // strip of the high byte (unsigned op -- no sign extension creeps in
                buffer[bufferPos++] = (byte)(charBuffer[i] >>> 8);
            }

            byteIndex += numberOfIterations;
            bytesInPacket += numberOfIterations << 1;

            // An empty string ends here on the first pass, having written at most a new packet
            // header from the check above.
            if (byteIndex == stringLength) break;

            // handle the next two bytes by calling writeByte which handles packet flushing
            char val = string.charAt(byteIndex);

            writeByte((byte) val);
            writeByte((byte)(val >>> 8)); // unsigned op -- no sign extension creeps in
            ++byteIndex;
        }
    }

    /**
     * Copies byteLength bytes from n, starting at offset, packet by packet; each pass flushes when
     * needed and then copies as much as fits. With no transaction header, 10000 bytes from a fresh
     * message go as 4088, 4088 and 1824 in 4096-byte packets.
     */
    public final void writeBytesRange(byte[] n, int offset, int byteLength) throws UtilException
    {
        if (byteLength <= 0)
        {
            return;
        }
        int currentChunkLength;
        // remainingBytes reaches exactly zero, since each chunk is at most what remains.
        for (int remainingBytes = byteLength; remainingBytes != 0; remainingBytes -= currentChunkLength)
        {

            // make sure we have room
            flushPacketIfFull();

            // copy no more than what is left in the current packet
            int remainpser  = packetSize - bytesInPacket;

            currentChunkLength = (remainingBytes > remainpser) ? remainpser :  remainingBytes;

            // Source position reached so far: offset plus the bytes already copied.
            int n_offset = offset + (byteLength - remainingBytes);

            // short chunks are copied by hand
            if (currentChunkLength < 16 - 1)
            {
                // Chunks under 15 bytes, such as writeLong's 8, take this backward loop; longer
                // ones use System.arraycopy.
                for (int i=currentChunkLength-1; i>=0; i--)
                {
                    buffer[bufferPos+i] = n[n_offset+i];
                }
            }
            else
            {
                System.arraycopy(n,n_offset,buffer,bufferPos,currentChunkLength);
            }

            bytesInPacket += currentChunkLength;
            bufferPos += currentChunkLength;
        }
    }

    /**
     * Sends everything buffered, meaning the pending full packets plus the current one stamped by
     * finishPacket, then resets the counters for the next message. For packet types 13 and 6 a
     * header is added here, so with nothing written the message goes out as an 8-byte header-only
     * packet.
     */
    public final void flush() throws UtilException
    {
        // flush the buffer
        if (packetType == 13 || packetType == 6)
        {
            startPacket();
        }

        if (bytesInPacket > 0)
        {
            finishPacket();
        }

        try
        {
            out.write(buffer,0,bufferPos);
            out.flush();
        }
        catch (InterruptedIOException ex)
        {
            String message = UtilException.formatMessage(1033, (String) null);
            throw new UtilException(1018,message);
        }
        catch (IOException ex)
        {
            throw new UtilException(1018,ex.getMessage());
        }

        // Counters are cleared only after a successful send; if the write throws, the buffer keeps
        // its content and its stamped last header.
        bufferPos = 0;
        packetNumber = 0;
        bytesInPacket = 0;
        pendingPackets = 0;
    }

    /**
     * Ends a message cut short while it was written: its last packet goes out with the status
     * end of message and ignore this event (0x03), so the server discards the message. Returns
     * false when nothing of a message was written.
     */
    public final boolean abort() throws UtilException
    {
        // bytesInPacket is 0 only before the first write of a message, since every started packet
        // holds at least its header.
        if (bytesInPacket == 0)
        {
            return false;
        }
        // finishPacket inside flush reads endStatus; the finally block restores 0x01 even when
        // flush throws, so later messages are not marked.
        endStatus = 0x03;
        try
        {
            flush();
        }
        finally
        {
            endStatus = 0x01;
        }
        return true;
    }

    /**
     * Points the channel at a new socket and its output stream while keeping buffered bytes and
     * counters; a failure getting the stream becomes 1018 with the exception's text.
     */
    public void setSocket(Socket sock) throws UtilException
    {
       try
       {
            socket = sock;
            out = socket.getOutputStream();
       }
       catch (Exception e)
       {
            throw new UtilException(1018,e.toString());
       }
    }

    /**
     * Drops what is still buffered and closes the stream the packets are written to.
     */
    public void close()
    {
        // reset releases the temp buffer and discards unsent bytes before the stream is closed.
        reset();
        try
        {
            if (out != null)
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            // the socket is being closed anyway
        }
    }

    /**
     * Values above 2 turn on the 22-byte transaction header in the first packet of types 1, 3 and
     * 14.
     */
    public void setTdsVersion(int newTdsVersion)
    {
        tdsVersion = newTdsVersion;
    }

    /**
     * Stores the id little-endian in bytes 10 to 17 of transactionHeader, the 8 zero bytes after
     * the header type; messages whose first packet starts after this call carry it.
     */
    public void setTransactionId(long transactionId)
    {
        transactionHeader[10] = (byte)transactionId;
        transactionHeader[11] = (byte)(transactionId >> 8);
        transactionHeader[12] = (byte)(transactionId >> 16);
        transactionHeader[13] = (byte)(transactionId >> 24);
        transactionHeader[14] = (byte)(transactionId >> 32);
        transactionHeader[15] = (byte)(transactionId >> 40);
        transactionHeader[16] = (byte)(transactionId >> 48);
        transactionHeader[17] = (byte)(transactionId >> 56);
    }
}
