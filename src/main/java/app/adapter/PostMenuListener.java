/*
 * Opens the per-entry popup menu. Both copy actions show only for entries of type "post", and
 * copying text also needs the post to have text; report shows only for ads. Item clicks go to
 * PostMenuItemListener, which reaches back through the adapter and post kept here.
 */
package app.adapter;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.qualadex.vkontakte.R;

import api.Session;
import app.vk.model.Post;

class PostMenuListener implements View.OnClickListener {
	final NewsFeedAdapter adapter;
	final Post post;

	@Override
	public void onClick(View v) {
		PopupMenu menu = new PopupMenu(Session.getContext(), v);
		menu.inflate(R.menu.popup_news_menu);
		menu.getMenu().findItem(R.id.copyToClipboard).setVisible("post".equals(post.type) && post.post.hasText());
		menu.getMenu().findItem(R.id.copyLink).setVisible("post".equals(post.type));
		menu.getMenu().findItem(R.id.report).setVisible(post.isAds());
		menu.setOnMenuItemClickListener(new PostMenuItemListener(this));

		menu.show();
	}

	PostMenuListener(NewsFeedAdapter adapter, Post post) {
		this.adapter = adapter;
		this.post = post;
	}
}
