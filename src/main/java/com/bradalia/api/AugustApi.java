/*
 * Turns calls on the lock server's REST API into asynchronous HTTP requests and hands each parsed
 * reply back on the UI thread. Each endpoint method builds an HttpGet, HttpPost, HttpPut or
 * HttpDelete under APIHOME, usually with a JSON body, and passes it to _dispatch with a Command
 * tag. _dispatch wraps it in a Request with a Response and runs a RequestAsyncTask on the thread
 * pool. The task's background step calls _send, which adds headers, executes the call, parses the
 * payload by content type, retries on I/O errors and takes any new access token from the reply;
 * onPostExecute then delivers to the caller's callback, the pending handler and the post handlers.
 * init must run before any request, because it sets the host, client, API key, path prefix, stored
 * token and offline queue that every later call reads.
 */
package com.bradalia.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;

import com.bradalia.app.App;
import com.bradalia.app.CallbackHandler;
import com.bradalia.app.DebugSettings;
import com.bradalia.app.R;
import com.bradalia.util.Callback;
import com.bradalia.util.Data;
import com.bradalia.util.LogUtil;
import com.bradalia.util.PendingCallback;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.RequestLine;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import proguard.annotation.KeepName;

public class AugustApi {

  private static final LogUtil    LOG                          = LogUtil.getLogger(AugustApi.class);

  /**
   * Made once when the class loads and sent as "ID" in every lockoperatedata upload, so every
   * upload from one process shares a value and each new process uses a new one.
   */
  private static final String     ID_LOCK_OPERATE_DATA         = UUID.randomUUID().toString();
  /**
   * Becomes _apiVersion in init and goes out as the accept-version header on every request.
   */
  private static final String     API_VERSION                  = "0.0.1";

  public static final String      NOTIFICATION_ALL             = "both";
  public static final String      NOTIFICATION_NONE            = "neither";

  public static final String      NEST_STATUS_AWAY             = "away";
  public static final String      NEST_STATUS_HOME             = "home";

  public static final String      IDENTIFIER_FIELD_EMAIL       = "email";
  public static final String      IDENTIFIER_FIELD_MOBILE_NUMBER = "phone";

  /**
   * A settings key, not the password: createHttpClient passes it to getEncryptedValue to read the
   * keystore password.
   */
  public static final String      SSLKEYSTOREPWD               = "com.bradalia.api.sslKeystorePasswd";
  /**
   * Default for _retryCount, set by init. Because _send retries while retry <= count, a value of 3
   * allows 4 retries, so 5 sends in all: retry goes 0, 1, 2, 3, 4 and the fifth failure stops it.
   */
  public static final int         NETWORK_RETRY_COUNT          = 3;
  /**
   * Milliseconds that _send waits, through _backgroundTask.runLater, before it dispatches a failed
   * request again.
   */
  public static final long        RETRY_TIMEOUT                = 100;

  public static final String      STATUS_LOCK                  = "lock";
  public static final String      STATUS_UNLOCK                = "unlock";

  public static final String      OFFLINE_KEY_ACTION_LOADED    = "loaded";
  public static final String      OFFLINE_KEY_ACTION_DELETED   = "deleted";

  /**
   * The state of one API call, shared by the caller, its RequestAsyncTask and the retry path. A
   * retry reuses the same Request and Response and only swaps in a new task, so retry, bComplete
   * and timeout carry over between attempts.
   */
  public class Request {
    HttpRequest      request   = null;
    Callback         callback  = null;
    public Response  response  = null;
    RequestAsyncTask task      = null;
    UUID             serial    = UUID.randomUUID();
    /**
     * Reset by _send at the start of each attempt, so the times it logs cover only the last send.
     */
    public long      time      = System.currentTimeMillis();
    /**
     * Number of retries scheduled so far; _send compares it with maxretries or _retryCount.
     */
    int              retry     = 0;

    // -1 means use the value of _retryCount
    public int       maxretries = -1;

    /**
     * When above zero, _send uses it in milliseconds as both connection and socket timeout for
     * each attempt it starts. cancelWithTimeout also uses it as the delay before the forced
     * cancel.
     */
    public int timeout;

    public boolean   continueOnFailure;

    /**
     * Set in onPostExecute once a result is delivered. onCancelledNow checks it so a timeout that
     * fires after the real reply sends no CANCELLED result, and _send will not retry a request
     * that has it set.
     */
    boolean bComplete;

    /**
     * Cancels only the current attempt's task. _send checks isCancelled after execute returns,
     * drops the reply and delivers nothing.
     */
    public void cancelRequest() {
      if (task != null) {
        task.cancel(true);
      }
    }

    /**
     * A missing task counts as cancelled. onCancelledNow clears task, so any attempt still in
     * flight sees the request as cancelled and its _send returns false.
     */
    public boolean isCancelled() {
      return task == null ? true : task.isCancelled();
    }

    /**
     * Schedules the static _cancel for this request after timeout_ ms on the background handler.
     * If the reply has not been delivered by then, onCancelledNow delivers a CANCELLED response
     * instead.
     */
    public void cancelWithTimeout(int timeout_) {
      timeout = timeout_;
      AugustApi.this._backgroundTask.runLater(AugustApi.this._cancel, timeout, this);
    }

    /**
     * Gives "METHOD uri". _send searches this text for "/remoteoperate/", so changing the format
     * changes that check.
     */
    @Override
    public String toString() {
      // strictly for logging
      String s = null;
      if (request == null) {
        s = "null";
      } else {
        RequestLine rl = request.getRequestLine();
        s = String.format("%s %s", rl.getMethod(), rl.getUri());
      }
      return s;
    }

    /**
     * Logs when the collector reclaims the request, which shows that callbacks and responses no
     * longer hold it.
     */
    @Override
    protected void finalize() throws Throwable {
      super.finalize();
      LOG.debug("Finalizing {}", this);
    }
  }

  /**
   * remoteOperate turns each value into the last path segment: status, lock or unlock.
   */
  public enum RemoteOperation {
    STATUS,
    LOCK,
    UNLOCK,
  };

  /**
   * Copied into each Response so a shared callback can tell which call produced it. GET_IMAGE also
   * changes how _send routes and signs the request. Some calls share CLIENT_LOG, so for those the
   * tag alone does not identify the endpoint.
   */
  public enum Command {
    CREATE_SESSION,
    PING,
    LOGIN,
    IDENTIFY,
    RESET_DEVICES,
    CREATE_NEW_USER,
    REQUEST_VALIDATION,
    VALIDATE,
    GET_USER,
    GET_HOUSES,
    GET_LOCKS,
    GET_LOCK,
    GET_IMAGE,
    SET_IMAGE,
    SET_HOUSE_IMAGE,
    GET_LOCK_LOG,
    REQUEST_TIME,
    CLIENT_LOG,
    UPDATE_LOCK_STATUS,
    UPDATE_LOCK_TIME,
    POST_LOG_EVENT,
    POST_PROVISION_HOUSE,
    POST_PROVISION_LOCK,
    UPDATE_LOCK,
    UPDATE_HOUSE,
    DELETE_HOUSE,
    GET_SECURE_KEY,
    INITIATE_SECURE_COMM,
    FINALIZE_SECURE_COMM,
    RULE_USER,
    UPDATE_USER,
    ADD_USER,
    REMOVE_USER,
    UPDATE_USER_TYPE,
    DELETE_RULE,
    DELETE_LOCK,
    GET_RULES,
    SET_NOTIFICATION,
    POST_LOCK_EVENT,
    POST_LOG_FILE,
    GET_GUESTBOOK,
    GET_GUESTBOOK_COUNT,
    POST_GUESTBOOK_ENTRY,
    UPDATE_OFFLINE_KEY,
    CHECK_VERSION,
    GET_FIRMWARE_UPDATE,
    REGISTER_GCM,
    GET_SERVER_VERSION,
    PUT_MODIFIED_LOCK_PARAMETERS,
    PUT_NEST_AUTH_TOKEN,
    DELETE_NEST_AUTH_TOKEN,
    GET_NEST_STRUCTURES,
    PUT_HOUSE_NEST_STRUCTURE,
    DELETE_HOUSE_NEST_STRUCTURE,
    GET_HOUSE_TEMPERATURE,
    GET_NEST_STATUS,
    PUT_NEST_STATUS,
    GET_LOCK_UPDATES,
    DOWNLOAD_FIRMWARE,
    GET_EULA_STATUS,
    PUT_EULA_STATUS,
    PUT_UKNOWN,
  };

