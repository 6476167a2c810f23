/*
 * Shows and manages the comment thread of one topic, photo, video or post, chosen by the
 * "comment_type" argument together with an owner id and an object id. Comments are first read from
 * file storage under a key built from those three values, then fetched from the API in pages of
 * 50. A fresh load replaces the list, older pages are appended, and the whole list is written back
 * to storage after each load. The user composes text with uploaded or picked attachments, stickers
 * and reply mentions; sending, deleting and spam reporting each build a type-specific request and
 * then reload or trim the list on success. Upload progress arrives by broadcast and edits by a
 * sticky bus event, and compose state is kept through the saved instance bundle.
 */
package com.qualadex.vkontakte.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ViewAnimator;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.AttachmentAdapter;
import com.qualadex.vkontakte.adapter.CommentAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.model.Attachment;
import com.qualadex.vkontakte.api.model.Comment;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Photo;
import com.qualadex.vkontakte.api.model.Poll;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.api.model.Video;
import com.qualadex.vkontakte.attachment.AttachmentPicker;
import com.qualadex.vkontakte.attachment.AttachmentRenderer;
import com.qualadex.vkontakte.attachment.LinkHandler;
import com.qualadex.vkontakte.attachment.MessageInput;
import com.qualadex.vkontakte.attachment.PostBinder;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.attachment.StickerStore;
import com.qualadex.vkontakte.events.CommentUpdatedEvent;
import com.qualadex.vkontakte.util.BundleCache;
import com.qualadex.vkontakte.util.DataFreshness;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the scroll controller: reaching the end of the list loads
 * an older page, scroll changes refresh the jump buttons, and taps open the per-comment action
 * dialog.
 */
