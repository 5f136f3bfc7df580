/*
 * Opens and prepares one TDS session to SQL Server, and then holds the state that the rest of the
 * protocol code reads from it. The constructor does all of the setup in a fixed order. It splits a
 * "server\instance" host and looks up the port, opens the TCP socket and runs a prelogin exchange.
 * That exchange decides whether a TLS tunnel wraps the socket. The constructor then builds the
 * security context for the chosen authentication method and finally the PacketChannel used for the
 * rest of the session. Afterwards the object serves charset, buffer and session values, and
 * createPacketStream and the channel use tlsSocket in place of socket once it is set.
 */
package dratalix.jdbc.sqlserver.tds;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.sql.SQLException;

import org.ietf.jgss.GSSCredential;

import dratalix.jdbc.sqlserver.PacketChannel;
import dratalix.jdbc.sqlserver.PacketStream;
import dratalix.jdbc.sqlserver.SQLServerImplConnection;
import dratalix.jdbc.sqlserver.SqlServerStatement;
import dratalix.jdbc.sqlserverbase.BaseConnection;
import dratalix.jdbc.sqlserverbase.DriverConnectionProperties;
import dratalix.jdbc.sqlserverbase.WarningChain;
import dratalix.jdbc.sqlserverbase.ExceptionFactory;
import dratalix.sqlserverutil.CharsetCache;
import dratalix.sqlserverutil.Check;
import dratalix.sqlserverutil.ConversionContext;
import dratalix.sqlserverutil.UtilException;
import dratalix.sqlserverutil.ObjectList;
import dratalix.sqlserverutil.SecurityToken;
import dratalix.sqlserverutil.SecurityContextFactory;
import dratalix.sqlserverutil.SocketConnector;
import dratalix.sqlserverutil.UnicodeCharset;

public class TdsConnection {
    private static String footprint = "$Revision: #14 $";
    public Socket socket;
    /**
     * Null unless a TLS tunnel was built; the final channel and createPacketStream use it in place
     * of socket when set.
     */
    public Socket tlsSocket = null;
    /**
     * Copied from the prelogin reply. The constructor treats 2 as running without TLS, and bit 0
     * sets the last flag given to the TLS channel and to setPacketSize.
     */
    public int encryptionLevel = 0;
    /**
     * Set for ActiveDirectoryPassword, then kept only if the prelogin reply has fedAuthRequired
     * equal to 1; otherwise the constructor throws 7031.
     */
    boolean useActiveDirectory = false;
    boolean recorded = false;
    boolean flagged = false;
    boolean secured = false;
    public PacketChannel channel;
    public boolean enabled = true;
    ExceptionFactory errorFactory;
    WarningChain messages;
    byte[] rawBuffer;
    /**
     * 0 until setTdsVersion maps the server's version to 1..6.
     */
    int tdsVersion;
    int bufferCode;
    int tdsSubCode;
    public UnicodeCharset ucs2Encoder;
    /**
     * Null until setCharsetByName or applyCharsetFromBytes runs.
     */
    public ConversionContext currentCharset;
    public CharsetCache charsetCache;
    private String databaseName;
    private String loginDomain;
    public PacketStream activeStream;
    public TdsTokenReader packetReader;
    int timeoutSeconds;
    public int portNumber;
    /**
     * When non-empty it replaces any code page taken from collation bytes; it must not be null,
     * because length() is called on it.
     */
    String charsetOverride;
    SecurityToken securityContext;
    /**
     * Stack of byte arrays that acquireBuffer pops and releaseBuffer pushes; created only once the
     * first socket is open.
     */
    ObjectList bufferPool;
    public int packetSize;
    public boolean useDefaultPacketSize;
    public BaseConnection connection;
    /**
     * Read and written only through the synchronized accessors below.
     */
    private SqlServerStatement currentRequest = null;
    public boolean open;
    public long lastAccessTime;
    public boolean ready = false;
    private byte[] byteScratch;
    boolean pending = false;
    private char[] charScratch;
    private String host;
    /** The transaction descriptor of ENVCHANGE 8/11; 0 outside a transaction. */
    public long transactionId = 0L;
    /** Drain another statement's reply still coming in before a request when no transaction is open. */
    public boolean drainWhenIdle = true;
    /** Drain another statement's reply still coming in before a request inside a manual-commit transaction. */
    public boolean drainInTransaction = true;
    /** True when the login went out over TLS. */
    public boolean encryptLogin = false;
    /** True while the session runs with the TLS the login started. */
    public boolean encryptionActive = false;
    /** Chunk size for reading long values; 0 or less uses 2048. */
    public int lobChunkSize = 0;
    /** Build number of the server, from LOGINACK. */
    public int serverBuild = 0;
    
