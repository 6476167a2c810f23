/*
 * Renders parsed message or post attachments into the typed child containers of a view, and
 * converts attachment lists to and from JSON. renderAllAttachments looks up each container by id,
 * picks the matching attachments with filterByType, and hands them to a per-type renderer; each
 * renderer clears its container, hides it for a null or empty group, and otherwise creates child
 * views with listeners. Photos and videos share a tiling engine: each item becomes a LayoutBlock
 * carrying its aspect ratio, buildLayout nests the blocks into HorizontalStack and VerticalStack
 * trees, layout(width) assigns pixel sizes and offsets top-down, and collectLayoutParams returns
 * absolute rectangles in input order. The shared static document and audio listeners read their
 * data from the view tag that the renderers set.
 */
package com.qualadex.vkontakte.attachment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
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

import com.qualadex.vkontakte.ForwardedMessage;
import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.UploadItem;
import com.qualadex.vkontakte.adapter.AttachmentAdapter;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.methods.VideoRequests;
import com.qualadex.vkontakte.api.model.Album;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Audio;
import com.qualadex.vkontakte.api.model.AudioMessage;
import com.qualadex.vkontakte.api.model.DocItem;
import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.api.model.Gift;
import com.qualadex.vkontakte.api.model.LinkAttachment;
import com.qualadex.vkontakte.api.model.Page;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Poll;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.Sticker;
import com.qualadex.vkontakte.api.model.Video;
import com.qualadex.vkontakte.api.ApiRequest.ApiCallback;
import com.qualadex.vkontakte.util.FileUtils;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeColors;
import com.qualadex.vkontakte.util.ViewAnimator2;
import com.qualadex.vkontakte.ui.WaveFormProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.DrawableRequestBuilder;

public class AttachmentRenderer {
    /**
     * Pixel gap between neighbours in a HorizontalStack. It is set once from 1 dp in the static
     * block and stays 0 if that conversion throws.
     */
    private static int horizontalGap;
    /**
     * Pixel gap between rows of a VerticalStack. It is set the same way as horizontalGap.
     */
    private static int verticalGap;

    static {
        // Any exception is swallowed so that class initialization cannot fail; the gaps then keep
        // their default of 0.
        try {
            horizontalGap = Program.dpToPx(1.0F);
            verticalGap = Program.dpToPx(1.0F);
        } catch (Exception e) {
        }
    }

    /**
     * Scans in list order and returns the messageIds of the first ForwardedMessage, or null when
     * there is none. The list itself must not be null, since the loop iterates it directly.
     */
    public static String findForwardedText(List<Attachment> attachments) {
        for (Attachment attachment : attachments) {
            if (attachment instanceof ForwardedMessage)
                return ((ForwardedMessage) attachment).messageIds;
        }
        return null;
    }

    /**
     * Shows a title-less dialog with the document image loaded by Glide from doc.url. A null
     * activity makes this a no-op, because a Dialog needs a context.
     */
    public static void showDocumentPreview(Activity context, final DocItem doc) {
        if (context == null)
            return;

        final Dialog popup = new Dialog(context);
        popup.requestWindowFeature(Window.FEATURE_NO_TITLE);

        popup.setContentView(R.layout.dialog_show_doc);
        final ImageView photoView = (ImageView) popup.findViewById(R.id.image);
        ProgressBar progressView = (ProgressBar) popup.findViewById(R.id.progress);

        DrawableRequestBuilder<String> glideRequest = Glide.with(context).load(doc.url);
        if (doc.isGif()) {
            // For GIF documents the request is built with dontAnimate, which turns off Glide's
            // transition animation for this load.
            glideRequest.dontAnimate();
        }
        // SOURCE caches the downloaded original data on disk rather than a transformed result.
        glideRequest.diskCacheStrategy(DiskCacheStrategy.SOURCE);
        // Both callbacks only hide the spinner. Each returns false, so Glide still applies its
        // normal handling to the target after the callback.
        glideRequest.listener(new RequestListener<String, GlideDrawable>() {
            @Override
            public boolean onException(Exception e, String s, Target<GlideDrawable> target, boolean isFirstResource) {
                progressView.setVisibility(View.INVISIBLE);
                return false;
            }

            @Override
            public boolean onResourceReady(GlideDrawable resource, String s, Target<GlideDrawable> target, boolean isFromMemoryCache, boolean isFirstResource) {
                progressView.setVisibility(View.INVISIBLE);
                return false;
            }
        });
        glideRequest.into(photoView);

        popup.show();
    }

