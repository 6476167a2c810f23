/*
 * Shows the members of a chat, opening a user page on tap and the invite screen from the action
 * button. loadChat fetches the chat, stores it in the chat field, hands it to the adapter and then
 * refreshes the toolbar subtitle with the chat title. A broadcast receiver registered for
 * "polyglot.vk.chat.updated" repeats the load when the broadcast names this chat, so the list
 * follows changes made elsewhere.
 */
package app.fragments;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import app.adapter.ChatMemberAdapter;
import app.attachments.RecyclerScrollHelper;
import com.qualadex.vkontakte.app.decoration.SpacingDecoration;
import app.ui.DrawableCache;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.Chat;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatMembersFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener{

    /**
     * Taken from the "chat_id" argument; used for the request, the invite screen and filtering
     * update broadcasts.
     */
    private long chatId;

    private RecyclerScrollHelper pagination;
    private ChatMemberAdapter chatAdapter;

    /**
     * Null until the first load succeeds, so the subtitle stays empty until then.
     */
    private Chat chat;
    private FloatingActionButton actionButton;

    private void setupToolbar(){
        AppCompatActivity activity = ((AppCompatActivity) getActivity());
        if(activity != null){
            activity.getSupportActionBar().setTitle(R.string.chat_members);
            activity.getSupportActionBar().setSubtitle(chat==null?null : chat.title);
            activity.getSupportActionBar();
            ThemeUtils.getActionBarDrawable(activity);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        chatId = getArguments().getLong("chat_id");
        chatAdapter = new ChatMemberAdapter();
        super.onActivityCreated(savedInstanceState);
        setupToolbar();

        recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        recyclerView.setAdapter(chatAdapter);
        pagination = new RecyclerScrollHelper(recyclerView, this);
        // The button gets a person-add icon tinted with the primary text color and is made visible
        // only after its click handler is set.
        actionButton.setImageDrawable(DrawableCache.getTintedDrawable(R.drawable.ic_person_add, ThemeUtils.getPrimaryTextColor()));
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.openChatInvite(chatId);
            }
        });
        actionButton.setVisibility(View.VISIBLE);
        // The first load starts before the receiver is registered; after that, update broadcasts
        // for this chat trigger reloads.
        loadChat();
        IntentFilter f = new IntentFilter();
        f.addAction("polyglot.vk.chat.updated");
        registerReceiver(f);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container != null)
            container.setPadding(0, ThemeUtils.getActionBarHeight(),0,0);
        View root = inflater.inflate(R.layout.fragment_list_action_button, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
        actionButton = (FloatingActionButton) root.findViewById(R.id.actionButton);
        return root;
    }

    @Override
    protected void onIntentReceived(Intent intent) {
        super.onIntentReceived(intent);
        String action = intent.getAction();
        switch (action){
            case "polyglot.vk.chat.updated":
                // A missing chat_id extra reads as 0, which only matches a chat id of 0.
                if(intent.getLongExtra("chat_id", 0) == chatId)
                    loadChat();
                break;
        }
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        // Looks up the member in chat.users of the last loaded chat by the clicked position.
        Navigator.openUser(chat.users.get(position).id, false);
    }

    private void loadChat(){
        addRequest(Session.messages.getChat(chatId), new ApiRequest.ApiCallback(){

            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONObject o = response.json.getJSONObject("response");
                    if(o==null)
                        return;
                    // Each successful load replaces the chat, so the adapter and subtitle show the
                    // newest member list and title.
                    chat = new Chat(o);
                    chatAdapter.setChat(chat);
                    setupToolbar();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