    /**
     * Any failure up to the TLS decision reaches the caller as an SQLException with state 08001.
     * When encryption was forced on a plain request, that exception is wrapped in 7026.
     */
    public TdsConnection(final String host, final String port, final String domain, final String authenticationMethod, final String encryptionMethod, final int timeoutSeconds, final int packetSize, final int portNumber, final String charsetOverride, final DriverConnectionProperties connectionProperties, final WarningChain messages, final ExceptionFactory errorFactory, final BaseConnection connection) throws SQLException {
        this.connection = connection;
        this.portNumber = portNumber;
        this.charsetOverride = charsetOverride;
        this.charsetCache = new CharsetCache(10, connection.getCharsetProvider());
        this.ucs2Encoder = null;
        this.currentCharset = null;
        this.errorFactory = errorFactory;
        this.messages = messages;
        this.host = host;
        String resolvedPort = port;
        this.loginDomain = domain;
        this.timeoutSeconds = timeoutSeconds;
        this.open = false;
        this.lastAccessTime = 0L;
        this.ready = false;
        // A packetSize of 0 means the default: 4096 bytes, with useDefaultPacketSize set.
        if (packetSize == 0) {
            this.useDefaultPacketSize = true;
            this.packetSize = 4096;
        }
        else {
            this.useDefaultPacketSize = false;
            this.packetSize = packetSize;
        }
        this.tdsVersion = 0;
        boolean encryptionForced = false;
        try {
            // A host such as "db01\SALES" becomes server "db01" with instance "SALES", and the
            // port comes from resolveInstancePort. When skipInstanceLookup is set, warning 7040 is
            // added, the given port is kept and instanceName stays null for the prelogin. The host
            // is cut to the server name either way.
            final int index = this.host.indexOf('\\');
            String instanceName = null;
            if (index != -1) {
                final String serverName = this.host.substring(0, index);
                if (((SQLServerImplConnection)connection.protocol).skipInstanceLookup) {
                    this.messages.addWarning(7040);
                }
                else {
                    instanceName = this.host.substring(index + 1);
                    resolvedPort = this.resolveInstancePort(serverName, instanceName);
                }
                this.host = serverName;
            }
            // These two socket properties are written into the caller's properties, so every
            // SocketConnector.open below, reconnects included, gets the same values.
            connectionProperties.asProperties().setProperty("SOCKETDEFAULTSENDBUFFERSIZE", Integer.toString(0));
            connectionProperties.asProperties().setProperty("SOCKETDEFAULTRECEIVEBUFFERSIZE", Integer.toString(65536));
            this.socket = SocketConnector.open(this.host, Integer.parseInt(resolvedPort), connectionProperties.asProperties());
            this.bufferPool = new ObjectList();
            // The UCS2 charset must be little-endian and ready before any PacketChannel is built,
            // because every channel here is given it.
            this.ucs2Encoder = (UnicodeCharset)this.lookupCharset("UCS2");
            this.ucs2Encoder.setLittleEndian();
            if ("ActiveDirectoryPassword".equalsIgnoreCase(authenticationMethod)) {
                this.useActiveDirectory = true;
            }
            // requestSSL asks for TLS but tolerates a failed prelogin or a no-TLS answer. SSL and
            // LoginSSL make TLS required. Only LoginSSL starts with LOGIN, so only it sends
            // prelogin byte 0 in place of 1.
            if (encryptionMethod != null && (encryptionMethod.equalsIgnoreCase("requestSSL") || encryptionMethod.equalsIgnoreCase("SSL") || encryptionMethod.equalsIgnoreCase("LoginSSL"))) {
                final String upperCase = encryptionMethod.toUpperCase();
                boolean sslRequired = false;
                if (upperCase.equalsIgnoreCase("SSL") || upperCase.equalsIgnoreCase("LoginSSL")) {
                    sslRequired = true;
                }
                boolean fullEncryption = true;
                if (upperCase.startsWith("LOGIN")) {
                    fullEncryption = false;
                }
                // The negotiation channel wraps a TdsSocket so that the TLS handshake can later
                // run over the same connection.
                final TdsSocket tdsSocket = new TdsSocket(this.socket);
                tdsSocket.getInputStream();
                tdsSocket.getOutputStream();
                this.channel = new PacketChannel(tdsSocket, this.ucs2Encoder, false, false);
                // The prelogin byte is 1 for full encryption and 0 for login-only.
                final PreLoginPacket preLoginPacket = new PreLoginPacket(this, this.createPacketStream(), this.channel, (byte)(fullEncryption ? 1 : 0), instanceName);
                try {
                    preLoginPacket.executeCommand((SqlServerStatement)null);
                }
                catch (SQLException ex) {
                    if (sslRequired) {
                        throw this.errorFactory.createException(7025, "08001");
                    }
                }
                if (this.useActiveDirectory) {
                    this.useActiveDirectory = (preLoginPacket.fedAuthRequired == 1);
                    if (!this.useActiveDirectory) {
                        throw this.errorFactory.createException(7031, "08001");
                    }
                }
                // The prelogin reply's packetSize field is stored as the encryption level.
                this.encryptionLevel = preLoginPacket.packetSize;
                if (sslRequired && this.encryptionLevel == 2) {
                    throw this.errorFactory.createException(7025, "08001");
                }
                // No TLS under requestSSL: a fresh plain socket replaces this.socket, and the
                // final channel at the end of the constructor is built on it.
                if (this.encryptionLevel == 2) {
                    this.socket = SocketConnector.open(this.host, Integer.parseInt(resolvedPort), connectionProperties.asProperties());
                    ((SQLServerImplConnection)this.connection.protocol).setEncryptMode(2);
                }
                else {
                    // Both flags are set only while connectTunnel builds the TLS socket on top of
                    // tdsSocket, and are cleared once it returns.
                    tdsSocket.setOutputFlag(true);
                    tdsSocket.setInputFlag(true);
                    this.tlsSocket = SocketConnector.connectTunnel(this.host, Integer.parseInt(resolvedPort), tdsSocket, false, null, connectionProperties.asProperties());
                    tdsSocket.setOutputFlag(false);
                    tdsSocket.setInputFlag(false);
                }
            }
            else {
                // Null, "" and noEncryption mean plain traffic; any other name is rejected with
                // 7024.
                if (encryptionMethod != null && encryptionMethod.length() > 0 && !encryptionMethod.equalsIgnoreCase("noEncryption")) {
                    throw this.errorFactory.createException(7024, "08001");
                }
                this.channel = new PacketChannel(this.socket, this.ucs2Encoder, false, false);
                // The plain path sends prelogin byte 2.
                PreLoginPacket preLoginPacket = new PreLoginPacket(this, this.createPacketStream(), this.channel, (byte)2, instanceName);
                try {
                    preLoginPacket.executeCommand((SqlServerStatement)null);
                }
                catch (SQLException ex) {
                    this.socket = SocketConnector.open(this.host, Integer.parseInt(resolvedPort), connectionProperties.asProperties());
                    ((SQLServerImplConnection)this.connection.protocol).setEncryptMode(2);
                }
                // The server insists on encryption: reconnect and negotiate it
                if (preLoginPacket.packetSize == 3 && (encryptionMethod == null || encryptionMethod.equalsIgnoreCase("noEncryption"))) {
                    this.messages.addWarning(7026);
                    // From here on, every error raised in this try block is wrapped with 7026.
                    encryptionForced = true;
                    this.socket.close();
                    this.socket = SocketConnector.open(this.host, Integer.parseInt(resolvedPort), connectionProperties.asProperties());
                    final TdsSocket tdsSocket = new TdsSocket(this.socket);
                    this.channel = new PacketChannel(tdsSocket, this.ucs2Encoder, false, false);
                    preLoginPacket = new PreLoginPacket(this, this.createPacketStream(), this.channel, (byte)1, instanceName);
                    // This retry runs outside any inner try, so its failure goes straight to the
                    // outer catch.
                    preLoginPacket.executeCommand((SqlServerStatement)null);
                    this.encryptionLevel = preLoginPacket.packetSize;
                    ((SQLServerImplConnection)this.connection.protocol).setEncryptMode(2);
                    tdsSocket.setOutputFlag(true);
                    tdsSocket.setInputFlag(true);
                    this.tlsSocket = SocketConnector.connectTunnel(this.host, Integer.parseInt(resolvedPort), tdsSocket, false, null, connectionProperties.asProperties());
                    tdsSocket.setOutputFlag(false);
                    tdsSocket.setInputFlag(false);
                }
                if (this.useActiveDirectory) {
                    this.useActiveDirectory = (preLoginPacket.fedAuthRequired == 1);
                    if (!this.useActiveDirectory) {
                        throw this.errorFactory.createException(7031, "08001");
                    }
                }
            }
        }
        catch (Exception ex) {
            if (ex instanceof SQLException) {
                SQLException sqlException = (SQLException)ex;
                if (encryptionForced) {
                    sqlException = this.errorFactory.createException(sqlException, 1, 7026, "08001");
                }
                throw sqlException;
            }
            if (ex instanceof UtilException) {
                SQLException sqlException = this.errorFactory.translateExceptionWithState(ex, "08001");
                if (encryptionForced) {
                    sqlException = this.errorFactory.createException(sqlException, 1, 7026, "08001");
                }
                throw sqlException;
            }
            final String[] arguments = new String[1];
            arguments[0] = ex.toString();
            SQLException sqlException = this.errorFactory.createException(6001, arguments, "08001");
            if (encryptionForced) {
                sqlException = this.errorFactory.createException(sqlException, 1, 7026, "08001");
            }
            throw sqlException;
        }
        try {
            // For host "db01" and port "1433" this gives "MSSQLSvc/db01:1433", or
            // "MSSQLSvc/db01:1433@CORP" when serverSpn is "CORP" and not complete. A complete
            // serverSpn is used as is.
            String servicePrincipal = "MSSQLSvc/" + this.host + ":" + resolvedPort;
            if (((SQLServerImplConnection)connection.protocol).serverSpnComplete) {
                servicePrincipal = ((SQLServerImplConnection)connection.protocol).serverSpn;
            }
            else {
                final String spnRealm = ((SQLServerImplConnection)connection.protocol).serverSpn;
                if (spnRealm != null) {
                    servicePrincipal = servicePrincipal + "@" + spnRealm;
                }
            }
            // Only UtilException is translated here; SQLExceptions such as 7022 from
            // createSecurityContext propagate unchanged.
            this.securityContext = this.createSecurityContext(authenticationMethod, servicePrincipal, connectionProperties);
        }
        catch (UtilException ex) {
            throw this.errorFactory.translateException(ex);
        }
        // Replaces the negotiation channel with the session channel, which also carries the snoop
        // setting. A plain socket always gets true as the last flag; a TLS socket gets bit 0 of
        // encryptionLevel inverted.
        if (this.tlsSocket == null) {
            this.channel = new PacketChannel(this.socket, this.ucs2Encoder, connectionProperties.isSnoopEnabled(), true);
        }
        else {
            this.channel = new PacketChannel(this.tlsSocket, this.ucs2Encoder, connectionProperties.isSnoopEnabled(), (this.encryptionLevel & 0x1) == 0x0);
        }
        this.encryptLogin = (this.tlsSocket != null);
        // Session values start cleared; the token reader fills them as replies arrive.
        this.bufferCode = 0;
        this.tdsSubCode = 0;
        this.databaseName = null;
        this.activeStream = null;
        this.packetReader = null;
    }
    
