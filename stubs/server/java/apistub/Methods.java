/*
 * A stand-in for the social network's API, for tests and the start command, on loopback only.
 * Methods: the API methods and the execute.<name> procedures the program calls, each answering from
 * the Store and changing it where the method writes. Callers hold the Store's lock.
 */
package apistub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static apistub.Store.CHAT_BASE;
import static apistub.Store.obj;

final class Methods {
    interface Method {
        Object run(Call c) throws Exception;
    }

    /** the user fields the program's stored procedures ask for */
    static final List<String> STD_FIELDS = Arrays.asList("photo_100", "photo_200", "status", "online", "sex", "last_seen",
            "common_count", "online_mobile", "online_app", "is_friend");

    private static final Map<String, Method> ALL = new HashMap<>();

    /** runs one method as user me; a nested call of a procedure adds its error to errors */
    static Object call(Store s, long me, String name, Map<String, String> params, JSONArray errors) throws Exception {
        Method m = ALL.get(name);
        if (m == null) throw new ApiException(3, "Unknown method passed");
        return m.run(new Call(s, me, name, params, errors));
    }

    /** one call's parameters and the helpers that read them as the API does */
    static final class Call {
        final Store s;
        final long me;
        final String name;
        final Map<String, String> p;
        final JSONArray errors;

        Call(Store s, long me, String name, Map<String, String> p, JSONArray errors) {
            this.s = s;
            this.me = me;
            this.name = name;
            this.p = p;
            this.errors = errors;
        }

        String str(String k) {
            String v = p.get(k);
            return v == null || v.isEmpty() ? null : v;
        }

        String str(String k, String def) {
            return str(k) == null ? def : str(k);
        }

        String need(String k) throws ApiException {
            if (str(k) == null) throw ApiException.param(k + " is undefined");
            return str(k);
        }

        long lng(String k, long def) throws ApiException {
            String v = str(k);
            if (v == null) return def;
            try {
                return Long.parseLong(v.trim());
            } catch (NumberFormatException e) {
                throw ApiException.param(k + " not integer");
            }
        }

        long needLong(String k) throws ApiException {
            need(k);
            return lng(k, 0);
        }

        boolean flag(String k) {
            return "1".equals(str(k)) || "true".equalsIgnoreCase(str(k));
        }

        List<Long> ids(String k) throws ApiException {
            List<Long> r = new ArrayList<>();
            for (String part : str(k, "").split(",")) {
                if (part.trim().isEmpty()) continue;
                try {
                    r.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException e) {
                    throw ApiException.param(k + " is invalid");
                }
            }
            return r;
        }

        List<String> fields() {
            List<String> r = new ArrayList<>();
            for (String f : str("fields", "").split(",")) if (!f.trim().isEmpty()) r.add(f.trim());
            return r;
        }

