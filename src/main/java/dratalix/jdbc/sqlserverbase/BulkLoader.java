/*
 * Keeps the bulk-transfer settings of one connection and turns them into a configured BulkCopy for
 * loads or a BulkExporter for exports. Setters check their values and store them in fields. The
 * load, export and validateTableFromFile methods read those fields, build a RecordSource from a
 * column file or a ResultSet, and run the transfer while holding the connection's monitor. One
 * BulkCopy is created on the first load and reset for each later one, and a shared WarningChain
 * collects warnings from loader and exporter alike. validateTableFromFile compares the columns
 * described by a configuration file with the table's metadata, and validateColumn adds numbered
 * messages to a Properties object that the caller receives.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.File;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Properties;

import dratalix.jdbc.extensions.DDBulkLoad;
import dratalix.jdbcspysqlserver.SpyResultSet;
import dratalix.jdbcx.sqlserverbase.PooledResultSetBase;

/**
 * Settings persist between calls, so one instance can run several loads, exports and validations
 * in sequence with the same or changed options; each transfer reads the field values current at
 * call time.
 */
public class BulkLoader implements DDBulkLoad
{
    private static String footprint = "$Revision: #5 $";

    /**
     * Set by the constructor and cleared by close. The guard at the top of each accessor throws
     * 6009 when it is null, when its protocol is null, or when the protocol mode is 1.
     */
    BaseConnection connection;
    /**
     * Kept after close, so the 6009 exception can still be built once connection is null.
     */
    ExceptionFactory errors;
    /**
     * Handed to each BulkCopy and BulkExporter run, so the warnings they raise are read back
     * through getWarnings and removed through clearWarnings.
     */
    protected WarningChain warnings;

    /**
     * Zero by default. export(File) applies it as the query timeout only when positive, and both
     * load paths pass it to BulkCopy unchanged.
     */
    long timeout;

    String tableName;

    /**
     * Both thresholds are held in bytes: the setters multiply a kilobyte count by 1024 (8 becomes
     * 8192) and keep -1 unchanged. Of the transfers here, only export passes them on.
     */
    long characterThreshold;
    long binaryThreshold;
    /**
     * Both tolerances default to -1. setErrorTolerance accepts -1 or any non-negative value.
     * setWarningTolerance accepts only non-negative values, so after construction setProperties is
     * the only way to set -1 for warnings.
     */
    long errorTolerance;
    long warningTolerance;

    /**
     * Charset name for exported text. It starts as the protocol's default encoding, and
     * setCodePage accepts only names that ColumnFileReader.findCharset resolves.
     */
    String codePage;

    /**
     * Narrowed to int when load(File) hands it to ColumnFileReader.
     */
    long readBufferSize;
    /**
     * Starts from the connection's default batch size. setBatchSize rejects both zero and
     * negatives with error 6002.
     */
    long batchSize;

    /**
     * One by default. The same value is handed to the column reader, the RecordSource and the
     * BulkCopy.
     */
    long startPosition;
    /**
     * Long.MAX_VALUE marks no row limit. setNumRows turns -1 into it and getNumRows turns it back
     * into -1, while getProperties reports the raw number.
     */
    long numRows;

    /**
     * Log and discard file names are stored without checks. The discard name is used only by
     * load(File); load(ResultSet) always hands null to the loader.
     */
    String logFile;
    String discardFile;
    /**
     * Column layout file that ColumnFileReader reads in load(File); validateTableFromFile requires
     * it.
     */
    String configFile;
    /**
     * Operation name given to BulkCopy on every load; getProperties reports it only for one
     * database product name prefix.
     */
    String operation;

    /**
     * Both delimiter setters reject a value that is blank after trimming, that begins with a
     * double quote or curly brace, or where one delimiter is a prefix of the other. setProperties
     * also goes through these setters for delimiters.
     */
    String recordDelimiter = BulkExporter.DEFAULT_RECORD_DELIMITER;
    String fieldDelimiter = BulkExporter.DEFAULT_FIELD_DELIMITER;

    /**
     * Null until the first load. Later loads call reset on the same instance instead of creating a
     * new one, and close does not release it.
     */
    BulkCopy loader;

    /**
     * Next key for validationWarnings. Each message is stored under the current count as a string,
     * so keys run 0, 1, 2 in the order the messages are added.
     */
    private int warningCount;
    /**
     * Replaced with an empty Properties on each validateTableFromFile call, then filled by that
     * method and validateColumn. validateColumn is only called after that assignment.
     */
    private Properties validationWarnings;

    /**
     * Starts as the protocol's transaction isolation value and reaches BulkCopy unchanged; no
     * setter changes it, only setProperties does.
     */
    int bulkLoadOptions;

    public BulkLoader(BaseConnection conn) {
        // The exception factory is taken from the connection, so a null connection fails here.
        this.connection = conn;
        this.errors = connection.getExceptionFactory();

        this.timeout = 0;

        // Defaults equal 4096 bytes, the unit the threshold setters store, which is what
        // setCharacterThreshold(4) would produce.
        this.characterThreshold = 4*1024;
        this.binaryThreshold = 4*1024;

        // -1 is the value setErrorTolerance exempts from the non-negative check; it goes unchanged
        // to BulkCopy and BulkExporter.
        this.errorTolerance = -1;
        this.warningTolerance = -1;

        this.readBufferSize = 2048;
        this.batchSize = conn.getDefaultBatchSize();
        this.startPosition = 1;
        this.numRows = Long.MAX_VALUE;
        this.bulkLoadOptions = conn.protocol.getTransactionIsolation();
        this.operation="insert";

        // Any failure while building the warning chain is swallowed, so warnings can stay null.
        // In that case setTimeout, getWarnings and clearWarnings would throw NullPointerException.
        try {
            this.warnings = new WarningChain(errors.getMessages());
        }
        catch (Exception e) {}

        // Runs even when creating the warning chain failed, because that failure is caught just
        // above.
        codePage = conn.protocol.getDefaultEncoding();
    }

    /**
     * Only drops the connection reference. Afterwards every guarded accessor and transfer throws
     * 6009, while the delimiter getters and setters still work because they never check the
     * connection.
     */
    public void close()
    {
        this.connection = null;
    }

