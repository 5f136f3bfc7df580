package dratalix.jdbc.sqlserverbase;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.BatchUpdateException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import dratalix.sqlserverutil.DriverVersion;
import dratalix.sqlserverutil.ObjectList;
import dratalix.sqlserverutil.StringUtil;
import dratalix.sqlserverutil.logging.JitLogger;

public class BasePreparedStatement extends BaseStatement implements PreparedStatement {
    private static String footprint = "$Revision: #22 $";

    private ObjectList batchList;
    private int batchCount = 0;
    private ObjectList batchValues;
    public ParameterCollection parameters;
    boolean parametersDescribed = false;
    private boolean batchExecuting = false;
    private boolean internalBatch = false;

    ExtendedPreparedStatement delegate;
    
    // Cache the originally set resultSetType
    int resultSetType2 = -1; 

    // Cache the originally set resultSetConcurrency
    int resultSetConcurrency2 = -1; 

    // Cache the originally set resultSetHoldability
    int resultSetHoldability = -1; 
    
    public boolean enabled = true;
    
    boolean initialized;

    public BasePreparedStatement() {
    }   
    
    public BasePreparedStatement( BaseConnection connection, String simpleSql,
            int resultSetType, int resultSetConcurrency,
            int resultSetHoldability, boolean returnGeneratedKeys, ColumnList columnInfo, String[] generatedColumns ) throws SQLException {

        initialize( connection, simpleSql, resultSetType, resultSetConcurrency, resultSetHoldability, returnGeneratedKeys, columnInfo, generatedColumns);
    }
    