    /**
     * Synchronized so that a thread other than the one running the request reads the current
     * value.
     */
    public synchronized SqlServerStatement getCurrentRequest() {
        return this.currentRequest;
    }
    
    public synchronized void setCurrentRequest(final SqlServerStatement currentRequest) {
        this.currentRequest = currentRequest;
    }
    
    // Asks the SQL Browser service (UDP 1434) for the TCP port of a named instance
    private final String resolveInstancePort(final String serverName, final String instanceName) throws SQLException {
        // Any failure while sending or receiving, including no reply within the timeout, becomes
        // 7014 with server, instance and message.
        DatagramSocket datagramSocket = null;
        final byte[] buffer = new byte[1024];
        byte[] response;
        try {
            datagramSocket = new DatagramSocket();
            final InetAddress address = InetAddress.getByName(serverName);
            // The leading "x" only reserves the first byte, which is then overwritten with 4; the
            // rest is the instance name in the platform default charset.
            final byte[] request = ("x" + instanceName).getBytes();
            request[0] = 4;
            datagramSocket.send(new DatagramPacket(request, request.length, address, 1434));
            // The 1000 ms timeout covers only the receive.
            datagramSocket.setSoTimeout(1000);
            final DatagramPacket datagramPacket = new DatagramPacket(buffer, buffer.length);
            datagramSocket.receive(datagramPacket);
            response = datagramPacket.getData();
        }
        catch (Exception ex) {
            throw this.errorFactory.createException(7014, new String[] { serverName, instanceName, ex.getMessage() }, "08001");
        }
        finally {
            if (datagramSocket != null) {
                datagramSocket.close();
            }
        }
        // getData returns the whole 1024-byte buffer, so trailing zeros follow the reply text. The
        // first 3 bytes are skipped, the search moves past eight semicolons, and the port is read
        // between "tcp;" and the next ';'. For example, "...;tcp;1433;..." gives "1433".
        final String reply = new String(response, 3, response.length - 3);
        int position = 0;
        for (int i = 0; i < 8; ++i) {
            // When fewer semicolons remain, indexOf gives -1 and position becomes 0, so the next
            // search starts again from the beginning.
            position = reply.indexOf(59, position);
            ++position;
        }
        final int tcpIndex = reply.indexOf("tcp;", position);
        // A reply without "tcp;" after that point raises 7014 with no arguments.
        if (tcpIndex == -1) {
            throw this.errorFactory.createException(7014);
        }
        final int portStart = tcpIndex + 4;
        return reply.substring(portStart, reply.indexOf(59, portStart));
    }
    
