package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * Source of a serialised value, read back by BaseData.readFrom in the order writeTo wrote it.
 */
public interface ValueReader
{
	/**
	 * Each read must match the writer's call in kind and order; one mismatch misreads every later
	 * value.
	 */
	boolean readBoolean() throws SQLException;

	/** The null flag written by ValueWriter.writeNull. */
	boolean readNull() throws SQLException;

	byte readByte() throws SQLException;

	short readShort() throws SQLException;

	int readInt() throws SQLException;

	double readDouble() throws SQLException;

	/** A length; -1 stands for SQL NULL. */
	int readLength() throws SQLException;

	void readChars(char[] buffer, int offset, int length) throws SQLException;

	void readBytes(byte[] buffer, int offset, int length) throws SQLException;

	/** The text, or null after a length of -1. */
	String readString() throws SQLException;

	/**
	 * Counterpart of ValueWriter.writeReader.
	 */
	Reader readReader() throws SQLException;

	/**
	 * Counterpart of ValueWriter.writeStream.
	 */
	InputStream readStream() throws SQLException;

	/**
	 * Counterpart of ValueWriter.writeBlob.
	 */
	BlobAccessor readBlobAccessor() throws SQLException;
}
