/*
 * Static helpers for putting clickable links into TextView text. HTML string resources are parsed,
 * and their URLSpans are swapped for UrlSpanWithListener, so a tap goes to a supplied callback
 * instead of the default URL handling. The result is set on a TextView that is set up to handle
 * link taps. Other helpers strip clickable spans or add e-mail and web links, skipping some dotted
 * words that only look like domains.
 */
package com.obrera.library.services.textspan;

import android.app.Activity;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Patterns;
import android.widget.TextView;

import com.obrera.library.widget.openlink.OpenLink;

public class SpanUtils {

    private SpanUtils() {
    }

    /**
     * Removes all clickable spans from a text.
     */
    public static CharSequence removeLinks(CharSequence s) {
        // Copying into a builder lets spans be removed without touching the input; the text stays
        // the same and only the link spans go.
        final SpannableStringBuilder buffer = new SpannableStringBuilder(s);
        for (ClickableSpan span : buffer.getSpans(0, s.length(), ClickableSpan.class)) {
            buffer.removeSpan(span);
        }
        return buffer;
    }

    public static void setHtmlWithLinks(final Activity activity, final TextView textView, final OpenLink openLink, @StringRes final int stringId) {
        setHtmlWithLinks(activity, textView, openLink, stringId, false);
    }

    public static void setHtmlWithLinks(final Activity activity, final TextView textView, final OpenLink openLink, @StringRes final int stringId, final boolean linkColorAsText) {
        // Every link in the resource goes to openLink with this activity. No color is passed, so
        // linkColorAsText decides whether links keep the link color.
        final UrlSpanWithListener.OnClickListener onClickListener = url -> openLink.open(activity, url);
        final CharSequence charSequence = setClickListenersOnLinks(textView.getContext().getString(stringId), onClickListener, null, false, linkColorAsText);
        setTextWithLinks(textView, charSequence);
    }

    public static void setTextWithLinks(final TextView textView, final CharSequence... parts) {
        // The link movement method makes spans respond to taps. Mask 0 keeps the TextView from
        // running its own autolink pass, which would add its own URL spans over the custom ones.
        textView.setLinksClickable(true);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        textView.setAutoLinkMask(0);

        // Zero parts clears the text, one part is set as it is, and several parts are joined with
        // their spans kept.
        if (parts.length <= 1) {
            textView.setText(parts.length == 0 ? null : parts[0]);
        } else {
            SpannableStringBuilder builder = new SpannableStringBuilder();

            for (CharSequence part : parts) {
                builder.append(part);
            }

            textView.setText(builder);
        }
    }

    public static CharSequence setClickListenersOnLinks(final CharSequence string, final UrlSpanWithListener.OnClickListener onClickListener, final Integer color, final boolean p5dLinksOnly) {
        return setClickListenersOnLinks(string, onClickListener, color, p5dLinksOnly, false);
    }

    /**
     * For a String argument, Java picks this overload over the CharSequence one, so the text is
     * parsed as HTML. A non-String CharSequence is used as it is.
     */
    public static CharSequence setClickListenersOnLinks(final String string, final UrlSpanWithListener.OnClickListener onClickListener, final Integer color, final boolean p5dLinksOnly) {
        return setClickListenersOnLinks(string, onClickListener, color, p5dLinksOnly, false);
    }

    public static CharSequence setClickListenersOnLinks(final String string, final UrlSpanWithListener.OnClickListener onClickListener, final Integer color, final boolean p5dLinksOnly, final boolean linkColorAsText) {
        return setClickListenersOnLinks(Html.fromHtml(string), onClickListener, color, p5dLinksOnly, linkColorAsText);
    }

    public static CharSequence setClickListenersOnLinks(final CharSequence string, final UrlSpanWithListener.OnClickListener onClickListener, final Integer color, final boolean p5dLinksOnly, final boolean linkColorAsText) {
        final SpannableStringBuilder buffer = new SpannableStringBuilder(string);

        for (URLSpan span : buffer.getSpans(0, string.length(), URLSpan.class)) {
            if (!p5dLinksOnly || span.getURL() != null && span.getURL().startsWith("p5d://")) {
                buffer.setSpan(new UrlSpanWithListener(span.getURL(), onClickListener, color, linkColorAsText), buffer.getSpanStart(span), buffer.getSpanEnd(span), buffer.getSpanFlags(span));
                buffer.removeSpan(span);
            }
        }
        return buffer;
    }

    public static CharSequence addWebAndMailToLinks(final CharSequence text) {
        final SpannableString buffer = new SpannableString(text);
        // E-mail links are added first, then web URLs are added through a filter.
        Linkify.addLinks(buffer, Linkify.EMAIL_ADDRESSES);

        Linkify.addLinks(buffer, Patterns.WEB_URL, null, new Linkify.MatchFilter() {
            // A match of exactly two dot-separated parts is refused if its second part, in lower
            // case, is one of these: "photo.PNG" or "run.sh" is not linked, while "example.com"
            // and "a.b.png" are.
            final String[] ignorePrefixes = new String[]{"png", "jpg", "sh", "sub", "guess"};

            @Override
            public boolean acceptMatch(CharSequence cs, int start, int end) {
                String[] parts = cs.subSequence(start, end).toString().split("\\.");
                if (parts.length == 2) {
                    for (String ignorePrefix : ignorePrefixes) {
                        if (ignorePrefix.equals(parts[1].toLowerCase())) {
                            return false;
                        }
                    }
                }
                return true;
            }
        }, null);

        return buffer;
    }
}
