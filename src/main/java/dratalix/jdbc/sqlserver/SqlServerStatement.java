/*
 * Runs one SQL statement at a time over a TDS connection on behalf of the generic statement state
 * it extends. setCommand releases any earlier TDS command and classifies the new SQL. execute or
 * executeBatch then syncs session SET options, builds a request (a cursor command, an RPC
 * procedure call, an exec-SQL request or a plain SQL command) and stores it in tdsCommand, which
 * nextResultType, describeColumns, getBatchCounts and the cursor factories read replies from.
 * Cancel flags live on this object and on tdsCommand and are touched under the tdsConnection
 * monitor, which cancel(int) and checkCancel also hold. closeCommand flushes and releases the
 * command and closes the packet stream this statement owns.
 */
package dratalix.jdbc.sqlserver;

import java.math.BigDecimal;
import java.sql.BatchUpdateException;
import java.sql.SQLException;
import java.sql.Types;

import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.BatchException;
import dratalix.jdbc.sqlserverbase.BulkCopy;
import dratalix.jdbc.sqlserverbase.ColumnInfo;
import dratalix.jdbc.sqlserverbase.ColumnList;
import dratalix.jdbc.sqlserverbase.ColumnMeta;
import dratalix.jdbc.sqlserverbase.ConnectionState;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.jdbc.sqlserverbase.ParameterCollection;
import dratalix.jdbc.sqlserverbase.ParameterValue;
import dratalix.jdbc.sqlserverbase.RecordSource;
import dratalix.jdbc.sqlserverbase.BufferedColumnMeta;
import dratalix.jdbc.sqlserverbase.BaseData;
import dratalix.jdbc.sqlserverbase.SqlCommand;
import dratalix.jdbc.sqlserverbase.SqlToken;
import dratalix.jdbc.sqlserverbase.SqlTokenizer;
import dratalix.jdbc.sqlserverbase.TypeCodes;
import dratalix.jdbc.sqlserver.tds.AbstractSqlRequest;
import dratalix.jdbc.sqlserver.tds.ExecuteSqlRequest;
import dratalix.jdbc.sqlserver.tds.RpcRequest;
import dratalix.jdbc.sqlserver.tds.SqlRequest;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import dratalix.jdbc.sqlserver.tds.TdsCursorCommand;
import dratalix.jdbc.sqlserver.tds.TdsParameter;
import dratalix.jdbc.sqlserver.tds.TdsRollbackCommand;
import dratalix.jdbc.sqlserver.tds.TdsSqlCommand;
import dratalix.jdbc.sqlserver.tds.TdsTokenReader;
import dratalix.sqlserverutil.ObjectList;
import dratalix.sqlserverutil.logging.JitLogger;

/**
 * SQL Server specific statement execution.
 *
 * Mostly, this just connects TDS abstractions with the generic
 * statement state.
 */
public final class SqlServerStatement extends ConnectionState {
	
	static private String footprint = "$Revision: #10 $";
    
    /**
     * Request built for the current statement by initTdsCommand, buildExecSql or buildProcCallSql,
     * and set to null by resetState and attachConnection. Most result-reading methods dereference
     * it, so they expect execute or executeBatch to have run first.
     */
    public TdsTokenReader tdsCommand;	// Current TDS command

    TdsConnection tdsConnection;
    /**
     * Writer and packet stream passed to every TDS command this statement creates, including the
     * SET ROWCOUNT, SET TEXTSIZE and FMTONLY helper commands; attachConnection replaces both.
     */
    public PacketChannel tdsWriter;
    public PacketStream tdsExecutor;
    
    /**
     * Last cursor made by createCursor or ensureCursorSetup; set to null when a further result is
     * read, so ensureCursorSetup can tell whether a row result was left unconsumed.
     */
    ServerResultSet cursor;
	
	/**
	 * Buffered cursor over rows returned by an OUTPUT clause, built once per execution in
	 * nextResultType and handed out by getCursorFetcher; parameterBatch holds its column metadata
	 * and is what getIdentityMetadata returns in that case.
	 */
	protected BufferedColumnMeta resultCursor;
	protected ColumnList parameterBatch;
	
	/**
	 * Kept from construction; supportsResultSetType, isMetadataOnlyQuery and createTdsCommand
	 * compare them with JDBC values such as 1004/1005 (scroll types) and 1007/1008 (read-only and
	 * updatable concurrency).
	 */
	int resultSetType;
	int resultSetConcurrency;
    public ExceptionFactory errorMessages;
	
	/**
	 * Accumulates batch failures across executeBatch and getBatchCounts; later failures are
	 * chained with setNextException.
	 */
	BatchException batchException;
	
	boolean hasReturnVar;				// Statement has the ?= return value form
	/**
	 * prepareNeeded selects the rebuild path in execute. metadataStale forces the request to be
	 * rebuilt and is also raised when the connection's database name differs from
	 * lastDatabaseName; that name is only compared once metadataStale has been cleared, which
	 * happens only after the name is recorded.
	 */
	boolean prepareNeeded;
	boolean metadataStale;
	String lastDatabaseName;
	private boolean isProcedureCall;
	String rewrittenSql;				// Procedure name taken from exec xxx ?,?,?
	/**
	 * Set true by a completed executeBatch and false by execute; while true, nextResultType
	 * reports status 3 without reading.
	 */
	boolean executed;
	
	/**
	 * Value read by getIdentityMetadata and served by SingleRowCursor; null when column 1 could
	 * not be read as a BigDecimal.
	 */
	private BigDecimal identityValue;
	/**
	 * Result of shouldWrapInTransaction for the current SQL; decides whether nextResultType and
	 * getIdentityMetadata read with mode 5 or mode 1.
	 */
	boolean simpleExecution = false;

	/**
	 * True for a single SELECT without EXEC, computed in setCommand; execute then applies the
	 * statement's row limit with SET ROWCOUNT.
	 */
	boolean rowCountLimited = false;
	/**
	 * Fetches procedure parameter metadata when hasLobColumns is true while a request is being
	 * built.
	 */
	ProcedureParamReader paramReader;
	int resultStatus;					// For moving state from .execute to results.
	
	private boolean cancelRequested;
	private int bulkLoadState = 0;		// 0 = not checked, 1 = supported, 2 = not supported
	private BulkInsertStatement bulkCopier;
	/**
	 * Set by executeBatch after a bulk copy; getBatchCounts then returns -2 for each parameter set
	 * instead of reading counts from the server.
	 */
	boolean bulkLoadDone;
	/**
	 * isTraceStatement is set when the SQL sent mentions sp_trace. After a successful run,
	 * traceActive and cancelRequested follow it; cancel() and nextResultType clear traceActive.
	 */
	private boolean isTraceStatement;
	public boolean traceActive;
	/**
	 * Obtains the connection's channel and a new packet stream owned by this statement (closed in
	 * closeCommand), then clears command state so the first execute builds a request.
	 */
	public SqlServerStatement(TdsConnection tdsConnection, int resultSetType,
							  int resultSetConcurrency, ExceptionFactory errorMessages) {
		this.tdsConnection			= tdsConnection;
        this.errorMessages			= errorMessages;
		this.resultSetType			= resultSetType;
		this.resultSetConcurrency	= resultSetConcurrency;
        this.tdsWriter				= this.tdsConnection.getChannel();
        this.tdsExecutor			= this.tdsConnection.createPacketStream();
		resetState();
	}
	
	
	
	/**
	 * Various getters/setters for the cancel state, guarded by the connection.
	 */
	public boolean getCancelRequested() { 
		// Reads under the tdsConnection monitor, the same lock that cancel(int) and checkCancel
		// hold, so a cancel issued from another thread sees a consistent flag.
		synchronized (tdsConnection) {
			return cancelRequested; 
		}
	}
	public void setCancelRequested(boolean val) { 
		synchronized (tdsConnection) {
			cancelRequested = val; 
		}
	}


	/**
	 * The pending flag lives on the current TDS command, so this reports false, and
	 * setCancelPending does nothing, when there is no command.
	 */
	public boolean isCancelPending() {
		synchronized (tdsConnection) {
			if(tdsCommand == null) {
				return false;
			}
			return tdsCommand.cancelPending;
		}
	}
	public void setCancelPending(boolean val) { 
		synchronized (tdsConnection) {		
			if(tdsCommand != null) {
				tdsCommand.cancelPending = val; 
			}
		}
	}

    /* Clears the per-execution command state. */
    private final void resetState() {
		// metadataStale starts true so execute and executeBatch build a request for the new SQL;
		// rewrittenSql and the procedure flags are refilled by parseSqlForProcedure.
		tdsCommand			= null;
		cursor				= null;
		prepareNeeded		= false;
		metadataStale		= true;
		isProcedureCall		= false;
		rewrittenSql		= null;
		hasReturnVar		= false;
    }
	


