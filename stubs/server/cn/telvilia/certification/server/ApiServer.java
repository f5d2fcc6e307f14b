// A stand-in for the app's API server, for tests and the start command: the endpoints and reply
// shapes that HttpHelper and JsonHelper use, with real state (accounts, sessions, review statuses,
// uploaded packages) kept in memory. It runs in the app's host, next to the app; its images and
// address tree come from stubs/server-data/.
package cn.telvilia.certification.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    private static final String[] INFO_KEYS = {"name", "idNumber", "mobile", "live", "unit", "belonging"};
    private static final Path DATA = Paths.get("stubs/server-data");
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final class Account {
        final byte[] salt = new byte[16];
        byte[] hash;
        final JSONObject info = new JSONObject();
        int status;            // 0 no video, 1 under review, 2 passed, 3 failed
        byte[] pkg;            // the last uploaded package
        String valid;          // the question number sent with it
    }

    private final HttpServer http;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, String> sessions = new HashMap<>();   // session key -> account name
    private final Map<String, Set<String>> lastParams = new HashMap<>();   // path -> names it was last sent
    private int nextUid = 10001;
    private int advertising = 3, prompt = 7, recording = 10, advertisingList = 5;
    private String version = "1.0";

    private ApiServer(HttpServer http) {
        this.http = http;
    }

    /** Starts on 127.0.0.1:port, 0 for a free port. */
    public static ApiServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        ApiServer server = new ApiServer(http);
        http.createContext("/", server::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
        return server;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    /** The seconds of the splash, the prompt, the recording and each ad, as auth_video/config gives them. */
    public synchronized void setConfig(int advertising, int prompt, int recording, int advertisingList) {
        this.advertising = advertising;
        this.prompt = prompt;
        this.recording = recording;
        this.advertisingList = advertisingList;
    }

    public synchronized void setVersion(String version) {
        this.version = version;
    }

    /** The review (staff work): 2 passed, 3 failed. */
    public synchronized void setStatus(String name, int status) {
        accounts.get(name).status = status;
    }

    /** The account's review status, -1 when there is no such account. */
    public synchronized int status(String name) {
        Account a = accounts.get(name);
        return a == null ? -1 : a.status;
    }

    public synchronized JSONObject info(String name) {
        return accounts.get(name).info;
    }

    public synchronized boolean hasAccount(String name) {
        return accounts.containsKey(name);
    }

    public synchronized byte[] uploadedPackage(String name) {
        return accounts.get(name).pkg;
    }

    public synchronized String uploadedValid(String name) {
        return accounts.get(name).valid;
    }

    /** The names of the form fields that the last request to path carried, sorted. */
    public synchronized Set<String> lastParams(String path) {
        return lastParams.get(path);
    }

    public synchronized boolean hasSession(String key) {
        return sessions.containsKey(key);
    }

    /** The MD5 of the splash image, which auth_video/advertising compares with the app's. */
    public String splashVersion() throws IOException {
        return md5(Files.readAllBytes(DATA.resolve("splash.jpg")));
    }

    /** The MD5 of the address data, the version statuses/get_address gives. */
    public String addressVersion() throws IOException {
        return md5(Files.readAllBytes(DATA.resolve("address.json")));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            // the app asks for BASE + "//path"; getPath() would read "//a/b" as authority "a"
            String path = ex.getRequestURI().toString().replaceAll("/+", "/").replaceFirst("^/", "");
            byte[] body = ex.getRequestBody().readAllBytes();
            Path file = DATA.resolve(path.replaceFirst("^files/", ""));
            if (path.startsWith("files/") && Files.isRegularFile(file)) {
                send(ex, 200, "image/jpeg", Files.readAllBytes(file));
                return;
            }
            Map<String, String> params = new HashMap<>();
            Map<String, byte[]> files = new HashMap<>();
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) {
                parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), params, files);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }
            JSONObject reply = dispatch(path, params, files);
            if (reply == null) {
                send(ex, 404, "text/plain", new byte[0]);
            } else {
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        } finally {
            ex.close();
        }
    }

    /** The reply to a request, or null for an unknown path. */
    private synchronized JSONObject dispatch(String path, Map<String, String> p, Map<String, byte[]> files)
            throws IOException, JSONException {
        String base = baseUrl();
        lastParams.put(path, new TreeSet<>(p.keySet()));
        Account user = p.containsKey("session_key") ? accounts.get(sessions.get(p.get("session_key"))) : null;
        switch (path) {
            case "account/reg": {
                if (p.get("name") == null || p.get("pwd") == null) return error("用户名和密码不能为空");
                if (accounts.containsKey(p.get("name"))) return error("用户名已存在");
                Account a = new Account();
                RANDOM.nextBytes(a.salt);
                a.hash = hash(a.salt, p.get("pwd"));
                a.info.put("uid", String.valueOf(nextUid++));
                takeInfo(a, p.get("info"));
                accounts.put(p.get("name"), a);
                return ok().put("session_key", newSession(p.get("name")));
            }
            case "account/login": {
                Account a = accounts.get(p.get("name"));
                if (a == null || p.get("pwd") == null || !Arrays.equals(a.hash, hash(a.salt, p.get("pwd")))) {
                    return error("用户名或密码错误");
                }
                return ok().put("session_key", newSession(p.get("name")));
            }
            case "auth_video/config":
                return ok().put("param", new JSONObject().put("advertising", advertising).put("prompt", prompt)
                        .put("recording", recording).put("advertising_list", advertisingList)
                        .put("upload_url", base + "//auth_video/upload_video"));
            case "auth_video/advertising":
                if (splashVersion().equals(p.get("version"))) return error("已是最新首页");
                return ok().put("url", base + "/files/splash.jpg");
            case "auth_video/advertising_list":
                return ok().put("url", new JSONArray().put(base + "/files/ad1.jpg").put(base + "/files/ad2.jpg"));
            case "auth_video/version":
                return ok().put("version", version).put("url", base + "/files/app.apk");
            case "statuses/get_address": {
                byte[] tree = Files.readAllBytes(DATA.resolve("address.json"));
                String md5 = md5(tree);
                return ok().put("version", md5).put("data", new JSONArray(
                        md5.equals(p.get("version")) ? "[]" : new String(tree, StandardCharsets.UTF_8)));
            }
            case "staff/set_status":
                setStatus(p.get("name"), Integer.parseInt(p.get("status")));
                return ok();
            case "account/out":
            case "user/auth_result":
            case "user/info":
            case "user/update_info":
            case "auth_video/upload_video":
                return user == null ? error("请重新登录") : session(path, user, p, files);
            default:
                return null;
        }
    }

    /** The calls of a signed-in user. */
    private JSONObject session(String path, Account user, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException {
        switch (path) {
            case "account/out":
                sessions.remove(p.get("session_key"));
                return ok();
            case "user/auth_result":
                return ok().put("status", user.status);
            case "user/info":
                return ok().put("info", user.info);
            case "user/update_info":
                takeInfo(user, p.get("info"));
                return ok();
            default: // auth_video/upload_video
                byte[] pkg = files.get("package");
                if (pkg == null) return error("缺少认证视频包");
                try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(pkg))) {
                    if (zip.getNextEntry() == null) return error("认证视频包无法读取");
                } catch (IOException e) {
                    return error("认证视频包无法读取");
                }
                user.pkg = pkg;
                user.valid = p.get("valid");
                user.status = 1;
                return ok();
        }
    }

    /** Keeps the info fields the app sends; the uid stays the server's. */
    private static void takeInfo(Account a, String json) throws JSONException {
        JSONObject info = new JSONObject(json == null ? "{}" : json);
        for (String key : INFO_KEYS) {
            if (info.has(key)) {
                a.info.put(key, info.getString(key));
            }
        }
    }

    private String newSession(String name) {
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        String key = hex(b);
        sessions.put(key, name);
        return key;
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("flag", "success");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("flag", "error").put("err", new JSONArray().put(message));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String s, Map<String, String> into) {
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    /** Parts with a filename go into files, the others into params as text. */
    private static void parseMultipart(byte[] body, String boundary, Map<String, String> params,
                                       Map<String, byte[]> files) {
        byte[] data = new byte[body.length + 2];   // a CRLF in front, so that every boundary reads alike
        data[0] = '\r';
        data[1] = '\n';
        System.arraycopy(body, 0, data, 2, body.length);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(data, next, 0) + next.length;
        while (data[pos] != '-') {                  // "--" follows the last boundary
            int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), pos);
            String head = new String(data, pos, headEnd - pos, StandardCharsets.UTF_8);
            int end = indexOf(data, next, headEnd + 4);
            byte[] content = Arrays.copyOfRange(data, headEnd + 4, end);
            String name = head.replaceFirst("(?s).*; name=\"([^\"]*)\".*", "$1");
            if (head.contains("filename=")) {
                files.put(name, content);
            } else {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            pos = end + next.length;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        search:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue search;
                }
            }
            return i;
        }
        return -1;
    }

    private static byte[] hash(byte[] salt, String pwd) {
        try {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            d.update(salt);
            return d.digest(pwd.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String md5(byte[] data) {
        try {
            return hex(MessageDigest.getInstance("MD5").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02x", x));
        }
        return s.toString();
    }
}
