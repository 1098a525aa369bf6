/*
 * Posts request bodies to a server over HttpURLConnection in two forms: one takes headers and
 * returns an APIResponse holding status, headers and body, the other sends XML and returns plain
 * text. Both first pass the url through resolveUrl, so the PLATFORM_URL system property redirects
 * every call. Both write the body through writeBody and read replies through readStream. Neither
 * throws; failures become values the caller must inspect.
 */
package com.telvofen.transactions.gateway;

import com.telvofen.logger.LogLevel;
import com.telvofen.logger.Logger;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class NetworkConnection {

    /**
     * Forty seconds, applied only to connecting; no read timeout is set, so reading uses the
     * connection's default.
     */
    public static final int CONNECT_TIMEOUT = 1000 * 40;

    private static final String TAG = NetworkConnection.class.getSimpleName();

    /**
     * System property naming a server (e.g. http://127.0.0.1:8080) that takes the place of the SDK's fixed hosts.
     * Unset, the hosts stand.
     */
    public static final String PLATFORM_URL = "telvofen.platform.url";

    /**
     * The url with its scheme and host replaced by the {@link #PLATFORM_URL} server when that is set.
     */
    public static String resolveUrl(String strURL) {
        String platformUrl = System.getProperty(PLATFORM_URL);
        // The pattern strips the scheme and host, up to the first slash after "://", and keeps the
        // path and query. replaceFirst treats the property as a replacement string, so any '$' or
        // '\' in it is special.
        return platformUrl == null || platformUrl.isEmpty() ? strURL : strURL.replaceFirst("^\\w+://[^/]+", platformUrl);
    }

    /**
     * Process the request with the specified url
     * @param strURL
     * @param header
     * @param body
     * @return APIResponse
     */
    public static APIResponse processRequest(String strURL, HashMap<String, String> header, String body) {

        Logger.logEvent(TAG, strURL, LogLevel.Info);
        // Returned in every case; which fields are filled depends on the outcome below.
        APIResponse apiResponse=new APIResponse();

        try {
            URL url = new URL(resolveUrl(strURL));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // Headers must be set here, before getOutputStream connects, since properties cannot
            // be changed afterwards; the map must not be null.
            Iterator<Map.Entry<String, String>> entries = header.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, String> entry = entries.next();
                connection.setRequestProperty(entry.getKey(),entry.getValue());

            }

            // Writing the body and then asking for the status code is what sends the request and
            // waits for the reply.
            writeBody(connection.getOutputStream(), body);

            apiResponse.setResponseCode(connection.getResponseCode());
            apiResponse.setResponseMessage(connection.getResponseMessage());

            // Only 200 and 201 fill headers and body; any other status, e.g. 404, leaves the body
            // unset and puts the server's error text, if any, in errorMessage.
            if(connection.getResponseCode() == HttpURLConnection.HTTP_OK ||
                    connection.getResponseCode() == HttpURLConnection.HTTP_CREATED) {
                apiResponse.setHeader(connection.getHeaderFields());
                apiResponse.setResponseBody(readStream(connection.getInputStream()));
            } else if (connection.getErrorStream() != null) {
                apiResponse.setErrorMessage(readStream(connection.getErrorStream()));
            }

        } catch (Exception e) {
            // Any failure, including a malformed url or a refused connection, is reported as 503
            // with a fixed JSON error, so a local failure looks like a server outage.
            Logger.logEvent(TAG, e.toString(), LogLevel.Error);
            apiResponse.setResponseCode(HttpURLConnection.HTTP_UNAVAILABLE);
            apiResponse.setResponseMessage("Service Unavailable");
            apiResponse.setErrorMessage("{\n" +
                    "\"error\": {\n" +
                    "\"code\": \"network_error\",\n" +
                    "\"message\": \"Service temporarily unavailable, Please try later or contact support\",\n" +
                    "\"info\": \"https://developers.gateway.example/errors\"\n" +
                    "}\n" +
                    "}");
        }

        return apiResponse;
    }

    /**
     * Process the request with the specified url
     * @param requestXml
     * @param strURL
     * @return String
     */
    public static String processRequest (String requestXml, String strURL) {
        // Each failure branch below overwrites this with text prefixed "Error:", which is how
        // callers tell errors from a reply.
        String response = "";

        try {
            URL url = new URL(resolveUrl(strURL));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml");

            writeBody(connection.getOutputStream(), requestXml);

            // For a status of 400 or above getInputStream throws IOException, so such replies end
            // up as the "Connection Refused" text.
            response = readStream(connection.getInputStream());

        } catch(IllegalArgumentException e) {
            Logger.logEvent(TAG, "ClientProtocolException", LogLevel.Error);
            Logger.logEvent(TAG, e.getMessage(), LogLevel.Error);
            response = "Error:Request Failed. Please try again."; //$NON-NLS-1$
        } catch(IOException e) {
            Logger.logEvent(TAG, "IOException", LogLevel.Error);
            Logger.logEvent(TAG, e.getMessage(), LogLevel.Error);
            response = "Error:Connection Refused. Please try again.";
        } catch(Exception e) {
            response = "Error:An Error has occurred. Please try again."; //$NON-NLS-1$
            Logger.logEvent(TAG, "Error:An Error has occurred. Please try again.", LogLevel.Error);
            Logger.logEvent(TAG, e.getMessage(), LogLevel.Error);
        }

        return response;
    }

    /**
     * Lines are rejoined with "\n", so "\r\n" endings become "\n", and the final trim drops
     * leading and trailing whitespace; bytes are decoded with the platform default charset.
     */
    private static String readStream (InputStream inputStream) throws IOException {
        StringBuilder result = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        while ((line = rd.readLine()) != null) {
            result.append(line).append("\n");
        }

        inputStream.close();
        return result.toString().trim();
    }

    /**
     * The body is sent as UTF-8 and flushed but not closed, leaving the connection open for the
     * reply; a null body throws NullPointerException, which the callers turn into their generic
     * error.
     */
    private static void writeBody (OutputStream outputStream, String body) throws IOException {
        BufferedOutputStream out = new BufferedOutputStream(outputStream);
        out.write(body.getBytes(Charset.forName("UTF-8")));
        out.flush();
    }
}