	/**
	 * Releases the previous command and evaluates the new statement.
	 */
	@Override
	public void setCommand(SqlCommand sql) throws SQLException {
		// Tear-down of the previous command runs in order: read off any reply still owned by a
		// request on the connection, let the command flush, drain the packet reader when the TDS
		// version is above 2 and the session flag is off, read reset tokens with mode 3 when
		// resets are supported, then release. Any exception here is discarded, so a new command
		// can always be set.
		isTraceStatement	= false;
		traceActive			= false;
		if (tdsCommand != null) {
			try {
				flushPendingResults();
				tdsCommand.onFlush(executionContext);
				
				if (tdsConnection.getTdsVersion() > 2) {
					if (tdsConnection.connection.sessionFlag == false) {
						if (tdsConnection.ready) {
							tdsConnection.packetReader.drainIfReading(executionContext);
						}
					}
				}
				
				if(tdsConnection.getTdsVersion() > 2) {
					if (((SQLServerImplConnection)this.connection).resetSupported) {
						tdsCommand.readTokens(3, executionContext);
					}
				}
			
				tdsCommand.releaseConnection();
				
			} catch (Exception e) { //swallowing the exception
					
			}
		}
		// State is cleared before super.setCommand, so the classification below runs against the
		// new sqlCommand with fresh flags.
		resetState();
		super.setCommand(sql);
		
		simpleExecution	= shouldWrapInTransaction();
	
		rowCountLimited		= isSimpleSelect();
		
		// ready is raised only for TDS versions above 2 with the session flag off, and only when
		// the SQL contains COMMIT or ROLLBACK anywhere.
		tdsConnection.ready = false;
		if (tdsConnection.getTdsVersion() > 2) {
			if (tdsConnection.connection.sessionFlag == false) {
				tdsConnection.ready = hasTransactionControl();
			}
		}
	}




	/**
	 * Closes the command, leaving the system clean.
	 */
	public void closeCommand() throws SQLException {
		// Same tear-down as setCommand, except that ensureCursorSetup first consumes an unread row
		// result, and failures while reading reset tokens become connection warnings instead of
		// being thrown; errors from the other steps do propagate. The packet stream is closed
		// whether or not a command existed.
		if (tdsCommand != null) {
			flushPendingResults();
			ensureCursorSetup();
			tdsCommand.onFlush(executionContext);
			
			try {
				if(tdsConnection.getTdsVersion() > 2) {
					if (((SQLServerImplConnection)this.connection).resetSupported) {
						tdsCommand.readTokens(3, executionContext);
					}
				}
			} catch (SQLException ex) {
				tdsConnection.connection.getWarningCollector().addWarning(ex);
			}
			
			tdsCommand.releaseConnection();
		}
		tdsExecutor.close();
	}



	
	/**
	 * Closes the command, logging entry and exit when the logger is enabled.
	 */
	@Override
	public void close() throws SQLException {
		// Without finer logging this is just closeCommand. With it, one record is logged before
		// and one after; the second is in a finally block, so it is written even if closeCommand
		// throws, with success left false. sqlId carries the SQL text's hashCode, and cursPosition
		// is the cursor's row count, or -1 when there is no cursor.
		JitLogger logger = tdsConnection.connection.protocol.getLogger();
		if (!logger.isFinerEnabled()) {
			closeCommand();
		} else {
			boolean success		= false;
			int cursorPosition	= (null != cursor) ? cursor.getRowCount() : -1;
			int sqlLength		= 0;
			String sql			= null;
			
			if (null != super.sqlCommand) {
				sql			= super.sqlCommand.getStatementText();
				sqlLength	= (null != sql) ? sql.hashCode() : 0;
			}
			
			logger.enter()
			.putField("connId",			super.connection.hashCode())
			.putField("stmtId",			this.hashCode())
			.putField("sql",			sql)
			.putField("sqlId",			sqlLength)
			.putField("cursPosition",	cursorPosition)
			.logConfig("SQLServerImplStatment.close");
			try {
				closeCommand();
				success = true;
			} finally {
				cursorPosition	= (null != cursor) ? cursor.getRowCount() : -1;
				logger.enter()
				.putField("connId",			super.connection.hashCode())
				.putField("stmtId",			this.hashCode())
				.putField("sql",			sql)
				.putField("sqlId",			sqlLength)
				.putField("cursPosition",	cursorPosition)
				.putField("success",		success)
				.logConfig("SQLServerImplStatment.close");
			}
		}		
	}



	/**
	 * Cancels the command and any pending actions.
	 */
	@Override
	public void cancel() throws SQLException {
		// A command that is done but whose column codec value is null is first read to the end.
		// Pending replies are then flushed, reset tokens are read (failures become warnings) and
		// the command is released before the generic cancel runs.
		if (tdsCommand != null) {
			
			if(tdsCommand.done && tdsCommand.columnCodec.value.isNull()) {
				tdsCommand.drainToEnd(executionContext);
			}
			
			flushPendingResults();
			
			try{
				if(tdsConnection.getTdsVersion() > 2) {
					if (((SQLServerImplConnection)this.connection).resetSupported) {
						tdsCommand.readTokens(3, executionContext);
					}
				}
			} catch (SQLException ex) {
				tdsConnection.connection.getWarningCollector().addWarning(ex);
			}
			tdsCommand.releaseConnection();
		}
		super.cancel();
		traceActive			= false;
	}



