/*
 * Lists the current user's friends with birthday data, shown at once from the file cache and then
 * refreshed from the API. Both paths pass the user list to BirthdayAdapter.setBirthdays, which
 * returns a position the list is then scrolled to. The action bar shows the title and today's
 * date, and scrolling moves the toolbar along with the list.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.ApiRequest;
import com.qualadex.vkontakte.api.ApiResponse;
import com.qualadex.vkontakte.api.Session;
import app.adapter.BirthdayAdapter;
import app.attachments.RecyclerScrollHelper;
import app.cache.CacheManager;
import com.qualadex.vkontakte.app.decoration.SpacingDecoration;
import app.ui.Navigator;
import app.ui.ThemeUtils;
import app.vk.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BirthdaysFragment extends BaseFragment implements RecyclerScrollHelper.OnItemClickListener,
        RecyclerScrollHelper.OnScrollPositionListener {


    /**
     * Created in onCreate so it exists before onActivityCreated pads and fills it.
     */
    private BirthdayAdapter birthdayAdapter;
    private RecyclerScrollHelper pagination;
    private View toolbar;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        if(activity!=null) {
            ActionBar actionBar = activity.getSupportActionBar();
            if(actionBar != null) {
                actionBar.setTitle(R.string.title_birthdays);
                // Formatted in the configuration locale as day and full month name, e.g. "5
                // March"; it is set once when the fragment is attached to its activity.
                SimpleDateFormat formatter = new SimpleDateFormat("d MMMM", getResources().getConfiguration().locale);
                actionBar.setSubtitle(formatter.format(new Date()));
            }
            ThemeUtils.getActionBarDrawable(activity);
            toolbar = activity.findViewById(R.id.toolbar);
            birthdayAdapter.adjustListPadding(toolbar, null, null);
        }
        recyclerView.addItemDecoration(new SpacingDecoration(getActivity(), 1));
        recyclerView.setLayoutManager(new LinearLayoutManager(Program.getAppContext()));
        // The cached list is applied before the adapter is attached, then the list scrolls to the
        // position setBirthdays returned.
        int scrollPosition =  birthdayAdapter.setBirthdays(CacheManager.getFileCache().get(buildCacheKey(), User.class));
        recyclerView.setAdapter(birthdayAdapter);
        recyclerView.scrollToPosition(scrollPosition);
        pagination = new RecyclerScrollHelper(recyclerView, this);
        // A network refresh runs on every creation, whether or not the cache had data.
        loadBirthdays();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        birthdayAdapter = new BirthdayAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(container != null)
            container.setPadding(0,0,0,0);
        View root = inflater.inflate(R.layout.fragment_list, container, false);
        recyclerView = (RecyclerView) root.findViewById(R.id.dataList);
        return root;
    }

    @Override
    public void onItemClick(RecyclerView recyclerView, View view, int position) {
        Navigator.openUser(birthdayAdapter.getItemId(position), false);
    }

    @Override
    public void onScrolled(int dX, int dY, boolean canScroll) {
        // The toolbar stays null when no activity was present, and scroll events are then ignored.
        if(toolbar == null)
            return;
        RecyclerScrollHelper.translateHeader(toolbar, null, dY, canScroll);
    }

    private String buildCacheKey(){
        // Keyed by the signed-in user, so different accounts do not share a cached list.
        return "birthdays" + Session.getUserId();
    }

    private void loadBirthdays(){
        // Only the photo_100 and bdate fields are requested for each friend.
        addRequest(Session.friends.getFriends(Session.getUserId(), "photo_100,bdate"), new ApiRequest.ApiCallback() {
            @Override
            public void onSuccess(ApiResponse response) {
                try {
                    JSONArray arr = response.json.getJSONObject("response")
                            .optJSONArray("items");
                    // A response without items leaves the cached list on screen.
                    if(arr==null)
                        return;
                    List<User> friends = new ArrayList<>();
                    for(int i = 0; i< arr.length(); i++){
                        friends.add(new User(arr.getJSONObject(i)));
                    }
                    // The fresh list replaces the cached one, then the adapter is refilled and the
                    // list scrolled just as in onActivityCreated.
                    CacheManager.getFileCache().put(buildCacheKey(), friends);
                    int scrollPosition = birthdayAdapter.setBirthdays(friends);
                    recyclerView.scrollToPosition(scrollPosition);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}
