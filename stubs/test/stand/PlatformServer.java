// Stands in for the game platform's HTTP API (accounts, validation codes, payment list and verification), on 127.0.0.1.
package stand;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Form POSTs (and GETs) signed the way PlatformApi.signParams signs them, answered from state kept
 * in memory. A test starts it with the game key it hands to GameProxy.onCreate and points
 * PlatformApi's addresses at baseUrl(), supportUrl() and paymentListUrl().
 */
public class PlatformServer {

    /** The key YouAiSDKHelper.onLoginSuccess decrypts the login's session with. */
    public static final String SESSION_AES_KEY = "YOUR_AES_KEY_16B";

    /** One platform account; mobile, country and email are the verified ones (null when none). */
    public static class Account {
        public final String name;
        public String password;
        public String mobile;
        public String country;
        public String email;
        /** Parts the validation status leaves out of its reply: "email", "mobile.info". */
        public final Set<String> withheld = new HashSet<>();

        Account(String name, String password) {
            this.name = name;
            this.password = password;
        }
    }

    private final String gameKey;
    private final String sessionAesKey;
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Random random = new Random();
    private HttpServer server;

    private final Map<String, Account> accounts = new HashMap<>();
    private final Set<String> guests = new HashSet<>();
    private final Map<String, String> devices = new HashMap<>();      // android_id|advertising_id -> account
    private final Map<String, String> pendingCodes = new HashMap<>(); // account|mobile or email -> code
    private final Map<String, String> pendingEmails = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<Integer, String> closedFunctions = new HashMap<>();
    private final List<Map<String, String>> products = new ArrayList<>();
    private final Map<String, String> paymentMethods = new LinkedHashMap<>(); // code -> name
    private final Map<String, List<Map<String, String>>> chargeRecords = new HashMap<>();
    private final Set<String> creditedOrders = new HashSet<>();
    private final List<Map<String, String>> roles = new ArrayList<>();
    private final List<Map<String, String>> purchases = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<>();

    public PlatformServer(String gameKey) {
        this(gameKey, SESSION_AES_KEY);
    }

    /** A session key other than the code's makes every login's session undecryptable. */
    public PlatformServer(String gameKey, String sessionAesKey) {
        this.gameKey = gameKey;
        this.sessionAesKey = sessionAesKey;
    }

    public PlatformServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private String root() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String baseUrl() {
        return root() + "mobile/";
    }

    public String supportUrl() {
        return root() + "kf/mobile/";
    }

    public String paymentListUrl() {
        return root() + "payment/mobile/PaymentList/";
    }

    // ---- what a test sets up ----

    public synchronized Account addAccount(String name, String password) {
        Account account = new Account(name, password);
        accounts.put(name, account);
        return account;
    }

    /** A guest for the device ids PlatformApi sends (BaseMethod.getAndroidId(), BaseMethod.advertisingId). */
    public synchronized String addGuest(String androidId, String advertisingId) {
        return guestFor(androidId + "|" + advertisingId);
    }

    public synchronized void addProduct(String productId, String imoney, String desc) {
        Map<String, String> product = new LinkedHashMap<>();
        product.put("product_id", productId);
        product.put("imoney", imoney);
        product.put("desc", desc);
        products.add(product);
    }

    /** A web payment the PaymentList offers; its link opens this server's page for code. */
    public synchronized void addPaymentMethod(String name, String code) {
        paymentMethods.put(code, name);
    }

    /** type "1" is a completed charge, "0" a failed one. */
    public synchronized void addChargeRecord(String account, String channel, String serverId, String money, String type) {
        Map<String, String> record = new LinkedHashMap<>();
        record.put("channel", channel);
        record.put("server_id", serverId);
        record.put("time", new SimpleDateFormat("M/d").format(new Date()));
        record.put("money", money);
        record.put("type", type);
        chargeRecords.computeIfAbsent(account, k -> new ArrayList<>()).add(record);
    }

    /** Closes a function (1 member center, 2 payment) with the message FuncStatus answers; null opens it. */
    public synchronized void closeFunction(int function, String message) {
        if (message == null) {
            closedFunctions.remove(function);
        } else {
            closedFunctions.put(function, message);
        }
    }

    // ---- what a test reads ----

    public synchronized Account account(String name) {
        return accounts.get(name);
    }

    /** The last code sent by SMS to a mobile number or by mail to an address. */
    public synchronized String lastCode(String mobileOrEmail) {
        return lastCodes.get(mobileOrEmail);
    }

