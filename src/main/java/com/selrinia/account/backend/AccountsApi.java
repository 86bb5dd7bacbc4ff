/*
 * Sends the account operations (login, MFA steps, password change and reset, registration, code
 * resend and confirm, update) as JSON POST requests to the accounts service and decodes the
 * replies into the nested model classes. Each public method picks a path, an optional query map,
 * an optional bearer token and a response type, then goes through backendRequest. backendRequest
 * first waits for the instance ID token promise, then has createOkHttpRequest build the URL, API
 * key header and JSON body, adds the token headers and hands the request to BackendHelper.send.
 * parseError separately turns an error body into an AccountsError, falling back to a synthetic
 * error when the text is not valid JSON.
 */
package com.selrinia.account.backend;

import android.content.Context;
import android.util.ArrayMap;

import com.selrinia.cm.Config;
import com.selrinia.cm.backend.BackendHelper;
import com.selrinia.cm.backend.BackendRequest;
import com.selrinia.cm.backend.model.RESTObject;
import com.selrinia.cm.utils.GmsUtils;
import com.selrinia.cm.utils.TypedType;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.RequestBody;

import se.code77.jq.Promise;

/**
 * Static-only holder; the private constructor stops instances, and every call reads its settings
 * from Config when it runs.
 */
public final class AccountsApi {

    private static final String TAG = "AccountsApi";

    private static final String HEADER_API_KEY = "x-api-key";
    private static final String HEADER_INSTANCE_ID_TOKEN = "x-instance-id-token";
    private static final String HEADER_AUTHORIZATION = "Authorization";

    /**
     * Each path is appended to the configured host, so URI_LOGIN becomes "/api/account/login"
     * after that host.
     */
    private static final String API_PATH_PREFIX = "/api/account/";

    private static final String URI_MFA = API_PATH_PREFIX + "login-mfa";
    private static final String URI_LOGIN = API_PATH_PREFIX + "login";
    private static final String URI_CHANGE_PASSWORD = API_PATH_PREFIX + "change";
    private static final String URI_CHANGE_PASSWORD_MFA = API_PATH_PREFIX + "change-mfa";
    private static final String URI_RESET = API_PATH_PREFIX + "reset";
    private static final String URI_UPDATE = API_PATH_PREFIX + "update";
    private static final String URI_REGISTER = API_PATH_PREFIX + "register";
    private static final String URI_RESEND = API_PATH_PREFIX + "resend";
    private static final String URI_CONFIRM = API_PATH_PREFIX + "confirm";

    private AccountsApi() {
    }

    /**
     * Looked up on every request rather than cached, so a change to the backend config applies
     * from the next call on.
     */
    private static String getApiHost() {
        return Config.getConfig().getBackendConfig().getApiUri(Config.BackendConfig.SERVICE_ACCOUNTS);
    }

    /**
     * Returns a builder, not a built request, so the caller can still add headers; the URL is host
     * plus uri with each query entry appended, and the body is the request object serialised with
     * BackendHelper's Gson.
     */
    private static <IT> okhttp3.Request.Builder createOkHttpRequest(final String uri,
                                                                    final IT request,
                                                                    final Map<String,
                                                                        String> queryParams) {
        final String apiUrl = getApiHost() + uri;
        // The configured host plus uri must form a valid http or https URL, because HttpUrl.parse
        // returns null otherwise and newBuilder would then throw.
        HttpUrl.Builder parsedUrlBuilder = HttpUrl.parse(apiUrl).newBuilder();
        // A null map adds no query string; register is the only caller here that passes one.
        if(null != queryParams) {
            for (Map.Entry<String, String> e : queryParams.entrySet()) {
                parsedUrlBuilder.addQueryParameter(e.getKey(), e.getValue());
            }
        }

        return new okhttp3.Request.Builder()
            .url(parsedUrlBuilder.build())
            .addHeader(HEADER_API_KEY, Config.getConfig().getBackendConfig().getApiKey())
            .post(RequestBody.create(BackendRequest.JSON, BackendHelper.getGson().toJson(request)))
            ;
    }

    /**
     * Overload for endpoints that need no user session: it passes a null bearer token, so no
     * Authorization header is sent.
     */
    private static <OT, IT> Promise<OT> backendRequest(final Context context,
                                                       final String uri,
                                                       final Map<String, String> queryParams,
                                                       final IT request,
                                                       final TypedType<? extends OT> responseType) {
        return backendRequest(context, uri, queryParams, null, request, responseType);
    }

