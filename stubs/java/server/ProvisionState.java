/*
 * Stands in for the game SDK's backend server (a replacement, in-memory): this part is the data
 * the server keeps - accounts, device guests, Facebook links, roles, verification codes, charge
 * records, products, payment channels and function switches. Nothing is written to disk.
 * Callers synchronize on the ProvisionState instance.
 */
package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** In-memory model of the backend. Not thread-safe by itself: lock the instance. */
public final class ProvisionState {

    static final SecureRandom RANDOM = new SecureRandom();

    /** A member account; guests and Facebook users are accounts too. */
    public static final class Account {
        public String name;
        public final String uid;
        public final String token;
        public final long createdAt = System.currentTimeMillis();
        /** "member", "guest" or "facebook"; a bound guest becomes "member". */
        public String type;
        public String fbId;
        private byte[] salt;
        private String passwordHash;

        // phone
        public String mobile = "";
        public String country = "";
        public boolean phoneBound;
        /** When the bound phone last passed a code check (needed before replacing it). */
        public long phoneReverifiedAt;
        public PendingCode pendingPhone;

        // email
        public String email = "";
        public boolean emailVerified;
        public PendingCode pendingEmail;

        public final Map<String, Role> roles = new LinkedHashMap<String, Role>();
        public final List<Charge> charges = new ArrayList<Charge>();

        Account(String name, String uid, String type) {
            this.name = name;
            this.uid = uid;
            this.type = type;
            this.token = randomHex(16);
        }

        public boolean isGuest() {
            return "guest".equals(type);
        }

        public boolean hasPassword() {
            return passwordHash != null;
        }

        void setPassword(String password) {
            salt = new byte[16];
            RANDOM.nextBytes(salt);
            passwordHash = hash(salt, password);
        }

        boolean checkPassword(String password) {
            return passwordHash != null && password != null
                    && MessageDigest.isEqual(passwordHash.getBytes(StandardCharsets.UTF_8),
                            hash(salt, password).getBytes(StandardCharsets.UTF_8));
        }

        private static String hash(byte[] salt, String password) {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                md.update(salt);
                return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A game role of an account on one server (sid). */
    public static final class Role {
        public final String roleId;
        public final String sid;
        public final long createdAt = System.currentTimeMillis();

        Role(String roleId, String sid) {
            this.roleId = roleId;
            this.sid = sid;
        }
    }

    /** A credited purchase. */
    public static final class Charge {
        public String orderId;
        public String productId;
        public String productName;
        public int price;
        public String currency;
        public String sid;
        public String toAccount;
        public String extra;
        /** "google_play" for sdkPayment/verify, else the payment link's channel id. */
        public String channel;
        public long time = System.currentTimeMillis();
    }

    /** A code sent by SMS or mail and not yet used. */
    public static final class PendingCode {
        public final String code;
        /** "bind" / "unbind" for phones, "email" for mail. */
        public final String purpose;
        /** Phone: country and mobile as sent; email: the address. */
        public final String country;
        public final String target;
        public final long expiresAt;
        public int failures;

        PendingCode(String code, String purpose, String country, String target, long expiresAt) {
            this.code = code;
            this.purpose = purpose;
            this.country = country;
            this.target = target;
            this.expiresAt = expiresAt;
        }
    }

    /** A product of the catalog. */
    public static final class Product {
        public final String id;
        public final String name;
        public final int price;
        public final String currency;

        Product(String id, String name, int price, String currency) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.currency = currency;
        }
    }

    /** One SdkPlatform/PaymentStep report. */
    public static final class StepReport {
        public final String gameId;
        public final String account;
        public final String step;
        public final String info;
        public final long time = System.currentTimeMillis();

        StepReport(String gameId, String account, String step, String info) {
            this.gameId = gameId;
            this.account = account;
            this.step = step;
            this.info = info;
        }

        @Override
        public String toString() {
            return "step " + step + " (" + account + "): " + info;
        }
    }

    /** A pending payment made from a payment link, waiting for the page's confirmation. */
    public static final class WebOrder {
        public final String orderId;
        public final String account;
        public final String productId;
        public final String channel;
        public final String sid;
        public final String toAccount;
        public final String extra;
        public boolean paid;

        WebOrder(String orderId, String account, String productId, String channel, String sid, String toAccount, String extra) {
            this.orderId = orderId;
            this.account = account;
            this.productId = productId;
            this.channel = channel;
            this.sid = sid;
            this.toAccount = toAccount;
            this.extra = extra;
        }
    }

