package com.netease.npsdk.stub.server;

import com.netease.npsdk.protocol.DeviceInfoChunkBuilder;
import com.netease.npsdk.protocol.NPSdkProtocol;
import com.netease.npsdk.sh.tool.SignatureUtils;
import com.netease.npsdk.utils.IPR;
import com.netease.npsdk.utils.PacketWriter;
import com.netease.npsdk.utils.PacketWriterChunkBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the SDK's account, anti-addiction and pay servers, which cannot be reached here:
 * the packets of the wire format on POST .../fs/service and the JSON endpoints, answered from
 * accounts, sessions, verify codes, real-name records, play time and orders kept in memory. It
 * prints what it does. The app reaches it through the JVM proxy settings (http.proxyHost/Port),
 * so each request line holds the whole URL. An order stays unpaid unless a test calls markPaid.
 */
public class StandInServer {

    /** A login or pay channel of the login config. */
    public static class Item {
        public int type;
        public String name;
        public String param;

        public Item(int type, String name, String param) {
            this.type = type;
            this.name = name;
            this.param = param;
        }
    }

    public static class Account {
        public long id;
        public String account = "";
        public String password = "";
        public String name = "";
        public String session;
        public String ticket;
        /** The phone or e-mail bound to a guest or WeChat/QQ account ("" = none). */
        public String bound = "";
        /** Age from the real-name record; -1 = not verified. */
        public int age = -1;
        public long playedMillis;
        public long lastBeat;
        public LocalDate playDay;
        public String avatar = "";
        /** Roles the game submitted, by "serverId/roleId": {roleName, roleLevel, serverName}. */
        public final Map<String, String[]> roles = new LinkedHashMap<>();
    }

    public static class Order {
        public long userId;
        /** In fen (1/100 yuan), as NPPayInfo.productPrice. */
        public long amount;
        public boolean paid;
        public YearMonth month = YearMonth.now();
    }

    // ---- What a test or run varies (the login config and the rules) ----
    /** LoginInfo.isRealNameAuth: 2 = real-name gate on. */
    public long realNameAuth = 2;
    public final List<Item> loginTypes = new ArrayList<>();
    public final List<Item> payTypes = new ArrayList<>();
    public long agreementVersion = 1;
    public String agreementUrl = "http://qa-portal.example/pass/agreement";
    /** LoginInfo.mType: 0 phone, 1/2 third party, 3 account + password, 4 one-key. */
    public int uiType = 0;
    public int floatView = 0;
    public int payStatus = 0;
    public String downloadUrl = "";
    public String prompt = "";
    public String privacyUrl = "http://qa-portal.example/pass/privacy";
    public long privacyVersion = 1;
    /** JSON {type, version, url} or "" for no announcement. */
    public String notice = "";
    /** JSON {interval} or "". */
    public String loginPrompt = "";
    public String areaCode = "86";
    public long underAgeVersion = 1;
    public String underAgeUrl = "http://qa-portal.example/pass/underage";
    public long pubId = 1001;
    /** Whether minors may play now (the allowed hours). */
    public boolean minorPlayTime = true;
    public long minorDailyMillis = 60 * 60 * 1000L;
    /** Pay limits for minors in fen: single and monthly, for 8-16 and 16-18. */
    public long[] payLimits = {5000, 20000, 10000, 40000};
    /** The avatars a user may choose (NPConst.GET_USER_AVATARS). */
    public final List<String> avatars = new ArrayList<>(List.of("http://qa-pay.example/payserver/bs/avatars/1.png",
            "http://qa-pay.example/payserver/bs/avatars/2.png", "http://qa-pay.example/payserver/bs/avatars/3.png"));

    // ---- State ----
    public final Map<Long, Account> users = new LinkedHashMap<>();
    public final Map<String, Order> orders = new LinkedHashMap<>();
    /** Verify codes sent, by account. */
    public final Map<String, String> codes = new HashMap<>();
    /** Gift codes a run offers, with what each gives; and the "userId code" pairs redeemed. */
    public final Map<String, String> giftCodes = new HashMap<>();
    public final List<String> redeemed = new ArrayList<>();

    private final SecureRandom random = new SecureRandom();
    private final HttpServer http;
    private long nextId = 10001;
    private final List<PacketWriterChunkBuilder> reply = new ArrayList<>();