    public long getTimeout() throws SQLException {
        // This guard recurs in each public method except the delimiter accessors. A closed loader,
        // a connection without a protocol, or protocol mode 1 all produce error 6009 before any
        // field is touched.
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return timeout;
    }

    public void setTimeout(long timeout) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // When the protocol reports no catalog support, the timeout is left unchanged and warning
        // 6003, naming setTimeout, is added to the chain instead of throwing.
        if (!connection.protocol.supportsCatalogs()) {
            String[] args = { "setTimeout" };
            warnings.addWarning(6003, args);
        }
        else {
            // Zero is accepted; export(File) then sets no query timeout.
            checkNonNegative("DDBulkLoad.setTimeout", timeout);
            this.timeout = timeout;
        }
    }

    // Table name
    public String getTableName() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return tableName;
    }

    public void setTableName(String tableName) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        this.tableName = tableName;
    }

    // Character buffer threshold
    public long getCharacterThreshold() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return characterThreshold;
    }

    public void setCharacterThreshold(long characterThreshold) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // -1 is stored without scaling, so the getter returns -1 again. Any other value must be
        // non-negative and is stored in bytes, e.g. 16 gives 16384. The multiplication uses long
        // arithmetic and wraps for inputs above Long.MAX_VALUE / 1024.
        if (characterThreshold != -1) {
            checkNonNegative("DDBulkLoad.setCharacterThreshold", characterThreshold);
            this.characterThreshold = characterThreshold * 1024;
        }
        else {
            this.characterThreshold = characterThreshold;
        }
    }

    // Binary buffer threshold
    public long getBinaryThreshold() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return binaryThreshold;
    }

    public void setBinaryThreshold(long binaryThreshold) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Same rule as the character threshold: -1 is kept, and any other value is kilobytes times
        // 1024, so 2 is stored as 2048.
        if (binaryThreshold != -1) {
            checkNonNegative("DDBulkLoad.setBinaryThreshold", binaryThreshold);
            this.binaryThreshold = binaryThreshold * 1024;
        }
        else {
            this.binaryThreshold = binaryThreshold;
        }
    }

    // Error tolerance
    public long getErrorTolerance() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return errorTolerance;
    }

    public void setErrorTolerance(long errorTolerance) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // -1 skips the check, while -2 or lower throws 6002 naming setErrorTolerance.
        if (errorTolerance != -1) {
            checkNonNegative("DDBulkLoad.setErrorTolerance", errorTolerance);
        }
        this.errorTolerance = errorTolerance;
    }

    // Warning tolerance
    public long getWarningTolerance() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return warningTolerance;
    }

    public void setWarningTolerance(long warningTolerance) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Unlike setErrorTolerance, -1 gets no exemption here and throws 6002.
        checkNonNegative("DDBulkLoad.setWarningTolerance", warningTolerance);
        this.warningTolerance = warningTolerance;
    }

    // Data code page
    public String getCodePage() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return codePage;
    }

    public void setCodePage(String codePage) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // The name is stored only if findCharset resolves it. Otherwise 6170 is thrown with the
        // rejected name, and the previous code page stays.
        if (ColumnFileReader.findCharset(codePage) != null)
            this.codePage = codePage;
        else {
            String[] args = { codePage };
            throw errors.createException(6170, args);
        }
    }

    // Read buffer size
    public long getReadBufferSize() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return readBufferSize;
    }

    public void setReadBufferSize(long readBufferSize) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        checkNonNegative("DDBulkLoad.setReadBufferSize", readBufferSize);
        this.readBufferSize = readBufferSize;
    }

    // Batch size
    public long getBatchSize() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return batchSize;
    }

    public void setBatchSize(long batchSize) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Negative sizes fail first in checkNonNegative. Zero passes that check and is rejected
        // here with the same error code and argument.
        checkNonNegative("DDBulkLoad.setBatchSize", batchSize);
        if (batchSize == 0) {
            String[] msgArgs = new String[1];
            msgArgs[0] = "DDBulkLoad.setBatchSize";
            throw errors.createException(6002, msgArgs);
        }
        this.batchSize = batchSize;
    }

    // Start position
    public long getStartPosition() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return startPosition;
    }

    public void setStartPosition(long startPosition) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Zero is accepted even though the default is 1, and the value is not checked against
        // numRows.
        checkNonNegative("DDBulkLoad.setStartPosition", startPosition);
        this.startPosition = startPosition;
    }

    // Number of rows
    public long getNumRows() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Maps the internal no-limit marker back to -1, the form setNumRows accepts.
        if (numRows == Long.MAX_VALUE)
            return -1;
        return numRows;
    }

    public void setNumRows(long numRows) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // -1 means no limit and is stored as Long.MAX_VALUE; other negative values throw 6002.
        if (numRows == -1) {
            this.numRows = Long.MAX_VALUE;
        }
        else {
            checkNonNegative("DDBulkLoad.setNumRows", numRows);
            this.numRows = numRows;
        }
    }

    // Log file name
    public String getLogFile() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return logFile;
    }

    public void setLogFile(String fileName) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // The file is not checked here; BulkCopy and BulkExporter receive the name as it is.
        this.logFile = fileName;
    }

    // Discard file name
    public String getDiscardFile() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return discardFile;
    }

    public void setDiscardFile(String fileName) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        this.discardFile = fileName;
    }

    // Configuration file name
    public String getConfigFile() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        return configFile;
    }

    public void setConfigFile(String fileName) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        this.configFile = fileName;
    }

    // Miscellaneous properties
    public Properties getProperties() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // A new Properties on each call, so editing it has no effect on this loader until it is
        // passed to setProperties.
        Properties p = new Properties();
        // String entries are added only when non-null, because Properties, being a Hashtable,
        // throws NullPointerException for a null value.
        if (tableName != null)
            p.put("TableName", tableName);
        if (codePage != null)
            p.put("Codepage", codePage);
        if (logFile != null)
            p.put("LogFile", logFile);
        if (discardFile != null)
            p.put("DiscardFile", discardFile);
        if (configFile != null)
            p.put("ConfigFile", configFile);
        // Numbers go in as decimal strings of the stored values: thresholds appear in bytes, and
        // an unlimited row count appears as the digits of Long.MAX_VALUE. setProperties stores
        // them back without scaling, so a round trip keeps them equal.
        p.put("Timeout", String.valueOf(timeout));
        p.put("StartPosition", String.valueOf(startPosition));
        p.put("NumRows", String.valueOf(numRows));
        p.put("BinaryThreshold", String.valueOf(binaryThreshold));
        p.put("CharacterThreshold", String.valueOf(characterThreshold));
        p.put("ErrorTolerance", String.valueOf(errorTolerance));
        p.put("WarningTolerance", String.valueOf(warningTolerance));
        p.put("ReadBufferSize", String.valueOf(readBufferSize));
        p.put("BatchSize", String.valueOf(batchSize));
        p.put("BulkLoadOptions", String.valueOf(bulkLoadOptions));
        p.put("BulkLoadFieldDelimiter", fieldDelimiter);
        p.put("BulkLoadRecordDelimiter", recordDelimiter);
        // Queries database metadata on each call. Operation is included only when the product name
        // starts with the literal prefix tested here.
        if (connection.getMetaData().getDatabaseProductName().startsWith("Salesforce")){
        	p.put("Operation", operation);
        }
        return p;
    }

    public void setProperties(Properties p) throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // A null argument leaves every setting unchanged.
        if (p != null) {

            String key, value="";
    		// Keys match case-insensitively, and unknown keys are ignored. Except for the
    		// delimiters, values are stored without the setters' checks or kilobyte scaling, and a
    		// malformed number throws NumberFormatException, not SQLException. Names come in
    		// hash-table order, not insertion order, so when both delimiters are given, the order
    		// of the two setter calls is not fixed.
    		Enumeration<?> enm = p.propertyNames();
    		while (enm.hasMoreElements()) {
    			key = (String)enm.nextElement();
   				value = p.getProperty(key);
   				if (key.equalsIgnoreCase("TableName"))
   					this.tableName = value;
   				else if (key.equalsIgnoreCase("Codepage"))
   					this.codePage = value;
   				else if (key.equalsIgnoreCase("Timeout"))
   					this.timeout = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("LogFile"))
   					this.logFile = value;
   				else if (key.equalsIgnoreCase("DiscardFile"))
   					this.discardFile = value;
   				else if (key.equalsIgnoreCase("ConfigFile"))
   					this.configFile = value;
   				else if (key.equalsIgnoreCase("StartPosition"))
   					this.startPosition = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("NumRows"))
   					this.numRows = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("BinaryThreshold"))
   					this.binaryThreshold = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("CharacterThreshold"))
   					this.characterThreshold = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("ErrorTolerance"))
   					this.errorTolerance = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("warningTolerance"))
   					this.warningTolerance = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("ReadBufferSize"))
   					this.readBufferSize = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("BatchSize"))
                    this.batchSize = Long.parseLong(value);
   				else if (key.equalsIgnoreCase("BulkLoadOptions"))
                    this.bulkLoadOptions = Integer.parseInt(value);
   				else if (key.equalsIgnoreCase("Operation"))
                    this.operation = value;
   				else if (key.equalsIgnoreCase("BulkLoadRecordDelimiter"))
   					setBulkLoadRecordDelimiter (value);
   				else if (key.equalsIgnoreCase("BulkLoadFieldDelimiter"))
					setBulkLoadFieldDelimiter (value);
   			}
        }
    }

    // Bulk load from file
    public long load(File file) throws SQLException {
        // Declared outside the try so the finally block can close the reader when any later step
        // throws.
        ColumnFileReader source = null;
        RecordSource reader;

        // Access is checked before the null-file test, so a refused connection fails with 6171 or
        // 6172 even when the file is null.
        checkAccess(); // Throws SQLException if access not allowed

        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // A null file is rejected with 6169 before any reader is created.
        if (file == null)
            throw errors.createException(6169);
        // Holding the connection's monitor keeps any other code that synchronizes on the same
        // connection from running while the file is read and the copy executes.
        synchronized (connection) {
            try {
                source = new ColumnFileReader(connection, recordDelimiter, fieldDelimiter);
                // All reader settings are applied before open() is called.
                source.setConfigFile(configFile);
                source.setSourceFile(file);
                source.setReadBufferSize((int) readBufferSize);
                source.setNumRows(numRows);
                source.setStartPosition(startPosition);

                source.open();
                // The RecordSource wraps the opened reader and gets the same start position and
                // row limit that were already given to the reader.
                reader = RecordSource.create(source, connection.connectionProperties);
                reader.setStartPosition(startPosition);
                reader.setNumRows(numRows);

                // The first load creates the BulkCopy through the protocol, and later loads reuse
                // it after reset. Every setting below is therefore passed again before execute.
                if (loader == null)
                    loader = connection.protocol.createBulkCopy();
                else
                    loader.reset();

                loader.setTableName(tableName);
                loader.setBatchSize(batchSize);
                loader.setSource(reader);
                loader.setLogFile(this.logFile);
                loader.setDiscardFile(discardFile);
                loader.setErrorTolerance(errorTolerance);
                loader.setWarningTolerance(warningTolerance);
                loader.setWarningChain(warnings);
                loader.setBulkLoadOptions(bulkLoadOptions);
                loader.setStartPosition(startPosition);
                loader.setFile(file);
                loader.setTimeout(timeout);
                loader.setOperation(operation);
                // The value from execute is returned unchanged, and the finally block still closes
                // the reader when execute throws.
                return loader.execute();
            }
            finally {
                // Closes the column reader on success or failure; the BulkCopy stays for reuse.
                if (source != null) {
                    source.close();
                    source = null;
                }
            }
        }
    }

    public long load(ResultSet rset) throws SQLException {
        RecordSource reader;

        checkAccess(); // Throws SQLException if access not allowed

        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        if (rset == null)
            throw errors.createException(6169);

        // Unwraps at most one spy wrapper and then one pooled wrapper, in that order, to reach the
        // driver's own result set for the same-connection test. The RecordSource still reads the
        // rset it was given.
        ResultSet target = rset;
        if (target instanceof SpyResultSet)
            target = ((SpyResultSet) target).resultSet;
        if (target instanceof PooledResultSetBase)
            target = ((PooledResultSetBase) target).delegate;

        // A result set of this same connection cannot be the source.
        if (target instanceof ServerResultSet && ((ServerResultSet) target).connection == this.connection)
            throw errors.createException(6178);

        // The monitor is taken only after the checks, so the 6178 test runs without it.
        synchronized (connection) {

            reader = RecordSource.create(rset, connection.connectionProperties);
            reader.setStartPosition(startPosition);
            reader.setNumRows(numRows);

            if (loader == null)
                loader = connection.protocol.createBulkCopy();
            else
                loader.reset();

            loader.setTableName(tableName);
            loader.setBatchSize(batchSize);
            loader.setSource(reader);
            loader.setLogFile(logFile);
            // A ResultSet load never gets a discard file, whatever discardFile holds.
            loader.setDiscardFile(null);
            loader.setErrorTolerance(errorTolerance);
            loader.setWarningTolerance(warningTolerance);
            loader.setWarningChain(warnings);
            loader.setStartPosition(startPosition);
            loader.setTimeout(timeout);
            loader.setBulkLoadOptions(bulkLoadOptions);
            loader.setOperation(operation);

            // The result set is not closed here; the caller still owns it.
            return loader.execute();
        }
    }

    /**
     * new File throws NullPointerException for a null name, so a null fileName never reaches the
     * 6169 check.
     */
    public long load(String fileName) throws SQLException {
        return load(new File(fileName));
    }

    /**
     * As with load(String), a null name fails in the File constructor.
     */
    public long export(String fileName) throws SQLException {
        return export(new File(fileName));
    }

    public long export(ResultSet rset, File file) throws SQLException {
        RecordSource rdr;
        BulkExporter exporter;

        checkAccess(); // Throws SQLException if access not allowed

        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // A null result set and a null file give the same error, 6169.
        if (rset == null || file == null)
            throw errors.createException(6169);
        synchronized (connection) {

            // Unlike the load paths, no start position or row limit is applied to this source.
            rdr = RecordSource.create(rset, connection.connectionProperties);

            // A new exporter is built on each call with the current delimiters, and the thresholds
            // and code page are passed only here.
            exporter = new BulkExporter(recordDelimiter, fieldDelimiter);
            exporter.setBinaryThreshold(binaryThreshold);
            exporter.setCharacterThreshold(characterThreshold);
            exporter.setErrorTolerance(errorTolerance);
            exporter.setWarningTolerance(warningTolerance);
            exporter.setLogFile(logFile);
            exporter.setCodePage(codePage);
            exporter.setWarningChain(warnings);
            exporter.setDatabaseProductName(connection.getMetaData().getDatabaseProductName());

            // Writes to the file's absolute path, so a relative name resolves against the process
            // working directory at call time.
            return exporter.export(file.getAbsolutePath(), rdr, ConnectionPolicy.getDefault());
        }
    }

    public long export(File file) throws SQLException {

        checkAccess(); // Throws SQLException if access not allowed

        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        if (file == null)
            throw errors.createException(6169);

        synchronized (connection) {

            BaseStatement stmt = null;
            ResultSet rset = null;

            try {
                String sqlstr = "select * from  " + tableName;

                stmt = (BaseStatement) connection.createStatement();
                // Only a positive timeout is applied, and the int cast narrows values above
                // Integer.MAX_VALUE.
                if (timeout > 0)
                    stmt.setQueryTimeout((int) timeout);
                rset = stmt.executeQuery(sqlstr);

                // This nested call takes the monitor already held. Java monitors are reentrant, so
                // it does not block, and it repeats the access and argument checks.
                return export(rset, file);
            }
            catch (SQLException e) {
                // SQLSTATE HYT00 signals a timeout and is rethrown as driver error 6161. Any other
                // SQLException, including those from the nested export, is rethrown unchanged.
                String state = e.getSQLState();
                if (state != null && state.equals("HYT00"))
                    throw errors.createException(6161);
                else
                    throw e;
            }
            finally {
                // The result set is closed before its statement, whether the export succeeded or
                // failed.
                if (rset != null)
                    rset.close();
                if (stmt != null)
                    stmt.close();
            }
        }
    }
    // Compare file to table metadata. Return list of differences.
    public Properties validateTableFromFile() throws SQLException {

        checkAccess(); // Throws SQLException if access not allowed

        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        synchronized (connection) {

            Properties returnData;
            ColumnFileReader columnFileReader = null;
            BaseStatement dataStatement = null;
            ServerResultSet dataRset = null;

            // Assigned before any check, so even when this method throws, validationWarnings no
            // longer holds messages from an earlier run.
            validationWarnings = new Properties();

            try {
                // productName is compared exactly with a fixed value, and for that product the
                // method is refused with 6200.
                if (connection.productName.equals("SForce")) {
                    String[] args = { "validateTableFromFile" };
                    throw errors.createException(6200,args);
                }
                if (tableName == null)
                    throw errors.createException(6167);

                // Null and empty configuration names both fail with 6181; only the message
                // argument tells them apart.
                if (configFile == null) {
                    String[] args = { null };
                    throw errors.createException(6181,args);
                }
                if (configFile.length() == 0) {
                    String[] args = { "" };
                    throw errors.createException(6181,args);
                }

                File configuration = new File(configFile);
                // Existence is tested with the name as given, so a relative name resolves against
                // the working directory.
                if (!configuration.exists()) {
                    String[] args = { configFile };
                    throw errors.createException(6168,args);
                }

                String cfgFileName = configuration.getAbsolutePath();
                // Keeps the directory part with its trailing separator, e.g. /data/cfg/t.xml gives
                // /data/cfg/. The path is absolute, so it contains a separator.
                String configPath = cfgFileName.substring(0, cfgFileName.lastIndexOf(File.separatorChar) + 1);

                columnFileReader = new ColumnFileReader(connection, recordDelimiter, fieldDelimiter);
                columnFileReader.setConfigFile(configFile);
                // Only the configuration is loaded here; no data file is opened.
                columnFileReader.loadConfig(configPath, configFile);

                int fileColumns = columnFileReader.getColumnCount();
                // A configuration without columns ends the validation with a generic HY000 error,
                // translated through the factory, instead of a validation message.
                if (fileColumns <= 0) {
                    SQLException ex = new SQLException("No column information in configuration file.",
                                                       "HY000");
                    throw errors.translateException(ex);
                }

                int colNumber = 0;
                int nbr;

                // The always-false WHERE returns no rows but still supplies the table's column
                // metadata.
                String getColumns = "SELECT * FROM " + tableName + " WHERE 0=1";
                dataStatement = (BaseStatement) connection.createStatement();
                dataRset = (ServerResultSet) dataStatement.executeQuery(getColumns);
                ResultSetMetaDataImpl dataMD = (ResultSetMetaDataImpl) dataRset.getMetaData();
                // Reset before the loop so message keys start at 0 for this run.
                warningCount = 0;

                // Table columns are matched by position with file columns. A table column past the
                // file's column count gets a "No data" message instead of a type check.
                for (int x = 1; x <= dataMD.getColumnCount(); ++x) {
                    colNumber++;
                    if (x > fileColumns) {
                        String msg = "No data for column " + String.valueOf(x);
                        validationWarnings.put(Integer.toString(warningCount++), msg);
                    }
                    else {
                        validateColumn(x, dataMD, columnFileReader);
                    }
                }

                // Reached only when the file describes more columns than the table has. One
                // message is added for each file column from colNumber through fileColumns.
                if (fileColumns > dataMD.getColumnCount()) {
                    for (nbr = colNumber; nbr <= fileColumns; ++nbr) {
                        String msg = "No table column for file column " + String.valueOf(nbr);
                        validationWarnings.put(Integer.toString(warningCount++), msg);
                    }
                }
            }
            finally {
                // Cleanup runs even when a check above throws, closing the result set, the
                // statement and the reader in that order.
                if (dataRset != null) {
                    dataRset.close();
                    dataRset = null;
                }

                if (dataStatement != null) {
                    dataStatement.close();
                    dataStatement = null;
                }

                if (columnFileReader != null) {
                    columnFileReader.close();
                    columnFileReader = null;
                }
            }

            // The same object stays in validationWarnings after return until the next validation
            // replaces it. An empty result means no message was produced.
            returnData = validationWarnings;

            return returnData;
        }
    }

    // Check a table column vs. its counterpart in input file.
    private final void validateColumn(int x,
                                      ResultSetMetaDataImpl dataMD,
                                      ColumnFileReader columnFileReader) throws SQLException
    {
        // x is the 1-based JDBC column index, while the file reader counts from 0, hence every x -
        // 1 below.
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // warningType stays 0 unless a branch picks one. If it is still 0 and dataTruncation is
        // unset at the end, the pair is reported as incompatible.
        int warningType = 0;
        int dataTruncation = 0;

        // Local codes compared only within this method; they only need to be distinct from each
        // other and from 0.
        int TruncationWarning = 10000;
        int CharsetWarning = 10001;
        int DataMismatch = 10002;
        int ConversionWarning = 10003;
        int SilentWarning = 10004;
        int OverflowWarning = 10005;
        int FractionalWarning = 10006;
        int PrecisionWarning = 10007;

        // 0 is ResultSetMetaData.columnNoNulls. A NOT NULL column gets a message if the file says
        // its value may be null, regardless of the type check below, so one column can yield
        // several messages.
        if (dataMD.isNullable(x) == 0) {
            if (columnFileReader.isNullable(x - 1)) {
                String msg = "Column " + String.valueOf(x) + " does not allow NULL, but source value may be NULL.";
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
        }

        int columnType = dataMD.getColumnType(x);
        int fileType = columnFileReader.getType(x - 1);

        // The label lets an inner case skip the assignment that follows its inner switch. A plain
        // break leaves only the inner switch; break outer leaves both. Example: a BIT column fed
        // from an INTEGER field takes the plain break and gets OverflowWarning, while a DOUBLE
        // field sets dataTruncation and jumps past that assignment.
        outer:
        switch (columnType) {
        case Types.LONGNVARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.NCLOB:
            switch (fileType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
            case Types.NCLOB:
                // Unbounded national types never warn. A bounded one warns when the file's
                // declared length exceeds the column precision, e.g. a field of length 20 into
                // NVARCHAR(10).
                if (columnType != Types.LONGNVARCHAR && columnType != Types.NCLOB
                    && columnFileReader.getLength(x - 1) > dataMD.getPrecision(x)) {
                    warningType = TruncationWarning;
                    break;
                }
                return;
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                warningType = ConversionWarning;
                break;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                warningType = ConversionWarning;
                break;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                warningType = ConversionWarning;
                break;
            default:
                break;
            }
            // File types not listed, such as BOOLEAN, leave warningType at 0 and are reported as
            // incompatible.
            break;

        // Any wider integer falls through to OverflowWarning. A decimal with a scale, or any
        // floating type, sets dataTruncation, which later yields both a truncation and an overflow
        // message.
        case Types.BIT:
            switch (fileType) {
            case Types.BIT:
                return;
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getScale(x - 1) > 0) {
                    dataTruncation = 1;
                    break outer;
                }
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                dataTruncation = 1;
                break outer;
            default:
                break outer;
            }
            warningType = OverflowWarning;
            break;

        // A decimal of at most 2 digits with scale 0 fits, since 99 is in range, and with a scale
        // it gets only the fractional message. A longer decimal warns of overflow, or of
        // truncation and overflow together when it also has a scale.
        case Types.TINYINT:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
                return;
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getLength(x - 1) <= 2) {
                    if (columnFileReader.getScale(x - 1) == 0) {
                        return;
                    }
                    warningType = FractionalWarning;
                    break outer;
                }
                if (columnFileReader.getScale(x - 1) > 0) {
                    dataTruncation = 1;
                    break outer;
                }
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                dataTruncation = 1;
                break outer;
            default:
                break outer;
            }
            warningType = OverflowWarning;
            break;

        // Every narrower integer fits, and floating sources set dataTruncation.
        case Types.BIGINT:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return;
            case Types.NUMERIC:
            case Types.DECIMAL:
                // 18 digits always fit in a BIGINT. Longer decimals produce an overflow warning,
                // as for the other integer targets.
                if (columnFileReader.getLength(x - 1) <= 18) {
                    if (columnFileReader.getScale(x - 1) == 0) {
                        return;
                    }
                    warningType = FractionalWarning;
                    break;
                }
                // For decimals longer than 18 digits both flags can be set, but dataTruncation
                // wins when reporting and adds the overflow message itself.
                if (columnFileReader.getScale(x - 1) > 0) {
                    dataTruncation = 1;
                }
                warningType = OverflowWarning;
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                dataTruncation = 1;
                break;
            default:
                break;
            }
            break;

        // A binary source warns only when a bounded column is shorter than the field length; a
        // character source needs conversion.
        case Types.LONGVARBINARY:
        case Types.VARBINARY:
        case Types.BINARY:
        case Types.BLOB:
            switch (fileType) {
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                if (columnType != Types.LONGVARBINARY && columnType != Types.BLOB
                    && columnFileReader.getLength(x - 1) > dataMD.getPrecision(x)) {
                    warningType = TruncationWarning;
                    break;
                }
                return;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                warningType = ConversionWarning;
                break;
            default:
                break;
            }
            break;

        // National character sources get only the character-set warning, with no length check.
        case Types.LONGVARCHAR:
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.CLOB:
            switch (fileType) {
            case Types.LONGNVARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
            case Types.NCLOB:
                warningType = CharsetWarning;
                break;
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                warningType = ConversionWarning;
                break;
            case Types.LONGVARBINARY:
            case Types.VARBINARY:
            case Types.BINARY:
            case Types.BLOB:
                warningType = ConversionWarning;
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                // The charset comparison is skipped for UTF-8 columns. Otherwise a different file
                // charset adds its own message, and a truncation warning can follow for the same
                // column.
                if (!dataMD.getCharsetName(x).equalsIgnoreCase("UTF-8")) {
                    if (!columnFileReader.getCharset(x - 1).equalsIgnoreCase(dataMD.getCharsetName(x)) ) {
                        String msg = "Warning: Possible character set translation problems. Assigning ["
                            + columnFileReader.getCharset(x - 1) + "] to column "
                            + String.valueOf(x) + " [" + dataMD.getCharsetName(x) + "].";
                        validationWarnings.put(Integer.toString(warningCount++), msg);
                    }
                }

                if (columnType != Types.LONGVARCHAR && columnType != Types.CLOB
                    && columnFileReader.getLength(x - 1) > dataMD.getPrecision(x)) {
                    warningType = TruncationWarning;
                    break;
                }
                return;
            case Types.DATE:
            case Types.TIME:
            case Types.TIMESTAMP:
                warningType = ConversionWarning;
                break;
            default:
                break;
            }
            break;

        case Types.NUMERIC:
        case Types.DECIMAL:
            // A target column without precision or scale accepts any numeric source.
            if (dataMD.getPrecision(x) == 0 && dataMD.getScale(x) == 0) {
                switch (fileType) {
                case Types.BIT:
                case Types.TINYINT:
                case Types.BIGINT:
                case Types.NUMERIC:
                case Types.DECIMAL:
                case Types.INTEGER:
                case Types.SMALLINT:
                case Types.FLOAT:
                case Types.REAL:
                case Types.DOUBLE:
                case Types.BOOLEAN:
                    return;
                default:
                    break;
                }
            }

            // Fit is judged on integer digits, that is, precision minus scale.
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.BIGINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.BOOLEAN: {
                // Digits needed to hold each integral type.
                int maxDigits = 0;
                switch (fileType) {
                case Types.BIT:
                case Types.BOOLEAN:
                    maxDigits = 1;
                    break;
                case Types.TINYINT:
                    maxDigits = 3;
                    break;
                case Types.BIGINT:
                    maxDigits = 19;
                    break;
                case Types.INTEGER:
                    maxDigits = 10;
                    break;
                case Types.SMALLINT:
                    maxDigits = 5;
                    break;
                default:
                    break;
                }

                // Example: DECIMAL(5,2) keeps 3 integer digits, so an INTEGER source needing 10
                // warns of overflow, while a TINYINT source needing 3 passes because 3 < 3 is
                // false.
                if ( (dataMD.getPrecision(x) - dataMD.getScale(x)) < maxDigits) {
                    warningType = OverflowWarning;
                    break;
                }
                return;
            }

            case Types.NUMERIC:
            case Types.DECIMAL:
                // Integer digits are compared first, then scale. A DECIMAL(6,1) field into
                // DECIMAL(5,2) has 5 integer digits against 3 and warns of overflow. A
                // DECIMAL(3,3) field has 0 integer digits, so it fits, but 3 > 2 gives a precision
                // warning.
                if ( (dataMD.getPrecision(x) - dataMD.getScale(x)) <
                     (columnFileReader.getPrecision(x - 1) - columnFileReader.getScale(x - 1))) {
                    warningType = OverflowWarning;
                    break;
                }
                if (dataMD.getScale(x) < columnFileReader.getScale(x - 1)) {
                    warningType = PrecisionWarning;
                    break;
                }
                return;
            case Types.FLOAT:
            case Types.DOUBLE:
                // Floating sources pass without warning only when the column's type name is
                // exactly DECFLOAT; otherwise overflow is reported.
                if (dataMD.getColumnTypeName(x).compareTo("DECFLOAT") == 0) {
                    return;
                }
                warningType = OverflowWarning;
                break;
            case Types.REAL:
                // A REAL field warns of overflow when the column has fewer than 39 integer digits,
                // e.g. DECIMAL(38,0), and of precision loss otherwise.
                if ((dataMD.getPrecision(x) - dataMD.getScale(x)) < 39) {
                    warningType = OverflowWarning;
                    break;
                }
                warningType = PrecisionWarning;
                break;
            default:
                break;
            }
            break;

        // A decimal of at most 9 digits fits, since 999999999 is below the INTEGER maximum. BIGINT
        // fields, and longer decimals without a scale, warn of overflow.
        case Types.INTEGER:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
                return;
            case Types.BIGINT:
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getLength(x - 1) <= 9) {
                    if (columnFileReader.getScale(x - 1) == 0) {
                        return;
                    }
                    warningType = FractionalWarning;
                    break outer;
                }
                if (columnFileReader.getScale(x - 1) > 0) {
                    dataTruncation = 1;
                    break outer;
                }
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                dataTruncation = 1;
                break outer;
            default:
                break outer;
            }
            warningType = OverflowWarning;
            break;

        // The decimal limit here is 4 digits, since 9999 is below the SMALLINT maximum of 32767.
        case Types.SMALLINT:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
                return;
            case Types.BIGINT:
            case Types.INTEGER:
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getLength(x - 1) <= 4) {
                    if (columnFileReader.getScale(x - 1) == 0) {
                        return;
                    }
                    warningType = FractionalWarning;
                    break outer;
                }
                if (columnFileReader.getScale(x - 1) > 0) {
                    dataTruncation = 1;
                    break outer;
                }
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                dataTruncation = 1;
                break outer;
            default:
                break outer;
            }
            warningType = OverflowWarning;
            break;

        // BIGINT gets a precision warning because a double's 53-bit significand cannot hold every
        // 64-bit value. Decimals warn of overflow from 308 integer digits, and of precision loss
        // above 16 digits of precision.
        case Types.FLOAT:
        case Types.DOUBLE:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return;
            case Types.BIGINT:
                warningType = PrecisionWarning;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getPrecision(x - 1) - columnFileReader.getScale(x - 1) >= 308) {
                    warningType = OverflowWarning;
                    break;
                }
                if (columnFileReader.getPrecision(x - 1) > 16) {
                    warningType = PrecisionWarning;
                    break;
                }
                return;
            default:
                break;
            }
            break;

        // Same scheme with limits 38 and 7. INTEGER and BIGINT lose precision in a float's 24-bit
        // significand, and FLOAT or DOUBLE sources warn of overflow.
        case Types.REAL:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.REAL:
                return;
            case Types.BIGINT:
            case Types.INTEGER:
                warningType = PrecisionWarning;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getPrecision(x - 1) - columnFileReader.getScale(x - 1) >= 38) {
                    warningType = OverflowWarning;
                    break;
                }
                if (columnFileReader.getPrecision(x - 1) > 7) {
                    warningType = PrecisionWarning;
                    break;
                }
                return;
            case Types.FLOAT:
            case Types.DOUBLE:
                warningType = OverflowWarning;
                break;
            default:
                break;
            }
            break;

        // Decimals with 9 or more integer digits warn of overflow, and those with a scale warn of
        // precision loss. A TIMESTAMP source gets the fractional-truncation message.
        case Types.DATE:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
                warningType = ConversionWarning;
                break;
            case Types.BIGINT:
            case Types.INTEGER:
                warningType = OverflowWarning;
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                warningType = ConversionWarning;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getPrecision(x - 1) - columnFileReader.getScale(x - 1) >= 9) {
                    warningType = OverflowWarning;
                    break;
                }
                if (columnFileReader.getScale(x - 1) > 0) {
                    warningType = PrecisionWarning;
                    break;
                }
                return;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                warningType = OverflowWarning;
                break;
            case Types.DATE:
                return;
            case Types.TIMESTAMP:
                warningType = FractionalWarning;
                break;
            default:
                break;
            }
            break;

        // Any decimal with at least one integer digit warns of overflow, so only a pure fraction
        // such as DECIMAL(5,5) passes.
        case Types.TIME:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
                warningType = OverflowWarning;
                break;
            case Types.BIGINT:
            case Types.INTEGER:
                warningType = OverflowWarning;
                break;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                warningType = ConversionWarning;
                break;
            case Types.NUMERIC:
            case Types.DECIMAL:
                if (columnFileReader.getPrecision(x - 1) - columnFileReader.getScale(x - 1) > 0) {
                    warningType = OverflowWarning;
                    break;
                }
                return;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                warningType = OverflowWarning;
                break;
            case Types.TIME:
                return;
            case Types.TIMESTAMP:
                warningType = FractionalWarning;
                break;
            default:
                break;
            }
            break;

        // Decimal sources, and TIMESTAMP sources whose scale exceeds the column's, leave the inner
        // switch with a plain break and reach the digit check below. There, 9 or more integer
        // digits give overflow and fewer give no message. A TIMESTAMP field of scale 3 into a
        // column of scale 7 returns at once.
        case Types.TIMESTAMP:
            switch (fileType) {
            case Types.BIT:
            case Types.TINYINT:
            case Types.SMALLINT:
                warningType = ConversionWarning;
                break outer;
            case Types.BIGINT:
            case Types.INTEGER:
                warningType = OverflowWarning;
                break outer;
            case Types.LONGVARCHAR:
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.CLOB:
                warningType = ConversionWarning;
                break outer;
            case Types.NUMERIC:
            case Types.DECIMAL:
                break;
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                warningType = OverflowWarning;
                break outer;
            case Types.DATE:
            case Types.TIME:
                return;
            case Types.TIMESTAMP:
                if (columnFileReader.getScale(x - 1) <= dataMD.getScale(x)) {
                    return;
                }
                break;
            default:
                break outer;
            }
            if (columnFileReader.getPrecision(x - 1) - columnFileReader.getScale(x - 1) >= 9) {
                warningType = OverflowWarning;
                break;
            }
            return;

        default:
            break;
        }

        // dataTruncation overrides warningType and always adds two messages under consecutive
        // keys: fractional truncation, then overflow.
        if (dataTruncation == 1) {
            String msg = "Warning: Fractional truncation possible. Assigning to column " + String.valueOf(x);
            validationWarnings.put(Integer.toString(warningCount++), msg);
            String msg2 = "Warning: Possible overflow. Assigning to column " + String.valueOf(x);
            validationWarnings.put(Integer.toString(warningCount++), msg2);
        }
        else {
            if (warningType == TruncationWarning) {
                String msg = "Warning: Possible string truncation. Assigning to column " + String.valueOf(x);
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
            else if (warningType == CharsetWarning) {
                String msg = "Warning: Possible character set translation problems. Assigning to column " + String.valueOf(x);
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
            else if (warningType == ConversionWarning) {
                String msg = "Warning: Data type conversion. " + "Assigning to column " + String.valueOf(x);
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
            else if (warningType == SilentWarning) {
                ;
            }
            else if (warningType == FractionalWarning) {
                String msg = "Warning: Fractional truncation possible. Assigning to column " + String.valueOf(x);
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }

            else if (warningType == OverflowWarning) {
                String msg = "Warning: Possible overflow. Assigning to column " + String.valueOf(x);
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
            else if (warningType == PrecisionWarning) {
                String msg = "Warning: Possible loss of precision. Assigning to column " + String.valueOf(x);
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
            else {
                String msg = "Error: Data types incompatible.. "
                    + "Assigning type [" + fileType
                    + "] to column " + String.valueOf(x)
                    + " of type [" + columnType + "]";
                validationWarnings.put(Integer.toString(warningCount++), msg);
            }
        }
    }

    /**
     * Zero passes; a negative value throws 6002 with the given name as its only message argument.
     */
    final void checkNonNegative(String name, long value) throws SQLException {
        if (value < 0) {
            String[] msgArgs = new String[1];
            msgArgs[0] = name;
            throw errors.createException(6002, msgArgs);
        }
    }

    // Warnings
    public SQLWarning getWarnings() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Returns the chain's current contents, including warnings added by loads and exports.
        return warnings.getWarnings();
    }

    public void clearWarnings() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        warnings.clear();
    }

    /**
     * Repeats the connection guard so the policy test below runs only on a usable connection.
     */
    private final void checkAccess() throws SQLException {
        if (connection == null || connection.protocol == null ||
            connection.protocol.mode == 1)
            throw errors.createException(6009);
        // Which policy applies depends only on the trusted flag, and the two refusals use
        // different codes, 6171 and 6172.
        if (connection.trusted) {
            // Trusted connections are checked against their own connection policy
            if(ConnectionPolicy.isBlocked(connection))
                throw errors.createException(6171);
        }
        else {
            // Other connections are checked against the global policy
            if(!ConnectionPolicy.isAllowed())
                throw errors.createException(6172);
        }
    }

    public void setBulkLoadRecordDelimiter (String delim) throws SQLException {
    	// null restores the default instead of failing. This setter and its getter never check the
    	// connection, so they keep working after close.
    	if (delim == null) {
    		recordDelimiter = BulkExporter.DEFAULT_RECORD_DELIMITER;
    	}
    	else {
			// Trimming happens before every test, so a delimiter made only of whitespace, such as
			// a line break, becomes empty and is rejected, and surrounding spaces are never
			// stored.
			delim = delim.trim();
			if (delim.length() == 0) {
				String[] msgArgs = new String[2]; msgArgs[0] = ""; msgArgs[1] = "bulkLoadRecordDelimiter";
				// These first two failures build the 6193 message with a new BaseMessages and
				// throw a plain SQLException, not one from the connection's exception factory.
				throw (new SQLException(( new BaseMessages()).getMessage(6193,msgArgs,false)));
			}
			
			// First character must not be double quote or curly brace.
			char c = delim.charAt(0);
			switch (c) {
			case '"':
			case '{':
				String[] msgArgs = new String [2]; msgArgs[0] = Character.toString(c); msgArgs[1] = "bulkLoadRecordDelimiter";
				throw (new SQLException(( new BaseMessages().getMessage(6193,msgArgs,false))));
			}

			// Neither delimiter may start with the other. With field delimiter "," the record
			// delimiter ",;" is refused, and with field delimiter ",," the record delimiter "," is
			// refused by the next test.
			if (delim.startsWith(fieldDelimiter)) {
				String[] args = { delim, "bulkLoadRecordDelimiter" };
				throw errors.createException(6193,args);
			}
			
			// This test reports the existing field delimiter, not the new value, as the offending
			// one.
			if (fieldDelimiter.startsWith(delim)) {
				String[] args = { fieldDelimiter, "bulkLoadFieldDelimiter" };
				throw errors.createException(6193,args);
			}
			
			// Stored only after every test passes, so a failed call leaves the old delimiter in
			// place.
			recordDelimiter = delim;
    	}
	}

    /**
     * Returns the trimmed stored value, or the default when it was never set or was reset with
     * null.
     */
    public String getBulkLoadRecordDelimiter()
    {
        return recordDelimiter;
    }

    public void setBulkLoadFieldDelimiter(String delim) throws SQLException
    {
    	// Mirror of setBulkLoadRecordDelimiter with the roles swapped: null restores the default,
    	// and any other value is trimmed and tested against the current record delimiter.
    	if (delim == null) {
    		fieldDelimiter = BulkExporter.DEFAULT_FIELD_DELIMITER;
    	}
    	else {
			delim = delim.trim();
			if (delim.length() == 0) {
				String[] msgArgs = new String[2]; msgArgs[0] = ""; msgArgs[1] = "bulkLoadFieldDelimiter";
				throw (new SQLException(( new BaseMessages()).getMessage(6193,msgArgs,false)));
			}

			// First character must not be double quote or curly brace.
			char c = delim.charAt(0);
			switch (c) {
			case '"':
			case '{':
				String[] msgArgs = new String [2]; msgArgs[0] = Character.toString(c); msgArgs[1] = "bulkLoadFieldDelimiter";
				throw (new SQLException(( new BaseMessages().getMessage(6193,msgArgs,false))));
			}

			// Same prefix rule as for the record delimiter: a field delimiter starting with the
			// record delimiter is refused here, and one that the record delimiter starts with is
			// refused next.
			if (delim.startsWith(recordDelimiter)) {
				String[] args = { delim, "bulkLoadFieldDelimiter" };
				throw errors.createException(6193,args);
			}
			
			if (recordDelimiter.startsWith(delim)) {
				String[] args = { recordDelimiter, "bulkLoadRecordDelimiter" };
				throw errors.createException(6193,args);
			}
			
			// The next transfer reads this value when it builds its ColumnFileReader or
			// BulkExporter.
			fieldDelimiter = delim;
    	}
	}

    /**
     * Never null: the setter replaces null with the default, and the field starts from it.
     */
    public String getBulkLoadFieldDelimiter() {
        return fieldDelimiter;
    }
}
