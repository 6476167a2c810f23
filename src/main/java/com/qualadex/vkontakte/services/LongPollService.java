package com.qualadex.vkontakte.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.qualadex.vkontakte.IntentBroadcaster;
import com.qualadex.vkontakte.NetworkStateReceiver;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.Settings2;
import com.qualadex.vkontakte.activities.MainActivity;
import com.qualadex.vkontakte.adapter.DialogAdapter;
import com.qualadex.vkontakte.api.ApiError;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Utils;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.cache.CacheManager;
import com.qualadex.vkontakte.api.longpoll.PollApi;
import com.qualadex.vkontakte.api.methods.AccountMethods;
import com.qualadex.vkontakte.api.methods.MessageRequests;
import com.qualadex.vkontakte.api.methods.StatsRequests;
import com.qualadex.vkontakte.api.model.Group;
import com.qualadex.vkontakte.api.model.Message;
import com.qualadex.vkontakte.api.model.Post;
import com.qualadex.vkontakte.api.model.User;
import com.qualadex.vkontakte.events.DraftStore;
import com.qualadex.vkontakte.util.MessageReadStore;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.ThemeColors;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import com.bumptech.glide.BitmapTypeRequest;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.Glide;
import me.leolin.shortcutbadger.ShortcutBadger;

public class LongPollService extends Service implements Runnable {

	private static final Object queueLock = new Object();
	public static long activeDialogId;

	public static int photosCount;
	public static int videosCount;
	public static int messagesCount;
	public static int notificationsCount;
	public static int friendsCount;
	public static int groupsCount;
	public static int notesCount;
	public static int giftsCount;
	public static int eventsCount;

	private static HashSet<Post> pendingQueue = new HashSet<>();

	private PollState state = PollState.Stopped;
	private boolean initialSync = true;

	private String pollServer;
	private String pollKey;

	private ArrayList<Long> pendingUserIds = new ArrayList<>();
	private HashMap<Long, Long> typingTimes = new HashMap<>();

	private Thread pollThread;
	private long lastRequestTime;

	private Timer cleanupTimer;
	private Timer flushTimer;
	private Timer counterTimer;
	private Semaphore mapLock = new Semaphore(1, true);

	public static void refreshCounters() {
		AccountMethods accountMethods = Session.accountMethods;
		AccountMethods.getCounters().execute(new ApiRequest.ApiCallback()
		{
			@Override
			public void onComplete(ApiResponse resp) {
				// All counters are reset first so that a missing response or field reads as 0
				// rather than a stale value.
				friendsCount = 0;
				messagesCount = 0;
				photosCount = 0;
				videosCount = 0;
				notesCount = 0;
				giftsCount = 0;
				eventsCount = 0;
				groupsCount = 0;
				notificationsCount = 0;
				JSONObject response = resp.json.optJSONObject("response");
				if (response != null) {
					friendsCount = response.optInt("friends", 0);
					messagesCount = response.optInt("messages", 0);
					photosCount = response.optInt("photos", 0);
					videosCount = response.optInt("videos", 0);
					notesCount = response.optInt("notes", 0);
					giftsCount = response.optInt("gifts", 0);
					eventsCount = response.optInt("events", 0);
					groupsCount = response.optInt("groups", 0);
					notificationsCount = response.optInt("notifications", 0);
				}
				setUnreadCount(messagesCount);
				DraftStore.notifyCountersChanged();
			}
		});
	}


	public static void setUnreadCount(int count) {
		if(count == 0){
			NotificationManager notificationManager = (NotificationManager) Program.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
			if(notificationManager != null)
				notificationManager.cancel(1);
		}
		try {
			ShortcutBadger.applyCount(Program.getAppContext(), count);
		} catch (Exception e) {
		}
		// The badge is refreshed on every call, but listeners are notified only when the count
		// really changes.
		if(messagesCount == count) return;
		messagesCount = count;
		DraftStore.notifyCountersChanged();
	}

