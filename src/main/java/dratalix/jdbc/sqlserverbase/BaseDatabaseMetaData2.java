package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The driver side of the database metadata: a protocol's subclass fills these answers in
 * configure (and, for the ones that need a server round trip, in loadSettingsFor) and builds the
 * catalog queries. BaseDatabaseMetaData reads them; a value left null is taken as false, 0 or an
 * empty string there.
 */
public abstract class BaseDatabaseMetaData2 {
    private static String footprint = "$Revision: #1 $";

    /** The connection the answers belong to. */
    protected BaseConnection baseConnection;

    /** The connection's error factory, passed to the value getters of catalog rows. */
    protected ExceptionFactory errors;

    /** Capability bits of the connection (its featureFlags); bit 2 allows declared tables. */
    protected int capabilityFlags;

    /**
     * Boxed so that an answer can stay unset; configure fills only a few, and the rest stay null
     * until a subclass assigns them.
     */
    protected Boolean isCaseInsensitive, isCaseSensitive, nullsSortedHigh, readOnlyDatabase,
            storesMixedCaseIdentifiers, storesMixedCaseQuoted, supportsAddColumnNullable,
            supportsAlterColumn, supportsAlterTable, supportsAnsi92EntryLevelSql, supportsAnsi92FullSql,
            supportsAnsi92IntermediateSql, supportsAnsiOuterJoin, supportsAutoCommitDdl,
            supportsBatchBulkLoad, supportsBatchFailureContinue, supportsBatchMetaData,
            supportsBatchUpdatesFlag, supportsCallableStatements, supportsCaseAwareQuoting,
            supportsCatalogForOwner, supportsCatalogsInDataManipulation, supportsColumnStatistics,
            supportsCommitOnDdl, supportsConcurrencyReadOnly, supportsConcurrencyUpdatable, supportsConvert,
            supportsCoreSql, supportsCoreSqlGrammar, supportsCorrelatedSubqueries, supportsCreateSchema,
            supportsCursorsByName, supportsDataDefinitionAndDml, supportsDefaultValues,
            supportsDistinctOrderBy, supportsDropSchema, supportsEscapeClause, supportsExistsSubqueries,
            supportsExtendedProcedureCall, supportsExtendedSql, supportsExtendedSqlGrammar,
            supportsFetchBlob, supportsFullOuterJoins, supportsGeneratedKeysRetrieval,
            supportsGetGeneratedKeys, supportsGrantRevoke, supportsGroupByBeyondSelect,
            supportsGroupByUnrelated, supportsIdentityColumns, supportsIdentityValueRetrieval,
            supportsInSubqueries, supportsIntegrityConstraints, supportsIntegrityEnhancement,
            supportsLargeObjects, supportsLikeEscapeClause, supportsLimitedDdl, supportsLimitedOuterJoins,
            supportsLocators, supportsMinimumSql, supportsMultipleOpenResults, supportsMultipleResultSets,
            supportsMultipleTransactions, supportsMultipleUpdates, supportsNamedParameters,
            supportsNamedParameters2, supportsNamedSavepoints, supportsNationalCharacterSet,
            supportsNonNullableColumns, supportsNullableDefault, supportsOpenCursorsAcrossCommit,
            supportsOpenCursorsAcrossRollback, supportsOpenResultSets, supportsOpenStatements,
            supportsOpenStatementsAcrossCommit, supportsOpenStatementsAcrossRollback, supportsOrderByAliases,
            supportsOrderByNonSelected, supportsOrderByUnrelated, supportsOrderByUnrelatedFlag,
            supportsOuterJoins, supportsOuterJoinsAnsi, supportsPositionedDelete, supportsPositionedUpdate,
            supportsReadCommitted, supportsReadUncommitted, supportsRenameTable, supportsRepeatableRead,
            supportsRollbackOnClose, supportsRowIdentifier, supportsRowLocking, supportsSavepointsInternal,
            supportsSchemaForOwner, supportsSchemaOwnership, supportsSchemaQualifiedNames,
            supportsSchemasInDataManipulation, supportsSelectForUpdate, supportsSerializable,
            supportsSharedLocks, supportsSqlEscape, supportsStatementCaching, supportsStatementPooling,
            supportsStatementsWithReturn, supportsStoredFunctionsUsingCallSyntax, supportsStoredProcedures,
            supportsSubqueriesInComparisons, supportsTableLocks, supportsTransactionsDdl,
            supportsTransactionsMultipleResults, supportsTypeForwardOnly, supportsTypeScrollInsensitive,
            supportsTypeScrollSensitive, supportsUnion, supportsUnionAll;

