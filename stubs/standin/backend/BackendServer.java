/*
 * Stand-in for the app's backend, which cannot be had here: the accounts (sign-in) service, the OAuth token
 * endpoint and the wallet ("cm") service that issues keys and the command sets that install them, in one small
 * HTTP server on 127.0.0.1 that keeps its state in memory. Every reply is computed from the requests it has seen.
 *
 * Paths follow the app's local backend setting (AccessApplication.BACKEND_URI_PROPERTY = base URI):
 *   <base>/accounts/accounts/api/account/...   accounts service
 *   <base>/api/cm/client/...                   wallet service
 *   <base>/admin/...                           the provider's side and the run's controls (see handleAdmin)
 * "E-mailed" codes are printed on the console and kept for lastCode(email).
 *
 * Start alone: java -cp <classpath> standin.backend.BackendServer [port]
 */
package standin.backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Where push messages go: the FCM token of a host and the message's data. */
    public interface PushSink {
        void push(String fcmToken, Map<String, String> data);
    }

    static final String ACCOUNTS = "/accounts/accounts/api/account/";
    static final String WALLET = "/api/cm";
    static final String ADMIN = "/admin/";
    /** The reCAPTCHA site key the app is built with (string recaptcha_api_key). */
    static final String RECAPTCHA_SITE_KEY = "selrinia-access-site-key";

    final Gson gson = new GsonBuilder().serializeNulls().create();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    private PushSink pushSink;
    long accessTokenLifetimeMs = 60 * 60 * 1000;

    // accounts
    final Map<String, Account> accounts = new HashMap<>();          // by e-mail
    private final Map<String, Account> byInstanceToken = new HashMap<>();
    private final Map<String, Account> refreshTokens = new HashMap<>();
    private final Map<String, AccessToken> accessTokens = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();

    // wallet: resources by self href; the owner of each is a user id
    final Map<String, JsonObject> resources = new LinkedHashMap<>();
    final Map<String, String> owners = new HashMap<>();
    final CommandSets commandSets = new CommandSets(this);

    private final List<Failure> failures = new ArrayList<>();

    static final class Account {
        String userId, email, password, givenName, familyName;
        boolean confirmed, mfa;
        String confirmCode, registrationToken, resetCode, mfaSession, mfaCode, changeSession, changeCode, proposedPassword;
    }

    private static final class AccessToken {
        final Account account;
        long expiresAt;

        AccessToken(Account account, long expiresAt) {
            this.account = account;
            this.expiresAt = expiresAt;
        }
    }

    private static final class Failure {
        final String method, pathPart;
        final int status;
        int remaining;

        Failure(String method, String pathPart, int status, int remaining) {
            this.method = method;
            this.pathPart = pathPart;
            this.status = status;
            this.remaining = remaining;
        }
    }

    /** An answer other than 200 with a JSON body. */
    static final class HttpError extends Exception {
        final int status;
        final JsonObject body;

        HttpError(int status, JsonObject body) {
            super(status + " " + body);
            this.status = status;
            this.body = body;
        }
    }

    public BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        commandSets.addBuilder(new MifareCommands());
        commandSets.addBuilder(new CipaCommands());
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-standin");
            t.setDaemon(true);
            return t;
        }));
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URI to give the app's BACKEND_URI_PROPERTY setting. */
    public String getBaseUri() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public synchronized void setPushSink(PushSink sink) {
        pushSink = sink;
    }

    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080).start();
        System.out.println("Backend stand-in listening on " + server.getBaseUri());
    }

    /* ---------------------------------------------------------------- the run's controls */

    /** The last code "e-mailed" to the address. */
    public synchronized String lastCode(String email) {
        return lastCodes.get(email.toLowerCase(Locale.ROOT));
    }

    /** The account's password now. */
    public synchronized String password(String email) {
        return accounts.get(email.toLowerCase(Locale.ROOT)).password;
    }

    /** Creates a confirmed account, with or without MFA. */
    public synchronized void createAccount(String email, String password, String givenName, String familyName, boolean mfa) {
        Account account = newAccount(email, password, givenName, familyName);
        account.confirmed = true;
        account.mfa = mfa;
    }

    /** Every access token issued so far expires now; refresh tokens stay good. */
    public synchronized void expireAccessTokens() {
        for (AccessToken token : accessTokens.values()) {
            token.expiresAt = 0;
        }
    }

    /** Refresh tokens of the account stop working (as after a password reset elsewhere). */
    public synchronized void revokeRefreshTokens(String email) {
        refreshTokens.values().removeIf(a -> a.email.equalsIgnoreCase(email));
    }

    /**
     * The next count requests whose method matches and whose path contains pathPart are answered with status;
     * status 0 drops the connection without an answer, as an unreachable server would.
     */
    public synchronized void failNext(String method, String pathPart, int status, int count) {
        failures.add(new Failure(method, pathPart, status, count));
    }

    /**
     * The provider's side: offers a key to the registered user of the account. The offer says the key's name,
     * configs (as CardSpec.Config JSON), validity, whether the user must approve it, and may carry an error.
     * Returns the card's self href.
     */
    public synchronized String offerKey(String email, JsonObject offer) throws HttpError {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        if (account == null || !resources.containsKey(userUri(account))) {
            throw error(404, "NOT_FOUND", "no registered user " + email, 0);
        }
        String id = newId();
        String self = userUri(account) + "/cards/" + id;
        String name = offer.has("name") ? offer.get("name").getAsString() : "Key " + id.substring(0, 4);
        JsonObject card = new JsonObject();
        card.addProperty("id", id);
        card.addProperty("name", name);
        card.addProperty("description", offer.has("description") ? offer.get("description").getAsString() : name);
        JsonObject provider = new JsonObject();
        provider.addProperty("id", "provider-1");
        provider.addProperty("name", offer.has("issuer") ? offer.get("issuer").getAsString() : "Selrinia Properties");
        card.add("provider", provider);
        JsonObject issuer = new JsonObject();
        issuer.addProperty("name", provider.get("name").getAsString());
        card.add("issuer", issuer);
        JsonArray attributes = new JsonArray();
        String from = offer.has("validFrom") ? offer.get("validFrom").getAsString() : null;
        String to = offer.has("validTo") ? offer.get("validTo").getAsString() : null;
        if (from != null) {
            attributes.add(attribute("validity_period_from", "Valid from", from));
        }
        if (to != null) {
            attributes.add(attribute("validity_period_to", "Valid to", to));
        }
        if (offer.has("resource")) {
            attributes.add(attribute("resource_name", "Resource", offer.get("resource").getAsString()));
        }
        card.add("attributes", attributes);
        boolean approval = !offer.has("approval") || offer.get("approval").getAsBoolean();
        card.addProperty("status", approval ? "PENDING_USER_APPROVAL" : "USER_APPROVED");
        card.addProperty("approvalStatus", approval ? "PENDING_USER_APPROVAL" : "NOT_APPLICABLE");
        JsonObject spec = new JsonObject();
        spec.addProperty("id", "spec-" + id);
        spec.addProperty("name", name);
        spec.addProperty("category", "ACCESS");
        spec.addProperty("description", card.get("description").getAsString());
        spec.add("configs", offer.has("configs") ? offer.get("configs") : new JsonArray());
        card.add("cardType", spec);
        if (offer.has("activationStatus")) {
            card.add("activationStatus", offer.get("activationStatus"));
        }
        if (offer.has("error")) {
            card.add("error", offer.get("error"));
        }
        card.addProperty("enabled", true);
        card.add("commandSets", new JsonArray());
        card.addProperty("validity", validity(from, to));
        JsonObject links = links(self);
        links.add("command-sets", href(self + "/command-sets"));
        links.add("transactions", href(self + "/transactions"));
        card.add("_links", links);
        stamp(card, true);
        put(self, card, account.userId);
        commandSets.prepareSetup(account, self, card);
        if (offer.has("deviceId")) {
            // The key comes for a device the user has: it is built for it at once.
            String deviceSelf = userUri(account) + "/devices/" + offer.get("deviceId").getAsString();
            card.add("deviceId", offer.get("deviceId"));
            links.add("device", href(deviceSelf));
            commandSets.prepare(account, self, card, resources.get(deviceSelf));
        }
        if (offer.has("installResults")) {
            // The key's install history on its device, as the provider reports it.
            commandSets.record(account, self, card, "INSTALL", offer.getAsJsonArray("installResults"),
                    offer.has("parsedResponses") ? offer.getAsJsonArray("parsedResponses") : new JsonArray());
            boolean installed = "SUCCESS".equals(offer.getAsJsonArray("installResults").get(offer.getAsJsonArray("installResults").size() - 1).getAsString());
            card.addProperty("status", installed ? "INSTALLED" : "FAILED");
        }
        push(account, "CARD_ADDED", self, null, null);
        return self;
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** The failures still to be injected. */
    public synchronized int pendingFailures() {
        int n = 0;
        for (Failure failure : failures) {
            n += failure.remaining;
        }
        return n;
    }

    /** The wallet user of the account, or null while not registered. */
    public synchronized JsonObject user(String email) {
        JsonObject user = resources.get(userUri(accounts.get(email.toLowerCase(Locale.ROOT))));
        return user != null ? user.deepCopy() : null;
    }

    /** The hosts the account's user has registered. */
    public synchronized JsonArray hosts(String email) {
        return list(email, "/hosts/");
    }

    /** The devices the account's user has registered. */
    public synchronized JsonArray devices(String email) {
        return list(email, "/devices/");
    }

    private JsonArray list(String email, String kind) {
        String prefix = userUri(accounts.get(email.toLowerCase(Locale.ROOT))) + kind;
        JsonArray hosts = new JsonArray();
        for (Map.Entry<String, JsonObject> e : resources.entrySet()) {
            if (e.getKey().startsWith(prefix) && e.getKey().indexOf('/', prefix.length()) < 0) {
                hosts.add(e.getValue().deepCopy());
            }
        }
        return hosts;
    }

    /** Adds a device (Device JSON) to the registered user of the account, as if the app had; gives its id. */
    public synchronized String addDevice(String email, JsonObject device) throws HttpError {
        Account account = accounts.get(email.toLowerCase(Locale.ROOT));
        return str(create(account, "devices", userUri(account) + "/devices", device), "id");
    }

    /**
     * The provider changes a key (status, validity, activation, device, error ...); the user's app is told. A key
     * given a device gets new command sets for it.
     */
    public synchronized void updateCard(String self, JsonObject changes) throws HttpError {
        JsonObject card = resources.get(self);
        Account account = null;
        for (Account a : accounts.values()) {
            if (a.userId.equals(owners.get(self))) {
                account = a;
            }
        }
        List<String> updated = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            card.add(e.getKey(), e.getValue());
            updated.add(e.getKey());
        }
        cardChanged(account, self, card, updated);
    }

    /** The id the card's key has in a wearable's CIPA applet. */
    public static String cipaKeyId(JsonObject card) {
        return CipaCommands.keyId(str(card, "id"));
    }

    /** The DESFire application id (hex) the card's key is installed in. */
    public static String desfireAid(JsonObject card) {
        return MifareCommands.aid(str(card, "id"));
    }

    /** The card as the wallet holds it now. */
    public synchronized JsonObject getCard(String self) {
        JsonObject card = resources.get(self);
        return card != null ? card.deepCopy() : null;
    }

    /* ---------------------------------------------------------------- HTTP */

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String body = readBody(exchange.getRequestBody());
            synchronized (this) {
                injectedFailure(method, path);
                if (path.startsWith(ACCOUNTS)) {
                    reply = handleAccounts(exchange, path.substring(ACCOUNTS.length()), parse(body));
                } else if (path.startsWith(WALLET + "/client/")) {
                    reply = handleWallet(exchange, method, path.substring(WALLET.length()), body);
                } else if (path.startsWith(ADMIN)) {
                    reply = handleAdmin(exchange, path.substring(ADMIN.length()), parse(body));
                } else {
                    throw error(404, "NOT_FOUND", "no such path " + path, 0);
                }
            }
        } catch (HttpError e) {
            if (e.status == 0) {
                // the server drops the connection: the JDK server closes it when a handler fails
                throw new IllegalStateException("connection dropped");
            }
            status = e.status;
            reply = e.body;
        } catch (RuntimeException e) {
            status = 400;
            reply = errorBody("BAD_REQUEST", String.valueOf(e), 0);
        }
        byte[] bytes = reply == null ? new byte[0] : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void injectedFailure(String method, String path) throws HttpError {
        for (Iterator<Failure> it = failures.iterator(); it.hasNext(); ) {
            Failure failure = it.next();
            if (failure.method.equals(method) && path.contains(failure.pathPart)) {
                if (--failure.remaining <= 0) {
                    it.remove();
                }
                throw new HttpError(failure.status, errorBody("UNAVAILABLE", "injected failure", 0));
            }
        }
    }

    private static String readBody(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static JsonObject parse(String body) {
        if (body == null || body.trim().isEmpty()) {
            return new JsonObject();
        }
        return JsonParser.parseString(body).getAsJsonObject();
    }

    static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    try {
                        query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                    } catch (java.io.UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return query;
    }

    /** Account errors as the app reads them: {"error":{"type","message","code"}}. */
    static JsonObject errorBody(String type, String message, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("type", type);
        error.addProperty("message", message);
        error.addProperty("code", code);
        JsonObject body = new JsonObject();
        body.add("error", error);
        return body;
    }

    static HttpError error(int status, String type, String message, int code) {
        return new HttpError(status, errorBody(type, message, code));
    }

    /* ---------------------------------------------------------------- accounts service */

    private JsonElement handleAccounts(HttpExchange exchange, String op, JsonObject req) throws HttpError {
        String instanceToken = exchange.getRequestHeaders().getFirst("x-instance-id-token");
        switch (op) {
            case "register": {
                String captcha = query(exchange).get("g-recaptcha-response");
                if (captcha == null || !captcha.startsWith("recaptcha." + RECAPTCHA_SITE_KEY + ".")) {
                    throw error(400, "RECAPTCHA", "reCAPTCHA check failed", 600);
                }
                String email = str(req, "email");
                if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
                    throw error(400, "INVALID_EMAIL", "bad e-mail address", 409);
                }
                if (accounts.containsKey(email.toLowerCase(Locale.ROOT))) {
                    throw error(400, "EMAIL_EXISTS", "account exists", 401);
                }
                checkPassword(str(req, "password"));
                Account account = newAccount(email, str(req, "password"), str(req, "givenName"), str(req, "familyName"));
                account.registrationToken = token();
                account.confirmCode = mail(account, "confirm your account");
                JsonObject verification = new JsonObject();
                verification.addProperty("destination", email);
                verification.addProperty("medium", "EMAIL");
                JsonObject res = new JsonObject();
                res.add("verification", verification);
                res.add("user", userResponse(account));
                res.addProperty("accessToken", account.registrationToken);
                return res;
            }
            case "confirm":
            case "resend": {
                Account account = byRegistrationToken(exchange);
                if (op.equals("resend")) {
                    account.confirmCode = mail(account, "confirm your account");
                    JsonObject res = new JsonObject();
                    res.addProperty("destination", account.email);
                    res.addProperty("type", "EMAIL");
                    return res;
                }
                if (!str(req, "code").equals(account.confirmCode)) {
                    throw error(400, "INVALID_CODE", "wrong code", 405);
                }
                account.confirmed = true;
                account.confirmCode = null;
                account.registrationToken = null;
                bindInstance(instanceToken, account);
                return tokens(account);
            }
            case "login": {
                if ("refresh_token".equals(str(req, "credentialType"))) {
                    Account account = refreshTokens.get(str(req, "refreshToken"));
                    if (account == null) {
                        throw error(400, "INVALID_TOKEN", "refresh token not valid", 407);
                    }
                    JsonObject res = new JsonObject();
                    res.addProperty("accessToken", accessToken(account));
                    return res;
                }
                Account account = accounts.get(String.valueOf(str(req, "email")).toLowerCase(Locale.ROOT));
                if (account == null) {
                    throw error(400, "UNKNOWN_USER", "no such user", 408);
                }
                if (!account.password.equals(str(req, "password"))) {
                    throw error(400, "BAD_CREDENTIALS", "wrong password", 407);
                }
                if (!account.confirmed) {
                    throw error(400, "NOT_CONFIRMED", "e-mail not confirmed", 410);
                }
                bindInstance(instanceToken, account);
                if (account.mfa) {
                    account.mfaSession = token();
                    account.mfaCode = mail(account, "your sign-in code");
                    JsonObject res = new JsonObject();
                    res.addProperty("status", "CHALLENGE_REQUIRED");
                    res.addProperty("session", account.mfaSession);
                    res.addProperty("medium", "EMAIL");
                    res.addProperty("value", account.email);
                    return res;
                }
                return tokens(account);
            }
            case "login-mfa": {
                Account account = accounts.get(String.valueOf(str(req, "email")).toLowerCase(Locale.ROOT));
                if (account == null || account.mfaSession == null || !account.mfaSession.equals(str(req, "session"))) {
                    throw error(400, "INVALID_SESSION", "no such sign-in", 405);
                }
                if (!String.valueOf(str(req, "code")).equals(account.mfaCode)) {
                    throw error(400, "INVALID_CODE", "wrong code", 405);
                }
                account.mfaSession = null;
                account.mfaCode = null;
                return tokens(account);
            }
            case "reset": {
                Account account = accounts.get(String.valueOf(str(req, "email")).toLowerCase(Locale.ROOT));
                if (account == null) {
                    throw error(400, "UNKNOWN_USER", "no such user", 408);
                }
                account.resetCode = mail(account, "reset your password");
                JsonObject cdd = new JsonObject();
                cdd.addProperty("Destination", account.email);
                cdd.addProperty("DeliveryMedium", "EMAIL");
                cdd.addProperty("AttributeName", "email");
                JsonObject res = new JsonObject();
                res.add("CodeDeliveryDetails", cdd);
                return res;
            }
            case "update": {
                Account account = accounts.get(String.valueOf(str(req, "email")).toLowerCase(Locale.ROOT));
                if (account == null) {
                    throw error(400, "UNKNOWN_USER", "no such user", 408);
                }
                if (account.resetCode == null || !account.resetCode.equals(str(req, "code"))) {
                    throw error(400, "INVALID_CODE", "wrong code", 405);
                }
                checkPassword(str(req, "password"));
                account.password = str(req, "password");
                account.resetCode = null;
                return new JsonObject();
            }
            case "change": {
                // The account is the one signed in on the calling app instance.
                Account account = byInstanceToken.get(instanceToken);
                if (account == null) {
                    throw error(400, "UNKNOWN_USER", "nobody signed in on this instance", 408);
                }
                if (!account.password.equals(str(req, "previousPassword"))) {
                    throw error(400, "BAD_CREDENTIALS", "wrong password", 407);
                }
                checkPassword(str(req, "proposedPassword"));
                JsonObject res = new JsonObject();
                if (account.mfa) {
                    account.changeSession = token();
                    account.changeCode = mail(account, "confirm your new password");
                    account.proposedPassword = str(req, "proposedPassword");
                    res.addProperty("status", "CHALLENGE_REQUIRED");
                    res.addProperty("session", account.changeSession);
                } else {
                    account.password = str(req, "proposedPassword");
                    res.addProperty("status", "SUCCESS");
                }
                return res;
            }
            case "change-mfa": {
                Account account = byInstanceToken.get(instanceToken);
                if (account == null || account.changeSession == null || !account.changeSession.equals(str(req, "session"))) {
                    throw error(400, "INVALID_SESSION", "no such change", 405);
                }
                if (!String.valueOf(str(req, "code")).equals(account.changeCode)) {
                    throw error(400, "INVALID_CODE", "wrong code", 405);
                }
                account.password = account.proposedPassword;
                account.changeSession = account.changeCode = account.proposedPassword = null;
                JsonObject res = new JsonObject();
                res.addProperty("status", "SUCCESS");
                return res;
            }
            default:
                throw error(404, "NOT_FOUND", "no such call " + op, 0);
        }
    }

    private Account newAccount(String email, String password, String givenName, String familyName) {
        Account account = new Account();
        account.userId = newId();
        account.email = email;
        account.password = password;
        account.givenName = givenName;
        account.familyName = familyName;
        accounts.put(email.toLowerCase(Locale.ROOT), account);
        return account;
    }

    private static void checkPassword(String password) throws HttpError {
        if (password == null || password.length() < 8) {
            throw error(400, "INVALID_PASSWORD", "password too simple", 406);
        }
    }

    private Account byRegistrationToken(HttpExchange exchange) throws HttpError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        for (Account account : accounts.values()) {
            if (account.registrationToken != null && ("Bearer " + account.registrationToken).equals(auth)) {
                return account;
            }
        }
        // 400, not 401: a 401 would send the app down its token refresh.
        throw error(400, "INVALID_TOKEN", "no such registration", 405);
    }

    private void bindInstance(String instanceToken, Account account) {
        if (instanceToken != null) {
            byInstanceToken.put(instanceToken, account);
        }
    }

    private String mail(Account account, String subject) {
        String code = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
        lastCodes.put(account.email.toLowerCase(Locale.ROOT), code);
        System.out.println("[backend stand-in] e-mail to " + account.email + ": " + subject + ", code " + code);
        return code;
    }

    private JsonObject tokens(Account account) {
        String refresh = token();
        refreshTokens.put(refresh, account);
        JsonObject res = new JsonObject();
        res.addProperty("accessToken", accessToken(account));
        res.addProperty("refreshToken", refresh);
        res.add("user", userResponse(account));
        return res;
    }

    private String accessToken(Account account) {
        String token = token();
        accessTokens.put(token, new AccessToken(account, System.currentTimeMillis() + accessTokenLifetimeMs));
        return token;
    }

    private JsonObject userResponse(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("userId", account.userId);
        user.addProperty("email", account.email);
        user.addProperty("emailVerified", String.valueOf(account.confirmed));
        user.addProperty("givenName", account.givenName);
        user.addProperty("familyName", account.familyName);
        user.addProperty("enabled", "true");
        return user;
    }

    private String token() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    static String newId() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    static String str(JsonObject object, String key) {
        JsonElement e = object.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /* ---------------------------------------------------------------- wallet service */

    private Account authenticated(HttpExchange exchange) throws HttpError {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        AccessToken token = auth != null && auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (token == null || token.expiresAt < System.currentTimeMillis()) {
            throw error(401, "UNAUTHORIZED", "access token not valid", 0);
        }
        return token.account;
    }

    static String userUri(Account account) {
        return "/client/users/" + account.userId;
    }

    /** "/client/users/me/..." is the caller's own user. */
    private String resolve(Account account, String path) {
        return path.startsWith("/client/users/me") ? userUri(account) + path.substring("/client/users/me".length()) : path;
    }

    private JsonElement handleWallet(HttpExchange exchange, String method, String rawPath, String body) throws HttpError {
        Account account = authenticated(exchange);
        String path = resolve(account, rawPath);
        String user = userUri(account);
        if (path.equals("/client/users")) {
            if (!method.equals("POST")) {
                throw error(405, "METHOD", method, 0);
            }
            JsonObject created = parse(body);
            created.addProperty("id", account.userId);
            created.addProperty("email", account.email);
            JsonObject links = links(user);
            links.add("cards", href(user + "/cards"));
            links.add("devices", href(user + "/devices"));
            links.add("hosts", href(user + "/hosts"));
            created.add("_links", links);
            stamp(created, true);
            put(user, created, account.userId);
            return created;
        }
        if (!resources.containsKey(user)) {
            throw error(404, "NOT_FOUND", "user not registered", 0);
        }
        String[] parts = path.substring(1).split("/");
        // collections of the user: /client/users/{id}/{hosts|devices|cards}
        if (parts.length == 4 && parts[2].equals(account.userId)) {
            String kind = parts[3];
            if (method.equals("GET")) {
                JsonArray list = new JsonArray();
                for (Map.Entry<String, JsonObject> e : resources.entrySet()) {
                    if (e.getKey().startsWith(path + "/") && e.getKey().substring(path.length() + 1).indexOf('/') < 0
                            && account.userId.equals(owners.get(e.getKey()))) {
                        list.add(view(e.getValue()));
                    }
                }
                return list;
            }
            if (method.equals("POST")) {
                return create(account, kind, path, parse(body));
            }
            throw error(405, "METHOD", method, 0);
        }
        // a host: /client/hosts/{id}
        if (parts.length == 3 && parts[1].equals("hosts")) {
            path = findHost(parts[2]);
        }
        if (parts.length >= 7 && parts[3].equals("cards") && parts[5].equals("command-sets")) {
            return commandSets.handle(account, method, path, parse(body));
        }
        JsonObject resource = resources.get(path);
        if (resource == null || !account.userId.equals(owners.get(path))) {
            throw error(404, "NOT_FOUND", "no such resource " + rawPath, 0);
        }
        switch (method) {
            case "GET":
                return view(resource);
            case "PUT":
                return update(account, path, resource, parse(body));
            case "DELETE":
                remove(account, path);
                return null;
            default:
                throw error(405, "METHOD", method, 0);
        }
    }

    private String findHost(String id) {
        for (String self : resources.keySet()) {
            if (self.endsWith("/hosts/" + id)) {
                return self;
            }
        }
        return "/client/hosts/" + id;
    }

    private JsonObject create(Account account, String kind, String collection, JsonObject item) throws HttpError {
        String id = newId();
        String self = collection + "/" + id;
        item.addProperty("id", id);
        JsonObject links = links(self);
        if (kind.equals("devices")) {
            links.add("cards", href(self + "/cards"));
        } else if (kind.equals("hosts")) {
            links.add("devices", href(self + "/devices"));
        } else {
            throw error(405, "METHOD", "POST " + kind, 0);
        }
        item.add("_links", links);
        stamp(item, true);
        put(self, item, account.userId);
        return view(item);
    }

    /** Applies a PUT. A card that gets a device gets the command sets that install it there. */
    private JsonObject update(Account account, String self, JsonObject resource, JsonObject changes) throws HttpError {
        List<String> updated = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : changes.entrySet()) {
            String key = e.getKey();
            if (key.equals("id") || key.equals("_links") || key.equals("createdTime") || key.equals("modifiedTime")) {
                continue;
            }
            if (!e.getValue().equals(resource.get(key))) {
                updated.add(key);
            }
            resource.add(key, e.getValue());
        }
        if (self.contains("/cards/")) {
            if (updated.contains("approvalStatus") && "USER_APPROVED".equals(str(resource, "approvalStatus"))) {
                resource.addProperty("status", "USER_APPROVED");
            }
            if (updated.contains("approvalStatus") && "USER_REJECTED".equals(str(resource, "approvalStatus"))) {
                resource.addProperty("status", "USER_REJECTED");
            }
            cardChanged(account, self, resource, updated);
        } else {
            stamp(resource, false);
        }
        return view(resource);
    }

    /**
     * The card's fields changed. A new deviceId links that device and gets the card command sets for it; the user's
     * hosts are told with CARD_UPDATED, then of the new sets (name and version each) with CARD_COMMAND_SETS_CHANGED.
     */
    private void cardChanged(Account account, String self, JsonObject card, List<String> updated) throws HttpError {
        JsonArray made = new JsonArray();
        if (updated.contains("deviceId")) {
            String deviceSelf = userUri(account) + "/devices/" + str(card, "deviceId");
            if (!resources.containsKey(deviceSelf)) {
                throw error(400, "NO_DEVICE", "no such device", 0);
            }
            card.getAsJsonObject("_links").add("device", href(deviceSelf));
            made = commandSets.prepare(account, self, card, resources.get(deviceSelf));
        }
        stamp(card, false);
        push(account, "CARD_UPDATED", self, updated, null);
        if (made.size() > 0) {
            push(account, "CARD_COMMAND_SETS_CHANGED", self, null, made);
        }
    }

    void remove(Account account, String self) {
        resources.keySet().removeIf(k -> k.equals(self) || k.startsWith(self + "/"));
        owners.keySet().removeIf(k -> k.equals(self) || k.startsWith(self + "/"));
    }

    /** What the app gets: a card carries its device. */
    JsonObject view(JsonObject resource) {
        JsonObject copy = resource.deepCopy();
        JsonObject links = copy.getAsJsonObject("_links");
        if (links != null && links.has("device")) {
            JsonObject device = resources.get(links.getAsJsonObject("device").get("href").getAsString());
            if (device != null) {
                copy.add("device", device.deepCopy());
            }
        }
        return copy;
    }

    void put(String self, JsonObject resource, String userId) {
        resources.put(self, resource);
        owners.put(self, userId);
    }

    static JsonObject href(String uri) {
        JsonObject href = new JsonObject();
        href.addProperty("href", uri);
        return href;
    }

    static JsonObject links(String self) {
        JsonObject links = new JsonObject();
        links.add("self", href(self));
        return links;
    }

    static String date(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    static void stamp(JsonObject resource, boolean created) {
        String now = date(new Date());
        if (created) {
            resource.addProperty("createdTime", now);
        }
        resource.addProperty("modifiedTime", now);
    }

    private static JsonObject attribute(String key, String name, String value) {
        JsonObject attribute = new JsonObject();
        attribute.addProperty("key", key);
        attribute.addProperty("name", name);
        attribute.addProperty("value", value);
        return attribute;
    }

    /** VALID between the dates, EXPIRED after, INVALID before (dates as the app writes them). */
    static String validity(String from, String to) {
        String now = date(new Date()).substring(0, 23);
        if (to != null && to.substring(0, 23).compareTo(now) < 0) {
            return "EXPIRED";
        }
        if (from != null && from.substring(0, 23).compareTo(now) > 0) {
            return "INVALID";
        }
        return "VALID";
    }

    /* ---------------------------------------------------------------- push */

    /** Sends a push message about the card to every host of the account. */
    void push(Account account, String action, String cardSelf, List<String> updatedFields, JsonArray commandSets) {
        JsonObject message = new JsonObject();
        message.addProperty("messageId", newId());
        message.addProperty("action", action);
        if (updatedFields != null) {
            message.add("updatedFields", gson.toJsonTree(updatedFields));
        }
        if (commandSets != null) {
            message.add("commandSets", commandSets);
        }
        JsonObject links = new JsonObject();
        links.add("card", href(cardSelf));
        message.add("_links", links);
        String prefix = userUri(account) + "/hosts/";
        for (Map.Entry<String, JsonObject> e : resources.entrySet()) {
            JsonObject callback = e.getValue().getAsJsonObject("callback");
            if (e.getKey().startsWith(prefix) && callback != null && pushSink != null) {
                message.addProperty("hostId", str(e.getValue(), "id"));
                Map<String, String> data = new HashMap<>();
                data.put("message", gson.toJson(message));
                pushSink.push(str(callback, "token"), data);
            }
        }
    }

    /* ---------------------------------------------------------------- the provider's side, over HTTP */

    /**
     * POST /admin/offer {"email", ...offer}: offers a key (see offerKey); answers {"card": self href}.
     * POST /admin/accounts {"email","password","givenName","familyName","mfa"}: a confirmed account.
     * POST /admin/expire-tokens: every access token expires.
     * GET  /admin/code?email=...: the last code e-mailed to the address.
     */
    private JsonElement handleAdmin(HttpExchange exchange, String op, JsonObject req) throws HttpError {
        JsonObject res = new JsonObject();
        switch (op) {
            case "offer":
                res.addProperty("card", offerKey(str(req, "email"), req));
                return res;
            case "accounts":
                createAccount(str(req, "email"), str(req, "password"), str(req, "givenName"), str(req, "familyName"),
                        req.has("mfa") && req.get("mfa").getAsBoolean());
                return res;
            case "expire-tokens":
                expireAccessTokens();
                return res;
            case "code":
                res.addProperty("code", lastCode(query(exchange).get("email")));
                return res;
            default:
                throw error(404, "NOT_FOUND", "no such call " + op, 0);
        }
    }
}
