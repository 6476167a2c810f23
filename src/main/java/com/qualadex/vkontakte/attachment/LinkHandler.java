/*
 * Turns links into in-app navigation and turns plain text into text with clickable links. openLink
 * normalizes a URL. For the site's own hosts it tries a chain of path handlers in a fixed order.
 * Each handler either navigates through Navigator and returns true, or returns false so the link
 * passes on. Anything left over goes to the system as a view intent. linkify runs three passes
 * over the text (URLs, then hashtags, then bracket mentions) and builds one SpannableStringBuilder
 * whose LinkSpans open their targets through openLink.
 */
package com.qualadex.vkontakte.attachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.util.Navigator;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class LinkHandler {
    /**
     * The pattern takes an optional scheme, one or more dot-ended labels, a top-level label,
     * optional path segments and optional query or fragment parts. The closing lookbehind drops a
     * final dot, comma, colon or hyphen, so in "see vk.com/feed." only "vk.com/feed" is linked.
     */
    private static final Pattern urlPattern = Pattern.compile("(?:http(?:s)?:\\/\\/)?(?:[a-zа-я0-9_-]+\\.)+(?:[a-z][a-z0-9-]{1,20}|рф)(?:\\/[a-z0-9а-яё_z%~:\\.,-]*)*(?:[\\?&#][a-z0-9\\[\\]_]*(?:=?[a-z0-9~\\._=,%\\|-]*))*(?<![\\.,:-])", Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
    /**
     * Group 1 is the tag with its '#' and group 2 is the optional part after '@'. Each alternative
     * needs at least two characters after '#', one of them a letter, so "#123" and "#a" are not
     * tags. The same lookbehind as the URL pattern trims trailing punctuation.
     */
    private static final Pattern hashtagPattern = Pattern.compile("(#[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0454\u0404\u0490\u0491\u0407\u0457\u0406\u0456\u0408\u0458\u040e\u045e_\\d]*[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+|#[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]*)(?:@([a-zA-Z0-9\\._]{2,}))?(?<![\\.,:-])");
    /**
     * Group 1 is "id" or "club" and group 2 the number. Groups 3 and 4 are the optional ":bp-…_…"
     * suffix and its last number. Group 5 is the display text, matched lazily so the first ']'
     * ends it, as in "[club7|News]".
     */
    private static final Pattern mentionPattern = Pattern.compile("\\[(id|club)(\\d*)(:bp-\\d*_(\\d*))?\\|(.*?)\\]");

    /**
     * Span of one URL match, start inclusive and end exclusive, kept so the hashtag pass can avoid
     * text already linked.
     */
    private static class MatchRange {
        int start;
        int end;

        public MatchRange(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    public static void openLink(String url) {
        Uri link;
        Log.d("link", "link = " + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // Without a known scheme the text is treated as http, so "vk.com/id1" parses with host
        // vk.com and path /id1.
        if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("vkontakte://")) {
            link = Uri.parse("http://" + url);
        } else {
            link = Uri.parse(url);
        }

        String host = link.getHost();
        // Only these three hosts get in-app handling; every other host goes straight to the view
        // intent.
        if (host.equals("vkontakte.ru") || host.equals("vk.com") || host.equals("m.vk.com")) {
            String path = link.getPath();
            // Order matters. The screen-name pattern accepts any single path segment of letters,
            // digits, dots and underscores, so it would also take "/id1" or "/club5". It runs last
            // because it claims the link as soon as its pattern fits.
            if (openProfile(path)) return;
            if (openCommunity(path)) return;
            if (openAlbum(path)) return;
            if (openTopic(path)) return;
            if (openPage(link)) return;
            if (openAwayLink(path, link)) return;
            if (openScreenName(path, link)) return;
        }

        // Reached for other hosts and for site paths no handler claims, such as "/video/123",
        // whose second slash the screen-name pattern rejects.
        startViewIntent(link);
    }

    private static boolean openAlbum(String path) {
        if (!path.matches("/album([-0-9]+)_([-0-9]+)")) {
            return false;
        }
        Matcher m = Pattern.compile("/album([-0-9]+)_([-0-9]+)").matcher(path);
        // matches() has already checked the whole path, so this find() succeeds and the groups are
        // set.
        m.find();
        // Both parts allow a minus sign, so "/album-5_12" gives owner -5 and album 12.
        long owner = parseIdOrZero(m.group(1));
        long album = parseIdOrZero(m.group(2));
        // zero-like album ids stand for built-in albums
        if (album == 0) {
            // Parsing cannot tell "0", "00" and "000" apart, so the raw group text chooses the id;
            // other zero results, such as "-", stay 0.
            if (m.group(2).equals("0")) {
                album = -6;
            } else if (m.group(2).equals("00")) {
                album = -7;
            } else if (m.group(2).equals("000")) {
                album = -15;
            }
        }
        Navigator.openAlbum(owner, album, null, false, false);
        return true;
    }

    private static boolean openAwayLink(String path, Uri link) {
        // The check looks anywhere in the path, and the handler returns true either way, so no
        // later handler sees an away link.
        if (!path.contains("away.php")) {
            return false;
        }
        // getQueryParameter returns the value already decoded. Without "to", the away link itself
        // is opened outside the app.
        String target = link.getQueryParameter("to");
        if (target == null) {
            startViewIntent(link);
            return true;
        }
        Uri to = Uri.parse(target);
        startViewIntent(to);
        return true;
    }

    private static void startViewIntent(Uri link) {
        try {
            // Nothing opens when Session reports no current activity. Failures from startActivity,
            // such as no app handling the URI, are caught and only printed.
            Activity context = Session.getCurrentActivity();
            if (context == null) return;
            Intent i = new Intent(Intent.ACTION_VIEW, link);
            context.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static boolean openCommunity(String path) {
        if (!path.matches("/(?:club|event|public)([0-9]+)")) {
            return false;
        }
        Matcher m = Pattern.compile("/(?:club|event|public)([0-9]+)").matcher(path);
        m.find();
        // Community ids are negated, so "/public42" opens group -42, the same sign openProfile
        // uses to route to groups.
        long community = -parseIdOrZero(m.group(1));
        Navigator.openGroup(community);
        return true;
    }

    private static boolean openPage(Uri link) {
        String path = link.getPath();
        // The "/pages" form takes owner and title from the query. If either is missing it returns
        // false so later handlers still get the link. Underscores become spaces: p=Main_Page gives
        // "Main Page".
        if ("/pages".equals(path)) {
            String oid = link.getQueryParameter("oid");
            String p = link.getQueryParameter("p");
            if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(p)) {
                return false;
            } else {
                String title = p.replace('_', ' ');
                Navigator.openPageByTitle(parseIdOrZero(oid), title);
                return true;
            }
        }
        // The "/page<owner>_<id>" form, for example "/page-3_8" opens owner -3, page 8.
        if (path.matches("/page([-0-9]+)_([-0-9]+)")) {
            Matcher m = Pattern.compile("/page([-0-9]+)_([-0-9]+)").matcher(path);
            m.find();
            long oid = parseIdOrZero(m.group(1));
            long pid = parseIdOrZero(m.group(2));
            Navigator.openPage(oid, pid);
            return true;
        }
        return false;
    }

    private static boolean openScreenName(String path, final Uri link) {
        // The resolution is asynchronous: this returns true as soon as the request starts, so
        // openLink stops and the outcome is handled in the callback.
        if (!path.matches("/([A-Za-z0-9\\\\._]+)")) {
            return false;
        }
        Matcher m = Pattern.compile("/([A-Za-z0-9\\\\._]+)").matcher(path);
        m.find();
        String screen = m.group(1);

        Session.utilsRequests.resolveScreenName(screen).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                JSONObject o = response.json.optJSONObject("response");
                if (o != null) {
                    String type = o.optString("type");
                    long gid = o.optLong("object_id");
                    // Only a non-zero object_id of type user or group navigates in the app. Any
                    // other reply, including one with no "response" object, falls back to opening
                    // the original link outside.
                    if ("user".equals(type) && gid != 0) {
                        Navigator.openUser(gid, false);
                        return;
                    }
                    if ("group".equals(type) && gid != 0) {
                        // Groups come back with a positive id and are negated here, as in
                        // openCommunity.
                        Navigator.openGroup(-gid);
                        return;
                    }
                }
                startViewIntent(link);
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                // A failed lookup also falls back to the external view, after the base callback's
                // own error handling.
                startViewIntent(link);
            }
        });
        return true;
    }

    private static boolean openTopic(String path) {
        if (!path.matches("/topic([-0-9]+)_([-0-9]+)")) {
            return false;
        }
        Matcher m = Pattern.compile("/topic([-0-9]+)_([-0-9]+)").matcher(path);
        m.find();
        // The group id keeps its sign as written, so "/topic-10_3" gives -10 and topic 3.
        long gid = parseIdOrZero(m.group(1));
        long topic = parseIdOrZero(m.group(2));
        Navigator.openCommentsWithoutObject("topic", gid, topic, true, null);
        return true;
    }

    private static boolean openProfile(String path) {
        long user;
        if (!path.matches("/(?:id|wall)([-0-9]+)")) {
            return false;
        }
        Matcher m = Pattern.compile("/(?:id|wall)([-0-9]+)").matcher(path);
        m.find();
        // "/id5" and "/wall5" open user 5; "/wall-5" opens group -5. A result of 0, as from "/id0"
        // or "/id-", returns false so the later handlers run.
        user = parseIdOrZero(m.group(1));
        if (user > 0) {
            Navigator.openUser(user, false);
        } else if (user < 0) {
            Navigator.openGroup(user);
        } else {
            return false;
        }
        return true;
    }

    public static CharSequence linkify(CharSequence text) {
        return linkifyWithListener(text, null);
    }

    /**
     * With a null listener the spans still open links but no click logging happens.
     */
    public static CharSequence linkifyWithListener(CharSequence text, FeedItem listener) {
        ArrayList<MatchRange> range = new ArrayList<>();
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        try {
            {
                Matcher m = urlPattern.matcher(text);
                while (m.find()) {
                    if (m.start() > 0 && ssb.charAt(m.start() - 1) == '@') {
                        continue;
                    }
                    String word = m.group();
                    LinkSpan span = new LinkSpan(word);
                    if (listener != null) span.bind(listener, word);
                    ssb.setSpan(span, m.start(), m.end(), 0);
                    range.add(new MatchRange(m.start(), m.end()));
                }
            }
            {
                Matcher m = hashtagPattern.matcher(text);
                while (m.find()) {
                    boolean matches = false;
                    int start = m.start();
                    int end = m.end();
                    // skip hashtags that overlap an already linked url
                    for (MatchRange o: range) {
                        // Bounds are compared inclusively, so a hashtag starting exactly at a
                        // URL's end index also counts as overlapping and is skipped.
                        if ((start >= o.start && start <= o.end) || (end >= o.start && end <= o.end)) {
                            matches = true;
                            break;
                        }
                    }
                    if (matches) continue;
                    if (m.group(2) == null) {
                        LinkSpan span = new LinkSpan("vkontakte://search/" + m.group());
                        if (listener != null) span.bind(listener, m.group());
                        ssb.setSpan(span, m.start(), m.end(), 0);
                    } else {
                        LinkSpan span = new LinkSpan("vkontakte://vk.com/" + m.group(2) + "/" + Uri.encode(m.group(1).substring(1)));
                        if (listener != null) span.bind(listener, m.group());
                        ssb.setSpan(span, m.start(), m.end(), 0);
                    }
                }
            }
            {
                Matcher m = mentionPattern.matcher(text);
                // how much shorter the text already got through earlier replacements
                int offset = 0;
                while (m.find()) {
                    try {
                        LinkSpan span = new LinkSpan("vkontakte://vk.com/" + m.group(1) + m.group(2));
                        if (listener != null) span.bind(listener, "vk.com/" + m.group(1) + m.group(2));
                        // The matcher works on the original text while ssb shrinks with each
                        // replacement, so positions are shifted back by offset. In "[id5|Ann] and
                        // [club7|News]", the first match at 0–9 becomes "Ann" and offset becomes
                        // 6. The second match, originally at 14, is then replaced at 8.
                        ssb.replace(m.start() - offset, m.end() - offset, m.group(5));
                        ssb.setSpan(span,
                                m.start() - offset, m.start() - offset + m.group(5).length(),
                                0
                        );
                    } catch (Exception e) {
                        // A failing mention is only printed, and the loop moves on to the next
                        // one.
                        e.printStackTrace();
                    }
                    offset += m.group().length() - m.group(5).length();
                }
            }
        } catch (Exception e) {
            // Any other failure returns the text with whatever spans were set before it.
            e.printStackTrace();
        }
        return ssb;
    }

    /**
     * Empty, null or unparsable input gives 0, e.g. "-" or "1-2", both possible under [-0-9]+.
     * Callers read 0 as no id.
     */
    private static long parseIdOrZero(String id) {
        if (TextUtils.isEmpty(id)) {
            return 0;
        }
        try {
            return Long.parseLong(id);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }
}
