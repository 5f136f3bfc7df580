/*
 * Opens the HTTP connections used to reach Azure Key Vault and its OAuth endpoint, reads response
 * bodies, and parses the Bearer challenge header. A POST goes out as soon as openPostConnection
 * returns, while a GET only goes out when the caller first asks the connection for its response
 * code. Callers then pass that code to getResponseStream and hand a non-null stream to readAll.
 */
package dratalix.jdbc.sqlserver.ce.azure.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;

import dratalix.jdbc.sqlserver.ce.azure.json.BearerAuthInfo;

public class HttpHelper {

    public static HttpURLConnection openPostConnection(String urlStr, String urlParameters,
            Map<String, String> headers) throws IOException {

        URL url;
        url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        // Request properties have to be set before getOutputStream below, because that call
        // connects; a null headers map adds nothing beyond Accept-Charset.
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }

        conn.setRequestMethod("POST");
        conn.setDoOutput(true);

        // Opening the output stream connects, and closing it completes the request body.
        // writeBytes writes only the low byte of each char; the callers pass URL-encoded form text
        // or JSON of Base64 values. A null body still sends an empty POST, which
        // fetchBearerChallenge uses to draw a 401 challenge.
        DataOutputStream wr = new DataOutputStream(conn.getOutputStream());

        if (null != urlParameters) {
            wr.writeBytes(urlParameters);
        }

        wr.flush();
        wr.close();
        return conn;
    }

    public static HttpURLConnection openGetConnection(String urlStr, Map<String, String> headers)
            throws IOException {

        URL url;

        url = new URL(urlStr);

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("Accept-Charset", "UTF-8");

        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }

        conn.setRequestMethod("GET");

        return conn;
    }

    public static String readAll(InputStream stream) throws IOException {
        BufferedReader rd = new BufferedReader(new InputStreamReader(stream, Charset.forName("UTF-8")));
        String line;
        StringBuilder sb = new StringBuilder();
        // readLine strips line terminators, so a multi-line body comes back joined with no
        // separators; the JSON that Gson parses next is unaffected.
        while ((line = rd.readLine()) != null) {
            sb.append(line);
        }

        rd.close();
        return sb.toString();
    }

    public static InputStream getResponseStream(HttpURLConnection conn, int responseCode) throws IOException {

        InputStream stream = null;
        // Only 2xx and 3xx codes yield a stream; for any other code the result is null, and the
        // caller has to check for it.
        if (responseCode >= 200 && responseCode < 400) {
            stream = conn.getInputStream();
        }
        return stream;
    }

    public static BearerAuthInfo parseBearerHeader(String authHeader) {

        // <eg.> WWW-Authenticate: Bearer authorization=
        // "https://login.windows.net/<tenant-id>/oauth2/authorize"
        // resource="https://vault.azure.net/"
        String bearerSegments[] = authHeader.split(",");
        // Create the responseInfo
        BearerAuthInfo authData = new BearerAuthInfo();

        for (String bearerSegment : bearerSegments) {

            // Process the segment
            String segParts[] = bearerSegment.split("=");

            // Segments without '=' are skipped. Any key other than exactly "Bearer authorization",
            // including " resource" with its leading space, sets the resource, so the last such
            // segment wins. For example, Bearer authorization="A", resource="B" gives
            // authorization A and resource B. A null header throws from split.
            if (segParts.length < 2)
                continue;

            // remove the quotes
            segParts[1] = segParts[1].replace("\"", "");
            if (segParts[0].equals("Bearer authorization")) {
                authData.setBearerAuthorization(segParts[1]);
            } else {
                authData.setResource(segParts[1]);
            }
        }

        return authData;
    }
}
