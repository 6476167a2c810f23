/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * Uploads: the upload servers that the *.get*UploadServer methods name (ApiStub's /upload/<key>),
 * which take one multipart file and keep it, and the save methods that turn a kept file into a
 * photo, a document, a profile or chat picture in the Store. A kept picture is served back as the
 * /img/ address of its photo, a kept document as its /doc/ address. Callers hold the Store's lock.
 */
package apistub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import static apistub.Store.CHAT_BASE;
import static apistub.Store.obj;

final class Uploads {
    private Uploads() {
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");

    /** a new upload server for me: where the file goes and what it is for */
    private static JSONObject server(Methods.Call c, String kind, Object... kv) throws Exception {
        String key = UUID.randomUUID().toString().replace("-", "");
        JSONObject target = obj("user", c.me, "kind", kind);
        for (int i = 0; i < kv.length; i += 2) target.put((String) kv[i], kv[i + 1]);
        c.s.map(c.s.data, "upload_servers").put(key, target);
        return obj("upload_url", c.s.host + "/upload/" + key, "user_id", c.me);
    }

    /** the owner an upload goes to: a group that me manages, or me */
    private static long owner(Methods.Call c) throws Exception {
        long owner = c.str("group_id") != null ? -Math.abs(c.lng("group_id", 0)) : c.lng("owner_id", c.me);
        if (owner == 0) owner = c.me;
        c.owner(owner);
        if (!c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
        return owner;
    }

    /** the kept file that a save names, for me and of the kind the save takes; it can be saved once */
    private static JSONObject kept(Methods.Call c, String file, String... kinds) throws Exception {
        JSONObject uploads = c.s.map(c.s.data, "uploads");
        JSONObject u = file == null ? null : uploads.optJSONObject(file);
        if (u == null || u.getLong("user") != c.me || (c.str("hash") != null && !c.str("hash").equals(u.optString("hash"))))
            throw ApiException.param("file is invalid");
        for (String kind : kinds)
            if (kind.equals(u.getString("kind"))) {
                uploads.remove(file);
                return u;
            }
        throw ApiException.param("file is invalid");
    }

    /** a photo of the kept picture in an album of owner */
    private static JSONObject photo(Methods.Call c, JSONObject u, long owner, long album) throws Exception {
        JSONObject p = obj("owner_id", owner, "id", c.s.nextId("photos", owner), "album_id", album, "img", u.getString("img"),
                "width", u.getInt("width"), "height", u.getInt("height"), "text", c.str("caption", ""), "date", Store.now());
        c.s.list("photos").put(p);
        return c.s.photoJson(p, c.me, false);
    }

    static void methods() {
        Methods.m("photos.getWallUploadServer", c -> server(c, "wall", "owner", owner(c)));
        Methods.m("photos.getMessagesUploadServer", c -> server(c, "messages"));
        Methods.m("photos.getUploadServer", c -> {
            long owner = owner(c), album = c.needLong("album_id");
            if (c.s.find("albums", owner, album) == null) throw new ApiException(200, "Access denied");
            return server(c, "album", "owner", owner, "album", album).put("album_id", album);
        });
        Methods.m("photos.getOwnerPhotoUploadServer", c -> server(c, "owner", "owner", owner(c)));
        Methods.m("photos.getChatUploadServer", c -> {
            JSONObject chat = c.s.chat(CHAT_BASE + c.needLong("chat_id"));
            if (chat == null || !Store.has(chat.optJSONArray("users"), c.me)) throw new ApiException(917, "You don't have access to this chat");
            return server(c, "chat", "chat", chat.getLong("id"));
        });
        Methods.m("docs.getUploadServer", c -> server(c, "doc", "owner", owner(c)));
        Methods.m("docs.getWallUploadServer", c -> server(c, "doc", "owner", owner(c)));
        Methods.m("docs.getMessagesUploadServer", c -> server(c, "doc", "owner", c.me, "type", c.str("type", "doc")));

        Methods.m("photos.saveWallPhoto", c -> {
            JSONObject u = kept(c, c.str("photo"), "wall");
            return new JSONArray().put(photo(c, u, u.getLong("owner"), -7));
        });
        Methods.m("photos.saveMessagesPhoto", c -> new JSONArray().put(photo(c, kept(c, c.str("photo"), "messages"), c.me, -3)));
        Methods.m("photos.save", c -> {
            JSONObject u = kept(c, c.str("photos_list"), "album");
            return new JSONArray().put(photo(c, u, u.getLong("owner"), u.getLong("album")));
        });
        Methods.m("photos.saveOwnerPhoto", c -> {
            JSONObject u = kept(c, c.str("photo"), "owner");
            long owner = u.getLong("owner");
            photo(c, u, owner, -6);
            (owner > 0 ? c.s.user(owner) : c.s.group(-owner)).put("img", u.getString("img"));
            return obj("photo_hash", u.getString("hash"), "photo_src", c.s.img(u.getString("img"), 200, 200),
                    "photo_src_big", c.s.img(u.getString("img"), 400, 400), "saved", 1);
        });
        Methods.m("messages.setChatPhoto", c -> {
            JSONObject u = kept(c, c.str("file"), "chat");
            JSONObject chat = c.s.chat(CHAT_BASE + u.getLong("chat"));
            chat.put("img", u.getString("img"));
            JSONObject m = Methods.send(c, CHAT_BASE + chat.getLong("id"), "", new JSONArray(), new JSONArray(), obj("type", "chat_photo_update"));
            for (long user : Store.longs(chat.optJSONArray("users"))) c.s.event(user, 51, chat.getLong("id"), 0);
            return obj("message_id", m.getLong("id"), "chat", obj("id", chat.getLong("id"), "title", chat.optString("title"),
                    "photo_100", c.s.img(u.getString("img"), 100, 100)));
        });
        Methods.m("docs.save", c -> {
            JSONObject u = kept(c, c.str("file"), "doc");
            long owner = u.getLong("owner");
            String title = c.str("title", u.getString("name"));
            String ext = title.contains(".") ? title.substring(title.lastIndexOf('.') + 1).toLowerCase() : "";
            String mime = u.optString("mime");
            int type = "audio_message".equals(u.optString("type")) || mime.startsWith("audio/") ? 5
                    : mime.startsWith("image/") ? 4 : mime.startsWith("video/") ? 6 : mime.startsWith("text/") ? 1 : 8;
            JSONObject d = obj("owner_id", owner, "id", c.s.nextId("docs", owner), "title", title, "ext", ext,
                    "size", u.getLong("size"), "type", type, "file", u.getString("img"), "date", Store.now());
            if (type == 4) d.put("img", u.getString("img"));
            if ("audio_message".equals(u.optString("type"))) d.put("audio_message", true).put("duration", duration(c.s.files.get(u.getString("img"))));
            c.s.list("docs").put(d);
            return new JSONArray().put(c.s.docJson(d));
        });
    }

    /** a recording's length in seconds, from its MP4/3GP movie header (version 0), or 0 without one */
    static int duration(byte[] file) {
        int at = new String(file, StandardCharsets.ISO_8859_1).indexOf("mvhd");
        if (at < 0 || at + 24 > file.length) return 0;
        ByteBuffer header = ByteBuffer.wrap(file, at + 16, 8);
        int scale = header.getInt();
        return scale <= 0 ? 0 : (int) ((header.getInt() & 0xffffffffL) / scale);
    }

    /**
     * The upload server's answer to a multipart POST: the file is kept and named as the save method
     * of its kind takes it, or {"error": ...} when the key or the file is missing.
     */
    static JSONObject receive(Store s, String key, String contentType, InputStream in) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        synchronized (s.data) {
            JSONObject target = s.map(s.data, "upload_servers").optJSONObject(key);
            if (target == null) return obj("error", "upload server is unknown");
            Matcher b = BOUNDARY.matcher(contentType == null ? "" : contentType);
            if (!b.find()) return obj("error", "no multipart body");
            // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
            String text = new String(body.toByteArray(), StandardCharsets.ISO_8859_1), delimiter = "--" + b.group(1);
            for (int start = text.indexOf(delimiter); start >= 0; ) {
                int next = text.indexOf("\r\n" + delimiter, start + delimiter.length());
                int head = text.indexOf("\r\n\r\n", start);
                if (next < 0 || head < 0 || head > next) break;
                String headers = text.substring(start, head);
                Matcher name = FILE_NAME.matcher(headers);
                if (name.find()) {
                    Matcher type = PART_TYPE.matcher(headers);
                    return keep(s, target, name.group(1), type.find() ? type.group(1).trim() : "application/octet-stream",
                            text.substring(head + 4, next).getBytes(StandardCharsets.ISO_8859_1));
                }
                start = next + 2;
            }
            return obj("error", "no file");
        }
    }

    private static JSONObject keep(Store s, JSONObject target, String name, String mime, byte[] bytes) throws Exception {
        String file = "up" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        String hash = UUID.randomUUID().toString().replace("-", "");
        s.files.put(file, bytes);
        java.awt.image.BufferedImage image = null;
        try {
            image = ImageIO.read(new ByteArrayInputStream(bytes));
        } catch (Exception ignored) {
            // not a picture
        }
        String kind = target.getString("kind");
        if (!kind.equals("doc") && image == null) return obj("error", "the file is not a picture");
        JSONObject kept = new JSONObject(target.toString()).put("img", file).put("name", name).put("mime", mime)
                .put("size", bytes.length).put("hash", hash)
                .put("width", image == null ? 0 : image.getWidth()).put("height", image == null ? 0 : image.getHeight());
        s.map(s.data, "uploads").put(file, kept);
        int server = Math.abs(file.hashCode() % 100000);
        switch (kind) {
            case "doc": return obj("file", file);
            case "chat": return obj("response", file);
            case "album": return obj("server", server, "photos_list", file, "aid", target.getLong("album"), "hash", hash);
            default: return obj("server", server, "photo", file, "hash", hash);
        }
    }
}
