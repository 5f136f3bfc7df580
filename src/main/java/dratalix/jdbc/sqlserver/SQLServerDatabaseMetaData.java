/*
 * Fills in SQL Server metadata for a JDBC driver: configure sets fixed capability flags from the
 * connection's server family, Azure status, major version and TDS level, and caches
 * serverVersionLevel. Later, loadSettingsFor fetches server facts on demand over fresh
 * TdsSqlCommand objects on the connection's TDS channel. buildMetaDataQuery turns a numbered
 * metadata request into T-SQL text built around catalog stored procedures, sometimes wrapped in a
 * table variable that also adds synonym rows. getTypeInfo runs sp_datatype_info, filters and
 * reorders its rows, and maps type codes through mapSqlType. configure must run before the other
 * methods, because serverVersionLevel and synonymsSupported steer their branches.
 */
package dratalix.jdbc.sqlserver;

import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TdsSqlCommand;
import dratalix.jdbc.sqlserverbase.AbstractProtocol;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.BaseDatabaseMetaData2;
import dratalix.jdbc.sqlserverbase.IndexedValues;
import dratalix.jdbc.sqlserverbase.IntArrayCursor;
import dratalix.jdbc.sqlserverbase.TableTypeList;
import dratalix.jdbc.sqlserverbase.TypeInfoList;
import dratalix.jdbc.sqlserverbase.TypeInfoRow;

/**
 * 
 * SQLServerDatabaseMetaData
 * 
 * Database metadata for SQL Server connections.
 * 
 */

public final class SQLServerDatabaseMetaData extends BaseDatabaseMetaData2 {

    private static String footprint = "$Revision: #10 $";

    /**
     * Shared boxed zero, used below for every limit or default that is reported as zero.
     */
    static final Integer ZERO = new Integer(0);

    /** 
     * Type names from sp_datatype_info that are reported for Azure connections.
     */
    private static final String legacyTypes[] = {
	    "bit","tinyint","bigint","bigint identity",
	    "varbinary","binary", "char","uniqueidentifier","numeric",
	    "decimal", "money", "smallmoney", "int", "int identity", "smallint",
	    "float", "real", "varchar", "nvarchar", "datetimeoffset", "sysname",
	    "date","time","datetime", "smalldatetime", "datetime2", "nchar" 
    };

    /**
     * Type names from sp_datatype_info that are reported for other connections.
     */
    private static final String re_allTypes[] = { "bit" ,"tinyint", "tinyint identity", "bigint",
	    "bigint identity", "image", "varbinary", "binary", "timestamp",
	    "varchar(max)","text", "char", "uniqueidentifier",  "numeric", "numeric() identity","decimal",
	    "money", "smallmoney", "decimal() identity", "int","int identity", "smallint", "smallint identity",                        
	    "float", "real", "varchar", "nvarchar", "datetimeoffset", "sysname", "sql_variant", "date",
	    "time","datetime","smalldatetime","datetime2", "nchar", "nvarchar(max)", "ntext", "xml" };

    /**
     * Set only in configure, to true for major version 9 or higher on a non-Azure connection;
     * buildMetaDataQuery adds synonym rows only when it is true.
     */
    boolean synonymsSupported;
    /**
     * Copied from the connection in configure and compared against 1 and 3 elsewhere: 1 enables
     * the case-sensitivity key of sp_server_info, above 1 enables the collation query, 3 and above
     * change the column layouts of the declared tables and the type-code lists. It stays 0 until
     * configure runs.
     */
    int serverVersionLevel = 0;

    public SQLServerDatabaseMetaData() throws SQLException {
    }

    /**
     * The base class is configured first, so that getConnection returns the connection cast below;
     * every flag set afterwards overwrites any value the base class gave it.
     */
    @Override
    public void configure(BaseConnection conn) throws SQLException {
	super.configure(conn);

	SQLServerImplConnection con = (SQLServerImplConnection) getConnection();
	boolean isAzure=con.isAzure();

	supportsAlterTable = Boolean.FALSE;
	supportsSelectForUpdate = Boolean.TRUE;
	supportsOrderByUnrelated = Boolean.FALSE;
	supportsGroupByUnrelated = Boolean.FALSE;
	supportsPositionedDelete = Boolean.TRUE;
	supportsOuterJoins = Boolean.FALSE;
	supportsFullOuterJoins = Boolean.FALSE;
	supportsLimitedOuterJoins = Boolean.FALSE;
	nullsSortedHigh = Boolean.FALSE;
	identifierQuote = "\"";
	sqlKeywords = "backup,break,browse,bulk,checkpoint,clustered,compute,contains,containstable,database,dbcc,deny,disk,distributed,dummy,dump,errlvl,exit,file,fillfactor,freetext,freetexttable,function,holdlock,identity_insert,identitycol,if,index,kill,lineno,load,nocheck,nonclustered,off,offsets,opendatasource,openquery,openrowset,openxml,over,percent,plan,print,proc,raiserror,readtext,reconfigure,replication,restore,return,rowcount,rowguidcol,rule,save,setuser,shutdown,statistics,textsize,top,tran,trigger,truncate,tsequal,updatetext,use,waitfor,while,writetext";
	// Only one numeric function list is kept; the later families add rand, and the newest branch
	// also adds atan2 and mod.
	if (con.isSqlServer7Family()) {
	    numericFunctions = "abs,acos,asin,atan,ceiling,cos,cot,degrees,exp,floor,log," +
	    "log10,pi,power,radians,round,sign,sin,sqrt,tan,truncate";
	}
	else if (con.isSqlServer2000Family()) {
	    numericFunctions = "abs,acos,asin,atan,ceiling,cos,cot,degrees,exp,floor," +
	    "log,log10,pi,power,radians,rand,round,sign,sin,sqrt,tan," +
	    "truncate";
	}
	else {
	    numericFunctions = "abs,acos,asin,atan,atan2,ceiling,cos,cot,degrees,exp," +
	    "floor,log,log10,mod,pi,power,radians,rand,round,sign,sin," +
	    "sqrt,tan,truncate";
	}

	/* Function lists and some limits depend on the server type. */
	if(isAzure) {
	    stringFunctions = "ascii,char,concat,difference,left,ltrim,replace,right,rtrim,soundex,space,substring";
	    systemFunctions = "";
	    dateTimeFunctions="curdate,current_date,curtime,current_time,dayname,dayofmonth,dayofweek"
		+",dayofyear,hour,minute,month,monthname,quarter,second,week,year";
	    searchStringEscape = "";
	    supportsGroupByBeyondSelect = Boolean.FALSE;
	    supportsSchemasInDataManipulation = Boolean.FALSE;
	    maxRowSize = new Integer(8048);
	    supportsCatalogsInDataManipulation = Boolean.FALSE;
	}
	else {
	    stringFunctions = "ascii,char,concat,difference,insert,lcase,left,length,locate,ltrim" +
	    ",repeat,replace,right,rtrim,soundex,space,substring,ucase";
	    systemFunctions = "database,ifnull,user";
	    dateTimeFunctions= "curdate,curtime,dayname,dayofmonth,dayofweek"
		+",dayofyear,extract,hour,minute,month,monthname,now,quarter,second"
		+",timestampadd,timestampdiff,week,year";
	    searchStringEscape = "\\";
	    supportsGroupByBeyondSelect = Boolean.TRUE;
	    supportsSchemasInDataManipulation = Boolean.TRUE;
	    maxRowSize = new Integer(8060);
	    supportsCatalogsInDataManipulation = Boolean.TRUE;
	}

	supportsConvert = Boolean.TRUE;
	supportsLikeEscapeClause = Boolean.TRUE;
	supportsOrderByUnrelatedFlag = Boolean.TRUE;
	supportsDistinctOrderBy = Boolean.FALSE;

	// SQL Grammar
	supportsMultipleTransactions = Boolean.TRUE;
	supportsMinimumSql = Boolean.TRUE;
	supportsCoreSql = Boolean.TRUE;
	supportsExtendedSql = Boolean.TRUE;
	supportsIntegrityEnhancement = Boolean.TRUE;
	supportsOuterJoinsAnsi = Boolean.TRUE;
	supportsUnion = Boolean.TRUE;
	if(isAzure) {
	    supportsSubqueriesInComparisons = Boolean.FALSE;
	    supportsCorrelatedSubqueries = Boolean.FALSE;
	    supportsExistsSubqueries = Boolean.FALSE;	    
	}
	else {
	    supportsSubqueriesInComparisons = Boolean.TRUE;
	    supportsCorrelatedSubqueries = Boolean.TRUE;
	    supportsExistsSubqueries = Boolean.TRUE;
	}
	supportsInSubqueries = Boolean.TRUE;
	supportsAnsi92EntryLevelSql = Boolean.TRUE;
	supportsAnsi92IntermediateSql = Boolean.TRUE;
	supportsAnsi92FullSql = Boolean.TRUE;
	supportsIntegrityConstraints = Boolean.FALSE;
	supportsNonNullableColumns = Boolean.TRUE;
	supportsExtendedSqlGrammar = Boolean.FALSE;
	supportsCoreSqlGrammar = Boolean.FALSE;

	// Syntax information
	supportsNamedParameters = Boolean.TRUE;
	supportsMultipleResultSets = Boolean.TRUE;
	supportsMultipleOpenResults = Boolean.TRUE;
	procedureTerm = "stored procedure";
	supportsGetGeneratedKeys = Boolean.TRUE;
	catalogSeparator = ".";
	supportsStoredProcedures = Boolean.TRUE;
	supportsUnionAll = Boolean.TRUE;
	supportsTransactionsDdl = Boolean.TRUE;
	supportsDataDefinitionAndDml = Boolean.TRUE;

	// Concurrency, return concurrency flags, etc.
	supportsOpenStatements = Boolean.TRUE;
	supportsOpenResultSets = Boolean.TRUE;
	supportsOpenCursorsAcrossCommit = Boolean.TRUE;
	supportsOpenCursorsAcrossRollback = Boolean.TRUE;
	supportsOpenStatementsAcrossCommit = Boolean.TRUE;
	supportsOpenStatementsAcrossRollback = Boolean.FALSE;
	supportsStatementPooling = Boolean.FALSE;
	supportsSharedLocks = Boolean.FALSE;

	// Transactions
	supportsTransactionsMultipleResults = Boolean.FALSE;
	supportsReadCommitted = Boolean.TRUE;
	supportsReadUncommitted = Boolean.TRUE;
	supportsRepeatableRead = Boolean.TRUE;
	supportsSerializable = Boolean.TRUE;
	supportsSavepointsInternal = Boolean.TRUE;
	supportsNamedSavepoints = Boolean.TRUE;

	// Callable statements and LOBs
	supportsCallableStatements = Boolean.TRUE;
	supportsLocators = Boolean.TRUE;
	supportsStoredFunctionsUsingCallSyntax = Boolean.FALSE;
	supportsNationalCharacterSet = Boolean.FALSE;

	supportsSqlEscape = Boolean.TRUE;

	// Limits
	defaultHoldability = ZERO;
	maxCharLiteralLength = ZERO;
	// A major version of 8 or more reports 0 for these two limits; an older server reports 16 for
	// both.
	if (con.connection.getMajorVersion()>=8) {
	    maxColumnsInIndex = new Integer(0);
	    maxColumnsInOrderBy = new Integer(0);
	} else {
	    maxColumnsInIndex = new Integer(16);
	    maxColumnsInOrderBy = new Integer(16);
	}

	maxStatementLength = new Integer(4096);
	maxSqlLength = new Integer(1024);
	maxBinaryLiteralLength = ZERO;
	identifierExtraChars = "$#@";
	maxIdentifierLength = new Integer(128);
	maxColumnNameLength = new Integer(128);
	maxCursorNameLength = ZERO;
	maxIndexKeyLength = new Integer(900);
	maxColumnsInGroupBy = ZERO;
	maxProcedureNameLength = new Integer(32);
	supportsCaseAwareQuoting = Boolean.TRUE;
	// A TDS 7.2 connection sets the Azure-dependent flags the same way whether or not it is Azure,
	// and also reports named cursors, rollback on close, large objects, renames, table locks and
	// identity retrieval as supported; the else branch chooses those flags by Azure status.
	if( ((SQLServerImplConnection)getConnection()).isTds72 ) {
	    supportsTypeForwardOnly = Boolean.TRUE;
	    supportsTypeScrollInsensitive = Boolean.FALSE;
	    supportsTypeScrollSensitive = Boolean.FALSE;
	    supportsConcurrencyReadOnly = Boolean.FALSE;
	    supportsConcurrencyUpdatable = Boolean.FALSE;
	    supportsGeneratedKeysRetrieval = Boolean.FALSE;
	    supportsStatementsWithReturn = Boolean.FALSE;
	    supportsNamedParameters2 = Boolean.FALSE;
	    supportsMultipleUpdates = Boolean.FALSE;
	    supportsAlterColumn = Boolean.FALSE;
	    supportsAddColumnNullable = Boolean.TRUE;
	    supportsNullableDefault = Boolean.TRUE;
	    supportsTableLocks = Boolean.TRUE;
	    supportsIdentityValueRetrieval = Boolean.TRUE;
	    supportsRowLocking = Boolean.TRUE;
	    supportsDefaultValues = Boolean.TRUE;
	    supportsExtendedProcedureCall = Boolean.FALSE;
	    supportsCreateSchema = Boolean.FALSE;
	    supportsDropSchema = Boolean.TRUE;
	    supportsGrantRevoke = Boolean.FALSE;
	    supportsCursorsByName = Boolean.TRUE;
	    supportsRollbackOnClose = Boolean.TRUE;
	    supportsLargeObjects = Boolean.TRUE;
	    supportsAnsiOuterJoin = Boolean.TRUE;
	    supportsLimitedDdl = Boolean.TRUE;
	    supportsSchemaQualifiedNames = Boolean.TRUE;
	    supportsCommitOnDdl = Boolean.FALSE;
	    supportsRenameTable = Boolean.TRUE;
	    supportsFetchBlob = Boolean.FALSE;
	}
	else {	    
	    supportsTypeForwardOnly = Boolean.TRUE;
	    supportsTypeScrollInsensitive = Boolean.FALSE;
	    supportsTypeScrollSensitive = Boolean.FALSE;
	    supportsConcurrencyReadOnly = Boolean.FALSE;
	    supportsConcurrencyUpdatable = Boolean.FALSE;
	    supportsGeneratedKeysRetrieval = Boolean.FALSE;
	    supportsStatementsWithReturn = Boolean.FALSE;
	    supportsNamedParameters2 = Boolean.FALSE;
	    supportsMultipleUpdates = Boolean.FALSE;
	    supportsAlterColumn = Boolean.FALSE;
	    // On Azure without TDS 7.2 all ten flags in this block are false; a non-Azure connection
	    // only differs in nullable-add-column, row locking, default values and drop schema, which
	    // it reports as true.
	    if(isAzure) {
		supportsAddColumnNullable = Boolean.FALSE;
		supportsNullableDefault = Boolean.FALSE;
		supportsTableLocks = Boolean.FALSE;
		supportsIdentityValueRetrieval = Boolean.FALSE;
		supportsRowLocking = Boolean.FALSE;
		supportsDefaultValues = Boolean.FALSE;
		supportsExtendedProcedureCall = Boolean.FALSE;
		supportsCreateSchema = Boolean.FALSE;
		supportsDropSchema = Boolean.FALSE; 
		supportsGrantRevoke = Boolean.FALSE;
	    }
	    else {
		supportsAddColumnNullable = Boolean.TRUE;
		supportsNullableDefault = Boolean.FALSE;
		supportsTableLocks = Boolean.FALSE;
		supportsIdentityValueRetrieval = Boolean.FALSE;
		supportsRowLocking = Boolean.TRUE;
		supportsDefaultValues = Boolean.TRUE;
		supportsExtendedProcedureCall = Boolean.FALSE;
		supportsCreateSchema = Boolean.FALSE;
		supportsDropSchema = Boolean.TRUE;
		supportsGrantRevoke = Boolean.FALSE;
	    }
	    supportsCursorsByName = Boolean.FALSE;
	    supportsRollbackOnClose = Boolean.FALSE;
	    supportsLargeObjects = Boolean.FALSE;
	    supportsAnsiOuterJoin = Boolean.TRUE;
	    supportsLimitedDdl = Boolean.TRUE;
	    supportsSchemaQualifiedNames = Boolean.TRUE;
	    supportsCommitOnDdl = Boolean.FALSE;
	    supportsRenameTable = Boolean.FALSE;
	    supportsFetchBlob = Boolean.FALSE;
	}
	supportsEscapeClause = Boolean.TRUE;
	supportsRowIdentifier = Boolean.FALSE;
	supportsColumnStatistics = Boolean.FALSE;
	supportsStatementCaching = Boolean.FALSE;

	supportsOrderByAliases = Boolean.TRUE;
	supportsOrderByNonSelected = Boolean.TRUE;
	supportsBatchFailureContinue = Boolean.FALSE;
	supportsBatchBulkLoad = Boolean.FALSE;
	supportsBatchMetaData = Boolean.FALSE;
	supportsBatchUpdatesFlag = Boolean.TRUE;

	// For example, a major version of 9 on a non-Azure server gives true, while the same version
	// on Azure gives false.
	synonymsSupported = (con.connection.getMajorVersion() >= 9) && !isAzure;	

	/* Cache the server version level so later calls need not ask the connection again. */
	serverVersionLevel = con.connection.getVersionLevel();

    }

