package dratalix.sqlserverutil.encrypt;

/**
 * Class representing the MD4 hash algorithm. <p>
 *
 * This class provides the mechanisms to calculate the MD4 hashes. It is capable
 * of calculating a running hash and all at once. <p> For example: <p>
 *
 * <pre>
 * MD4         md4 = MD4.newInstance();
 * byte[]      hash;
 * byte[]      buf1, buf2, buf3;
 *
 * md4.reset();
 * &nbsp;
 * md4.update( buf1 );
 * md4.update( buf2 );
 * md4.update( buf3 );
 * &nbsp;
 * hash = md4.finish();
 * </pre>
 *
 * <p> A single buffer at once:
 *
 * <pre>
 * MD4         md4 = MD4.newInstance();
 * byte[]      hash;
 * byte[]      buf1;
 *
 * md4.reset();
 * &nbsp;
 * hash = md4.digest( buf1 );
 * </pre>
 *
 * Passing a buffer to the digest method appends it to the running digest,
 * pads it out and returns the hash.
 * <p>
 *
 * Once the hash has been calculated the instance must be reset to calculate
 * another hash.
 *
 * @see dratalix.sqlserverutil.encrypt.MD4Context
 */
public class MD4 {
    //-----------------------------------------------------------------------
    // Members
    
    private MD4Context   context = null;   // The context of the current digest
    
    /**
     * PADDING is public and mutable; finish copies from it, so changing its bytes changes every
     * later hash.
     */
    public final static byte PADDING[]	// Padding for the final block: a single
                                    = {	// 0x80 byte followed by zeros. If the
        (byte) 0x80, 0, 0, 0, 0, 0, 0, 0, // buffered input leaves no room for the
        0, 0, 0, 0, 0, 0, 0, 0,				// length, one more padding block
        0, 0, 0, 0, 0, 0, 0, 0,				// is added.
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0,
        0, 0, 0, 0, 0, 0, 0, 0
    };
    
    public static MD4 newInstance() {
        return new MD4();
    }
    
    //-----------------------------------------------------------------------
    /**
     * Resets the digest to the starting state that was setup in the constructor.
     */
    public void reset() {
        // Reset the context
        context.count[0] = context.count[1] = 0;
        context.state[0] = 0x67452301;
        context.state[1] = 0xefcdab89;
        context.state[2] = 0x98badcfe;
        context.state[3] = 0x10325476;
    }
    
    //-----------------------------------------------------------------------
    /**
     * Updates the running digest.
     *
     * @param input The new data to append to the running digest.
     *
     * @see #update(byte[], int, int)
     */
    public void update(byte[] input) {
        update(input, 0, input.length);
    }
    
    //-----------------------------------------------------------------------
    /**
     * Updates the running digest.
     *
     * @param input  The new data to append to the running digest.
     * @param offset Offset in data to start the digest calculation.
     * @param length Length of data to process.
     *
     * @see #update(byte[] )
     */
    public void update(byte[] input, int offset, int length) {
        
        if (length == 0) {
            return;
        }
        
        // Compute number of bytes mod 64
        int index = (context.count[0] >>> 3) & 0x3F;
        
        // Adjust the 64 bit byte count
        context.count[0] += length << 3;
        
        // Unsigned overflow check: if the low word wrapped during the add, the result is smaller
        // than what was added, so the high word takes the carry.
        if ((context.count[0] ^ Integer.MIN_VALUE) < ((length << 3) ^ Integer.MIN_VALUE)) {
            context.count[1]++;
        }
        
        // Adds the bits of length << 3 that do not fit in 32 bits, which are the top three bits of
        // length.
        context.count[1] += (length >> 29);
        
        int partLength = 64 - index;
        int i = 0;
        
        // First fill the buffer up to 64 bytes and hash it, then hash whole blocks straight from
        // input, and keep any tail for later.
        if (length >= partLength) {
            System.arraycopy(input, offset, context.buffer, index, partLength);
            processBlock(context.state, context.buffer, 0);
            
            // The loop runs only while a full 64 bytes remain after i.
            for (i = partLength; (i + 63) < length; i += 64) {
                processBlock(context.state, input, offset + i);
            }
            
            index = 0;
        }
        
        // Stores the leftover bytes. When the input did not fill a block, i is 0 and everything
        // goes into the buffer after what was already there.
        System.arraycopy(input, offset + i, context.buffer, index, length - i);
        
    }
    
