/*
 * Answers JDBC DatabaseMetaData questions for one connection from three sources: the protocol's
 * metadata object, the driver's properties file and the connection itself. Scalar answers go
 * through settings(), which throws when no metadata object exists and otherwise loads its first
 * group of settings once; b, i and s turn unset values into false, 0 and the empty string. Each
 * catalog call pairs a column name array with a type array to build its result columns and places
 * its arguments under numeric ids. It then lets the metadata object build the SQL for the call's
 * apinum and runs it on an internal statement, with a cursor that carries that call's sort
 * columns. Table types, type info and client info come from row lists instead of SQL, and the
 * type, attribute and pseudo-column calls return zero rows with the standard columns.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

import dratalix.jdbc.extensions.ExtDatabaseMetaData;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ObjectList;
import dratalix.sqlserverutil.ResourceLoader;

/**
 * The java.sql.DatabaseMetaData of a connection. Its answers come from the protocol's metadata
 * object (BaseDatabaseMetaData2); catalog calls run the query that object builds on an internal
 * statement, and the driver's own values (name, version) come from the driver's properties file.
 */
public class BaseDatabaseMetaData implements DatabaseMetaData, ExtDatabaseMetaData {
    private static String footprint = "$Revision: #1 $";

    /**
     * Each NAMES array pairs by position with the TYPES array after it: result column k is named
     * NAMES[k] and typed TYPES[k]. columns() walks both arrays up to the length of the names, so a
     * type array must be at least as long as its names. The 1-based position in these arrays is
     * what SORT_COLUMNS refers to; here 4 is TABLE_TYPE and 1 to 3 are catalog, schema and table
     * name.
     */
    private static final String[] TABLES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE",
            "REMARKS", "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "SELF_REFERENCING_COL_NAME", "REF_GENERATION" };
    private static final int[] TABLES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    /**
     * ORDINAL_POSITION is the 17th entry, the last key getColumns sorts by after catalog, schema
     * and table name.
     */
    private static final String[] COLUMNS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS",
            "NUM_PREC_RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB",
            "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA",
            "SCOPE_TABLE", "SOURCE_DATA_TYPE", "IS_AUTOINCREMENT", "IS_GENERATEDCOLUMN" };
    private static final int[] COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER,
            Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
            Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.SMALLINT, Types.VARCHAR, Types.VARCHAR };
    private static final String[] PROCEDURES_NAMES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM",
            "PROCEDURE_NAME", "RESERVED1", "RESERVED2", "RESERVED3", "REMARKS", "PROCEDURE_TYPE",
            "SPECIFIC_NAME" };
    private static final int[] PROCEDURES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
    /**
     * SPECIFIC_NAME is the 20th entry, the last sort key of getProcedureColumns after catalog,
     * schema and procedure name.
     */
    private static final String[] PROCEDURE_COLUMNS_NAMES = { "PROCEDURE_CAT", "PROCEDURE_SCHEM",
            "PROCEDURE_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION",
            "LENGTH", "SCALE", "RADIX", "NULLABLE", "REMARKS", "COLUMN_DEF", "SQL_DATA_TYPE",
            "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION", "IS_NULLABLE", "SPECIFIC_NAME" };
    private static final int[] PROCEDURE_COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
            Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.INTEGER,
            Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR };
    private static final String[] BEST_ROW_NAMES = { "SCOPE", "COLUMN_NAME", "DATA_TYPE", "TYPE_NAME",
            "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    private static final int[] BEST_ROW_TYPES = { Types.SMALLINT, Types.VARCHAR, Types.INTEGER,
            Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT };
    private static final String[] CATALOGS_NAMES = { "TABLE_CAT" };
    private static final int[] CATALOGS_TYPES = { Types.VARCHAR };
    private static final String[] COLUMN_PRIVILEGES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final int[] COLUMN_PRIVILEGES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    /**
     * Shared by getCrossReference, getExportedKeys and getImportedKeys; KEY_SEQ is the 9th entry,
     * the last sort key after the three table-name columns each of those calls sorts by.
     */
    private static final String[] KEYS_NAMES = { "PKTABLE_CAT", "PKTABLE_SCHEM", "PKTABLE_NAME",
            "PKCOLUMN_NAME", "FKTABLE_CAT", "FKTABLE_SCHEM", "FKTABLE_NAME", "FKCOLUMN_NAME", "KEY_SEQ",
            "UPDATE_RULE", "DELETE_RULE", "FK_NAME", "PK_NAME", "DEFERRABILITY" };
    private static final int[] KEYS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT,
            Types.SMALLINT, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT };
    /**
     * NON_UNIQUE is typed BOOLEAN and is the first sort key (position 4), followed by TYPE,
     * INDEX_NAME and ORDINAL_POSITION at positions 7, 6 and 8.
     */
    private static final String[] INDEX_INFO_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "NON_UNIQUE", "INDEX_QUALIFIER", "INDEX_NAME", "TYPE", "ORDINAL_POSITION", "COLUMN_NAME",
            "ASC_OR_DESC", "CARDINALITY", "PAGES", "FILTER_CONDITION" };
    private static final int[] INDEX_INFO_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.BOOLEAN, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR,
            Types.VARCHAR, Types.BIGINT, Types.BIGINT, Types.VARCHAR };
    private static final String[] PRIMARY_KEYS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "KEY_SEQ", "PK_NAME" };
    private static final int[] PRIMARY_KEYS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
    /**
     * TABLE_SCHEM comes before TABLE_CATALOG, so getSchemas' sort columns {2, 1} order by catalog
     * first and schema second.
     */
    private static final String[] SCHEMAS_NAMES = { "TABLE_SCHEM", "TABLE_CATALOG" };
    private static final int[] SCHEMAS_TYPES = { Types.VARCHAR, Types.VARCHAR };
    private static final String[] TABLE_PRIVILEGES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "GRANTOR", "GRANTEE", "PRIVILEGE", "IS_GRANTABLE" };
    private static final int[] TABLE_PRIVILEGES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] VERSION_COLUMNS_NAMES = { "SCOPE", "COLUMN_NAME", "DATA_TYPE",
            "TYPE_NAME", "COLUMN_SIZE", "BUFFER_LENGTH", "DECIMAL_DIGITS", "PSEUDO_COLUMN" };
    private static final int[] VERSION_COLUMNS_TYPES = { Types.SMALLINT, Types.VARCHAR, Types.INTEGER,
            Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.SMALLINT, Types.SMALLINT };
    private static final String[] FUNCTIONS_NAMES = { "FUNCTION_CAT", "FUNCTION_SCHEM", "FUNCTION_NAME",
            "REMARKS", "FUNCTION_TYPE", "SPECIFIC_NAME" };
    private static final int[] FUNCTIONS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.SMALLINT, Types.VARCHAR };
    /**
     * SPECIFIC_NAME is the 17th entry here, the last sort key of getFunctionColumns; unlike the
     * procedure column list, this one has no COLUMN_DEF, SQL_DATA_TYPE or SQL_DATETIME_SUB.
     */
    private static final String[] FUNCTION_COLUMNS_NAMES = { "FUNCTION_CAT", "FUNCTION_SCHEM",
            "FUNCTION_NAME", "COLUMN_NAME", "COLUMN_TYPE", "DATA_TYPE", "TYPE_NAME", "PRECISION", "LENGTH",
            "SCALE", "RADIX", "NULLABLE", "REMARKS", "CHAR_OCTET_LENGTH", "ORDINAL_POSITION",
            "IS_NULLABLE", "SPECIFIC_NAME" };
    private static final int[] FUNCTION_COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.SMALLINT, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
            Types.SMALLINT, Types.SMALLINT, Types.SMALLINT, Types.VARCHAR, Types.INTEGER, Types.INTEGER,
            Types.VARCHAR, Types.VARCHAR };
    private static final String[] TABLE_TYPES_NAMES = { "TABLE_TYPE" };
    private static final int[] TABLE_TYPES_TYPES = { Types.VARCHAR };
    private static final String[] TYPE_INFO_NAMES = { "TYPE_NAME", "DATA_TYPE", "PRECISION",
            "LITERAL_PREFIX", "LITERAL_SUFFIX", "CREATE_PARAMS", "NULLABLE", "CASE_SENSITIVE",
            "SEARCHABLE", "UNSIGNED_ATTRIBUTE", "FIXED_PREC_SCALE", "AUTO_INCREMENT", "LOCAL_TYPE_NAME",
            "MINIMUM_SCALE", "MAXIMUM_SCALE", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "NUM_PREC_RADIX" };
    private static final int[] TYPE_INFO_TYPES = { Types.VARCHAR, Types.INTEGER, Types.INTEGER,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT, Types.BOOLEAN, Types.SMALLINT,
            Types.BOOLEAN, Types.BOOLEAN, Types.BOOLEAN, Types.VARCHAR, Types.SMALLINT, Types.SMALLINT,
            Types.INTEGER, Types.INTEGER, Types.INTEGER };
    private static final String[] UDTS_NAMES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "CLASS_NAME",
            "DATA_TYPE", "REMARKS", "BASE_TYPE" };
    private static final int[] UDTS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.INTEGER, Types.VARCHAR, Types.SMALLINT };
    private static final String[] SUPER_TYPES_NAMES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME",
            "SUPERTYPE_CAT", "SUPERTYPE_SCHEM", "SUPERTYPE_NAME" };
    private static final int[] SUPER_TYPES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.VARCHAR };
    private static final String[] SUPER_TABLES_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "SUPERTABLE_NAME" };
    private static final int[] SUPER_TABLES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR };
    private static final String[] ATTRIBUTES_NAMES = { "TYPE_CAT", "TYPE_SCHEM", "TYPE_NAME", "ATTR_NAME",
            "DATA_TYPE", "ATTR_TYPE_NAME", "ATTR_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "NULLABLE",
            "REMARKS", "ATTR_DEF", "SQL_DATA_TYPE", "SQL_DATETIME_SUB", "CHAR_OCTET_LENGTH",
            "ORDINAL_POSITION", "IS_NULLABLE", "SCOPE_CATALOG", "SCOPE_SCHEMA", "SCOPE_TABLE",
            "SOURCE_DATA_TYPE" };
    private static final int[] ATTRIBUTES_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER,
            Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER,
            Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.SMALLINT };
    /**
     * Typed for getClientInfoProperties, whose five rows each carry a property name, the shared
     * maximum length and a description.
     */
    private static final String[] CLIENT_INFO_NAMES = { "NAME", "MAX_LEN", "DEFAULT_VALUE", "DESCRIPTION" };
    private static final int[] CLIENT_INFO_TYPES = { Types.VARCHAR, Types.INTEGER, Types.VARCHAR,
            Types.VARCHAR };
    private static final String[] PSEUDO_COLUMNS_NAMES = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME",
            "COLUMN_NAME", "DATA_TYPE", "COLUMN_SIZE", "DECIMAL_DIGITS", "NUM_PREC_RADIX", "COLUMN_USAGE",
            "REMARKS", "CHAR_OCTET_LENGTH", "IS_NULLABLE" };
    private static final int[] PSEUDO_COLUMNS_TYPES = { Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
            Types.VARCHAR, Types.INTEGER, Types.VARCHAR };

    /**
     * Supplies the driver name, the connection properties, the exception factory, the holdability
     * and the statements that catalog calls run on; it is used even when impl is null.
     */
    private final BaseConnection connection;

    /** The protocol's answers; null on a connection that was never opened. */
    private final BaseDatabaseMetaData2 impl;

    /**
     * Set by settings() the first time it reaches a non-null impl; no code here clears it, so the
     * first-use load runs once per instance.
     */
    private boolean settingsLoaded;

    /**
     * impl may be null. Calls that use only the connection or constants still work: driver name
     * and version, getURL, getConnection and unwrap. Every call that goes through settings()
     * throws instead.
     */
    public BaseDatabaseMetaData(BaseConnection connection, BaseDatabaseMetaData2 impl) {
        this.connection = connection;
        this.impl = impl;
    }

    /*
     * The driver's own properties: "<lower-case driver name>.properties" beside its Driver class.
     */

    private static Properties driverProperties(String driverName) {
        // The lower-cased driver name is both the package segment and the resource base name. For
        // a driver name Foo, the class is dratalix.jdbc.foo.FooDriver and the file is
        // foo.properties, handed to ResourceLoader together with that class.
        String pkg = driverName.toLowerCase();
        try {
            Class<?> driverClass = Class.forName("dratalix.jdbc." + pkg + "." + driverName + "Driver");
            return new ResourceLoader(driverClass, pkg + ".properties").loadProperties();
        } catch (ClassNotFoundException e) {
            // A driver class that cannot be found, like a file that fails to load below, yields
            // empty properties, so every key later reads as 0 through intProperty.
            return new Properties();
        } catch (UtilException e) {
            return new Properties();
        }
    }

    /**
     * Parses the trimmed value, with 0 as the default: " 4 " gives 4, a missing key gives 0, and a
     * value such as "4.2" that Integer.parseInt rejects also gives 0.
     */
    private static int intProperty(Properties props, String key) {
        try {
            return Integer.parseInt(props.getProperty(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * A number from the driver's properties file, e.g. driverMajorVersion; 0 when it is missing.
     */
    public static int getIntProperty(String key, BaseDriver driver) {
        // Static, so it works without a connection or metadata object; the driver name comes from
        // DriverUtil, and the file is loaded afresh on each call.
        return intProperty(driverProperties(DriverUtil.getDriverName(driver)), key);
    }

    @Override
    public String getDriverVersion() throws SQLException {
        // Joins the two numbers read from the properties file, e.g. major 3 and minor 1 give
        // "3.1"; a missing file gives "0.0". Each of the two parts loads the file again.
        return getDriverMajorVersion() + "." + getDriverMinorVersion();
    }

    @Override
    public int getDriverMajorVersion() {
        return intProperty(driverProperties(connection.getDriverName()), "driverMajorVersion");
    }

    @Override
    public int getDriverMinorVersion() {
        return intProperty(driverProperties(connection.getDriverName()), "driverMinorVersion");
    }

    @Override
    public String getDriverName() throws SQLException {
        // Appends a fixed suffix to the connection's driver name, so a driver named Foo reports
        // "Foo JDBC Driver".
        return connection.getDriverName() + " JDBC Driver";
    }

    /*
     * Answers of the protocol's metadata object. Those that need the server are loaded on first
     * use; an answer the protocol leaves unset counts as false, 0 or "".
     */

    private BaseDatabaseMetaData2 settings() throws SQLException {
        // Without a metadata object no answer can be given, so this throws an exception the
        // connection's factory builds from code 6009 rather than returning null.
        if (impl == null) {
            throw connection.getExceptionFactory().createException(6009);
        }
        if (!settingsLoaded) {
            // The flag is set before the load, so a load that throws is not tried again by later
            // calls.
            settingsLoaded = true;
            // Loads the first group of settings; isReadOnly asks for another group on each of its
            // own calls.
            impl.loadSettingsFor(1);
        }
        return impl;
    }

    /**
     * Unset (null) flags count as false, so a flag the protocol never fills reports the feature as
     * absent.
     */
    private static boolean b(Boolean value) {
        return value != null && value.booleanValue();
    }

    /**
     * Null becomes 0, which the limit getters report as no limit or unknown.
     */
    private static int i(Integer value) {
        return (value == null) ? 0 : value.intValue();
    }

    /**
     * Null becomes the empty string, so the string getters never return null.
     */
    private static String s(String value) {
        return (value == null) ? "" : value;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return connection;
    }

    @Override
    public String getURL() throws SQLException {
        // Rebuilds a URL from the connection properties. serverName h, portNumber 5000 and
        // databaseName d give jdbc:dratalix:, then the lower-case driver name, then
        // //h:5000;databaseName=d. A missing port or database drops its part.
        DriverConnectionProperties p = connection.connectionProperties;
        String port = p.getProperty("portNumber");
        String db = p.getProperty("databaseName");
        return "jdbc:dratalix:" + connection.getDriverName().toLowerCase() + "://" + p.getProperty("serverName")
                + (port == null ? "" : ":" + port) + (db == null ? "" : ";databaseName=" + db);
    }

    @Override
    public String getUserName() throws SQLException {
        // Unlike most getters, this calls a method of the metadata object rather than reading a
        // field, after settings() has done its first load.
        return settings().getUserName();
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        // Loads the settings group that holds readOnlyDatabase on every call before reading it.
        // settings() has already made sure impl is non-null, so impl can be read directly.
        settings().loadSettingsFor(3);
        return b(impl.readOnlyDatabase);
    }

    @Override
    public boolean isCatalogAtStart() throws SQLException {
        return settings().isCatalogAtStart();
    }

    @Override
    public String getDatabaseProductName() throws SQLException {
        return s(settings().productName);
    }

    @Override
    public String getDatabaseProductVersion() throws SQLException {
        return s(settings().serverVersionString);
    }

    @Override
    public int getDatabaseMajorVersion() throws SQLException {
        // An unset major or minor version reads as 0; the version string comes from
        // serverVersionString and is not parsed here.
        return i(settings().serverMajorVersion);
    }

    @Override
    public int getDatabaseMinorVersion() throws SQLException {
        return i(settings().serverMinorVersion);
    }

    @Override
    public int getJDBCMajorVersion() throws SQLException {
        // Fixed at JDBC 4.3 regardless of the server; neither version getter touches settings().
        return 4;
    }

    @Override
    public int getJDBCMinorVersion() throws SQLException {
        return 3;
    }

    @Override
    public int getDefaultTransactionIsolation() throws SQLException {
        // Unset isolation reads as 0, which equals Connection.TRANSACTION_NONE.
        return i(settings().defaultTransactionIsolation);
    }

    @Override
    public int getResultSetHoldability() throws SQLException {
        // A holdability of 0 means the protocol left it unset, and the connection's own current
        // holdability is reported instead.
        int h = i(settings().defaultHoldability);
        return (h != 0) ? h : connection.getHoldability();
    }

    /** The SQLStates follow the X/Open (ODBC) classes. */
    @Override
    public int getSQLStateType() throws SQLException {
        return sqlStateXOpen;
    }

    @Override
    public RowIdLifetime getRowIdLifetime() throws SQLException {
        // Row ids are reported as unsupported without consulting the server.
        return RowIdLifetime.ROWID_UNSUPPORTED;
    }

    /* Names and lists. */

    @Override
    public String getCatalogSeparator() throws SQLException {
        // Each of these string answers falls back to "" when the protocol leaves it unset; a
        // separator or quote string the protocol sets is returned as is.
        return s(settings().catalogSeparator);
    }

    @Override
    public String getCatalogTerm() throws SQLException {
        return s(settings().catalogTerm);
    }

    @Override
    public String getSchemaTerm() throws SQLException {
        return s(settings().schemaTerm);
    }

    @Override
    public String getProcedureTerm() throws SQLException {
        return s(settings().procedureTerm);
    }

    @Override
    public String getExtraNameCharacters() throws SQLException {
        return s(settings().identifierExtraChars);
    }

    @Override
    public String getIdentifierQuoteString() throws SQLException {
        return s(settings().identifierQuote);
    }

    @Override
    public String getSearchStringEscape() throws SQLException {
        return s(settings().searchStringEscape);
    }

    @Override
    public String getSQLKeywords() throws SQLException {
        return s(settings().sqlKeywords);
    }

    @Override
    public String getNumericFunctions() throws SQLException {
        return s(settings().numericFunctions);
    }

    @Override
    public String getStringFunctions() throws SQLException {
        return s(settings().stringFunctions);
    }

    @Override
    public String getSystemFunctions() throws SQLException {
        return s(settings().systemFunctions);
    }

    @Override
    public String getTimeDateFunctions() throws SQLException {
        return s(settings().dateTimeFunctions);
    }

    /* Limits; 0 means no limit or not known. */

    @Override
    public int getMaxBinaryLiteralLength() throws SQLException {
        // Every limit here passes through i(), so an unset limit reads as 0.
        return i(settings().maxBinaryLiteralLength);
    }

    @Override
    public int getMaxCharLiteralLength() throws SQLException {
        return i(settings().maxCharLiteralLength);
    }

    @Override
    public int getMaxCatalogNameLength() throws SQLException {
        return i(settings().maxCatalogNameLength);
    }

    @Override
    public int getMaxColumnNameLength() throws SQLException {
        return i(settings().maxColumnNameLength);
    }

    @Override
    public int getMaxColumnsInGroupBy() throws SQLException {
        return i(settings().maxColumnsInGroupBy);
    }

    @Override
    public int getMaxColumnsInIndex() throws SQLException {
        return i(settings().maxColumnsInIndex);
    }

    @Override
    public int getMaxColumnsInOrderBy() throws SQLException {
        return i(settings().maxColumnsInOrderBy);
    }

    @Override
    public int getMaxColumnsInSelect() throws SQLException {
        // The select-list column count, connections, statements and tables per select are reported
        // as 0 (no limit or unknown) without asking the server.
        return 0;
    }

    @Override
    public int getMaxColumnsInTable() throws SQLException {
        return i(settings().maxColumnsInTable);
    }

    @Override
    public int getMaxConnections() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxCursorNameLength() throws SQLException {
        return i(settings().maxCursorNameLength);
    }

    @Override
    public int getMaxIndexLength() throws SQLException {
        // The index limit is the server's maximum index key length.
        return i(settings().maxIndexKeyLength);
    }

    @Override
    public int getMaxProcedureNameLength() throws SQLException {
        return i(settings().maxProcedureNameLength);
    }

    @Override
    public int getMaxRowSize() throws SQLException {
        return i(settings().maxRowSize);
    }

    @Override
    public int getMaxSchemaNameLength() throws SQLException {
        return i(settings().maxSchemaNameLength);
    }

    @Override
    public int getMaxStatementLength() throws SQLException {
        return i(settings().maxStatementLength);
    }

    @Override
    public int getMaxStatements() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxTableNameLength() throws SQLException {
        return i(settings().maxTableNameLength);
    }

    @Override
    public int getMaxTablesInSelect() throws SQLException {
        return 0;
    }

    @Override
    public int getMaxUserNameLength() throws SQLException {
        return i(settings().maxUserNameLength);
    }

    /* Client information lengths: the server keeps these names within its logical name length. */

    private int clientInfoLength() throws SQLException {
        // The five client info lengths below share the server's maximum logical name length, and
        // getClientInfoProperties reports the same value as each name's maximum.
        return i(settings().maxLogicalNameLength);
    }

    @Override
    public int getClientApplicationNameLength() throws SQLException {
        return clientInfoLength();
    }

    @Override
    public int getClientHostNameLength() throws SQLException {
        return clientInfoLength();
    }

    @Override
    public int getClientUserLength() throws SQLException {
        return clientInfoLength();
    }

    @Override
    public int getClientAccountingInfoLength() throws SQLException {
        return clientInfoLength();
    }

    @Override
    public int getClientProgramIDLength() throws SQLException {
        return clientInfoLength();
    }

    /** Action, ID and module are client info the connection does not keep. */
    @Override
    public int getClientActionLength() throws SQLException {
        // Reported as 0 without consulting the server, as are the ID and module lengths below.
        return 0;
    }

    @Override
    public int getClientIDLength() throws SQLException {
        return 0;
    }

    @Override
    public int getClientModuleLength() throws SQLException {
        return 0;
    }

    /* Capabilities. */

    @Override
    public boolean allProceduresAreCallable() throws SQLException {
        // Fixed false: no check is made that every procedure or table is usable by the current
        // user.
        return false;
    }

    @Override
    public boolean allTablesAreSelectable() throws SQLException {
        return false;
    }

    @Override
    public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
        return false;
    }

    @Override
    public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
        return b(settings().supportsCommitOnDdl);
    }

    @Override
    public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
        return false;
    }

    @Override
    public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
        return false;
    }

    @Override
    public boolean generatedKeyAlwaysReturned() throws SQLException {
        // Tied to the protocol's generated-keys retrieval flag, which is separate from the flag
        // read by supportsGetGeneratedKeys.
        return b(settings().supportsGeneratedKeysRetrieval);
    }

    @Override
    public boolean locatorsUpdateCopy() throws SQLException {
        // Inverted: when the protocol reports locator support this gives false; when it does not,
        // or leaves the flag unset, it gives true.
        return !b(settings().supportsLocators);
    }

    @Override
    public boolean nullPlusNonNullIsNull() throws SQLException {
        // Reported as true without consulting the server.
        return true;
    }

    @Override
    public boolean nullsAreSortedAtEnd() throws SQLException {
        // NULL ordering is reported only as high or low from nullsSortedHigh, never as fixed at
        // the start or end.
        return false;
    }

    @Override
    public boolean nullsAreSortedAtStart() throws SQLException {
        return false;
    }

    @Override
    public boolean nullsAreSortedHigh() throws SQLException {
        return b(settings().nullsSortedHigh);
    }

    @Override
    public boolean nullsAreSortedLow() throws SQLException {
        // The negation of nullsAreSortedHigh, so exactly one of the two is true; an unset flag
        // makes NULLs sort low.
        return !b(settings().nullsSortedHigh);
    }

    /* Changes seen by scroll-sensitive cursors only. */

    @Override
    public boolean deletesAreDetected(int type) throws SQLException {
        // Reported as false for every result set type, as are inserts and updates below; the type
        // argument is not read.
        return false;
    }

    @Override
    public boolean insertsAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean updatesAreDetected(int type) throws SQLException {
        return false;
    }

    @Override
    public boolean othersDeletesAreVisible(int type) throws SQLException {
        // True only for TYPE_SCROLL_SENSITIVE, and only when that type is supported;
        // TYPE_FORWARD_ONLY and TYPE_SCROLL_INSENSITIVE give false. The same rule holds for the
        // four methods that follow.
        return type == ResultSet.TYPE_SCROLL_SENSITIVE && supportsResultSetType(type);
    }

    @Override
    public boolean othersInsertsAreVisible(int type) throws SQLException {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE && supportsResultSetType(type);
    }

    @Override
    public boolean othersUpdatesAreVisible(int type) throws SQLException {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE && supportsResultSetType(type);
    }

    @Override
    public boolean ownDeletesAreVisible(int type) throws SQLException {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE && supportsResultSetType(type);
    }

    @Override
    public boolean ownInsertsAreVisible(int type) throws SQLException {
        return type == ResultSet.TYPE_SCROLL_SENSITIVE && supportsResultSetType(type);
    }

    @Override
    public boolean ownUpdatesAreVisible(int type) throws SQLException {
        // Differs from the other visibility checks: any scrollable type qualifies. With a
        // scrollable connection, TYPE_SCROLL_INSENSITIVE gives true here but false for own deletes
        // and inserts.
        return type != ResultSet.TYPE_FORWARD_ONLY && supportsResultSetType(type);
    }

    @Override
    public boolean storesLowerCaseIdentifiers() throws SQLException {
        // Identifier case storage is reported only through the mixed-case answers below; upper-
        // and lower-case storage is always false here.
        return false;
    }

    @Override
    public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
        return false;
    }

    @Override
    public boolean storesMixedCaseIdentifiers() throws SQLException {
        return b(settings().storesMixedCaseIdentifiers);
    }

    @Override
    public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
        return b(settings().storesMixedCaseQuoted);
    }

    @Override
    public boolean supportsMixedCaseIdentifiers() throws SQLException {
        // Both mixed-case support answers come from isCaseSensitive, for plain and quoted
        // identifiers alike.
        return b(settings().isCaseSensitive);
    }

    @Override
    public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
        return b(settings().isCaseSensitive);
    }

    @Override
    public boolean supportsANSI92EntryLevelSQL() throws SQLException {
        return b(settings().supportsAnsi92EntryLevelSql);
    }

    @Override
    public boolean supportsANSI92FullSQL() throws SQLException {
        return b(settings().supportsAnsi92FullSql);
    }

    @Override
    public boolean supportsANSI92IntermediateSQL() throws SQLException {
        return b(settings().supportsAnsi92IntermediateSql);
    }

    @Override
    public boolean supportsMinimumSQLGrammar() throws SQLException {
        return b(settings().supportsMinimumSql);
    }

    @Override
    public boolean supportsCoreSQLGrammar() throws SQLException {
        return b(settings().supportsCoreSql);
    }

    @Override
    public boolean supportsExtendedSQLGrammar() throws SQLException {
        return b(settings().supportsExtendedSql);
    }

    @Override
    public boolean supportsAlterTableWithAddColumn() throws SQLException {
        // Adding a column maps to the add-nullable-column flag, and dropping one maps to the
        // alter-column flag.
        return b(settings().supportsAddColumnNullable);
    }

    @Override
    public boolean supportsAlterTableWithDropColumn() throws SQLException {
        return b(settings().supportsAlterColumn);
    }

    @Override
    public boolean supportsBatchUpdates() throws SQLException {
        return b(settings().supportsBatchUpdatesFlag);
    }

    @Override
    public boolean supportsCatalogsInDataManipulation() throws SQLException {
        // All five catalog placement answers read the same data-manipulation flag, and the five
        // schema answers below share the schema flag in the same way.
        return b(settings().supportsCatalogsInDataManipulation);
    }

    @Override
    public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
        return b(settings().supportsCatalogsInDataManipulation);
    }

    @Override
    public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
        return b(settings().supportsCatalogsInDataManipulation);
    }

    @Override
    public boolean supportsCatalogsInProcedureCalls() throws SQLException {
        return b(settings().supportsCatalogsInDataManipulation);
    }

    @Override
    public boolean supportsCatalogsInTableDefinitions() throws SQLException {
        return b(settings().supportsCatalogsInDataManipulation);
    }

    @Override
    public boolean supportsSchemasInDataManipulation() throws SQLException {
        return b(settings().supportsSchemasInDataManipulation);
    }

    @Override
    public boolean supportsSchemasInIndexDefinitions() throws SQLException {
        return b(settings().supportsSchemasInDataManipulation);
    }

    @Override
    public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
        return b(settings().supportsSchemasInDataManipulation);
    }

    @Override
    public boolean supportsSchemasInProcedureCalls() throws SQLException {
        return b(settings().supportsSchemasInDataManipulation);
    }

    @Override
    public boolean supportsSchemasInTableDefinitions() throws SQLException {
        return b(settings().supportsSchemasInDataManipulation);
    }

    @Override
    public boolean supportsColumnAliasing() throws SQLException {
        // Column aliasing and table correlation names are both answered from the ORDER BY aliases
        // flag.
        return b(settings().supportsOrderByAliases);
    }

    @Override
    public boolean supportsConvert() throws SQLException {
        return b(settings().supportsConvert);
    }

    @Override
    public boolean supportsConvert(int fromType, int toType) throws SQLException {
        // Needs the general convert flag first; only then is the metadata object asked about the
        // specific pair of types. By that point settings() has made sure impl exists.
        return b(settings().supportsConvert) && impl.isConvertible(toType, fromType);
    }

    @Override
    public boolean supportsCorrelatedSubqueries() throws SQLException {
        return b(settings().supportsCorrelatedSubqueries);
    }

    @Override
    public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
        return b(settings().supportsDataDefinitionAndDml);
    }

    @Override
    public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
        // True only when DDL and DML cannot share a transaction but transactions exist at all, so
        // it is never true together with supportsDataDefinitionAndDataManipulationTransactions.
        return !b(settings().supportsDataDefinitionAndDml) && supportsTransactions();
    }

    @Override
    public boolean supportsDifferentTableCorrelationNames() throws SQLException {
        return false;
    }

    @Override
    public boolean supportsExpressionsInOrderBy() throws SQLException {
        // Expressions in ORDER BY follow the flag for ordering by non-selected columns.
        return b(settings().supportsOrderByNonSelected);
    }

    @Override
    public boolean supportsTableCorrelationNames() throws SQLException {
        return b(settings().supportsOrderByAliases);
    }

    @Override
    public boolean supportsOuterJoins() throws SQLException {
        // Either the protocol's outer join flag or its ANSI outer join flag is enough; settings()
        // runs first, so impl is loaded before the second field is read.
        return b(settings().supportsOuterJoins) || b(impl.supportsOuterJoinsAnsi);
    }

    @Override
    public boolean supportsFullOuterJoins() throws SQLException {
        // Full outer joins likewise accept either of two flags.
        return b(settings().supportsFullOuterJoins) || b(impl.supportsAnsiOuterJoin);
    }

    @Override
    public boolean supportsLimitedOuterJoins() throws SQLException {
        // Limited outer joins are also reported whenever full outer joins are, so a server with
        // only full outer join support still answers true here.
        return b(settings().supportsLimitedOuterJoins) || supportsFullOuterJoins();
    }

    @Override
    public boolean supportsGetGeneratedKeys() throws SQLException {
        return b(settings().supportsGetGeneratedKeys);
    }

    @Override
    public boolean supportsGroupBy() throws SQLException {
        // GROUP BY support is taken from the core SQL grammar flag.
        return b(settings().supportsCoreSql);
    }

    @Override
    public boolean supportsGroupByBeyondSelect() throws SQLException {
        return b(settings().supportsGroupByBeyondSelect);
    }

    @Override
    public boolean supportsGroupByUnrelated() throws SQLException {
        return b(settings().supportsGroupByUnrelated);
    }

    @Override
    public boolean supportsIntegrityEnhancementFacility() throws SQLException {
        return b(settings().supportsIntegrityEnhancement);
    }

    @Override
    public boolean supportsLikeEscapeClause() throws SQLException {
        return b(settings().supportsLikeEscapeClause);
    }

    @Override
    public boolean supportsMultipleOpenResults() throws SQLException {
        return b(settings().supportsMultipleOpenResults);
    }

    @Override
    public boolean supportsMultipleResultSets() throws SQLException {
        return b(settings().supportsMultipleResultSets);
    }

    @Override
    public boolean supportsMultipleTransactions() throws SQLException {
        return b(settings().supportsMultipleTransactions);
    }

    @Override
    public boolean supportsNamedParameters() throws SQLException {
        return b(settings().supportsNamedParameters);
    }

    @Override
    public boolean supportsNonNullableColumns() throws SQLException {
        return b(settings().supportsNonNullableColumns);
    }

    @Override
    public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
        return b(settings().supportsOpenCursorsAcrossCommit);
    }

    @Override
    public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
        return b(settings().supportsOpenCursorsAcrossRollback);
    }

    @Override
    public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
        return b(settings().supportsOpenStatementsAcrossCommit);
    }

    @Override
    public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
        return b(settings().supportsOpenStatementsAcrossRollback);
    }

    @Override
    public boolean supportsOrderByUnrelated() throws SQLException {
        return b(settings().supportsOrderByUnrelated);
    }

    @Override
    public boolean supportsPositionedDelete() throws SQLException {
        return b(settings().supportsPositionedDelete);
    }

    @Override
    public boolean supportsPositionedUpdate() throws SQLException {
        return b(settings().supportsPositionedUpdate);
    }

    @Override
    public boolean supportsResultSetType(int type) throws SQLException {
        switch (type) {
        case ResultSet.TYPE_FORWARD_ONLY:
            // Forward-only support is a protocol flag, while both scrollable types depend on the
            // scrollable setting of the connection the metadata object holds. Any other type value
            // gives false.
            return b(settings().supportsTypeForwardOnly);
        case ResultSet.TYPE_SCROLL_INSENSITIVE:
        case ResultSet.TYPE_SCROLL_SENSITIVE:
            return settings().getConnection().scrollable;
        default:
            return false;
        }
    }

    /**
     * Read-only concurrency comes with every supported type; updatable needs the protocol's
     * support, and a scroll-insensitive result set is read-only.
     */
    @Override
    public boolean supportsResultSetConcurrency(int type, int concurrency) throws SQLException {
        // An unsupported type rejects every concurrency. For the types that pass, this check has
        // already gone through settings(), so impl is non-null before impl.getConnection() below.
        if (!supportsResultSetType(type)) {
            return false;
        }
        if (concurrency == ResultSet.CONCUR_READ_ONLY) {
            return true;
        }
        // Worked cases: (TYPE_SCROLL_SENSITIVE, CONCUR_UPDATABLE) needs a connection that is both
        // scrollable and updatable, and (TYPE_SCROLL_INSENSITIVE, CONCUR_UPDATABLE) is false even
        // when updatable. Any concurrency value other than the two constants is false.
        return concurrency == ResultSet.CONCUR_UPDATABLE && type != ResultSet.TYPE_SCROLL_INSENSITIVE && impl.getConnection().updatable;
    }

    @Override
    public boolean supportsResultSetHoldability(int holdability) throws SQLException {
        // Holding cursors over commit depends on the open-cursors-across-commit flag; closing them
        // at commit is always accepted, and any other value is false.
        if (holdability == ResultSet.HOLD_CURSORS_OVER_COMMIT) {
            return b(settings().supportsOpenCursorsAcrossCommit);
        }
        return holdability == ResultSet.CLOSE_CURSORS_AT_COMMIT;
    }

    @Override
    public boolean supportsSavepoints() throws SQLException {
        return b(settings().supportsSavepointsInternal);
    }

    @Override
    public boolean supportsSelectForUpdate() throws SQLException {
        return b(settings().supportsSelectForUpdate);
    }

    @Override
    public boolean supportsStatementPooling() throws SQLException {
        return b(settings().supportsStatementPooling);
    }

    @Override
    public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
        return b(settings().supportsStoredFunctionsUsingCallSyntax);
    }

    @Override
    public boolean supportsStoredProcedures() throws SQLException {
        return b(settings().supportsStoredProcedures);
    }

    @Override
    public boolean supportsSubqueriesInComparisons() throws SQLException {
        return b(settings().supportsSubqueriesInComparisons);
    }

    @Override
    public boolean supportsSubqueriesInExists() throws SQLException {
        return b(settings().supportsExistsSubqueries);
    }

    @Override
    public boolean supportsSubqueriesInIns() throws SQLException {
        return b(settings().supportsInSubqueries);
    }

    @Override
    public boolean supportsSubqueriesInQuantifieds() throws SQLException {
        // Quantified subqueries share the comparison subquery flag.
        return b(settings().supportsSubqueriesInComparisons);
    }

    @Override
    public boolean supportsTransactionIsolationLevel(int level) throws SQLException {
        // Each of the four standard levels maps to its own flag; TRANSACTION_NONE and unknown
        // values give false.
        switch (level) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            return b(settings().supportsReadUncommitted);
        case Connection.TRANSACTION_READ_COMMITTED:
            return b(settings().supportsReadCommitted);
        case Connection.TRANSACTION_REPEATABLE_READ:
            return b(settings().supportsRepeatableRead);
        case Connection.TRANSACTION_SERIALIZABLE:
            return b(settings().supportsSerializable);
        default:
            return false;
        }
    }

    @Override
    public boolean supportsTransactions() throws SQLException {
        // Transactions count as supported when read committed or serializable is; settings() on
        // the left loads the metadata object before impl is read on the right. Supporting only
        // repeatable read or read uncommitted does not count here.
        return b(settings().supportsReadCommitted) || b(impl.supportsSerializable);
    }

    @Override
    public boolean supportsUnion() throws SQLException {
        return b(settings().supportsUnion);
    }

    @Override
    public boolean supportsUnionAll() throws SQLException {
        return b(settings().supportsUnionAll);
    }

    @Override
    public boolean usesLocalFilePerTable() throws SQLException {
        // Reported as false without consulting the server, as is usesLocalFiles below.
        return false;
    }

    @Override
    public boolean usesLocalFiles() throws SQLException {
        return false;
    }

    /*
     * Catalog calls. Each builds the JDBC-defined columns of its result and runs the protocol's
     * query (or the protocol's list) on an internal statement, whose result set closes it.
     */

    private static ColumnList columns(String[] names, int[] types) {
        // Builds one ColumnInfo per name, using the name as both name and label and marking every
        // column nullable (1). For TABLES_NAMES this gives ten VARCHAR columns in array order.
        ColumnList list = new ColumnList();
        for (int k = 0; k < names.length; k++) {
            ColumnInfo c = new ColumnInfo(types[k]);
            c.name = names[k];
            c.label = names[k];
            c.nullable = 1;
            list.addColumn(c);
        }
        return list;
    }

    private BaseStatement internalStatement() throws SQLException {
        // Catalog results run on an ordinary statement of the connection, flagged as internal
        // before any query runs on it.
        BaseStatement st = (BaseStatement) connection.createStatement();
        st.internalStatement = true;
        return st;
    }

    /**
     * The result columns JDBC orders each catalog call's rows by, indexed by apinum. The statement
     * sorts by them on the client unless the protocol marks the cursor done (its query already
     * returns that order).
     */
    private static final int[][] SORT_COLUMNS = { {}, { 4, 1, 2, 3 }, { 1, 2, 3, 17 }, {}, {}, { 1, 2, 3, 9 },
            { 1, 2, 3, 20 }, { 1 }, { 1 }, { 4, 7 }, { 5, 6, 7, 9 }, { 5, 6, 7, 9 }, { 1, 2, 3, 9 }, { 4, 7, 6, 8 },
            { 4 }, { 2, 1 }, { 1, 2, 3, 6 }, {}, {}, {}, {}, {}, {}, { 1, 2, 3, 6 }, { 1, 2, 3, 17 } };

    /**
     * Runs catalog call apinum; the arguments are given by id (1 catalog, 2 schema, 3 name,
     * 4 the fourth argument, ...).
     */
    private ResultSet catalogQuery(int apinum, ColumnList cols, int[] ids, Object[] values) throws SQLException {
        // getSchemas' arguments stay for the client-side filter (buildMetaDataQuery clears the
        // others): the schema name is a LIKE pattern there
        boolean[] patterns = new boolean[ids.length];
        // Only apinum 15 sets every flag true; every other call passes all flags false, and
        // getCatalogs passes empty arrays.
        java.util.Arrays.fill(patterns, apinum == 15);
        // The arguments are bundled with their ids and pattern flags; the same bundle goes to
        // buildMetaDataQuery and then to runQuery.
        IndexedValues args = new IndexedValues(ids, values, patterns, true);
        // The cursor carries this apinum's sort columns. getTables (1) sorts by {4, 1, 2, 3}, that
        // is TABLE_TYPE, TABLE_CAT, TABLE_SCHEM, TABLE_NAME, and getIndexInfo (13) sorts by
        // NON_UNIQUE, TYPE, INDEX_NAME, ORDINAL_POSITION. An apinum outside 0 to 24 throws
        // ArrayIndexOutOfBoundsException.
        IntArrayCursor cursor = new IntArrayCursor(SORT_COLUMNS[apinum]);
        ObjectList params = new ObjectList(); // by id: the cursor reads getSchemas' catalog as params.get(2)
        for (int k = 0; k < values.length; k++) {
            // Pads with nulls so the list can be indexed by id. getBestRowIdentifier's ids 9, 10,
            // 11, 1, 12 grow it to 13 entries, with scope at 1 and indices 0 and 2 to 8 left null.
            while (params.size() <= ids[k]) {
                params.add(null);
            }
            params.set(ids[k], values[k]);
        }
        // The metadata object turns the call number and arguments into SQL and may change the
        // arguments and cursor while doing so; settings() also makes sure impl exists before any
        // statement is created.
        String sql = settings().buildMetaDataQuery(apinum, args, cursor);
        BaseStatement st = internalStatement();
        // The statement's implementation gets the call number and the id-indexed parameters before
        // the query runs, so they are in place when the query and its cursor execute.
        st.getStatementImpl().jdbcType = apinum;
        st.getStatementImpl().params = params;
        // No row source is passed here, unlike getTableTypes and getTypeInfo, because the rows
        // come from the SQL.
        return st.runQuery(sql, cols, 1, args, cursor, null);
    }

    /** A result with the given columns and no rows, for what the server does not have. */
    private ResultSet emptyResult(String[] names, int[] types) throws SQLException {
        // No SQL runs: the statement gets a null query, no arguments or cursor, and a NoColumnMeta
        // as its last argument, giving the standard columns with zero rows.
        return internalStatement().runQuery(null, columns(names, types), 1, null, null, new NoColumnMeta());
    }

    @Override
    public ResultSet getTables(String catalog, String schemaPattern, String tableNamePattern, String[] types)
            throws SQLException {
        // Ids 1 to 4 carry the catalog, schema pattern, table name pattern and the types array;
        // the types array is passed through unchanged, null included.
        return catalogQuery(1, columns(TABLES_NAMES, TABLES_TYPES), new int[] { 1, 2, 3, 4 },
                new Object[] { catalog, schemaPattern, tableNamePattern, types });
    }

    @Override
    public ResultSet getColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        // Unless the query already returns that order, rows are sorted by catalog, schema, table
        // name and ORDINAL_POSITION.
        return catalogQuery(2, columns(COLUMNS_NAMES, COLUMNS_TYPES), new int[] { 1, 2, 3, 4 },
                new Object[] { catalog, schemaPattern, tableNamePattern, columnNamePattern });
    }

    @Override
    public ResultSet getProcedures(String catalog, String schemaPattern, String procedureNamePattern)
            throws SQLException {
        return catalogQuery(5, columns(PROCEDURES_NAMES, PROCEDURES_TYPES), new int[] { 1, 2, 3 },
                new Object[] { catalog, schemaPattern, procedureNamePattern });
    }

    @Override
    public ResultSet getProcedureColumns(String catalog, String schemaPattern, String procedureNamePattern,
            String columnNamePattern) throws SQLException {
        return catalogQuery(6, columns(PROCEDURE_COLUMNS_NAMES, PROCEDURE_COLUMNS_TYPES), new int[] { 1, 2, 3, 4 },
                new Object[] { catalog, schemaPattern, procedureNamePattern, columnNamePattern });
    }

    @Override
    public ResultSet getBestRowIdentifier(String catalog, String schema, String table, int scope, boolean nullable)
            throws SQLException {
        // Scope goes under id 1 and nullable under id 12, while catalog, schema and table use 9,
        // 10 and 11 rather than 1 to 3; getVersionColumns uses the same 9, 10 and 11.
        return catalogQuery(7, columns(BEST_ROW_NAMES, BEST_ROW_TYPES), new int[] { 9, 10, 11, 1, 12 },
                new Object[] { catalog, schema, table, Integer.valueOf(scope), Boolean.valueOf(nullable) });
    }

    @Override
    public ResultSet getCatalogs() throws SQLException {
        // No arguments: empty id and value arrays give an empty parameter list, and rows sort by
        // TABLE_CAT.
        return catalogQuery(8, columns(CATALOGS_NAMES, CATALOGS_TYPES), new int[0], new Object[0]);
    }

    @Override
    public ResultSet getColumnPrivileges(String catalog, String schema, String table, String columnNamePattern)
            throws SQLException {
        // Rows sort by COLUMN_NAME, then PRIVILEGE (positions 4 and 7).
        return catalogQuery(9, columns(COLUMN_PRIVILEGES_NAMES, COLUMN_PRIVILEGES_TYPES), new int[] { 1, 2, 3, 4 },
                new Object[] { catalog, schema, table, columnNamePattern });
    }

    @Override
    public ResultSet getCrossReference(String parentCatalog, String parentSchema, String parentTable,
            String foreignCatalog, String foreignSchema, String foreignTable) throws SQLException {
        // Parent arguments take ids 1 to 3 and foreign ones take 5 to 7, leaving 4 unused; rows
        // sort by the foreign table's catalog, schema, name and KEY_SEQ.
        return catalogQuery(10, columns(KEYS_NAMES, KEYS_TYPES), new int[] { 1, 2, 3, 5, 6, 7 },
                new Object[] { parentCatalog, parentSchema, parentTable, foreignCatalog, foreignSchema, foreignTable });
    }

    @Override
    public ResultSet getExportedKeys(String catalog, String schema, String table) throws SQLException {
        // The table goes on the parent side (ids 1 to 3), as in getCrossReference.
        return catalogQuery(11, columns(KEYS_NAMES, KEYS_TYPES), new int[] { 1, 2, 3 },
                new Object[] { catalog, schema, table });
    }

    @Override
    public ResultSet getImportedKeys(String catalog, String schema, String table) throws SQLException {
        // Here the table goes under the foreign-side ids 5 to 7, the mirror of getExportedKeys;
        // rows sort by the primary table's catalog, schema, name and KEY_SEQ.
        return catalogQuery(12, columns(KEYS_NAMES, KEYS_TYPES), new int[] { 5, 6, 7 },
                new Object[] { catalog, schema, table });
    }

    @Override
    public ResultSet getIndexInfo(String catalog, String schema, String table, boolean unique, boolean approximate)
            throws SQLException {
        // unique takes id 4 and approximate takes id 14, both boxed as Boolean.
        return catalogQuery(13, columns(INDEX_INFO_NAMES, INDEX_INFO_TYPES), new int[] { 1, 2, 3, 4, 14 },
                new Object[] { catalog, schema, table, Boolean.valueOf(unique), Boolean.valueOf(approximate) });
    }

    @Override
    public ResultSet getPrimaryKeys(String catalog, String schema, String table) throws SQLException {
        // Rows sort by COLUMN_NAME alone.
        return catalogQuery(14, columns(PRIMARY_KEYS_NAMES, PRIMARY_KEYS_TYPES), new int[] { 1, 2, 3 },
                new Object[] { catalog, schema, table });
    }

    @Override
    public ResultSet getSchemas() throws SQLException {
        // Passes a null catalog and a null schema pattern.
        return getSchemas(null, null);
    }

    @Override
    public ResultSet getSchemas(String catalog, String schemaPattern) throws SQLException {
        // Id 1 takes the schema pattern and id 2 the catalog, the reverse of the parameter order,
        // and with apinum 15 both are marked as patterns.
        return catalogQuery(15, columns(SCHEMAS_NAMES, SCHEMAS_TYPES), new int[] { 1, 2 },
                new Object[] { schemaPattern, catalog });
    }

    @Override
    public ResultSet getTablePrivileges(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        // Rows sort by catalog, schema, table name and PRIVILEGE.
        return catalogQuery(16, columns(TABLE_PRIVILEGES_NAMES, TABLE_PRIVILEGES_TYPES), new int[] { 1, 2, 3 },
                new Object[] { catalog, schemaPattern, tableNamePattern });
    }

    @Override
    public ResultSet getVersionColumns(String catalog, String schema, String table) throws SQLException {
        // The SORT_COLUMNS entry for apinum 18 is empty, so no sort keys are given for version
        // columns.
        return catalogQuery(18, columns(VERSION_COLUMNS_NAMES, VERSION_COLUMNS_TYPES), new int[] { 9, 10, 11 },
                new Object[] { catalog, schema, table });
    }

    @Override
    public ResultSet getFunctions(String catalog, String schemaPattern, String functionNamePattern)
            throws SQLException {
        // Rows sort by catalog, schema, function name and SPECIFIC_NAME.
        return catalogQuery(23, columns(FUNCTIONS_NAMES, FUNCTIONS_TYPES), new int[] { 1, 2, 3 },
                new Object[] { catalog, schemaPattern, functionNamePattern });
    }

    @Override
    public ResultSet getFunctionColumns(String catalog, String schemaPattern, String functionNamePattern,
            String columnNamePattern) throws SQLException {
        return catalogQuery(24, columns(FUNCTION_COLUMNS_NAMES, FUNCTION_COLUMNS_TYPES), new int[] { 1, 2, 3, 4 },
                new Object[] { catalog, schemaPattern, functionNamePattern, columnNamePattern });
    }

    @Override
    public ResultSet getTableTypes() throws SQLException {
        // No SQL or cursor: the rows are the list the metadata object returns, under a single
        // TABLE_TYPE column, and settings() makes sure impl exists first.
        return internalStatement().runQuery(null, columns(TABLE_TYPES_NAMES, TABLE_TYPES_TYPES), 3, null, null,
                settings().getTableTypes());
    }

    @Override
    public ResultSet getTypeInfo() throws SQLException {
        // The same cursor, with no sort columns, goes both to the metadata object's getTypeInfo
        // and to runQuery.
        IntArrayCursor cursor = new IntArrayCursor(new int[0]);
        return internalStatement().runQuery(null, columns(TYPE_INFO_NAMES, TYPE_INFO_TYPES), 4, null, cursor,
                settings().getTypeInfo(cursor));
    }

    /* The server has no user-defined type hierarchy, type attributes or pseudo columns to report. */

    @Override
    public ResultSet getUDTs(String catalog, String schemaPattern, String typeNamePattern, int[] types)
            throws SQLException {
        // Zero rows with the standard UDT columns; none of the arguments are read, and the four
        // calls below work the same way.
        return emptyResult(UDTS_NAMES, UDTS_TYPES);
    }

    @Override
    public ResultSet getSuperTypes(String catalog, String schemaPattern, String typeNamePattern) throws SQLException {
        return emptyResult(SUPER_TYPES_NAMES, SUPER_TYPES_TYPES);
    }

    @Override
    public ResultSet getSuperTables(String catalog, String schemaPattern, String tableNamePattern)
            throws SQLException {
        return emptyResult(SUPER_TABLES_NAMES, SUPER_TABLES_TYPES);
    }

    @Override
    public ResultSet getAttributes(String catalog, String schemaPattern, String typeNamePattern,
            String attributeNamePattern) throws SQLException {
        return emptyResult(ATTRIBUTES_NAMES, ATTRIBUTES_TYPES);
    }

    @Override
    public ResultSet getPseudoColumns(String catalog, String schemaPattern, String tableNamePattern,
            String columnNamePattern) throws SQLException {
        return emptyResult(PSEUDO_COLUMNS_NAMES, PSEUDO_COLUMNS_TYPES);
    }

    /**
     * The client info names the connection sends (see BaseConnection.setClientInfo), each up to
     * the server's logical name length.
     */
    @Override
    public ResultSet getClientInfoProperties() throws SQLException {
        // Each entry is a property name and its description; these five become the result rows, in
        // this order.
        String[][] names = { { "ApplicationName", "The name of the application" },
                { "ClientUser", "The user of the application" },
                { "ClientHostname", "The host the application runs on" },
                { "AccountingInfo", "Accounting information of the application" },
                { "ProgramID", "The identifier of the application program" } };
        RowBuffer rows = new RowBuffer();
        // One maximum is computed once and shared by every row, so all five report the server's
        // logical name length, or 0 when it is unset.
        Integer max = Integer.valueOf(clientInfoLength());
        for (String[] n : names) {
            ResultRow row = new ResultRow();
            row.name = n[0];
            row.size = max;
            row.type = null;
            row.description = n[1];
            rows.addRow(row);
        }
        // The buffered rows go to the statement in place of SQL, with no arguments or cursor.
        return internalStatement().runQuery(null, columns(CLIENT_INFO_NAMES, CLIENT_INFO_TYPES), 22, null, null,
                rows);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself can be unwrapped, for DatabaseMetaData, ExtDatabaseMetaData or
        // any other type it is an instance of; nothing is delegated to the metadata object.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        // Any other type throws an exception the connection's factory builds from code 6002, with
        // the method name as its argument.
        throw connection.getExceptionFactory().createException(6002, new String[] { "DatabaseMetaData.unwrap" });
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        // Matches unwrap: true exactly when unwrap would return this object instead of throwing.
        return iface.isInstance(this);
    }
}