    /** Runs a query and returns the first column of its single row as a string. */
    private final String querySingleString( TdsSqlCommand tds, String query) throws SQLException{
	// Runs the whole request cycle on the given command: set SQL, execute, open results, step to
	// the first row, fetch one column, close. The query must return at least one row; only the
	// first column of that row is read, after the results are closed.
	tds.setSql(query);
	tds.execute((SqlServerStatement)null);
	tds.openResults(1,null);
	tds.next(null);
	tds.fetchColumns(1,10);
	tds.closeResults();
	return tds.getColumn(1).valueType.getStringValue();
    }

    /** Runs a query and returns the first column of its single row as an integer. */
    private final Integer querySingleInteger( TdsSqlCommand tds, String query) throws SQLException{
	// Same cycle as querySingleString but fetches the column with a different second argument and
	// reads it as an int, which is auto-boxed into the Integer result.
	tds.setSql(query);
	tds.execute((SqlServerStatement)null);
	tds.openResults(1,null);
	tds.next(null);
	tds.fetchColumns(1,4);
	tds.closeResults();
	return tds.getColumn(1).valueType.getInt();
    }

    /**
     * Sets the server facts that loadServerInfo reads from sp_server_info on other servers, using
     * queries and fixed values instead. The name limits are fixed at 128 and the remaining flags
     * are constants, except that the session table, the version string source and the
     * catalog/schema ownership flags depend on con.isAzure(). The product name starts as the fixed
     * text assigned below.
     */
    private final void loadAzureServerInfo(TdsSqlCommand tds)throws SQLException{
	SQLServerImplConnection con = (SQLServerImplConnection) getConnection();

	/* The product name is the part of the version string before the first '-'. */
	productName="Microsoft Azure SQL Database";
	schemaTerm= "owner";
	String parseResult[];

	// Splits on every '-', not only the first: "Name - 1.0" gives the parts "Name " and " 1.0", so
	// productName becomes "Name " with its trailing space; a version string without '-' keeps the
	// default name.
	if(con.isAzure()) {
	    serverVersionString=con.getServerVersionString();
	    if(null!=serverVersionString) {
		parseResult=serverVersionString.split("-");
		if(parseResult.length >1) {
		    productName = parseResult[0];
		}
	    }
	}
	else {
	    // Reached when the engine edition selected this method but the connection is not flagged
	    // as Azure; the version string then comes from @@version.
	    serverVersionString=this.querySingleString(tds, "select @@version");
	}

	maxTableNameLength=128;
	maxSchemaNameLength=128;
	maxCatalogNameLength=128;
	maxUserNameLength=128;

	// Both queries read the isolation level of the current session (@@SPID); only the system view
	// differs with Azure status.
	if(con.isAzure()) {
	    defaultTransactionIsolation =this.querySingleInteger(tds, "SELECT transaction_isolation_level FROM sys.dm_pdw_nodes_exec_sessions where session_id = @@SPID");
	}
	else {
	    defaultTransactionIsolation =this.querySingleInteger(tds, "SELECT transaction_isolation_level FROM sys.dm_exec_sessions where session_id = @@SPID");
	}

	/* Case sensitivity is taken from the database collation */
	String temp=this.querySingleString(tds,"select convert(sysname,DatabasePropertyEx(db_name(),'Collation'))");
	// A collation name containing "_CI" after its first character counts as case-insensitive, so
	// mixed-case identifiers are stored as given; any other name, including one that starts with
	// "_CI", counts as case-sensitive.
	if( temp.lastIndexOf("_CI") > 0 ){
	    isCaseInsensitive=Boolean.TRUE;
	    isCaseSensitive=Boolean.FALSE;
	    storesMixedCaseIdentifiers=Boolean.TRUE;
	    storesMixedCaseQuoted=Boolean.FALSE;
	}
	else{
	    isCaseInsensitive=Boolean.FALSE;
	    isCaseSensitive=Boolean.TRUE;
	    storesMixedCaseIdentifiers=Boolean.FALSE;
	    storesMixedCaseQuoted=Boolean.TRUE;
	}

	supportsPositionedUpdate=Boolean.TRUE;
	super.supportsIdentityColumns=Boolean.TRUE;
	maxLogicalNameLength= 128;
	catalogTerm="database";
	super.supportsAutoCommitDdl = Boolean.TRUE;
	maxColumnsInTable= 16;
	supportsSchemaOwnership= Boolean.TRUE;

	// Exactly one of the two ownership flags is true, the same pairing as key 110 in
	// loadServerInfo: Azure reports schema ownership, other connections report catalog ownership.
	if(con.isAzure()) {
	    supportsCatalogForOwner=Boolean.FALSE;
	    supportsSchemaForOwner=Boolean.TRUE;
	}
	else {
	    supportsCatalogForOwner=Boolean.TRUE;
	    supportsSchemaForOwner=Boolean.FALSE;
	}
    }

