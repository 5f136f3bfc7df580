/*
 * Part of the SQL Server stand-in used to run the driver here (see StandInServer); not part of
 * the driver jar. It plays the key vault that holds column master keys, and its token endpoint.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * A key vault on a loopback HTTP port with one RSA key, made when it starts. A request without a
 * token it issued gets 401 and the bearer challenge (authorization and resource, quoted); the
 * token endpoint (authorization + "/oauth2/token") issues a token for the client id and secret the
 * vault was started with and for its resource. With a token: GET on the key path gives the key's
 * public part (JSON web key), POST key path + "/decrypt" unwraps RSA-OAEP, POST key path +
 * "/verify" checks an RS256 signature of a SHA-256 digest.
 */
public final class KeyVaultServer implements AutoCloseable
{
	/** The DER prefix of a SHA-256 DigestInfo, which RS256 signs. */
	private static final byte[] SHA256_INFO = { 0x30, 0x31, 0x30, 0x0d, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04,
		0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };

	private final HttpServer http;
	private final KeyPair key;
	private final String clientId;
	private final String clientSecret;
	private final String base;
	private final String keyPath;
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final SecureRandom random = new SecureRandom();

	/** Starts a vault on a free loopback port that issues tokens to the given client. */
	public static KeyVaultServer start(String clientId, String clientSecret) throws IOException, GeneralSecurityException
	{
		return new KeyVaultServer(clientId, clientSecret);
	}

	private KeyVaultServer(String clientId, String clientSecret) throws IOException, GeneralSecurityException
	{
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		key = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		String host = http.getAddress().getAddress().getHostAddress();
		base = "http://" + (host.contains(":") ? "[" + host + "]" : host) + ":" + http.getAddress().getPort();
		byte[] id = MessageDigest.getInstance("SHA-256").digest(key.getPublic().getEncoded());
		keyPath = base + "/keys/cmk/" + String.format("%032x", new BigInteger(1, Arrays.copyOf(id, 16)));
		http.createContext("/", this::handle);
		http.start();
	}

	/** The key identifier: the KEY_PATH of a column master key kept here. */
	public String keyPath()
	{
		return keyPath;
	}

	/** The vault's key pair; its owner wraps and signs column encryption keys with it. */
	public KeyPair keyPair()
	{
		return key;
	}

	@Override
	public void close()
	{
		http.stop(0);
	}

	private void handle(HttpExchange x) throws IOException
	{
		try
		{
			String path = x.getRequestURI().getPath();
			String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			if (path.equals("/tenant/oauth2/token") && x.getRequestMethod().equals("POST"))
			{
				Map<String, String> form = new HashMap<>();
				for (String pair : body.split("&"))
				{
					int eq = pair.indexOf('=');
					if (eq > 0)
						form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
				// Only the client-credentials grant with a secret is taken here, where Microsoft
				// Entra ID also takes a certificate assertion.
				if (!"client_credentials".equals(form.get("grant_type")) || !clientId.equals(form.get("client_id"))
					|| !clientSecret.equals(form.get("client_secret")) || !base.equals(form.get("resource")))
				{
					reply(x, 400, "{\"error\":\"invalid_client\"}");
					return;
				}
				byte[] t = new byte[24];
				random.nextBytes(t);
				String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
				// The set is never pruned, so a token stays good until close although the reply
				// gives expires_in 3600, where Azure Key Vault rejects an expired token.
				tokens.add(token);
				reply(x, 200, "{\"token_type\":\"Bearer\",\"expires_in\":3600,\"access_token\":\"" + token + "\"}");
				return;
			}
			String authorization = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
			if (!authorization.startsWith("Bearer ") || !tokens.contains(authorization.substring(7)))
			{
				x.getResponseHeaders().add("WWW-Authenticate", "Bearer authorization=\"" + base + "/tenant\", resource=\"" + base + "\"");
				reply(x, 401, "{\"error\":{\"code\":\"Unauthorized\"}}");
				return;
			}
			String operation = (base + path).startsWith(keyPath) ? (base + path).substring(keyPath.length()) : null;
			JsonObject result = new JsonObject();
			result.addProperty("kid", keyPath);
			if ("".equals(operation) && x.getRequestMethod().equals("GET"))
			{
				RSAPublicKey pub = (RSAPublicKey) key.getPublic();
				JsonObject jwk = new JsonObject();
				jwk.addProperty("kid", keyPath);
				jwk.addProperty("kty", "RSA");
				jwk.addProperty("n", base64(pub.getModulus()));
				jwk.addProperty("e", base64(pub.getPublicExponent()));
				result = new JsonObject();
				result.add("key", jwk);
			}
			else if ("/decrypt".equals(operation) && "RSA-OAEP".equals(field(body, "alg")))
			{
				Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding");
				rsa.init(Cipher.DECRYPT_MODE, key.getPrivate());
				byte[] plain = rsa.doFinal(Base64.getUrlDecoder().decode(field(body, "value")));
				result.addProperty("value", Base64.getUrlEncoder().withoutPadding().encodeToString(plain));
			}
			else if ("/verify".equals(operation) && "RS256".equals(field(body, "alg")))
			{
				Signature rsa = Signature.getInstance("NONEwithRSA");
				rsa.initVerify(key.getPublic());
				rsa.update(SHA256_INFO);
				rsa.update(Base64.getUrlDecoder().decode(field(body, "digest")));
				result = new JsonObject();
				result.addProperty("value", rsa.verify(Base64.getUrlDecoder().decode(field(body, "value"))));
			}
			else
			{
				reply(x, 404, "{\"error\":{\"code\":\"NotFound\"}}");
				return;
			}
			reply(x, 200, result.toString());
		}
		catch (GeneralSecurityException | RuntimeException e)
		{
			reply(x, 400, "{\"error\":{\"code\":\"BadParameter\",\"message\":\"" + e.getClass().getSimpleName() + "\"}}");
		}
	}

	private static String field(String json, String name)
	{
		JsonObject o = JsonParser.parseString(json).getAsJsonObject();
		return o.has(name) ? o.get(name).getAsString() : null;
	}

	/** An unsigned big-endian integer in base64url, as JSON web keys give them. */
	private static String base64(BigInteger v)
	{
		byte[] b = v.toByteArray();
		if (b[0] == 0)
			b = Arrays.copyOfRange(b, 1, b.length);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
	}

	private static void reply(HttpExchange x, int status, String json) throws IOException
	{
		byte[] b = json.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().add("Content-Type", "application/json");
		x.sendResponseHeaders(status, b.length);
		try (OutputStream out = x.getResponseBody())
		{
			out.write(b);
		}
	}
}
