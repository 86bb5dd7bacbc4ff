/*
 * Builds authenticated OkHttp requests for the backend, sends them asynchronously and turns each
 * outcome into a jq promise. prepareApi adds the bearer token, Accept-Language, API key and host
 * id headers. send rejects on an I/O failure or on any status of 400 and up, and its typed form
 * parses the body with getGson. The request, get, post, put and delete helpers only forward to
 * BackendRequest.create, whose tasks later come back here through prepareApi and send.
 */
package com.selrinia.cm.backend;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selrinia.cm.Config;
import com.selrinia.cm.auth.AuthManager;
import com.selrinia.cm.auth.AuthSession;
import com.selrinia.cm.gson.AnnotationExclusionStrategy;
import com.selrinia.cm.gson.GsonHelper;
import com.selrinia.cm.gson.ReadOnly;
import com.selrinia.cm.utils.TypedType;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import se.code77.jq.JQ;
import se.code77.jq.Promise;
import se.code77.jq.Value;

public final class BackendHelper {

    /**
     * Header values cached per Locale by getAcceptLanguage, one entry for each distinct default
     * locale seen.
     */
    private static final Map<Locale, String> ACCEPT_LANGUAGES = new HashMap<>();

    private static final String LOG_TAG = "Backend";

    private BackendHelper() {
    }

    static Request.Builder prepareApi(Context context, String host, String resourceUri) throws IllegalArgumentException {
        if (resourceUri == null) {
            throw new IllegalArgumentException("prepareApi has resourceUri == null");
        }
        return prepareApi(context, host + resourceUri);
    }

    /**
     * Checks uri before context, then reads the session and configuration on every call, so each
     * request carries the token that is current when it is built. OkHttp's url() throws
     * IllegalArgumentException for a malformed address.
     */
    static Request.Builder prepareApi(Context context, String uri) throws IllegalArgumentException {
        if (uri == null) {
            throw new IllegalArgumentException("prepareApi has uri == null");
        }
        if (context == null) {
            throw new IllegalStateException("Null context supplied for request. Fragment detached?");
        }
        Config config = Config.getConfig();
        AuthSession session = AuthManager.getSession(context);
        // A session without a host id still sends x-client-host-id, with an empty value.
        return new Request.Builder()
                .url(uri)
                .addHeader("Authorization", "Bearer " + session.getAccessToken().getData())
                .addHeader("Accept-Language", getAcceptLanguage())
                .addHeader("x-api-key", config.getBackendConfig().getApiKey())
                .addHeader("x-client-host-id", session.getHostId() != null ? session.getHostId() : "");
    }

    /**
     * Reads the default locale on each call, so a changed default gets its own cached entry
     * instead of reusing the old one.
     */
    @NonNull
    private static String getAcceptLanguage() {
        Locale locale = Locale.getDefault();
        String acceptLanguage = ACCEPT_LANGUAGES.get(locale);
        if (acceptLanguage == null) {
            acceptLanguage = buildAcceptLanguage(locale);
            ACCEPT_LANGUAGES.put(locale, acceptLanguage);
        }
        return acceptLanguage;
    }

    /**
     * Lists tags from most to least specific: sv_SE gives "sv-SE,sv,en", fr without a country
     * gives "fr,en", and en_US gives "en-US,en".
     */
    @NonNull
    private static String buildAcceptLanguage(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        StringBuilder acceptLanguage = new StringBuilder();
        if (country.length() > 0) {
            acceptLanguage.append(language).append("-").append(country).append(",");
        }
        acceptLanguage.append(language);
        if (!language.equals("en")) {
            // always add 'en' as last. Thus, we will always receive english text
            // if it lacks in the users locale
            acceptLanguage.append(",en");
        }
        return acceptLanguage.toString();
    }

    /**
     * True only for a BackendException with exactly that status; any other exception gives false.
     */
    public static boolean isHttpError(Exception exception, int statusCode) {
        return exception instanceof BackendException && ((BackendException) exception).getStatusCode() == statusCode;
    }