    /**
     * Loads product, version, naming limits, case sensitivity and related facts, then always
     * records the major and minor version. It relies on configure having set serverVersionLevel:
     * with 0, neither the key 16 branch nor the collation query runs, leaving the case flags
     * unset.
     */
    final void loadServerInfo() throws SQLException {

	SQLServerImplConnection con = (SQLServerImplConnection) getConnection();

	/* Clear a ROWCOUNT limit left on the connection before reading server info */
	if(0!=con.rowCountSetting)
	{
	    // A separate command object clears the limit so that the queries below are not cut short;
	    // con.rowCountSetting is reset so later calls skip this step.
	    TdsSqlCommand tdsCancel = new TdsSqlCommand(con.tdsConnection, con.tdsConnection.createPacketStream(), con.tdsConnection.getChannel());
	    tdsCancel.setSql("SET ROWCOUNT 0");
	    tdsCancel.execute((SqlServerStatement)null);
	    tdsCancel.openResults(3,null);
	    tdsCancel.closeResults();
	    con.rowCountSetting = 0;
	}
	// One command object is reused for every query of this load, so each result must be closed
	// before the next setSql.
	TdsSqlCommand tds = new TdsSqlCommand(con.tdsConnection, con.tdsConnection.createPacketStream(), con.tdsConnection.getChannel());
	int engineEdition = con.getEngineEdition();

	// Engine editions 5 and 6 are read through loadAzureServerInfo
	if(engineEdition == 5 || engineEdition == 6){
	    this.loadAzureServerInfo(tds);
	}
	else {
	    tds.setSql("sp_server_info");
	    tds.execute((SqlServerStatement)null);
	    tds.openResults(1,null);
	    // Each row of sp_server_info is one attribute: column 1 holds its numeric id and column 3
	    // its value as text; ids not listed below are ignored.
	    while(tds.next(null)) { // are more rows available?
		tds.fetchColumns(3,10);
		int key = tds.getColumn(1).valueType.getInt();
		String value = tds.getColumn(3).valueType.getStringValue();
		/* key is the sp_server_info attribute id */
		switch(key) {
		case 1:
		    productName = value;
		    break;
		case 2:
		    serverVersionString = value;
		    break;
		case 10:
		    schemaTerm =value;
		    break;
		case 12:
		    // new Integer(value) throws NumberFormatException if the server reports a non-numeric
		    // value for any of the numeric keys.
		    maxTableNameLength =new Integer(value);
		    break;
		case 13:
		    maxSchemaNameLength =new Integer(value);
		    break;
		case 14:
		    maxCatalogNameLength =new Integer(value);
		    break;
		case 15:
		    maxUserNameLength =new Integer(value);
		    break;
		case 16:
		    // Only applies when serverVersionLevel is 1; for higher levels the collation query
		    // after the loop sets these four flags instead. A value other than "MIXED" or
		    // "SENSITIVE" leaves them as they were.
		    if(serverVersionLevel==1){
			if( value.compareTo("MIXED") == 0 ){
			    isCaseInsensitive=Boolean.TRUE;
			    isCaseSensitive=Boolean.FALSE;
			    storesMixedCaseIdentifiers=Boolean.TRUE;
			    storesMixedCaseQuoted=Boolean.FALSE;
			}
			else if( value.compareTo("SENSITIVE") == 0 ){
			    isCaseInsensitive=Boolean.FALSE;
			    isCaseSensitive=Boolean.TRUE;
			    storesMixedCaseIdentifiers=Boolean.FALSE;
			    storesMixedCaseQuoted=Boolean.TRUE;
			}
		    }
		    break;
		case 17:
		    defaultTransactionIsolation = new Integer(value);
		    break;
		case 20:
		    // All yes/no keys compare with "Y" exactly; any other value, including lowercase "y",
		    // sets the flag to false.
		    if( value.compareTo("Y") == 0 )
			supportsPositionedUpdate=Boolean.TRUE;
		    else
			supportsPositionedUpdate=Boolean.FALSE;
		    break;
		case 22:
		    if( value.compareTo("Y") == 0 )
			super.supportsIdentityColumns=Boolean.TRUE;
		    else
			super.supportsIdentityColumns=Boolean.FALSE;
		    break;
		case 100:
		    maxLogicalNameLength=new Integer(value);
		    break;
		case 101:
		    catalogTerm=value;
		    break;
		case 104:
		    if( value.compareTo("Y") == 0 )
			super.supportsAutoCommitDdl=Boolean.TRUE;
		    else
			super.supportsAutoCommitDdl=Boolean.FALSE;
		    break;
		case 105:
		    maxColumnsInTable=new Integer(value);
		    break;
		case 108:
		    if( value.compareTo("Y") == 0 )
			supportsSchemaOwnership=Boolean.TRUE;
		    else
			supportsSchemaOwnership=Boolean.FALSE;
		    break;
		case 110:
		    // Key 110 is turned into a complementary pair: "Y" makes catalog ownership true and
		    // schema ownership false, any other value the reverse.
		    if( value.compareTo("Y") == 0 ){
			supportsCatalogForOwner  =Boolean.TRUE;
			supportsSchemaForOwner  =Boolean.FALSE;
		    }
		    else {
			supportsCatalogForOwner  =Boolean.FALSE;
			supportsSchemaForOwner  =Boolean.TRUE;
		    }
		    break;
		default:
		    break;
		}
	    }
	    // Results must be closed before the same command is given the collation query.
	    tds.closeResults();
	    // Levels above 1 take case sensitivity from the current database's collation, using the
	    // same "_CI" rule as loadAzureServerInfo and overriding whatever key 16 would have set.
	    if(this.serverVersionLevel > 1) {
		/* Case sensitivity is taken from the database collation */
		tds.setSql("select convert(sysname,DatabasePropertyEx(db_name(),'Collation'))");
		tds.execute((SqlServerStatement)null);
		tds.openResults(1,null);
		tds.next(null);
		tds.fetchColumns(1,10);
		String value = tds.getColumn(1).valueType.getStringValue();
		tds.closeResults();
		if( value.lastIndexOf("_CI") > 0 ){
		    isCaseInsensitive=Boolean.TRUE;
		    isCaseSensitive=Boolean.FALSE;
		    storesMixedCaseIdentifiers=Boolean.TRUE;
		    this.storesMixedCaseQuoted=Boolean.FALSE;
		}
		else{
		    isCaseInsensitive=Boolean.FALSE;
		    isCaseSensitive=Boolean.TRUE;
		    storesMixedCaseIdentifiers=Boolean.FALSE;
		    this.storesMixedCaseQuoted=Boolean.TRUE;
		}
	    }
	}
	// Set on both paths, straight from the connection rather than from the server rows.
	serverMajorVersion=new Integer(con.connection.getMajorVersion());
	serverMinorVersion=new Integer(con.connection.getMinorVersion());
    }

    /** Reads whether the current database is read-only.
     * @throws SQLException
     **/
    final void loadReadOnlyStatus() throws SQLException{

	// Uses its own command object, so it does not depend on loadServerInfo having run.
	SQLServerImplConnection con = (SQLServerImplConnection) getConnection();
	TdsSqlCommand tds = new TdsSqlCommand(con.tdsConnection, con.tdsConnection.createPacketStream(), con.tdsConnection.getChannel());

	int engineEdition = con.getEngineEdition();

	// The same engine-edition test as loadServerInfo decides whether sysdatabases is read from the
	// current database or through master.dbo.
	if(engineEdition == 5 || engineEdition == 6) {
	    // The expression picks position 1 ('N') or 2 ('Y') of the literal 'NY' from the status bit
	    // with value 1024 of the current database's row.
	    tds.setSql("select substring('NY',status/1024&1+1,1) from sysdatabases where name=DB_NAME() ");
	}
	else {
	    tds.setSql("select substring('NY',status/1024&1+1,1) from master.dbo.sysdatabases where name=DB_NAME() ");
	}

	tds.execute((SqlServerStatement)null);
	tds.openResults(1,null);
	tds.next(null);
	tds.fetchColumns(1,10);
	String value = tds.getColumn(1).valueType.getString(-1, this.errors);
	// Only the exact string "Y" marks the database read-only; "N" or any other value marks it
	// writable.
	if( value.equals("Y") )
	    readOnlyDatabase=Boolean.TRUE;
	else
	    readOnlyDatabase=Boolean.FALSE;
	tds.closeResults();
    }

    /**
     * Request 101 loads nothing, request 3 loads only the read-only status, and every other
     * request reloads all server info through loadServerInfo.
     */
    @Override
    public void loadSettingsFor(int elementRequested) throws SQLException {
	if(elementRequested == 101)
	    return;

	if(elementRequested == 3)
	    this.loadReadOnlyStatus();
	else
	    this.loadServerInfo();
    }

    /**
     * Answers by exclusion: equal codes are always convertible, then each listed target rejects
     * certain sources, and any pair not rejected returns true, including targets not listed at
     * all.
     */
    @Override
    public boolean isConvertible(int toType, int fromType) throws SQLException {

	// All types are convertible to themselves.
	if( toType == fromType )
	{
	    return true;
	}

	switch (toType) {
	// Long text and XML targets accept only the four short character types: for example
	// LONGVARCHAR from INTEGER returns false, from NVARCHAR true.
	case java.sql.Types.LONGNVARCHAR:
	case java.sql.Types.LONGVARCHAR:
	case java.sql.Types.SQLXML:
	    if (fromType != java.sql.Types.CHAR && fromType != java.sql.Types.VARCHAR
		    && fromType != java.sql.Types.NCHAR && fromType != java.sql.Types.NVARCHAR)
		return false;
	    break;

	// Numeric and date/time targets reject only long binary, long text and XML sources; for
	// example DATE from VARCHAR returns true.
	case java.sql.Types.BIT:
	case java.sql.Types.TINYINT:
	case java.sql.Types.BIGINT:
	case java.sql.Types.NUMERIC:
	case java.sql.Types.DECIMAL:
	case java.sql.Types.INTEGER:
	case java.sql.Types.SMALLINT:
	case java.sql.Types.FLOAT:
	case java.sql.Types.REAL:
	case java.sql.Types.DATE:
	case java.sql.Types.TIME:
	case java.sql.Types.TIMESTAMP:
	    if (fromType == java.sql.Types.LONGVARBINARY || fromType == java.sql.Types.LONGVARCHAR
		    || fromType == java.sql.Types.SQLXML || fromType == java.sql.Types.LONGNVARCHAR)
		return false;
	    break;

	// LONGVARBINARY accepts only BINARY or VARBINARY; for example LONGVARBINARY from CHAR returns
	// false.
	case java.sql.Types.LONGVARBINARY:
	    if (fromType != java.sql.Types.BINARY && fromType != java.sql.Types.VARBINARY)
		return false;
	    break;

	// Short binary targets reject floating sources and long or XML text; for example BINARY from
	// REAL returns false, BINARY from INTEGER true.
	case java.sql.Types.VARBINARY:
	case java.sql.Types.BINARY:
	    if (fromType == java.sql.Types.FLOAT || fromType == java.sql.Types.REAL
		    || fromType == java.sql.Types.LONGVARCHAR || fromType == java.sql.Types.SQLXML
		    || fromType == java.sql.Types.LONGNVARCHAR)
		return false;
	    break;

	// DOUBLE and OTHER accept nothing except themselves, which the equality test above already
	// handled.
	case java.sql.Types.DOUBLE:
	case java.sql.Types.OTHER:
	    return false;

	default:
	    break;
	}
	return true;
    }

    /*
     * This function returns the appropriate sp query based on the API
     * The API functions are different depending on whether the 
     * Server supports Synonyms or not. For functions that take
     * table name patterns, an explict cursor is used to get all
     * related objects, resolve to base objects and then create
     * a virtual table to represent the information. 
     */

