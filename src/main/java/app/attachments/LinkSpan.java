/*
 * A clickable span that opens its URL through LinkParser.handleLink and, when a source post is
 * attached, reports the click for that post to AdsTracker.
 */
package app.attachments;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import app.ui.ThemeColors;
import app.vk.model.Post;

public class LinkSpan extends ClickableSpan {

    private String url;
    private String sourceText;
    private Post source;

    public LinkSpan(String url) {
        super();
        this.url = url;
    }

    public void setSource(Post source, String sourceText) {
        this.source = source;
        this.sourceText = sourceText;
    }

    @Override
    public void onClick(View view) {
        LinkParser.handleLink(url);

        if (source != null) {
            AdsTracker.ImpressionTracker.trackClickPostLink(source);
            AdsTracker.ClickTracker.trackLinkClick(source, sourceText);
        }
    }

    /**
     * Only the color is set and super is not called, so the link is drawn without the default
     * underline.
     */
    @Override
    public void updateDrawState(TextPaint paint) {
        paint.setColor(ThemeColors.accentColor());
    }

}