    /** Every request's fields, by endpoint: "sdkUser/login", "SdkPlatform/PaymentStep", "PaymentList", "Pay", "support". */
    public synchronized List<Map<String, String>> requests(String endpoint) {
        return new ArrayList<>(requests.getOrDefault(endpoint, Collections.emptyList()));
    }

    /** Roles created: account and sid. */
    public synchronized List<Map<String, String>> roles() {
        return new ArrayList<>(roles);
    }

    /** Purchases verified and credited: account, to_account, sid, product_id, order_id, extra. */
    public synchronized List<Map<String, String>> purchases() {
        return new ArrayList<>(purchases);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> fields = new HashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), fields);
        parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), fields);
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        int code = 200;
        String type = "application/json";
        String body;
        synchronized (this) {
            if (path.startsWith("mobile/")) {
                String endpoint = path.substring("mobile/".length());
                requests.computeIfAbsent(endpoint, k -> new ArrayList<>()).add(fields);
                Map<String, Object> answer = signed(fields) ? api(endpoint, fields) : fail("1", "verify failed");
                if (answer == null) {
                    code = 404;
                    answer = fail("1", "no such api");
                } else if (endpoint.equals("sdkUser/create") && !"0".equals(answer.get("status"))) {
                    answer.put("error", "true");
                }
                body = gson.toJson(answer);
            } else if (path.equals("payment/mobile/PaymentList")) {
                requests.computeIfAbsent("PaymentList", k -> new ArrayList<>()).add(fields);
                body = gson.toJson(signed(fields) ? paymentList(fields) : fail("1", "verify failed"));
            } else if (path.startsWith("payment/mobile/Pay/") && paymentMethods.containsKey(path.substring(19))) {
                requests.computeIfAbsent("Pay", k -> new ArrayList<>()).add(fields);
                type = "text/html";
                body = "<html><body><h1>" + paymentMethods.get(path.substring(19)) + "</h1><p>"
                        + fields.get("account") + " " + fields.get("product_id") + "</p></body></html>";
            } else if (path.equals("kf/mobile")) {
                requests.computeIfAbsent("support", k -> new ArrayList<>()).add(fields);
                type = "text/html";
                code = signed(fields) ? 200 : 403;
                body = "<html><body>" + (code == 200 ? "Customer service for " + fields.get("account") : "verify failed") + "</body></html>";
            } else {
                code = 404;
                type = "text/plain";
                body = "not found";
            }
        }
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
        exchange.sendResponseHeaders(code, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
    }

    private Map<String, Object> api(String endpoint, Map<String, String> p) {
        String name = p.get("account");
        Account account = name == null ? null : accounts.get(name);
        switch (endpoint) {
            case "sdkUser/login":
                if (p.containsKey("fb_id") || p.containsKey("fb_token")) {
                    if (blank(p.get("fb_id")) || blank(p.get("fb_token"))) return fail("2", "Facebook sign-in failed");
                    String fbAccount = "fb_" + p.get("fb_id");
                    if (!accounts.containsKey(fbAccount)) addAccount(fbAccount, null);
                    return loggedIn(fbAccount, "0", p);
                }
                if (p.containsKey("password")) {
                    if (account == null || account.password == null || !account.password.equals(p.get("password"))) {
                        return fail("2", "wrong account or password");
                    }
                    return loggedIn(name, "0", p);
                }
                String user = guestFor(device(p));
                return loggedIn(user, guests.contains(user) ? "1" : "0", p);
            case "sdkUser/regbind":
                if (blank(name) || blank(p.get("password"))) return fail("1", "account and password are required");
                if (account != null) return fail("3", "account already exists");
                if (p.containsKey("uuid")) {
                    String guest = devices.get(device(p));
                    if (guest == null || !guests.contains(guest)) return fail("2", "no guest to bind on this device");
                    devices.put(device(p), name);
                }
                addAccount(name, p.get("password"));
                return loggedIn(name, "0", p);
            case "sdkUser/ChangePwd":
                if (account == null || account.password == null || !account.password.equals(p.get("password"))) {
                    return fail("2", "wrong account or password");
                }
                if (blank(p.get("new_password"))) return fail("1", "new password is required");
                account.password = p.get("new_password");
                return ok();
            case "sdkUser/create":
                if (account == null) return fail("2", "unknown account");
                Map<String, String> role = new LinkedHashMap<>();
                role.put("account", name);
                role.put("sid", p.get("sid"));
                roles.add(role);
                Map<String, Object> created = ok();
                created.put("info", role);
                return created;
            case "sdkUser/ValidationStatus": {
                if (account == null) return fail("2", "unknown account");
                Map<String, Object> mobile = new LinkedHashMap<>();
                mobile.put("auth", account.mobile == null ? "0" : "1");
                if (account.mobile == null) {
                    mobile.put("info", "false");
                } else {
                    Map<String, Object> number = new LinkedHashMap<>();
                    number.put("mobile", account.mobile);
                    number.put("country", Integer.valueOf(account.country));
                    mobile.put("info", number);
                }
                if (account.withheld.contains("mobile.info")) mobile.remove("info");
                Map<String, Object> email = new LinkedHashMap<>();
                email.put("auth", account.email == null ? "0" : "1");
                email.put("info", account.email == null ? "false" : account.email);
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("mobile", mobile);
                if (!account.withheld.contains("email")) data.put("email", email);
                Map<String, Object> status = ok();
                status.put("data", data);
                return status;
            }
            case "sdkUser/DoValidation": {
                if (account == null) return fail("2", "unknown account");
                String mobile = p.get("mobile");
                String email = p.get("email");
                String target;
                if (!blank(mobile)) {
                    if (p.containsKey("unbind") && !mobile.equals(account.mobile)) return fail("4", "this mobile is not bound");
                    target = mobile;
                } else if (!blank(email) && email.indexOf('@') > 0) {
                    pendingEmails.put(name, email);
                    target = email;
                } else {
                    return fail("1", "a mobile number or an email is required");
                }
                String code = String.format("%06d", random.nextInt(1000000));
                pendingCodes.put(name + "|" + target, code);
                lastCodes.put(target, code);
                return ok();
            }
            case "sdkUser/CheckValidate": {
                if (account == null) return fail("2", "unknown account");
                String mobile = p.get("mobile");
                String target = mobile != null ? mobile : pendingEmails.get(name);
                String code = target == null ? null : pendingCodes.get(name + "|" + target);
                if (code == null || !code.equals(p.get("code"))) return fail("4", "wrong verification code");
                pendingCodes.remove(name + "|" + target);
                if (mobile == null) {
                    account.email = pendingEmails.remove(name);
                } else if (p.containsKey("unbind")) {
                    account.mobile = null;
                    account.country = null;
                } else {
                    account.mobile = mobile;
                    account.country = p.get("country");
                }
                return ok();
            }
            case "SdkPlatform/FuncStatus": {
                int function = Integer.parseInt(p.getOrDefault("function", "0"));
                String closed = closedFunctions.get(function);
                Map<String, Object> status = closed == null ? ok() : fail("6", closed);
                Map<String, String> data = new LinkedHashMap<>();
                data.put("function", String.valueOf(function));
                data.put("open", closed == null ? "1" : "0");
                status.put("data", data);
                return status;
            }
            case "SdkPlatform/PaymentStep":
                return ok();
            case "SdkPlatform/ChargeRecords": {
                if (account == null) return fail("2", "unknown account");
                Map<String, Object> records = ok();
                records.put("data", chargeRecords.getOrDefault(name, Collections.emptyList()));
                return records;
            }
            case "SdkPlatform/ProductLists": {
                List<Map<String, String>> found = new ArrayList<>();
                for (Map<String, String> product : products) {
                    if (p.get("product_id") == null || p.get("product_id").equals(product.get("product_id"))) found.add(product);
                }
                if (found.isEmpty() && p.get("product_id") != null) return fail("2", "unknown product");
                Map<String, Object> list = ok();
                list.put("data", found);
                return list;
            }
            case "sdkPayment/verify":
                return verify(p, account);
            default:
                return null;
        }
    }

    private Map<String, Object> verify(Map<String, String> p, Account account) {
        if (closedFunctions.containsKey(2)) return fail("6", closedFunctions.get(2));
        if (p.get("account") != null && account == null) return fail("2", "unknown account");
        JsonObject purchase;
        try {
            purchase = JsonParser.parseString(p.get("inapp_purchase_data")).getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("1", "unreadable purchase data");
        }
        if (blank(p.get("inapp_data_signature"))) return fail("1", "purchase signature missing");
        String sku = purchase.has("productId") ? purchase.get("productId").getAsString() : null;
        String order = purchase.has("orderId") ? purchase.get("orderId").getAsString()
                : purchase.has("purchaseToken") ? purchase.get("purchaseToken").getAsString() : null;
        if (sku == null || order == null) return fail("1", "purchase data lacks productId or orderId");
        if (p.get("product_id") != null && !p.get("product_id").equals(sku)) return fail("1", "product does not match the purchase");
        if (creditedOrders.add(order)) {
            Map<String, String> credited = new LinkedHashMap<>();
            credited.put("account", p.get("account"));
            credited.put("to_account", p.get("to_account"));
            credited.put("sid", p.get("sid"));
            credited.put("product_id", sku);
            credited.put("order_id", order);
            credited.put("extra", p.get("extra"));
            purchases.add(credited);
            String owner = p.get("account") != null ? p.get("account") : p.get("to_account");
            if (owner != null && accounts.containsKey(owner)) {
                String money = null;
                for (Map<String, String> product : products) {
                    if (sku.equals(product.get("product_id"))) money = product.get("imoney");
                }
                addChargeRecord(owner, "Google", p.get("sid"), money, "1");
            }
        }
        Map<String, Object> answer = ok();
        Map<String, String> info = new LinkedHashMap<>();
        info.put("order_id", order);
        info.put("product_id", sku);
        answer.put("info", info);
        return answer;
    }

    private Map<String, Object> paymentList(Map<String, String> p) {
        if (!accounts.containsKey(p.get("account"))) return fail("2", "unknown account");
        if (closedFunctions.containsKey(2)) return fail("6", closedFunctions.get(2));
        List<Map<String, String>> list = new ArrayList<>();
        for (Map.Entry<String, String> method : paymentMethods.entrySet()) {
            Map<String, String> item = new LinkedHashMap<>();
            item.put("name", method.getValue());
            item.put("link", root() + "payment/mobile/Pay/" + method.getKey() + "/?account=" + encode(p.get("account"))
                    + "&to_account=" + encode(p.get("to_account")) + "&sid=" + encode(p.get("sid"))
                    + "&product_id=" + encode(p.get("product_id")));
            list.add(item);
        }
        Map<String, Object> answer = ok();
        answer.put("paymentlist", list);
        return answer;
    }

    private String guestFor(String device) {
        String user = devices.get(device);
        if (user == null) {
            user = "guest_" + (guests.size() + 1);
            addAccount(user, null);
            guests.add(user);
            devices.put(device, user);
        }
        return user;
    }

    /** A device is the android_id and advertising_id that guest login and bind send. */
    private static String device(Map<String, String> p) {
        return p.get("android_id") + "|" + p.get("advertising_id");
    }

    private Map<String, Object> loggedIn(String account, String guest, Map<String, String> p) {
        Map<String, String> info = new LinkedHashMap<>();
        info.put("account", account);
        info.put("guest", guest);
        Map<String, Object> answer = ok();
        answer.put("info", info);
        answer.put("session", session(p.get("game_id") + "|" + account + "|"));
        return answer;
    }

    /**
     * The prefix and the time, encrypted. The code's key decrypts about one in 250 sessions made
     * with another key into garbage rather than failing; with another key such a time is passed over.
     */
    private String session(String prefix) {
        for (long time = System.currentTimeMillis(); ; time++) {
            String session = encrypt(prefix + time);
            if (SESSION_AES_KEY.equals(sessionAesKey) || !decryptsWithCodeKey(session)) {
                return session;
            }
        }
    }

    private static boolean decryptsWithCodeKey(String session) {
        try {
            cipher(Cipher.DECRYPT_MODE, SESSION_AES_KEY).doFinal(Base64.getDecoder().decode(session));
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** AES/ECB/PKCS5Padding with the 16 UTF-8 bytes of the key, Base64 (standard alphabet, padded, no line breaks). */
    private String encrypt(String plain) {
        try {
            return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, sessionAesKey).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Cipher cipher(int mode, String key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
        return cipher;
    }

    /** PlatformApi.signParams: fields but verify sorted by name, "k=v" joined by '&', the game key appended, MD5 in lower-case hex. */
    private boolean signed(Map<String, String> p) {
        List<String> keys = new ArrayList<>(p.keySet());
        keys.remove("verify");
        Collections.sort(keys);
        StringBuilder buf = new StringBuilder();
        for (String key : keys) {
            if (buf.length() > 0) buf.append('&');
            buf.append(key).append('=').append(p.get(key));
        }
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(buf.append(gameKey).toString().getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString().equals(p.get("verify"));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseForm(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private static String encode(String value) {
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static boolean blank(String s) {
        return s == null || s.isEmpty();
    }

    private static Map<String, Object> ok() {
        return fail("0", "ok");
    }

    private static Map<String, Object> fail(String status, String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("status", status);
        answer.put("message", message);
        return answer;
    }
}