    /**
     * During the constructor's prelogin tlsSocket is still null, so those streams use the plain
     * socket.
     */
    public PacketStream createPacketStream() {
        Object stream = null;
        if (this.tlsSocket == null) {
            stream = new PacketStream(this, this.socket, this.timeoutSeconds, this.ucs2Encoder);
        }
        else {
            stream = new PacketStream(this, this.tlsSocket, this.timeoutSeconds, this.ucs2Encoder);
        }
        return (PacketStream)stream;
    }
    
    /**
     * open and ready are cleared before anything else can throw. The security context is nulled
     * after disposal, so a later close does not dispose it again. Exceptions from the socket or
     * the context are translated.
     */
    public void close() throws SQLException {
        this.open = false;
        this.ready = false;
        this.channel.close();
        try {
            this.socket.close();
            if (this.securityContext != null) {
                this.securityContext.dispose();
                this.securityContext = null;
            }
        }
        catch (Exception ex) {
            throw this.errorFactory.translateException(ex);
        }
    }
    
    public PacketChannel getChannel() {
        return this.channel;
    }
    
    public void setChannelMode(final int mode) {
        this.channel.packetType = mode;
    }
    
    /**
     * The channel is updated before the field, with the same bit 0 flag the constructor uses for
     * TLS.
     */
    public void setPacketSize(final int packetSize) {
        this.channel.setPacketSize(packetSize, (this.encryptionLevel & 0x1) == 0x0);
        this.packetSize = packetSize;
    }
    
