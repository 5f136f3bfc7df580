/*
 * Builds the driver's SQLExceptions. Message keys are resolved through BaseMessages, the new
 * exception is optionally chained onto an existing one, and the result is mapped to a JDBC
 * subclass by key or by SQLState class. translateException and translateExceptionWithState convert
 * UtilException and IOException into SQLExceptions. Nearly every path ends in createSqlException:
 * when a connection is set and no timeout is pending, an 08 state marks the connection's protocol
 * as mode 1 and closes its statement. createLoggedException also logs the exception when the
 * protocol's logger accepts CONFIG. One of the initialize methods must run, directly or through a
 * constructor, before messages is used.
 */
package dratalix.jdbc.sqlserverbase;

import java.io.IOException;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.SQLInvalidAuthorizationSpecException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLSyntaxErrorException;
import java.sql.SQLTimeoutException;
import java.sql.SQLTransactionRollbackException;
import java.util.Properties;
import java.util.logging.Level;

import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ResourceLoader;
import dratalix.sqlserverutil.logging.JitLogHandlerLogger;
import dratalix.sqlserverutil.logging.JitLogger;

/**
 * Generate relevant SQLException depending on the error type.
 */
public class ExceptionFactory {

    protected BaseMessages messages;

    /**
     * When true, createSqlException returns a plain SQLException instead of a state-specific
     * subclass.
     */
    protected boolean useDriverException;

    /**
     * When true, keyed exceptions carry their message key as the vendor code, and translated
     * UtilExceptions keep their own code.
     */
    private boolean returnVendorCode = false;

    /**
     * Stays null until setConnection is called. It supplies the protocol used for logging and for
     * the mode switch on 08 states.
     */
    private BaseConnection connection;

    /**
     * Static, so it is shared by all instances. It is filled on the first IOException translated
     * and then compared against later IOException messages.
     */
    private static String connectionLostMessage = null;

    /**
     * Set while a timed operation (the login) runs on a worker thread that owns the protocol.
     */
    private volatile boolean timeoutPending = false;

    /**
     * Leaves messages null, so initialize must be called before any createException or translate
     * method is used.
     */
    public ExceptionFactory() {
    }

    public ExceptionFactory(String driverName) throws SQLException {
        initialize(driverName);
    }

    public ExceptionFactory(BaseMessages messages, boolean returnVendorCode)
            throws SQLException {
        initialize(messages, returnVendorCode);
    }

    public void initialize(String driverName) throws SQLException {
        useDriverException = false;
        connection = null;
        messages = new BaseMessages(driverName);
        // messages is assigned on the line above first, because a failure to load the properties
        // file is rethrown through translateException, which formats its text with messages.
        returnVendorCode = readReturnVendorCode(driverName);
    }

    public void initialize(BaseMessages messages, boolean returnVendorCode)
            throws SQLException {
        useDriverException = false;
        connection = null;
        this.messages = messages;
        this.returnVendorCode = returnVendorCode;
    }

    public final BaseMessages getMessages() {
        return messages;
    }

    public final boolean isReturnVendorCode() {
        return returnVendorCode;
    }

    public final void setConnection(BaseConnection connection) {
        this.connection = connection;
    }

    /**
     * While pending, an 08xxx exception leaves the protocol's statement alone: the worker thread
     * running the timed operation still owns it.
     */
    public final void setTimeoutPending(boolean pending) {
        this.timeoutPending = pending;
    }

    public SQLException createException(SQLException chainWith, int forward,
            int messageKey, String[] messageParams, String sqlState,
            int vendorCode) {
        // This is the only overload that passes true to getMessage. It also always attaches the
        // given vendor code, whatever returnVendorCode says.
        return chainExceptions(chainWith, createException(messageKey, messages
                .getMessage(messageKey, messageParams, true), sqlState,
                vendorCode), forward);
    }

