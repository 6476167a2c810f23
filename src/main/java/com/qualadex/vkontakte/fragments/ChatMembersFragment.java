/*
 * Lists the members of one group chat, whose id arrives in the fragment arguments, and offers a
 * floating button to invite friends into it. The chat is fetched once the view is ready and again
 * whenever a chat-updated broadcast for the same id arrives; each fetch replaces the stored chat,
 * hands it to the adapter and refreshes the action bar. Clicking a row opens that member's profile
 * using the stored chat's user list.
 */
package com.qualadex.vkontakte.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.adapter.ChatMemberAdapter;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.Chat;
import com.qualadex.vkontakte.attachment.RecyclerScrollController;
import com.qualadex.vkontakte.ui.DividerItemDecoration;
import com.qualadex.vkontakte.util.Navigator;
import com.qualadex.vkontakte.util.StatusIcons;
import com.qualadex.vkontakte.util.ThemeHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMembersFragment extends BaseRequestFragment implements
        RecyclerScrollController.ItemClickListener {

    /**
     * Read from the arguments under "chat_id"; it drives the request, the invite button and the
     * broadcast filter.
     */
    private long chatId;
    /**
     * Null until the first request succeeds, which leaves the subtitle empty.
     */
    private Chat chat;
    private ChatMemberAdapter adapter;
    private FloatingActionButton addButton;

    private void loadChat() {
        // Each successful reply builds a new Chat and replaces the previous one, so a refresh
        // fully resets the members the adapter shows.
        sendRequest(Session.messageRequests.getChat(chatId), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject jResponse = response.json.getJSONObject("response");
                    if (jResponse == null)
                        return;

                    chat = new Chat(jResponse);
                    adapter.setChat(chat);

                    updateTitle();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void updateTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null) {
            activity.getSupportActionBar().setTitle(R.string.chat_members);
            // The subtitle holds the chat's title once loaded and is cleared while the chat is
            // unknown.
            activity.getSupportActionBar().setSubtitle(chat == null ? null : chat.title);
            ActionBar toolbar = activity.getSupportActionBar();
            ThemeHelper.applyActionBarBackground(activity);
        }
    }

    @Override
    protected void onBroadcastReceived(Intent intent) {
        super.onBroadcastReceived(intent);

        switch (intent.getAction()) {
            case "polyglot.vk.chat.updated":
                // Refresh only when chat ID matches
                if (intent.getLongExtra("chat_id", 0) != chatId)
                    break;
                loadChat();
                break;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle bundle = getArguments();

        // The arguments must carry "chat_id"; without a bundle this line throws.
        chatId = bundle.getLong("chat_id");

        // Created ahead of the super call, so the adapter already exists when base-class code in
        // that call runs.
        adapter = new ChatMemberAdapter();

        super.onActivityCreated(savedInstanceState);

        // Runs before the chat loads, so the title appears at once and the subtitle is filled in
        // later by loadChat.
        updateTitle();

        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(adapter);

        new RecyclerScrollController(recyclerView, this);

        // The add icon is tinted with the theme background colour so it stands out on the button.
        addButton.setImageDrawable(StatusIcons.getTintedIcon(R.drawable.add, ThemeHelper.getThemeBackgroundColor()));
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Navigator.openInviteFriendsToChat(chatId);
            }
        });
        addButton.setVisibility(View.VISIBLE);
        // The first load is started here; later reloads come only from the broadcast registered
        // just below.
        loadChat();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("polyglot.vk.chat.updated");
        registerBroadcast(intentFilter);
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View itemView, int position) {
        // The position indexes chat.users directly, which assumes the adapter shows users in
        // the same order. A click needs the chat to have loaded.
        Navigator.openUser(chat.users.get(position).id, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container != null)
            container.setPadding(0, ThemeHelper.getActionBarHeight(), 0, 0);

        View view = inflater.inflate(R.layout.fragment_list_action_button, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.dataList);

        addButton = (FloatingActionButton) view.findViewById(R.id.actionButton);

        return view;
    }

}
