/*
 * Provides a forward-only cursor over rows that a TDS token reader supplies for one command. The
 * advance method reads rows one at a time and closes the cursor on the server once the reader runs
 * out. Both close and advance use the closed flag, so the pending tokens are drained only once.
 * When configuration or finer logging is on, closing and fetching are wrapped in enter and exit
 * log records that include the statement, the SQL hash and the cursor position.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.jdbc.sqlserverbase.ColumnMeta;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.SqlCommand;
import dratalix.sqlserverutil.logging.JitLogger;

public class ServerResultSet extends ColumnMeta {
	private static String footprint;
	TdsTokenReader tdsRequest;
	/**
	 * Set by closeRemote and cleared by reset, so a closed cursor reads no further rows and does
	 * not drain pending tokens again.
	 */
	boolean closed;

	/**
	 * A plain row cursor, kind 0 of the protocol's cursor pool.
	 */
	public ServerResultSet() {
		this.channelIndex = 0;
	}

	@Override
	public void reset() {
		super.reset();
		this.closed = false;
		this.tdsRequest = null;
	}

	public void setTdsRequest(final TdsTokenReader tdsRequest) {
		this.tdsRequest = tdsRequest;
	}

	/**
	 * Processes whatever tokens remain for the command and releases the reader's columns before
	 * marking the cursor closed; setTdsRequest must have been called first.
	 */
	public void closeRemote() throws SQLException {
		this.tdsRequest.processPending(this.command);
		this.tdsRequest.releaseColumns();
		this.closed = true;
	}

	/**
	 * Without config logging this simply calls closeRemote. With it, the SQL's hash code serves as
	 * its id, or 0 when there is no command or no SQL. The exit record is written in the finally
	 * block, so it logs success false when closeRemote throws.
	 */
	public void internalClose() throws SQLException {
		final JitLogger logger = this.tdsRequest.connection.connection.protocol.getLogger();
		if (!logger.isConfigEnabled()) {
			this.closeRemote();
		} else {
			final SqlCommand command = super.connectionState.getSqlCommand();
			String sql;
			int sqlId;
			if (null != command) {
				sql = command.getSql();
				sqlId = ((null != sql) ? sql.hashCode() : 0);
			} else {
				sql = null;
				sqlId = 0;
			}
			logger.enter()
					.putField("connId", this.connection.hashCode())
					.putField("stmtId", super.connectionState.hashCode())
					.putField("sql", sql)
					.putField("sqlId", sqlId)
					.putField("rsId", this.hashCode())
					.putField("isClosed", this.closed)
					.putField("cursPosition", this.currentRow)
					.logConfig("SQLServerImplResultSet.internalClose");
			boolean success = false;
			try {
				this.closeRemote();
				success = true;
			} finally {
				logger.exit()
						.putField("connId", this.connection.hashCode())
						.putField("stmtId", super.connectionState.hashCode())
						.putField("sql", sql)
						.putField("sqlId", sqlId)
						.putField("rsId", this.hashCode())
						.putField("success", success)
						.putField("isClosed", this.closed)
						.putField("cursPosition", this.currentRow)
						.logConfig("SQLServerImplResultSet.internalClose");
			}
		}
	}

	@Override
	public void close() throws SQLException {
		if (!this.closed) {
			this.internalClose();
		}
		// Reset always runs, even for a cursor that was already closed.
		this.reset();
	}

	@Override
	public void cleanup() throws SQLException {
		this.reset();
	}

	@Override
	public int getCursorKind() {
		return 2;
	}

	/**
	 * Returns false as soon as the reader has no more rows, and closes the cursor remotely at that
	 * moment, so the caller never has to close it at end of data.
	 */
	public boolean advance() throws SQLException {
		if (!this.closed) {
			if (this.tdsRequest.readNextRow(this.command)) {
				return true;
			}
			this.internalClose();
		}
		return false;
	}

	@Override
	public boolean fetchRow(final int row) throws SQLException {
		final JitLogger logger = this.tdsRequest.connection.connection.protocol.getLogger();
		if (logger.isFinerEnabled()) {
			return this.fetchRowLogged(row, logger);
		}
		return this.advance();
	}

	public boolean fetchRowLogged(final int row, final JitLogger logger) throws SQLException {
		final SqlCommand command = super.connectionState.getSqlCommand();
		int sqlId;
		if (null != command) {
			final String sql = command.getSql();
			sqlId = ((null != sql) ? sql.hashCode() : 0);
		} else {
			sqlId = 0;
		}
		logger.enter()
				.putField("connId", this.connection.hashCode())
				.putField("stmtId", super.connectionState.hashCode())
				.putField("sqlId", sqlId)
				.putField("rsId", this.hashCode())
				.putField("ordinal", row)
				.putField("isClosed", this.closed)
				.putField("cursPosition", this.currentRow)
				.logFiner("SQLServerImplResultSet.fetchAtPosition");
		boolean success = false;
		int count = 0;
		try {
			final boolean advanced = this.advance();
			success = true;
			return advanced;
		} finally {
			logger.exit()
					.putField("connId", this.connection.hashCode())
					.putField("stmtId", super.connectionState.hashCode())
					.putField("sqlId", sqlId)
					.putField("rsId", this.hashCode())
					.putField("success", success)
					.putField("result", success)
					.putField("ordinal", row)
					.putField("isClosed", this.closed)
					.putField("cursPosition", this.currentRow)
					.logFiner("SQLServerImplResultSet.fetchAtPosition");
		}
	}

	@Override
	public BaseData getColumnValue(final int row, final int column) throws SQLException {
		// Reads up to the requested row and column, and when the parameter delegates, returns the
		// value type from its delegate's value source.
		final ParameterMetaData2 param = this.tdsRequest.readRowsUpTo(row, column);
		if (param.isDelegated()) {
			return param.getDelegate().getValueSource().valueType;
		}
		return param.valueType;
	}

	@Override
	protected int getRowCount() throws SQLException {
		return super.getRowCount();
	}

	static {
		ServerResultSet.footprint = "$Revision: #7 $";
	}
}