    //-----------------------------------------------------------------------
    /**
     * Updates the running digest and returns the new digest.
     *
     * @param input The new data to append to the running digest.
     * @return A 16 byte hash of all data passed in.
     * @see #update(byte[])
     */
    public byte[] digest(byte[] input) {
        update(input);
        return finish();
    }
    
    //-----------------------------------------------------------------------
    /**
     * Performs final operations on the digest and returns the final hash.
     *
     * @return A 16 byte MD4 hash.
     */
    public byte[] finish() {
        byte[] temp = null;
    	
        // Save number of bits
        int index = (context.count[0] >>> 3) & 0x3F; // Compute number of bytes mod 64
        
        // Fifty-six bytes leave room for the eight byte bit count in the same block. From index 56
        // on, padding fills the block and a second block holds zeros and the length.
        if (index < 56) {
            System.arraycopy(PADDING, 0, context.buffer, index, 56 - index);
            
            // Append length (before padding)
            context.buffer[56] = (byte) (context.count[0] & 0xFF);
            context.buffer[57] = (byte) ((context.count[0] >> 8) & 0xFF);
            context.buffer[58] = (byte) ((context.count[0] >> 16) & 0xFF);
            context.buffer[59] = (byte) ((context.count[0] >> 24) & 0xFF);
            context.buffer[60] = (byte) (context.count[1] & 0xFF);
            context.buffer[61] = (byte) ((context.count[1] >> 8) & 0xFF);
            context.buffer[62] = (byte) ((context.count[1] >> 16) & 0xFF);
            context.buffer[63] = (byte) ((context.count[1] >> 24) & 0xFF);
            
            processBlock(context.state, context.buffer, 0);
        } 
        else {
            System.arraycopy(PADDING, 0, context.buffer, index, 64 - index);
            
            processBlock(context.state, context.buffer, 0);
            // Starts at PADDING[1] so the second block is all zeros; the 0x80 marker went into the
            // previous block.
            System.arraycopy(PADDING, 1, context.buffer, 0, 56);
            
            // Append length (before padding)
            context.buffer[56] = (byte) (context.count[0] & 0xFF);
            context.buffer[57] = (byte) ((context.count[0] >> 8) & 0xFF);
            context.buffer[58] = (byte) ((context.count[0] >> 16) & 0xFF);
            context.buffer[59] = (byte) ((context.count[0] >> 24) & 0xFF);
            context.buffer[60] = (byte) (context.count[1] & 0xFF);
            context.buffer[61] = (byte) ((context.count[1] >> 8) & 0xFF);
            context.buffer[62] = (byte) ((context.count[1] >> 16) & 0xFF);
            context.buffer[63] = (byte) ((context.count[1] >> 24) & 0xFF);
            
            processBlock(context.state, context.buffer, 0);
        }
        
        //Build the Message Digest
        temp = new byte[16];
        index = 0;
        
        // Each state word is written low byte first, giving the sixteen byte digest.
        for (int i = 0; i < 4; i++) {
            temp[index++] = (byte) (context.state[i] & 0xFF);
            temp[index++] = (byte) ((context.state[i] >> 8) & 0xFF);
            temp[index++] = (byte) ((context.state[i] >> 16) & 0xFF);
            temp[index++] = (byte) ((context.state[i] >> 24) & 0xFF);
        }
        
        // Return the digest
        return temp;
    }
    
    /**
     * Constructs an MD4 digest engine. Used by newInstance.
     */
    private MD4() {
        context = new MD4Context();
        
        reset();
    }
    
