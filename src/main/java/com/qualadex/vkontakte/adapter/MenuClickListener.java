/*
 * Opens the popup menu for one feed item and shows only the actions that fit that item. The chosen
 * entry is handled by MenuItemClickListener, which reads the adapter and item back from this
 * listener's fields.
 */
package com.qualadex.vkontakte.adapter;

import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.api.Session;
import com.qualadex.vkontakte.api.model.FeedItem;

class MenuClickListener implements View.OnClickListener {
    final NewsFeedAdapter adapter;
    final FeedItem item;

    MenuClickListener(NewsFeedAdapter adapter, FeedItem item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(Session.getCurrentActivity(), v);
        popup.inflate(R.menu.popup_news_menu);
        // Copy text needs a post that has text, copy link needs only a post, and report shows only
        // for ads. Entries not set here keep the visibility from the menu resource.
        popup.getMenu().findItem(R.id.copyToClipboard)
                .setVisible("post".equals(item.type) && item.post.hasText());
        popup.getMenu().findItem(R.id.copyLink)
                .setVisible("post".equals(item.type));
        popup.getMenu().findItem(R.id.report)
                .setVisible(item.isAd());
        popup.setOnMenuItemClickListener(new MenuItemClickListener(MenuClickListener.this));
        popup.show();
    }
}
