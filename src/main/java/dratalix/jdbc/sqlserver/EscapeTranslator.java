/*
 * Turns parsed JDBC escape sequences into SQL Server text. Procedure-call escapes become EXEC
 * statements, and one scalar function id is rewritten as an {fn CONVERT(...)} call with a SQL_
 * type name. Timestamp, time and date literals become either {ts ...} or {d ...} escapes, or plain
 * quoted ISO strings. translateLiteral reads the server version, date-time flags and time-zone
 * mode from the connection given to the constructor. It writes into one shared StringBuilder that
 * it clears at the start of each call, so one instance must not serve several threads at once.
 */
package dratalix.jdbc.sqlserver;

import java.sql.Date;
import java.sql.SQLException;

import dratalix.jdbc.sqlserver.tds.TemporalCodec;
import dratalix.jdbc.sqlserverbase.BaseByteArrayData;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.DateTimeValue;
import dratalix.jdbc.sqlserverbase.EscapeLiteralNode;
import dratalix.jdbc.sqlserverbase.ScalarFunctionNode;
import dratalix.sqlserverutil.Check;

public final class EscapeTranslator extends dratalix.jdbc.sqlserverbase.EscapeTranslator {
    private static String footprint = "$Revision: #3 $";

    /**
     * Set once by the constructor; translateLiteral reads its protocol object and time-zone mode.
     */
    BaseConnection connection = null;

    /**
     * Reusable StringBuilder for constructing escape expanded strings. 
     * Since StringBuilder is not synchronized, translator instance methods are NOT thread-safe.
     */
    private StringBuilder buffer = new StringBuilder(29);

    EscapeTranslator(BaseConnection con) {
        connection = con;
    }

    /**
     * Get precedence for supported JDBC escapes.  
     * 
     * @param escapeSQLId for the escape.
     * @return Precedence for the escape sequence.
     */
    @Override
    public int getPrecedence(int escapeSQLId) {
        // Ranks run from 8208 lowest at 0, through 8212 at 1, to the six remaining ids at 2.
        switch (escapeSQLId) {
            case 8208:
                return 0;

            case 8212:
                return 1;

            case 8193:
            case 8194:
            case 8196:
            case 8200:
            case 8209:
            case 8210:
                return 2;

            default:
                // An id outside these cases is passed to Check.verify with a false condition; if
                // that call returns, the method ends at the 0 below.
                Check.verify("Unknown escape type.", false);
        }

        return 0; // Unknown escapes get the lowest precedence.
    }

    /**
     * Generate translation for the stored procedure escape.
     *
     * @return translated SQL statement.
     */
    @Override
    public String translateDate(BaseByteArrayData escapeExpr) throws SQLException {
        // Builds 'EXEC ', then '? = ' for type 8210 only, then the name, a space and the
        // parameters; for name p and parameters x that gives 'EXEC ? = p x' or 'EXEC p x'.
        String translatedStmt = new String("EXEC ");

        if (escapeExpr.getType() == 8210)
            translatedStmt += "? = ";

        translatedStmt += escapeExpr.getName();
        translatedStmt += " " + escapeExpr.getParameters();

        return translatedStmt;
    }

