/*
 * Implements java.sql.Connection by handing server work to a protocol object and keeping the
 * client-side state around it. initialize stores the properties and error factory, builds the
 * warning chain, reads the settings and runs the licence checks, then logs in, either directly or
 * through a timer thread that calls back performTimedOperation. Statements read the public
 * settings fields. The current database, isolation level and registered statements are kept here,
 * so failover can log in on a fresh protocol and restore them. close and abort end a protocol by
 * setting its mode to 1, and isClosed and checkOpen treat that as closed.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.StringReader;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.ClientInfoStatus;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.PagedTempBuffer;

/**
 * The java.sql.Connection the driver hands out. The server work is done by the protocol object
 * (the driver's AbstractProtocol subclass); the connection keeps the connection properties, the
 * error factory, the warnings, the licence state and the statements opened on it.
 * <p>
 * The connection settings read by statements and values are taken from the connection property
 * of the same name (names are case-insensitive), e.g. queryTimeout, socketTimeout (seconds),
 * failoverMode (none, connect, extended or 0-2), longDataCacheSize.
 */
public class BaseConnection implements Connection {
    private static String footprint = "$Revision: #1 $";

    /** The protocol object doing the server work; null when it could not be loaded. */
    public AbstractProtocol protocol;

    /**
     * Passed to DriverUtil.loadConnectionImpl when failover loads a new protocol object, and
     * copied into productName by readSettings.
     */
    public String driverName;

    /** Kind of server behind the connection; 0 is the driver's own server. */
    public int serverType;

    /**
     * Source of every numbered SQLException raised here. initialize sets it, and failover's new
     * login reuses it.
     */
    public ExceptionFactory exceptionTranslator;

    /**
     * Set by initialize. intSetting and boolSetting read every setting from it, and putClientInfo
     * writes client values back into it.
     */
    public DriverConnectionProperties connectionProperties;

    /**
     * Built in initialize from the factory's messages and handed to the protocol at each login.
     * getWarnings and clearWarnings work on it.
     */
    private WarningChain warnings;

    /**
     * Passed unchanged to protocol.initialize at every login, including the one failover makes.
     */
    private Check handlers;

    /* Settings read by statements and values. */
    public int defaultQueryTimeout;
    /**
     * From closeStatementsOnFinalize; false when unset.
     */
    public boolean closeStatementsOnFinalize;
    /** Connection-level socket read timeout in milliseconds, 0 for none. */
    public int socketTimeout;
    /**
     * From validateOnExecute; false when unset.
     */
    public boolean validateOnExecute;
    /** Bit 1: generated keys allowed; bit 4: a query without result set gives a warning. */
    public int featureFlags = 1;
    /** 0 off, 1 reconnect and re-execute, 2 also restore the row positions. */
    public int failoverMode;
    /**
     * From resumeResults; the only boolean setting whose default is true.
     */
    public boolean resumeResults;
    /** 3 skips the row check after a failover replay. */
    public int rowVerificationMode;
    /**
     * From defaultQueryMode; 0 when unset or not a number.
     */
    public int defaultQueryMode;
    public boolean emulateBatch;
    public int metadataMode;
    public String productName;
    /**
     * True only when authenticationMethod names one of the integrated methods listed in
     * readSettings; false when the property is unset.
     */
    public boolean trusted;
    public boolean standardDoubleFormat;
    /** SimpleDateFormat pattern for date/time values read as strings; null for the default. */
    public String dateTimeFormat;
    public boolean sessionFlag;
    /**
     * Starts true. When it is false, performTimedOperation turns auto-commit off on the server
     * right after onConnect, so a login made by failover keeps the mode.
     */
    public boolean autoCommit = true;
    /**
     * Any nonzero value (default 1) makes putClientInfo also write each non-null value into the
     * connection properties.
     */
    public int clientInfoMode = 1;

    /**
     * Replaced by longDataCacheSize in readSettings; 2048 when that is unset or not a number.
     */
    private int longDataCacheSize = 2048;
    /**
     * From initialBufferSize; -1 when unset.
     */
    private int initialBufferSize = -1;
    /**
     * Read from the bulkLoadBatchSize property, not a property named after the field.
     */
    private int defaultBatchSize = 1000;
    private int timeZoneMode;
    /**
     * Set by readSettings: -1 without applicationIntent, 1 for ReadOnly, 0 otherwise.
     */
    private int applicationIntent = -1;
    /**
     * From useNonNationalTypes; false when unset.
     */
    private boolean nonNationalTypes;
    private String securityOptions;
    /**
     * From trimMode; 0 when unset.
     */
    private int trimMode;

    /* Statement bookkeeping. */
    public List<BaseStatement> openStatements;
    /**
     * Created by readSettings only when failover is on, and cleared by close. failover replays its
     * values in insertion order. While it is null, failover replays no statements.
     */
    public Map<String, BaseStatement> statementRegistry;
    /**
     * Read and written through setExecuting, whose lock makes the test and the set one step.
     */
    public boolean executing;

    /* Licence state, written by ConnectionPolicy. */
    public boolean cpuCheckEnabled;
    /**
     * Set through the licence checks; see the note above these fields.
     */
    public boolean evaluationLicense;
    public boolean applicationKeyLicensed;
    public boolean hasLicenseTerm;
    /**
     * Deadline read by getLicenseTermExpiration; meaningful when hasLicenseTerm is set.
     */
    public long licenseTermExpiration;
    /** "No licence": verifyLicense accepted nothing for this connection. */
    public boolean unlicensed;