    /**
     * Serializes attachments for storage or sending, and returns null for a null list. Items that
     * are neither UploadItem nor ForwardedMessage are wrapped as {"type": t, t: json}. This is the
     * shape that parseAttachments hands to Attachment.parseAttachment for types other than upload
     * and forwarded_message.
     */
    public static JSONArray toJsonArray(List<? extends Attachment> attachments) {
        if (attachments == null)
            return null;

        JSONArray jsonArray = new JSONArray();
        for (Attachment attachment : attachments) {
            if (attachment instanceof UploadItem) {
                jsonArray.put(((UploadItem) attachment).toJson());
            } else if (attachment instanceof ForwardedMessage) {
                jsonArray.put(((ForwardedMessage) attachment).json);
            } else {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("type", attachment.type);
                    obj.put(attachment.type, attachment.json);
                    jsonArray.put(obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return jsonArray;
    }

    /**
     * Leaf rectangle of the tiling engine. aspectRatio is width divided by height and defaults to
     * 1. layout sets width and height, and offset adds to x and y rather than replacing them. A
     * tree should therefore be laid out only once, and callers build fresh blocks on every render.
     */
    static class LayoutBlock {
        private int x, y, width, height;
        private float aspectRatio = 1.0f;

        protected LayoutBlock() {
        }

        public LayoutBlock(float aspectRatio) {
            this.aspectRatio = aspectRatio;
        }

        protected int getHeight() {
            return height;
        }

        protected int getX() {
            return x;
        }

        protected int getY() {
            return y;
        }

        /**
         * A leaf appends exactly one AbsoluteLayout params built from its computed size and
         * position. A null list is replaced by a new one, which lets the root call pass null.
         */
        public List<LayoutParams> collectLayoutParams(List<LayoutParams> list) {
            if (list == null) list = new ArrayList<>();
            list.add(new LayoutParams(width, height, x, y));
            return list;
        }

        protected LayoutBlock offset(int offsetX, int offsetY) {
            x += offsetX;
            y += offsetY;
            return this;
        }

        protected void setAspectRatio(float aspectRatio) {
            this.aspectRatio = aspectRatio;
        }

        public float getAspectRatio() {
            return aspectRatio;
        }

        /**
         * Width is taken as given and height is derived from the ratio. For example, width 300
         * with ratio 1.5 gives height round(200.0) = 200.
         */
        public LayoutBlock layout(int containerWidth) {
            width = containerWidth;
            height = round(containerWidth / aspectRatio);
            return this;
        }

        /**
         * Rounds half up for non-negative values: 199.5 becomes 200 and 199.4 becomes 199.
         */
        protected int round(float value) {
            return (int) (value + 0.5f);
        }
    }

    /**
     * Container block whose ratio is computed once, in the constructor, from the ratios its
     * children already have. Nested groups are therefore built bottom-up, and changing a child's
     * ratio later does not update the group. The varargs form stores a fixed-size Arrays.asList
     * view; the List form keeps the caller's list, which in buildLayout is often a subList view.
     */
    abstract static class StackGroup extends LayoutBlock {
        protected List<LayoutBlock> children;

        protected StackGroup(LayoutBlock... args) {
            children = Arrays.asList(args);
            setAspectRatio(computeAspectRatio());
        }

        protected StackGroup(List<LayoutBlock> list) {
            children = list;
            setAspectRatio(computeAspectRatio());
        }

        @Override
        public List<LayoutParams> collectLayoutParams(List<LayoutParams> list) {
            // Collection is depth-first in child order. A tree built from an ordered list
            // therefore yields its leaves in the original order, and renderers rely on this to
            // pair rectangle i with item i.
            for (LayoutBlock child : children) {
                list = child.collectLayoutParams(list);
            }
            return list;
        }

        /**
         * Moves the group's own origin and then every descendant, so all leaves keep absolute
         * coordinates inside the root.
         */
        @Override
        protected LayoutBlock offset(int offsetX, int offsetY) {
            super.offset(offsetX, offsetY);
            for (LayoutBlock child : children) {
                child.offset(offsetX, offsetY);
            }
            return this;
        }

        protected abstract float computeAspectRatio();
    }

    /**
     * Lays out children side by side at one common height, separated by horizontalGap.
     */
    static class HorizontalStack extends StackGroup {

        HorizontalStack(LayoutBlock... args) {
            super(args);
        }

        HorizontalStack(List<LayoutBlock> list) {
            super(list);
        }

        @Override
        protected int getHeight() {
            // Returns the smallest of its own height and its children's heights, because each
            // child's width and height are rounded separately and can differ by a pixel.
            int minHeight = super.getHeight();
            for (LayoutBlock child : children) {
                minHeight = Math.min(minHeight, child.getHeight());
            }
            return minHeight;
        }

        @Override
        public LayoutBlock layout(int containerWidth) {
            // The group's own height comes from the summed ratio, so the gaps do not enter it.
            super.layout(containerWidth);

            // Common row height before rounding: the width left after the gaps, divided by the
            // summed ratio. Each child then gets width total times its ratio, so every child has
            // the same height. For example, width 301, gap 1 and ratios 1.0 and 2.0 give total
            // 100, child widths 100 and 200, and left positions 0 and 101.
            float total = (containerWidth - horizontalGap * (children.size() - 1)) / getAspectRatio();
            float left = 0;
            for (LayoutBlock child : children) {
                float blockWidth = total * child.getAspectRatio();
                child.layout(round(blockWidth));
                // For a fresh tree, getX() and getY() are still 0 here, because a parent offsets a
                // child only after laying it out. The parent's later offset call then moves these
                // children as well.
                child.offset(getX() + round(left), getY());
                // left is kept as a float and rounded per child, so rounding errors do not
                // accumulate across the row.
                left += blockWidth + horizontalGap;
            }

            return this;
        }

        @Override
        protected float computeAspectRatio() {
            // With equal heights, the row's width divided by its height is the sum of the
            // children's ratios; the gaps are ignored.
            float total = 0;
            for (LayoutBlock child : children) {
                total += child.getAspectRatio();
            }
            return total;
        }
    }

    /**
     * Stacks children top to bottom at the full container width, separated by verticalGap.
     */
    static class VerticalStack extends StackGroup {

        VerticalStack(LayoutBlock... args) {
            super(args);
        }

        VerticalStack(List<LayoutBlock> list) {
            super(list);
        }

        @Override
        protected int getHeight() {
            // Actual height is the sum of the children's heights plus the gaps between them. This
            // can exceed round(width / ratio), because the ratio leaves the gaps out.
            int totalHeight = 0;
            for (LayoutBlock child : children) {
                totalHeight += child.getHeight();
            }
            totalHeight += verticalGap * (children.size() - 1);
            return totalHeight;
        }

        @Override
        public LayoutBlock layout(int containerWidth) {
            super.layout(containerWidth);
            // y is relative to this stack. For example, width 300 with child ratios 1.5 and 3.0
            // gives child heights 200 and 100, offsets 0 and 201, and getHeight 301.
            int y = 0;
            for (int i = 0; i < children.size(); ++i) {
                final LayoutBlock child = children.get(i);
                child.layout(containerWidth);
                child.offset(getX(), getY() + y);
                y += child.getHeight() + verticalGap;
            }
            return this;
        }

        @Override
        protected float computeAspectRatio() {
            // With equal widths, the ratio is 1 / sum(1 / r_i), written here as first / (1 +
            // sum(first / r_i)). For ratios 1.5 and 3.0 this is 1.5 / 1.5 = 1.0. The first child
            // is read unconditionally, so children must not be empty; every list buildLayout
            // passes has at least one element.
            float firstAspect = children.get(0).getAspectRatio();
            float total = 1;
            for (int i = 1; i < children.size(); ++i) {
                total += firstAspect / children.get(i).getAspectRatio();
            }
            return firstAspect / total;
        }
    }

    private static LayoutBlock pickBetterLayout(LayoutBlock layout1, LayoutBlock layout2) {
        // Keeps the candidate whose overall ratio is closer to a square, and a tie goes to
        // layout2. For example, two photos of ratio 1.5 give a horizontal row with ratio 3.0
        // (distance 2.0) and a vertical stack with ratio 0.75 (distance 0.25), so the vertical
        // stack wins.
        return Math.abs(layout1.getAspectRatio() - 1.0f) < Math.abs(layout2.getAspectRatio() - 1.0f) ? layout1 : layout2;
    }

    private static LayoutParams buildPlayOverlayParams(float containerWidth, LayoutParams largePhoto) {
        // Square play button centered on a tile. The 48 dp size is scaled by the share of the
        // container width that the tile takes. For example, a 300 px tile in a 600 px container
        // gets a button half of 48 dp.
        LayoutParams btnPlay = new LayoutParams(largePhoto);
        float photoContainerScale = largePhoto.width / containerWidth;
        int btnSize = (int) ((float) Program.dpToPx(48.0F) * photoContainerScale);
        btnPlay.width = btnSize;
        btnPlay.height = btnSize;
        btnPlay.x = largePhoto.x + largePhoto.width / 2 - btnSize / 2;
        btnPlay.y = largePhoto.y + largePhoto.height / 2 - btnSize / 2;
        return btnPlay;
    }

    /**
     * Turns ordered leaf blocks into one tree. It returns null for null or empty input and returns
     * the block itself for one item. Every larger count tries a row-first and a column-first
     * arrangement and keeps the squarer one. Counts above 10 are split into three parts, and each
     * part is built recursively.
     */
    private static LayoutBlock buildLayout(List<LayoutBlock> blocks) {
        if (blocks == null || blocks.isEmpty()) {
            return null;
        } else if (blocks.size() == 1) {
            return blocks.get(0);
        } else if (blocks.size() == 2) {
            return pickBetterLayout(
                    new HorizontalStack(blocks),
                    new VerticalStack(blocks)
            );
        } else if (blocks.size() <= 4) {
            // For 3 or 4 items, the first item gets its own row or column and the rest share the
            // other. For example, 3 items give either item 0 above a row of items 1 and 2, or item
            // 0 beside a column of them.
            return pickBetterLayout(
                    new VerticalStack(
                            blocks.get(0),
                            new HorizontalStack(blocks.subList(1, blocks.size()))
                    ),
                    new HorizontalStack(
                            blocks.get(0),
                            new VerticalStack(blocks.subList(1, blocks.size()))
                    )
            );
        } else if (blocks.size() <= 6) {
            // For 5 or 6 items, the first half, rounded down, forms the first row or column and
            // the rest form the second: 5 items split 2 and 3, and 6 items split 3 and 3.
            final int VERTICAL_MAIN_SIZE = blocks.size() / 2;
            return pickBetterLayout(
                    new VerticalStack(
                            new HorizontalStack(blocks.subList(0, VERTICAL_MAIN_SIZE)),
                            new HorizontalStack(blocks.subList(VERTICAL_MAIN_SIZE, blocks.size()))
                    ),
                    new HorizontalStack(
                            new VerticalStack(blocks.subList(0, VERTICAL_MAIN_SIZE)),
                            new VerticalStack(blocks.subList(VERTICAL_MAIN_SIZE, blocks.size()))
                    )
            );
        } else if (blocks.size() <= 10) {
            // Three groups keep input order. 7 items give cutoffs 2, 4, 7, so the groups hold 2, 2
            // and 3 items. 10 items give cutoffs 3, 6, 10, so the groups hold 3, 3 and 4 items.
            final int SUBGROUP_SIZE = blocks.size() / 3;
            final int CUTOFF_INDEX0 = SUBGROUP_SIZE;
            final int CUTOFF_INDEX1 = CUTOFF_INDEX0 + (blocks.size() - CUTOFF_INDEX0) / 2;
            final int CUTOFF_INDEX2 = blocks.size();
            // варианты разметки до 10 изображений
            return pickBetterLayout(
                    new VerticalStack(
                            new HorizontalStack(blocks.subList(0, CUTOFF_INDEX0)),
                            new HorizontalStack(blocks.subList(CUTOFF_INDEX0, CUTOFF_INDEX1)),
                            new HorizontalStack(blocks.subList(CUTOFF_INDEX1, CUTOFF_INDEX2))
                    ),
                    new HorizontalStack(
                            new VerticalStack(blocks.subList(0, CUTOFF_INDEX0)),
                            new VerticalStack(blocks.subList(CUTOFF_INDEX0, CUTOFF_INDEX1)),
                            new VerticalStack(blocks.subList(CUTOFF_INDEX1, CUTOFF_INDEX2))
                    )
            );
        } else {
            // варианты разметки для 11 и более изображений
            // разбиваем на три подмножества и рекурсивно создаем для них макет
            List<LayoutBlock> queue = new ArrayList<>(blocks);
            // queue is a copy, so the caller's list is not changed. For example, 11 items take 3
            // here, then 8 / 2 = 4 items next, and the remaining 4 form the last part.
            final int subgroupSize0 = queue.size() / 3;
            List<LayoutBlock> sublist0 = new ArrayList<>();
            for (int i = 0; i < subgroupSize0; i++) sublist0.add(queue.remove(0));

            final int subgroupSize1 = queue.size() / 2;
            List<LayoutBlock> sublist1 = new ArrayList<>();
            for (int i = 0; i < subgroupSize1; i++) sublist1.add(queue.remove(0));

            List<LayoutBlock> sublist2 = queue; // остаток
            List<LayoutBlock> subLists = new ArrayList<>();
            subLists.add(buildLayout(sublist0));
            subLists.add(buildLayout(sublist1));
            subLists.add(buildLayout(sublist2));

            // subLists always holds exactly three trees, so this call goes to the 3-to-4 branch.
            // That branch sets the first part apart from the other two.
            return buildLayout(subLists);
        }
    }

    /**
     * Opens the photo feed at the tapped index, using the whole photos list captured at bind time.
     * An open event is logged only when the feed item exists and is an ad.
     */
    private static View.OnClickListener photoClickListener(final List<Photo> photos, final int index, final FeedItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openPhotoFeed(photos, index);

                // Отслеживание событий ad-аналитики
                if (item != null && item.isAd())
                    AdsManager.NewsTracker.logOpenPhoto(item);
            }
        };
    }

    /**
     * Each tap issues a video request and opens the player field of items[0] from the response. A
     * JSON error is printed and nothing is opened. The start event is logged for every non-null
     * feed item.
     */
    private static View.OnClickListener videoClickListener(final Video video, final FeedItem item) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideoRequests.getVideo(video).execute(new ApiCallback() {
                    @Override
                    public void onResponse(ApiResponse response) {
                        try {
                            JSONArray videoArray = response.json.getJSONObject("response").getJSONArray("items");
                            String player = videoArray.getJSONObject(0).getString("player");
                            Navigator.openVideo(player);

                            // Отслеживание событий ad-аналитики
                            if (item != null)
                                AdsManager.NewsTracker.logVideoStart(item);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        };
    }

    /**
     * Shows only the first album. The container is sized to the full width with a height of width
     * divided by the thumbnail ratio, and the counter reads the album size followed by a localized
     * suffix. Tapping opens the album and logs an ad photo event for ad items.
     */
    private static void addAlbumAttachment(ViewGroup parent, List<Album> albums, float containerWidth, final FeedItem item) {
        if (albums == null || albums.isEmpty()) {
            parent.setVisibility(View.GONE);
            return;
        }

        parent.setVisibility(View.VISIBLE);
        parent.setPadding(0, 0, 0, 0);
        final Album album = albums.get(0);
        ImageView imageView = (ImageView) parent.findViewById(R.id.photo);
        parent.getLayoutParams().width = (int) containerWidth;
        parent.getLayoutParams().height = (int) (containerWidth / album.thumb.getAspectRatio());
        parent.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(album.thumb.getUrlForSize(Settings2.getPhotoQuality()));
        glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
        glideRequest.into(imageView);

        ((TextView) parent.findViewById(R.id.title)).setText(album.title);
        ((TextView) parent.findViewById(R.id.counter)).setText(Integer.toString(album.size) + " " + Program.getAppContext().getString(R.string.counter_title_photos));

        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openAlbum(album.ownerId, album.id, album.title, false, false);

                // Отслеживание событий ad-аналитики
                if (item != null && item.isAd())
                    AdsManager.NewsTracker.logOpenPhoto(item);
            }
        });
    }

