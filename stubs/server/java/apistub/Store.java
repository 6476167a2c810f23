/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * Store: the in-memory data, seeded from apistub/data.json, with its lookups and relations and the
 * JSON forms (users, groups, posts, photos, messages, conversations, ...) that the methods answer with.
 * Every method runs while holding the lock of data (the JSON that ApiStub.store() hands tests); the long poll waits on it.
 */
package apistub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    static final long CHAT_BASE = 2000000000L;
    static final long TS_BASE = 1000;
    /** what extended answers give each user in "profiles" besides the asked fields */
    static final List<String> PROFILE_FIELDS = Arrays.asList("sex", "screen_name", "photo_50", "photo_100", "online");
    static final List<String> FULL_PROFILE_FIELDS = Arrays.asList("photo_50", "photo_100", "photo_200", "photo_max",
            "photo_max_orig", "status", "sex", "bdate", "online", "online_mobile", "last_seen", "city", "country", "domain",
            "screen_name", "site", "about", "activities", "interests", "music", "movies", "tv", "books", "games", "quotes",
            "mobile_phone", "home_phone", "relation", "personal", "counters", "common_count", "is_friend", "friend_status",
            "blacklisted", "blacklisted_by_me", "can_post", "can_write_private_message", "is_favorite", "is_subscribed",
            "followers_count", "maiden_name", "skype", "twitter", "instagram", "facebook", "livejournal");
    static final List<String> FULL_GROUP_FIELDS = Arrays.asList("members_count", "counters", "can_post", "description",
            "status", "city", "site", "start_date", "finish_date", "is_favorite", "is_subscribed", "activity", "links", "contacts");
    private static final Pattern REF = Pattern.compile("(photo|doc|wall|album|video|audio_message)(-?\\d+)_(\\d+)");

    final JSONObject data;
    final String host;
    /** the long poll's event log: {user id, update array}; ts is TS_BASE + the number of events */
    private final List<Object[]> events = new ArrayList<>();
    /** the files that upload servers took (Uploads), by the name their pictures are served under */
    final java.util.Map<String, byte[]> files = new java.util.HashMap<>();

    Store(JSONObject data, String host) throws JSONException {
        this.data = data;
        this.host = host;
        dates(data, now());
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** "ago": n in the data file becomes "date": now - n ("seen_ago" becomes "last_seen", "starts_in" an event's "start_date": now + n), so the seeded data stays recent */
    private static void dates(Object o, long now) throws JSONException {
        if (o instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) o).length(); i++) dates(((JSONArray) o).opt(i), now);
        } else if (o instanceof JSONObject) {
            JSONObject j = (JSONObject) o;
            if (j.has("ago")) j.put("date", now - ((Number) j.remove("ago")).longValue());
            if (j.has("seen_ago")) j.put("last_seen", now - ((Number) j.remove("seen_ago")).longValue());
            if (j.has("starts_in")) j.put("start_date", now + ((Number) j.remove("starts_in")).longValue());
            JSONArray names = j.names();
            for (int i = 0; names != null && i < names.length(); i++) dates(j.opt(names.getString(i)), now);
        }
    }

    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    // ---- lookups ----

    JSONArray list(String key) throws JSONException {
        JSONArray a = data.optJSONArray(key);
        if (a == null) data.put(key, a = new JSONArray());
        return a;
    }

    JSONObject map(JSONObject parent, String key) throws JSONException {
        JSONObject o = parent.optJSONObject(key);
        if (o == null) parent.put(key, o = new JSONObject());
        return o;
    }

    List<JSONObject> items(String key) throws JSONException {
        JSONArray a = list(key);
        List<JSONObject> r = new ArrayList<>(a.length());
        for (int i = 0; i < a.length(); i++) r.add(a.getJSONObject(i));
        return r;
    }

    JSONObject find(String key, Long owner, long id) throws JSONException {
        for (JSONObject o : items(key))
            if (o.optLong("id") == id && (owner == null || o.optLong("owner_id") == owner)) return o;
        return null;
    }

    long nextId(String key, Long owner) throws JSONException {
        long max = 0;
        for (JSONObject o : items(key))
            if (owner == null || o.optLong("owner_id") == owner) max = Math.max(max, o.optLong("id"));
        return max + 1;
    }

    JSONObject user(long id) throws JSONException {
        return find("users", null, id);
    }

    /** a user's own record, for lists kept on it (fave_users, banned, subscriptions, ...) */
    JSONArray userList(long id, String key) throws JSONException {
        JSONObject u = user(id);
        JSONArray a = u.optJSONArray(key);
        if (a == null) u.put(key, a = new JSONArray());
        return a;
    }

    JSONObject group(long id) throws JSONException {
        return find("groups", null, id);
    }

    JSONObject post(long owner, long id) throws JSONException {
        return find("posts", owner, id);
    }

    JSONObject chat(long peer) throws JSONException {
        return peer > CHAT_BASE ? find("chats", null, peer - CHAT_BASE) : null;
    }

    static boolean has(JSONArray a, Object v) {
        return index(a, v) >= 0;
    }

    static int index(JSONArray a, Object v) {
        for (int i = 0; a != null && i < a.length(); i++) {
            Object x = a.opt(i);
            if (x instanceof Number && v instanceof Number ? ((Number) x).longValue() == ((Number) v).longValue() : String.valueOf(x).equals(String.valueOf(v)))
                return i;
        }
        return -1;
    }

    /** adds v unless it is there; true if it was added */
    static boolean add(JSONArray a, Object v) {
        if (has(a, v)) return false;
        a.put(v);
        return true;
    }

    /** removes v; true if it was there */
    static boolean remove(JSONArray a, Object v) {
        int i = index(a, v);
        if (i >= 0) a.remove(i);
        return i >= 0;
    }

    static void removeItem(JSONArray a, JSONObject item) {
        for (int i = 0; i < a.length(); i++)
            if (a.opt(i) == item) {
                a.remove(i);
                return;
            }
    }

    static List<Long> longs(JSONArray a) {
        List<Long> r = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) r.add(a.optLong(i));
        return r;
    }

    // ---- relations ----

    Set<Long> friendsOf(long u) throws JSONException {
        Set<Long> r = new LinkedHashSet<>();
        JSONArray pairs = list("friends");
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray p = pairs.getJSONArray(i);
            if (p.getLong(0) == u) r.add(p.getLong(1));
            else if (p.getLong(1) == u) r.add(p.getLong(0));
        }
        return r;
    }

    boolean isFriend(long a, long b) throws JSONException {
        return friendsOf(a).contains(b);
    }

    /** the index of the pair [a, b] in list key ("friends" matches either order, "requests" only from a to b) */
    int pair(String key, long a, long b) throws JSONException {
        JSONArray pairs = list(key);
        for (int i = 0; i < pairs.length(); i++) {
            JSONArray p = pairs.getJSONArray(i);
            if (p.getLong(0) == a && p.getLong(1) == b) return i;
            if (key.equals("friends") && p.getLong(0) == b && p.getLong(1) == a) return i;
        }
        return -1;
    }

    /** users with a pending friend request to u: its followers */
    List<Long> requestsTo(long u) throws JSONException {
        List<Long> r = new ArrayList<>();
        JSONArray pairs = list("requests");
        for (int i = 0; i < pairs.length(); i++)
            if (pairs.getJSONArray(i).getLong(1) == u) r.add(pairs.getJSONArray(i).getLong(0));
        return r;
    }

    List<Long> requestsFrom(long u) throws JSONException {
        List<Long> r = new ArrayList<>();
        JSONArray pairs = list("requests");
        for (int i = 0; i < pairs.length(); i++)
            if (pairs.getJSONArray(i).getLong(0) == u) r.add(pairs.getJSONArray(i).getLong(1));
        return r;
    }

    List<Long> mutual(long a, long b) throws JSONException {
        List<Long> r = new ArrayList<>(friendsOf(a));
        r.retainAll(friendsOf(b));
        return r;
    }

    boolean isMember(long me, JSONObject g) {
        return has(g.optJSONArray("members"), me);
    }

    boolean isAdmin(long me, JSONObject g) {
        return has(g.optJSONArray("admins"), me);
    }

    /** the user's own wall, or a group's wall for its admins */
    boolean managesWall(long me, long owner) throws JSONException {
        if (owner == me) return true;
        JSONObject g = owner < 0 ? group(-owner) : null;
        return g != null && isAdmin(me, g);
    }

    /** friends may post on a user's wall, members on an open group's wall, admins on any */
    boolean canPost(long me, long owner) throws JSONException {
        if (managesWall(me, owner)) return true;
        if (owner > 0) return isFriend(me, owner) && !has(userList(owner, "banned"), me);
        JSONObject g = group(-owner);
        return g != null && "group".equals(g.optString("type")) && g.optInt("is_closed") == 0 && isMember(me, g);
    }

    List<JSONObject> groupsOf(long u) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject g : items("groups")) if (isMember(u, g)) r.add(g);
        return r;
    }

    // ---- pictures ----

    /** a placeholder picture that this server draws (ApiStub's /img/) */
    String img(String name, int w, int h) {
        return host + "/img/" + (name == null || name.isEmpty() ? "none" : name) + "_" + w + "x" + h + ".png";
    }

    // ---- JSON forms ----

    JSONObject userJson(JSONObject u, Collection<String> fields, long me) throws JSONException {
        JSONObject r = obj("id", u.getLong("id"), "first_name", u.optString("first_name"), "last_name", u.optString("last_name"));
        if (u.has("deactivated")) return r.put("deactivated", u.getString("deactivated"));
        r.put("is_closed", false).put("can_access_closed", true);
        for (String f : fields) {
            Object v = userField(u, f, me);
            if (v != null) r.put(f, v);
        }
        return r;
    }

    private Object userField(JSONObject u, String f, long me) throws JSONException {
        long id = u.getLong("id");
        String img = u.optString("img", null);
        boolean online = u.optInt("online") == 1;
        switch (f) {
            case "photo_50": return img(img, 50, 50);
            case "photo_100": return img(img, 100, 100);
            case "photo_200": case "photo_max": case "photo_200_orig": return img(img, 200, 200);
            case "photo_max_orig": case "photo_400_orig": return img(img, 400, 400);
            case "online": return online ? 1 : 0;
            case "online_mobile": return online && u.optInt("platform", 7) < 7 ? 1 : null;
            case "last_seen": return obj("time", u.optLong("last_seen"), "platform", u.optInt("platform", 7));
            case "domain": case "screen_name": return u.optString("domain", "id" + id);
            case "is_friend": return isFriend(me, id) ? 1 : 0;
            case "friend_status": return isFriend(me, id) ? 3 : pair("requests", me, id) >= 0 ? 1 : pair("requests", id, me) >= 0 ? 2 : 0;
            case "common_count": return id == me ? null : mutual(me, id).size();
            case "blacklisted": return has(userList(id, "banned"), me) ? 1 : 0;
            case "blacklisted_by_me": return has(userList(me, "banned"), id) ? 1 : 0;
            case "can_post": return canPost(me, id) ? 1 : 0;
            case "can_write_private_message": return has(userList(id, "banned"), me) ? 0 : 1;
            case "is_favorite": return has(userList(me, "fave_users"), id) ? 1 : 0;
            case "is_subscribed": return has(userList(me, "subscriptions"), id) ? 1 : 0;
            case "followers_count": return requestsTo(id).size();
            case "counters": return userCounters(id, me);
            default: return u.opt(f);
        }
    }

    private JSONObject userCounters(long id, long me) throws JSONException {
        int online = 0, photos = 0, albums = 0, docs = 0;
        for (long f : friendsOf(id)) if (user(f) != null && user(f).optInt("online") == 1) online++;
        for (JSONObject p : items("photos")) if (p.optLong("owner_id") == id) photos++;
        for (JSONObject a : items("albums")) if (a.optLong("owner_id") == id) albums++;
        for (JSONObject d : items("docs")) if (d.optLong("owner_id") == id) docs++;
        int pages = 0;
        for (JSONObject g : groupsOf(id)) if ("page".equals(g.optString("type"))) pages++;
        JSONObject r = obj("albums", albums, "photos", photos, "friends", friendsOf(id).size(), "online_friends", online,
                "followers", requestsTo(id).size(), "groups", groupsOf(id).size(), "pages", pages, "subscriptions", requestsFrom(id).size(),
                "docs", docs, "videos", 0, "audios", 0, "notes", 0, "user_videos", 0, "gifts", 0);
        if (id != me) r.put("mutual_friends", mutual(me, id).size());
        return r;
    }

    JSONObject groupJson(JSONObject g, Collection<String> fields, long me) throws JSONException {
        long id = g.getLong("id");
        String img = g.optString("img", null);
        JSONObject r = obj("id", id, "name", g.optString("name"), "screen_name", g.optString("screen_name", "club" + id),
                "is_closed", g.optInt("is_closed"), "type", g.optString("type", "group"),
                "is_admin", isAdmin(me, g) ? 1 : 0, "is_member", isMember(me, g) ? 1 : 0,
                "photo_50", img(img, 50, 50), "photo_100", img(img, 100, 100), "photo_200", img(img, 200, 200));
        if (isAdmin(me, g)) r.put("admin_level", 3);
        for (String f : fields) {
            Object v;
            switch (f) {
                case "members_count": v = g.optJSONArray("members") == null ? 0 : g.getJSONArray("members").length(); break;
                case "can_post": v = canPost(me, -id) ? 1 : 0; break;
                case "is_favorite": v = has(userList(me, "fave_groups"), id) ? 1 : 0; break;
                case "is_subscribed": v = has(userList(me, "subscriptions"), -id) ? 1 : 0; break;
                case "counters": {
                    int photos = 0, albums = 0, docs = 0, topics = 0;
                    for (JSONObject t : items("topics")) if (t.optLong("owner_id") == -id) topics++;
                    for (JSONObject p : items("photos")) if (p.optLong("owner_id") == -id) photos++;
                    for (JSONObject a : items("albums")) if (a.optLong("owner_id") == -id) albums++;
                    for (JSONObject d : items("docs")) if (d.optLong("owner_id") == -id) docs++;
                    v = obj("photos", photos, "albums", albums, "docs", docs, "topics", topics, "videos", 0, "audios", 0);
                    break;
                }
                case "members": case "admins": case "img": v = null; break;
                default: v = g.opt(f);
            }
            if (v != null) r.put(f, v);
        }
        return r;
    }

    /** puts "profiles" and "groups" for the owners named in an answer */
    JSONObject extend(JSONObject r, Collection<Long> owners, Collection<String> fields, long me) throws JSONException {
        Set<String> userFields = new LinkedHashSet<>(PROFILE_FIELDS);
        userFields.addAll(fields);
        JSONArray profiles = new JSONArray(), groups = new JSONArray();
        for (long id : new LinkedHashSet<>(owners)) {
            JSONObject o = id > 0 ? user(id) : group(-id);
            if (o == null) continue;
            if (id > 0) profiles.put(userJson(o, userFields, me));
            else groups.put(groupJson(o, fields, me));
        }
        return r.put("profiles", profiles).put("groups", groups);
    }

    int reposts(JSONObject p, Long by) throws JSONException {
        String key = p.getLong("owner_id") + "_" + p.getLong("id");
        int n = 0;
        for (JSONObject o : items("posts"))
            if (key.equals(o.optString("copy_of")) && (by == null || o.optLong("from_id") == by)) n++;
        return n;
    }

    int comments(long owner, long postId) throws JSONException {
        int n = 0;
        for (JSONObject c : items("comments")) if (c.optLong("owner_id") == owner && c.optLong("post_id") == postId) n++;
        return n;
    }

    JSONObject postJson(JSONObject p, long me, Collection<Long> owners) throws JSONException {
        long owner = p.getLong("owner_id"), id = p.getLong("id"), from = p.optLong("from_id", owner);
        owners.add(owner);
        owners.add(from);
        JSONArray likes = p.optJSONArray("likes");
        JSONObject r = obj("id", id, "owner_id", owner, "from_id", from, "date", p.optLong("date"), "text", p.optString("text"),
                "post_type", p.optString("post_type", "post"),
                "comments", obj("count", comments(owner, id), "can_post", 1),
                "likes", obj("count", likes == null ? 0 : likes.length(), "user_likes", has(likes, me) ? 1 : 0, "can_like", 1,
                        "can_publish", owner == me ? 0 : 1),
                "reposts", obj("count", reposts(p, null), "user_reposted", reposts(p, me) > 0 ? 1 : 0),
                "views", obj("count", p.optInt("views")),
                "can_delete", managesWall(me, owner) || from == me ? 1 : 0,
                "can_edit", from == me && p.optLong("date") > now() - 86400 ? 1 : 0,
                "can_pin", managesWall(me, owner) ? 1 : 0);
        if (p.optInt("is_pinned") == 1) r.put("is_pinned", 1);
        if (p.has("signer_id")) r.put("signer_id", p.getLong("signer_id"));
        r.put("attachments", attachments(p.optJSONArray("attachments"), me, owners));
        String copy = p.optString("copy_of", null);
        if (copy != null) {
            String[] o = copy.split("_");
            JSONObject orig = post(Long.parseLong(o[0]), Long.parseLong(o[1]));
            if (orig != null) r.put("copy_history", new JSONArray().put(postJson(orig, me, owners)));
        }
        return r;
    }

    /** attachments are kept as references ("photo2_1", "doc1_2", "wall-10_1", "album1_100") or as given objects */
    JSONArray attachments(JSONArray refs, long me, Collection<Long> owners) throws JSONException {
        JSONArray r = new JSONArray();
        for (int i = 0; refs != null && i < refs.length(); i++) {
            if (refs.opt(i) instanceof JSONObject) {
                r.put(refs.get(i));
                continue;
            }
            JSONObject a = attachment(refs.getString(i), me, owners);
            if (a != null) r.put(a);
        }
        return r;
    }

    JSONObject attachment(String ref, long me, Collection<Long> owners) throws JSONException {
        Matcher m = REF.matcher(ref);
        if (!m.lookingAt()) return null;
        String type = m.group(1);
        long owner = Long.parseLong(m.group(2)), id = Long.parseLong(m.group(3));
        JSONObject o;
        switch (type) {
            case "photo": o = find("photos", owner, id) == null ? null : photoJson(find("photos", owner, id), me, true); break;
            case "doc":
                // a document saved from a voice message's upload is handed back as that voice message
                o = find("docs", owner, id);
                if (o != null && o.optBoolean("audio_message")) return obj("type", "audio_message", "audio_message", audioMessageJson(o));
                o = o == null ? null : docJson(o);
                break;
            case "wall": o = post(owner, id) == null ? null : postJson(post(owner, id), me, owners); break;
            case "video": o = find("videos", owner, id) == null ? null : videoJson(find("videos", owner, id)); break;
            case "audio_message": o = find("audio_messages", owner, id) == null ? null : audioMessageJson(find("audio_messages", owner, id)); break;
            default: o = album(owner, id, me, true, true);
        }
        return o == null ? null : obj("type", type, type, o);
    }

    JSONArray sizes(String img, int w, int h, String urlKey) throws JSONException {
        JSONArray r = new JSONArray();
        String[] types = {"s", "m", "x", "y", "z"};
        int[] max = {75, 130, 604, 807, 1280};
        for (int i = 0; i < types.length; i++) {
            if (i > 0 && max[i - 1] >= Math.max(w, h)) break;
            double k = Math.min(1.0, (double) max[i] / Math.max(w, h));
            int sw = (int) Math.round(w * k), sh = (int) Math.round(h * k);
            r.put(obj("type", types[i], urlKey, img(img, sw, sh), "width", sw, "height", sh));
        }
        return r;
    }

    JSONObject photoJson(JSONObject p, long me, boolean extended) throws JSONException {
        long owner = p.getLong("owner_id");
        int w = p.optInt("width", 600), h = p.optInt("height", 600);
        JSONObject r = obj("id", p.getLong("id"), "album_id", p.optLong("album_id"), "owner_id", owner,
                "date", p.optLong("date"), "text", p.optString("text"), "width", w, "height", h,
                "sizes", sizes(p.optString("img", null), w, h, "url"));
        if (owner < 0) r.put("user_id", 100);
        if (extended) {
            JSONArray likes = p.optJSONArray("likes");
            r.put("likes", obj("count", likes == null ? 0 : likes.length(), "user_likes", has(likes, me) ? 1 : 0))
                    .put("comments", obj("count", 0)).put("reposts", obj("count", 0)).put("tags", obj("count", 0))
                    .put("can_comment", 1);
        }
        return r;
    }

    List<JSONObject> photos(long owner, long album) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject p : items("photos"))
            if (p.optLong("owner_id") == owner && (album == 0 || p.optLong("album_id") == album)) r.add(p);
        return r;
    }

    static final long[] SYSTEM_ALBUMS = {-6, -7, -15};
    static final String[] SYSTEM_TITLES = {"Profile photos", "Wall photos", "Saved photos"};

    /** an album (system albums -6, -7, -15 have no record), or null if there is none */
    JSONObject album(long owner, long id, long me, boolean covers, boolean photoSizes) throws JSONException {
        JSONObject a = find("albums", owner, id);
        List<JSONObject> photos = photos(owner, id);
        int system = Arrays.binarySearch(new long[]{-15, -7, -6}, id);
        if (a == null && (system < 0 || photos.isEmpty())) return null;
        String title = a != null ? a.optString("title") : SYSTEM_TITLES[2 - system];
        JSONObject thumb = photos.isEmpty() ? null : photos.get(photos.size() - 1);
        JSONObject r = obj("id", id, "owner_id", owner, "title", title, "size", photos.size(),
                "description", a == null ? "" : a.optString("description"),
                "created", a == null ? 0 : a.optLong("date"), "updated", thumb == null ? 0 : thumb.optLong("date"),
                "can_upload", a != null && managesWall(me, owner) ? 1 : 0,
                "privacy_view", a == null ? new JSONArray().put("all") : a.optJSONArray("privacy_view"));
        if (thumb != null) {
            r.put("thumb_id", thumb.getLong("id"));
            if (covers) r.put("thumb_src", img(thumb.optString("img", null), 130, 130));
            if (photoSizes) r.put("sizes", sizes(thumb.optString("img", null), thumb.optInt("width", 600), thumb.optInt("height", 600), "src"));
        }
        return r;
    }

    JSONObject docJson(JSONObject d) throws JSONException {
        long owner = d.getLong("owner_id"), id = d.getLong("id");
        JSONObject r = obj("id", id, "owner_id", owner, "title", d.optString("title"), "size", d.optLong("size"),
                "ext", d.optString("ext"), "url", host + "/doc/" + owner + "_" + id, "date", d.optLong("date"), "type", d.optInt("type", 8));
        if (d.has("img")) r.put("preview", obj("photo", obj("sizes", sizes(d.getString("img"), 800, 600, "src"))));
        return r;
    }

    /** a voice message, whose recording is this server's /audio/ file, or for one sent as a document its /doc/ file */
    JSONObject audioMessageJson(JSONObject a) throws JSONException {
        String link = host + (a.has("file") ? "/doc/" : "/audio/") + a.getLong("owner_id") + "_" + a.getLong("id");
        return obj("id", a.getLong("id"), "owner_id", a.getLong("owner_id"), "duration", a.optInt("duration"),
                "waveform", a.optJSONArray("waveform") == null ? new JSONArray() : a.getJSONArray("waveform"),
                "link_mp3", link, "link_ogg", link);
    }

    /** a video, whose player is this server's /video/ page */
    JSONObject videoJson(JSONObject v) throws JSONException {
        long owner = v.getLong("owner_id"), id = v.getLong("id");
        String img = v.optString("img", null);
        return obj("id", id, "owner_id", owner, "title", v.optString("title"), "description", v.optString("description"),
                "duration", v.optInt("duration"), "date", v.optLong("date"), "views", v.optInt("views"), "comments", 0,
                "photo_130", img(img, 130, 98), "photo_320", img(img, 320, 240), "photo_640", img(img, 640, 480),
                "player", host + "/video/" + owner + "_" + id);
    }

    JSONObject commentJson(JSONObject c, long me, Collection<Long> owners) throws JSONException {
        owners.add(c.optLong("from_id"));
        JSONArray likes = c.optJSONArray("likes");
        return obj("id", c.getLong("id"), "from_id", c.optLong("from_id"), "date", c.optLong("date"), "text", c.optString("text"),
                "owner_id", c.optLong("owner_id"), "post_id", c.optLong("post_id"), "can_edit", c.optLong("from_id") == me ? 1 : 0,
                "likes", obj("count", likes == null ? 0 : likes.length(), "user_likes", has(likes, me) ? 1 : 0, "can_like", 1),
                "attachments", attachments(c.optJSONArray("attachments"), me, owners));
    }

    // ---- messages ----

    long peerOf(JSONObject m, long me) {
        long to = m.optLong("to"), from = m.optLong("from_id");
        if (to > CHAT_BASE) return to;
        return from == me ? to : from;
    }

    boolean sees(JSONObject m, long me) throws JSONException {
        if (has(m.optJSONArray("deleted_for"), me)) return false;
        long to = m.optLong("to");
        if (to > CHAT_BASE) return chat(to) != null && has(chat(to).optJSONArray("users"), me);
        return to == me || m.optLong("from_id") == me;
    }

    /** the messages of one conversation as me sees them, oldest first */
    List<JSONObject> history(long me, long peer) throws JSONException {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject m : items("messages")) if (sees(m, me) && peerOf(m, me) == peer) r.add(m);
        return r;
    }

    /** me's conversations, the latest first */
    List<Long> peers(long me) throws JSONException {
        List<JSONObject> all = items("messages");
        Set<Long> r = new LinkedHashSet<>();
        for (int i = all.size() - 1; i >= 0; i--) if (sees(all.get(i), me)) r.add(peerOf(all.get(i), me));
        return new ArrayList<>(r);
    }

    JSONObject messageJson(JSONObject m, long me, Collection<Long> owners) throws JSONException {
        long from = m.optLong("from_id");
        owners.add(from);
        JSONObject r = obj("id", m.getLong("id"), "date", m.optLong("date"), "peer_id", peerOf(m, me), "from_id", from,
                "text", m.optString("text"), "out", from == me ? 1 : 0, "conversation_message_id", m.getLong("id"),
                "important", false, "random_id", 0, "attachments", attachments(m.optJSONArray("attachments"), me, owners));
        JSONArray fwd = new JSONArray();
        for (long id : longs(m.optJSONArray("fwd"))) {
            JSONObject f = find("messages", null, id);
            if (f != null) fwd.put(messageJson(f, me, owners).put("peer_id", peerOf(f, me)));
        }
        r.put("fwd_messages", fwd);
        if (m.has("action")) r.put("action", m.get("action"));
        return r;
    }

    long inRead(long me, long peer) throws JSONException {
        return map(data, "reads").optLong(me + "_" + peer);
    }

    long outRead(long me, long peer) throws JSONException {
        if (peer < CHAT_BASE) return inRead(peer, me);
        long r = 0;
        JSONObject c = chat(peer);
        for (long u : longs(c == null ? null : c.optJSONArray("users"))) if (u != me) r = Math.max(r, inRead(u, peer));
        return r;
    }

    int unread(long me, long peer) throws JSONException {
        int n = 0;
        long read = inRead(me, peer);
        for (JSONObject m : history(me, peer)) if (m.optLong("from_id") != me && m.getLong("id") > read) n++;
        return n;
    }

    JSONObject conversationJson(long me, long peer) throws JSONException {
        boolean isChat = peer > CHAT_BASE;
        JSONObject r = obj("peer", obj("id", peer, "type", isChat ? "chat" : peer < 0 ? "group" : "user", "local_id", isChat ? peer - CHAT_BASE : peer),
                "in_read", inRead(me, peer), "out_read", outRead(me, peer), "unread_count", unread(me, peer),
                "important", false, "unanswered", false, "can_write", obj("allowed", true));
        JSONObject c = chat(peer);
        if (c != null) {
            JSONArray users = c.optJSONArray("users");
            r.put("chat_settings", obj("title", c.optString("title"), "members_count", users == null ? 0 : users.length(),
                    "owner_id", c.optLong("admin_id"), "state", has(users, me) ? "in" : "left", "active_ids", users == null ? new JSONArray() : users));
        }
        return r;
    }

    // ---- the long poll's events ----

    /** adds an update to user's long poll and wakes a waiting poll (callers hold the lock) */
    void event(long user, Object... update) {
        JSONArray u = new JSONArray();
        for (Object o : update) u.put(o);
        events.add(new Object[]{user, u});
        data.notifyAll();
    }

    long ts() {
        return TS_BASE + events.size();
    }

    JSONArray updates(long user, long from) {
        JSONArray r = new JSONArray();
        for (int i = (int) Math.max(0, from - TS_BASE); i < events.size(); i++)
            if ((Long) events.get(i)[0] == user) r.put(events.get(i)[1]);
        return r;
    }
}
