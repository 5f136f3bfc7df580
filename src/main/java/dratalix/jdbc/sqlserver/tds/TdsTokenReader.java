package dratalix.jdbc.sqlserver.tds;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.UUID;

import dratalix.jdbc.sqlserver.BigCharData;
import dratalix.jdbc.sqlserver.LargeBinaryValue;
import dratalix.jdbc.sqlserver.DateData;
import dratalix.jdbc.sqlserver.NumericData;
import dratalix.jdbc.sqlserver.ByteData;
import dratalix.jdbc.sqlserver.FixedCharTypeData;
import dratalix.jdbc.sqlserver.FixedEightByteData;
import dratalix.jdbc.sqlserver.Float8Data;
import dratalix.jdbc.sqlserver.FixedIntegerData;
import dratalix.jdbc.sqlserver.FixedRealData;
import dratalix.jdbc.sqlserver.FixedSmallDateTimeData;
import dratalix.jdbc.sqlserver.FixedIntData;
import dratalix.jdbc.sqlserver.FixedTinyIntData;
import dratalix.jdbc.sqlserver.ImageData;
import dratalix.jdbc.sqlserver.IntegerTypeData;
import dratalix.jdbc.sqlserver.MoneyData;
import dratalix.jdbc.sqlserver.LongCharData;
import dratalix.jdbc.sqlserver.PlpCharData;
import dratalix.jdbc.sqlserver.NullableBigIntData;
import dratalix.jdbc.sqlserver.NullableByteData;
import dratalix.jdbc.sqlserver.ShortLengthData;
import dratalix.jdbc.sqlserver.VariableFloatData;
import dratalix.jdbc.sqlserver.VariantData;
import dratalix.jdbc.sqlserver.VariableMoneyData;
import dratalix.jdbc.sqlserver.NullableRealData;
import dratalix.jdbc.sqlserver.NullableSmallDateTimeData;
import dratalix.jdbc.sqlserver.NullableIntData;
import dratalix.jdbc.sqlserver.NullableIntegerData;
import dratalix.jdbc.sqlserver.VarIntData;
import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.ParameterMetaData2;
import dratalix.jdbc.sqlserver.RealData;
import dratalix.jdbc.sqlserver.ReaderBackedData;
import dratalix.jdbc.sqlserver.RowVisitor;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.ScaledDateTimeData;
import dratalix.jdbc.sqlserver.ScaledDateTimeOffsetData;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserver.SqlVariantData;
import dratalix.jdbc.sqlserver.SqlVariantHandler;
import dratalix.jdbc.sqlserver.StreamingLobData;
import dratalix.jdbc.sqlserver.TimeData;
import dratalix.jdbc.sqlserver.GuidData;
import dratalix.jdbc.sqlserver.VarBinaryData;
import dratalix.jdbc.sqlserver.VarCharData;
import dratalix.jdbc.sqlserver.CharValue;
import dratalix.jdbc.sqlserver.CharStreamValue;
import dratalix.jdbc.sqlserver.columnencryption.CekTable;
import dratalix.jdbc.sqlserver.columnencryption.CekValueList;
import dratalix.jdbc.sqlserver.columnencryption.ColumnEncryptionUtil;
import dratalix.jdbc.sqlserver.columnencryption.EncryptionMetadata;
import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.ColumnInfo;
import dratalix.jdbc.sqlserverbase.ColumnList;
import dratalix.jdbc.sqlserverbase.DriverConnectionProperties;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserverbase.ParameterValue;
import dratalix.jdbc.sqlserverbase.TypeCodes;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.sqlserverutil.ByteStringCodec;
import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.PagedTempBuffer;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ScaledDecimal;
import dratalix.sqlserverutil.ObjectList;

/**
 * Reads the token stream of a TDS response and dispatches each token.
 */
public abstract class TdsTokenReader {
	private static String footprint = "$Revision: #12 $";
	/**
	 * Mode set by readTokens or readUntilDone, from 1 to 5; readToken and readDone branch on it to
	 * decide whether a token is consumed, pushed back whole, or ends the read loop. State 2 pushes
	 * back the tokens that begin a new result.
	 */
	protected int state;

	/**
	 * Holds state while processPending reads rows, because readNextRow calls readTokens(2), which
	 * overwrites state. readTokens also checks it for 5 when the reply ends, so that readState is
	 * left at 3 instead of 1.
	 */
	int savedState;
	public TdsConnection connection;
	public boolean done;
	public TdsParameter columnCodec;
	protected int flags;
	/**
	 * Progress through the reply. readTokens resets it to 0, metadata and row tokens set it to 2
	 * (rows may follow), a DONE token that stores a count sets 3, and the end of the reply or
	 * skipRemaining sets 1. drainToEnd loops until it reaches 1.
	 */
	protected int readState;
	/**
	 * Rows started since the last metadata or row-start token. readNextRow drains the unread
	 * columns of the previous row only when this is above 0.
	 */
	protected int rowCount;
	/**
	 * Count from the last counted DONE token, or -1 when none has been read since the last reset;
	 * getRowCount returns this, not rowCount.
	 */
	protected int doneCount;
	public int returnValue;
	public boolean hasReturnValue;
	/**
	 * ColumnList of the result whose rows are being read. selectMetadata replaces it together with
	 * columns, so the two always describe the same result.
	 */
	protected ColumnList currentMetadata;
	/**
	 * Result metadata keyed by compute id: ZERO_KEY for the main result set, and the id from an
	 * ALTMETADATA token for compute rows. columnsByKey uses the same keys for the column arrays.
	 */
	protected Hashtable metadataByKey;
	/**
	 * Column descriptions of the result in use; index 0 holds column 1. getColumn, the row readers
	 * and the null bitmap all index into this array.
	 */
	public ParameterMetaData2[] columns;
	protected Hashtable columnsByKey;
	/**
	 * Sub-state of readNextRow for moving between main rows and compute rows. COLMETA means an
	 * ALTROW was pushed back for readAltRow; PENDING means readAltRow has selected its metadata,
	 * so the next ALTROW is a row; ROW means a ROW or NBCROW was pushed back for beginReadRow.
	 */
	private int tokenState;
	private static int STATE_IDLE = 0;
	private static int STATE_COLMETA = 1;
	private static int STATE_PENDING = 2;
	private static int STATE_ROW = 3;
	/**
	 * Zero-based index of the next column of the current row to read; it equals columns.length
	 * once the whole row has been read.
	 */
	public int currentColumn;
	/**
	 * Errors gathered while reading a reply, chained through the exception factory so that several
	 * ERROR tokens stay together. readTokens and readUntilDone throw it at the end of their loop
	 * rather than at the token.
	 */
	protected SQLException pendingError;
	public PacketStream stream;
	public PacketChannel valueSink;
	/**
	 * Set once readNextRow finds no more rows for the current result, so processPending does not
	 * read that result again. New metadata or a row token clears it.
	 */
	private boolean exhausted;
	/**
	 * TableNameParts from TABNAME tokens, in the order read. COLINFO table ids are 1-based
	 * positions in this list, which is cleared before each metadata trailer.
	 */
	protected ObjectList tableNames;
	/**
	 * Number of columns that have a value handler, counted lazily by hasLobHandlers; -1 means it
	 * has not been counted yet.
	 */
	private int batchCount;
	/**
	 * Scratch for formatDecimal, created on first use: 42 characters, filled right to left from
	 * index 41.
	 */
	private char[] charBuffer;
	/**
	 * Scratch for formatDecimal: 6 ints of 24 bits each hold up to 144 bits, enough for a 16-byte
	 * (128-bit) decimal magnitude.
	 */
	private int[] digitBuffer;
	/**
	 * Null bitmap of the current NBCROW row, one bit per column: zero-based column i uses bit (i &
	 * 7) of byte (i >> 3), so column 10 is bit 2 of byte 1. readColumnMetadata sizes it.
	 */
	public byte[] nullBitmap;
	private int bitmapLength;
	/**
	 * True while the current row came from an NBCROW token, so nullBitmap applies. readNextRow
	 * clears the bitmap and this flag before reading the next token.
	 */
	public boolean usingBitmap;
	/**
	 * Per-length scratch arrays handed out by allocScratch for lengths 1 to 16. Each one is
	 * reused, so its contents last only until the next request for the same length.
	 */
	private byte[] scratchBuffer1;
	private byte[] scratchBuffer2;
	private byte[] scratchBuffer3;
	private byte[] scratchBuffer4;
	private byte[] scratchBuffer5;
	private byte[] scratchBuffer6;
	private byte[] scratchBuffer7;
	private byte[] scratchBuffer8;
	private byte[] scratchBuffer9;
	private byte[] scratchBuffer10;
	private byte[] scratchBuffer11;
	private byte[] scratchBuffer12;
	private byte[] scratchBuffer13;
	private byte[] scratchBuffer14;
	private byte[] scratchBuffer15;
	private byte[] scratchBuffer16;
	/**
	 * Last byte returned by readTokenByte. skipRemaining and beginRead check it for ROW or NBCROW
	 * to tell that a row may still have unread columns.
	 */
	public byte lastToken;

	/**
	 * Set once metadata with a real column count has been read.
	 */
	public boolean hasMetadata;

	/**
	 * In compatibility mode, makes readToken stop after reading metadata in state 3 or 5 instead
	 * of draining the rows; executeIntQuery sets it on its helper command so that it can read the
	 * row itself.
	 */
	public boolean hasDoneFlag;

	/**
	 * When non-zero outside compatibility mode, readToken treats every DONE-type token as a reason
	 * to keep reading.
	 */
	private int resultMode;

	/** The ones and tens digit of 0 to 99, for formatDecimal. */
	private static final char[] ONES_DIGITS = new char[100];
	private static final char[] TENS_DIGITS = new char[100];
	static {
		// Example: for 47, ONES_DIGITS gives '7' and TENS_DIGITS gives '4', so formatDecimal can
		// write both digits of a remainder by 100 without dividing again.
		for (int i = 0; i < 100; i++) {
			ONES_DIGITS[i] = (char) ('0' + i % 10);
			TENS_DIGITS[i] = (char) ('0' + i / 10);
		}
	}

	/**
	 * Key of the main result's metadata in metadataByKey and columnsByKey; compute results are
	 * stored under their own ids.
	 */
	static final Integer ZERO_KEY = new Integer(0);

	/**
	 * Checked by another reader's beginRead: a closed reader is not drained, even when draining is
	 * enabled.
	 */
	public boolean closed;

	/**
	 * Counts metadata tokens read while requestCount is 1.
	 */
	protected int resultSetCount;

	protected int requestCount;

	/**
	 * Column encryption key table from the last main COLMETADATA token when the connection's
	 * pending flag is set, else null; readCipherMetadata looks up key entries in it.
	 */
	private CekTable encryptionInfo;

	/**
	 * The ERROR and INFO token codes (see getTokenName). readInfo and readToken pass them to
	 * readBytesEndingIn to look ahead for one of these tokens.
	 */
	private byte[] expectedAck;

	/**
	 * One-shot cancel request: readTokenByte throws error 6078 once and clears the flag.
	 * processPending and beginRead also clear it.
	 */
	public boolean cancelPending;

	public TdsTokenReader(TdsConnection connection, PacketStream stream,
			PacketChannel valueSink, int flags) {
		// -1 leaves the handler count for hasLobHandlers to compute once columns exist.
		this.batchCount = -1;
		this.lastToken = 0;
		this.hasMetadata = false;
		this.hasDoneFlag = false;
		this.resultMode = 0;
		this.closed = false;
		this.resultSetCount = 0;
		this.requestCount = 0;
		this.expectedAck = new byte[] { -86, -85 };
		this.savedState = 0;
		this.connection = connection;
		this.stream = stream;
		this.valueSink = valueSink;
		this.flags = flags;
		this.readState = 0;
		// -1 marks that no DONE count has been read yet.
		this.doneCount = -1;
		this.rowCount = 0;
		this.metadataByKey = new Hashtable();
		this.columnsByKey = new Hashtable();
		this.tokenState = STATE_IDLE;
		this.pendingError = null;
		this.currentColumn = 0;
		this.exhausted = false;
		this.tableNames = new ObjectList();
	}

	/**
	 * Frees the buffers of every column value handler, and of the base column handler behind each
	 * encrypted column, for the current columns. A batchCount of 0 means hasLobHandlers found no
	 * handlers, so the walk is skipped; -1 (not yet counted) still walks.
	 */
	public void releaseColumns() throws SQLException {
		if ((this.batchCount != 0) && (this.columns != null)) {
			for (int i = 0; i < this.columns.length; i++) {
				ParameterMetaData2 column = this.columns[i];

				if (column.value != null) {
					column.value.freeBuffer();
				}

				SqlVariantHandler handler = null;
				if (column.isEncrypted()) {
					handler = column.getDelegate().getBaseColumn().value;

					if (handler != null)
						handler.freeBuffer();
				}
			}
		}
	}

	/**
	 * Counts the columns that have a value handler on the first call and caches the count in
	 * batchCount for later calls; columns must be set by then. Returns whether any column has one.
	 */
	public boolean hasLobHandlers() {
		if (this.batchCount == -1) {
			this.batchCount = 0;
			for (int i = 0; i < this.columns.length; i++) {
				if (this.columns[i].value != null) {
					this.batchCount += 1;
				}
			}
		}

		if (this.batchCount > 0)
			return true;
		return false;
	}

	/**
	 * Reads tokens until the reply ends or a final DONEPROC or DONEINPROC arrives, and puts one
	 * result in results[0]: -1 for none, 0 when a RETURNSTATUS came first, else the first DONE
	 * count. Returns true when no count was found. Gathered errors are thrown after the loop, with
	 * results[0] set back to -1.
	 */
	public boolean readUntilDone(int[] results, WarningChain escape)
			throws SQLException {
		results[0] = -1;
		this.pendingError = null;
		this.doneCount = -1;
		this.state = 1;

		while (true) {
			byte token;
			try {
				// A read failure ends the loop quietly; errors already in pendingError are still
				// thrown below.
				token = readTokenByte();
			} catch (SQLException err) {
				break;
			}

			// A 0 byte marks the end of the reply.
			if (token == 0) {
				break;
			}

			// DONEINPROC (-1) or DONEPROC (-2): the status is peeked and pushed back, so readToken
			// still sees the whole token.
			if ((token == -1) || (token == -2)) {
				try {
					int status = this.stream.readUnsignedShort();
					this.stream.unreadShort(status);
					// Mask of status bits that end reading here; in compatibility mode a DONEPROC
					// uses the mask 1 instead.
					int attnAck = -128;
					if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode())
							&& (token == -2)) {
						attnAck = 1;
					}

					if ((status & attnAck) != 0) {
						readToken(token, escape);
						break;
					}
					// A status of zero also ends the reply; the token is read and the stream state
					// is reset.
					if (status == 0) {
						readToken(token, escape);

						this.stream.resetState();
						break;
					}
				} catch (UtilException err) {
					throw this.connection.errorFactory.translateException(err);
				}
			}

			// Tokens not caught above, including DONEPROC and DONEINPROC with other status bits,
			// are read normally and reading goes on.
			readToken(token, escape);

			// RETURNSTATUS makes the result 0 if nothing else has set it, so a call that reports
			// only a return status returns false.
			if (token == 121) {
				if (results[0] == -1) {
					results[0] = 0;
				}
				continue;
			}

			// Rows of a new result set are read and dropped so that later tokens can be reached.
			if (token == -127) {
				processPending(escape);
				continue;
			}

