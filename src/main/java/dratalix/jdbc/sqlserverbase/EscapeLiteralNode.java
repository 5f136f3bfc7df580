/*
 * Parses a JDBC date, time or timestamp literal escape when the node is built and keeps its
 * numeric parts as strings for the getters. The constructor pulls the quoted text from the token's
 * literal child and picks the parse by the token's type code. parseDate and parseTime check the
 * form with isNumber and fill the fields. Any mismatch throws a 42000 error through the exception
 * factory when one is given.
 */
package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * A date, time or timestamp literal escape: {d 'yyyy-mm-dd'}, {t 'hh:mm:ss'} or
 * {ts 'yyyy-mm-dd hh:mm:ss[.f...]'}. The parts are returned as written, so "03" stays "03".
 */
public class EscapeLiteralNode extends EscapeNode {

    private static String footprint = "$Revision: #1 $";

    private String dateString;

    private String year;

    private String month;

    private String day;

    private String hour;

    private String minute;

    private String second;

    private String fraction;

    /**
     * Splits the literal at once; a literal that does not have the form its type asks for is a
     * syntax error (42000).
     */
    public EscapeLiteralNode(EscapeToken token, ExceptionFactory fact) throws SQLException {
        super(token, fact);
        // A missing literal child becomes an empty string, which fails every parse and so raises
        // the syntax error instead of a null pointer failure.
        EscapeToken literal = token.findChild(EscapeToken.LITERAL);
        String value = (literal == null) ? "" : literal.text.trim();
        // Quotes are stripped only when both ends carry one; an unquoted value is parsed as it
        // stands.
        if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'') {
            value = value.substring(1, value.length() - 1).trim();
        }
        boolean valid;
        switch (token.type) {
            case 8194:
                valid = parseDate(value);
                dateString = value;
                break;
            case 8193:
                valid = parseTime(value);
                break;
            // Any other type code is treated as a timestamp: the text before the first space must
            // be a date and the trimmed rest a time, so a value without a space fails.
            default:
                int space = value.indexOf(' ');
                valid = space > 0 && parseDate(value.substring(0, space))
                        && parseTime(value.substring(space + 1).trim());
                dateString = (space > 0) ? value.substring(0, space) : value;
        }
        if (!valid) {
            SQLException bad = new SQLException("Invalid date/time escape literal: " + token.render(true), "42000");
            throw (fact == null) ? bad : fact.translateException(bad);
        }
    }

    private boolean parseDate(String value) {
        // The -1 limit keeps trailing empty parts, so "12-3-" gives three parts whose empty last
        // one isNumber rejects.
        String[] parts = value.split("-", -1);
        if (parts.length != 3 || !isNumber(parts[0]) || !isNumber(parts[1]) || !isNumber(parts[2])) {
            return false;
        }
        year = parts[0];
        month = parts[1];
        day = parts[2];
        return true;
    }

    private boolean parseTime(String value) {
        String[] parts = value.split(":", -1);
        if (parts.length != 3 || !isNumber(parts[0]) || !isNumber(parts[1])) {
            return false;
        }
        String sec = parts[2];
        // Example "10:05:30.125" gives fraction ".125" and sec "30"; "30." leaves fraction "." and
        // is rejected by the length check.
        int dot = sec.indexOf('.');
        if (dot >= 0) {
            fraction = sec.substring(dot);
            sec = sec.substring(0, dot);
            if (fraction.length() < 2 || !isNumber(fraction.substring(1))) {
                return false;
            }
        }
        if (!isNumber(sec)) {
            return false;
        }
        // hour, minute and second are set only after every check passes, unlike fraction, which is
        // assigned before its check.
        hour = parts[0];
        minute = parts[1];
        second = sec;
        return true;
    }

    private static boolean isNumber(String s) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Character.isDigit also accepts digits of other scripts, not only ASCII 0 to 9.
            if (!Character.isDigit(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public String getYear() {
        return year;
    }

    public String getMonth() {
        return month;
    }

    public String getDay() {
        return day;
    }

    public String getHour() {
        return hour;
    }

    public String getMinute() {
        return minute;
    }

    public String getSecond() {
        return second;
    }

    /**
     * The fractional seconds with their leading period, for example ".125", or null.
     */
    public String getFraction() {
        return fraction;
    }

    /**
     * The date part as written, "yyyy-mm-dd".
     */
    public String getDateString() {
        return dateString;
    }
}