    @Override
    public String buildMetaDataQuery(int apinum, IndexedValues inputarg, IntArrayCursor cursor) throws SQLException{

	// Each case reads its arguments from inputarg by numeric id and builds one T-SQL batch; an
	// unknown apinum leaves query null. Catalog arguments become a "[db].." prefix through
	// quoteOwner, patterns become N'...' literals through escapeSqlString. The synonym variants
	// collect a catalog procedure's rows into a table variable, add rows for synonyms whose base
	// object matches, and select the combined rows.
	String query = null;

	String Separator =", ";

	// Bit 2 of the inherited capabilityFlags enables the table-variable forms; Azure connections
	// always have them turned off.
	boolean declaredTableSupport = (this.capabilityFlags & 2) != 0;

	boolean isAzure = ((SQLServerImplConnection)getConnection()).isAzure(); 

	/** We dont support declared tables for Azure **/
	if( isAzure )
	{
	    declaredTableSupport = false;
	}

	String CatalogPattern = null;
	String SchemaPattern = null;
	String TablePattern = null;
	String[] tableType = null;
	String ColumnName = null;
	Integer Scope = null;
	Boolean Nullable = null;
	Boolean Unique = null;
	Boolean Quick = null;
	String FKCatalog = null;
	String FKSchema = null;
	String FKTable = null;
	String execstatement = null;
	String procedureName = null;

	switch (apinum) {

	// Example with catalog "db", schema "dbo", table "t%" and types {"TABLE","VIEW"}:
	// [db]..sp_tables N't%', N'dbo', N'db', "'TABLE','VIEW'". A null type array passes null
	// instead.
	case 1: // getTables
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern = (String) inputarg.valueById(3);
	    tableType		 = (String[]) inputarg.valueById(4);

	    query = quoteOwner(CatalogPattern) + "sp_tables " + escapeSqlString(TablePattern, true) +
	    Separator + escapeSqlString(SchemaPattern, true) +
	    Separator + escapeSqlString(CatalogPattern, false) + Separator;
	    if (null == tableType)
		query = query + "null";
	    else {
		// The type names are joined as single-quoted items inside one double-quoted argument; a
		// '"' inside a name is doubled so the outer quotes stay balanced.
		query = query + "\"";
		for (int i=0; i<tableType.length; i++) {
		    query = query + "'" + tableType[i].replace("\"", "\"\"") + "'";
		    if (i != tableType.length - 1)
			query = query + ",";
		}
		query = query + "\"";
	    }

	    // With both table variables and synonyms available, the sp_tables call above is moved
	    // inside an INSERT ... EXEC and its rows are unioned with synonyms whose base object is a
	    // user table, reported with type 'SYNONYM'.
	    if ( declaredTableSupport && synonymsSupported) {
		String declaredTable = "DECLARE @tblVar TABLE (\t\tTABLE_QUALIFIER nvarchar(134),"+
		"\t    TABLE_OWNER     nvarchar(134),"+
		"\t\tTABLE_NAME      nvarchar(134),"+
		"\t\tTABLE_TYPE \t\tnvarchar(134),"+
		"\t\tREMARKS \t\tvarchar(254) ) ";
		String selectStatement = " SELECT TT.TABLE_QUALIFIER, TT.TABLE_OWNER, TT.TABLE_NAME, TT.TABLE_TYPE, TT.REMARKS FROM @tblVar TT";
		// The table variable is cleared before the insert, then filled only from the sp_tables
		// result; the layout declared above has the five columns that this insert and the select
		// rely on.
		String execStatement = " DELETE FROM @tblVar "+
		" INSERT INTO @tblVar Exec " + query + " ";

		String synonymQuery = " UNION SELECT convert(sysname,db_name()) AS TABLE_QUALIFIER,"+
		"\t\t  convert(sysname,schema_name(obj.schema_id)) AS TABLE_OWNER,"+
		"       obj.name AS TABLE_NAME,"+
		"       'SYNONYM' as TABLE_TYPE,"+
		"\t\t  null REMARKS "+
		"\t  FROM  sys.objects obj"+
		"\t\t  WHERE  obj.type = 'SN'"+
		"\t      AND   (OBJECTPROPERTYEX(obj.object_id, 'BaseType') = 'U')";

		// The synonym filters use LIKE with the raw patterns, only doubling apostrophes; a null
		// pattern adds no filter, so every matching synonym is included.
		if(null != TablePattern){
		    synonymQuery += " AND obj.name like '" +TablePattern.replace("'", "''") +"'" ;
		}
		if(null != SchemaPattern) {
		    synonymQuery += " AND schema_name(obj.schema_id) like '" +SchemaPattern.replace("'", "''") +"'" ;
		}

		query = declaredTable + execStatement + selectStatement + synonymQuery;
	    } 
	    // getTables and the newer getSchemas form are the only cases that mark the cursor done.
	    cursor.markDone();
	    break;

	case 2: // getColumns
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    ColumnName	  = (String) inputarg.valueById(4);

	    // Above level 3 the _100 procedure is used, at level 3 the _90 one, otherwise plain
	    // sp_columns; the choice also decides which extra columns the table variable below needs.
	    if( serverVersionLevel > 3 ) {
		execstatement = quoteOwner(CatalogPattern) + "sp_columns_100 ";
	    }
	    else if(serverVersionLevel == 3 )
	    {
		execstatement = quoteOwner(CatalogPattern) + "sp_columns_90 ";
	    }
	    else
	    {
		execstatement = quoteOwner(CatalogPattern) + "sp_columns ";
	    }

	    // Without table-variable support or without synonyms this is a single procedure call, for
	    // example sp_columns N't%', N'dbo', null, null, @ODBCVer = 3 at level 0.
	    if ( ! declaredTableSupport || !synonymsSupported) {
		query = execstatement + buildExecArgs(Separator, CatalogPattern, SchemaPattern, TablePattern, ColumnName, serverVersionLevel,false);
	    } 
	    else {
		/** Declared Table of columns before Goes here **/
		String createDeclare = "DECLARE @tblVar TABLE (  TABLE_QUALIFIER nvarchar(134),  TABLE_OWNER nvarchar(134),  TABLE_NAME nvarchar(134),  COLUMN_NAME nvarchar(134),  DATA_TYPE smallint,  TYPE_NAME nvarchar(134),  PRECISION int,  LENGTH int,  SCALE smallint,  RADIX smallint,  NULLABLE smallint,  REMARKS varchar(254),  COLUMN_DEF nvarchar(4000),  SQL_DATA_TYPE smallint,  SQL_DATETIME_SUB smallint,  CHAR_OCTET_LENGTH int,  ORDINAL_POSITION int,  IS_NULLABLE varchar(254),";

		// INSERT ... EXEC needs the table variable to have the same columns as the procedure's
		// result, so level 3 adds the UDT and XML columns and levels above 3 also add the sparse,
		// computed and identity columns before them.
		if(serverVersionLevel >= 3)
		{
		    if( serverVersionLevel > 3 )
		    {
			createDeclare += "  SS_IS_SPARSE smallint,  SS_IS_COLUMN_SET smallint,  SS_IS_COMPUTED smallint,  SS_IS_IDENTITY smallint,";
		    }

		    createDeclare += "  SS_UDT_CATALOG_NAME nvarchar(134),  SS_UDT_SCHEMA_NAME nvarchar(134),  SS_UDT_ASSEMBLY_TYPE_NAME nvarchar(134),  SS_XML_SCHEMACOLLECTION_CATALOG_NAME nvarchar(134),  SS_XML_SCHEMACOLLECTION_SCHEMA_NAME nvarchar(134),  SS_XML_SCHEMACOLLECTION_NAME nvarchar(134),";
		}

		createDeclare += "  SS_DATA_TYPE tinyint) ";

		/** Select the columns from the table before ***/

		String selectStatements = "  SELECT * from @tblVar";

		/** Declared cursor of columns after goes here **/

		String postDeclaredCursor = " DELETE FROM @tblVar DECLARE @TABLENAME VARCHAR(300) DECLARE @SYNNAME VARCHAR(300) DECLARE @OWNER VARCHAR(300) DECLARE @TABLEOWNER VARCHAR(300)  DECLARE NAMECURSOR CURSOR FOR SELECT  PARSENAME(syn.base_object_name,1), syn.name, SCHEMA_NAME(syn.schema_id) ,SCHEMA_NAME(obj.schema_id) FROM  sys.synonyms syn, sys.objects obj WHERE obj.name = PARSENAME(syn.base_object_name,1) AND (OBJECTPROPERTYEX(obj.object_id, 'BaseType') = 'U')";

		/** Add a table name if any ***/

		if( null != TablePattern){
		    // The filters match the synonym's own name and schema, not the base object's, so the
		    // caller's pattern selects synonyms by the name the caller sees.
		    postDeclaredCursor +=  " AND syn.name like '" +TablePattern.replace("'", "''") +"'" ;
		}

		if( null != SchemaPattern) {
		    postDeclaredCursor +=  " AND schema_name(syn.schema_id) like '" +SchemaPattern.replace("'", "''") +"'" ;
		}

		// For each matching synonym the column procedure runs against the base table through the
		// T-SQL variables, passed unquoted because isNonDelimitted is true, then the new rows are
		// renamed to the synonym's name and owner. The UPDATE also touches earlier rows whose
		// TABLE_NAME equals the current base name.
		postDeclaredCursor +=  "OPEN NAMECURSOR FETCH NEXT FROM NAMECURSOR INTO  @TABLENAME, @SYNNAME , @OWNER, @TABLEOWNER   WHILE @@FETCH_STATUS = 0  BEGIN INSERT INTO @tblVar Exec " +
		execstatement + buildExecArgs(Separator, CatalogPattern, "@TABLEOWNER", "@TABLENAME", ColumnName, serverVersionLevel, true) + " " +
		" UPDATE @tblVar set TABLE_NAME = @SYNNAME, TABLE_OWNER = @OWNER WHERE TABLE_NAME = @TABLENAME"+
		"  FETCH NEXT FROM NAMECURSOR INTO  @TABLENAME, @SYNNAME , @OWNER, @TABLEOWNER "+
		"  END" +
		"  CLOSE NAMECURSOR" +
		"  DEALLOCATE NAMECURSOR";

		// The base-table call runs last, after the cursor loop, so synonym rows come before the
		// regular rows in the selected result.
		String finalStatement = " INSERT INTO @tblVar Exec " + execstatement + buildExecArgs(Separator, CatalogPattern, SchemaPattern, TablePattern, ColumnName, serverVersionLevel, false) + " ";

		query = createDeclare + postDeclaredCursor + finalStatement + selectStatements ;
	    } 
	    break;

	case 5: // getProcedures
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);

	    // Synonyms are added only when they are supported and the connection is not Azure;
	    // otherwise the plain procedure call is returned, as in the getTables example with
	    // sp_stored_procedures.
	    if ( !synonymsSupported || isAzure) {
		query = quoteOwner(CatalogPattern)+"sp_stored_procedures "+escapeSqlString(TablePattern, true)+
		Separator+escapeSqlString(SchemaPattern, true)+
		Separator+escapeSqlString(CatalogPattern, false);
	    }
	    else {
		String DeclaredTable = "DECLARE @tblVar TABLE (   PROCEDURE_QUALIFIER nvarchar(134),           PROCEDURE_OWNER   nvarchar(134),           PROCEDURE_NAME      nvarchar(134),           NUM_INPUT_PARAMS     int,           NUM_OUTPUT_PARAMS   int,           NUM_RESULT_SETS     int,           REMARKS         varchar(254),            PROCEDURE_TYPE      smallint) ";

		// PROCEDURE_TYPE is derived from the joined sys.objects row: types 'IF', 'TF' and 'FN'
		// give 1, anything else gives 2, including a row with no match in the left outer join.
		String SelectRStatement = " SELECT TT.PROCEDURE_QUALIFIER,        TT.PROCEDURE_OWNER,         TT.PROCEDURE_NAME,        TT.NUM_INPUT_PARAMS,        TT.NUM_OUTPUT_PARAMS,        TT.NUM_RESULT_SETS,        TT.REMARKS,        PROCEDURE_TYPE = convert(smallint, (CASE WHEN SO.type = 'IF' or SO.type = 'TF' or SO.type = 'FN' THEN 1 ELSE 2 END))   FROM @tblVar TT ";

		String ExecStatement = "DELETE FROM   @tblVar INSERT INTO @tblVar Exec "	+
		quoteOwner(CatalogPattern) + "sp_stored_procedures " + escapeSqlString(TablePattern, true) +
		Separator + escapeSqlString(SchemaPattern, true) +
		Separator + escapeSqlString(CatalogPattern, false) ;

		/** Join with objects to get Procedure Type information ***/

		String Joining = " LEFT OUTER JOIN   sys.objects SO ON (TT.PROCEDURE_NAME  LIKE  SO.name +';%'  OR TT.PROCEDURE_NAME = SO.name) AND TT.PROCEDURE_OWNER = SCHEMA_NAME(SO.schema_id) AND SO.type IN ('FN', 'TF', 'IF','P')" ;

		String Union = "";

		// The null-to-'%' replacement below happens after ExecStatement was built, so
		// sp_stored_procedures still receives null for missing patterns; only the synonym union
		// uses the '%' form.
		if ( declaredTableSupport  ) {

		    String searchCondition = " AND OBJECTPROPERTYEX(obj.object_id, 'BaseType') IN ('FN', 'TF', 'IF','P')";

		    if(null == SchemaPattern){
			SchemaPattern = "%";
		    }
		    if(null == TablePattern){
			TablePattern ="%";
		    }

		    // Synonym rows carry -1 for the three count columns and null remarks; PROCEDURE_TYPE
		    // is 2 when the synonym's base type is 'P', otherwise 1.
		    Union = " UNION Select convert(sysname,db_name()) as PROCEDURE_QUALIFIER, convert(sysname,schema_name(syn.schema_id)) as PROCEDURE_OWNER, obj.name as PROCEDURE_NAME, -1 as NUM_INPUT_PARAMS, -1 as NUM_OUTPUT_PARAMS, -1 as NUM_RESULT_SETS, null as REMARKS, PROCEDURE_TYPE = convert(smallint, (CASE WHEN OBJECTPROPERTYEX(obj.object_id, 'BaseType') = 'P' THEN 2 ELSE 1 end)) from sys.objects obj, sys.synonyms syn, sys.schemas schm where syn.object_id = obj.object_id AND obj.schema_id = schm.schema_id AND obj.type = 'SN' AND schm.name like '" + SchemaPattern.replace("'", "''") + 
		    "' AND syn.name like '" + TablePattern.replace("'", "''") + "'" + 
		    searchCondition ;

		}
		query = DeclaredTable + ExecStatement + SelectRStatement + Joining + Union;
	    }
	    break;

	case 6: // getProcedureColumns
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    ColumnName	= (String) inputarg.valueById(4);

	    // Above level 3 the _100 procedure is used; every call in this case passes level 0 to
	    // buildExecArgs, so no @NameScope argument is added.
	    if( serverVersionLevel > 3 ) {
		execstatement = quoteOwner(CatalogPattern) + "sp_sproc_columns_100 ";
	    }
	    else {
		execstatement = quoteOwner(CatalogPattern) + "sp_sproc_columns ";
	    }

	    // The table-variable form needs only declaredTableSupport and a non-Azure connection;
	    // synonym rows are added inside it only when synonyms are also supported.
	    if ( declaredTableSupport && !isAzure ) {
		String DeclaredTable = "DECLARE @tblVar TABLE (   PROCEDURE_QUALIFIER nvarchar(134),   PROCEDURE_OWNER   nvarchar(134),   PROCEDURE_NAME    nvarchar(134),   COLUMN_NAME       nvarchar(134),   COLUMN_TYPE       smallint,   DATA_TYPE         smallint,   TYPE_NAME         nvarchar(134),   PRECISION         int,   LENGTH            int,   SCALE             smallint,   RADIX                    smallint,   NULLABLE          smallint,   REMARKS                  varchar(254),   COLUMN_DEF        nvarchar(4000),   SQL_DATA_TYPE                       smallint,   SQL_DATETIME_SUB                    smallint,   CHAR_OCTET_LENGTH                    int,   ORDINAL_POSITION                    int,   IS_NULLABLE                                varchar(254),";

		// Above level 3 the eight extra type columns are added so the layout matches what
		// sp_sproc_columns_100 returns.
		if( serverVersionLevel > 3 ) {
		    DeclaredTable += "   SS_TYPE_CATALOG_NAME             nvarchar(134),   SS_TYPE_SCHEMA_NAME                    nvarchar(134),   SS_UDT_CATALOG_NAME                    nvarchar(134),   SS_UDT_SCHEMA_NAME                    nvarchar(134),   SS_UDT_ASSEMBLY_TYPE_NAME                            nvarchar(4000),   SS_XML_SCHEMACOLLECTION_CATALOG_NAME          nvarchar(134),   SS_XML_SCHEMACOLLECTION_SCHEMA_NAME                  nvarchar(134),   SS_XML_SCHEMACOLLECTION_NAME                         nvarchar(134),";
		}

		DeclaredTable +=  "   SS_DATA_TYPE   tinyint) ";

		String SelectRStatement = " SELECT TT.*  FROM  @tblVar TT  " ;

		String ExecStatement = " DELETE FROM @tblVar ";

		if (declaredTableSupport  && synonymsSupported) {

		    ExecStatement +=  " DECLARE @PROCEDURENAME VARCHAR(300) DECLARE @SYNNAME VARCHAR(300) DECLARE @OWNER VARCHAR(300) DECLARE @PROCEDUREOWNER VARCHAR(300) DECLARE NAMECURSOR CURSOR FOR SELECT  PARSENAME(syn.base_object_name,1), syn.name, SCHEMA_NAME(syn.schema_id), SCHEMA_NAME(obj.schema_id) FROM  sys.synonyms syn, sys.objects obj WHERE obj.name = PARSENAME(syn.base_object_name,1)AND obj.type IN ('FN', 'TF', 'IF','P')";

		    /** Add a table name if any ***/

		    if( null != TablePattern){
			ExecStatement +=  " AND syn.name like '" +TablePattern.replace("'", "''") +"'" ;
		    }

		    if( null != SchemaPattern) {
			ExecStatement += " AND SCHEMA_NAME(syn.schema_id) like '" +SchemaPattern.replace("'", "''") +"'" ;
		    }

		    // Each matching synonym's base routine is described through the cursor variables, then
		    // its rows are renamed to the synonym's name and owner.
		    ExecStatement +=  "OPEN NAMECURSOR FETCH NEXT FROM NAMECURSOR INTO  @PROCEDURENAME, @SYNNAME , @OWNER, @PROCEDUREOWNER   WHILE @@FETCH_STATUS = 0  BEGIN INSERT INTO @tblVar Exec "
		    + execstatement + buildExecArgs(Separator, CatalogPattern, "@PROCEDUREOWNER", "@PROCEDURENAME", ColumnName, 0, true) + " " +
		    " UPDATE @tblVar set PROCEDURE_NAME = @SYNNAME, PROCEDURE_OWNER = @OWNER WHERE PROCEDURE_NAME = @PROCEDURENAME"+
		    " FETCH NEXT FROM NAMECURSOR INTO  @PROCEDURENAME, @SYNNAME , @OWNER, @PROCEDUREOWNER "+
		    "  END" +
		    "  CLOSE NAMECURSOR" +
		    "  DEALLOCATE NAMECURSOR";
		}

		ExecStatement += " INSERT INTO @tblVar Exec " + execstatement + buildExecArgs(Separator, CatalogPattern, SchemaPattern, TablePattern, ColumnName, 0, false);

		/** Join with objects as well to get TYPE information ***/

		String Joining = "LEFT OUTER JOIN  sys.objects obj  ON (TT.PROCEDURE_NAME  LIKE  obj.name +';%'  OR TT.PROCEDURE_NAME = obj.name) WHERE TT.PROCEDURE_OWNER = SCHEMA_NAME(obj.schema_id) AND obj.type IN ('FN', 'TF', 'IF','P')";

		query = DeclaredTable + ExecStatement + SelectRStatement + Joining;
	    }
	    else {
		// Without table-variable support, or on Azure, the bare procedure call is returned.
		query = execstatement + buildExecArgs(Separator, CatalogPattern, SchemaPattern, TablePattern, ColumnName, 0, false);
	    }
	    break;

	// The pattern arguments sit at ids 9 to 11 here, scope at id 1 and nullable at id 12; Azure
	// switches the procedure to sp_special_columns_100.
	case 7: // getBestRowIdentifier
	    CatalogPattern = (String) inputarg.valueById(9);
	    SchemaPattern = (String) inputarg.valueById(10);
	    TablePattern  = (String) inputarg.valueById(11);
	    Scope = (Integer) inputarg.valueById(1);
	    Nullable = (Boolean) inputarg.valueById(12);
	    procedureName = " sp_special_columns ";

	    if( isAzure ) { procedureName = " sp_special_columns_100 "; }

	    query = quoteOwner(CatalogPattern) + procedureName + escapeSqlString(TablePattern, false) + Separator
	    + escapeSqlString(SchemaPattern, false) + Separator + escapeSqlString(CatalogPattern, false) + Separator + "@col_type = N'R'" + Separator;

	    // bestRowTemporary maps to 'C', bestRowTransaction and bestRowSession both to 'T'; a null
	    // or any other scope adds no @scope argument.
	    if (Scope != null)
		if (Scope.intValue() == java.sql.DatabaseMetaData.bestRowTemporary) {
		    query = query + "@scope = N'C'" + Separator;
		} else if (Scope.intValue() == java.sql.DatabaseMetaData.bestRowTransaction) {
		    query = query + "@scope = N'T'" + Separator;
		} else if (Scope.intValue() == java.sql.DatabaseMetaData.bestRowSession) {
		    query = query + "@scope = N'T'" + Separator;
		}
	    // Only a non-null true nullable flag sends 'U'; null or false sends 'O'. Example with
	    // scope bestRowSession and nullable true: ..., @col_type = N'R', @scope = N'T', @nullable
	    // = N'U', @ODBCVer = 3.
	    if (Nullable != null && Nullable.booleanValue())
		query = query + "@nullable = N'U'" + Separator;
	    else
		query = query + "@nullable = N'O'" + Separator;
	    query = query + "@ODBCVer = 3";
	    break;

	case 8: // getCatalogs
	    // Major version 9 or higher lists database names from sys.databases in name order; older
	    // servers use the sp_tables catalog-listing form.
	    if( ((SQLServerImplConnection)getConnection()).connection.getMajorVersion() >= 9 ) {
		query = "select name as TABLE_CAT from sys.databases order by name";
	    }
	    else {
		query = "sp_tables '', '', '%'";
	    }
	    break;

	case 9: // getColumnPrivileges
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    ColumnName	   = (String) inputarg.valueById(4);
	    // Unlike the table and schema arguments, only the column pattern is escaped with backslash
	    // handling here.
	    query = quoteOwner(CatalogPattern)+ "sp_column_privileges " + escapeSqlString(TablePattern, false) + Separator
	    + escapeSqlString(SchemaPattern, false) + Separator + escapeSqlString(CatalogPattern, false) + Separator + escapeSqlString(ColumnName, true);
	    break;

	case 10: // getCrossReference
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    FKCatalog = (String) inputarg.valueById(5);
	    FKSchema = (String) inputarg.valueById(6);
	    FKTable = (String) inputarg.valueById(7);
	    // Primary-key side comes from ids 1 to 3 and foreign-key side from ids 5 to 7, passed in
	    // that order to one sp_fkeys call.
	    query = quoteOwner(CatalogPattern) + "sp_fkeys " + escapeSqlString(TablePattern, false) + Separator + escapeSqlString(SchemaPattern, false) + Separator + escapeSqlString(CatalogPattern, false) + Separator 
	    + escapeSqlString(FKTable, false) + Separator + escapeSqlString(FKSchema, false) + Separator + escapeSqlString(FKCatalog, false);
	    break;

	case 11: // getExportedKeys
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    query = quoteOwner(CatalogPattern) + "sp_fkeys " + escapeSqlString(TablePattern, false) + Separator + escapeSqlString(SchemaPattern, false) + Separator + escapeSqlString(CatalogPattern, false) + Separator 
	    + "null, null, null";
	    break;
	
	case 12: // getImportedKeys
	    FKCatalog = (String) inputarg.valueById(5);
	    FKSchema = (String) inputarg.valueById(6);
	    FKTable = (String) inputarg.valueById(7);
	    // The primary-key arguments are null and the foreign-key catalog also gives the database
	    // prefix.
	    query = quoteOwner(FKCatalog) +
	    "sp_fkeys null, null, null, " + escapeSqlString(FKTable, false) + Separator + escapeSqlString(FKSchema, false) + Separator + escapeSqlString(FKCatalog, false);
	    break;

	case 13: // getIndexInfo
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    Unique	  = (Boolean) inputarg.valueById(4);
	    // Both Unique (id 4) and Quick (id 14) are unboxed, so each must be non-null or a
	    // NullPointerException is thrown; true maps to 'Y' and 'Q', false to 'N' and 'E'.
	    Quick = (Boolean) inputarg.valueById(14);
	    query = quoteOwner(CatalogPattern) + "sp_statistics " + escapeSqlString(TablePattern, false) + Separator
	    + escapeSqlString(SchemaPattern, false) + Separator + escapeSqlString(CatalogPattern, false) + Separator + "N'%'"
	    + Separator + ((Unique.booleanValue())? "N'Y'": "N'N'")
	    + Separator + ((Quick.booleanValue())? "N'Q'": "N'E'");
	    break;

	case 14: // getPrimaryKeys
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    query = quoteOwner(CatalogPattern)+"sp_pkeys "+escapeSqlString(TablePattern, false)+
	    Separator+escapeSqlString(SchemaPattern, false)+
	    Separator+escapeSqlString(CatalogPattern, false);
	    break;

	case 15: // getSchemas
	    // Major version 9 or higher reads sys.schemas directly; inputarg may be null here, in
	    // which case the current database is used with no filter.
	    if( ((SQLServerImplConnection)getConnection()).connection.getMajorVersion() >= 9 ){

		String dbName = "DB_NAME()";
		String prefix = "";
		String where = "";
		if (null != inputarg) {
		    CatalogPattern = (String) inputarg.valueById(2);
		    if (null != CatalogPattern) {
			String qualifiedOwner = quoteOwner(CatalogPattern);
			// quoteOwner ends in "..", so dropping one '.' leaves a prefix for three-part names:
			// catalog "db" gives "[db]." and "[db].sys.schemas". An empty catalog makes quoteOwner
			// return "" and the prefix becomes the catalog plus '.'.
			prefix = qualifiedOwner.length() > 0
			    ? qualifiedOwner.substring(0, qualifiedOwner.length() - 1)
			    : CatalogPattern + '.';
			// The catalog shown for non-system schemas is the given name as a quoted literal with
			// apostrophes doubled, instead of DB_NAME().
			dbName = "'" + CatalogPattern.replace("'", "''") + "'";
		    }
		    // In this case id 1 is the schema pattern and id 2 the catalog, the reverse of most
		    // other cases.
		    String SchemaTestPattern= (String)inputarg.valueById(1);
		    if (null == SchemaTestPattern) {
			where = "";
		    } else {
			where = "where " + prefix + "sys.schemas.name like '" + SchemaTestPattern.replace("'", "''") +"'";
		    }

		}

		// Schemas in the fixed list report a null catalog, others report dbName; rows are sorted
		// by catalog column, then schema name.
		query =
		    "select " + prefix + "sys.schemas.name 'TABLE_SCHEM', "
		    + "CASE WHEN " + prefix + "sys.schemas.name IN ("
		    + "'guest', "
		    + "'dbo', "
		    + "'sys', "
		    + "'INFORMATION_SCHEMA', "
		    + "'db_owner', "
		    + "'db_accessadmin', "
		    + "'db_securityadmin', "
		    + "'db_ddladmin', "
		    + "'db_backupoperator', "
		    + "'db_datareader', "
		    + "'db_datawriter', "
		    + "'db_denydatareader', "
		    + "'db_denydatawriter') "
		    + "THEN null "
		    + "ELSE " + dbName
		    + " END 'TABLE_CATALOG' "
		    + "from " + prefix + "sys.schemas "
		    + where
		    + "order by 2, 1";

		cursor.markDone();

	    } else {
		// Older servers list schemas through sp_tables with '%' in the owner position.
		if (null != inputarg)
		    CatalogPattern = (String) inputarg.valueById(2);

		query = quoteOwner(CatalogPattern) +"sp_tables '', '%', '', null";
	    }
	    break;

	case 16: // getTablePrivileges
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    // Table and schema patterns get backslash-escape handling here, the catalog does not.
	    query = quoteOwner(CatalogPattern)+"sp_table_privileges "+escapeSqlString(TablePattern, true)+
	    Separator+escapeSqlString(SchemaPattern, true)+
	    Separator+escapeSqlString(CatalogPattern, false);
	    break;

	case 18: // getVersionColumns
	    CatalogPattern = (String) inputarg.valueById(9);
	    SchemaPattern = (String) inputarg.valueById(10);
	    TablePattern  = (String) inputarg.valueById(11);
	    // Ids 9 to 11 carry the patterns as in getBestRowIdentifier; N'V' asks sp_special_columns
	    // for the version-column form.
	    procedureName = " sp_special_columns ";
	    if( isAzure ) { procedureName = " sp_special_columns_100 "; }
	    query = quoteOwner(CatalogPattern) + procedureName + escapeSqlString(TablePattern, false) + Separator
	    + escapeSqlString(SchemaPattern, false) + Separator + escapeSqlString(CatalogPattern, false) + Separator + "N'V'" + Separator + "@ODBCVer = 3";
	    break;

	case 23: // getFunctions
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);

