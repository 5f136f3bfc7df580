/*
 * Opens a TCP tunnel to a target host through an HTTP proxy using the CONNECT method. create
 * decides whether a proxy applies, from the proxyHost and useSystemProxyOptions properties or the
 * JVM's http.proxyHost and http.nonProxyHosts settings. It resolves the proxy port and builds the
 * full request once, adding Basic proxy credentials when the properties carry them, and returns
 * null when the connection should go direct. connect then writes that request on a given or newly
 * opened socket, reads the reply header, and hands back the socket on status 200 or throws
 * UtilException code 1076. The static helpers hold the parsing and matching rules these steps
 * share.
 */
package dratalix.sqlserverutil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Properties;

import javax.net.SocketFactory;

public class HttpProxyTunnel
{

    private static final Charset UTF8 = Charset.forName("UTF-8");
    /**
     * Shared zero-length array returned by orEmpty, so a missing password joins as an empty
     * string.
     */
    private static final char EMPTY_CHARS[] = new char[0];
    /**
     * Complete CONNECT request in UTF-8, built once by create and written unchanged on every
     * connect call.
     */
    private final byte request[];
    private final String proxyHost;
    private final int proxyPort;

    public String getProxyHost()
    {
        return proxyHost;
    }

    public int getProxyPort()
    {
        return proxyPort;
    }

    /**
     * Only create builds instances. The catch falls back to the platform default charset, though
     * the Java platform requires UTF-8 to exist.
     */
    private HttpProxyTunnel(String host, int port, CharSequence content)
    {
        proxyHost = host;
        proxyPort = port;
        byte bytes[];
        try
        {
            bytes = content.toString().getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException uee)
        {
            bytes = content.toString().getBytes();
        }
        request = bytes;
    }

    /**
     * Only the three JVM proxy system properties are copied, so the helpers read them from one
     * Properties object instead of from System. Throughout, the per-connection properties argument
     * takes precedence over them.
     */
    public static HttpProxyTunnel create(String host, int port, Properties properties)
    {
        Properties proxyProperties = new Properties();
        String propertyNames[] = new String[] {
            "http.proxyHost", "http.nonProxyHosts", "http.proxyPort"
        };
        int count = propertyNames.length;
        for(int index = 0; index < count; index++)
        {
            String name = propertyNames[index];
            String value = System.getProperty(name);
            if(value != null)
                proxyProperties.setProperty(name, value);
        }

        String tunnelHost = resolveProxyHost(host, properties, proxyProperties);
        // No proxy applies, so the caller connects directly and no request is built.
        if(tunnelHost == null)
            return null;
        char authorization[] = buildAuthorization(properties);
        StringBuilder stringbuilder = new StringBuilder();
        // Example: host db1 and port 1433 without credentials give "CONNECT db1:1433 HTTP/1.1", CR
        // LF, "Host: db1", then a blank line. Port 0 drops the ":port" part.
        stringbuilder.append("CONNECT ").append(host);
        if(port != 0)
            stringbuilder.append(':').append(port);
        stringbuilder.append(" HTTP/1.1\r\n");
        stringbuilder.append("Host: ").append(host);
        if(authorization != null)
            stringbuilder.append("\r\n").append("Proxy-authorization: Basic ").append(authorization);
        stringbuilder.append("\r\n\r\n");
        // The proxy's own port comes from the proxyPort property, else the system http.proxyPort,
        // else 80.
        int tunnelPort = resolvePort(80, properties, proxyProperties);
        return new HttpProxyTunnel(tunnelHost, tunnelPort, stringbuilder);
    }