    /**
     * Set by close and abort before the protocol is ended. login clears it again, also after a
     * failover.
     */
    private boolean closed;
    /**
     * Client-side flag only. isReadOnly combines it with the protocol's own answer.
     */
    private boolean readOnly;
    /**
     * While true, close skips the rollback of an open local transaction.
     */
    private boolean restrictedMode;
    private boolean nativeSession;
    /**
     * Holdability given to statements created without one. Only the two JDBC constants can be
     * stored through setHoldability.
     */
    private int holdability = ResultSet.HOLD_CURSORS_OVER_COMMIT;
    /**
     * Last level accepted by setTransactionIsolation, 0 when none was. failover sets it again on
     * the new protocol, and getTransactionIsolation falls back to it.
     */
    private int transactionIsolation;
    /**
     * Database named by setCatalog or reported by the protocol. failover switches back to it after
     * the new login.
     */
    private String currentDatabase;
    private Map<String, Class<?>> typeMap = new HashMap<String, Class<?>>();
    /**
     * Values accepted by putClientInfo, keyed by their standard spelling. getClientInfo() hands
     * out a copy.
     */
    private final Properties clientInfo = new Properties();
    /**
     * Cached by getMetaData. failover resets it to null so it is rebuilt against the new protocol.
     */
    private BaseDatabaseMetaData metaData;
    /**
     * Numbers unnamed savepoints. It is never reset, so SP1, SP2 and so on are not reused on this
     * connection.
     */
    private int savepointCounter;
    /**
     * Oldest first. commit, rollback and any change of auto-commit clear it, matching the server
     * discarding savepoints at transaction end.
     */
    private final List<SavepointImpl> savepoints = new ArrayList<SavepointImpl>();

    /**
     * Until initialize sets protocol, isClosed reports true and every checkOpen call fails.
     */
    public BaseConnection() {
    }

    public String getDriverName() {
        return driverName;
    }

    public ExceptionFactory getExceptionFactory() {
        return exceptionTranslator;
    }

    public WarningChain getWarningCollector() {
        return warnings;
    }

    public long getLicenseTermExpiration() {
        return licenseTermExpiration;
    }