    /**
     * Resolves with the raw Response for statuses below 400 and leaves its body open, so the
     * caller must read or close it. Rejects with the IOException on a network failure, or with a
     * BackendException for an error status. OkHttp runs these callbacks on its own threads.
     */
    public static Promise<Response> send(Request request) {
        Config config = Config.getConfig();
        return JQ.defer(deferred -> config.getBackendConfig().getOkHttpClient().newCall(request)
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        deferred.reject(e);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        int code = response.code();
                        if (!isHttpSuccess(code)) {
                            String responseBody;
                            // A connection lost while the error body is read rejects as well.
                            try {
                                // string() reads the whole error body and closes it, so this path
                                // needs no further cleanup.
                                responseBody = response.body().string();
                            } catch (IOException e) {
                                deferred.reject(e);
                                return;
                            }
                            String errorMessage = null;
                            // Tries the Error shape first: a body {"message":"Invalid access
                            // token"} yields that message. An empty body makes fromJson return
                            // null and the field access throw, and that case, like non-JSON text,
                            // falls back to the raw body.
                            try {
                                Error error = getGson().fromJson(responseBody, Error.class);
                                errorMessage = error.message;
                            } catch (Exception ignored) {
                            }
                            deferred.reject(new BackendException(response.request(), code, errorMessage != null ? errorMessage : responseBody));
                            return;
                        }
                        deferred.resolve(response);
                    }
                }));
    }

    /**
     * A null or Void responseType resolves with null without reading the body. Otherwise the whole
     * body is parsed as JSON of that type. The body is closed either way.
     */
    public static <OT> Promise<OT> send(Request request, TypedType<? extends OT> responseType) {
        // Error statuses are rejected by the untyped send before this point; a Gson parse error
        // thrown here rejects the returned promise.
        return send(request).then(response -> {
            try (ResponseBody body = response.body()) {
                return Value.wrap((OT) (responseType != null && responseType.getType() != Void.class ?
                        getGson().fromJson(body.string(), responseType.getType()) : null));
            }
        });
    }

    /**
     * Creates a new Gson on each call. The ReadOnly strategy is added with
     * addSerializationExclusionStrategy, so it affects only bodies written by toJson, never the
     * parsing of responses.
     */
    @NonNull
    public static Gson getGson() {
        return GsonHelper.getGsonBuilder()
                .addSerializationExclusionStrategy(new AnnotationExclusionStrategy(ReadOnly.class))
                .create();
    }

    /**
     * Creates a request for a strongly typed object.
     *
     * @param action        The task action of the request, such as LIST.
     * @param method        The method used in the request
     * @param host          API host
     * @param uri           The relative path of the resource.
     * @param body          The request body, serialized as JSON.
     * @param requestType   A typed type of the request body
     * @param responseType  A typed type of the resulting object
     * @param <OT>          The type of the output.
     * @param <IT>          The type of the input.
     * @return The request
     */
    public static <OT, IT> BackendRequest<IT, OT> request(String action, BackendRequest.Method method,
                                                          String host, String uri,
                                                          IT body, TypedType<? extends IT> requestType,
                                                          TypedType<? extends OT> responseType) {
        return BackendRequest.create(action, method, host, uri, body, requestType, responseType);
    }

    /**
     * Passes a null body with type Void, which createOkHttpRequest turns into a request without a
     * body.
     */
    public static <OT> BackendRequest<Void, OT> request(String action, BackendRequest.Method method,
                                                        String host, String uri,
                                                        TypedType<? extends OT> responseType) {
        return request(action, method, host, uri, null, TypedType.fromClass(Void.class), responseType);
    }

    public static <OT> BackendRequest<Void, OT> get(String action,
                                                    String host, String uri,
                                                    TypedType<? extends OT> responseType) {
        return BackendRequest.create(action, BackendRequest.Method.GET, host, uri, responseType);
    }

    /**
     * OkHttp refuses POST and PUT with a null request body, so a body is needed here and in put.
     */
    public static <OT, IT> BackendRequest<IT, OT> post(String action,
                                                       String host, String uri,
                                                       IT body, TypedType<? extends IT> requestType,
                                                       TypedType<? extends OT> responseType) {
        return BackendRequest.create(action, BackendRequest.Method.POST, host, uri, body, requestType, responseType);
    }

    public static <OT, IT> BackendRequest<IT, OT> put(String action,
                                                      String host, String uri,
                                                      IT body, TypedType<? extends IT> requestType,
                                                      TypedType<? extends OT> responseType) {
        return BackendRequest.create(action, BackendRequest.Method.PUT, host, uri, body, requestType, responseType);
    }

    /**
     * Body and result types are both Void, so the task resolves with null and the response body is
     * closed unread.
     */
    public static BackendRequest<Void, Void> delete(String action, String host, String uri) {
        return BackendRequest.create(action, BackendRequest.Method.DELETE, host, uri);
    }

    /**
     * Reports bad input through a rejected promise rather than by throwing. Only the URL is set,
     * so none of the prepareApi headers are sent. Resolves with the open byte stream of a
     * successful response, which the caller must close to release the connection.
     */
    public static Promise<InputStream> getFile(Context context, String host, String resourceUri) {
        if (resourceUri == null) {
            return JQ.reject(new IllegalArgumentException("getFile has resourceUri == null"));
        }
        if (host == null) {
            return JQ.reject(new IllegalArgumentException("getFile has host == null"));
        }
        if (context == null) {
            return JQ.reject(new IllegalStateException("Null context supplied for request. Fragment detached?"));
        }
        Request.Builder requestBuilder = new Request.Builder()
                .url(host + resourceUri);

        return send(requestBuilder.build())
                .then(response -> Value.wrap(response.body().byteStream()));
    }

    // Error JSON
    //{
    //        	"message":"Invalid access token",
    //        	"errors":[
    //        		{
    //        			"domain":"global",
    //        			"reason":"authError",
    //        			"message":"Invalid access token"
    //        		}
    //        	]
    //        }

    // IO errors and HTTP statuses in the 5xx range are treated as transient errors,
    // which can be a sign of network problems.

    public static boolean isTransientError(Exception ex) {
        if (ex instanceof IOException) {
            return true;
        }
        if (ex instanceof BackendException) {
            int statusCode = ((BackendException) ex).getStatusCode();
            // Integer division keeps the hundreds digit: 503 / 100 is 5, so the error is
            // transient, while 404 / 100 is 4.
            return (statusCode / 100) == 5;
        }
        return false;
    }

    /**
     * Redirect codes such as 302 count as success; 400 is the first status that rejects.
     */
    public static boolean isHttpSuccess(int statusCode) {
        return statusCode < 400;
    }

    /**
     * Gson target for error bodies; only message is mapped, so the errors array shown above is
     * skipped.
     */
    static class Error {
        String message;

        private Error() {
        }
    }
}
