/*
 * Encoding and network I/O run in doInBackground, and the listener gets either the failure or the
 * raw body. The signed form is appended to the URL for GET or written as the body for POST. Only
 * HTTP 200 counts as success, and its body is read whole as UTF-8. Each error inside perform is
 * turned into an IGGException, and the connection is disconnected on every path.
 */
package com.syvitia.sdk.service.request;

import android.content.Context;
import android.util.Log;

import com.syvitia.sdk.error.IGGException;
import com.syvitia.util.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Map;

/**
 * Runs a service request over HTTP in an AsyncTask and hands the answer to the request's
 * listener from its onPostExecute, on the main thread. GET parameters go in the query, POST
 * parameters in a form body; both carry the game id and the signature (IGGCGIServiceLegacyRequest).
 * A failure is an IGGException with situation "30" and one of the ERROR_* codes.
 */
public class IGGServiceCall {
    private static final String TAG = "IGGServiceCall";

    /** The service could not be reached (connection refused, I/O error, bad URL). */
    public static final String ERROR_CONNECTION = "3000";
    /** The service did not answer in time. */
    public static final String ERROR_TIMEOUT = "3001";
    /** The service answered with an HTTP status other than 200. */
    public static final String ERROR_HTTP_STATUS = "3002";
    public static final String SITUATION_NETWORK = "30";

    /**
     * Connect and read limits of 10 s and 15 s; a read stalling past 15 s ends as ERROR_TIMEOUT.
     */
    private static final int CONNECT_TIMEOUT_MS = 10000;
    private static final int READ_TIMEOUT_MS = 15000;

    private final Context context;
    private final String gameId;
    private final String secretKey;

    /**
     * This game id and secret key sign every request sent through this instance.
     */
    public IGGServiceCall(Context context, String gameId, String secretKey) {
        this.context = context;
        this.gameId = gameId;
        this.secretKey = secretKey;
    }

    public void call(final IGGServiceRequest request, IGGCGIServiceLegacyRequest legacy) {
        // A null format falls back to the default one.
        final IGGCGIServiceLegacyRequest format = legacy != null ? legacy : new IGGCGIServiceLegacyRequest();
        new AsyncTask<String>() {
            // Stays none unless doInBackground catches a failure, so a success reports
            // noneException with the body.
            private IGGException exception = IGGException.noneException();

            protected String doInBackground() {
                try {
                    // Signing and encoding also run here, off the calling thread.
                    return perform(request, format.encode(request.getParameters(), gameId, secretKey));
                } catch (IGGException e) {
                    exception = e;
                    // A null body on failure matches the listener's contract.
                    return null;
                }
            }

            protected void onPostExecute(String body) {
                IGGServiceRequest.IGGServiceRequestFinishListener listener = request.getRequestFinishListener();
                // Without a listener the call still runs and the answer is dropped.
                if (listener != null) {
                    listener.onFinished(exception, body);
                }
            }
        }.execute();
    }

    private String perform(IGGServiceRequest request, String form) throws IGGException {
        boolean post = request.getMethod() == IGGServiceRequest.RequestMethod.POST;
        String url = request.getURL();
        if (!post) {
            url = url + (url.indexOf('?') >= 0 ? "&" : "?") + form;
        }
        // Logs the URL without the appended form, so the signature does not appear in the log.
        Log.d(TAG, request.getMethod() + " " + request.getURL());
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod(post ? "POST" : "GET");
            Map<String, String> heads = request.getHeads();
            if (heads != null) {
                for (Map.Entry<String, String> e : heads.entrySet()) {
                    // Caller headers are set first, so for POST a caller Content-Type is replaced
                    // by the form type below.
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (post) {
                byte[] data = form.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                // Takes the byte count, not the character count, because UTF-8 characters can take
                // several bytes.
                connection.setFixedLengthStreamingMode(data.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
            }
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                Log.w(TAG, "HTTP " + status + " from " + request.getURL());
                // The status goes underneath, so a 404 gives 3002 with "404" underneath.
                throw IGGException.exception(ERROR_HTTP_STATUS, SITUATION_NETWORK)
                        .underlyingException(IGGException.exception("" + status));
            }
            return readAll(connection.getInputStream());
        } catch (SocketTimeoutException e) {
            Log.w(TAG, "timeout: " + request.getURL(), e);
            throw IGGException.exception(ERROR_TIMEOUT, SITUATION_NETWORK);
        } catch (IOException e) {
            Log.w(TAG, "cannot reach " + request.getURL() + ": " + e);
            throw IGGException.exception(ERROR_CONNECTION, SITUATION_NETWORK);
        } catch (RuntimeException e) {
            Log.w(TAG, "bad request " + request.getURL(), e);
            throw IGGException.exception(ERROR_CONNECTION, SITUATION_NETWORK);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Reads 4 KB chunks until end of stream, decodes everything as UTF-8 at once, and closes the
     * stream even when a read throws.
     */
    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
