/*
 * A clickable text span that hands its stored URL to LinkHandler.openLink. When bound to a feed
 * item, it also logs the click through AdsManager's cache and news trackers. It draws its text in
 * the theme accent color.
 */
package com.qualadex.vkontakte.attachment;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.qualadex.vkontakte.api.model.FeedItem;
import com.qualadex.vkontakte.util.ThemeColors;

public class LinkSpan extends ClickableSpan {
    private String url;
    private FeedItem listener;
    private String sourceText;

    public LinkSpan(String url) {
        this.url = url;
    }

    /**
     * Optional: without bind, clicks only open the link. sourceText is the matched text that the
     * tracker records.
     */
    public void bind(FeedItem listener, String sourceText) {
        this.listener = listener;
        this.sourceText = sourceText;
    }

    @Override
    public void onClick(View widget) {
        LinkHandler.openLink(url);
        if (listener != null) {
            AdsManager.CacheHelper.logClickPostLink(listener);
            AdsManager.NewsTracker.logLinkClick(listener, sourceText);
        }
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base class is not called, so the text gets the accent color but not the base class's
        // default link styling such as the underline.
        ds.setColor(ThemeColors.getAccentColor());
    }
}
