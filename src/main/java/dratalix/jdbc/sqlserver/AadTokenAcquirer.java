package dratalix.jdbc.sqlserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;

import com.google.gson.Gson;

import dratalix.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import dratalix.jdbc.sqlserver.ce.azure.util.HttpHelper;

/**
 * Obtains the federated authentication access token for an Active Directory password login.
 * The server names the identity endpoint (STS URL) and the resource (SPN) in its FEDAUTHINFO
 * token; the user name and password are sent to that endpoint in an OAuth2 password grant and
 * the access token of the reply is returned, to be sent to the server in a FEDAUTH packet.
 */
public class AadTokenAcquirer
{
	private static String footprint = "$Revision: #1 $";

	/**
	 * System property naming the OAuth2 client id registered for this driver at the identity
	 * provider; the password grant is sent without a client id when it is not set.
	 */
	static final String CLIENT_ID_PROPERTY = "dratalix.jdbc.sqlserver.aadClientId";

	/**
	 * @param resource the SPN the server sent in FEDAUTHINFO (info id 2)
	 * @param stsUrl the identity endpoint the server sent in FEDAUTHINFO (info id 1)
	 * @param user the login user
	 * @param password the login password; not kept
	 * @return the access token
	 * @throws IOException when the endpoint cannot be reached or refuses the request; the message
	 *         carries the endpoint's reply
	 */
	public String acquireAccessToken(String resource, String stsUrl, String user, char[] password) throws IOException
	{
		String url = stsUrl;
		// The URL is normalised. A trailing slash is dropped, and /oauth2/token is added only when
		// it is missing, so an endpoint given with or without that path ends on the same URL.
		if (url.endsWith("/"))
			url = url.substring(0, url.length() - 1);
		if (!url.endsWith("/oauth2/token"))
			url = url + "/oauth2/token";

		StringBuilder body = new StringBuilder();
		body.append("grant_type=password");
		// Every value is form-encoded in UTF-8, so a value containing & or = stays a single field
		// of the body.
		body.append("&resource=").append(URLEncoder.encode(resource, "UTF-8"));
		// A client id that is unset or empty is left out of the grant entirely.
		String clientId = System.getProperty(CLIENT_ID_PROPERTY);
		if (clientId != null && clientId.length() > 0)
			body.append("&client_id=").append(URLEncoder.encode(clientId, "UTF-8"));
		// A null user is sent as an empty value rather than causing a failure.
		body.append("&username=").append(URLEncoder.encode(user == null ? "" : user, "UTF-8"));
		// A null password is likewise sent as an empty value.
		body.append("&password=").append(URLEncoder.encode(password == null ? "" : new String(password), "UTF-8"));

		HttpURLConnection conn = HttpHelper.openPostConnection(url, body.toString(), null);
		try
		{
			int responseCode = conn.getResponseCode();
			InputStream stream = HttpHelper.getResponseStream(conn, responseCode);
			if (stream == null)
			{
				// The endpoint's error reply is the message; a SOAP fault text in it is cut out
				// by the caller.
				InputStream error = conn.getErrorStream();
				String reply = (error == null) ? "" : HttpHelper.readAll(error);
				throw new IOException("HTTP " + responseCode + " from " + url + ": " + reply);
			}
			AccessTokenObject token = new Gson().fromJson(HttpHelper.readAll(stream), AccessTokenObject.class);
			// A reply body that Gson parses to null, such as an empty one, gives a null token
			// instead of an exception.
			return (token == null) ? null : token.getAccessToken();
		}
		finally
		{
			// The connection is disconnected on both paths: after a token is returned and after
			// the IOException is thrown.
			conn.disconnect();
		}
	}
}
