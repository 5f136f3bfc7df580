/*
 * Runs a bulk insert into a SQL Server table over an open TDS connection, taking rows from the
 * inherited record source. The execute method is the entry point. It loads the table's columns if
 * none were supplied, maps them with mapColumns, builds an INSERT BULK statement with
 * buildInsertSql, and then calls loadRows once per batch. Each loadRows call sends the statement
 * through prepareBulkCommand, streams rows through a ParamSender and adds the server's row count
 * to a shared one-element counter. The columns and metadata persist across executions until reset
 * clears them.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.columnencryption.CekTable;
import dratalix.jdbc.sqlserver.tds.ParamSender;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.jdbc.sqlserver.tds.TdsSqlCommand;
import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.BulkCopy;
import dratalix.jdbc.sqlserverbase.ColumnInfo;
import dratalix.jdbc.sqlserverbase.ConnectionState;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.RecordSource;

public class BulkInsertStatement extends BulkCopy {
	private static String footprint;
	private SQLServerImplConnection connection;
	private ExceptionFactory errorFactory;
	private TdsConnection tdsChannel;
	private PacketStream tdsState;
	/**
	 * Channel whose buffer position and packet counters loadRows snapshots before each row so that
	 * a failed row can be rolled back.
	 */
	private PacketChannel bulkState;
	private SqlServerStatement parent;
	private ParameterMetaData2[] sourceColumns;
	private ParameterMetaData2[] destColumns;
	/**
	 * Per destination position, the index the writer uses, or -1 when the column is left out of
	 * the statement and the row data.
	 */
	private int[] columnMap;
	private CekTable metadata;
	/**
	 * True only when built from a statement; it selects the result-set rules in mapColumns and
	 * sends row errors to the parent statement instead of the error-tolerance path.
	 */
	boolean fromResultSet;
	TdsSqlCommand bulkCommand;
	ParamSender bulkWriter;
	protected boolean unicodeMode;

	public BulkInsertStatement(final SQLServerImplConnection connection) {
		super(((AbstractProtocol) connection).connection);
		this.connection = connection;
		this.parent = null;
		this.errorFactory = ((AbstractProtocol) this.connection).messages;
		this.tdsChannel = this.connection.tdsConnection;
		this.tdsState = this.tdsChannel.createPacketStream();
		this.bulkState = this.tdsChannel.channel;
		this.fromResultSet = false;
		this.bulkCommand = null;
		this.unicodeMode = false;
		// Unicode mode is enabled only when the TDS version is at least 3, the connection is not
		// in legacy mode and charMode is 0; it decides whether character columns are declared as
		// nvarchar.
		if (this.tdsChannel.getTdsVersion() >= 3 && !this.connection.isLegacyMode()) {
			this.unicodeMode = (this.connection.charMode == 0);
		}
	}

	public BulkInsertStatement(final SqlServerStatement statement) {
		super(((AbstractProtocol) ((ConnectionState) statement).connection).connection);
		this.parent = statement;
		this.connection = (SQLServerImplConnection) ((ConnectionState) statement).connection;
		this.errorFactory = ((AbstractProtocol) this.connection).messages;
		this.tdsChannel = this.connection.tdsConnection;
		this.tdsState = this.tdsChannel.createPacketStream();
		this.bulkState = this.tdsChannel.channel;
		this.fromResultSet = true;
		this.bulkCommand = null;
		this.unicodeMode = false;
		if (this.tdsChannel.getTdsVersion() >= 3 && !this.connection.isLegacyMode()) {
			this.unicodeMode = (this.connection.charMode == 0);
		}
	}

	public void setSourceColumns(final ParameterMetaData2[] columns) {
		this.sourceColumns = columns;
	}

	final void setMetadata(final CekTable metadata) {
		this.metadata = metadata;
	}

	/**
	 * Pairs source columns with destination positions up to the smaller of the record source's
	 * column count and the known column count. Non-LOB columns always map to their own position. A
	 * LOB column maps to itself unless it comes from a caller-supplied source without option 1, in
	 * which case it is marked -1. For result-set input whose counts differ, the following source
	 * column fills the slot and is skipped by the loop. For example, with 5 known columns and a
	 * source of 3, positions 3 and 4 end up as -1.
	 */
	private final void mapColumns() throws SQLException {
		this.columnMap = new int[this.sourceColumns.length];
		this.destColumns = new ParameterMetaData2[this.sourceColumns.length];
		int destIndex = 0;
		final int count = super.source.getCount();
		int limit = (count < this.sourceColumns.length) ? count : this.sourceColumns.length;
		for (int srcIndex = 0; srcIndex < limit; ++srcIndex) {
			final ParameterMetaData2 column = this.sourceColumns[srcIndex];
			if (column.isLob()) {
				if (this.fromResultSet) {
					if (count == this.sourceColumns.length) {
						this.columnMap[destIndex] = destIndex;
						this.destColumns[destIndex] = column;
					} else {
						this.columnMap[destIndex] = destIndex;
						this.destColumns[destIndex] = this.sourceColumns[++srcIndex];
					}
				} else if (!this.hasOption(1)) {
					this.columnMap[destIndex] = -1;
				} else {
					this.columnMap[destIndex] = destIndex;
					this.destColumns[destIndex] = column;
				}
			} else {
				this.columnMap[destIndex] = destIndex;
				this.destColumns[destIndex] = column;
			}
			++destIndex;
		}
		// Columns beyond what the source provides are left unmapped
		while (limit < this.sourceColumns.length) {
			this.columnMap[destIndex] = -1;
			++destIndex;
			++limit;
		}
	}

	/**
	 * Sends one batch and returns whether the source still has rows, so execute knows whether to
	 * start another batch. A rowLimit of 0 means no limit. The INSERT BULK text is sent first,
	 * then the channel is switched to mode 7 and the column metadata is written before any row.
	 */
	private final boolean loadRows(final RecordSource source, final String sql, long rowLimit, final long[] counts)
			throws SQLException {
		boolean more = true;
		int rowCount = 0;
		int savedPos = 0;
		int savedEnd = 0;
		int savedRemaining = 0;
		int savedMarker = 0;
		int savedState = 0;
		if (rowLimit == 0L) {
			rowLimit = 2147483647L;
		}
		this.prepareBulkCommand(sql);
		this.tdsChannel.setChannelMode(7);
		this.bulkWriter.writeColumnMetadata();
		try {
			while (rowCount < rowLimit && more) {
				++this.rowsProcessed;
				try {
					// Snapshot of the channel's write state, taken before each row so that the
					// catch blocks can drop any partial row bytes already buffered.
					savedPos = this.bulkState.bufferPos;
					savedEnd = this.bulkState.lengthOffset;
					savedRemaining = this.bulkState.bytesInPacket;
					savedMarker = this.bulkState.packetNumber;
					savedState = this.bulkState.pendingPackets;
					this.bulkWriter.sendParams();
					++rowCount;
				} catch (SQLException ex) {
					// Roll the channel back to where the failed row started
					this.bulkState.bufferPos = savedPos;
					this.bulkState.lengthOffset = savedEnd;
					this.bulkState.bytesInPacket = savedRemaining;
					this.bulkState.packetNumber = savedMarker;
					this.bulkState.pendingPackets = savedState;
					if (this.fromResultSet) {
						this.parent.createBatchException(ex);
					} else {
						if (source.getErrorMode() == 1) {
							this.errorRows.add(new Long(source.getRowId()));
						}
						this.recordError(ex);
						++this.errorCount;
						// An errorLimit of -1 means unlimited. Otherwise the load stops once the
						// count passes the limit: with a limit of 2, the third failed row throws.
						if (this.errorLimit != -1L && this.errorCount > this.errorLimit) {
							this.logMessage("Error tolerance limit exceeded.\n", null);
							throw new SQLException("Bulk load operation terminated with errors.", "HY000");
						}
					}
				}
				try {
					more = source.nextRow();
				} catch (SQLException ex2) {
					this.bulkState.bufferPos = savedPos;
					this.bulkState.lengthOffset = savedEnd;
					this.bulkState.bytesInPacket = savedRemaining;
					this.bulkState.packetNumber = savedMarker;
					this.bulkState.pendingPackets = savedState;
					if (!this.fromResultSet) {
						if (source.getErrorMode() == 1) {
							this.errorRows.add(new Long(source.getRowId()));
						}
						this.recordError(ex2);
					}
					throw ex2;
				}
			}
		} catch (SQLException e) {
			throw e;
		} finally {
			// Runs even when a row or read error is rethrown, so the rows already buffered are
			// still submitted and the server's count for them is still added to counts[0].
			this.bulkWriter.sendRequest();
			final long[] array = counts;
			final int n = 0;
			array[n] += this.bulkWriter.getRowCount();
		}
		return more;
	}

	@Override
	protected long execute() throws SQLException {
		final long[] counts = new long[1];
		// The timeout is held in seconds and converted to milliseconds for the socket.
		if (super.timeout > 0L) {
			try {
				this.connection.getSocket().setSoTimeout((int) super.timeout * 1000);
			} catch (Exception ex) {
			}
		}
		try {
			// With no columns supplied, they are fetched for every column of the target table,
			// along with the metadata later handed to the ParamSender; an empty result is reported
			// as error 6167.
			if (this.sourceColumns == null) {
				final ColumnSet columnSet = this.connection.getColumnSet(super.tableName, "*");
				this.sourceColumns = columnSet.getColumns();
				if (this.sourceColumns == null) {
					throw super.errors.createException(6167);
				}
				this.metadata = columnSet.getMetaData();
			}
			if (!super.source.isReady()) {
				return 0L;
			}
			this.mapColumns();
			this.bulkWriter = new ParamSender(this.tdsChannel, this.tdsState, this.bulkState, super.source, super.tableName, this.destColumns, this.columnMap, this.diagnostics, this.unicodeMode, this.metadata);
			final String sql = this.buildInsertSql(super.tableName);
			int index = 1;
			super.rowsProcessed = 0L;
			while (true) {
				// Each batch sends batchSize rows, or fewer when a row limit applies. For example,
				// with a batch size of 1000, a limit of 2500 and 2000 rows processed, the last
				// batch sends 500.
				long rows = super.batchSize;
				if (super.rowLimit > 0L) {
					rows = Math.min(super.batchSize, (int) (super.rowLimit - super.rowsProcessed));
				}
				boolean more = this.loadRows(super.source, sql, rows, counts);
				// The source still has rows but the row limit is used up, so a 6173 warning is
				// recorded and the load stops instead of looping.
				if (more && super.rowLimit > 0L && super.rowLimit - super.rowsProcessed <= 0L) {
					SQLException ex = super.errors.createException(6173);
					this.recordError(ex);
					this.diagnostics.addWarning(ex);
					System.out.println(this.diagnostics.getWarning().getMessage());
					System.err.println(this.diagnostics.getWarning().getMessage());
					break;
				} else {
					if (more) {
						continue;
					}
					break;
				}
			}
			return counts[0];
		} catch (SQLException ex2) {
			SQLException error = ex2;
			// The channel is reset before remapping. A message containing SOCKETTIMEOUT becomes
			// error 6161, and the ParserError SQL state is replaced by HY000.
			this.bulkState.reset();
			if (error.getMessage().indexOf("SOCKETTIMEOUT") != -1) {
				throw super.errors.createException(6161, "HTY00");
			}
			final String sqlState = error.getSQLState();
			if (sqlState != null && sqlState.equals("ParserError")) {
				error = new SQLException(error.getMessage(), "HY000");
			}
			throw error;
		} finally {
			super.rowsAffected = counts[0];
			// Legacy mode always reports one affected row, whatever was counted.
			if (this.connection.isLegacyMode()) {
				super.rowsAffected = 1L;
			}
			if (super.timeout > 0L) {
				try {
					this.connection.getSocket().setSoTimeout((int) super.timeout * 1000);
				} catch (Exception ex3) {
				}
			}
		}
	}

	@Override
	public void reset() {
		super.reset();
		this.sourceColumns = null;
		this.metadata = null;
	}

	/**
	 * True only when every bit of option is set in optionFlags.
	 */
	private final boolean hasOption(final int option) {
		return option == (option & super.optionFlags);
	}

	/**
	 * Builds the statement as INSERT BULK table([col] type(len) COLLATE c, ...) and lists only
	 * columns whose map entry is not -1. The first switch picks the type name and the second adds
	 * any length, precision or scale suffix. The two switches agree for codes -89 and -81 in
	 * unicode mode: a length over 4000 yields nvarchar(max) with no suffix. Options are appended
	 * in a fixed order, so flags 2 and 32 produce " with (TABLOCK, FIRE_TRIGGERS)".
	 */
	private final String buildInsertSql(final String tableName) {
		final StringBuilder builder = new StringBuilder();
		builder.append("INSERT BULK ");
		builder.append(tableName);
		builder.append('(');
		int first = 1;
		for (int index = 0; index < this.destColumns.length; ++index) {
			final ParameterMetaData2 column = this.destColumns[index];
			if (this.columnMap[index] != -1) {
				if (first == 0) {
					builder.append(", ");
				}
				builder.append('[');
				builder.append(((ColumnInfo) column).name);
				builder.append(']');
				builder.append(' ');
				switch (column.tdsType) {
				case -89:
				case -81: {
					if (this.unicodeMode) {
						if (column.length > 4000) {
							builder.append("nvarchar(max)");
							break;
						}
						builder.append("nvarchar");
						break;
					} else {
						builder.append(((ColumnInfo) column).typeName);
						break;
					}
				}
				case 35: {
					if (this.unicodeMode) {
						if (column.length != 65535) {
							builder.append("ntext");
							break;
						}
						builder.append("nvarchar(max)");
						break;
					} else {
						builder.append(((ColumnInfo) column).typeName);
						break;
					}
				}
				case 36:
				case 98: {
					builder.append("varchar");
					break;
				}
				case 40:
				case 41:
				case 42:
				case 43: {
					if (this.tdsChannel.getTdsVersion() <= 3) {
						builder.append("nvarchar");
						break;
					}
					builder.append(((ColumnInfo) column).typeName);
					break;
				}
				default: {
					String typeName = ((ColumnInfo) column).typeName;
					if (typeName.equals("sysname")) {
						typeName = "nvarchar";
					}
					// Drops the identity suffix from the declared type, so "int identity" is
					// written as "int".
					final int indexOf = typeName.indexOf(" identity");
					if (indexOf > 0) {
						typeName = typeName.substring(0, indexOf);
					}
					builder.append(typeName);
					break;
				}
				}
				switch (column.tdsType) {
				case -91: {
					if (column.length != 65535) {
						builder.append('(');
						builder.append(column.length);
						builder.append(')');
						break;
					}
					break;
				}
				case -89: {
					if (column.length != 65535 && (!this.unicodeMode || column.length <= 4000)) {
						builder.append('(');
						builder.append(column.length);
						builder.append(')');
						break;
					}
					break;
				}
				case -83: {
					builder.append('(');
					builder.append(column.length);
					builder.append(')');
					break;
				}
				case -81: {
					if (!this.unicodeMode || column.length <= 4000) {
						builder.append('(');
						builder.append(column.length);
						builder.append(')');
						break;
					}
					break;
				}
				// For these codes the stored length is halved, so a length of 200 is declared as
				// (100).
				case -25: {
					if (column.length != 65535) {
						builder.append('(');
						builder.append(column.length / 2);
						builder.append(')');
						break;
					}
					break;
				}
				case -17: {
					builder.append('(');
					builder.append(column.length / 2);
					builder.append(')');
					break;
				}
				case 36:
				case 98: {
					builder.append('(');
					builder.append(8000);
					builder.append(')');
					break;
				}
				case 40:
				case 41:
				case 42:
				case 43: {
					if (this.tdsChannel.getTdsVersion() <= 3) {
						builder.append('(');
						builder.append(column.length);
						builder.append(')');
						break;
					}
					break;
				}
				case 106:
				case 108: {
					builder.append('(');
					builder.append(((ColumnInfo) column).precision);
					builder.append(',');
					builder.append(((ColumnInfo) column).scale);
					builder.append(')');
					break;
				}
				}
				// Collation is added for every type except codes -91 and 34.
				if (column.collation != null && column.tdsType != -91 && column.tdsType != 34) {
					builder.append(" COLLATE ");
					builder.append(column.collation);
				}
				first = 0;
			}
		}
		builder.append(')');
		if (this.hasOption(16) || this.hasOption(2) || this.hasOption(64)
				|| this.hasOption(32)) {
			int appended = 0;
			builder.append(" with (");
			if (this.hasOption(16)) {
				builder.append("CHECK_CONSTRAINTS");
				appended = 1;
			}
			if (this.hasOption(2)) {
				if (appended != 0) {
					builder.append(", ");
				}
				builder.append("TABLOCK");
				appended = 1;
			}
			if (this.hasOption(64)) {
				if (appended != 0) {
					builder.append(", ");
				}
				builder.append("KEEP_NULLS");
				appended = 1;
			}
			if (this.hasOption(32)) {
				if (appended != 0) {
					builder.append(", ");
				}
				builder.append("FIRE_TRIGGERS");
			}
			builder.append(")");
		}
		return builder.toString();
	}

	/**
	 * Reuses a single command object for all batches. Each batch sends the INSERT BULK text, reads
	 * the server's reply into diagnostics and releases the command before rows are streamed.
	 */
	private final void prepareBulkCommand(final String sql) throws SQLException {
		if (this.bulkCommand == null) {
			this.bulkCommand = new TdsSqlCommand(this.tdsChannel, this.tdsState, this.bulkState);
		}
		this.bulkCommand.setText(sql);
		this.bulkCommand.executeCommand(null);
		this.bulkCommand.readTokens(3, this.diagnostics);
		this.bulkCommand.releaseConnection();
	}

	static {
		BulkInsertStatement.footprint = "$Revision: #4 $";
	}
}