    /**
     * Needs at least 5 collation bytes. A non-zero byte 4 is a sort id. Otherwise an LCID is built
     * from the low 4 bits of byte 2 and bytes 1 and 0: {0x09, 0x04, 0x00, ?, 0} gives 0x000409 =
     * 1033, which maps to "1252".
     */
    public String getCodePageName(final byte[] collation) throws SQLException {
        if (this.charsetOverride.length() > 0) {
            return this.charsetOverride;
        }
        String codePage = null;
        if (collation[4] != 0) {
            codePage = this.lookupCodePage(collation[4] & 0xFF);
        }
        else {
            codePage = this.lookupCodePageByLcid((collation[2] & 0xF) << 16 | (collation[1] & 0xFF) << 8 | (collation[0] & 0xFF));
        }
        return codePage;
    }
    
    /**
     * Same decoding as getCodePageName, but it returns Java charset names and ignores
     * charsetOverride.
     */
    public String getJavaCharsetName(final byte[] collation) throws SQLException {
        String charsetName = null;
        if (collation[4] != 0) {
            charsetName = this.lookupJavaCharset(collation[4] & 0xFF);
        }
        else {
            charsetName = this.lookupJavaCharsetByLcid((collation[2] & 0xF) << 16 | (collation[1] & 0xFF) << 8 | (collation[0] & 0xFF));
        }
        return charsetName;
    }
    
    /**
     * Maps a sort id to the code page name that setCharsetByName looks up in the cache; an unknown
     * id raises 7015 with the id. Its groups line up case for case with lookupJavaCharset.
     */
    final String lookupCodePage(final int sortId) throws SQLException {
        String codePage = null;
        switch (sortId) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                codePage = "437";
                break;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61: {
                codePage = "850";
                break;
            }
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 183:
            case 184:
            case 185:
            case 186:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217: {
                codePage = "1252";
                break;
            }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98: {
                codePage = "1250";
                break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 108: {
                codePage = "1251";
                break;
            }
            case 112:
            case 113:
            case 114:
            case 120:
            case 121:
            case 124: {
                codePage = "1253";
                break;
            }
            case 128:
            case 129:
            case 130: {
                codePage = "1254";
                break;
            }
            case 136:
            case 137:
            case 138: {
                codePage = "1255";
                break;
            }
            case 144:
            case 145:
            case 146: {
                codePage = "1256";
                break;
            }
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160: {
                codePage = "1257";
                break;
            }
            case 192:
            case 193:
            case 200: {
                codePage = "VMMS932";
                break;
            }
            case 194:
            case 195:
            case 201: {
                codePage = "949";
                break;
            }
            case 196:
            case 197:
            case 202: {
                codePage = "VM_MS950";
                break;
            }
            case 198:
            case 199:
            case 203: {
                codePage = "VM_MS936";
                break;
            }
            case 204:
            case 205:
            case 206: {
                codePage = "874";
                break;
            }
            default: {
                throw this.errorFactory.createException(7015, new String[] { String.valueOf(sortId) });
            }
        }
        return codePage;
    }
    