	    // Same structure as getProcedures, but the inner join below keeps only procedure rows
	    // matching a function object of type FN, TF or IF.
	    if ( !synonymsSupported || isAzure) {
		query = quoteOwner(CatalogPattern)+"sp_stored_procedures "+escapeSqlString(TablePattern, true)+
		Separator+escapeSqlString(SchemaPattern, true)+
		Separator+escapeSqlString(CatalogPattern, false);
	    }
	    else {
		String DeclaredTable = "DECLARE @tblVar TABLE (   PROCEDURE_QUALIFIER nvarchar(134),           PROCEDURE_OWNER   nvarchar(134),           PROCEDURE_NAME      nvarchar(134),           NUM_INPUT_PARAMS     int,           NUM_OUTPUT_PARAMS   int,           NUM_RESULT_SETS     int,           REMARKS         varchar(254),            PROCEDURE_TYPE      smallint) ";

		String SelectRStatement = " SELECT TT.PROCEDURE_QUALIFIER,        TT.PROCEDURE_OWNER,         TT.PROCEDURE_NAME,        TT.NUM_INPUT_PARAMS,        TT.NUM_OUTPUT_PARAMS,        TT.NUM_RESULT_SETS,        TT.REMARKS,        PROCEDURE_TYPE = convert(smallint, (CASE WHEN SO.type = 'IF' or SO.type = 'TF' or SO.type = 'FN' THEN 1 ELSE 2 END))   FROM @tblVar TT ";

		String ExecStatement = "DELETE FROM   @tblVar INSERT INTO @tblVar Exec "	+
		quoteOwner(CatalogPattern) + "sp_stored_procedures " + escapeSqlString(TablePattern, true) +
		Separator + escapeSqlString(SchemaPattern, true) +
		Separator + escapeSqlString(CatalogPattern, false) ;

		/** Keep only function objects ***/

		String Joining = " INNER JOIN   sys.objects SO ON (TT.PROCEDURE_NAME  LIKE  SO.name +';%'  OR TT.PROCEDURE_NAME = SO.name) AND TT.PROCEDURE_OWNER = SCHEMA_NAME(SO.schema_id) AND SO.type IN ('FN', 'TF', 'IF')" ;

		String Union = "";

		// As in getProcedures, the '%' defaults are set after ExecStatement is built; the search
		// condition excludes 'P', so every synonym row here gets PROCEDURE_TYPE 1.
		if ( declaredTableSupport  ) {

		    String searchCondition = " AND OBJECTPROPERTYEX(obj.object_id, 'BaseType') IN ('FN', 'TF', 'IF')";

		    if(null == SchemaPattern){
			SchemaPattern = "%";
		    }
		    if(null == TablePattern){
			TablePattern ="%";
		    }

		    Union = " UNION Select convert(sysname,db_name()) as PROCEDURE_QUALIFIER, convert(sysname,schema_name(syn.schema_id)) as PROCEDURE_OWNER, obj.name as PROCEDURE_NAME, -1 as NUM_INPUT_PARAMS, -1 as NUM_OUTPUT_PARAMS, -1 as NUM_RESULT_SETS, null as REMARKS, PROCEDURE_TYPE = convert(smallint, (CASE WHEN OBJECTPROPERTYEX(obj.object_id, 'BaseType') = 'P' THEN 2 ELSE 1 end)) from sys.objects obj, sys.synonyms syn, sys.schemas schm where syn.object_id = obj.object_id AND obj.schema_id = schm.schema_id AND obj.type = 'SN' AND schm.name like '" + SchemaPattern.replace("'", "''") + 
		    "' AND syn.name like '" + TablePattern.replace("'", "''") + "'" + 
		    searchCondition ;

		}
		query = DeclaredTable + ExecStatement + SelectRStatement + Joining + Union;
	    }
	    break;

