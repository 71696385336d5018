/*
 * Stands in for the game SDK's backend server (a replacement, in-memory): answers every request
 * ProvisionApi sends (sdkUser/*, SdkPlatform/*, sdkPayment/verify, the passport PaymentList) in
 * the JSON shapes the SDK's panels parse, and serves the customer-service, payment-link and
 * email-verification pages as tiny HTML. SMS and mail gateways are outside: codes are printed to
 * System.out. Plain JDK HttpServer on 127.0.0.1, JSON built with Gson.
 */
package server;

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
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The replacement backend. Typical test use:
 * <pre>
 *   ProvisionServer srv = new ProvisionServer("1001", "secret");
 *   srv.start(0);            // 0 = any free port
 *   srv.pointClientAt();     // before ProvisionApi is first loaded
 *   ...
 *   srv.stop();
 * </pre>
 */
public final class ProvisionServer {

    /** System property ProvisionApi reads for its API base (".../mobile/"). */
    public static final String PROP_API_BASE = "provision.apiBaseUrl";
    /** System property ProvisionApi reads for the customer-service page. */
    public static final String PROP_CUSTOMER_SERVICE = "provision.customerServiceUrl";
    /** System property ProvisionApi reads for the passport payment list. */
    public static final String PROP_PAYMENT_LIST = "provision.paymentListUrl";

    /** FuncStatus function=1: the SDK in general. */
    public static final int FUNCTION_GENERAL = 1;
    /** FuncStatus function=2: payment. */
    public static final int FUNCTION_PAYMENT = 2;

    /** Status values of the JSON answers ("0" is success everywhere in the SDK). */
    public static final String OK = "0";
    public static final String REFUSED = "1";
    public static final String BAD_PARAM = "2";
    public static final String BAD_VERIFY = "3";
    public static final String UNKNOWN_GAME = "4";

    static final long CODE_TTL_MS = 10 * 60 * 1000L;
    static final long MAIL_TTL_MS = 24 * 60 * 60 * 1000L;
    static final long REVERIFY_WINDOW_MS = 15 * 60 * 1000L;
    static final int MAX_CODE_FAILURES = 5;

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final ProvisionState state = new ProvisionState();
    private HttpServer http;
    private ExecutorService pool;
    private volatile int port = -1;
    private volatile boolean quiet;

    /** A server that knows one game: its id and signing key. More with addGame. */
    public ProvisionServer(String gameId, String signKey) {
        addGame(gameId, signKey);
        state.functions.put(FUNCTION_GENERAL, Boolean.TRUE);
        state.functions.put(FUNCTION_PAYMENT, Boolean.TRUE);
    }

    // ------------------------------------------------------------------ lifecycle