    private static <OT, IT> Promise<OT> backendRequest(final Context context,
                                                       final String uri,
                                                       final Map<String, String> queryParams,
                                                       final String bearerToken,
                                                       final IT request,
                                                       final TypedType<? extends OT>
                                                               responseType) {
        // The request is built only inside the callback, after the instance ID token resolves, so
        // that token is always present as a header; the promise returned by send becomes the
        // result of the whole chain.
        return GmsUtils.getInstanceIdToken().then((instanceIdToken) -> {
            final okhttp3.Request.Builder okHttpRequestBuilder
                    = createOkHttpRequest(uri, request, queryParams)
                    .addHeader(HEADER_INSTANCE_ID_TOKEN, instanceIdToken)
                    ;

            // The token is sent as "Bearer " followed by the value; with a null token the header
            // is left out entirely.
            if(null != bearerToken) {
                okHttpRequestBuilder.addHeader(HEADER_AUTHORIZATION,
                        "Bearer " + bearerToken);
            }

            return BackendHelper.send(okHttpRequestBuilder.build(), responseType);
        });
    }

    /**
     * The body is an empty Resend.Request; the session string travels only in the Authorization
     * header.
     */
    public static Promise<Resend.Response> resend(final Context context,
                                                  final String session) {
        return backendRequest(context, URI_RESEND, null, session,
                new Resend.Request(),
                TypedType.fromClass(Resend.Response.class));

    }

    /**
     * Like resend, the session goes in the bearer header while the body carries just the code and
     * token type.
     */
    public static Promise<Confirm.Response> confirm(final Context context,
                                                    final Confirm.Request request,
                                                    final String session) {
        return backendRequest(context, URI_CONFIRM, null, session,
                request,
                TypedType.fromClass(Confirm.Response.class));
    }

    /**
     * Sent without a bearer token or query parameters, as are reset, both password changes and all
     * login calls.
     */
    public static Promise<Update.Response> update(final Context context,
                                                  final Update.Request request) {
        return backendRequest(context, URI_UPDATE, null, request,
                TypedType.fromClass(Update.Response.class));
    }

    public static Promise<Reset.Response> reset(final Context context,
                                                final Reset.Request request) {
        return backendRequest(context, URI_RESET, null, request,
                TypedType.fromClass(Reset.Response.class));
    }

    public static Promise<ChangePassword.Response> changePassword(final Context context,
                                                                  final ChangePassword.Request
                                                                          request) {
        return backendRequest(context, URI_CHANGE_PASSWORD, null, request,
                TypedType.fromClass(ChangePassword.Response.class));
    }

    /**
     * Second step of a password change: its body holds the code and the session taken from the
     * first ChangePassword.Response, and it decodes into that same response type.
     */
    public static Promise<ChangePassword.Response> mfaChangePassword(final Context context,
                                                                  final ChangePassword.Mfa
                                                                          .Request request) {
        return backendRequest(context, URI_CHANGE_PASSWORD_MFA, null, request,
                TypedType.fromClass(ChangePassword.Response.class));
    }

    public static Promise<Login.Response> login(final Context context,
                                                final Login.Request request) {
        return backendRequest(context, URI_LOGIN, null, request,
                TypedType.fromClass(Login.Response.class));

    }

    /**
     * Second login step: posts the code, session and email to the MFA path but decodes into the
     * same Login.Response as a plain login.
     */
    public static Promise<Login.Response> mfaLogin(final Context context,
                                                   final Login.Mfa.Request request) {
        return backendRequest(context, URI_MFA, null, request,
                TypedType.fromClass(Login.Response.class));
    }

    /**
     * Overload of login that posts a refresh-token body to the same login path; the server tells
     * the two apart by the body fields, such as credentialType.
     */
    public static Promise<Login.Response> login(final Context context,
                                                final Login.Refresh request) {
        return backendRequest(context, URI_LOGIN, null, request,
                TypedType.fromClass(Login.Response.class));
    }

    /**
     * The only call with query parameters: the reCAPTCHA token and a fixed client type are added
     * to the URL, not the JSON body.
     */
    public static Promise<Register.Response> register(final Context context,
                                                      final Register.Request request,
                                                      final String recaptchaToken) {
        Map<String, String> queryParams = new ArrayMap<>();

        queryParams.put("g-recaptcha-response", recaptchaToken);
        queryParams.put("client-type", "android");

        return backendRequest(context, URI_REGISTER, queryParams, request,
                TypedType.fromClass(Register.Response.class));
    }

    /**
     * Uses a plain Gson rather than BackendHelper's; text that is not valid JSON, or JSON of the
     * wrong shape such as an array, becomes an AccountsError of type NO_RESPONSE whose message is
     * the raw text and whose code is -1. A null input makes Gson return null instead of throwing.
     */
    public static AccountsError parseError(String error) {
        try {
            // A valid JSON object with no "error" key still parses, but yields an AccountsError
            // whose error field is null, so callers must check it.
            return new Gson().fromJson(error, AccountsError.class);
        } catch (JsonSyntaxException e) {
            return new AccountsError(
                    new AccountsError.Error(AccountsError.NO_RESPONSE, error, -1)
            );
        }
    }