    /**
     * Renders with full poll rendering and no feed item.
     */
    public static void renderAttachments(ViewGroup parent, List<Attachment> attachments, float containerWidth) {
        renderAllAttachments(parent, attachments, containerWidth, false, null);
    }

    public static void renderAttachmentsWithClick(ViewGroup parent, List<Attachment> attachments, float containerWidth, final FeedItem item) {
        renderAllAttachments(parent, attachments, containerWidth, false, item);
    }

    /**
     * compactPollRendering goes to renderPoll, which passes it on with the vote request.
     */
    public static void renderAttachmentsCompact(ViewGroup parent, List<Attachment> attachments, float containerWidth, boolean compactPollRendering) {
        renderAllAttachments(parent, attachments, containerWidth, compactPollRendering, null);
    }

    /**
     * A shared listener with an empty body; attaching it makes audio rows clickable without any
     * action.
     */
    private static View.OnClickListener noOpClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
        }
    };

    /**
     * The view tag must be the DocItem set in renderDocuments. A GIF with a preview plays inline
     * in the item's VideoView. A GIF without one, and any previewable document, opens the preview
     * dialog. All other documents are downloaded.
     */
    private static View.OnClickListener docClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            final DocItem doc = (DocItem) v.getTag();
            if (doc.isGif()) {
                if (doc.video != null) {
                    VideoView video = (VideoView) v.findViewById(R.id.video);
                    video.setVisibility(View.VISIBLE);
                    // Playback starts only when the video is not already playing, so further taps
                    // during playback only keep the VideoView visible.
                    if (!video.isPlaying()) {
                        final ProgressBar progressView = (ProgressBar) v.findViewById(R.id.progress);
                        final ImageView photo = (ImageView) v.findViewById(R.id.photo);
                        final TextView title = (TextView) v.findViewById(R.id.title);
                        progressView.setVisibility(View.VISIBLE);
                        video.setVideoURI(Uri.parse(doc.video.src));
                        video.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                            // Per-start flag: the first prepare hides the spinner and thumbnail
                            // and changes the title, while later prepares only turn looping back
                            // on.
                            private boolean firstPrepare = true;

                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                Log.d("### VIDEO", "Prepared");
                                mp.setLooping(true);
                                if (firstPrepare) {
                                    ViewAnimator2.hideInvisible(progressView);
                                    ViewAnimator2.hideInvisible(photo);
                                    firstPrepare = false;
                                    title.setText("GIF");
                                }
                            }
                        });
                        video.start();
                        // Each start adds a surface callback that removes itself when the surface
                        // is destroyed. At that point it shows the thumbnail again and restores
                        // the "GIF" plus size title set in renderDocuments.
                        video.getHolder().addCallback(new SurfaceHolder.Callback() {
                            @Override
                            public void surfaceCreated(SurfaceHolder holder) {

                            }

                            @Override
                            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

                            }

                            @Override
                            public void surfaceDestroyed(SurfaceHolder holder) {
                                holder.removeCallback(this);
                                ViewAnimator2.show(photo);
                                title.setText("GIF " + FileUtils.formatFileSize(doc.size));
                            }
                        });
                    }
                } else {
                    showDocumentPreview(Session.getCurrentActivity(), doc);
                }
            } else if (doc.isImage()) {
                showDocumentPreview(Session.getCurrentActivity(), doc);
            } else {
                DocActions.downloadDocument(Session.getCurrentActivity(), doc);
            }
        }
    };

    /**
     * A long press downloads any document type. Returning true consumes the event, so the click
     * listener does not also fire.
     */
    private static View.OnLongClickListener docLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            DocItem doc = (DocItem) v.getTag();
            DocActions.downloadDocument(Session.getCurrentActivity(), doc);
            return true;
        }
    };

    /**
     * The tag is the AudioMessage set in renderAudioMessages. Playback is toggled by its playable
     * link, together with the row view.
     */
    private static View.OnClickListener audioMsgClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AudioMessage audioMessage = (AudioMessage) v.getTag();
            AudioPlayer.togglePlayback(audioMessage.getPlayableLink(), v);
        }
    };

    /**
     * Containers missing from parent are skipped, so the same method serves layouts that hold only
     * some of the sections. A null attachment list makes filterByType return null, and each
     * renderer then hides its container.
     */
    public static void renderAllAttachments(ViewGroup parent, List<Attachment> attachments, float containerWidth, boolean compactPollRendering, FeedItem item) {
        ViewGroup postAttachments = (ViewGroup) parent.findViewById(R.id.postAttachments);
        // Nested posts are removed before anything else is bound; they are rendered again at the
        // end.
        if (postAttachments != null) postAttachments.removeAllViews();

        ViewGroup photoAttachments = (ViewGroup) parent.findViewById(R.id.photoAttachments);
        if (photoAttachments != null)
            renderPhotos(photoAttachments, filterByType(attachments, Photo.class), containerWidth, item);

        ViewGroup videoAttachments = (ViewGroup) parent.findViewById(R.id.videoAttachments);
        if (videoAttachments != null) {
            // When videoAttachments exists, videoContainer and videoTitle must also exist in
            // parent, because both are looked up and used without a null check.
            List<Video> videos = filterByType(attachments, Video.class);
            renderVideos(videoAttachments, videos, containerWidth, item);
            if (videos == null || videos.size() == 0) {
                parent.findViewById(R.id.videoContainer).setVisibility(View.GONE);
            } else {
                parent.findViewById(R.id.videoContainer).setVisibility(View.VISIBLE);
            }

            TextView videoTitle = (TextView) parent.findViewById(R.id.videoTitle);
            // The title row is shown only for exactly one video, with that video's title.
            if (videos != null && videos.size() == 1) {
                videoTitle.setVisibility(View.VISIBLE);
                videoTitle.setText(videos.get(0).title);
            } else {
                videoTitle.setVisibility(View.GONE);
            }
        }

        ViewGroup videoAlbumAttachments = (ViewGroup) parent.findViewById(R.id.albumAttachment);
        if (videoAlbumAttachments != null)
            addAlbumAttachment(videoAlbumAttachments, filterByType(attachments, Album.class), containerWidth, item);

        ViewGroup giftAttachments = (ViewGroup) parent.findViewById(R.id.giftAttachments);
        if (giftAttachments != null)
            renderGifts(giftAttachments, filterByType(attachments, Gift.class), containerWidth);

        // Стикеры
        ViewGroup stickerAttachments = (ViewGroup) parent.findViewById(R.id.stickerAttachments);
        if (stickerAttachments != null)
            renderStickers(stickerAttachments, filterByType(attachments, Sticker.class), containerWidth / 2.5f);

        // Опросы
        ViewGroup polls = (ViewGroup) parent.findViewById(R.id.pollAttachments);
        if (polls != null)
            renderPoll(polls, filterByType(attachments, Poll.class), compactPollRendering);

        // Файлы
        ViewGroup docAttachments = (ViewGroup) parent.findViewById(R.id.docAttachments);
        if (docAttachments != null)
            renderDocuments(docAttachments, filterByType(attachments, DocItem.class), containerWidth);

        // Голосовые сообщения
        ViewGroup audioMsgAttachments = (ViewGroup) parent.findViewById(R.id.audioMsgAttachments);
        if (audioMsgAttachments != null)
            renderAudioMessages(audioMsgAttachments, filterByType(attachments, AudioMessage.class), containerWidth);

        // Аудио-файлы
        ViewGroup audioAttachments = (ViewGroup) parent.findViewById(R.id.audioAttachments);
        if (audioAttachments != null)
            renderAudios(audioAttachments, filterByType(attachments, Audio.class));

        // Ссылки
        ViewGroup linkAttachments = (ViewGroup) parent.findViewById(R.id.linkAttachments);
        // Links receive the unfiltered list, because renderLinks needs the total attachment count
        // to choose between the card and the compact rows.
        if (linkAttachments != null)
            renderLinks(linkAttachments, attachments, containerWidth, item);

        // Страницы
        ViewGroup pageAttachments = (ViewGroup) parent.findViewById(R.id.pageAttachments);
        if (pageAttachments != null)
            renderPages(pageAttachments, filterByType(attachments, Page.class), item);

        // Файлы в процессе загрузки
        RecyclerView uploadingAttachments = (RecyclerView) parent.findViewById(R.id.uploadingAttachments);
        if (uploadingAttachments != null)
            renderUploads(uploadingAttachments, filterByType(attachments, UploadItem.class), containerWidth);

        // Отрисовка вложений рекурсивно
        if (postAttachments != null)
            renderPosts(postAttachments, filterByType(attachments, Post.class), containerWidth);
    }

    /**
     * One row per voice message with a tinted play icon, a waveform, and a duration label. The
     * progress maximum is in milliseconds: a 7-second message gives 7000, and progress starts at
     * 0.
     */
    public static void renderAudioMessages(ViewGroup parent, List<AudioMessage> list, float containerWidth) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (AudioMessage audioMessage : list) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_audio_msg, parent, false);
                ImageView icon = (ImageView) view.findViewById(R.id.icon);
                WaveFormProgressView progress = (WaveFormProgressView) view.findViewById(R.id.progress);
                TextView duration = (TextView) view.findViewById(R.id.duration);

                icon.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.play_circle, ThemeColors.getAccentColor()));
                progress.setWaveform(audioMessage.waveform);
                progress.setMax(audioMessage.duration * 1000);
                progress.setProgress(0L);
                duration.setText(audioMessage.getDurationText());

                // Registers the row with AudioPlayer under the message's playable link; the click
                // listener later toggles playback using the same link.
                AudioPlayer.attachView(audioMessage.getPlayableLink(), view);

                parent.addView(view);
                view.setOnClickListener(audioMsgClickListener);
                view.setTag(audioMessage);
            }
        }
    }

    /**
     * One row per audio with a tinted play icon, artist and title. The row carries the Audio as
     * its tag and the no-op click listener.
     */
    private static void renderAudios(ViewGroup parent, List<Audio> audios) {
        parent.removeAllViews();
        if (audios == null || audios.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (Audio audio : audios) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_audio, parent, false);
                parent.addView(view);
                view.setOnClickListener(noOpClickListener);
                view.setTag(audio);
                ImageView photo = (ImageView) view.findViewById(R.id.photo);
                photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.play, ThemeColors.getAccentColor()));
                ((TextView) view.findViewById(R.id.artist)).setText(audio.artist);
                ((TextView) view.findViewById(R.id.title)).setText(audio.title);
            }
        }
    }

    /**
     * GIF documents get a sized frame with a thumbnail and a hidden VideoView that
     * docClickListener shows on tap. Other documents get a row with a thumbnail or type icon, a
     * title and a size. Every row gets both document listeners and the DocItem as its tag.
     */
    public static void renderDocuments(ViewGroup parent, List<DocItem> list, float containerWidth) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (DocItem doc : list) {
                View view;
                if (doc.isGif()) {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc_gif, parent, false);
                    // The preview's ratio overrides the thumbnail's, so the video and the frame
                    // get the same size. This branch reads doc.photo without a null check.
                    float aspectRatio = doc.photo.getAspectRatio(); // factor = w / h
                    // The preview video's ratio wins when present, so the frame and the VideoView
                    // share one size.
                    if (doc.video != null) aspectRatio = doc.video.getAspectRatio();
                    final FrameLayout frame = (FrameLayout) view.findViewById(R.id.frame);
                    // The frame and the video both get width × (width / ratio); for example, 320
                    // px with ratio 1.6 gives 320 × 200.
                    int containerWidthInt = (int) containerWidth;
                    frame.getLayoutParams().width = containerWidthInt;
                    frame.getLayoutParams().height = (int) (containerWidth / aspectRatio);
                    view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                    ImageView photoView = (ImageView) view.findViewById(R.id.photo);
                    DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(doc.photo.getUrlForSize(Settings2.getPhotoQuality()));
                    glideRequest.centerCrop();
                    glideRequest.into(photoView);
                    VideoView video = (VideoView) view.findViewById(R.id.video);
                    video.getLayoutParams().width = containerWidthInt;
                    video.getLayoutParams().height = (int) (containerWidth / aspectRatio);
                    video.setVisibility(View.INVISIBLE);
                    if (video.isPlaying())
                        video.stopPlayback();
                    ((TextView) view.findViewById(R.id.title)).setText("GIF " + FileUtils.formatFileSize(doc.size));
                } else {
                    view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_doc, parent, false);
                    ImageView photo = (ImageView) view.findViewById(R.id.photo);
                    TextView ext = (TextView) view.findViewById(R.id.ext);
                    // With a thumbnail, a small photo_130 image is cropped into place and the
                    // extension label is hidden. Without one, a tinted document icon is shown with
                    // the lowercased extension. Locale.ENGLISH keeps the lowercasing independent
                    // of the device language.
                    if (doc.photo != null) {
                        DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(doc.photo.getUrlForSize(Photo.PhotoQuality.photo_130));
                        glideRequest.centerCrop();
                        glideRequest.into(photo);
                        ext.setVisibility(View.INVISIBLE);
                    } else {
                        photo.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.doc, ThemeColors.getAccentColor()));
                        ext.setText(doc.ext.toLowerCase(Locale.ENGLISH));
                        ext.setVisibility(View.VISIBLE);
                    }
                    ((TextView) view.findViewById(R.id.title)).setText(doc.title);
                    ((TextView) view.findViewById(R.id.size)).setText(FileUtils.formatFileSize(doc.size));
                }

                // docClickListener and docLongClickListener read the DocItem from this tag and
                // find the VideoView, spinner, photo and title by id inside this same row.
                parent.addView(view);
                view.setOnClickListener(docClickListener);
                view.setOnLongClickListener(docLongClickListener);
                view.setTag(doc);
            }
        }
    }

    /**
     * Each gift is a square ImageView with containerWidth sides. Gifts with an empty thumbnail URL
     * are skipped, and the container stays visible even if every gift is skipped.
     */
    public static void renderGifts(ViewGroup parent, List<Gift> list, float containerWidth) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (Gift gift : list) {
                if (TextUtils.isEmpty(gift.thumbUrl))
                    continue;

                ImageView imageView = new ImageView(parent.getContext());
                int iconSize = (int) containerWidth;
                parent.addView(imageView, new ViewGroup.LayoutParams(iconSize, iconSize));
                DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(gift.thumbUrl);
                glideRequest.centerCrop();
                glideRequest.into(imageView);
            }
        }
    }

    private static void renderLinks(ViewGroup parent, List<Attachment> allAttachments, float containerWidth, final FeedItem item) {
        parent.removeAllViews();
        final List<LinkAttachment> link = filterByType(allAttachments, LinkAttachment.class);
        if (link == null || link.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            // The large card is used only when the link is the sole attachment of any kind and has
            // a photo. For example, a post with a link and a photo gets the compact row.
            if (allAttachments.size() == 1 && link.get(0).photo != null) {
                parent.setPadding(0, 0, 0, 0);
                final LinkAttachment link0 = link.get(0);
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_link_extended, parent, false);
                view.getLayoutParams().width = (int) containerWidth;
                parent.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Navigator.openLink(link0.url);

                        // Отслеживание событий ad-аналитики
                        AdsManager.CacheHelper.logClickPostLink(item);
                        AdsManager.NewsTracker.logSnippetAction(item, link0.url);
                    }
                });
                // The card uses the best configured photo quality, while compact rows load
                // photo_130 thumbnails.
                DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(link0.photo.getUrlForSize(Settings2.getPhotoQualityBest()));
                glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
                glideRequest.into((ImageView) view.findViewById(R.id.linkImage));
                ((TextView) view.findViewById(R.id.linkName)).setText(link0.title);
                ((TextView) view.findViewById(R.id.linkUrl)).setText(link0.caption);
            } else {
                // Compact rows get side padding from m_padding; the card branch above clears the
                // padding.
                int padding = Program.getDimensionPixelSize(R.dimen.m_padding);
                parent.setPadding(padding, 0, padding, 0);
                for (final LinkAttachment link0 : link) {
                    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_link, parent, false);
                    parent.addView(view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Navigator.openLink(link0.url);
                            // Отслеживание событий ad-аналитики
                            AdsManager.CacheHelper.logClickPostLink(item);
                            // The card logs a snippet action and the compact row logs an
                            // attached-link click, and both log the post-link click. Each pass the
                            // link URL and the captured feed item.
                            AdsManager.NewsTracker.logAttachedLinkClick(item, link0.url);
                        }
                    });
                    ImageView linkImage = (ImageView) view.findViewById(R.id.linkImage);
                    if (link0.photo != null) {
                        DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(link0.photo.getUrlForSize(Photo.PhotoQuality.photo_130));
                        glideRequest.into(linkImage);
                    } else {
                        linkImage.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.ic_open_in_browser, ThemeColors.getAccentColor()));
                    }
                    ((TextView) view.findViewById(R.id.linkName)).setText(link0.title);
                    ((TextView) view.findViewById(R.id.linkUrl)).setText(link0.getHost());
                }
            }
        }
    }

    /**
     * Pages reuse the link row layout with a fixed title string and the page title as the second
     * line. Each tap reads the Page from the tag and logs a wiki-open event for the feed item.
     */
    private static void renderPages(ViewGroup parent, List<Page> pages, final FeedItem item) {
        parent.removeAllViews();
        if (pages == null || pages.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (Page page : pages) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_link, parent, false);
                parent.addView(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Page page = (Page) v.getTag();
                        // With no viewUrl, the page is opened by the negated groupId and the page
                        // id; otherwise it is opened by its URL.
                        if (TextUtils.isEmpty(page.viewUrl)) {
                            Navigator.openPage(-page.groupId, page.id);
                        } else {
                            Navigator.openPageByUrl(page.viewUrl);
                        }

                        // Отслеживание событий ad-аналитики
                        AdsManager.NewsTracker.logOpenWiki(item);
                    }
                });
                view.setTag(page);
                ((ImageView) view.findViewById(R.id.linkImage)).setImageDrawable(StatusIcons.getTintedIcon(R.drawable.ic_open_in_browser, ThemeColors.getAccentColor()));
                ((TextView) view.findViewById(R.id.linkName)).setText(R.string.title_page);
                ((TextView) view.findViewById(R.id.linkUrl)).setText(page.title);
            }
        }
    }

    /**
     * Lays out photos as tiles at containerWidth and adds one ImageView per rectangle with an
     * index-based click listener. The container height is set to the tree's height. For example,
     * two photos of ratio 1.5 at 300 px end up stacked, 200 + 1 + 200 = 401 px high.
     */
    public static void renderPhotos(ViewGroup parent, List<Photo> photos, float containerWidth, final FeedItem item) {
        parent.removeAllViews();
        if (photos == null || photos.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            List<LayoutBlock> blockSetSrc = new ArrayList<>();
            for (Photo photo : photos) {
                blockSetSrc.add(new LayoutBlock(photo.getAspectRatio()));
            }
            LayoutBlock tmpBlockSet = buildLayout(blockSetSrc);

            // buildLayout returns null only for empty input, and the list cannot be empty here.
            if (tmpBlockSet == null) {
                parent.setVisibility(View.GONE);
                return;
            }
            parent.setVisibility(View.VISIBLE);

            tmpBlockSet.layout((int) containerWidth);
            List<LayoutParams> lps = tmpBlockSet.collectLayoutParams(null);
            // Rectangle i belongs to photos.get(i), because collectLayoutParams keeps input order.
            for (int i = 0; i < lps.size(); ++i) {
                LayoutParams lp = lps.get(i);
                ImageView photoView = new ImageView(parent.getContext());
                parent.addView(photoView, lp);
                Photo photo = photos.get(i);
                photoView.setOnClickListener(photoClickListener(photos, i, item));
                // Photos load at the quality from Settings2. ALL caches both the original and the
                // resized result on disk.
                DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(photo.getUrlForSize(Settings2.getPhotoQuality()));
                glideRequest.diskCacheStrategy(DiskCacheStrategy.ALL);
                glideRequest.into(photoView);
            }
            // The height includes the vertical gaps and uses the minimum row height that
            // HorizontalStack reports.
            parent.getLayoutParams().height = tmpBlockSet.getHeight();
        }
    }

    /**
     * Renders only the first poll. While answerIds is null or empty, each answer is a vote button;
     * otherwise each answer shows its text, its percentage and a bar.
     */
    private static void renderPoll(ViewGroup parent, List<Poll> list, final boolean compactPollRendering) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            final Poll poll = list.get(0);
            View.OnClickListener answerClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Poll.PollAnswer tag = (Poll.PollAnswer) v.getTag();
                    // The vote response is parsed into a new Poll, and its fields are copied into
                    // the shared poll object in place. A "polyglot.vk.poll.updated" broadcast with
                    // owner_id follows. This callback does not touch any views; failures are
                    // printed.
                    Session.polls
                            .addPollVote(poll.ownerId, poll.id, tag.id, compactPollRendering)
                            .execute(new ApiCallback() {
                                @Override
                                public void onResponse(ApiResponse response) {
                                    try {
                                        Poll updatedPoll = new Poll(response.json.getJSONObject("response"));
                                        poll.anonymous = updatedPoll.anonymous;
                                        poll.answerIds = updatedPoll.answerIds;
                                        poll.votes = updatedPoll.votes;
                                        poll.answers = updatedPoll.answers;
                                        IntentBroadcaster.sendBroadcast(new Intent("polyglot.vk.poll.updated").putExtra("owner_id", poll.ownerId));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                }
            };
            View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_poll_header, parent, false);
            parent.addView(headerView);
            ((TextView) headerView.findViewById(R.id.title)).setText(poll.question);
            ((TextView) headerView.findViewById(R.id.subtext)).setText(parent.getContext().getString(R.string.poll_votes, poll.votes));
            for (Poll.PollAnswer answer : poll.answers) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_poll_item, parent, false);
                parent.addView(view);
                if (poll.answerIds == null || poll.answerIds.isEmpty()) {
                    Button btn = (Button) view.findViewById(R.id.select);
                    btn.setVisibility(View.VISIBLE);
                    btn.setOnClickListener(answerClickListener);
                    btn.setTag(answer);
                    btn.setText(answer.text);
                    view.findViewById(R.id.text_and_progress).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.text).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.rate).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
                } else {
                    TextView text = (TextView) view.findViewById(R.id.text);
                    text.setVisibility(View.VISIBLE);
                    text.setText(answer.text);
                    view.findViewById(R.id.select).setVisibility(View.INVISIBLE);
                    ((TextView) view.findViewById(R.id.rate)).setText(String.format("%4.1f%%", answer.rate));
                    ((ProgressBar) view.findViewById(R.id.progress)).setProgress((int) answer.rate);
                }

            }
        }
    }

    /**
     * Each post is inflated at full width with wrapped height and bound in full by PostBinder.
     * That binding can render the post's own attachments, so rendering nests.
     */
    public static void renderPosts(ViewGroup parent, List<Post> list, float containerWidth) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (Post post : list) {
                ViewGroup view = (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.include_post_view, parent, false);
                parent.addView(view, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                view.setVisibility(View.VISIBLE);
                PostBinder.bindPostFull(view, post, containerWidth, true);
            }
        }
    }

    /**
     * Each sticker uses its largest URL at width containerWidth and height width divided by its
     * ratio. Stickers without a URL are skipped, and the container stays visible.
     */
    public static void renderStickers(ViewGroup parent, List<Sticker> list, float containerWidth) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            for (Sticker sticker : list) {
                String stickerUrl = sticker.getLargestUrl();
                if (TextUtils.isEmpty(stickerUrl))
                    continue;

                ImageView imageView = new ImageView(parent.getContext());
                int iconWidth = (int) containerWidth;
                float aspectRatio = sticker.getAspectRatio(); // factor = w / h
                parent.addView(imageView, new ViewGroup.LayoutParams(iconWidth, (int) (containerWidth / aspectRatio)));

                DrawableTypeRequest glideRequest = Glide.with(Program.getAppContext()).load(stickerUrl);
                glideRequest.centerCrop();
                glideRequest.into(imageView);
            }
        }
    }

    private static void renderUploads(RecyclerView parent, List<UploadItem> list, float containerWidth) {
        // The old adapter is detached first, so an empty list leaves no stale items behind.
        parent.setAdapter(null);
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            parent.setVisibility(View.VISIBLE);
            // A new four-column grid and adapter are created on every bind. The close button is
            // hidden and upload progress is shown.
            parent.setLayoutManager(new GridLayoutManager(Program.getAppContext(), 4));
            AttachmentAdapter adapter = new AttachmentAdapter();
            adapter.setShowClose(false);
            adapter.setShowUploadProgress(true);
            for (UploadItem item : list) {
                adapter.addItem(item);
            }
            parent.setAdapter(adapter);
        }
    }

    /**
     * Tiles videos with the same engine as photos. Each tile adds two views, a preview and a play
     * button on top, and both share one listener. Indexes therefore follow list and lps, not the
     * parent's child order.
     */
    public static void renderVideos(ViewGroup parent, List<Video> list, float containerWidth, final FeedItem item) {
        parent.removeAllViews();
        if (list == null || list.isEmpty()) {
            parent.setVisibility(View.GONE);
        } else {
            List<LayoutBlock> blockSetSrc = new ArrayList<>();
            for (Video video : list) {
                blockSetSrc.add(new LayoutBlock(video.getAspectRatio()));
            }
            LayoutBlock tmpBlockSet = buildLayout(blockSetSrc);

            if (tmpBlockSet == null) {
                parent.setVisibility(View.GONE);
                return;
            }
            parent.setVisibility(View.VISIBLE);

            tmpBlockSet.layout((int) containerWidth);
            List<LayoutParams> lps = tmpBlockSet.collectLayoutParams(null);
            for (int i = 0; i < lps.size(); ++i) {
                Video video = list.get(i);
                LayoutParams lp = lps.get(i);
                View.OnClickListener onClickListener = videoClickListener(video, item);

                // Превью
                ImageView preview = new ImageView(parent.getContext());
                parent.addView(preview, lp);
                preview.setOnClickListener(onClickListener);
                // The preview URL is chosen from the tile's pixel width.
                DrawableTypeRequest previewRequest = Glide.with(Program.getAppContext()).load(video.getPhotoUrl(lp.width));
                previewRequest.into(preview);

                // Кнопка play
                ImageView btnPlay = new ImageView(parent.getContext());
                // The button is added after its preview, so it draws above it.
                parent.addView(btnPlay, buildPlayOverlayParams(containerWidth, lp));
                btnPlay.setOnClickListener(onClickListener);
                // The play icon is tinted opaque white.
                btnPlay.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.play_circle_outline, 0xFFFFFFFF));
            }
            parent.getLayoutParams().height = tmpBlockSet.getHeight();
        }
    }

    /**
     * Rebuilds attachments from JSON such as toJsonArray writes, and returns null for null input.
     * Entries that are not objects are skipped. The "upload" and "forwarded_message" types are
     * built here, and all other types go to Attachment.parseAttachment.
     */
    public static List<Attachment> parseAttachments(JSONArray json) {
        if (json == null) {
            return null;
        } else {
            ArrayList<Attachment> list = new ArrayList<>(json.length());
            for (int i = 0; i < json.length(); ++i) {
                JSONObject ajson = json.optJSONObject(i);
                if (ajson != null) {
                    String type = ajson.optString("type");
                    if ("upload".equals(type)) {
                        list.add(UploadItem.fromJson(ajson));
                    } else if ("forwarded_message".equals(type)) {
                        list.add(new ForwardedMessage(ajson));
                    } else {
                        list.add(Attachment.parseAttachment(ajson));
                    }
                }
            }
            return list;
        }
    }

    // аналог Stream.filter().collect(Collectors.toList()) в Java8
    @SuppressWarnings("unchecked")
    public static <T extends Attachment> List<T> filterByType(List<Attachment> list, Class<T> cls) {
        // Matching is on the exact runtime class, so instances of subclasses of cls are left out.
        // A null list gives null, and no matches give an empty list. Elements must not be null,
        // because getClass is called on each.
        if (list == null) {
            return null;
        } else {
            List<T> array = new ArrayList<>();
            for (Attachment item : list) {
                if (item.getClass().equals(cls)) {
                    // The unchecked cast holds, because the element's class equals cls.
                    array.add((T) item);
                }
            }
            return array;
        }
    }
}