	/**
	 * Recognizes "exec[ute] [?=] name [;n] [?, ...]" and records the procedure name.
	 */
	public void parseSqlForProcedure()  throws SQLException {
        // A token-driven state machine: states 1 to 10 consume tokens, state 11 rejects, and state
        // 12 accepts, reached only through token type 6 in states 5, 8 or 9. Tokens of type 17 are
        // skipped in every state. Example: exec ?= p;1 ? passes states 1, 2, 3, 4 (hasReturnVar
        // set), 5, 7, 8 and 9, then accepts with rewrittenSql "p;1". On rejection all three fields
        // are reset, leaving rewrittenSql empty and isProcedureCall false.
        SqlTokenizer st = new SqlTokenizer();
        int state = 1;
        
        st.setInput(super.sqlCommand.getSqlText(), '\'', '"');
        
        while (state != 12 && state != 11) {
            SqlToken one = st.nextToken();
            
            /* Skip ignorable tokens */
            if (one.type == 17) {
                continue;
            }
            
            switch (state) {
                /* Checking for execute token */
                case 1:
                    rewrittenSql		= "";
                    hasReturnVar		= false;
                    isProcedureCall		= false;
                    if ((one.type == 9) && (one.text.equalsIgnoreCase("execute") || one.text.equalsIgnoreCase("exec"))) {
                        state = 2;
                        
                        break;
                        
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* Procedure name or the ? of a return value */
                case 2:
                    if ((one.type == 9) || (one.type == 4)) {
                        rewrittenSql += one.text;
                        
                        state = 5;
                        
                        break;
                    } else if (one.type == 8) {
                        state = 3;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* Should be = after ? */
                case 3:
                    if (one.type == 7) {
                        hasReturnVar = true;
                        state = 4;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* Expect the procedure name */
                case 4:
                    if ((one.type == 9) || (one.type == 4)) {
                        rewrittenSql += one.text;
                        
                        state = 5;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* We have a procedure name: end, name separator, group number or parameters may follow. */
                case 5:
                    if (one.type == 6) {
                        state = 12;
                        
                        break;
                    } else if (one.type == 5) {
                        // A separator is kept in rewrittenSql, so a qualified name such as dbo.p
                        // is rebuilt token by token; consecutive separators stay in state 6.
                        rewrittenSql += one.text;
                        
                        state = 6;
                        
                        break;
                    } else if (one.type == 15) {
                        rewrittenSql += one.text;
                        
                        state = 7;
                        
                        break;
                    } else if (one.type == 8) {
                        state = 9;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* Continuation of the procedure name */
                case 6:
                    if ((one.type == 9) || (one.type == 4)) {
                        rewrittenSql += one.text;
                        
                        state = 5;
                        
                        break;
                    } else if (one.type == 5) {
                        rewrittenSql += one.text;
                        
                        state = 6;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* Only the literal number is acceptable here */
                case 7:
                    if (one.type == 16) {
                        try {
                            // The number is checked with Integer.parseInt; text that fails to
                            // parse, such as a value too large for an int, rejects the whole
                            // statement.
                            Integer.parseInt(one.text);
                            rewrittenSql += one.text;
                            
                            state = 8;
                        } catch (Exception ex) {
                            state = 11;
                        }
                        
                        break;
                        
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* We should either end or hit a param list. */
                case 8:
                    if (one.type == 6) {
                        state = 12;
                        
                        break;
                    } else if (one.type == 8) {
                        state = 9;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* After a parameter marker we should either end or hit a separator. */
                case 9:
                    if (one.type == 6) {
                        state = 12;
                        
                        break;
                    } else if (one.type == 1) {
                        state = 10;
                        
                        break;
                    } else {
                        state = 11;
                    }
                    
                    break;
                    
                    /* Moving on to another parameter */
                case 10:
                    // After a separator only another parameter marker may follow, so a trailing
                    // comma rejects the statement.
                    if (one.type == 8) {
                        state = 9;
                    } else {
                        state = 11;
                    }
            }
        }
        
        if (state == 12) {
            isProcedureCall = true;
        } else {
            hasReturnVar = false;
            isProcedureCall = false;
            rewrittenSql = "";
        }
    }
	
	/**
	 * Returns false without sending anything when a request already owns the connection, or when
	 * nValue is 0 and no cancel was requested. Otherwise it writes a TdsRollbackCommand and makes
	 * this statement the connection's current request, so checkCancel and abortCommand act on it.
	 * For nValue 0 it also marks the command's cancel as pending. All of this runs under the
	 * tdsConnection lock.
	 */
	@Override
	public boolean cancel(int nValue) throws SQLException {
		synchronized(tdsConnection) {
			if ((tdsConnection.getCurrentRequest() != null) || (nValue == 0 && !getCancelRequested())) {
				return false;
			}
			
			new TdsRollbackCommand(tdsConnection, tdsExecutor, tdsWriter).executeCommand((SqlServerStatement) null);
			tdsConnection.setCurrentRequest(this);
			
			if(0 == nValue) {
				setCancelPending(true);
			}
			
			return true;
		}
	}
	
	
	@Override
	public int getCursorHoldability(String cursor) {
		return 4;
	}
	/**
	 * Flags the statement for re-preparation.
	 */
	@Override
	public void markNeedsPrepare() throws SQLException {
		// Takes effect on the next execute, which then goes through the prepareNeeded branch.
		prepareNeeded		= true;
	}
	
	public void fetchReturnValue () throws SQLException {
        int i, count = super.sqlCommand.getParamCount();
        ParameterCollection values;
        ParameterValue    returnValue = null;
        
        if (super.parameterLists == null) {
            return;
        }
        
        values = (ParameterCollection)super.parameterLists.getItem(0);
        
        if(values.state == 2){
            if(hasReturnVar && isProcedureCall){
                returnValue = values.getValueAt(1, 2);
                
                if(null == returnValue){
                    return;
                }
                
                ((SqlRequest)tdsCommand).writeFlags(returnValue);
            }
        }
        else{
            for (i = 1; i <= count; i++) {
                returnValue = values.getValueAt(i, 2);
                
                if (null == returnValue) {
                    continue;
                }
                
                if (hasReturnVar && isProcedureCall) {
                    if (returnValue.name.equalsIgnoreCase("@RETURN_VALUE") || returnValue.name.equalsIgnoreCase("RETURN_VALUE")) {
                        ((SqlRequest)tdsCommand).writeFlags(returnValue);
                        break;
                    }
                }
            }
        }
        
    }
	
	
	/**
	 * Syncs the session's row count and text size settings, then executes the statement.
	 */
	@Override
	public void execute() throws SQLException {
		// Per-execution output state is cleared first, so results from the previous run are not
		// reused.
		resultCursor 	= null;
		parameterBatch	= null;
		executed		= false;
		resultStatus	= 0;
		
		// The connection caches the ROWCOUNT and TEXTSIZE it last set, so SET commands are sent
		// only on a change. Example: rowLimit 100 with a cached 0 sends SET ROWCOUNT 100 and
		// caches 100; a later statement that is not a simple SELECT sends SET ROWCOUNT 0. Each
		// helper command is read with mode 3 and released before the real request is built.
		if (rowCountLimited) {
			if (super.rowLimit != ((SQLServerImplConnection)super.connection).rowCountSetting) {
				TdsSqlCommand rowCommand = new TdsSqlCommand(tdsConnection, tdsExecutor, tdsWriter);
				
				rowCommand.setSqlText("SET ROWCOUNT " + super.rowLimit);
				rowCommand.executeCommand((SqlServerStatement) null);
				rowCommand.readTokens(3, super.executionContext);
				rowCommand.releaseConnection();
	            
				((SQLServerImplConnection)super.connection).rowCountSetting = super.rowLimit;	
			}
		} else {
			if (0 != ((SQLServerImplConnection)super.connection).rowCountSetting) {
				TdsSqlCommand rowCommand = new TdsSqlCommand(tdsConnection, tdsExecutor, tdsWriter);
	            
				rowCommand.setSqlText("SET ROWCOUNT 0"); 
				rowCommand.executeCommand((SqlServerStatement) null);
				rowCommand.readTokens(3, super.executionContext);
				rowCommand.releaseConnection();
				
				((SQLServerImplConnection)super.connection).rowCountSetting = 0;	
			}			
		}
	    
	    //set the text size
	    if (0 == super.textSize) {
	    	// A text size of 0 is replaced by the connection default and stored back on the
	    	// statement before it is compared with the cached setting.
	    	super.textSize = SQLServerImplConnection.DEFAULT_TEXT_SIZE;
	    }
	    
	    if (super.textSize != ((SQLServerImplConnection)super.connection).textSizeSetting) {
			TdsSqlCommand textCommand = new TdsSqlCommand(tdsConnection, tdsExecutor, tdsWriter);
            
			textCommand.setSqlText("SET TEXTSIZE " + super.textSize);
			textCommand.executeCommand((SqlServerStatement) null);
			textCommand.readTokens(3, super.executionContext);
			textCommand.releaseConnection();
			
			((SQLServerImplConnection)super.connection).textSizeSetting = super.textSize;
	    }

		
		
        /*
         * If we need to re-prepare, do so. Else just press on.
         */
        if (prepareNeeded) {
			// If the current statement was prepared for a different database
			// re-prepare.
			if (!metadataStale && !lastDatabaseName.equalsIgnoreCase(tdsConnection.getDatabaseName())) {
				metadataStale	= true;
			}
			// The rebuild parses for a procedure call, then builds either an RPC request or an
			// exec-SQL/cursor request; both builders store their request in tdsCommand. When the
			// metadata is not stale the existing request is reused unchanged.
			if (metadataStale) {
				parseSqlForProcedure();
				
				// This local shadows the rewrittenSql field, which keeps the procedure name for
				// buildProcCallSql; the local only receives the SQL text sent.
				String rewrittenSql;
				
				if (isProcedureCall) {
					rewrittenSql	= buildProcCallSql();
				} else {
					rewrittenSql	= buildExecSql();
				}
				
				//check for sp_trace_ statements if so set state to true.
				if(rewrittenSql.toLowerCase().contains("sp_trace")){
					isTraceStatement	= true;
				} else {
					isTraceStatement	= false;
				}
				
				metadataStale			= false;
				lastDatabaseName		= tdsConnection.getDatabaseName();
			}
        } else {
			// Without prepareNeeded a new request is created on each execute: a cursor command for
			// SELECTs that pass isMetadataOnlyQuery, otherwise a plain TdsSqlCommand.
			initTdsCommand();
		}
        
        if (tdsCommand instanceof TdsCursorCommand) {
            ((TdsCursorCommand)tdsCommand).setFetchSize(super.fetchSize, 0);
        }
		
		// On the unprepared path the SQL is attached here: cursor commands take the raw text,
		// while plain commands get INSERT extensions, where an appended identity query takes
		// precedence over an OUTPUT clause. Example: insert into t values (1) with appendIdentity
		// on a TDS version other than 1 becomes insert into t values (1) select SCOPE_IDENTITY().
		if (! prepareNeeded) {
			String rewrittenSql;	// When we run against the backend, we use this modified version
			if (isMetadataOnlyQuery()) {
				rewrittenSql	= super.sqlCommand.getSqlText();
				((AbstractSqlRequest) tdsCommand).executeIntQuery(rewrittenSql);
			} else {
				rewrittenSql	= super.sqlCommand.getSqlText();
				if (isInsertQuery()) {
					if (super.appendIdentity) {
						rewrittenSql += getIdentityQuery();
					} else {
						if (super.outputColumns != null) {
							rewrittenSql	= buildOutputClause();
						}
					}
				}
				
				((TdsSqlCommand) tdsCommand).setSqlText(rewrittenSql);
			}
			//check for sp_trace_ statements if so set state to true.
			if(rewrittenSql.toLowerCase().contains("sp_trace")){
				isTraceStatement	= true;
			} else {
				isTraceStatement	= false;
			}
		}

		//check for DBCC statements
		if (super.sqlCommand.getStatementText().toLowerCase().contains("dbcc")) {
			tdsCommand.closed	= true;	
		} else {
			tdsCommand.closed	= false;
		}
		
		/*
		 * Beyond the preliminaries, actually executes the damned stuff
		 */
		try{ 
			// On success the trace flags follow isTraceStatement. On failure both cancel flags are
			// cleared before the exception is rethrown, and a message containing DDTEK1 also
			// closes the TDS connection.
			tdsCommand.setResultMode(super.resultMode);
			tdsCommand.processCommand(this, super.executionContext);
			if(isTraceStatement){
				traceActive =true;
				setCancelRequested(true);
			} else {
				traceActive =false;
				setCancelRequested(false);
			}
		} catch (SQLException tdsEx) {
			setCancelRequested(false);
			setCancelPending(false);

			/* If this command caused the driver to lose it's connection, close it */
			if ((-1) != tdsEx.getMessage().indexOf("DDTEK1")) {
				tdsConnection.close();
				throw tdsEx;
			} else {
				throw tdsEx;
			}
		}
		// executed stays false after execute, so nextResultType reads real results; only
		// executeBatch sets it true.
		executed	= false;
    }
	
	
	
	public String getIdentityQuery() {
		if (tdsConnection.getTdsVersion() == 1) {
			return  " select @@identity";
		}
		return " select SCOPE_IDENTITY()";
	}
	
	
    /**
     * Checks whether the statement qualifies for bulk load and sets up the loader.
     */
    private final void prepareBulkLoad() throws SQLException {
        /* Certain requirements must be met to perform a bulk load */
        bulkLoadState = 2;
		
		// bulkLoadState was set to 2 first, so every early return leaves bulk load marked
		// unsupported for the life of the statement; the returns after this one also record a
		// reason in unsupportedReason. The checks require batch-update support, an INSERT (command
		// kind 4), a known table name and column list, only ? in the values, column metadata, and
		// no more markers than columns.
		if (!((AbstractProtocol)super.connection).connection.supportsBatchUpdates()) {
            return;
        }
        
        if (super.sqlCommand.getCommandKind() != 4) {
            super.unsupportedReason = "SQL statement is not an INSERT. Bulk load not possible";
            return;
        }
        
        String			table		= super.sqlCommand.getTableName();
        
        if (table == null) {
            super.unsupportedReason = "The table name could not be determined for the specified query. It may be too complex. Bulk load not possible";
            return;
        }
        
        String list = super.sqlCommand.getColumnList();
        
        if (list == null) {
            super.unsupportedReason = "The SQL statement did not specify a column list. Bulk load not possible";
            return;
        }
        
        int			index;
        int			valueCount	= super.sqlCommand.getValueCount();
        
        for (index = 1; index <= valueCount; index++) {
            if (!super.sqlCommand.getParamText(index).trim().equalsIgnoreCase("?")) {
                super.unsupportedReason = "Literals were present in the SQL. All values must be specified via parameters. Bulk load not possible";
                return;
            }
        }
        
        ColumnSet				set		= ((SQLServerImplConnection)connection).getColumnSet(table, list);
        ParameterMetaData2[]	columns	= set.getColumns();
        
        if (columns == null) {
            super.unsupportedReason = "Missing column metadata. Bulk load not possible";
            return;
        }
        
        // Fewer markers than columns passes; only more markers than columns is rejected. Example:
        // with three columns, two markers continue and four markers stop.
        if (super.sqlCommand.getParamCount() > columns.length) {
            super.unsupportedReason = "Unequal number of parameter markers and column count. Parameters must be specified for each column. Bulk load not possible";
            return;
        }
        
        // The copier is configured from the column set and the connection settings; bulkLoadState
        // becomes 1 only after every step succeeds.
        bulkCopier	= new BulkInsertStatement(this);
        
        bulkCopier.setTableName(table);
        bulkCopier.setSourceColumns(columns);
        bulkCopier.setMetadata(set.getMetaData());
        bulkCopier.setBatchSize((long) ((AbstractProtocol)connection).connection.getMaxBatchRows());
        bulkCopier.setWarningChain(executionContext);
        bulkCopier.setBulkLoadOptions(connection.getBulkOptions());
        
        bulkLoadState = 1;
    }



    /**
     * A SELECT is rejected with error 6053 unless its leading keyword is WITH.
     */
    @Override
    public void executeBatch() throws SQLException, BatchUpdateException {
        /*
         * Queries are not allowed in a batch unless they start with WITH.
         */
        if (isSelectQuery() && ! super.sqlCommand.getLeadingKeyword().equalsIgnoreCase("with")) {
            throw errorMessages.createException(6053);
        }
        
        batchException	= null;
        
        /*
         * Check bulk load support on first use.
         */
        if (bulkLoadState == 0) {
            // prepareBulkLoad runs only while the state is 0 and sets it to 2 before any check, so
            // support is decided once per statement.
            prepareBulkLoad();
        }
        
		/*
		 * If we did a bulk load we should avoid any normal processing.
		 */
        if (bulkLoadState == 1) {
			// The parameter sets become the rows of the copy. On failure, the bulk copy's
			// exception is chained behind a 6176 batch exception whose counts are all -2. On
			// success, resultStatus 3 and executed make nextResultType skip reading, and
			// getBatchCounts reports -2 for each set.
			RecordSource recordSource;
			
            recordSource = RecordSource.fromParameters(super.parameterLists, errorMessages);
			bulkCopier.setSource(recordSource);
			
			try {
				bulkCopier.execute();
				bulkLoadDone	= true;
			} catch (SQLException se) {
				bulkLoadDone	= false;
				
				createBatchException(errorMessages.createException(6176));
				batchException.setNextException(se);
				
				throw batchException;
			}
			/*
			 * Notify read logic that it should ignore the returned update counts.
			 */
			if (bulkLoadDone) {
				if (batchException == null) {
					resultStatus	= 3;
					executed		= true;
					return;
				} else {
					throw batchException;
				}
			}
        }
		
		/*
		 * If the database has been changed or the metadata marked stale, rebuild the request.
		 */
		if (!metadataStale && !lastDatabaseName.equalsIgnoreCase(tdsConnection.getDatabaseName())) {
			metadataStale	= true;
		}
        // Same rebuild as execute's prepared path. Batches always pass through here, so a request
        // from an earlier rebuild is reused until the SQL or the database changes.
        if (metadataStale) {
			parseSqlForProcedure();
			
            String                 rewrittenSql;
			
			if (isProcedureCall) {
				rewrittenSql	= buildProcCallSql();
			} else {
				rewrittenSql	= buildExecSql();
			}
			if (rewrittenSql.toLowerCase().contains("sp_trace")) {
				//check for sp_trace_ statements if so set state to true.
				isTraceStatement	= true;
			} else {
				isTraceStatement	= false;
			}
			
            metadataStale		= false;
            lastDatabaseName	= tdsConnection.getDatabaseName();
		}
		
		/*
		 * Beyond preliminaries, actually executes the damned stuff
		 */
        try {
            // Errors split three ways: a DDTEK1 message closes the connection and rethrows;
            // SOCKETTIMEOUT and SQLState class 08 (connection exceptions) rethrow; anything else
            // is kept as a BatchException with an empty count array for getBatchCounts to throw.
            // The final setCancelRequested(false) leaves the cancel flag cleared even for trace
            // statements, while traceActive stays set.
            batchException = null;
            /* Just run it. */
            tdsCommand.processCommand(this, super.executionContext);
            if(isTraceStatement){
				traceActive =true;
				setCancelRequested(true);
			} else {
				traceActive =false;
				setCancelRequested(false);
			}
            setCancelRequested(false);
			
        } catch (SQLException tdsEx) {
	    setCancelRequested(false);
		setCancelPending(false);
            if ((-1) != tdsEx.getMessage().indexOf("DDTEK1")) {
                tdsConnection.close();
                throw tdsEx;
			} else if ((-1) != tdsEx.getMessage().indexOf("SOCKETTIMEOUT")) {
				throw tdsEx;
			} else if ((tdsEx.getSQLState() != null) && tdsEx.getSQLState().startsWith("08")) {
				throw tdsEx;
			} else {
                batchException = new BatchException(tdsEx, new int[0]);
            }
        }
        
        // executed is set even when an error was kept, so nextResultType reports status 3 and the
        // counts and error come from getBatchCounts.
        executed	= true;
    }




    /**
     * Chains a batch exception in which every parameter set has no update count.
     */
    public BatchUpdateException createBatchException(SQLException tdsEx) {
        // -2 is the JDBC SUCCESS_NO_INFO count, so three parameter sets give [-2, -2, -2]. The new
        // exception becomes batchException, or is chained behind the existing one, and the head of
        // the chain is returned.
        int[]	counts = new int[super.parameterLists.size()];
        
        for (int i = 0; i < super.parameterLists.size(); i++) {
            counts[i] = -2;
        }
        
        BatchException	rc = new BatchException(tdsEx, counts);
        
        if (batchException == null) { 
            batchException = rc;
        } else {
            batchException.setNextException(rc);
        }
        
        return batchException;
    }
    
    
    /**
     * Each readUntilDone call yields either one update count in outArg or end of stream. A read
     * error stores -3 (JDBC EXECUTE_FAILED) in the next slot and reading continues, unless the
     * array is already full. Example with three sets: count 1, an error, count 1, then end give
     * [1, -3, 1], and the exception is thrown carrying all three; 1, an error, then end gives [1,
     * -3]. An error kept by executeBatch is already in batchException, so it is thrown here even
     * when every read succeeds.
     */
    @Override
    public int[] getBatchCounts() throws SQLException {
        /*
         * The array is sized by the number of parameter sets.
         */
        int[]	rc = new int[super.parameterLists.size()];
        
        if (bulkLoadDone) {
            for (int index = 0; index < super.parameterLists.size(); index++) {
                rc[index] = -2;
            }
            return rc;
        }
        
        int		rc_pos	= 0;
        int[]	outArg	= new int[1];
        
        boolean	sawEOS	= false;
        
        while (!sawEOS) {
            try {
                sawEOS = tdsCommand.readUntilDone (outArg, super.executionContext);
                
                /* On EOS, we are done, so drop out of loop. */
                if (!sawEOS) {
                    rc[rc_pos++] = outArg[0];
                }
            } catch (SQLException tdsEx) {
                if (batchException == null) {
                    batchException = new BatchException(tdsEx, null);
                } else {
                    batchException.setNextException(tdsEx);
                }
                
                if (rc_pos < rc.length) {
                    rc[rc_pos++] = -3;
                } else {
                    sawEOS = true;
                }
           }
        }
        
        if (batchException == null) {
            return rc; 
        } else if (rc_pos == rc.length) {
            batchException.setUpdateCounts(rc);
            throw batchException;
        } else {
            int[] rc_holder = new int[rc_pos];
            
            for (int copy_var = 0; copy_var < rc_pos; copy_var++) {
                rc_holder[copy_var] = rc[copy_var];
            }
            
            batchException.setUpdateCounts(rc_holder);
            throw batchException;
        }
    }




    /**
     * For a SELECT in result mode 0, reports the command's hasMetadata flag.
     */
    @Override
    public boolean hasUpdateResult() throws SQLException {
        
        // Only a SELECT in result mode 0 with a command reports anything. describeColumns clears
        // hasMetadata after taking the metadata, so this turns false once the columns have been
        // described.
        if (super.resultMode == 0) {
            if (super.sqlCommand != null) {
                if (super.sqlCommand.getCommandKind() == 1) {
                    if (tdsCommand != null) {
                        return tdsCommand.hasMetadata;
                    }
                }
            }
        }
       
        return false;
    }




    /**
     * Copies the server's display sizes into the given metadata, or returns the server metadata when none is given.
     */
    @Override
    public ColumnList describeColumns(ColumnList meta) throws SQLException {
        // Result modes 3 and 4 return the caller's metadata untouched. Without a command, the
        // metadata comes from an FMTONLY probe, and FMTONLY is switched off in finally even if the
        // probe fails. Only display sizes are copied: mode 8 copies column 1 alone; other modes
        // copy each column up to the smaller count, so five caller columns against three server
        // columns update columns 1 to 3.
        ColumnList    rc;
        
		if ((super.resultMode == 3) || (super.resultMode == 4)) {
			return meta;
		} else {
			if (tdsCommand == null) {
				try {
					rc	= fetchSchemaOnly();
				} finally {
					resetFmtOnly();
				}
			} else {
				rc						= tdsCommand.getCurrentMetadata();
				tdsCommand.hasMetadata	= false;
			}
			
			if (meta == null ) {
				return rc;
			} else {
				if (super.resultMode == 8) {				
					(meta.getColumn(1)).displaySize = (rc.getColumn(1)).displaySize;
					return meta;
				} else {
					for (int i = 1; i <= meta.getCount(1); i++) {
						if (i <= rc.getCount(0)) {
							(meta.getColumn(i)).displaySize = (rc.getColumn(i)).displaySize;
						}
					}						
					return meta;
				}
			}
		}
    }




    /**
     * Advances to the next result and returns its state.
     */
    @Override
    public int nextResultType() throws SQLException {
		// After a batch, executed short-circuits to status 3. With requested output columns, the
		// first call reads one token group, wraps the rows in a BufferedColumnMeta with buffer
		// size -1, then recurses; resultCursor is then non-null, so the recursion takes the normal
		// path. A cursor command that is not open reports its read state without reading.
		try{
			ensureCursorSetup();

			if (executed) {
				resultStatus	= 3;
				return resultStatus;
			}

			if ((super.outputColumns != null) && (resultCursor == null)) {
				tdsCommand.readTokens(1, super.executionContext);
				resultCursor	= new BufferedColumnMeta(tdsConnection.connection);
				resultCursor.setStatement(this);
				this.parameterBatch = describeColumns(null);
				resultCursor.setColumns(parameterBatch);
				ColumnMeta currentCursor = getCursorType();
				currentCursor.setStatement(this);
				resultCursor.setSource(currentCursor);
				resultCursor.setBufferSize(-1);
				return nextResultType();
			} else if (this.tdsCommand instanceof TdsCursorCommand) {
				if (!((TdsCursorCommand) this.tdsCommand).isOpen()) {
					resultStatus	= tdsCommand.getReadState();
					return resultStatus;
				}
			}
			
			// The previous status decides how far to read: status 0 reads with mode 5 for simple
			// executions and mode 1 otherwise; status 1 only clears traceActive; statuses 2 and 3
			// drop the cursor and read the next group. Read state 1 triggers fetchReturnValue
			// before the new status is stored.
			switch (resultStatus) {
				case 0:
					if (simpleExecution) {
						tdsCommand.readTokens(5, super.executionContext);
					} else {
						tdsCommand.readTokens(1, super.executionContext);
					}
					break;
				case 1:
					traceActive	= false;
					break;
				case 2:
				case 3:
					cursor = null;
					tdsCommand.readTokens(1, super.executionContext);
					break;
			}
			
			if (tdsCommand.getReadState() == 1) {
				fetchReturnValue();
			}
			
			resultStatus	= tdsCommand.getReadState();
			
			return resultStatus;
		} finally{
			// This finally runs on every exit. A pending cancel clears both flags and throws error
			// 6078 with SQLState HY008 (operation canceled), replacing whatever the try block
			// returned or threw.
			if(isCancelPending()){
				setCancelRequested(false);
				setCancelPending(false);
				throw ((AbstractProtocol)super.connection).messages.createException(6078, "HY008");
			}
		}
    }




    /**
     * Reads the generated identity value and returns its metadata, or null when there is none.
     */
    @Override
    public ColumnList getIdentityMetadata() throws SQLException {
        // With output columns, the OUTPUT-clause metadata is returned. Otherwise the identity is
        // column 1 of the current row; simple executions were already read with mode 5 in
        // nextResultType, so only the others read here. Any failure reading the value yields null
        // and therefore null metadata. The first column of the returned metadata is relabelled
        // IDENTITYCOL in place.
        if (super.outputColumns != null) {
            return parameterBatch;
        }
        
        if (! simpleExecution) {
            tdsCommand.readTokens(5, super.executionContext);
        }
        
        try {
            identityValue = tdsCommand.getColumn(1).valueType.getBigDecimal((ExceptionFactory) null);            
        } catch (Exception ex) {
            identityValue = null;
        }
        
        if (identityValue != null) {
            ColumnList    realMeta = tdsCommand.getCurrentMetadata();
            ColumnInfo       random = realMeta.getColumn(1);
            
            random.label = "IDENTITYCOL";
            random.name  = "IDENTITYCOL";
            return realMeta;
        }
        
        return null;
    }




    /**
     * Returns the identity value as a single row.
     */
    class SingleRowCursor extends ColumnMeta {
        /**
         * Yields exactly one row: the first fetchRow returns true and later calls return false.
         * Every column index returns a handler bound to the enclosing statement's identityValue,
         * which is whatever getIdentityMetadata last read.
         */
        boolean exhausted = false;

        @Override
        public boolean fetchRow(int timeout) throws SQLException {
            if (exhausted) {
                return false;
            } else {
                exhausted = true;
                return true;
            }
        }

        @Override
        public BaseData getColumnValue(int columnIndex, int flag) throws SQLException {
            return tdsConnection.connection.protocol
                    .createBoundHandler(8, TypeCodes.DEFAULT, identityValue);
        }

        @Override
        public void close() throws SQLException {
        }
    }

    /**
     * With output columns the buffered OUTPUT cursor is returned; otherwise each call returns a
     * new single-row identity cursor.
     */
    @Override
    public ColumnMeta getCursorFetcher() throws SQLException {
        if (super.outputColumns != null) {
            return resultCursor;
        }
        
        return new SingleRowCursor();
    }
	

	
	/**
	 * Adds an OUTPUT clause for the requested generated columns.
	 */
	protected String buildOutputClause() throws SQLException {
        // Copies every token's text, ignorable tokens included, and inserts the output list before
        // the first VALUES or SELECT word, ignoring case; state 1 prevents a second insertion.
        // Example: outputColumns {id, ts} and insert into t (a) values (?) give insert into t (a)
        // output inserted.id , inserted.ts values (?). The loop ends at token type 6.
        SqlTokenizer	st	= new SqlTokenizer();
		String			sql	= "";
        
        st.setInput(super.sqlCommand.getSqlText(), '\'', '"');
        
		SqlToken		one	= st.nextToken();
		
		int				state	= 0;
		
		while (one.type != 6) {
			if (one.type == 9) {
                String word = one.text.toLowerCase();
				if (state == 0) {
					if (word.equals("values") || word.equals("select")) {
						sql += "output inserted." + super.outputColumns[0] + " ";
                        
                        for (int i = 1; i < super.outputColumns.length; i++) {
                            sql += ", inserted." + super.outputColumns[i] + " ";
                        }
                        
						state = 1;
					}
				}
			}
			
			sql	+= one.text;
			one		= st.nextToken();
		}
		
		return sql;
	}




    /**
     * Creates the cursor implementation for the given cursor kind.
     */
    @Override
    public ColumnMeta createCursor (int cursorSetting) {
        // Settings 0, 1 and 3 get row cursors bound to tdsCommand. Any other value gets a
        // ServerCursorFetcher, which casts tdsCommand to TdsCursorCommand and so needs a cursor
        // command. The new cursor replaces the statement's cursor field.
        if (cursorSetting == 0) {
            cursor = new ServerResultSet();
            cursor.setTdsRequest(tdsCommand);
        } else if (cursorSetting == 1) {
			cursor = new ForwardCursor();
			cursor.setTdsRequest(tdsCommand);
		} else if (cursorSetting == 3){
			cursor = new DynamicCursor();
            cursor.setTdsRequest(tdsCommand);
        } else {
            cursor = new ServerCursorFetcher();
            ((ServerCursorFetcher)cursor).bindCursor((TdsCursorCommand)tdsCommand);
        }
        
        return cursor;
    }




    /**
     * Returns the cursor kind to use for the current result.
     */
    @Override
    public int getResultMode() {
        // Any non-zero statement result mode maps to 1. Otherwise cursor commands give 2, commands
        // with LOB handlers under cursor mode -1 give 3, and the rest give 0; getCursorType
        // applies the same last three rules.
        if (super.resultMode != 0) {
            return 1;
        } else if (tdsCommand instanceof TdsCursorCommand) {
            return 2;
		} else if (tdsCommand.hasLobHandlers() && (super.cursorMode == -1)) {
			return 3;
		} else {
			return 0;
        }
    }




    /**
     * Creates the cursor matching the current command.
     */
    @Override
    public ColumnMeta getCursorType() {
		// Never asks createCursor for setting 1; a cursor command reaches the ServerCursorFetcher
		// branch through setting 2.
		int				cursor;
		
        if (tdsCommand instanceof TdsCursorCommand) {
			cursor = 2;
        } else if (tdsCommand.hasLobHandlers() && (super.cursorMode == -1)) {
            cursor = 3;
        } else {
            cursor = 0;
        }
		
		return createCursor(cursor);
    }




    /**
     * 0 before any execution.
     */
    @Override
    public int updateCount() throws SQLException {
        if (tdsCommand != null) {
            return tdsCommand.getRowCount();
        }
        return 0;
    }

    private final boolean isSelectQuery() {
        return super.sqlCommand.getCommandKind() == 1;
    }

    private final boolean isInsertQuery() {
        return super.sqlCommand.getCommandKind() == 4;
    }

    /**
     * Only a single parameter set is examined, and null inputs are skipped. lobCompatLevel 5
     * enables all four type groups; level 1 checks character types, level 2 date and time types
     * when the buffer code is at least 10, and levels 3 and 4 check SQLXML and binary types when
     * it is at least 9. Example: level 2 with buffer code 9 and a DATE parameter returns false.
     */
    private final boolean hasLobColumns() {
        if (super.parameterLists == null) {
            return false;
        }
		if (super.parameterLists.size() != 1) {
			return false;
		}

		SQLServerImplConnection conn	= (SQLServerImplConnection)this.tdsConnection.connection.protocol;
		int						count	= 0;

        ParameterCollection			values;
        
        values	= (ParameterCollection)super.parameterLists.getItem(0);
        count	= values.getCapacity();

		if ((conn.lobCompatLevel == 1) || (conn.lobCompatLevel == 5)) {
		    for (int k = 1; k <= count; k++) {
	            ParameterValue	random	= values.getInput(k);
				
		        if (random == null) {
		            continue;
				}
		
		        switch (random.sqlType) {
		            case Types.CHAR:
		            case Types.NCHAR:
		            case Types.VARCHAR:
		            case Types.NVARCHAR:
		            case Types.LONGVARCHAR:
		            case Types.LONGNVARCHAR:
		            case Types.CLOB:
		            case Types.NCLOB:
                        return true;
				}
			}
        }
		if (((conn.lobCompatLevel == 2) || (conn.lobCompatLevel == 5)) && this.tdsConnection.getBufferCode() >= 10) {
			for (int k = 1; k <= count; k++) {
				ParameterValue	random	= values.getInput(k);

				if (random == null) {
					continue;
				}

				switch (random.sqlType) {
					case Types.DATE:
					case Types.TIME:
					case Types.TIMESTAMP:
						return true;
				}
			}
		}		
		if (((conn.lobCompatLevel == 3) || (conn.lobCompatLevel == 5)) && this.tdsConnection.getBufferCode() >= 9) {
			for (int k = 1; k <= count; k++) {
				ParameterValue	random	= values.getInput(k);

				if (random == null) {
					continue;
				}

				if (random.sqlType == Types.SQLXML) {
					return true;
				}
			}
		}
		if (((conn.lobCompatLevel == 4) || (conn.lobCompatLevel == 5)) && this.tdsConnection.getBufferCode() >= 9) {
			for (int k = 1; k <= count; k++) {
				ParameterValue	random	= values.getInput(k);

				if (random == null) {
					continue;
				}

				switch (random.sqlType) {
					case Types.BINARY:
					case Types.VARBINARY:
					case Types.LONGVARBINARY:
					case Types.BLOB:
						return true;
				}
			}
		}

        return false;
    }

	/**
	 * Same shape as hasLobColumns, keyed on largeParamMode, with SQLXML counted among the
	 * character types and no binary group. Separately, xmlMode 1 makes any non-empty parameter
	 * list qualify, even one with several sets.
	 */
	private final boolean hasLargeParams() {
		SQLServerImplConnection conn	= (SQLServerImplConnection)this.tdsConnection.connection.protocol;
		int count	= 0;
		ParameterCollection			values;

		if (super.parameterLists != null && super.parameterLists.size() == 1) {
			values	= (ParameterCollection)super.parameterLists.getItem(0);
	        
	        count	= values.getCapacity();
			
			if ((conn.largeParamMode == 1) || (conn.largeParamMode == 5)) {
			    for (int k = 1; k <= count; k++) {
		            ParameterValue	random	= values.getInput(k);
					
			        if (random == null) {
			            continue;
					}
			
			        switch (random.sqlType) {
			            case Types.CHAR:
			            case Types.NCHAR:
			            case Types.VARCHAR:
			            case Types.NVARCHAR:
			            case Types.LONGVARCHAR:
			            case Types.LONGNVARCHAR:
			            case Types.CLOB:
			            case Types.NCLOB:
			            case Types.SQLXML:
	                        return true;
					}
				}
	        }
			if (((conn.largeParamMode == 2) || (conn.largeParamMode == 5)) && this.tdsConnection.getBufferCode() >= 10) {
				for (int k = 1; k <= count; k++) {
					ParameterValue	random	= values.getInput(k);

					if (random == null) {
						continue;
					}

					switch (random.sqlType) {
						case Types.DATE:
						case Types.TIME:
						case Types.TIMESTAMP:
							return true;
					}
				}
			}
		}

		if ((super.parameterLists != null) && (super.parameterLists.size() > 0) && (conn.xmlMode == 1)) {
			return true;
		}

        return false;

	}


	/**
	 * For every parameter set, each input's value is copied into its SQL value, and the paramBlock
	 * entry at the same position is marked encrypted and given the input's current declared
	 * length; the declared length is then rewritten by type name. Switching on the name's length
	 * narrows the comparisons: DATE (length 4) gets 40, while any other four-letter name that is
	 * not TEXT or TIME gets 39 plus precision. Any exception, such as a missing input or an entry
	 * that is not a TdsParameter, silently ends the whole pass.
	 */
	final void applyTypeMapping(ObjectList paramBlock) {
		try {
			super.owner.ensureState();
			TdsParameter baseParam			= null;
			int paramBlockId				= 0;
			int paramBlockSize				= super.parameterLists.size();
			while (paramBlockId < paramBlockSize) {
				ParameterCollection values	= (ParameterCollection)super.parameterLists.getItem(paramBlockId);
				int count					= values.getCapacity();

				for (int i = 0; i < count; i++) {
					String toFixType	= values.getInput(i + 1).typeName;
					values.inputs[i].setSqlValue(values.getInput(i + 1).getValue());
					TdsParameter param	= (TdsParameter)paramBlock.get(i);
					param.setEncrypted(true);
					param.setDeclaredLength(values.inputs[i].declaredLength);
					// Cases 4, 5 and 8 give names they do not list a fallback length and
					// precision. The other listed lengths leave unlisted names unchanged, and
					// lengths with no case get 0.
					switch (toFixType.length()) {
						case 4:
							if (toFixType.equalsIgnoreCase("TEXT")) {
								values.inputs[i].declaredLength = 35;
								break;
							}
							if (toFixType.equalsIgnoreCase("DATE")) {
								values.inputs[i].declaredLength = 40;
								break;
							}
							if (toFixType.equalsIgnoreCase("TIME")) {
								values.inputs[i].declaredLength = 41;
								param.setFractionalScale(values.getInput(i + 1).getScale());
								break;
							}
							values.inputs[i].declaredLength = 39;
							param.setPrecision(values.getInput(i + 1).getPrecision());
							break;
						case 5:
							if (toFixType.equalsIgnoreCase("MONEY")) {
								values.inputs[i].declaredLength = 60;
								break;
							}
							if (toFixType.equalsIgnoreCase("NTEXT")) {
								values.inputs[i].declaredLength = 99;
								break;
							}
							if (toFixType.equalsIgnoreCase("IMAGE")) {
								values.inputs[i].declaredLength = 34;
								break;
							}
							values.inputs[i].declaredLength = -17;
							param.setPrecision(values.getInput(i + 1).getPrecision());
							break;
						case 6:
							if (toFixType.equalsIgnoreCase("BINARY")) {
								param.setPrecision(values.getInput(i + 1).getPrecision());
								break;
							}
							break;
						case 7:
							if (toFixType.equalsIgnoreCase("VARCHAR")) {
								values.inputs[i].declaredLength = 39;
								param.setPrecision(values.getInput(i + 1).getPrecision());
								break;
							}
							if (toFixType.equalsIgnoreCase("TINYINT")) {
								values.inputs[i].sqlType = Types.TINYINT;
								break;
							}
							if (toFixType.equalsIgnoreCase("DECIMAL") || toFixType.equalsIgnoreCase("NUMERIC")) {
								param.setPrecision(values.getInput(i + 1).getPrecision());
								param.setFractionalScale(values.getInput(i + 1).getScale());
								break;
							}
							break;
						case 8:
							if (toFixType.equalsIgnoreCase("DATETIME")) {
								values.inputs[i].declaredLength = 111;
								param.setFractionalScale(values.getInput(i + 1).getScale());
								break;
							}
							values.inputs[i].declaredLength = -25;
							param.setPrecision(values.getInput(i + 1).getPrecision());
							break;
						case 9:
							if (toFixType.equalsIgnoreCase("DATETIME2")) {
								values.inputs[i].declaredLength = 42;
								param.setFractionalScale(values.getInput(i + 1).getScale());
								break;
							}
							if (toFixType.equalsIgnoreCase("VARBINARY")) {
								param.setPrecision(values.getInput(i + 1).getPrecision());
								break;
							}
							break;
						case 10:
							if (toFixType.equalsIgnoreCase("SMALLMONEY")) {
								values.inputs[i].declaredLength = 122;
								param.setFractionalScale(values.getInput(i + 1).getScale());
							}
							break;
						case 11:
							if (toFixType.equalsIgnoreCase("SQL_VARIANT")) {
								values.inputs[i].declaredLength = 98;
								break;
							}
							break;
						case 12:
							if (toFixType.equalsIgnoreCase("VARCHAR(MAX)")) {
								// The MAX forms also set maxImageLength on the parameter to
								// 0xFFFF.
								values.inputs[i].declaredLength = -89;
								param.maxImageLength		= 0xFFFF;
								break;
							}
							break;
						case 13:
							if (toFixType.equalsIgnoreCase("NVARCHAR(MAX)")) {
								values.inputs[i].declaredLength = -25;
								param.maxImageLength		= 0xFFFF;
								break;
							}
							if (toFixType.equalsIgnoreCase("SMALLDATETIME")) {
								values.inputs[i].declaredLength = 58;
								param.setFractionalScale(values.getInput(i + 1).getScale());
								break;
							}
							break;
						case 14:
							if (toFixType.equalsIgnoreCase("DATETIMEOFFSET")) {
								values.inputs[i].declaredLength = 43;
								param.setFractionalScale(values.getInput(i + 1).getScale());
								break;
							}
							if (toFixType.equalsIgnoreCase("VARBINARY(MAX)")) {
								values.inputs[i].declaredLength = -91;
								break;
							}
							break;
						case 16:
							if (toFixType.equalsIgnoreCase("UNIQUEIDENTIFIER")) {
								values.inputs[i].declaredLength = 36;
								break;
							}
							break;
							
						default:
							values.inputs[i].declaredLength = 0;
							break;
					}	
				}
				paramBlockId++;
			}
		} catch (Exception e) {
			// ignored
		}
	}


	private final boolean isServerCursorEnabled() {
		return getConnection().cursorsEnabled;
	}

	/*
	 * True for a single INSERT/UPDATE/DELETE without EXEC (or OUTPUT on version 9+),
	 * or, on version 9+, for DDL/DCL statements that do not contain such keywords.
	 */
	private final boolean shouldWrapInTransaction() throws SQLException {
		// Returns false when the connection disallows transactions. With a buffer code of 9 or
		// more, CREATE…, ALTER and DROP statements also fail when a later word is a DML or DDL
		// keyword, while GRANT, DENY and REVOKE fail only on a later EXEC. Example: update t set a
		// = 1 qualifies; insert into t exec p does not.
		boolean			dmlCheck	= false;

		if (getConnection().disallowTransactions) {
			return false;
		}

		if (super.sqlCommand.getStatementCount() > 1) {
            return false;
        } else {
            if ((super.sqlCommand.getCommandKind() == 4 || super.sqlCommand.getCommandKind() == 5 || super.sqlCommand.getCommandKind() == 6)) {
                boolean isExecutionMode8 = false;
                if(tdsConnection.getBufferCode() >= 9){
                    isExecutionMode8 = true;
                }
                dmlCheck = !hasDmlOrExec(isExecutionMode8, false);
            }
            else{
                if (tdsConnection.getBufferCode() >= 9) {
                    String keyWord = super.sqlCommand.getLeadingKeyword().toLowerCase();  
                    if (keyWord.startsWith("create") || keyWord.equals("alter") || keyWord.equals("drop")) {
                        dmlCheck = !hasDmlOrExec(false, true);
                    } else if (keyWord.equals("grant") || keyWord.equals("deny") || keyWord.equals("revoke")) {
                        dmlCheck = !hasDmlOrExec(false, false);
                    }
                }
            }
        }
		return dmlCheck;
	}
	
	/*
	 * True for a single SELECT statement that contains no EXEC/EXECUTE.
	 */
	private final boolean isSimpleSelect() {
		// Only word tokens after the first are checked, so the leading SELECT never counts: select
		// * from t qualifies, while select 1 exec p does not.
		boolean	rc	= false;
		
		if (super.sqlCommand.getStatementCount() > 1) {
            return false;
        } else if (super.sqlCommand.getCommandKind() == 1){
			rc	= !hasDmlOrExec(false, false);
		} else {
            return false;
        }

		return rc;
    }
	

	/**
	 * Scans word tokens (type 9) after the first one, skipping types 17 and 2, and returns false
	 * at type 6. exec_08 adds OUTPUT to the EXEC/EXECUTE match; ddl adds CREATE, INSERT, DELETE,
	 * UPDATE, SELECT and DROP. Example: create view v as select 1 with ddl set returns true at
	 * SELECT, because the leading CREATE is skipped.
	 */
	public boolean hasDmlOrExec(boolean exec_08, boolean ddl){
		SqlTokenizer			tokenizer	= new SqlTokenizer();
		SqlToken				token;

		int				iterator	= 0;

		tokenizer.setInput(super.sqlCommand.getSqlText(), '\'', '"');

		while (true) {
			token	= tokenizer.nextToken();
			if (token.type == 6) {
				return false;
			}
			/* Skip ignorable tokens */
			if ((token.type == 17) || (token.type == 2)) {
				continue;
			}

			if(token.type	== 9) {
				if (iterator == 1) {
					String keyword	= token.text.toLowerCase();
					if (keyword.equals("exec") || keyword.equals("execute") || (exec_08 && keyword.equals("output"))) {
						return true;
					} else if (ddl && (keyword.equals("create") || keyword.equals("insert") || keyword.equals("delete") || keyword.equals("update") || keyword.equals("select") || keyword.equals("drop") )) {
						return true;
					}
				}
				iterator	= 1;
			}
		}
	}
	
	/**
	 * Unlike hasDmlOrExec, every word counts, including the first, so a statement beginning with
	 * COMMIT or ROLLBACK returns true.
	 */
	public boolean hasTransactionControl() {
		SqlTokenizer			tokenizer	= new SqlTokenizer();
		SqlToken				token;

		tokenizer.setInput(super.sqlCommand.getSqlText(), '\'', '"');
		while (true) {
			token	= tokenizer.nextToken();
			if (token.type == 6) {
				return false;
			}
			/* Skip ignorable tokens */
			if ((token.type == 17) || (token.type == 2)) {
				continue;
			}
			if (token.type	== 9) {
				String keyword = token.text.toLowerCase();
				if (keyword.equals("commit") || keyword.equals("rollback")) {
					return true;
				} 
			}

		}
    }
	

	@Override
	public boolean supportsResultSetType(int type) {
		// Only the scroll-insensitive and scroll-sensitive types
		if (type != 1004 && type != 1005) {
			return false;
        }

       // A connection with scrolling disabled wins. Otherwise read-only concurrency (1007) is
       // always supported, and any other concurrency needs server cursors.
       if (((SQLServerImplConnection)this.connection).isScrollingDisabled()) {
			return false;
        } else if (this.resultSetConcurrency == 1007) {
			return true;
        } else {
			return getConnection().useServerCursors;
        }
	}	

	@Override
	public boolean supportsPositionedUpdates() {
		return getConnection().useServerCursors;
	}

	@Override
	public boolean supportsPooling() {
		return (true);
	}

	private final SQLServerImplConnection getConnection()
	{
		return (SQLServerImplConnection)super.connection;
	}
	
	
	/**
	 * Each parameter marker (type 8) is replaced by the text null, so the server can compile the
	 * statement without values: select * from t where id = ? is sent as SET FMTONLY ON select *
	 * from t where id = null. Text without markers is sent unchanged after the prefix. The reply
	 * is read with mode 3 when scrolling is disabled and mode 1 otherwise. describeColumns follows
	 * this with resetFmtOnly in a finally block.
	 */
	private final ColumnList fetchSchemaOnly() throws SQLException {
        SqlTokenizer      tokenizer = null;
        SqlToken          token     = null;
        String            sql       = super.sqlCommand.getSqlText();
        String            fmtSql    = "SET FMTONLY ON ";
		TdsSqlCommand     cmd       = null;    

		tokenizer = new SqlTokenizer();
        tokenizer.setInput(sql,'\'','"');

        if (super.sqlCommand.getParamCount() > 0) {
            for (;;) {
                token = tokenizer.nextToken();
                
                if (token.type == 6) {
                    break;
                }
                
                if (token.type == 8) {
                    fmtSql +=  "null";
                } else {
                    fmtSql +=  token.text;
                }
            } 
        } else {
            fmtSql +=  sql;            
        } 
		
        cmd = new TdsSqlCommand(tdsConnection, tdsExecutor, tdsWriter);
        cmd.setSqlText(fmtSql);
        cmd.executeCommand((SqlServerStatement) null);

		if (((SQLServerImplConnection)connection).isScrollingDisabled()) { 
			cmd.readTokens(3, super.executionContext);
		} else { 
			cmd.readTokens(1, super.executionContext);
		}

        cmd.releaseConnection();
			
		return cmd.getCurrentMetadata();
    }

	
	/**
	 * Errors are discarded, so a failed reset is not reported to the caller.
	 */
	private final void resetFmtOnly() {
		String		resetFmtSql		= " SET FMTONLY OFF";
		TdsSqlCommand     setCmd    = null;    
        
        try {
            setCmd = new TdsSqlCommand(tdsConnection, tdsExecutor, tdsWriter);
            setCmd.setSqlText(resetFmtSql);
            setCmd.executeCommand((SqlServerStatement) null);
            setCmd.readTokens(1, super.executionContext);
            setCmd.releaseConnection();
		} catch (Exception ex) {               
		}
    }


	/**
	 * Its answer selects the TdsCursorCommand path in initTdsCommand and buildExecSql, and makes
	 * execute send the raw SQL without INSERT extensions.
	 */
	private final boolean isMetadataOnlyQuery() {

		if (isSelectQuery()) {
			if (isServerCursorEnabled()) {
				return true;
			}
			if (supportsResultSetType(this.resultSetType)) {
				return true;
			}
			if (super.sqlCommand.hasForBrowse()) {
				return true;
			}
			if (super.sqlCommand.hasForXml()) {
				return true;
			}
			if (getConnection().useServerCursors && (this.resultSetConcurrency == 1008)) {
				return true;
			}
        }

		return false;

    }

	
	/**
	 * Cursor commands also get the connection's maximum decimal precision; plain commands are
	 * created without SQL text and receive it in execute.
	 */
	private final void initTdsCommand() {

		if (isMetadataOnlyQuery()) {
			tdsCommand	= createTdsCommand();
			((SqlRequest) tdsCommand).setMaxPrecision(getConnection().maxDecimalPrecision);
		} else {
			tdsCommand	= new TdsSqlCommand(tdsConnection, tdsExecutor, tdsWriter);
		}
	}


	/**
	 * Build order matters: parameters are configured before the LOB metadata fetch and the type
	 * mapping read the request's parameter list, and addOutputParams sets the marker text before
	 * the SQL text is read. The SQL is then extended for INSERTs as in execute and attached with
	 * executeIntQuery, and the request becomes tdsCommand; the returned text is only used for the
	 * sp_trace check.
	 */
	private final String buildExecSql() throws SQLException {
		AbstractSqlRequest		request;

		if (isMetadataOnlyQuery()) {
			request	= createTdsCommand();
		} else {
		request = new ExecuteSqlRequest(tdsConnection, tdsExecutor, tdsWriter, this.prepareNeeded);
		}
        
		// stringParamMode 0 is passed as the flag true.
		request.configure(super.parameterLists, getConnection().maxDecimalPrecision, getConnection().stringParamMode == 0, getConnection().lobCompatLevel, getConnection().charType);
		
		if (hasLobColumns()) {
            paramReader		= new ProcedureParamReader(errorMessages, tdsConnection, tdsExecutor, tdsWriter, super.sqlCommand.getSqlText(), request.getParamList(), false);
            paramReader.fetchParameters();
        }

		if (hasLargeParams()) {
			applyTypeMapping(request.getParamList());
		}

		addOutputParams();
		
		String			rewrittenSql;	// When we run against the backend, we use this modified version
		
		rewrittenSql = super.sqlCommand.getSqlText();
		
        if (isInsertQuery()) {
            if (super.appendIdentity) {
                rewrittenSql += getIdentityQuery();
            } else if (super.outputColumns != null) {
                rewrittenSql	= buildOutputClause();
            }
        }
		
		request.executeIntQuery(rewrittenSql);
		tdsCommand	= request;
		
		return rewrittenSql;
	}


	/**
	 * FOR BROWSE without server cursors lowers cursor setting 1 to 0 and adds warning 7020. A
	 * failure while rendering the SQL is ignored, leaving the SQL argument null for the cursor
	 * command.
	 */
	private final TdsCursorCommand createTdsCommand() {
		int				cursorSetting	= ((SQLServerImplConnection)connection).cursorSetting;
		boolean			cursor		= ((SQLServerImplConnection)connection).useServerCursors;
		
		if (!cursor && super.sqlCommand.hasForBrowse() && (cursorSetting == 1)) {
			cursorSetting	= 0;
			super.executionContext.addWarning(7020);
		}
		
		String			sql = null;
		try{
			sql = super.sqlCommand.renderSql(((AbstractProtocol)connection).connection);
		} catch(Exception e){
			//just fall through.
		}
		
		return new TdsCursorCommand(tdsConnection, tdsExecutor, tdsWriter, prepareNeeded, resultSetType, resultSetConcurrency, sql, cursor, cursorSetting, super.sqlCommand.hasForBrowse(), super.sqlCommand.hasForXml());
	}

	/**
	 * The RPC name is the rewrittenSql field, the procedure name gathered by parseSqlForProcedure,
	 * together with hasReturnVar; the local declared below shadows that field and holds the full
	 * SQL text that is returned.
	 */
	private final String buildProcCallSql() throws SQLException {
		RpcRequest				rpcRequest;
		
        rpcRequest = new RpcRequest(tdsConnection, tdsExecutor, tdsWriter, rewrittenSql, hasReturnVar);
		rpcRequest.setParams(super.parameterLists, getConnection().maxDecimalPrecision, getConnection().stringParamMode == 0, getConnection().lobCompatLevel, getConnection().charType);

		String			rewrittenSql;
		rewrittenSql = super.sqlCommand.getSqlText();
		if (hasLobColumns()) {
			paramReader		= new ProcedureParamReader(errorMessages, tdsConnection, tdsExecutor, tdsWriter, rewrittenSql, rpcRequest.getParamList(), true);
            paramReader.fetchParameters();
        }

		tdsCommand	= rpcRequest;
		
		return rewrittenSql;
    }


	/*
	 * Replaces each parameter marker with @Pn, marking output parameters unless they follow EXEC/EXECUTE.
	 */
	private final void addOutputParams() throws SQLException {
		// Marker i becomes @Pi, followed by OUTPUT when the first parameter set has a value at
		// index i with flag 2, unless the marker's modifier ends in EXEC or EXECUTE. Example: with
		// output values on markers 1 and 2 and modifier exec before marker 2, marker 1 becomes @P1
		// OUTPUT and marker 2 becomes @P2. hasReturnVar is reused as the per-marker flag, so
		// afterwards it holds the result for the last marker.
		for (int i = 1; i <= super.sqlCommand.getParamCount(); i++) {
            ParameterCollection params = (ParameterCollection)super.parameterLists.getItem(0);
			String              pTxt   = new String(" @P" + i + " ");
			hasReturnVar = false;
			String				modifier	= super.sqlCommand.getParamModifier(i-1);
			if (modifier != null) {
				String upperModifier = modifier.trim().toUpperCase();
				if ((upperModifier.endsWith("EXEC")) || (upperModifier.endsWith("EXECUTE"))) {
					hasReturnVar = true;
				} 
			}
			
            if (!hasReturnVar && params.getValueAt(i, 2) != null) {
				pTxt += " OUTPUT";
			}
			
			super.sqlCommand.setParamText(i-1, pTxt);
		}
	}


	/**
	 * A row result (status 2) left without a cursor is consumed by opening and immediately closing
	 * a ServerResultSet, so the next read starts after those rows; close errors become connection
	 * warnings.
	 */
	private final void ensureCursorSetup() throws SQLException {
		if ((resultStatus == 2) && (cursor == null)) {
			cursor = new ServerResultSet();
			cursor.setStatement(this);
			cursor.setTdsRequest(tdsCommand);
			try {
				cursor.close();
			} catch (SQLException e) {
				tdsConnection.connection.getWarningCollector().addWarning(e);
			}
		}
	}


	/**
	 * Called before a reader takes its next token while this statement's ATTENTION is outstanding
	 * (it is the connection's current request). Unless the reader is to go on, the statement's
	 * running command is marked cancelled, so its reader stops with error 6078 and the rest of the
	 * reply, up to the server's acknowledgement, is read off by abortCommand.
	 */
	public void checkCancel(boolean keepReading) {
		synchronized (tdsConnection) {
			if (!keepReading && cancelRequested && tdsCommand != null) {
				tdsCommand.cancelPending = true;
			}
		}
	}


	@Override
	public void abortCommand() throws SQLException	{	
		// Nothing is left to read once the acknowledgement of this statement's cancel has been read
		// (by the next request on the connection, for one).
		if (tdsConnection.getCurrentRequest() == this) {
			tdsCommand.skipRemaining();
		}
	}
	
	
	/**
	 * The current request may belong to another statement on the same connection. Its reply is
	 * read off, or the armed timeout path runs instead, and resultStatus returns to 0 so the next
	 * nextResultType starts with a fresh read.
	 */
	public void flushPendingResults() throws SQLException {
		if (tdsConnection.getCurrentRequest() != null) {
			if(((AbstractProtocol)super.connection).timeoutArmed){
				super.connection.runWithTimeout();
			} else {
				tdsConnection.getCurrentRequest().abortCommand();
			}
			resultStatus	= 0;
		}
	}
	
	
	/**
	 * Rebinds this statement to another connection: a new packet stream is created and the command
	 * reference is dropped, so tdsCommand is null until a request is built again.
	 */
	@Override
	public void attachConnection(AbstractProtocol controller) {
		super.connection	= controller;
		tdsConnection		= ((SQLServerImplConnection)controller).tdsConnection;
		tdsExecutor			= ((SQLServerImplConnection)controller).tdsConnection.createPacketStream();
        tdsWriter			= ((SQLServerImplConnection)controller).tdsConnection.getChannel();
		tdsCommand			= null;
	}
	
	
	/**
	 * Null until prepareBulkLoad accepts the statement.
	 */
	@Override
	public BulkCopy getBulkCopier() {
		return bulkCopier;
	}



	@Override
	public boolean isTraceActive() {
		return traceActive;
	}
}
