/*
 * URLSpan that passes a tap to a callback instead of opening the URL. It draws the link
 * underlined, in an explicit color if one is given, otherwise in the paint's link color, or in the
 * surrounding text color when linkColorAsText is set.
 */
package com.obrera.library.services.textspan;

import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

public class UrlSpanWithListener extends URLSpan {
    private final boolean linkColorAsText;
    private final OnClickListener listener;
    private final Integer linkColor;

    public interface OnClickListener {
        void onClick(String url);
    }

    public UrlSpanWithListener(String url, OnClickListener onClickListener, Integer color, boolean linkColorAsText) {
        super(url);
        this.linkColorAsText = linkColorAsText;
        this.listener = onClickListener;
        this.linkColor = color;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(true);
        // An explicit color wins. Otherwise linkColorAsText leaves the paint color as it is, so
        // the link matches the text.
        if (this.linkColor != null) {
            ds.setColor(this.linkColor);
        } else if (!linkColorAsText) {
            ds.setColor(ds.linkColor);
        }
    }

    @Override
    public void onClick(View view) {
        // The base URLSpan onClick is never called, so with a null listener a tap does nothing.
        if (listener != null) {
            listener.onClick(getURL());
        }
    }
}