	case 24: // getFunctionColumns
	    CatalogPattern = (String) inputarg.valueById(1);
	    SchemaPattern = (String) inputarg.valueById(2);
	    TablePattern  = (String) inputarg.valueById(3);
	    ColumnName	= (String) inputarg.valueById(4);

	    if( serverVersionLevel > 3 ) {
		execstatement = quoteOwner(CatalogPattern) + "sp_sproc_columns_100 ";
	    }
	    else {
		execstatement = quoteOwner(CatalogPattern) + "sp_sproc_columns ";
	    }

	    // Azure gets only the bare procedure call; every other connection uses the table-variable
	    // form, whatever declaredTableSupport says.
	    if ( isAzure ) {
		query = execstatement + buildExecArgs(Separator, CatalogPattern, SchemaPattern, TablePattern, ColumnName, 0, false); 
	    }
	    else {
		String DeclaredTable = "DECLARE @tblVar TABLE (   PROCEDURE_QUALIFIER nvarchar(134),   PROCEDURE_OWNER   nvarchar(134),   PROCEDURE_NAME    nvarchar(134),   COLUMN_NAME       nvarchar(134),   COLUMN_TYPE       smallint,   DATA_TYPE         smallint,   TYPE_NAME         nvarchar(134),   PRECISION         int,   LENGTH            int,   SCALE             smallint,   RADIX                    smallint,   NULLABLE          smallint,   REMARKS                  varchar(254),   COLUMN_DEF        nvarchar(4000),   SQL_DATA_TYPE                       smallint,   SQL_DATETIME_SUB                    smallint,   CHAR_OCTET_LENGTH                    int,   ORDINAL_POSITION                    int,   IS_NULLABLE                                varchar(254),";

		if( serverVersionLevel > 3 ) {
		    DeclaredTable += "   SS_TYPE_CATALOG_NAME             nvarchar(134),   SS_TYPE_SCHEMA_NAME                    nvarchar(134),   SS_UDT_CATALOG_NAME                    nvarchar(134),   SS_UDT_SCHEMA_NAME                    nvarchar(134),   SS_UDT_ASSEMBLY_TYPE_NAME                            nvarchar(4000),   SS_XML_SCHEMACOLLECTION_CATALOG_NAME          nvarchar(134),   SS_XML_SCHEMACOLLECTION_SCHEMA_NAME                  nvarchar(134),   SS_XML_SCHEMACOLLECTION_NAME                         nvarchar(134),";
		}

		DeclaredTable +=  "   SS_DATA_TYPE   tinyint) ";

		String SelectRStatement = " SELECT TT.*  FROM  @tblVar TT  " ;

		String ExecStatement = " DELETE FROM @tblVar ";

		// The synonym cursor runs only when table variables and synonyms are both supported; the
		// object-type filter leaves out 'P', so procedures behind synonyms are skipped.
		if (declaredTableSupport  && synonymsSupported) {

		    ExecStatement +=  " DECLARE @PROCEDURENAME VARCHAR(300) DECLARE @SYNNAME VARCHAR(300) DECLARE @OWNER VARCHAR(300) DECLARE @PROCEDUREOWNER VARCHAR(300) DECLARE NAMECURSOR CURSOR FOR SELECT  PARSENAME(syn.base_object_name,1), syn.name, SCHEMA_NAME(syn.schema_id), SCHEMA_NAME(obj.schema_id) FROM  sys.synonyms syn, sys.objects obj WHERE obj.name = PARSENAME(syn.base_object_name,1)AND obj.type IN ('FN', 'TF', 'IF')";

		    if( null != TablePattern){
			ExecStatement +=  " AND syn.name like '" +TablePattern.replace("'", "''") +"'" ;
		    }

		    if( null != SchemaPattern) {
			ExecStatement += " AND SCHEMA_NAME(syn.schema_id) like '" +SchemaPattern.replace("'", "''") +"'" ;
		    }

		    ExecStatement +=  "OPEN NAMECURSOR FETCH NEXT FROM NAMECURSOR INTO  @PROCEDURENAME, @SYNNAME , @OWNER, @PROCEDUREOWNER   WHILE @@FETCH_STATUS = 0  BEGIN INSERT INTO @tblVar Exec "
		    + execstatement + buildExecArgs(Separator, CatalogPattern, "@PROCEDUREOWNER", "@PROCEDURENAME", ColumnName, 0, true) + " " +
		    " UPDATE @tblVar set PROCEDURE_NAME = @SYNNAME, PROCEDURE_OWNER = @OWNER WHERE PROCEDURE_NAME = @PROCEDURENAME"+
		    " FETCH NEXT FROM NAMECURSOR INTO  @PROCEDURENAME, @SYNNAME , @OWNER, @PROCEDUREOWNER "+
		    "  END" +
		    "  CLOSE NAMECURSOR" +
		    "  DEALLOCATE NAMECURSOR";
		}

		ExecStatement += " INSERT INTO @tblVar Exec " + execstatement + buildExecArgs(Separator, CatalogPattern, SchemaPattern, TablePattern, ColumnName, 0, false);

		/** Keep only function objects ***/

		String Joining = "INNER JOIN  sys.objects obj  ON (TT.PROCEDURE_NAME  LIKE  obj.name +';%'  OR TT.PROCEDURE_NAME = obj.name) WHERE TT.PROCEDURE_OWNER = SCHEMA_NAME(obj.schema_id) AND obj.type IN ('FN', 'TF', 'IF')";

		// The inner join and its WHERE keep only rows matching a function object, so plain stored
		// procedures are dropped from the result.
		query = DeclaredTable + ExecStatement + SelectRStatement + Joining;
	    }
	    break;

