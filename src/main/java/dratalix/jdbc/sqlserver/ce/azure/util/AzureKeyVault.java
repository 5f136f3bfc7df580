package dratalix.jdbc.sqlserver.ce.azure.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import dratalix.jdbc.sqlserver.ce.azure.json.AccessTokenObject;
import dratalix.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;
import dratalix.jdbc.sqlserver.ce.azure.json.DecryptObject;
import dratalix.jdbc.sqlserver.ce.azure.json.VerifyObject;
import dratalix.jdbc.sqlserver.tds.TdsConnection;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.apache.commons.codec.binary.Base64;

public class AzureKeyVault {

    /**
     * Joins the entries as key=value pairs separated by '&', in the map's iteration order. Both
     * key and value are URL-encoded as UTF-8. An empty map gives an empty string.
     */
    public static String buildQueryString(Map<String, String> parameters) {

        StringBuilder s = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> p : parameters.entrySet()) {
            if (first) {
                first = false;
            } else {
                s.append('&');
            }
            // For example, {"a b": "x&y"} gives "a+b=x%26y", because URLEncoder writes a space as
            // '+' in form style.
            s.append(URLEncoder.encode(p.getKey(), StandardCharsets.UTF_8) + '=' + URLEncoder.encode(p.getValue(), StandardCharsets.UTF_8));
        }
        return s.toString();
    }

    /**
     * Decrypt the cipher text using the RSA-OAEP wrapping algorithm.
     *
     * @param vaultUri
     *            - the key vault uri.
     * @param cipherText
     *            - the encrypted cipher text.
     * @param accessToken
     *            - the access token.
     * @return the decrypted plain text.
     * @throws IOException
     */
    public static byte[] unwrapKey(String vaultUri, byte[] cipherText, AccessTokenObject accessToken) throws IOException {

        // Key Vault takes base64url values; encodeBase64URLSafeString uses '-' and '_' and leaves
        // out '=' padding.
        String encodedCipherText = Base64.encodeBase64URLSafeString(cipherText);

        DecryptObject decryptObject = new DecryptObject();

        // Names the RSA-OAEP unwrap algorithm for the service. The request body holds only alg and
        // the encoded value.
        decryptObject.setAlg("RSA-OAEP");
        decryptObject.setValue(encodedCipherText);

        Map<String, String> additionalHeaders = new HashMap<String, String>();
        // HTTP header names are case-insensitive, so the lowercase name is accepted.
        additionalHeaders.put("authorization", "Bearer " + accessToken.getAccessToken());
        additionalHeaders.put("Content-Type", "application/json");

        // Create an instance of the Gson object for serializing the payload.
        Gson gson = new Gson();

        // Build the decrypt POST request.
        HttpURLConnection conn = HttpHelper.openPostConnection(buildUrl(vaultUri, "decrypt"),
                gson.toJson(decryptObject), additionalHeaders);

        // Get an input stream to read the decrypted value from the {@code conn}
        // Http post request.
        InputStream stream = HttpHelper.getResponseStream(conn, conn.getResponseCode());

        // Deserialize the response.
        DecryptObject objectResponse = gson.fromJson(HttpHelper.readAll(stream), DecryptObject.class);

        // The response value is base64url; decodeBase64 reads both the URL-safe and the standard
        // alphabets, so it decodes directly.
        return Base64.decodeBase64(objectResponse.getValue().getBytes());
    }

    /**
     * Verify the signature.
     *
     * @param hash
     *            - hash message.
     * @param signature
     *            - signature message.
     * @param vaultUri
     *            - the url of the key vault.
     * @param accessToken
     *            - the access token.
     * @return True if the signature is valid, false otherwise.
     * @throws IOException
     */
    public static boolean verifySignature(byte[] hash, byte[] signature, String vaultUri,
            AccessTokenObject accessToken) throws IOException {

        // Hash and signature are both sent as unpadded base64url.
        String encodedHash = Base64.encodeBase64URLSafeString(hash);
        String encodedSignature = Base64.encodeBase64URLSafeString(signature);

        DecryptObject decryptObject = new DecryptObject();

        // With RS256 the service checks the signature against a ready SHA-256 digest, so the
        // caller must hash first and pass the digest, not the raw data.
        decryptObject.setAlg("RS256");
        decryptObject.setValue(encodedSignature);
        decryptObject.setDigest(encodedHash);

        Map<String, String> additionalHeaders = new HashMap<String, String>();
        additionalHeaders.put("authorization", "Bearer " + accessToken.getAccessToken());
        additionalHeaders.put("Content-Type", "application/json");

        // Create an instance of the Gson object for serializing the payload.
        Gson gson = new Gson();

        // Build the verify POST request.
        HttpURLConnection conn = HttpHelper.openPostConnection(buildUrl(vaultUri, "verify"),
                gson.toJson(decryptObject), additionalHeaders);

        // Get an input stream to read the verification result from the {@code conn}
        // Http post request.
        InputStream stream = HttpHelper.getResponseStream(conn, conn.getResponseCode());

        // Deserialize the response.
        VerifyObject objectResponse = gson.fromJson(HttpHelper.readAll(stream), VerifyObject.class);

        // Only "true", ignoring case, gives true; a missing value or any other text gives false.
        return Boolean.parseBoolean(objectResponse.getValue());
    }

    /**
     * Build the Azure Key Vault URL for the given operation.
     *
     * @param vaultUri
     *            the key vault uri.
     * @param operation
     *            - operation e.g. decrypt, encrypt, verify, sign.
     * @return - well format key vault url.e.g
     *         <vaultUri>/decrypt?api-version=7.0
     */

    public static String buildUrl(String vaultUri, String operation) {
        // vaultUri is used as given. A trailing slash therefore gives a double slash.
        StringBuilder urlBuilder = new StringBuilder().append(vaultUri);

        return urlBuilder.append('/').append(operation).append('?').append("api-version").append('=')
                .append("7.0").toString();
    };

    /**
     * OAuth client-credentials flow. It posts client id, secret and resource as a form body to the
     * challenge's authorization URL plus /oauth2/token. A status outside 200-399 throws error
     * 7083.
     */
    public static AccessTokenObject fetchAccessToken(BearerAuthInfo bearerInfo, String clientId,
            String clientKey, String masterKeyPath, TdsConnection tdsConnection)
            throws IOException, SQLException {

        // Create an instance of the Gson object for serializing the payload.
        Gson gson = new Gson();

        // Use OAuth to authenticate the requests to the key vault.
        HttpURLConnection conn = null;
        InputStream stream = null;

        // Using the client credentials posts an OAuth token request.
        Map<String, String> credentials = new HashMap<String, String>();
        // These field names are the ones the OAuth 2.0 client-credentials grant defines.
        credentials.put("client_id", clientId);
        credentials.put("client_secret", clientKey);
        credentials.put("resource", bearerInfo.getResource());
        credentials.put("grant_type", "client_credentials");

        // Build the form body that contains the key/value pairs.
        String urlParameters = buildQueryString(credentials);

        // No Content-Type header is passed here. HttpURLConnection sends a POST with a body as
        // application/x-www-form-urlencoded by default, which matches this body.
        conn = HttpHelper.openPostConnection(bearerInfo.getBearerAuthorization() + "/oauth2/token", urlParameters,
                null);

        stream = HttpHelper.getResponseStream(conn, conn.getResponseCode());

        // A null stream means the token endpoint answered with a status outside 200-399.
        if (null == stream) {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7083, msgArgs);
        }

        // Deserialize the access token from the response.
        return gson.fromJson(HttpHelper.readAll(stream), AccessTokenObject.class);
    }

    /**
     * This method is used to obtain modulus of the key.
     * @param keyIdentifier
     *            - key identifier.
     * @param accessToken
     *            - the access token.
     * @param masterKeyPath
     *            - The masterkeyPath.
     * @param tdsConnection
     *            - the TdsHandler.
     * @return Modulus of the key
     * @throws IOException
     */
    public static String fetchKeyModulus(String keyIdentifier, AccessTokenObject accessToken,
                                         String masterKeyPath, TdsConnection tdsConnection) throws IOException, SQLException {

        // Request the key with the bearer token.
        HttpURLConnection conn = null;
        InputStream stream = null;

        Map<String, String> additionalHeaders = new HashMap<String, String>();
        additionalHeaders.put("authorization", "Bearer " + accessToken.getAccessToken());
        additionalHeaders.put("Content-Type", "application/json");

        // "?api-version=7.0" is appended as is, so keyIdentifier must not already carry a query
        // string.
        conn = HttpHelper.openGetConnection(keyIdentifier +"?" +"api-version" +'=' +"7.0",
                additionalHeaders);

        // A null stream means the key could not be read; that is reported as 7088, apart from a
        // missing modulus.
        stream = HttpHelper.getResponseStream(conn, conn.getResponseCode());
        if (null == stream) {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7088, msgArgs);
        }

        String response = HttpHelper.readAll(stream);

        JsonParser parser = new JsonParser();
        JsonElement element = parser.parse(response);
        JsonObject jsonRootObj = element.getAsJsonObject();
        // A missing key object and a missing or null n field both end in error 7087.
        JsonObject jsonKeyObject = jsonRootObj.getAsJsonObject("key");
        if((null != jsonKeyObject) && (!jsonKeyObject.isJsonNull())) {
            JsonElement nElement = jsonKeyObject.get("n");
            if (nElement != null && !nElement.isJsonNull()) {
                // n is the RSA modulus of the JSON Web Key, as base64url text; the caller decodes
                // it to get the key length in bytes.
                return nElement.getAsString();
            } else {
                String[] msgArgs = {masterKeyPath};
                throw tdsConnection.connection.getExceptionFactory().createException(7087, msgArgs);
            }
        }
        else {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7087, msgArgs);
        }
    }

    /**
     * Fetch the Auth Info to authenticate against the given provider.
     * 
     * @param keyIdentifier
     *        - the key vault uri.
     * @param masterKeyPath
     *        - The masterkeyPath.
     * @param tdsConnection
     *        - the TdsHandler.
     * @return @see BearerAuthInfo AuthInfo
     * @throws IOException 
     */
    public static BearerAuthInfo fetchBearerChallenge(String keyIdentifier, String masterKeyPath,
                                                      TdsConnection tdsConnection) throws IOException, SQLException {

        // Sends an unauthenticated POST so that the vault answers 401 with a Bearer challenge
        // naming the token authority and resource. Any other status throws 7082, success included.
        HttpURLConnection conn = null;

        // With a null body nothing is written, but the output stream is still opened, so an empty
        // POST goes out.
        conn = HttpHelper.openPostConnection(keyIdentifier, null, null);

        int responseCode = conn.getResponseCode();
        // Read before the status check; it may be null when the server sent no challenge.
        String wwwAuthenticate = conn.getHeaderField("WWW-Authenticate");
        if(responseCode == 401)
            return HttpHelper.parseBearerHeader(wwwAuthenticate);
        else {
            String[] msgArgs = {masterKeyPath};
            throw tdsConnection.connection.getExceptionFactory().createException(7082, msgArgs);
        }
    }
}