    /**
     * Spy options as written in SpyAttributes, "name=value;name=value"; a value may hold
     * parenthesised text with ';' in it.
     */
    public static Properties parseOptions(String options) {
        // Duplicate names keep the last value, since setProperty overwrites.
        Properties props = new Properties();
        // A null string gives an empty set. An empty string also gives none, because the one
        // flushed entry is empty and is skipped.
        if (options == null) {
            return props;
        }
        // Parenthesis depth: a ';' inside parentheses stays in the value. A stray ')' makes depth
        // negative, and '<= 0' still lets ';' split then.
        int depth = 0;
        int start = 0;
        // Runs one position past the end and treats it as ';', so the last entry is flushed
        // without a trailing separator. Example: "a=1;b=(x;y);c" gives a=1, b=(x;y) and c with an
        // empty value.
        for (int i = 0; i <= options.length(); i++) {
            char c = (i == options.length()) ? ';' : options.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ';' && depth <= 0) {
                String entry = options.substring(start, i).trim();
                start = i + 1;
                // Only the first '=' splits, so "k=a=b" gives k the value "a=b". eq > 0 needs a
                // non-empty name: "=v" has eq 0 and is stored whole as a name with an empty value.
                int eq = entry.indexOf('=');
                if (eq > 0) {
                    props.setProperty(entry.substring(0, eq).trim(), entry.substring(eq + 1).trim());
                } else if (entry.length() > 0) {
                    props.setProperty(entry, "");
                }
            }
        }
        return props;
    }

    /*
     * Opening.
     */

    /**
     * The list of properties the driver knows; works on a connection that is not open.
     */
    public DriverProperties getDriverProperties() {
        // Without a protocol the list comes back empty.
        DriverProperties dp = new DriverProperties();
        if (protocol != null) {
            protocol.addDriverProperties(dp);
        }
        return dp;
    }

    /**
     * Prepares the statement bookkeeping; runs once, before the connection is initialized.
     */
    public void finishSetup() {
        // An existing list is kept, so a second call does not lose statements already tracked.
        if (openStatements == null) {
            openStatements = new ArrayList<BaseStatement>();
        }
    }

    public void open(DriverConnectionProperties attrs, ExceptionFactory errs, Check handlers) throws SQLException {
        initialize(attrs, errs, handlers);
    }

    /**
     * Checks the licence, then logs in (within loginTimeout seconds when one is set) and applies
     * the client information.
     */
    public void initialize(DriverConnectionProperties attrs, ExceptionFactory errs, Check handlers) throws SQLException {
        // These are stored before the protocol check, so the factory, warnings and handlers are in
        // place even when error 6009 follows.
        this.connectionProperties = attrs;
        this.exceptionTranslator = errs;
        this.handlers = handlers;
        errs.setConnection(this);
        warnings = new WarningChain(errs.getMessages());
        finishSetup();
        if (protocol == null) {
            throw errs.createException(6009);
        }
        // Must run before the licence checks and login: login reads socketTimeout, and failover
        // relies on the registry created here.
        readSettings();

        // The licence flags tested next are written by ConnectionPolicy, so they are read only
        // after this call.
        unlicensed = ConnectionPolicy.verifyLicense(this);
        if (cpuCheckEnabled) {
            new LicenseManager(this).checkLicense();
        }
        if (hasLicenseTerm) {
            new LicenseManager(this).checkLicenseTerm();
        }

        login(errs);
    }

    private void login(ExceptionFactory errs) throws SQLException {
        // The protocol gets the connection, properties, warnings, errors and handlers before any
        // network work starts.
        protocol.initialize(this, connectionProperties, warnings, errs, handlers);
        // loginTimeout is in seconds. Zero, negative or unparsable values run the login on this
        // thread without a limit.
        int loginTimeout = intSetting("loginTimeout", 0);
        if (loginTimeout > 0) {
            // Runs performTimedOperation on its own thread, bounded by loginTimeout seconds.
            new QueryTimeoutThread().execute(this, loginTimeout, errs);
        } else {
            performTimedOperation();
        }
        // also 0: a socket that a login timeout was set on (multi-subnet failover) reads without one
        if (socketTimeout > 0 || protocol.getSocket() != null) {
            // Applied only after the login, so the login reads are not bounded by socketTimeout.
            // Any failure becomes error 6105 with state 08001 and the cause's message.
            try {
                protocol.setSocketTimeout(socketTimeout);
            } catch (Exception e) {
                throw errs.createException(6105, new String[] { String.valueOf(e.getMessage()) }, "08001");
            }
        }
        // Client information goes out once the session exists. Clearing closed afterwards also
        // reopens the connection at the end of a failover.
        protocol.applyClientInfo();
        closed = false;
    }

    /**
     * The login itself; QueryTimeoutThread runs it on its own thread when a login timeout is set.
     */
    public void performTimedOperation() throws SQLException {
        // getUser2 gives the user as chars; a null user is passed on as null.
        char[] user = connectionProperties.getUser2();
        protocol.onConnect(user == null ? null : new String(user), connectionProperties);
        if (!autoCommit) {
            protocol.setAutoCommit(false);
        }
    }

    /**
     * The login did not finish in time: its protocol is dropped, so a late finish cannot be used.
     */
    public void cancelTimedOperation() {
        // Does nothing when no protocol is set.
        if (protocol != null) {
            protocol.discard();
        }
    }

    /**
     * Unset or unparsable numbers keep the defaults given here. Booleans are true only for the
     * text "true" in any case, so "yes" or "1" read as false.
     */
    private void readSettings() {
        defaultQueryTimeout = intSetting("queryTimeout", 0);
        // The property is in seconds and the field in milliseconds: socketTimeout=30 gives 30000.
        socketTimeout = intSetting("socketTimeout", 0) * 1000;
        longDataCacheSize = intSetting("longDataCacheSize", 2048);
        initialBufferSize = intSetting("initialBufferSize", -1);
        defaultBatchSize = intSetting("bulkLoadBatchSize", 1000);
        defaultQueryMode = intSetting("defaultQueryMode", 0);
        metadataMode = intSetting("metadataMode", 0);
        rowVerificationMode = intSetting("rowVerificationMode", 0);
        timeZoneMode = intSetting("timeZoneMode", 0);
        trimMode = intSetting("trimMode", 0);
        featureFlags = intSetting("featureFlags", 1);
        closeStatementsOnFinalize = boolSetting("closeStatementsOnFinalize", false);
        validateOnExecute = boolSetting("validateOnExecute", false);
        resumeResults = boolSetting("resumeResults", true);
        emulateBatch = boolSetting("emulateBatch", false);
        standardDoubleFormat = boolSetting("standardDoubleFormat", false);
        nonNationalTypes = boolSetting("useNonNationalTypes", false);
        dateTimeFormat = connectionProperties.getProperty("dateTimeFormat");
        securityOptions = connectionProperties.getProperty("securityOptions");
        productName = driverName;

        // Named modes match case-insensitively, and "select" counts as extended. Other text is
        // parsed as a number, so "2" gives 2 and "abc" gives 0. Numbers outside 0..2 are kept as
        // they are.
        String mode = connectionProperties.getProperty("failoverMode");
        if (mode == null || mode.equalsIgnoreCase("none")) {
            failoverMode = 0;
        } else if (mode.equalsIgnoreCase("connect")) {
            failoverMode = 1;
        } else if (mode.equalsIgnoreCase("extended") || mode.equalsIgnoreCase("select")) {
            failoverMode = 2;
        } else {
            failoverMode = intSetting("failoverMode", 0);
        }
        // The registry is made only when failover is on, and an existing one is kept.
        if (failoverMode != 0 && statementRegistry == null) {
            statementRegistry = new LinkedHashMap<String, BaseStatement>();
        }

        // Any value other than ReadOnly, misspellings included, counts as read-write (0).
        String intent = connectionProperties.getProperty("applicationIntent");
        if (intent == null) {
            applicationIntent = -1;
        } else if (intent.equalsIgnoreCase("ReadOnly")) {
            applicationIntent = 1;
        } else {
            applicationIntent = 0;
        }

        String auth = connectionProperties.getProperty("authenticationMethod");
        trusted = auth != null && (auth.equalsIgnoreCase("ntlm") || auth.equalsIgnoreCase("ntlmjava")
                || auth.equalsIgnoreCase("ntlm2java") || auth.equalsIgnoreCase("kerberos")
                || auth.equalsIgnoreCase("type2") || auth.equalsIgnoreCase("type4"));
    }

    private int intSetting(String name, int dflt) {
        String v = connectionProperties.getProperty(name);
        if (v == null) {
            return dflt;
        }
        try {
            // Surrounding whitespace is ignored: " 45 " gives 45.
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    private boolean boolSetting(String name, boolean dflt) {
        String v = connectionProperties.getProperty(name);
        return (v == null) ? dflt : v.trim().equalsIgnoreCase("true");
    }

    /*
     * Settings read by statements and values.
     */

    public int defaultLongDataCacheSize() {
        return longDataCacheSize;
    }

    /**
     * -1 means no limit; any other negative size falls back to the default.
     */
    public int normalizeLongDataCacheSize(int requested, int dflt) {
        // Example: 0 and 4096 come back unchanged, -1 stays as no limit, and -5 gives dflt.
        if (requested >= 0 || requested == -1) {
            return requested;
        }
        return dflt;
    }

    public int getInitialBufferSize() {
        return initialBufferSize;
    }

    public int getDefaultBatchSize() {
        return defaultBatchSize;
    }

    public int getTimeZoneMode() {
        return timeZoneMode;
    }

    public int getTrimMode() {
        return trimMode;
    }

    /** -1 when not set, 0 read-write, 1 read-only. */
    public int getApplicationIntent() {
        return applicationIntent;
    }

    public boolean useNonNationalTypes() {
        return nonNationalTypes;
    }

    public String getSecurityOptions() {
        return securityOptions;
    }

    /*
     * The server's version, from the "major.minor.build" text the protocol reports.
     */

    private int versionPart(int index) {
        // Any missing, failed or unparsable part reads as 0. "10.50.1600" gives 10 for index 0 and
        // 50 for index 1; "11" gives 0 for the minor version.
        String version = (protocol == null) ? null : protocolVersion();
        if (version == null) {
            return 0;
        }
        String[] parts = version.trim().split("\\.");
        if (index >= parts.length) {
            return 0;
        }
        try {
            return Integer.parseInt(parts[index].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private String protocolVersion() {
        try {
            // A SQLException from the protocol becomes null here, which versionPart turns into 0.
            return protocol.getServerVersion();
        } catch (SQLException e) {
            return null;
        }
    }

    public int getMajorVersion() {
        return versionPart(0);
    }

    public int getMinorVersion() {
        return versionPart(1);
    }

    /**
     * The server generation: 1 up to major version 7, then one step per major version (8 gives 2,
     * 9 gives 3, 10 and later 4 and up).
     */
    public int getVersionLevel() {
        // Example: major 9 gives 3, major 12 gives 6, and an unknown version (0) gives 1.
        int major = getMajorVersion();
        return (major <= 7) ? 1 : major - 6;
    }

    public boolean isSqlServer() {
        return serverType == 0;
    }

    /**
     * The character set of the connection: codePageOverride when given, else the protocol's.
     */
    public String getCharset() {
        // The override is used even without a protocol. The result is null when neither source
        // gives a value.
        String cs = (connectionProperties == null) ? null : connectionProperties.getProperty("codePageOverride");
        if (cs == null && protocol != null) {
            cs = protocol.getDefaultEncoding();
        }
        return cs;
    }

    public Properties getCharsetProvider() {
        return connectionProperties;
    }

    public boolean isUnicodeEnabled() {
        return protocol != null && protocol.supportsUnicode();
    }

    public boolean usesServerCursors() {
        return protocol != null && protocol.isCursorSupported();
    }

    public boolean supportsBatchUpdates() {
        return protocol != null && protocol.supportsBatchUpdates();
    }

    /**
     * Rows sent in one batch: bounded by the bulk row limit of the connection policy.
     */
    public int getMaxBatchRows() {
        // Negative limits and limits above int range both give Integer.MAX_VALUE; 5000 gives 5000.
        long limit = ConnectionPolicy.getBulkLoadRowLimit();
        return (limit < 0 || limit > Integer.MAX_VALUE) ? Integer.MAX_VALUE : (int) limit;
    }

    /**
     * Marks the connection busy and returns whether it was busy already.
     */
    public synchronized boolean setExecuting(boolean busy) {
        // synchronized makes read-then-write atomic: of two threads calling setExecuting(true),
        // only one sees false.
        boolean previous = executing;
        executing = busy;
        return previous;
    }

    /** Called by the protocol when the server changes the current database. */
    public void setCurrentDatabase(String name) {
        currentDatabase = name;
    }

    public EscapeTranslator getDialect() throws SQLException {
        // The protocol builds a new translator on each call.
        return protocol.createEscapeTranslator();
    }

    /*
     * Generated keys.
     */

    /**
     * The columns named for generated keys, described from the table the INSERT writes to.
     */
    public void describeGeneratedKeyColumns(String sql, String[] names, ColumnList out) throws SQLException {
        // Names match case-insensitively and the first match wins. The first name missing from the
        // table raises 6005 with state 42S22, and the columns added to out before it stay there.
        List<ColumnInfo> columns = insertTargetColumns(sql);
        for (int i = 0; i < names.length; i++) {
            ColumnInfo found = null;
            for (ColumnInfo c : columns) {
                if (c.name.equalsIgnoreCase(names[i])) {
                    found = c;
                    break;
                }
            }
            if (found == null) {
                throw exceptionTranslator.createException(6005, new String[] { names[i] }, "42S22");
            }
            out.addColumn(found);
        }
    }

    /**
     * The columns given by 1-based position in the INSERT's table; their names go to namesOut.
     */
    public void resolveGeneratedKeyColumns(String sql, int[] indexes, String[] namesOut, ColumnList out) throws SQLException {
        List<ColumnInfo> columns = insertTargetColumns(sql);
        // Positions are 1-based: indexes {2} on a table with columns a, b, c gives namesOut {"b"},
        // while 0 or 4 raises 6006.
        for (int i = 0; i < indexes.length; i++) {
            if (indexes[i] < 1 || indexes[i] > columns.size()) {
                throw exceptionTranslator.createException(6006, new String[] { String.valueOf(indexes[i]) }, "42S22");
            }
            ColumnInfo c = columns.get(indexes[i] - 1);
            namesOut[i] = c.name;
            out.addColumn(c);
        }
    }

    private List<ColumnInfo> insertTargetColumns(String sql) throws SQLException {
        // Text that is not an INSERT, or names no table, raises 6069.
        String table = insertTable(sql);
        if (table == null) {
            throw exceptionTranslator.createException(6069, new String[] { "generated keys" });
        }
        String catalog = null;
        String schema = null;
        // Split on '.': a.b.c gives catalog a, schema b and table c, and b.c gives schema b. Any
        // other count of parts uses just the last part and leaves catalog and schema null.
        String[] parts = table.split("\\.");
        if (parts.length == 3) {
            catalog = unquote(parts[0]);
            schema = unquote(parts[1]);
        } else if (parts.length == 2) {
            schema = unquote(parts[0]);
        }
        String name = unquote(parts[parts.length - 1]);
        List<ColumnInfo> columns = new ArrayList<ColumnInfo>();
        // Columns keep the order getColumns returns. The result set is closed even when reading a
        // row fails.
        ResultSet rs = getMetaData().getColumns(catalog, schema, name, null);
        try {
            while (rs.next()) {
                ColumnInfo c = new ColumnInfo(rs.getInt("DATA_TYPE"));
                c.name = rs.getString("COLUMN_NAME");
                c.typeName = rs.getString("TYPE_NAME");
                c.precision = rs.getInt("COLUMN_SIZE");
                c.scale = rs.getInt("DECIMAL_DIGITS");
                c.tableName = name;
                c.schemaName = (schema == null) ? "" : schema;
                c.catalog = (catalog == null) ? "" : catalog;
                columns.add(c);
            }
        } finally {
            rs.close();
        }
        return columns;
    }

    /** The table after INSERT [INTO], or null when the text is no INSERT. */
    private static String insertTable(String sql) {
        // Words split on whitespace and '(': "INSERT INTO t(a,b) VALUES (1)" gives INSERT, INTO,
        // t, a,b), VALUES, 1), so the table is t.
        String[] words = sql.trim().split("[\\s(]+");
        int i = 0;
        // Fewer than two words is no INSERT, and the keyword test ignores case. "INSERT INTO"
        // alone passes here but finds no word after INTO and gives null.
        if (words.length < 2 || !words[i++].equalsIgnoreCase("insert")) {
            return null;
        }
        if (words[i].equalsIgnoreCase("into")) {
            i++;
        }
        return (i < words.length) ? words[i] : null;
    }

    private static String unquote(String name) {
        // Only a fully bracketed or double-quoted name is unwrapped: "[my table]" gives my table,
        // while "[a" is kept as it is.
        if (name.length() >= 2 && ((name.charAt(0) == '[' && name.endsWith("]"))
                || (name.charAt(0) == '"' && name.endsWith("\"")))) {
            return name.substring(1, name.length() - 1);
        }
        return name;
    }

    /*
     * Failover.
     */

    /**
     * A connection-class (08xxx) error is recovered by failover when failover is on. Inside a
     * transaction, which is lost with the session, the connection logs in again but the error is
     * not recovered: the statement fails.
     */
    public boolean isFailoverError(SQLException e) throws SQLException {
        // Only SQL states starting with 08 qualify. A null exception or state, a closed connection
        // or failover mode 0 all give false.
        if (failoverMode == 0 || e == null || closed) {
            return false;
        }
        String state = e.getSQLState();
        if (state == null || !state.startsWith("08")) {
            return false;
        }
        if (hasPendingTransaction()) {
            // Passing null names no failed statement, so every registered statement, the one that
            // failed included, re-runs its result and repositions.
            failover(null);
            return false;
        }
        return true;
    }

    /**
     * Logs in again on a new protocol object and moves every registered statement to it: its
     * settings are replayed and its SQL prepared again. Statements other than the failed one also
     * re-run their open result and go back to their row; the failed one is re-executed by its
     * caller.
     */
    public synchronized void failover(BaseStatement failed) throws SQLException {
        AbstractProtocol old = protocol;
        if (old != null) {
            // The old protocol is discarded first. If the new one cannot be loaded, 6009 is raised
            // and protocol stays null, which isClosed reports as closed.
            old.discard();
        }
        protocol = DriverUtil.loadConnectionImpl(driverName);
        if (protocol == null) {
            throw exceptionTranslator.createException(6009);
        }
        // Dropped so that getMetaData builds the metadata on the new protocol.
        metaData = null;
        // Read before login, because the new session reports its database through
        // setCurrentDatabase and overwrites the field.
        String catalog = currentDatabase;
        login(exceptionTranslator);
        // Only a level set through setTransactionIsolation is restored; 0 means none was set.
        if (transactionIsolation != 0) {
            protocol.setTransactionIsolation(transactionIsolation);
        }
        if (catalog != null) {
            // setCatalog runs USE through a fresh statement on the new protocol and records the
            // name again.
            setCatalog(catalog);
        }
        if (statementRegistry == null) {
            return;
        }
        // The loops work on a snapshot of the registry, and the set keeps a statement registered
        // under several keys to a single pass.
        LinkedHashSet<BaseStatement> statements = new LinkedHashSet<BaseStatement>(statementRegistry.values());
        // First pass: every statement with an implementation is attached to the new protocol, its
        // settings are replayed and its state is reset. preFailoverState keeps the state from
        // before.
        for (BaseStatement s : statements) {
            if (s.statementImpl == null) {
                continue;
            }
            s.preFailoverState = s.state;
            s.statementImpl.attach(protocol, s.warnings);
            s.replayDeferredSettings();
            s.resetAfterFailover();
        }
        // The second pass starts only after every statement is attached again. The failed
        // statement is skipped because its caller re-executes it.
        for (BaseStatement s : statements) {
            if (s != failed && s.statementImpl != null) {
                s.replayResult();
                s.repositionCursor();
            }
        }
    }

    /*
     * Pooling and distributed transactions.
     */

    public boolean hasPendingTransaction() {
        // Under auto-commit this is false without asking the protocol.
        return !autoCommit && protocol != null && protocol.isInTransaction();
    }

    public boolean isNativeSession() {
        return nativeSession;
    }

    public void setNativeSession(boolean nativeSession) {
        this.nativeSession = nativeSession;
    }

    /**
     * While restricted, the connection belongs to a distributed transaction: closing it leaves the
     * transaction to the transaction manager.
     */
    public void setRestrictedMode(boolean restricted) {
        this.restrictedMode = restricted;
    }

    /**
     * Ends the physical connection of a pooled connection.
     */
    public void releaseConnection(boolean restricted) throws SQLException {
        // restricted is set before close, so true keeps close from rolling back an open
        // transaction.
        restrictedMode = restricted;
        close();
    }

    /*
     * Client information.
     */

    public void setClientApplicationName(String value) throws SQLException {
        // Each setter pairs a JDBC client info name with the connection property written by
        // putClientInfo.
        putClientInfo("ApplicationName", "applicationName", value);
    }

    public void setClientUser(String value) throws SQLException {
        putClientInfo("ClientUser", "clientUser", value);
    }

    public void setClientHostName(String value) throws SQLException {
        putClientInfo("ClientHostname", "clientHostName", value);
    }

    public void setClientAccountingInfo(String value) throws SQLException {
        putClientInfo("AccountingInfo", "accountingInfo", value);
    }

    public void setClientProgramID(String value) throws SQLException {
        putClientInfo("ProgramID", "programID", value);
    }

    /**
     * Sends the value to the server and keeps it. Outside applyClientInfo (clientInfoMode 0) the
     * connection property is updated too, so a new login after a failover sends it again.
     */
    private void putClientInfo(String name, String property, String value) throws SQLException {
        // The value goes to the server first. If setOption throws, neither the local copy nor the
        // connection property changes.
        checkOpen();
        protocol.setOption(name, value);
        // A null value removes the local entry but leaves an earlier connection property in place.
        if (value == null) {
            clientInfo.remove(name);
        } else {
            clientInfo.setProperty(name, value);
        }
        if (clientInfoMode != 0 && value != null) {
            connectionProperties.putProperty(property, value);
        }
    }

    @Override
    public void setClientInfo(String name, String value) throws SQLClientInfoException {
        try {
            // Names match case-insensitively but are stored in the standard spelling. After
            // setting "applicationname", getClientInfo("ApplicationName") finds it and
            // getClientInfo("applicationname") does not.
            if ("ApplicationName".equalsIgnoreCase(name)) {
                setClientApplicationName(value);
            } else if ("ClientUser".equalsIgnoreCase(name)) {
                setClientUser(value);
            } else if ("ClientHostname".equalsIgnoreCase(name)) {
                setClientHostName(value);
            } else if ("AccountingInfo".equalsIgnoreCase(name)) {
                setClientAccountingInfo(value);
            } else if ("ProgramID".equalsIgnoreCase(name)) {
                setClientProgramID(value);
            } else {
                // Unknown names raise 6002, and the catch below turns that into a
                // SQLClientInfoException as well.
                throw exceptionTranslator.createException(6002, new String[] { "Connection.setClientInfo" });
            }
        } catch (SQLException e) {
            // Only the failing name is reported, with REASON_UNKNOWN. Message, state, error code
            // and cause are carried over.
            Map<String, ClientInfoStatus> failed = new HashMap<String, ClientInfoStatus>();
            failed.put(name, ClientInfoStatus.REASON_UNKNOWN);
            throw new SQLClientInfoException(e.getMessage(), e.getSQLState(), e.getErrorCode(), failed, e);
        }
    }

    @Override
    public void setClientInfo(Properties properties) throws SQLClientInfoException {
        // Entries are applied one at a time, in no set order. The first failure stops the loop
        // with the earlier entries already sent.
        for (String name : properties.stringPropertyNames()) {
            setClientInfo(name, properties.getProperty(name));
        }
    }

    @Override
    public String getClientInfo(String name) throws SQLException {
        checkOpen();
        return clientInfo.getProperty(name);
    }

    @Override
    public Properties getClientInfo() throws SQLException {
        checkOpen();
        // A copy, so changes made by the caller do not reach the stored values.
        Properties copy = new Properties();
        copy.putAll(clientInfo);
        return copy;
    }

    /*
     * java.sql.Connection.
     */

    private void checkOpen() throws SQLException {
        if (isClosed()) {
            throw exceptionTranslator.createException(6009);
        }
    }

    @Override
    public Statement createStatement() throws SQLException {
        // Defaults: forward-only, read-only and the connection's current holdability.
        return createStatement(ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException {
        return createStatement(resultSetType, resultSetConcurrency, holdability);
    }

    @Override
    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability)
            throws SQLException {
        checkOpen();
        // Type, concurrency and holdability are not checked here; DriverUtil.classCreator receives
        // them as given.
        return DriverUtil.classCreator.createStatement(this, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return prepareStatement(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency)
            throws SQLException {
        return prepareStatement(sql, resultSetType, resultSetConcurrency, holdability);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkOpen();
        // false, null, null: a statement without generated keys.
        return DriverUtil.classCreator.createPreparedStatement(this, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability, false, null, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
        checkOpen();
        // Only the two JDBC constants are accepted; any other value raises 6002.
        if (autoGeneratedKeys != Statement.RETURN_GENERATED_KEYS && autoGeneratedKeys != Statement.NO_GENERATED_KEYS) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.prepareStatement" });
        }
        return DriverUtil.classCreator.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, holdability, autoGeneratedKeys == Statement.RETURN_GENERATED_KEYS,
                null, null);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
        checkOpen();
        // A null or empty index list raises 6069 instead of preparing without keys.
        if (columnIndexes == null || columnIndexes.length == 0) {
            throw exceptionTranslator.createException(6069, new String[] { "Connection.prepareStatement" });
        }
        ColumnList keys = new ColumnList();
        String[] names = new String[columnIndexes.length];
        // Key columns are looked up in the metadata before the statement is created, so an unknown
        // table or a bad index fails here.
        resolveGeneratedKeyColumns(sql, columnIndexes, names, keys);
        return DriverUtil.classCreator.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, holdability, true, keys, names);
    }

    @Override
    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
        checkOpen();
        if (columnNames == null || columnNames.length == 0) {
            throw exceptionTranslator.createException(6069, new String[] { "Connection.prepareStatement" });
        }
        ColumnList keys = new ColumnList();
        describeGeneratedKeyColumns(sql, columnNames, keys);
        return DriverUtil.classCreator.createPreparedStatement(this, sql, ResultSet.TYPE_FORWARD_ONLY,
                ResultSet.CONCUR_READ_ONLY, holdability, true, keys, columnNames);
    }

    @Override
    public CallableStatement prepareCall(String sql) throws SQLException {
        return prepareCall(sql, ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_READ_ONLY, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException {
        return prepareCall(sql, resultSetType, resultSetConcurrency, holdability);
    }

    @Override
    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency,
            int resultSetHoldability) throws SQLException {
        checkOpen();
        return DriverUtil.classCreator.createCallableStatement(this, sql, resultSetType, resultSetConcurrency,
                resultSetHoldability);
    }

    /**
     * The statement as the server would run it, escapes translated by the protocol.
     */
    @Override
    public String nativeSQL(String sql) throws SQLException {
        checkOpen();
        // A null from the protocol returns the text unchanged.
        String nativeSql = protocol.getNativeSql(sql);
        return (nativeSql == null) ? sql : nativeSql;
    }

    @Override
    public void setAutoCommit(boolean autoCommit) throws SQLException {
        checkOpen();
        // Setting the current value again does nothing and keeps the savepoints. A change goes to
        // the server first; the field and savepoints change only if that call succeeds.
        if (autoCommit != this.autoCommit) {
            protocol.setAutoCommit(autoCommit);
            this.autoCommit = autoCommit;
            savepoints.clear();
        }
    }

    @Override
    public boolean getAutoCommit() throws SQLException {
        checkOpen();
        return autoCommit;
    }

    @Override
    public void commit() throws SQLException {
        checkOpen();
        // Savepoints are cleared only after the server commit succeeds.
        protocol.commit();
        savepoints.clear();
    }

    @Override
    public void rollback() throws SQLException {
        checkOpen();
        protocol.rollback();
        savepoints.clear();
    }

    /**
     * Closes the statements opened on the connection, rolls back a local transaction (a
     * restricted connection leaves it to the transaction manager) and ends the protocol.
     */
    @Override
    public void close() throws SQLException {
        // A second call returns at once. closed is set first, so a failure part way still leaves
        // the connection closed.
        if (closed) {
            return;
        }
        closed = true;
        SQLException first = null;
        if (openStatements != null) {
            // Iterates a copy, so changes to openStatements while statements close do not disturb
            // the loop; the list is emptied afterwards.
            for (BaseStatement s : new ArrayList<BaseStatement>(openStatements)) {
                try {
                    s.close();
                } catch (SQLException e) {
                    // Each failure is chained and closing goes on. The first exception is thrown
                    // at the end with the rest linked through setNextException.
                    first = chain(first, e);
                }
            }
            openStatements.clear();
        }
        if (statementRegistry != null) {
            statementRegistry.clear();
        }
        // mode 1 marks a protocol already ended by abort or an earlier close, which is not touched
        // again.
        if (protocol != null && protocol.mode != 1) {
            try {
                // Rolls back only a local transaction that is open under manual commit, and never
                // in restricted mode.
                if (!restrictedMode && !autoCommit && protocol.isInTransaction()) {
                    protocol.rollback();
                }
            } catch (SQLException e) {
                first = chain(first, e);
            }
            try {
                protocol.onClose();
            } catch (SQLException e) {
                first = chain(first, e);
            }
            // Runs even after onClose failed, so the protocol is always marked ended.
            protocol.markClosed();
            protocol.mode = 1;
        }
        if (first != null) {
            throw first;
        }
    }

    private static SQLException chain(SQLException first, SQLException next) {
        if (first == null) {
            return next;
        }
        first.setNextException(next);
        return first;
    }

    @Override
    public boolean isClosed() throws SQLException {
        // Closed when flagged here, when no protocol was loaded, or when the protocol was ended by
        // abort or close.
        return closed || protocol == null || protocol.mode == 1;
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        checkOpen();
        if (metaData == null) {
            // Built once per protocol and cached; failover clears the cache.
            BaseDatabaseMetaData2 impl = protocol.createMetaDataImpl();
            impl.configure(this);
            metaData = DriverUtil.classCreator.createDatabaseMetaData(this, impl);
        }
        return metaData;
    }

    @Override
    public void setReadOnly(boolean readOnly) throws SQLException {
        checkOpen();
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() throws SQLException {
        checkOpen();
        // True when either the client flag or the protocol says so, so setReadOnly(false) cannot
        // override a protocol that reports read-only.
        return readOnly || protocol.isReadOnly();
    }

    /**
     * Switches the current database; the protocol reports the change back through
     * setCurrentDatabase.
     */
    @Override
    public void setCatalog(String catalog) throws SQLException {
        checkOpen();
        // null is ignored without error.
        if (catalog == null) {
            return;
        }
        Statement s = createStatement();
        try {
            // The name is quoted by the protocol before USE. currentDatabase changes only after
            // the statement succeeds.
            s.execute("USE " + protocol.quoteIdentifier(catalog));
        } finally {
            s.close();
        }
        currentDatabase = catalog;
    }

    @Override
    public String getCatalog() throws SQLException {
        checkOpen();
        // Falls back to the protocol's database name until a change has been recorded.
        return (currentDatabase != null) ? currentDatabase : protocol.getDatabaseName();
    }

    @Override
    public void setTransactionIsolation(int level) throws SQLException {
        checkOpen();
        // The four JDBC levels and 4096 are accepted. Anything else raises 6002 before the server
        // is contacted, and the field is set only after the protocol call succeeds.
        switch (level) {
        case Connection.TRANSACTION_READ_UNCOMMITTED:
        case Connection.TRANSACTION_READ_COMMITTED:
        case Connection.TRANSACTION_REPEATABLE_READ:
        case Connection.TRANSACTION_SERIALIZABLE:
        case 4096:
            break;
        default:
            throw exceptionTranslator.createException(6002, new String[] { "Connection.setTransactionIsolation" });
        }
        protocol.setTransactionIsolation(level);
        transactionIsolation = level;
    }

    @Override
    public int getTransactionIsolation() throws SQLException {
        checkOpen();
        int level = protocol.getTransactionIsolation();
        // The protocol's level wins. If it reports 0, the last level set here is used, then the
        // metadata default. Example: protocol 0 and an earlier level of 8 give 8.
        return (level != 0) ? level : (transactionIsolation != 0) ? transactionIsolation : getMetaData().getDefaultTransactionIsolation();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        checkOpen();
        return warnings.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        checkOpen();
        warnings.clear();
    }

    @Override
    public Map<String, Class<?>> getTypeMap() throws SQLException {
        checkOpen();
        return typeMap;
    }

    @Override
    public void setTypeMap(Map<String, Class<?>> map) throws SQLException {
        checkOpen();
        // null resets to an empty map; any other map is kept as given, not copied.
        typeMap = (map == null) ? new HashMap<String, Class<?>>() : map;
    }

    @Override
    public void setHoldability(int holdability) throws SQLException {
        checkOpen();
        // Only the two JDBC holdability constants are accepted.
        if (holdability != ResultSet.HOLD_CURSORS_OVER_COMMIT && holdability != ResultSet.CLOSE_CURSORS_AT_COMMIT) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.setHoldability" });
        }
        this.holdability = holdability;
    }

    @Override
    public int getHoldability() throws SQLException {
        checkOpen();
        return holdability;
    }

    /*
     * Savepoints: SAVE TRANSACTION / ROLLBACK TRANSACTION to a name, inside a local transaction.
     */

    @Override
    public Savepoint setSavepoint() throws SQLException {
        // The counter is advanced before the open and auto-commit checks, so a refused call still
        // uses up a number.
        return addSavepoint(new SavepointImpl(++savepointCounter, null));
    }

    @Override
    public Savepoint setSavepoint(String name) throws SQLException {
        if (name == null) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.setSavepoint" });
        }
        // Named savepoints carry id 0, which getSavepointId refuses to hand out.
        return addSavepoint(new SavepointImpl(0, name));
    }

    private Savepoint addSavepoint(SavepointImpl sp) throws SQLException {
        checkOpen();
        // Savepoints need a transaction, so auto-commit mode raises 6002. The savepoint is listed
        // only after SAVE TRANSACTION succeeds.
        if (autoCommit) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.setSavepoint" });
        }
        runInternal("SAVE TRANSACTION " + protocol.quoteIdentifier(sp.serverName()));
        savepoints.add(sp);
        return sp;
    }

    @Override
    public void rollback(Savepoint savepoint) throws SQLException {
        checkOpen();
        // indexOf uses equals, which SavepointImpl inherits from Object, so only the object
        // setSavepoint returned matches. A savepoint cleared by commit is no longer found.
        int i = savepoints.indexOf(savepoint);
        if (i < 0) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.rollback" });
        }
        // The target stays in the list and can be rolled back to again.
        runInternal("ROLLBACK TRANSACTION " + protocol.quoteIdentifier(savepoints.get(i).serverName()));
        // Savepoints set after this one are gone.
        while (savepoints.size() > i + 1) {
            savepoints.remove(savepoints.size() - 1);
        }
    }

    /**
     * The server has no release: the savepoint is only forgotten (with those set after it).
     */
    @Override
    public void releaseSavepoint(Savepoint savepoint) throws SQLException {
        checkOpen();
        int i = savepoints.indexOf(savepoint);
        if (i < 0) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.releaseSavepoint" });
        }
        // Removes the target and every later savepoint; nothing is sent to the server.
        while (savepoints.size() > i) {
            savepoints.remove(savepoints.size() - 1);
        }
    }

    private void runInternal(String sql) throws SQLException {
        // A throwaway statement, closed even when execute fails.
        Statement s = createStatement();
        try {
            s.execute(sql);
        } finally {
            s.close();
        }
    }

    private static final class SavepointImpl implements Savepoint {
        private final int id;
        private final String name;

        SavepointImpl(int id, String name) {
            this.id = id;
            this.name = name;
        }

        String serverName() {
            // Unnamed savepoint 3 is sent as SP3; a named one uses its name, quoted by the caller.
            return (name != null) ? name : "SP" + id;
        }

        @Override
        public int getSavepointId() throws SQLException {
            if (name != null) {
                throw new SQLException("A named savepoint has no id.", "HY000");
            }
            return id;
        }

        @Override
        public String getSavepointName() throws SQLException {
            if (name == null) {
                throw new SQLException("An unnamed savepoint has no name.", "HY000");
            }
            return name;
        }
    }

    /*
     * Large objects and structured types.
     */

    @Override
    public Clob createClob() throws SQLException {
        checkOpen();
        // Starts from an empty reader; the connection and factory are handed over for its later
        // work.
        return new ClobImpl(new ClobReaderSource(exceptionTranslator, new StringReader("")), this, exceptionTranslator);
    }

    @Override
    public Blob createBlob() throws SQLException {
        checkOpen();
        // Blob content is held in a PagedTempBuffer rather than a fixed array.
        return new BinaryBlob(new BlobSource(exceptionTranslator, new PagedTempBuffer()), this, exceptionTranslator);
    }

    @Override
    public NClob createNClob() throws SQLException {
        checkOpen();
        return new NClobValue(new ClobReaderSource(exceptionTranslator, new StringReader("")), this, exceptionTranslator);
    }

    @Override
    public SQLXML createSQLXML() throws SQLException {
        checkOpen();
        return new SqlXmlImpl(this, exceptionTranslator);
    }

    @Override
    public Array createArrayOf(String typeName, Object[] elements) throws SQLException {
        checkOpen();
        // The protocol gives null for a type it cannot build, which becomes error 6003.
        Array a = protocol.createArray(typeName, elements);
        if (a == null) {
            throw exceptionTranslator.createException(6003, new String[] { "Connection.createArrayOf" });
        }
        return a;
    }

    @Override
    public Struct createStruct(String typeName, Object[] attributes) throws SQLException {
        checkOpen();
        Struct s = protocol.createStruct(typeName, attributes);
        if (s == null) {
            throw exceptionTranslator.createException(6003, new String[] { "Connection.createStruct" });
        }
        return s;
    }

    /*
     * Validity, schema, abort and network timeout.
     */

    @Override
    public boolean isValid(int timeout) throws SQLException {
        // A negative timeout raises 6002 even on a closed connection. A closed connection gives
        // false without contacting the server.
        if (timeout < 0) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.isValid" });
        }
        if (isClosed()) {
            return false;
        }
        return protocol.testConnection(timeout);
    }

    /**
     * The server has no session schema to switch; the request is accepted and ignored, as JDBC
     * allows.
     */
    @Override
    public void setSchema(String schema) throws SQLException {
        checkOpen();
    }

    @Override
    public String getSchema() throws SQLException {
        checkOpen();
        return protocol.getDefaultSchema();
    }

    /**
     * Marks the connection closed at once and releases it on the executor.
     */
    @Override
    public void abort(Executor executor) throws SQLException {
        // A null executor raises 6002 first, even on a closed connection; a closed one then
        // returns quietly.
        if (executor == null) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.abort" });
        }
        if (isClosed()) {
            return;
        }
        // The task works on the protocol captured now, not on whatever the field holds when it
        // runs. closed is set at once, so isClosed is true before the executor runs.
        final AbstractProtocol aborted = protocol;
        closed = true;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                aborted.discard();
                aborted.mode = 1;
            }
        });
    }

    @Override
    public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
        checkOpen();
        if (milliseconds < 0) {
            throw exceptionTranslator.createException(6002, new String[] { "Connection.setNetworkTimeout" });
        }
        // Stored in milliseconds, unlike the socketTimeout property. Without a socket it is only
        // kept, and a later failover login applies it.
        socketTimeout = milliseconds;
        if (protocol.getSocket() != null) {
            try {
                protocol.setSocketTimeout(milliseconds);
            } catch (Exception e) {
                throw exceptionTranslator.createException(6105, new String[] { String.valueOf(e.getMessage()) }, "08001");
            }
        }
    }

    @Override
    public int getNetworkTimeout() throws SQLException {
        checkOpen();
        return socketTimeout;
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Only this object itself is returned; no wrapped object is searched.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw exceptionTranslator.createException(6002, new String[] { "Connection.unwrap" });
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this);
    }
}
