/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * The JDK's HTTP server on 127.0.0.1 and a free port, answering from an in-memory store seeded from
 * apistub/data.json:
 *   /method/<name>             the API's methods (GET or POST, query or form parameters, access_token, v)
 *   /authorize                 the sign-in page: a 302 to <redirect_uri>#access_token=..&expires_in=0&user_id=..
 *   /validate?sid=..           a validation's page (error 17's redirect_uri): passes the token, a 302 to /blank.html#success=1
 *   /captcha/<sid>.png         a captcha's picture (error 14's captcha_img): its key's digits
 *   /blank.html                the blank page the sign-in ends on
 *   /im                        the long poll that messages.getLongPollServer names
 *   /vk/collections.json       the common collections list
 *   /img/<name>_<w>x<h>.png    a placeholder picture (one solid colour) for each picture URL it gives
 *   /doc/<owner>_<id>          a document's content
 *   /ads/<id>/<event>          an ad's statistics URL: the hit is kept in the store's ad_hits
 *   /page/<owner>_<id>         a wiki page's HTML
 *   /video/<owner>_<id>        a video's player page
 *   /audio/<owner>_<id>        a voice message's recording (silence of its length, as WAV)
 *   /upload/<key>              an upload server that a *.get*UploadServer method names (Uploads)
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.IntBinaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

import static apistub.Store.obj;

public final class ApiStub {
    /** the longest a long poll waits for an update, whatever its wait parameter asks */
    private static final long POLL_WAIT_MS = 1500;

    private final HttpServer server;
    private final ExecutorService pool;
    private final Store store;