    /**
     * In the chaining overloads, forward 0 puts the new exception at the head with chainWith after
     * it, and forward 1 keeps chainWith at the head. Overloads without an sqlState use "HY000".
     */
    public SQLException createException(SQLException chainWith, int forward,
            int messageKey, String[] messageParams, String sqlState) {
        return chainExceptions(chainWith, createException(messageKey, messages
                .getMessage(messageKey, messageParams, false), sqlState),
                forward);
    }

    public SQLException createException(SQLException chainWith, int forward,
            int messageKey, String sqlState) {
        return chainExceptions(chainWith, createException(messageKey, messages
                .getMessage(messageKey, null, false), sqlState), forward);
    }

    public SQLException createException(SQLException chainWith, int forward,
            int messageKey, String[] messageParams) {
        return chainExceptions(chainWith, createException(messageKey, messages
                .getMessage(messageKey, messageParams, false), "HY000"),
                forward);
    }

    public SQLException createException(SQLException chainWith, int forward,
            int messageKey) {
        return chainExceptions(chainWith, createException(messageKey, messages
                .getMessage(messageKey, null, false), "HY000"), forward);
    }

    /**
     * Shorthand for forward 0, so the new exception leads the chain.
     */
    public SQLException createException(SQLException chainWith, int messageKey,
            String sqlState) {
        return createException(chainWith, 0, messageKey, sqlState);
    }

    public SQLException createException(SQLException chainWith, int messageKey) {
        return createException(chainWith, 0, messageKey);
    }

    public SQLException createException(int messageKey, String[] messageParams,
            String sqlState) {
        return createException(messageKey, messages.getMessage(messageKey,
                messageParams, false), sqlState);
    }

    public SQLException createException(int messageKey, String sqlState) {
        return createException(messageKey, messages.getMessage(messageKey, null,
                false), sqlState);
    }

    public SQLException createException(int messageKey, String[] messageParams) {
        return createException(messageKey, messages.getMessage(messageKey,
                messageParams, false), "HY000");
    }

    /**
     * For example, with returnVendorCode set, createException(6003) yields state HY000, error code
     * 6003 and an SQLFeatureNotSupportedException.
     */
    public SQLException createException(int messageKey) {
        return createException(messageKey, messages.getMessage(messageKey, null,
                false), "HY000");
    }

