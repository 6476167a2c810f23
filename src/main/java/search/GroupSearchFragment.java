/*
 * Searches communities through BaseSearchFragment, turning each Group2 result into a row with
 * photo, name and a type or date line. An empty query with no filters requests suggested groups
 * for a fixed id list instead of a search. Any other case searches with the given offset and
 * filters. Results are cached under "search_groups", and a tap opens the group through Navigator.
 */
package search;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.adapter.DataAdapter;
import api.ApiRequest;
import api.DateFormatter;
import api.Session;
import app.vk.model.Group2;
import app.ui.ImageHelper;
import app.ui.Navigator;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class GroupSearchFragment extends BaseSearchFragment<Group2> {

	@Override
	public void H0(Bundle savedInstanceState) {

		// Assigned before super.H0, which may at once fill the adapter from cache or start a
		// request.
		adapter = new GroupsAdapter();

		super.H0(savedInstanceState);
		// Read only when the filter menu item is tapped, so creating it after the base setup is
		// enough.
		optionsFragment = new GroupSearchOptionsFragment();
	}

	@Override
	protected ApiRequest createRequest(final String query, final int offset, JSONObject filters) {

		// JSONObject.names() returns null for an empty object, so this branch means no query text
		// and no filters. Because the query is empty, BaseSearchFragment never asks for further
		// pages of these suggestions.
		if (TextUtils.isEmpty(query) && filters.names() == null) {
			List<Long> groupIds = new ArrayList<>();
			groupIds.add(75778350L);
			return Session.groups.getSuggestedGroups(groupIds);
		}
		else {
			return Session.groups.searchGroups(query, offset, filters);
		}
	}

	@Override
	public void onItemClick(RecyclerView parent, View view, int position) {
		Navigator.openGroup(adapter.f(position));
	}

	@Override
	protected String getCacheKey() {
		return "search_groups";
	}

	@Override
	protected Class<Group2> getItemClass() {
		return Group2.class;
	}

	private static class GroupsAdapter extends DataAdapter<Group2> {

		@Override
		public RecyclerView.ViewHolder createContentHolder(ViewGroup parent, int dataType) {
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_group, parent, false);
			return new GroupViewHolder(view);
		}

		@Override
		public void bindContent(RecyclerView.ViewHolder viewHolder, Group2 group) {

            GroupViewHolder holder = (GroupViewHolder) viewHolder;

			// Loads photo100 into the photo view, with corners rounded by the m_size_4 dimension.
			q0.i_2.w(Program.getAppContext())
					.z(group.photo100)
					.l(w0.b_2.SOURCE)
					.y(new ImageHelper.RoundedCornersTransform(Program.getPixelDimen(R.dimen.m_size_4)))
					.o(holder.photo);

			holder.name.setText(group.name);

			// Events show their formatted start date in the status line. All other types show
			// their type label.
			if (group.type == Group2.GroupType.event) {
				holder.status.setText(DateFormatter.formatDate(group.startDate));
			}
			else {
				holder.status.setText(group.getTypeLabel());
			}
		}

		private static class GroupViewHolder extends RecyclerView.ViewHolder {

			final ImageView photo;
			final TextView name;
			final TextView status;

			public GroupViewHolder(View itemView) {
				super(itemView);

				photo = itemView.findViewById(R.id.photo);
				name = itemView.findViewById(R.id.name);
				status = itemView.findViewById(R.id.status);
			}
		}
	}
}
