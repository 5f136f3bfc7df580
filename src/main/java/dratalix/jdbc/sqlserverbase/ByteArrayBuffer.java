/*
 * Growable byte buffer. append copies bytes after the filled region and enlarges the array only
 * when they do not fit. reset rewinds the fill count without clearing, so callers read getBuffer
 * only up to getCount.
 */
package dratalix.jdbc.sqlserverbase;

final class ByteArrayBuffer {
    private static String footprint = "$Revision: #1 $";
    byte[] buffer;
    int capacity;
    int count;
    byte[] spare;

    ByteArrayBuffer() {
        this(CharArrayBuffer.defaultCapacity);
    }

    ByteArrayBuffer(int _c) {
        // A zero or negative size falls back to CharArrayBuffer.defaultCapacity, which is 65536.
        if (_c <= 0) _c = CharArrayBuffer.defaultCapacity;
        buffer = new byte[_c];
        capacity = _c;
        count = 0;
        spare = new byte[_c];
    }

    final void reset() {
        count = 0;
    }

    final void release() {
        buffer = null;
    }

    final byte[] getBuffer() {
        return buffer;
    }

    final int getCount() {
        return count;
    }

    final void setCount(int _i) {
        count = _i;
    }

    final ByteArrayBuffer append(byte[] _s, int _offset, int _count) {
        if (_s == null) return this;
        if (_count != 0) {
            // Growth is exact, with no headroom: with count 10 and capacity 12, appending 5
            // reallocates to capacity 15.
            if (capacity < count + _count) grow(_count);
            System.arraycopy(_s, _offset, buffer, count, _count);
            count += _count;
        }
        return this;
    }

    private final void grow(int _incrementalCapacity) {
        int _n = count + _incrementalCapacity;
        byte[] _s = new byte[_n];
        System.arraycopy(buffer, 0, _s, 0, count);
        buffer = _s;
        capacity = _n;
    }
}