    private ApiStub() throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = ApiStub.class.getResourceAsStream("/apistub/data.json")) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) text.write(buf, 0, n);
        }
        store = new Store(new JSONObject(text.toString("UTF-8")), "http://127.0.0.1:" + server.getAddress().getPort());
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
    }

    /** binds 127.0.0.1 on a free port with a freshly seeded store */
    public static ApiStub start() {
        try {
            return new ApiStub();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** "http://127.0.0.1:<port>", the value for both host settings */
    public String url() {
        return store.host;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** the live data (users, posts, messages, tokens, ...); hold its lock while reading or changing it */
    public JSONObject store() {
        return store.data;
    }

    /** a new access token for the seeded signed-in user, as the sign-in page issues one */
    public String token() {
        synchronized (store.data) {
            try {
                byte[] bytes = new byte[32];
                RANDOM.nextBytes(bytes);
                StringBuilder token = new StringBuilder();
                for (byte b : bytes) token.append(String.format("%02x", b));
                store.map(store.data, "tokens").put(token.toString(), store.data.getLong("signed_in"));
                return token.toString();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start().url());
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/upload/")) {
                send(ex, 200, "application/json; charset=utf-8", Uploads.receive(store, path.substring(8), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody()).toString());
                return;
            }
            Map<String, String> params = params(ex);
            if (path.startsWith("/method/")) send(ex, 200, "application/json; charset=utf-8", api(path.substring(8), params).toString());
            else if (path.equals("/authorize")) authorize(ex, params);
            else if (path.equals("/validate")) validate(ex, params);
            else if (path.startsWith("/captcha/")) captcha(ex, path.substring(9));
            else if (path.equals("/blank.html")) send(ex, 200, "text/html; charset=utf-8", "<html><body></body></html>");
            else if (path.equals("/im")) send(ex, 200, "application/json; charset=utf-8", poll(params).toString());
            else if (path.equals("/vk/collections.json")) send(ex, 200, "application/json; charset=utf-8", collections().toString());
            else if (path.equals("/vk/no_image.png")) image(ex, "none_200x200.png");
            else if (path.startsWith("/img/")) image(ex, path.substring(5));
            else if (path.startsWith("/doc/")) doc(ex, path.substring(5));
            else if (path.startsWith("/ads/")) adHit(ex, path.substring(5));
            else if (path.startsWith("/page/") || path.startsWith("/video/")) html(ex, path);
            else if (path.startsWith("/audio/")) audio(ex, path.substring(7));
            else send(ex, 404, "text/plain", "not found");
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** the query's and, for a form body, the body's parameters */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = ex.getRequestBody().read(buf)) > 0; ) body.write(buf, 0, n);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (body.size() > 0 && (type == null || type.startsWith("application/x-www-form-urlencoded"))) parse(body.toString("UTF-8"), params);
        return params;
    }

    private static void parse(String form, Map<String, String> into) throws IOException {
        if (form == null) return;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    /** one method call's answer: {"response": ...} (with execute_errors where a nested call failed) or {"error": ...} */
    private JSONObject api(String method, Map<String, String> params) throws Exception {
        synchronized (store.data) {
            JSONArray errors = new JSONArray();
            try {
                if (params.get("v") == null || params.get("v").isEmpty()) throw new ApiException(8, "Invalid request: v is required");
                String token = params.get("access_token");
                if (token == null || token.isEmpty()) throw new ApiException(5, "User authorization failed: no access_token passed.");
                Object user = store.map(store.data, "tokens").opt(token);
                if (!(user instanceof Number)) throw new ApiException(5, "User authorization failed: invalid access_token (4).");
                check(method, ((Number) user).longValue(), token, params);
                Object response = Methods.call(store, ((Number) user).longValue(), method, params, errors);
                JSONObject answer = obj("response", Script.json(response));
                return errors.length() > 0 ? answer.put("execute_errors", errors) : answer;
            } catch (ApiException e) {
                JSONObject answer = error(method, params, e.code, e.getMessage());
                for (Iterator<String> keys = e.more.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    answer.getJSONObject("error").put(key, e.more.get(key));
                }
                return answer;
            } catch (Exception e) {
                return error(method, params, 10, "Internal server error: " + e);
            }
        }
    }

    private static JSONObject error(String method, Map<String, String> params, int code, String message) throws Exception {
        JSONArray requestParams = new JSONArray().put(obj("key", "oauth", "value", "1")).put(obj("key", "method", "value", method));
        for (Map.Entry<String, String> p : params.entrySet())
            if (!p.getKey().equals("access_token")) requestParams.put(obj("key", p.getKey(), "value", p.getValue()));
        return obj("error", obj("error_code", code, "error_msg", message, "request_params", requestParams));
    }

    /**
     * What the data's captcha_for and validation_for lists (of method names and user ids) ask of a
     * call: a captcha (error 14) unless the call repeats with the key of the captcha it names, each
     * captcha answered once; a validation (error 17) until the token has passed its page.
     */
    private void check(String method, long user, String token, Map<String, String> params) throws Exception {
        JSONObject captchas = store.map(store.data, "captchas");
        if (marked("captcha_for", method, user)) {
            Object key = params.containsKey("captcha_sid") ? captchas.remove(params.get("captcha_sid")) : null;
            if (key == null || !key.equals(params.get("captcha_key"))) {
                String sid = String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
                captchas.put(sid, String.format("%04d", RANDOM.nextInt(10000)));
                ApiException e = new ApiException(14, "Captcha needed");
                e.more.put("captcha_sid", sid).put("captcha_img", url() + "/captcha/" + sid + ".png");
                throw e;
            }
        }
        if (marked("validation_for", method, user) && !Store.has(store.list("validated"), token)) {
            String sid = String.valueOf(RANDOM.nextInt(Integer.MAX_VALUE));
            store.map(store.data, "validations").put(sid, token);
            ApiException e = new ApiException(17, "Validation required: please open redirect_uri in browser");
            e.more.put("redirect_uri", url() + "/validate?sid=" + sid);
            throw e;
        }
    }

    private boolean marked(String list, String method, long user) {
        return Store.has(store.data.optJSONArray(list), method) || Store.has(store.data.optJSONArray(list), user);
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** a validation's page: the user passes it at once, and it ends at the sign-in's redirect */
    private void validate(HttpExchange ex, Map<String, String> params) throws Exception {
        synchronized (store.data) {
            Object token = store.map(store.data, "validations").remove(String.valueOf(params.get("sid")));
            if (token == null) {
                send(ex, 404, "text/plain", "not found");
                return;
            }
            store.list("validated").put(token);
        }
        ex.getResponseHeaders().set("Location", url() + "/blank.html#success=1");
        ex.sendResponseHeaders(302, -1);
    }

    /** the digits 0-9 in 3x5 cells, rows from the top, a set bit a dark cell */
    private static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7249, 0x7bef, 0x7bcf};

    /** a captcha's picture: its key's digits, dark on light, in cells of 8 pixels */
    private void captcha(HttpExchange ex, String name) throws Exception {
        String key;
        synchronized (store.data) {
            key = store.map(store.data, "captchas").optString(name.replace(".png", ""), null);
        }
        if (key == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        send(ex, 200, "image/png", png((4 * key.length() + 1) * 8, 7 * 8, (x, y) -> {
            int cx = x / 8 - 1, cy = y / 8 - 1, digit = cx / 4, col = cx % 4;
            boolean dark = cx >= 0 && col < 3 && cy >= 0 && cy < 5 && digit < key.length()
                    && (DIGITS[key.charAt(digit) - '0'] >> (14 - cy * 3 - col) & 1) == 1;
            return dark ? 0x263238 : 0xECEFF1;
        }));
    }

    /** the sign-in page: signs the seeded user in at once and sends the browser on with a new token */
    private void authorize(HttpExchange ex, Map<String, String> params) throws Exception {
        if (params.get("client_id") == null || params.get("client_id").isEmpty()) {
            send(ex, 401, "application/json; charset=utf-8", obj("error", "invalid_client", "error_description", "client_id is undefined").toString());
            return;
        }
        String redirect = params.containsKey("redirect_uri") ? params.get("redirect_uri") : url() + "/blank.html";
        String token = token();
        ex.getResponseHeaders().set("Location", redirect + "#access_token=" + token + "&expires_in=0&user_id=" + store.data.getLong("signed_in"));
        ex.sendResponseHeaders(302, -1);
    }

    /** the long poll: the updates after ts for the key's user, waiting a little for one when there are none */
    private JSONObject poll(Map<String, String> params) throws Exception {
        synchronized (store.data) {
            Object user = store.map(store.data, "poll_keys").opt(String.valueOf(params.get("key")));
            if (!(user instanceof Number)) return obj("failed", 2);
            long ts;
            try {
                ts = Long.parseLong(String.valueOf(params.get("ts")));
            } catch (NumberFormatException e) {
                ts = -1;
            }
            if (ts < Store.TS_BASE || ts > store.ts()) return obj("failed", 1, "ts", store.ts());
            long wait = params.containsKey("wait") ? Long.parseLong(params.get("wait")) * 1000 : POLL_WAIT_MS;
            long end = System.currentTimeMillis() + Math.min(wait, POLL_WAIT_MS);
            JSONArray updates;
            while ((updates = store.updates(((Number) user).longValue(), ts)).length() == 0 && System.currentTimeMillis() < end)
                store.data.wait(Math.max(1, end - System.currentTimeMillis()));
            return obj("ts", store.ts(), "pts", store.ts(), "updates", updates);
        }
    }

    private JSONObject collections() throws Exception {
        synchronized (store.data) {
            JSONArray list = new JSONArray();
            for (JSONObject c : store.items("collections"))
                list.put(obj("id", c.getLong("id"), "title", c.get("title"), "photo", store.img(c.optString("img"), 200, 200), "groups", c.getJSONArray("groups")));
            return obj("collections", list);
        }
    }

    private void adHit(HttpExchange ex, String ref) throws Exception {
        synchronized (store.data) {
            store.list("ad_hits").put(ref);
        }
        send(ex, 200, "text/plain", "");
    }

    private static final Pattern IMAGE = Pattern.compile("(.+)_(\\d{1,4})x(\\d{1,4})\\.png");
    private static final int[] COLOURS = {0x5B8DEF, 0xE57373, 0x81C784, 0xFFB74D, 0x9575CD, 0x4DB6AC, 0xF06292, 0xA1887F};

    private void image(HttpExchange ex, String name) throws IOException {
        Matcher m = IMAGE.matcher(name);
        if (!m.matches()) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        byte[] kept;
        synchronized (store.data) {
            kept = store.files.get(m.group(1));
        }
        if (kept != null) {
            send(ex, 200, "application/octet-stream", kept);
            return;
        }
        int colour = m.group(1).equals("none") ? 0x9E9E9E : COLOURS[Math.abs(m.group(1).hashCode() % COLOURS.length)];
        int w = Math.min(2000, Math.max(1, Integer.parseInt(m.group(2)))), h = Math.min(2000, Math.max(1, Integer.parseInt(m.group(3))));
        send(ex, 200, "image/png", png(w, h, colour));
    }

    private void doc(HttpExchange ex, String ref) throws Exception {
        String[] o = ref.split("_");
        JSONObject d = null;
        synchronized (store.data) {
            if (o.length == 2 && o[0].matches("-?\\d+") && o[1].matches("\\d+"))
                d = store.find("docs", Long.parseLong(o[0]), Long.parseLong(o[1]));
        }
        if (d == null) send(ex, 404, "text/plain", "not found");
        else if (d.has("file") && store.files.containsKey(d.getString("file"))) send(ex, 200, "application/octet-stream", store.files.get(d.getString("file")));
        else if (d.has("img")) image(ex, d.getString("img") + "_800x600.png");
        else send(ex, 200, "text/plain; charset=utf-8", d.optString("title"));
    }

    /** a wiki page's HTML, or a video's player page: its title and its picture */
    private void html(HttpExchange ex, String path) throws Exception {
        boolean page = path.startsWith("/page/");
        String[] o = path.substring(page ? 6 : 7).split("_");
        JSONObject item = null;
        synchronized (store.data) {
            if (o.length == 2 && o[0].matches("-?\\d+") && o[1].matches("\\d+"))
                item = store.find(page ? "pages" : "videos", Long.parseLong(o[0]), Long.parseLong(o[1]));
        }
        if (item == null) send(ex, 404, "text/plain", "not found");
        else send(ex, 200, "text/html; charset=utf-8", "<html><head><title>" + item.optString("title") + "</title></head><body>"
                + (page ? item.optString("html") : "<video controls poster=\"" + store.img(item.optString("img", null), 640, 480) + "\"></video>")
                + "</body></html>");
    }

    private void audio(HttpExchange ex, String ref) throws Exception {
        String[] o = ref.split("_");
        JSONObject a = null;
        synchronized (store.data) {
            if (o.length == 2 && o[0].matches("-?\\d+") && o[1].matches("\\d+"))
                a = store.find("audio_messages", Long.parseLong(o[0]), Long.parseLong(o[1]));
        }
        if (a == null) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        int rate = 8000, samples = rate * Math.max(1, a.optInt("duration"));
        java.nio.ByteBuffer wav = java.nio.ByteBuffer.allocate(44 + samples).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples);
        for (int i = 0; i < samples; i++) wav.put((byte) 128);
        send(ex, 200, "audio/wav", wav.array());
    }

    /** a PNG of one colour */
    static byte[] png(int w, int h, int rgb) throws IOException {
        return png(w, h, (x, y) -> rgb);
    }

    /** a PNG of the colours that the function gives each pixel (x, y): 8-bit RGB rows, each with filter byte 0 */
    static byte[] png(int w, int h, IntBinaryOperator colour) throws IOException {
        byte[] row = new byte[1 + 3 * w];
        ByteArrayOutputStream pixels = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(pixels)) {
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int rgb = colour.applyAsInt(x, y);
                    row[1 + 3 * x] = (byte) (rgb >> 16);
                    row[2 + 3 * x] = (byte) (rgb >> 8);
                    row[3 + 3 * x] = (byte) rgb;
                }
                z.write(row);
            }
        }
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(header);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[]{8, 2, 0, 0, 0});
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", header.toByteArray());
        chunk(out, "IDAT", pixels.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        d.writeInt(data.length);
        d.write(type.getBytes(StandardCharsets.US_ASCII));
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        send(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