        /** the slice that offset and count ask for */
        <T> List<T> page(List<T> all, int defCount, int maxCount) throws ApiException {
            int offset = (int) Math.max(0, lng("offset", 0));
            int count = (int) Math.min(maxCount, Math.max(0, lng("count", defCount)));
            return all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + count));
        }

        JSONObject user(long id) throws Exception {
            JSONObject u = s.user(id);
            if (u == null) throw new ApiException(113, "Invalid user id");
            return u;
        }

        /** a user who may be written to or about: a deleted one gives error 18 */
        JSONObject activeUser(long id) throws Exception {
            JSONObject u = user(id);
            if (u.has("deactivated")) throw new ApiException(18, "User was deleted or banned");
            return u;
        }

        JSONObject group(long id) throws Exception {
            JSONObject g = s.group(Math.abs(id));
            if (g == null) throw ApiException.param("group_id is invalid");
            return g;
        }

        void owner(long owner) throws Exception {
            if (owner > 0) activeUser(owner);
            else if (s.group(-owner) == null) throw ApiException.param("owner_id is incorrect");
        }

        JSONObject post(long owner, long id) throws Exception {
            JSONObject p = s.post(owner, id);
            if (p == null) throw ApiException.param("post_id is undefined");
            return p;
        }

        /** a nested call of a procedure: its failure gives false and an entry in execute_errors */
        Object sub(String method, Object... kv) throws Exception {
            Map<String, String> params = new LinkedHashMap<>();
            for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) params.put((String) kv[i], String.valueOf(kv[i + 1]));
            try {
                return call(s, me, method, params, errors);
            } catch (ApiException e) {
                errors.put(obj("method", method, "error_code", e.code, "error_msg", e.getMessage()));
                return false;
            }
        }

        JSONArray users(List<Long> ids, List<String> fields) throws JSONException {
            JSONArray r = new JSONArray();
            for (long id : ids) if (s.user(id) != null) r.put(s.userJson(s.user(id), fields, me));
            return r;
        }

        /** {count, items}: the page of users as objects when fields are asked for, else as ids */
        JSONObject userList(List<Long> ids, List<String> fields, int defCount) throws Exception {
            List<Long> page = page(ids, defCount, 1000);
            return obj("count", ids.size(), "items", fields.isEmpty() ? new JSONArray(page) : users(page, fields));
        }
    }

    static void m(String name, Method method) {
        ALL.put(name, method);
    }

    private static JSONObject list(int count, JSONArray items) throws JSONException {
        return obj("count", count, "items", items);
    }

    static {
        users();
        friends();
        groups();
        wall();
        newsfeed();
        messages();
        photos();
        boards();
        Uploads.methods();
        other();
    }

    // ---- users and the account ----

    private static long userRef(Call c, String ref) throws Exception {
        ref = ref.trim();
        if (ref.matches("(id)?\\d+")) return Long.parseLong(ref.replace("id", ""));
        for (JSONObject u : c.s.items("users")) if (ref.equals(u.optString("domain"))) return u.getLong("id");
        throw new ApiException(113, "Invalid user id");
    }

    private static int age(JSONObject u) {
        String[] d = u.optString("bdate").split("\\.");
        if (d.length < 3) return -1;
        java.time.LocalDate born = java.time.LocalDate.of(Integer.parseInt(d[2]), Integer.parseInt(d[1]), Integer.parseInt(d[0]));
        return java.time.Period.between(born, java.time.LocalDate.now()).getYears();
    }

    private static void users() {
        m("users.get", c -> {
            JSONArray r = new JSONArray();
            String refs = c.str("user_ids", c.str("user_id", String.valueOf(c.me)));
            for (String ref : refs.split(","))
                if (!ref.trim().isEmpty()) r.put(c.s.userJson(c.user(userRef(c, ref)), c.fields(), c.me));
            return r;
        });
        m("users.search", c -> {
            String q = c.str("q", "").trim().toLowerCase(Locale.ROOT);
            List<Long> found = new ArrayList<>();
            JSONObject g = c.str("group_id") == null ? null : c.group(c.needLong("group_id"));
            for (JSONObject u : c.s.items("users")) {
                String name = (u.optString("first_name") + " " + u.optString("last_name")).toLowerCase(Locale.ROOT);
                String reversed = (u.optString("last_name") + " " + u.optString("first_name")).toLowerCase(Locale.ROOT);
                JSONObject city = u.optJSONObject("city"), country = u.optJSONObject("country");
                int age = age(u);
                if (u.has("deactivated") || u.getLong("id") == c.me) continue;
                if (!name.contains(q) && !reversed.contains(q)) continue;
                if (c.str("city") != null && (city == null || city.optLong("id") != c.lng("city", 0))) continue;
                if (c.str("country") != null && (country == null || country.optLong("id") != c.lng("country", 0))) continue;
                if (c.str("sex") != null && u.optInt("sex") != c.lng("sex", 0)) continue;
                if (c.str("age_from") != null && age < c.lng("age_from", 0)) continue;
                if (c.str("age_to") != null && (age < 0 || age > c.lng("age_to", 0))) continue;
                if (g != null && !c.s.isMember(u.getLong("id"), g)) continue;
                found.add(u.getLong("id"));
            }
            return list(found.size(), c.users(c.page(found, 20, 1000), c.fields()));
        });
        m("users.getFollowers", c -> {
            long id = c.lng("user_id", c.me);
            c.user(id);
            return c.userList(c.s.requestsTo(id), c.fields(), 100);
        });
        m("users.getSubscriptions", c -> {
            long id = c.lng("user_id", c.me);
            c.user(id);
            List<JSONObject> pages = new ArrayList<>();
            for (JSONObject g : c.s.groupsOf(id)) if ("page".equals(g.optString("type"))) pages.add(g);
            List<Long> follows = c.s.requestsFrom(id);
            if (!c.flag("extended")) {
                JSONArray groupIds = new JSONArray();
                for (JSONObject g : pages) groupIds.put(g.getLong("id"));
                return obj("users", list(follows.size(), new JSONArray(follows)), "groups", list(pages.size(), groupIds));
            }
            JSONArray all = new JSONArray();
            JSONArray users = c.users(follows, c.fields());
            for (int i = 0; i < users.length(); i++) all.put(users.getJSONObject(i).put("type", "profile"));
            for (JSONObject g : pages) all.put(c.s.groupJson(g, c.fields(), c.me));
            List<Object> flat = new ArrayList<>();
            for (int i = 0; i < all.length(); i++) flat.add(all.get(i));
            return list(flat.size(), new JSONArray(c.page(flat, 20, 200)));
        });
        m("execute.getFullProfile", c -> {
            JSONObject u = c.user(c.lng("user_id", c.me));
            JSONObject profile = c.s.userJson(u, Store.FULL_PROFILE_FIELDS, c.me);
            if (u.getLong("id") == c.me) {
                int postponed = 0;
                for (JSONObject p : c.s.items("posts"))
                    if (p.optLong("owner_id") == c.me && "postpone".equals(p.optString("post_type"))) postponed++;
                profile.put("postponed_count", postponed);
            }
            JSONArray cities = new JSONArray();
            if (u.optJSONObject("city") != null) cities.put(u.getJSONObject("city"));
            return obj("profile", profile, "users", new JSONArray(), "cities", cities);
        });
        m("account.getCounters", c -> {
            long me = c.me;
            int messages = 0, notifications = 0;
            for (long peer : c.s.peers(me)) if (c.s.unread(me, peer) > 0) messages++;
            long viewed = c.s.map(c.s.data, "notifications_viewed").optLong(String.valueOf(me));
            for (JSONObject n : c.s.items("notifications"))
                if (n.optLong("user_id") == me && n.optLong("date") > viewed) notifications++;
            Map<String, Integer> all = new LinkedHashMap<>();
            all.put("friends", c.s.requestsTo(me).size());
            all.put("messages", messages);
            all.put("notifications", notifications);
            List<String> filter = Arrays.asList(c.str("filter", "friends,messages,notifications").split(","));
            JSONObject r = new JSONObject();
            for (Map.Entry<String, Integer> e : all.entrySet())
                if (e.getValue() > 0 && filter.contains(e.getKey())) r.put(e.getKey(), e.getValue());
            // the API answers an empty array when no counter is above zero
            return r.length() == 0 ? new JSONArray() : r;
        });
        m("getCounters", ALL.get("account.getCounters"));
        m("account.setOnline", c -> online(c, true));
        m("account.setOffline", c -> online(c, false));
        m("account.banUser", c -> {
            long id = c.needLong("user_id");
            c.user(id);
            if (id == c.me) throw ApiException.param("user_id is invalid");
            Store.add(c.s.userList(c.me, "banned"), id);
            int i;
            if ((i = c.s.pair("friends", c.me, id)) >= 0) c.s.list("friends").remove(i);
            if ((i = c.s.pair("requests", id, c.me)) >= 0) c.s.list("requests").remove(i);
            if ((i = c.s.pair("requests", c.me, id)) >= 0) c.s.list("requests").remove(i);
            return 1;
        });
        m("account.unbanUser", c -> {
            Store.remove(c.s.userList(c.me, "banned"), c.needLong("user_id"));
            return 1;
        });
        // the program's procedure answers the page of banned users as a plain array
        m("execute.account_getBanned", c -> c.users(c.page(Store.longs(c.s.userList(c.me, "banned")), 20, 1000), STD_FIELDS));
        m("account.getProfileInfo", c -> {
            JSONObject u = c.user(c.me);
            JSONObject r = obj("first_name", u.optString("first_name"), "last_name", u.optString("last_name"),
                    "maiden_name", u.optString("maiden_name"), "screen_name", u.optString("domain", "id" + c.me),
                    "sex", u.optInt("sex"), "relation", u.optInt("relation"), "bdate", u.optString("bdate"),
                    "bdate_visibility", 1, "home_town", u.optString("home_town"), "status", u.optString("status"),
                    "phone", u.optString("mobile_phone"));
            if (u.has("country")) r.put("country", u.get("country"));
            if (u.has("city")) r.put("city", u.get("city"));
            return r;
        });
        m("account.saveProfileInfo", c -> {
            JSONObject u = c.user(c.me);
            for (String k : Arrays.asList("first_name", "last_name", "maiden_name", "sex", "relation", "bdate", "home_town", "status"))
                if (c.p.containsKey(k)) u.put(k, c.p.get(k).matches("\\d+") && !k.equals("bdate") ? Long.parseLong(c.p.get(k)) : c.p.get(k));
            if (c.str("screen_name") != null) u.put("domain", c.str("screen_name"));
            return obj("changed", 1);
        });
        m("account.getPrivacySettings", c -> {
            JSONObject mine = c.s.map(c.user(c.me), "privacy");
            JSONArray settings = new JSONArray();
            for (JSONObject o : c.s.items("privacy_settings"))
                settings.put(obj("key", o.getString("key"), "title", o.optString("title"), "section", o.optString("section"),
                        "value", obj("category", mine.optString(o.getString("key"), o.optString("category"))),
                        "supported_values", o.getJSONArray("supported_values")));
            return obj("settings", settings, "sections", c.s.list("privacy_sections"));
        });
        m("account.setPrivacy", c -> {
            String key = c.need("key"), value = c.need("value");
            for (JSONObject o : c.s.items("privacy_settings"))
                if (o.getString("key").equals(key) && Store.has(o.getJSONArray("supported_values"), value)) {
                    c.s.map(c.user(c.me), "privacy").put(key, value);
                    return obj("category", value);
                }
            throw ApiException.param("key or value is invalid");
        });
        m("account.registerDevice", c -> {
            c.s.map(c.s.map(c.user(c.me), "devices"), c.need("device_id")).put("token", c.need("token")).put("settings", c.str("settings", "{}"));
            return 1;
        });
        m("account.setPushSettings", c -> {
            c.s.map(c.s.map(c.user(c.me), "devices"), c.need("device_id")).put("settings", c.str("settings", "{}"));
            return 1;
        });
        m("account.setSilenceMode", c -> {
            long peer = c.needLong("peer_id"), time = c.lng("time", -1);
            long until = time == -1 ? -1 : time == 0 ? 0 : Store.now() + time;
            c.s.map(c.user(c.me), "silence").put(String.valueOf(peer), until);
            c.s.event(c.me, 114, obj("peer_id", peer, "sound", 1, "disabled_until", until));
            return 1;
        });
        m("status.set", c -> {
            String text = c.str("text", "");
            if (c.str("group_id") != null) {
                JSONObject g = c.group(c.needLong("group_id"));
                if (!c.s.isAdmin(c.me, g)) throw new ApiException(15, "Access denied");
                g.put("status", text);
            } else c.user(c.me).put("status", text);
            return 1;
        });
        m("status.get", c -> obj("text", c.str("group_id") != null
                ? c.group(c.needLong("group_id")).optString("status") : c.user(c.lng("user_id", c.me)).optString("status")));
    }

    /** account.setOnline/setOffline: the user's state, and events 8/9 on the friends' long polls */
    private static Object online(Call c, boolean on) throws Exception {
        JSONObject u = c.user(c.me);
        u.put("online", on ? 1 : 0).put("last_seen", Store.now()).put("platform", 4);
        for (long f : c.s.friendsOf(c.me)) c.s.event(f, on ? 8 : 9, -c.me, on ? 4 : 0, Store.now());
        return 1;
    }

    // ---- friends ----

    private static void friends() {
        m("friends.get", c -> {
            long id = c.lng("user_id", 0) == 0 ? c.me : c.lng("user_id", 0);
            c.activeUser(id);
            List<Long> ids = new ArrayList<>(c.s.friendsOf(id));
            if ("name".equals(c.str("order"))) {
                Map<Long, String> names = new HashMap<>();
                for (long id2 : ids) names.put(id2, c.s.user(id2).optString("first_name"));
                Collections.sort(ids, (a, b) -> names.get(a).compareTo(names.get(b)));
            }
            return c.userList(ids, c.fields(), 5000);
        });
        m("friends.getOnline", c -> {
            JSONArray r = new JSONArray();
            for (long f : c.s.friendsOf(c.lng("user_id", c.me))) if (c.s.user(f).optInt("online") == 1) r.put(f);
            return r;
        });
        m("friends.getMutual", c -> {
            long target = c.needLong("target_uid");
            c.user(target);
            return new JSONArray(c.s.mutual(c.lng("source_uid", c.me), target));
        });
        m("friends.add", c -> {
            long id = c.needLong("user_id"), me = c.me;
            if (id == me) throw new ApiException(174, "Cannot add user himself as friend");
            JSONObject u = c.activeUser(id);
            if (Store.has(u.optJSONArray("banned"), me))
                throw new ApiException(175, "Cannot add this user to friends as they have put you on their blacklist");
            if (Store.has(c.s.userList(me, "banned"), id))
                throw new ApiException(176, "Cannot add this user to friends as you put him on blacklist");
            if (c.s.isFriend(me, id)) return 2;
            int in = c.s.pair("requests", id, me);
            if (in >= 0) {
                c.s.list("requests").remove(in);
                c.s.list("friends").put(new JSONArray().put(me).put(id));
                c.s.list("notifications").put(obj("user_id", id, "type", "friend_accepted", "from", new JSONArray().put(me), "date", Store.now()));
                return 2;
            }
            if (c.s.pair("requests", me, id) >= 0) return 4;
            c.s.list("requests").put(new JSONArray().put(me).put(id));
            c.s.list("notifications").put(obj("user_id", id, "type", "follow", "from", new JSONArray().put(me), "date", Store.now()));
            return 1;
        });
        m("friends.delete", c -> {
            long id = c.needLong("user_id"), me = c.me;
            c.user(id);
            int i;
            if ((i = c.s.pair("friends", me, id)) >= 0) {
                c.s.list("friends").remove(i);
                // the former friend stays a follower
                c.s.list("requests").put(new JSONArray().put(id).put(me));
                return obj("success", 1, "friend_deleted", 1);
            }
            if ((i = c.s.pair("requests", me, id)) >= 0) {
                c.s.list("requests").remove(i);
                return obj("success", 1, "out_request_deleted", 1);
            }
            if ((i = c.s.pair("requests", id, me)) >= 0) {
                c.s.list("requests").remove(i);
                return obj("success", 1, "in_request_deleted", 1);
            }
            throw ApiException.param("user_id is not a friend");
        });
        m("friends.getSuggestions", c -> {
            long me = c.me;
            Set<Long> friends = c.s.friendsOf(me);
            Map<Long, Integer> found = new LinkedHashMap<>();
            for (long f : friends)
                for (long ff : c.s.friendsOf(f))
                    if (ff != me && !friends.contains(ff) && c.s.pair("requests", me, ff) < 0 && c.s.pair("requests", ff, me) < 0
                            && !c.s.user(ff).has("deactivated")) found.merge(ff, 1, Integer::sum);
            List<Long> ids = new ArrayList<>(found.keySet());
            Collections.sort(ids, (a, b) -> found.get(b) - found.get(a));
            return list(ids.size(), c.users(c.page(ids, 500, 500), c.fields()));
        });
        m("execute.friends_getRequests", c ->
                obj("in", c.users(c.s.requestsTo(c.me), STD_FIELDS), "out", c.users(c.s.requestsFrom(c.me), STD_FIELDS)));
        m("execute.friendsDelete", c -> {
            JSONArray r = new JSONArray();
            for (long id : c.ids("user_ids")) r.put(c.sub("friends.delete", "user_id", id));
            return r;
        });
    }

    // ---- groups ----

    private static JSONObject groupRef(Call c, String ref) throws Exception {
        ref = ref.trim();
        if (ref.matches("(club|public|event)?-?\\d+")) return c.group(Long.parseLong(ref.replaceAll("[a-z]", "")));
        for (JSONObject g : c.s.items("groups")) if (ref.equals(g.optString("screen_name"))) return g;
        throw ApiException.param("group_ids is invalid");
    }

    private static void groups() {
        m("groups.get", c -> {
            long id = c.lng("user_id", c.me);
            c.activeUser(id);
            List<String> filter = Arrays.asList(c.str("filter", "").split(","));
            boolean anyType = !filter.contains("groups") && !filter.contains("publics") && !filter.contains("events");
            boolean managed = filter.contains("admin") || filter.contains("editor") || filter.contains("moder");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject g : c.s.groupsOf(id)) {
                String type = g.optString("type", "group");
                boolean typeOk = anyType || filter.contains(type.equals("page") ? "publics" : type.equals("event") ? "events" : "groups");
                if (typeOk && (!managed || c.s.isAdmin(id, g))) found.add(g);
            }
            JSONArray items = new JSONArray();
            for (JSONObject g : c.page(found, 1000, 1000))
                items.put(c.flag("extended") ? c.s.groupJson(g, c.fields(), c.me) : g.get("id"));
            return list(found.size(), items);
        });
        m("groups.getById", c -> {
            JSONArray r = new JSONArray();
            String refs = c.str("group_ids", c.str("group_id"));
            if (refs == null) throw ApiException.param("group_ids is undefined");
            for (String ref : refs.split(","))
                if (!ref.trim().isEmpty()) r.put(c.s.groupJson(groupRef(c, ref), c.fields(), c.me));
            return r;
        });
        m("groups.join", c -> {
            JSONObject g = c.group(c.needLong("group_id"));
            if (g.optInt("is_closed") == 0 || Store.has(g.optJSONArray("invited"), c.me)) Store.add(members(g), c.me);
            else Store.add(list(g, "join_requests"), c.me);
            return 1;
        });
        m("groups.leave", c -> {
            JSONObject g = c.group(c.needLong("group_id"));
            Store.remove(members(g), c.me);
            Store.remove(list(g, "admins"), c.me);
            return 1;
        });
        m("groups.search", c -> {
            String q = c.need("q").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject g : c.s.items("groups")) {
                if (!g.optString("name").toLowerCase(Locale.ROOT).contains(q)) continue;
                if (c.str("type") != null && !c.str("type").equals(g.optString("type", "group"))) continue;
                if (c.str("city_id") != null && g.optLong("city") != c.lng("city_id", 0)) continue;
                found.add(g);
            }
            JSONArray items = new JSONArray();
            for (JSONObject g : c.page(found, 20, 1000)) items.put(c.s.groupJson(g, c.fields(), c.me));
            return list(found.size(), items);
        });
        m("groups.getMembers", c -> {
            JSONObject g = c.group(c.needLong("group_id"));
            List<Long> ids = Store.longs(g.optJSONArray("members"));
            if ("friends".equals(c.str("filter"))) ids.retainAll(c.s.friendsOf(c.me));
            return c.userList(ids, c.fields(), 1000);
        });
        m("groups.invite", c -> {
            JSONObject g = c.group(c.needLong("group_id"));
            long id = c.needLong("user_id");
            c.activeUser(id);
            if (!c.s.isFriend(c.me, id) || !c.s.isMember(c.me, g)) throw new ApiException(15, "Access denied");
            Store.add(list(g, "invited"), id);
            return 1;
        });
        m("execute.getSuggestedGroups", c -> {
            JSONArray items = new JSONArray();
            for (long id : c.ids("group_ids"))
                if (c.s.group(Math.abs(id)) != null) items.put(c.s.groupJson(c.s.group(Math.abs(id)), c.fields(), c.me));
            return list(items.length(), items);
        });
        m("execute.groupsLeave", c -> {
            JSONArray r = new JSONArray();
            for (long id : c.ids("group_ids")) r.put(c.sub("groups.leave", "group_id", Math.abs(id)));
            return r;
        });
        m("execute.getFullGroup", c -> {
            JSONObject g = c.group(c.needLong("group_id"));
            long owner = -g.getLong("id");
            JSONObject profile = c.s.groupJson(g, Store.FULL_GROUP_FIELDS, c.me);
            int postponed = 0, suggested = 0;
            for (JSONObject p : c.s.items("posts")) {
                if (p.optLong("owner_id") != owner) continue;
                if ("postpone".equals(p.optString("post_type"))) postponed++;
                if ("suggest".equals(p.optString("post_type"))) suggested++;
            }
            if (c.s.isAdmin(c.me, g)) profile.put("postponed_count", postponed).put("suggested_count", suggested);
            JSONArray contacts = new JSONArray(), users = new JSONArray(), cities = new JSONArray();
            for (long admin : Store.longs(g.optJSONArray("admins"))) {
                contacts.put(obj("user_id", admin, "desc", "Administrator"));
                if (c.s.user(admin) != null) users.put(c.s.userJson(c.s.user(admin), STD_FIELDS, c.me));
            }
            profile.put("contacts", contacts);
            for (JSONObject city : c.s.items("cities")) if (city.getLong("id") == g.optLong("city")) cities.put(city);
            return obj("profile", profile, "users", users, "cities", cities);
        });
    }

    private static JSONArray list(JSONObject o, String key) throws JSONException {
        JSONArray a = o.optJSONArray(key);
        if (a == null) o.put(key, a = new JSONArray());
        return a;
    }

    private static JSONArray members(JSONObject g) throws JSONException {
        return list(g, "members");
    }

    // ---- wall, likes, comments ----

    private static boolean published(JSONObject p) {
        String type = p.optString("post_type", "post");
        return !type.equals("postpone") && !type.equals("suggest");
    }

    private static JSONArray refs(String attachments) {
        JSONArray r = new JSONArray();
        for (String a : attachments == null ? new String[0] : attachments.split(",")) if (!a.trim().isEmpty()) r.put(a.trim());
        return r;
    }

    /** the liked object of likes.add/delete */
    private static JSONObject likeTarget(Call c) throws Exception {
        String type = c.need("type");
        long owner = c.lng("owner_id", c.me), id = c.needLong("item_id");
        JSONObject o = null;
        if (type.equals("post") || type.equals("post_ads")) o = c.s.post(owner, id);
        else if (type.equals("photo")) o = c.s.find("photos", owner, id);
        else if (type.equals("comment")) o = c.s.find("comments", owner, id);
        else if (type.equals("photo_comment")) o = c.s.find("photo_comments", owner, id);
        else if (type.equals("topic_comment")) o = c.s.find("topic_comments", owner, id);
        if (o == null) throw ApiException.param("object not found");
        return o;
    }

    private static JSONObject comment(Call c, long owner, long id) throws Exception {
        JSONObject r = c.s.find("comments", owner, id);
        if (r == null) throw ApiException.param("comment_id is undefined");
        return r;
    }

    private static void wall() {
        m("wall.get", c -> {
            long owner = c.lng("owner_id", c.me);
            c.owner(owner);
            String filter = c.str("filter", "all");
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject p : c.s.items("posts")) {
                if (p.getLong("owner_id") != owner) continue;
                boolean ok;
                switch (filter) {
                    case "postponed": ok = "postpone".equals(p.optString("post_type")) && c.s.managesWall(c.me, owner); break;
                    case "suggests": ok = "suggest".equals(p.optString("post_type")); break;
                    case "owner": ok = published(p) && p.optLong("from_id") == owner; break;
                    case "others": ok = published(p) && p.optLong("from_id") != owner; break;
                    default: ok = published(p);
                }
                if (ok) found.add(p);
            }
            Collections.sort(found, (a, b) -> a.optInt("is_pinned") != b.optInt("is_pinned")
                    ? b.optInt("is_pinned") - a.optInt("is_pinned") : Long.compare(b.optLong("id"), a.optLong("id")));
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (JSONObject p : c.page(found, 20, 100)) items.put(c.s.postJson(p, c.me, owners));
            JSONObject r = list(found.size(), items);
            return c.flag("extended") ? c.s.extend(r, owners, c.fields(), c.me) : r;
        });
        m("wall.getById", c -> {
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (String ref : c.need("posts").split(",")) {
                String[] o = ref.trim().split("_");
                JSONObject p = o.length < 2 ? null : c.s.post(Long.parseLong(o[0]), Long.parseLong(o[1]));
                if (p != null) items.put(c.s.postJson(p, c.me, owners));
            }
            return c.flag("extended") ? c.s.extend(obj("items", items), owners, c.fields(), c.me) : items;
        });
        m("wall.post", c -> {
            long owner = c.lng("owner_id", c.me), me = c.me;
            c.owner(owner);
            if (c.str("post_id") != null) {
                JSONObject p = c.post(owner, c.needLong("post_id"));
                if (!c.s.managesWall(me, owner)) throw new ApiException(15, "Access denied");
                p.remove("post_type");
                p.put("date", Store.now());
                return obj("post_id", p.getLong("id"));
            }
            String message = c.str("message"), attachment = c.str("attachment", c.str("attachments"));
            if (message == null && attachment == null) throw ApiException.param("message is empty or invalid");
            if (!c.s.canPost(me, owner)) throw new ApiException(214, "Access to adding post denied");
            boolean fromGroup = owner < 0 && c.flag("from_group") && c.s.managesWall(me, owner);
            long id = c.s.nextId("posts", owner);
            JSONObject p = obj("owner_id", owner, "id", id, "from_id", fromGroup ? owner : me, "date", Store.now(),
                    "text", message == null ? "" : message, "attachments", refs(attachment));
            if (fromGroup && c.flag("signed")) p.put("signer_id", me);
            long publish = c.lng("publish_date", 0);
            if (publish > Store.now() && c.s.managesWall(me, owner)) p.put("post_type", "postpone").put("date", publish);
            c.s.list("posts").put(p);
            if (owner > 0 && owner != me)
                c.s.list("notifications").put(obj("user_id", owner, "type", "wall", "post", owner + "_" + id, "date", Store.now()));
            return obj("post_id", id);
        });
        m("wall.edit", c -> {
            JSONObject p = c.post(c.lng("owner_id", c.me), c.needLong("post_id"));
            if (p.optLong("from_id") != c.me && !c.s.managesWall(c.me, p.getLong("owner_id"))) throw new ApiException(15, "Access denied");
            if (c.p.containsKey("message")) p.put("text", c.p.get("message"));
            if (c.p.containsKey("attachments") || c.p.containsKey("attachment")) p.put("attachments", refs(c.str("attachment", c.str("attachments"))));
            return obj("post_id", p.getLong("id"));
        });
        m("wall.delete", c -> {
            long owner = c.lng("owner_id", c.me);
            JSONObject p = c.post(owner, c.needLong("post_id"));
            if (p.optLong("from_id") != c.me && !c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
            Store.removeItem(c.s.list("posts"), p);
            for (JSONObject cm : c.s.items("comments"))
                if (cm.optLong("owner_id") == owner && cm.optLong("post_id") == p.getLong("id")) Store.removeItem(c.s.list("comments"), cm);
            return 1;
        });
        m("wall.pin", c -> pin(c, true));
        m("wall.unpin", c -> pin(c, false));
        m("wall.repost", c -> {
            String object = c.need("object");
            java.util.regex.Matcher ref = java.util.regex.Pattern.compile("wall(?:_ads)?(-?\\d+)_(\\d+)").matcher(object);
            if (!ref.matches()) throw ApiException.param("object is invalid");
            JSONObject orig = c.post(Long.parseLong(ref.group(1)), Long.parseLong(ref.group(2)));
            // a group_id of 0 is no group: the repost goes to the caller's own wall
            long target = c.lng("group_id", 0) == 0 ? c.me : -Math.abs(c.lng("group_id", 0));
            c.owner(target);
            if (!c.s.managesWall(c.me, target)) throw new ApiException(15, "Access denied");
            long id = c.s.nextId("posts", target);
            c.s.list("posts").put(obj("owner_id", target, "id", id, "from_id", target, "date", Store.now(),
                    "text", c.str("message", ""), "copy_of", orig.getLong("owner_id") + "_" + orig.getLong("id")));
            Store.add(list(orig, "likes"), c.me);
            return obj("success", 1, "post_id", id, "reposts_count", c.s.reposts(orig, null), "likes_count", orig.getJSONArray("likes").length());
        });
        m("wall.subscribe", c -> {
            c.owner(c.needLong("owner_id"));
            Store.add(c.s.userList(c.me, "subscriptions"), c.needLong("owner_id"));
            return 1;
        });
        m("wall.unsubscribe", c -> {
            Store.remove(c.s.userList(c.me, "subscriptions"), c.needLong("owner_id"));
            return 1;
        });
        m("wall.getComments", c -> {
            long owner = c.lng("owner_id", c.me);
            JSONObject p = c.post(owner, c.needLong("post_id"));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject cm : c.s.items("comments"))
                if (cm.optLong("owner_id") == owner && cm.optLong("post_id") == p.getLong("id")) found.add(cm);
            if ("desc".equals(c.str("sort"))) Collections.reverse(found);
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (JSONObject cm : c.page(found, 10, 100)) items.put(c.s.commentJson(cm, c.me, owners));
            JSONObject r = list(found.size(), items).put("current_level_count", found.size()).put("can_post", true);
            return c.flag("extended") ? c.s.extend(r, owners, c.fields(), c.me) : r;
        });
        m("wall.createComment", c -> {
            long owner = c.lng("owner_id", c.me);
            JSONObject p = c.post(owner, c.needLong("post_id"));
            String text = c.str("message", c.str("text"));
            if (text == null && c.str("attachments") == null && c.str("sticker_id") == null) throw ApiException.param("message is empty or invalid");
            long id = c.s.nextId("comments", owner);
            long from = c.str("from_group") != null && c.s.managesWall(c.me, -Math.abs(c.lng("from_group", 0))) ? -Math.abs(c.lng("from_group", 0)) : c.me;
            c.s.list("comments").put(obj("owner_id", owner, "post_id", p.getLong("id"), "id", id, "from_id", from,
                    "date", Store.now(), "text", text == null ? "" : text, "attachments", refs(c.str("attachments"))));
            if (owner > 0 && owner != c.me)
                c.s.list("notifications").put(obj("user_id", owner, "type", "comment_post", "post", owner + "_" + p.getLong("id"), "comment", id, "date", Store.now()));
            return obj("comment_id", id);
        });
        m("wall.editComment", c -> {
            JSONObject cm = comment(c, c.lng("owner_id", c.me), c.needLong("comment_id"));
            if (cm.optLong("from_id") != c.me) throw new ApiException(15, "Access denied");
            cm.put("text", c.str("message", ""));
            if (c.str("attachments") != null) cm.put("attachments", refs(c.str("attachments")));
            return 1;
        });
        m("wall.deleteComment", c -> {
            long owner = c.lng("owner_id", c.me);
            JSONObject cm = comment(c, owner, c.needLong("comment_id"));
            if (cm.optLong("from_id") != c.me && !c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
            Store.removeItem(c.s.list("comments"), cm);
            return 1;
        });
        m("execute.wall_deleteSpamComment", c -> {
            Object r = c.sub("wall.deleteComment", "owner_id", c.str("owner_id"), "comment_id", c.str("comment_id"));
            if (c.lng("owner_id", c.me) > 0) c.sub("account.banUser", "user_id", c.str("from_id"));
            return r;
        });
        m("likes.add", c -> {
            JSONObject o = likeTarget(c);
            Store.add(list(o, "likes"), c.me);
            return obj("likes", o.getJSONArray("likes").length());
        });
        m("likes.delete", c -> {
            JSONObject o = likeTarget(c);
            Store.remove(list(o, "likes"), c.me);
            return obj("likes", o.getJSONArray("likes").length());
        });
        m("execute.getLikesList", c -> {
            JSONObject o = likeTarget(c);
            List<Long> ids = new ArrayList<>();
            if ("copies".equals(c.str("filter"))) {
                String key = o.optLong("owner_id") + "_" + o.optLong("id");
                for (JSONObject p : c.s.items("posts")) if (key.equals(p.optString("copy_of"))) ids.add(p.optLong("from_id"));
            } else ids.addAll(Store.longs(o.optJSONArray("likes")));
            if (c.flag("friends_only")) ids.retainAll(c.s.friendsOf(c.me));
            // the program's procedure answers the page of users under "profiles"
            JSONObject r = c.userList(ids, STD_FIELDS, 100);
            return obj("count", r.get("count"), "profiles", r.get("items"));
        });
    }

    private static Object pin(Call c, boolean pin) throws Exception {
        long owner = c.lng("owner_id", c.me);
        JSONObject p = c.post(owner, c.needLong("post_id"));
        if (!c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
        for (JSONObject o : c.s.items("posts")) if (o.getLong("owner_id") == owner) o.remove("is_pinned");
        if (pin) p.put("is_pinned", 1);
        return 1;
    }

    // ---- news ----

    /** the feed's items for posts (the post's fields with source_id, post_id and type) and photos (type photo or wall_photo) */
    private static JSONObject feed(Call c, List<JSONObject> posts, Set<Long> owners, int lastComments) throws Exception {
        int offset = (int) c.lng("start_from", 0), count = (int) Math.min(100, c.lng("count", 50));
        JSONArray items = new JSONArray();
        for (JSONObject p : posts.subList(Math.min(offset, posts.size()), Math.min(posts.size(), offset + count))) {
            if (p.has("album_id")) {
                owners.add(p.getLong("owner_id"));
                items.put(obj("type", photoFilter(p), "source_id", p.getLong("owner_id"), "date", p.optLong("date"), "post_id", p.getLong("id"),
                        "photos", obj("count", 1, "items", new JSONArray().put(c.s.photoJson(p, c.me, true)))));
                continue;
            }
            JSONObject item = c.s.postJson(p, c.me, owners);
            item.put("source_id", p.getLong("owner_id")).put("post_id", p.getLong("id")).put("type", "post").remove("id");
            if (lastComments > 0) {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject cm : c.s.items("comments"))
                    if (cm.optLong("owner_id") == p.getLong("owner_id") && cm.optLong("post_id") == p.getLong("id")) list.add(cm);
                JSONArray last = new JSONArray();
                for (JSONObject cm : list.subList(Math.max(0, list.size() - lastComments), list.size())) last.put(c.s.commentJson(cm, c.me, owners));
                item.getJSONObject("comments").put("list", last);
            }
            items.put(item);
        }
        JSONObject r = obj("items", items);
        if (offset + count < posts.size()) r.put("next_from", String.valueOf(offset + count));
        return c.s.extend(r, owners, c.fields(), c.me);
    }

    /** the feed filter a photo comes under: wall_photo for the wall photos album (-7), photo for the others */
    private static String photoFilter(JSONObject photo) {
        return photo.optLong("album_id") == -7 ? "wall_photo" : "photo";
    }

    private static List<JSONObject> newest(List<JSONObject> posts) {
        Collections.sort(posts, (a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return posts;
    }

    /** the feed's ads items for the ads the user has not hidden, their statistics URLs on the stand-in */
    private static List<JSONObject> ads(Call c, Set<Long> owners) throws Exception {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject ad : c.s.items("ads")) {
            long id = ad.getLong("id");
            String[] o = ad.getString("post").split("_");
            JSONObject p = c.s.post(Long.parseLong(o[0]), Long.parseLong(o[1]));
            if (p == null || Store.has(c.s.userList(c.me, "ads_hidden"), id)) continue;
            JSONArray stats = new JSONArray();
            for (String type : new String[]{"load", "impression"}) stats.put(obj("type", type, "url", c.s.host + "/ads/" + id + "/" + type));
            JSONObject entity = obj("age_restriction", ad.optString("age_restriction"), "ad_data", String.valueOf(id), "ad_data_impression",
                    String.valueOf(id), "post", c.s.postJson(p, c.me, owners).put("track_code", "ad" + id), "statistics", stats);
            r.add(obj("type", "ads", "source_id", p.getLong("owner_id"), "date", Store.now(), "ads_title", ad.optString("title"),
                    "ads_id1", 0, "ads_id2", id, "ads", new JSONArray().put(entity)));
        }
        return r;
    }

    private static void newsfeed() {
        m("newsfeed.get", c -> {
            Set<Long> sources = new LinkedHashSet<>();
            List<String> tokens = Arrays.asList(c.str("source_ids", "friends,groups,pages,following").split(","));
            for (String t : tokens) {
                if (t.equals("friends")) sources.addAll(c.s.friendsOf(c.me));
                else if (t.equals("following")) sources.addAll(c.s.requestsFrom(c.me));
                else if (t.matches("-?\\d+")) sources.add(Long.parseLong(t));
            }
            for (JSONObject g : c.s.groupsOf(c.me)) {
                boolean page = "page".equals(g.optString("type"));
                if (tokens.contains(page ? "pages" : "groups")) sources.add(-g.getLong("id"));
            }
            sources.removeAll(Store.longs(c.s.userList(c.me, "news_banned")));
            List<JSONObject> posts = new ArrayList<>();
            List<String> filters = Arrays.asList(c.str("filters", "post").split(","));
            if (filters.contains("post"))
                for (JSONObject p : c.s.items("posts")) if (sources.contains(p.getLong("owner_id")) && published(p)) posts.add(p);
            for (JSONObject p : c.s.items("photos")) if (sources.contains(p.getLong("owner_id")) && filters.contains(photoFilter(p))) posts.add(p);
            Set<Long> owners = new LinkedHashSet<>();
            List<JSONObject> ads = filters.contains("ads_post") && c.str("start_from") == null ? ads(c, owners) : new ArrayList<>();
            JSONObject r = feed(c, newest(posts), owners, 0);
            for (JSONObject ad : ads) r.getJSONArray("items").put(ad);
            return r;
        });
        m("execute.newsfeed_getFromFriend", c -> c.sub("newsfeed.get", "source_ids", c.needLong("user_id"), "filters", "post",
                "count", c.str("count"), "start_from", c.str("start_from"), "fields", String.join(",", STD_FIELDS)));
        m("adsint.hideAd", c -> {
            Store.add(c.s.userList(c.me, "ads_hidden"), c.needLong("ad_data"));
            return 1;
        });
        m("adsint.reportAd", c -> {
            Store.add(c.s.userList(c.me, "ads_hidden"), c.needLong("ad_data"));
            c.s.list("ad_reports").put(obj("user_id", c.me, "ad", c.needLong("ad_data"), "reason", c.need("reason")));
            return 1;
        });
        m("newsfeed.getRecommended", c -> {
            List<JSONObject> posts = new ArrayList<>();
            for (JSONObject p : c.s.items("posts")) {
                long owner = p.getLong("owner_id");
                if (owner < 0 && published(p) && !c.s.isMember(c.me, c.s.group(-owner))) posts.add(p);
            }
            return feed(c, newest(posts), new LinkedHashSet<>(), 0);
        });
        m("newsfeed.getComments", c -> {
            Set<Long> sources = new LinkedHashSet<>(c.s.friendsOf(c.me));
            sources.add(c.me);
            for (JSONObject g : c.s.groupsOf(c.me)) sources.add(-g.getLong("id"));
            Map<JSONObject, Long> latest = new HashMap<>();
            for (JSONObject cm : c.s.items("comments")) {
                JSONObject p = c.s.post(cm.optLong("owner_id"), cm.optLong("post_id"));
                if (p != null && sources.contains(p.getLong("owner_id"))) latest.merge(p, cm.optLong("date"), Math::max);
            }
            List<JSONObject> posts = new ArrayList<>(latest.keySet());
            Collections.sort(posts, (a, b) -> Long.compare(latest.get(b), latest.get(a)));
            return feed(c, posts, new LinkedHashSet<>(), (int) c.lng("last_comments_count", 0));
        });
        m("newsfeed.addBan", c -> {
            for (long id : c.ids("user_ids")) Store.add(c.s.userList(c.me, "news_banned"), id);
            for (long id : c.ids("group_ids")) Store.add(c.s.userList(c.me, "news_banned"), -Math.abs(id));
            return 1;
        });
        m("newsfeed.deleteBan", c -> {
            for (long id : c.ids("user_ids")) Store.remove(c.s.userList(c.me, "news_banned"), id);
            for (long id : c.ids("group_ids")) Store.remove(c.s.userList(c.me, "news_banned"), -Math.abs(id));
            return 1;
        });
        m("newsfeed.getBanned", c -> {
            List<Long> banned = Store.longs(c.s.userList(c.me, "news_banned"));
            if (c.flag("extended")) return c.s.extend(new JSONObject(), banned, c.fields(), c.me);
            JSONArray members = new JSONArray(), groups = new JSONArray();
            for (long id : banned) (id > 0 ? members : groups).put(Math.abs(id));
            return obj("members", members, "groups", groups);
        });
    }

    // ---- messages ----

    private static long peer(Call c) throws Exception {
        if (c.str("chat_id") != null) return CHAT_BASE + c.lng("chat_id", 0);
        if (c.str("user_id") != null) return c.lng("user_id", 0);
        if (c.str("domain") != null) return userRef(c, c.str("domain"));
        return c.needLong("peer_id");
    }

    /** the chat of a chat_id, which me must be in */
    private static JSONObject chat(Call c) throws Exception {
        JSONObject chat = c.s.chat(CHAT_BASE + c.needLong("chat_id"));
        if (chat == null || !Store.has(chat.optJSONArray("users"), c.me)) throw new ApiException(917, "You don't have access to this chat");
        return chat;
    }

    /** the other users who see a message to peer, with the peer it has for them */
    private static Map<Long, Long> recipients(Call c, long peer) throws JSONException {
        Map<Long, Long> r = new LinkedHashMap<>();
        JSONObject chat = c.s.chat(peer);
        if (chat == null) r.put(peer, c.me);
        else for (long u : Store.longs(chat.optJSONArray("users"))) if (u != c.me) r.put(u, peer);
        return r;
    }

    /** stores a message from me and tells each side's long poll (update 4, then the unread counter 80) */
    static JSONObject send(Call c, long peer, String text, JSONArray attachments, JSONArray fwd, JSONObject action) throws Exception {
        long id = c.s.nextId("messages", null), date = Store.now();
        JSONObject m = obj("id", id, "from_id", c.me, "to", peer, "date", date, "text", text, "attachments", attachments, "fwd", fwd);
        if (action != null) m.put("action", action);
        c.s.list("messages").put(m);
        c.s.map(c.s.data, "reads").put(c.me + "_" + peer, id);
        c.s.event(c.me, 4, id, 3, peer, date, text);
        for (Map.Entry<Long, Long> r : recipients(c, peer).entrySet()) {
            c.s.event(r.getKey(), 4, id, 1, r.getValue(), date, text);
            int unread = 0;
            for (long p : c.s.peers(r.getKey())) if (c.s.unread(r.getKey(), p) > 0) unread++;
            c.s.event(r.getKey(), 80, unread, 0);
        }
        return m;
    }

    private static JSONObject messagesAnswer(Call c, List<JSONObject> messages, int count, boolean extended) throws Exception {
        Set<Long> owners = new LinkedHashSet<>();
        JSONArray items = new JSONArray();
        for (JSONObject m : messages) items.put(c.s.messageJson(m, c.me, owners));
        JSONObject r = list(count, items);
        return extended ? c.s.extend(r, owners, c.fields(), c.me) : r;
    }

    private static void messages() {
        m("execute.messages_getConversations", c -> {
            List<Long> peers = c.s.peers(c.me);
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            int unread = 0;
            for (long peer : peers) if (c.s.unread(c.me, peer) > 0) unread++;
            for (long peer : c.page(peers, 20, 200)) {
                List<JSONObject> h = c.s.history(c.me, peer);
                if (peer < CHAT_BASE) owners.add(peer);
                items.put(obj("conversation", c.s.conversationJson(c.me, peer), "last_message", c.s.messageJson(h.get(h.size() - 1), c.me, owners)));
            }
            JSONObject r = list(peers.size(), items).put("unread_count", unread);
            return c.s.extend(r, owners, STD_FIELDS, c.me);
        });
        m("messages.getHistory", c -> {
            long peer = peer(c);
            if (peer > CHAT_BASE) {
                if (c.s.chat(peer) == null || !Store.has(c.s.chat(peer).optJSONArray("users"), c.me))
                    throw new ApiException(917, "You don't have access to this chat");
            } else if (peer > 0) c.user(peer);
            List<JSONObject> h = new ArrayList<>(c.s.history(c.me, peer));
            if (!c.flag("rev")) Collections.reverse(h);
            JSONObject r = messagesAnswer(c, c.page(h, 20, 200), h.size(), c.flag("extended"));
            return r.put("conversations", new JSONArray().put(c.s.conversationJson(c.me, peer)));
        });
        m("messages.getById", c -> {
            List<JSONObject> found = new ArrayList<>();
            for (long id : c.ids("message_ids")) {
                JSONObject m = c.s.find("messages", null, id);
                if (m != null && c.s.sees(m, c.me)) found.add(m);
            }
            return messagesAnswer(c, found, found.size(), c.flag("extended"));
        });
        m("messages.send", c -> {
            long peer = peer(c);
            if (peer > CHAT_BASE) {
                if (c.s.chat(peer) == null || !Store.has(c.s.chat(peer).optJSONArray("users"), c.me))
                    throw new ApiException(917, "You don't have access to this chat");
            } else {
                JSONObject u = c.activeUser(peer);
                if (Store.has(u.optJSONArray("banned"), c.me)) throw new ApiException(900, "Can't send messages for users from blacklist");
            }
            JSONArray attachments = refs(c.str("attachment"));
            if (c.str("sticker_id") != null) {
                long sticker = c.lng("sticker_id", 0);
                long pack = 0;
                for (JSONObject p : c.s.items("sticker_packs")) if (Store.has(p.getJSONArray("stickers"), sticker)) pack = p.getLong("id");
                attachments.put(obj("type", "sticker", "sticker", obj("sticker_id", sticker, "product_id", pack,
                        "images", new JSONArray().put(obj("url", c.s.img("sticker" + sticker, 128, 128), "width", 128, "height", 128)))));
            }
            JSONArray fwd = new JSONArray(c.ids("forward_messages"));
            String text = c.str("message", "");
            if (text.isEmpty() && attachments.length() == 0 && fwd.length() == 0) throw ApiException.param("message is empty or invalid");
            return send(c, peer, text, attachments, fwd, null).getLong("id");
        });
        Method sendAndGet = c -> {
            Object id = c.sub("messages.send", "user_id", c.str("user_id"), "chat_id", c.str("chat_id"), "peer_id", c.str("peer_id"),
                    "message", c.str("message"), "attachment", c.str("attachment"), "forward_messages", c.str("forward_messages"),
                    "sticker_id", c.str("sticker_id"));
            if (Boolean.FALSE.equals(id)) return false;
            return c.s.messageJson(c.s.find("messages", null, (Long) id), c.me, new ArrayList<>());
        };
        m("execute.messages_send", sendAndGet);
        m("execute.messages_sendSticker", sendAndGet);
        m("messages.markAsRead", c -> {
            long peer = c.needLong("peer_id"), upTo = 0;
            for (JSONObject m : c.s.history(c.me, peer)) if (m.optLong("from_id") != c.me) upTo = m.getLong("id");
            if (c.str("start_message_id") != null) upTo = Math.min(upTo, c.lng("start_message_id", 0));
            if (upTo <= c.s.inRead(c.me, peer)) return 1;
            c.s.map(c.s.data, "reads").put(c.me + "_" + peer, upTo);
            c.s.event(c.me, 6, peer, upTo);
            for (Map.Entry<Long, Long> r : recipients(c, peer).entrySet()) c.s.event(r.getKey(), 7, r.getValue(), upTo);
            return 1;
        });
        m("messages.delete", c -> {
            JSONObject r = new JSONObject();
            for (long id : c.ids("message_ids")) {
                JSONObject m = c.s.find("messages", null, id);
                boolean ok = m != null && c.s.sees(m, c.me);
                if (ok) {
                    Store.add(list(m, "deleted_for"), c.me);
                    c.s.event(c.me, 2, id, 128, c.s.peerOf(m, c.me));
                }
                r.put(String.valueOf(id), ok ? 1 : 0);
            }
            return r;
        });
        m("execute.deleteDialogs", c -> {
            JSONArray r = new JSONArray();
            for (long peer : c.ids("user_ids")) {
                for (JSONObject m : c.s.history(c.me, peer)) Store.add(list(m, "deleted_for"), c.me);
                c.s.event(c.me, 0, peer);
                r.put(1);
            }
            return r;
        });
        m("messages.setActivity", c -> {
            long peer = c.needLong("peer_id");
            for (Map.Entry<Long, Long> r : recipients(c, peer).entrySet())
                if (peer > CHAT_BASE) c.s.event(r.getKey(), 62, c.me, peer - CHAT_BASE);
                else c.s.event(r.getKey(), 61, c.me, 1);
            return 1;
        });
        m("messages.getLongPollServer", c -> {
            String key = UUID.randomUUID().toString().replace("-", "");
            c.s.map(c.s.data, "poll_keys").put(key, c.me);
            return obj("key", key, "server", c.s.host.replaceFirst("^https?://", "") + "/im", "ts", c.s.ts(), "pts", c.s.ts());
        });
        m("messages.getLongPollHistory", c -> {
            JSONArray history = c.s.updates(c.me, c.needLong("ts"));
            List<JSONObject> messages = new ArrayList<>();
            for (int i = 0; i < history.length(); i++) {
                JSONArray u = history.getJSONArray(i);
                JSONObject m = u.getInt(0) == 4 ? c.s.find("messages", null, u.getLong(1)) : null;
                if (m != null && c.s.sees(m, c.me) && messages.size() < c.lng("msgs_limit", 200)) messages.add(m);
            }
            JSONObject answer = messagesAnswer(c, messages, messages.size(), true);
            return obj("history", history, "messages", list(messages.size(), answer.getJSONArray("items")),
                    "profiles", answer.get("profiles"), "groups", answer.get("groups"), "new_pts", c.s.ts(), "from_pts", c.lng("pts", 0));
        });
        m("messages.getChat", c -> {
            JSONObject chat = chat(c);
            List<Long> users = Store.longs(chat.optJSONArray("users"));
            return obj("id", chat.getLong("id"), "type", "chat", "title", chat.optString("title"), "admin_id", chat.optLong("admin_id"),
                    "users", c.fields().isEmpty() ? new JSONArray(users) : c.users(users, c.fields()));
        });
        m("messages.createChat", c -> {
            List<Long> users = c.ids("user_ids");
            for (long u : users) if (!c.s.isFriend(c.me, u)) throw new ApiException(15, "Access denied");
            long id = c.s.nextId("chats", null);
            JSONArray all = new JSONArray().put(c.me);
            for (long u : users) Store.add(all, u);
            c.s.list("chats").put(obj("id", id, "title", c.str("title", ""), "admin_id", c.me, "users", all));
            send(c, CHAT_BASE + id, "", new JSONArray(), new JSONArray(), obj("type", "chat_create", "text", c.str("title", "")));
            return id;
        });
        m("messages.editChat", c -> {
            JSONObject chat = chat(c);
            chat.put("title", c.need("title"));
            send(c, CHAT_BASE + chat.getLong("id"), "", new JSONArray(), new JSONArray(), obj("type", "chat_title_update", "text", c.need("title")));
            for (long u : Store.longs(chat.optJSONArray("users"))) c.s.event(u, 51, chat.getLong("id"), 0);
            return 1;
        });
        m("messages.addChatUser", c -> {
            JSONObject chat = chat(c);
            long id = c.needLong("user_id");
            c.activeUser(id);
            if (!c.s.isFriend(c.me, id)) throw new ApiException(15, "Access denied");
            if (Store.add(chat.getJSONArray("users"), id))
                send(c, CHAT_BASE + chat.getLong("id"), "", new JSONArray(), new JSONArray(), obj("type", "chat_invite_user", "member_id", id));
            return 1;
        });
        m("messages.removeChatUser", c -> {
            JSONObject chat = chat(c);
            long id = c.lng("user_id", c.lng("member_id", 0));
            if (id != c.me && chat.optLong("admin_id") != c.me) throw new ApiException(15, "Access denied");
            if (!Store.has(chat.getJSONArray("users"), id)) throw new ApiException(935, "User not found in chat");
            send(c, CHAT_BASE + chat.getLong("id"), "", new JSONArray(), new JSONArray(), obj("type", "chat_kick_user", "member_id", id));
            Store.remove(chat.getJSONArray("users"), id);
            return 1;
        });
        m("messages.getHistoryAttachments", c -> {
            long peer = c.needLong("peer_id");
            String type = c.need("media_type");
            JSONArray found = new JSONArray();
            List<JSONObject> h = new ArrayList<>(c.s.history(c.me, peer));
            Collections.reverse(h);
            for (JSONObject m : h) {
                JSONArray a = c.s.attachments(m.optJSONArray("attachments"), c.me, new ArrayList<>());
                for (int i = 0; i < a.length(); i++)
                    if (type.equals(a.getJSONObject(i).optString("type"))) found.put(obj("message_id", m.getLong("id"), "attachment", a.get(i)));
            }
            // start_from is the cursor a former answer's next_from gave; any other value starts at the latest
            int from = c.str("start_from", "").matches("\\d{1,9}") ? Integer.parseInt(c.str("start_from")) : 0, to = (int) Math.min(found.length(), from + c.lng("count", 30));
            JSONArray items = new JSONArray();
            for (int i = from; i < to; i++) items.put(found.get(i));
            return obj("items", items, "next_from", to < found.length() ? String.valueOf(to) : "");
        });
        m("messages.getRecentStickers", c -> {
            JSONArray items = new JSONArray();
            Set<Long> seen = new LinkedHashSet<>();
            List<JSONObject> all = c.s.items("messages");
            for (int i = all.size() - 1; i >= 0; i--) {
                JSONArray a = all.get(i).optLong("from_id") == c.me ? all.get(i).optJSONArray("attachments") : null;
                for (int j = 0; a != null && j < a.length(); j++) {
                    JSONObject sticker = a.optJSONObject(j) == null ? null : a.getJSONObject(j).optJSONObject("sticker");
                    if (sticker != null && seen.add(sticker.getLong("sticker_id"))) items.put(sticker);
                }
            }
            return list(items.length(), items);
        });
        m("execute.getStickers", c -> {
            JSONArray items = new JSONArray();
            for (JSONObject pack : c.s.items("sticker_packs")) {
                JSONArray stickers = new JSONArray();
                for (long id : Store.longs(pack.getJSONArray("stickers")))
                    stickers.put(obj("sticker_id", id, "product_id", pack.getLong("id"),
                            "images", new JSONArray().put(obj("url", c.s.img("sticker" + id, 128, 128), "width", 128, "height", 128))));
                items.put(obj("product", obj("id", pack.getLong("id"), "title", pack.optString("title"), "purchased", pack.optInt("purchased"),
                        "active", pack.optInt("active"), "stickers", stickers)));
            }
            return list(items.length(), items).put("stickers_version_hash", Integer.toHexString(items.toString().hashCode()));
        });
    }

    // ---- photos and docs ----

    private static long albumId(Call c) throws ApiException {
        String a = c.need("album_id");
        switch (a) {
            case "profile": return -6;
            case "wall": return -7;
            case "saved": return -15;
            default: return c.lng("album_id", 0);
        }
    }

    private static JSONArray photoArray(Call c, List<JSONObject> photos, boolean extended) throws JSONException {
        JSONArray r = new JSONArray();
        for (JSONObject p : photos) r.put(c.s.photoJson(p, c.me, extended));
        return r;
    }

    private static void photos() {
        m("photos.getAlbums", c -> {
            long owner = c.lng("owner_id", c.me);
            c.owner(owner);
            JSONArray items = new JSONArray();
            if (c.flag("need_system"))
                for (long id : Store.SYSTEM_ALBUMS) {
                    JSONObject a = c.s.album(owner, id, c.me, c.flag("need_covers"), c.flag("photo_sizes"));
                    if (a != null) items.put(a);
                }
            for (JSONObject a : c.s.items("albums"))
                if (a.optLong("owner_id") == owner) items.put(c.s.album(owner, a.getLong("id"), c.me, c.flag("need_covers"), c.flag("photo_sizes")));
            return list(items.length(), items);
        });
        m("photos.get", c -> {
            long owner = c.lng("owner_id", c.me), album = albumId(c);
            c.owner(owner);
            if (album > 0 && c.s.find("albums", owner, album) == null) throw new ApiException(200, "Access denied");
            List<JSONObject> found = c.s.photos(owner, album);
            if (c.flag("rev")) Collections.reverse(found);
            return list(found.size(), photoArray(c, c.page(found, 50, 1000), c.flag("extended")));
        });
        m("photos.getAll", c -> {
            long owner = c.lng("owner_id", c.me);
            c.owner(owner);
            List<JSONObject> found = c.s.photos(owner, 0);
            Collections.reverse(found);
            return list(found.size(), photoArray(c, c.page(found, 20, 200), c.flag("extended")));
        });
        m("photos.getById", c -> {
            List<JSONObject> found = new ArrayList<>();
            for (String ref : c.need("photos").split(",")) {
                String[] o = ref.trim().split("_");
                JSONObject p = o.length < 2 ? null : c.s.find("photos", Long.parseLong(o[0]), Long.parseLong(o[1]));
                if (p != null) found.add(p);
            }
            return photoArray(c, found, c.flag("extended"));
        });
        m("photos.createAlbum", c -> {
            long owner = c.str("group_id") == null ? c.me : -Math.abs(c.lng("group_id", 0));
            if (!c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
            long id = Math.max(100, c.s.nextId("albums", owner));
            c.s.list("albums").put(obj("owner_id", owner, "id", id, "title", c.need("title"),
                    "description", c.str("description", ""), "date", Store.now(), "privacy_view", new JSONArray().put("all")));
            return c.s.album(owner, id, c.me, true, false);
        });
        m("photos.deleteAlbum", c -> {
            long owner = c.str("group_id") == null ? c.lng("owner_id", c.me) : -Math.abs(c.lng("group_id", 0));
            JSONObject a = c.s.find("albums", owner, c.needLong("album_id"));
            if (a == null) throw ApiException.param("album_id is invalid");
            if (!c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
            for (JSONObject p : c.s.photos(owner, a.getLong("id"))) Store.removeItem(c.s.list("photos"), p);
            Store.removeItem(c.s.list("albums"), a);
            return 1;
        });
        m("photos.delete", c -> {
            long owner = c.lng("owner_id", c.me);
            JSONObject p = c.s.find("photos", owner, c.needLong("photo_id"));
            if (p == null) throw ApiException.param("photo_id is invalid");
            if (!c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
            Store.removeItem(c.s.list("photos"), p);
            return 1;
        });
        m("photos.copy", c -> {
            JSONObject p = c.s.find("photos", c.needLong("owner_id"), c.needLong("photo_id"));
            if (p == null) throw ApiException.param("photo_id is invalid");
            long id = c.s.nextId("photos", c.me);
            c.s.list("photos").put(obj("owner_id", c.me, "id", id, "album_id", -15, "img", p.optString("img"),
                    "width", p.optInt("width", 600), "height", p.optInt("height", 600), "text", p.optString("text"), "date", Store.now()));
            return id;
        });
        // the program's procedure answers the album's photos and the album itself
        m("execute.getAlbumPhotos", c -> {
            Object r = c.sub("photos.get", "owner_id", c.str("owner_id"), "album_id", c.str("album_id"),
                    "rev", c.str("rev"), "extended", 1, "count", 1000);
            JSONObject album = c.s.album(c.lng("owner_id", c.me), c.lng("album_id", 0), c.me, true, false);
            return r instanceof JSONObject && album != null ? ((JSONObject) r).put("album", album) : r;
        });
        m("execute.deletePhotos", c -> {
            JSONArray r = new JSONArray();
            for (long id : c.ids("photo_ids")) r.put(c.sub("photos.delete", "owner_id", c.str("owner_id"), "photo_id", id));
            return r;
        });
        m("execute.copyPhotos", c -> {
            JSONArray r = new JSONArray();
            for (long id : c.ids("photo_ids")) r.put(c.sub("photos.copy", "owner_id", c.str("owner_id"), "photo_id", id));
            return r;
        });
        m("docs.get", c -> {
            long owner = c.lng("owner_id", c.me);
            c.owner(owner);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject d : c.s.items("docs")) if (d.optLong("owner_id") == owner) found.add(0, d);
            JSONArray items = new JSONArray();
            for (JSONObject d : c.page(found, 2000, 2000)) items.put(c.s.docJson(d));
            return list(found.size(), items);
        });
        m("docs.delete", c -> {
            long owner = c.needLong("owner_id");
            JSONObject d = c.s.find("docs", owner, c.needLong("doc_id"));
            if (d == null) throw new ApiException(1150, "Invalid document id");
            if (!c.s.managesWall(c.me, owner)) throw new ApiException(1151, "Access to document deleting is denied");
            Store.removeItem(c.s.list("docs"), d);
            return 1;
        });
    }

    // ---- fave, notifications, search data, storage, apps, utils, stats ----

    private static String category(String type) {
        if (type.startsWith("like_")) return "likes";
        if (type.startsWith("copy_")) return "reposts";
        if (type.startsWith("mention")) return "mentions";
        if (type.startsWith("comment_") || type.startsWith("reply_")) return "comments";
        if (type.equals("follow")) return "followers";
        if (type.equals("friend_accepted")) return "friends";
        return "wall";
    }

    private static JSONObject notificationJson(Call c, JSONObject n, Set<Long> owners) throws Exception {
        String type = n.getString("type");
        JSONObject r = obj("type", type, "date", n.optLong("date"));
        JSONObject post = null;
        if (n.has("post")) {
            String[] o = n.getString("post").split("_");
            JSONObject p = c.s.post(Long.parseLong(o[0]), Long.parseLong(o[1]));
            if (p != null) post = c.s.postJson(p, c.me, owners);
        }
        if (n.has("from")) {
            JSONArray items = new JSONArray();
            for (long id : Store.longs(n.getJSONArray("from"))) {
                items.put(obj("from_id", id));
                owners.add(id);
            }
            r.put("feedback", obj("count", items.length(), "items", items));
            if (post != null) r.put("parent", post);
        } else if (n.has("comment") && post != null) {
            JSONObject cm = c.s.find("comments", post.getLong("owner_id"), n.getLong("comment"));
            if (cm != null) r.put("feedback", c.s.commentJson(cm, c.me, owners));
            r.put("parent", post);
        } else if (post != null) r.put("feedback", post).put("from_id", post.getLong("from_id"));
        return r;
    }

    // ---- comments on photos and board topics, board topics, wiki pages, videos, polls ----

    /** the comments of one object in list ("photo_comments" by photo_id, "topic_comments" by topic_id), as wall.getComments gives them */
    private static JSONObject commentsOf(Call c, String list, String key, long owner, long object) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject cm : c.s.items(list)) if (cm.optLong("owner_id") == owner && cm.optLong(key) == object) found.add(cm);
        if ("desc".equals(c.str("sort"))) Collections.reverse(found);
        Set<Long> owners = new LinkedHashSet<>();
        JSONArray items = new JSONArray();
        for (JSONObject cm : c.page(found, 20, 100)) items.put(c.s.commentJson(cm, c.me, owners));
        JSONObject r = list(found.size(), items);
        return c.flag("extended") ? c.s.extend(r, owners, c.fields(), c.me) : r;
    }

    /** the given attachments, and a sticker for sticker_id */
    private static JSONArray commentAttachments(Call c) throws Exception {
        JSONArray r = refs(c.str("attachments"));
        long sticker = c.lng("sticker_id", 0);
        if (sticker > 0) r.put(obj("type", "sticker", "sticker", obj("sticker_id", sticker, "product_id", 1,
                "images", new JSONArray().put(obj("url", c.s.img("sticker" + sticker, 128, 128), "width", 128, "height", 128)))));
        return r;
    }

    private static long addComment(Call c, String list, String key, long owner, long object) throws Exception {
        String text = c.str("message", c.str("text"));
        JSONArray attachments = commentAttachments(c);
        if (text == null && attachments.length() == 0) throw ApiException.param("message is empty or invalid");
        long id = c.s.nextId(list, owner);
        c.s.list(list).put(obj("owner_id", owner, key, object, "id", id, "from_id", c.flag("from_group") && c.s.managesWall(c.me, owner) ? owner : c.me,
                "date", Store.now(), "text", text == null ? "" : text, "attachments", attachments));
        return id;
    }

    private static Object editComment(Call c, String list, long owner) throws Exception {
        JSONObject cm = c.s.find(list, owner, c.needLong("comment_id"));
        if (cm == null) throw ApiException.param("comment_id is undefined");
        if (cm.optLong("from_id") != c.me) throw new ApiException(15, "Access denied");
        cm.put("text", c.str("message", c.str("text", "")));
        if (c.str("attachments") != null) cm.put("attachments", refs(c.str("attachments")));
        return 1;
    }

    private static Object deleteComment(Call c, String list, long owner) throws Exception {
        JSONObject cm = c.s.find(list, owner, c.needLong("comment_id"));
        if (cm == null) throw ApiException.param("comment_id is undefined");
        if (cm.optLong("from_id") != c.me && !c.s.managesWall(c.me, owner)) throw new ApiException(15, "Access denied");
        Store.removeItem(c.s.list(list), cm);
        return 1;
    }

    private static JSONObject photo(Call c, long owner) throws Exception {
        JSONObject p = c.s.find("photos", owner, c.needLong("photo_id"));
        if (p == null) throw ApiException.param("photo_id is invalid");
        return p;
    }

    private static JSONObject topic(Call c) throws Exception {
        JSONObject t = c.s.find("topics", -Math.abs(c.needLong("group_id")), c.needLong("topic_id"));
        if (t == null) throw ApiException.param("topic_id is invalid");
        return t;
    }

    /** a poll with its counts, the user's answers and each answer's share */
    private static JSONObject pollJson(Call c, JSONObject p) throws JSONException {
        int votes = 0;
        JSONArray answers = new JSONArray(), mine = new JSONArray();
        for (int i = 0; i < p.getJSONArray("answers").length(); i++) votes += list(p.getJSONArray("answers").getJSONObject(i), "voters").length();
        for (int i = 0; i < p.getJSONArray("answers").length(); i++) {
            JSONObject a = p.getJSONArray("answers").getJSONObject(i);
            int n = list(a, "voters").length();
            if (Store.has(a.getJSONArray("voters"), c.me)) mine.put(a.getLong("id"));
            answers.put(obj("id", a.getLong("id"), "text", a.optString("text"), "votes", n, "rate", votes == 0 ? 0 : Math.round(1000.0 * n / votes) / 10.0));
        }
        return obj("id", p.getLong("id"), "owner_id", p.getLong("owner_id"), "created", p.optLong("date"), "question", p.optString("question"),
                "votes", votes, "anonymous", false, "answer_ids", mine, "answers", answers);
    }

    private static void boards() {
        m("photos.getComments", c -> {
            long owner = c.lng("owner_id", c.me);
            return commentsOf(c, "photo_comments", "photo_id", owner, photo(c, owner).getLong("id"));
        });
        m("photos.createComment", c -> {
            long owner = c.lng("owner_id", c.me);
            return addComment(c, "photo_comments", "photo_id", owner, photo(c, owner).getLong("id"));
        });
        m("photos.editComment", c -> editComment(c, "photo_comments", c.lng("owner_id", c.me)));
        m("photos.deleteComment", c -> deleteComment(c, "photo_comments", c.lng("owner_id", c.me)));
        m("board.getTopics", c -> {
            long owner = -Math.abs(c.needLong("group_id"));
            c.group(owner);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject t : c.s.items("topics")) if (t.optLong("owner_id") == owner) found.add(0, t);
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (JSONObject t : c.page(found, 40, 100)) {
                List<JSONObject> comments = new ArrayList<>();
                for (JSONObject cm : c.s.items("topic_comments")) if (cm.optLong("owner_id") == owner && cm.optLong("topic_id") == t.getLong("id")) comments.add(cm);
                JSONObject last = comments.isEmpty() ? null : comments.get(comments.size() - 1);
                long by = last == null ? t.optLong("created_by") : last.optLong("from_id");
                owners.add(t.optLong("created_by"));
                owners.add(by);
                JSONObject item = obj("id", t.getLong("id"), "owner_id", owner, "title", t.optString("title"), "created", t.optLong("date"),
                        "created_by", t.optLong("created_by"), "updated", last == null ? t.optLong("date") : last.optLong("date"), "updated_by", by,
                        "is_closed", t.optInt("is_closed"), "is_fixed", t.optInt("is_fixed"), "comments", comments.size());
                if (c.lng("preview", 0) > 0 && last != null) item.put("last_comment", last.optString("text"));
                items.put(item);
            }
            JSONObject r = list(found.size(), items);
            return c.flag("extended") ? c.s.extend(r, owners, c.fields(), c.me) : r;
        });
        m("board.getComments", c -> {
            JSONObject t = topic(c);
            JSONObject r = commentsOf(c, "topic_comments", "topic_id", t.getLong("owner_id"), t.getLong("id"));
            JSONObject poll = t.has("poll") ? c.s.find("polls", t.getLong("owner_id"), t.getLong("poll")) : null;
            return poll == null ? r : r.put("poll", pollJson(c, poll));
        });
        m("board.addComment", c -> {
            JSONObject t = topic(c);
            if (t.optInt("is_closed") == 1) throw new ApiException(15, "Access denied: topic is closed");
            return addComment(c, "topic_comments", "topic_id", t.getLong("owner_id"), t.getLong("id"));
        });
        m("board.editComment", c -> editComment(c, "topic_comments", topic(c).getLong("owner_id")));
        m("board.deleteComment", c -> deleteComment(c, "topic_comments", topic(c).getLong("owner_id")));
        // the program's procedure deletes a spam comment and answers the ids of the comments it removed
        m("execute.board_deleteSpamComment", c -> Boolean.FALSE.equals(c.sub("board.deleteComment", "group_id", c.str("group_id"),
                "topic_id", c.str("topic_id"), "comment_id", c.str("comment_id"))) ? new JSONArray() : new JSONArray().put(c.needLong("comment_id")));
        m("pages.get", c -> {
            long owner = c.lng("owner_id", c.me);
            for (JSONObject p : c.s.items("pages"))
                if (p.optLong("owner_id") == owner && (p.getLong("id") == c.lng("page_id", -1) || p.optString("title").equals(c.str("title")))) {
                    JSONObject r = obj("id", p.getLong("id"), "owner_id", owner, "title", p.optString("title"), "created", p.optLong("date"),
                            "creator_id", p.optLong("creator_id"), "view_url", c.s.host + "/page/" + owner + "_" + p.getLong("id"));
                    if (owner < 0) r.put("group_id", -owner);
                    if (c.flag("need_html")) r.put("html", p.optString("html"));
                    return r;
                }
            throw new ApiException(140, "Page not found");
        });
        m("video.get", c -> {
            JSONArray items = new JSONArray();
            for (String ref : c.need("videos").split(",")) {
                String[] o = ref.trim().split("_");
                JSONObject v = o.length < 2 ? null : c.s.find("videos", Long.parseLong(o[0]), Long.parseLong(o[1]));
                if (v != null) items.put(c.s.videoJson(v));
            }
            return list(items.length(), items);
        });
        m("execute.polls_addVote", c -> {
            JSONObject p = c.s.find("polls", c.lng("owner_id", c.me), c.needLong("poll_id"));
            if (p == null) throw ApiException.param("poll_id is invalid");
            JSONObject answer = null;
            for (int i = 0; i < p.getJSONArray("answers").length(); i++) {
                JSONObject a = p.getJSONArray("answers").getJSONObject(i);
                if (Store.has(list(a, "voters"), c.me)) throw new ApiException(250, "Access to poll denied: already voted");
                if (a.getLong("id") == c.needLong("answer_id")) answer = a;
            }
            if (answer == null) throw ApiException.param("answer_id is invalid");
            answer.getJSONArray("voters").put(c.me);
            return pollJson(c, p);
        });
    }

    private static void other() {
        m("execute.faveGetUsers", c -> c.userList(Store.longs(c.s.userList(c.me, "fave_users")), STD_FIELDS, 50));
        m("fave.addUser", c -> {
            c.activeUser(c.needLong("user_id"));
            Store.add(c.s.userList(c.me, "fave_users"), c.needLong("user_id"));
            return 1;
        });
        m("fave.removeUser", c -> {
            Store.remove(c.s.userList(c.me, "fave_users"), c.needLong("user_id"));
            return 1;
        });
        m("fave.addGroup", c -> {
            Store.add(c.s.userList(c.me, "fave_groups"), c.group(c.needLong("group_id")).getLong("id"));
            return 1;
        });
        m("fave.removeGroup", c -> {
            Store.remove(c.s.userList(c.me, "fave_groups"), Math.abs(c.needLong("group_id")));
            return 1;
        });
        m("execute.faveRemoveUsers", c -> {
            JSONArray r = new JSONArray();
            for (long id : c.ids("user_ids")) r.put(c.sub("fave.removeUser", "user_id", id));
            return r;
        });
        m("fave.getLinks", c -> {
            JSONArray links = c.s.userList(c.me, "fave_links");
            List<Object> all = new ArrayList<>();
            for (int i = 0; i < links.length(); i++) all.add(links.get(i));
            return list(all.size(), new JSONArray(c.page(all, 50, 100)));
        });
        m("fave.removeLink", c -> {
            JSONArray links = c.s.userList(c.me, "fave_links");
            for (int i = 0; i < links.length(); i++)
                if (c.need("link_id").equals(links.getJSONObject(i).optString("id"))) {
                    links.remove(i);
                    return 1;
                }
            throw ApiException.param("link_id is invalid");
        });
        m("execute.faveRemoveLinks", c -> {
            JSONArray r = new JSONArray();
            for (String id : c.str("link_ids", "").split(",")) if (!id.isEmpty()) r.put(c.sub("fave.removeLink", "link_id", id));
            return r;
        });
        m("fave.getPosts", c -> {
            List<JSONObject> found = new ArrayList<>();
            JSONArray refs = c.s.userList(c.me, "fave_posts");
            for (int i = refs.length() - 1; i >= 0; i--) {
                String[] o = refs.getString(i).split("_");
                JSONObject p = c.s.post(Long.parseLong(o[0]), Long.parseLong(o[1]));
                if (p != null) found.add(p);
            }
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (JSONObject p : c.page(found, 50, 100)) items.put(c.s.postJson(p, c.me, owners));
            JSONObject r = list(found.size(), items);
            return c.flag("extended") ? c.s.extend(r, owners, c.fields(), c.me) : r;
        });
        m("fave.getPhotos", c -> {
            List<JSONObject> found = new ArrayList<>();
            JSONArray refs = c.s.userList(c.me, "fave_photos");
            for (int i = refs.length() - 1; i >= 0; i--) {
                String[] o = refs.getString(i).split("_");
                JSONObject p = c.s.find("photos", Long.parseLong(o[0]), Long.parseLong(o[1]));
                if (p != null) found.add(p);
            }
            return list(found.size(), photoArray(c, c.page(found, 50, 100), true));
        });
        m("execute.notifications_get", c -> {
            List<String> filters = Arrays.asList(c.str("filters", "wall,mentions,comments,likes,reposts,followers,friends").split(","));
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject n : c.s.items("notifications"))
                if (n.optLong("user_id") == c.me && n.optLong("date") >= c.lng("start_time", 0) && filters.contains(category(n.getString("type"))))
                    found.add(n);
            newest(found);
            int offset = (int) c.lng("start_from", 0), count = (int) Math.min(100, c.lng("count", 30));
            Set<Long> owners = new LinkedHashSet<>();
            JSONArray items = new JSONArray();
            for (JSONObject n : found.subList(Math.min(offset, found.size()), Math.min(found.size(), offset + count)))
                items.put(notificationJson(c, n, owners));
            JSONObject r = list(found.size(), items).put("last_viewed", c.s.map(c.s.data, "notifications_viewed").optLong(String.valueOf(c.me)));
            if (offset + count < found.size()) r.put("next_from", String.valueOf(offset + count));
            return c.s.extend(r, owners, STD_FIELDS, c.me);
        });
        m("notifications.markAsViewed", c -> {
            c.s.map(c.s.data, "notifications_viewed").put(String.valueOf(c.me), Store.now());
            return 1;
        });
        m("database.getCountries", c -> {
            List<JSONObject> all = c.s.items("countries");
            return list(all.size(), new JSONArray(c.page(all, 100, 1000)));
        });
        m("database.getCities", c -> {
            long country = c.needLong("country_id");
            String q = c.str("q", "").toLowerCase(Locale.ROOT);
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject city : c.s.items("cities"))
                if (city.optLong("country") == country && city.optString("title").toLowerCase(Locale.ROOT).contains(q))
                    found.add(obj("id", city.getLong("id"), "title", city.getString("title")));
            return list(found.size(), new JSONArray(c.page(found, 100, 1000)));
        });
        m("storage.set", c -> {
            JSONObject mine = c.s.map(c.s.map(c.s.data, "storage"), String.valueOf(c.me));
            if (c.str("value") == null) mine.remove(c.need("key"));
            else mine.put(c.need("key"), c.str("value"));
            return 1;
        });
        m("storage.get", c -> {
            JSONObject mine = c.s.map(c.s.map(c.s.data, "storage"), String.valueOf(c.me));
            if (c.str("keys") == null) return mine.optString(c.need("key"), "");
            JSONArray r = new JSONArray();
            for (String k : c.str("keys").split(",")) r.put(obj("key", k, "value", mine.optString(k, "")));
            return r;
        });
        m("execute.getCollections", c -> {
            JSONObject mine = c.s.map(c.s.map(c.s.data, "storage"), String.valueOf(c.me));
            JSONArray r = new JSONArray(), names = mine.names();
            for (int i = 0; names != null && i < names.length(); i++)
                if (names.getString(i).startsWith("col_")) r.put(mine.getString(names.getString(i)));
            return r;
        });
        m("execute.getApps", c -> {
            JSONArray items = new JSONArray();
            for (JSONObject a : c.s.items("apps")) {
                JSONObject app = new JSONObject(a.toString());
                app.remove("img");
                items.put(app.put("icon_139", c.s.img(a.optString("img"), 139, 139)).put("icon_278", c.s.img(a.optString("img"), 278, 278)));
            }
            return list(items.length(), items);
        });
        m("execute", c -> Script.run(c.need("code"), c));
        m("utils.getServerTime", c -> Store.now());
        m("utils.resolveScreenName", c -> {
            String name = c.need("screen_name");
            for (JSONObject u : c.s.items("users"))
                if (name.equals(u.optString("domain")) || name.equals("id" + u.getLong("id"))) return obj("type", "user", "object_id", u.getLong("id"));
            for (JSONObject g : c.s.items("groups")) {
                String type = g.optString("type", "group");
                long id = g.getLong("id");
                if (name.equals(g.optString("screen_name")) || name.equals("club" + id) || name.equals("public" + id) || name.equals("event" + id))
                    return obj("type", type, "object_id", id);
            }
            return new JSONArray();
        });
        m("stats.trackVisitor", c -> 1);
        m("stats.trackEvents", c -> 1);
        m("adsint.registerAdEvents", c -> 1);
        m("stats.viewPosts", c -> {
            for (String ref : (c.str("post_ids", "") + "," + c.str("repost_ids", "")).split(",")) {
                String[] o = ref.trim().split("_");
                JSONObject p = o.length == 2 ? c.s.post(Long.parseLong(o[0]), Long.parseLong(o[1])) : null;
                if (p != null) p.put("views", p.optInt("views") + 1);
            }
            return 1;
        });
    }
}