    /**
     * Error envelope: the reply's details sit under a single "error" object.
     */
    public static class AccountsError extends RESTObject {

        public static final String NO_RESPONSE = "NO_RESPONSE";

        public final Error error;

        public AccountsError(Error error) {
            this.error = error;
        }

        /**
         * The code is an int, so a code that is not a number in the JSON makes parsing fail and
         * drops into the NO_RESPONSE fallback.
         */
        public static class Error {

            public final String type;
            public final String message;
            public final int code;

            public Error(String type, String message, int code) {
                this.type = type;
                this.message = message;
                this.code = code;
            }
        }

    }


    /**
     * User profile shared by register and confirm replies; every flag, including the verified and
     * enabled fields and the dates, is kept as a String just as decoded.
     */
    public static class UserResponse extends RESTObject {

        public final String userId;
        public final String country;
        public final String email;
        public final String emailVerified;
        public final String phoneVerified;
        public final String created;
        public final String modified;
        public final String enabled;
        public final String displayName;
        public final String familyName;
        public final String givenName;
        public final String locale;
        public final String status;
        public final MFA mfa;

        public UserResponse(String userId, String givenName, String familyName, String email,
                            String phoneVerified, String emailVerified, String created,
                            String modified, String enabled, MFA mfa, String status,
                            String country, String displayName, String locale) {

            this.userId = userId;
            this.givenName = givenName;
            this.familyName = familyName;
            this.email = email;
            this.phoneVerified = phoneVerified;
            this.emailVerified = emailVerified;
            this.created = created;
            this.modified = modified;
            this.enabled = enabled;
            this.mfa = mfa;
            this.status = status;
            this.country = country;
            this.displayName = displayName;
            this.locale = locale;
        }

        /**
         * Package-private, so code outside this package can read the mfa field but cannot name its
         * type.
         */
        static class MFA {
            public final String medium;
            public final String value;


            public MFA(String medium, String value) {
                this.medium = medium;
                this.value = value;
            }
        }
    }

    public static class Update {

        /**
         * Carries the email, a code and the new password in one body.
         */
        public static class Request extends RESTObject {

            public final String email;
            public final String code;
            public final String password;

            public Request(String email, String code, String password) {
                this.email = email;
                this.code = code;
                this.password = password;
            }
        }

        /**
         * Has no fields, so a successful update returns nothing beyond completing the promise.
         */
        public static class Response extends RESTObject {

        }
    }

    public static class Reset {

        public static class Request extends RESTObject {

            public final String email;

            public Request(String email) {
                this.email = email;
            }
        }

        /**
         * These capitalised field names, unlike the camel case used elsewhere, are under Gson's
         * default naming also the JSON keys expected in the reply.
         */
        public static class Response extends RESTObject {

            public final CDD CodeDeliveryDetails;

            public Response(CDD codeDeliveryDetails) {
                CodeDeliveryDetails = codeDeliveryDetails;
            }

            /**
             * Describes where the reset code was sent: the destination, the medium and the
             * attribute it was sent to.
             */
            public static class CDD {
                public final String Destination;
                public final String DeliveryMedium;
                public final String AttributeName;

                public CDD(String destination, String deliveryMedium, String attributeName) {
                    Destination = destination;
                    DeliveryMedium = deliveryMedium;
                    AttributeName = attributeName;
                }
            }
        }
    }

    public static class Resend {

        /**
         * Empty on purpose for resend; the request is identified only by the bearer session.
         */
        public static class Request extends RESTObject {
        }

        public static class Response extends RESTObject {

            public final String destination;
            public final String type;

            public Response(String destination, String type) {
                this.destination = destination;
                this.type = type;
            }
        }
    }

    public static class Register {

        public static class Request extends RESTObject {

            /**
             * Every registration sends tokenType "token"; callers cannot choose another value.
             */
            private static final String TOKEN_TYPE = "token";

            public final String email;
            public final String password;
            public final String givenName;
            public final String familyName;
            public final String tokenType;

            public Request(String email, String password, String givenName, String familyName) {
                this.email = email;
                this.password = password;
                this.givenName = givenName;
                this.familyName = familyName;
                this.tokenType = TOKEN_TYPE;
            }
        }

        /**
         * Reports where the verification code was sent along with the new user and an access
         * token.
         */
        public static class Response extends RESTObject {

            public final Verification verification;
            public final UserResponse user;
            public final String accessToken;

