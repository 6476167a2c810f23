/*
 * Performs the popup-menu action picked for a feed item, using the adapter and item held by the
 * MenuClickListener that opened the menu. The copy actions write to the clipboard and show a
 * toast; hide and report go to the adapter, which removes the item once the API responds.
 */
package com.qualadex.vkontakte.adapter;

import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import com.qualadex.vkontakte.Program;
import com.qualadex.vkontakte.R;
import com.qualadex.vkontakte.text.TextFormatter;

class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final MenuClickListener menuClickListener;

    MenuItemClickListener(MenuClickListener menuClickListener) {
        this.menuClickListener = menuClickListener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.copyToClipboard:
                // The full post text is run through linkify, and the result is turned into a
                // String before it goes to the clipboard.
                Program.copyToClipboard("post_text", TextFormatter.linkify(menuClickListener.item.post.getFullText()).toString());
                Program.toast(R.string.text_copied);
                break;
            case R.id.hide:
                menuClickListener.adapter.hideNews(menuClickListener.item);
                break;
            case R.id.report:
                menuClickListener.adapter.reportNews(menuClickListener.item);
                break;
            case R.id.copyLink:
                Program.copyToClipboard("post", menuClickListener.item.post.getWallUrl());
                Program.toast(R.string.link_copied);
                break;
        }

        // Ids with no case fall through with no action, and false is returned in every case.
        return false;
    }
}