	private void saveTimestamp(String key, long value) {
		getSharedPreferences("longpoll" + Session.getUserId(), MODE_PRIVATE).edit().putLong(key, value).apply();
	}

	private long getOffset(String key) {
		return getSharedPreferences("longpoll" + Session.getUserId(), MODE_PRIVATE).getLong(key, 0);
	}

	private void flushPendingUsers() {
		// Messages are loaded and the list cleared in one step; ids added during this call could
		// be lost by the clear.
		if(pendingUserIds == null || pendingUserIds.isEmpty()) return;
		loadUsers(pendingUserIds);
		pendingUserIds.clear();
	}

	private static void showNotification(Message msg) {
		try {
			if (!Settings2.isNotifyNewMessages()) return;
			// Messages at or below the stored incoming read mark are already read and raise no
			// notification.
			if (msg.id <= MessageReadStore.getIn(msg.peerId)) return;
			if (msg.out || msg.peerId == Session.getUserId() || msg.fromId == Session.getUserId())
				return;
			if (LongPollService.activeDialogId == msg.peerId)
				return;

			boolean dnd = LongPollService.isDndEnabled(msg.peerId);
			if (dnd)
				return;
			// A message already in the cache was handled before, so it is not notified twice.
			if (CacheManager.getMessageCache().getMessage(msg.peerId, msg.id) != null)
				return;

			String userTitle = "";
			String userThumb = "";
			String text = msg.text;
			if (TextUtils.isEmpty(text))
				text = DialogAdapter.getLastMessageText(msg);
			else if (text.length() > 50)
				text = text.substring(0, 50) + "...";
			if (msg.action != null)
				text = msg.getActionText();
			Bundle args = new Bundle();
			args.putLong("user_id", msg.peerId);
			args.putBoolean("clear_stack", true);
			Intent intent = new Intent(Program.getAppContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("action", Navigator.Screen.Messages);
			intent.putExtra("params", args);
			PendingIntent pendingIntent = PendingIntent.getActivity(Program.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			long userId = msg.fromId;
			// fromId 0 means the sender is the peer itself; positive ids are users, others are
			// looked up as groups.
			if (userId == 0) userId = msg.peerId;
			if (userId > 0) {
				User user = CacheManager.getUserCache().getUser(userId);
				if (user != null) {
					userTitle = user.getFullName();
					userThumb = user.photo100;
				}
			} else {
				Group group = CacheManager.getGroupCache().getGroup(userId);
				if (group != null) {
					userTitle = group.name;
					userThumb = group.photo100;
				}
			}

			int appIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? R.drawable.notification_small : R.drawable.ic_launcher;
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(Program.getAppContext(), "polyglot.vk.notification.message.1");
			builder.setSmallIcon(appIcon);
			builder.setColor(ThemeColors.resolveColor(R.attr.theme_color_500));
			builder.setContentTitle(userTitle);
			builder.setContentText(text);
			builder.setTicker(text);
			builder.setAutoCancel(true);
			builder.setWhen(System.currentTimeMillis());
			Settings2.applyNotifyDefaults(builder);
			if (messagesCount != 0) builder.setNumber(messagesCount);
			builder.setContentIntent(pendingIntent);
			final String thumb = userThumb;
			// get() blocks until the bitmap loads, so this must not run on the main thread, where
			// the answers arrive.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						if (!TextUtils.isEmpty(thumb)) {
							BitmapTypeRequest request = Glide.with(Program.getAppContext()).load(thumb).asBitmap();
							request.diskCacheStrategy(DiskCacheStrategy.ALL);
							Bitmap bitmap = (Bitmap) request.into(Program.dpToPx(64.0F), Program.dpToPx(64.0F)).get();
							builder.setLargeIcon(bitmap);
						}

						NotificationManager notificationManager = (NotificationManager) Program.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
						if(notificationManager != null)
							notificationManager.notify(1, builder.build());
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			}).start();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static void loadUsers(List<Long> userIds) {
		MessageRequests.getMessagesById(userIds).execute(new ApiRequest.ApiCallback()
		{
			@Override
			public void onComplete(ApiResponse resp) {
			try {
					JSONObject jresp = resp.json.getJSONObject("response");
					CacheManager.cacheResponse(jresp);
					JSONArray items = jresp.optJSONArray("items");
					if(items == null) return;
					for(int i = 0; i < items.length(); i++) {
						Message msg = new Message(items.getJSONObject(i));
						showNotification(msg);
						CacheManager.getMessageCache().addMessage(msg.peerId, msg);
						DraftStore.notifyNewMessage(msg.peerId, msg.id);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, false);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Guards against starting a second poll thread while one is already running for this
		// instance.
		if(!PollState.Stopped.equals(state)) return;
		pollThread = new Thread(this);
		state = PollState.Started;
		pollThread.start();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if(!Settings2.isInvisible()){
			AccountMethods.setOffline().execute();
		}
		if(counterTimer != null) {
			counterTimer.cancel();
			counterTimer = null;
		}
		if(cleanupTimer != null) {
			cleanupTimer.cancel();
			cleanupTimer = null;
		}
		if(flushTimer != null) {
			flushTimer.cancel();
			flushTimer = null;
		}
		// The thread is interrupted after the timers stop; a long-poll request already in progress
		// may still finish before the loop sees the interrupt.
		state = PollState.Stopped;
		stopSelf();
		if(pollThread != null) {
			pollThread.interrupt();
			pollThread = null;
		}
	}

	private void setState(PollState state) {
		pollServer = null;
		pollKey = null;
		this.state = state;
	}

	private JSONObject fetchUpdates() {
		try {
			return PollApi.fetch(pollServer, pollKey, getOffset("ts"));
		} catch (Exception ex) {
			setState(PollState.Started);
			ex.printStackTrace();
		}
		return null;
	}

	private void fetchHistory() {
		long ts = getOffset("ts");
		// With no saved ts there is nothing to catch up from, so no history request is made.
		if(ts <= 0) return;
		long pts = getOffset("pts");
		MessageRequests.getLongPollHistory(ts, pts).execute(new ApiRequest.ApiCallback()
		{
			@Override
			public void onComplete(ApiResponse resp) {
				JSONObject response = resp.json.optJSONObject("response");
				if(response == null) return;
				JSONArray history = response.optJSONArray("history");
				if(history != null) {
					for(int i = 0; i < history.length();  i++) {
						processUpdate(history.optJSONArray(i));
					}
					flushPendingUsers();
				}
				// new_pts is saved even when history is missing; an absent value stores 0.
				saveTimestamp("pts", response.optLong("new_pts"));
			}
		});
	}

	private void poll() {
		if(counterTimer == null || cleanupTimer == null || flushTimer == null)
			startTimers();
		JSONObject resp = fetchUpdates();
		if(resp == null) {
			setState(PollState.Started);
			return;
		}
		// Any non-zero failed code drops the server and key so that fresh server info is requested
		// before the next fetch.
		if(resp.optInt("failed") != 0) {
			setState(PollState.Started);
			return;
		}
		// ts and pts are saved before the updates are applied; if processing throws, these updates
		// are not fetched again.
		saveTimestamp("ts", resp.optLong("ts"));
		saveTimestamp("pts", resp.optLong("pts"));
		JSONArray updates = resp.optJSONArray("updates");
		// Users collected in pendingUserIds are flushed only after the whole batch, so one request
		// covers every new message.
		if(updates == null) return;
		for(int i = 0; i < updates.length(); i++) {
			processUpdate(updates.optJSONArray(i));
		}
		flushPendingUsers();
	}

	private void processUpdate(JSONArray update) {
		if(update == null) return;
		switch (update.optInt(0, -1)){
			case 0:
				handleDialogRemoved(update);
				break;
			case 2:
				handleMessageFlagsSet(update);
				break;
			case 7:
				handleMessageRead(update, true);
				break;
			case 6:
				handleMessageRead(update, false);
				break;
			case 3:
				handleMessageFlagsReset(update);
				break;
			case 4:
				handleNewMessage(update);
				break;
			case 61:
				handleUserTyping(update);
				break;
			case 62:
				handleChatTyping(update);
				break;
			case 51:
				handleChatUpdated(update);
				break;
			case 80:
				handleCounterUpdate(update);
				break;
			case 8:
				handleUserOnlineChanged(update, true);
				break;
			case 9:
				handleUserOnlineChanged(update, false);
				break;
			case 114:
				handleDndUpdate(update);
				break;
		}
	}

	private void handleDndUpdate(JSONArray update) {
		JSONObject settings = update.optJSONObject(1);
		if(settings == null) return;
		long peerId = settings.optLong("peer_id");
		long disabledUntil = settings.optLong("disabled_until");
		// disabled_until is in seconds, so the clock is divided by 1000 before comparing; a negative
		// value is a mute with no end (setDndEnabled sends -1), and any past or zero value turns DND off.
		boolean dnd = (disabledUntil < 0 || disabledUntil > System.currentTimeMillis()/1000);
		// only the local flag: setDndEnabled would send the mute back, and the server answers each with another 114
		storeDnd(peerId, dnd);
		if(Session.debug)
			Log.i("LongPoll", disabledUntil != 0 ? "DND mode on" : "DND mode off");
	}

	private void handleCounterUpdate(JSONArray update) {
		int count = update.optInt(1);
		setUnreadCount(count);
	}

	private void handleUserOnlineChanged(JSONArray update, boolean online) {
		// The id arrives negated in this update, so it is flipped back before the cache lookup and
		// the broadcast.
		long userId = -update.optLong(1);
		int platform = 0;
		if(online){
			// Only the low 8 bits of the platform field are kept, e.g. 0x107 becomes 7.
			platform = update.optInt(2) & 0xFF;
		}

		User user = CacheManager.getUserCache().getUser(userId);
		if(user != null) {
			user.setOnline(online, platform);
			CacheManager.getUserCache().saveUser(user);
		}

		Intent intent = new Intent("polyglot.vk.user.online");
		intent.putExtra("user_id", userId);
		intent.putExtra("online", online);
		intent.putExtra("platform", platform);
		IntentBroadcaster.sendBroadcast(intent);
	}

	private void handleChatUpdated(JSONArray update) {
		// Chat updates carry a local chat number; adding 2000000000 turns it into the peer id used
		// elsewhere, e.g. 15 becomes 2000000015.
		long chatId = update.optLong(1) + 2000000000;
		Intent intent = new Intent("polyglot.vk.chat.updated");
		intent.putExtra("chat_id", chatId);
		IntentBroadcaster.sendBroadcast(intent);
	}

	private void handleNewMessage(JSONArray update) {
		long messageId = update.optLong(1);
		pendingUserIds.add(messageId);
	}

	private void handleChatTyping(JSONArray update) {
		try {
			long userId = update.optLong(1);
			long chatId = update.optLong(2);
			mapLock.acquire();
			// chat id in the high 32 bits, user id in the low 32 bits
			typingTimes.put((chatId << 32) | userId, System.currentTimeMillis());
			mapLock.release();
			DraftStore.notifyChatTyping(userId, chatId, true);
		} catch (InterruptedException e) {}
	}

	private void handleUserTyping(JSONArray update) {
		try {
			long userId = update.optLong(1);
			mapLock.acquire();
			typingTimes.put(userId, System.currentTimeMillis());
			mapLock.release();
			DraftStore.notifyUserTyping(userId, true);
		} catch (InterruptedException e) {}
	}

	private void handleMessageFlagsSet(JSONArray update) {
		long messageId = update.optLong(1);
		int flags = update.optInt(2);
		if (Utils.hasFlag(flags, 64) || Utils.hasFlag(flags, 128)) {
			CacheManager.getMessageCache().deleteMessage(messageId);
			DraftStore.notifyMessageChanged(messageId);
		}
		if (Utils.hasFlag(flags, 256))
			pendingUserIds.add(messageId);
	}

	private void handleMessageRead(JSONArray update, boolean in) {
		long peerId = update.optLong(1);
		long upTo = update.optLong(2);
		Log.i("##### LongPoll #####", "processMessageRead "+upTo);
		// An incoming read event (in == true) is stored with updateOut and an outgoing one with
		// updateIn; the pairing follows the constant passed from processUpdate.
		if(in)
			MessageReadStore.updateOut(peerId, upTo);
		else
			MessageReadStore.updateIn(peerId, upTo);
		DraftStore.notifyReadStateChanged(peerId);
	}

	private void handleMessageFlagsReset(JSONArray update) {
		long messageId = update.optLong(1);
		int flags = update.optInt(2);
		long peerId = update.optLong(3);
		// The read state is stored only when flag 1 is being reset; flag 2 picks which side of the
		// dialog it applies to.
		if (Utils.hasFlag(flags, 1)) {
			if (Utils.hasFlag(flags, 2))
				MessageReadStore.updateOut(peerId, messageId);
			else
				MessageReadStore.updateIn(peerId, messageId);
			DraftStore.notifyReadStateChanged(peerId);
		}
		if (Utils.hasFlag(flags, 64) || Utils.hasFlag(flags, 128))
			pendingUserIds.add(messageId);
		if (Utils.hasFlag(flags, 256))
			DraftStore.notifyMessageChanged(messageId);
	}

	private void handleDialogRemoved(JSONArray update) {
		long peerId = update.optLong(1);
		CacheManager.getMessageCache().deleteMessage(peerId);
		DraftStore.notifyMessageChanged(peerId);
	}


	@Override
	public void run() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				// When there is no network the service is stopped; the loop continues until
				// onDestroy interrupts this thread.
				if(!NetworkStateReceiver.isConnected()) {
					LongPollService.stopLongPoll();
					continue;
				}
				if(TextUtils.isEmpty(pollKey) || TextUtils.isEmpty(pollServer))
					requestServerInfo();
				else
					poll();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The field is cleared so onDestroy does not interrupt a finished thread.
		pollThread = null;
	}

	private void requestServerInfo() {
		// Server info is requested at most once per 10 seconds; when skipped, the run loop spins
		// straight back here.
		if(System.currentTimeMillis() - lastRequestTime < 10000) return;
		lastRequestTime = System.currentTimeMillis();
		// Only the Started state may begin a request, so a request already in flight
		// (UpdatingServerInfo) is not duplicated.
		if(!PollState.Started.equals(state)) return;
		state = PollState.UpdatingServerInfo;
		Session.executeCode("return {counters:API.getCounters(),server:API.messages.getLongPollServer({use_ssl:1,need_pts:1})};").execute(new ApiRequest.ApiCallback()
		{
			@Override
			public void onComplete(ApiResponse resp) {
				JSONObject response = resp.json.optJSONObject("response");
				if(response == null)
					return;
				JSONObject server = response.optJSONObject("server");
				if(server != null) {
					saveTimestamp("ts", server.optLong("ts"));
					saveTimestamp("pts", server.optLong("pts"));
					pollKey = server.optString("key");
					pollServer = server.optString("server");
				}
				JSONObject counters = response.optJSONObject("counters");
				if(counters != null) {
					setUnreadCount(counters.optInt("messages"));
				}
				// The state turns Connected even when no server object arrived; pollKey and
				// pollServer then stay empty and the run loop asks again after the 10 second
				// throttle.
				state = PollState.Connected;
				// History since the saved ts/pts is fetched only once per service instance, and
				// only when there are unread messages.
				if(initialSync) {
					initialSync = false;
					if(messagesCount > 0)
						fetchHistory();
				}
			}

			@Override
			public void onError(ApiError apiError) {
				// Going back to Started clears the server and key, so the next loop iteration
				// retries requestServerInfo.
				setState(PollState.Started);
				super.onError(apiError);
			}
		}, false);
	}

	public static void stopLongPoll() {
		Context context = Program.getAppContext();
		Intent myService = new Intent(context, LongPollService.class);
		context.stopService(myService);
	}

	public static void startLongPoll() {
		Context context = Program.getAppContext();
		Intent my = new Intent(context, LongPollService.class);
		context.startService(my);
	}

	public static void queuePendingRequest(Post post) {
		synchronized (queueLock) {
			// The queue is capped at 200 posts; further posts are dropped until the next flush
			// empties it.
			if(pendingQueue.size() < 200)
				pendingQueue.add(post);
		}
	}

	private static void sendPendingRequests() {
		HashSet<Post> queue;
		synchronized (queueLock) {
			// The set is swapped under the lock so the network call runs without blocking
			// queuePendingRequest.
			queue = pendingQueue;
			pendingQueue = new HashSet<>();
		}
		if(queue.isEmpty())  return;

		StatsRequests request = Session.stats;
		StatsRequests.viewPosts(queue).execute(new ApiRequest.ApiCallback() {
			@Override
			public void onComplete(ApiResponse resp) {
				resp.json.optJSONObject("response");
			}

			@Override
			public void onError(ApiError apiError) {
				super.onError(apiError);
			}
		});
	}

	public static void setDndEnabled(long peerId, boolean value) {
		storeDnd(peerId, value);
		AccountMethods accountMethods = Session.accountMethods;
		// -1 mutes the peer with no end time and 0 lifts the mute; the local flag is written first
		// so isDndEnabled sees it at once.
		AccountMethods.setSilenceMode(peerId, value ? -1 : 0).execute();
	}

	private static void storeDnd(long peerId, boolean value) {
		Program.getAppContext().getSharedPreferences("notify", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("dnd" + peerId, value)
				.apply();
	}

	public static boolean isDndEnabled(long peerId) {
		return Program.getAppContext().getSharedPreferences("notify", Context.MODE_PRIVATE)
				.getBoolean("dnd" + peerId, false);
	}

	private void startTimers() {
		if(flushTimer == null) {
			flushTimer = new Timer();
			flushTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					sendPendingRequests();
				}
			}, 2000, 10000);
		}
		if(counterTimer == null) {
			counterTimer = new Timer();
			counterTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					if(Settings2.isInvisible())
						return;
					AccountMethods.setOnline().execute();
				}
			}, 10000, 300000);
		}
		if(cleanupTimer == null) {
			cleanupTimer = new Timer();
			cleanupTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					try {
						mapLock.acquire();
						Set<Long> idList = typingTimes.keySet();
						for (Iterator<Long> iterator = idList.iterator(); iterator.hasNext(); ) {
							long key = iterator.next();
							long now = typingTimes.get(key);
							// Entries older than 6000 ms are expired; with the 5000 ms period a
							// typing flag can stay up for about 11 seconds after the last event.
							if (System.currentTimeMillis() - now > 6000) {
								// key holds the chat id in the high 32 bits and the user id in the low 32 bits
								long userId = key & 0xFFFFFFFFL;
								// An arithmetic shift keeps the sign, so with a non-negative user
								// id this gives back the chatId that handleChatTyping shifted in;
								// a key from handleUserTyping has no high bits and yields chat id
								// 0.
								long chatId = key >> 32;
								DraftStore.notifyChatTyping(userId, chatId, false);
								// Removal must go through the iterator; removing through
								// typingTimes while looping would throw
								// ConcurrentModificationException.
								iterator.remove();
							}
						}
						mapLock.release();
					} catch (InterruptedException e) {}
				}
			}, 1000, 5000);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public enum PollState {
		Stopped,
		Started,
		UpdatingServerInfo,
		Connected,
	}
}