    //-----------------------------------------------------------------------
    /**
     * The sel_bits function defined for the MD4 algorithm. For each bit position
     * this function selects the corresponding bit of the second operand if the
     * bit is TRUE or the same bit of the third operand if the bit is FALSE
     *
     * @param x First operand.
     * @param y Second operand.
     * @param z Third operand.
     * @return The function value.
     */
    private final int selectBits(int x, int y, int z) {
        return (x & y) | (~x & z);
    }
    
    //-----------------------------------------------------------------------
    /**
     * The majority function defined for the MD4 algorithm. For each bit position,
     * the result bit is set if that bit is set in at least two of the operands.
     *
     * @param x First operand.
     * @param y Second operand.
     * @param z Third operand.
     * @return The function value.
     */
    private final int majority(int x, int y, int z) {
        return (x & y) | (x & z) | (y & z);
    }
    
    //-----------------------------------------------------------------------
    /**
     * The parity function defined for the MD4 algorithm. For each bit position
     * return the bit which has odd parity in the corresponding position of each
     * of the three operands
     *
     * @param x First operand
     * @param y Second operand
     * @param z Third operand
     *
     * @return The function value
     */
    private final int parity(int x, int y, int z) {
        return x ^ y ^ z;
    }
    
    //-----------------------------------------------------------------------
    /**
     * The rotate left function defined fot the MD4 algorithm. Rotate n left by
     * count bits. The vacant bits are filled by the overflow bits of n.
     *
     * @param n		Value to rotate.
     * @param count	Number of bits to rotate.
     *
     * @return The result.
     */
    private final int rotateLeft(int n, int count) {
        // Valid for counts 1 to 31; every count used in processBlock is in that range.
        return (n << count) | (n >>> (32 - count));
    }
    
    //-----------------------------------------------------------------------
    /**
     * The first round of the major loop, phases 1 uses the select bits function.
     *
     * @param a		First operand.
     * @param b		Second operand.
     * @param c		Third operand.
     * @param d		Fourth operand.
     * @param k		Message word.
     * @param s		Rotation count.
     *
     * @return The result.
     */
    private final int round1Step(int a, int b, int c, int d, int k, int s) {
        return rotateLeft(a + (selectBits(b, c, d) + k), s);
    }
    
    //-----------------------------------------------------------------------
    /**
     * The second round of the major loop, phases 2 uses the majority function.
     *
     * @param a		First operand.
     * @param b		Second operand.
     * @param c		Third operand.
     * @param d		Fourth operand.
     * @param k		Message word.
     * @param s		Rotation count.
     *
     * @return The result.
     */
    private final int round2Step(int a, int b, int c, int d, int k, int s) {
        return rotateLeft(a + (majority(b, c, d) + k + 0x5a827999), s);
    }
    
    //-----------------------------------------------------------------------
    /**
     * The third round of the major loop, phases 3 uses the parity function.
     *
     * @param a		First operand.
     * @param b		Second operand.
     * @param c		Third operand.
     * @param d		Fourth operand.
     * @param k		Message word.
     * @param s		Rotation count.
     *
     * @return The result.
     */
    private final int round3Step(int a, int b, int c, int d, int k, int s) {
        return rotateLeft(a + (parity(b, c, d) + k + 0x6ed9eba1), s);
    }
    