public class CommentsFragment extends BaseRequestFragment
    implements RecyclerScrollController.LoadMoreListener, RecyclerScrollController.ItemClickListener,
        RecyclerScrollController.ScrollOffsetListener {

  /**
   * Its item count is the offset for the next older page, and its items are what gets written to
   * file storage.
   */
  private CommentAdapter commentsAdapter;
  /**
   * Attachments queued for the next comment; they are written into the instance state bundle and
   * read back from it in onCreate.
   */
  private AttachmentAdapter attachmentsAdapter;
  private View emptyView;
  private EditText messageText;
  private View sendBox;
  private ViewAnimator sendButton;
  private RecyclerView attachmentsList;
  /**
   * These menu items stay null until onCreateOptionsMenu runs.
   */
  private MenuItem goDownItem;
  private MenuItem goUpItem;
  private MenuItem attachItem;

  /**
   * Created in onCreateView with emptyView attached, and it reports load-more, scroll and click
   * events back to this fragment.
   */
  private RecyclerScrollController scrollHelper;

  /**
   * Holds "topic", "photo", "video" or "post"; every request builder, the subtitle and the cache
   * key switch on it.
   */
  private String commentType;
  private long ownerId;
  private long objectId;
  private String accessKey;
  /**
   * loading blocks a second page request while one is in flight; nothingToLoad is set once the
   * server count is reached and is cleared by any fresh load.
   */
  private boolean loading;
  private boolean nothingToLoad;
  /**
   * Positive for a user and negative for a group, matching the lookups in setReplyTarget and the
   * "id" or "club" prefix in sendComment.
   */
  private long replyToUid;
  private String replyToName = null;
  private boolean replyFromGroup;
  private boolean canComment;
  /**
   * Set when the camera is opened and passed to AttachmentPicker.getPickedUris, so the photo taken
   * can be found when the result comes back.
   */
  private File cameraFile;
  /**
   * Raised before opening the album or docs screens; onResume takes Program.cachedAttachment only
   * while it is set.
   */
  private boolean pendingDocPick;
  private MessageInput composer;
  /**
   * Holds the object parsed from the "object" argument (a Photo, Video or Post) or a Poll read
   * from a loaded response; showPoll renders whichever it is as the list footer.
   */
  private Attachment attachedPoll;

  /**
   * Builds one page request of 50. The offset is the number of comments already in the adapter, so
   * with 100 loaded an OldData load asks from 100, while NewData always restarts at 0. For "video"
   * and unknown types the request stays null.
   */
  private ApiRequest buildListRequest(DataFreshness freshness) {
    ApiRequest request = null;

    int offset = commentsAdapter.countItems();
    if (freshness == DataFreshness.NewData) {
      offset = 0;
    }

    switch (commentType) {
      case "topic":
        request = Session.boardMethods.getComments(ownerId, objectId, offset, 50);
        break;
      case "photo":
        request = Session.photos.getComments(ownerId, objectId, offset, 50, accessKey);
        break;
      case "video":
        break;
      case "post":
        request = Session.wall.getComments(ownerId, objectId, offset, 50);
        break;
    }

    return request;
  }

  /**
   * Gives the action bar subtitle; "video" shares the topic string, and an unknown type gives
   * null.
   */
  private String getTypeTitle() {
    switch (commentType) {
      case "video":
      case "topic":
        return getString(R.string.to_topic);
      case "post":
        return getString(R.string.to_post);
      case "photo":
        return getString(R.string.to_photo);
      default:
        return null;
    }
  }

  /**
   * Marks that an attachment is expected back, then opens the current user's documents for
   * selection; onResume picks up the result.
   */
  private void openDocPicker() {
    pendingDocPick = true;
    Navigator.openDocs(Session.getUserId(), true);
  }

  private void openPhotoPicker() {
    InputMethodManager imm = (InputMethodManager) Program.getAppContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Hides the keyboard attached to the message field before leaving for the album screen.
    imm.hideSoftInputFromWindow(messageText.getWindowToken(), 0);
    pendingDocPick = true;
    Navigator.openAlbums(Session.getUserId(), true, false);
  }

  /**
   * Sends the type-specific delete request and removes the comment locally only once the server
   * reports success; on failure the list is unchanged.
   */
  private void deleteComment(final long commentId) {
    ApiRequest request = buildDeleteRequest(commentId);
    sendRequest(request, new ApiRequest.ApiCallback() {
      @Override
      public void onSuccess(ApiResponse response) {
        commentsAdapter.removeItemById(commentId);
      }
    });
  }

  /**
   * Puts the chosen author's name at the start of the message. Example: with previous name "Ann
   * Lee" and text "Ann Lee,hi", choosing "Bob Ray" strips "Ann Lee," and gives "Bob Ray, hi".
   */
  private void setReplyTarget(long uid) {
    String prevReplyToName = replyToName;
    // Positive ids are looked up as users and others as groups. If the cache lacks the entry, the
    // method returns before replyToUid changes, so the id, the name and the text keep
    // their old values.
    if (uid > 0) {
      User user = CacheManager.getUserCache().getUser(uid);
      if (user == null) return;
      replyToName = user.getFullName();
    } else {
      Group group = CacheManager.getGroupCache().getGroup(uid);
      if (group == null) return;
      replyToName = group.name;
    }

    replyToUid = uid;
    String newMessage = messageText.getText().toString();
    String replyPrefix;
    // The old prefix is matched with its comma but without a following space; text that does not
    // start with it is kept whole and the new name is only put in front.
    if (prevReplyToName != null) {
      replyPrefix = prevReplyToName+",";
      if (newMessage.startsWith(replyPrefix, 0)) { //remove existing
        newMessage = newMessage.substring(replyPrefix.length());
      }
    }
    newMessage = replyToName+", "+newMessage; //add new
    messageText.setText(newMessage);
  }

  private void sendComment() {
    String message = messageText.getText().toString();
    // With no text and no queued attachments nothing is sent; the composer's animation is
    // cancelled and the method returns.
    if (TextUtils.isEmpty(message) && attachmentsAdapter.countItems() == 0) {
      composer.cancelAnimation();
      return;
    }

    //replace name with mention
    if (replyToName != null && message.startsWith(replyToName)) {
      // Example: replyToUid 5 and text "Ann Lee, hi" become "[id5|Ann Lee], hi", and a group id of
      // -7 gives a "[club7|...]" prefix. The mention is built only while the text still begins
      // with the name, so a removed or edited prefix sends the plain text.
      String className = (replyToUid>0) ? "id" : "club";
      message = "["+className+Math.abs(replyToUid)+"|"+replyToName+"]"+message.substring(replyToName.length());
    }

    // The send button is disabled here; the composer enables it again once its done or error
    // icon has shown.
    sendButton.setEnabled(false);
    composer.startRecordingAnimation();
    // A sticker id of 0 marks an ordinary comment; the queued attachments are joined into one
    // string by Attachment.joinAttachments.
    ApiRequest request = buildSendRequest(message, Attachment.joinAttachments(attachmentsAdapter.getItems()), 0);
    sendRequest(request, sendCallback);
  }

  /**
   * Shared by text and sticker sends. On success it clears the composer and reloads from offset 0
   * so the new comment appears; on error the text and attachments stay for another try.
   */
  private ApiRequest.ApiCallback sendCallback = new ApiRequest.ApiCallback() {
    @Override
    public void onSuccess(ApiResponse response) {
      messageText.getText().clear();
      attachmentsAdapter.clearItems();
      if (attachmentsList != null) {
        attachmentsList.setVisibility(View.GONE);
      }
      composer.showDone();
      loadComments(DataFreshness.NewData);
    }

    @Override
    public void onError(ApiError error) {
      composer.showError();
      super.onError(error);
    }
  };

  // builds the request that reports a comment as spam
  private ApiRequest buildLikeRequest(long fromId, long commentId) {
    // Topic and post requests carry the author id, while the photo case uses photos.deleteComment
    // with only the comment id, the same call buildDeleteRequest makes.
    switch (commentType) {
      case "topic":
        return Session.boardMethods.deleteSpamComment(ownerId, fromId, objectId, commentId);
      case "photo":
        return Session.photos.deleteComment(ownerId, commentId);
      case "video":
        return null;
      case "post":
        return Session.wall.deleteSpamComment(ownerId, fromId, commentId);
    }

    return null;
  }

  private void reportComment(long fromId, final long commentId) {
    ApiRequest request = buildLikeRequest(fromId, commentId);
    sendRequest(request, new ApiRequest.ApiCallback() {
      @Override
      public void onSuccess(ApiResponse response) {
        // The "response" array is read as ids of comments to drop, and each id is removed from the
        // list; a missing array removes nothing.
        JSONArray blackListedComments = response.json.optJSONArray("response");
        if (blackListedComments != null) {
          for (int i=0; i<blackListedComments.length(); i++) {
            commentsAdapter.removeItemById(blackListedComments.optLong(i));
          }
        }
      }
    });
  }

  private void openStickerPicker() {
    // Each sticker chosen is sent at once as its own comment, with no text or attachments, through
    // the same callback as typed comments.
    Navigator.showStickerPicker(this, new StickerStore.ProgressCallback() {
      @Override
      public void onProgress(long stickerProductId, long stickerId, String url) {
        ApiRequest request = buildSendRequest(null, null, stickerId);
        sendRequest(request, sendCallback);
      }
    });
  }

  private void loadComments(DataFreshness freshness) {
    // A fresh load clears nothingToLoad before the guard so it can run after the end was reached,
    // but it is still skipped while another load is in flight.
    if (freshness == DataFreshness.NewData) nothingToLoad = false;
    if (loading || nothingToLoad) return;
    loading = true;

    ApiRequest request = buildListRequest(freshness);
    sendRequest(request, new ApiRequest.ApiCallback() {
      @Override
      public void onSuccess(ApiResponse response) {
        try {
          JSONObject commentsObject = response.json.getJSONObject("response");
          // getJSONArray throws rather than returning null when "items" is missing, so that case
          // lands in the catch block; finally still clears loading.
          JSONArray commentsArray = commentsObject.getJSONArray("items");
          if (commentsArray != null) {
            List<Comment> comments = new ArrayList<>();
            for (int i=0; i<commentsArray.length(); i++) {
              Comment comment = new Comment(commentsArray.getJSONObject(i));
              // Each parsed comment is stamped with this thread's type and owner id, which the
              // JSON item alone does not set here.
              comment.commentType = commentType;
              comment.ownerId = ownerId;
              comments.add(comment);
            }

            CacheManager.cacheResponse(commentsObject);

            JSONObject jPoll = commentsObject.optJSONObject("poll");
            if (jPoll != null) {
              attachedPoll = new Poll(jPoll);
              showPoll();
            }

            // The adapter and storage are only updated while the view exists; a response arriving
            // before onCreateView is parsed but neither shown nor stored.
            if (recyclerView != null) {
              if (freshness == DataFreshness.NewData)
                commentsAdapter.setItems(comments);
              else
                commentsAdapter.appendItems(comments);

              int itemCount = commentsObject.optInt("count");
              // Example: with count 120 and 100 loaded, paging continues; once 120 or more are
              // held, later onLoadMore calls return at the guard.
              if (itemCount <= commentsAdapter.countItems()) nothingToLoad = true;

              // The full adapter list, not just the new page, is stored under the cache key that
              // onCreate reads back.
              CacheManager.getFileStorage().writeList(getCacheKey(), commentsAdapter.getItems());
              updateScrollButtons();
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
        } finally {
          loading = false;
        }
      }

      @Override
      public void onError(ApiError error) {
        loading = false;
        Program.showToast(error.getErrorMessage());
        super.onError(error);
      }
    });
  }

  /**
   * True only for a group-owned thread (negative owner id) whose cached group marks the user as
   * admin with adminLevel 2 or 3; a group missing from the cache gives false.
   */
  private boolean canReplyFromGroup() {
    if (ownerId < 0) {
      Group group = CacheManager.getGroupCache().getGroup(ownerId);
      if (group != null && (group.admin && (group.adminLevel==2 || group.adminLevel==3))) {
        return true;
      }
    }

    return false;
  }

  /**
   * Allows delete and spam on the user's own comments, on any comment in the user's own thread,
   * and in a group thread where the cached group marks the user as admin at any level.
   */
  private boolean canModifyComment(Comment comment) {
    if (comment == null) return false;

    if (Session.getUserId() == comment.fromId) return true;
    if (Session.getUserId() == ownerId) return true;

    if (ownerId < 0) {
      Group group = CacheManager.getGroupCache().getGroup(ownerId);
      if (group != null && group.admin) {
        return true;
      }
    }

    return false;
  }

  /**
   * Turns the "object" argument into the commented item by type; "topic" and unknown types yield
   * null, as does any parse exception, which is only printed.
   */
  private Attachment parseAttachment(JSONObject object) {
    if (object == null) return null;

    try {
      switch (commentType) {
        case "photo":
          return new Photo(object);
        case "video":
          return new Video(object);
        case "post":
        case "wall":
          return new Post(object);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private ApiRequest buildDeleteRequest(long commentId) {
    // The topic case also needs the object id; "video" and unknown types yield null.
    switch (commentType) {
      case "photo":
        return Session.photos.deleteComment(ownerId, commentId);
      case "topic":
        return Session.boardMethods.deleteComment(ownerId, objectId, commentId);
      case "video":
        return null;
      case "post":
        return Session.wall.deleteComment(ownerId, commentId);
    }

    return null;
  }

  /**
   * Post comments pass the owner id as the from-group value when replyFromGroup is set and 0
   * otherwise, while photo and topic requests take the flag itself; only the photo request carries
   * the access key.
   */
  private ApiRequest buildSendRequest(String message, String attachments, long stickerId) {
    switch (commentType) {
      case "photo":
        return Session.photos.createComment(ownerId, objectId, message, attachments, stickerId, replyFromGroup, accessKey);
      case "topic":
        return Session.boardMethods.addComment(ownerId, objectId, message, attachments, stickerId, replyFromGroup);
      case "video":
        return null;
      case "post":
        return Session.wall.createComment(ownerId, objectId, message, attachments, stickerId, replyFromGroup? ownerId: 0);
    }

    return null;
  }

  @Override
  protected void onBroadcastReceived(Intent intent) {
    // Upload events go to the composer, which tracks each queued attachment's upload; a poll
    // update re-renders the footer only when the held object is a Poll.
    switch (intent.getAction()) {
      case "polyglot.vk.upload.complete":
        composer.onAttachmentUploaded(intent);
        break;
      case "polyglot.vk.upload.error":
        composer.onAttachmentRemoved(intent);
        break;
      case "polyglot.vk.upload.progress":
        composer.onUploadProgress(intent);
        break;
      case "polyglot.vk.poll.updated":
        if (attachedPoll != null && attachedPoll instanceof Poll) {
          showPoll();
        }
        break;
    }
  }

  private String getCacheKey() {
    // Example: type "post", owner -10 and object 25 give "comments_post_-10_25".
    return "comments_"+ commentType +"_"+ ownerId +"_" +objectId;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The type and ids are read first because getCacheKey, used below to read cached comments, is
    // built from them.
    Bundle args = getArguments();
    commentType = args.getString("comment_type");
    ownerId = args.getLong("owner_id");
    objectId = args.getLong("object_id");
    canComment = args.getBoolean("can_comment");
    accessKey = args.getString("access_key");
    attachedPoll = parseAttachment(BundleCache.getJsonObject(args.getString("object")));

    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    attachmentsAdapter = new AttachmentAdapter();
    // Restores the paging end flag, the reply target and the queued attachments from the saved
    // bundle.
    if (savedInstanceState != null) {
      nothingToLoad = savedInstanceState.getBoolean("nothingToLoad", false);
      replyToUid = savedInstanceState.getLong("replyToUid");
      replyToName = savedInstanceState.getString("replyToName");
      replyFromGroup = savedInstanceState.getBoolean("replyFromGroup");

      attachmentsAdapter.restoreState(savedInstanceState);
      JSONArray attachments = BundleCache.getJsonArray(savedInstanceState.getString("attachments"));
      attachmentsAdapter.setItems(AttachmentRenderer.parseAttachments(attachments));
    }

    commentsAdapter = new CommentAdapter();
    // Cached comments are shown at once; a fresh load replaces them with setItems when it returns.
    commentsAdapter.setItems(CacheManager.getFileStorage().readList(getCacheKey(), Comment.class));

    // Only a first creation starts a load, so a recreated fragment shows the cached list until
    // load-more or a comment event asks for more.
    if (savedInstanceState == null) {
      loadComments(DataFreshness.NewData);
    }
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Icons are tinted white, and refreshMenu then sets the first visibility of the scroll and
    // attach items.
    inflater.inflate(R.menu.comments, menu);

    goUpItem = menu.findItem(R.id.goUp);
    goUpItem.setIcon(StatusIcons.getTintedIcon(R.drawable.up, Color.WHITE));

    goDownItem = menu.findItem(R.id.goDown);
    goDownItem.setIcon(StatusIcons.getTintedIcon(R.drawable.down, Color.WHITE));

    attachItem = menu.findItem(R.id.attach);
    attachItem.setIcon(StatusIcons.getTintedIcon(R.drawable.attach, Color.WHITE));
    refreshMenu();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.attachPhotoFromGallery:
        AttachmentPicker.openImageChooser(this, true);

        return true;
      case R.id.attachPhotoFromAlbum:
        openPhotoPicker();
        return true;
      case R.id.attachPhotoFromCamera:
        cameraFile = AttachmentPicker.openCamera(this);
        return true;
      case R.id.attachDocFromGallery:
        AttachmentPicker.openDocumentPicker(this);
        return true;
      case R.id.attachDocFromMyDocs:
        openDocPicker();
        return true;
      case R.id.attachSticker:
        openStickerPicker();
        return true;
      case R.id.goUp:
        // In the reversed layout the last index sits at the top, so this jumps close to it and
        // glides the final steps; with 40 comments it jumps to 37 and smooth-scrolls to 39,
        // keeping the animation short on long lists.
        recyclerView.scrollToPosition(commentsAdapter.getItemCount() - 3);
        recyclerView.smoothScrollToPosition(commentsAdapter.getItemCount()-1);
        return true;
      case R.id.goDown:
        // Jumps to position 2 and glides to 0, which the reversed layout places at the bottom next
        // to the send box.
        recyclerView.scrollToPosition(2);
        recyclerView.smoothScrollToPosition(0);
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // getPickedUris returns null for results it does not handle, and those go to the base class;
    // cameraFile lets it find a camera shot.
    List<Uri> attachmentUris = AttachmentPicker.getPickedUris(requestCode, resultCode, intent, cameraFile);
    if (attachmentUris != null) {
      String uploadId = AttachmentPicker.getUploadTask(requestCode);
      // Codes 32769 and 32770 upload each picked uri as "wall_photo" and 32771 as "wall_doc", both
      // against this thread's owner; each upload gets a new task id that the composer tracks, and
      // other codes with uris do nothing.
      switch (requestCode) {
        case 32769:
        case 32770:
          for (Uri uri: attachmentUris) {
            long taskId = AttachmentPicker.startUploadWithNewId("wall_photo", uri,
                uploadId, "owner_id", ownerId);
            composer.addAttachment(uri, uploadId, taskId);
          }
          break;
        case 32771:
          for (Uri uri: attachmentUris) {
            long taskId = AttachmentPicker.startUploadWithNewId("wall_doc", uri,
                uploadId, "owner_id", ownerId);
            composer.addAttachment(uri, uploadId, taskId);
          }
          break;
      }
    } else {
      super.onActivityResult(requestCode, resultCode, intent);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    if (container != null) {
      // Top padding equal to the action bar height keeps the list below the bar.
      container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);
    }
    View v = inflater.inflate(R.layout.fragment_comments, container, false);
    recyclerView = (RecyclerView) v.findViewById(R.id.comments);
    emptyView = v.findViewById(R.id.emptyView);
    attachmentsList = (RecyclerView) v.findViewById(R.id.attachments);
    messageText = (EditText) v.findViewById(R.id.text);
    sendBox = v.findViewById(R.id.sendBox);
    sendButton = (ViewAnimator) v.findViewById(R.id.send);
    composer = new MessageInput(sendBox, attachmentsList);

    sendButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        sendComment();
      }
    });

    // Attachments restored in onCreate are made visible right away.
    if (attachmentsAdapter.countItems() != 0)
      attachmentsList.setVisibility(View.VISIBLE);

    if (!canComment) {
      sendBox.setVisibility(View.GONE);
    }

    LinearLayoutManager commentsLayoutManager = new LinearLayoutManager(Program.getAppContext());
    // Reverse layout puts adapter position 0 at the bottom, beside the send box, so older pages
    // appended at higher positions grow upward.
    commentsLayoutManager.setReverseLayout(true);
    recyclerView.setLayoutManager(commentsLayoutManager);
    RecyclerView.ItemAnimator animator = new DefaultItemAnimator();
    recyclerView.setItemAnimator(animator);
    recyclerView.setAdapter(commentsAdapter);
    scrollHelper = new RecyclerScrollController(recyclerView,this);
    scrollHelper.setEmptyView(emptyView);

    LinearLayoutManager attachmentsLayoutManager = new LinearLayoutManager(Program.getAppContext());
    attachmentsLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
    attachmentsList.setLayoutManager(attachmentsLayoutManager);
    attachmentsList.setAdapter(attachmentsAdapter);

    // Renders any object already known from the arguments; showPoll returned early in onCreate
    // because no view existed yet.
    showPoll();

    return v;
  }

  private void showPoll() {
    // Returns early until the view exists; onCreateView calls it again, as do a finished load and
    // a poll broadcast.
    if (attachedPoll == null || recyclerView == null) return;

    View v;
    if (attachedPoll instanceof Post) {
      v = new LinearLayout(getContext());
      ((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
      LayoutInflater.from(recyclerView.getContext())
          .inflate(R.layout.include_post_view, ((LinearLayout) v), true);
      // Both branches size the content to the shorter side of the screen, so the footer keeps the
      // same width in portrait and landscape.
      PostBinder.bindPost((LinearLayout) v, (Post) attachedPoll,
          Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels));
    } else {
      v = new LinearLayout(getContext());
      ((LinearLayout)v).setOrientation(LinearLayout.VERTICAL);
      LayoutInflater.from(recyclerView.getContext())
          .inflate(R.layout.include_attachments, ((LinearLayout)v), true);

      AttachmentRenderer.renderAttachmentsCompact(((LinearLayout)v),
          Collections.singletonList(attachedPoll),
          Math.min(Program.getDisplayMetrics().widthPixels, Program.getDisplayMetrics().heightPixels),
          "topic".equals(commentType));
    }
    // The built container becomes the adapter's footer.
    commentsAdapter.setFooter(v);
  }

  @Override
  public void onResume() {
    super.onResume();

    // The picked attachment is moved once from the shared Program.cachedAttachment into the queue;
    // if nothing is cached yet, the flag stays raised for the next resume.
    if (pendingDocPick) {
      if (Program.cachedAttachment != null) {
        attachmentsAdapter.addItem(Program.cachedAttachment);
        pendingDocPick = false;
        Program.cachedAttachment = null;
        attachmentsList.setVisibility(View.VISIBLE);
      }
    }
  }

  @Override
  public void onItemClick(RecyclerView parent, View v, int position) {
    final Activity activity = Session.getCurrentActivity();
    // The dialog needs the current activity; without one no dialog is shown.
    if (activity == null) return;

    final Comment comment = commentsAdapter.getItemAt(position);
    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    final ArrayAdapter<String> items = new ArrayAdapter<>(activity, R.layout.item_dialog_select);
    items.add(activity.getString(R.string.title_liked));
    items.add(activity.getString(R.string.action_copy_text));
    items.add(activity.getString(R.string.title_profile));
    items.add(activity.getString(R.string.action_reply));
    // Options are added conditionally, so positions vary; the click handler therefore matches by
    // title text rather than by index.
    if (canReplyFromGroup()) items.add(activity.getString(R.string.action_reply_from_group));
    if (comment.canEdit) items.add(activity.getString(R.string.action_edit));
    if (canModifyComment(comment)) {
      items.add(activity.getString(R.string.action_delete));
      items.add(activity.getString(R.string.action_spam));
    }

    builder.setAdapter(items, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        String title = items.getItem(which);
        if (title.equals(activity.getString(R.string.title_liked))) {
          // The likes type is "comment" for posts and otherwise the thread type plus "_comment",
          // such as "photo_comment".
          String type = (!"post".equals(commentType)) ? commentType+"_comment" : "comment";
          Navigator.openLikes(type, ownerId, comment.id);
        } else if (title.equals(activity.getString(R.string.action_copy_text))) {
          Program.copyToClipboard("comment", LinkHandler.linkify(comment.text).toString());
          Program.toast(R.string.text_copied);
        } else if (title.equals(activity.getString(R.string.title_profile))) {
          Navigator.openUser(comment.fromId, false);
        } else if (title.equals(activity.getString(R.string.action_reply))) {
          setReplyTarget(comment.fromId);
          // replyFromGroup is set even when setReplyTarget returned early for an author missing
          // from the cache.
          replyFromGroup = false;
        } else if (title.equals(activity.getString(R.string.action_reply_from_group))) {
          setReplyTarget(comment.fromId);
          replyFromGroup = true;
        } else if (title.equals(activity.getString(R.string.action_edit))) {
          Navigator.openEditComment(commentType, ownerId, objectId, accessKey, comment);
        } else if (title.equals(activity.getString(R.string.action_delete))) {
          deleteComment(comment.id);
        } else if (title.equals(activity.getString(R.string.action_spam))) {
          reportComment(comment.fromId, comment.id);
        }
      }
    });

    builder.show();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("nothingToLoad", nothingToLoad);
    outState.putLong("replyToUid", replyToUid);
    outState.putString("replyToName", replyToName);
    outState.putBoolean("replyFromGroup", replyFromGroup);
    // The attachments travel through BundleCache as a string key and are read back the same way in
    // onCreate.
    outState.putString("attachments", BundleCache.putArray(AttachmentRenderer.toJsonArray(attachmentsAdapter.getItems())));
    attachmentsAdapter.saveState(outState);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // The four registered actions match the cases handled in onBroadcastReceived.
    updateActionBar();

    IntentFilter filter = new IntentFilter();
    filter.addAction("polyglot.vk.upload.complete");
    filter.addAction("polyglot.vk.upload.error");
    filter.addAction("polyglot.vk.upload.progress");
    filter.addAction("polyglot.vk.poll.updated");
    registerBroadcast(filter);
  }

  @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
  public void onCommentUpdated(CommentUpdatedEvent event) {
    if (ownerId == event.ownerId && objectId == event.objectId) {
      loadComments(DataFreshness.NewData);
      EventBus.getDefault().removeStickyEvent(event);
    }
  }

  @Override
  public void onLoadMore() {
    // Called by the scroll controller at the end of the list; appends the next older page starting
    // from the current count.
    loadComments(DataFreshness.OldData);
  }

  @Override
  public void onScrollOffset(int dx, int dy, boolean userInitiated) {
    updateScrollButtons();
  }

  /**
   * Touches sendBox directly, so it relies on the view already being created; onCreateOptionsMenu
   * is its caller.
   */
  private void refreshMenu() {
    updateScrollButtons();
    if (attachItem != null) attachItem.setVisible(canComment);
    sendBox.setVisibility(canComment ? View.VISIBLE : View.GONE);
    updateActionBar();
  }

  private void updateActionBar() {
    AppCompatActivity activity = (AppCompatActivity) getActivity();
    if (activity == null) return;

    ThemeHelper.applyActionBarBackground(activity);
    activity.getSupportActionBar().setTitle(R.string.title_comments);
    activity.getSupportActionBar().setSubtitle(getTypeTitle());
  }

  /**
   * Both checks use a threshold of 1, passed to the scroll controller, which decides each item's
   * visibility.
   */
  private void updateScrollButtons() {
    scrollHelper.setVisibleIfScrolledPast(goDownItem, 1);
    scrollHelper.setVisibleIfNotAtEnd(goUpItem, 1);
  }

}