    /**
     * Same sort id groups as lookupCodePage, giving Java charset names; an unknown id raises 7015.
     */
    final String lookupJavaCharset(final int sortId) throws SQLException {
        String charsetName = null;
        switch (sortId) {
            case 30:
            case 31:
            case 32:
            case 33:
            case 34: {
                charsetName = "IBM437";
                break;
            }
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 49:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61: {
                charsetName = "IBM850";
                break;
            }
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 183:
            case 184:
            case 185:
            case 186:
            case 210:
            case 211:
            case 212:
            case 213:
            case 214:
            case 215:
            case 216:
            case 217: {
                charsetName = "windows-1252";
                break;
            }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 85:
            case 86:
            case 87:
            case 88:
            case 89:
            case 90:
            case 91:
            case 92:
            case 93:
            case 94:
            case 95:
            case 96:
            case 97:
            case 98: {
                charsetName = "windows-1250";
                break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 108: {
                charsetName = "windows-1251";
                break;
            }
            case 112:
            case 113:
            case 114:
            case 120:
            case 121:
            case 124: {
                charsetName = "windows-1253";
                break;
            }
            case 128:
            case 129:
            case 130: {
                charsetName = "windows-1254";
                break;
            }
            case 136:
            case 137:
            case 138: {
                charsetName = "windows-1255";
                break;
            }
            case 144:
            case 145:
            case 146: {
                charsetName = "windows-1256";
                break;
            }
            case 152:
            case 153:
            case 154:
            case 155:
            case 156:
            case 157:
            case 158:
            case 159:
            case 160: {
                charsetName = "windows-1257";
                break;
            }
            case 192:
            case 193:
            case 200: {
                charsetName = "Shift_JIS";
                break;
            }
            case 194:
            case 195:
            case 201: {
                charsetName = "EUC_KR";
                break;
            }
            case 196:
            case 197:
            case 202: {
                charsetName = "Big5";
                break;
            }
            case 198:
            case 199:
            case 203: {
                charsetName = "GBK";
                break;
            }
            case 204:
            case 205:
            case 206: {
                charsetName = "MS874";
                break;
            }
            default: {
                throw this.errorFactory.createException(7015, new String[] { String.valueOf(sortId) });
            }
        }
        return charsetName;
    }
    
    /**
     * Maps an LCID of up to 20 bits to a code page name; an unknown LCID raises 7010 with its
     * value. For example, bytes 0x07, 0x04, 0x01 give 0x10407 = 66567, which maps to "1252".
     */
    final String lookupCodePageByLcid(final int lcid) throws SQLException {
        String codePage = null;
        switch (lcid) {
            case 1025:
            case 1056:
            case 1065:
            case 2049:
            case 3073:
            case 4097:
            case 5121:
            case 6145:
            case 7169:
            case 8193:
            case 9217:
            case 10241:
            case 11265:
            case 12289:
            case 13313:
            case 14337:
            case 15361:
            case 16385: {
                codePage = "1256";
                break;
            }
            case 1026:
            case 1049:
            case 1058:
            case 1059:
            case 1071:
            case 2074:
            case 3098: {
                codePage = "1251";
                break;
            }
            case 1027:
            case 1030:
            case 1031:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1039:
            case 1040:
            case 1043:
            case 1044:
            case 1046:
            case 1053:
            case 1057:
            case 1069:
            case 1080:
            case 2055:
            case 2057:
            case 2058:
            case 2060:
            case 2064:
            case 2067:
            case 2068:
            case 2070:
            case 3079:
            case 3081:
            case 3082:
            case 3084:
            case 4103:
            case 4105:
            case 4106:
            case 4108:
            case 5127:
            case 5129:
            case 5130:
            case 5132:
            case 6153:
            case 6154:
            case 7178:
            case 7717:
            case 8201:
            case 8202:
            case 9225:
            case 9226:
            case 10250:
            case 11274:
            case 12298:
            case 13322:
            case 14346:
            case 15370:
            case 16394:
            case 66567:
            case 66615: {
                codePage = "1252";
                break;
            }
            case 1028:
            case 3076:
            case 197636: {
                codePage = "VM_MS950";
                break;
            }
            case 1029:
            case 1038:
            case 1045:
            case 1048:
            case 1050:
            case 1051:
            case 1052:
            case 1060:
            case 66574: {
                codePage = "1250";
                break;
            }
            case 1032: {
                codePage = "1253";
                break;
            }
            case 1037: {
                codePage = "1255";
                break;
            }
            case 1041:
            case 66577: {
                codePage = "VMMS932";
                break;
            }
            case 1042:
            case 66578: {
                codePage = "949";
                break;
            }
            case 1054: {
                codePage = "874";
                break;
            }
            case 1055: {
                codePage = "1254";
                break;
            }
            case 1061:
            case 1062:
            case 1063:
            case 2087: {
                codePage = "1257";
                break;
            }
            case 1066: {
                codePage = "1258";
                break;
            }
            case 2052:
            case 4100:
            case 133124: {
                codePage = "VM_MS936";
                break;
            }
            default: {
                throw this.errorFactory.createException(7010, new String[] { String.valueOf(lcid) });
            }
        }
        return codePage;
    }
    
    /**
     * Same LCID groups as lookupCodePageByLcid, giving Java charset names; an unknown LCID raises
     * 7010.
     */
    final String lookupJavaCharsetByLcid(final int lcid) throws SQLException {
        String charsetName = null;
        switch (lcid) {
            case 1025:
            case 1056:
            case 1065:
            case 2049:
            case 3073:
            case 4097:
            case 5121:
            case 6145:
            case 7169:
            case 8193:
            case 9217:
            case 10241:
            case 11265:
            case 12289:
            case 13313:
            case 14337:
            case 15361:
            case 16385: {
                charsetName = "windows-1256";
                break;
            }
            case 1026:
            case 1049:
            case 1058:
            case 1059:
            case 1071:
            case 2074:
            case 3098: {
                charsetName = "windows-1251";
                break;
            }
            case 1027:
            case 1030:
            case 1031:
            case 1033:
            case 1034:
            case 1035:
            case 1036:
            case 1039:
            case 1040:
            case 1043:
            case 1044:
            case 1046:
            case 1053:
            case 1057:
            case 1069:
            case 1080:
            case 2055:
            case 2057:
            case 2058:
            case 2060:
            case 2064:
            case 2067:
            case 2068:
            case 2070:
            case 3079:
            case 3081:
            case 3082:
            case 3084:
            case 4103:
            case 4105:
            case 4106:
            case 4108:
            case 5127:
            case 5129:
            case 5130:
            case 5132:
            case 6153:
            case 6154:
            case 7178:
            case 7717:
            case 8201:
            case 8202:
            case 9225:
            case 9226:
            case 10250:
            case 11274:
            case 12298:
            case 13322:
            case 14346:
            case 15370:
            case 16394:
            case 66567:
            case 66615: {
                charsetName = "windows-1252";
                break;
            }
            case 1028:
            case 3076:
            case 197636: {
                charsetName = "Big5";
                break;
            }
            case 1029:
            case 1038:
            case 1045:
            case 1048:
            case 1050:
            case 1051:
            case 1052:
            case 1060:
            case 66574: {
                charsetName = "windows-1250";
                break;
            }
            case 1032: {
                charsetName = "windows-1253";
                break;
            }
            case 1037: {
                charsetName = "windows-1255";
                break;
            }
            case 1041:
            case 66577: {
                charsetName = "MS932";
                break;
            }
            case 1042:
            case 66578: {
                charsetName = "EUC_KR";
                break;
            }
            case 1054: {
                charsetName = "MS874";
                break;
            }
            case 1055: {
                charsetName = "windows-1254";
                break;
            }
            case 1061:
            case 1062:
            case 1063:
            case 2087: {
                charsetName = "windows-1257";
                break;
            }
            case 1066: {
                charsetName = "windows-1258";
                break;
            }
            case 2052:
            case 4100:
            case 133124: {
                charsetName = "GBK";
                break;
            }
            default: {
                throw this.errorFactory.createException(7010, new String[] { String.valueOf(lcid) });
            }
        }
        return charsetName;
    }
    
    /**
     * UtilException is not translated here; the callers in this class translate it.
     */
    public ConversionContext lookupCharset(final String charsetName) throws UtilException {
        return this.charsetCache.lookup(charsetName);
    }
    
    public void clearCharsetCache() {
        this.charsetCache.clear();
    }
    
    public byte[] getRawBuffer() {
        return this.rawBuffer;
    }
    
    public void setRawBuffer(final byte[] rawBuffer) {
        this.rawBuffer = rawBuffer;
    }
    
    /**
     * Errors 7015 and 7010 from the table lookups propagate unchanged, and currentCharset is then
     * left as it was.
     */
    public void applyCharsetFromBytes(final byte[] collation) throws SQLException {
        this.setCharsetByName(this.getCodePageName(collation));
    }
    
    public void setCharsetByName(String charsetName) throws SQLException {
        // The override wins even when a caller passes a name directly.
        if (this.charsetOverride.length() > 0) {
            charsetName = this.charsetOverride;
        }
        try {
            this.currentCharset = this.lookupCharset(charsetName);
        }
        catch (UtilException ex) {
            throw this.errorFactory.translateException(ex);
        }
    }
    
    public int getTdsVersion() {
        return this.tdsVersion;
    }
    
    /**
     * Only these six exact values are accepted, mapped in order to 1 through 6. Any other value
     * calls Check.verify with false and leaves tdsVersion unchanged.
     */
    public void setTdsVersion(final int version) {
        if (version == 117440512) {
            this.tdsVersion = 1;
        }
        else if (version == 117506048) {
            this.tdsVersion = 2;
        }
        else if (version == 1913192450) {
            this.tdsVersion = 3;
        }
        else if (version == 1930035203) {
            this.tdsVersion = 4;
        }
        else if (version == 1930100739) {
            this.tdsVersion = 5;
        }
        else if (version == 1946157060) {
            this.tdsVersion = 6;
        }
        else {
            Check.verify("The server is using an unknown TDS version.", false);
        }
    }
    
    public int getBufferCode() {
        return this.bufferCode;
    }
    
    public void setBufferCode(final byte value) {
        // Masked so that it stays in 0..255; a byte of -1 is stored as 255.
        this.bufferCode = (value & 0xFF);
    }
    
    public int getTdsSubCode() {
        return this.tdsSubCode;
    }
    
    public void setTdsSubCode(final byte value) {
        // Same masking as setBufferCode.
        this.tdsSubCode = (value & 0xFF);
    }
    
    public void setDatabaseName(final String databaseName) {
        // Also passed to the BaseConnection, so both copies hold the same name.
        this.databaseName = databaseName;
        this.connection.setCurrentDatabase(databaseName);
    }
    
    public String getDatabaseName() {
        return this.databaseName;
    }
    
    public String getLoginDomain() {
        return this.loginDomain;
    }
    
    public String getLocalAddress() {
        if (this.socket != null) {
            final String address = this.socket.getLocalAddress().toString();
            return address.substring(address.indexOf(47) + 1);
        }
        return "";
    }
    
    /**
     * The name of this machine, sent as the client host name of the login; "" when it cannot be
     * found.
     */
    public String getLocalHostName() {
        try {
            return java.net.InetAddress.getLocalHost().getHostName();
        }
        catch (Exception ex) {
            return "";
        }
    }
    
    public String getHost() {
        // After the constructor, any "\instance" part has been removed.
        return this.host;
    }
    
    public byte[] unwrapData(final byte[] token) throws SQLException {
        // Needs a security context. The constructor leaves it null when a login domain is set and
        // the method is not ntlm, kerberos, ntlmjava or ntlm2java.
        try {
            return this.securityContext.processToken(token);
        }
        catch (UtilException ex) {
            throw this.errorFactory.translateException(ex);
        }
    }
    
    public void releaseBuffer(final byte[] buffer) {
        this.bufferPool.push(buffer);
    }
    
    /**
     * Pops the top array; if it is too short, that array is dropped rather than put back. For
     * example, with a 512-byte array on top, a request for 1024 drops it and allocates a new
     * array. The buffer returned may be longer than asked for.
     */
    public byte[] acquireBuffer(final int length) {
        final int size = this.bufferPool.size();
        if (size > 0) {
            final byte[] buffer = (byte[])this.bufferPool.remove(size - 1);
            if (buffer.length >= length) {
                return buffer;
            }
        }
        return new byte[length];
    }
    
    // Splits "DOMAIN\\user" when no DOMAIN property is set, wiping the original characters
    private final Object[] splitDomainCredentials(final DriverConnectionProperties connectionProperties) {
        // Returns {char[] user, String domain}. "CORP\alice" gives domain "CORP" and user "alice",
        // split at the first backslash. With a DOMAIN property set, or no backslash, the original
        // array and the property come back. user may be null.
        char[] user = connectionProperties.getUser2();
        String domain = connectionProperties.getSafeProperty("DOMAIN");
        if ((domain == null || domain.length() == 0) && user != null) {
            for (int i = 0; i < user.length; ++i) {
                if (user[i] == '\\') {
                    final int separator = i;
                    domain = new String(user, 0, separator);
                    final char[] userName = new char[user.length - separator - 1];
                    for (int j = 0; j < userName.length; ++j) {
                        userName[j] = user[separator + 1 + j];
                    }
                    for (int k = 0; k < user.length; ++k) {
                        user[k] = ' ';
                    }
                    user = userName;
                    break;
                }
            }
        }
        return new Object[] { user, domain };
    }
    
    /**
     * Dispatches on the method name, ignoring case; authenticationMethod must not be null.
     * loginConfigName defaults to "JDBC_DRIVER_01".
     */
    private final SecurityToken createSecurityContext(String authenticationMethod, final String servicePrincipal, final DriverConnectionProperties connectionProperties) throws UtilException, SQLException {
        final String loginConfigName = connectionProperties.getProperty("loginConfigName", "JDBC_DRIVER_01");
        if (authenticationMethod.equalsIgnoreCase("ntlm")) {
            // With user or password missing or empty, ntlm falls back to the default connection
            // and clears loginDomain.
            if (connectionProperties.getUser2() == null || connectionProperties.getUser2().length < 1 || connectionProperties.getPassword2() == null || connectionProperties.getPassword2().length < 1) {
                this.loginDomain = "";
                return SecurityContextFactory.openDefaultConnection(servicePrincipal, this.connection.getSecurityOptions());
            }
            final Object[] credentials = this.splitDomainCredentials(connectionProperties);
            return SecurityContextFactory.createPasswordContext(servicePrincipal, this.connection.getSecurityOptions(), (char[])credentials[0], connectionProperties.getPassword2(), (String)credentials[1]);
        }
        else if (authenticationMethod.equalsIgnoreCase("kerberos")) {
            // Kerberos clears loginDomain. It prefers a GSSCredential from the properties and
            // otherwise falls back to the login configuration.
            this.loginDomain = "";
            final GSSCredential gssCredential = connectionProperties.getGssCredential("GSSCREDENTIAL");
            if (gssCredential != null) {
                return SecurityContextFactory.createGssContext(servicePrincipal, loginConfigName, gssCredential);
            }
            return SecurityContextFactory.createSecurityContext(servicePrincipal, loginConfigName);
        }
        else {
            if (authenticationMethod.equalsIgnoreCase("ntlmjava") || authenticationMethod.equalsIgnoreCase("ntlm2java")) {
                final Object[] credentials = this.splitDomainCredentials(connectionProperties);
                final char[] user = (char[])credentials[0];
                final String domain = (String)credentials[1];
                boolean useNtlmV2 = false;
                if (authenticationMethod.equalsIgnoreCase("ntlm2java")) {
                    useNtlmV2 = true;
                }
                return SecurityContextFactory.createNtlmContext(user, connectionProperties.getPassword2(), domain, useNtlmV2);
            }
            // For every other method, a non-empty login domain means no security context at all.
            if (this.loginDomain != null && this.loginDomain.length() > 0) {
                return null;
            }
            if (authenticationMethod.equalsIgnoreCase("type2")) {
                return SecurityContextFactory.openDefaultConnection(servicePrincipal, this.connection.getSecurityOptions());
            }
            if (authenticationMethod.equalsIgnoreCase("type4")) {
                return SecurityContextFactory.createSecurityContext(servicePrincipal, loginConfigName);
            }
            // Reached only when loginDomain is null or empty; these methods then fail with 7022.
            if (authenticationMethod.equalsIgnoreCase("none") || authenticationMethod.equalsIgnoreCase("UserIdPassword") || authenticationMethod.equalsIgnoreCase("ActiveDirectoryPassword")) {
                throw this.errorFactory.createException(7022);
            }
            // Any other name tries a login-configuration context, and its failure is reported as
            // 7037.
            try {
                return SecurityContextFactory.createSecurityContext(servicePrincipal, loginConfigName);
            }
            catch (UtilException ex) {
                throw this.errorFactory.createException(7037);
            }
        }
    }
    
    public byte[] getByteScratch(final int size) {
        // Only grows and is shared by every caller: calls for 100 and then 50 both return the same
        // 100-byte array, so earlier contents get overwritten.
        if (this.byteScratch == null || this.byteScratch.length < size) {
            this.byteScratch = new byte[size];
        }
        return this.byteScratch;
    }
    
    public char[] getCharScratch(final int size) {
        // Same grow-only reuse as getByteScratch, for chars.
        if (this.charScratch == null || this.charScratch.length < size) {
            this.charScratch = new char[size];
        }
        return this.charScratch;
    }
}