  /**
   * Filled in by _send. payload is a JSONObject or JSONArray for JSON replies, a Bitmap for image
   * types, a ByteArrayInputStream for octet-stream or gzip, and otherwise null.
   */
  public static class Response {
    public Object                  payload;
    public Command                 command;
    public Status                  status;
    /**
     * A weak link, so a callback that keeps the Response does not keep the Request and its task
     * alive.
     */
    public WeakReference<Request>  request;
    public HttpResponse            response;
    public long                    time;
    public String                  requestUri;

    /**
     * Returns -1 when there is no HTTP reply, for example after _send runs out of retries and
     * clears response.
     */
    public int getResponseCode() {
      int responseCode = -1;
      if (response != null) {
        responseCode = response.getStatusLine().getStatusCode();
      }
      return responseCode;
    }
  }

  /**
   * A Callback whose target method takes a single Response, which is the argument onPostExecute
   * passes.
   */
  public static class ApiCallback extends Callback {
    public ApiCallback(Object obj, String method) {
      super(obj, method, Response.class);
    }

  }

  public static enum Status {
    SUCCESS,
    FAILURE,
    CANCELLED
  };

  /**
   * One instance per attempt. _dispatch(Request) builds a new one for each retry.
   */
  public class RequestAsyncTask extends AsyncTask {
    Request request;

    /**
     * Skips the network when the app reports no connection and returns false, so onPostExecute
     * delivers nothing for this attempt.
     */
    @Override
    protected Object doInBackground(Object... params) {
      Boolean   bOk;
      if (!App.getApp().isConnected()) {
        bOk = Boolean.valueOf(false);
      } else {
        bOk = Boolean.valueOf(_send(request, request.response));
      }
      return bOk;
    }

    /**
     * Runs on the UI thread with _send's result. Only when that result is true does it mark the
     * request complete and deliver, in this order: the request's callback, the pending handler,
     * then each post handler. A false result means a retry was scheduled, the request was
     * cancelled or the send failed outright, so nothing is delivered here.
     */
    @Override
    protected void onPostExecute(Object o) {
      boolean bOkay = ((Boolean) o).booleanValue();
      Request req = request;
      if (bOkay) {
        req.bComplete = true;
        if (req.callback != null) {
          LOG.trace("Executing callback {}", req.callback);
          req.callback.execute(req.response);
        }
      }
      if (_pendingCallback != null && bOkay && req != null) {
        if (req.response != null) {
          _pendingCallback.publish(req.response);
        }
      }
      if (bOkay) {
        for (Callback handler : _postHandlers) {
          handler.execute(req.response);
        }
      }
    }

    /**
     * Called by _cancel right after task.cancel, because a task stuck in its background step gets
     * no cancel callback. If nothing was delivered yet, it empties the payload, marks the response
     * CANCELLED and runs onPostExecute(true), so every listener sees the cancel. It then unlinks
     * the task: task.request is cleared before task, since the task is unreachable once req.task
     * is null.
     */
    void onCancelledNow() {
      Request req = request;
      if (!req.bComplete) {
        LOG.info("Cancelling request {} after timeout {}", request, req.timeout);
        req.response.payload = null;
        req.response.status = AugustApi.Status.CANCELLED;
        onPostExecute(true);
      }
      req.task.request = null;
      req.task = null;
    }
  }

  /**
   * Form-encodes one value so it stays a single path segment; for example "a b@c" becomes
   * "a+b%40c". Returns null if encoding throws.
   */
  public static String encodeUrl(String url) {
    String result_url = null;
    try {
      result_url = URLEncoder.encode(url, "UTF-8");
    } catch (Exception e) {
      LOG.warn("Could not URL encode the string '{}'", url);
    }
    return result_url;
  }

  /**
   * Read from encrypted settings in init. _send sends it only to the configured host, never to a
   * GET_IMAGE request aimed at another host.
   */
  String              _apiKey;
  /**
   * The path part of the server URL, taken by init as regex group 4 and prepended to every
   * endpoint path.
   */
  protected String    APIHOME;

  /**
   * Target host for every request except GET_IMAGE, which carries its own absolute URL.
   */
  HttpHost            _host;
  DefaultHttpClient   _http;

  /**
   * Runs retries after RETRY_TIMEOUT and forced cancels after a request's timeout.
   */
  CallbackHandler     _backgroundTask           = CallbackHandler.create();
  /**
   * One optional listener, set by setPendingHandler, that gets every Response onPostExecute
   * delivers.
   */
  PendingCallback     _pendingCallback          = null;
  /**
   * Listeners run after every delivered response, following the callback and the pending handler.
   */
  List<Callback>      _postHandlers             = new ArrayList<Callback>();

  Callback            _dispatch                 = new Callback(this, "_dispatch", Request.class);
  /**
   * Bound to the class, not the instance, because _cancel is static.
   */
  Callback            _cancel                   = new Callback(AugustApi.class, "_cancel", Request.class);

  /**
   * Target that SavedRequest entries from addLockStatusEvent call. The parameter types must match,
   * in order, the values that method adds, plus a trailing Callback that it does not add.
   */
  Callback            updateLockStatusImpl      = new Callback(this, "updateLockStatusImpl",
                                                           String.class,
                                                           String.class,
                                                           boolean.class,
                                                           boolean.class,
                                                           long.class,
                                                           Callback.class);
  /**
   * Target for SavedRequest entries from addLockLogEvent: lock id, JSON string, then a Callback.
   */
  Callback            postLockLogEvent          = new Callback(this, "postLockLogEvent",
                                                           String.class,
                                                           String.class,
                                                           Callback.class);
  /**
   * Target for SavedRequest entries from addLockOperateData: lock id, key, value, then a Callback.
   */
  Callback            postLogOperateDataImpl    = new Callback(this, "postLogOperateDataImpl",
                                                           String.class,
                                                           String.class,
                                                           Serializable.class,
                                                           Callback.class);


  List<Request>       _sentRequests             = new ArrayList<Request>();

  protected String    _apiVersion;
  /**
   * Retry limit for requests whose maxretries is -1; init sets it to NETWORK_RETRY_COUNT.
   */
  int                 _retryCount               = 0;
  /**
   * Current token, sent as a request header to the configured host; replaced whenever a reply
   * carries a new one.
   */
  protected String    _authAccessToken;
  /**
   * Claims decoded from the token's payload part; setAccessToken always updates it together with
   * _authAccessToken.
   */
  protected Map       _authAccessObject;
  /**
   * Queue that holds lock-status, lock-log and operate-data uploads; init creates it and starts it
   * sending.
   */
  SavedRequestList    _offlineRequests;

  /**
   * Default socket and connect timeouts in milliseconds for the shared client; a Request with
   * timeout > 0 overrides both.
   */
  final static int    MAX_SOCKET_TIMEOUT        = 30000;
  final static int    MAX_CONNECT_TIMEOUT       = 15000;

  /**
   * Splits the token on dots, takes the second part, maps the URL-safe characters '-' and '_' back
   * to '+' and '/', Base64-decodes it and parses the text as JSON. For a token "h.p.s" only "p" is
   * decoded. Returns null for null input or when any step fails.
   */
  public static JSONObject parseJWT(String json) {
    JSONObject jwt = null;
    try {
      if (json != null) {
        // jwt is in format
        // <header>.<jwtdata>.<signature>
        String[] fields = json.split("\\."); // note the backslash - split
        // method uses a regular expression
        if (fields.length <= 1) {
          // Thrown only to reach the catch, so a token with no dot is logged and gives null.
          throw new Exception("Token should have at least 2 parts");
        }
        String rawjwt64 = fields[1];
        jwt = new JSONObject(new String(Base64.decode(rawjwt64.replace('-', '+').replace('_', '/'), Base64.DEFAULT)));
      }
    } catch (Exception e) {
      LOG.error("Invalid JSON Web Token", e);
    }
    return jwt;
  }

  /**
   * Returns null when the payload is not a JSONObject or the key is missing. getString also turns
   * non-string values into text.
   */
  public static String getStringFromResponse(Response rsp, String key) {

    if (rsp.payload instanceof JSONObject) {
      JSONObject jsondata = (JSONObject) rsp.payload;
      try {
        return jsondata.getString(key);
      } catch (JSONException e) {
        LOG.warn("Could not extract string from field '{}' in Response {}", key, rsp);
      }
    }
    return null;
  }

