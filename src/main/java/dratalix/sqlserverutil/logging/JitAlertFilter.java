package dratalix.sqlserverutil.logging;

import java.security.InvalidParameterException;
import java.sql.SQLException;
import java.util.Properties;
import java.util.Set;

public class JitAlertFilter {
    private final String[] exceptionMessages;
    private final Set<Integer> errorCodes;
    private final String[] sqlStates;

    JitAlertFilter(Properties props) {
        this.exceptionMessages = JitProperties.getList(props, "DDTDBG.JITALERTEXCEPTMSGS");
        // The empty default makes the error-code set empty, not null, when the property is absent.
        this.errorCodes = JitProperties.getIntSet(props, "DDTDBG.JITALERTERRORCODES", "");
        this.sqlStates = JitProperties.getList(props, "DDTDBG.JITALERTSQLSTATES");
        validateSqlStates(props);

        // At least one of the conditions must be specified.
        boolean hasRequired = !this.errorCodes.isEmpty() || (this.sqlStates.length > 0)
                || (this.exceptionMessages.length > 0);
        // A filter that matches nothing is rejected, since enabling JIT logging without a trigger
        // could never produce a dump.
        if (!hasRequired) {
            throw new InvalidParameterException(
                    "At least one of the connection string options DDTDBG.JITALERTEXCEPTMSGS, "
                            + "DDTDBG.JITALERTERRORCODES, or DDTDBG.JITALERTSQLSTATES must be specified when enabling JIT logging.");
        }
    }

    /**
     * Determines whether the specified exception matches any of the triggers specified through
     * properties processed by this instance.
     * 
     * @param e
     *            Exception to be filtered.
     * @return true if the exception matches a filter, else false
     */
    public boolean matches(SQLException e) {
        // Check if the exception matches a specified error code.
        if (errorCodes.contains(e.getErrorCode()))
            return true;

        // Check if the exception matches a SQL state.
        if (this.sqlStates.length > 0) {
            String sqlState = e.getSQLState();
            if (null != sqlState) {
                sqlState = sqlState.toUpperCase();
                for (String stateTrigger : sqlStates) {
                    // Prefix matching lets a two-character trigger match a whole SQLSTATE class.
                    // For example, "08" matches "08S01".
                    if (sqlState.startsWith(stateTrigger))
                        return true;
                }
            }
        }

        // Check if the exception matches an exception message filter.
        if (this.exceptionMessages.length > 0) {
            String exceptionMessage = e.getMessage();
            if (null != exceptionMessage) {
                exceptionMessage = exceptionMessage.toUpperCase();
                for (String msgTrigger : exceptionMessages) {
                    if (exceptionMessage.contains(msgTrigger))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Checks whether the SqlState string values provided are valid. Must 2 or 5 character values
     * only. This is needed because the matching criteria are applied using String.startsWith() to
     * allow leading characters.
     * 
     * @param props
     *            Properties holding the original setting, used for the error message.
     */
    final void validateSqlStates(Properties props) {
        for (String state : this.sqlStates) {
            int stateLength = state.length();
            // The error reports the raw property text, not the uppercased entry that failed.
            if ((stateLength != 2) && (stateLength != 5)) {
                StringBuilder msg = new StringBuilder("DDTDBG.JITALERTSQLSTATES").append('=')
                        .append(props.getProperty("DDTDBG.JITALERTSQLSTATES"));
                throw new InvalidParameterException(msg.toString());
            }
        }
    }
}
