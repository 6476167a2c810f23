/*
 * Turns a message's or post's list of attachments into Android views, and converts attachment
 * lists to and from JSON. bindAttachments looks up an optional container for each kind of
 * attachment, takes only the items of that exact class with filterByClass, and passes them to a
 * binder that clears the container, hides it when there is nothing to show, or inflates and fills
 * one view per item. Photos and videos are placed by the nested Tile classes: each item becomes a
 * leaf tile weighted by its aspect ratio, buildTiling nests the leaves into rows and columns, and
 * the chosen tree is laid out at the container width to produce absolute layout params. Click
 * behaviour comes from shared static listeners that read the bound model back from the view's tag,
 * or from per-item listeners built by small factory methods.
 */
package app.attachments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsoluteLayout.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.ui.WaveFormProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.adapter.AttachmentsAdapter;
import app.api.ApiRequest;
import app.api.ApiResponse;
import app.api.Session;
import app.resources.ForwardedMessages;
import app.resources.IntentSender;
import app.resources.Settings2;
import app.resources.UploadItem;
import app.ui.DrawableCache;
import app.ui.FileSizeFormat;
import app.ui.Navigator;
import app.ui.ThemeColors;
import app.ui.ViewVisibility;
import app.vk.model.Album;
import app.vk.model.Attachment;
import app.vk.model.Audio;
import app.vk.model.AudioMessage;
import app.vk.model.Document;
import app.vk.model.Gift;
import app.vk.model.Link;
import app.vk.model.Photo;
import app.vk.model.Poll;
import app.vk.model.Post;
import app.vk.model.Post2;
import app.vk.model.Sticker;
import app.vk.model.VideoAttachment;
import app.vk.model.WikiPage;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttachmentViews {
    /**
     * Pixel gaps between neighbouring tiles, horizontal in rows and vertical in columns; the
     * layout and height maths in RowTile and ColumnTile subtract and add them.
     */
    private static int gapX;
    private static int gapY;

    static {
        // Both gaps are 1dp in pixels; if the conversion throws, the exception is ignored and the
        // gaps keep the int default of 0, so tiles simply sit flush.
        try {
            AttachmentViews.gapX = Program.dpToPx(1.0f);
            AttachmentViews.gapY = Program.dpToPx(1.0f);
        } catch (Exception ignored) {
        }
    }

    /**
     * Given to audio rows so the row takes clicks but does nothing with them.
     */
    private static View.OnClickListener NO_OP_CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

        }
    };
    /**
     * Shared by every document view made in bindDocs, which stores the Document in the view's tag
     * before any click can occur; the view must be inflated from item_doc_gif when the document is
     * a GIF because the video, progress, photo and title ids are looked up on it.
     */
    private static View.OnClickListener DOC_CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final Document doc = (Document) v.getTag();
            // A GIF that has a video source plays inline; a GIF without one and any image open in
            // showDocDialog; every other document goes straight to download.
            if (doc.isGif()) {
                if (doc.video != null) {
                    // The VideoView was sized and hidden by bindDocs; it only becomes visible on
                    // the first click.
                    final VideoView videoView = (VideoView) v.findViewById(R.id.video);
                    videoView.setVisibility(View.VISIBLE);
                    // A click while the video is already playing only re-asserts visibility, so
                    // repeated taps do not restart or reload it.
                    if (!videoView.isPlaying()) {
                        final ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progress);
                        final ImageView photo = (ImageView) v.findViewById(R.id.photo);
                        final TextView title = (TextView) v.findViewById(R.id.title);
                        progressBar.setVisibility(View.VISIBLE);
                        videoView.setVideoURI(Uri.parse(doc.video.src));
                        // The listener can fire more than once for the same VideoView; looping is
                        // set every time, but the placeholder photo and spinner are hidden and the
                        // title changed only on the first preparation.
                        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            boolean first = true;

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                Log.d("### VIDEO", "Prepared");
                                mp.setLooping(true);
                                if (first) {
                                    ViewVisibility.setInvisible(progressBar);
                                    ViewVisibility.setInvisible(photo);
                                    first = false;
                                    title.setText("GIF");
                                }
                            }
                        });
                        // start is called straight after setting the URI; the spinner stays up
                        // until onPrepared reports the media is ready.
                        videoView.start();
                        // When the video surface is torn down, for example as the row scrolls off
                        // or the screen closes, the still photo and the size title return so the
                        // row looks as it did before playback.
                        videoView.getHolder().addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {
                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                holder.removeCallback(this);
                                ViewVisibility.setVisible(photo);
                                title.setText("GIF " + FileSizeFormat.format(doc.size));
                            }
                        });
                    }
                } else {
                    // Session.getInstance() is passed as the Activity; if it is null,
                    // showDocDialog returns without showing anything.
                    showDocDialog(Session.getInstance(), doc);
                }
            } else if (doc.isImage()) {
                showDocDialog(Session.getInstance(), doc);
            } else {
                DownloadHelper.downloadDoc(Session.getInstance(), doc);
            }
        }
    };
    /**
     * A long press always downloads, whatever the document type, and returns true so the event is
     * consumed and no click follows.
     */
    private static View.OnLongClickListener DOC_LONG_CLICK = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            final Document doc = (Document) v.getTag();
            DownloadHelper.downloadDoc(Session.getInstance(), doc);
            return true;
        }
    };
    /**
     * Tapping an audio-message row toggles playback for that message's URL; the row view is handed
     * over so AudioPlayer can update it, matching the view registered with attachView in
     * bindAudioMessages.
     */
    private static View.OnClickListener AUDIO_MSG_CLICK = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final AudioMessage audioMessage = (AudioMessage) v.getTag();
            AudioPlayer.togglePlay(audioMessage.getUrl(), v);
        }
    };

    /**
     * Returns the messageIds of the first ForwardedMessages in the list, or null when there is
     * none; the list itself must not be null.
     */
    public static String findForwardedText(List<Attachment> attachments) {
        for (Attachment a : attachments) {
            if (a instanceof ForwardedMessages) {
                ForwardedMessages msgs = (ForwardedMessages) a;
                return msgs.messageIds;
            }
        }
        return null;
    }

    /**
     * Leaf of the tiling tree: holds one item's aspect ratio as its weight and, after layoutWidth,
     * its size and absolute position inside the container.
     */
    static class Tile {
        private int width;
        private int height;
        private int x;
        private int y;
        /**
         * Weight is width divided by height, so 1 is square, 2 is twice as wide as tall; the
         * protected no-arg constructor leaves it at 1 until a group sets it.
         */
        private float weight = 1;

        protected Tile() {
            super();
        }

        protected int getHeight() {
            return this.height;
        }

        public float getWeight() {
            return this.weight;
        }

        protected int getX() {
            return this.x;
        }

        protected int getY() {
            return this.y;
        }

        /**
         * Appends this tile's box as an AbsoluteLayout param, creating the list when given null;
         * groups override this to append their leaves in child order, which is what lets callers
         * match param i to item i.
         */
        public List<LayoutParams> collectLayoutParams(final List<LayoutParams> res) {
            final List<LayoutParams> result = (res != null) ? res : new ArrayList<LayoutParams>();
            result.add(new LayoutParams(this.width, this.height, this.x, this.y));
            return result;
        }

        /**
         * Shifts this tile in place; positions are cumulative, so a tree must be laid out only
         * once or offsets would stack.
         */
        protected Tile offsetBy(final int x, final int y) {
            this.x += x;
            this.y += y;
            return this;
        }

        /**
         * Rounds half up for non-negative values, e.g. 150.5 becomes 151 and 150.4 becomes 150.
         */
        protected int round(final float a) {
            return (int) (a + 0.5f);
        }

        protected void setWeight(final float weight) {
            this.weight = weight;
        }

        /**
         * Height follows from width and weight: width 300 with weight 1.5 gives height round(200)
         * = 200.
         */
        public Tile layoutWidth(final int width) {
            this.width = width;
            this.height = this.round(width / this.weight);
            return this;
        }

        public Tile(final float weight) {
            this.weight = weight;
        }
    }

    /**
     * Places its children side by side at one shared height; its weight is the sum of the child
     * weights.
     */
    static class RowTile extends GroupTile {
        RowTile(final List<Tile> children) {
            super(children);
        }

        RowTile(final Tile... children) {
            super(children);
        }

        /**
         * Row height is the smallest of its own computed height and every child's height, so
         * rounding differences between children can only shrink the reported height, never grow
         * it.
         */
        @Override
        protected int getHeight() {
            int height = super.getHeight();
            for (final Tile child : this.children) {
                height = Math.min(height, child.getHeight());
            }
            return height;
        }

        /**
         * Sets its own box first, then sizes children so their widths share what is left after the
         * gaps, in proportion to their weights.
         */
        @Override
        public Tile layoutWidth(final int width) {
            super.layoutWidth(width);
            // Example: width 301, gapX 1, two square children (row weight 2): (301 - 1) / 2 = 150
            // per unit of weight, so each child is 150 wide, placed at x 0 and 151, and the row
            // height is min(151, 150, 150) = 150.
            final float curWidth = (width - AttachmentViews.gapX * (this.children.size() - 1)) / this.getWeight();
            float x = 0;
            for (final Tile child : this.children) {
                final float w = curWidth * child.getWeight();
                // The child is laid out at its own origin first, then moved to this row's position
                // plus the running x; for a group child that move also carries all of its
                // descendants.
                child.layoutWidth(this.round(w)).offsetBy(this.getX() + this.round(x), this.getY());
                x += w + AttachmentViews.gapX;
            }
            return this;
        }

        /**
         * Summing weights treats the children as if they were joined with no gap; the gaps are
         * only subtracted when widths are assigned.
         */
        @Override
        protected float getTotalWeight() {
            float result = 0;
            for (final Tile child : this.children) {
                result += child.getWeight();
            }
            return result;
        }
    }

    /**
     * Stacks its children vertically, each at the full column width.
     */
    static class ColumnTile extends GroupTile {
        ColumnTile(final List<Tile> children) {
            super(children);
        }

        ColumnTile(final Tile... children) {
            super(children);
        }

        /**
         * Total height is the children's heights plus one gapY between each pair: two children of
         * 150 give 150 + 150 + 1 = 301 with a 1px gap.
         */
        @Override
        protected int getHeight() {
            int height = 0;
            for (final Tile child : this.children) {
                height += child.getHeight();
            }
            return height + AttachmentViews.gapY * (this.children.size() - 1);
        }

        /**
         * Each child gets the whole width, and the running y moves down by that child's resulting
         * height plus the gap.
         */
        @Override
        public Tile layoutWidth(final int width) {
            super.layoutWidth(width);
            int y = 0;
            for (int i = 0; i < this.children.size(); ++i) {
                final Tile child = this.children.get(i);
                // As in RowTile, the child is laid out at its own origin and then moved, so nested
                // groups end up at absolute positions.
                child.layoutWidth(width).offsetBy(this.getX(), this.getY() + y);
                y += child.getHeight() + AttachmentViews.gapY;
            }
            return this;
        }

        /**
         * Works out as 1 divided by the sum of 1/weight over the children, the weight of a stack
         * of equal-width items. Example: weights 2 and 2 give first = 2, w = 1 + 2/2 = 2, result
         * 2/2 = 1, so two wide tiles stacked make a square. Reads child 0, so the column must not
         * be empty.
         */
        @Override
        protected float getTotalWeight() {
            final float first = this.children.get(0).getWeight();
            float w = 1;
            for (int i = 1, len = this.children.size(); i < len; ++i) {
                w += first / this.children.get(i).getWeight();
            }
            return first / w;
        }
    }

    /**
     * Base for rows and columns: owns the child list and derives its weight from the children at
     * construction time, so getTotalWeight may use only the children.
     */
    abstract static class GroupTile extends Tile {
        protected List<Tile> children;

        /**
         * The children list is stored before setWeight runs, because getTotalWeight reads it
         * during construction.
         */
        protected GroupTile(final List<Tile> children) {
            this.children = children;
            this.setWeight(this.getTotalWeight());
        }

        protected GroupTile(final Tile... children) {
            super();
            this.children = Arrays.asList(children);
            this.setWeight(this.getTotalWeight());
        }

        /**
         * Recurses depth-first in child order, so the collected params follow the original order
         * of the leaves.
         */
        @Override
        public List<LayoutParams> collectLayoutParams(List<LayoutParams> result) {
            for (final Tile child : this.children) {
                result = child.collectLayoutParams(result);
            }
            return result;
        }

        protected abstract float getTotalWeight();

        /**
         * Moving a group moves its whole subtree, keeping children at the same place relative to
         * it.
         */
        @Override
        protected Tile offsetBy(final int x, final int y) {
            super.offsetBy(x, y);
            for (final Tile child : this.children) {
                child.offsetBy(x, y);
            }
            return this;
        }
    }

    /**
     * Shows the document's image in an untitled dialog with a progress spinner; a null activity
     * returns without doing anything.
     */
    public static void showDocDialog(Activity activity, Document doc) {
        if (activity == null) {
            return;
        }
        Dialog dlg = new Dialog(activity);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dlg.setContentView(R.layout.dialog_show_doc);
        ImageView img = (ImageView) dlg.findViewById(R.id.image);
        final ProgressBar progressBar = (ProgressBar) dlg.findViewById(R.id.progress);
        // The GIF case adds one extra call on the request before it is completed below.
        q0.d_2<String> loader = q0.i_2.v(activity).z(doc.url);
        if (doc.isGif()) {
            loader.M();
        }
        // Both callbacks hide the spinner and return false, so it disappears whether an exception
        // or a resource comes back.
        loader.l(w0.b_2.SOURCE).F(new o1.f_2<String, g1.b_2>() {
            @Override
            public boolean b(Exception e, String model, q1.j_2<g1.b_2> target, boolean isFirstResource) {
                progressBar.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean a(g1.b_2 resource, String model, q1.j_2<g1.b_2> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressBar.setVisibility(View.INVISIBLE);
                return false;
            }
        }).o(img);

        dlg.show();
    }

    /**
     * Serialises attachments for storage or sending; null input gives null, and an empty list
     * gives an empty array.
     */
    public static JSONArray toJsonArray(List<? extends Attachment> attachments) {
        if (attachments == null) {
            return null;
        }

        JSONArray array = new JSONArray();
        for (Attachment a : attachments) {
            // Upload items and forwarded messages supply their own JSON; every other attachment is
            // wrapped as {"type": t, t: json}, e.g. a "photo" becomes
            // {"type":"photo","photo":{...}}.
            if (a instanceof UploadItem) {
                array.put(((UploadItem) a).toJson());
            } else if (a instanceof ForwardedMessages) {
                array.put(((ForwardedMessages) a).json);
            } else {
                // A failure while building one wrapper is printed and that attachment is left out,
                // while the rest are still added.
                try {
                    final JSONObject json = new JSONObject();
                    json.put("type", a.type);
                    json.put(a.type, a.json);
                    array.put(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return array;
    }

    /**
     * Builds a play-icon box centred over a video tile, scaled by how wide the tile is compared
     * with the whole container.
     */
    private static LayoutParams overlayParams(float cellWidth, LayoutParams innerParams) {
        final LayoutParams params = new LayoutParams(innerParams);
        // Example: container 600px and tile 300px give k = 0.5; with 48dp = 96px the icon is 48px
        // square, and a tile at x 0 gets x = 0 + 150 - 24 = 126.
        float k = innerParams.width / cellWidth;
        int sz = (int)((Program.dpToPx(48f)) * k);
        params.width = sz;
        params.height = sz;
        params.x = innerParams.x + innerParams.width / 2 - params.width / 2;
        params.y = innerParams.y + innerParams.height / 2 - params.height / 2;
        return params;
    }

    /**
     * Nests leaf tiles into rows and columns and, at each choice, keeps the arrangement whose
     * overall shape is closest to square; returns null for null or empty input. The same leaf
     * objects appear in both candidates, which is fine only because layout runs once, after the
     * choice.
     */
    private static Tile buildTiling(List<Tile> segments) {
        if (segments == null) {
            return null;
        }

        final int len = segments.size();
        if (len == 0) {
            return null;
        } else if (len == 1) {
            return segments.get(0);
        } else if (len == 2) {
            // Two items: side by side versus stacked.
            return pickBetterTiling(
                    new RowTile(segments),
                    new ColumnTile(segments));
        } else if (len <= 4) {
            // Three or four items: the first item spans one side and the rest share the other,
            // either first on top with the rest in a row below, or first on the left with the rest
            // in a column beside it.
            return pickBetterTiling(
                    new ColumnTile(segments.get(0), new RowTile(segments.subList(1, segments.size()))),
                    new RowTile(segments.get(0), new ColumnTile(segments.subList(1, segments.size()))));
        } else if (len <= 6) {
            // Five or six items split into two halves, the smaller first: 5 gives 2 and 3.
            final int x = segments.size() / 2;
            return pickBetterTiling(
                    new ColumnTile(new RowTile(segments.subList(0, x)), new RowTile(segments.subList(x, segments.size()))),
                    new RowTile(new ColumnTile(segments.subList(0, x)), new ColumnTile(segments.subList(x, segments.size()))));
        } else if (len <= 10) {
            // Seven to ten items split into three groups: 7 gives a = 2, b = 2 + 5/2 = 4, so 2, 2
            // and 3; 10 gives 3, 3 and 4.
            final int a = segments.size() / 3;
            final int b = a + (segments.size() - a) / 2;
            return pickBetterTiling(
                    new ColumnTile(new RowTile(segments.subList(0, a)), new RowTile(segments.subList(a, b)), new RowTile(segments.subList(b, segments.size()))),
                    new RowTile(new ColumnTile(segments.subList(0, a)), new ColumnTile(segments.subList(a, b)), new ColumnTile(segments.subList(b, segments.size()))));
        } else {
            // More than ten: the list is cut into thirds the same way, e.g. 11 gives 3, 4 and 4,
            // each third is tiled on its own, and the three results are tiled again through the
            // three-item case.
            final List<Tile> remaining = new ArrayList<>(segments);
            final int len1 = remaining.size() / 3;
            final List<Tile> slice01 = new ArrayList<>();
            for (int i = 0; i < len1; ++i) {
                slice01.add(remaining.remove(0));
            }
            final int len2 = remaining.size() / 2;
            final List<Tile> slice02 = new ArrayList<>();
            for (int j = 0; j < len2; ++j) {
                slice02.add(remaining.remove(0));
            }
            final List<Tile> row02 = new ArrayList<>();
            // Each slice has at least three items here, so none of the recursive calls return
            // null.
            row02.add(buildTiling(slice01));
            row02.add(buildTiling(slice02));
            row02.add(buildTiling(remaining));
            return buildTiling(row02);
        }
    }

    /**
     * Shows only the first album as a cover sized to the given width; an empty or null list hides
     * the container.
     */
    private static void bindAlbum(ViewGroup container, List<Album> albums, final float imageWidth, final Post p) {
        if (albums == null || albums.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);
        container.setPadding(0, 0, 0, 0);
        // Any further albums in the list are ignored.
        final Album album = albums.get(0);

        final ImageView img = (ImageView) container.findViewById(R.id.photo);
        container.getLayoutParams().width = (int) imageWidth;
        // Height follows the cover's aspect ratio, e.g. width 600 and ratio 1.5 give 400.
        container.getLayoutParams().height = (int) (imageWidth / album.thumb.getAspectRatio());
        container.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        q0.i_2.w(Program.getAppContext()).z(album.thumb.getUrlForSizeType(Settings2.getPhotoQuality())).l(w0.b_2.ALL).o(img);
        ((TextView) container.findViewById(R.id.title)).setText(album.title);
        ((TextView) container.findViewById(R.id.counter)).setText(Integer.toString(album.size) + " " + Program.getAppContext().getString(R.string.counter_title_photos));
        // Opens the album; the tracking call is made only when there is a post and it reports
        // itself as an ad.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openAlbum(album.ownerId, album.id, album.title, false, false);
                if(p != null && p.isAds()){
                    AdsTracker.ClickTracker.trackOpenPhoto(p);
                }
            }
        });
    }

    /**
     * Every section is optional: a container missing from the layout is skipped, so one method
     * serves several layouts. A null list reaches each binder as null, and the binders then hide
     * their sections.
     */
    public static void bindAttachments(ViewGroup container, List<Attachment> as, float imageWidth, boolean loadPollStats, Post p) {
        // Nested posts are cleared first and bound last, after every other section.
        final ViewGroup postAttachments = (ViewGroup) container.findViewById(R.id.postAttachments);
        if (postAttachments != null) {
            postAttachments.removeAllViews();
        }

        // Only Photo objects of exactly that class reach bindPhotos, since filterByClass does not
        // accept subclasses.
        ViewGroup photoAttachments = (ViewGroup) container.findViewById(R.id.photoAttachments);// may not be in the container
        if (photoAttachments != null) {
            bindPhotos(photoAttachments, filterByClass(as, Photo.class), imageWidth, p);
        }

        ViewGroup videoAttachments = (ViewGroup) container.findViewById(R.id.videoAttachments);// may not be in the container
        if (videoAttachments != null) {
            List<VideoAttachment> videos = filterByClass(as, VideoAttachment.class);
            bindVideos(videoAttachments, videos, imageWidth, p);

            // When the video section exists, the layout must also contain videoContainer, because
            // it is looked up without a null check.
            if (videos != null && videos.size() != 0) {
                container.findViewById(R.id.videoContainer).setVisibility(View.VISIBLE);
            } else {
                container.findViewById(R.id.videoContainer).setVisibility(View.GONE);
            }

            TextView videoTitle = (TextView) container.findViewById(R.id.videoTitle);
            // The title row appears only for exactly one video; with several, no single title is
            // shown.
            if (videos != null && videos.size() == 1) {
                videoTitle.setVisibility(View.VISIBLE);
                videoTitle.setText(videos.get(0).title);
            } else {
                videoTitle.setVisibility(View.GONE);
            }
        }

        ViewGroup albumAttachment = (ViewGroup) container.findViewById(R.id.albumAttachment);// may not be in the container
        if (albumAttachment != null) {
            bindAlbum(albumAttachment, filterByClass(as, Album.class), imageWidth, p);
        }

        ViewGroup giftAttachments = (ViewGroup) container.findViewById(R.id.giftAttachments);// may not be in the container
        if (giftAttachments != null) {
            bindGifts(giftAttachments, filterByClass(as, Gift.class), imageWidth);
        }

        ViewGroup stickerAttachments = (ViewGroup) container.findViewById(R.id.stickerAttachments);// may not be in the container
        if (stickerAttachments != null) {
            // Stickers are drawn at two fifths of the full width, e.g. 600px gives 240px.
            bindStickers(stickerAttachments, filterByClass(as, Sticker.class), imageWidth / 2.5f);
        }

        ViewGroup pollAttachments = (ViewGroup) container.findViewById(R.id.pollAttachments);// may not be in the container
        if (pollAttachments != null) {
            bindPolls(pollAttachments, filterByClass(as, Poll.class), loadPollStats);
        }

        ViewGroup docAttachments = (ViewGroup) container.findViewById(R.id.docAttachments);// may not be in the container
        if (docAttachments != null) {
            bindDocs(docAttachments, filterByClass(as, Document.class), imageWidth);
        }

        ViewGroup audioMessageAttachments = (ViewGroup) container.findViewById(R.id.audioMsgAttachments);
        if (audioMessageAttachments != null) {
            bindAudioMessages(audioMessageAttachments, filterByClass(as, AudioMessage.class), imageWidth);
        }
        ViewGroup audioAttachments = (ViewGroup) container.findViewById(R.id.audioAttachments);
        if (audioAttachments != null) {
            bindAudios(audioAttachments, filterByClass(as, Audio.class));
        }

        // Links receive the whole attachment list rather than a filtered one, because bindLinks
        // checks the total count to choose its layout.
        ViewGroup linkAttachments = (ViewGroup) container.findViewById(R.id.linkAttachments);// may not be in the container
        if (linkAttachments != null) {
            bindLinks(linkAttachments, as, imageWidth, p);
        }

        ViewGroup pageAttachments = (ViewGroup) container.findViewById(R.id.pageAttachments);// may not be in the container
        if (pageAttachments != null) {
            bindPages(pageAttachments, filterByClass(as, WikiPage.class), p);
        }

        final RecyclerView uploadAttachments = (RecyclerView) container.findViewById(R.id.uploadingAttachments);
        if (uploadAttachments != null) {
            bindUploads(uploadAttachments, filterByClass(as, UploadItem.class), imageWidth);
        }

        // Bound after all other sections, so the nested post views added here follow the cleared
        // state set at the top.
        if (postAttachments != null) {
            bindPosts(postAttachments, filterByClass(as, Post2.class), imageWidth);
        }
    }

    /**
     * Inflates one playable row per audio message; a null or empty list hides the container.
     */
    public static void bindAudioMessages(ViewGroup audioMessageAttachments, List<AudioMessage> audioMessages, float containerWidth) {
        audioMessageAttachments.removeAllViews();
        if (audioMessages == null || audioMessages.isEmpty()) {
            audioMessageAttachments.setVisibility(View.GONE);
            return;
        }

        audioMessageAttachments.setVisibility(View.VISIBLE);
        for (AudioMessage am : audioMessages) {
            final View view = LayoutInflater.from(audioMessageAttachments.getContext())
                    .inflate(R.layout.item_audio_msg, audioMessageAttachments, false);
            final ImageView icon = view.findViewById(R.id.icon);
            final WaveFormProgressView progress = view.findViewById(R.id.progress);
            final TextView duration = view.findViewById(R.id.duration);
            icon.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_36_bubble_play, ThemeColors.accentColor()));
            progress.setWaveform(am.waveform);
            // The bar's maximum is duration times 1000, so progress is counted in thousandths of
            // the duration's unit; it starts at 0.
            progress.setMax(am.duration * 1000);
            progress.setProgress(0l);
            duration.setText(am.getDurationText());
            // Registers this row with the player for the message URL, so a row that is rebound can
            // show the state of a message that is already playing.
            AudioPlayer.attachView(am.getUrl(), view);
            audioMessageAttachments.addView(view);
            view.setOnClickListener(AUDIO_MSG_CLICK);
            view.setTag(am);
        }
    }

    /**
     * Shows artist and title for each audio item; a null or empty list hides the container.
     */
    private static void bindAudios(ViewGroup audioAttachments, List<Audio> audios) {
        audioAttachments.removeAllViews();
        if (audios == null || audios.isEmpty()) {
            audioAttachments.setVisibility(View.GONE);
            return;
        }

        audioAttachments.setVisibility(View.VISIBLE);
        for (Audio a : audios) {
            final View view = LayoutInflater.from(audioAttachments.getContext())
                    .inflate(R.layout.include_audio, audioAttachments, false);
            audioAttachments.addView(view);
            // Audio rows get the no-op listener, so tapping them does nothing.
            view.setOnClickListener(NO_OP_CLICK);
            view.setTag(a);
            ((ImageView) view.findViewById(R.id.photo))
                    .setImageDrawable(DrawableCache.getTintedDrawable(2131231834, ThemeColors.accentColor()));
            ((TextView) view.findViewById(R.id.artist)).setText(a.artist);
            ((TextView) view.findViewById(R.id.title)).setText(a.title);
        }
    }

    /**
     * Builds one row per document: GIFs get a frame sized to the width for inline playback, other
     * files get a compact row with preview or extension and size. A null or empty list hides the
     * container.
     */
    public static void bindDocs(ViewGroup docAttachments, List<Document> docs, float containerWidth) {
        docAttachments.removeAllViews();
        if (docs == null || docs.isEmpty()) {
            docAttachments.setVisibility(View.GONE);
            return;
        }

        docAttachments.setVisibility(View.VISIBLE);
        for (Document d : docs) {
            final View view;
            if(d.isGif()){
                view = LayoutInflater.from(docAttachments.getContext())
                        .inflate(R.layout.item_doc_gif, docAttachments, false);

                // A GIF must have a photo; the video's aspect ratio is used instead when a video
                // exists, so the frame matches what will play.
                float aspectRatio = d.photo.getAspectRatio();
                if (d.video != null) {
                    aspectRatio = d.video.getAspectRatio();
                }

                final FrameLayout frame = (FrameLayout)view.findViewById(R.id.frame);

                // The frame takes the full width and its height comes from the ratio, e.g. 600px
                // at ratio 1.5 gives 400px; the VideoView below is set to the same two values.
                int h = frame.getLayoutParams().width = (int) containerWidth;
                int w = frame.getLayoutParams().height = (int) (containerWidth / aspectRatio);

                view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);

                ImageView photo = (ImageView) view.findViewById(R.id.photo);
                q0.i_2.w(Program.getAppContext()).z(d.photo.getUrlForSizeType(Settings2.getPhotoQuality())).z().o(photo);

                VideoView videoView = (VideoView) view.findViewById(R.id.video);
                videoView.getLayoutParams().width = h;
                videoView.getLayoutParams().height = w;

                // The video stays hidden and stopped until DOC_CLICK starts it, so a reused row
                // never shows an old clip.
                videoView.setVisibility(View.INVISIBLE);
                if (videoView.isPlaying()) {
                    videoView.stopPlayback();
                }

                ((TextView) view.findViewById(R.id.title)).setText("GIF " + FileSizeFormat.format(d.size));
            } else {
                view = LayoutInflater.from(docAttachments.getContext())
                        .inflate(R.layout.item_doc, docAttachments, false);

                final ImageView photo = (ImageView) view.findViewById(R.id.photo);
                TextView ext = (TextView)view.findViewById(R.id.ext);
                // A preview image hides the extension label; without one, a tinted generic icon is
                // shown with the extension on top.
                if (d.photo != null) {
                    q0.i_2.w(Program.getAppContext()).z(d.photo.getUrlForSizeType(Photo.PhotoSizeType.photo_130)).z().o(photo);
                    ext.setVisibility(View.INVISIBLE);
                } else {
                    photo.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_apps_36, ThemeColors.accentColor()));
                    // Lowercasing with a fixed English locale keeps the label the same on every
                    // device locale; ext must be non-null when there is no photo.
                    ext.setText(d.ext.toLowerCase(Locale.ENGLISH));
                    ext.setVisibility(View.VISIBLE);
                }
                ((TextView) view.findViewById(R.id.title)).setText(d.title);
                ((TextView) view.findViewById(R.id.size)).setText(FileSizeFormat.format(d.size));
            }

            // The tag is set after the listeners, which is fine because both listeners read it
            // only when clicked.
            docAttachments.addView(view);
            view.setOnClickListener(DOC_CLICK);
            view.setOnLongClickListener(DOC_LONG_CLICK);
            view.setTag(d);
        }
    }

    /**
     * Adds one square image per gift at the given width; gifts with an empty thumbnail URL are
     * skipped, and a null or empty list hides the container.
     */
    public static void bindGifts(ViewGroup giftAttachments, List<Gift> stickers, float containerWidth) {
        giftAttachments.removeAllViews();
        if (stickers == null || stickers.isEmpty()) {
            giftAttachments.setVisibility(View.GONE);
            return;
        }

        giftAttachments.setVisibility(View.VISIBLE);
        for (Gift s : stickers) {
            String url = s.thumbUrl;
            // Skipped gifts add no view, so the container may be left visible but empty if every
            // URL is empty.
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            final ImageView img = new ImageView(giftAttachments.getContext());
            giftAttachments.addView(img, new ViewGroup.LayoutParams((int) containerWidth, (int) (containerWidth)));
            q0.i_2.w(Program.getAppContext()).z(url).z().o(img);
        }
    }

    /**
     * Uses the large layout only when the single link is the post's only attachment and has a
     * photo; otherwise every link gets a compact row.
     */
    private static void bindLinks(ViewGroup linkAttachments, List<Attachment> attachments, float imageWidth, final Post p) {
        linkAttachments.removeAllViews();
        List<Link> links = filterByClass(attachments, Link.class);
        if (links == null || links.isEmpty()) {
            linkAttachments.setVisibility(View.GONE);
            return;
        }

        linkAttachments.setVisibility(View.VISIBLE);
        // Counting all attachments, not just links, means a link next to a photo always gets the
        // compact row.
        if (attachments.size() == 1 && links.get(0).photo != null) {
            linkAttachments.setPadding(0, 0, 0, 0);
            final Link link = links.get(0);
            final View linkView = LayoutInflater.from(linkAttachments.getContext())
                    .inflate(R.layout.include_link_extended, linkAttachments, false);
            linkView.getLayoutParams().width = (int) imageWidth;
            linkAttachments.addView(linkView);
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Navigator.showMessage(link.url);
                    AdsTracker.ImpressionTracker.trackClickPostLink(p);
                    AdsTracker.ClickTracker.trackSnippetAction(p, link.url);
                }
            });

            ImageView img = (ImageView) linkView.findViewById(R.id.linkImage);
            q0.i_2.w(Program.getAppContext()).z(link.photo.getUrlForSizeType(Settings2.getBestPhotoQuality())).l(w0.b_2.ALL).o(img);
            ((TextView) linkView.findViewById(R.id.linkName)).setText(link.title);
            ((TextView) linkView.findViewById(R.id.linkUrl)).setText(link.caption);
        } else {
            // The compact layout adds horizontal padding, while the large one clears it so the
            // image can span the full width.
            int p_m = Program.getPixelDimen(R.dimen.m_padding);
            linkAttachments.setPadding(p_m, 0, p_m, 0);
            for (final Link link : links) {
                final View linkView = LayoutInflater.from(linkAttachments.getContext())
                        .inflate(R.layout.include_link, linkAttachments, false);
                linkAttachments.addView(linkView);
                linkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.showMessage(link.url);
                        AdsTracker.ImpressionTracker.trackClickPostLink(p);
                        AdsTracker.ClickTracker.trackAttachedLinkClick(p, link.url);
                    }
                });
                ImageView img = (ImageView) linkView.findViewById(R.id.linkImage);
                if (link.photo != null) {
                    q0.i_2.w(Program.getAppContext()).z(link.photo.getUrlForSizeType(Photo.PhotoSizeType.photo_130)).o(img);
                } else {
                    img.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_link_24, ThemeColors.accentColor()));
                }
                ((TextView) linkView.findViewById(R.id.linkName)).setText(link.title);
                ((TextView) linkView.findViewById(R.id.linkUrl)).setText(link.getHost2());
            }
        }
    }

    /**
     * Shows each wiki page as a link row with a fixed label and the page title; a null or empty
     * list hides the container.
     */
    private static void bindPages(ViewGroup pageAttachments, List<WikiPage> pages, final Post p) {
        pageAttachments.removeAllViews();
        if (pages == null || pages.isEmpty()) {
            pageAttachments.setVisibility(View.GONE);
            return;
        }

        pageAttachments.setVisibility(View.VISIBLE);
        for (final WikiPage page : pages) {
            final View linkView = LayoutInflater.from(pageAttachments.getContext())
                    .inflate(R.layout.include_link, pageAttachments, false);
            pageAttachments.addView(linkView);
            linkView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WikiPage wikiPage = (WikiPage) v.getTag();
                    // Without a view URL the page opens by group and page id, with the group id
                    // negated; otherwise the URL is opened directly.
                    if (TextUtils.isEmpty(wikiPage.viewUrl)) {
                        Navigator.openWikiPage(-wikiPage.groupId, wikiPage.id);
                    } else {
                        Navigator.openPageByUrl(wikiPage.viewUrl);
                    }
                    AdsTracker.ClickTracker.trackOpenWiki(p);
                }
            });
            linkView.setTag(page);
            ImageView img = (ImageView) linkView.findViewById(R.id.linkImage);
            img.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_link_24, ThemeColors.accentColor()));
            ((TextView) linkView.findViewById(R.id.linkName)).setText(R.string.title_page);
            ((TextView) linkView.findViewById(R.id.linkUrl)).setText(page.title);
        }
    }

    /**
     * Lays the photos out as tiles inside the width, adds one ImageView per tile at its absolute
     * box, and sets the container height to the tiling's height.
     */
    public static void bindPhotos(ViewGroup container, List<Photo> photos, float imageWidth, final Post p) {
        container.removeAllViews();
        if (photos == null || photos.isEmpty()) {
            container.setVisibility(View.GONE);
            return;
        }

        // Each photo becomes a leaf whose weight is its aspect ratio, in the same order as the
        // list.
        List<Tile> tiles = new ArrayList<Tile>();
        for (Photo p2 : photos) {
            float aspect = p2.getAspectRatio();
            tiles.add(new Tile(aspect));
        }

        Tile tiling = buildTiling(tiles);
        if (tiling == null) {
            container.setVisibility(View.GONE);
            return;
        }

        container.setVisibility(View.VISIBLE);
        // Layout runs once on the chosen tree; collecting from null returns a new list with one
        // param per leaf, in leaf order.
        List<LayoutParams> layoutParams = tiling.layoutWidth((int) imageWidth).collectLayoutParams(null);
        for (int i = 0; i < layoutParams.size(); i++) {
            LayoutParams lp = layoutParams.get(i);
            final ImageView img = new ImageView(container.getContext());
            container.addView(img, lp);

            // Param i belongs to photos.get(i) because the tiling keeps the input order; the click
            // listener gets the whole list and this index so the viewer opens at this photo.
            Photo photo = photos.get(i);
            img.setOnClickListener(photoClickListener(photos, i, p));
            // The size requested is the smaller of the quality setting's size and the tile width,
            // e.g. a 180px tile with a 604 setting asks for 180.
            q0.i_2.w(Program.getAppContext()).z(photo.getUrlForSize(Math.min(Settings2.getPhotoQuality().getSize(), lp.width))).l(w0.b_2.ALL).o(img);
        }
        // The container height must be set by hand, because the children are placed at absolute
        // positions.
        container.getLayoutParams().height = tiling.getHeight();
    }

    /**
     * Shows only the first poll: the question and vote count, then for each answer either its
     * result or a vote button, depending on whether an answer is already recorded.
     */
    private static void bindPolls(ViewGroup pollAttachments, List<Poll> polls, final boolean multiple) {
        pollAttachments.removeAllViews();
        if (polls == null || polls.isEmpty()) {
            pollAttachments.setVisibility(View.GONE);
            return;
        }

        pollAttachments.setVisibility(View.VISIBLE);
        // The single click listener below serves every answer button and tells them apart by the
        // Answer stored in each button's tag.
        final Poll poll = polls.get(0);
        View.OnClickListener onVoteClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Poll.Answer answer = (Poll.Answer) v.getTag();
                // The flag passed in as multiple comes from the caller's loadPollStats and goes to
                // addPollVote unchanged.
                Session.polls.addPollVote(poll.ownerId, poll.id, answer.id, multiple).execute(new ApiRequest.ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            Poll newPoll = new Poll(response.json.getJSONObject("response"));
                            // The response is copied into the existing Poll object field by field,
                            // so other holders of that object see the new results; the views are
                            // not rebuilt here, and a broadcast with the owner id is sent instead.
                            poll.json = newPoll.json;
                            poll.answerIds = newPoll.answerIds;
                            poll.votes = newPoll.votes;
                            poll.answers = newPoll.answers;
                            IntentSender.send(new Intent("polyglot.vk.poll.updated").putExtra("owner_id", poll.ownerId));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };

        final View pollHeader = LayoutInflater.from(pollAttachments.getContext())
                .inflate(R.layout.include_poll_header, pollAttachments, false);
        pollAttachments.addView(pollHeader);
        ((TextView) pollHeader.findViewById(R.id.title)).setText(poll.question);
        ((TextView) pollHeader.findViewById(R.id.subtext)).setText(pollAttachments.getContext().getString(R.string.poll_votes, poll.votes));
        for (Poll.Answer answer : poll.answers) {
            final View item = LayoutInflater.from(pollAttachments.getContext())
                    .inflate(R.layout.include_poll_item, pollAttachments, false);
            pollAttachments.addView(item);

            // A non-empty answerIds means an answer is already recorded, so results are shown
            // instead of buttons.
            if (poll.answerIds != null && !poll.answerIds.isEmpty()) {//ответили
                final TextView textView = (TextView) item.findViewById(R.id.text);
                textView.setVisibility(View.VISIBLE);
                textView.setText(answer.text);
                item.findViewById(R.id.select).setVisibility(View.INVISIBLE);
                ((TextView) item.findViewById(R.id.rate)).setText(String.format("%4.1f%%", answer.rate));
                ((ProgressBar) item.findViewById(R.id.progress)).setProgress((int) answer.rate);
            } else {//можно проголосовать
                // Unanswered: the answer text goes on a button and the result widgets are hidden;
                // rate and progress stay invisible until the poll is bound again.
                final Button select = (Button) item.findViewById(R.id.select);
                select.setVisibility(View.VISIBLE);
                select.setOnClickListener(onVoteClick);
                select.setTag(answer);
                select.setText(answer.text);

                item.findViewById(R.id.text_and_progress).setVisibility(View.INVISIBLE);
                item.findViewById(R.id.text).setVisibility(View.INVISIBLE);
                item.findViewById(R.id.rate).setVisibility(View.INVISIBLE);
                item.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Inflates one nested post view per item at full width and content height, and lets PostHelper
     * fill it; a null or empty list hides the container.
     */
    public static void bindPosts(ViewGroup postAttachments, List<Post2> posts, float imageWidth) {
        postAttachments.removeAllViews();
        if (posts == null || posts.isEmpty()) {
            postAttachments.setVisibility(View.GONE);
            return;
        }

        postAttachments.setVisibility(View.VISIBLE);
        for (Post2 p : posts) {
            final ViewGroup postSrc = (ViewGroup) LayoutInflater.from(postAttachments.getContext())
                    .inflate(R.layout.include_post_view, postAttachments, false);
            postAttachments.addView(postSrc, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            postSrc.setVisibility(View.VISIBLE);
            // Nested posts are bound with the true flag at the same image width as the parent.
            PostHelper.bindPost(postSrc, p, imageWidth, true);
        }
    }

    /**
     * Adds one image per sticker with a URL, sized to the width and a height from its aspect
     * ratio, e.g. 240px at ratio 1.2 gives 200px.
     */
    public static void bindStickers(ViewGroup stickerAttachments, List<Sticker> stickers, float containerWidth) {
        stickerAttachments.removeAllViews();
        if (stickers == null || stickers.isEmpty()) {
            stickerAttachments.setVisibility(View.GONE);
            return;
        }

        stickerAttachments.setVisibility(View.VISIBLE);
        for (Sticker s : stickers) {
            String url = s.getUrl();
            if (TextUtils.isEmpty(url)) {
                continue;
            }

            final ImageView img = new ImageView(stickerAttachments.getContext());
            stickerAttachments.addView(img, new ViewGroup.LayoutParams((int) containerWidth, (int) (containerWidth / s.getAspectRatio())));
            q0.i_2.w(Program.getAppContext()).z(url).z().o(img);
        }
    }

    /**
     * Shows pending uploads in a four-column grid with progress and without close buttons; the old
     * adapter is removed first so an empty list leaves nothing behind.
     */
    private static void bindUploads(final RecyclerView uploadAttachments, final List<UploadItem> uploadItems, final float imageWidth) {
        uploadAttachments.setAdapter(null);
        if (uploadItems == null || uploadItems.isEmpty()) {
            uploadAttachments.setVisibility(View.GONE);
            return;
        }

        uploadAttachments.setVisibility(View.VISIBLE);
        // A new layout manager and adapter are built on every bind, so nothing carries over from a
        // previous list.
        uploadAttachments.setLayoutManager(new GridLayoutManager(Program.getAppContext(), 4));

        AttachmentsAdapter adapter = new AttachmentsAdapter();
        adapter.setShowCloseButtons(false);
        adapter.setShowUploadProgress(true);

        for (UploadItem i : uploadItems) {
            adapter.addItem(i);
        }
        uploadAttachments.setAdapter(adapter);
    }

    /**
     * Tiles the video thumbnails like bindPhotos and puts a centred white play icon over each one;
     * both views open the video.
     */
    public static void bindVideos(ViewGroup videoAttachments, List<VideoAttachment> videos, float imageWidth, final Post p) {
        videoAttachments.removeAllViews();
        if (videos == null || videos.isEmpty()) {
            videoAttachments.setVisibility(View.GONE);
            return;
        }

        List<Tile> tiles = new ArrayList<Tile>();
        for (VideoAttachment v : videos) {
            float aspect = v.getAspectRatio();
            tiles.add(new Tile(aspect));
        }

        Tile tiling = buildTiling(tiles);
        if (tiling == null) {
            videoAttachments.setVisibility(View.GONE);
            return;
        }

        videoAttachments.setVisibility(View.VISIBLE);
        List<LayoutParams> layoutParams = tiling.layoutWidth((int) imageWidth).collectLayoutParams(null);
        for (int i = 0; i < layoutParams.size(); i++) {
            // Param i is matched to videos.get(i) because the tiling keeps input order.
            VideoAttachment video = videos.get(i);
            LayoutParams lp = layoutParams.get(i);
            View.OnClickListener videoClickListener = videoClickListener(video, p);

            final ImageView img = new ImageView(videoAttachments.getContext());
            videoAttachments.addView(img, lp);
            img.setOnClickListener(videoClickListener);
            q0.i_2.w(Program.getAppContext()).z(video.pickThumbUrl(Math.min(Settings2.getPhotoQuality().getSize(), lp.width))).o(img);

            // The icon is added after its thumbnail, so it is drawn on top of it.
            final ImageView play = new ImageView(videoAttachments.getContext());
            videoAttachments.addView(play, overlayParams(imageWidth, lp));
            play.setOnClickListener(videoClickListener);
            play.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_play_white_48, Color.WHITE));
        }
        // As with photos, the container height is set by hand from the tiling.
        videoAttachments.getLayoutParams().height = tiling.getHeight();
    }

    /**
     * Binds without a post and with the poll flag false.
     */
    public static void bindAttachmentsDefault(ViewGroup container, List<Attachment> as, float imageWidth) {
        bindAttachments(container, as, imageWidth, false, null);
    }

    /**
     * Binds with the post passed on to the click handlers; the poll flag is false.
     */
    public static void bindAttachmentsWithCallback(ViewGroup container, List<Attachment> as, float imageWidth, final Post p) {
        bindAttachments(container, as, imageWidth, false, p);
    }

    /**
     * Binds with the given poll flag and no post.
     */
    public static void bindAttachmentsFlagged(ViewGroup container, List<Attachment> as, float imageWidth, boolean loadPollStats){
        bindAttachments(container, as, imageWidth, loadPollStats, null);
    }

    /**
     * Rebuilds attachments from a JSON array; null input gives null and entries that are not
     * objects are skipped, so the result may be shorter than the array.
     */
    public static List<Attachment> parseAttachments(JSONArray json) {
        if (json == null) {
            return null;
        }

        List<Attachment> result = new ArrayList<>(json.length());
        for (int i = 0; i < json.length(); i++) {
            JSONObject item = json.optJSONObject(i);
            if (item != null) {
                // A missing type reads as an empty string and falls through to the generic
                // Attachment.fromJson.
                String type = item.optString("type");
                if ("upload".equals(type)) {
                    result.add(UploadItem.fromJson2(item));
                } else if("forwarded_message".equals(type)){
                    result.add(new ForwardedMessages(item));
                } else {
                    result.add(Attachment.fromJson(item));
                }
            }
        }
        return result;
    }

    /**
     * Keeps only items whose runtime class is exactly cl, so subclasses are excluded; null input
     * gives null, and a list with no matches gives an empty list.
     */
    public static <T extends Attachment> List<T> filterByClass(List<Attachment> attachments, Class<T> cl) {
        if (attachments == null) {
            return null;
        }

        List<T> result = new ArrayList<>();
        for (Attachment a : attachments) {
            // The unchecked cast below holds because the class was just compared for equality.
            if (a.getClass().equals(cl)) {
                result.add((T) a);
            }
        }
        return result;
    }

    /**
     * Keeps the tiling whose weight is closer to 1, that is the more nearly square shape; on a tie
     * b wins. Example: weights 0.8 and 1.5 differ from 1 by 0.2 and 0.5, so a is kept.
     */
    private static Tile pickBetterTiling(Tile a, Tile b) {
        return Math.abs(a.getWeight() - 1) < Math.abs(b.getWeight() - 1) ? a : b;
    }

    /**
     * Opens the photo viewer at this index in the full list; the tracking call is made only for
     * posts that report themselves as ads.
     */
    private static View.OnClickListener photoClickListener(final List<Photo> photos, final int index, final Post p) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openPhotoFeedAt(photos, index);
                if (p != null && p.isAds()) {
                    AdsTracker.ClickTracker.trackOpenPhoto(p);
                }
            }
        };
    }

    /**
     * Fetches the video's details on click and opens its player URL; tracking is called for any
     * non-null post.
     */
    private static View.OnClickListener videoClickListener(final VideoAttachment video, final Post p) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Session.videos.getVideos(video).execute(new ApiRequest.ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            // Only the first item of the response is used, and its "player" string
                            // is what gets opened.
                            JSONObject item = response.json.getJSONObject("response").getJSONArray("items").getJSONObject(0);
                            Navigator.openVideo(item.getString("player"));
                            // A missing field throws JSONException before this point, so nothing
                            // opens and nothing is tracked; the exception is only printed.
                            if (p != null) {
                                AdsTracker.ClickTracker.trackVideoStart(p);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        };
    }
}