  /**
   * Null unless the payload is a JSONObject; conversion is left to Data.getMapFromJSON.
   */
  public static Map getMapFromResponse(Response rsp) {
    Map map = null;
    if (rsp.payload instanceof JSONObject) {
      JSONObject jsondata = (JSONObject) rsp.payload;
      map = Data.getMapFromJSON(jsondata);
    }
    return map;
  }

  /**
   * Null unless the payload is a JSONArray.
   */
  public static Object[] getArrayFromResponse(Response rsp) {
    Object[] v = null;
    if (rsp.payload instanceof JSONArray) {
      JSONArray jsondata = (JSONArray) rsp.payload;
      v = Data.getArrayFromJSON(jsondata);
    }
    return v;
  }

  /**
   * Pretty-prints a JSONArray payload with two-space indentation for logs; null for a null
   * response, a non-array payload or a formatting error.
   */
  public static String printArrayFromResponse(Response rsp) {
    String s = null;
    if ((rsp != null) && (rsp.payload != null)) {
      if (rsp.payload instanceof JSONArray) {
        try {
          s = ((JSONArray)rsp.payload).toString(2);
        } catch (Throwable e) {
          e.printStackTrace();
        }
      }
    }

    return s;
  }

  public AugustApi() {
  }

  /**
   * Must run before any request. Order matters: the URL must be parsed before the HttpHost is
   * built, and the offline queue is created last and told to start sending right away.
   */
  public void init() {
    String serverUrl = App.getSettings().getEncryptedValue("apihost");

    DebugSettings settings = App.getSettings().loadDebugSettings();
    // A server URL in the debug settings wins. Otherwise the encrypted default is written into the
    // loaded settings object.
    if (settings.serverUrl == null) {
      settings.serverUrl = serverUrl;
    } else {
      serverUrl = settings.serverUrl;
    }
    LOG.info("Initializing AugustApi to point at {}", serverUrl);
    // Splits the URL into scheme, host, port and path. For scheme https, host server, port 8443
    // and path /v1, groups 1 to 4 are "https", "server", "8443" and "/v1".
    final String regex = "(https|http)?://([^/:]+):?([^/]*)(.*)";

    String scheme = serverUrl.replaceAll(regex, "$1");
    String server = serverUrl.replaceAll(regex, "$2");

    // Default port from the scheme, 443 for https and 80 otherwise, kept when group 3 does not
    // parse.
    Integer port = (scheme != null && scheme.equals("https")) ? 443 : 80;

    // With no explicit port, group 3 is empty, Integer.valueOf throws, the error is logged and the
    // default port stays.
    try {
      port = Integer.valueOf(serverUrl.replaceAll(regex, "$3"));
    } catch (Exception e) {
      LOG.error("Could not extract port from URL {}", serverUrl);
    }
    APIHOME = serverUrl.replaceAll(regex, "$4");

    _host = new HttpHost(server, port, scheme);
    _http = createHttpClient();
    _apiKey = App.getSettings().getEncryptedValue("com.bradalia.ApiKey");
    this.setApiVersion(API_VERSION);

    setRetryCount(NETWORK_RETRY_COUNT);

    // Restores the saved token, so requests are signed from the first call without logging in
    // again.
    String accessToken = App.getSettings().getStoredStringValue("API_ACCESS_TOKEN");
    if (accessToken != null) {
      this.setAccessToken(accessToken);
    }

    _offlineRequests = new SavedRequestList(App.getApp(), this);
    _offlineRequests.startSending();
  }