    /**
     * A null socket means a new connection to proxyHost:proxyPort through the default
     * SocketFactory. A passed socket is used as it is and must already reach the proxy. On success
     * the same socket is returned, now tunnelled to the target, with the reply header already
     * consumed from its input.
     */
    public Socket connect(Socket socket)
        throws UtilException
    {
        StringBuilder stringbuilder = new StringBuilder();
        try
        {
            if(socket == null)
            {
                SocketFactory socketfactory = SocketFactory.getDefault();
                socket = socketfactory.createSocket(proxyHost, proxyPort);
            }
            OutputStream outputstream = socket.getOutputStream();
            outputstream.write(request);
            InputStream inputstream = socket.getInputStream();
            // read the response header up to the first empty line, turning CR LF into LF
            int current = 0;
            // Holds the byte read after a lone CR. That CR is replaced by LF and the byte is
            // replayed on the next pass, so a bare CR also ends a line.
            int pushback = -1;
            while(true)
            {
                int previous = current;
                if(pushback != -1)
                {
                    current = pushback;
                    pushback = -1;
                } else
                {
                    current = inputstream.read();
                    if(current == 13)
                    {
                        current = inputstream.read();
                        if(current != 10)
                        {
                            pushback = current;
                            current = 10;
                        }
                    }
                }
                // Stops at end of stream or at the second LF in a row, the blank line. The first
                // LF of each line is kept, so header lines stay separated by LF in the builder.
                if(current == -1 || current == 10 && previous == 10)
                    break;
                stringbuilder.append((char)current);
            }

        }
        catch(IOException ioException)
        {
            throw new UtilException(ioException,1076, ioException.getMessage());
        }
        int i = 0;
        // The status code is the three characters after the first space: for "HTTP/1.1 200
        // Connection established" i is 8 and status is "200".
        for(; i < stringbuilder.length() && stringbuilder.charAt(i) != ' '; i++);
        // At least one character must follow the three digits. The stored LF that ends the status
        // line satisfies this even for a bare "HTTP/1.1 200".
        if(i + 4 >= stringbuilder.length())
            throw new UtilException(1076, "NO STATUS");
        String status = stringbuilder.substring(i + 1, i + 4);
        if(status.equals("200"))
        {
            return socket;
        } else
        {
            int end;
            // The error text is the first header line only, because end stops at the first control
            // character, the LF ending the status line.
            for(end = 0; end < stringbuilder.length() && stringbuilder.charAt(end) >= ' '; end++);
            throw new UtilException(1076, stringbuilder.substring(0, end));
        }
    }

    /**
     * Credentials exist only when the Properties object also implements ConnectionProperties.
     * Otherwise, or with a null or empty user, no header is sent. The result is Base64 of
     * user:password in UTF-8: user u with password p gives "u:p" and then "dTpw", and a null
     * password gives "u:".
     */
    static char[] buildAuthorization(Properties properties)
    {
        if(!(properties instanceof ConnectionProperties))
            return null;
        ConnectionProperties connectionproperties = (ConnectionProperties)properties;
        char user[] = nullIfEmpty(connectionproperties.getProxyUser2());
        if(user == null)
            return null;
        char password[] = orEmpty(connectionproperties.getProxyPassword2());
        // The layout is user, colon, password; the extra slot holds the colon.
        char credentials[] = new char[user.length + password.length + 1];
        System.arraycopy(user, 0, credentials, 0, user.length);
        credentials[user.length] = ':';
        System.arraycopy(password, 0, credentials, user.length + 1, password.length);
        byte bytes[];
        try
        {
            bytes = (new String(credentials)).getBytes("UTF-8");
        }
        catch(UnsupportedEncodingException usupenc)
        {
            bytes = (new String(credentials)).getBytes();
        }
        return java.util.Base64.getEncoder().encodeToString(bytes).toCharArray();
    }

    /**
     * parsePort turns a missing, blank, non-numeric, zero or above-65535 value into 0. Here 0
     * means unset and passes the choice to the next source.
     */
    static int resolvePort(int defaultPort, Properties properties, Properties systemProperties)
    {
        String value = properties.getProperty("proxyPort");
        int port = parsePort(value);
        if(port == 0)
        {
            value = systemProperties.getProperty("http.proxyPort");
            port = parsePort(value);
        }
        if(port == 0)
            port = defaultPort;
        return port;
    }

