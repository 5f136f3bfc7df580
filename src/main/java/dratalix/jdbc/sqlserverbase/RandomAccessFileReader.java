/*
 * Serves characters from a byte region of a RandomAccessFile that begins at startOffset, with
 * position counting the bytes consumed against length.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.sql.SQLException;

class RandomAccessFileReader extends Reader
 implements Releasable {

	private static String footprint = "$Revision: #2 $";
	RandomAccessFile file;
	long length;
	long position;
	long startOffset;

	protected RandomAccessFileReader(RandomAccessFile f, long s, long l) {
		this.file = f;
		this.startOffset = s;
		this.length = l;
		this.position = 0;
	}

	public void close() throws IOException {
	}

	@Override
	public void freeBuffer() throws SQLException {
	}

	public synchronized void mark(int readAheadLimit) {
	}

	public boolean markSupported() {
		return false;
	}

	public int read() throws IOException {

		int result;

		// Only the first read seeks to the region start; later reads rely on the file pointer
		// staying where the previous read left it.
		if (position == 0)
			file.seek(startOffset);

		if (position == length) {
			result = -1;
		} else {
			// each character takes two bytes in the file
			result = file.readChar();
			position += 2;
		}
		return result;
	}

	public int read(char[] cbuf, int off, int len) throws IOException {

		int count = 0;
		int ch = 0;
		for (int i = 0; i < len && ch > -1; i++) {
			ch = read();
			if (ch != -1) {
				cbuf[off + i] = (char) ch;
				count++;
			}
		}
		// Returns -1 when no character was read, including when len is 0.
		return count == 0 ? -1 : count;
	}

	public synchronized void reset() throws IOException {
	}

}
