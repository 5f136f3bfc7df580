/*
 * Growable char buffer. append copies chars after the filled region and enlarges the array only
 * when they do not fit. reset rewinds the fill count without clearing, so callers read getBuffer
 * only up to getCount.
 */
package dratalix.jdbc.sqlserverbase;

final class CharArrayBuffer {
    private static String footprint = "$Revision: #1 $";
    /**
     * This default of 65536 is also used by ByteArrayBuffer for sizes of zero or less.
     */
    static int defaultCapacity = (1024 * 64);

    char[] buffer;
    int capacity;
    int count;

    CharArrayBuffer() {
        this(CharArrayBuffer.defaultCapacity);
    }

    CharArrayBuffer(int _c) {
        if (_c <= 0) _c = CharArrayBuffer.defaultCapacity;
        buffer = new char[_c];
        capacity = _c;
        count = 0;
    }

    final void reset() {
        count = 0;
    }

    final void release() {
        buffer = null;
    }

    final char[] getBuffer() {
        return buffer;
    }

    final int getCount() {
        return count;
    }

    final void setCount(int _i) {
        count = _i;
    }

    final CharArrayBuffer append(char[] _s, int _offset, int _count) {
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
        char[] _s = new char[_n];
        System.arraycopy(buffer, 0, _s, 0, count);
        buffer = _s;
        capacity = _n;
    }
}