  /**
   * Builds a client that checks server certificates against the app's bundled BKS keystore, opened
   * with a password from encrypted settings, and uses the strict hostname verifier. If any step
   * throws, it falls back to a DefaultHttpClient with default settings, no keystore and none of
   * the timeouts set here.
   */
  private DefaultHttpClient createHttpClient() {
    DefaultHttpClient result = null;
    try {
      BasicHttpParams params = new BasicHttpParams();
      HttpConnectionParams.setConnectionTimeout(params, MAX_CONNECT_TIMEOUT);
      HttpConnectionParams.setSoTimeout(params, MAX_SOCKET_TIMEOUT);
      HttpConnectionParams.setTcpNoDelay(params, true);
      HttpConnectionParams.setStaleCheckingEnabled(params, true);
      KeyStore trustStore = KeyStore.getInstance("bks");
      InputStream keystoreInputStream = App.getApp().getApplicationContext().getResources().openRawResource(R.raw.ssl_keystore);
      char[] passwd = App.getSettings().getEncryptedValue(SSLKEYSTOREPWD).toCharArray();
      try {
        trustStore.load(keystoreInputStream, passwd);
      } finally {
        // Closes the resource stream even when load throws.
        keystoreInputStream.close();
      }

      SSLSocketFactory ssl = new SSLSocketFactory(trustStore);
      ssl.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);

      SchemeRegistry registry = new SchemeRegistry();
      registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
      registry.register(new Scheme("https", ssl, 443));

      // A thread-safe pool is needed because tasks on THREAD_POOL_EXECUTOR share this one client
      // at the same time.
      ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

      result = new DefaultHttpClient(ccm, params);
    } catch (Exception e) {
      LOG.warn("Could not create HttpClient with SSL pinning.  Using DefaultHttpClient with reduced security", e);
      result = new DefaultHttpClient();
    }
    return result;
  }

  public void setApiVersion(String versionStr) {
    LOG.info("Using API version {}", versionStr);
    _apiVersion = versionStr;
  }

  public void setRetryCount(int retryCount) {
    _retryCount = retryCount;
  }

  /**
   * Performs one attempt in the background and reports whether onPostExecute should deliver. It
   * returns false when the request was cancelled, when a remote-operate call gets 500, 422 or 408,
   * when a retry was scheduled, or on any unexpected error. It returns true for any HTTP reply,
   * including error statuses, and for an I/O failure once retries are exhausted.
   */
  public boolean _send(Request request, Response response) {
    request.time = System.currentTimeMillis();
    HttpResponse rsp = null;
    long deltaTime;
    try {
      String userAgent = String.format("August/%s (%s)",
          App.getApp().getVersionName(),
          System.getProperty("http.agent"));

      request.request.setHeader("user-agent", userAgent);
      // Only GET_IMAGE carries an absolute URL, so only it can point at another host. For such a
      // host the access token and API key are left off, and only user-agent, content-type and
      // accept-version are set.
      boolean foreignHost = request.response.command == Command.GET_IMAGE
          && !_host.getHostName().equalsIgnoreCase(((HttpUriRequest) request.request).getURI().getHost());
      if (_authAccessToken != null && !foreignHost) {
        request.request.setHeader("x-august-access-token", _authAccessToken);
      }
      // Keeps a type the builder already set, as setImage and postLogFile do; everything else is
      // sent as JSON.
      if (request.request.getFirstHeader("content-type") == null) {
        request.request.setHeader("content-type", "application/json");
      }

      if (!foreignHost) {
        request.request.setHeader("x-kease-api-key", _apiKey);
      }
      if (_apiVersion != null) {
        request.request.setHeader("accept-version", _apiVersion);
      }
      // Replaces the client's default timeouts for this request only. For example, timeout 5000
      // sets both connect and socket timeouts to 5 s.
      if (request.timeout > 0) {
        HttpParams params = request.request.getParams();
        if (params == null) {
          params = new BasicHttpParams();
        }
        HttpConnectionParams.setConnectionTimeout(params, request.timeout);
        HttpConnectionParams.setSoTimeout(params, request.timeout);
        request.request.setParams(params);
      }
      long startTime = System.currentTimeMillis();
      String activeSSID = App.getApp().getActiveWifiSSID();
      boolean isConnected = App.getApp().isConnected();
      LOG.info("Sending request {} to host {} SSID {} Connected {}", request, _host, activeSSID, isConnected);
      // GET_IMAGE uses the host in its own URL; all others go to _host with a path-only URI.
      if (request.response.command == Command.GET_IMAGE) {
        rsp = _http.execute((HttpUriRequest) request.request);
      } else {
        rsp = _http.execute(_host, request.request);
      }
      long etime = System.currentTimeMillis() - startTime;
      LOG.info("HTTP request execution time is {} ms. Request {} to host {} Response value is not null is {}", etime, request, _host, rsp != null);
      if (request.isCancelled()) {
        // The reply is dropped, but its connection goes back to the pool (two per host), or
        // every later request waits for one.
        if (rsp != null && rsp.getEntity() != null) rsp.getEntity().consumeContent();
        return false;
      }
      response.time = System.currentTimeMillis();
      response.response = rsp;

      // Any status of 300 or above counts as FAILURE, for example 204 is SUCCESS while 304 and 404
      // are FAILURE; the payload is still parsed below.
      response.status = (rsp == null || rsp.getStatusLine().getStatusCode() >= 300) ? Status.FAILURE : Status.SUCCESS;
      deltaTime = response.time - request.time;
      long numBytesReceived = 0;
      JSONObject jo = null;
      Object resultObj = null;
      if (rsp != null && rsp.getEntity() != null) {
        // Content length is -1 when the server does not give one, and it is logged as is.
        numBytesReceived = rsp.getEntity().getContentLength();
      }
      Header contentType = null;
      if (rsp != null) {
        contentType = rsp.getFirstHeader("content-type");
      }
      LOG.info("Got response to request {} after {}ms. HTTP status = {}, numBytes = {}", request, deltaTime, (rsp != null ? rsp.getStatusLine().getStatusCode() : "NOT DEFINED"),
          numBytesReceived);
      // For remote-operate calls, replies with 500, 422 or 408 are consumed and dropped, with no
      // delivery and no retry, since retries happen only on IOException. The match uses indexOf >
      // 0, which still finds the path because toString starts with the method.
      if (rsp != null) {
        if (request.toString().indexOf("/remoteoperate/") > 0) {
          int status = rsp.getStatusLine().getStatusCode();
          if (status == 500 || status == 422 || status == 408) {
            if (rsp.getEntity() != null) rsp.getEntity().consumeContent();
            return false;
          }
        }
      }
      if (contentType != null) {
        // JSON is recognised only when the header equals "application/json" exactly, while the
        // other types below are matched with contains.
        if (contentType.getValue().equals("application/json")) {
          // HTML entities are decoded before parsing.
          String strData = Data.htmlDecode(_readStringData(rsp.getEntity()), true);
          LOG.trace("String response: {}", strData);
          Throwable err = null;
          // Tries an object first, then an array. If both fail, payload stays null and the last
          // parse error is logged.
          try {
            jo = new JSONObject(strData);
            resultObj = jo;
            response.payload = resultObj;
          } catch (Throwable t) {
            err = t;
          }
          if (jo == null) {
            try {
              JSONArray ja = new JSONArray(strData);
              response.payload = ja;
            } catch (Throwable t) {
              err = t;
            }
          }
          if (response.payload == null && err != null) {
            LOG.error("JSON parsing error.  request = {}\n response = {}\n error = {}", request, strData, err);
          }
        } else if (contentType.getValue().contains("image/")) {
          try {
            // A stream that does not decode leaves payload null.
            Bitmap bitmap = BitmapFactory.decodeStream(rsp.getEntity().getContent());
            response.payload = bitmap;
          } catch (Throwable e) {
            LOG.warn("Error decoding bitmap. ", e);
          }
        } else if (contentType.getValue().contains("application/octet-stream") || contentType.getValue().contains("application/x-gzip")) {
          // Reads the whole body into memory, because the entity is consumed just after and its
          // stream would be gone.
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          Data.copyStreams(rsp.getEntity().getContent(), baos);
          baos.flush();
          baos.close();
          response.payload = new ByteArrayInputStream(baos.toByteArray());
        }
        // Consuming the entity returns the connection to the pool. This only happens when the
        // reply has a content-type header.
        response.response.getEntity().consumeContent();
      }

      // Any reply from the server may carry a new access token, which replaces the current one and
      // its claims. An empty value only logs a warning and keeps the old token.
      Header accessTokenHeader = null;
      if (response.response != null) {
        accessTokenHeader = response.response.getFirstHeader("x-august-access-token");
      }
      if (accessTokenHeader != null) {
        String accessToken = accessTokenHeader.getValue();
        if (accessToken == null || accessToken.isEmpty()) {
          LOG.warn("No access token header provided in server response");
        } else {
          this.setAccessToken(accessToken);
        }
      }

    } catch (IllegalStateException e) {
      LOG.warn("IllegalStateException for request {} Error Message: {}", request.toString(), e.getMessage());
      if (request.isCancelled()) {
        return false;
      }
    } catch (IOException e) {
      try {
        LOG.warn("IOException error for request {} Status code {} Error Message: {}", request.toString(), (rsp != null ? rsp.getStatusLine().getStatusCode() : "NOT DEFINED"), e.getMessage());
      } catch (Throwable t) {
      }
      if (request.isCancelled()) {
        return false;
      }
      // maxretries of -1 means use _retryCount; any other value, including 0, is taken as given.
      int attemptNumber = request.maxretries;
      if (attemptNumber == -1) {
        attemptNumber = _retryCount;
      }

      if ((request.retry <= attemptNumber) && !request.bComplete) {
        LOG.warn("Scheduling a retry in {}ms.  This is retry #{} out of {}", RETRY_TIMEOUT, request.retry, _retryCount);
        request.retry++;
        // Only a foreground app retries. In the background the request is cancelled, isCancelled
        // becomes true and nothing is delivered.
        if(App.getApp().isAppInForground()) {
          _backgroundTask.runLater(_dispatch, RETRY_TIMEOUT, request);
        } else { // if the App is in background, cancel the request instead of retrying
          request.cancelRequest();  
        }

        return false;
      }
      // Once retries are used up, the HTTP reply is cleared so getResponseCode gives -1, and the
      // final return delivers this failed response.
      if (request.response != null) {
        request.response.response = null;
      }
      response.time = System.currentTimeMillis();
      deltaTime = response.time - request.time;
      LOG.info("Failed to get response to request {} after {}ms", request, deltaTime);
    } catch (Throwable thr) {
      // Any other error, a parse bug for example, gives no delivery and no retry.
      LOG.error("!!!!!!!!!!!!!!Request Failed with Exception!!!!!!!!!!!", thr);
      return false;
    }
    return !request.isCancelled();
  }

  /**
   * Returns the entity body as text in the platform default charset. An unknown length (-1) reads
   * everything through EntityUtils. A known length fills a buffer in reads of at most 8196 bytes,
   * so 20000 bytes take reads of 8196, 8196 and 3608. Returns null on IOException.
   */
  public String _readStringData(HttpEntity e) {
    String s = null;
    try {
      final long length = e.getContentLength();
      if (length < 0) {
        return new String(EntityUtils.toByteArray(e));
      }
      InputStream is = e.getContent();
      byte[] data = new byte[(int) length];
      int off = 0;
      for (int sts = 0; sts != -1 && off < length;) {
        int count = (int) Math.min(8196, length - off);
        sts = is.read(data, off, count);
        off += sts;
      }
      s = new String(data);
    } catch (IOException io) {
      LOG.warn("Could not read string from HttpEntity", io);
    }
    return s;
  }

  /**
   * Static target of cancelWithTimeout, run later on the background handler with the request to
   * stop.
   */
  @KeepName
  public static void _cancel(Request req) {
    req.task.cancel(true);
    req.task.onCancelledNow(); // above cancel method doesn't call the onCancelled method if the task is in the call to bground
  }

  /**
   * Builds a fresh Request and Response, links them both ways (the Response only weakly), tags the
   * Command and URI, and starts the task on THREAD_POOL_EXECUTOR so requests run in parallel. The
   * returned Request lets the caller cancel; the callback runs later on the UI thread.
   */
  @KeepName
  public Request _dispatch(HttpRequest r, Command command, Callback callback) {
    Request req = new Request();
    req.task = new RequestAsyncTask();
    req.task.request = req;
    req.request = r;
    req.callback = callback;
    req.response = new Response();
    req.response.request = new WeakReference<Request>(req);
    req.response.command = command;
    req.response.requestUri = r.getRequestLine().getUri();
    req.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    return req;
  }

  /**
   * Retry entry, called through the _dispatch Callback. It keeps the Request's Response and retry
   * count but needs a new task, because an AsyncTask instance can be executed only once.
   */
  @KeepName
  public Request _dispatch(Request req) {
    req.task = new RequestAsyncTask();
    req.task.request = req;
    req.task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    return req;
  }

  public Request ping(Callback callback) {
    LOG.info("Sending a ping to the server");
    HttpRequest r = new HttpGet(APIHOME + "/ping");
    return _dispatch(r, Command.PING, callback);
  }

  public Request getServerVersion(Callback callback) {
    LOG.info("Check the version of the server backend");
    HttpRequest r = new HttpGet(APIHOME + "/version");
    return _dispatch(r, Command.GET_SERVER_VERSION, callback);
  }

  public Request createSession(String installId, Callback callback) {
    LOG.info("Creating a new settings for installId = {}", installId);
    // createSession, login and identify all POST /session and differ only in their body fields;
    // this one sends only installId.
    HttpPost r = new HttpPost(APIHOME + "/session");
    JSONObject o = new JSONObject();
    try {
      o.put("installId", installId);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for createSession", e);
    }
    return _dispatch(r, Command.CREATE_SESSION, callback);
  }

  public Request login(String installId, String email, String password,
                       Callback callback) {
    LOG.info("Trying to login as '{}' from installId = {}", email, installId);
    HttpPost r = new HttpPost(APIHOME + "/session");
    JSONObject o = new JSONObject();
    try {
      o.put("identifier", email);
      o.put("installId", installId);
      // Adds the password to the identifier and installId that identify also sends.
      o.put("password", password);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for login", e);
    }
    return _dispatch(r, Command.LOGIN, callback);
  }

  public Request identify(String installId, String identity,
                          Callback callback) {
    LOG.info("Identifying the current user as '{}'", identity);
    HttpPost r = new HttpPost(APIHOME + "/session");
    JSONObject o = new JSONObject();
    try {
      o.put("identifier", identity);
      o.put("installId", installId);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for identify", e);
    }
    return _dispatch(r, Command.IDENTIFY, callback);
  }

  public Request resetDevices(String identity, Callback callback) {
    LOG.info("Reseting ALL devices owned by '{}'", identity);
    // DELETE on /session/ plus the encoded identity.
    HttpDelete r = new HttpDelete(APIHOME + "/session/" + encodeUrl(identity));
    return _dispatch(r, Command.RESET_DEVICES, callback);
  }

  public Request createNewUser(String firstname, String lastname,
                               String password, Callback callback) {
    LOG.info("Creating new user '{}' '{}'", firstname, lastname);
    HttpPost r = new HttpPost(APIHOME + "/users");
    JSONObject o = new JSONObject();
    try {
      o.put("FirstName", firstname);
      o.put("LastName", lastname);
      o.put("password", password);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for createNewUser", e);
    }
    return _dispatch(r, Command.CREATE_NEW_USER, callback);
  }

  public Request requestValidation(String type, String identity,
                                   Callback callback) {
    LOG.info("Requesting validation of {} identifier {}", type, identity);
    HttpPost r = new HttpPost(APIHOME + "/validation/" + type);
    JSONObject o = new JSONObject();
    try {
      // With a null identity the body is an empty JSON object.
      if (identity != null) {
        o.put("value", identity);
      }
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for requestValidation", e);
    }
    return _dispatch(r, Command.REQUEST_VALIDATION, callback);
  }

  public Request validateIdentifier(String type, String identity,
                                    String code, Callback callback) {
    LOG.info("Validating {} identifier {}", type, identity);
    HttpPost r = new HttpPost(APIHOME + "/validate/" + type);
    JSONObject o = new JSONObject();
    try {
      // The field name is the type itself, so type "email" sends {"email": identity, "code":
      // code}.
      o.put(type, identity);
      o.put("code", code);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for validateIdentifier", e);
    }
    return _dispatch(r, Command.VALIDATE, callback);
  }

  public Request getUserInfo(String email, Callback cb) {
    LOG.info("Getting user info for userId = '{}'", email);
    HttpRequest r = new HttpGet(APIHOME + "/users/" + encodeUrl(email));
    return _dispatch(r, Command.GET_USER, cb);
  }

  public Request updateUserInfo(Map userInfo, Callback cb) {
    LOG.info("Uploading user info");
    HttpPut r = new HttpPut(APIHOME + "/users");
    try {
      // The whole map becomes the JSON body, keys unchanged.
      JSONObject o = new JSONObject(userInfo);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
      r.addHeader("content-type", "application/json");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for updateUserInfo", e);
    }
    return _dispatch(r, Command.UPDATE_USER, cb);

  }

  public Request getLockInfo(String lockId, Callback cb) {
    LOG.info("Getting lock info for lockId = '{}'", lockId);
    HttpRequest r = new HttpGet(APIHOME + "/locks/" + encodeUrl(lockId));
    return _dispatch(r, Command.GET_LOCK, cb);
  }

  public Request getLockLogBefore(String lockId, long timestamp, int count, Callback cb) {
    LOG.info("Getting lock logs for lockId = {}", lockId);
    // Path order is lock id, then timestamp, then count.
    HttpRequest r = new HttpGet(APIHOME + "/locks/log/before/" + encodeUrl(lockId) + "/" + timestamp + "/" + count);
    return _dispatch(r, Command.GET_LOCK_LOG, cb);
  }

  public Request getLocks(Callback cb) {
    LOG.info("Getting list of locks accessible by this user");
    HttpRequest r = new HttpGet(APIHOME + "/users/locks/mine");
    return _dispatch(r, Command.GET_LOCKS, cb);
  }

  public Request getHouses(Callback cb) {
    LOG.info("Getting list of houses for accessible by this user");
    HttpRequest r = new HttpGet(APIHOME + "/users/houses/mine");
    return _dispatch(r, Command.GET_HOUSES, cb);
  }

  public Request postHouse(String houseName, Callback cb) {
    LOG.info("Creating new house with name '{}'", houseName);
    HttpPost r = new HttpPost(APIHOME + "/houses");
    JSONObject o = new JSONObject();
    try {
      // Body field names are capitalised here, as in the other house and lock calls.
      o.put("HouseName", houseName);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postHouse", e);
    }
    return _dispatch(r, Command.POST_PROVISION_HOUSE, cb);

  }

  public Request updateLock(String lockId, String lockName, Callback cb) {
    LOG.info("Renaming lock {} to be name = '{}'", lockId, lockName);

    HttpPut r = new HttpPut(APIHOME + "/locks/" + encodeUrl(lockId));
    JSONObject o = new JSONObject();
    try {
      o.put("LockName", lockName);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for updateLock", e);
    }
    return _dispatch(r, Command.UPDATE_LOCK, cb);
  }

  public Request updateHouse(String houseId, String houseName, Callback cb) {
    LOG.info("Renaming house {} to be name = '{}'", houseId, houseName);
    HttpPut r = new HttpPut(APIHOME + "/houses/" + houseId);
    JSONObject o = new JSONObject();
    try {
      o.put("HouseName", houseName);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for updateHouse", e);
    }
    return _dispatch(r, Command.UPDATE_HOUSE, cb);

  }

  public Request deleteHouse(String houseId, Callback cb) {
    LOG.info("Deleting house {}", houseId);
    HttpDelete r = new HttpDelete(APIHOME + "/houses/" + houseId);
    return _dispatch(r, Command.DELETE_HOUSE, cb);
  }

  /**
   * Queues the upload instead of sending it. The five values are added in the order
   * updateLockStatusImpl declares them, and startSending runs after append so the new entry is
   * included.
   */
  public void addLockStatusEvent(String lockId, String action,
                                 boolean bMechanicalSuccess,
                                 boolean bCryptoSuccess, long timestamp) {
    LOG.info("Adding a lock status event with lockId={}, action={}, mechanicalSuccess={}, cryptoSuccess={}, timestamp={}.\nThis request is queued if we're offline",
        lockId, action, bMechanicalSuccess, bCryptoSuccess, timestamp);
    SavedRequest savedRequest = new SavedRequest(updateLockStatusImpl);
    savedRequest.addParameter(lockId);
    savedRequest.addParameter(action);
    savedRequest.addParameter(bMechanicalSuccess);
    savedRequest.addParameter(bCryptoSuccess);
    savedRequest.addParameter(timestamp);
    _offlineRequests.append(savedRequest);
    _offlineRequests.startSending();
  }

  /**
   * Run by the offline queue. The two flags become the strings "success" or "failure" in the body.
   */
  @KeepName
  public Request updateLockStatusImpl(String lockId, String action,
                                      boolean bMechanicalSuccess,
                                      boolean bCryptoSuccess, long timestamp, Callback cb) {
    LOG.info("Uploading lock status event with lockId={}, action={}, mechanicalSuccess={}, cryptoSuccess={}, timestamp={}",
        lockId, action, bMechanicalSuccess, bCryptoSuccess, timestamp);
    HttpPut r = new HttpPut(APIHOME + "/locks/usage/" + encodeUrl(lockId));
    JSONObject o = new JSONObject();
    try {
      o.put("action", action);
      o.put("mechanical", bMechanicalSuccess ? "success" : "failure");
      o.put("crypto", bCryptoSuccess ? "success" : "failure");
      o.put("timestamp", timestamp);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for updateLockStatusImpl", e);
    }
    return _dispatch(r, Command.UPDATE_LOCK_STATUS, cb);
  }

  public Request updateLockTime(String lockId, long realTime, long clockTime, Callback cb) {
    // The offset is only logged; both raw times go in the path. For realTime 1000 and clockTime
    // 1500 it logs 500 ms.
    long offsetMs = clockTime - realTime;
    LOG.info("Informing server that lock {} had lockTime={}, which is {}ms offset from realTime", lockId, clockTime, offsetMs);
    HttpPut r = new HttpPut(APIHOME + "/locks/timeadustment/" + encodeUrl(lockId) + "/" + realTime + "/" + clockTime);
    return _dispatch(r, Command.UPDATE_LOCK_TIME, cb);

  }

  public Request updateOfflineKeyStatus(String lockId, String action, Map offlineKeyData, Callback cb) {
    // action is a path segment, such as OFFLINE_KEY_ACTION_LOADED or OFFLINE_KEY_ACTION_DELETED.
    HttpPut r = new HttpPut(APIHOME + "/locks/" + encodeUrl(lockId) + "/offlinekeys/" + action);
    JSONObject o = new JSONObject(offlineKeyData);
    try {
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
    }

    return _dispatch(r, Command.UPDATE_OFFLINE_KEY, cb);
  }

  public Request getImage(String url, Callback cb) {
    // url is absolute and used as is. GET_IMAGE makes _send route it to its own host and, for
    // another host, leave off the token and API key.
    HttpRequest r = new HttpGet(url);
    return _dispatch(r, Command.GET_IMAGE, cb);
  }

  public Request setImage(String identity, String mimetype,
                          InputStream data, Callback cb) {
    LOG.info("Updating profile image for user {}", identity);
    HttpPost r = new HttpPost(APIHOME + "/users/" + encodeUrl(identity) + "/image");
    try {
      // An explicit content type makes _send keep it instead of the JSON default. The body length
      // is whatever available() reports when the entity is built.
      r.setHeader("content-type", mimetype);
      r.setEntity(new InputStreamEntity(data, data.available()));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for setImage", e);
    }
    return _dispatch(r, Command.SET_IMAGE, cb);
  }

  public Request setHouseImage(String houseId, String mimetype,
                               InputStream data, Callback cb) {
    LOG.info("Updating background image for house {}", houseId);
    HttpPut r = new HttpPut(APIHOME + "/houses/" + encodeUrl(houseId) + "/image");
    try {
      r.setHeader("content-type", mimetype);
      r.setEntity(new InputStreamEntity(data, data.available()));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for setHouseImage", e);
    }
    return _dispatch(r, Command.SET_HOUSE_IMAGE, cb);
  }

  public Request postLockToHouse(String lockId, String houseId, String lockNickname, Callback cb) {
    LOG.info("Adding lock '{}' (id={}) to house {}", lockNickname, lockId, houseId);
    // The path ends with the house id; the lock id goes in the body with a fixed Type of "1".
    HttpPost r = new HttpPost(APIHOME + "/locks/" + encodeUrl(houseId));
    JSONObject o = new JSONObject();
    try {
      o.put("LockID", lockId);
      o.put("LockName", lockNickname);
      o.put("Type", "1");
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postLockToHouse", e);
    }
    return _dispatch(r, Command.POST_PROVISION_LOCK, cb);
  }

  public Request updateNestAuthToken(String currentAuthToken, Callback cb) {
    LOG.info("associating auth token");
    // The token is sent in the path, not encoded.
    HttpPut r = new HttpPut(APIHOME + "/nest/authtoken/" + currentAuthToken);
    return _dispatch(r, Command.PUT_NEST_AUTH_TOKEN, cb);
  }

  public Request deleteNestAuthToken(Callback cb) {
    LOG.info("associating auth token");
    // Removal is a PUT to a fixed ".../authtoken/deleted" path.
    HttpPut r = new HttpPut(APIHOME + "/nest/authtoken/deleted");
    return _dispatch(r, Command.DELETE_NEST_AUTH_TOKEN, cb);
  }

  public Request getNestStructures(Callback cb) {
    LOG.info("getting structures");
    HttpGet r = new HttpGet(APIHOME + "/nest/structures");
    return _dispatch(r, Command.GET_NEST_STRUCTURES, cb);
  }

  public Request getNestAwayStatus(String houseId, Callback cb) {
    LOG.info("getting away status");
    HttpGet r = new HttpGet(APIHOME + "/houses/" + houseId + "/nestawaystatus");
    return _dispatch(r, Command.GET_NEST_STATUS, cb);
  }

  public Request putNestAwayStatus(String houseId, String status, Callback cb) {
    LOG.info("getting away status");
    HttpPut r = new HttpPut(APIHOME + "/houses/" + houseId + "/nestawaystatus/" + status);
    return _dispatch(r, Command.PUT_NEST_STATUS, cb);
  }

  public Request associateNestStructure(String houseId, String structureId, String structureName,
                                        Callback cb) {
    LOG.info("getting structures");
    // Structure id goes in the path, its name in the body.
    HttpPut r = new HttpPut(APIHOME + "/houses/" + houseId + "/neststructure/" + structureId);
    JSONObject o = new JSONObject();
    try {
      o.put("StructureName", structureName);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postLockToHouse", e);
    }
    return _dispatch(r, Command.PUT_HOUSE_NEST_STRUCTURE, cb);
  }

  public Request disassociateNestStructure(String houseId, String structureId, Callback cb) {
    LOG.info("getting structures");
    HttpDelete r = new HttpDelete(APIHOME + "/houses/" + houseId + "/neststructure/" + structureId);
    return _dispatch(r, Command.DELETE_HOUSE_NEST_STRUCTURE, cb);
  }

  public Request getHouseTemperature(String houseId, Callback cb) {
    LOG.info("getting temperature");
    HttpGet r = new HttpGet(APIHOME + "/houses/" + houseId + "/temperature");
    return _dispatch(r, Command.GET_HOUSE_TEMPERATURE, cb);
  }

  /**
   * Turns the map into a JSON string before queueing, so the stored parameter is a String that
   * postLockLogEvent can take.
   */
  public void addLockLogEvent(String lockId, Map<String, Map> dict) {
    LOG.info("Adding a lock event, as recorded by the lock itself.  This request is queued if we're offline");
    SavedRequest savedRequest = new SavedRequest(postLockLogEvent);
    savedRequest.addParameter(lockId);
    // Pass the map as a JSON string
    JSONObject json = new JSONObject(dict);
    savedRequest.addParameter(json.toString());
    _offlineRequests.append(savedRequest);
    _offlineRequests.startSending();
  }

  @KeepName
  public Request postLockLogEvent(String lockId, String jsonData, Callback cb) {
    LOG.info("Uploading a lock event, as recorded by the lock itself");
    HttpPost r = new HttpPost(APIHOME + "/locks/log/" + encodeUrl(lockId) + "/lockdata");
    try {
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postLockLogEvent", e);
    }
    return _dispatch(r, Command.POST_LOCK_EVENT, cb);
  }

  public Request getSecureKey(String lockId, Callback cb) {
    LOG.info("Getting key for lock {}", lockId);
    HttpRequest r = new HttpGet(APIHOME + "/locks/" + encodeUrl(lockId) + "/key");
    return _dispatch(r, Command.GET_SECURE_KEY, cb);
  }

  public Request beginSecureConnection(String lockId, int mRand1, int mRand2, Callback cb) {
    LOG.info("Initiating secure connection from phone to server for lock {}", lockId);
    HttpPut r = new HttpPut(APIHOME + "/locks/initiatecomm/" + encodeUrl(lockId));
    JSONObject o = new JSONObject();
    try {
      // Both values go in the body as JSON numbers.
      o.put("mRand1", mRand1);
      o.put("mRand2", mRand2);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for beginSecureConnection", e);
    }
    return _dispatch(r, Command.INITIATE_SECURE_COMM, cb);
  }

  public Request finalizeSecureConnection(String lockId,
                                          byte[] data, Callback cb) {
    LOG.info("Finalizing secure connection from phone to server");
    HttpPut r = new HttpPut(APIHOME + "/locks/getlockrands/" + encodeUrl(lockId));
    JSONObject o = new JSONObject();
    try {
      // The lock's bytes are sent as hex text.
      o.put("LockResponse", Data.bytesToHex(data));
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for finalizeSecureConnection", e);
    }
    return _dispatch(r, Command.FINALIZE_SECURE_COMM, cb);

  }

  public Request addUser(String identity, String lockId,
                         String userType, Callback cb) {
    LOG.info("Adding new {} user {} for lock {}", userType, identity, lockId);
    // Lock id, identity and user type all go in the path; there is no body.
    HttpPut r = new HttpPut(APIHOME + "/locks/adduser/" + encodeUrl(lockId) + "/" + encodeUrl(identity) + "/" + userType);
    return _dispatch(r, Command.ADD_USER, cb);
  }

  public Request removeUser(String userId, String lockId, Callback cb) {
    LOG.info("Removing user {} from lock {}", userId, lockId);
    // Same URL shape as removeUserWithIdentifier; only the meaning of the second segment differs
    // for the caller.
    HttpDelete r = new HttpDelete(APIHOME + "/locks/" + encodeUrl(lockId) + "/" + encodeUrl(userId));
    return _dispatch(r, Command.REMOVE_USER, cb);
  }

  public Request removeUserWithIdentifier(String identity, String lockId, Callback cb) {
    LOG.info("Removing user {} from lock {}", identity, lockId);
    HttpDelete r = new HttpDelete(APIHOME + "/locks/" + encodeUrl(lockId) + "/" + encodeUrl(identity));
    return _dispatch(r, Command.REMOVE_USER, cb);
  }

  public Request updateUserInvitationType(String identity, String lockId, String userType, Callback cb) {
    LOG.info("Updating user {} to type {} for lock {}", identity, userType, lockId);
    // Same shape as removeUser's URL plus the type, but sent as a PUT.
    HttpPut r = new HttpPut(APIHOME + "/locks/" + encodeUrl(lockId) + "/" + encodeUrl(identity) + "/" + userType);
    return _dispatch(r, Command.UPDATE_USER_TYPE, cb);
  }

  public Request applyRuleToUser(String userId, String lockId, String startTime, String endTime, String recurrence, Callback cb) {
    LOG.info("Giving user {} access to lock {} for time period [{}, {}], recurring {}", userId, lockId, startTime, endTime, recurrence);
    // Lock id comes before user id in the path; the time window goes in the body.
    HttpPost r = new HttpPost(APIHOME + "/rules/rulewithuser/" + encodeUrl(lockId) + "/" + encodeUrl(userId));
    JSONObject o = new JSONObject();
    try {
      o.put("startTime", startTime);
      o.put("endTime", endTime);
      o.put("recurrence", recurrence);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for applyRuleToUser", e);
    }
    return _dispatch(r, Command.RULE_USER, cb);
  }

  public Request deleteRule(String ruleId, Callback cb) {
    LOG.info("Deleting access rule {}", ruleId);
    HttpDelete r = new HttpDelete(APIHOME + "/rules/" + ruleId);
    return _dispatch(r, Command.DELETE_RULE, cb);
  }

  public Request deleteLock(String lockId, Callback cb) {
    LOG.info("Deleting lock {}", lockId);
    HttpDelete r = new HttpDelete(APIHOME + "/locks/" + encodeUrl(lockId));
    return _dispatch(r, Command.DELETE_LOCK, cb);
  }

  public Request getLockRules(String lockId, Callback cb) {
    LOG.info("Getting list of access rules for lock");
    HttpGet r = new HttpGet(APIHOME + "/locks/rules/" + encodeUrl(lockId));
    return _dispatch(r, Command.GET_RULES, cb);
  }

  public Request enableLockNotification(String lockId, String userId, String type, Callback cb) {
    LOG.info("Enabling lock notifications of type = {}", type);
    // All three values go in the path; type is not encoded.
    HttpPost r = new HttpPost(APIHOME + "/locks/setnotification/" + encodeUrl(lockId) + "/" + encodeUrl(userId) + "/" + type);
    return _dispatch(r, Command.SET_NOTIFICATION, cb);
  }

  public Request postLogFile(String userId, long timestamp, File f, Callback cb) {
    LOG.info("Uploading log file to server.  file = '{}'", f.getAbsolutePath());
    // Upload path carries the user id and the caller's timestamp.
    HttpPost r = new HttpPost(APIHOME + "/log-dump/" + encodeUrl(userId) + "/" + timestamp);

    try {
      FileEntity reqEntity = new FileEntity(f, "text/plain");
      reqEntity.setContentType("text/plain");
      // The file is streamed chunked, and content-type is also set on the request so _send keeps
      // text/plain.
      reqEntity.setChunked(true);
      r.setEntity(reqEntity);
      r.setHeader("content-type", "text/plain");
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postLogFile", e);
    }
    return _dispatch(r, Command.POST_LOG_FILE, cb);
  }

  public Request getGuestbookCount(String houseId, Callback cb) {
    LOG.info("Getting number of guestbook entries for house {}", houseId);
    HttpGet r = new HttpGet(APIHOME + "/houses/" + encodeUrl(houseId) + "/guestbookentries/count");
    return _dispatch(r, Command.GET_GUESTBOOK_COUNT, cb);
  }

  public Request getGuestbook(String houseId, int start, int count, Callback cb) {
    LOG.info("Getting guestbook entries. start = {}, count = {}", start, count);
    // Path order is count, then start; for start 20 and count 10 the path ends in /10/20.
    HttpGet r = new HttpGet(APIHOME + "/houses/" + encodeUrl(houseId) + "/guestbookentries/" + count + "/" + start);
    return _dispatch(r, Command.GET_GUESTBOOK, cb);
  }

  public Request postGuestbook(String houseId, String entry, Callback cb) {
    // Logs at most the first 20 characters of the entry.
    LOG.info("Adding guestbook entry '{}...'", entry.substring(0, Math.min(entry.length(), 20)));
    HttpPost r = new HttpPost(APIHOME + "/houses/" + encodeUrl(houseId) + "/guestbook");
    JSONObject o = new JSONObject();
    try {
      o.put("content", entry);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postGuestbook", e);
    }
    return _dispatch(r, Command.POST_GUESTBOOK_ENTRY, cb);
  }

  public Request updateModifiedLockParameters(String lockId, Map d, Callback cb) {
    LOG.info("Updating modified parameters for lockid {}: {}", encodeUrl(lockId), d);
    HttpPut r = new HttpPut(APIHOME + "/locks/acknowledgeparamupdate/" + encodeUrl(lockId));
    JSONObject o = new JSONObject(d);
    try {
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for updateModifiedLockParameters", e);
    }
    return _dispatch(r, Command.PUT_MODIFIED_LOCK_PARAMETERS, cb);
  }

  public Request checkVersion(Callback cb) {
    LOG.info("Checking if Android app needs to upgrade.  appVersion = {}", App.getApp().getAppVersion());
    // The app version is turned to text and encoded as the last path segment.
    HttpGet r = new HttpGet(APIHOME + "/augustappversionok/android/" + encodeUrl(String.valueOf(App.getApp().getAppVersion())));
    return _dispatch(r, Command.CHECK_VERSION, cb);
  }

  public Request getLockUpdates(String lockId, String version, Callback cb) {
    LOG.info("Check for lock updates. version = {}", version);
    // Lock id and version go in the path unencoded.
    HttpGet r = new HttpGet(APIHOME + "/locks/" + lockId + "/firmware/" + version);
    return _dispatch(r, Command.GET_LOCK_UPDATES, cb);
  }

  public Request downloadFirmware(String lockId, String chip, String version, Callback cb) {
    LOG.info("Download firmware. chip = {}", chip);
    HttpGet r = new HttpGet(APIHOME + "/locks/" + lockId + "/firmware/" + chip + "/" + version);
    return _dispatch(r, Command.DOWNLOAD_FIRMWARE, cb);
  }

  public Request getPlatformFeatures(Callback callback) {
    // Tagged CLIENT_LOG, so callbacks must look at requestUri or their own state to tell this
    // reply apart.
    HttpGet request = new HttpGet(APIHOME + "/appfeatures/android/" + App.getApp().getVersionName());
    return _dispatch(request, Command.CLIENT_LOG, callback);
  }

  public Request putUserEula(boolean status, boolean isNewUser, Callback callback) {
    HttpPut request = new HttpPut(APIHOME + "/users/me/legal");
    JSONObject o = new JSONObject();
    try {
      o.put("approved", status);
      String jsonData = o.toString();
      request.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for putUserEula", e);
    }
    // Existing users are sent at once. For a new user the request goes to App.submitOnResume
    // instead, this returns null and the callback is not attached.
    if (!isNewUser) {
      return _dispatch(request, Command.PUT_EULA_STATUS, callback);
    }
    App.getApp().submitOnResume(request);
    return null;
  }

  public Request getUserEula(Callback callback) {
    HttpGet request = new HttpGet(APIHOME + "/users/me/legal");
    return _dispatch(request, Command.GET_EULA_STATUS, callback);
  }

  /**
   * Sends an already built PUT, tagged PUT_UKNOWN.
   */
  public Request delayedPutRequest(HttpPut putRequest, Callback callback) {
    return _dispatch(putRequest, Command.PUT_UKNOWN, callback);
  }

  public Request registerGCM(String token, Callback cb) {
    HttpPost r = new HttpPost(APIHOME + "/apns/devtoken");
    JSONObject o = new JSONObject();
    try {
      // The token is sent with a "gcm:" prefix in the apnstoken field.
      o.put("apnstoken", "gcm:" + token);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Error serializing request", e);
    }
    return _dispatch(r, Command.REGISTER_GCM, cb);
  }

  @KeepName
  public Request postBridge(String bridgeId, String lockId, Callback callback) {
    HttpPost request = new HttpPost(APIHOME + "/bridges");

    JSONObject json = new JSONObject();
    try {
      // Body carries the bridge id and the lock id; the JSON is also logged with two-space
      // indentation.
      json.put("mfgBridgeID", bridgeId);
      json.put("LockID", lockId);

      String jsonData = json.toString();
      LOG.info("--postBridge Sending POST request with JSON {}", json.toString(2));
      request.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postBridge", e);
    }

    return _dispatch(request, Command.CLIENT_LOG, callback);
  }

  @KeepName
  public Request deleteBridge(String mfgBridgeID, Callback callback) {
    HttpDelete request = new HttpDelete(APIHOME + "/bridges/" + encodeUrl(mfgBridgeID));
    return _dispatch(request, Command.CLIENT_LOG, callback);
  }

  /**
   * Returns null for an operation the switch does not handle. The /remoteoperate/ path makes _send
   * drop 500, 422 and 408 replies without delivering them.
   */
  @KeepName
  public Request remoteOperate(String lockId, RemoteOperation operation, Callback callback) {
    String operationEndpoint;
    switch (operation) {
      case STATUS:
        operationEndpoint = "status";
        break;
      case LOCK:
        operationEndpoint = "lock";
        break;
      case UNLOCK:
        operationEndpoint = "unlock";
        break;
      default:
        LOG.error("Unrecongized operation {} inside remoteOperate", operation);
        return null;
    }

    HttpPut request = new HttpPut(APIHOME + "/remoteoperate/" + lockId + "/" + operationEndpoint);
    return _dispatch(request, Command.CLIENT_LOG, callback);
  }

  /**
   * Queues the value for upload. lockId, action and jsonData are stored in the order
   * postLogOperateDataImpl declares them.
   */
  public void addLockOperateData(String lockId, String action, Serializable jsonData) {
    LOG.info("Adding lockoperatedata for key = {}.  If we're currently offline, then this data will be saved and uploaded later.", action);
    SavedRequest savedRequest = new SavedRequest(postLogOperateDataImpl);
    savedRequest.addParameter(lockId);
    savedRequest.addParameter(action);
    savedRequest.addParameter(jsonData);

    _offlineRequests.append(savedRequest);
    _offlineRequests.startSending();
  }

  /**
   * Body is {"ID": ID_LOCK_OPERATE_DATA, key: value}, so the action name becomes a JSON field
   * name.
   */
  @KeepName
  public Request postLogOperateDataImpl(String lockId, String key, Serializable value, Callback callback) {
    LOG.info("Uploading lockoperatedata for key = {}", key);
    HttpPost r = new HttpPost(APIHOME + "/locks/log/" + lockId + "/lockoperatedata");
    JSONObject o = new JSONObject();
    try {
      o.put("ID", ID_LOCK_OPERATE_DATA);
      o.put(key, value);
      String jsonData = o.toString();
      r.setEntity(new StringEntity(jsonData));
    } catch (Exception e) {
      LOG.error("Could not create HTTP request for postLogOperateDataImpl", e);
    }
    return _dispatch(r, Command.CLIENT_LOG, callback);
  }

  /**
   * Only one pending handler is kept; setting a new one replaces the old.
   */
  public void setPendingHandler(PendingCallback callback) {
    _pendingCallback = callback;
  }

  public PendingCallback getPendingHandler() {
    return _pendingCallback;
  }

  /**
   * Added handlers run in order, after the callback and pending handler, for every delivered
   * response.
   */
  public void addPostHandler(Callback callback) {
    _postHandlers.add(callback);
  }

  public void removePostHandler(Callback callback) {
    _postHandlers.remove(callback);
  }

  /**
   * Synchronized because _send calls it from pool threads while other code reads the token. The
   * raw token and its decoded claims are replaced together. The log only reads claims, and any bad
   * claim type is caught so it cannot block the update.
   */
  public synchronized void setAccessToken(String accessToken) {
    _authAccessToken = accessToken;
    JSONObject obj = parseJWT(accessToken);
    _authAccessObject = Data.getMapFromJSON(obj);
    {
      if (_authAccessToken == null) {
        LOG.info("Updated access token = null");
      } else {
        try {
          String userId = (String) _authAccessObject.get("userId");
          Boolean hasPassword = (Boolean) _authAccessObject.get("hasPassword");
          Boolean hasEmail = (Boolean) _authAccessObject.get("hasEmail");
          Boolean hasPhone = (Boolean) _authAccessObject.get("hasPhone");
          Boolean hasInstallId = (Boolean) _authAccessObject.get("hasInstallId");
          Boolean vPassword = (Boolean) _authAccessObject.get("vPassword");
          Boolean vEmail = (Boolean) _authAccessObject.get("vEmail");
          Boolean vPhone = (Boolean) _authAccessObject.get("vPhone");
          Boolean vInstallId = (Boolean) _authAccessObject.get("vInstallId");
          LOG.info("Updated access token for userId=" + userId + "'\n"
              + "hasPassword=" + hasPassword + "  vPassword=" + vPassword + "\n"
              + "hasEmail=" + hasEmail + "  vEmail=" + vEmail + "\n"
              + "hasPhone=" + hasPhone + "  vPhone=" + vPhone + "\n"
              + "hasInstallId=" + hasInstallId + "  vInstallId=" + vInstallId);
        } catch (Throwable e) {
          LOG.warn("Updated access token, but couldn't parse it");
        }
      }
    }
  }

  public synchronized String getAccessToken() {
    return _authAccessToken;
  }

  public synchronized Map getAccessObject() {
    return _authAccessObject;
  }

  /**
   * Counts how many of vPassword, vEmail, vPhone and vInstallId are true and needs at least two.
   * For example password and email validated gives 2 and true, while only vInstallId gives 1 and
   * false. False when there are no claims.
   */
  public boolean isAuthenticated() {
    boolean authenticated = false;
    if (_authAccessObject != null) {
      int validatedMethodCount = 0;
      if ((Boolean) _authAccessObject.get("vPassword")) {
        validatedMethodCount++;
      }
      if ((Boolean) _authAccessObject.get("vEmail")) {
        validatedMethodCount++;
      }
      if ((Boolean) _authAccessObject.get("vPhone")) {
        validatedMethodCount++;
      }
      if ((Boolean) _authAccessObject.get("vInstallId")) {
        validatedMethodCount++;
      }
      authenticated = (validatedMethodCount >= 2);
    }
    return authenticated;
  }

  /**
   * Drops every queued offline upload that has not been sent yet.
   */
  public void clearOfflineRequests() {
    LOG.info("Clearing offline requests.");
    _offlineRequests.clear();
  }

}
