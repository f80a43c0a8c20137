/*
 * Sends API requests for a configured store through one of two HTTP clients, Ion or Retrofit on
 * OkHttp, and turns each reply into a ServerSelection holding a parsed JSON object or array, the
 * raw text and an error id. A caller sets the store and parameters, then calls execute() or
 * fetchVersion(). These add authentication and store fields, send through sendRequest(), which
 * picks the client from store.useIon and tlsRetried, and pass the reply through processResponse(),
 * setErrorFromResponse() and parseResponseBody(). Instance fields keep state across those calls:
 * the result, which HTTP methods were already sent, whether the other client was tried and which
 * TLS versions remain allowed, so retries depend on earlier calls on the same instance. The
 * session key, module version, preferred client and a working TLS protocol are written back to the
 * store and saved through StoreDao.
 */
package com.tordabex.connection;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import com.tordabex.MainApp;
import com.tordabex.database.StoreDao;
import com.tordabex.gcm.GcmRegistrar;
import com.tordabex.preferences.PreferenceController;
import com.tordabex.util.ConnectionErrorHandler;
import com.tordabex.util.FileStorage;
import com.tordabex.util.SettingsHelper;
import com.tordabex.util.VersionUtils;
import com.koushikdutta.ion.HeadersResponse;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;
import com.google.android.gms.security.ProviderInstaller;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerConnection {

    /**
     * Taken from the application singleton when the object is built, so connectivity checks, Ion,
     * StoreDao and preferences work even when no activity is set.
     */
    Context context = MainApp.getInstance().getApplicationContext();
    /**
     * When true, execute() and fetchVersion() pass errors to ConnectionErrorHandler; the
     * no-network case in execute() is reported whatever this holds.
     */
    private boolean reportResult = true;
    private boolean ignoreErrors = false;
    /**
     * Enables the step-down through TLS versions after handshake or connect failures in the
     * Retrofit path, and makes the Ion failure path force TLSv1.2 before switching clients.
     */
    private boolean tlsFallback = false;

    /**
     * Passed to ConnectionErrorHandler along with context; it stays null when the no-argument
     * constructor is used.
     */
    Activity activity;

    private ServerConfig store; //Store/shop connection info
    private String requestMethod;
    private QueryParams requestParams = new QueryParams(); //parameters of api request
    /**
     * Single accumulator for the current exchange; only setRequestParams() and retryRequest()
     * replace it, so otherwise error ids, text and JSON carry over between sends unless cleared.
     */
    private ServerSelection result = new ServerSelection(); //object with all info about server response
    /**
     * Set when the retry with the other HTTP method got no response at all; fetchModuleVersion()
     * then stops before reading the result.
     */
    private boolean aborted = false;
    /**
     * These two record which HTTP methods were attempted and are only ever set to true, so each
     * method is tried at most once over the life of the instance by the method-switch logic in
     * processResponse() and the Ion timeout path.
     */
    private boolean postSent = false;
    private boolean getSent = false;
    private boolean debugMode = false;
    /**
     * Allowed-protocol flags; under tlsFallback each failure clears the flag for the version just
     * used, and sendRetrofitRequest() picks the newest one still allowed, with "no SSL" last.
     */
    public boolean noSslAllowed = true;
    private boolean sslV3Allowed = true;
    private boolean tlsV1Allowed = true;
    private boolean tlsV11Allowed = true;
    private boolean tlsV12Allowed = true;
    /**
     * Once true, sendRequest() uses the client opposite to store.useIon; the failure paths set it
     * only when false, so the client switch happens once per instance.
     */
    private boolean tlsRetried = false;
    /**
     * Holds the latest Retrofit POST or GET call so releaseCall() can cancel it; the multipart
     * upload call is not stored here.
     */
    private retrofit2.Call<ResponseBody> pendingCall;
    private boolean secondAttempt = false;
    /**
     * Cleared by disableRetry(); it stops the HTTP-method switch in processResponse() and turns
     * any Retrofit IO failure directly into an error.
     */
    private boolean retryEnabled = true;
    /**
     * Marks that a protocol fallback happened, so the version that later succeeds with errorId 0
     * is saved for the store.
     */
    private boolean sslErrorSeen = false;

    /**
     * Retrofit query map; rebuilt from the params at each Retrofit send and then extended with the
     * pairs found in the URL's query string.
     */
    private Map<String, String> queryParams = new HashMap<>();
    /**
     * Maps form field name to file; read only by the MULTIPART branches, which iterate it without
     * a null check, so it must be set before a multipart send.
     */
    private Map<String, File> uploadFiles;

    public ServerConnection() {

    }

    public ServerConnection(Activity activity) {
        this.activity = activity;
    }

    /**
     * Returns this so it can be chained with setIgnoreErrors().
     */
    public ServerConnection setReportResult(boolean report) {
        reportResult = report;
        return this;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Set store/shop connection information
     *
     * @param store Class with connection info
     */
    public void setStore(ServerConfig store) {
        this.store = store;
    }

    /**
     * Sets the parameters of the next request and resets the previous result
     *
     * @param params parameters for request
     */
    public void setRequestParams(QueryParams params) {
        // A fresh result keeps error ids and JSON of the previous request from leaking into the
        // next one.
        result = new ServerSelection();
        this.requestParams = params;
    }

    /**
     * Unlike setRequestParams(), keeps the current result and also refreshes the Retrofit query
     * map from the new params.
     */
    public void replaceParams(QueryParams params) {
        this.requestParams = params;
        queryParams = params.toMap();
    }

    /**
     * A non-empty method overrides store.getHttpMethod() in both clients and also stops
     * processResponse() from switching the store's default method.
     */
    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    public void setUploadFiles(Map<String, File> uploadFiles) {
        this.uploadFiles = uploadFiles;
    }

    public ServerConnection setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
        return this;
    }

    /**
     * Checking for internet connection
     *
     * @param context Application context
     * @return True if internet is available, false otherwise
     */
    public static boolean isNetworkAvailable(Context context) {
        // The system service lookup is checked for null, in which case no network is reported.
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            return false;
        }

        NetworkInfo activeNetworkInfo = connectivityManager
                .getActiveNetworkInfo();

        // Needs an active network that is both available and connected or connecting; no active
        // network counts as offline.
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable()
                && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Runs the version handshake, reports its error when reportResult is set, and attaches the
     * store so the caller sees any updated session key or module version.
     */
    public ServerSelection fetchVersion() {
        fetchModuleVersion("get_version");
        if (result.hasError() && reportResult) {
            ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, activity);
            errorHandler.handleResult(result);
        }
        result.config = store;
        return result;
    }

    /**
     * Handshake that sends its own parameter set (hash, key, device and account data) rather than
     * going through buildParams(), then copies module version, session key and cart version from
     * the reply into the store.
     */
    private void fetchModuleVersion(String funcName) {

        timber.log.Timber.d("Get module version");
        // Without a store or server address nothing is sent and result keeps whatever it held.
        if (store == null || store.serverAddress.isEmpty()) {
            timber.log.Timber.e("getModuleVersion: connection == null or store_url isEmpty");
            return;
        }
        // reset errors
        result.clearError();

        QueryParams params = new QueryParams();
        // connectionType 1 always calls test_config with the config hash and no key; other types
        // choose the hash by function name and send the stored session key.
        if (store.connectionType == 1) {
            funcName = "test_config";
            params.put("hash", VersionUtils.hashForConfig(store.username + store.userpass));
        } else {
            if (funcName.equals("get_version")) {
                params.put("hash", VersionUtils.hashForVersion(store.username + store.userpass));
            } else {
                params.put("hash", VersionUtils.hashForConfig(store.username + store.userpass));
            }
            params.put("key", store.sessionKey);
        }
        // call_function is later moved out of the parameters, into the URL for Ion or into the
        // task parameter for Retrofit.
        params.put("call_function", funcName);
        params.put("device_unique_id", VersionUtils.getDeviceId(context));
        params.put("device_name", VersionUtils.getDeviceName());
        params.put("account_email", VersionUtils.getAccountEmail(context));
        params.put("registration_id", (new GcmRegistrar(context)).getStoredRegistrationId());

        // This path skips buildParams(), so the shop id, currency and app version fields are not
        // added to the handshake.
        ApiResult response = sendRequest(params);
        // processResponse() may resend with the other HTTP method and replace result with a new
        // object.
        processResponse(response, params);

        if (aborted) {
            // the retry with the other HTTP method gave no response
            return;
        }

        // When get_version fails with the auth_error code or 1555575, the handshake is repeated
        // once as test_config; that call has a different function name, so it cannot recurse
        // again. The user_disabled code 1555580 stops without touching the stored session.
        if (funcName.equals("get_version")) {
            if (result.errorId == 1555555
                    || result.errorId == 1555575) {
                this.fetchModuleVersion("test_config");
                return;
            } else if (result.errorId == 1555580) {
                return;
            }
        }
        // An array reply or a reply that failed to parse leaves the store unchanged.
        if (result.json == null) {
            return;
        }

        // Defaults are written back even when the reply lacks the keys, so a reply without
        // session_key empties the stored key and one without module_version sets it to 0.
        int moduleVersion = 0;
        String sessionKey = "";
        try {
            String rawVersion;
            if (result.json.has("module_version")) {
                rawVersion = result.json.getString("module_version");

                // Strips revision markers before parsing, e.g. "$Revision: 42 $" becomes "42".
                if (rawVersion != null && !rawVersion.equals("null") && !rawVersion.isEmpty()) {
                    rawVersion = rawVersion.replace("$","").replace("Revision:", "").trim();
                }

                moduleVersion = VersionUtils.parseVersion(rawVersion);
            }
            if (result.json.has("session_key")) {
                sessionKey = result.json.getString("session_key");
            }
            if (result.json.has("cart_version")) {
                store.setCartVersion(result.json.getString("cart_version"));
            }
        } catch (JSONException exception) {
            timber.log.Timber.e(exception);
        }
        // Saved and persisted even if a JSON read above failed part way, so fields read before the
        // failure are kept.
        store.moduleVersion = moduleVersion;
        store.sessionKey = sessionKey;
        (new StoreDao(context)).updateSessionKey(store);

    }

    /**
     * Send to server with api method name and given parameters *
     */
    public ServerSelection execute() {
        // Without a network the error is always reported through the handler, ignoring
        // reportResult.
        if (!isNetworkAvailable(context)) {
            result.errorId = 1555550;
            result.config = store;
            ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, activity);
            errorHandler.handleResult(result);
            return result;
        }

        // A missing store returns the result as it is, with no error id set.
        if (store == null) {
            return result;
        }
        if (!result.hasError() && (store.serverAddress == null ||
                store.serverAddress.equals("") || store.serverAddress.equals("http://"))) {
            result.errorId = 1555551;
            result.config = store;
            return result;
        }

        // buildParams() adds the key or hash plus the store fields to the same params object it
        // returns.
        requestParams = this.buildParams(requestParams);
        ApiResult response = sendCurrentRequest();

        handleResponse(response);

        // session key rejected: retry without it
        if (result.hasError() && result.errorId == 1555577) {
            // The bad_session_key code leads to one resend with the session key cleared and the
            // parameters rebuilt.
            result.clearError();
            store.sessionKey = null;
            requestParams = this.buildParams(requestParams);
            response = sendCurrentRequest();
            handleResponse(response);
        }

        // On success the session key, module version and cart version from the reply are copied
        // into the store and persisted.
        if (result.json != null && !result.hasError()) {
            try {
                if (result.json.has("session_key")) {
                    store.sessionKey = result.json.getString("session_key");
                }

                if (result.json.has("module_version")) {
                    store.moduleVersion = result.json.getInt("module_version");
                }

                if (result.json.has("cart_version")) {
                    store.setCartVersion(result.json.getString("cart_version"));
                }
            } catch (JSONException exception) {
                timber.log.Timber.e(exception);
            }

            (new StoreDao(context)).updateSessionKey(store);

            result.clearError();

            // Parameters are rebuilt with the new session key, and the request is sent again only
            // when this reply carried session_key; that second reply replaces the result.
            requestParams = this.buildParams(requestParams);
            if (result.json.has("session_key")) {
                response = sendCurrentRequest();
                handleResponse(response);
            }
        }
        result.config = store;

        // For the auth_error code and 1555575 the stored session key is emptied and saved.
        if (result.hasError()) {
            if (result.errorId == 1555555 || result.errorId == 1555575) {
                store.sessionKey = "";
                StoreDao shopProfileSource = new StoreDao(context);
                shopProfileSource.updateSessionKey(store);
            }

            if (reportResult) {
                ConnectionErrorHandler errorHandler = new ConnectionErrorHandler(context, activity);
                errorHandler.handleResult(result);
            }
        }
        return result;
    }

    private ApiResult sendCurrentRequest() {
        return sendRequest(requestParams);
    }

    /**
     * Example: with useIon 1 the first send goes through Ion; once tlsRetried is set, the same
     * store goes through Retrofit.
     */
    private ApiResult sendRequest(QueryParams params) {
        ApiResult response;
        // flags selects the HTTP client; after a retry the other one is used first
        if (tlsRetried) {
            if (store.useIon == 1) {
                response = sendRetrofitRequest(params, store.getFullUrl());
            } else {
                response = sendIonRequest(params, store.getFullUrl());
            }
        } else {
            if (store.useIon == 1) {
                response = sendIonRequest(params, store.getFullUrl());
            } else {
                response = sendRetrofitRequest(params, store.getFullUrl());
            }
        }
        return response;
    }

    /**
     * Sends via Ion, retrying with the other HTTP method on timeouts and with the other client on
     * other failures, then marks Ion as the store's preferred client.
     */
    private ApiResult sendIonRequest(QueryParams params, String urlAddress) {
        if (store == null) {
            return null;
        }

        String callFunction = params.get("call_function");

        // put the call_function name into the URL and drop it from the params
        if (callFunction != null) {
            // call_function is removed from the caller's params object itself, and the URL is used
            // as a format string, so the name lands where getFullUrl() placed a specifier.
            params.remove("call_function");
            urlAddress = String.format(urlAddress, callFunction);
        }

        Response<String> response = null;
        String httpMethod = !TextUtils.isEmpty(requestMethod)? requestMethod : store.getHttpMethod();
        // The query string is appended with "&", so the full URL is expected to carry a "?"
        // already.
        String queryString = params.toString();
        timber.log.Timber.d("Request url (ION): " + urlAddress + "&" + queryString);
        timber.log.Timber.d("HTTP request method (ION): " + httpMethod);

        try {
            // Configures the SSL middleware of Ion's shared default client, which affects every
            // Ion request made afterwards.
            setupSsl();

            // A method matching none of the cases sends nothing, leaves response null and ends up
            // as an empty response below.
            switch (httpMethod) {
                case "POST":
                    //post
                    response = Ion.with(context)
                            .load("POST", urlAddress)
                            .setTimeout(60000)
                            .setBodyParameters(params.getParams())
                            .asString()
                            .withResponse().get();
                    postSent = true;
                    break;

                case "GET":
                    //get
                    response = Ion.with(context)
                            .load("GET", urlAddress + "&" + queryString)
                            .setTimeout(60000)
                            .asString()
                            .withResponse().get();
                    getSent = true;
                    break;

                case "MULTIPART":
                    Builders.Any.B req = Ion.with(context)
                            .load(urlAddress)
                            .setTimeout(60000);

                    // Only the first value of each parameter is sent as a multipart field.
                    for (Map.Entry<String, List<String>> param : params.getParams().entrySet()) {
                        req.setMultipartParameter(param.getKey(), param.getValue().get(0));
                    }
                    // Missing files are skipped; the MIME type comes from the file extension and
                    // is "" for other extensions.
                    for (Map.Entry<String, File> file : uploadFiles.entrySet()) {
                        if (file.getValue().exists()) {
                            req.setMultipartFile(file.getKey(), mimeTypeOf(file.getValue().getName()), file.getValue());
                        }
                    }

                    response = req.asString()
                            .withResponse().get();
                    getSent = true;
                    postSent = true;
                    break;
            }

        } catch (InterruptedException | ExecutionException t) {
            timber.log.Timber.w("ION - t.getCause(): " + (t.getCause() != null ? t.getCause() : "null"));
            // A failed attempt still counts as sent, so the method is not tried again by the
            // switch below.
            if ("POST".equals(httpMethod) || "MULTIPART".equals(httpMethod)) {
                postSent = true;
            }
            if ("GET".equals(httpMethod) || "MULTIPART".equals(httpMethod)) {
                getSent = true;
            }
            // On a timeout the untried method is used next; if neither was sent GET wins because
            // it is assigned last. Example: a POST times out, postSent is true and getSent false,
            // so requestMethod becomes "GET" and stays set afterwards, which disables the method
            // switch in processResponse().
            if ((t.getCause() instanceof TimeoutException
                    || "java.util.concurrent.TimeoutException (ION)".equals(t.getMessage())) && (!postSent || !getSent)) {
                if (!postSent) {
                    this.requestMethod = "POST";
                }
                if (!getSent) {
                    this.requestMethod = "GET";
                }
                return this.sendRequest(params);
            }
            // retry with another HttpClient if hasn't been retried yet
            if (!tlsRetried) {
                // Other failures switch to the other client once; with tlsFallback the store is
                // first set to TLSv1.2.
                tlsRetried = true;
                if (tlsFallback) {
                    store.tlsVersion = "TLSv1.2";
                }
                return this.sendRequest(params);
            }
            // After both clients were tried the exception message becomes errorText and an empty
            // response is returned.
            if (t.getMessage() != null) {
                result.errorText = t.getMessage();
            }
        }
        ApiResult callResponse = new ApiResult();
        // Ion's exception, if any, is carried in the ApiResult so setErrorFromResponse() can use
        // its message.
        if (response != null) {
            callResponse.setBody((String) response.getResult());
            callResponse.setResponse(response.getHeaders());
            callResponse.setError(response.getException());
        } else {
            // empty response
            callResponse.setResponse(new HeadersResponse(0, null, null));
        }
        // on an HTTP error, retry once with the other client
        if (result.errorId >= 400 && !tlsRetried) {
            result.errorId = 0;
            tlsRetried = true;
            return this.sendRequest(params);
        }
        // remember that ION was used
        if (store.useIon == 0) {
            store.useIon = 1;
            new StoreDao(context).updateUseIon(store);
        }
        return callResponse;
    }

    /**
     * Sends via Retrofit, splitting the URL into base, path and query, and on IO failure either
     * steps down the TLS versions or switches client once before marking Retrofit as preferred.
     */
    private ApiResult sendRetrofitRequest(QueryParams params, String urlAddress) {
        if (store == null) {
            return null;
        }
        result.clearError();
        // Parameters become the query map first; pairs from the URL are added below and override
        // keys with the same name.
        queryParams = params.toMap();

        ApiResult apiResp;
        Map<String, String> formData2 = new HashMap<>();
        String baseUrl = "";
        String methodUrl;
        String httpMethod = !TextUtils.isEmpty(requestMethod)? requestMethod : store.getHttpMethod();
        ServerApi apiService;

        try {
            // parse url
            URL url = new URL(urlAddress);
            baseUrl = url.getProtocol() + "://" + url.getHost();

            if (url.getPort() != -1) {
                baseUrl += ":" + url.getPort();
            }

            // The URL must contain "?" with a query; otherwise parts[1] throws and the catch below
            // returns error 1555584. substring(1) drops the slash that starts the path.
            String[] parts = urlAddress.split("\\?");
            methodUrl = parts[0].replace(baseUrl, "").substring(1);

            String[] queryStrings = parts[1].split("&");
            int eqIndex;
            // Each pair needs an "="; with POST the URL pairs go to the form body, otherwise they
            // join the query map.
            for (String str : queryStrings) {
                eqIndex = str.indexOf("=");
                if (httpMethod.equals("POST")) {
                    formData2.put(str.substring(0, eqIndex), str.substring(eqIndex + 1)); //put POST params into a separate array
                } else {
                    queryParams.put(str.substring(0, eqIndex), str.substring(eqIndex + 1)); //put all params here
                }
            }

            // The task value is used as a format string for the call_function name; it goes into
            // the query map's task when no form data exists, else into the form's task.
            if (formData2.containsKey("task") || queryParams.containsKey("task")) {
                String callFunction = queryParams.get("call_function");

                // callFunction != null means we are trying to call a call_function Api
                if (callFunction != null) {
                    queryParams.remove("call_function");
                    // put the function name into the task parameter
                    if (formData2.isEmpty()) {
                        queryParams.put("task", String.format(queryParams.get("task"), callFunction));
                    } else {
                        formData2.put("task", String.format(formData2.get("task"), callFunction));
                    }
                }
            }

            // Retrofit gets the OkHttp client built for the store's TLS version and returns the
            // body as a plain string.
            apiService =
                    new retrofit2.Retrofit.Builder()
                            .client(this.buildHttpClient())
                            .baseUrl(baseUrl)
                            .addConverterFactory(retrofit2.converter.scalars.ScalarsConverterFactory.create())
                            .build()
                            .create(ServerApi.class);
        } catch (Exception e) {
            // url is broken
            e.printStackTrace();
            // Any exception while parsing the URL or building the service ends here with an empty
            // response and no retry.
            apiResp = new ApiResult();
            apiResp.setResponse(new HeadersResponse(0, null, null));
            result.errorId = 1555584;
            timber.log.Timber.e(e);

            return apiResp;
        }

        // getString and postString only build a log line, escaping "|" and spaces; the request
        // itself uses the maps.
        StringBuilder getString = new StringBuilder();
        String key;

        // debug purposes
        String value;
        for (Map.Entry<String, String> entry : queryParams.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            if (value != null) {
                value = value.replace("|", "%7C").replace(" ", "%20");
            } else {
                value = "";
            }
            if (getString.length() > 0) {
                getString.append("&");
            }
            getString.append(key).append("=").append(value);
        }

        StringBuilder postString = new StringBuilder();
        for (Map.Entry<String, String> entry : formData2.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            if (value != null) {
                value = value.replace("|", "%7C").replace(" ", "%20");
            } else {
                value = "";
            }
            postString.append(key).append("=").append(value).append("&");
        }

        timber.log.Timber.d("Request url (retrofit): " + baseUrl + "/" + methodUrl + "?" + postString.toString() + getString.toString());
        timber.log.Timber.d("Request method (retrofit): " + httpMethod);
        timber.log.Timber.d("Request protocol (retrofit): " + store.tlsVersion);

        apiResp = new ApiResult();

        try {
            switch (httpMethod) {
                case "POST":
                    postSent = true;

                    // Form fields travel in the body and queryParams in the query string; the call
                    // is kept so releaseCall() can cancel it.
                    pendingCall = apiService
                            .post(methodUrl, formData2, queryParams);
                    retrofit2.Response response = pendingCall.execute();

                    // A null body, which Retrofit gives for non-2xx replies, stores the HTTP
                    // status in result.errorId; a status of 400 or more then triggers the client
                    // switch below.
                    if (response.body() != null) {
                        apiResp.setBody(((ResponseBody)response.body()).string());
                        apiResp.setResponse(new HeadersResponse(response.code(), response.message(), null));
                        timber.log.Timber.d("Response POST (retrofit): " + apiResp.getBody());
                    } else {
                        apiResp.setResponse(new HeadersResponse(response.code(), response.message(), null));
                        result.errorId = response.code();
                        timber.log.Timber.e("Response POST ERROR (retrofit): " + response.message());
                    }

                    break;

                case "GET":
                    getSent = true;
                    // Then send the request
                    pendingCall = apiService
                            .get(methodUrl, queryParams);
                    response = pendingCall.execute();

                    // This is where we get response from server
                    if (response.body() != null) {
                        apiResp.setResponse(new HeadersResponse(response.code(), response.message(), null));
                        apiResp.setBody(((ResponseBody)response.body()).string());
                        timber.log.Timber.d("Response GET (retrofit): " + apiResp.getBody());
                    } else {
                        apiResp.setResponse(new HeadersResponse(response.code(), response.message(), null));
                        result.errorId = response.code();
                        timber.log.Timber.e("Response GET ERROR (retrofit): " + response.message());
                    }
                    break;

                case "MULTIPART":
                    getSent = true;
                    postSent = true;
                    // Only files that exist are collected, with their field names kept in the same
                    // order.
                    List<File> fileList = new ArrayList<>();
                    List<String> keyList = new ArrayList<>();

                    for (Map.Entry<String, File> file : uploadFiles.entrySet()) {
                        if (file.getValue().exists()) {
                            fileList.add(file.getValue());
                            keyList.add(file.getKey());
                        }
                    }
                    // The array is sized to the existing files; an entry stays null when
                    // FileStorage reports no MIME type.
                    MultipartBody.Part[] fileArray = new MultipartBody.Part[fileList.size()];

                    for (int i = 0, len = fileList.size(); i < len; i++) {
                        File file = fileList.get(i);
                        String type = FileStorage.getMimeType(file);
                        if (type != null) {
                            RequestBody fileBody = RequestBody.create(MediaType.parse(type), file);
                            fileArray[i] = MultipartBody.Part.createFormData(keyList.get(i), fileList.get(i).getName(), fileBody);
                        }
                    }

                    retrofit2.Call<ResponseBody> uploadCall = apiService.upload(methodUrl, queryParams, fileArray);
                    try {
                        response = uploadCall.execute();

                        timber.log.Timber.d("Response file upload is successful (retrofit): " + response.isSuccessful());

                        if (response.body() != null) {
                            apiResp.setBody(((ResponseBody)response.body()).string());
                            apiResp.setResponse(new HeadersResponse(response.code(), response.message(), null));
                            timber.log.Timber.d("Response MULTIPART (retrofit): " + apiResp.getBody());
                        } else {
                            apiResp.setResponse(new HeadersResponse(response.code(), response.message(), null));
                            result.errorId = response.code();
                            timber.log.Timber.d("Response MULTIPART ERROR (retrofit): " + response.message());
                        }
                    } catch (IOException | IllegalStateException e) {
                        // Upload IO and state errors are handled here, so they never reach the
                        // protocol fallback below.
                        timber.log.Timber.e(e);
                        apiResp.setResponse(new HeadersResponse(0, null, null));
                        result.errorId = 1555582;
                    }
                    break;
            }
        } catch (IOException e) {
            // With retries disabled any IO failure becomes 1555582 at once, without client switch
            // or protocol fallback.
            if (!retryEnabled) {
                apiResp.setResponse(new HeadersResponse(0, null, null));
                result.errorId = 1555582;
                return apiResp;
            }

            // When all four protocol versions are already excluded, one client switch is made with
            // TLSv1.2.
            if (!sslV3Allowed && !tlsV1Allowed && !tlsV11Allowed && !tlsV12Allowed) {
                if (!tlsRetried) {
                    tlsRetried = true;
                    // no protocol left: retry with TLSv1.2
                    store.tlsVersion = "TLSv1.2";
                    return this.sendRequest(params);
                }
            }

            timber.log.Timber.w("Response error: " + e.getClass());
            // Only handshake, peer verification, connect, protocol and socket timeout errors enter
            // the fallback, and only when tlsFallback is set.
            if (e instanceof SSLHandshakeException || e instanceof SSLPeerUnverifiedException
                    || e instanceof ConnectException || e instanceof ProtocolException
                    || e instanceof SocketTimeoutException) {

                if (tlsFallback) {
                    // From Android O on, SSLv3 is dropped from the candidates before the failed
                    // version is excluded.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // SSLv3 is not tried from Android O on
                        sslV3Allowed = false;
                    }

                    sslErrorSeen = true;

                    result.errorId = 1555583;
                    // adjust list of acceptable protocols
                    switch (store.tlsVersion) {
                        // A version name matching no case, such as "Auto", excludes nothing.
                        case "SSLv3":
                            sslV3Allowed = false;
                            break;
                        case "TLSv1":
                            tlsV1Allowed = false;
                            break;
                        case "TLSv1.1":
                            tlsV11Allowed = false;
                            break;
                        case "TLSv1.2":
                            tlsV12Allowed = false;
                            break;
                        case "no SSL":
                            noSslAllowed = false;
                            break;
                    }

                    // choose another acceptable protocol
                    if (tlsV12Allowed) {
                        // Tries the newest version still allowed by calling this method again on
                        // the same client; each failure excludes the version just used, so a run
                        // goes through at most five attempts. Example: TLSv1.2 fails, so TLSv1.1
                        // is next. When nothing is left, error 1555583 remains and the response
                        // carries no headers.
                        store.tlsVersion = "TLSv1.2";
                        return this.sendRetrofitRequest(params, store.getFullUrl());
                    } else if (tlsV11Allowed) {
                        store.tlsVersion = "TLSv1.1";
                        return this.sendRetrofitRequest(params, store.getFullUrl());
                    } else if (tlsV1Allowed) {
                        store.tlsVersion = "TLSv1";
                        return this.sendRetrofitRequest(params, store.getFullUrl());
                    } else if (sslV3Allowed) {
                        store.tlsVersion = "SSLv3";
                        return this.sendRetrofitRequest(params, store.getFullUrl());
                    } else if (noSslAllowed) {
                        store.tlsVersion = "no SSL";
                        return this.sendRetrofitRequest(params, store.getFullUrl());
                    }
                } else {
                    apiResp.setResponse(new HeadersResponse(0, null, null));
                    result.errorId = 1555582;
                }
            } else {
                apiResp.setResponse(new HeadersResponse(0, null, null));
                result.errorId = 1555582;
            }
        }
        // on an HTTP error, retry once with the other client
        if (result.errorId >= 400 && !tlsRetried) {
            // Same one-time client switch as in the Ion path, for HTTP statuses of 400 or more.
            result.errorId = 0;
            tlsRetried = true;
            return this.sendRequest(params);
        }
        // The protocol reached by fallback is saved only when the final attempt ended with errorId
        // 0; the flag is reset either way.
        if (sslErrorSeen) {
            sslErrorSeen = false;
            if (result.errorId == 0) {
                new StoreDao(context).updateSslProtocol(store.id, store.tlsVersion);
            }
        }
        // remember that Retrofit was used
        if (store.useIon == 1) {
            // Any Retrofit response that gets here makes Retrofit the store's saved preference.
            store.useIon = 0;
            new StoreDao(context).updateUseIon(store);
        }
        return apiResp;
    }

    /**
     * Add necessary params to request
     */
    public QueryParams buildParams(QueryParams params) {

        // Mutates and returns the same object, creating one when null; store must be set.
        if (params == null) {
            params = new QueryParams();
        }

        // Logged-in stores send the session key and drop the hash; others send the encrypted path
        // as hash and drop the key.
        if (store.hasLogin()) {
            params.put("key", store.sessionKey);
            params.remove("hash");
        } else {
            params.put("hash", store.getEncryptedPath());
            params.remove("key");
        }

        // The name of the shop id parameter is chosen per store by SettingsHelper.
        params.put(SettingsHelper.getShopIdKey(store), VersionUtils.formatId(store.storeGroupId));
        params.put("currency_code", store.currency);
        params.put("app_ver_code", "" + VersionUtils.getAppVersionCode(context));

        return params;
    }

    private static String mimeTypeOf(String filename) {
        String type = "";
        // Matching is case-sensitive, so "photo.JPG" yields "".
        if (filename.endsWith(".jpg") || filename.endsWith(".jpeg")) {
            type = "image/jpeg";
        } else if (filename.endsWith(".png")) {
            type = "image/png";
        } else if (filename.endsWith(".gif")) {
            type = "image/gif";
        }
        return type;
    }

    /**
     * Uses the requestParams field, so a method-switch resend reuses the parameters built by
     * execute().
     */
    private void handleResponse(ApiResult response) {
        processResponse(response, requestParams);
    }

    /**
     * Check server answer for correctness and errors
     *
     * @param response server response
     */
    private void processResponse(ApiResult response, QueryParams params) {
        // sendRequest() returns null only when the store is missing; nothing is recorded then.
        if (response == null) {
            return;
        }

        try {
            // Error, parsed JSON and text are filled in before deciding whether to resend.
            setErrorFromResponse(response.getResponse().code(), response.getBody(), response.getError());
            // if there has been a serious error and no value is returned,
            //  then try the other HTTP method
            if ((result.errorText == null
                    && result.items == null && result.json == null)
                    || 1555581 == result.errorId) {
                // A resend happens when nothing was parsed and there is no error text, or when the
                // reply lacked module_response (1555581), as long as retries are on and no
                // explicit requestMethod is set.
                if (retryEnabled) {
                    // try the other HTTP method
                    if (postSent || 405 == response.getResponse().code()) {
                        // After a POST, or when the server answered 405, GET is tried unless
                        // already sent; otherwise POST. setHttpMethod() changes the store's
                        // default, so later requests keep the new method.
                        if (!getSent) {
                            if (TextUtils.isEmpty(requestMethod)) {
                                store.setHttpMethod("GET");
                                response = retryRequest(params);
                                if (response == null) { // setErrorFromResponse() is invoked by retryRequest() too
                                    return;
                                }
                            }
                        }
                    } else {
                        if (!postSent) {
                            if (TextUtils.isEmpty(requestMethod)) {
                                store.setHttpMethod("POST");
                                response = retryRequest(params);
                                if (response == null) {
                                    return;
                                }
                            }
                        }
                    }
                }
            }
            // Tag and code come from whichever response ended up in use, the resend's when there
            // was one.
            result.setTag(response.getResponse().message());
            result.setErrorCode(response.getResponse().code());
        } catch (Exception ex) {
            // Any exception while checking the response maps to 1555576.
            result.errorId = 1555576;
            timber.log.Timber.e(ex);
        }

        timber.log.Timber.d("mServerResponseResult.jObj: "
                + (result.json != null ? result.json.toString() : "null"));
        timber.log.Timber.d("mServerResponseResult.jArr: "
                + (result.items != null ? result.items.toString() : "null"));
        timber.log.Timber.d("mServerResponseResult.str: "
                + (result.message != null ? result.message : "null"));
        timber.log.Timber.d("mServerResponseResult.errorStr: "
                + (result.errorText != null ? result.errorText : "null"));
        timber.log.Timber.d("mServerResponseResult.errorCode: " + result.errorId);
        timber.log.Timber.d("mServerResponseResult.errorMessage: " + result.getTag());

    }

    private ApiResult retryRequest(QueryParams params) {
        ApiResult response;
        // A fresh result so the resend's parse does not mix with the failed one; processResponse()
        // continues with this new object.
        result = new ServerSelection();
        response = sendRequest(params);
        // No response here sets aborted, which fetchModuleVersion() checks.
        if (response == null) {
            aborted = true;
            return null;
        }
        setErrorFromResponse(response.getResponse().code(), response.getBody(), response.getError());
        return response;
    }

    private void setErrorFromResponse(int responseCode, String responseString, Exception error) {

        // A 404 gives a code chosen by connectionType and skips the body entirely.
        if (responseCode == 404) {
            if (store.connectionType == 0) {
                result.errorId = 1555573;
            } else {
                result.errorId = 1555574;
            }

            return;
        }

        // Body parsing comes first, so an error token in the body wins over the library exception
        // and the empty-body checks.
        if (responseString != null) {
            parseResponseBody(responseString);
        }

        if (result.errorId != 0) {
            return;
        }

        // Without a parsed error, a library exception supplies errorText instead of an error id.
        if (error != null) {
            //other errors from the HTTP library
            result.errorText = error.getMessage();
            return;
        }

        // An empty body gives 1555553 and a missing body 1555552; any other body with no error
        // leaves errorId at 0.
        if (responseString != null && responseString.isEmpty()) {
            result.errorId = 1555553;
            return;
        }

        if (responseString == null)
            result.errorId = 1555552;
    }

    /**
     * Cleans the body, keeps the text in message, parses an array or object by its first character
     * and picks a token: the first array element, the object's "0" entry, or the whole text for
     * anything else. The token is then matched against known error words. Example: ["auth_error"]
     * sets items and gives 1555555; {"bad_session_key":1} gives 1555577.
     */
    private void parseResponseBody(String responseStr) {
        // The emptiness check runs on the cleaned text, so a body that cleans to nothing gives
        // 1555553.
        responseStr = VersionUtils.cleanResponse(responseStr);
        if (responseStr.isEmpty()) {
            result.errorId = 1555553;
            return;
        }

        boolean approved = false;
        try {
            result.message = responseStr;
            // Only the first character is read; the string is known to be non-empty here.
            String firstFourChr = String.valueOf(responseStr.charAt(0));

            // For an array reply, json is cleared so callers see only items.
            if (firstFourChr.equals("[")) {
                JSONArray responseJSON = new JSONArray(responseStr);
                responseStr = responseJSON.get(0).toString();
                result.items = responseJSON;
                result.json = null;
            } else if (firstFourChr.equals("{")) {
                // approved records whether the object has module_response, which decides the
                // fallback error below.
                JSONObject responseJSON = new JSONObject(responseStr);
                if (responseJSON.has("0")) {
                    responseStr = responseJSON.get("0").toString();
                }
                result.json = responseJSON;
                result.items = null;
                approved = responseJSON.has("module_response");
            }
        } catch (JSONException ex) {
            timber.log.Timber.e(ex);
            return;
        }

        // here we have error in $response that comes from Api
        if (responseStr.equals("module_disabled")) {
            // Each known token maps to its own error id; old_bridge depends on connectionType.
            result.errorId = 1555567;
        } else if (responseStr.equals("old_module")) {
            result.errorId = 1555572;
        } else if (responseStr.equals("old_bridge")) {
            if (store.connectionType != 0) {
                result.errorId = 1555554;
            } else {
                result.errorId = 1555572;
            }
        } else if (responseStr.equals("auth_error")) {
            result.errorId = 1555555;
        } else if (responseStr.equals("service_auth_error")) {
            result.errorId = 1555564;
        } else if (responseStr.equals("connection_error")) {
            result.errorId = 1555556;
        } else if (responseStr.equals("unknown_cart_error")) {
            result.errorId = 1555557;
        } else if (responseStr.equals("bad_session_key")
                || (result.json != null && result.json.has("bad_session_key"))) {
            // bad_session_key is also detected as a key anywhere in the object, not only as the
            // token.
            result.errorId = 1555577;
        } else if (responseStr.equals("action_forbidden")) {
            result.errorId = 1555578;
        } else if (responseStr.equals("user_disabled")) {
            result.errorId = 1555580;
        } else {
            // A reply with no known token and no module_response, other than [""], becomes 1555581
            // when the store's module version is at least MainApp.refreshInterval;
            // processResponse() treats that code as a reason to try the other HTTP method.
            if (!approved && !"[\"\"]".equals(result.message)
                    && MainApp.refreshInterval <= store.moduleVersion) {
                result.errorId = 1555581;
            }
        }
    }

    /**
     * Builds an OkHttp client with 60-second timeouts and, unless the store uses "no SSL", a
     * TlsSocketFactory limited to store.tlsVersion over the platform's default trust manager.
     */
    private OkHttpClient buildHttpClient() {
        OkHttpClient httpClient;
        PreferenceController sharedPref = new PreferenceController(context);
        // Old protocol names in the stored preference are rewritten to SSLv3; this changes the
        // preference only, not store.tlsVersion.
        String sslVersion = sharedPref.getString("ssl_protocol" + store.id);
        switch (sslVersion) {
            case "SSL":
            case "SSLv2":
                // replace outdated protocol names with SSLv3
                sharedPref.putString("ssl_protocol" + store.id, "SSLv3");
                break;
        }

        // Any failure, including an unexpected trust manager setup, is logged and null is
        // returned.
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
            // Exactly one X509 trust manager is required, since it is passed to OkHttp alongside
            // the socket factory.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                timber.log.Timber.w("Unexpected default trust managers:" + Arrays.toString(trustManagers));
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }

            // "no SSL" gets a client with only the timeouts, without the custom socket factory.
            if (store.tlsVersion.equals("no SSL")) {
                HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
                loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BODY);
                httpClient = new OkHttpClient.Builder()
                        .readTimeout(60L, TimeUnit.SECONDS)
                        .writeTimeout(60L, TimeUnit.SECONDS)
                        .connectTimeout(60L, TimeUnit.SECONDS)
                        .build();
            } else {
                X509TrustManager trustManager = (X509TrustManager) trustManagers[0];
                // "Auto" means TLSv1.2
                if (store.tlsVersion.equals("Auto")) {
                    // "Auto" is rewritten to TLSv1.2 in the store object, so later fallback steps
                    // see a concrete version.
                    store.tlsVersion = "TLSv1.2";
                }
                TlsSocketFactory tlsSocketFactory = new TlsSocketFactory(trustManagers, store.tlsVersion);

                httpClient = new OkHttpClient.Builder()
                        .readTimeout(60L, TimeUnit.SECONDS)
                        .writeTimeout(60L, TimeUnit.SECONDS)
                        .connectTimeout(60L, TimeUnit.SECONDS)
                        .sslSocketFactory(tlsSocketFactory, trustManager)
                        .build();
            }
        } catch (Exception e) {
            timber.log.Timber.e(e);
            httpClient = null;
        }

        return httpClient;
    }

    /**
     * Accepts text that parses as a JSON object or array; e.g. "[1]" gives true, while "abc" and
     * null give false.
     */
    public static boolean isJson(String Json) {
        if (Json == null) {
            return false;
        }
        try {
            new JSONObject(Json);
        } catch (JSONException ex) {
            try {
                new JSONArray(Json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds an SSLContext for store.tlsVersion with the default trust managers and installs it,
     * with the default hostname verifier, into Ion's shared client.
     */
    private void setupSsl() {
        try {
            TrustManagerFactory trustManagerFactory = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // "Auto" is resolved to TLSv1.2 in the store, as in buildHttpClient().
            if (store.tlsVersion.equals("Auto")) {
                store.tlsVersion = "TLSv1.2";
            }
            // A name that is no SSLContext protocol, such as "no SSL", throws here, and Ion keeps
            // its earlier settings.
            SSLContext sslContext = SSLContext.getInstance(store.tlsVersion);
            sslContext.init(null, trustManagers, null);

            // Lets Google Play services update the security provider before the context is handed
            // to Ion.
            ProviderInstaller.installIfNeeded(context);

            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setSSLContext(sslContext);
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setTrustManagers(trustManagers);
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());

        } catch (Exception t) {
            timber.log.Timber.e(t);
        }
    }

    /**
     * Disable retry of connection.
     */
    public void disableRetry() {
        // Cannot be undone on this instance; affects both the method switch and the Retrofit IO
        // error path.
        retryEnabled = false;
    }

    /**
     * Must be set before sending for the TLS step-down to apply.
     */
    public void setTlsFallback(boolean fallback) {
        tlsFallback = fallback;
    }

    public void releaseCall() {
        if (pendingCall != null) {
            // Cancelling makes a Retrofit execute() that is still blocked fail with an
            // IOException, which sendRetrofitRequest() handles like other IO failures.
            pendingCall.cancel();
        }
    }
}