    /**
     * Limits, defaults and the server version; a null one is read as 0.
     */
    protected Integer defaultHoldability, defaultTransactionIsolation, maxBinaryLiteralLength,
            maxCatalogNameLength, maxCharLiteralLength, maxColumnNameLength, maxColumnsInGroupBy,
            maxColumnsInIndex, maxColumnsInOrderBy, maxColumnsInTable, maxCursorNameLength,
            maxIdentifierLength, maxIndexKeyLength, maxLogicalNameLength, maxProcedureNameLength, maxRowSize,
            maxSchemaNameLength, maxSqlLength, maxStatementLength, maxTableNameLength, maxUserNameLength,
            serverMajorVersion, serverMinorVersion;

    /**
     * Terms, function lists and names; a null one is read as an empty string.
     */
    protected String catalogSeparator, catalogTerm, dateTimeFunctions, identifierExtraChars, identifierQuote,
            numericFunctions, procedureTerm, productName, schemaTerm, searchStringEscape,
            serverVersionString, sqlKeywords, stringFunctions, systemFunctions;

    /**
     * Every field is null until configure runs, so an instance must be configured before it is
     * read.
     */
    protected BaseDatabaseMetaData2() {
    }

    /**
     * Binds the answers to the connection. A subclass calls this first and then fills in the
     * fields that its server determines.
     */
    public void configure(BaseConnection conn) throws SQLException {
        baseConnection = conn;
        // conn must not be null, since it is dereferenced from here on.
        errors = conn.getExceptionFactory();
        // A copy taken now: a later change to conn.featureFlags is not seen here.
        capabilityFlags = conn.featureFlags;
        productName = conn.getDriverName();
        // Defaults that a subclass may overwrite after calling this method.
        catalogSeparator = ".";
        identifierQuote = "\"";
        supportsBatchUpdatesFlag = Boolean.valueOf(conn.supportsBatchUpdates());
        supportsSavepointsInternal = Boolean.valueOf(conn.protocol.supportsSavepoints());
        // The same Boolean as plain savepoint support, so both answer alike unless a subclass
        // assigns one of them again.
        supportsNamedSavepoints = supportsSavepointsInternal;
        // Forward-only scrolling and read-only concurrency are always reported as supported; the
        // scrollable and updatable answers come from the protocol.
        supportsTypeForwardOnly = Boolean.TRUE;
        supportsTypeScrollInsensitive = Boolean.valueOf(conn.protocol.supportsScroll());
        supportsConcurrencyReadOnly = Boolean.TRUE;
        supportsConcurrencyUpdatable = Boolean.valueOf(conn.protocol.supportsUpdatable());
        supportsMultipleResultSets = Boolean.valueOf(conn.protocol.supportsMultipleResults());
        readOnlyDatabase = Boolean.valueOf(conn.protocol.isReadOnly());
        // The isolation level at configure time; a later change on the connection does not update
        // it.
        defaultTransactionIsolation = Integer.valueOf(conn.protocol.getTransactionIsolation());
    }

    /** The protocol object of the connection. */
    public AbstractProtocol getConnection() {
        // Throws NullPointerException before configure has set baseConnection.
        return baseConnection.protocol;
    }

    /**
     * Loads the answers that need the server before the facade reads them; element says which
     * answer is wanted (3: read-only state).
     */
    public abstract void loadSettingsFor(int element) throws SQLException;

    /** Whether CONVERT can turn fromType into toType (java.sql.Types codes). */
    public abstract boolean isConvertible(int toType, int fromType) throws SQLException;

    /**
     * The text of the catalog query for the metadata call apinum (1 getTables, 2 getColumns,
     * 5 getProcedures, 6 getProcedureColumns, 7 getBestRowIdentifier, 8 getCatalogs,
     * 9 getColumnPrivileges, 10 getCrossReference, 11 getExportedKeys, 12 getImportedKeys,
     * 13 getIndexInfo, 14 getPrimaryKeys, 15 getSchemas, 16 getTablePrivileges,
     * 18 getVersionColumns, 23 getFunctions, 24 getFunctionColumns) with the call's arguments by id.
     */
    public abstract String buildMetaDataQuery(int apinum, IndexedValues args, IntArrayCursor cursor) throws SQLException;

    public abstract TableTypeList getTableTypes();

    public abstract TypeInfoList getTypeInfo(IntArrayCursor cursor) throws SQLException;

    /** The user name of the session, as the server knows it. */
    protected abstract String getUserName() throws SQLException;

    /** Whether a catalog name leads a qualified name. */
    protected abstract boolean isCatalogAtStart();

    protected abstract boolean isSimpleTypeCode(int infoTypeCode);

    protected abstract short[] getSupportedTypeCodes(int infoTypeCode) throws SQLException;

    protected abstract short getVersionTypeCode(int infoTypeCode) throws SQLException;
}
