/*
 * Turns links in text into clickable spans and sends tapped links either to in-app screens or to
 * an external viewer. handleLink fixes a missing scheme and sends non-VK hosts straight to
 * openUri. For VK hosts it tries the path handlers in a fixed order, and the first that returns
 * true wins. linkify marks URLs, hashtags and bracketed mentions on a copy of the text, and each
 * span's URL later comes back through handleLink via LinkSpan. Group ids are passed to
 * Navigator.openGroup as negative numbers throughout.
 */
package app.attachments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.ui.Navigator;
import app.vk.model.Post;

import app.core.ApiError;
import app.core.ApiRequest;
import app.core.ApiResponse;
import app.core.Session;

import org.json.JSONObject;

public class LinkParser {

    /**
     * Start and end offsets of a URL span in the source text, kept so that hashtags touching a URL
     * can be skipped.
     */
    private static class Range {
        public Range(int start, int end) {
            this.start = start;
            this.end = end;
        }
        int start;
        int end;
    }

    /**
     * Any path made of one segment of the listed characters counts as a screen name, so this
     * handler must run after the more specific ones. It returns true at once and the result
     * arrives asynchronously. A user or group with a non-zero id opens in the app, and anything
     * else, or an error, opens the original URI through openUri.
     */
    private static boolean openScreenName(String path, final Uri uri) {
        if (!path.matches("/([A-Za-z0-9\\\\._]+)")) {
            return false;
        }

        Pattern p = Pattern.compile("/([A-Za-z0-9\\\\._]+)");
        Matcher m = p.matcher(path);
        // matches() already required the whole path to fit the pattern, so this find() always
        // succeeds and the groups are set; the same holds in the other handlers.
        m.find();

        String screenName = m.group(1);
        Session.utilsRequests.resolveScreenName(screenName).execute(new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse res) {
                JSONObject res_obj = res.json.optJSONObject("response");
                if (res_obj != null) {
                    String type = res_obj.optString("type");
                    long object_id = res_obj.optLong("object_id");
                    if ("user".equals(type) && object_id != 0) {
                        Navigator.openUser(object_id, false);
                        return;
                    } else if ("group".equals(type) && object_id != 0) {
                        // object_id comes back positive for a group, so it is negated to follow
                        // the negative group id convention.
                        Navigator.openGroup(-object_id);
                        return;
                    }
                }
                openUri(uri);
            }

            @Override
            public void onError(ApiError error) {
                super.onError(error);
                openUri(uri);
            }
        });

        return true;
    }

    private static boolean openTopic(String path) {
        if (!path.matches("/topic([-0-9]+)_([-0-9]+)")) {
            return false;
        }

        Pattern p = Pattern.compile("/topic([-0-9]+)_([-0-9]+)");
        Matcher m = p.matcher(path);
        m.find();

        // For example, /topic-5_10 opens the comments of topic 10 owned by -5.
        Navigator.openCommentsForObject("topic", parseId(m.group(1)), parseId(m.group(2)), true, null);
        return true;
    }

    private static boolean openWall(String path) {
        // Ids carry their own sign: /id1 opens user 1 and /wall-5 opens group -5. An id of 0,
        // which includes one that cannot be parsed, returns false so later handlers can try the
        // path.
        if (!path.matches("/(?:id|wall)([-0-9]+)")) {
            return false;
        }
        Pattern p = Pattern.compile("/(?:id|wall)([-0-9]+)");
        Matcher m = p.matcher(path);
        m.find();

        long owner_id = parseId(m.group(1));
        if (owner_id > 0) {
            Navigator.openUser(owner_id, false);
        } else if (owner_id < 0) {
            Navigator.openGroup(owner_id);
        } else {
            return false;
        }
        return true;
    }

    private static boolean openClub(String path) {
        if (!path.matches("/(?:club|event|public)([0-9]+)")) {
            return false;
        }

        Pattern p = Pattern.compile("/(?:club|event|public)([0-9]+)");
        Matcher m = p.matcher(path);
        m.find();

        long club_id = parseId(m.group(1));
        // Club, event and public paths take only unsigned ids, so /club5 becomes group -5.
        Navigator.openGroup(-club_id);
        return true;
    }

    /**
     * The target in the "to" parameter is opened through openUri directly and is not sent through
     * handleLink again.
     */
    private static boolean openRedirect(String path, Uri uri) {
        if  (!path.contains("away.php")) {
            return false;
        }

        String url = uri.getQueryParameter("to");
        Uri to = url == null ? uri : Uri.parse(url);
        openUri(to);
        return true;
    }

    /**
     * Handles two forms. /pages?oid=-5&p=Some_Title opens owner -5's page by the title "Some
     * Title", with underscores turned into spaces. /page-5_10 opens page 10 of owner -5.
     */
    private static boolean openPage(Uri uri) {
        String path = uri.getPath();

        if ("/pages".equals(path)) {
            String oid = uri.getQueryParameter("oid");
            String p = uri.getQueryParameter("p");

            if (TextUtils.isEmpty(oid) || TextUtils.isEmpty(p)) {
                return false;
            }

            long owner_id = parseId(oid);
            String title = p.replace('_',' ');
            Navigator.openPageByTitle(owner_id, title);
            return true;
        }

        if (!path.matches("/page([-0-9]+)_([-0-9]+)")) {
            return false;
        }

        Pattern p = Pattern.compile("/page([-0-9]+)_([-0-9]+)");
        Matcher m = p.matcher(path);
        m.find();

        long owner_id = parseId(m.group(1));
        long page_id = parseId(m.group(2));

        Navigator.openPageById(owner_id, page_id);
        return true;
    }

    private static boolean openAlbum(String path) {
        if (!path.matches("/album([-0-9]+)_([-0-9]+)")) {
            return false;
        }

        Pattern p = Pattern.compile("/album([-0-9]+)_([-0-9]+)");
        Matcher m = p.matcher(path);
        m.find();

        long owner_id = parseId(m.group(1));
        long album_id = parseId(m.group(2));

        // "0", "00" and "000" stand for special albums with negative ids
        if (album_id == 0) {
            // parseId turns all three strings into 0, so the raw text is compared to tell them
            // apart; any other zero form, such as "0000", stays 0.
            if (m.group(2).equals("0")) {
                album_id = -6L;
            } else if (m.group(2).equals("00")) {
                album_id = -7L;
            } else if (m.group(2).equals("000")) {
                album_id = -15L;
            }
        }

        Navigator.openAlbum(owner_id, album_id, null, false, false);
        return true;
    }

    /**
     * Without a current activity the link is dropped silently; a failure to start the view intent
     * is only printed.
     */
    private static void openUri(Uri uri) {
        try {
            Activity act = Session.getCurrentActivity();
            if (act == null) return;
            act.startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void handleLink(String link) {
        Log.d("link", "link = " + link);

        if (TextUtils.isEmpty(link)) {
            return;
        }

        if (!link.startsWith("http://") && !link.startsWith("https://") && !link.startsWith("vkontakte://")) {
            link = "https://" + link;
        }

        Uri uri = Uri.parse(link);
        String host = uri.getHost();

        if (!host.equals("vkontakte.ru") && !host.equals("vk.com") && !host.equals("m.vk.com")) {
            openUri(uri);
            return;
        }

        String path = uri.getPath();

        // Order matters: specific patterns come first, then the catch-all screen name handler,
        // then a plain external open.
        if (openWall(path)) return;

        if (openClub(path)) return;

        if (openAlbum(path)) return;

        if (openTopic(path)) return;

        if (openPage(uri)) return;

        if (openRedirect(path, uri)) return;

        if (openScreenName(path, uri)) return;

        openUri(uri);
    }

    public static CharSequence linkify(CharSequence text) {
        return linkify(text, null);
    }

    /**
     * Makes three passes over src: URLs, then hashtags that do not touch a URL, then mentions. The
     * first two passes set spans at src offsets before any text changes, and only the mention pass
     * edits the builder. Any exception stops the marking and returns what was built so far.
     */
    public static CharSequence linkify(CharSequence src, Post source) {
        List<Range> spans = new ArrayList<>();

        SpannableStringBuilder builder = new SpannableStringBuilder(src);

        try {
            Matcher m = URL_PATTERN.matcher(src);
            while (m.find()) {
                if (m.start() > 0 && builder.charAt(m.start() - 1) == '@') {
                    continue;
                }
                String url = m.group();
                LinkSpan span = new LinkSpan(url);
                if (source != null) {
                    span.setSource(source, url);
                }
                builder.setSpan(span, m.start(), m.end(), 0);
                spans.add(new Range(m.start(), m.end()));
            }


            Matcher hashTagMatcher = HASHTAG_PATTERN.matcher(src);
            while (hashTagMatcher.find()) {
                int ss = hashTagMatcher.start();
                int se = hashTagMatcher.end();

                boolean has_overlaps = false;
                for (Range r : spans) {
                    // Only the hashtag's two endpoints are tested, with inclusive bounds, against
                    // each URL range.
                    if (ss >= r.start && ss <= r.end || se >= r.start && se <= r.end) {
                        has_overlaps = true;
                        break;
                    }
                }

                if (!has_overlaps) {
                    if (hashTagMatcher.group(2) == null) {
                        LinkSpan span = new LinkSpan("vkontakte://search/" + hashTagMatcher.group());
                        if (source != null) {
                            span.setSource(source, hashTagMatcher.group());
                        }
                        builder.setSpan(span, hashTagMatcher.start(), hashTagMatcher.end(), 0);
                    }
                    else {
                        LinkSpan span = new LinkSpan("vkontakte://vk.com/" + hashTagMatcher.group(2) + "/" + Uri.encode(hashTagMatcher.group(1).substring(1)));
                        if (source != null) {
                            span.setSource(source, hashTagMatcher.group());
                        }
                        builder.setSpan(span, hashTagMatcher.start(), hashTagMatcher.end(), 0);
                    }
                }
            }

            // offset counts the characters already removed from builder by earlier replacements.
            // Matches are found in src, so their positions are shifted left by it.
            Matcher mentionMatcher = MENTION_PATTERN.matcher(src);
            int offset = 0;

            while (mentionMatcher.find()) {
                try {
                    LinkSpan span = new LinkSpan("vkontakte://vk.com/" + mentionMatcher.group(1) + mentionMatcher.group(2));
                    if (source != null) {
                        span.setSource(source, "vk.com/" + mentionMatcher.group(1) + mentionMatcher.group(2));
                    }
                    builder.replace(mentionMatcher.start() - offset, mentionMatcher.end() - offset, mentionMatcher.group(5));
                    builder.setSpan(span, mentionMatcher.start() - offset, mentionMatcher.start() - offset + mentionMatcher.group(5).length(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                offset += mentionMatcher.group().length() - mentionMatcher.group(5).length();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return builder;
    }

    static private final Pattern URL_PATTERN = Pattern.compile(
            "(?:http(?:s)?:\\/\\/)?"
                    + "(?:[a-z\u0430-\u044f0-9_-]+\\.)+"
                    + "(?:[a-z][a-z0-9-]{1,20}|\u0440\u0444)"
                    + "(?:\\/[a-z0-9\u0430-\u044f\u0451_z%~:\\.,-]*)*"
                    + "(?:[\\?&#][a-z0-9\\[\\]_]*(?:=?[a-z0-9~\\._=,%\\|-]*))*"
                    + "(?<![\\.,:-])", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

    static private final Pattern HASHTAG_PATTERN = Pattern.compile(
            "(#[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0454\u0404\u0490\u0491\u0407\u0457\u0406\u0456\u0408\u0458\u040e\u045e_\\d]*[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+" +
            "|#[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]+[a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e][a-zA-Z\u0430-\u044f\u0410-\u042f\u0451\u0401\u0456\u0458\u0457\u0454\u0491\u0406\u0408\u0404\u0407\u0490\u040e\u045e_\\d]*)" +
            "(?:@([a-zA-Z0-9\\._]{2,}))?" +
            "(?<![\\.,:-])"
    );

    static private final Pattern MENTION_PATTERN = Pattern.compile(
            //two groups - id/club + positive id
            "\\[(id|club)(\\d*)" +
                    //in case of group, underscore + positive post id
                    "(:bp-\\d*_(\\d*))?" +
                    "" +
                    //the title
                    "\\|(.*?)\\]"
    );

    /**
     * Null, empty or unparsable text gives 0, for example a lone "-", which the [-0-9]+ groups
     * allow.
     */
    private static long parseId(String id) {
        if (TextUtils.isEmpty(id)) {
            return 0;
        }

        try {
            return Long.parseLong(id);
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

}
