/*
 * Shows a refreshable post list for one owner, titled as suggested news when filter is "suggests"
 * and as postponed posts otherwise, with owner and filter taken from the fragment arguments.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.qualadex.vkontakte.R;

public class ServicePostsFragment extends BaseListFragment2 {
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		AppCompatActivity host = (AppCompatActivity) B();
		if (host == null) return;

		if ("suggests".equals(filter)) {
			host.I().A(R.string.title_suggested_news);
		} else {
			host.I().A(R.string.title_postponed);
		}
		host.I().z(null);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The arguments are read before super.onCreate, so ownerId and filter are already set
		// during the base class's onCreate.
		Bundle args = G();
		ownerId = args.getLong("owner_id");
		filter = args.getString("filter");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_list_refresh, container, false);
		return v;
	}

	@Override
	protected String getCacheKey() {
		// Filter "suggests" with owner 42 gives "service_posts_suggests42".
		return "service_posts_" + filter + ownerId;
	}
}