    final Map<String, String> gameKeys = new LinkedHashMap<String, String>();
    final Map<String, Account> byName = new HashMap<String, Account>();
    final Map<String, Account> byToken = new HashMap<String, Account>();
    final Map<String, Account> byUid = new HashMap<String, Account>();
    /** "uuid:<id>" and "aid:<android id>" to the device's guest account (bound or not). */
    final Map<String, Account> byDevice = new HashMap<String, Account>();
    final Map<String, Account> byFacebook = new HashMap<String, Account>();
    /** Google Play order ids and web order ids already credited. */
    final Map<String, Charge> creditedOrders = new HashMap<String, Charge>();
    final Map<String, WebOrder> webOrders = new HashMap<String, WebOrder>();
    final Map<String, Product> products = new LinkedHashMap<String, Product>();
    /** channel id to display name. */
    final Map<String, String> channels = new LinkedHashMap<String, String>();
    final Map<Integer, Boolean> functions = new HashMap<Integer, Boolean>();
    final List<StepReport> steps = new ArrayList<StepReport>();
    /** Every SMS / mail "sent", as logged. */
    final List<String> outbox = new ArrayList<String>();
    /** Destination ("+886 912345678" normalized, or lowercase email) to the last code sent. */
    final Map<String, String> lastCodes = new HashMap<String, String>();
    private int nextUid = 100001;
    private int nextRole = 1;
    private int nextOrder = 1;

    ProvisionState() {
        products.put("gem_60", new Product("gem_60", "60 鑽石", 30, "TWD"));
        products.put("gem_300", new Product("gem_300", "300 鑽石", 150, "TWD"));
        products.put("gem_1200", new Product("gem_1200", "1200 鑽石", 590, "TWD"));
        channels.put("mycard", "MyCard");
        channels.put("card", "信用卡");
        channels.put("telecom", "電信小額付費");
    }

    // ---- accounts ----

    Account find(String nameOrToken) {
        if (nameOrToken == null || nameOrToken.isEmpty()) {
            return null;
        }
        Account a = byName.get(nameOrToken);
        if (a == null) {
            a = byToken.get(nameOrToken);
        }
        if (a == null) {
            a = byUid.get(nameOrToken);
        }
        return a;
    }

    boolean nameTaken(String name) {
        return byName.containsKey(name);
    }

    Account create(String name, String type) {
        Account a = new Account(name, String.valueOf(nextUid++), type);
        byName.put(name, a);
        byToken.put(a.token, a);
        byUid.put(a.uid, a);
        return a;
    }

    void rename(Account a, String newName) {
        byName.remove(a.name);
        a.name = newName;
        byName.put(newName, a);
    }

    /** A free name built from prefix and the next uid (for guest and Facebook accounts). */
    String freeName(String prefix) {
        String base = prefix + nextUid;
        String name = base;
        int n = 1;
        while (byName.containsKey(name)) {
            name = base + "_" + n++;
        }
        return name;
    }

    Account deviceAccount(String uuid, String androidId) {
        Account a = null;
        if (uuid != null && !uuid.isEmpty()) {
            a = byDevice.get("uuid:" + uuid);
        }
        if (a == null && androidId != null && !androidId.isEmpty()) {
            a = byDevice.get("aid:" + androidId);
        }
        if (a != null) {
            linkDevice(a, uuid, androidId);
        }
        return a;
    }

    void linkDevice(Account a, String uuid, String androidId) {
        if (uuid != null && !uuid.isEmpty()) {
            byDevice.put("uuid:" + uuid, a);
        }
        if (androidId != null && !androidId.isEmpty()) {
            byDevice.put("aid:" + androidId, a);
        }
    }

    /** The account that has this phone bound, or null. */
    Account phoneOwner(String country, String mobile) {
        String key = phoneKey(country, mobile);
        for (Account a : byName.values()) {
            if (a.phoneBound && phoneKey(a.country, a.mobile).equals(key)) {
                return a;
            }
        }
        return null;
    }

    /** The account that has this email verified, or null. */
    Account emailOwner(String email) {
        for (Account a : byName.values()) {
            if (a.emailVerified && a.email.equalsIgnoreCase(email)) {
                return a;
            }
        }
        return null;
    }

    Role roleFor(Account a, String sid, boolean[] created) {
        Role r = a.roles.get(sid);
        created[0] = r == null;
        if (r == null) {
            r = new Role(String.valueOf(nextRole++), sid);
            a.roles.put(sid, r);
        }
        return r;
    }

    String nextWebOrderId(String channel) {
        return "W" + System.currentTimeMillis() + String.format("%04d", nextOrder++ % 10000) + "-" + channel;
    }

    // ---- codes ----

    static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }

    /** Same phone whatever the spacing, dashes or leading zeros. */
    static String phoneKey(String country, String mobile) {
        return digits(country).replaceFirst("^0+", "") + "|" + digits(mobile).replaceFirst("^0+", "");
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x & 0xff));
        }
        return sb.toString();
    }
}