    /**
     * Maps driver and I/O failures to SQLExceptions, first checking UtilException codes, then lost
     * connections, then vendor-code use.
     */
    public SQLException translateException(Exception e) {
        boolean utilException = false; // Is this a UtilException?
        int utilError = -1;
        boolean connectionLost = false;
        SQLException retval = null;

        if (e instanceof UtilException) {
            utilException = true;
            utilError = ((UtilException) e).getCode();
            connectionLost = ((UtilException) e).isConnectionError();
        }
        // Check for closed connection
        if (e instanceof IOException) {
            // The lost-connection text is taken from a UtilException built with code 1046 and an
            // empty parameter.
            if (connectionLostMessage == null) {
                connectionLostMessage = (new UtilException(
                        1046, "")).getMessage();
            }
            String msg = e.getMessage();
            if (msg != null) {
                // An IOException counts as a lost connection only when its message equals that
                // text exactly.
                connectionLost = msg.equals(connectionLostMessage);
            }
        }

        // The specific codes are tested before connectionLost, so code 1018 maps to 08S01 through
        // translateExceptionWithState even when isConnectionError is also true.
        if (utilError == 1018) {
            retval = translateExceptionWithState(e, "08S01");
        } else if (utilError == 1069) {
            // Code 1069 yields a 6191 exception with state 08S01, whose next exception is a 6192
            // exception with state HYT00.
            SQLException chainException = createException(
                    6192, "HYT00");
            retval = createException(6191,
                    "08S01");
            retval.setNextException(chainException);
        } else if (utilError == 1001) {
            retval = translateExceptionWithState(e, "08006");
        } else if (utilError == 1029) { // socket timeout
            // Returns directly, so this exception skips createSqlException. No logging happens and
            // the protocol's mode is left unchanged.
            return new SQLException("SOCKETTIMEOUT", "HYT00", utilError);
        } else if (connectionLost) // The connection has been lost.
        {
            retval = translateExceptionWithState(e, "08S01");
        } else if (utilException && returnVendorCode) {
            // In vendor-code mode this branch comes before the 1070 branch, so a 1070 error keeps
            // its raw text and code instead of the NTLM mapping below. Key -1 matches none of the
            // key-based subclass choices.
            retval = createException(-1, messages.formatMessage(e.getMessage(),
                    null, false), "HY000", ((UtilException) e).getCode());
        } else if (utilError == 1070) {
            int errorCode = 0;
            try {
                // The exception message is expected to hold the numeric status. Non-numeric text
                // becomes 0 and falls to the default case, which gives "Unknown error code:"
                // followed by the text.
                errorCode = Integer.parseInt(e.getMessage());
            } catch (NumberFormatException ex) {
                errorCode = 0;
            }

            String sqlState = "HY000";
            String message = e.getMessage();
            switch (errorCode) {
            case -2146893056:
                sqlState = "HY001";
                message = "NTLM authentication failed due to insufficient memory";
                break;
            case -2146893055:
                sqlState = "HY000";
                message = "NTLM authentication failed due to an invalid handle.";
                break;
            case -2146893054:
                sqlState = "HY000";
                message = "Unsupported NTLM authentication attribute.";
                break;
            case -2146893053:
                sqlState = "08001";
                message = "NTLM authentication failed due to unknown target.";
                break;
            case -2146893052:
                sqlState = "HY000";
                message = "NTLM authentication failed due to unknown internal error.";
                break;
            case -2146893048:
                sqlState = "HY000";
                message = "NTLM authentication failed due to an invalid or corrupt token.";
                break;
            case -2146893044:
                sqlState = "28000";
                message = "NTLM authentication logon denied.";
                break;
            case -2146893042:
                sqlState = "08001";
                message = "No credentials available for NTLM authentication.";
                break;
            case -2146893039:
                sqlState = "08001";
                message = "No authority could be contacted for NTLM authentication.";
                break;
            case -2146893022:
                sqlState = "08001";
                message = "NTLM mutual authentication failed.";
                break;
            default:
                sqlState = "HY000";
                message = "Unknown error code:" + e.getMessage();
                break;
            }
            // Logged under key 1070 without a vendor code, so getErrorCode returns 0.
            retval = createLoggedException(
                    1070, messages
                            .formatMessage(message, null, false), sqlState);
        } else {
            // Any other exception, including one that is neither UtilException nor IOException,
            // becomes HY000 carrying its own message.
            retval = createLoggedException(-1, messages.formatMessage(e
                    .getMessage(), null, false), "HY000");
        }
        return retval;
    }

    /**
     * Works like translateException but without the code table. It uses the caller's sqlState
     * unless the error is a socket timeout or a connection error.
     */
    public SQLException translateExceptionWithState(Exception e, String sqlState) {
        boolean utilException = false; // Is this a UtilException?
        int utilError = -1;
        boolean connectionLost = false; // assume the connection is not lost
        SQLException retval;

        if (e instanceof UtilException) {
            utilException = true;
            utilError = ((UtilException) e).getCode();
            connectionLost = ((UtilException) e).isConnectionError();
        }

        if (utilError == 1029) { // socket timeout
            // Socket timeouts return a bare SQLException with no state and no vendor code,
            // bypassing logging and the protocol reset.
            return new SQLException("SOCKETTIMEOUT");
        } else if (connectionLost) {
            // A connection error replaces the caller's state with 08S01.
            retval = createLoggedException(-1, messages.formatMessage(e
                    .getMessage(), null, false), "08S01");
        } else if (utilException && returnVendorCode) {
            retval = createException(-1, messages.formatMessage(e.getMessage(),
                    null, false), sqlState, ((UtilException) e).getCode());
        } else {
            retval = createLoggedException(-1, messages.formatMessage(e
                    .getMessage(), null, false), sqlState);
        }
        return retval;
    }

    public void setUseDriverException(boolean useDriverException) {
        this.useDriverException = useDriverException;
    }