	default:
	    break;
	}
	// Arguments are cleared after every request except 15, so the same IndexedValues can be
	// refilled for the next call.
	if ((inputarg != null) && (apinum != 15)) {
	    inputarg.clear();
	}
	return query;
    }

    /**
     * Always the same three types, in this order, with no server round trip.
     */
    @Override
    public TableTypeList getTableTypes() {
	TableTypeList tablettypelist;
	tablettypelist = new TableTypeList();
	tablettypelist.add("SYSTEM TABLE");
	tablettypelist.add("TABLE");
	tablettypelist.add("VIEW");
	return tablettypelist;
    }


    /**
     * getTypeInfo
     * 
     * 
     */
    @Override
    public TypeInfoList getTypeInfo(IntArrayCursor tmpcursor) throws SQLException {
	// Filters sp_datatype_info rows by an allow-list, converts each into a TypeInfoRow, and
	// returns regular rows first with the special rows after them. specialTypes collects rows for
	// codes -9, -8 and -10, the ntext-derived max row, then the -150 and -11 rows last.
	SQLServerImplConnection con = (SQLServerImplConnection)getConnection();
	TypeInfoList results = new TypeInfoList();
	TypeInfoList specialTypes = new TypeInfoList();
	TdsSqlCommand tds = new TdsSqlCommand(con.tdsConnection, con.tdsConnection.createPacketStream(), con.tdsConnection.getChannel());
        String exec="sp_datatype_info ";
	// Azure uses sp_datatype_info_100 and the shorter legacyTypes allow-list; other connections
	// use sp_datatype_info and re_allTypes.
	if(con.isAzure()) {
		exec="sp_datatype_info_100 ";
        }
	tds.setSql(exec+"@ODBCVer=3");
	tds.execute((SqlServerStatement)null);
	tds.openResults(1,null);
	TypeInfoRow variantRow = null;
	TypeInfoRow xmlRow = null;
	// The allow-list check matches the type name exactly and case-sensitively; for example
	// "numeric() identity" passes only on non-Azure connections.
	while( tds.next(null) ) {
	    tds.fetchColumns(18,4);
	    String typeName = tds.getColumn(1).valueType.getStringValue();
	    if(con.isAzure()) {
		if(isNotInList(legacyTypes,typeName))
		    continue;
	    }
	    else {
		if(isNotInList(re_allTypes,typeName))
                    continue;
	    }

	    TypeInfoRow row = new TypeInfoRow();
	    row.typeName = typeName;
	    // The server's own type code is kept in dataType for the ordering tests below, while
	    // row.dataType holds the mapped java.sql.Types code.
	    short dataType = tds.getColumn(2).valueType.getShort(this.errors);
	    // These types are listed after all the others
	    boolean special = false;
	    if (dataType == -150 || dataType == -11 || dataType == -10 || dataType == -9 || dataType == -8) {
		special = true;
	    }

	    // mapSqlType is given the raw code and name, so the same server code can map to different
	    // JDBC codes depending on the name and connection settings.
	    row.dataType = new Short(mapSqlType(dataType, 
		typeName, (SQLServerImplConnection)getConnection()));
	    row.precision = (Integer)tds.getColumn(3).valueType.getObject();
	    row.literalPrefix = tds.getColumn(4).valueType.getStringValue();
	    row.literalSuffix = tds.getColumn(5).valueType.getStringValue();
	    row.createParams = tds.getColumn(6).valueType.getStringValue();
	    row.nullable = new Short(tds.getColumn(7).valueType.getShort(this.errors));
	    // The flag columns 8, 10, 11 and 12 become null when the server sends null, false when it
	    // sends 0 and true for any other value.
	    if( tds.getColumn(8).valueType.isNull() ) {
		row.caseSensitive = null;
	    }
	    else {
		if( tds.getColumn(8).valueType.getInt() == 0 ) {
		    row.caseSensitive = Boolean.FALSE;
		}
		else {
		    row.caseSensitive = Boolean.TRUE;
		}
	    }
	    row.searchable = new Short(tds.getColumn(9).valueType.getShort(this.errors));
	    if( tds.getColumn(10).valueType.isNull() ) {
		row.unsigned = null;
	    }
	    else {
		if( tds.getColumn(10).valueType.getInt() == 0 ) {
		    row.unsigned = Boolean.FALSE;
		}
		else {
		    row.unsigned = Boolean.TRUE;
		}
	    }
	    if( tds.getColumn(11).valueType.isNull() ) {
		row.fixedPrecScale = null;
	    }
	    else {
		if( tds.getColumn(11).valueType.getInt() == 0 ) {
		    row.fixedPrecScale = Boolean.FALSE;
		}
		else {
		    row.fixedPrecScale = Boolean.TRUE;
		}
	    }
	    if (tds.getColumn(12).valueType.isNull()) {
		row.autoIncrement = null;
	    }
	    else {
		if( tds.getColumn(12).valueType.getInt() == 0 ) {
		    row.autoIncrement = Boolean.FALSE;
		}
		else {
		    row.autoIncrement = Boolean.TRUE;
		}        
	    }
	    row.localTypeName = tds.getColumn(13).valueType.getStringValue();
	    if (tds.getColumn(14).valueType.isNull()) {
		row.minimumScale = null;
	    }
	    else {
		row.minimumScale = new Short(tds.getColumn(14).valueType.getShort(this.errors));
	    }
	    if (tds.getColumn(15).valueType.isNull()) {
		row.maximumScale = null;
	    }
	    else {
		row.maximumScale = new Short(tds.getColumn(15).valueType.getShort(this.errors));
	    }
	    row.sqlDataType = (Integer)tds.getColumn(18).valueType.getObject();
	    // Only a row with server code -10 whose name mapped to LONGVARBINARY (an "xml" row when
	    // con.xmlType is LONGVARBINARY) is rewritten to report the largest precision and a "0x"
	    // literal prefix with no suffix.
	    if(dataType == -10 && row.dataType.shortValue() == java.sql.Types.LONGVARBINARY) {
		row.precision =new Integer (Integer.MAX_VALUE);
		row.literalPrefix = "0x";
		row.literalSuffix=null;
		row.caseSensitive=Boolean.FALSE;
	    }
	    // Also report the (max) forms of the LOB types
	    if ( serverVersionLevel != 1 && con.connection.getMajorVersion() >= 9)
	    {
		// The copies are taken after the row's fields are filled, so each (max) row shares the
		// base type's mapped code and attributes but has its own names. The varchar(max) and
		// varbinary(max) copies join results before their base rows are added below; the
		// nvarchar(max) copy goes into specialTypes.
		if (row.localTypeName.equals("ntext"))
		{
		    TypeInfoRow maxRow = TypeInfoRow.copyOf(row);
		    maxRow.typeName = "nvarchar(max)";
		    maxRow.localTypeName = "nvarchar(max)";
		    specialTypes.add(maxRow);
		}
		else if (row.localTypeName.equals("text"))
		{
		    TypeInfoRow maxRow = TypeInfoRow.copyOf(row);
		    maxRow.typeName = "varchar(max)";
		    maxRow.localTypeName = "varchar(max)";
		    results.add(maxRow);
		}
		else if (row.localTypeName.equals("image"))
		{
		    TypeInfoRow maxRow = TypeInfoRow.copyOf(row);
		    maxRow.typeName = "varbinary(max)";
		    maxRow.localTypeName = "varbinary(max)";
		    results.add(maxRow);
		}
	    }
	    // With major version 10 or higher and datetime2 support, these three types report 0 as
	    // both minimum and maximum scale, replacing the server's values.
	    if(con.connection.getMajorVersion() >= 10 && con.supportsDateTime2() && 
		    (typeName.equalsIgnoreCase("datetime2") || typeName.equalsIgnoreCase("time") || typeName.equalsIgnoreCase("datetimeoffset")) )           
	    {
		row.minimumScale = new Short((short)0);
		row.maximumScale = new Short((short)0);
	    }   
	    // A later row with code -150 or -11 replaces an earlier one in variantRow or xmlRow, so at
	    // most one of each is kept.
	    if (dataType == -150) { variantRow=row;   }
	    else if (dataType == -11){ xmlRow=row;       }
	    else if (special){				 specialTypes.add(row);  }
	    else                                		 results.add(row);
	}

	// Those two rows are appended after the other special rows, so they end up last in the
	// returned list.
	if( variantRow != null ) { specialTypes.add(variantRow); }
	if( xmlRow != null ) { specialTypes.add(xmlRow);  }

	tds.closeResults();
	for(int cnt=0; cnt<specialTypes.size(); cnt++) 
	    results.add(specialTypes.get(cnt));
	return results;
    }

    /**
     * Exact, case-sensitive membership test; a null name throws NullPointerException on the first
     * comparison.
     */
    private final boolean isNotInList(String refList[], String name){
	for(int cnt=0; cnt < refList.length; cnt++ ) 
	    if(name.equals(refList[cnt])) 
		return false;
	return true;
    }

    /** Maps a type code reported by sp_datatype_info to a java.sql.Types code. */
    public static short mapSqlType(short dataType, String name, SQLServerImplConnection con) {
	// unicode comes from the connection and picks VARCHAR/CHAR/LONGVARCHAR when true and the N-
	// variants when false, throughout the switch.
	boolean unicode = ((AbstractProtocol)con).connection.isUnicodeEnabled();

	switch (dataType) {

	// For -155, TIMESTAMP requires both datetime2 support and dateTimeOffsetAsTimestamp; otherwise
	// the value is reported as a string type.
	case -155:
	    dataType = (con.supportsDateTime2() && con.dateTimeOffsetAsTimestamp) ? (short) java.sql.Types.TIMESTAMP : (unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR);
	    break;

	// For -154, datetime2 support gives TIME or TIMESTAMP depending on con.timeAsTime; without it
	// the value is reported as a string type.
	case -154:
	    dataType = con.supportsDateTime2() ? (con.timeAsTime ? (short) java.sql.Types.TIME : (short) java.sql.Types.TIMESTAMP) : (unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR);
	    break;

	// The connection's xmlType field decides the JDBC code for -152 and for -10 named "xml".
	case -152:
	    dataType = con.xmlType;
	    break;

	// Codes -150 and -11 are reported as VARCHAR and CHAR whatever the unicode setting.
	case -150:
	    dataType=java.sql.Types.VARCHAR;
	    break;

	case -11:
	    dataType=java.sql.Types.CHAR;
	    break;

	case -10:
	    if (name.equalsIgnoreCase("xml")) dataType = con.xmlType;
	    else if (unicode) dataType = java.sql.Types.LONGVARCHAR;
	    else dataType = java.sql.Types.LONGNVARCHAR;
	    break;

	// Code -9 is chosen by name: for example "date" with datetime2 support gives DATE (91),
	// without it VARCHAR or NVARCHAR; an unlisted name such as "sysname" gives VARCHAR.
	case -9:
	{
	    boolean isDateTime2 = con.supportsDateTime2();
	    if( name.equalsIgnoreCase("nvarchar") ){
		dataType = unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR;
	    }
	    else if(name.equalsIgnoreCase("date")){
		dataType = isDateTime2 ? (short) java.sql.Types.DATE : (unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR );
	    }
	    else if(name.equalsIgnoreCase("time")){
		boolean timeAsSqlTime = con.timeAsTime;
		dataType = isDateTime2 ? (timeAsSqlTime ? (short) java.sql.Types.TIME : (short) java.sql.Types.TIMESTAMP) : (unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR );
	    }
	    else if(name.equalsIgnoreCase("datetime2")){
		dataType = isDateTime2 ? (short) java.sql.Types.TIMESTAMP : (unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR);
	    }
	    else if(name.equalsIgnoreCase("datetimeoffset")){
		dataType = (isDateTime2 && con.dateTimeOffsetAsTimestamp) ? (short) java.sql.Types.TIMESTAMP : (unicode ? (short) java.sql.Types.VARCHAR : (short) java.sql.Types.NVARCHAR);
	    }
	    else {
		dataType = java.sql.Types.VARCHAR;
	    }
	    break;
	}

	// Code -8 becomes CHAR when unicode is true, otherwise NCHAR.
	case -8:
	    dataType = unicode ? (short) java.sql.Types.CHAR : (short) java.sql.Types.NCHAR;
	    break;

	// Passed through unchanged
	case -7:
	case -6:
	case -5:
	case -4:
	case -3:
	case -2:
	case -1:
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	case 7:
	case 12:
	case 93:
	case 2009:
	    break;

	// Not expected from the server; passed through unchanged
	case 0:
	// These standard codes pass false to Check.verify and are then returned unchanged.
	case 8:
	case 91:
	case 92:
	case 1111:
	case 2000:
	case 2001:
	case 2002:
	case 2003:
	case 2004:
	case 2005:
	case 2006:
	case 2011:
	    dratalix.sqlserverutil.Check.verify("Unexpected support for JDBC data type.", false);
	    break;

	// Any code not listed becomes OTHER (1111).
	default:
	    dataType = java.sql.Types.OTHER;
	    break;
	}

	return dataType;
    }


    /**
     * Turns a catalog name into a prefix for calling a procedure in that database: null or empty
     * gives "", "my db" gives "[my db]..", "a]b" gives "[a]]b]..", and "[x]" or "\"x\"" keep their
     * delimiters and just get "..".
     */
    public static String quoteOwner(String owner) throws SQLException
    {
	String rtn = "";

	if (owner == null || owner.length()==0)
	{
	    rtn = "";
	}
	else
	{
	    boolean beginsAndEndsWithBrackets = isDelimitedIdentifier(owner, '[', ']');
	    boolean beginsAndEndsWithDQ = isDelimitedIdentifier(owner, '"', '"');

	    if (beginsAndEndsWithBrackets || beginsAndEndsWithDQ)
	    {
		// already delimited, leave it as it is
		rtn = owner + "..";
	    }
	    else
	    {
		// delimit to allow whitespace and punctuation in the name
		rtn = "[" + owner.replace("]", "]]") + "]" + ".." ;
	    }
	}
	return rtn;
    }

    /**
     * True only if the name is wrapped in open/close and every close character inside is doubled:
     * "[a]]b]" is true, "[a]b]" is false, and "[]" is true. For double quotes, open and close are
     * the same character, so inner quotes must be doubled.
     */
    private static boolean isDelimitedIdentifier(String name, char open, char close)
    {
	int length = name.length();
	if (length < 2 || name.charAt(0) != open || name.charAt(length - 1) != close)
	    return false;
	for (int i = 1; i < length - 1; i++)
	{
	    if (name.charAt(i) == close)
	    {
		// A single close character inside, or one whose partner would be the final delimiter,
		// means the name ends early, so it is not a delimited identifier.
		if (i + 1 >= length - 1 || name.charAt(i + 1) != close)
		    return false;
		// Skips the second close character of the doubled pair so it is not read as the start of
		// another pair.
		i++;
	    }
	}
	return true;
    }

    /**
     * Null gives the SQL literal null; a delimited name is returned without added quotes; any
     * other text becomes an N'...' literal. With handleEscapeChar, JDBC-style "\_" and "\%" become
     * "[_]" and "[%]", and "\\" becomes one backslash: "t\_x" gives N't[_]x'.
     */
    private final String escapeSqlString(String sqlString, boolean handleEscapeChar)
    throws SQLException
    {
	if (null == sqlString)
	    return "null";

	else
	{
	    StringBuilder escapeSqlStringBuild = new StringBuilder();
	    int length = sqlString.length();

	    boolean beginsAndEndsWithBrackets = isDelimitedIdentifier(sqlString, '[', ']');
	    boolean beginsAndEndsWithDQ = isDelimitedIdentifier(sqlString, '"', '"');

	    for (int i = 0; i < length; i++)
	    {
		char currentChar = sqlString.charAt(i);
		// Apostrophes are doubled only in names that are not delimited, because only those are
		// wrapped in N'...' at the end: "o'x" gives N'o''x'.
		if (!(beginsAndEndsWithBrackets || beginsAndEndsWithDQ
		) && (currentChar == '\''))
		{
		    // Undelimited names get every apostrophe doubled so that
		    // the string is not terminated early
		    escapeSqlStringBuild.append("''");
		}
		else if (handleEscapeChar && currentChar == '\\' && (i !=
		length - 1))
		{
		    // The backslash is not the last character here, so reading the next character is in
		    // range.
		    char nextChar = sqlString.charAt(i + 1);
		    if (nextChar == '_' || nextChar == '%')
		    {
			escapeSqlStringBuild.append('[');
			escapeSqlStringBuild.append(nextChar);
			escapeSqlStringBuild.append(']');

			// For a bracket-delimited name one more ']' follows the class: "[a\_b]" becomes
			// "[a[_]]b]".
			if (beginsAndEndsWithBrackets)
			{
			    escapeSqlStringBuild.append("]"); //close off the []
			}
		    }
		    else if (nextChar == '\\')
		    {
			escapeSqlStringBuild.append(nextChar); //just add one \
		    }
		    else
		    {
			// Any other character after a backslash is kept together with the backslash, for
			// example "\a" stays "\a".
			escapeSqlStringBuild.append(currentChar);
			escapeSqlStringBuild.append(nextChar);
		    }

		    // The character after the backslash has been handled in every branch, so it is
		    // skipped; a trailing backslash never enters this branch and is copied as is.
		    i++;
		}
		else
		{
		    escapeSqlStringBuild.append(currentChar);
		}
	    }

	    if (beginsAndEndsWithBrackets || beginsAndEndsWithDQ)
	    {
		return escapeSqlStringBuild.toString();
	    }
	    else
	    {
		return "N'" + escapeSqlStringBuild.toString() + "'";
	    }
	}
    }

    /**
     * Reads the database user name with its own command object, using the same single-value cycle
     * as querySingleString.
     */
    @Override
    protected String getUserName() throws SQLException {
	SQLServerImplConnection con = (SQLServerImplConnection) getConnection();
	TdsSqlCommand tds = new TdsSqlCommand(con.tdsConnection, con.tdsConnection.createPacketStream(), con.tdsConnection.getChannel());
	tds.setSql("select user_name()");
	tds.execute((SqlServerStatement)null);
	tds.openResults(1,null);
	tds.next(null);
	tds.fetchColumns(1,10);
	String user = tds.getColumn(1).valueType.getStringValue();
	tds.closeResults();
	return user;
    }

    @Override
    protected boolean isCatalogAtStart() {
	return false;
    }

    @Override
    protected boolean isSimpleTypeCode(int info_type_code) {
	if( info_type_code == 2 ) return true;
	return false;
    }

    /**
     * The returned list grows with serverVersionLevel: codes 19 to 29 above level 3, 19 to 25 at
     * level 3, and only 19 below that.
     */
    @Override
    protected short[] getSupportedTypeCodes(int info_type_code) throws SQLException {
	if( serverVersionLevel > 3 )
	    return new short[] { 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29 };
	else if( serverVersionLevel == 3 )
	    return new short[] { 19, 20, 21, 22, 23, 24, 25 };
	else
	    return new short[] { 19 };
    }

    /**
     * Follows the same level thresholds as getSupportedTypeCodes: 11 above level 3, 7 at level 3,
     * 1 otherwise.
     */
    @Override
    protected short getVersionTypeCode(int info_type_code) throws SQLException {
	if( serverVersionLevel > 3 )
	    return 11;
	else if( serverVersionLevel == 3 )
	    return 7;
	else
	    return 1;
    }

    private final String buildExecArgs(String separator, String catalog,
	    String owner, String table,
	    String column, int sqlVersionLevel, boolean isNonDelimitted) throws SQLException
	    {
	if(false == isNonDelimitted){
	    table =  escapeSqlString(table, true);
	    owner = escapeSqlString(owner, true);
	}
	// Example with table "t%", owner "dbo", null catalog and column, level 4: N't%', N'dbo', null,
	// null, @NameScope = 2, @ODBCVer = 3. At level 3 or below the @NameScope argument is left out.
	return table + separator
	+ owner + separator
	+ escapeSqlString(catalog, false) + separator
	+ escapeSqlString(column, true) + separator
	+ ((sqlVersionLevel > 3)? "@NameScope = 2" + separator : "")
	+ "@ODBCVer = 3";
	    }

}
