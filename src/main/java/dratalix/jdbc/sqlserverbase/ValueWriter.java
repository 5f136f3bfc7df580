package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Target of BaseData.writeTo: the value's parts in an order ValueReader reads back.
 */
public interface ValueWriter
{
	/**
	 * Calls must come in the order BaseData.readFrom reads them back.
	 */
	void writeBoolean(boolean value) throws SQLException;

	/** The null flag; ValueReader.readNull reads it back. */
	void writeNull(boolean isNull) throws SQLException;

	void writeByte(byte value) throws SQLException;

	void writeShort(short value) throws SQLException;

	void writeInt(int value) throws SQLException;

	void writeDouble(double value) throws SQLException;

	/** A length; -1 stands for SQL NULL. */
	void writeLength(int length) throws SQLException;

	/**
	 * Read back by readChars with the same length.
	 */
	void writeChars(char[] buffer, int offset, int length) throws SQLException;

	/**
	 * Read back by readBytes with the same length.
	 */
	void writeBytes(byte[] buffer, int offset, int length) throws SQLException;

	void writeString(String value) throws SQLException;

	/**
	 * Read back by readReader.
	 */
	void writeReader(Reader value) throws SQLException;

	/** Writes the stream's bytes; close says whether the stream is closed afterwards. */
	void writeStream(InputStream value, boolean close) throws SQLException;

	/**
	 * Read back by readBlobAccessor.
	 */
	void writeBlob(BlobAccessor value) throws SQLException;
}