    /**
     * Translate the scalar function to CONVERT function call when called for the conversion function.
     *
     * @return The String containing the translated SQL statement.
     */
    @Override
    public String translateScalarFunction(ScalarFunctionNode scalarFunction) throws SQLException {
        // Stays null for every function id other than 12, so callers get null when no custom
        // translation applies.
        String translatedFunction = null;

        // Translate for cases that need custom translation only.
        switch (scalarFunction.getFunctionId()) {
            case 12:
                translatedFunction = "{fn CONVERT(" + scalarFunction.getColumn(1);
                String targetType = scalarFunction.getColumn(2).toString();

                // These prefix checks ignore case, and regionMatches returns false when the string
                // is too short, so short names fall to the else branches. For example, SQL_DATE
                // gives ', SQL_TYPE_DATE)}', SQL_VARCHAR is kept as written, timestamp gives ',
                // SQL_TYPE_timestamp)}' and varchar gives ', SQL_varchar)}'.
                if (targetType.regionMatches(true, 0, "SQL_", 0, 4)) {
                    // Check if target type is time or date or timestamp related type.
                    if (targetType.regionMatches(true, 4, "TIME", 0, 4) ||
                            targetType.regionMatches(true, 4, "DATE", 0, 4) ||
                            targetType.regionMatches(true, 4, "TIMESTAMP", 0, 9))
                        // Add TYPE_XYZ instead.
                        translatedFunction += ", SQL_TYPE_" + targetType.substring(4) + ")}";
                    else
                        translatedFunction += ", " + targetType + ")}";
                } else {
                    // Check if target type is time or date or timestamp related type.
                    if (targetType.regionMatches(true, 0, "TIME", 0, 4) ||
                            targetType.regionMatches(true, 0, "DATE", 0, 4) ||
                            targetType.regionMatches(true, 0, "TIMESTAMP", 0, 9))
                        // Add TYPE_XYZ instead.
                        translatedFunction += ", SQL_TYPE_" + targetType + ")}";
                    else
                        translatedFunction += ", SQL_" + targetType + ")}";
                }

                break;
        }

        return translatedFunction;
    }