			// Only the first DONE count is kept; later counts leave results[0] alone.
			if ((results[0] == -1) && (this.doneCount != -1)) {
				results[0] = this.doneCount;
			}
		}

		// The error wins over any count: the caller sees -1 and the exception.
		if (this.pendingError != null) {
			results[0] = -1;
			throw this.pendingError;
		}

		if (results[0] == -1)
			return true;
		return false;
	}

	public final ColumnList getCurrentMetadata() {
		return this.currentMetadata;
	}

	public int getReadState() {
		return this.readState;
	}

	public final int getRowCount() {
		return this.doneCount;
	}

	/**
	 * Resets the stream, then clears only those connection slots that still point at this reader
	 * and its stream, so another reader's claim is left alone. Stream errors are ignored.
	 */
	public final void releaseConnection() {
		try {
			this.stream.resetState();
			if (this.connection.activeStream == this.stream) {
				this.connection.activeStream = null;
			}
			if (this.connection.packetReader == this)
				this.connection.packetReader = null;
		} catch (UtilException err) {
		}
	}

	/**
	 * Column numbers are 1-based; 0 or a number above columns.length throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public final ParameterMetaData2 getColumn(int column) {
		return this.columns[(column - 1)];
	}

	/**
	 * Display name of a type code for error 7005 messages; codes without a case come out as
	 * "Unknown: 0x" plus hex.
	 */
	final String getDataTypeName(byte type) {
		String name = null;
		switch (type) {
		case 31:
			name = new String("VOID");
			break;
		case 37:
			name = new String("VARBINARY");
			break;
		case 39:
			name = new String("VARCHAR");
			break;
		case 45:
			name = new String("BINARY");
			break;
		case 47:
			name = new String("CHAR");
			break;
		case 58:
			name = new String("SMALLDATETIME");
			break;
		case 59:
			name = new String("SMALLFLOAT");
			break;
		case 60:
			name = new String("MONEY");
			break;
		case 98:
			name = new String("SQLVARIANT");
			break;
		case 122:
			name = new String("SMALLMONEY");
			break;
		default:
			name = new String("Unknown: 0x" + ByteStringCodec.toHex(type));
		}

		return name;
	}

	/**
	 * Name of a token byte for the 7003 and 7004 messages. Token bytes are signed, so tokens of
	 * 0x80 and above appear negative here and throughout the reader.
	 */
	final String getTokenName(byte token) {
		String name = null;
		switch (token) {
		case -127:
			name = "COLMETADATA";
			break;
		case -120:
			name = "ALTMETADATA";
			break;
		case -92:
			name = "TABNAME";
			break;
		case -91:
			name = "COLINFO";
			break;
		case -87:
			name = "ORDER";
			break;
		case -86:
			name = "ERROR";
			break;
		case -85:
			name = "INFO";
			break;
		case -84:
			name = "RETURNVALUE";
			break;
		case -83:
			name = "LOGINACK";
			break;
		case -82:
			name = "FEATURE_EXTENSION_ACK";
			break;
		case -47:
			name = "ROW";
			break;
		case -46:
			name = "NBCROW";
			break;
		case -45:
			name = "ALTROW";
			break;
		case -29:
			name = "ENVCHANGE";
			break;
		case -19:
			name = "SSPI";
			break;
		case -18:
			name = "FEDAUTHINFO";
			break;
		case -3:
			name = "DONE";
			break;
		case -2:
			name = "DONEPROC";
			break;
		case -1:
			name = "DONEINPROC";
			break;
		case 96:
			name = "DEBUG_CMD";
			break;
		case 120:
			name = "OFFSET";
			break;
		case 121:
			name = "RETURNSTATUS";
			break;
		default:
			name = "Unknown token: 0x" + ByteStringCodec.toHex(token);
		}

		return name;
	}

	/**
	 * Reads and discards the rest of the reply, and any further replies while the connection still
	 * has a current request. It then sets readState to 1 and gives up the connection's stream and
	 * reader slots.
	 */
	public void skipRemaining() throws SQLException {
		try {
			// A row that was started but not fully read must have its remaining column data
			// consumed before token parsing can resume.
			if (((this.lastToken == -47) || (this.lastToken == -46))
					&& (this.columns != null)
					&& (this.currentColumn + 1 <= this.columns.length)) {
				drainRows();
			}

			this.stream.resumeRead();

			while (true) {
				byte token = this.stream.readByte();

				// End of one reply. When a request is still current, the stream resumes and its
				// next reply is read too.
				if (token == 0) {
					this.stream.resetState();
					if (this.connection.getCurrentRequest() != null) {
						this.stream.resumeRead();
						continue;
					}
				} else {
					// State 3 skips TABNAME, COLINFO and ORDER, and reads metadata and rows to
					// completion inside readToken. With no WarningChain, INFO bodies are skipped.
					this.state = 3;
					readToken(token, null);
					if (this.connection.getCurrentRequest() != null) {
						continue;
					}
					this.stream.resetState();
				}
				break;
			}
			this.readState = 1;

			this.connection.activeStream = null;
			this.connection.packetReader = null;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Takes over the shared connection for this reader. A different reader whose reply is still
	 * coming in is either drained (TDS version above 2, when draining is enabled for the current
	 * transaction state and that reader is not closed) or error 6091 is thrown; one whose reply has
	 * all come in keeps its unread part (a server cursor stays open). After that, this reader's own
	 * leftover results are consumed and it becomes the connection's writer and reader.
	 */
	protected void beginRead() throws SQLException {
		try {
			// A running request is stopped first; when it belongs to this reader, a pending cancel
			// is dropped so that it does not hit the new request.
			SqlServerStatement current = this.connection.getCurrentRequest();

			if (current != null) {
				if (current.tdsCommand == this)
					this.cancelPending = false;
				this.connection.getCurrentRequest().abortCommand();
			}

			// Only another reader's reply that is still arriving stands in the way.
			if ((this.connection.activeStream != null)
					&& (this.connection.activeStream != this.stream)
					&& (!this.connection.activeStream.isReplyRead())) {
				if ((this.connection.getTdsVersion() > 2)
						&& ((this.connection.drainWhenIdle && (this.connection.transactionId == 0L)) || ((!this.connection.connection.autoCommit) && (this.connection.drainInTransaction)))
						&& (!this.connection.packetReader.closed)) {
					// Reads out the other reader's reply, sending its warnings to the connection's
					// message chain.
					this.connection.packetReader
							.drainIfReading(this.connection.messages);
				} else {
					// isReplyRead is asked again. A failure to ask becomes error 6091 wrapping the
					// cause, and a reply that is still not read becomes a plain error 6091.
					boolean active;
					try {
						active = this.connection.activeStream.isReplyRead();
					} catch (Exception err) {
						throw this.connection.errorFactory.createException(
								this.connection.errorFactory.translateException(err), 1, 6091);
					}

					if (!active) {
						throw this.connection.errorFactory.createException(6091);
					}
				}
			}

			// When drainBeforeRequest is on and no other reader holds the stream, this reader's
			// leftover row data and tokens are consumed in state 3; errors from them are ignored.
			try {
				if ((this.connection.getTdsVersion() > 2)
						&& (((SQLServerImplConnection) this.connection.connection.protocol).drainBeforeRequest)
						&& ((this.connection.activeStream == null) || (this.connection.activeStream == this.stream))) {
					if (((this.lastToken == -47) || (this.lastToken == -46))
							&& (this.columns != null)
							&& (this.currentColumn + 1 <= this.columns.length)) {
						drainRows();
					}

					readTokens(3, this.connection.messages);
				}
			} catch (SQLException ignored) {
			}
			// The stream starts fresh for the new request before this reader claims the
			// connection's slots.
			this.stream.resetState();

			this.connection.activeStream = this.stream;
			this.connection.packetReader = this;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Reads an ERROR token and chains it onto pendingError as error 6001 with the server's
	 * message, SQLState and number. The caller's loop throws it later, not this method.
	 */
	final void readError() throws SQLException {
		try {
			// The token length is not needed, since every field is read.
			this.stream.readUnsignedShort();
			int number = this.stream.readInt();
			// Two single-byte fields after the number are skipped.
			this.stream.readUnsignedByte();
			this.stream.readUnsignedByte();
			// String lengths arrive as character counts and are doubled into byte counts for
			// readString, e.g. 20 becomes 40. The message is kept; the two strings below use
			// 1-byte counts and are dropped.
			String message = this.stream.readString(this.stream.readUnsignedShort() << 1);
			this.stream.readString(this.stream.readUnsignedByte() << 1);
			this.stream.readString(this.stream.readUnsignedByte() << 1);

			// The trailing line number is 4 bytes above TDS version 2 and 2 bytes otherwise.
			if (this.connection.getTdsVersion() > 2)
				this.stream.readInt();
			else {
				this.stream.readUnsignedShort();
			}

			// Error 8525 also sets the connection's distributedTransactionFailed flag.
			if (number == 8525) {
				((SQLServerImplConnection) this.connection.connection.protocol).distributedTransactionFailed = true;
			}

			String[] parm = { message };
			this.pendingError = this.connection.errorFactory.createException(
					this.pendingError, 1, 6001, parm,
					SQLServerImplConnection.getSqlState(number), number);
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Reads an INFO token. It returns false only when, in state 2, an ERROR or INFO token comes
	 * next; then this token is pushed back whole and reading stops, so the caller can deal with it
	 * later. With no WarningChain the body is skipped.
	 */
	final boolean readInfo(WarningChain escape) throws SQLException {
		boolean retval = true;
		try {
			int len = this.stream.readUnsignedShort();

			// In state 2 the look-ahead covers len + 4 bytes. When it finds an ERROR or INFO
			// token, the length and then the token code are pushed back, so the stream reads as it
			// did before this token.
			if ((this.state == 2)
					&& (this.stream.readBytesEndingIn((len + 4), this.expectedAck))) {
				this.stream.unreadShort(len);
				this.stream.unreadByte((byte) -85);
				return false;
			}
			// Without a WarningChain, only the length is needed to skip the body.
			if (escape == null) {
				this.stream.skip(len);
			} else {
				int number = this.stream.readInt();
				byte messageState = this.stream.readByte();
				byte severity = this.stream.readByte();
				String message = this.stream.readString(this.stream.readUnsignedShort() << 1);
				// Server and procedure names, each with a 1-byte character count, are read and
				// dropped.
				this.stream.readString(this.stream.readByte() << 1);

				this.stream.readString(this.stream.readByte() << 1);

				// The line number is 4 bytes above TDS version 2 and 2 bytes otherwise.
				if (this.connection.getTdsVersion() > 2) {
					this.stream.readUnsignedInt();
				} else {
					this.stream.readUnsignedShort();
				}

				String[] parm = { message };

				// Number 4506 always becomes an error, and any message after a pending error is
				// chained onto that error. Otherwise it becomes a warning, except that 5701 and
				// 5703 are dropped when hideContextWarnings is on and showContextWarnings is off.
				if (number == 4506) {
					this.pendingError = this.connection.errorFactory.createException(
							this.pendingError, 1, 6001, parm,
							SQLServerImplConnection.getSqlState(number), number);
				} else if (this.pendingError != null) {
					this.pendingError = this.connection.errorFactory.createException(
							this.pendingError, 1, 6001, parm,
							SQLServerImplConnection.getSqlState(number), number);
				} else if (((number != 5701) && (number != 5703))
						|| !((SQLServerImplConnection) this.connection.connection.protocol).hideContextWarnings
						|| ((SQLServerImplConnection) this.connection.connection.protocol).showContextWarnings)
					escape.addWarning(6001, parm,
							SQLServerImplConnection.getSqlState(number), number);
				// The checkToken hook decides whether readToken tells its loop to go on.
				retval = checkToken(number, messageState, severity);
			}
			return retval;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Hook called after each INFO message has been stored; returning false makes readToken stop
	 * its caller's loop. The default keeps reading.
	 */
	protected boolean checkToken(int number, byte messageState, byte severity) {
		return true;
	}

	/**
	 * Reads an ENVCHANGE token and applies it to the connection: transaction id changes, charset
	 * or collation, database name, packet size, or a routing redirect to another server. Charset
	 * failures are stored in pendingError instead of being thrown.
	 */
	final void readEnvChange(WarningChain escape)
			throws UtilException, SQLException {
		// Body length minus the 1-byte item code read next; only item 15 uses it, to skip the
		// whole rest.
		int maxlen = this.stream.readUnsignedShort() - 1;

		byte item = this.stream.readByte();

		// Items 8 and 11: after a length byte comes the new 8-byte transaction id, which is given
		// to the connection and to valueSink; then one more byte is skipped.
		if ((item == 8) || (item == 11)) {
			this.stream.readByte();

			this.connection.transactionId = this.stream.readLong();
			this.valueSink.setTransactionId(this.connection.transactionId);
			this.stream.skip(1);
		} else if ((item == 9) || (item == 10) || (item == 12)
				|| (item == 17)) {
			// Items 9, 10, 12 and 17 reset the transaction id to 0; the length bytes and the
			// 8-byte value are read and dropped.
			this.stream.readByte();
			this.connection.transactionId = 0L;
			this.valueSink.setTransactionId(0L);
			this.stream.readByte();
			this.stream.readLong();

		} else if (item == 18) {
			// Item 18 carries two bytes, both ignored.
			this.stream.readByte();
			this.stream.readByte();
		} else if ((item == 16) || (item == 19)) {
			// Items 16 and 19: the length byte is used directly as the byte count of the string,
			// and one more byte follows.
			byte len = this.stream.readByte();
			this.stream.readString((int) len);
			this.stream.readByte();
		} else if (item == 13) {
			// Item 13: the length is a character count, doubled to bytes, and one more byte
			// follows.
			byte len = this.stream.readByte();
			this.stream.readString(len << 1);
			this.stream.readByte();
		} else if (item == 15) {
			this.stream.skip(maxlen);
		} else if (item == 20) {
			// routing: reconnect to the server named by the token
			this.stream.readUnsignedShort();
			this.stream.skip(1);
			// A 2-byte length and 1 byte are skipped first; then come the port and the server
			// name, whose character count is doubled to a byte count.
			int newport = this.stream.readUnsignedShort();
			short newserverlen = this.stream.readShort();
			String newserver = this.stream.readString(newserverlen << 1);

			// The old connection is closed before the new one is opened; a failure to close is
			// rethrown.
			this.stream.resetState();
			try {
				this.connection.close();
			} catch (SQLException e) {
				throw this.connection.errorFactory.translateException(e);
			}

			String[] parm = { newserver, Integer.toString(newport) };

			try {
				// MULTISUBNETFAILOVER is turned off for the reconnect and set back to true in the
				// finally block, but only when the connection had it on.
				if (((SQLServerImplConnection) this.connection.connection.protocol).multiSubnetFailover) {
					this.connection.connection.protocol.connectionProperties
							.setProperty("MULTISUBNETFAILOVER", "false");
				}

				// rerouteConnection replaces this reader's connection, stream and valueSink;
				// warning 7019 then names the new server and port.
				rerouteConnection(newserver, newport, escape);
				this.connection.messages.addWarning(7019, parm);
			} catch (SQLException e) {
				// Any failure becomes error 7030 with SQLState 08001, with the original exception
				// kept as its cause.
				SQLException routed = this.connection.errorFactory.createException(e, 0, 7030, parm,
						"08001");
				routed.initCause(e);
				throw routed;
			} finally {
				if (((SQLServerImplConnection) this.connection.connection.protocol).multiSubnetFailover) {
					this.connection.connection.protocol.connectionProperties
							.setProperty("MULTISUBNETFAILOVER", "true");
				}
			}
		} else {
			// Other items: a new value with a 1-byte length, then an old value whose 1-byte length
			// is read and whose bytes are skipped.
			byte length = this.stream.readByte();
			String value;
			// Item 7 holds raw collation bytes, which are stored on the connection and used to
			// pick the charset; a failure is kept in pendingError.
			if (item == 7) {
				byte[] collation = new byte[length];
				this.stream.readBytes(collation, 0, length);

				this.connection.setRawBuffer(collation);
				try {
					this.connection.applyCharsetFromBytes(collation);
				} catch (SQLException ex) {
					this.pendingError = ex;
				}

				value = "";
			} else if (item == 3) {
				value = this.stream.readString(length << 1);

				if (value.equalsIgnoreCase("iso_1")) {
					value = "Cp1252";
				}

				try {
					this.connection.setCharsetByName(value);
				} catch (SQLException ex) {
					this.pendingError = ex;
				}
			} else {
				value = this.stream.readString(length << 1);
			}

			length = this.stream.readByte();
			// For item 7 the old length counts bytes; for the other items it counts characters,
			// which is why it is doubled.
			if (item == 7)
				this.stream.skip((int) length);
			else {
				this.stream.skip(length << 1);
			}
			// Item 1 sets the database name, item 2's value is read but not applied, and item 4
			// parses the value as the packet size, e.g. "4096" gives 4096.
			if ((item == 1) || (item == 2)) {
				if (item == 1)
					this.connection.setDatabaseName(value);
			} else if (item == 4) {
				this.connection.setPacketSize(Integer.valueOf(value).intValue());
			}
		}
	}

	/**
	 * Opens a new TdsConnection to host and port with the old connection's settings and logs in
	 * again, replacing connection, valueSink and stream on this reader. Later reads use the new
	 * stream.
	 */
	public void rerouteConnection(String host, int port, WarningChain escape)
			throws SQLException {
		DriverConnectionProperties settings = this.connection.connection.protocol.connectionProperties;

		String recieveBuf = settings.getProperty("replyBufferSize");

		// replyBufferSize falls back to 0 when it is absent or not a number.
		int rcvBufferSize = 0;
		if (recieveBuf != null) {
			try {
				rcvBufferSize = Integer.parseInt(recieveBuf);
			} catch (Exception ex) {
			}
		}

		// For the packetSize property, -1 or a value above 63 gives 32767, 0 stays 0, and any
		// other value is shifted left 9 bits, e.g. 8 becomes 4096. When the property is absent or
		// cannot be parsed, 32767 is kept.
		int packetSize = 32767;

		String packetSizeValue = settings.getProperty("packetSize");

		if (packetSizeValue != null) {
			try {
				int reqPacketSize = Integer.parseInt(packetSizeValue);

				if ((reqPacketSize == -1) || (reqPacketSize > 63))
					packetSize = 32767;
				else if (reqPacketSize == 0)
					packetSize = 0;
				else
					packetSize = reqPacketSize << 9;
			} catch (Exception ex) {
			}
		}
		// The application intent of the old connection carries over to the new one.
		int applicationIntent = this.connection.connection.getApplicationIntent();

		this.connection = new TdsConnection(host, Integer.toString(port),
				(settings.getUser2() == null) ? "" : new String(settings.getUser2()),
				settings.getProperty("authenticationMethod"),
				settings.getProperty("encryptionMethod"), rcvBufferSize,
				packetSize, applicationIntent,
				settings.getProperty("codePageOverride", ""), settings,
				this.connection.connection.protocol.warnings,
				this.connection.connection.protocol.messages,
				this.connection.connection);
		this.valueSink = this.connection.getChannel();
		this.stream = this.connection.createPacketStream();

		// When the login is to be encrypted, encryption is marked active before the login packet
		// is sent.
		if (this.connection.encryptLogin) {
			this.connection.encryptionActive = true;
		}

		// Properties that are not set default to empty strings in the login.
		LoginPacket packet = new LoginPacket(
				this.connection,
				this.stream,
				this.valueSink,
				escape,
				this.connection.getLoginDomain(),
				settings.getProperty("databaseName", ""),
				settings.getProperty("applicationName", ""),
				settings.getProperty("programID", ""),
				settings.getProperty("netAddress", ""),
				settings.getProperty("wsid", ""), settings);
		// No statement is attached to the login command.
		packet.executeCommand((SqlServerStatement) null);
	}

	/**
	 * Reads a DONE, DONEPROC or DONEINPROC token and returns whether the read loop should go on.
	 * The trailing count is 8 bytes above TDS version 2 and 4 bytes otherwise; every branch reads
	 * it, unless the token is pushed back whole.
	 */
	final boolean readDone(byte type) throws SQLException {
		try {
			int status = this.stream.readUnsignedShort();

			int command = this.stream.readUnsignedShort();

			boolean retval = true;
			String[] parm;
			// Status bit 0x20 is checked first and wins over the others: it clears the
			// connection's current request and ignores the count.
			if ((status & 0x20) != 0) {
				this.connection.setCurrentRequest((SqlServerStatement) null);
				if (this.connection.getTdsVersion() > 2)
					this.stream.readLong();
				else {
					this.stream.readInt();
				}
			} else if (((status & 0x2) != 0) && (this.pendingError == null)) {
				if (this.connection.getCurrentRequest() == null) {
					parm = new String[1];
					parm[0] = Integer.toString(command);

					this.pendingError = this.connection.errorFactory.createException(
							this.pendingError, 1, 7007, parm, "08006");
				}

				if (this.connection.getTdsVersion() > 2)
					this.stream.readLong();
				else {
					this.stream.readInt();
				}
			} else if (((status & 0x10) != 0) && (command != 193)
					&& (command != 224)) {
				if (this.state == 2) {
					this.stream.unreadShort(command);
					this.stream.unreadShort(status);
					this.stream.unreadByte(type);
					retval = false;
				} else if (this.state == 1) {
					this.readState = 3;
					if (this.connection.getTdsVersion() > 2) {
						// The 8-byte count is truncated to int.
						this.doneCount = (int) this.stream.readLong();
					} else {
						this.doneCount = this.stream.readInt();
					}
					retval = false;
				} else if (this.state == 5) {
					this.readState = 3;
					if (this.connection.getTdsVersion() > 2) {
						this.doneCount = (int) this.stream.readLong();
					} else {
						this.doneCount = this.stream.readInt();
					}
					retval = true;
				} else {
					if (this.connection.getTdsVersion() > 2)
						this.stream.readLong();
					else {
						this.stream.readInt();
					}
					retval = true;
				}
			} else if ((command == 193) || (command == 224)) {
				if (this.connection.getTdsVersion() > 2)
					this.stream.readLong();
				else {
					this.stream.readInt();
				}
				if ((this.state != 1) || (this.readState != 2))
					retval = true;
				else
					retval = false;
			} else if ((command == 198) || (command == 216)
					|| (command == 199) || (command == 222)
					|| (command == 223) || (command == 253)) {
				// These commands take the same state-based path as a counted DONE, even without
				// bit 0x10; saveDoneCount keeps the earlier count for compatibility mode.
				int saveDoneCount = this.doneCount;

				if (this.state == 2) {
					this.stream.unreadShort(command);
					this.stream.unreadShort(status);
					this.stream.unreadByte(type);
					retval = false;
				} else if (this.state == 1) {
					this.readState = 3;
					if (this.connection.getTdsVersion() > 2) {
						this.doneCount = (int) this.stream.readLong();
					} else {
						this.doneCount = this.stream.readInt();
					}

					// In compatibility mode a -1 count becomes 0 except for command 253, and a
					// count below 1 falls back to the earlier count when there was one; e.g. an
					// earlier 5 and a new 0 leave 5.
					if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode()) && (command != 253)
							&& (this.doneCount == -1)) {
						this.doneCount = 0;
					}
					if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode())
							&& (this.doneCount < 1) && (saveDoneCount != -1)) {
						this.doneCount = saveDoneCount;
					}
					retval = false;
				} else if (this.state == 5) {
					this.readState = 3;
					if (this.connection.getTdsVersion() > 2) {
						this.doneCount = (int) this.stream.readLong();
					} else {
						this.doneCount = this.stream.readInt();
					}

					if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode()) && (command != 253)
							&& (this.doneCount == -1)) {
						this.doneCount = 0;
					}
					if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode())
							&& (this.doneCount < 1) && (saveDoneCount != -1)) {
						this.doneCount = saveDoneCount;
					}
					retval = true;
				} else {
					if (this.connection.getTdsVersion() > 2)
						this.stream.readLong();
					else {
						this.stream.readInt();
					}
					retval = true;
				}
			} else {
				// Any other status drops the count and goes on.
				if (this.connection.getTdsVersion() > 2)
					this.stream.readLong();
				else {
					this.stream.readInt();
				}
				retval = true;
			}
			return retval;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Reads one value of TDS type `type` and stores it in `oc`, a ParameterValue when
	 * asParameterValue is set, else a BaseData. When asValueSink is set, the length prefix is not
	 * read; streamLength is used instead, as for values inside a sql_variant. Short-length types
	 * treat 0xFFFF as NULL; byte-length types treat 0 as NULL. Each branch must consume exactly
	 * the value's bytes.
	 */
	final void readSimpleValue(int setType, Object oc, byte type,
			ConversionContext charset, int len, int scale, boolean asValueSink,
			int streamLength, boolean asParameterValue) throws SQLException {
		try {
			// streamLength matters only when asValueSink is set; otherwise each branch reads its
			// own length prefix.
			int lenToUse = streamLength;

			switch (type) {
			// varbinary (-91) and binary (-83), as setupColumnType names them, use a 2-byte
			// length; 65535 read as a short is -1 and means NULL.
			case -91:
			case -83: {
				if (!asValueSink) {
					lenToUse = this.stream.readUnsignedShort();
				}

				if ((asValueSink) || ((short) lenToUse != -1)) {
					byte[] b = null;
					// binary gets an array of the declared length len, e.g. len 8 with 3 bytes
					// read leaves the last 5 bytes zero.
					if (type == -83) {
						b = new byte[len];
						this.stream.readBytes(b, 0, lenToUse);
						for (long i = b.length - lenToUse; i > 0L; i -= 1L)
							b[((int) (i + lenToUse) - 1)] = 0;

					} else {
						b = new byte[lenToUse];
						this.stream.readBytes(b, 0, lenToUse);
					}
					if (asParameterValue)
						((ParameterValue) oc).setBytes(b);
					else
						((BaseData) oc).setBytes(b);
				}
				else {
					if (asParameterValue)
						((ParameterValue) oc).setNull(2);
					else
						((BaseData) oc).setNull(2);
				}
				break;
			}
			// varchar (-89) and char (-81): the stream decodes with the column's charset for this
			// read only, then switches back to the connection's current charset.
			case -89:
			case -81: {
				if (!asValueSink) {
					lenToUse = this.stream.readUnsignedShort();
				}

				if ((asValueSink) || ((short) lenToUse != -1)) {
					this.stream.charCodec = charset;

					String s = this.stream.readString(lenToUse);
					this.stream.charCodec = this.connection.currentCharset;

					// CHAR values are padded to the declared length
					if ((type == -81) && (len > lenToUse)) {
						// Example: a declared length of 10 with 7 bytes read appends 3 spaces.
						int diffLen = len - lenToUse;
						StringBuilder t = new StringBuilder(diffLen);
						while (diffLen > 0) {
							t.append(' ');
							diffLen--;
						}
						s = s.concat(t.toString());
					}

					if (asParameterValue)
						((ParameterValue) oc).setString(s);
					else
						((BaseData) oc).setString(s);
				}
				else if (asParameterValue)
					((ParameterValue) oc).setNull(10);
				else
					((BaseData) oc).setNull(10);
				break;
			}
			// nvarchar (-25) and nchar (-17) decode with whatever charset the stream already has,
			// and are not padded.
			case -25:
			case -17:
				if (!asValueSink) {
					lenToUse = this.stream.readUnsignedShort();
				}

				if ((asValueSink) || ((short) lenToUse != -1)) {
					if (asParameterValue)
						((ParameterValue) oc).setString(this.stream.readString(lenToUse));
					else
						((BaseData) oc).setString(this.stream.readString(lenToUse));
				}
				else
					if (asParameterValue)
						((ParameterValue) oc).setNull(10);
					else
						((BaseData) oc).setNull(10);
				break;
			// uniqueidentifier: a 1-byte length, where 0 means NULL; the bytes are kept raw.
			case 36:
				if (!asValueSink) {
					lenToUse = this.stream.readUnsignedByte();
				}

				if (lenToUse != 0) {
					byte[] byteval = new byte[lenToUse];

					this.stream.readBytes(byteval, 0, lenToUse);
					if (asParameterValue)
						((ParameterValue) oc).setBytes(byteval, 101);
					else
						((BaseData) oc).setBytes(byteval, 101);
				} else if (asParameterValue)
					((ParameterValue) oc).setNull(101);
				else {
					((BaseData) oc).setNull(101);
				}
				break;
			// Variable-width integer: the length byte picks a 1, 2, 4 or 8-byte value, and any
			// other length, such as 0, means NULL. This length byte is read even when asValueSink
			// is set.
			case 38:
				switch (this.stream.readUnsignedByte()) {
				case 1:
					if (asParameterValue)
						((ParameterValue) oc).setInt(this.stream.readUnsignedByte());
					else
						((BaseData) oc).setInt(this.stream.readUnsignedByte());
					break;
				case 2:
					if (asParameterValue)
						((ParameterValue) oc).setInt(this.stream.readShort());
					else
						((BaseData) oc).setInt(this.stream.readShort());
					break;
				case 4:
					if (asParameterValue)
						((ParameterValue) oc).setInt(this.stream.readInt());
					else
						((BaseData) oc).setInt(this.stream.readInt());
					break;
				case 8:
					if (asParameterValue)
						((ParameterValue) oc).setLong(this.stream.readLong());
					else
						((BaseData) oc).setLong(this.stream.readLong());
					break;
				default:
					if (asParameterValue)
						((ParameterValue) oc).setNull(4);
					else
						((BaseData) oc).setNull();
					break;
				}
				break;
			// date: above TDS version 3 it arrives as raw bytes with a 1-byte length (0 is NULL);
			// otherwise as text with a 2-byte length (65535 is NULL).
			case 40: {
				if (this.connection.getTdsVersion() > 3) {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedByte();
					}
					if (lenToUse != 0) {
						byte[] dateBytes = new byte[lenToUse];
						this.stream.readBytes(dateBytes, 0, lenToUse);
						if (asParameterValue)
							((ParameterValue) oc).setTemporalBytes(dateBytes,
									lenToUse, 0, false, 112);
						else
							((BaseData) oc).setTemporalBytes(dateBytes,
									lenToUse, 0, false, 112);
					} else if (asParameterValue)
						((ParameterValue) oc).setNull(112);
					else {
						((BaseData) oc).setNull(112);
					}
				} else {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedShort();
					}

					if ((asValueSink) || ((short) lenToUse != -1)) {
						if (asParameterValue)
							((ParameterValue) oc).setTemporalString(
									this.stream.readString(lenToUse), false, 207);
						else
							((BaseData) oc).setTemporalString(this.stream.readString(lenToUse),
									false, 207);
					}
					else if (asParameterValue)
						((ParameterValue) oc).setNull(207);
					else
						((BaseData) oc).setNull(207);
				}
				break;
			}
			// time follows the date pattern, passing the scale and the inverse of the timeAsTime
			// setting to the value.
			case 41: {
				if (this.connection.getTdsVersion() > 3) {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedByte();
					}
					if (lenToUse != 0) {
						byte[] timeBytes = new byte[lenToUse];
						this.stream.readBytes(timeBytes, 0, lenToUse);
						if (asParameterValue)
							((ParameterValue) oc).setTemporalBytes(timeBytes, lenToUse, scale,
									!((SQLServerImplConnection) this.connection.connection.protocol).timeAsTime,
									113);
						else
							((BaseData) oc).setTemporalBytes(timeBytes, lenToUse, scale,
									!((SQLServerImplConnection) this.connection.connection.protocol).timeAsTime,
									113);
					} else if (asParameterValue)
						((ParameterValue) oc).setNull(113);
					else {
						((BaseData) oc).setNull(113);
					}
				} else {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedShort();
					}

					if ((asValueSink) || ((short) lenToUse != -1)) {
						String valStr = this.stream.readString(lenToUse);
						if (asParameterValue)
							((ParameterValue) oc).setTemporalString(valStr,
									!((SQLServerImplConnection) this.connection.connection.protocol).timeAsTime,
									208);
						else
							((BaseData) oc).setTemporalString(valStr,
									!((SQLServerImplConnection) this.connection.connection.protocol).timeAsTime,
									208);
					}
					else if (asParameterValue)
						((ParameterValue) oc).setNull(208);
					else
						((BaseData) oc).setNull(208);
				}
				break;
			}
			// datetime2 follows the same pattern, passing the scale.
			case 42: {
				if (this.connection.getTdsVersion() > 3) {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedByte();
					}
					if (lenToUse != 0) {
						byte[] scaledDateTime = new byte[lenToUse];
						this.stream.readBytes(scaledDateTime, 0, lenToUse);
						if (asParameterValue)
							((ParameterValue) oc).setTemporalBytes(scaledDateTime,
									lenToUse, scale, true, 114);
						else
							((BaseData) oc).setTemporalBytes(scaledDateTime,
									lenToUse, scale, true, 114);
					} else if (asParameterValue)
						((ParameterValue) oc).setNull(114);
					else {
						((BaseData) oc).setNull(114);
					}
				} else {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedShort();
					}

					if ((asValueSink) || ((short) lenToUse != -1)) {
						if (asParameterValue)
							((ParameterValue) oc).setTemporalString(
									this.stream.readString(lenToUse), true, 209);
						else
							((BaseData) oc).setTemporalString(this.stream.readString(lenToUse),
									true, 209);
					}
					else if (asParameterValue)
						((ParameterValue) oc).setNull(209);
					else
						((BaseData) oc).setNull(209);
				}
				break;
			}
			// datetimeoffset follows the same pattern, passing the scale and the
			// dateTimeOffsetAsTimestamp setting.
			case 43: {
				if (this.connection.getTdsVersion() > 3) {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedByte();
					}
					if (lenToUse != 0) {
						byte[] scaledDateTime = new byte[lenToUse];
						this.stream.readBytes(scaledDateTime, 0, lenToUse);
						if (asParameterValue)
							((ParameterValue) oc).setTemporalBytes(scaledDateTime,
									lenToUse, scale,
									((SQLServerImplConnection) this.connection.connection.protocol).dateTimeOffsetAsTimestamp,
									115);
						else
							((BaseData) oc).setTemporalBytes(scaledDateTime,
									lenToUse, scale,
									((SQLServerImplConnection) this.connection.connection.protocol).dateTimeOffsetAsTimestamp,
									115);
					} else if (asParameterValue)
						((ParameterValue) oc).setNull(115);
					else {
						((BaseData) oc).setNull(115);
					}
				} else {
					if (!asValueSink) {
						lenToUse = this.stream.readUnsignedShort();
					}

					if ((asValueSink) || ((short) lenToUse != -1)) {
						String valStr = this.stream.readString(lenToUse);
						if (asParameterValue)
							((ParameterValue) oc).setTemporalString(valStr,
									((SQLServerImplConnection) this.connection.connection.protocol).dateTimeOffsetAsTimestamp,
									210);
						else
							((BaseData) oc).setTemporalString(valStr,
									((SQLServerImplConnection) this.connection.connection.protocol).dateTimeOffsetAsTimestamp,
									210);
					}
					else if (asParameterValue)
						((ParameterValue) oc).setNull(210);
					else
						((BaseData) oc).setNull(210);
				}
				break;
			}
			// Fixed-width types carry no length and no NULL marker: tinyint is read unsigned, bit
			// as a signed byte, and smallint and int as signed values.
			case 48:
				if (asParameterValue)
					((ParameterValue) oc).setInt(this.stream.readUnsignedByte());
				else
					((BaseData) oc).setInt(this.stream.readUnsignedByte());
				break;
			case 50:
				if (asParameterValue)
					((ParameterValue) oc).setByte(this.stream.readByte());
				else
					((BaseData) oc).setByte(this.stream.readByte());
				break;
			case 52:
				if (asParameterValue)
					((ParameterValue) oc).setInt(this.stream.readShort());
				else
					((BaseData) oc).setInt(this.stream.readShort());
				break;
			case 56:
				if (asParameterValue)
					((ParameterValue) oc).setInt(this.stream.readInt());
				else
					((BaseData) oc).setInt(this.stream.readInt());
				break;
			// smalldatetime is kept as 4 raw bytes; datetime (61) below is kept as 8.
			case 58: {
				byte[] intVal = new byte[4];
				this.stream.readBytes(intVal, 0, 4);
				if (asParameterValue)
					((ParameterValue) oc).setBytes(intVal, 103);
				else
					((BaseData) oc).setBytes(intVal, 103);
				break;
			}
			case 59:
				if (asParameterValue)
					((ParameterValue) oc).setFloat(this.stream.readFloat());
				else
					((BaseData) oc).setFloat(this.stream.readFloat());
				break;
			// money: Java evaluates the two readInt calls left to right, so the first int read
			// becomes the first argument of ScaledDecimal.
			case 60:
				if (asParameterValue)
					((ParameterValue) oc).setNumeric(new ScaledDecimal(this.stream
							.readInt(), this.stream.readInt(), scale));
				else
					((BaseData) oc).setNumeric(new ScaledDecimal(this.stream
							.readInt(), this.stream.readInt(), scale));
				break;
			case 61: {
				byte[] datetime = new byte[8];
				this.stream.readBytes(datetime, 0, 8);
				if (asParameterValue)
					((ParameterValue) oc).setBytes(datetime, 102);
				else
					((BaseData) oc).setBytes(datetime, 102);
				break;
			}
			case 62:
				if (asParameterValue)
					((ParameterValue) oc).setDouble(this.stream.readDouble());
				else
					((BaseData) oc).setDouble(this.stream.readDouble());
				break;
			// sql_variant: a 4-byte total length, where 0 means NULL. Inside come the base type
			// byte, a property-length byte, the properties, and then the value, which is read by a
			// recursive call with asValueSink set.
			case 98: {
				int variantLength = this.stream.readInt();

				if (variantLength == 0) {
					((BaseData) oc).setNull(10);
					break;
				}
				// The 5-byte collation of character types goes into a shared scratch array.
				byte[] fixedArray = allocScratch(5);
				ConversionContext variantCharset = null;
				int rowValueLength = 0;
				short variantScale = 0;

				byte dataTypeToRead = this.stream.readByte();
				short propertyLength = this.stream.readUnsignedByte();

				// Binary types have a 2-byte maximum length property. Character types have a
				// 5-byte collation, which picks the charset, followed by a 2-byte length that is
				// dropped.
				switch (dataTypeToRead) {
				case -91:
				case -83:
				case 37:
				case 45:
					rowValueLength = this.stream.readUnsignedShort();
					break;
				case -89:
				case -81:
				case -25:
				case -17:
				case 39:
				case 47:
					this.stream.readBytes(fixedArray, 0, 5);
					variantCharset = this.connection.lookupCharset(this.connection.getCodePageName(fixedArray));
					this.stream.readUnsignedShort();
					break;
				case -15:
				case 34:
				case 35:
				case 38:
				case 55:
				case 63:
				case 98:
				case 99:
				case 104:
				case 109:
				case 110:
				case 111:
					// Check.verify(false) marks these base types as not allowed inside a
					// sql_variant.
					Check.verify("Unexpected sql_variant type.", false);
					break;
				case 36:
				case 40:
				case 48:
				case 50:
				case 52:
				case 56:
				case 58:
				case 59:
				case 60:
				case 61:
				case 62:
				case 122:
				case 127:
					// Fixed-width types must have no properties.
					Check.verify("Unexpected sql_variant property", propertyLength == 0);
					break;
				case 41:
				case 42:
				case 43:
					// time, datetime2 and datetimeoffset carry their scale as the property.
					variantScale = this.stream.readUnsignedByte();
					break;
				case 106:
				case 108:
					// decimal and numeric carry precision and then scale; the precision is passed
					// on as len and decides the BigDecimal path below.
					rowValueLength = this.stream.readUnsignedByte();
					variantScale = this.stream.readUnsignedByte();
					break;
				default:
					break;
				}

				// The value length is the total minus the type byte, the property-length byte and
				// the properties, e.g. an nvarchar with 7 property bytes and a total of 19 leaves
				// 10 bytes. The recursive call always writes into a BaseData.
				readSimpleValue(setType, oc, dataTypeToRead, variantCharset,
						rowValueLength, variantScale, true,
						variantLength - (2 + propertyLength), false);
				break;
			}
			// Nullable bit: a 1-byte length, where 0 means NULL, otherwise the byte value follows.
			case 104:
				if (this.stream.readByte() != 0) {
					if (asParameterValue)
						((ParameterValue) oc).setByte(this.stream.readByte());
					else
						((BaseData) oc).setByte(this.stream.readByte());
				} else if (asParameterValue)
					((ParameterValue) oc).setNull(1);
				else
					((BaseData) oc).setNull(1);
				break;
			// decimal and numeric: a 1-byte length (0 is NULL unless asValueSink is set), a sign
			// byte where 0 means negative, then a little-endian magnitude of length - 1 bytes,
			// read into a shared scratch array.
			case 106:
			case 108: {
				if (!asValueSink) {
					lenToUse = this.stream.readUnsignedByte();
				}

				if ((!asValueSink) && (lenToUse == 0)) {
					if (asParameterValue)
						((ParameterValue) oc).setNull(8);
					else
						((BaseData) oc).setNull();
					break;
				}
				short sign = this.stream.readUnsignedByte();
				lenToUse--;

				byte[] buff = allocScratch(lenToUse);

				this.stream.readBytes(buff, 0, lenToUse);
				// setType 10 asks for text, built by formatDecimal.
				if (setType == 10) {
					((BaseData) oc).setString(formatDecimal(buff, lenToUse, sign, scale));
					break;
				}
				// A len above 18 builds a BigDecimal; smaller ones go through ScaledDecimal.
				if (len > 18) {
					// reverse the little-endian magnitude for BigInteger
					int half = lenToUse / 2 - 1;
					int last = lenToUse - 1;
					// Example: for 5 bytes, half is 1, so bytes 1 and 3 and then 0 and 4 are
					// swapped while the middle byte stays; BigInteger then takes the big-endian
					// magnitude with the sign.
					for (int k = half; k >= 0; k--) {
						byte t = buff[last - k];
						buff[last - k] = buff[k];
						buff[k] = t;
					}
					BigInteger numerator = new BigInteger(
							sign == 0 ? -1 : 1, buff);
					if (asParameterValue)
						((ParameterValue) oc)
								.setBigDecimal(new BigDecimal(numerator, scale));
					else
						((BaseData) oc).setBigDecimal(new BigDecimal(numerator,
								scale));
					break;
				}
				if (asParameterValue) {
					((ParameterValue) oc).setNumeric(new ScaledDecimal(buff,
							sign == 0 ? -1 : 1, scale));
					break;
				}
				// A ScaledDecimal already held by the BaseData is refilled in place; otherwise a
				// new one is set.
				Object nv = ((BaseData) oc).getObject();

				if ((nv instanceof ScaledDecimal))
					((ScaledDecimal) nv).setFromBytes(buff,
							sign == 0 ? -1 : 1, scale);
				else
					((BaseData) oc).setNumeric(
							new ScaledDecimal(buff,
									sign == 0 ? -1 : 1, scale));
				break;
			}
			// floatn: length 4 is real, 8 is float, and any other length means NULL.
			case 109: {
				short floatLength = this.stream.readUnsignedByte();
				if (floatLength == 4) {
					if (asParameterValue)
						((ParameterValue) oc).setFloat(this.stream.readFloat());
					else
						((BaseData) oc).setFloat(this.stream.readFloat());
				} else if (floatLength == 8) {
					if (asParameterValue)
						((ParameterValue) oc).setDouble(this.stream.readDouble());
					else
						((BaseData) oc).setDouble(this.stream.readDouble());
				} else if (asParameterValue)
					((ParameterValue) oc).setNull(7);
				else
					((BaseData) oc).setNull();
				break;
			}
			// moneyn: length 0 means NULL, 8 is read as two ints, and other lengths go through
			// scratch bytes.
			case 110: {
				short moneyLength = this.stream.readUnsignedByte();
				if (moneyLength != 0) {
					if (moneyLength == 8) {
						if (asParameterValue)
							((ParameterValue) oc).setNumeric(new ScaledDecimal(
									this.stream.readInt(), this.stream.readInt(), scale));
						else
							((BaseData) oc).setNumeric(new ScaledDecimal(
									this.stream.readInt(), this.stream.readInt(), scale));
					} else {
						byte[] moneyBytes = allocScratch(moneyLength);
						this.stream.readBytes(moneyBytes, 0, moneyLength);
						if (asParameterValue)
							((ParameterValue) oc).setNumeric(new ScaledDecimal(moneyBytes, scale));
						else
							((BaseData) oc).setNumeric(new ScaledDecimal(moneyBytes, scale));
					}
				} else if (asParameterValue)
					((ParameterValue) oc).setNull(21);
				else
					((BaseData) oc).setNull(21);
				break;
			}
			// datetimen: 4 bytes are stored as a smalldatetime, anything else as a datetime.
			case 111: {
				short dateLength = this.stream.readUnsignedByte();
				if (dateLength != 0) {
					byte[] dateBytes = new byte[dateLength];
					this.stream.readBytes(dateBytes, 0, dateLength);
					if (dateLength == 4) {
						if (asParameterValue)
							((ParameterValue) oc).setBytes(dateBytes, 103);
						else
							((BaseData) oc).setBytes(dateBytes, 103);
					} else if (asParameterValue)
						((ParameterValue) oc).setBytes(dateBytes, 102);
					else
						((BaseData) oc).setBytes(dateBytes, 102);
				} else if (asParameterValue)
					((ParameterValue) oc).setNull(102);
				else
					((BaseData) oc).setNull();
				break;
			}
			// smallmoney: 4 bytes in a shared scratch array.
			case 122: {
				byte[] smallMoneyBytes = allocScratch(4);
				this.stream.readBytes(smallMoneyBytes, 0, 4);
				if (asParameterValue)
					((ParameterValue) oc).setNumeric(new ScaledDecimal(smallMoneyBytes,
							scale));
				else
					((BaseData) oc).setNumeric(new ScaledDecimal(smallMoneyBytes,
							scale));
				break;
			}
			// bigint: 8 bytes.
			case 127:
				if (asParameterValue)
					((ParameterValue) oc).setLong(this.stream.readLong());
				else
					((BaseData) oc).setLong(this.stream.readLong());
				break;
			// Any other type code fails with error 7005 and SQLState 08006, naming the type
			// through getDataTypeName.
			default: {
				String[] parm = { getDataTypeName(type) };
				throw this.connection.errorFactory.createException(7005, parm, "08006");
			}
			}
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Maps a TDS type to the value kind used by getValueObject, or to -1 for types without a case,
	 * such as sql_variant (98). A length of 65535 selects the large-value kind, xml follows the
	 * xmlType setting, temporal types depend on a TDS version above 3, and decimal and numeric
	 * change kind above precision 18.
	 */
	final int getJdbcType(byte tdsType, int length, int precision) {
		int jdbcType = -1;
		switch (tdsType) {
		case -91:
		case -83:
			if (length == 65535)
				jdbcType = 14;
			else
				jdbcType = 2;
			break;
		case -89:
		case -81:
		case -25:
		case -17:
			if (length == 65535)
				jdbcType = 18;
			else
				jdbcType = 10;
			break;
		case -15:
			switch (((SQLServerImplConnection) this.connection.connection.protocol).xmlType) {
			case -4:
				jdbcType = 14;
				break;
			case -1:
			case 2009:
				jdbcType = 18;
				break;
			default:
				break;
			}
			break;
		case 34:
			jdbcType = 14;
			break;
		case 35:
		case 99:
			jdbcType = 18;
			break;
		case 36:
			jdbcType = 101;
			break;
		case 38:
			if (length == 8)
				jdbcType = 5;
			else
				jdbcType = 4;
			break;
		case 40:
			if (this.connection.getTdsVersion() > 3)
				jdbcType = 112;
			else
				jdbcType = 207;
			break;
		case 41:
			if (this.connection.getTdsVersion() > 3)
				jdbcType = 113;
			else
				jdbcType = 208;
			break;
		case 42:
			if (this.connection.getTdsVersion() > 3)
				jdbcType = 114;
			else
				jdbcType = 209;
			break;
		case 43:
			if (this.connection.getTdsVersion() > 3)
				jdbcType = 115;
			else
				jdbcType = 210;
			break;
		case 48:
		case 52:
		case 56:
			jdbcType = 4;
			break;
		case 50:
		case 104:
			jdbcType = 1;
			break;
		case 58:
			jdbcType = 103;
			break;
		case 59:
			jdbcType = 6;
			break;
		case 60:
		case 110:
		case 122:
			jdbcType = 21;
			break;
		case 61:
			jdbcType = 102;
			break;
		case 62:
			jdbcType = 7;
			break;
		case 106:
		case 108:
			if (precision > 18)
				jdbcType = 8;
			else
				jdbcType = 21;
			break;
		case 109:
			if (length == 4)
				jdbcType = 6;
			else
				jdbcType = 7;
			break;
		case 111:
			if (length == 4)
				jdbcType = 103;
			else
				jdbcType = 102;
			break;
		case 127:
			jdbcType = 5;
			break;
		default:
			break;
		}
		return jdbcType;
	}

	/**
	 * Returns a holder for the value: oldObject when its type already matches, a default BaseData
	 * when the type has no mapping and there is no oldObject, and otherwise a new holder from the
	 * protocol.
	 */
	protected BaseData getValueObject(byte tdsType, int length, int precision,
			BaseData oldObject) {
		int jdbcType = getJdbcType(tdsType, length, precision);

		if ((oldObject == null) && (jdbcType == -1)) {
			return BaseData.createDefault(this.connection.connection);
		}

		if ((oldObject != null) && (oldObject.getType() == jdbcType)) {
			return oldObject;
		}
		return this.connection.connection.protocol
				.createValue(jdbcType, TypeCodes.DEFAULT);
	}

	/**
	 * Skips the body of an ORDER token using its 2-byte length.
	 */
	final void readColumnFlagsPlaceholder() throws UtilException,
			SQLException {
		int length = this.stream.readUnsignedShort();
		this.stream.skip(length);
	}

	/**
	 * Reads a COLMETADATA or ALTMETADATA token into a new ColumnList and column array and stores
	 * them under their key. For the main result it also reads the tokens that trail the metadata.
	 * It ends with the main result selected and an empty null bitmap sized to its columns.
	 */
	final void readColumnMetadata(byte type) throws UtilException,
			SQLException {
		this.exhausted = false;
		this.readState = 2;
		this.rowCount = 0;

		int columnCount = this.stream.readUnsignedShort();

		// A count of 65535 means no metadata, so the previous columns stay in place.
		if (columnCount == 65535) {
			return;
		}

		this.hasMetadata = true;
		Integer key;
		// ALTMETADATA carries a compute id, used as the key, then a count of by-columns whose
		// 2-byte ids are skipped.
		boolean dropped = type == -120;
		if (dropped) {
			key = new Integer(this.stream.readUnsignedShort());

			short byColumnCount = this.stream.readUnsignedByte();
			for (int i = 0; i < byColumnCount; i++)
				this.stream.readUnsignedShort();
		} else {
			key = ZERO_KEY;
		}

		this.currentMetadata = new ColumnList();
		this.metadataByKey.put(key, this.currentMetadata);
		this.columns = new ParameterMetaData2[columnCount];
		this.currentMetadata.setColumns(this.columns);

		this.columnsByKey.put(key, this.columns);
		// A key table appears only on main metadata, and only when the connection's pending flag
		// is set.
		if ((!dropped) && (this.connection.pending))
			this.encryptionInfo = readCekTable(this.stream);
		else {
			this.encryptionInfo = null;
		}
		// resultSetCount grows only while this reader has sent exactly one request.
		if (this.requestCount == 1) {
			this.resultSetCount += 1;
		}
		SQLServerImplConnection conn = (SQLServerImplConnection) this.connection.connection.protocol;

		for (int i = 0; i < columnCount; i++) {
			short aggregateOp = 0;
			int operandColumn = 0;
			ParameterMetaData2 column = new ParameterMetaData2(
					this.connection.connection);

			// Compute columns start with the aggregate operator and the operand column; these are
			// used to name unnamed columns.
			if (dropped) {
				aggregateOp = this.stream.readUnsignedByte();
				operandColumn = this.stream.readUnsignedShort();
			}

			boolean isEncrypted = readColumnFlags(column, this.connection,
					this.stream, true);

			// The cipher metadata of an encrypted column describes the plaintext base column. Its
			// collation, converters and raw collation are copied to the outer column, which keeps
			// the flags read above, and the base column gets its own type setup.
			if ((this.connection.pending) && (isEncrypted)) {
				EncryptionMetadata v = readCipherMetadata(this.stream, this.connection,
						this.encryptionInfo);

				v.getBaseColumn().flags = column.flags;
				column.rawValue = v.getBaseColumn().rawValue;
				column.collation = v.getBaseColumn().collation;
				column.streamConverter = v.getBaseColumn().streamConverter;
				column.charConverter = v.getBaseColumn().charConverter;

				column.setDelegate(v);
				setupColumnType(v.getBaseColumn(), conn, false, true);
			}

			// tdsType is taken before setupColumnType, which rewrites it for large types.
			byte tdsType = column.tdsType;
			// text, ntext and image (35, 99 and 34) carry the table name. Above TDS version 2 this
			// is a part count with up to four parts, the first of four being dropped; otherwise it
			// is a single name, kept only when it contains no dot.
			if ((tdsType == 35) || (tdsType == 99) || (tdsType == 34)) {
				if (this.connection.getTdsVersion() > 2) {
					byte tempCount = this.stream.readByte();
					if (tempCount >= 4) {
						this.stream
								.readString(this.stream.readUnsignedShort() << 1);
					}
					if (tempCount >= 3) {
						((ColumnInfo) column).catalog = this.stream
								.readString(this.stream.readUnsignedShort() << 1);
					}
					if (tempCount >= 2) {
						((ColumnInfo) column).schemaName = this.stream
								.readString(this.stream.readUnsignedShort() << 1);
					}
					if (tempCount >= 1)
						((ColumnInfo) column).tableName = this.stream
								.readString(this.stream.readUnsignedShort() << 1);
				}
				else {
					String tableName = this.stream
							.readString(this.stream.readUnsignedShort() << 1);
					if (tableName.indexOf('.') == -1)
						((ColumnInfo) column).tableName = tableName;
				}
			}

			// xml with a schema flag of 1 carries three names, which are read and dropped.
			if ((tdsType == -15)
					&& (this.stream.readByte() == 1)) {
				String schema = "";
				String name = "";

				this.stream.readString(this.stream.readByte() << 1);
				this.stream.readString(this.stream.readByte() << 1);
				this.stream.readString(this.stream.readUnsignedShort() << 1);
			}

			boolean isHierarchyId = false;

			// A -16 type carries four names. If the third is "hierarchyid" in any case,
			// isHierarchyId is set, and setupColumnType uses it to set the precision.
			if (tdsType == -16) {
				String cName = "";
				String tName = "";

				this.stream.readString(this.stream.readByte() << 1);
				this.stream.readString(this.stream.readByte() << 1);
				isHierarchyId = this.stream.readString(this.stream.readByte() << 1)
						.equalsIgnoreCase("hierarchyid");
				this.stream.readString(this.stream.readUnsignedShort() << 1);
			}

			((ColumnInfo) column).name = this.stream
					.readString(this.stream.readUnsignedByte() << 1);
			// Unnamed compute columns take their name from getAggregateName, e.g. "Sum(price)".
			if ((((ColumnInfo) column).name.length() == 0) && (dropped))
				((ColumnInfo) column).name = getAggregateName(aggregateOp, operandColumn);
			((ColumnInfo) column).label = ((ColumnInfo) column).name;

			setupColumnType(column, conn, isHierarchyId, false);

			// The encrypted column's delegate and base column take the final name and label.
			if ((this.connection.pending) && (isEncrypted)) {
				column.getDelegate().setAlias(((ColumnInfo) column).name);
				((ColumnInfo) column.getDelegate().getBaseColumn()).name = ((ColumnInfo) column).name;

				((ColumnInfo) column.getDelegate().getBaseColumn()).label = ((ColumnInfo) column).label;
			}

			this.currentMetadata.addColumn(column);
			this.columns[i] = column;
		}

		// After compute metadata, the main result is selected again. Main metadata first reads any
		// ALTMETADATA, ORDER, TABNAME and COLINFO tokens that follow, which may change the
		// selection, and then selects its own key again.
		if (dropped)
			selectMetadata(ZERO_KEY);
		else {
			readMetadataTrailer();
			selectMetadata(key);
		}

		// One bit per column, rounded up to whole bytes, e.g. 10 columns need 2 bytes.
		this.bitmapLength = ((this.columns.length + 7) / 8);
		this.nullBitmap = new byte[this.bitmapLength];
		this.usingBitmap = false;
	}

	/**
	 * Reads a TABNAME token into tableNames until its byte length is used up.
	 */
	final void readTableNames() throws UtilException, SQLException {
		int length = this.stream.readUnsignedShort();

		while (length > 0) {
			int consumed = 0;
			TableNameParts names = new TableNameParts();

			if (this.connection.getTdsVersion() > 2) {
				byte partCount = this.stream.readByte();
				// A fourth part, when present, is read and dropped.
				if (partCount >= 4) {
					int len = this.stream.readUnsignedShort() << 1;
					this.stream.readString(len);

					consumed += 2 + len;
				}
				if (partCount >= 3) {
					int len = this.stream.readUnsignedShort() << 1;
					names.catalog = this.stream.readString(len);
					consumed += 2 + len;
				}
				if (partCount >= 2) {
					int len = this.stream.readUnsignedShort() << 1;
					names.schema = this.stream.readString(len);
					consumed += 2 + len;
				}
				if (partCount >= 1) {
					int len = this.stream.readUnsignedShort() << 1;
					names.table = this.stream.readString(len);
					consumed += 2 + len;
				}

				this.tableNames.add(names);

				// Each part costs 2 length bytes plus its string, and the part count costs 1 byte;
				// e.g. schema "dbo" and table "t1" use (2 + 6) + (2 + 4) + 1 = 15.
				length -= consumed + 1;
			} else {
				// Older versions send one name per entry, kept only when it has no dot. An empty
				// entry still adds a TableNameParts, so the COLINFO ids line up.
				int len = this.stream.readUnsignedShort() << 1;
				if (len > 0) {
					String tableName = this.stream.readString(len);
					if (tableName.indexOf('.') == -1)
						names.table = tableName;
				}
				this.tableNames.add(names);

				length -= len + 2;
			}
		}
	}

	/**
	 * Reads a COLINFO token, one entry for each current column, and sets table names and the
	 * hidden and deferred flags.
	 */
	final void readColumnInfo() throws UtilException, SQLException {
		this.stream.readUnsignedShort();

		for (int i = 1; i <= this.columns.length; i++) {
			// The first byte of each entry is skipped.
			this.stream.readUnsignedByte();

			ColumnInfo column = this.columns[(i - 1)];

			// The table id is a 1-based position in tableNames; 0 or a number past the list leaves
			// the column's names unchanged.
			short tableId = this.stream.readUnsignedByte();
			if ((tableId != 0) && (tableId <= this.tableNames.size())) {
				TableNameParts names = (TableNameParts) this.tableNames
						.get(tableId - 1);
				column.catalog = names.catalog;
				column.schemaName = names.schema;
				column.tableName = names.table;
			}

			// Status bit 0x10 marks the column hidden and 0x8 marks it deferred; with 0x20 a name
			// follows, which is read and dropped.
			short status = this.stream.readUnsignedByte();

			if ((status & 0x10) != 0) {
				column.hidden = true;
			}
			if ((status & 0x8) != 0) {
				column.deferred = true;
			}
			if ((status & 0x20) != 0) {
				this.stream.readString(this.stream.readUnsignedByte() << 1);
			}
		}

		this.currentMetadata.invalidateCounts();
	}

	/**
	 * Handles an ALTROW met inside readToken. Only when readNextRow has left tokenState at COLMETA
	 * does it select the compute metadata for the row's id, push back the id and the token, and
	 * move to PENDING, so that the next readNextRow returns the row. In any other tokenState it
	 * fails with error 7004.
	 */
	final void readAltRow() throws UtilException, SQLException {
		if (this.tokenState == STATE_COLMETA) {
			int computeId = this.stream.readUnsignedShort();

			selectMetadata(new Integer(computeId));

			this.readState = 2;

			this.stream.unreadShort(computeId);
			this.stream.unreadByte((byte) -45);
			this.tokenState = STATE_PENDING;
		} else {
			String[] parm = { getTokenName((byte) -45) };
			throw this.connection.errorFactory.createException(7004, parm, "08006");
		}
	}

	/**
	 * Handles a ROW or NBCROW met inside readToken: it selects the main metadata again, marks rows
	 * as pending and pushes the token back, so that readNextRow reads it as a row.
	 */
	final void beginReadRow(byte tokenType) throws UtilException, SQLException {
		selectMetadata(ZERO_KEY);

		this.exhausted = false;
		this.readState = 2;
		this.rowCount = 0;
		this.stream.unreadByte(tokenType);

		this.tokenState = STATE_IDLE;
	}

	/**
	 * Both lookups use the same key, so currentMetadata and columns always belong to one result;
	 * an unknown key sets both to null.
	 */
	private final void selectMetadata(Integer key) {
		this.currentMetadata = ((ColumnList) this.metadataByKey.get(key));
		this.columns = ((ParameterMetaData2[]) this.columnsByKey
				.get(key));
	}

	/**
	 * Hands the current row's columns, up to 1-based column onEndOfColumn, to each column's
	 * listener.onStart and decrypts encrypted ones. With currentColumn 0, readRowsUpTo(3, ...)
	 * handles columns 1 to 3. Returns the last column handled, or column onEndOfColumn when it had
	 * already been read.
	 */
	public final ParameterMetaData2 readRowsUpTo(int onEndOfColumn, int flags)
			throws SQLException {
		ParameterMetaData2 col = null;

		if (this.usingBitmap) {
			while (onEndOfColumn > this.currentColumn) {
				int i = this.currentColumn;
				col = this.columns[i];

				byte marker = this.nullBitmap[i >> 3];

				// Columns marked null in the bitmap are set to NULL without touching the stream.
				// The others go to the listener, and a LargeBinaryValue is first told whether its
				// column is encrypted.
				if ((marker != 0) && ((marker & 1 << (i & 0x7)) != 0)) {
					col.valueType.setNull();
				} else {
					if ((col.listener instanceof LargeBinaryValue))
						((LargeBinaryValue) col.listener).setEncrypted(col
								.isEncrypted());
					col.listener.onStart(this);
				}
				this.currentColumn += 1;

				decryptColumn(col);
			}
		} else {
			while (onEndOfColumn > this.currentColumn) {
				int i = this.currentColumn;
				col = this.columns[i];

				if ((col.listener instanceof LargeBinaryValue))
					((LargeBinaryValue) col.listener).setEncrypted(col
							.isEncrypted());
				col.listener.onStart(this);
				this.currentColumn += 1;

				decryptColumn(col);
			}
		}

		// After the last column, finishRows may read trailing INFO tokens.
		if (this.currentColumn == this.columns.length) {
			finishRows();
		}

		// When nothing was read, the requested column had already been read, and it is returned as
		// it is.
		if (col == null) {
			col = this.columns[(onEndOfColumn - 1)];
		}

		return col;
	}

	/**
	 * Finishes the current row by passing every unread column to listener.onEnd, skipping
	 * bitmap-null columns as readRowsUpTo does, and then calls finishRows. A started row is
	 * finished this way before the next token is read.
	 */
	public final void drainRows() throws SQLException {
		int columnCount = this.columns.length;

		if (this.usingBitmap) {
			while (columnCount > this.currentColumn) {
				int i = this.currentColumn;
				byte marker = this.nullBitmap[i >> 3];

				if ((marker == 0) || ((marker & 1 << (i & 0x7)) == 0))
					this.columns[i].listener.onEnd(this);
				this.currentColumn += 1;
			}
		} else {
			while (columnCount > this.currentColumn) {
				this.columns[this.currentColumn].listener.onEnd(this);
				this.currentColumn += 1;
			}
		}
		finishRows();
	}

	/**
	 * When the connection's bufferCode is 12 or more and the row is complete, INFO tokens directly
	 * after it are read into the connection's messages.
	 */
	public void finishRows() throws SQLException {
		int columnCount = this.columns.length;

		int bufferCode = this.connection.bufferCode;

		if ((bufferCode >= 12)
				&& (this.currentColumn == columnCount)) {
			try {
				// consume INFO tokens that trail the last row
				while (this.stream.peekByteIs((byte) -85)) {
					this.stream.readByte();
					readInfo(this.connection.messages);
				}
			} catch (UtilException err) {
				throw this.connection.connection.getExceptionFactory().translateException(err);
			}
		}
	}

	/**
	 * Moves to the next row of the current result and returns true, or returns false when the
	 * result ends; the unread columns of the previous row are drained first. A ROW or NBCROW while
	 * tokenState is not IDLE, or an ALTROW not yet prepared, is pushed back and returns false, so
	 * readTokens can pass it to beginReadRow or readAltRow to switch metadata. Any other token is
	 * pushed back and read in state 2.
	 */
	public boolean readNextRow(WarningChain escape) throws SQLException {
		try {
			if ((this.rowCount > 0) && (this.currentColumn + 1 <= this.columns.length)) {
				drainRows();
			}

			if (this.usingBitmap) {
				// The bitmap is zeroed so that the next row starts with no NULL marks.
				for (int i = 0; i < this.bitmapLength; i++) {
					this.nullBitmap[i] = 0;
				}
				this.usingBitmap = false;
			}

			byte type = readTokenByte();

			if (type == 0) {
				this.exhausted = true;
				return false;
			}

			if ((type == -47) || (type == -46)) {
				if (this.tokenState != STATE_IDLE) {
					this.tokenState = STATE_ROW;
					this.stream.unreadByte(type);
					this.exhausted = true;
					this.rowCount = 0;
					return false;
				}

				this.currentColumn = 0;
				this.rowCount += 1;
				this.exhausted = false;
				// NBCROW: the null bitmap follows the token.
				if (type == -46) {
					this.stream.readBytes(this.nullBitmap, 0, this.bitmapLength);
					this.usingBitmap = true;
				}

				return true;
			}
			// An ALTROW after readAltRow (tokenState PENDING) has its compute id skipped, and the
			// row begins.
			if (type == -45) {
				if (this.tokenState == STATE_PENDING) {
					this.tokenState = STATE_ROW;

					this.stream.readUnsignedShort();
					this.currentColumn = 0;
					this.rowCount += 1;
					this.exhausted = false;
					return true;
				}

				// First sight of an ALTROW: it is pushed back for readAltRow, which runs when
				// readTokens reads it.
				this.tokenState = STATE_COLMETA;
				this.stream.unreadByte(type);
				this.exhausted = true;
				this.rowCount = 0;
				return false;
			}
			this.tokenState = STATE_IDLE;
			this.stream.unreadByte(type);

			// State 2 reads tokens up to the next result and pushes that result's first token
			// back.
			readTokens(2, escape);
			this.exhausted = true;
			return false;
		} catch (UtilException err) {
			// A stream failure ends the result, and the exception is not rethrown.
			this.exhausted = true;
		}
		return false;
	}

	/**
	 * Handles one token already read by readTokenByte and returns whether the read loop should go
	 * on. For metadata, state 2 pushes the token back and stops, state 1 reads it, state 4 reads
	 * it and goes on, and states 3 and 5 read it and drain its rows.
	 */
	protected boolean readToken(byte token, WarningChain escape)
			throws SQLException {
		boolean retval = true;
		try {
			switch (token) {
			case -127:
			case -120:
				if (this.state == 2) {
					this.stream.unreadByte(token);
					retval = false;
				} else if (this.state == 1) {
					readColumnMetadata(token);
					// The result of the look-ahead against the ERROR and INFO pair, the same check
					// readInfo uses, decides whether the loop goes on.
					retval = this.stream.readBytesEndingIn(1, this.expectedAck);
				}
				else if (this.state == 4) {
					readColumnMetadata(token);
					retval = true;
				} else if ((this.state == 5) || (this.state == 3)) {
					readColumnMetadata(token);
					// In compatibility mode with hasDoneFlag set, the loop stops after the
					// metadata so that the caller reads the rows itself, as executeIntQuery does.
					if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode())
							&& (this.hasDoneFlag)) {
						retval = false;
					} else {
						processPending(escape);
						retval = true;
					}
				}
				break;
			// TABNAME, COLINFO and ORDER outside a metadata trailer are skipped by length only in
			// state 3; in other states they fail with error 7003.
			case -92:
			case -91:
			case -87:
				if (this.state == 3) {
					int length = this.stream.readUnsignedShort();
					this.stream.skip(length);
					retval = true;
				} else {
					String[] parm = { getTokenName(token) };
					throw this.connection.errorFactory.createException(7003, parm, "08006");
				}
				break;
			case -86:
				readError();
				retval = true;
				break;
			case -85:
				retval = readInfo(escape);
				break;
			// RETURNVALUE: above TDS version 2 only the 2-byte length is read; otherwise the body
			// is skipped by its length.
			case -84:
				if (this.connection.getTdsVersion() > 2)
					this.stream.readUnsignedShort();
				else {
					int length = this.stream.readUnsignedShort();
					this.stream.skip(length);
				}
				retval = true;
				break;
			case -47:
			case -46:
				// Row tokens are pushed back by beginReadRow or readAltRow; states 3 and 5 then
				// drop the rows, and the other states stop so that the caller can read them.
				beginReadRow(token);
				if ((this.state == 3) || (this.state == 5)) {
					processPending(escape);
					retval = true;
				} else {
					retval = false;
				}
				break;
			case -45:
				readAltRow();
				if ((this.state == 3) || (this.state == 5)) {
					processPending(escape);
					retval = true;
				} else {
					retval = false;
				}
				break;
			case -29:
				readEnvChange(escape);
				break;
			case -3:
			case -2:
			case -1:
				retval = readDone(token);
				// A non-zero resultMode outside compatibility mode keeps the loop going past DONE
				// tokens.
				if ((this.resultMode != 0)
						&& !((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode()) {
					retval = true;
				}
				break;
			case 121:
				// RETURNSTATUS: its 4-byte value goes into returnValue.
				this.returnValue = this.stream.readInt();
				this.hasReturnValue = true;
				retval = true;
				break;
			default: {
				String[] parm = { getTokenName(token) };
				throw this.connection.errorFactory.createException(7003, parm, "08006");
			}
			}

			return retval;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Main read loop: sets state, reads tokens until readToken returns false or the reply ends,
	 * and throws any gathered error at the end.
	 */
	public void readTokens(int nextState, WarningChain escape)
			throws SQLException {
		this.state = nextState;

		boolean reexamineTransaction = false;
		try {
			// Except in state 2, the count, the read state and the gathered error start fresh.
			if (nextState != 2) {
				this.readState = 0;
				this.doneCount = -1;
				this.pendingError = null;
			}

			boolean more = true;
			while (more) {
				byte type = readTokenByte();

				// At the end of the reply readState becomes 1, or 3 when called under
				// processPending with saved state 5; state 5 keeps an existing 3. The connection
				// is then released.
				if (type == 0) {
					if ((nextState != 5) || (this.readState != 3)) {
						if (this.savedState == 5)
							this.readState = 3;
						else {
							this.readState = 1;
						}
					}
					more = false;

					releaseConnection();
				} else {
					// An ERROR token marks that the transaction state must be checked afterwards.
					if (type == -86) {
						reexamineTransaction = true;
					}

					more = readToken(type, escape);
				}

			}

		} finally {
			// after a server error, check whether the transaction is still open
			if ((((SQLServerImplConnection) this.connection.connection.protocol).isCompatibilityMode())
					&& (reexamineTransaction)) {
				// In compatibility mode after an error, the server's transaction count is queried.
				// A count of 0 with an open transaction records error 7036 and rolls back, 1 marks
				// a transaction as open, and any other count records error 7035.
				int count = executeIntQuery(" SET FMTONLY OFF SELECT @@TRANCOUNT ");

				switch (count) {
				case 0:
					if (this.connection.transactionId != 0L) {
						this.pendingError = this.connection.errorFactory
								.createException(this.pendingError, 1, 7036);
						this.connection.transactionId = 0L;
						this.connection.connection.rollback();
					}
					break;
				case 1:
					if (this.connection.transactionId != 1L) {
						this.connection.transactionId = 1L;
					}
					break;
				default: {
					String[] parm = { String.valueOf(count) };
					this.pendingError = this.connection.errorFactory.createException(
							this.pendingError, 1, 7035, parm);
				}
				}

			}

			// Thrown from the finally block, the gathered error replaces any exception already
			// leaving the try block.
			if (this.pendingError != null)
				throw this.pendingError;
		}
	}

	/**
	 * Runs a one-column query on the same stream through a helper TdsSqlCommand and returns the
	 * first row's int. A result of 1 becomes 0 when the next token is a DONE whose status is
	 * exactly 17.
	 */
	private final int executeIntQuery(String query) throws SQLException {
		try {
			TdsSqlCommand handler = new TdsSqlCommand(this.connection,
					this.stream, this.valueSink);
			handler.setSql(query);
			// hasDoneFlag makes readTokens(3) stop after the metadata, so that the row can be read
			// here.
			handler.hasDoneFlag = true;
			handler.executeCommand((SqlServerStatement) null);
			handler.readTokens(3, null);
			handler.readNextRow(null);

			handler.readRowsUpTo(1, 4);
			int retval = handler.getColumn(1).valueType.getInt();

			if ((retval == 1) && (readTokenByte() == -3)
					&& (this.stream.readUnsignedShort() == 17))
				retval = 0;
			handler.releaseConnection();

			return retval;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Reads and drops the remaining rows of the current result when rows are pending and the
	 * result is not exhausted. state is kept in savedState during the loop, because readNextRow
	 * reads tokens in state 2, and it is restored afterwards.
	 */
	public void processPending(WarningChain escape) throws SQLException {
		if ((this.readState == 2)
				&& (!this.exhausted)) {
			this.savedState = this.state;
			this.cancelPending = false;

			while (readNextRow(escape))
				;
			this.state = this.savedState;
			this.savedState = 0;

			this.exhausted = false;
		}
	}

	/**
	 * Name for an unnamed compute column. With lowerCaseAggregates it is only a lower-case short
	 * form, e.g. "sum"; otherwise it is getAggregateLabel's label around the name of the operand
	 * column in the main result, e.g. "Sum(price)".
	 */
	private final String getAggregateName(int op, int column) {
		if (((SQLServerImplConnection) this.connection.connection.protocol).lowerCaseAggregates) {
			switch (op) {
			case 75:
				return "cnt";
			case 77:
				return "sum";
			case 79:
				return "avg";
			case 81:
				return "min";
			case 82:
				return "max";
			case 48:
				return "stdev";
			case 49:
				return "stdevp";
			case 50:
				return "var";
			case 51:
				return "varp";
			}
			return "Unknow Operation";
		}

		String op_label = getAggregateLabel(op);
		ColumnList metadata = (ColumnList) this.metadataByKey.get(ZERO_KEY);
		String name = metadata.getColumn(column).name;

		return op_label + "(" + name + ")";
	}

	private final String getAggregateLabel(int op) {
		switch (op) {
		case 75:
			return "Count";
		case 77:
			return "Sum";
		case 79:
			return "Avg";
		case 81:
			return "Min";
		case 82:
			return "Max";
		case 48:
			return "StDev";
		case 49:
			return "StDevP";
		case 50:
			return "Var";
		case 51:
			return "VarP";
		}
		return "Unknow Operation";
	}

	/**
	 * Hook that does nothing by default.
	 */
	public void onFlush(WarningChain escape) throws SQLException {
	}

	/**
	 * Reads the tokens that may follow main metadata (ALTMETADATA, ORDER, TABNAME and COLINFO) in
	 * any order, and pushes back the first token of any other kind. COLINFO resolves its table ids
	 * against the names read so far.
	 */
	private final void readMetadataTrailer() throws UtilException, SQLException {
		this.tableNames.clear();
		while (true) {
			byte token = readTokenByte();
			// The reply ending here fails with UtilException 1001.
			if (token == 0) {
				throw new UtilException(1001, true);
			}
			if (token == -120)
				readColumnMetadata(token);
			else if (token == -87)
				readColumnFlagsPlaceholder();
			else if (token == -92)
				readTableNames();
			else if (token == -91) {
				readColumnInfo();
			} else {
				this.stream.unreadByte(token);
				return;
			}
		}
	}

	protected abstract void executeCommand(SqlServerStatement statement)
			throws SQLException;

	public void processCommand(SqlServerStatement statement,
			WarningChain escape) throws SQLException {
		executeCommand(statement);
	}

	/**
	 * Returns a cached array for lengths 1 to 16, created on first use, and a fresh array for any
	 * other length. A cached array is shared by every caller asking for that length, so a value
	 * read into it is overwritten by the next request of the same length.
	 */
	private final byte[] allocScratch(int length) {
		byte[] retval = null;

		switch (length) {
		case 1:
			if (this.scratchBuffer1 == null)
				this.scratchBuffer1 = new byte[1];
			retval = this.scratchBuffer1;
			break;
		case 2:
			if (this.scratchBuffer2 == null)
				this.scratchBuffer2 = new byte[2];
			retval = this.scratchBuffer2;
			break;
		case 3:
			if (this.scratchBuffer3 == null)
				this.scratchBuffer3 = new byte[3];
			retval = this.scratchBuffer3;
			break;
		case 4:
			if (this.scratchBuffer4 == null)
				this.scratchBuffer4 = new byte[4];
			retval = this.scratchBuffer4;
			break;
		case 5:
			if (this.scratchBuffer5 == null)
				this.scratchBuffer5 = new byte[5];
			retval = this.scratchBuffer5;
			break;
		case 6:
			if (this.scratchBuffer6 == null)
				this.scratchBuffer6 = new byte[6];
			retval = this.scratchBuffer6;
			break;
		case 7:
			if (this.scratchBuffer7 == null)
				this.scratchBuffer7 = new byte[7];
			retval = this.scratchBuffer7;
			break;
		case 8:
			if (this.scratchBuffer8 == null)
				this.scratchBuffer8 = new byte[8];
			retval = this.scratchBuffer8;
			break;
		case 9:
			if (this.scratchBuffer9 == null)
				this.scratchBuffer9 = new byte[9];
			retval = this.scratchBuffer9;
			break;
		case 10:
			if (this.scratchBuffer10 == null)
				this.scratchBuffer10 = new byte[10];
			retval = this.scratchBuffer10;
			break;
		case 11:
			if (this.scratchBuffer11 == null)
				this.scratchBuffer11 = new byte[11];
			retval = this.scratchBuffer11;
			break;
		case 12:
			if (this.scratchBuffer12 == null)
				this.scratchBuffer12 = new byte[12];
			retval = this.scratchBuffer12;
			break;
		case 13:
			if (this.scratchBuffer13 == null)
				this.scratchBuffer13 = new byte[13];
			retval = this.scratchBuffer13;
			break;
		case 14:
			if (this.scratchBuffer14 == null)
				this.scratchBuffer14 = new byte[14];
			retval = this.scratchBuffer14;
			break;
		case 15:
			if (this.scratchBuffer15 == null)
				this.scratchBuffer15 = new byte[15];
			retval = this.scratchBuffer15;
			break;
		case 16:
			if (this.scratchBuffer16 == null)
				this.scratchBuffer16 = new byte[16];
			retval = this.scratchBuffer16;
			break;
		default:
			retval = new byte[length];
		}

		return retval;
	}

	/**
	 * Formats a little-endian decimal magnitude as text; a sign of 0 means
	 * negative.
	 */
	public String formatDecimal(byte[] bytes, int length, int sign, int scale) {
		// pos is the next slot to fill, moving left from index 41.
		int pos = 41;
		int index = 0;
		int len = 0;

		int last_index = length - 1;
		// Zero bytes at the high end are trimmed, keeping at least one byte.
		while ((last_index != 0) && (bytes[last_index] == 0)) {
			last_index--;
			length--;
		}

		int src_index = 0;

		if (this.charBuffer == null)
			this.charBuffer = new char[42];
		if (this.digitBuffer == null) {
			this.digitBuffer = new int[6];
		}

		// pack the bytes into 24-bit digits
		for (; length > 2; length -= 3) {
			// Example: the 3 bytes 01 02 03 pack into 0x030201.
			this.digitBuffer[index] = ((bytes[(src_index++)] & 0xFF)
					| ((bytes[(src_index++)] & 0xFF) << 8) | ((bytes[(src_index++)] & 0xFF) << 16));
			index++;
		}

		// One or two leftover bytes form a last, smaller digit; with none left, index steps back
		// to the last digit filled.
		if (length == 2)
			this.digitBuffer[index] = ((bytes[(src_index++)] & 0xFF) | ((bytes[src_index] & 0xFF) << 8));
		else if (length == 1)
			this.digitBuffer[index] = (bytes[src_index] & 0xFF);
		else
			index--;

		// l is the index of the highest non-zero 24-bit digit.
		int l = index;
		do {
			int r = 0;

			// divide by 100, emitting two decimal digits per pass
			for (int i = l; i >= 0; i--) {
				// Long division of the base-2^24 number by 100: the remainder of each higher digit
				// carries into the next one as r << 24.
				int temp = this.digitBuffer[i] + (r << 24);
				int quotient = temp / 100;
				r = temp - quotient * 100;
				this.digitBuffer[i] = quotient;
			}

			// When the top digit drops to 0, the number becomes one digit shorter.
			if (this.digitBuffer[l] == 0) {
				l--;
			}

			// Two characters per pass, ones then tens, with the point placed once scale digits
			// have been written. For 12345 at scale 2 the remainders are 45, 23 and 1, which fill
			// "0123.45" from the right.
			len++;
			this.charBuffer[pos--] = ONES_DIGITS[r];
			if (len == scale) {
				this.charBuffer[pos--] = '.';
			}
			len++;
			this.charBuffer[pos--] = TENS_DIGITS[r];
			if (len == scale) {
				this.charBuffer[pos--] = '.';
			}

		} while (l >= 0);

		// With fewer digits than scale, zeros pad it and "0." leads, e.g. 5 at scale 3 gives
		// "0.005". Exactly scale digits get a leading "0", e.g. "0.1234". Otherwise a leading '0'
		// from the last pass is dropped unless the point follows it.
		if (scale > len) {
			while (scale > len) {
				len++;
				this.charBuffer[pos--] = '0';
			}

			this.charBuffer[pos--] = '.';
			this.charBuffer[pos--] = '0';
		} else if (scale == len) {
			this.charBuffer[pos--] = '0';
		} else if ((this.charBuffer[(pos + 1)] == '0')
				&& (this.charBuffer[(pos + 2)] != '.')) {
			pos++;
		}

		// A sign of 0 adds a leading minus.
		if (sign == 0) {
			this.charBuffer[pos--] = '-';
		}

		// The characters from pos + 1 through 41; for 12345 at scale 2 this is "123.45".
		return new String(this.charBuffer, pos + 1, 41 - pos);
	}

	/**
	 * Every token byte passes through here. The current statement checks for cancellation first,
	 * then a one-shot cancelPending fails with error 6078 and SQLState HY008; otherwise the byte
	 * is stored in lastToken.
	 */
	public final byte readTokenByte() throws SQLException {
		SqlServerStatement current = this.connection.getCurrentRequest();

		if (current != null) {
			current.checkCancel(false);
		}

		if (this.cancelPending) {
			this.cancelPending = false;
			throw this.connection.errorFactory.createException(6078, "HY008");
		}
		try {
			this.lastToken = this.stream.readByte();
			return this.lastToken;
		} catch (UtilException err) {
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Reads the rest of the reply, dropping rows, until readState is 1. Each readTokens(1) call
	 * stops at the next result, whose rows processPending then drops on the next pass.
	 */
	public void drainToEnd(WarningChain escape) throws SQLException {
		while (this.readState != 1) {
			processPending(escape);

			readTokens(1, escape);
		}
	}

	/**
	 * Same as drainToEnd, but only when rows are pending or a count was just read (readState 2 or
	 * 3); beginRead uses it on the connection's previous reader.
	 */
	public void drainIfReading(WarningChain escape)
			throws SQLException {
		if ((this.readState == 2) || (this.readState == 3)) {
			while (this.readState != 1) {
				processPending(escape);

				readTokens(1, escape);
			}
		}
	}

	/**
	 * Reads a large value with an 8-byte total length, where -1 means NULL, into oc as a binary or
	 * character stream backed by a PagedTempBuffer. The types handled are -91, -89, -25 and -15,
	 * which setupColumnType names varbinary, varchar, nvarchar and xml.
	 */
	final void readLongValue(int setType, Object oc, byte type,
			ConversionContext charset, boolean asParameterValue) throws SQLException {
		try {
			long len = this.stream.readLong();
			// The kind of NULL follows the type: the binary kind for -91, the character kind for
			// -89 and -25, and for xml the character kind only when xmlType is -1 or 2009. Other
			// types are left untouched.
			if (len == -1L) {
				switch (type) {
				case -91:
					if (asParameterValue)
						((ParameterValue) oc).setNull(2);
					else
						((BaseData) oc).setNull(2);
					break;
				case -89:
				case -25:
					if (asParameterValue)
						((ParameterValue) oc).setNull(10);
					else
						((BaseData) oc).setNull(10);
					break;
				case -15: {
					short xmlType = ((SQLServerImplConnection) this.connection.connection.protocol).xmlType;
					if ((xmlType != -1) && (xmlType != 2009)) {
						if (asParameterValue)
							((ParameterValue) oc).setNull(2);
						else
							((BaseData) oc).setNull(2);
					} else if (asParameterValue)
						((ParameterValue) oc).setNull(10);
					else
						((BaseData) oc).setNull(10);
					break;
				}
				default:
					break;
				}
			} else {
				int maxChunkSize;
				// The buffer page size is the connection's lobChunkSize, or 2048 when it is not
				// set.
				if (this.connection.lobChunkSize > 0)
					maxChunkSize = this.connection.lobChunkSize;
				else {
					maxChunkSize = 2048;
				}
				long[] totalLength = new long[1];
				PagedTempBuffer accumulator = null;
				// Everything except -91, and xml with xmlType -4, reads the full length through
				// readStream. -89 decodes with the column charset and sets the stream back to the
				// connection's charset; -25 and xml use the stream's current charset.
				if ((type != -91)
						&& ((type != -15) || (((SQLServerImplConnection) this.connection.connection.protocol).xmlType != -4))) {
					ConversionContext valueCharset = null;
					switch (type) {
					case -89:
						valueCharset = charset;
						this.stream.charCodec = this.connection.currentCharset;
						break;
					case -25:
					case -15:
						valueCharset = this.stream.charCodec;
						break;
					default:
						break;
					}

					// The 8-byte length is cast to int here.
					accumulator = readStream(maxChunkSize, this.stream,
							(int) len, valueCharset, true, totalLength, true,
							accumulator, this.connection.errorFactory);
				} else {
					// binary data arrives as a sequence of length-prefixed chunks
					boolean isFirst = true;
					int chunkLength = this.stream.readInt();

					// A first chunk length of 0 still calls readStream once, so an empty buffer
					// exists; later, a 0 length ends the chunks.
					if (chunkLength == 0) {
						accumulator = readStream(maxChunkSize, this.stream,
								chunkLength, null, isFirst, totalLength, false,
								accumulator, this.connection.errorFactory);
					}

					while (chunkLength != 0) {
						accumulator = readStream(maxChunkSize, this.stream,
								chunkLength, null, isFirst, totalLength, false,
								accumulator, this.connection.errorFactory);

						chunkLength = this.stream.readInt();
						isFirst = false;
					}
				}

				// The buffer's input stream becomes the value, and for xml the kind again follows
				// xmlType.
				switch (type) {
				case -91:
					if (asParameterValue)
						((ParameterValue) oc).setBinaryStream(accumulator.getInputStream());
					else
						((BaseData) oc).setBinaryStream(accumulator.getInputStream());
					break;
				case -89:
				case -25:
					if (asParameterValue)
						((ParameterValue) oc).setCharacterStream(accumulator.getInputStream());
					else
						((BaseData) oc).setCharacterStream(accumulator.getInputStream());
					break;
				case -15: {
					short xmlType = ((SQLServerImplConnection) this.connection.connection.protocol).xmlType;
					if ((xmlType != -1) && (xmlType != 2009)) {
						if (asParameterValue)
							((ParameterValue) oc).setBinaryStream(accumulator.getInputStream());
						else
							((BaseData) oc).setBinaryStream(accumulator.getInputStream());
					} else if (asParameterValue)
						((ParameterValue) oc).setCharacterStream(accumulator.getInputStream());
					else
						((BaseData) oc).setCharacterStream(accumulator.getInputStream());
					break;
				}
				default:
					break;
				}
			}
		}
		catch (UtilException err)
		{
			throw this.connection.errorFactory.translateException(err);
		}
	}

	/**
	 * Appends len bytes from inStream to accumulator, converting through charset when one is
	 * given, and adds the number of bytes written to totalLength[0]. The first chunk resets a used
	 * accumulator and the running total; later chunks are written at the running total's offset. A
	 * null accumulator is created with maxBufLen.
	 */
	public PagedTempBuffer readStream(int maxBufLen, PacketStream inStream,
			int len, ConversionContext charset, boolean isFirst,
			long[] totalLength, boolean appendBuffer,
			PagedTempBuffer accumulator, ExceptionFactory errorFactory) throws SQLException {
		try {
			if (accumulator == null) {
				accumulator = new PagedTempBuffer(maxBufLen);
			} else if ((isFirst) && (!accumulator.clean)) {
				accumulator.reset(2);
			}

			if (isFirst) {
				totalLength[0] = 0L;
			}
			if (charset == null) {
				// Raw copy in pieces of at most 16384 bytes; e.g. 40000 bytes take 16384, 16384
				// and 7232.
				byte[] buffer = this.connection.acquireBuffer(16384);
				int byteCount;
				for (; len > 0; len -= byteCount) {
					byteCount = inStream.readBytes(buffer, 0, Math.min(
							16384, len));
					totalLength[0] += (long) accumulator.writeBytesAt(totalLength[0],
							buffer, 0, byteCount);
				}
			}
			else {
				boolean hasError = false;
				UtilException decryptionException = null;
				int byteCount = 0;
				byte[] buffer = this.connection.acquireBuffer(16384);

				// With a charset, the len bytes are read through the charset's input stream until
				// it ends.
				InputStream in = charset.openInputStream(
						inStream.openStream(len, appendBuffer), len);

				while (byteCount != -1) {
					byteCount = in.read(buffer, 0, 16384);

					try {
						if ((byteCount != -1) && (!hasError))
							totalLength[0] += (long) accumulator.writeBytesAt(totalLength[0],
									buffer, 0, byteCount);
					} catch (UtilException e) {
						// keep consuming the stream, report the first failure afterwards
						in.skip(len);
						decryptionException = e;
						hasError = true;
					}
				}
				if (decryptionException != null) {
					throw decryptionException;
				}
			}
			return accumulator;
		}
		catch (Exception err) {
			// Any exception, including the rethrown one, is translated by errorFactory.
			throw errorFactory.translateException(err);
		}
	}

	public void setResultMode(int resultMode) {
		this.resultMode = resultMode;
	}

	/**
	 * Reads the column encryption key table: a 2-byte count, then that many entries. A count of 0
	 * gives null.
	 */
	private final CekTable readCekTable(PacketStream stream)
			throws UtilException {

		short tableSize = stream.readShort();

		if (0 != tableSize) {

			CekTable pKeyTable = new CekTable(tableSize);

			for (int i = 0; i < tableSize; ++i) {
				pKeyTable.setEntry(i, readCekEntry(stream));
			}
			return pKeyTable;
		}

		return null;
	}

	/**
	 * One key entry: database id, key id and key version (4 bytes each), an 8-byte metadata
	 * version, and a 1-byte count of encrypted key values. Each value has a 2-byte byte length, a
	 * key store name with a 1-byte character count, a key path with a 2-byte count, and an
	 * algorithm name with a 1-byte count.
	 */
	private final CekValueList readCekEntry(PacketStream stream)
			throws UtilException {

		int databaseId = stream.readInt();
		int cekId = stream.readInt();
		int cekVersion = stream.readInt();

		byte[] cekMdVersion = new byte[8];
		stream.readBytes(cekMdVersion, 0, 8);

		short valueCount = stream.readUnsignedByte();
		CekValueList pCekValueList = new CekValueList(valueCount);

		for (int j = 0; j < valueCount; ++j) {

			short cekLen = stream.readShort();
			byte[] pbEcnryptedCek = new byte[cekLen];
			stream.readBytes(pbEcnryptedCek, 0, cekLen);

			String keyStoreName = stream.readString(stream.readUnsignedByte() << 1);

			String keyStorePath = stream.readString(stream.readShort() << 1);

			String asymmetricAlgorithm = stream.readString(stream.readUnsignedByte() << 1);

			pCekValueList.addValue(pbEcnryptedCek, databaseId, cekId,
					cekVersion, cekMdVersion, keyStorePath, keyStoreName,
					asymmetricAlgorithm);
		}

		return pCekValueList;
	}

	/**
	 * Reads one column's encryption block: a key table entry index (only when a table exists), the
	 * plaintext type via readColumnFlags without flags, and the algorithm id. Id 0 is followed by
	 * a name whose 1-byte length is used as the byte count; id 2 gets a fixed name. Encryption
	 * type and normalization version bytes come last.
	 */
	private final EncryptionMetadata readCipherMetadata(
			PacketStream stream, TdsConnection connection, CekTable cekTable)
			throws SQLException, UtilException {
		short entryIdOfCek = 0;
		if (null != cekTable)
			entryIdOfCek = stream.readShort();

		ParameterMetaData2 column = new ParameterMetaData2(
				connection.connection);
		readColumnFlags(column, connection, stream, false);

		byte algoId = (byte) stream.readUnsignedByte();
		String algoName = null;

		if (0 == algoId) {
			algoName = stream.readString(stream.readUnsignedByte());
		}

		if (2 == algoId)
			algoName = "AEAD_AES_256_CBC_HMAC_SHA256";
		byte encTypedDet = (byte) stream.readUnsignedByte();

		byte nnormVersion = (byte) stream.readUnsignedByte();

		EncryptionMetadata v = new EncryptionMetadata(
				null == cekTable ? null : cekTable.getEntry(entryIdOfCek),
				entryIdOfCek, algoId, algoName, encTypedDet, nnormVersion);
		v.setBaseColumn(column);

		return v;
	}

	/**
	 * Reads a column's user type, its flags (when readFlagsToColumn is set), its type byte and its
	 * type info into column. Returns whether flag 0x800 marks the column encrypted; without the
	 * flags field it returns false.
	 */
	private final boolean readColumnFlags(ParameterMetaData2 column,
			TdsConnection connection, PacketStream stream, boolean readFlagsToColumn)
			throws UtilException, SQLException {
		int i = 0;

		// The user type is 4 bytes above TDS version 2 and 2 bytes otherwise.
		if (connection.getTdsVersion() > 2)
			column.setUserType(stream.readInt());
		else {
			column.setUserType(stream.readUnsignedShort());
		}

		boolean isEncrypted = false;
		if (readFlagsToColumn) {
			int flags = stream.readUnsignedShort();
			column.flags = flags;
			if ((flags & 0x800) != 0) {
				isEncrypted = true;
			}
		}

		byte tdsType = stream.readByte();
		column.tdsType = tdsType;

		// The length field is 2 bytes for the varbinary, varchar, binary, char, nvarchar, nchar
		// and -16 types, 4 for image, text and ntext, and 1 for guid and the nullable numeric, bit
		// and date types. Fixed types read none and keep 0.
		switch (tdsType) {
		case -91:
		case -89:
		case -83:
		case -81:
		case -25:
		case -17:
		case -16:
			i = stream.readUnsignedShort();
			break;
		case 34:
		case 35:
		case 99:
			i = (int) stream.readUnsignedInt();
			break;
		case 36:
		case 38:
		case 104:
		case 106:
		case 108:
		case 109:
		case 110:
		case 111:
			i = stream.readUnsignedByte();
			break;
		case 98:
			// sql_variant lengths are the 4-byte value minus 9.
			i = (int) stream.readUnsignedInt() - 9;
			break;
		default:
			break;
		}

		// time, datetime2 and datetimeoffset carry a scale, and their length is looked up from it,
		// plus 3 for datetime2 and 5 for datetimeoffset.
		if (tdsType == 41) {
			short s = stream.readUnsignedByte();
			((ColumnInfo) column).scale = s;
			i = TemporalCodec.SCALE_LENGTHS[s];
		} else if (tdsType == 42) {
			short s = stream.readUnsignedByte();
			((ColumnInfo) column).scale = s;
			i = TemporalCodec.SCALE_LENGTHS[s] + 3;
		} else if (tdsType == 43) {
			short s = stream.readUnsignedByte();
			((ColumnInfo) column).scale = s;
			i = TemporalCodec.SCALE_LENGTHS[s] + 3 + 2;
		}

		column.length = i;

		// decimal and numeric carry precision, then scale.
		if ((tdsType == 106) || (tdsType == 108)) {
			((ColumnInfo) column).precision = stream.readUnsignedByte();
			((ColumnInfo) column).scale = stream.readUnsignedByte();
		}

		// From TDS version 2, character types carry a 5-byte collation in a shared scratch array,
		// which is kept as rawValue. varchar, char and text take their charset from it; nvarchar,
		// nchar and ntext stream with the connection's charset.
		if (connection.getTdsVersion() >= 2) {
			byte[] tmp = allocScratch(5);
			switch (tdsType) {
			case -89:
			case -81:
			case 35:
				stream.readBytes(tmp, 0, 5);

				column.charConverter = connection.lookupCharset(connection.getCodePageName(tmp));
				column.streamConverter = column.charConverter;
				column.rawValue = tmp;
				break;
			case -25:
			case -17:
			case 99:
				stream.readBytes(tmp, 0, 5);

				column.streamConverter = connection.currentCharset;
				column.rawValue = tmp;
				break;
			default:
				break;
			}

		} else if ((tdsType == -81) || (tdsType == -89) || (tdsType == 35)) {
			column.charConverter = connection.currentCharset;
			column.streamConverter = connection.currentCharset;
		}

		return isEncrypted;
	}

	/**
	 * Fills in a column's SQL type, name, size, precision, signedness, searchability and value
	 * holder from its TDS type and length, then sets nullability, identity, case and write access
	 * from its flags. Large types set value to their handler, which hasLobHandlers and
	 * releaseColumns use. varbinary, varchar and nvarchar of length 65535 have their tdsType
	 * rewritten to the image, text and ntext codes. Unknown types fail with error 7005.
	 */
	private final void setupColumnType(ParameterMetaData2 column, SQLServerImplConnection connection,
			boolean isHierarchyId2BinarySupported, boolean isEncrypted) throws SQLException {
		int userType = column.getUserType();
		int length = column.length;
		switch (column.tdsType) {
		case -91:
		case -16:
			// varbinary, and -16 when it is not hierarchyid, below 65535: the display size is
			// twice the length, e.g. 16 gives 32.
			if ((length != 65535) && (!isHierarchyId2BinarySupported)) {
				((ColumnInfo) column).precision = length;
				((ColumnInfo) column).displaySize = (((ColumnInfo) column).precision << 1);
				column.searchable = 4;
				column.signed = false;
				column.setJdbcType(-3);
				((ColumnInfo) column).typeName = "varbinary";
				column.valueType = new VarBinaryData(((AbstractProtocol) connection).connection, length);

				column.internalType = 164;
				break;
			}
			((ColumnInfo) column).displaySize = 2147483647;
			((ColumnInfo) column).precision = 2147483647;
			// hierarchyid keeps its real length as precision and twice that as display size, while
			// still being typed as varbinary(max).
			if (isHierarchyId2BinarySupported) {
				((ColumnInfo) column).precision = length;
				((ColumnInfo) column).displaySize = length << 1;
			}
			column.signed = false;
			column.searchable = 1;
			column.setJdbcType(-4);
			((ColumnInfo) column).typeName = "varbinary(max)";

			column.lob = true;

			// From here on the column is read as an image-type large value.
			column.tdsType = 34;
			column.valueType = new LargeBinaryValue(((AbstractProtocol) connection).connection,
					78);

			column.internalType = 78;
			column.value = ((SqlVariantHandler) column.valueType);
			break;
		case -89:
			// 65535 marks varchar(max), which is read as a text-type stream.
			if (length == 65535) {
				((ColumnInfo) column).displaySize = 2147483647;
				((ColumnInfo) column).precision = 2147483647;
				column.signed = false;
				column.searchable = 4;
				column.setJdbcType(-1);
				column.internalType = 18;
				((ColumnInfo) column).typeName = "varchar(max)";

				column.lob = true;

				column.tdsType = 35;
				column.valueType = new CharStreamValue(((AbstractProtocol) connection).connection,
						column.charConverter);

				column.internalType = 76;
				column.value = ((SqlVariantHandler) column.valueType);
			} else {
				((ColumnInfo) column).displaySize = length;
				((ColumnInfo) column).precision = length;
				column.searchable = 4;
				column.signed = false;
				column.setJdbcType(12);
				((ColumnInfo) column).typeName = "varchar";
				column.valueType = new CharValue(((AbstractProtocol) connection).connection,
						length, column.charConverter);

				column.internalType = 53;
			}

			break;
		case -83:
			((ColumnInfo) column).precision = length;
			((ColumnInfo) column).displaySize = (((ColumnInfo) column).precision << 1);
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(-2);
			// binary with user type 80 is reported as timestamp.
			if (userType == 80)
				((ColumnInfo) column).typeName = "timestamp";
			else {
				((ColumnInfo) column).typeName = "binary";
			}

			column.valueType = new BigCharData(((AbstractProtocol) connection).connection, length);

			column.internalType = 163;
			break;
		case -81:
			((ColumnInfo) column).displaySize = length;
			((ColumnInfo) column).precision = length;
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(1);
			((ColumnInfo) column).typeName = "char";
			column.valueType = new VarCharData(((AbstractProtocol) connection).connection, length,
					column.charConverter);

			column.internalType = 54;
			break;
		case -25:
			// nvarchar(max) reports 1073741823 characters and is read as ntext; its SQL type
			// depends on useNonNationalTypes.
			if (length == 65535) {
				((ColumnInfo) column).displaySize = 1073741823;
				((ColumnInfo) column).precision = 1073741823;
				column.signed = false;
				column.searchable = 4;
				if (this.connection.connection.useNonNationalTypes()) {
					column.setJdbcType(-1);
				} else {
					column.setJdbcType(-16);
				}
				((ColumnInfo) column).typeName = "nvarchar(max)";

				column.lob = true;

				column.tdsType = 99;
				column.valueType = new ReaderBackedData(((AbstractProtocol) connection).connection,
						77);

				column.internalType = 77;
				column.value = ((SqlVariantHandler) column.valueType);
			} else {
				((ColumnInfo) column).displaySize = (length / 2);
				((ColumnInfo) column).precision = (length / 2);
				// The length is in bytes, and the size and precision above are half of it, e.g.
				// 100 gives 50.
				column.searchable = 4;
				column.signed = false;
				if (this.connection.connection.useNonNationalTypes())
					column.setJdbcType(12);
				else {
					column.setJdbcType(-9);
				}
				// User type 256 is reported as sysname.
				if (userType == 256)
					((ColumnInfo) column).typeName = "sysname";
				else {
					((ColumnInfo) column).typeName = "nvarchar";
				}
				column.valueType = new PlpCharData(((AbstractProtocol) connection).connection,
						((ColumnInfo) column).precision);

				column.internalType = 69;
			}
			break;
		case -17:
			((ColumnInfo) column).displaySize = (length / 2);
			((ColumnInfo) column).precision = (length / 2);
			column.searchable = 4;
			column.signed = false;
			if (this.connection.connection.useNonNationalTypes()) {
				column.setJdbcType(1);
			} else {
				column.setJdbcType(-15);
			}
			((ColumnInfo) column).typeName = "nchar";
			column.valueType = new FixedCharTypeData(((AbstractProtocol) connection).connection,
					((ColumnInfo) column).precision);

			column.internalType = 70;
			break;
		// xml's SQL type and holder follow the xmlType setting (-4, -1 or 2009).
		case -15: {
			short xmltype = ((SQLServerImplConnection) this.connection.connection.protocol).xmlType;
			column.signed = false;
			column.searchable = 1;
			((ColumnInfo) column).typeName = "xml";
			column.setJdbcType(xmltype);
			switch (xmltype) {
			case -4:
				((ColumnInfo) column).displaySize = 2147483647;
				((ColumnInfo) column).precision = 2147483647;

				column.internalType = 79;
				column.valueType = new LargeBinaryValue(((AbstractProtocol) connection).connection,
						79);
				break;
			case -1:
				((ColumnInfo) column).displaySize = 1073741823;
				((ColumnInfo) column).precision = 1073741823;

				column.internalType = 80;
				column.valueType = new ReaderBackedData(((AbstractProtocol) connection).connection,
						80);
				break;
			case 2009:
				((ColumnInfo) column).displaySize = 2147483647;
				((ColumnInfo) column).precision = 2147483647;

				column.internalType = 81;
				column.valueType = new ReaderBackedData(((AbstractProtocol) connection).connection,
						81);
				break;
			default:
				break;
			}

			column.value = ((SqlVariantHandler) column.valueType);

			column.lob = true;
			break;
		}
		case 34:
			((ColumnInfo) column).displaySize = length;
			((ColumnInfo) column).precision = length;
			column.signed = false;
			column.searchable = 1;
			column.setJdbcType(-4);
			((ColumnInfo) column).typeName = "image";
			column.internalType = 75;
			column.valueType = new ImageData(((AbstractProtocol) connection).connection);
			column.value = ((SqlVariantHandler) column.valueType);
			break;
		case 35:
			((ColumnInfo) column).displaySize = length;
			((ColumnInfo) column).precision = length;
			column.signed = false;
			column.searchable = 4;
			column.setJdbcType(-1);
			((ColumnInfo) column).typeName = "text";
			column.internalType = 73;
			column.valueType = new StreamingLobData(((AbstractProtocol) connection).connection, column.charConverter);
			column.value = ((SqlVariantHandler) column.valueType);
			break;
		case 36:
			((ColumnInfo) column).displaySize = 36;
			((ColumnInfo) column).precision = 36;
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(1);

			((ColumnInfo) column).typeName = new String("uniqueidentifier");

			column.internalType = 151;

			column.valueType = new GuidData(((AbstractProtocol) connection).connection);

			break;
		case 38:
			column.searchable = 4;
			// intn: length 1, 2, 4 or 8 picks tinyint, smallint, int or bigint; other lengths fail
			// Check.verify.
			if (length == 1) {
				((ColumnInfo) column).typeName = "tinyint";
				column.setJdbcType(-6);
				((ColumnInfo) column).displaySize = 3;
				column.signed = false;
				column.internalType = 56;
				column.valueType = new VarIntData(((AbstractProtocol) connection).connection);
				break;
			}
			if (length == 2) {
				((ColumnInfo) column).typeName = "smallint";
				column.setJdbcType(5);
				column.internalType = 58;
				column.valueType = new NullableIntData(((AbstractProtocol) connection).connection);
				break;
			}
			if (length == 4) {
				((ColumnInfo) column).typeName = "int";
				column.setJdbcType(4);
				column.internalType = 52;
				column.valueType = new VariantData(((AbstractProtocol) connection).connection);
				break;
			}
			if (length == 8) {
				((ColumnInfo) column).typeName = "bigint";
				column.setJdbcType(-5);
				column.internalType = 60;
				column.valueType = new NullableBigIntData(((AbstractProtocol) connection).connection);
				break;
			}
			Check.verify("Unexpected integer length returned", false);
			break;
		case 40:
			column.searchable = 4;
			column.signed = false;
			((ColumnInfo) column).typeName = "date";
			column.setJdbcType(91);
			((ColumnInfo) column).displaySize = 10;
			((ColumnInfo) column).precision = 10;
			((ColumnInfo) column).scale = 0;

			column.internalType = 162;
			column.valueType = new DateData(((AbstractProtocol) connection).connection);

			break;
		case 41: {
			((ColumnInfo) column).typeName = "time";
			column.searchable = 4;
			column.signed = false;

			// time display size is 8 as a time or 19 as a timestamp, plus scale + 1 when the scale
			// is above 0; e.g. scale 3 gives 12 or 23.
			int fractionalSecondsScale = ((ColumnInfo) column).scale;
			if (((SQLServerImplConnection) this.connection.connection.protocol).timeAsTime) {
				((ColumnInfo) column).sqlType = 92;
				((ColumnInfo) column).displaySize = (8 + (fractionalSecondsScale > 0 ? fractionalSecondsScale + 1 :
					0));
			} else {
				((ColumnInfo) column).sqlType = 93;
				((ColumnInfo) column).displaySize = (19 + (fractionalSecondsScale > 0 ? fractionalSecondsScale + 1 :
					0));
			}
			((ColumnInfo) column).precision = ((ColumnInfo) column).displaySize;

			if (((SQLServerImplConnection) this.connection.connection.protocol).timeAsTime)
				column.internalType = 160;
			else {
				column.internalType = 161;
			}

			column.valueType = new TimeData(((AbstractProtocol) connection).connection,
					column.internalType, ((ColumnInfo) column).scale, column.length, isEncrypted);

			break;
		}
		case 42: {
			((ColumnInfo) column).typeName = "datetime2";
			column.searchable = 4;
			column.signed = false;
			((ColumnInfo) column).sqlType = 93;

			// Example: scale 7 gives 19 + 8 = 27.
			int fractionalSecondsScale = ((ColumnInfo) column).scale;
			((ColumnInfo) column).displaySize = (19 + (fractionalSecondsScale > 0 ? fractionalSecondsScale + 1 :
				0));
			((ColumnInfo) column).precision = ((ColumnInfo) column).displaySize;
			((ColumnInfo) column).scale = fractionalSecondsScale;
			column.internalType = 166;
			column.valueType = new ScaledDateTimeData(((AbstractProtocol) connection).connection,
					fractionalSecondsScale, length, isEncrypted);

			break;
		}
		case 43: {
			((ColumnInfo) column).typeName = "datetimeoffset";
			column.searchable = 4;
			column.signed = false;
			// With dateTimeOffsetAsTimestamp the column is reported as a timestamp; otherwise it
			// is a string type chosen by useNonNationalTypes.
			if (((SQLServerImplConnection) this.connection.connection.protocol).dateTimeOffsetAsTimestamp) {
				((ColumnInfo) column).sqlType = 93;
			} else if (this.connection.connection.useNonNationalTypes()) {
				column.setJdbcType(12);
			} else {
				column.setJdbcType(-9);
			}

			// Display size is 26 plus scale + 1, e.g. scale 7 gives 34.
			int fractionalSecondsScale = ((ColumnInfo) column).scale;
			((ColumnInfo) column).displaySize = (26 + (fractionalSecondsScale > 0 ? fractionalSecondsScale + 1 :
				0));
			((ColumnInfo) column).precision = ((ColumnInfo) column).displaySize;
			((ColumnInfo) column).scale = fractionalSecondsScale;

			column.internalType = (((SQLServerImplConnection) this.connection.connection.protocol).dateTimeOffsetAsTimestamp ? 167 :
				168);

			column.valueType = new ScaledDateTimeOffsetData(((AbstractProtocol) connection).connection,
					column.internalType, fractionalSecondsScale, length, isEncrypted);

			break;
		}
		case 48:
			column.searchable = 4;
			column.setJdbcType(-6);
			((ColumnInfo) column).displaySize = 3;
			column.signed = false;
			((ColumnInfo) column).typeName = "tinyint";
			column.internalType = 55;
			column.valueType = new FixedTinyIntData(((AbstractProtocol) connection).connection);

			break;
		case 50:
		case 104:
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(-7);
			((ColumnInfo) column).typeName = "bit";
			if (column.tdsType == 104) {
				column.internalType = 72;
				column.valueType = new NullableByteData(((AbstractProtocol) connection).connection);
				break;
			}
			column.internalType = 71;
			column.valueType = new ByteData(((AbstractProtocol) connection).connection);

			break;
		case 52:
			column.searchable = 4;
			column.setJdbcType(5);
			((ColumnInfo) column).typeName = "smallint";
			column.internalType = 57;
			column.valueType = new FixedIntData(((AbstractProtocol) connection).connection);

			break;
		case 56:
			column.searchable = 4;
			column.setJdbcType(4);
			((ColumnInfo) column).typeName = "int";
			column.internalType = 51;
			column.valueType = new IntegerTypeData(((AbstractProtocol) connection).connection);

			break;
		case 58:
			column.searchable = 4;
			column.signed = false;
			((ColumnInfo) column).typeName = "smalldatetime";
			column.setJdbcType(93);
			((ColumnInfo) column).displaySize = 16;
			((ColumnInfo) column).precision = 16;
			((ColumnInfo) column).scale = 3;

			column.internalType = 153;
			column.valueType = new FixedSmallDateTimeData(((AbstractProtocol) connection).connection);

			break;
		case 59:
			column.searchable = 4;
			((ColumnInfo) column).typeName = "real";
			column.setJdbcType(7);
			column.internalType = 61;
			column.valueType = new FixedRealData(((AbstractProtocol) connection).connection);

			break;
		case 60:
			((ColumnInfo) column).scale = 4;
			column.currency = true;
			column.searchable = 4;
			column.setJdbcType(3);
			((ColumnInfo) column).typeName = "money";
			((ColumnInfo) column).displaySize = 21;
			((ColumnInfo) column).precision = 19;
			column.internalType = 67;
			column.valueType = new MoneyData(((AbstractProtocol) connection).connection);

			break;
		case 61:
			column.searchable = 4;
			column.signed = false;
			((ColumnInfo) column).typeName = "datetime";
			column.setJdbcType(93);
			((ColumnInfo) column).displaySize = 23;
			((ColumnInfo) column).precision = 23;
			((ColumnInfo) column).scale = 3;

			column.internalType = 152;
			column.valueType = new FixedEightByteData(((AbstractProtocol) connection).connection);

			break;
		case 62:
			column.searchable = 4;
			((ColumnInfo) column).typeName = "float";
			column.setJdbcType(6);
			column.internalType = 63;
			column.valueType = new Float8Data(((AbstractProtocol) connection).connection);

			break;
		case 98:
			((ColumnInfo) column).displaySize = length;
			((ColumnInfo) column).precision = 0;
			column.signed = false;
			column.searchable = 4;
			column.setJdbcType(12);
			((ColumnInfo) column).typeName = "sql_variant";

			column.internalType = 169;
			column.valueType = new SqlVariantData(((AbstractProtocol) connection).connection);

			break;
		case 99:
			((ColumnInfo) column).displaySize = (length / 2);
			((ColumnInfo) column).precision = (length / 2);
			column.signed = false;
			column.searchable = 4;
			if (this.connection.connection.useNonNationalTypes()) {
				column.setJdbcType(-1);
			} else {
				column.setJdbcType(-16);
			}
			((ColumnInfo) column).typeName = "ntext";
			column.internalType = 74;
			column.valueType = new LongCharData(((AbstractProtocol) connection).connection);
			column.value = ((SqlVariantHandler) column.valueType);
			break;
		case 106:
		case 108:
			((ColumnInfo) column).displaySize = (((ColumnInfo) column).precision + 2);
			// Display size is precision + 2, plus 1 when all digits are fractional, e.g. precision
			// 5 and scale 5 give 8.
			if (((ColumnInfo) column).precision == ((ColumnInfo) column).scale)
				((ColumnInfo) column).displaySize += 1;
			column.searchable = 4;
			if (column.tdsType == 108) {
				column.setJdbcType(2);
				((ColumnInfo) column).typeName = "numeric";
			} else {
				column.setJdbcType(3);
				((ColumnInfo) column).typeName = "decimal";
			}
			column.internalType = 159;

			column.valueType = new NumericData(((AbstractProtocol) connection).connection,
					column.length, ((ColumnInfo) column).precision, ((ColumnInfo) column).scale);

			break;
		case 109:
			column.searchable = 4;
			// floatn: length 4 is real and length 8 is float.
			if (length == 4) {
				((ColumnInfo) column).typeName = "real";
				column.setJdbcType(7);
				column.internalType = 62;
				column.valueType = new NullableRealData(((AbstractProtocol) connection).connection);
				break;
			}
			if (length == 8) {
				((ColumnInfo) column).typeName = "float";
				column.setJdbcType(6);
				column.internalType = 64;
				column.valueType = new VariableFloatData(((AbstractProtocol) connection).connection);
			}

			break;
		case 110:
			((ColumnInfo) column).scale = 4;
			column.currency = true;
			column.searchable = 4;
			column.setJdbcType(3);
			// moneyn: length 4 is smallmoney and length 8 is money.
			if (length == 4) {
				((ColumnInfo) column).typeName = "smallmoney";
				((ColumnInfo) column).displaySize = 12;
				((ColumnInfo) column).precision = 10;
				column.internalType = 66;
				column.valueType = new NullableIntegerData(((AbstractProtocol) connection).connection);
				break;
			}
			if (length == 8) {
				((ColumnInfo) column).typeName = "money";
				((ColumnInfo) column).displaySize = 21;
				((ColumnInfo) column).precision = 19;
				column.internalType = 68;
				column.valueType = new VariableMoneyData(((AbstractProtocol) connection).connection);
			}

			break;
		case 111:
			column.searchable = 4;
			column.signed = false;
			column.setJdbcType(93);
			if (length == 4) {
				((ColumnInfo) column).typeName = "smalldatetime";
				((ColumnInfo) column).displaySize = 16;
				((ColumnInfo) column).precision = 16;
				((ColumnInfo) column).scale = 0;

				column.internalType = 165;
				column.valueType = new NullableSmallDateTimeData(((AbstractProtocol) connection).connection);
				break;
			}
			if (length == 8) {
				((ColumnInfo) column).typeName = "datetime";
				((ColumnInfo) column).displaySize = 23;
				((ColumnInfo) column).precision = 23;
				((ColumnInfo) column).scale = 3;

				column.internalType = 158;
				column.valueType = new ShortLengthData(((AbstractProtocol) connection).connection);
			}

			break;
		case 122:
			((ColumnInfo) column).scale = 4;
			column.currency = true;
			column.searchable = 4;
			column.setJdbcType(3);

			((ColumnInfo) column).typeName = "smallmoney";
			((ColumnInfo) column).displaySize = 12;
			((ColumnInfo) column).precision = 10;
			column.internalType = 65;
			column.valueType = new FixedIntegerData(((AbstractProtocol) connection).connection);

			break;
		case 127:
			column.searchable = 4;
			column.setJdbcType(-5);
			((ColumnInfo) column).typeName = "bigint";
			column.internalType = 59;
			column.valueType = new RealData(((AbstractProtocol) connection).connection);

			break;
		default: {
			String[] parm = { getDataTypeName(column.tdsType) };
			throw this.connection.errorFactory.createException(7005, parm, "08006");
		}
		}

		// Each value holder also serves as the column's row listener.
		column.listener = ((RowVisitor) column.valueType);

		// Flag bits: 0x1 nullable, 0x10 identity (which appends " identity" to the type name), 0x2
		// case sensitive.
		int colFlags = column.flags;
		if ((colFlags & 0x1) == 0)
			column.nullable = 0;
		else {
			column.nullable = 1;
		}

		if ((colFlags & 0x10) == 0) {
			((ColumnInfo) column).autoIncrement = false;
		} else {
			((ColumnInfo) column).autoIncrement = true;
			((ColumnInfo) column).typeName = (((ColumnInfo) column).typeName + " identity");
		}

		if ((colFlags & 0x2) == 0)
			((ColumnInfo) column).caseSensitive = false;
		else {
			((ColumnInfo) column).caseSensitive = true;
		}

		column.definitelyWritable = false;
		// Bits 0x4 and 0x8 give write access: neither means read-only, either one means writable,
		// and both together fail Check.verify.
		switch (colFlags & 0xC) {
		case 0:
			column.readOnly = true;
			column.writable = false;

			break;
		case 4:
			column.readOnly = false;
			column.writable = true;

			break;
		case 8:
			column.readOnly = false;
			column.writable = true;

			break;
		default:
			Check.verify("Unexpected read flags", false);
			break;
		}
	}

	/**
	 * Replaces an encrypted column's ciphertext, held in its valueType, with the decrypted value
	 * in its base column.
	 */
	public void decryptColumn(ParameterMetaData2 column) throws SQLException {
		if (column.isEncrypted())
			decryptInto(column, column.valueType, 0);
	}

	/**
	 * Same as decryptColumn, but with the ciphertext held in sink.
	 */
	public void decryptColumnValue(ParameterMetaData2 column, BaseData sink,
			int col) throws SQLException {
		if (column.isEncrypted())
			decryptInto(column, sink, col);
	}

	/**
	 * Decrypts sink's bytes and frees the outer handler's buffer, then stores the plaintext in the
	 * base column. It goes through the base handler's getValueFromBytes when there is one,
	 * applicationIntent is -1 and col is neither 19 nor 20; otherwise it goes through the base
	 * listener's onData.
	 */
	private final void decryptInto(ParameterMetaData2 column, BaseData sink, int col)
			throws SQLException {
		byte[] encryptedParam = decryptValue(sink, column.getDelegate());
		if (column.value != null)
			column.value.freeBuffer();
		if ((column.getDelegate().getBaseColumn().value != null)
				&& (this.connection.connection.getApplicationIntent() == -1) && (col != 20)
				&& (col != 19))
			column.getDelegate().getBaseColumn().valueType = column.getDelegate().getBaseColumn()
					.value.getValueFromBytes(this, encryptedParam);
		else
			column.getDelegate().getBaseColumn().listener.onData(this, encryptedParam);
	}

	/**
	 * Decrypts the bytes held in sink with the column's encryption metadata and then sets sink to
	 * NULL; a NULL sink gives null.
	 */
	protected byte[] decryptValue(BaseData sink,
			EncryptionMetadata metadata) throws SQLException {
		if (!sink.isNull()) {
			byte[] decryptedParam = ColumnEncryptionUtil.decryptValue((byte[])
					sink.getObject(-1, this.connection.errorFactory),
					metadata, this.connection);

			sink.setNull();
			return decryptedParam;
		}

		return null;
	}

	/**
	 * Encodes a Java value as the plaintext bytes of TDS type desType. Byte arrays pass through
	 * unchanged, and types without a case give null.
	 */
	protected byte[] valueToBytes(Object value, byte desType, int tdsTdType,
			String jdbcType, int st) throws SQLException {
		if ((value instanceof byte[])) {
			return (byte[]) value;
		}
		byte[] buffer = null;
		String encoding = "UTF-8";
		String type = "VARCHAR/CHAR/LONGVARCHAR";
		switch (desType) {
		// National types use UTF-16LE and fall through to the shared encode; the others use UTF-8.
		// An encoding failure raises error 7076.
		case -25:
		case -17:
		case 99:
			encoding = "UTF-16LE";
			type = "NVARCHAR/NCHAR/LONGNVARCHAR";
			// fall through
		case -89:
		case -81:
		case 35:
			try {
				buffer = ByteStringCodec.encode(encoding, ((String) value)
						.toCharArray());
			} catch (UnsupportedEncodingException e) {
				String[] parm = { jdbcType, type, encoding };
				throw this.connection.connection
						.getExceptionFactory().createException(7076, parm);
			}
			break;
		case 36:
			// GUID text is parsed and put into wire byte order by uuidToBytes; a bad string raises
			// error 7076.
			try {
				buffer = uuidToBytes(UUID.fromString((String) value));
				break;
			} catch (Exception ex) {
				String[] parm = { jdbcType, "STRING", "UNIQUE IDENTIFIER" };
				throw this.connection.connection
						.getExceptionFactory().createException(7076, parm);
			}
		// Integer types are widened to an 8-byte little-endian long whatever their width, and
		// tdsTdType picks the boxed type; e.g. Integer 5 gives 05 00 00 00 00 00 00 00.
		case 38:
		case 48:
		case 52:
		case 56:
		case 127: {
			ByteBuffer output = ByteBuffer.allocate(8).order(
					ByteOrder.LITTLE_ENDIAN);
			switch (tdsTdType) {
			case -6:
			case 5:
				buffer = output.putLong(((Short) value).shortValue())
						.array();
				break;
			case -5:
				buffer = output.putLong(((Long) value).longValue()).array();
				break;
			case 4:
				buffer = output.putLong(((Integer) value).intValue()).array();
				break;
			default:
				break;
			}
			break;
		}
		// datetime2 and datetimeoffset are encoded by TemporalCodec using st.
		case 42:
			buffer = TemporalCodec.toDateTime2Bytes((DateTimeValue) value, st);
			break;
		case 43:
			buffer = TemporalCodec.toDateTimeOffsetBytes((String) value, st);
			break;
		// bit becomes an 8-byte little-endian 1 or 0.
		case 50:
		case 104:
			buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
					.putLong(((Boolean) value).booleanValue() ? 1L : 0L).array();
			break;
		case 58:
		case 61:
		case 111:
			buffer = dateTimeToBytes(value, st);
			break;
		// st picks a 4-byte float or an 8-byte double, both little-endian.
		case 59:
		case 62:
		case 109:
			switch (st) {
			case 4:
				buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
						.putFloat(((Float) value).floatValue()).array();
				break;
			case 8:
				buffer = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN)
						.putDouble(((Double) value).doubleValue()).array();
				break;
			default:
				break;
			}
			break;
		// st 8 writes the high 32 bits and then the low 32, each little-endian; e.g.
		// 0x0000000100000002 gives 01 00 00 00 02 00 00 00. st 4 writes -1 and then the int.
		case 60:
		case 110:
		case 122: {
			ByteBuffer output = ByteBuffer.allocate(8).order(
					ByteOrder.LITTLE_ENDIAN);
			switch (st) {
			case 4:
				buffer = output.putInt(-1)
						.putInt(((Integer) value).intValue()).array();
				break;
			case 8: {
				long val = (Long) value;
				buffer = output.putInt((int) (val >> 32)).putInt(
						(int) val).array();
				break;
			}
			default:
				break;
			}
			break;
		}
		case 106:
		case 108:
			buffer = decimalToBytes((BigDecimal) value);
			break;
		default:
			break;
		}

		return buffer;
	}

	/**
	 * Drops the first two bytes of encodeDecimal's output and pads the rest to at least 16 bytes;
	 * e.g. 10 bytes give 8 copied into 16, and 20 bytes give 18.
	 */
	private final byte[] decimalToBytes(BigDecimal value) {
		byte[] temp = TdsParameter.encodeDecimal(value, value
				.scale());

		byte[] decimalBytes = new byte[temp.length > 18 ? temp.length - 2 : 16];

		System.arraycopy(temp, 2, decimalBytes, 0, temp.length - 2);
		return decimalBytes;
	}

	/**
	 * st 4 takes a short[2] and st 8 an int[2], each element written little-endian one after the
	 * other; other st values give null.
	 */
	private final byte[] dateTimeToBytes(Object value, int st) {
		byte[] val = null;
		switch (st) {
		case 4: {
			val = new byte[4];
			short[] datetime = (short[]) value;
			ByteBuffer output = ByteBuffer.allocate(2).order(
					ByteOrder.LITTLE_ENDIAN);
			output.putShort(datetime[0]);
			System.arraycopy(output.array(), 0, val, 0, 2);

			output.clear();

			output.putShort(datetime[1]);

			System.arraycopy(output.array(), 0, val, 2, 2);

			break;
		}
		case 8: {
			val = new byte[8];
			int[] datetime = (int[]) value;
			ByteBuffer output = ByteBuffer.allocate(4).order(
					ByteOrder.LITTLE_ENDIAN);
			output.putInt(datetime[0]);
			System.arraycopy(output.array(), 0, val, 0, 4);

			output.clear();

			output.putInt(datetime[1]);

			System.arraycopy(output.array(), 0, val, 4, 4);
			break;
		}
		default:
			break;
		}

		return val;
	}

	/**
	 * Example: 00112233-4455-6677-8899-aabbccddeeff becomes 33 22 11 00 55 44 77 66 88 99 aa bb cc
	 * dd ee ff.
	 */
	private final byte[] uuidToBytes(UUID value) {
		ByteBuffer output = ByteBuffer.wrap(new byte[16]);
		output.putLong(value.getMostSignificantBits());
		output.putLong(value.getLeastSignificantBits());

		// the first three groups are stored little-endian
		byte[] rawUUID = output.array();
		byte temp = rawUUID[0];
		rawUUID[0] = rawUUID[3];
		rawUUID[3] = temp;

		temp = rawUUID[1];
		rawUUID[1] = rawUUID[2];
		rawUUID[2] = temp;

		temp = rawUUID[4];
		rawUUID[4] = rawUUID[5];
		rawUUID[5] = temp;

		temp = rawUUID[6];
		rawUUID[6] = rawUUID[7];
		rawUUID[7] = temp;

		return rawUUID;
	}

	public CekTable getCipherInfo() {
		return this.encryptionInfo;
	}

	/**
	 * One TABNAME entry. Parts that are not sent stay empty strings, and readColumnInfo copies all
	 * three onto a column.
	 */
	class TableNameParts
	{
		String catalog;
		String schema;
		String table;

		TableNameParts()
		{
			this.catalog = "";

			this.schema = "";

			this.table = "";
		}
	}
}