    /**
     * Returns the proxy to use for host, or null for a direct connection. A non-empty proxyHost
     * property wins outright.
     */
    static String resolveProxyHost(String host, Properties properties, Properties systemProperties)
    {
        String configuredHost = nullIfEmpty(properties.getProperty("proxyHost"));
        if(configuredHost != null)
            return configuredHost;
        String useSystem = nullIfEmpty(properties.getProperty("useSystemProxyOptions"));
        label0:
        {
            if(useSystem != null)
            {
                // Only the first character counts, case-insensitively. Values such as false, no or
                // 0 turn off the system proxy and return null; any other value, or none, lets it
                // apply.
                char option = Character.toUpperCase(useSystem.charAt(0));
                switch(option)
                {
                case '0':
                case 'F':
                case 'N':
                    break label0;
                }
            }
            String systemHost = nullIfEmpty(systemProperties.getProperty("http.proxyHost"));
            if(systemHost == null)
                return null;
            // A host matching any of the |-separated patterns bypasses the proxy.
            String nonProxyHosts = nullIfEmpty(systemProperties.getProperty("http.nonProxyHosts"));
            if(nonProxyHosts == null)
                return systemHost;
            String patterns[] = split(nonProxyHosts, '|');
            int count = patterns.length;
            for(int j = 0; j < count; j++)
            {
                String pattern = patterns[j];
                // 1: leading wildcard, 2: trailing wildcard, 3: both
                switch((pattern.startsWith("*") ? 1 : 0) + (pattern.endsWith("*") ? 2 : 0))
                {
                // Examples with host db.local: pattern db.local matches exactly, *.local by
                // suffix, db.* by prefix and *loc* by substring. Matching is case-sensitive.
                case 0:
                    if(host.equals(pattern))
                        return null;
                    break;

                case 1:
                    if(host.endsWith(pattern.substring(1)))
                        return null;
                    break;

                case 2:
                    if(host.startsWith(pattern.substring(0, pattern.length() - 1)))
                        return null;
                    break;

                case 3:
                    // A lone * has length 1, so substring(1, 0) would throw. It is therefore
                    // tested first, and it matches every host.
                    if(pattern.length() == 1 || host.contains(pattern.substring(1, pattern.length() - 1)))
                        return null;
                    break;
                }
            }

            return systemHost;
        }
        return null;
    }

    /**
     * Empty segments are dropped, so a||b gives a and b. The initial size (length + 1) / 2 is the
     * most non-empty parts the string can hold, e.g. 2 for a|b. When fewer are found, the result
     * is trimmed to the count.
     */
    static String[] split(String s, char c)
    {
        String parts[] = new String[s.length() + 1 >> 1];
        int end;
        int count = 0;
        for(int start = 0; start < s.length(); start = end + 1)
        {
            end = s.indexOf(c, start);
            if(end < 0)
                end = s.length();
            if(start < end)
                parts[count++] = s.substring(start, end);
        }

        String result[];
        if(parts.length == count)
        {
            result = parts;
        } else
        {
            result = new String[count];
            System.arraycopy(parts, 0, result, 0, result.length);
        }
        return result;
    }

    static char[] nullIfEmpty(char chars[])
    {
        return(chars == null || chars.length == 0) ? null : chars;
    }

    static char[] orEmpty(char chars[])
    {
        return(chars == null) ? EMPTY_CHARS : chars;
    }

    static String nullIfEmpty(String s)
    {
        return(s == null || s.length() == 0) ? null : s;
    }

    /**
     * Trims spaces at both ends and accepts only decimal digits. " 8080 " gives 8080, while "80a",
     * "" and "70000" give 0, and "0" itself also yields 0.
     */
    static int parsePort(String s)
    {
        if(s == null)
            return 0;
        int i = 0;
        int j = s.length();
        for(; i < j && s.charAt(i) == ' '; i++);
        for(; i < j && s.charAt(j - 1) == ' '; j--);
        if(i == j)
            return 0;
        int port = 0;
        for(; i < j; i++)
        {
            char ch = s.charAt(i);
            if(ch < '0' || ch > '9')
                return 0;
            // Subtracting 48, the code of '0', turns the digit character into its value. The check
            // after each digit stops well before an int could overflow.
            port = (port * 10 + ch) - 48;
            if(port > 0xffff)
                return 0;
        }

        return port;
    }
}