    /**
     * With a null chainWith, addException is returned alone. Forward 0 attaches chainWith after
     * addException. Forward 1 passes addException to chainWith.setNextException, which appends it
     * at the end of chainWith's chain. Any other forward value fails Check.verify.
     */
    private final SQLException chainExceptions(SQLException chainWith,
            SQLException addException, int forward) {
        SQLException retval = addException;
        if (chainWith != null) {
            if (forward == 0) {
                addException.setNextException(chainWith);
                retval = addException;
            } else {
                Check.verify("Bad chain value specified", forward == 1);
                chainWith.setNextException(addException);
                retval = chainWith;
            }
        }
        return retval;
    }

    // Create an exception and log it if the driver is configured to log
    // exceptions.
    private final SQLException createLoggedException(int messageKey,
            String message, String sqlState, int vendorCode,
            boolean useVendorCode) {
        // Logging needs a connection, its protocol and a logger that accepts CONFIG. If any is
        // missing, the exception is only created.
        AbstractProtocol protocol = (null == this.connection) ? null
                : this.connection.protocol;
        JitLogger log = (null == protocol) ? null : protocol.getLogger();
        SQLException result = (null != log && log
                .isLoggable(java.util.logging.Level.CONFIG)) ? logException(
                this.connection.protocol, createSqlException(messageKey,
                        message, sqlState, vendorCode, useVendorCode),
                vendorCode) : createSqlException(messageKey, message, sqlState,
                vendorCode, useVendorCode);
        return result;
    }

