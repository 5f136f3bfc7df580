package dratalix.jdbc.sqlserverbase;

import java.sql.SQLException;

/**
 * The URL parser used when a driver brings none of its own. URLs have the form
 * jdbc:dratalix:&lt;driver&gt;://host[\instance][:port][;name=value]... where &lt;driver&gt; is
 * the lower-case driver name. Names are case-insensitive; a value may be wrapped in braces to hold
 * ';' or '='. The host (with its instance) is stored as serverName and the port as portNumber.
 */
public class BaseURLParserConnectDrivers implements BaseURLParser {
    private static String footprint = "$Revision: #1 $";

    public BaseURLParserConnectDrivers() {
    }

    /**
     * With p null only the prefix is checked. Otherwise the whole URL is parsed into p, and false
     * is returned when it is not ours or is malformed.
     */
    @Override
    public boolean parseURL(String driverName, String url, DriverConnectionProperties p) throws SQLException {
        if (url == null || driverName == null) {
            return false;
        }
        String prefix = "jdbc:dratalix:" + driverName.toLowerCase() + "://";
        if (!url.regionMatches(true, 0, prefix, 0, prefix.length())) {
            return false;
        }
        if (p == null) {
            return true;
        }
        String rest = url.substring(prefix.length());
        // The first ';' ends the server part; braces are only considered in the attributes.
        int semi = rest.indexOf(';');
        String server = (semi == -1) ? rest : rest.substring(0, semi);
        if (!parseServer(server.trim(), p)) {
            return false;
        }
        return (semi == -1) || parseAttributes(rest.substring(semi + 1), p);
    }

    /**
     * host, host:port, host\instance, host\instance:port; an IPv6 address is written in brackets.
     */
    private boolean parseServer(String server, DriverConnectionProperties p) {
        String host;
        String port = null;
        int portSep;
        if (server.startsWith("[")) {
            int close = server.indexOf(']');
            if (close == -1) {
                return false;
            }
            // The port colon is searched for after ']', so the colons of an IPv6 address never
            // split it; the host keeps its brackets.
            portSep = server.indexOf(':', close);
            host = (portSep == -1) ? server : server.substring(0, portSep);
        } else {
            // The last colon, so "host\inst:1433" gives host "host\inst" and port "1433".
            portSep = server.lastIndexOf(':');
            host = (portSep == -1) ? server : server.substring(0, portSep);
        }
        if (portSep != -1) {
            port = server.substring(portSep + 1).trim();
            if (port.length() == 0) {
                return false;
            }
            // Only digits are checked, not the range; Character.isDigit also accepts non-ASCII
            // digits.
            for (int i = 0; i < port.length(); i++) {
                if (!Character.isDigit(port.charAt(i))) {
                    return false;
                }
            }
        }
        host = host.trim();
        int backslash = host.indexOf('\\');
        // Rejects an empty host, "\inst" and "host\".
        if (host.length() == 0 || backslash == 0 || backslash == host.length() - 1) {
            return false;
        }
        p.putProperty("serverName", host);
        if (port != null) {
            p.putProperty("portNumber", port);
        }
        return true;
    }

    /**
     * name=value pairs separated by ';'; empty entries are skipped.
     */
    private boolean parseAttributes(String text, DriverConnectionProperties p) {
        int depth = 0;
        int start = 0;
        // Runs one position past the end, where a ';' is assumed, so the last entry is flushed.
        for (int i = 0; i <= text.length(); i++) {
            char c = (i == text.length()) ? ';' : text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (--depth < 0) {
                    return false;
                }
            } else if (c == ';' && depth == 0) {
                String entry = text.substring(start, i);
                start = i + 1;
                if (entry.trim().length() == 0) {
                    continue;
                }
                int eq = entry.indexOf('=');
                // A missing '=' or an empty name fails the whole parse, but properties already put
                // into p stay there.
                if (eq <= 0 || entry.substring(0, eq).trim().length() == 0) {
                    return false;
                }
                // The name is trimmed; the value is not, and its braces are kept: "a={x;y}" stores
                // "{x;y}".
                p.putProperty(entry.substring(0, eq).trim(), entry.substring(eq + 1));
            }
        }
        // An unclosed brace makes the URL malformed.
        return depth == 0;
    }
}