    /** Starts on 127.0.0.1:port (0 picks a free port) and returns the port in use. */
    public synchronized int start(int port) throws IOException {
        if (http != null) {
            throw new IllegalStateException("already started on port " + this.port);
        }
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "provision-server");
            t.setDaemon(true);
            return t;
        });
        s.setExecutor(pool);
        s.createContext("/", this::handle);
        s.start();
        http = s;
        this.port = s.getAddress().getPort();
        log("listening on " + baseUrl());
        return this.port;
    }

    /** Stops the server (in-memory data is kept until the object is dropped). */
    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            http = null;
        }
        if (pool != null) {
            pool.shutdownNow();
            pool = null;
        }
        port = -1;
    }

    public int getPort() {
        return port;
    }

    /** "http://127.0.0.1:PORT/". */
    public String baseUrl() {
        return baseUrl(port);
    }

    public String apiBaseUrl() {
        return baseUrl() + "mobile/";
    }

    public String customerServiceUrl() {
        return baseUrl() + "kf/mobile/";
    }

    public String paymentListUrl() {
        return baseUrl() + "payment/mobile/PaymentList/";
    }

    /** Sets the three provision.* properties to this (started) server. */
    public void pointClientAt() {
        if (port < 0) {
            throw new IllegalStateException("start the server first");
        }
        pointClientAt(port);
    }

    /**
     * Sets provision.apiBaseUrl, provision.customerServiceUrl and provision.paymentListUrl to a
     * server on 127.0.0.1:port. ProvisionApi reads them once, when the class is first loaded.
     */
    public static void pointClientAt(int port) {
        String base = baseUrl(port);
        System.setProperty(PROP_API_BASE, base + "mobile/");
        System.setProperty(PROP_CUSTOMER_SERVICE, base + "kf/mobile/");
        System.setProperty(PROP_PAYMENT_LIST, base + "payment/mobile/PaymentList/");
    }

    /** Removes the three properties again (ProvisionApi then uses its built-in addresses). */
    public static void clearClientProperties() {
        System.clearProperty(PROP_API_BASE);
        System.clearProperty(PROP_CUSTOMER_SERVICE);
        System.clearProperty(PROP_PAYMENT_LIST);
    }

    private static String baseUrl(int port) {
        return "http://127.0.0.1:" + port + "/";
    }

    /** No per-request log lines (SMS / mail lines are still printed). */
    public void setQuiet(boolean quiet) {
        this.quiet = quiet;
    }

    // ------------------------------------------------------------------ configuration

    public void addGame(String gameId, String signKey) {
        synchronized (state) {
            state.gameKeys.put(gameId, signKey);
        }
    }

    /** Adds or replaces a product (price in TWD). */
    public void addProduct(String productId, String name, int price) {
        addProduct(productId, name, price, "TWD");
    }

    public void addProduct(String productId, String name, int price, String currency) {
        synchronized (state) {
            state.products.put(productId, new ProvisionState.Product(productId, name, price, currency));
        }
    }

    /** Empties the catalog (it starts with gem_60, gem_300, gem_1200). */
    public void clearProducts() {
        synchronized (state) {
            state.products.clear();
        }
    }

    public List<String> productIds() {
        synchronized (state) {
            return new ArrayList<String>(state.products.keySet());
        }
    }

    /** Adds a payment-link channel (starts with mycard, card, telecom). */
    public void addPaymentChannel(String channelId, String name) {
        synchronized (state) {
            state.channels.put(channelId, name);
        }
    }

    public void clearPaymentChannels() {
        synchronized (state) {
            state.channels.clear();
        }
    }

    /** FuncStatus switch per function (1 general, 2 payment, any other id too); default on. */
    public void setFunctionEnabled(int function, boolean enabled) {
        synchronized (state) {
            state.functions.put(function, enabled);
        }
    }

    public boolean isFunctionEnabled(int function) {
        synchronized (state) {
            Boolean b = state.functions.get(function);
            return b == null || b;
        }
    }

    // ------------------------------------------------------------------ inspection (tests)

    /** Last code "sent by SMS" to that phone (spacing, dashes, leading zeros ignored), or null. */
    public String lastSmsCode(String country, String mobile) {
        synchronized (state) {
            return state.lastCodes.get("sms:" + ProvisionState.phoneKey(country, mobile));
        }
    }

    /** Last code "mailed" to that address (case-insensitive), or null. */
    public String lastMailCode(String email) {
        synchronized (state) {
            return state.lastCodes.get("mail:" + email.toLowerCase(Locale.ROOT));
        }
    }

    /** Last code sent to "+886 912345678" (a phone with country) or to an email address. */
    public String lastCode(String destination) {
        if (destination.contains("@")) {
            return lastMailCode(destination);
        }
        String d = destination.trim();
        int sp = d.indexOf(' ');
        if (d.startsWith("+") && sp > 0) {
            return lastSmsCode(d.substring(1, sp), d.substring(sp + 1));
        }
        return null;
    }

    /** Every SMS / mail line "sent" so far, oldest first. */
    public List<String> sentMessages() {
        synchronized (state) {
            return new ArrayList<String>(state.outbox);
        }
    }

    public boolean accountExists(String account) {
        synchronized (state) {
            return state.byName.containsKey(account);
        }
    }

    /** Creates a member account directly (as sdkUser/regbind register would). */
    public void createAccount(String account, String password) {
        synchronized (state) {
            if (state.nameTaken(account)) {
                throw new IllegalArgumentException("account exists: " + account);
            }
            state.create(account, "member").setPassword(password);
        }
    }

    /** The account name the device's guest login answers now (null if the device has none). */
    public String deviceAccount(String uuid, String androidId) {
        synchronized (state) {
            ProvisionState.Account a = state.deviceAccount(uuid, androidId);
            return a == null ? null : a.name;
        }
    }

    /** Credited purchases of an account (name or token), oldest first; empty if none/unknown. */
    public List<ProvisionState.Charge> chargeRecords(String account) {
        synchronized (state) {
            ProvisionState.Account a = state.find(account);
            return a == null ? new ArrayList<ProvisionState.Charge>() : new ArrayList<ProvisionState.Charge>(a.charges);
        }
    }

    /** Game roles of an account: sid to role id. */
    public Map<String, String> roles(String account) {
        synchronized (state) {
            Map<String, String> out = new LinkedHashMap<String, String>();
            ProvisionState.Account a = state.find(account);
            if (a != null) {
                for (ProvisionState.Role r : a.roles.values()) {
                    out.put(r.sid, r.roleId);
                }
            }
            return out;
        }
    }

    /** Every PaymentStep report received, oldest first. */
    public List<ProvisionState.StepReport> paymentSteps() {
        synchronized (state) {
            return new ArrayList<ProvisionState.StepReport>(state.steps);
        }
    }

    /** The bound phone as "+country mobile", or null. */
    public String boundPhone(String account) {
        synchronized (state) {
            ProvisionState.Account a = state.find(account);
            return a == null || !a.phoneBound ? null : "+" + a.country + " " + a.mobile;
        }
    }

    /** The account's verified email, or null. */
    public String verifiedEmail(String account) {
        synchronized (state) {
            ProvisionState.Account a = state.find(account);
            return a == null || !a.emailVerified ? null : a.email;
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            String path = ex.getRequestURI().getPath();
            String route = path.toLowerCase(Locale.ROOT);
            while (route.length() > 1 && route.endsWith("/")) {
                route = route.substring(0, route.length() - 1);
            }
            Map<String, String> params = ProvisionSigning.parseForm(ex.getRequestURI().getRawQuery());
            if ("POST".equals(method)) {
                try (InputStream in = ex.getRequestBody()) {
                    params.putAll(ProvisionSigning.parseForm(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
                }
            }
            switch (route) {
                case "/mobile/sdkuser/login":
                case "/mobile/sdkuser/regbind":
                case "/mobile/sdkuser/changepwd":
                case "/mobile/sdkuser/dovalidation":
                case "/mobile/sdkuser/checkvalidate":
                case "/mobile/sdkuser/validationstatus":
                case "/mobile/sdkuser/create":
                case "/mobile/sdkplatform/funcstatus":
                case "/mobile/sdkplatform/paymentstep":
                case "/mobile/sdkplatform/chargerecords":
                case "/mobile/sdkplatform/productlists":
                case "/mobile/sdkpayment/verify":
                case "/payment/mobile/paymentlist": {
                    JsonObject answer;
                    synchronized (state) {
                        answer = api(route, params);
                    }
                    log(method + " " + path + " " + logParams(params) + " -> " + answer.get("status").getAsString()
                            + " " + (answer.has("message") ? answer.get("message").getAsString() : ""));
                    sendJson(ex, answer);
                    return;
                }
                case "/kf/mobile":
                    synchronized (state) {
                        customerServicePage(ex, params);
                    }
                    return;
                case "/payment/mobile/pay":
                    synchronized (state) {
                        paymentPage(ex, params, "POST".equals(method));
                    }
                    return;
                case "/mobile/sdkuser/emailverify":
                    synchronized (state) {
                        emailVerifyPage(ex, params);
                    }
                    return;
                case "/":
                    sendHtml(ex, HttpURLConnection.HTTP_OK, page("Provision server",
                            "<p>Replacement backend of the game SDK (in memory).</p><ul>"
                                    + "<li>API base: " + esc(apiBaseUrl()) + "</li>"
                                    + "<li>Customer service: " + esc(customerServiceUrl()) + "</li>"
                                    + "<li>Payment list: " + esc(paymentListUrl()) + "</li></ul>"));
                    return;
                default:
                    log(method + " " + path + " -> 404");
                    sendHtml(ex, HttpURLConnection.HTTP_NOT_FOUND, page("Not found", "<p>No page at " + esc(path) + "</p>"));
            }
        } catch (Throwable t) {
            log("error: " + t);
            t.printStackTrace(System.out);
            try {
                sendJson(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, fail(REFUSED, "server error: " + t));
            } catch (Throwable ignored) {
                // the exchange may already be answered
            }
        } finally {
            ex.close();
        }
    }

    /** Checks game_id and verify, then answers one API path. Call holding the state lock. */
    private JsonObject api(String route, Map<String, String> p) {
        JsonObject answer = checkSigned(p);
        if (answer == null) {
            switch (route) {
                case "/mobile/sdkuser/login": answer = login(p); break;
                case "/mobile/sdkuser/regbind": answer = regbind(p); break;
                case "/mobile/sdkuser/changepwd": answer = changePassword(p); break;
                case "/mobile/sdkuser/dovalidation": answer = doValidation(p); break;
                case "/mobile/sdkuser/checkvalidate": answer = checkValidate(p); break;
                case "/mobile/sdkuser/validationstatus": answer = validationStatus(p); break;
                case "/mobile/sdkuser/create": answer = createRole(p); break;
                case "/mobile/sdkplatform/funcstatus": answer = funcStatus(p); break;
                case "/mobile/sdkplatform/paymentstep": answer = paymentStep(p); break;
                case "/mobile/sdkplatform/chargerecords": answer = chargeRecordsApi(p); break;
                case "/mobile/sdkplatform/productlists": answer = productLists(p); break;
                case "/mobile/sdkpayment/verify": answer = verifyPurchase(p); break;
                case "/payment/mobile/paymentlist": answer = paymentList(p); break;
                default: answer = fail(BAD_PARAM, "unknown path");
            }
        }
        if (route.equals("/payment/mobile/paymentlist") && !answer.has("paymentlist")) {
            answer.add("paymentlist", new JsonArray());
        }
        // GamePlay only treats "error":"true" as a failed role creation.
        if (route.equals("/mobile/sdkuser/create") && !OK.equals(answer.get("status").getAsString())) {
            answer.addProperty("error", "true");
        }
        return answer;
    }

    /** null when game_id is known and verify matches; otherwise the refusal. */
    private JsonObject checkSigned(Map<String, String> p) {
        String gameId = p.get("game_id");
        String key = gameId == null ? null : state.gameKeys.get(gameId);
        if (key == null) {
            return fail(UNKNOWN_GAME, "未知的遊戲 (game_id)");
        }
        String verify = p.get("verify");
        if (verify == null || verify.isEmpty()) {
            return fail(BAD_VERIFY, "缺少簽章 (verify)");
        }
        if (!ProvisionSigning.isSigned(p, key)) {
            return fail(BAD_VERIFY, "簽章錯誤 (verify)");
        }
        return null;
    }

    // ------------------------------------------------------------------ sdkUser

    private JsonObject login(Map<String, String> p) {
        if (p.containsKey("fb_id") || p.containsKey("fb_token")) {
            String fbId = str(p, "fb_id");
            if (fbId.isEmpty() || str(p, "fb_token").isEmpty()) {
                return fail(BAD_PARAM, "缺少 Facebook 登入資料");
            }
            ProvisionState.Account a = state.byFacebook.get(fbId);
            if (a == null) {
                String name = state.nameTaken("fb_" + fbId) ? state.freeName("fb_") : "fb_" + fbId;
                a = state.create(name, "facebook");
                a.fbId = fbId;
                state.byFacebook.put(fbId, a);
            }
            return loggedIn(a, "登入成功");
        }
        if (p.containsKey("account")) {
            ProvisionState.Account a = state.byName.get(str(p, "account"));
            if (a == null || !a.checkPassword(p.get("password"))) {
                return fail(REFUSED, "帳號或密碼錯誤");
            }
            return loggedIn(a, "登入成功");
        }
        String uuid = str(p, "uuid");
        String androidId = str(p, "android_id");
        if (uuid.isEmpty() && androidId.isEmpty()) {
            return fail(BAD_PARAM, "無法取得裝置識別碼");
        }
        ProvisionState.Account a = state.deviceAccount(uuid, androidId);
        if (a == null) {
            a = state.create(state.freeName("guest"), "guest");
            state.linkDevice(a, uuid, androidId);
        }
        return loggedIn(a, "登入成功");
    }

    /** sdkUser/regbind: without a uuid key it registers, with one it binds the device's guest. */
    private JsonObject regbind(Map<String, String> p) {
        String name = str(p, "account");
        String password = p.get("password");
        if (!name.matches("[^\\s\\p{Cntrl}]{1,64}")) {
            return fail(BAD_PARAM, "帳號格式錯誤");
        }
        if (password == null || password.isEmpty() || password.length() > 128) {
            return fail(BAD_PARAM, "密碼格式錯誤");
        }
        if (!p.containsKey("uuid")) {
            if (state.nameTaken(name)) {
                return fail(REFUSED, "此帳號已被註冊");
            }
            ProvisionState.Account a = state.create(name, "member");
            a.setPassword(password);
            return loggedIn(a, "註冊成功");
        }
        ProvisionState.Account guest = state.deviceAccount(str(p, "uuid"), str(p, "android_id"));
        if (guest == null) {
            return fail(REFUSED, "此裝置尚無遊客帳號，請先以遊客登入");
        }
        if (!guest.isGuest()) {
            return fail(REFUSED, "此裝置的遊客帳號已綁定 " + guest.name);
        }
        if (state.nameTaken(name)) {
            return fail(REFUSED, "此帳號已被註冊");
        }
        // the guest becomes the member account: same uid, roles and charge records
        state.rename(guest, name);
        guest.type = "member";
        guest.setPassword(password);
        return loggedIn(guest, "綁定成功");
    }

    private JsonObject changePassword(Map<String, String> p) {
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        if (!a.hasPassword()) {
            return fail(REFUSED, "此帳號沒有密碼，無法變更");
        }
        if (!a.checkPassword(p.get("password"))) {
            return fail(REFUSED, "原密碼錯誤");
        }
        String newPassword = p.get("new_password");
        if (newPassword == null || newPassword.isEmpty() || newPassword.length() > 128) {
            return fail(BAD_PARAM, "新密碼格式錯誤");
        }
        a.setPassword(newPassword);
        return ok("密碼變更成功");
    }

    /** Sends a code: to a phone (mobile + country, unbind=1 for the bound one) or to an email. */
    private JsonObject doValidation(Map<String, String> p) {
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        String mobile = str(p, "mobile");
        String email = str(p, "email");
        long now = System.currentTimeMillis();
        if (!mobile.isEmpty()) {
            String country = ProvisionState.digits(str(p, "country")).replaceFirst("^0+", "");
            String mobileDigits = ProvisionState.digits(mobile);
            if (country.isEmpty() || country.length() > 4) {
                return fail(BAD_PARAM, "國碼錯誤");
            }
            if (mobileDigits.length() < 6 || mobileDigits.length() > 15) {
                return fail(BAD_PARAM, "手機號碼格式錯誤");
            }
            boolean unbind = "1".equals(p.get("unbind"));
            String purpose;
            if (unbind) {
                if (!a.phoneBound) {
                    return fail(REFUSED, "此帳號尚未綁定手機");
                }
                if (!ProvisionState.phoneKey(a.country, a.mobile).equals(ProvisionState.phoneKey(country, mobile))) {
                    return fail(REFUSED, "手機號碼與綁定資料不符");
                }
                purpose = "unbind";
            } else {
                ProvisionState.Account owner = state.phoneOwner(country, mobile);
                if (owner != null && owner != a) {
                    return fail(REFUSED, "此手機號碼已綁定其他帳號");
                }
                if (a.phoneBound && owner != a && now - a.phoneReverifiedAt > REVERIFY_WINDOW_MS) {
                    return fail(REFUSED, "請先驗證目前綁定的手機號碼");
                }
                purpose = "bind";
            }
            String code = ProvisionState.newCode();
            a.pendingPhone = new ProvisionState.PendingCode(code, purpose, country, mobile, now + CODE_TTL_MS);
            deliver("SMS to +" + country + " " + mobile + ": code " + code,
                    "sms:" + ProvisionState.phoneKey(country, mobile), code);
            JsonObject r = ok("驗證碼已發送");
            JsonObject data = new JsonObject();
            data.addProperty("expires_in", String.valueOf(CODE_TTL_MS / 1000));
            r.add("data", data);
            return r;
        }
        if (!email.isEmpty()) {
            if (!validEmail(email)) {
                return fail(BAD_PARAM, "請輸入格式正確的email");
            }
            ProvisionState.Account owner = state.emailOwner(email);
            if (owner == a) {
                return fail(REFUSED, "此信箱已完成驗證");
            }
            if (owner != null) {
                return fail(REFUSED, "此信箱已綁定其他帳號");
            }
            if (!a.emailVerified) {
                a.email = email; // shown as bound, not verified, until the mail is confirmed
            }
            String code = ProvisionState.newCode();
            a.pendingEmail = new ProvisionState.PendingCode(code, "email", "", email, now + MAIL_TTL_MS);
            Map<String, String> q = new LinkedHashMap<String, String>();
            q.put("account", a.name);
            q.put("email", email);
            q.put("code", code);
            String link = apiBaseUrl() + "sdkUser/EmailVerify/?" + ProvisionSigning.toForm(q);
            deliver("MAIL to " + email + ": code " + code + " (confirm: " + link + ")",
                    "mail:" + email.toLowerCase(Locale.ROOT), code);
            return ok("驗證信已寄出");
        }
        return fail(BAD_PARAM, "請輸入手機號碼或電子信箱");
    }

    /** Checks a code: phone bind / re-verify, phone unbind (unbind=1), or email (email=...). */
    private JsonObject checkValidate(Map<String, String> p) {
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        String code = str(p, "code").trim();
        if (code.isEmpty()) {
            return fail(BAD_PARAM, "請輸入驗證碼");
        }
        String mobile = str(p, "mobile");
        if (mobile.isEmpty() && !str(p, "email").isEmpty()) {
            return checkEmailCode(a, str(p, "email"), code);
        }
        ProvisionState.PendingCode pc = a.pendingPhone;
        if (pc == null) {
            return fail(REFUSED, "請先取得驗證碼");
        }
        boolean unbind = "1".equals(p.get("unbind"));
        if (unbind != "unbind".equals(pc.purpose)) {
            return fail(REFUSED, "驗證類型不符，請重新取得驗證碼");
        }
        String country = str(p, "country").isEmpty() ? pc.country : str(p, "country");
        if (!mobile.isEmpty() && !ProvisionState.phoneKey(country, mobile).equals(ProvisionState.phoneKey(pc.country, pc.target))) {
            return fail(REFUSED, "手機號碼與驗證碼不符，請重新取得驗證碼");
        }
        JsonObject refused = checkCode(pc, code);
        if (refused != null) {
            if (pc.failures >= MAX_CODE_FAILURES || System.currentTimeMillis() > pc.expiresAt) {
                a.pendingPhone = null;
            }
            return refused;
        }
        a.pendingPhone = null;
        if (unbind) {
            a.phoneBound = false;
            a.mobile = "";
            a.country = "";
            a.phoneReverifiedAt = 0;
            return ok("已解除手機綁定");
        }
        ProvisionState.Account owner = state.phoneOwner(pc.country, pc.target);
        if (owner != null && owner != a) {
            return fail(REFUSED, "此手機號碼已綁定其他帳號");
        }
        if (owner == a) {
            // the bound phone passed a code again: it may now be replaced for a while
            a.phoneReverifiedAt = System.currentTimeMillis();
            return ok("手機驗證成功，請設定新的手機號碼");
        }
        a.phoneReverifiedAt = 0;
        a.mobile = pc.target;
        a.country = pc.country;
        a.phoneBound = true;
        return ok("手機綁定成功");
    }

    private JsonObject checkEmailCode(ProvisionState.Account a, String email, String code) {
        ProvisionState.PendingCode pe = a.pendingEmail;
        if (pe == null) {
            return fail(REFUSED, "請先寄發驗證信");
        }
        if (email != null && !email.isEmpty() && !email.equalsIgnoreCase(pe.target)) {
            return fail(REFUSED, "信箱與驗證信不符");
        }
        JsonObject refused = checkCode(pe, code);
        if (refused != null) {
            if (pe.failures >= MAX_CODE_FAILURES || System.currentTimeMillis() > pe.expiresAt) {
                a.pendingEmail = null;
            }
            return refused;
        }
        ProvisionState.Account owner = state.emailOwner(pe.target);
        if (owner != null && owner != a) {
            return fail(REFUSED, "此信箱已綁定其他帳號");
        }
        a.pendingEmail = null;
        a.email = pe.target;
        a.emailVerified = true;
        return ok("信箱驗證成功");
    }

    private static JsonObject checkCode(ProvisionState.PendingCode pc, String code) {
        if (System.currentTimeMillis() > pc.expiresAt) {
            return fail(REFUSED, "驗證碼已過期，請重新取得");
        }
        if (!pc.code.equals(code)) {
            pc.failures++;
            if (pc.failures >= MAX_CODE_FAILURES) {
                return fail(REFUSED, "驗證碼錯誤次數過多，請重新取得");
            }
            return fail(REFUSED, "驗證碼錯誤");
        }
        return null;
    }

    /** data.mobile {auth, mobile, country[, info]} and data.email {auth, email, pending}. */
    private JsonObject validationStatus(Map<String, String> p) {
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        JsonObject mobile = new JsonObject();
        mobile.addProperty("auth", a.phoneBound ? "1" : "0");
        mobile.addProperty("mobile", a.phoneBound ? a.mobile : "");
        mobile.addProperty("country", a.phoneBound ? a.country : "");
        if (!a.phoneBound && a.pendingPhone != null && "bind".equals(a.pendingPhone.purpose)) {
            // PhoneVerifyView (new-user mode) prefills from this nested object
            JsonObject pending = new JsonObject();
            pending.addProperty("mobile", a.pendingPhone.target);
            pending.addProperty("country", a.pendingPhone.country);
            mobile.add("info", pending);
        }
        JsonObject email = new JsonObject();
        email.addProperty("auth", a.emailVerified ? "1" : "0");
        email.addProperty("email", a.email);
        email.addProperty("pending", a.pendingEmail == null ? "" : a.pendingEmail.target);
        JsonObject data = new JsonObject();
        data.add("mobile", mobile);
        data.add("email", email);
        JsonObject r = ok("");
        r.add("data", data);
        return r;
    }

    /** sdkUser/create: the role of account on sid (created once, then answered again). */
    private JsonObject createRole(Map<String, String> p) {
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        String sid = str(p, "sid").isEmpty() ? "0" : str(p, "sid");
        boolean[] created = new boolean[1];
        ProvisionState.Role role = state.roleFor(a, sid, created);
        JsonObject info = new JsonObject();
        info.addProperty("account", a.name);
        info.addProperty("uid", a.uid);
        info.addProperty("sid", sid);
        info.addProperty("role_id", role.roleId);
        info.addProperty("created", created[0] ? "1" : "0");
        JsonObject r = ok(created[0] ? "角色建立成功" : "角色已存在");
        r.add("info", info);
        return r;
    }

    // ------------------------------------------------------------------ SdkPlatform

    private JsonObject funcStatus(Map<String, String> p) {
        int function;
        try {
            function = Integer.parseInt(str(p, "function").trim());
        } catch (NumberFormatException e) {
            return fail(BAD_PARAM, "function 參數錯誤");
        }
        Boolean b = state.functions.get(function);
        boolean on = b == null || b;
        JsonObject data = new JsonObject();
        data.addProperty("function", String.valueOf(function));
        data.addProperty("enabled", on ? "1" : "0");
        JsonObject r = on ? ok("") : fail(REFUSED, function == FUNCTION_PAYMENT ? "儲值功能維護中，請稍後再試" : "服務維護中，請稍後再試");
        r.add("data", data);
        return r;
    }

    private JsonObject paymentStep(Map<String, String> p) {
        if (str(p, "steps").isEmpty()) {
            return fail(BAD_PARAM, "缺少 steps");
        }
        state.steps.add(new ProvisionState.StepReport(str(p, "game_id"), str(p, "account"), str(p, "steps"), str(p, "info")));
        return ok("");
    }

    private JsonObject chargeRecordsApi(Map<String, String> p) {
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        JsonArray data = new JsonArray();
        for (ProvisionState.Charge c : a.charges) {
            data.add(chargeJson(a, c));
        }
        JsonObject r = ok("");
        r.add("data", data);
        return r;
    }

    /** data: [{product_id, name, desc, price, imoney, currency}] (one entry with product_id). */
    private JsonObject productLists(Map<String, String> p) {
        JsonArray data = new JsonArray();
        String only = str(p, "product_id");
        for (ProvisionState.Product pr : state.products.values()) {
            if (only.isEmpty() || only.equals(pr.id)) {
                data.add(productJson(pr));
            }
        }
        JsonObject r = !only.isEmpty() && data.size() == 0 ? fail(REFUSED, "查無此商品") : ok("");
        r.add("data", data);
        return r;
    }

    // ------------------------------------------------------------------ payment

    /** paymentlist: [{name, link, url, channel}], each link a signed page of this server. */
    private JsonObject paymentList(Map<String, String> p) {
        if (Boolean.FALSE.equals(state.functions.get(FUNCTION_PAYMENT))) {
            return fail(REFUSED, "儲值功能維護中，請稍後再試");
        }
        ProvisionState.Account a = state.find(str(p, "account"));
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        ProvisionState.Product product = state.products.get(str(p, "product_id"));
        if (product == null) {
            return fail(REFUSED, "查無此商品");
        }
        String gameId = p.get("game_id");
        String key = state.gameKeys.get(gameId);
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> ch : state.channels.entrySet()) {
            String orderId = state.nextWebOrderId(ch.getKey());
            state.webOrders.put(orderId, new ProvisionState.WebOrder(orderId, a.name, product.id, ch.getKey(),
                    str(p, "sid"), str(p, "to_account"), str(p, "extra")));
            Map<String, String> q = new LinkedHashMap<String, String>();
            q.put("game_id", gameId);
            q.put("account", a.name);
            q.put("product_id", product.id);
            q.put("channel", ch.getKey());
            q.put("order", orderId);
            q.put("time", String.valueOf(System.currentTimeMillis() / 1000));
            q.put("verify", ProvisionSigning.sign(q, key));
            String link = baseUrl() + "payment/mobile/Pay/?" + ProvisionSigning.toForm(q);
            JsonObject entry = new JsonObject();
            entry.addProperty("name", ch.getValue());
            entry.addProperty("link", link);
            entry.addProperty("url", link);
            entry.addProperty("channel", ch.getKey());
            list.add(entry);
        }
        JsonObject r = ok("");
        r.add("paymentlist", list);
        return r;
    }

    /** sdkPayment/verify: signed purchase data of a known product, each orderId credited once. */
    private JsonObject verifyPurchase(Map<String, String> p) {
        String purchaseData = p.get("inapp_purchase_data");
        String signature = str(p, "inapp_data_signature");
        if (purchaseData == null || purchaseData.isEmpty()) {
            return fail(BAD_PARAM, "缺少購買資料");
        }
        if (signature.isEmpty() || !signature.equals(ProvisionSigning.purchaseSignature(purchaseData))) {
            return fail(REFUSED, "購買資料簽章錯誤");
        }
        JsonObject purchase;
        try {
            JsonElement el = JsonParser.parseString(purchaseData);
            if (!el.isJsonObject()) {
                return fail(REFUSED, "購買資料格式錯誤");
            }
            purchase = el.getAsJsonObject();
        } catch (RuntimeException e) {
            return fail(REFUSED, "購買資料格式錯誤");
        }
        String orderId = jsonStr(purchase, "orderId");
        String productId = jsonStr(purchase, "productId");
        if (orderId.isEmpty() || productId.isEmpty()) {
            return fail(REFUSED, "購買資料缺少訂單或商品");
        }
        if (purchase.has("purchaseState") && !"0".equals(jsonStr(purchase, "purchaseState"))) {
            return fail(REFUSED, "訂單未付款");
        }
        String givenProduct = str(p, "product_id");
        if (!givenProduct.isEmpty() && !givenProduct.equals(productId)) {
            return fail(REFUSED, "商品與購買資料不符");
        }
        ProvisionState.Product product = state.products.get(productId);
        if (product == null) {
            return fail(REFUSED, "查無此商品");
        }
        // developer payload: Base64("account|toAccount|serverId|productId|extra") from PaymentView
        String[] payload = decodePayload(jsonStr(purchase, "developerPayload"));
        String accountName = str(p, "account");
        if (accountName.isEmpty() && payload.length > 0) {
            accountName = payload[0];
        }
        ProvisionState.Account a = state.find(accountName);
        if (a == null) {
            return fail(REFUSED, "查無此帳號");
        }
        if (state.creditedOrders.containsKey(orderId)) {
            return fail(REFUSED, "此訂單已入帳");
        }
        ProvisionState.Charge c = new ProvisionState.Charge();
        c.orderId = orderId;
        c.productId = productId;
        c.productName = product.name;
        c.price = product.price;
        c.currency = product.currency;
        c.sid = !str(p, "sid").isEmpty() ? str(p, "sid") : (payload.length > 2 ? payload[2] : "");
        c.toAccount = str(p, "to_account");
        c.extra = !str(p, "extra").isEmpty() ? str(p, "extra") : (payload.length > 4 ? payload[4] : "");
        c.channel = "google_play";
        a.charges.add(c);
        state.creditedOrders.put(orderId, c);
        JsonObject r = ok("儲值成功");
        r.add("data", chargeJson(a, c));
        return r;
    }

    private static String[] decodePayload(String payload) {
        if (payload == null || payload.isEmpty()) {
            return new String[0];
        }
        String text = payload;
        if (!payload.contains("|")) {
            try {
                text = new String(Base64.getDecoder().decode(payload.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                try {
                    text = new String(Base64.getUrlDecoder().decode(payload.trim()), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e2) {
                    text = payload;
                }
            }
        }
        return text.split("\\|", -1);
    }

    // ------------------------------------------------------------------ pages

    private void customerServicePage(HttpExchange ex, Map<String, String> p) throws IOException {
        JsonObject refused = checkSigned(p);
        if (refused != null) {
            sendHtml(ex, HttpURLConnection.HTTP_FORBIDDEN, page("客服中心", "<p>" + esc(refused.get("message").getAsString()) + "</p>"));
            return;
        }
        sendHtml(ex, HttpURLConnection.HTTP_OK, page("客服中心",
                "<p>帳號：" + esc(str(p, "account")) + "</p>"
                        + "<p>伺服器：" + esc(str(p, "sid")) + "</p>"
                        + "<p>請留下您的問題，客服人員將盡快回覆。</p>"));
    }

    private void paymentPage(HttpExchange ex, Map<String, String> all, boolean confirm) throws IOException {
        // only the parameters the link was signed with count
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String k : new String[] {"game_id", "account", "product_id", "channel", "order", "time", "verify"}) {
            if (all.containsKey(k)) {
                p.put(k, all.get(k));
            }
        }
        JsonObject refused = checkSigned(p);
        ProvisionState.WebOrder order = state.webOrders.get(str(p, "order"));
        if (refused == null && (order == null || !order.account.equals(str(p, "account"))
                || !order.productId.equals(str(p, "product_id")) || !order.channel.equals(str(p, "channel")))) {
            refused = fail(REFUSED, "查無此訂單");
        }
        if (refused != null) {
            sendHtml(ex, HttpURLConnection.HTTP_FORBIDDEN, page("儲值", "<p>" + esc(refused.get("message").getAsString()) + "</p>"));
            return;
        }
        ProvisionState.Product product = state.products.get(order.productId);
        ProvisionState.Account a = state.find(order.account);
        String channelName = state.channels.containsKey(order.channel) ? state.channels.get(order.channel) : order.channel;
        if (order.paid) {
            sendHtml(ex, HttpURLConnection.HTTP_OK, page("儲值", "<p>此訂單已完成入帳。</p>"));
            return;
        }
        if (product == null || a == null) {
            sendHtml(ex, HttpURLConnection.HTTP_GONE, page("儲值", "<p>商品或帳號已不存在。</p>"));
            return;
        }
        if (!confirm) {
            StringBuilder hidden = new StringBuilder();
            for (Map.Entry<String, String> e : p.entrySet()) {
                hidden.append("<input type=\"hidden\" name=\"").append(esc(e.getKey())).append("\" value=\"")
                        .append(esc(e.getValue())).append("\">");
            }
            sendHtml(ex, HttpURLConnection.HTTP_OK, page("儲值 - " + channelName,
                    "<p>帳號：" + esc(a.name) + "</p><p>商品：" + esc(product.name) + "</p>"
                            + "<p>金額：" + product.price + " " + esc(product.currency) + "</p>"
                            + "<form method=\"post\">" + hidden + "<button type=\"submit\">確認付款</button></form>"));
            return;
        }
        ProvisionState.Charge c = new ProvisionState.Charge();
        c.orderId = order.orderId;
        c.productId = product.id;
        c.productName = product.name;
        c.price = product.price;
        c.currency = product.currency;
        c.sid = order.sid;
        c.toAccount = order.toAccount;
        c.extra = order.extra;
        c.channel = order.channel;
        a.charges.add(c);
        state.creditedOrders.put(order.orderId, c);
        order.paid = true;
        log("web payment " + order.orderId + " credited to " + a.name + " (" + product.id + ")");
        sendHtml(ex, HttpURLConnection.HTTP_OK, page("儲值", "<p>付款完成，" + esc(product.name) + " 已入帳。</p>"));
    }

    private void emailVerifyPage(HttpExchange ex, Map<String, String> p) throws IOException {
        ProvisionState.Account a = state.find(str(p, "account"));
        JsonObject r = a == null ? fail(REFUSED, "查無此帳號") : checkEmailCode(a, str(p, "email"), str(p, "code").trim());
        boolean verified = OK.equals(r.get("status").getAsString());
        log("GET email verify " + str(p, "email") + " -> " + r.get("message").getAsString());
        sendHtml(ex, verified ? HttpURLConnection.HTTP_OK : HttpURLConnection.HTTP_BAD_REQUEST, page("信箱驗證", "<p>" + esc(r.get("message").getAsString()) + "</p>"));
    }

    // ------------------------------------------------------------------ helpers

    private JsonObject loggedIn(ProvisionState.Account a, String message) {
        JsonObject info = new JsonObject();
        info.addProperty("account", a.name);
        info.addProperty("uid", a.uid);
        info.addProperty("token", a.token);
        // LoginView: only guest "0" is a real account
        info.addProperty("guest", a.isGuest() ? "1" : "0");
        info.addProperty("type", a.type);
        if (a.fbId != null) {
            info.addProperty("fb_id", a.fbId);
        }
        info.addProperty("mobile_auth", a.phoneBound ? "1" : "0");
        info.addProperty("email_auth", a.emailVerified ? "1" : "0");
        JsonObject r = ok(message);
        r.add("info", info);
        return r;
    }

    private static JsonObject productJson(ProvisionState.Product pr) {
        JsonObject o = new JsonObject();
        o.addProperty("product_id", pr.id);
        o.addProperty("name", pr.name);
        o.addProperty("desc", pr.name);
        o.addProperty("price", pr.price);
        o.addProperty("imoney", pr.price);
        o.addProperty("currency", pr.currency);
        return o;
    }

    private static JsonObject chargeJson(ProvisionState.Account a, ProvisionState.Charge c) {
        JsonObject o = new JsonObject();
        o.addProperty("order_id", c.orderId);
        o.addProperty("account", a.name);
        o.addProperty("product_id", c.productId);
        o.addProperty("name", c.productName);
        o.addProperty("price", c.price);
        o.addProperty("imoney", c.price);
        o.addProperty("currency", c.currency);
        o.addProperty("sid", c.sid == null ? "" : c.sid);
        o.addProperty("to_account", c.toAccount == null ? "" : c.toAccount);
        o.addProperty("extra", c.extra == null ? "" : c.extra);
        o.addProperty("channel", c.channel);
        o.addProperty("time", String.valueOf(c.time));
        return o;
    }

    static JsonObject ok(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", OK);
        o.addProperty("message", message);
        return o;
    }

    static JsonObject fail(String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private void deliver(String line, String destinationKey, String code) {
        state.outbox.add(line);
        state.lastCodes.put(destinationKey, code);
        System.out.println(line);
        System.out.flush();
    }

    private static boolean validEmail(String email) {
        return email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private static String str(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v;
    }

    private static String jsonStr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? "" : (e.isJsonPrimitive() ? e.getAsString() : e.toString());
    }

    private static String logParams(Map<String, String> p) {
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, String> e : p.entrySet()) {
            if (e.getKey().equals("verify") || e.getKey().equals("time")) {
                continue;
            }
            String v = e.getKey().contains("password") ? "***" : e.getValue();
            if (v != null && v.length() > 40) {
                v = v.substring(0, 37) + "...";
            }
            sb.append(sb.length() > 1 ? ", " : "").append(e.getKey()).append('=').append(v);
        }
        return sb.append('}').toString();
    }

    private void log(String line) {
        if (!quiet) {
            System.out.println("[provision-server] " + line);
        }
    }

    private static void sendJson(HttpExchange ex, JsonObject body) throws IOException {
        sendJson(ex, HttpURLConnection.HTTP_OK, body);
    }

    private static void sendJson(HttpExchange ex, int code, JsonObject body) throws IOException {
        send(ex, code, "application/json; charset=utf-8", GSON.toJson(body));
    }

    private static void sendHtml(HttpExchange ex, int code, String html) throws IOException {
        send(ex, code, "text/html; charset=utf-8", html);
    }

    private static void send(HttpExchange ex, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body
                + "</body></html>";
    }

    private static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ------------------------------------------------------------------ command line

    /**
     * java -cp gson.jar:classes server.ProvisionServer PORT GAME_ID SIGN_KEY [PRODUCT=NAME:PRICE ...]
     * Product arguments replace the built-in catalog (gem_60, gem_300, gem_1200).
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: server.ProvisionServer PORT GAME_ID SIGN_KEY [PRODUCT_ID=NAME:PRICE ...]");
            System.exit(2);
        }
        ProvisionServer srv = new ProvisionServer(args[1], args[2]);
        if (args.length > 3) {
            srv.clearProducts();
            for (int i = 3; i < args.length; i++) {
                String spec = args[i];
                int eq = spec.indexOf('=');
                int colon = spec.lastIndexOf(':');
                if (eq <= 0 || colon < eq) {
                    System.err.println("bad product (want ID=NAME:PRICE): " + spec);
                    System.exit(2);
                }
                srv.addProduct(spec.substring(0, eq), spec.substring(eq + 1, colon), Integer.parseInt(spec.substring(colon + 1)));
            }
        }
        int port = srv.start(Integer.parseInt(args[0]));
        Runtime.getRuntime().addShutdownHook(new Thread(srv::stop));
        System.out.println("[provision-server] game " + args[1] + ", products " + srv.productIds()
                + ", purchase signature via " + (ProvisionSigning.usesBillingStandIn() ? "billing.BillingHelper.sign" : "local Base64(SHA-256)"));
        System.out.println("[provision-server] point the SDK here with:");
        System.out.println("  -D" + PROP_API_BASE + "=" + baseUrl(port) + "mobile/");
        System.out.println("  -D" + PROP_CUSTOMER_SERVICE + "=" + baseUrl(port) + "kf/mobile/");
        System.out.println("  -D" + PROP_PAYMENT_LIST + "=" + baseUrl(port) + "payment/mobile/PaymentList/");
        Thread.currentThread().join();
    }
}