            public Response(Verification verification, UserResponse user, String accessToken) {
                this.verification = verification;
                this.user = user;
                this.accessToken = accessToken;
            }

            /**
             * Package-private like UserResponse.MFA, so outside code can read the verification
             * field but not name its type.
             */
            static class Verification {

                public final String destination;
                public final String medium;

                public Verification(String destination, String medium) {
                    this.destination = destination;
                    this.medium = medium;
                }

            }


        }
    }

    public static class Confirm {

        public static class Request extends RESTObject {

            /**
             * Fixed token type, sent with the code for every confirm request.
             */
            private static final String TOKEN_TYPE = "token";

            public final String code;
            public final String tokenType;

            public Request(String code) {
                this.code = code;
                this.tokenType = TOKEN_TYPE;
            }
        }

        /**
         * Unlike Register.Response it also returns a refresh token, which can later be sent
         * through Login.Refresh.
         */
        public static class Response extends RESTObject {

            public final String accessToken;
            public final String refreshToken;
            public final UserResponse user;

            public Response(String accessToken, String refreshToken, UserResponse user) {
                this.accessToken = accessToken;
                this.refreshToken = refreshToken;
                this.user = user;
            }
        }
    }

    public static class ChangePassword {

        public static class Request extends RESTObject {

            public final String previousPassword;
            public final String proposedPassword;

            public Request(String previousPassword, String proposedPassword) {
                this.previousPassword = previousPassword;
                this.proposedPassword = proposedPassword;
            }
        }

        /**
         * Keeps the base requiresMfa, which is true only when status equals "CHALLENGE_REQUIRED".
         */
        public static class Response extends MfaResponse {

            public Response(String status, String session) {
                super(status, session);
            }
        }

        /**
         * Body for the second step of a password change; the session must come from the earlier
         * ChangePassword.Response.
         */
        public static class Mfa {
            public static class Request extends RESTObject {

                public final String code;
                public final String session;

                public Request(String code, String session) {
                    this.code = code;
                    this.session = session;
                }
            }
        }
    }

    public static class Login {

        public static class Request extends RESTObject {

            private static final String TOKEN_TYPE = "token";

            public final String email;
            public final String password;
            public final String tokenType;

            public Request(String email, String password) {
                this.email = email;
                this.password = password;
                this.tokenType = TOKEN_TYPE;
            }
        }

        /**
         * Holds either tokens and a user after a full login, or a session plus medium and value
         * when a second step is needed.
         */
        public static class Response extends MfaResponse {

            public final String accessToken;
            public final String refreshToken;
            public final UserResponse user;
            public final String medium;
            public final String value;

            public Response(String status, String session, String accessToken, String refreshToken,
                            UserResponse user, String medium, String value) {
                super(status, session);
                this.accessToken = accessToken;
                this.refreshToken = refreshToken;
                this.user = user;
                this.medium = medium;
                this.value = value;
            }

            /**
             * Overrides the base rule: a login needs MFA whenever session is non-null, whatever
             * the status, so status "CHALLENGE_REQUIRED" with a null session gives false, while
             * any status with session "abc" gives true.
             */
            @Override
            public boolean requiresMfa() {
                return session != null;
            }
        }

        /**
         * Refresh body: credentialType is always "refresh_token" and tokenType always "token", so
         * callers supply only the refresh token.
         */
        public static class Refresh extends RESTObject {

            private static final String CREDENTIAL_TYPE = "refresh_token";
            private static final String TOKEN_TYPE = "token";

            public final String credentialType;
            public final String refreshToken;
            public final String tokenType;

            public Refresh(String refreshToken) {
                this.credentialType = CREDENTIAL_TYPE;
                this.refreshToken = refreshToken;
                this.tokenType = TOKEN_TYPE;
            }
        }

        public static class Mfa {

            /**
             * The session must be the one returned in the Login.Response that asked for MFA, sent
             * together with the same email.
             */
            public static class Request extends RESTObject {

                public final String code;
                public final String session;
                public final String email;

                /**
                 * The sessionToken argument is stored in the field named session, so it is
                 * serialised under the key "session".
                 */
                public Request(String code, String sessionToken, String email) {
                    this.code = code;
                    this.session = sessionToken;
                    this.email = email;
                }
            }
        }
    }

    /**
     * Base for replies that may ask for a second step: status and session are filled in from the
     * reply, and requiresMfa reads them.
     */
    public static abstract class MfaResponse extends RESTObject {

        public final String status;
        public final String session;

        protected MfaResponse(String status, String session) {
            this.status = status;
            this.session = session;
        }

        public boolean requiresMfa() {
            // Calling equals on the literal means a missing (null) status returns false instead of
            // throwing.
            return "CHALLENGE_REQUIRED".equals(status);
        }
    }
}
