/*
 * Builds and sends one HTTP request from a server host, a path taken from the Behavior, and a
 * Bundle of parameters. getUrlForSingleRequest fills missing session values into the parameters
 * and appends every supported one to the URL query; for POST the same parameters are also written
 * as a JSON body. The flow runs executeAndWait, then toHttpConnection (URL, connection, method,
 * timeouts, body), then executeConnectionAndWait (read response, disconnect, callback).
 * startRequest runs that flow on the Settings executor, so the callback then runs on that
 * executor's thread.
 */
package com.solnonia.login;

import android.net.Uri;
import android.os.Bundle;

import com.solnonia.login.constant.Behavior;
import com.solnonia.login.constant.HttpMethod;
import com.solnonia.login.exception.TWMLoginException;
import com.solnonia.login.utils.L;
import com.solnonia.login.utils.Settings;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {
    /**
     * Keys under which addCommonParameters stores the session values; they appear in the query
     * and, for POST, in the JSON body.
     */
    private static final String ACCESS_TOKEN_PARAM = "token";
    private static final String AUTH_CODE_PARAM = "authCode";
    private static final String CHANNEL = "channel";
    private static final String IDENTITY_ID_PARAM = "identityId";
    private static final String IDENTITY_TYPE_PARAM = "identityType";
    private static final String ISO_8601_FORMAT_STRING = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final String UID_PARAM = "userId";
    private static final int timeoutInMilliseconds = 5000;
    private Behavior behavior;
    private Callback callback;
    private HttpMethod httpMethod;
    private Bundle parameters;
    private String serverUrl;
    private TWMSession session;
    /**
     * Must stay non-null: getUrlForSingleRequest unboxes it, so a null from setStaging throws
     * there, and executeAndWait turns that into an error response.
     */
    private Boolean isStaging = Boolean.valueOf(false);

    /**
     * Receives the response with the request's Behavior; runCallback invokes it synchronously on
     * whichever thread executed the request.
     */
    public interface Callback {
        void onCompleted(Response response, Behavior behavior);
    }

    /**
     * A null session falls back to the active session at construction time only. The Bundle's
     * mappings are copied, so later changes to the caller's Bundle do not reach this request; a
     * null method becomes GET through setHttpMethod.
     */
    public Request(TWMSession session, String serverUrl, Bundle parameters, HttpMethod method, Behavior behavior, Callback callback) {
        this.session = session == null ? TWMSession.getActiveSession() : session;
        this.serverUrl = serverUrl;
        this.callback = callback;
        this.behavior = behavior;
        setHttpMethod(method);
        if (parameters != null) {
            this.parameters = new Bundle(parameters);
        } else {
            this.parameters = new Bundle();
        }
    }

    /**
     * Fills only keys that are missing or hold a non-String, since getString returns null for
     * both, so values supplied by the caller win. A null session value is stored as null: it later
     * becomes an empty query value but is left out of the JSON body.
     */
    private void addCommonParameters() {
        if (this.parameters.getString(ACCESS_TOKEN_PARAM) == null) {
            this.parameters.putString(ACCESS_TOKEN_PARAM, this.session.getAccessToken());
        }
        if (this.parameters.getString(AUTH_CODE_PARAM) == null) {
            this.parameters.putString(AUTH_CODE_PARAM, this.session.getAuthCode());
        }
        if (this.parameters.getString(IDENTITY_TYPE_PARAM) == null) {
            this.parameters.putString(IDENTITY_TYPE_PARAM, this.session.getIdentityType().name());
        }
        if (this.parameters.getString(UID_PARAM) == null) {
            this.parameters.putString(UID_PARAM, this.session.getUserId());
        }
        if (this.parameters.getString(IDENTITY_ID_PARAM) == null) {
            this.parameters.putString(IDENTITY_ID_PARAM, this.session.getIdentityId());
        }
        if (this.parameters.getString(CHANNEL) == null) {
            this.parameters.putString(CHANNEL, this.session.getChannel());
        }
    }

    private String appendParametersToBaseUrl(String baseUrl) {
        Uri.Builder uriBuilder = new Uri.Builder().encodedPath(baseUrl);
        for (String key : this.parameters.keySet()) {
            Object valueObject = this.parameters.get(key);
            if (valueObject == null) {
                valueObject = "";
            }
            // An unsupported value type throws for GET but is silently left out of the query for
            // POST, and serializeParameters leaves it out of the body too.
            if (isSupportedParameterType(valueObject)) {
                uriBuilder.appendQueryParameter(key, parameterToString(valueObject).toString());
            } else if (this.httpMethod == HttpMethod.GET) {
                throw new IllegalArgumentException("Unsupported parameter type for GET request: " + valueObject.getClass().getSimpleName());
            }
        }
        return uriBuilder.toString();
    }

    /**
     * openConnection only creates the connection object; no network traffic happens until the body
     * is written or the response is read.
     */
    public static HttpURLConnection createConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection();
    }

    private static void disableSSLCertificateChecking() {
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            L.e(e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            L.e(e.getMessage(), e);
        }
    }

    /**
     * The response is read before disconnecting, and the callback runs after the connection is
     * closed; the null check guards only disconnect.
     */
    public static Response executeConnectionAndWait(HttpURLConnection connection, Request request) {
        Response response = Response.fromHttpConnection(connection, request);
        if (connection != null) {
            connection.disconnect();
        }
        runCallback(request, response);
        return response;
    }

    public final Response executeAndWait() {
        return executeAndWait(this);
    }

    /**
     * null fails every instanceof test, so it is unsupported here unless the caller first replaces
     * it, as appendParametersToBaseUrl does with "".
     */
    private static boolean isSupportedParameterType(Object value) {
        if ((value instanceof String) || (value instanceof Boolean) || (value instanceof Number) || (value instanceof Date)) {
            return true;
        }
        return false;
    }

    /**
     * Starts with no parameters, so the body holds only what addCommonParameters fills in from the
     * session.
     */
    public static Request newPostRequest(TWMSession session, String serverUrlMethod, Behavior behavior, Callback callback) {
        return new Request(session, serverUrlMethod, null, HttpMethod.POST, behavior, callback);
    }

    /**
     * Dates use the ISO pattern with Locale.TAIWAN and the default time zone, so the offset is
     * numeric, such as +0800; a new formatter is created for every call.
     */
    private static String parameterToString(Object value) {
        if (value instanceof String) {
            return (String) value;
        }
        if ((value instanceof Boolean) || (value instanceof Number)) {
            return value.toString();
        }
        if (value instanceof Date) {
            return new SimpleDateFormat(ISO_8601_FORMAT_STRING, Locale.TAIWAN).format(value);
        }
        throw new IllegalArgumentException("Unsupported parameter type.");
    }

    private static void processRequest(Request request, OutputStream outputStream) throws IOException, JSONException {
        serializeParameters(request.getParameters(), outputStream);
    }

    /**
     * The Runnable is run directly, not posted, so the callback executes synchronously; any
     * exception it throws is logged and swallowed, so the caller still gets the response back.
     */
    public static void runCallback(final Request request, final Response response) {
        new Runnable() {
            public void run() {
                try {
                    Callback callback = request.getCallback();
                    if (callback != null) {
                        callback.onCompleted(response, request.getBehavior());
                    }
                } catch (NullPointerException exception) {
                    L.e(exception.getMessage(), exception);
                } catch (RuntimeException exception) {
                    L.e(exception.getMessage(), exception);
                } catch (Exception exception) {
                    L.e(exception.getMessage(), exception);
                }
            }
        }.run();
    }

    /**
     * Every value goes into the JSON as a string, so a Number 42 becomes "42" and a Boolean true
     * becomes "true". The writer is flushed but not closed, because the caller owns the stream and
     * closes it.
     */
    private static void serializeParameters(Bundle bundle, OutputStream outputStream) throws IOException, JSONException {
        Set<String> keys = bundle.keySet();
        Writer writer = new OutputStreamWriter(outputStream);
        JSONObject j = new JSONObject();
        for (String key : keys) {
            Object valueObject = bundle.get(key);
            if (isSupportedParameterType(valueObject)) {
                j.put(key, parameterToString(valueObject));
            }
        }
        // Values include the access token, so only the keys are logged.
        L.d("jsonParam keys = " + keys);
        writer.write(j.toString());
        // The writer buffers internally; push the body into the underlying stream.
        writer.flush();
    }

    /**
     * Only POST gets headers and a body; GET carries its parameters in the URL alone. Both
     * timeouts use the literal 5000 ms.
     */
    public static final void serializeToUrlConnection(Request request, HttpURLConnection connection) throws IOException {
        HttpMethod httpMethod = request.getHttpMethod();
        connection.setRequestMethod(httpMethod.name());
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        if (httpMethod == HttpMethod.POST) {
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Language", "utf-8");
            connection.setUseCaches(false);
            connection.setDoInput(true);
            // setDoOutput(true) has to come before getOutputStream, which would otherwise throw
            // ProtocolException; the method and the properties must also be set before
            // getOutputStream opens the connection.
            connection.setDoOutput(true);
            OutputStream outputStream = null;
            try {
                outputStream = new BufferedOutputStream(connection.getOutputStream());
                processRequest(request, outputStream);
            } catch (SocketTimeoutException e1) {
                L.e(e1.getMessage(), e1);
            } catch (Exception e) {
                L.e(e.getMessage(), e);
            } finally {
                // Errors while writing the body are only logged, but an IOException from flush or
                // close here still escapes this method, and toHttpConnection wraps it.
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
            }
        }
    }

    /**
     * A malformed URL and failures while opening or writing are wrapped in TWMLoginException with
     * different messages. Other exceptions thrown while building the URL, such as the GET
     * unsupported-type error, pass through unwrapped to executeAndWait.
     */
    public static HttpURLConnection toHttpConnection(Request request) {
        URL url;
        try {
            // The URL has to be built first: addCommonParameters, called inside
            // getUrlForSingleRequest, fills the session values that serializeToUrlConnection then
            // writes into the POST body.
            url = new URL(request.getUrlForSingleRequest());
            try {
                HttpURLConnection connection = createConnection(url);
                serializeToUrlConnection(request, connection);
                return connection;
            } catch (IOException e) {
                throw new TWMLoginException("could not construct request body", e);
            } catch (Exception e2) {
                throw new TWMLoginException("could not construct request body", e2);
            }
        } catch (MalformedURLException e3) {
            throw new TWMLoginException("could not construct URL for request", e3);
        }
    }

    public final Behavior getBehavior() {
        return this.behavior;
    }

    public final Callback getCallback() {
        return this.callback;
    }

    public final HttpMethod getHttpMethod() {
        return this.httpMethod;
    }

    public final Bundle getParameters() {
        return this.parameters;
    }

    public final TWMSession getTWMSession() {
        return this.session;
    }

    /**
     * Not idempotent: addCommonParameters mutates the request's Bundle, so a second call reuses
     * the values filled the first time instead of reading the session again.
     */
    public final String getUrlForSingleRequest() {
        if (isStaging().booleanValue()) {
            disableSSLCertificateChecking();
        }
        String baseUrl = "https://" + this.serverUrl + "/" + this.behavior.toString();
        addCommonParameters();
        String url = appendParametersToBaseUrl(baseUrl);
        // The full URL carries the access token in its query, so only the base is logged.
        L.d("connect to " + baseUrl);
        return url;
    }

    public final Boolean isStaging() {
        return this.isStaging;
    }

    public final void setCallback(Callback callback) {
        this.callback = callback;
    }

    public final void setHttpMethod(HttpMethod httpMethod) {
        if (httpMethod == null) {
            httpMethod = HttpMethod.GET;
        }
        this.httpMethod = httpMethod;
    }

    /**
     * Stores the caller's Bundle itself, unlike the constructor's copy, so the caller's later
     * changes do affect this request; a null here makes URL building throw.
     */
    public final void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public final void setStaging(Boolean isStaging) {
        this.isStaging = isStaging;
    }

    /**
     * Unlike the constructor, a null is stored as is, with no fallback to the active session.
     */
    public final void setTWMSession(TWMSession session) {
        this.session = session;
    }

    /**
     * Returns at once; the whole flow, callback included, runs on the Settings executor, and any
     * exception that escapes is only logged.
     */
    public final void startRequest() {
        Runnable runnableRequest = new Runnable() {
            public void run() {
                try {
                    Request.this.executeAndWait();
                } catch (NullPointerException exception) {
                    L.e(exception.getMessage(), exception);
                } catch (RuntimeException exception) {
                    L.e(exception.getMessage(), exception);
                } catch (Exception exception) {
                    L.e(exception.getMessage(), exception);
                }
            }
        };
        Settings.getExecutor().execute(runnableRequest);
    }

    public Request(TWMSession session, String url, Bundle parameters, HttpMethod method, Behavior behavior) {
        this(session, url, parameters, method, behavior, null);
    }

    /**
     * Connection-setup failures never throw from here: they become an error response with a null
     * connection, and the callback is not run on that path.
     */
    public static Response executeAndWait(Request request) {
        HttpURLConnection connection;
        try {
            connection = toHttpConnection(request);
        } catch (Exception e) {
            return Response.constructErrorResponse(request, null, new TWMLoginException(e));
        }
        return executeConnectionAndWait(connection, request);
    }

    /**
     * Passes no parameters, method or behavior, so the method falls back to GET and no callback is
     * set.
     */
    public Request(TWMSession session, String serverUrl) {
        this(session, serverUrl, null, null, null);
    }
}