    //-----------------------------------------------------------------------
    /**
     * This function handles the processing of a block of data (512 bits) from a
     * string blocked using the MD4 message digest algorithm.
     *
     * @param state  The current digest state to update.
     * @param buffer The data to process.
     * @param offset Offset into 'buffer' to start the block.
     */
    private final void processBlock(int[] state, byte[] buffer, int offset) {
        int a = 0;
        int b = 0;
        int c = 0;
        int d = 0;
        int[] buf = new int[16];
        // Uses a fresh word array per block, so the block data does not have to persist between
        // calls.
        decodeBlock(buffer, offset, buf);
        
        a = state[0];
        b = state[1];
        c = state[2];
        d = state[3];
        
        a = round1Step(a, b, c, d, buf[0], 3);
        d = round1Step(d, a, b, c, buf[1], 7);
        c = round1Step(c, d, a, b, buf[2], 11);
        b = round1Step(b, c, d, a, buf[3], 19);
        a = round1Step(a, b, c, d, buf[4], 3);
        d = round1Step(d, a, b, c, buf[5], 7);
        c = round1Step(c, d, a, b, buf[6], 11);
        b = round1Step(b, c, d, a, buf[7], 19);
        a = round1Step(a, b, c, d, buf[8], 3);
        d = round1Step(d, a, b, c, buf[9], 7);
        c = round1Step(c, d, a, b, buf[10], 11);
        b = round1Step(b, c, d, a, buf[11], 19);
        a = round1Step(a, b, c, d, buf[12], 3);
        d = round1Step(d, a, b, c, buf[13], 7);
        c = round1Step(c, d, a, b, buf[14], 11);
        b = round1Step(b, c, d, a, buf[15], 19);

        a = round2Step(a, b, c, d, buf[0], 3);
        d = round2Step(d, a, b, c, buf[4], 5);
        c = round2Step(c, d, a, b, buf[8], 9);
        b = round2Step(b, c, d, a, buf[12], 13);
        a = round2Step(a, b, c, d, buf[1], 3);
        d = round2Step(d, a, b, c, buf[5], 5);
        c = round2Step(c, d, a, b, buf[9], 9);
        b = round2Step(b, c, d, a, buf[13], 13);
        a = round2Step(a, b, c, d, buf[2], 3);
        d = round2Step(d, a, b, c, buf[6], 5);
        c = round2Step(c, d, a, b, buf[10], 9);
        b = round2Step(b, c, d, a, buf[14], 13);
        a = round2Step(a, b, c, d, buf[3], 3);
        d = round2Step(d, a, b, c, buf[7], 5);
        c = round2Step(c, d, a, b, buf[11], 9);
        b = round2Step(b, c, d, a, buf[15], 13);

        a = round3Step(a, b, c, d, buf[0], 3);
        d = round3Step(d, a, b, c, buf[8], 9);
        c = round3Step(c, d, a, b, buf[4], 11);
        b = round3Step(b, c, d, a, buf[12], 15);
        a = round3Step(a, b, c, d, buf[2], 3);
        d = round3Step(d, a, b, c, buf[10], 9);
        c = round3Step(c, d, a, b, buf[6], 11);
        b = round3Step(b, c, d, a, buf[14], 15);
        a = round3Step(a, b, c, d, buf[1], 3);
        d = round3Step(d, a, b, c, buf[9], 9);
        c = round3Step(c, d, a, b, buf[5], 11);
        b = round3Step(b, c, d, a, buf[13], 15);
        a = round3Step(a, b, c, d, buf[3], 3);
        d = round3Step(d, a, b, c, buf[11], 9);
        c = round3Step(c, d, a, b, buf[7], 11);
        b = round3Step(b, c, d, a, buf[15], 15);
        
        state[0] += a;
        state[1] += b;
        state[2] += c;
        state[3] += d;
    }
    
    //-----------------------------------------------------------------------
    /**
     * This function decodes the internal 512 bits from a byte array into a word
     * array. Data is treated as least significant byte and first byte to most
     * significant byte, last byte.
     *
     * @param buffer The buffer to decode as words. At least 64 bytes must be in
     *		buffer
     * @param offset Offset into data to start the block.
     * @param block  The int array to fill.
     */
    private final void decodeBlock(byte[] buffer, int offset, int[] block) {
        // Each block must have 64 bytes after offset; a shorter input raises SecurityException
        // instead of an index error.
        if (buffer.length - offset < 64) {
            throw new SecurityException("Input buffer length must be at least 64 bytes");
        }
        
        for (int i = 0; i < 16; i++) {
            block[i] = (buffer[offset++] & 0xff) |
                    ((buffer[offset++] & 0xff) << 8) |
                    ((buffer[offset++] & 0xff) << 16) |
                    ((buffer[offset++] & 0xff) << 24);
        }
    }
}