    // Create an exception that is a subclass of SQLException indicating the
    // error state specified.
    protected SQLException createSqlException(int messageKey, String message,
            String sqlState, int vendorCode, boolean useVendorCode) {
        // An 08 class state means the connection failed, so the protocol is marked gone (mode 1) and
        // its open statement closed.
        if (connection != null && !timeoutPending) {
            if (sqlState.startsWith("08")) {
                AbstractProtocol protocol = connection.protocol;
                if (protocol != null) {
                    // needReset is read before setMode(1), so closeStatement runs only when the
                    // protocol first enters mode 1 and not for later 08 errors. Exceptions from
                    // closeStatement are swallowed so the exception being built is still returned.
                    boolean needReset = (protocol.mode != 1);
                    protocol.setMode(1);
                    if (needReset) {
                        try {
                            protocol.closeStatement();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // useDriverException short-circuits all the subclass mapping below.
        if (useVendorCode) {
            if (useDriverException) {
                return new SQLException(message, sqlState, vendorCode);
            }
        } else {
            if (useDriverException) {
                return new SQLException(message, sqlState);
            }
        }

        // The key is checked before the state. For example, key 6085 with state 08S01 yields
        // SQLTimeoutException, although the protocol reset above has already run.
        if (messageKey == 6003
                || messageKey == 6189
                || messageKey == 6109) {
            if (useVendorCode) {
                return new SQLFeatureNotSupportedException(message, sqlState,
                        vendorCode);
            } else {
                return new SQLFeatureNotSupportedException(message, sqlState);
            }
        } else if (messageKey == 6085) {
            if (useVendorCode) {
                return new SQLTimeoutException(message, sqlState, vendorCode);
            } else {
                return new SQLTimeoutException(message, sqlState);
            }
        } else {
            // The subclass is chosen by the two-character class prefix of the state: 08, 22, 23,
            // 28, 42 and 40 each get their JDBC subclass, and any other class gets a plain
            // SQLException.
            if (sqlState.startsWith("08")) {
                if (useVendorCode) {
                    return new SQLNonTransientConnectionException(message,
                            sqlState, vendorCode);
                } else {
                    return new SQLNonTransientConnectionException(message,
                            sqlState);
                }
            } else if (sqlState.startsWith("22")) {
                if (useVendorCode) {
                    return new SQLDataException(message, sqlState, vendorCode);
                } else {
                    return new SQLDataException(message, sqlState);
                }
            } else if (sqlState.startsWith("23")) {
                if (useVendorCode) {
                    return new SQLIntegrityConstraintViolationException(message,
                            sqlState, vendorCode);
                } else {
                    return new SQLIntegrityConstraintViolationException(message,
                            sqlState);
                }
            } else if (sqlState.startsWith("28")) {
                if (useVendorCode) {
                    return new SQLInvalidAuthorizationSpecException(message,
                            sqlState, vendorCode);
                } else {
                    return new SQLInvalidAuthorizationSpecException(message,
                            sqlState);
                }
            } else if (sqlState.startsWith("42")) {
                if (useVendorCode) {
                    return new SQLSyntaxErrorException(message, sqlState,
                            vendorCode);
                } else {
                    return new SQLSyntaxErrorException(message, sqlState);
                }
            } else if (sqlState.startsWith("40")) {
                if (useVendorCode) {
                    return new SQLTransactionRollbackException(message,
                            sqlState, vendorCode);
                } else {
                    return new SQLTransactionRollbackException(message,
                            sqlState);
                }
            } else {
                if (useVendorCode) {
                    return new SQLException(message, sqlState, vendorCode);
                } else {
                    return new SQLException(message, sqlState);
                }
            }
        }
    }

    private final SQLException createException(int key, String message,
            String sqlState) {
        // The message key doubles as the vendor code, and it is attached only when
        // returnVendorCode is set.
        return createLoggedException(key, message, sqlState, key,
                returnVendorCode);
    }

    private final SQLException createException(int key, String message,
            String sqlState, int vendorCode) {
        // Always attaches the caller's vendor code.
        return createLoggedException(key, message, sqlState, vendorCode, true);
    }

    private final SQLException createLoggedException(int key, String message,
            String sqlState) {
        // No vendor code is attached, so the error code is the SQLException default of 0.
        return createLoggedException(key, message, sqlState, 0, false);
    }

    private final boolean readReturnVendorCode(String driverName)
            throws SQLException {
        boolean returnVendorCode = false;
        String configFileValue = null;
        // For example, driverName "Sqlserver" loads the class
        // dratalix.jdbc.sqlserver.SqlserverDriver and the resource sqlserver.properties.
        String pkg = driverName.toLowerCase();
        try {
            // The class name is built as dratalix.jdbc.<lower>.<Name>Driver, so driverName
            // must match the class name's case.
            ResourceLoader loader = new ResourceLoader(Class.forName("dratalix.jdbc."
                    + pkg + "." + driverName + "Driver"), pkg + ".properties");
            Properties props = loader.loadProperties();
            configFileValue = props.getProperty("returnVendorCode", "false");
            // Only "true", in any case, enables vendor codes, and a missing key defaults to
            // "false". If the driver class is not found, the catch below leaves the result false.
            if (configFileValue.equalsIgnoreCase("true")) {
                returnVendorCode = true;
            }
        } catch (UtilException utilEx) { // We are unable to load the vendor code
            // property
            throw translateException(utilEx);
        } catch (ClassNotFoundException cnfe) {
        }
        return returnVendorCode;
    }

    /**
     * Logs through a duplicate of the protocol's logger, recording state, error code, vendor code
     * and the throwable, and then returns the same exception unchanged. protocol must be non-null.
     */
    public SQLException logException(AbstractProtocol protocol,
            SQLException sqlException, int vendorCode) {
        JitLogHandlerLogger log = protocol.getLogger();
        if (null != log) {
            JitLogger l = log.duplicate();
            if (l.getLogger().isLoggable(java.util.logging.Level.CONFIG)) {
                l.setText("SQL Exception").putField("sqlState",
                        sqlException.getSQLState()).putField("errorCode",
                        Integer.valueOf(sqlException.getErrorCode()))
                        .putField("vendorCode", Integer.valueOf(vendorCode))
                        .appendThrowable(sqlException, true).logConfig(
                                "BaseExceptions.logException");
                // Exceptions the logger flags as alerts get an extra dump-marker record at CONFIG
                // level.
                if (log.isAlert(sqlException)) {
                    l.getLogger().log(Level.CONFIG, "**DUMP_ALERT**");
                }
            }
        }
        return sqlException;
    }
}
