/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar. Written from the public MS-TDS specification (FEDAUTHREQUIRED, FEDAUTH feature
 * extension, FEDAUTHINFO, FEDAUTH_TOKEN) and the OAuth2 password grant (RFC 6749, 4.3).
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The token endpoint of federated logins: an HTTP server on loopback that answers an OAuth2
 * password grant for its one user and password (and client id, when it is given one) with a new
 * access token, and refuses any other with HTTP 400. A stand-in it serves asks for federated
 * authentication, names this endpoint in FEDAUTHINFO and takes only a token issued here.
 */
public final class FedAuthEndpoint implements AutoCloseable
{
	/** The resource (SPN) the stand-in names and a token is issued for. */
	static final String SPN = "https://database.standin.test/";

	private final String user;
	private final String password;
	private final String clientId;
	private final HttpServer http;
	private final Map<String, String> issued = new ConcurrentHashMap<>();

	/**
	 * Starts the endpoint on a free loopback port for the login of user and password; a non-null
	 * clientId must come with each request. The server then asks for federated authentication.
	 */
	public static FedAuthEndpoint start(StandInServer server, String user, String password, String clientId) throws IOException
	{
		FedAuthEndpoint endpoint = new FedAuthEndpoint(user, password, clientId);
		server.fedAuth = endpoint;
		return endpoint;
	}

	private FedAuthEndpoint(String user, String password, String clientId) throws IOException
	{
		this.user = user;
		this.password = password;
		this.clientId = clientId;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/standin/oauth2/token", this::token);
		http.start();
	}

	/** The STS URL of FEDAUTHINFO. */
	String stsUrl()
	{
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/standin";
	}

	private void token(HttpExchange exchange) throws IOException
	{
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		int status = 400;
		String reply;
		if (!"POST".equals(exchange.getRequestMethod()) || !"password".equals(form.get("grant_type")))
			reply = "{\"error\":\"unsupported_grant_type\"}";
		else if (!SPN.equals(form.get("resource")))
			reply = "{\"error\":\"invalid_resource\",\"error_description\":\"unknown resource " + form.get("resource") + "\"}";
		else if (clientId != null && !clientId.equals(form.get("client_id")))
			reply = "{\"error\":\"unauthorized_client\",\"error_description\":\"unknown client id\"}";
		else if (!user.equalsIgnoreCase(form.get("username")) || !password.equals(form.get("password")))
			reply = "{\"error\":\"invalid_grant\",\"error_description\":\"invalid user name or password\"}";
		else
		{
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			String token = Base64.getUrlEncoder().withoutPadding().encodeToString(random);
			// Issued tokens are random strings with no claims and no expiry, kept until close,
			// unlike the signed, expiring JWT access tokens that Microsoft Entra ID issues.
			issued.put(token, user);
			status = 200;
			reply = "{\"token_type\":\"Bearer\",\"resource\":\"" + SPN + "\",\"access_token\":\"" + token + "\"}";
		}
		byte[] body = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	/** True when the PRELOGIN request carries FEDAUTHREQUIRED (option 6) set to 1. */
	static boolean asked(byte[] prelogin)
	{
		for (int k = 0; k + 4 < prelogin.length && prelogin[k] != (byte) 0xFF; k += 5)
		{
			int offset = ((prelogin[k + 1] & 0xFF) << 8) | (prelogin[k + 2] & 0xFF);
			if (prelogin[k] == 6 && prelogin[k + 4] != 0 && offset < prelogin.length)
				return prelogin[offset] == 1;
		}
		return false;
	}

	/**
	 * True when the LOGIN7 carries the FEDAUTH feature (id 2) with the ADAL library and its
	 * user-name-and-password workflow.
	 */
	static boolean requested(byte[] login)
	{
		ByteBuffer b = ByteBuffer.wrap(login).order(ByteOrder.LITTLE_ENDIAN);
		if ((login[27] & 0x10) == 0 || b.getShort(58) < 4)
			return false;
		for (int k = b.getInt(b.getShort(56) & 0xFFFF); k < login.length && login[k] != (byte) 0xFF; k += 5 + b.getInt(k + 1))
		{
			if (login[k] == 2)
				return b.getInt(k + 1) >= 2 && (login[k + 5] & 0xFE) == 4 && login[k + 6] == 1;
		}
		return false;
	}

	/**
	 * Sends FEDAUTHINFO (STS URL and SPN) and reads the FEDAUTH_TOKEN message (type 0x08) the
	 * client answers with; returns the user the token was issued to, or throws the login-failed
	 * message.
	 */
	String login(TdsSession session) throws IOException, SQLException
	{
		byte[] sts = stsUrl().getBytes(StandardCharsets.UTF_16LE);
		byte[] spn = SPN.getBytes(StandardCharsets.UTF_16LE);
		ByteBuffer info = ByteBuffer.allocate(1 + 4 + 4 + 2 * 9 + sts.length + spn.length).order(ByteOrder.LITTLE_ENDIAN);
		info.put((byte) 0xEE).putInt(4 + 2 * 9 + sts.length + spn.length).putInt(2);
		info.put((byte) 1).putInt(sts.length).putInt(4 + 2 * 9);
		info.put((byte) 2).putInt(spn.length).putInt(4 + 2 * 9 + sts.length);
		info.put(sts).put(spn);
		ByteBuffer t = ByteBuffer.wrap(session.exchange(info.array(), 0x08)).order(ByteOrder.LITTLE_ENDIAN);
		String token = new String(t.array(), 8, t.getInt(4), StandardCharsets.UTF_16LE);
		String login = issued.get(token);
		if (login == null)
			throw new SQLException("Login failed for user '<token-identified principal>'. The access token was not issued by the stand-in's endpoint.");
		return login;
	}

	@Override
	public void close()
	{
		http.stop(0);
	}
}