    public static boolean isLongType(int jdbcType ) {
        switch( jdbcType ) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.NCLOB:
                return true;
        default: 
            return false;
                    
        }
    }
    
    public void initialize( BaseConnection connection, String simpleSql, 
            int resultSetType, int resultSetConcurrency,
            int resultSetHoldability, boolean returnGeneratedKeys, ColumnList columnInfo, String[] generatedColumns ) throws SQLException {

        super.initialize(connection, resultSetType, resultSetConcurrency, resultSetHoldability, returnGeneratedKeys);
        this.statementImpl.owner = this;
        this.statementImpl.generatedKeysRequested = returnGeneratedKeys;
        resultSetType2 = resultSetType;
        resultSetConcurrency2 = resultSetConcurrency;
        this.resultSetHoldability = resultSetHoldability;
        this.statementImpl.columnInfo = columnInfo;
        this.statementImpl.generatedColumns = generatedColumns;
        this.statementImpl.queryMode = connection.defaultQueryMode;

        checkSql( simpleSql );
        
        prepareAndExecute( simpleSql); 
        
        batchList  = new ObjectList();
        // The statement's effective concurrency and scroll type are derived from the state left by
        // preparing the text. The values the caller asked for are kept separately in the *2
        // fields.
        if( parseState == 1 ) 
            super.resultSetConcurrency = ResultSet.CONCUR_READ_ONLY;
        else
            super.resultSetConcurrency = ResultSet.CONCUR_UPDATABLE;

        if( cursorState == 1 )
            super.resultSetType = ResultSet.TYPE_FORWARD_ONLY;
        else if( cursorState != 3 && cursorState != 2 )
            super.resultSetType = ResultSet.TYPE_SCROLL_SENSITIVE;
        else
            super.resultSetType = ResultSet.TYPE_SCROLL_INSENSITIVE;
        
        // Left false after preparing.
        initialized = false;

    }
    /**
     * Maps the wide-character type codes -8 and -10 to NCHAR and NCLOB on Java 1.6 and later.
     * @param sqlType
     * @return the type to use
     */
    protected int adjustSqlType( int sqlType) {
        if( DriverVersion.getJavaVersion() < 1.6) {
            return sqlType;
        }

        // The wide-character codes -8 and -10 are mapped only when the Java version is 1.6 or
        // higher. On older runtimes the code passes through unchanged.
        if( sqlType == -8)
            return Types.NCHAR;
        if( sqlType == -10)
            return Types.NCLOB;
        
        return sqlType;
    }

    /**
     * Fails with error 6009 once the statement or its connection is closed.
     */
    public final void ensureState() throws SQLException {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
    }

    /**
     * The statement the application holds: the pool wrapper that handed this statement out, or
     * this statement when it is not wrapped.
     */
    java.sql.Statement getOwner() {
        return (poolOwner != null) ? poolOwner : this;
    }

    void setOwner(java.sql.Statement owner) {
        poolOwner = owner;
    }

    private java.sql.Statement poolOwner;

    public int getRequestedResultSetType() {
        return resultSetType2;
    }
    public int getRequestedResultSetConcurrency() {
        return resultSetConcurrency2;
    }
    public boolean isReturnGeneratedKeys() {
        return this.statementImpl.generatedKeysRequested;
    }
    public String[] getGeneratedColumnNames() {
        return this.statementImpl.generatedColumns;
    }

    @Override
    final void dispatch( SqlCommand sqlCommand, boolean quoteProcessing) throws SQLException {
        resetState( false);
        statementImpl.setCommand( sqlCommand );
        // The parameter collection is created once, sized from the first command. Later dispatches
        // reuse it, so values already set survive.
        if( parameters == null)
            parameters = new ParameterCollection( this.statementImpl.sqlCommand.getParamCount(), errorFactory, connection );
        statementImpl.bindParameters( parameters );
        setState( 2 );
    }

    final PreparedStatement getDelegateOrSelf() {
        if( delegate != null) {
            return delegate;
        }
        return this;
    }
    
    /**
     * Closes the PreparedStatement
     * @exception SQLException
     */
    @Override
    public void close() throws SQLException {
        synchronized( lock ) {
            // A statement in state 4 is already closed, so its parameters are not cleared again.
            if( state != 4)
                clearParameters();
            
            parameters = null;
            batchValues = null;
            batchList = null;
            if( plainStatement != null) {
                Statement helper = plainStatement;
                plainStatement = null;
                helper.close();
            }
            super.close();
        }
    }
    
    /**
     * Executes a query and returns a ResultSet
     * @return the generated ResultSet
     * @exception SQLException
     */
    @Override
    public ResultSet executeQuery() throws SQLException{
        synchronized( lock ) {
        // Every public entry refuses to run once the statement is closed (state 4) or the
        // connection has no live server info.
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );

        setState( 2 );
        return processResults();
        }
    }

    // Prepares the batched parameter sets before the statement is executed
    @Override
    void beginExecute() throws SQLException {
        // make sure we have a batch of parameters ready to go
        if( ! batchExecuting && batchCount != 1) {
            // With internalBatch set, addBatch records the current parameters as the only entry
            internalBatch = true;
            addBatch();
            internalBatch = false;
        }
        checkBatchParameters();       
        
        if( batchValues == null )
            batchValues = new ObjectList( batchCount); 
        else
            batchValues.clear();
        
        for( int i = 0; i < batchCount; ++i) {
            batchValues.append( batchList.element(i) );
        }
        statementImpl.setBatch( batchValues );
        super.beginExecute();
     }

    @Override
    final void endExecute( boolean skipResults) throws SQLException{
        super.endExecute( skipResults );
        clearBatchQueue();
    }

    /**
     * Not supported for prepared statements
     * @param  sql the sql statement to execute
     * @throws SQLException
     * @return the generated ResultSet
     */
    @Override
    public ResultSet executeQuery(String sql) throws SQLException {
        String[] components = { "executeQuery(String sql)"};
        throw errorFactory.createException( 6011, components );
    }

    private final void checkBatchParameters()throws SQLException {
        for( int i = 0; i < batchCount; ++i) {
            ParameterCollection collection = (ParameterCollection)batchList.element( i );
            validateParameterSet( collection );
        }
    }

    private final void validateParameterSet( ParameterCollection collection)throws SQLException {
        if( collection == null || ! collection.isComplete())
            throw errorFactory.createException( 6010, "07009" );
    } 


    /**
     * Executes a SQL update statement and returns the number of rows updated
     * @return the number of rows updated
     * @exception SQLException
     */
    @Override
    public int executeUpdate() throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setState( 2 );
        return runUpdate();
        }
    }

    /**
     * Not supported for prepared statements
     * @param sql the sql statement to execute
     * @return the number of rows updated
     * @exception SQLException
     */
    @Override
    public int executeUpdate(String sql) throws SQLException{
        String[] components = { "executeUpdate(String sql)"};
        throw errorFactory.createException( 6011, components );
    }

    /**
     * Not supported for prepared statements
     * @param sql the sql statement to execute
     * @throws SQLException
     * @return none
     */
    @Override
    public int executeUpdate(String sql, int autoGeneratedKeys) throws SQLException{
        String[] components = { "executeUpdate(String sql, int autoGeneratedKeys)"};
        throw errorFactory.createException( 6011, components );
    }

    final void checkTypeSupport( int jdbcType ) throws SQLException {

        // Some JDBC types are never accepted; STRUCT and ARRAY depend on the server
        switch( jdbcType ) {
        case Types.NULL:
        case Types.JAVA_OBJECT:
        case Types.DISTINCT:
        case Types.REF:
            throw errorFactory.createException( 6022, "HY004" );

        // STRUCT and ARRAY are accepted only when the server reports the matching capability.
        case Types.STRUCT:
            if( connection.protocol.supportsUpdatable() )
                return;
            throw errorFactory.createException( 6022, "HY004" );

        case Types.ARRAY:
            if( connection.protocol.supportsScroll() )
                return;
            throw errorFactory.createException( 6022, "HY004" );

        default:
            return;
        }
    }



    @Override
    protected final boolean useBatchFallback() {
        // With an encrypted connection that uses server cursors, the fallback is never used,
        // whatever the base class decides.
        if( connection.protocol.isEncrypted() && connection.usesServerCursors() ) {
            return false;
        }
        return super.useBatchFallback();
    }

    @Override
    public int[] executeBatch() throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        int[] results = null;
        // An empty batch returns an empty array without touching the server.
        if( batchCount == 0 ) {
            return new int[0];
        }

        try {
            batchExecuting = true;
            warnings.clear();

            if(statementImpl.supportsNativeBatch()  && ! useBatchFallback() ) {
                setState( 1 );
                nativeBatch = true;
                try {
                    executeCore();
                }catch( SQLException se ) {
                    // A retryable error re-establishes the connection and runs the batch once
                    // more. A second failure is not retried.
                    if( connection.isFailoverError( se )){
                        connection.failover( this );
                        executeCore();
                    }else {
                        handleSqlException( se );
                        throw se;
                    }
                }
                results = statementImpl.getBatchCounts();
            }else {
                results = executeBatchSql( batchList );
            }
        } catch( SQLException ex ) {
            // Any error other than a BatchUpdateException is wrapped with an empty count array.
            // The finally block always resets batchCount, so the queue is emptied even on failure.
            if( ex instanceof BatchUpdateException)
                throw ex;
            throw new BatchException( ex, new int[0] );
        } finally {
            clearBatchQueue();
            batchExecuting = false;
            nativeBatch = false;
        }
        // A native path that produced no counts is reported as a batch failure, not as an empty
        // result.
        if( results == null) {
            throw new BatchException( errorFactory.createException( 6090 ), new int[0] );
        }

        return results;
        }
    }

    @Override
    final boolean clearsWarnings() {
        return batchExecuting;
    }

    @Override
    final protected int[] executeBatchSql( ObjectList requests) throws SQLException {
        if( statementImpl.usesPreparedRowBatch() ) {
            return getUpdateResult();
        }else  if( statementImpl.usesInlineRowBatch() ) {
            return createCursorFromSource();
        }else {
            return super.executeBatchSql( requests );
        }
    }

    /**
     * Executes all batched parameter sets as one concatenated statement.
     * @exception SQLException
     * @return an array of return counts corresponding to the batch count
     */
    @Override
    final protected int[] executeBatchConcatenated() throws SQLException {
        ParameterCollection saveParams = parameters;
        String saveSql = this.statementImpl.sqlCommand.getSql();
        ParameterCollection concatenatedParams = null;
        int[] results = null;
        
        int columnsPerParam = this.statementImpl.sqlCommand.getParamCount();
        int params = batchCount * columnsPerParam;
        concatenatedParams = new ParameterCollection(
                params, errorFactory, connection);

        StringBuilder textBuffer = new StringBuilder();
        for(int sequence = 0; sequence < batchCount; sequence++) {
            ParameterCollection requestParams = (ParameterCollection) batchList.element(sequence);
            ParameterValue param = null;

            for (int mono = 1; mono <= requestParams.getCapacity(); mono++) {
                param = requestParams.getValueAt(mono, 1);

                if(param != null) {
                    // Parameter positions are flattened one-based. Set s, column m maps to s*count
                    // + m, so with 2 columns set 1 column 1 becomes parameter 3.
                    concatenatedParams.setValueAt( (sequence * requestParams.getCapacity() + mono),
                            1, param);
                } else {
                    throw errorFactory.createException( 6010, "07009" );
                }

            }
            
            if( sequence != 0)
                textBuffer.append(statementImpl.getStatementSeparator());
            textBuffer.append(this.statementImpl.sqlCommand.getSql());
        }
        
        try {
            ObjectList newRequest = new ObjectList();
            newRequest.append(concatenatedParams);

            setState( 1 );
            statementImpl.setBatch( newRequest);
            String sql = textBuffer.toString();
            SqlCommand newCommand = new SqlCommand( sql, statementImpl.analyze( sql ),
                    connection.protocol.escapeProcessing,
                    connection.getDialect(), errorFactory );
            statementImpl.setCommand(  newCommand );
            // The joined text keeps its markers; they go out as the joined parameter set.
            statementImpl.markNeedsPrepare();
            try {
                JitLogger logger = connection.protocol.getLogger();
                if( logger.isConfigEnabled() ) {
                    executeLogged( logger );
                }else {
                    super.beginExecute();
                    statementImpl.execute();
                    super.endExecute( true );
                }

            }catch( SQLException e ) {
                // After a retryable failure the connection is re-established and the request is
                // sent once more. beginExecute is not repeated on this path.
                if( connection.isFailoverError( e )) {
                    connection.failover( this );
                    statementImpl.execute();
                    super.endExecute( true);
                }else {
                    handleSqlException( e );
                    throw e;
                }
            }
            results = collectBatchCounts( batchCount);
        } finally {
            // Re-prepares the original single statement and restores the caller's parameters, even
            // when the concatenated run failed.
            prepareAndExecute( saveSql );
            setState( 1 );
            parameters = saveParams;
        }

        return results;
    }

    final void executeLogged( JitLogger logger) throws SQLException {
        boolean complete = false;
        logExecuteStart(logger,  "BasePreparedStatement.executeAllStatementsAtOnce" );
        try {
            super.beginExecute();
            statementImpl.execute();
            super.endExecute( true );
            complete = true;
        }finally {
            logExecuteEnd( logger, "BasePreparedStatement.executeAllStatementsAtOnce", complete);
        }
    }

    /**
     * Executes the batch in chunks of rows appended to a single multi-row statement, binding
     * all parameters of a chunk as a group.
     * @return an array of return counts corresponding to the batch count
     */
    final protected int[] getUpdateResult() throws SQLException {
        ParameterCollection saveParams = parameters;
        
        SqlCommand command = this.statementImpl.sqlCommand;
        String saveSql = command.getSql();
        if( singleRowSql == null ) {
            SqlCommand newCommand = new SqlCommand( saveSql, statementImpl.analyze( saveSql ),
                    connection.protocol.escapeProcessing,
                    connection.getDialect(), errorFactory );
            singleRowSql = newCommand.getRowSql();
        }
        ParameterCollection concatenatedParams = null;
        String saveCachedSql = statementImpl.getPreparedHandle(); // save current state
        int maxSSLength = statementImpl.getParameterLimit();
        int executionCount = 0;
        int totalCount = batchCount;
        int[] results = new int[batchCount];

        int columnsPerParam = command.getParamCount();

        // Gives the number of parameter sets that fit in one request under the server parameter
        // limit. Example: a limit of 2100 with 3 parameters per row gives 700 rows per chunk. If
        // one row needs at least as many parameters as the limit allows, each chunk holds a single
        // row.
        int batches = maxSSLength > columnsPerParam ? maxSSLength/ columnsPerParam: 1;

        StringBuilder textBuffer = new StringBuilder();
        int paramCount = 0;

        try {
            for(executionCount = 0; executionCount < totalCount; executionCount += paramCount ) {

                // Each chunk takes the full batch size except the last one, which takes whatever
                // rows remain. Example: 1500 rows at 700 per chunk give chunks of 700, 700 and
                // 100.
                paramCount = (totalCount - executionCount) < batches ? totalCount - executionCount : batches;

                int multiParamCount = paramCount* columnsPerParam;
                // The statement text and prepared handle are rebuilt only when the chunk's
                // parameter count differs from the previous chunk's. Equal-sized chunks reuse
                // cachedSql and currentSql.
                boolean firstBatch = multiParamCount != lastBatchSize;

                concatenatedParams = new ParameterCollection(
                        multiParamCount, errorFactory, connection );

                // clear buffer;
                if( firstBatch) {
                    textBuffer.setLength( 0 );
                }

                for( int paramNum = 0; paramNum < paramCount; ++paramNum) {
                    ParameterCollection requestParams = (ParameterCollection)batchList.element( paramNum + executionCount);
                    ParameterValue param = null;
                    ParameterInfo  parmInfo = null;

                    for (int columnNum = 1; columnNum <= requestParams.getCapacity(); ++columnNum) {
                        param = requestParams.getValueAt(columnNum, 1);
                        parmInfo = requestParams.getInfo(columnNum - 1);
                        if(param != null) {
                            concatenatedParams.setValueAt( (paramNum * requestParams.getCapacity() + columnNum),
                                    1, param);
                            concatenatedParams.setInfo( ( paramNum * requestParams.getCapacity() + columnNum - 1) 
                                    , parmInfo);
                        } else {
                            throw errorFactory.createException( 6010, "07009" );
                        }

                    }

                    // Add the query text
                    if( firstBatch) {
                        if( paramNum != 0 ) {
                            textBuffer.append(',');
                            textBuffer.append(singleRowSql);
                        }else {
                            textBuffer.append(saveSql);
                        }
                    }

                }

                if( firstBatch) {
                    lastBatchSize = multiParamCount;
                    this.currentSql = textBuffer.toString();
                }

                ObjectList newRequest = new ObjectList();
                newRequest.append( concatenatedParams);

                setState( 1 );
                statementImpl.setBatch( newRequest);
                SqlCommand newCommand = new SqlCommand( currentSql, statementImpl.analyze( currentSql ),
                        connection.protocol.escapeProcessing,
                        connection.getDialect(), errorFactory );
                statementImpl.setCommand( newCommand );
                super.beginExecute();

                if( firstBatch) {
                    // A prepared handle left over from a chunk of a different size is released
                    // before the new text is bound.
                    if( cachedSql != null) { // unprepare the old statement
                        statementImpl.setPreparedHandle( cachedSql);
                        statementImpl.markNeedsPrepare();
                    }
                    statementImpl.bindParameters( concatenatedParams);
                    cachedSql = statementImpl.getPreparedHandle();
                }else {
                    statementImpl.setPreparedHandle( cachedSql);
                }

                statementImpl.execute();
                super.endExecute( true );
                int[] intResults = collectBatchCounts( paramCount);
                // Only the first element gathers counts, summed over every chunk. The remaining
                // elements keep their initial 0.
                results[0] += intResults[0];
            } // end for
        }catch( SQLException se) {
            // The partial counts gathered so far travel with the BatchException.
            throw statementImpl.toBatchException( se, results  );
        }
        // Restore the single-row statement
        finally {
            // Puts back the single-row command, the handle that was prepared before this call, and
            // the caller's parameters, whether the chunks succeeded or failed.
            SqlCommand newCommand = new SqlCommand( saveSql, statementImpl.analyze( saveSql ),
                    connection.protocol.escapeProcessing,
                    connection.getDialect(), errorFactory );
            statementImpl.setCommand( newCommand );            
            statementImpl.setPreparedHandle( saveCachedSql); // restore cached sql from previous call
            setState( 1 );
            
            parameters = saveParams;
        }

        return results;
    }
    private String singleRowSql = null; // original statement with a single row
    private int lastBatchSize = 0;
    private String cachedSql = null;
    private String currentSql = null;
    private Statement plainStatement;

    final protected int[] createCursorFromSource() throws SQLException {

        SqlCommand command = this.statementImpl.sqlCommand;
        String saveSql = command.getSql();

        if( singleRowSql == null ) {
            SqlCommand newCommand = new SqlCommand( saveSql, statementImpl.analyze( saveSql ),
                    connection.protocol.escapeProcessing,
                    connection.getDialect(), errorFactory );
            singleRowSql = newCommand.getRowSql();
        }

        int[] results = new int[batchCount];
        int maxSSLength = statementImpl.getParameterLimit();

        int columnsPerParam = command.getParamCount();
        int batches = maxSSLength > columnsPerParam ? maxSSLength/ columnsPerParam: 1;
        int executionCount = 0;
        // Resetting to 0 makes the first chunk build its text from the start instead of trimming
        // text left over from an earlier call.
        lastBatchSize = 0;

        while ( executionCount < batchCount) {

            int paramCount = (batchCount - executionCount) < batches ? batchCount - executionCount : batches;

            int multiParamCount = paramCount * columnsPerParam;
            boolean firstBatch = multiParamCount != lastBatchSize;
            if( firstBatch ) {
                if( 0 == lastBatchSize ) {

                    // Create the entire set of values together
                    StringBuilder textBuffer = new StringBuilder();

                    for( int paramNum = 0; paramNum < paramCount; ++paramNum) {
                        if( paramNum != 0 ) {
                            textBuffer.append(',');
                            textBuffer.append(singleRowSql);
                        }else {
                            textBuffer.append(saveSql);
                        }
                    }
                    currentSql = textBuffer.toString();
                }else {
                    // Drop the rows that are no longer needed from the end of the text
                    currentSql = currentSql.substring( 0, currentSql.length() - (( lastBatchSize - multiParamCount)  / columnsPerParam ) * (singleRowSql.length() + 1 ) );
                    
                }
                lastBatchSize = multiParamCount;
            }
            SqlCommand newCommand = new SqlCommand( currentSql, statementImpl.analyze( currentSql ),
                    connection.protocol.escapeProcessing,
                    connection.getDialect(), errorFactory );

            for( int paramNum = 0; paramNum < paramCount; ++paramNum) {
                ParameterCollection requestParams = (ParameterCollection)batchList.element( paramNum + executionCount );
                ParameterValue param = null;
                for (int columnNum = 1; columnNum <= requestParams.getCapacity(); ++columnNum) {
                    param = requestParams.getValueAt(columnNum, 1);
                    if(param != null) {
                        // Each value is inlined as a literal at its flat zero-based position. For
                        // row r with n parameters, column c goes to r*n + c - 1.
                        newCommand.setParamText(  paramNum * requestParams.getCapacity() + columnNum - 1,
                                statementImpl.toLiteral( param ) );
                    } else {
                        throw errorFactory.createException( 6010, "07009" );
                    }
                }
            }

            // The parameter values are inlined, so a plain statement runs the text
            if( plainStatement == null)
                plainStatement = connection.createStatement();
            if( plainStatement instanceof BaseStatement) {
                ((BaseStatement)plainStatement).statementImpl.queryMode = 3;
            }

            int countHolder = plainStatement.executeUpdate( newCommand.getSqlText());
            results[0] = results[0] + countHolder; 
            executionCount += paramCount;


        }
        // A summed count of -1 means the server gave no per-row counts, so every row is reported
        // as SUCCESS_NO_INFO. A sum equal to batchCount means one row per set, so every row is
        // reported as 1. Any other total stays in element 0.
        if( results[ 0 ] == -1) {
            for( int i = 0; i < batchCount; ++i ) {
                results[ i ] = Statement.SUCCESS_NO_INFO;
            }
        }else if( results[0] == batchCount) {
           for( int i = 0; i < batchCount; ++i ) {
               results[i] = 1;
           }
        }


        return results;

    }

    @Override
    protected final int[] executeBatchRows() throws SQLException {
        int[] results = new int[batchCount];
        // Each set is run on its own as a one-entry batch. The real list is swapped out so the
        // internal addBatch does not overwrite slot 0 of it, and it is restored on both success
        // and failure.
        ObjectList saveList = batchList;
        batchList = new ObjectList();
        ParameterCollection saveParams = parameters;
        int count = batchCount;
        for( int i = 0; i < count; ++i ) {
            try {
                parameters = (ParameterCollection)saveList.element( i );
                internalBatch = true;
                addBatch();
                internalBatch = false;

                setState( 1 );
                try {
                    executeCore();
                }catch( SQLException se ) {
                    if( connection.isFailoverError( se )) {
                        connection.failover( this);
                        executeCore();
                    }else {
                        handleSqlException( se );
                        throw se;
                    }
                }
                switch( currentResultType ) {
                case 0:
                    results[ i ] = Statement.SUCCESS_NO_INFO;
                    break;
                case 1:
                    results[ i ] = 0;
                    break;
                // A result set inside a batch is an error.
                case 2:
                    throw errorFactory.createException( 6053 );
                case 3:
                    results[ i ] = statementImpl.updateCount();
                    break;
                default:
                    break;
                }

            } catch( SQLException e ) {
                // The BatchException carries only the counts of the sets before the failing one, i
                // = number of completed sets.
                Object subResults = null;
                subResults = new int[ i ];
                for( int j = 0; j < i; ++j ) {
                    ((int[]) subResults)[ j ] = results[ j ];
                }
                batchList = saveList;
                throw new BatchException( e, (int[]) subResults );
            }finally {
                parameters = saveParams;
            }
        }
        batchList = saveList;
        return results;
    }

    /**
     * This method is used when a null value needs to be set in a parameter. The sqlType
     * constants are defined in the java.sql.Types class
     * @param parameterIndex refers to the position of the parameter in the SQL statement
     * @param sqlType the data type of the null value(java.sql.SQLType)
     * @exception SQLException
     */
    @Override
    public void setNull(int parameterIndex, int sqlType) throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        sqlType = adjustSqlType( sqlType );
        if( sqlType != Types.NULL && sqlType != Types.OTHER )
            setParameterValue( parameterIndex, null, BaseData.mapSqlType( sqlType ), sqlType, -1 );
        else
            setParameterValue( parameterIndex, null, 10, Types.CHAR, -1 );
        }
    }


    /**
     * This method is used when a boolean value needs to be set in a parameter.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setBoolean(int parameterIndex, boolean x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        
        if( pval.sqlType != Types.BIT)
            parameters.typesChanged = true;
        pval.setBoolean( x );
        pval.sqlType = Types.BIT;
        }
    }


    /**
     * This method is used when a single byte value is set
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setByte(int parameterIndex, byte x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        if( pval.sqlType != Types.TINYINT)
            parameters.typesChanged = true;
        pval.setByte( x );
        pval.sqlType = Types.TINYINT;
        }
    }


    /**
     * This method is used when a  short value needs to be set
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setShort(int parameterIndex, short x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        if( pval.sqlType != Types.SMALLINT)
            parameters.typesChanged = true;
        pval.setShort( x );
        pval.sqlType = Types.SMALLINT;
        }
    }

    /**
     * This method is used when an int value needs to be set in a parameter.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setInt(int parameterIndex, int x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue value = parameters.getOrCreateInput( parameterIndex );        
        if( value.sqlType != Types.INTEGER)
            parameters.typesChanged = true;
        value.setInt( x );
        value.sqlType = Types.INTEGER;
        }
    }

    /**
     * This method is used when a long valued parameter needs to be set
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setLong(int parameterIndex, long x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );        
        if( pval.sqlType != Types.BIGINT)
            parameters.typesChanged = true;
        pval.setLong( x );
        pval.sqlType = Types.BIGINT;
        }
    }

    /**
     * This method is used when a float value needs to be set
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setFloat(int parameterIndex, float x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        if( pval.sqlType != Types.REAL)
            parameters.typesChanged = true;
        pval.setFloat( x );
        pval.sqlType = Types.REAL;
        }
    }

    /**
     * This method is used when a double valued parameter needs to be set
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setDouble(int parameterIndex, double x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        if( pval.sqlType != Types.DOUBLE)
            parameters.typesChanged = true;
        pval.setDouble( x );
        pval.sqlType = Types.DOUBLE;
        }
    }

    /**
     * Sets a BigDecimal value to a numeric SQL parameter
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @throws SQLException
     */
    @Override
    public void setBigDecimal(int parameterIndex, BigDecimal x)throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setParameterValue( parameterIndex, x, 8, Types.NUMERIC, -1 );
        }
    }

    /**
     * Sets a String parameter as VARCHAR
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setString(int parameterIndex, String x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        
        if( pval.sqlType != Types.VARCHAR) {
            pval.sqlType = Types.VARCHAR;
            parameters.typesChanged = true;
        }
        pval.setValue( 10,  x );
        }
    }

    /**
     * Passes a byte array as a VARBINARY parameter.
     * @param  parameterIndex refers to the position of the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setBytes(int parameterIndex, byte[] x) throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setParameterValue( parameterIndex, x, 2, Types.VARBINARY, -1 );
        }
    }

    /**
     * Passes a java.sql.Date instance to the PreparedStatement
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setDate(int parameterIndex, Date x) throws SQLException{
        // Dates and times are cloned before the lock so that later changes by the caller do not
        // affect the bound value.
        if( x != null)
            x =(Date)x.clone();
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setParameterValue( parameterIndex, x, 11, Types.DATE, -1 );
        }
    }


    /**
     * Passes a Time instance to the PreparedStatement
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setTime(int parameterIndex, Time x) throws SQLException{
        if( x != null)
            x =(Time)x.clone();
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setParameterValue( parameterIndex, x, 12, Types.TIME, -1 );
        }
    }

    /**
     * Passes a java.sql.Timestamp instance to the PreparedStatement
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */

    @Override
    public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x == null) {
            setParameterValue( parameterIndex, null, 13, Types.TIMESTAMP, -1 );
        }else {
            DateTimeValue dtValue = (new DateTimeValue(x,  null));
            setParameterValue( parameterIndex, dtValue , 13, Types.TIMESTAMP, -1 );
        }
        }
    }


    /**
     * Sets a parameter from a stream of ASCII characters.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the stream of ASCII chars
     * @param length length of the stream
     * @throws SQLException
     */
    @Override
    public void setAsciiStream(int parameterIndex, InputStream x, int length)
                    throws SQLException{
        synchronized( lock ) {
        setAsciiStream( parameterIndex, x, (long)length );
        }
    }



    /**
     * <b>Deprecated as of JDBC 2.0 API</b>
     *
     * Set a parameter of SQL type Unicode Character Stream
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the Unicode stream
     * @param length the number of bytes
     * @throws SQLException
     */
    @Override
    public void setUnicodeStream(int parameterIndex, InputStream x, int length)
                    throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( !connection.protocol.hasPendingResults() )
        {
            String[] components = { "PreparedStatement.setUnicodeStream" }; 
            throw connection.exceptionTranslator.createException( 6003, components );
        }
        if( x != null) {
            LimitedInputStream limited = new LimitedInputStream( x, length, connection, errorFactory );
            limited.init();
            setParameterValue( parameterIndex, limited, 17, Types.LONGVARCHAR, -1 );
        }
        else {
            setParameterValue( parameterIndex, null, 17, Types.LONGVARCHAR, -1 );
        }
        }
    }

    /**
     * Passes a stream of uninterpreted bytes to the PreparedStatement.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the stream of bytes
     * @param length length of the stream
     * @throws SQLException
     */

    @Override
    public void setBinaryStream(int parameterIndex, InputStream x, int length)
                    throws SQLException{
        synchronized( lock ) {
        setBinaryStream( parameterIndex, x, (long)length );
        }
    }


    /**
     * Clears the current parameter values.
     * @exception SQLException
     */
    @Override
    public void clearParameters() throws SQLException{
        synchronized( lock ) {
        if( parameters != null)
            parameters.reset();
        }
    }


    /**
     * Sets an Array parameter
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setArray(int parameterIndex, Array x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( !connection.protocol.supportsScroll())
        {
            String[] components = { "PreparedStatement.setArray"};
            throw errorFactory.createException(  6003, components  );
        }

        ParameterValue val = parameters.getOrCreateInput( parameterIndex );
        if( val.sqlType != Types.ARRAY) {
            val.sqlType = Types.ARRAY;
            parameters.typesChanged = true;
        }
        setParameterValue( parameterIndex, x, 22, Types.ARRAY, -1 );
        }
    }


    /**
     * Set a parameter of SQL type BLOB
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setBlob (int parameterIndex, Blob x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x == null) {
            setParameterValue( parameterIndex, null, 19, Types.BLOB, -1 );
        }else if( !(x instanceof BinaryBlob) || ((BinaryBlob)x).connection != connection ) {
            setBinaryStream( parameterIndex, x.getBinaryStream(), x.length() );
        }else {
            setParameterValue( parameterIndex, x, 19, Types.BLOB, -1 );
        }
        }
    }


    /**
     * Set a parameter of SQL type CLOB
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setClob (int parameterIndex, Clob x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x == null) {
            setParameterValue( parameterIndex, null, 20, Types.CLOB, -1 );
        }else if( !(x instanceof ClobImpl) || ((ClobImpl)x).connection != connection)
        {
            setCharacterStream( parameterIndex, x.getCharacterStream(), (int)x.length() );
        }else {
            setParameterValue( parameterIndex, x, 20, Types.CLOB, -1 );
        }
        }
    }


    /**
     * Returns the metadata of the result set this statement produces, or null if there is none
     * @exception SQLException
     * @return the ResultSetMetaData
     */
    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        refreshResultMeta();
        if( resultMetaData == null )
            return null;
        return DriverUtil.classCreator.createResultSetMetaData( this, errorFactory );
        }
    }
    /**
     * Set a parameter of SQL type DATE using a calendar to construct the date.
     * The date is converted to a timestamp so that the calendar is honored.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @param cal the calendar
     * @exception SQLException
     */
    @Override
    public void setDate (int parameterIndex, Date x, Calendar cal)
                    throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x == null) {
            setParameterValue( parameterIndex, null, 13, Types.DATE, -1);            
        }else {
            // The date goes through a Timestamp so that the Calendar's zone is applied. The
            // internal type is the timestamp one, 13.
            Timestamp ts = new Timestamp( x.getTime() );
            DateTimeValue dt = new DateTimeValue( ts, cal );
            setParameterValue( parameterIndex, dt, 13, Types.DATE, -1);  
        }
        }
    }

    /**
     * Set a parameter of SQL type TIME using a calendar to construct the time.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @param cal the calendar
     * @exception SQLException
     */
    @Override
    public void setTime( int parameterIndex, Time x, Calendar cal)
                    throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setParameterValue( parameterIndex, BaseData.convert( x, cal, true), 12, Types.TIME, -1 );
        }
    }

    /**
     * Set a parameter of SQL type TIMESTAMP using a calendar to construct the date.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @param cal the calendar
     * @exception SQLException
     */
    @Override
    public void setTimestamp( int parameterIndex, Timestamp x, Calendar cal)
                    throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x == null) {
            setParameterValue( parameterIndex, null, 13, Types.TIMESTAMP, -1 );
        }else {
            DateTimeValue dtValue = (new DateTimeValue(x,  cal));
            setParameterValue( parameterIndex, dtValue , 13, Types.TIMESTAMP, -1 );
        }
        }
    }

    /**
     * Sets SQL type NULL to the parameter and records the SQL type name.
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param sqlType a sql type defined in types class
     * @param typeName the SQL type name
     * @throws SQLException
     */
    @Override
    public void setNull( int parameterIndex, int sqlType, String typeName)
                    throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        sqlType = adjustSqlType( sqlType );
        if( sqlType != Types.NULL && sqlType != Types.OTHER )
            setParameterValue( parameterIndex, null, BaseData.mapSqlType( sqlType ), sqlType, -1 );
            else
                setParameterValue( parameterIndex, null, 10, Types.CHAR, -1 );
        // parameterIndex is one-based and infos is zero-based.
        parameters.infos[parameterIndex-1].typeName = typeName;
        }        
    }

    final Object wrapLobValue( Object value, long length ) {
        if( value instanceof InputStream ) {
            LimitedInputStream limited = new LimitedInputStream( (InputStream)value, length, connection, errorFactory);
            limited.init();
            value = limited;
        }else if( value instanceof Reader){
            LimitedReader limitedReader = new LimitedReader( (Reader)value, length, connection, errorFactory);
            limitedReader.disableCheck();
            value = limitedReader;
        }
        return value;
    }

    @Override
    public void setURL(int parameterIndex, URL x) throws SQLException {
        String[] components = { "PreparedStatement.setURL"};
        throw errorFactory.createException( 6003, components );
    }

    @Override
    public ParameterMetaData getParameterMetaData() throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setupEmptyResult();
        return ParameterMetaDataImpl.create( parameters );
        }
    }

    /**
     * Not supported
     * @param i the index that refers to the parameter in the SQL statement
     * @param x the Ref value
     * @throws SQLException
     */
    @Override
    public void setRef (int i, Ref x) throws SQLException{
        String[] components = { "PreparedStatement.setRef"};
        throw errorFactory.createException( 6003, components );
    }


    /**
     * Sets the character stream value
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param in the stream of chars
     * @param length length of the stream
     * @throws SQLException
     */
    @Override
    public void setCharacterStream( int parameterIndex, Reader in, int length)
                    throws SQLException {
        synchronized( lock ) {
        setCharacterStream( parameterIndex, in, (long)length );
        }
    }



    protected void setParameterValue(
            int parameterIndex,
            Object value,
            int type,
            int userDefinedType,
            int scale)
                    throws SQLException{
        checkTypeSupport( userDefinedType );

        // Apply the requested scale to DECIMAL and NUMERIC values before binding
        if( scale != -1 && (userDefinedType == Types.DECIMAL || userDefinedType == Types.NUMERIC)) {
            // When a scale is given for DECIMAL/NUMERIC, the value is converted and rescaled here.
            // The scale is then reset to -1 so that it is not applied twice.
            value = (connection.protocol.createBoundHandler( type, TypeCodes.DECIMAL, value )).getBigDecimal( scale, errorFactory );
            type = 8;
            scale = -1;
        }
        ParameterValue params = parameters.getOrCreateInput( parameterIndex);
        // typesChanged marks that the bound parameter types differ from the last execution.
        if( params.sqlType != userDefinedType ) {
            params.sqlType  = userDefinedType;
            parameters.typesChanged = true;
        }
        if( userDefinedType == Types.STRUCT) {
            if( value == null)
                params.setSqlValue( (BaseData)null );
            else if( value instanceof StructValue ){
                params.setSqlValue( ((StructValue)value).toSqlValue());
            }else {
                String[] components = { "java.sql.Types.STRUCT" }; 
                throw errorFactory.createException( 6185, components);
            }
        }else if( userDefinedType == Types.ARRAY) {
            if( value == null)
                params.setSqlValue( (BaseData)null );
            else if( value instanceof ArrayValue) {
                params.setSqlValue( ((ArrayValue)value).toSqlValue());
            }else {
                String[] components = { "java.sql.Types.ARRAY"}; 
                throw errorFactory.createException( 6185, components);
            }
        }else {
            params.setValue(type, value);
            params.scale = scale;
        }

    }
    /**
     * Sets the given object as a parameter with the given JDBC SQL type
     * @param parameterIndex parameter index
     * @param x the object that has to be set
     * @param targetSqlType SQL type
     * @param scaleOrLength scale or length
     */

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength)
    throws SQLException
    {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        targetSqlType = adjustSqlType( targetSqlType );

        if( x != null && x instanceof NClob) {
            if( x instanceof NClobValue && ((NClobValue)x).connection == connection ){
            setParameterValue( parameterIndex, x, 20, targetSqlType, scaleOrLength );
            }else {
                setNCharacterStream( parameterIndex,
                        ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
            }
        }else if( x != null && x instanceof SQLXML) {
            // SQLXML values are sent as character streams
            Reader charStream;
            if( x instanceof SqlXmlImpl)
                charStream = ((SqlXmlImpl)x).getReader();
            else
                charStream = ((SQLXML)x).getCharacterStream();
            LimitedReader limited = null;
            if( charStream != null){
                limited = new LimitedReader( charStream, -1L, connection, errorFactory);
                limited.disableCheck();
            }

            setParameterValue( parameterIndex, limited, 18, targetSqlType, scaleOrLength );
        }else {
            // A null with type NULL is bound as a CHAR null, because NULL itself is rejected by
            // checkTypeSupport.
            if( x == null && targetSqlType == Types.NULL) {
                setParameterValue( parameterIndex, null, 10, Types.CHAR, -1);
                return;
            }
            int jtdsType = BaseData.internalTypeFor(x, targetSqlType);
            if (jtdsType == 0)
            {
                throw errorFactory.createException( 6069 );
            }

            // Foreign CLOB and BLOB values are passed as streams
            if( jtdsType == 20 && (!(x instanceof ClobImpl) || ((ClobImpl)x).connection != connection) ) {
                if( isLongType( targetSqlType ) ) {
                    setNCharacterStream( parameterIndex, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                } else {
                    setCharacterStream( parameterIndex, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
                }
            }else if( jtdsType == 19 && ( !(x instanceof BinaryBlob) || ((BinaryBlob)x).connection != connection )) {
                setBinaryStream( parameterIndex, ((Blob)x).getBinaryStream(), (int)((Blob)x).length());
            }else {
        
            if( jtdsType == 13 ) {
                if( x!= null) {
                        x = new DateTimeValue( (Timestamp)x, null );                    
                }
            }else {
                x = wrapLobValue( x, scaleOrLength );
            }
            if( targetSqlType == Types.OTHER )
                setParameterValue( parameterIndex, x, jtdsType, AbstractProtocol.toJdbcType( jtdsType ), scaleOrLength );
            else
                setParameterValue( parameterIndex, x, jtdsType, targetSqlType, scaleOrLength );
            }
        }
        }
    }


    /**
     * Same as setObject(int, Object, int, int) without a scale or length.
     */

    @Override
    public void setObject(int parameterIndex, Object x, int targetSqlType)
    throws SQLException
    {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        targetSqlType = adjustSqlType( targetSqlType );

        if( x != null && x instanceof NClob) {
            if( x instanceof NClobValue && ((NClobValue)x).connection == connection ){
            setParameterValue( parameterIndex, x, 20, targetSqlType, -1 );
            }else {
                setNCharacterStream( parameterIndex,
                        ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
            }
        }else if( x != null && x instanceof SQLXML) {
            // SQLXML values are sent as character streams
            Reader charStream;
            if( x instanceof SqlXmlImpl)
                charStream = ((SqlXmlImpl)x).getReader();
            else
                charStream = ((SQLXML)x).getCharacterStream();
            LimitedReader limited = null;
            if( charStream != null){
                limited = new LimitedReader( charStream, -1L, connection, errorFactory);
                limited.disableCheck();
            }

            setParameterValue( parameterIndex, limited, 18, targetSqlType, -1 );
        }else {

            // OTHER makes the type depend on the object's runtime class.
            if( targetSqlType == Types.OTHER) {
                setObject(parameterIndex, x );
                return;
            }
            if( x == null && targetSqlType == Types.NULL) {
                setParameterValue( parameterIndex, null, 10, Types.CHAR, -1);
                return;
            }

            int jtdsType = BaseData.internalTypeFor(x, targetSqlType);
            if (jtdsType == 0)
            {
                throw errorFactory.createException( 6033 );
            }
            // Foreign CLOB and BLOB values are passed as streams
            if( jtdsType == 20 && (!(x instanceof ClobImpl) || ((ClobImpl)x).connection != connection )) {
            if( x == null)
                setCharacterStream( parameterIndex, null, 0);
            else if( isLongType( targetSqlType ) ) {
                setNCharacterStream( parameterIndex, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
            } else {
                setCharacterStream( parameterIndex, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
            }
            }else if( jtdsType == 19 && ( !(x instanceof BinaryBlob) || ((BinaryBlob)x).connection != connection )) {
                if( x == null)
                    setBinaryStream( parameterIndex, null, 0);
                else
                    setBinaryStream( parameterIndex, ((Blob)x).getBinaryStream(), (int)((Blob)x).length());
            }else {

            if( jtdsType == 13) {
                if( x!= null)
                        x = new DateTimeValue( (Timestamp)x, null );
            }else {
                x = wrapLobValue( x, -1L );
            }
            setParameterValue( parameterIndex, x, jtdsType, targetSqlType, -1 );
            }
        }
        }
    }


    /**
     * Sets a parameter whose SQL type is derived from the object
     */

    @Override
    public void setObject(int parameterIndex, Object x)
                    throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x != null && x instanceof NClob) {
            if( x instanceof NClobValue && ((NClobValue)x).connection == connection ){
            setParameterValue( parameterIndex, x, 20, Types.NCLOB, -1 );
            }else {
                setNCharacterStream( parameterIndex,
                        ((NClob)x).getCharacterStream(), (int)((NClob)x).length());
            }
        }else if( x != null && x instanceof SQLXML) {
            // SQLXML values are sent as character streams
            Reader charStream;
            if( x instanceof SqlXmlImpl)
                charStream = ((SqlXmlImpl)x).getReader();
            else
                charStream = ((SQLXML)x).getCharacterStream();
            LimitedReader limited = null;
            if( charStream != null){
                limited = new LimitedReader( charStream, -1L, connection, errorFactory);
                limited.disableCheck();
            }

            setParameterValue( parameterIndex, limited, 18, Types.SQLXML, -1 );
        }else {
            int jtdsType = BaseData.internalTypeOf(x);
            if (jtdsType == 0)
            {
                throw errorFactory.createException( 6033 );
            }

            // Foreign CLOB and BLOB values are passed as streams
            if( jtdsType == 20 && (!(x instanceof ClobImpl) || ((ClobImpl)x).connection != connection )) {
            if( x instanceof Clob)
                setCharacterStream( parameterIndex, ((Clob)x).getCharacterStream(), (int)((Clob)x).length());
            else
                setCharacterStream( parameterIndex, new ClobImpl( (ClobSource)x, connection, errorFactory).getCharacterStream(),
                        (int)((ClobSource)x).length());
            }else if( jtdsType == 19 && ( !(x instanceof BinaryBlob) || ((BinaryBlob)x).connection != connection )) {
                if( x instanceof Blob )
                    setBinaryStream( parameterIndex, ((Blob)x).getBinaryStream(), (int)((Blob)x).length());
                else
                    setBinaryStream( parameterIndex, new BinaryBlob( (BlobAccessor)x, connection, errorFactory).getBinaryStream(), (int)((BlobAccessor)x).length());
            }else {
            if( jtdsType == 13) {
                    x = new DateTimeValue( (Timestamp)x,  null );
            }else {
            x = wrapLobValue( x, -1L );
            }
            setParameterValue( parameterIndex, x, jtdsType, AbstractProtocol.toJdbcType( jtdsType ), -1 );
            }
        }
        }        
    }

    /**
     * This method executes a SQL statement and returns true or false based on whether
     * a ResultSet was generated or not
     * @return true, if the generated result for a SELECT statement, otherwise false for an
     * update count
     * @exception SQLException
     */
    @Override
    public boolean execute() throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        setState( 2 );
        return runExecute();
        }
    }

    /**
     * Not supported for prepared statements; it throws an exception
     */
    @Override
    public boolean execute(String sql) throws SQLException{
        String[] components = { "execute(String sql)"};
        throw errorFactory.createException( 6011, components);
    }


    /**
     * Not supported for prepared statements; it throws an exception
     */
    @Override
    public boolean execute(  String sql, int autoGeneratedKeys ) throws SQLException{
        String[] components = { "execute(String sql, int autoGeneratedKeys)"};
        throw errorFactory.createException( 6011, components);

    }
    /**
     * Adds the current parameters to the batch.
     * @exception SQLException
     */
    @Override
    public void addBatch() throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );

        // The internal path overwrites slot 0 and sets batchCount to 1 without copying, so the
        // live parameters object becomes the batch entry.
        if( internalBatch ) {
            // Record the current parameters as the only batch entry
            if( batchList.size() == 0)
                batchList.add( parameters );
            else
                batchList.put( parameters, 0 );
            batchCount = 1;
        }else {
        ParameterCollection newParams;

        // Client-side batching of inline or cursor-kind statements is refused unless batch
        // emulation or the connection policy allows it.
        if( (statementImpl.isInlineExecute() ||
                connection.usesServerCursors() && statementImpl.getSqlCommand().getCommandKind() == 4 ) && !connection.emulateBatch && !ConnectionPolicy.allowsClientBatch()) {
            throw errorFactory.createException( 6172 );
        }

        // Entries beyond batchCount are kept from earlier batches and reused. The current
        // parameters object is stored at index batchCount, and parameters then moves to a copy.
        // This way later setXxx calls cannot change rows that are already queued.
        if( batchList.size() <= batchCount) {
            batchList.add( parameters );  
            newParams =  new ParameterCollection( parameters, errorFactory, connection );
        }else {
            newParams = (ParameterCollection)batchList.get( batchCount);
            // When the old slot holds the same object as parameters, copying into it would alias
            // the queued row, so a fresh collection is created instead.
            if( newParams == parameters)
                newParams =  new ParameterCollection( parameters, errorFactory, connection );
            else
                newParams.copyFrom( parameters, errorFactory, connection );
            batchList.put( parameters, batchCount);
        }
        parameters = newParams;
        batchCount++;
        }
        }
    }

    /**
     * Adds a statement string to the statement batch. This method is not
     * supported for prepared statements
     * @throws SQLException
     */
    @Override
    public void addBatch(String sql) throws SQLException{
        String[] components = { "addBatch(String sql)"};
        throw errorFactory.createException( 6011, components );
        
    }

    @Override
    final void clearBatchQueue() throws SQLException {
        batchCount = 0;
    }

    /**
     * Sets the character stream value
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param in the stream of chars
     * @param lengthRead length of the stream
     * @throws SQLException
     */
    @Override
    public void setCharacterStream(int parameterIndex, Reader in, long lengthRead  )
    throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( in != null) {
            LimitedReader limitedReader = new LimitedReader( in, lengthRead, connection, errorFactory );
            limitedReader.disableCheck();
            setParameterValue( parameterIndex, limitedReader, 18, Types.LONGVARCHAR, -1 );
        }
        else {
            setParameterValue( parameterIndex, null, 18, Types.LONGVARCHAR, -1 );
        }
        }
    }

    @Override
    public void setCharacterStream(int parameterIndex, Reader in) throws SQLException {
        synchronized( lock ) {
        setCharacterStream( parameterIndex, in, -1L );
        }
    }

    /**
     * Set a parameter of SQL type BLOB
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setBlob (int parameterIndex, InputStream x) throws SQLException{
        synchronized( lock ) {
        setBinaryStream( parameterIndex, x, -1L);
        }
    }

    @Override
    public void setBlob (int parameterIndex, InputStream x, long length ) throws SQLException{
        synchronized( lock ) {
        setBinaryStream( parameterIndex, x, length);
        }
    }


    /**
     * Set a parameter of SQL type CLOB
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param reader the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setClob (int parameterIndex, Reader reader) throws SQLException{
        synchronized( lock ) {
        setCharacterStream( parameterIndex, reader, -1L); 
        }
    }


    @Override
    public void setClob (int parameterIndex, Reader reader, long length ) throws SQLException{
        synchronized( lock ) {
        setCharacterStream( parameterIndex, reader, length);
        }
    }

    @Override
    public void setAsciiStream(  int parameterIndex, InputStream x ) throws SQLException {
        synchronized( lock ) {
        setAsciiStream( parameterIndex, x, -1L);
        }
    }
    @Override
    public void setAsciiStream(  int parameterIndex, InputStream x, long length) throws SQLException {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x != null) {
            LimitedInputStream limited = new LimitedInputStream( x, length, connection, errorFactory );
            limited.init();
            setParameterValue( parameterIndex, limited, 15, Types.LONGVARCHAR, -1);
        }
        else {
            setParameterValue( parameterIndex, null, 15, Types.LONGVARCHAR, -1);
        }
        }
    }

    @Override
    public void setBinaryStream( int parameterIndex, InputStream x) throws SQLException{
        synchronized( lock ) {
        setBinaryStream( parameterIndex, x, -1L);
        }
    }

    @Override
    public void setBinaryStream( int parameterIndex, InputStream x, long length) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x != null) {
            LimitedInputStream limited = new LimitedInputStream( x, length, connection, errorFactory );
            limited.init();
            setParameterValue( parameterIndex, limited, 14, Types.LONGVARBINARY, -1);
        }
        else {
            setParameterValue( parameterIndex, null, 14, Types.LONGVARBINARY, -1);
        }
        }
    }

    /**
     * Set a parameter of SQL type NVARCHAR
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setNString (int parameterIndex, String x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        ParameterValue pval = parameters.getOrCreateInput( parameterIndex );
        if( pval.sqlType != Types.NVARCHAR) {
            pval.sqlType = Types.NVARCHAR;
            parameters.typesChanged = true;
        }
        pval.setValue( 10, x);
        }
    }

    @Override
    public void enableNativeExecute() {
        super.enableNativeExecute();
    }

    @Override
    public void disableNativeExecute() {
        super.disableNativeExecute();
    }

    /**
     * Set a parameter of SQL type NCLOB
     * @param parameterIndex the index that refers to the parameter in the SQL statement
     * @param x the value to be inserted
     * @exception SQLException
     */
    @Override
    public void setNClob (int parameterIndex, NClob x) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( x == null) {
            setParameterValue( parameterIndex, null, 20, Types.NCLOB, -1 );
        }else if( !(x instanceof NClobValue) || ((NClobValue)x).connection != connection)
        {
            setNCharacterStream( parameterIndex, x.getCharacterStream(), (int)x.length() );
        }else {
            setParameterValue( parameterIndex, x, 20, Types.NCLOB, -1 );
        }
        }        
    }

    /**
     * Sets the designated parameter to a national character stream.
     *
     * @param parameterIndex of the first parameter is 1, the second is 2, ...
     * @param value the parameter value
     * @param length the number of characters in the stream
     * @throws SQLException if this method is called on a closed PreparedStatement
     */
    @Override
    public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException{
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( value != null) {
            LimitedReader limitedReader = new LimitedReader( value, length, connection, errorFactory );
            limitedReader.disableCheck();
            setParameterValue( parameterIndex, limitedReader, 18, Types.LONGNVARCHAR, -1 );
        }
        else {
            setParameterValue( parameterIndex, null, 18, Types.LONGNVARCHAR, -1 );
        }
        }
    }

    @Override
    public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException{
        synchronized( lock ) {
        setNCharacterStream( parameterIndex, value, -1L);
        }
    }

    @Override
    public void setNClob(int parameterIndex, Reader reader) throws SQLException{
        synchronized( lock ) {
        setNCharacterStream( parameterIndex, reader, -1L); 
        }
    }


    @Override
    public void setNClob (int parameterIndex, Reader reader, long length ) throws SQLException{
        synchronized( lock ) {
        setNCharacterStream( parameterIndex, reader, length);
        }
    }

    @Override
    public void setRowId( int parameterIndex, RowId x) throws SQLException{
        String[] components = { "PreparedStatement.setRowId(int parameterIndex, RowId x)"};
        throw errorFactory.createException( 6137, components);
    }

    @Override
    public void setSQLXML( int parameterIndex, SQLXML xmlObject) throws SQLException
    {
        synchronized( lock ) {
        if( state == 4 || connection.protocol == null || connection.protocol.mode == 1 )
            throw errorFactory.createException( 6009 );
        if( xmlObject != null) {
            Reader charStream;
            if( xmlObject instanceof SqlXmlImpl)
                charStream = ((SqlXmlImpl)xmlObject).getReader();
            else
                charStream = xmlObject.getCharacterStream();
            LimitedReader limited = null;
            if( charStream != null){
                limited = new LimitedReader( charStream, -1L, connection, errorFactory);
                limited.disableCheck();
            }

            setParameterValue( parameterIndex, limited, 18, Types.SQLXML, -1 );
        }
        else {
            setParameterValue( parameterIndex, null, 18, Types.SQLXML, -1 );
        }
        }
    }

    @Override
    public boolean isWrapperFor( Class<?> iface) {
        return WrapperSupport.isWrapperFor( iface, this );
    }

    @Override
    public <T> T unwrap( Class<T> iface) throws SQLException {
        Object x = WrapperSupport.unwrap( iface, this );
        if( x == null)
            throw new SQLException( "Cannot unwrap object to class " + iface.getCanonicalName() , "HY000");
        return (T) x;
    }

    public final void setupEmptyResult() throws SQLException {
        // Parameters are described once per statement. When the server cannot describe them, the
        // types are inferred from the SQL text: SELECT commands (kind 1) use candidate queries,
        // and others use the target table.
        if( ! parametersDescribed && parameters.getCapacity() > 0) {
            statementImpl.describeParameters( parameters );
            if( ! parameters.hasInfos())
            {
                if( this.statementImpl.sqlCommand.getCommandKind() == SqlCommand.SELECT )
                    inferColumnTypes( parameters);
                else
                    resolveColumnTypes( parameters );
            }
            parametersDescribed = true;
        }
        // Share the described parameter info with the batched parameter sets
        if( batchCount > 0) {
            ParameterCollection testEntry = (ParameterCollection)batchList.element( 0 );
            if( testEntry.infos == null ) {
                for( int i = 0; i < batchCount; ++i ) {
                    ((ParameterCollection)batchList.element( i )).infos = parameters.infos;
                }
            }
        }
    }

    // Skip over a quoted string literal that the tokenizer split at whitespace:
    // reads tokens until one ends with a single tick.
    final void skipQuotedString(SqlTokenizer sqlTokenizer) throws SQLException {
        String token = sqlTokenizer.getToken();
        // The tokenizer splits at whitespace, so a literal like 'a b' arrives as several tokens.
        // This keeps reading until a token ends with a quote.
        if( token != null  && token.charAt( 0 ) == '\''
                && token.charAt( token.length() -1  ) != '\'') {
           sqlTokenizer.nextToken();
           token = sqlTokenizer.getToken();
           while( token == null ||
                   (token != null && token.charAt( token.length() - 1  ) != '\'') ) {
               sqlTokenizer.nextToken();
               token = sqlTokenizer.getToken();
           }
        }
    }
    
    // Derives parameter types from the columns of the table that an INSERT, UPDATE or DELETE refers to
    private final void resolveColumnTypes(ParameterCollection parameters)
    throws SQLException {
        String sqlString = StringUtil.trimMode(this.statementImpl.processedSql != null
                ? this.statementImpl.processedSql : this.statementImpl.sqlCommand.getSql(),2);
        
        SqlTokenizer sqlTokenizer = new SqlTokenizer(sqlString);        
        
        // Parser states: 0 start, 1 unsupported, 2 finished, 3 after INSERT, 4 column list,
        // 5 after UPDATE, 6 after INTO, 7 SET clause, 8 VALUES list, 9 WHERE clause,
        // 12 after table name, 13 after DELETE, 14 after FROM
        int passedState = 0;
        int sqltokenType = -2;
        int prevToken = -2;
        String tableName = null;

        ArrayList<String> columnNames = new ArrayList<>();
        
        int paramMarkers = 0;
        int literalCount = 0;
        // Marks VALUES positions that hold literals rather than '?'. It grows by doubling when a
        // position falls past its end.
        boolean[] skippedColumnsIndex = new boolean[100];
        
        while( passedState != 2 && passedState != 1 ) {
            prevToken = sqltokenType;
            sqltokenType = sqlTokenizer.nextToken();
            
            switch(passedState){
                case 0:
                    switch(sqltokenType){
                        case 0:
                            passedState = 3;
                            continue;
                        case 1:
                            passedState = 5;
                            continue;
                        case 15:
                            passedState = 13;
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                case 3:
                    switch(sqltokenType){
                        case 4:
                            passedState = 6;
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                case 4:
                    switch(sqltokenType){
                        case 9:
                            passedState = 12;
                            continue;
                        case 10:
                            continue;
                        case 14:
                            columnNames.add(sqlTokenizer.getToken());
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                case 5:
                case 6:
                case 14:
                    switch(sqltokenType){
                        case 14:
                            if( 6 == passedState && sqlTokenizer.getToken().equalsIgnoreCase("table")) {
                                continue;
                            }
                            tableName = sqlTokenizer.getToken();
                            passedState = 12;
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                case 7:
                case 9:
                    switch(sqltokenType){
                        case -1:
                            passedState = 2;
                            continue;
                        case 2:
                        case 10:
                            if( passedState == 9) {
                                passedState = 1;
                            }
                            continue;
                        case 8:
                        case 9:
                        case 11:
                        case 12:
                        case 13:
                            continue;
                        case 14:
                            // A word right after a comparison operator is a literal, not a column.
                            // The column name added before it is removed again.
                            if( prevToken == 12) {
                                // compared with a literal, so the column has no parameter
                                skipQuotedString(sqlTokenizer);
                                columnNames.remove(columnNames.size() - 1);
                                continue;
                            }
                            columnNames.add(sqlTokenizer.getToken());
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                case 8:
                    switch(sqltokenType){
                        case 8:
                        case 10:
                            continue;
                        case 9:
                            passedState = 2;
                            continue;
                        case 11:
                            paramMarkers++;
                            continue;
                        case 14: {
                            // a literal value: remember its position so the column is skipped
                            skipQuotedString(sqlTokenizer);
                            // Skips the rest of the literal up to the next ',' or ')'. A ')' ends
                            // the VALUES list.
                            for( sqltokenType = sqlTokenizer.nextToken(); sqltokenType != 10 && sqltokenType != 9; sqltokenType = sqlTokenizer.nextToken()) {
                            }
                            if( sqltokenType == 9) {
                                passedState = 2;
                            }
                            int position = paramMarkers + literalCount;
                            if( position >= skippedColumnsIndex.length) {
                                skippedColumnsIndex = Arrays.copyOf(skippedColumnsIndex, position << 1);
                            }
                            skippedColumnsIndex[position] = true;
                            literalCount++;
                            continue;
                        }
                        default:
                            passedState = 1;
                            continue;
                    }
                case 12:
                    switch(sqltokenType){
                        case 2:
                            passedState = 9;
                            continue;
                        case 3:
                            passedState = 7;
                            continue;
                        case 5:
                            passedState = 8;
                            continue;
                        case 8:
                            passedState = 4;
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                case 13:
                    switch(sqltokenType){
                        case 16:
                            passedState = 14;
                            continue;
                        default:
                            passedState = 1;
                            continue;
                    }
                default:
                    continue;
            }
        }
        
        if(passedState != 1){
            // A zero-row probe, "SELECT cols FROM table WHERE 0=1", gives column metadata without
            // reading any data.
            StringBuilder sql = new StringBuilder("SELECT ");
            int size = columnNames.size();
            if(size > 0){
                for(int i = 0; i < size; i++){
                    if(i != 0)
                        sql.append(", ");
                    sql.append(columnNames.get(i));
                }
            }
            else{
                sql.append("* ");
            }
            
            sql.append(" FROM ");
            sql.append(tableName);
            sql.append(" WHERE 0=1");
            
            BaseStatement st = null;
            try{
                st = DriverUtil.classCreator.createStatement(connection, ResultSet.TYPE_FORWARD_ONLY,
                                                                       ResultSet.CONCUR_READ_ONLY, connection.protocol.getResultType());

                ResultSet rs = st.executeQuery(sql.toString());
                ResultSetMetaDataImpl rsmd = (ResultSetMetaDataImpl)rs.getMetaData();
                int columnCount = rsmd.getColumnCount();
                boolean skipAutoIncrement = false;
                // The column count must equal the parameters plus literals, allowing for one
                // auto-increment column. If it does not, the mapping is ambiguous and nothing is
                // set.
                if( columnCount != parameters.getCapacity() + literalCount) {
                    skipAutoIncrement = hasAutoIncrement(rsmd, columnCount);
                    if( columnCount != parameters.getCapacity() + literalCount + (skipAutoIncrement ? 1 : 0)) {
                        rs.close();
                        return;
                    }
                }
                int length = skippedColumnsIndex.length;
                int colsSkipped = 0;
                for( int i = 1; i <= columnCount; i++) {
                    if( i <= length && skippedColumnsIndex[i - 1]) {
                        colsSkipped++;
                    } else if( !skipAutoIncrement || !rsmd.isAutoIncrement(i)) {
                        ParameterInfo parmInfo = new ParameterInfo();
                        parmInfo.typeName = rsmd.getColumnTypeName(i);
                        parmInfo.setJdbcType(rsmd.getColumnType(i));
                        parmInfo.mode = 0;
                        parmInfo.nullable = rsmd.isNullable(i);
                        parmInfo.precision = rsmd.getPrecision(i);
                        parmInfo.scale = rsmd.getScale(i);
                        parmInfo.className = rsmd.getColumnClassName(i);
                        parmInfo.signed = rsmd.isSigned(i);
                        parmInfo.source = rsmd.getColumnInfo(i);
                        // The parameter index subtracts columns skipped for literals or
                        // auto-increment. Example: if column 2 of 4 is skipped, column 3 maps to
                        // parameter index 1.
                        parameters.setInfo(i - colsSkipped - 1, parmInfo);
                    } else {
                        // the auto-increment column has no parameter
                        colsSkipped++;
                    }
                }
                rs.close();
            }catch(Exception e){
                return;
            }
            finally{
                if(st != null){
                    st.close();
                }
            }
        }
        return;
    }

    class SqlTokenizer {

        private String sql;
        private int position = 0;
        private StringBuilder tokenBuffer = new StringBuilder();
        private String token;
        private int tokenType = -2;  // Start with illegal value

        SqlTokenizer( String sql) {
            this.sql = sql;
        }

        /**
         * Reads the next token and returns its type: -1 end of text, 0 insert, 1 update, 2 where,
         * 3 set, 4 into, 5 values, 8 '(', 9 ')', 10 ',', 11 '?', 12 comparison, 13 and/or,
         * 14 any other word, 15 delete, 16 from.
         */
        final int nextToken() throws SQLException {
            token = null;
            tokenBuffer.setLength( 0 );  //reset token buffer
            tokenType = -2;  // Start with illegal value

            final int START_STATE = 0;
            final int IN_TOKEN = 1;
            final int END_STATE = 2;
            int state = START_STATE;

            boolean escaped = false;  // Token started with the identifier quote
            char ch = 0;
            boolean noMoreChars = false;
            String delim = connection.getMetaData().getIdentifierQuoteString();
            
            
            do {
                // Work out which char to process next
                if( position == sql.length() ) {
                    noMoreChars = true;
                }else {
                    ch = sql.charAt( position++);
                }
                // Process next char
                switch( state) {
                case START_STATE: {
                    if( noMoreChars) {
                        state = END_STATE;
                        tokenType = -1;
                    }else if( ch == delim.charAt( 0 )) {
                        tokenBuffer.append( ch);
                        escaped = true;
                        state = IN_TOKEN;
                    } else if( isWhitespace( ch ) ) {
                        // Ignore white space
                    }else if( ch == '(') {
                        state = END_STATE;
                        tokenType = 8;
                    }else if( ch == ')') {
                        state = END_STATE;
                        tokenType = 9;
                    }else if( ch == ',') {
                        state = END_STATE;
                        tokenType = 10;
                    }else if( ch == '?') {
                        state = END_STATE;
                        tokenType = 11;
                    } else if( ch == '=' || ch == '<' || ch == '>' ) {
                        state = END_STATE;
                        tokenType = 12;
                    } else {
                        tokenBuffer.append( ch);
                        state = IN_TOKEN;
                    }
                    break;
                }
                case IN_TOKEN: {
                    // Quoted identifiers keep their white space
                    if( escaped && isWhitespace( ch )) {
                        tokenBuffer.append( ch);
                        break;
                    }
                    if( noMoreChars || isWhitespace( ch ) || ch == '(' || ch == ')'
                        || ch == ',' || ch == '?' || ch == '=' || ch == '<' || ch == '>') {
                        
                        state = END_STATE;
                        if( ! noMoreChars) {
                            // The delimiter is pushed back so that the next call returns it as its
                            // own token.
                            --position;  // We have read one char too far
                         }
                    
                        // 'Classify' token
                        token = tokenBuffer.toString();
                        if( token.equalsIgnoreCase( "insert" )) {
                            tokenType = 0;
                        }else if( token.equalsIgnoreCase( "update" )) {
                            tokenType = 1;
                        }else if( token.equalsIgnoreCase( "where" )) {
                            tokenType = 2;
                        }else if( token.equalsIgnoreCase( "set" )) {
                            tokenType = 3;
                        }else if( token.equalsIgnoreCase( "into" )) {
                            tokenType = 4;
                        }else if( token.equalsIgnoreCase( "values" )) {
                            tokenType = 5;
                        }else if( token.equalsIgnoreCase( "and" )) {
                            tokenType = 13;
                        }else if( token.equalsIgnoreCase( "or" )) {
                            tokenType = 13;
                        }else if( token.equalsIgnoreCase( "delete" )) {
                            tokenType = 15;
                        }else if( token.equalsIgnoreCase( "from" )) {
                            tokenType = 16;
                        }else {
                            tokenType = 14;
                        }
                    }else {
                        tokenBuffer.append( ch);
                    }
                    break;
                }
                default:
                    break;
                }// switch
            } while( state != END_STATE );
            
            
            return tokenType;
        }

        final String getToken() {
            return token;
        }


        final private boolean isWhitespace(char ch) {
            // Control characters and space count as whitespace. NUL does not.
            if( ( ( ch <= 32 ) && ( ch != 0 ) ) )
                return true;
            return false;
        }
        
    }

    // Derives parameter types for a SELECT from candidate queries supplied by the command
    private final void inferColumnTypes(ParameterCollection parameters){
        SqlCommand command;

        try {
            command = new SqlCommand( this.statementImpl.sqlCommand, 12);
            ObjectList candidates = command.getSqlCandidates();

            if (candidates != null) {
                int max = candidates.size();
                // Candidates are used only when there is one candidate list per parameter. Each
                // list is tried in order until a query gives a single column.
                if(max == command.getParamCount()) {
                    for (int unknownIndex=0; unknownIndex<max; unknownIndex++) {
                    ObjectList equivalents = (ObjectList) candidates.element(unknownIndex);
                    int equivalentsSize = equivalents.size();
                    String equivalent;
                    PreparedStatement ps = null;
                    ResultSetMetaData rsmd;
                    ParameterInfo parmInfo;
                    boolean decoded = false;
                    boolean charish = false;
                    boolean needsOverride = false;
        
                    for (int e=0; e<equivalentsSize; e++) {
                        equivalent = (String) equivalents.get(e);
        
                        if (equivalent.equals("charish")) {
                            charish = true;
                        }
                        else {
                            try {
                                ps = connection.prepareStatement(equivalent);
                            }
                            catch (Exception f) {
                                continue;
                            }
        
                            rsmd = ps.getMetaData();
        
                            if (rsmd != null && rsmd.getColumnCount() == 1) {
                                parmInfo = new ParameterInfo();
                                parmInfo.typeName = rsmd.getColumnTypeName(1);
                                parmInfo.setJdbcType(rsmd.getColumnType(1));
                                parmInfo.mode = 0;
                                parmInfo.nullable = rsmd.isNullable(1);
                                parmInfo.precision = rsmd.getPrecision(1);
                                parmInfo.scale = rsmd.getScale(1);
                                parmInfo.className = rsmd.getColumnClassName(1);
                                parmInfo.signed = rsmd.isSigned(1);
                                parameters.setInfo( unknownIndex, parmInfo );
        
                                // A character type matched from the candidates wins over the
                                // charish fallback below.
                                if (parmInfo.jdbcType == Types.VARCHAR
                                    || parmInfo.jdbcType == Types.NVARCHAR
                                    || parmInfo.jdbcType == Types.CHAR
                                    || parmInfo.jdbcType == -8
                                    || parmInfo.jdbcType == Types.NCHAR) {
                                    needsOverride = true;
                                }
        
                                ps.close();
                                decoded = true;
                                break;
                            }
                        }
                    }
                    
                    // For a character-only candidate without a character match, use the
                    // VARCHAR or NVARCHAR type with the largest precision the server reports.
                    if (charish && ! needsOverride) {
                            DatabaseMetaData dbmd = connection.getMetaData();
                            ResultSet typeInfoRSet = dbmd.getTypeInfo();
                            int savedPrecision = 0;
                            ParameterInfo cachedParmInfo = null;
        
                            while (typeInfoRSet.next()) {
                                String typeName = typeInfoRSet.getString(1);
                                int dataType = typeInfoRSet.getInt(2);                                
                                if (dataType != Types.VARCHAR && dataType != Types.NVARCHAR) {
                                    continue;
                                }
        
                                int maxPrecision = typeInfoRSet.getInt(3);
        
                                if (maxPrecision > savedPrecision) {
                                    savedPrecision = maxPrecision;
        
                                    if (cachedParmInfo == null) {
                                        cachedParmInfo = new ParameterInfo();
                                    }
        
                                    cachedParmInfo.typeName = typeName;
                                    cachedParmInfo.setJdbcType(dataType);
                                    cachedParmInfo.mode = 0;
                                    cachedParmInfo.precision = maxPrecision;
                                    cachedParmInfo.nullable = typeInfoRSet.getInt(7);
                                    cachedParmInfo.scale = typeInfoRSet.getInt(15); /* DECIMAL_DIGITS */
                                    cachedParmInfo.className = "java.lang.String";
                                }
        
                            }
        
                            parameters.setInfo(unknownIndex, cachedParmInfo);
        
                        decoded = true;
                    }
        
                    // Stops at the first parameter that could not be resolved, so later parameters
                    // keep no inferred type.
                    if (! decoded) {
                            return;
                    }
                    }
                }
                else {
                    return;
                }
            }
            }
        catch( SQLException e )
        {
            return;
        }
    }

    private final boolean hasAutoIncrement(final ResultSetMetaDataImpl rsmd,
                                           final int columnCount) throws SQLException {

        for(int colIdx = 1; colIdx <= columnCount; colIdx++) {
            if (rsmd.isAutoIncrement(colIdx)) {
                return true;
            }
        }

        return false;
    }

 }
