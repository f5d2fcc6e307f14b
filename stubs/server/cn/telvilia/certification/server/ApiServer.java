// A stand-in for the app's API server, for tests and the start command: the same endpoints and
// reply shapes as the real one, with real state (accounts, sessions, review statuses, uploaded
// packages) kept in memory. JDK only; its images and address tree come from stubs/server-data/.
package cn.telvilia.certification.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

public final class ApiServer {
    /** The keys of a user's info, in the order the replies give them. */
    public static final String[] INFO_KEYS = {"uid", "name", "idNumber", "mobile", "live", "unit", "belonging"};
    private static final long MAX_BODY = 256L * 1024 * 1024;
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final String name;
        final byte[] salt;
        final byte[] hash;
        final Map<String, String> info = new LinkedHashMap<>();
        int status;            // 0 no video, 1 under review, 2 passed, 3 failed
        byte[] pkg;            // last uploaded package
        String valid;          // the "valid" sent with it

        Account(String name, String pwd, String uid) {
            this.name = name;
            this.salt = new byte[16];
            RANDOM.nextBytes(salt);
            this.hash = hash(salt, pwd);
            for (String k : INFO_KEYS) info.put(k, "");
            info.put("uid", uid);
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final Path dataDir;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // session key -> account name
    private int nextUid = 10001;
    private int advertising = 3, prompt = 7, recording = 10, advertisingList = 5;
    private String version = "1.0";

    private ApiServer(HttpServer http, Path dataDir) {
        this.http = http;
        this.dataDir = dataDir;
        this.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
    }

    /** Starts on 127.0.0.1:port (0 = a free port), data from -Dcertification.serverData or stubs/server-data. */
    public static ApiServer start(int port) throws IOException {
        String prop = System.getProperty("certification.serverData");
        return start(port, Paths.get(prop != null ? prop : "stubs/server-data"));
    }

    public static ApiServer start(int port, Path dataDir) throws IOException {
        if (!Files.isRegularFile(dataDir.resolve("address.json"))) {
            throw new IOException("no address.json in the server data folder " + dataDir.toAbsolutePath());
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http, dataDir);
        http.createContext("/", server::handle);
        http.setExecutor(server.pool);
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- settings and staff work ----

    public synchronized void setConfig(int advertising, int prompt, int recording, int advertisingList) {
        this.advertising = advertising;
        this.prompt = prompt;
        this.recording = recording;
        this.advertisingList = advertisingList;
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** The review outcome (staff work): 0..3, usually 2 passed or 3 failed. */
    public synchronized void setStatus(String userName, int status) {
        if (status < 0 || status > 3) throw new IllegalArgumentException("status must be 0..3: " + status);
        Account a = accounts.get(userName);
        if (a == null) throw new IllegalArgumentException("no account " + userName);
        a.status = status;
    }

    // ---- getters for tests ----

    /** The account's review status, or -1 when there is no such account. */
    public synchronized int status(String name) {
        Account a = accounts.get(name);
        return a == null ? -1 : a.status;
    }

    /** A copy of the account's info (keys INFO_KEYS), or null when there is no such account. */
    public synchronized Map<String, String> info(String name) {
        Account a = accounts.get(name);
        return a == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(a.info));
    }

    public synchronized boolean hasAccount(String name) {
        return accounts.containsKey(name);
    }

    public synchronized byte[] uploadedPackage(String name) {
        Account a = accounts.get(name);
        return a == null || a.pkg == null ? null : a.pkg.clone();
    }

    public synchronized String uploadedValid(String name) {
        Account a = accounts.get(name);
        return a == null ? null : a.valid;
    }

    public synchronized boolean hasSession(String sessionKey) {
        return sessions.containsKey(sessionKey);
    }

    public synchronized int sessionCount() {
        return sessions.size();
    }

    /** The MD5 (lowercase hex) of the splash image: what auth_video/advertising compares against. */
    public String splashVersion() throws IOException {
        return md5(Files.readAllBytes(dataDir.resolve("splash.jpg")));
    }

    /** The MD5 (lowercase hex) of the address data file: the version statuses/get_address gives. */
    public String addressVersion() throws IOException {
        return md5(Files.readAllBytes(dataDir.resolve("address.json")));
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String raw = ex.getRequestURI().toString();     // getPath() would read "//a/b" as authority "a"
            if (raw.matches("(?i)https?://.*")) raw = raw.replaceFirst("(?i)https?://[^/?]*", "");
            int cut = raw.indexOf('?');
            String query = cut < 0 ? "" : raw.substring(cut + 1);
            String path = (cut < 0 ? raw : raw.substring(0, cut)).replaceAll("/+", "/").replaceAll("^/|/$", "");
            if (path.startsWith("files/")) {
                serveFile(ex, path.substring("files/".length()));
                return;
            }
            int code = 200;
            String reply;
            try {
                Map<String, String> params = new HashMap<>();
                Map<String, byte[]> parts = new HashMap<>();
                parseForm(query, params);
                byte[] body = readBody(ex);
                String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
                if (type.toLowerCase().startsWith("multipart/form-data")) {
                    parseMultipart(body, type, params, parts);
                } else if (body.length > 0) {
                    parseForm(new String(body, StandardCharsets.UTF_8), params);
                }
                reply = dispatch(path, params, parts);
                if (reply == null) {
                    code = 404;
                    reply = error("接口不存在");
                }
            } catch (IllegalArgumentException e) {
                reply = error("请求格式错误");
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                code = 500;
                reply = error("服务器错误");
            }
            send(ex, code, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** Returns the JSON reply, or null for an unknown path. */
    private String dispatch(String path, Map<String, String> p, Map<String, byte[]> parts) throws IOException {
        String base = baseUrl();
        switch (path) {
            case "account/reg": return register(p.get("name"), p.get("pwd"), p.get("info"));
            case "account/login": return login(p.get("name"), p.get("pwd"));
            case "account/out": return logout(p.get("session_key"));
            case "user/auth_result": {
                synchronized (this) {
                    Account a = bySession(p.get("session_key"));
                    return a == null ? error("请重新登录") : ok() + ",\"status\":" + a.status + "}";
                }
            }
            case "user/info": {
                synchronized (this) {
                    Account a = bySession(p.get("session_key"));
                    return a == null ? error("请重新登录") : ok() + ",\"info\":" + object(a.info) + "}";
                }
            }
            case "user/update_info": return updateInfo(p.get("session_key"), p.get("info"));
            case "auth_video/config": {
                synchronized (this) {
                    return ok() + ",\"param\":{\"advertising\":" + advertising + ",\"prompt\":" + prompt
                            + ",\"recording\":" + recording + ",\"advertising_list\":" + advertisingList
                            + ",\"upload_url\":" + str(base + "//auth_video/upload_video") + "}}";
                }
            }
            case "auth_video/advertising":
                if (splashVersion().equals(p.get("version"))) return error("已是最新首页");
                return ok() + ",\"url\":" + str(base + "/files/splash.jpg") + "}";
            case "auth_video/advertising_list": {
                List<String> urls = new ArrayList<>();
                for (String f : adImages()) urls.add(str(base + "/files/" + f));
                if (urls.isEmpty()) return error("暂无广告");
                return ok() + ",\"url\":[" + String.join(",", urls) + "]}";
            }
            case "auth_video/version": {
                synchronized (this) {
                    return ok() + ",\"version\":" + str(version) + ",\"url\":" + str(base + "/files/app.apk") + "}";
                }
            }
            case "auth_video/upload_video": return upload(p.get("session_key"), p.get("valid"), parts.get("package"));
            case "statuses/get_address": {
                byte[] data = Files.readAllBytes(dataDir.resolve("address.json"));
                String md5 = md5(data);
                String tree = md5.equals(p.get("version")) ? "[]"
                        : new String(data, StandardCharsets.UTF_8).replace("\uFEFF", "").trim();
                return ok() + ",\"version\":" + str(md5) + ",\"data\":" + tree + "}";
            }
            case "staff/set_status": {
                int status;
                try {
                    status = Integer.parseInt(String.valueOf(p.get("status")).trim());
                } catch (NumberFormatException e) {
                    return error("状态无效");
                }
                if (status < 0 || status > 3) return error("状态无效");
                synchronized (this) {
                    if (!accounts.containsKey(p.get("name"))) return error("用户不存在");
                    setStatus(p.get("name"), status);
                    return ok() + "}";
                }
            }
            default: return null;
        }
    }

    private synchronized String register(String name, String pwd, String infoJson) {
        if (name == null || name.isEmpty()) return error("用户名不能为空");
        if (pwd == null || pwd.isEmpty()) return error("密码不能为空");
        Map<String, String> info;
        try {
            info = infoJson == null || infoJson.trim().isEmpty() ? Map.of() : parseFlatObject(infoJson);
        } catch (IllegalArgumentException e) {
            return error("用户信息格式错误");
        }
        if (accounts.containsKey(name)) return error("用户名已存在");
        Account a = new Account(name, pwd, String.valueOf(nextUid++));
        mergeInfo(a, info);
        accounts.put(name, a);
        return ok() + ",\"session_key\":" + str(newSession(name)) + "}";
    }

    private synchronized String login(String name, String pwd) {
        Account a = name == null ? null : accounts.get(name);
        if (a == null || pwd == null || !MessageDigest.isEqual(a.hash, hash(a.salt, pwd))) {
            return error("用户名或密码错误");
        }
        return ok() + ",\"session_key\":" + str(newSession(name)) + "}";
    }

    private synchronized String logout(String key) {
        if (bySession(key) == null) return error("请重新登录");
        sessions.remove(key);
        return ok() + "}";
    }

    private synchronized String updateInfo(String key, String infoJson) {
        Account a = bySession(key);
        if (a == null) return error("请重新登录");
        Map<String, String> info;
        try {
            info = parseFlatObject(infoJson == null ? "" : infoJson);
        } catch (IllegalArgumentException e) {
            return error("用户信息格式错误");
        }
        mergeInfo(a, info);
        return ok() + "}";
    }

    private String upload(String key, String valid, byte[] pkg) {
        synchronized (this) {
            if (bySession(key) == null) return error("请重新登录");
        }
        if (pkg == null || pkg.length == 0) return error("缺少认证视频包");
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
            if (zip.getNextEntry() == null) return error("认证视频包无法读取");
        } catch (IOException | IllegalArgumentException e) {
            return error("认证视频包无法读取");
        }
        synchronized (this) {
            Account a = bySession(key);             // the session may have ended meanwhile
            if (a == null) return error("请重新登录");
            a.pkg = pkg;
            a.valid = valid;
            a.status = 1;
        }
        return ok() + "}";
    }

    /** Known keys other than uid, from a parsed info object, overwrite the account's values. */
    private static void mergeInfo(Account a, Map<String, String> info) {
        for (String k : INFO_KEYS) {
            if (!k.equals("uid") && info.containsKey(k)) a.info.put(k, info.get(k));
        }
    }

    private Account bySession(String key) {
        String name = key == null ? null : sessions.get(key);
        return name == null ? null : accounts.get(name);
    }

    private String newSession(String name) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String key = hex(b);
        sessions.put(key, name);
        return key;
    }

    /** ad1.jpg, ad2.jpg, ... present in the data folder, in number order. */
    private List<String> adImages() throws IOException {
        TreeMap<Integer, String> ads = new TreeMap<>();
        try (var files = Files.list(dataDir)) {
            files.map(f -> f.getFileName().toString()).filter(f -> f.matches("ad[0-9]{1,6}\\.jpg"))
                    .forEach(f -> ads.put(Integer.parseInt(f.substring(2, f.length() - 4)), f));
        }
        return new ArrayList<>(ads.values());
    }

    /** GET of splash.jpg, adN.jpg (and app.apk if one is put there); anything else is 404. */
    private void serveFile(HttpExchange ex, String name) throws IOException {
        boolean allowed = name.equals("splash.jpg") || name.equals("app.apk") || name.matches("ad[0-9]{1,6}\\.jpg");
        Path f = dataDir.resolve(name);
        String method = ex.getRequestMethod();
        if (!allowed || !Files.isRegularFile(f) || !(method.equals("GET") || method.equals("HEAD"))) {
            send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = name.endsWith(".jpg") ? "image/jpeg" : "application/vnd.android.package-archive";
        send(ex, 200, type, Files.readAllBytes(f));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static byte[] readBody(HttpExchange ex) throws IOException {
        try (InputStream in = ex.getRequestBody()) {
            byte[] body = in.readNBytes((int) Math.min(MAX_BODY + 1, Integer.MAX_VALUE - 8));
            if (body.length > MAX_BODY) throw new IllegalArgumentException("body too large");
            return body;
        }
    }

    // ---- form and multipart parsing ----

    private static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    /** Parts without a filename go into params as UTF-8 text; every part's bytes go into parts. */
    private static void parseMultipart(byte[] body, String contentType, Map<String, String> params,
                                       Map<String, byte[]> parts) {
        String boundary = headerParam(contentType, "boundary");
        if (boundary == null || boundary.isEmpty()) throw new IllegalArgumentException("no boundary");
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        if (pos < 0) throw new IllegalArgumentException("no boundary in body");
        pos += delim.length;
        while (pos + 1 < body.length && !(body[pos] == '-' && body[pos + 1] == '-')) {
            pos = indexOf(body, "\r\n".getBytes(StandardCharsets.ISO_8859_1), pos) + 2;   // rest of the boundary line
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            if (pos < 2 || headEnd < 0) throw new IllegalArgumentException("bad part");
            String name = null, filename = null;
            for (String line : new String(body, pos, headEnd - pos, StandardCharsets.UTF_8).split("\r\n")) {
                if (line.toLowerCase().startsWith("content-disposition:")) {
                    name = headerParam(line, "name");
                    filename = headerParam(line, "filename");
                }
            }
            int start = headEnd + 4;
            int end = indexOf(body, next, start);
            if (end < 0) throw new IllegalArgumentException("unterminated part");
            if (name != null) {
                byte[] content = java.util.Arrays.copyOfRange(body, start, end);
                parts.put(name, content);
                if (filename == null) params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + next.length;
        }
    }

    /** The value of ;key=value or ;key="value" in a header line (key matched case-insensitively). */
    private static String headerParam(String header, String key) {
        for (String piece : header.split(";")) {
            int eq = piece.indexOf('=');
            if (eq < 0 || !piece.substring(0, eq).trim().equalsIgnoreCase(key)) continue;
            String v = piece.substring(eq + 1).trim();
            if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) v = v.substring(1, v.length() - 1);
            return v;
        }
        return null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- JSON ----

    /**
     * Parses a flat JSON object whose values are strings (numbers and booleans are kept as their
     * text, null leaves the key out). Throws IllegalArgumentException on anything else.
     */
    static Map<String, String> parseFlatObject(String s) {
        Map<String, String> out = new LinkedHashMap<>();
        int[] i = {skip(s, 0)};
        expect(s, i, '{');
        if (peek(s, i) == '}') {
            i[0]++;
        } else {
            while (true) {
                String key = readString(s, i);
                expect(s, i, ':');
                char c = peek(s, i);
                if (c == '"') {
                    out.put(key, readString(s, i));
                } else {
                    int st = i[0];
                    while (i[0] < s.length() && ",} \t\r\n".indexOf(s.charAt(i[0])) < 0) i[0]++;
                    String lit = s.substring(st, i[0]);
                    if (!lit.matches("-?[0-9][0-9.eE+-]*|true|false|null")) throw new IllegalArgumentException("bad value");
                    if (!lit.equals("null")) out.put(key, lit);
                }
                if (peek(s, i) == ',') {
                    i[0]++;
                    continue;
                }
                expect(s, i, '}');
                break;
            }
        }
        if (skip(s, i[0]) != s.length()) throw new IllegalArgumentException("trailing text");
        return out;
    }

    private static int skip(String s, int i) {
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        return i;
    }

    private static char peek(String s, int[] i) {
        i[0] = skip(s, i[0]);
        if (i[0] >= s.length()) throw new IllegalArgumentException("unexpected end");
        return s.charAt(i[0]);
    }

    private static void expect(String s, int[] i, char c) {
        if (peek(s, i) != c) throw new IllegalArgumentException("expected " + c);
        i[0]++;
    }

    private static String readString(String s, int[] i) {
        expect(s, i, '"');
        StringBuilder b = new StringBuilder();
        while (true) {
            if (i[0] >= s.length()) throw new IllegalArgumentException("unterminated string");
            char c = s.charAt(i[0]++);
            if (c == '"') return b.toString();
            if (c != '\\') {
                b.append(c);
                continue;
            }
            if (i[0] >= s.length()) throw new IllegalArgumentException("bad escape");
            char e = s.charAt(i[0]++);
            switch (e) {
                case '"': case '\\': case '/': b.append(e); break;
                case 'b': b.append('\b'); break;
                case 'f': b.append('\f'); break;
                case 'n': b.append('\n'); break;
                case 'r': b.append('\r'); break;
                case 't': b.append('\t'); break;
                case 'u':
                    if (i[0] + 4 > s.length()) throw new IllegalArgumentException("bad escape");
                    b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16));   // NumberFormatException is an IAE
                    i[0] += 4;
                    break;
                default: throw new IllegalArgumentException("bad escape");
            }
        }
    }

    private static String ok() {
        return "{\"flag\":\"success\"";
    }

    private static String error(String... messages) {
        List<String> quoted = new ArrayList<>();
        for (String m : messages) quoted.add(str(m));
        return "{\"flag\":\"error\",\"err\":[" + String.join(",", quoted) + "]}";
    }

    private static String object(Map<String, String> m) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> e : m.entrySet()) fields.add(str(e.getKey()) + ":" + str(e.getValue()));
        return "{" + String.join(",", fields) + "}";
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': b.append("\\\""); break;
                case '\\': b.append("\\\\"); break;
                case '\n': b.append("\\n"); break;
                case '\r': b.append("\\r"); break;
                case '\t': b.append("\\t"); break;
                case '\b': b.append("\\b"); break;
                case '\f': b.append("\\f"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
            }
        }
        return b.append('"').toString();
    }

    // ---- hashing ----

    private static byte[] hash(byte[] salt, String pwd) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(salt);
            return d.digest(pwd.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /** Runs the stand-in by hand: java ... ApiServer [port] (default 0, a free port). */
    public static void main(String[] args) throws Exception {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API server stand-in at " + server.baseUrl());
        Thread.currentThread().join();
    }
}