    public StandInServer(int port) throws IOException {
        String wx = "{\"appId\":\"wx-app\",\"appSecret\":\"wx-secret\",\"mchId\":\"wx-mch\",\"apiKey\":\"wx-key\","
                + "\"callbackUrl\":\"http://qa-pay.example/payserver/wx/notify\"}";
        loginTypes.add(new Item(5, "Guest", ""));
        loginTypes.add(new Item(7, "WeChat", wx));
        loginTypes.add(new Item(3, "E-mail", ""));
        payTypes.add(new Item(2, "Alipay", ""));
        payTypes.add(new Item(5, "WeChat", wx));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
    }

    public void start() {
        http.start();
        log("listening on 127.0.0.1:" + port());
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    private static void log(String s) {
        System.out.println("[stand-in server] " + s);
    }

    // ---- For tests and runs ----

    public synchronized Account addAccount(String account, String password) {
        Account a = new Account();
        a.id = nextId++;
        a.account = account;
        a.password = password;
        a.name = account.isEmpty() ? "Guest" + a.id : account;
        users.put(a.id, a);
        log("account " + a.id + " " + account);
        return a;
    }

    private Account findOrAdd(String account) {
        Account a = find(account);
        return a != null ? a : addAccount(account, "");
    }

    public synchronized Account find(String account) {
        for (Account a : users.values()) {
            if (!account.isEmpty() && (account.equals(a.account) || account.equals(a.bound))) {
                return a;
            }
        }
        return null;
    }

    public synchronized void markPaid(String orderId) {
        orders.get(orderId).paid = true;
        log("order " + orderId + " marked paid by the test");
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        byte[] in = ex.getRequestBody().readAllBytes();
        byte[] out;
        int code = 200;
        try {
            if (path.endsWith("/fs/service")) {
                out = binary(in);
            } else {
                String target = String.valueOf(ex.getRequestHeaders().getFirst("X-NP-Target")).trim();
                JSONObject body = in.length == 0 ? new JSONObject() : new JSONObject(new String(in, StandardCharsets.UTF_8));
                log(ex.getRequestMethod() + " " + path + (path.contains("/bs/account/") ? " " + target : "") + " " + (body.has("idCard") ? "{...}" : body));
                JSONObject resp = json(path, target, body, caller(ex));
                if (resp == null) {
                    code = 404;
                    resp = new JSONObject().put("status", 404).put("message", "not found");
                }
                out = resp.toString().getBytes(StandardCharsets.UTF_8);
                log("  -> " + resp);
            }
        } catch (JSONException | RuntimeException e) {
            log("bad request " + path + ": " + e);
            code = 400;
            out = new byte[0];
        }
        ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** The user with this id and session, or null. */
    private Account signedIn(long id, String session) {
        Account a = users.get(id);
        return a != null && a.session != null && a.session.equals(session) ? a : null;
    }

    /** The user named by the X-NP-UserId / X-NP-SessionId headers, or null. */
    private Account caller(HttpExchange ex) {
        try {
            return signedIn(Long.parseLong(ex.getRequestHeaders().getFirst("X-NP-UserId")), ex.getRequestHeaders().getFirst("X-NP-SessionId"));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private String token() {
        return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
    }

    // ---- Binary requests ----

    /** Starts a response chunk and returns its writer; with a result it begins U16 result, str msg. */
    private PacketWriter answer(int tag) {
        PacketWriterChunkBuilder c = new PacketWriterChunkBuilder(tag);
        reply.add(c);
        return c.getPacketWriter();
    }

    private PacketWriter answer(int tag, int result, String msg) {
        PacketWriter w = answer(tag);
        w.writeU16(result);
        w.writeUTF8WithULEB128Length(msg);
        return w;
    }

    private byte[] binary(byte[] in) {
        reply.clear();
        IPR head = new IPR(in, 0);
        if (head.readI32() != DeviceInfoChunkBuilder.MAGIC) {
            throw new IllegalArgumentException("bad magic");
        }
        Account user = null;
        IPR r = null;
        int tag = -1;
        while (head.getPos() < in.length) {
            int t = head.readU16();
            int len = head.readI32();
            IPR chunk = new IPR(in, head.getPos(), head.getPos() + len);
            head.skip(len);
            if (head.hasError()) {
                throw new IllegalArgumentException("truncated chunk " + t);
            }
            if (t == NPSdkProtocol.SESSION_INFO) {
                user = signedIn(chunk.readU64(), chunk.readUTF8AsStringWithULEB128Length());
            } else if (t != NPSdkProtocol.DEVICE_INFO) {
                tag = t;
                r = chunk;
            }
        }
        log("request " + tag + (user != null ? " from user " + user.id : ""));
        switch (tag) {
            case NPSdkProtocol.LOGIN_CONFIG_REQ:
                loginConfig();
                break;
            case NPSdkProtocol.LOGIN_REQ:
                login(r.readUTF8AsStringWithULEB128Length(), r.readUTF8AsStringWithULEB128Length(), r.readU16());
                break;
            case NPSdkProtocol.AUTO_LOGIN_REQ: {
                Account a = signedIn(r.readU64(), r.readUTF8AsStringWithULEB128Length());
                if (a != null) {
                    loginResp(a);
                } else {
                    answer(NPSdkProtocol.LOGIN_RESP, 20100, "Session expired, please log in again");
                }
                break;
            }
            case NPSdkProtocol.QUICK_REG_REQ: {
                Account a = addAccount("", token().substring(0, 8));
                a.account = a.name;
                PacketWriter w = answer(NPSdkProtocol.QUICK_REG_RESP, 0, "");
                w.writeUTF8WithULEB128Length(a.name);
                w.writeUTF8WithULEB128Length(a.password);
                loginResp(a);
                break;
            }
            case NPSdkProtocol.GET_VERIFY_CODE_REQ:
                getVerifyCode(r.readU8(), r.readUTF8AsStringWithULEB128Length());
                break;
            case NPSdkProtocol.CHECK_VERIFY_CODE_REQ:
                checkVerifyCode(r.readU8(), r.readUTF8AsStringWithULEB128Length(), r.readUTF8AsStringWithULEB128Length(),
                        r.readUTF8AsStringWithULEB128Length(), user);
                break;
            case NPSdkProtocol.REAL_NAME_REG_REQ:
                realNameReg(user, r.readUTF8AsStringWithULEB128Length(), r.readUTF8AsStringWithULEB128Length());
                break;
            case NPSdkProtocol.WX_LOGIN_GET_ACCESS_TOKEN_REQ: {
                r.readUTF8AsStringWithULEB128Length();
                r.readUTF8AsStringWithULEB128Length();
                String code = r.readUTF8AsStringWithULEB128Length();
                // Unlike a real WeChat login, any non-empty code is accepted and every user maps
                // to the same key "wx:wx-openid-1", instead of WeChat exchanging the code for that
                // user's own openid.
                thirdLogin(NPSdkProtocol.WX_LOGIN_GET_ACCESS_TOKEN_RESP, code.isEmpty() ? "" : "wx:wx-openid-1", "WeChat user");
                break;
            }
            case NPSdkProtocol.QQ_LOGIN_GET_USERINFO_REQ: {
                r.readUTF8AsStringWithULEB128Length();
                String openId = r.readUTF8AsStringWithULEB128Length();
                String token = r.readUTF8AsStringWithULEB128Length();
                // The openid and token are taken as given, with no check against QQ, so any
                // non-empty pair logs in.
                thirdLogin(NPSdkProtocol.QQ_LOGIN_GET_USERINFO_RESP, openId.isEmpty() || token.isEmpty() ? "" : "qq:" + openId, "QQ user");
                break;
            }
            case NPSdkProtocol.WEIXIN_GET_PREPAYID_REQ: {
                String prepayId = "wx" + token();
                log("WeChat prepay id " + prepayId + " (WeChat answers the payment; nothing is paid here)");
                PacketWriter w = answer(NPSdkProtocol.WEIXIN_GET_PREPAYID_RESP, 0, "");
                w.writeUTF8WithULEB128Length(prepayId);
                // The prepay id, nonce and sign written here are random tokens, not values issued
                // and signed by WeChat Pay.
                w.writeUTF8WithULEB128Length(String.valueOf(System.currentTimeMillis() / 1000));
                w.writeUTF8WithULEB128Length(token());
                w.writeUTF8WithULEB128Length(token().substring(0, 16));
                break;
            }
            case NPSdkProtocol.ANTI_ADDICTION_QUERY_REQ:
                antiAddiction(user);
                break;
            case NPSdkProtocol.LOGOUT_REQ:
                // the session stays valid: the saved accounts of the login screens log in with it again
                log(user == null ? "  logout without a valid session" : "  user " + user.id + " logged out");
                answer(NPSdkProtocol.LOGOUT_RESP, user == null ? 20100 : 0, user == null ? "Please log in" : "");
                break;
            case NPSdkProtocol.SUBMIT_ROLE_INFO_REQ: {
                String roleId = r.readUTF8AsStringWithULEB128Length();
                String[] role = {r.readUTF8AsStringWithULEB128Length(), r.readUTF8AsStringWithULEB128Length(),
                        r.readUTF8AsStringWithULEB128Length(), r.readUTF8AsStringWithULEB128Length()};
                if (user == null || roleId.isEmpty() || role[2].isEmpty()) {
                    answer(NPSdkProtocol.SUBMIT_ROLE_INFO_RESP, user == null ? 20100 : 10000, user == null ? "Please log in" : "Missing role or server id");
                    break;
                }
                user.roles.put(role[2] + "/" + roleId, new String[]{role[0], role[1], role[3]});
                log("  role " + roleId + " " + role[0] + " level " + role[1] + " on server " + role[2] + " of user " + user.id);
                answer(NPSdkProtocol.SUBMIT_ROLE_INFO_RESP, 0, "");
                break;
            }
            case NPSdkProtocol.PAY_ORDER_REQ:
                payOrder(user, r.readU8(), r.readUTF8AsStringWithULEB128Length(), r.readUTF8AsStringWithULEB128Length(),
                        r.readU64(), r.readUTF8AsStringWithULEB128Length());
                break;
            case NPSdkProtocol.GIFT_CODE_REQ:
                giftCode(user, r.readUTF8AsStringWithULEB128Length());
                break;
            default:
                log("  no answer for request " + tag);
        }
        PacketWriter p = new PacketWriter();
        p.writeI32(DeviceInfoChunkBuilder.MAGIC);
        for (PacketWriterChunkBuilder c : reply) {
            byte[] payload = c.toByteArray();
            p.writeChunk(c.getTag(), payload);
            log("  -> chunk " + c.getTag() + (payload.length >= 2 ? " result " + new IPR(payload, 0).readU16() : ""));
        }
        return p.toByteArray();
    }

    private void loginConfig() {
        PacketWriter w = answer(NPSdkProtocol.LOGIN_CONFIG_RESP);
        w.writeU8(0);
        w.writeUTF8WithULEB128Length("");
        w.writeU64(0);
        w.writeU64(realNameAuth);
        for (List<Item> list : List.of(loginTypes, payTypes)) {
            w.writeU16(list.size());
            for (Item i : list) {
                w.writeI32(i.type);
                w.writeUTF8WithULEB128Length(i.name);
                w.writeUTF8WithULEB128Length("");
                w.writeUTF8WithULEB128Length(i.param);
            }
        }
        w.writeU64(agreementVersion);
        w.writeUTF8WithULEB128Length(agreementUrl);
        w.writeU16(uiType);
        w.writeU16(0);
        w.writeU8(floatView);
        w.writeU8(payStatus);
        w.writeUTF8WithULEB128Length(downloadUrl);
        w.writeUTF8WithULEB128Length(prompt);
        w.writeUTF8WithULEB128Length(privacyUrl);
        w.writeU64(privacyVersion);
        w.writeUTF8WithULEB128Length(notice);
        w.writeUTF8WithULEB128Length(loginPrompt);
        w.writeUTF8WithULEB128Length(areaCode);
        w.writeU64(underAgeVersion);
        w.writeUTF8WithULEB128Length(underAgeUrl);
        w.writeU64(pubId);
        for (int i = 0; i < 3; i++) {
            w.writeUTF8WithULEB128Length("");
        }
    }

    /** LOGIN_REQ: 5 guest, 1 phone + SMS code, 11 one-key, others account + password. */
    private void login(String account, String credential, int type) {
        log("  login type " + type + " account " + account);
        Account a;
        if (type == 5) {
            a = null;
            for (Account g : users.values()) {
                if (g.account.isEmpty() && !credential.isEmpty() && credential.equals(g.session)) {
                    a = g;
                }
            }
            if (a == null) {
                a = addAccount("", "");
            }
        } else if (type == 1) {
            if (account.isEmpty() || !credential.equals(codes.get(account))) {
                answer(NPSdkProtocol.LOGIN_RESP, 20102, "Wrong verification code");
                return;
            }
            codes.remove(account);
            a = findOrAdd(account);
        } else if (type == 11) {
            // the QuickLogin stand-in's access code is the SIM's number, as the carrier would tell it
            JSONObject c;
            try {
                c = new JSONObject(credential);
            } catch (JSONException e) {
                c = new JSONObject();
            }
            String phone = c.optString("accessCode");
            if (c.optString("ydToken").isEmpty() || phone.isEmpty()) {
                answer(NPSdkProtocol.LOGIN_RESP, 20102, "One-key login failed");
                return;
            }
            a = findOrAdd(phone);
        } else {
            a = find(account);
            if (a == null || a.password.isEmpty() || !a.password.equals(credential)) {
                answer(NPSdkProtocol.LOGIN_RESP, 20102, "Wrong account or password");
                return;
            }
        }
        loginResp(a);
    }

    private void openSession(Account a) {
        if (a.session == null) {
            a.session = token();
            a.ticket = token();
        }
        log("  user " + a.id + " logged in");
    }

    private void loginResp(Account a) {
        openSession(a);
        PacketWriter w = answer(NPSdkProtocol.LOGIN_RESP, 0, "");
        w.writeUTF8WithULEB128Length(a.name);
        w.writeU64(a.id);
        w.writeUTF8WithULEB128Length(a.session);
        w.writeU64(System.currentTimeMillis() + 30L * 24 * 3600 * 1000);
        w.writeU16(a.age >= 0 ? 1 : 0);
        w.writeUTF8WithULEB128Length(a.ticket);
        w.writeUTF8WithULEB128Length(a.account);
        w.writeUTF8WithULEB128Length(a.avatar);
        w.writeU16(a.age >= 18 ? 1 : 0);
        w.writeUTF8WithULEB128Length(String.valueOf(a.id));
        w.writeU16(a.password.isEmpty() ? 0 : 1);
    }

    /** Types: 1 phone login/registration, 2 bind phone, 3 phone password reset, 4 bind e-mail, 5 e-mail reset. */
    private void getVerifyCode(int type, String account) {
        Account a = find(account);
        boolean ok = !account.isEmpty() && (a != null || (type != 3 && type != 5));
        // Unlike a real account server, no SMS or e-mail goes out: the code is only kept in codes
        // and printed, which is where AppStart reads it.
        String code = String.format("%06d", random.nextInt(1000000));
        if (ok) {
            codes.put(account, code);
            log("  SMS/e-mail code for " + account + ": " + code);
        }
        PacketWriter w = answer(NPSdkProtocol.GET_VERIFY_CODE_RESP);
        w.writeU8(ok ? 0 : 1);
        w.writeUTF8WithULEB128Length(ok ? "" : "No such account");
        w.writeU8(60);
        w.writeU8(a != null && !a.password.isEmpty() ? 1 : 0);
    }

    private void checkVerifyCode(int type, String account, String code, String password, Account user) {
        if (account.isEmpty() || !code.equals(codes.get(account))) {
            answer(NPSdkProtocol.CHECK_VERIFY_CODE_RESP, 20102, "Wrong verification code");
            return;
        }
        Account a = find(account);
        if ((type == 2 || type == 4) && (user == null || a != null)) {
            answer(NPSdkProtocol.CHECK_VERIFY_CODE_RESP, user == null ? 20100 : 20105, user == null ? "Please log in" : "Already bound");
            return;
        }
        codes.remove(account);
        if (type == 2 || type == 4) {
            user.bound = account;
        } else if (a == null) {
            addAccount(account, password);
        } else if (!password.isEmpty()) {
            a.password = password;
        }
        answer(NPSdkProtocol.CHECK_VERIFY_CODE_RESP, 0, "");
    }

    /** Age on the given day from an 18-character ID number's birth date; -1 when not valid. */
    static int ageOf(String id, LocalDate today) {
        try {
            LocalDate birth = LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return id.length() == 18 && !birth.isAfter(today) ? birth.until(today).getYears() : -1;
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private void realNameReg(Account user, String name, String idNumber) {
        // Unlike a real real-name service, any non-empty name passes, and the ID number is checked
        // only for its length and birth date, never against its holder.
        int age = ageOf(idNumber, LocalDate.now());
        int result = user == null ? 20100 : name.isEmpty() || age < 0 ? 10001 : 0;
        if (result == 0) {
            user.age = age;
            log("  user " + user.id + " verified, age " + age);
        }
        PacketWriter w = answer(NPSdkProtocol.REAL_NAME_REG_RESP);
        w.writeU16(result);
        // fcm 1: a minor outside the hours minors may play
        w.writeU8(result == 0 && age < 18 && !minorPlayTime ? 1 : 0);
        w.writeUTF8WithULEB128Length(result == 0 ? "" : result == 20100 ? "Please log in" : "Invalid name or ID number");
    }

    /**
     * PAY_ORDER: places an unpaid order (type 0 a game order, 1/2 a recharge; the same unpaid order
     * may be placed again) and answers U16 count, then I32 pay type, str parameters for each pay
     * channel of the login config: the Alipay order string, the WeChat pay request, the UnionPay
     * page.
     */
    private void payOrder(Account user, int type, String productId, String name, long fee, String orderId) {
        Order o = orders.get(orderId);
        if (user == null || (o != null && (o.paid || o.userId != user.id))) {
            answer(NPSdkProtocol.PAY_ORDER_RESP, user == null ? 20100 : 30200, user == null ? "Please log in" : "Order already paid");
            return;
        }
        if (o == null) {
            o = new Order();
            o.userId = user.id;
            o.amount = fee;
            orders.put(orderId, o);
        }
        log("  order " + orderId + " of user " + user.id + ", type " + type + ": " + name + " " + productId + ", " + fee + " fen, unpaid");
        String pay = "out_trade_no=" + orderId + "&total_amount=" + fee / 100.0 + "&subject="
                + java.net.URLEncoder.encode(name, StandardCharsets.UTF_8);
        PacketWriter w = answer(NPSdkProtocol.PAY_ORDER_RESP, 0, "");
        w.writeU16(payTypes.size());
        for (Item i : payTypes) {
            w.writeI32(i.type);
            // The Alipay and UnionPay strings carry no signature, and the WeChat request's prepay
            // id and sign are random tokens, whereas these pay channels need order strings that
            // are signed.
            w.writeUTF8WithULEB128Length(i.type == 2 || i.type == 1001 ? pay
                    : i.type == 1002 ? "appid=wx-app&partnerid=wx-mch&prepayid=wx" + token() + "&package=Sign%3DWXPay&noncestr="
                    + token().substring(0, 16) + "&timestamp=" + System.currentTimeMillis() / 1000 + "&sign=" + token()
                    : i.type == 1003 ? "http://qa-pay.example/payserver/dratenor/unionpay?" + pay : "");
        }
    }

    /** GIFT_CODE: the gift of a code each user may redeem once, as the msg of result 0. */
    private void giftCode(Account user, String code) {
        String gift = giftCodes.get(code);
        int result = user == null ? 20100 : gift == null ? 10001 : redeemed.contains(user.id + " " + code) ? 10002 : 0;
        if (result == 0) {
            redeemed.add(user.id + " " + code);
            log("  gift code " + code + " redeemed by user " + user.id);
        }
        answer(NPSdkProtocol.GIFT_CODE_RESP, result, result == 0 ? gift : result == 20100 ? "Please log in"
                : result == 10001 ? "No such gift code" : "Gift code already used");
    }

    /** ANTI_ADDICTION_QUERY: U8 verified, U8 adult, U64 play time left today in ms (-1 for adults). */
    private void antiAddiction(Account user) {
        if (user == null) {
            answer(NPSdkProtocol.ANTI_ADDICTION_QUERY_RESP, 20100, "Please log in");
            return;
        }
        PacketWriter w = answer(NPSdkProtocol.ANTI_ADDICTION_QUERY_RESP, 0, "");
        w.writeU8(user.age >= 0 ? 1 : 0);
        w.writeU8(user.age >= 18 ? 1 : 0);
        long played = LocalDate.now().equals(user.playDay) ? user.playedMillis : 0;
        w.writeU64(user.age >= 18 ? -1 : Math.max(0, minorDailyMillis - played));
    }

    private void thirdLogin(int tag, String key, String nickname) {
        if (key.isEmpty()) {
            answer(tag, 20102, "Authorization failed");
            return;
        }
        Account a = findOrAdd(key);
        a.name = nickname;
        openSession(a);
        answer(tag, 0, "").writeUTF8WithULEB128Length(nickname);
        PacketWriter w = answer(NPSdkProtocol.THIRD_LOGIN_RESP, 0, "");
        w.writeU64(a.id);
        w.writeUTF8WithULEB128Length(a.session);
    }

    // ---- JSON requests ----

    private static JSONObject status(int status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    private JSONObject json(String path, String target, JSONObject body, Account caller) throws JSONException {
        if (path.endsWith("/bs/account/post") && target.equals("/user/realNameCheck")) {
            int age = ageOf(body.optString("idCard"), LocalDate.now());
            if (body.optString("realName").isEmpty() || age < 0) {
                return status(10001, "Invalid name or ID number");
            }
            return status(200, "").put("data", new JSONObject().put("isAdult", age >= 18 ? 1 : 0));
        }
        if (path.endsWith("/bs/account/post") && target.equals("/GameStatus/gameAuth")) {
            return caller == null ? status(20100, "Session expired")
                    : status(200, "").put("data", new JSONObject().put("ticket", caller.ticket));
        }
        if (path.endsWith("/bs/account/get") && target.equals("/user/findSubAccount")) {
            return caller == null ? status(20100, "Session expired")
                    : status(200, "").put("data", caller.bound.isEmpty() ? JSONObject.NULL : caller.bound);
        }
        if (path.endsWith("/GameStatus/startGame") || path.endsWith("/GameStatus/heartBeat")) {
            return gameStatus(body, path.endsWith("/startGame"));
        }
        if (path.endsWith("/GameStatus/payCheck")) {
            return caller == null ? status(20100, "Session expired") : payCheck(caller, Math.round(body.optDouble("payAmount") * 100));
        }
        if (path.endsWith("/statistic")) {
            return status(200, "");
        }
        if (path.endsWith("/bs/avatars")) {
            return status(200, "").put("data", new org.json.JSONArray(avatars));
        }
        return null;
    }

    /** Play time of minors: 140004 bad signature, 140007 no real-name rule, 140008 adult, 140009 outside the hours minors may play, 140010 time used up. */
    private JSONObject gameStatus(JSONObject body, boolean start) throws JSONException {
        Account a = users.get(body.optLong("openId"));
        if (a == null || a.ticket == null
                || !SignatureUtils.signature(a.id, a.ticket).equals(body.optString("appSignature"))) {
            return status(140004, "Signature error");
        }
        if (realNameAuth != 2) {
            return status(140007, "");
        }
        if (a.age >= 18) {
            return status(140008, "");
        }
        long now = System.currentTimeMillis();
        if (!LocalDate.now().equals(a.playDay)) {
            a.playDay = LocalDate.now();
            a.playedMillis = 0;
        } else if (!start) {
            a.playedMillis += Math.min(now - a.lastBeat, 2 * 60 * 1000L);
        }
        a.lastBeat = now;
        if (!minorPlayTime) {
            return status(140009, "Minors may not play at this time");
        }
        // unverified users get the minors' daily time as a trial
        long left = minorDailyMillis - a.playedMillis;
        if (left <= 0) {
            return status(140010, a.age < 0 ? "Guest play time is used up" : "Today's play time is used up");
        }
        return status(200, "").put("data", new JSONObject().put("playedTime", a.playedMillis)
                .put("leftTime", left).put("realName", true));
    }

    /** Pay limits of minors: 140013 under 8, 140014/140015 8-16 single/month, 140016/140017 16-18. */
    private JSONObject payCheck(Account a, long amount) throws JSONException {
        long paid = 0;
        for (Order o : orders.values()) {
            if (o.userId == a.id && o.paid && o.month.equals(YearMonth.now())) {
                paid += o.amount;
            }
        }
        int status = 200;
        long monthLimit = Long.MAX_VALUE;
        if (a.age >= 0 && a.age < 8) {
            status = 140013;
            monthLimit = 0;
        } else if (a.age >= 8 && a.age < 18) {
            int i = a.age < 16 ? 0 : 2;
            monthLimit = payLimits[i + 1];
            status = amount > payLimits[i] ? 140014 + i : paid + amount > monthLimit ? 140015 + i : 200;
        }
        JSONObject data = new JSONObject().put("age", a.age).put("paidAmount", paid / 100.0)
                .put("monthCanPayAmount", monthLimit == Long.MAX_VALUE ? -1 : Math.max(0, monthLimit - paid) / 100.0);
        return status(status, status == 200 ? "" : "Payment over the minors' limit").put("data", data);
    }
}
