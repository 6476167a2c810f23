/*
 * Carries out the chosen popup action. Hide and report are passed to the adapter for the stored
 * post. The two copy actions put the post's text or link on the clipboard and confirm with a
 * toast.
 */
package app.adapter;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;

import app.attachments.LinkParser;

class PostMenuItemListener implements PopupMenu.OnMenuItemClickListener {
	final PostMenuListener listener;

	@Override
	public boolean onMenuItemClick(final MenuItem menuItem) {
		switch (menuItem.getItemId()) {
			case R.id.hide:
				listener.adapter.hidePost(listener.post);
				break;

			case R.id.report:
				listener.adapter.reportPost(listener.post);
				break;

			case R.id.copyToClipboard:
				// The text goes through LinkParser.linkify and is then turned into a plain string
				// before it is copied.
				Program.copyToClipboard("post_text", LinkParser.linkify(listener.post.post.getText()).toString());
				Program.showToastResource(R.string.text_copied);
				break;

			case R.id.copyLink:
				Program.copyToClipboard("post", listener.post.post.getUrl());
				Program.showToastResource(R.string.link_copied);
				break;
		}

		// Returns false for every item, including handled ones. Ids with no matching case do
		// nothing.
		return false;
	}

	PostMenuItemListener(PostMenuListener listener) {
		this.listener = listener;
	}
}