    /**
     * Translate the date/time literals specified as part of JDBC escape sequence.
     *
     * @return The String containing the translated SQL statement for the escape.
     */
    @Override
    public String translateLiteral(EscapeLiteralNode escapeLiteral) {
        // Clears what the previous call left in the shared buffer; without it, text from earlier
        // literals would lead the result.
        buffer.setLength(0);

        boolean post_2K = false;
        boolean use_mssqlTimestamp = false;

        SQLServerImplConnection con = (SQLServerImplConnection) connection.protocol;

        // A value of 10 or more sets post_2K, which allows the quoted ISO form below for values
        // the escape form cannot hold.
        int serverVersion = con.tdsConnection.getBufferCode();

        if (serverVersion >= 10)
            post_2K = true;

        switch (escapeLiteral.getType()) {
            case 8193:
            case 8196:
                if (post_2K) {
                    // use_mssqlTimestamp selects the quoted ISO output instead of the {ts ...}
                    // escape; with alwaysIsoDateTime set, every literal of these two types takes
                    // it on such a server.
                    if (con.alwaysIsoDateTime) {
                        use_mssqlTimestamp = true;
                    } else if (escapeLiteral.getType() == 8196) {
                        // Years before 1753 always go out in the ISO form.
                        if (Integer.parseInt(escapeLiteral.getYear()) < 1753) {
                            use_mssqlTimestamp = true;
                        } else {
                            // Values beyond the range of the escape form need the ISO form.

                            int year, month, day, hour, minute, second, microSecond = 0;

                            year = Integer.parseInt(escapeLiteral.getYear());
                            // The month goes to DateTimeValue one less than written, so '03'
                            // becomes 2.
                            month = Integer.parseInt(escapeLiteral.getMonth()) - 1;
                            day = Integer.parseInt(escapeLiteral.getDay());
                            hour = Integer.parseInt(escapeLiteral.getHour());
                            minute = Integer.parseInt(escapeLiteral.getMinute());
                            second = Integer.parseInt(escapeLiteral.getSecond());

                            String fraction;
                            if (null != (fraction = escapeLiteral.getFraction())) {
                                // Drops the leading period. Lengths four to nine keep only the
                                // first three digits through integer division, e.g. '.1234567'
                                // gives 1234567 / 10000 = 123; three or fewer digits are used
                                // unchanged.
                                String microString = fraction.substring(
                                        1);   // remove esc period
                                if (microString.length() <= 3) {
                                    microSecond = Integer.parseInt(microString);
                                } else if (microString.length() == 4) {
                                    microSecond = Integer.parseInt(microString) / 10;
                                } else if (microString.length() == 5) {
                                    microSecond = Integer.parseInt(microString) / 100;
                                } else if (microString.length() == 6) {
                                    microSecond = Integer.parseInt(microString) / 1000;
                                } else if (microString.length() == 7) {
                                    microSecond = Integer.parseInt(microString) / 10000;
                                } else if (microString.length() == 8) {
                                    microSecond = Integer.parseInt(microString) / 100000;
                                } else {
                                    microSecond = Integer.parseInt(microString) / 1000000;
                                }
                            }

                            DateTimeValue driverDateTimeValue = new DateTimeValue(year, month, day, hour,
                                    minute, second, 0, null);
                            // That number is added to the millisecond time and compared with
                            // TemporalCodec.DATETIME_MAX; only a time above that bound forces the
                            // ISO form.
                            long time = driverDateTimeValue.toMillis() + microSecond;

                            if (time > TemporalCodec.DATETIME_MAX) {
                                use_mssqlTimestamp = true;
                            }
                        }
                    }
                }

                String fraction;
                // The fraction includes its period, so a length over 4 means more than three
                // digits, e.g. '.1234567'. Servers below 10, or datetime-compatible connections
                // with truncateFractionalSeconds, cut it to '.123' and add warning 7008; otherwise
                // the ISO form keeps every digit.
                if ((null != (fraction = escapeLiteral.getFraction())) && (fraction.length() > 4)) {
                    if ((serverVersion < 10) || ((con.isDateTimeCompatible()) &&
                            (con.truncateFractionalSeconds))) {
                        fraction = fraction.substring(0, 4);
                        settings.addWarning(7008);
                    } else
                        use_mssqlTimestamp = true;
                }

                // The same flag picks the opening here and the closing after the fraction, giving
                // {ts 'y-m-d h:m:s.f'} or 'y-m-dTh:m:s.f'.
                if (!use_mssqlTimestamp)
                    buffer.append("{ts '");
                else
                    buffer.append("\'");

                if (escapeLiteral.getType() == 8196)
                    buffer.append(escapeLiteral.getYear()).append("-").append(escapeLiteral.getMonth())
                            .append("-").append(escapeLiteral.getDay());
                else {
                    // For type 8193 the literal's own year, month and day are not used. Modes 0
                    // and 2 write today's date from the default time zone, with month and day
                    // padded to two digits (month 2, day 5 gives '-02-05'). Mode 1 writes a fixed
                    // date, and any other mode writes no date.
                    switch (connection.getTimeZoneMode()) {
                        case 0:
                        case 2:
                            // java.util.Date.getX() methods uses default timezone.
                            Date javaDate = new Date(System.currentTimeMillis());
                            buffer.append(String.valueOf(javaDate.getYear() + 1900)).append("-");
                            int month = javaDate.getMonth() + 1;

                            if (month < 10)
                                buffer.append("0");
                            buffer.append(String.valueOf(month)).append("-");

                            int day = javaDate.getDate();
                            if (day < 10)
                                buffer.append("0");
                            buffer.append(String.valueOf(day));
                            break;

                        case 1:
                            buffer.append("1970-01-01"); // Use a pre-determined date instead.
                            break;
                    }
                }

                // The ISO form needs 'T' between the date and the time where the escape form uses
                // a space.
                if (!use_mssqlTimestamp) {
                    // With a space between date and time
                    buffer.append(" ");
                } else {
                    // With T between date and time ISO-format. Without space. 
                    buffer.append("T");
                }

                buffer.append(escapeLiteral.getHour()).append(":").append(escapeLiteral.getMinute()).
                        append(":").append(escapeLiteral.getSecond());

                // Appends the fraction, period included, after any cut to three digits above.
                if (null != fraction)
                    buffer.append(fraction);         // Period is included as part of the fraction
                                                     // value.
                // Check if we need to end the literal.
                if (!use_mssqlTimestamp)
                    buffer.append("'}");
                else
                    buffer.append("\'");
                break;

            case 8194:
                // Date literals keep the {d ...} escape unless post_2K is set and the year is
                // before 1753; then the date string is sent as a plain quoted literal.
                if ((!post_2K) || (Integer.parseInt(escapeLiteral.getYear()) >= 1753)) {
                    buffer.append("{d '");
                    buffer.append(escapeLiteral.getDateString());
                    buffer.append("'}");
                } else {
                    buffer.append("'");
                    buffer.append(escapeLiteral.getDateString());
                    buffer.append("'");
                }
                break;
        }


        // A literal type outside the cases above leaves the buffer empty and returns an empty
        // string.
        return buffer.toString();
    }

}
