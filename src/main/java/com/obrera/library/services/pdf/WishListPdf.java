/*
 * Renders a wish list as a PDF of 595 by 841 point pages. build runs buildInternal twice: a dry
 * pass without a document only counts pages, and a second pass lays out fixed-height rows. A new
 * page, with logo, date, header text and column titles, starts whenever the next row would not
 * fit, and each page closes with footer text numbered against the total. Row icons load
 * synchronously, one row at a time. The scratch rectangles and the PaintHelper's named paints are
 * shared by all drawing calls.
 */
package com.obrera.library.services.pdf;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfDocument;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.manager.builtin.ItemWishList;
import com.obrera.library.services.Fonts;
import com.obrera.library.services.Image;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.services.utility.RxUtils;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;

import rx.Observable;
import rx.Subscriber;

/**
 * PdfDocument exists from API level 19, hence the KitKat target.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class WishListPdf {

    /**
     * Drawn size of the link icon in a row; its bitmap is rendered at 28, twice this size.
     */
    private final int iconLinkSize = 14;
    private final Point page = new Point(595, 841);
    /**
     * The page inset by 26 on each side: 543 wide and 789 high. It is each page's content rect,
     * and the drawing code uses coordinates from 0 up to its width and height.
     */
    private final Rect boundsContent;
    /**
     * Scratch rectangles reused by several drawing methods, so their contents only last until the
     * next such call.
     */
    private final Rect rectTemp = new Rect();
    private final Rect rectTemp2 = new Rect();
    private final float paddingRight = 12f;
    /**
     * Widths of the title, count and SKU columns, in that order, matching tableColumnTitles.
     */
    private final float[] tableColumns;
    private final String[] tableColumnTitles;
    private final String website;
    private final String textHeader;
    private final String textFooterPaging;
    private final String textPageLastLine;
    private final ItemManager itemManager;
    private final Formatter formatter;
    private final Bitmap logo;
    private final Bitmap iconLink;
    private final PaintHelper helper;
    private final ItemWishList[] list;

    public WishListPdf(
        final Context context,
        final ApplicationConfiguration config,
        final Drawable iconLink,
        final ItemManager itemManager,
        final Formatter formatter,
        final ItemWishList[] list
    ) {
        this.tableColumnTitles = new String[] {
            context.getString(R.string.pdf_wishlist_table_column_0),
            context.getString(R.string.pdf_wishlist_table_column_1),
            context.getString(R.string.pdf_wishlist_table_column_2),
        };
        this.website = context.getString(R.string.pdf_wishlist_link);

        final String title = context.getString(R.string.pdf_wishlist_title);
        // An empty title or website gives empty header or last-line text instead of a format
        // filled with an empty value.
        this.textHeader = title.isEmpty() ? "" : context.getString(R.string.pdf_wishlist_header, title);
        this.textPageLastLine = website.isEmpty() ? "" : context.getString(R.string.pdf_wishlist_page_last_line, website);
        this.textFooterPaging = context.getString(R.string.pdf_wishlist_footer_paging);

        this.boundsContent = new Rect(0, 0, page.x, page.y);
        boundsContent.inset(26, 26);

        // The title column takes the remaining width: 543 - 12 - 30 - 102 = 399, so the columns
        // end at 399, 429 and 531.
        this.tableColumns = new float[] {
            boundsContent.width() - paddingRight - 30f - 102f,
            30f,
            102f,
        };

        this.itemManager = itemManager;
        this.formatter = formatter;
        this.list = list;

        // The logo is rasterised once at 758 by 256 and scaled into a 96 by 32 box in every page
        // header.
        logo = Image.createBitmap(758, 256, Bitmap.Config.ARGB_8888);
        drawOntoBitmap(logo, ContextCompat.getDrawable(context, R.drawable.logo_pdf));

        // Links appear only with a supplied icon and the configuration enabled; a null iconLink
        // switches rows to the title-only layout.
        if (iconLink != null && config.enableWishlistPdfLinks()) {
            drawOntoBitmap(this.iconLink = Image.createBitmap(28, 28, Bitmap.Config.ARGB_8888), iconLink);
        } else {
            this.iconLink = null;
        }

        // Each alias may be registered once, since add throws on a duplicate.
        this.helper = new PaintHelper(context)
            .addTextPaint("text_header", "Roboto-Medium.ttf", 10f)
            .addTextPaint("text_footer", "Roboto-Regular.ttf", 9f)
            .addTextPaint("text_table_header", "Roboto-Light.ttf", 12f)
            .addTextPaint("text", "Roboto-Regular.ttf", 11f)
            .addTextPaint("text_page_last_line", "Roboto-Medium.ttf", 8f)
        ;
    }

    /**
     * Fills the bitmap with the drawable, then restores the drawable's old bounds so it is not
     * left resized.
     */
    private void drawOntoBitmap(final Bitmap bitmap, final Drawable drawable) {
        final Rect boundsOld = drawable.getBounds();
        drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        drawable.draw(new Canvas(bitmap));
        drawable.setBounds(boundsOld);
    }

    /**
     * Emits the finished document once and completes, or passes any failure to onError.
     */
    public Observable<PdfDocument> build() {
        return RxUtils.background(new Observable.OnSubscribe<PdfDocument>() {
            @Override
            public void call(final Subscriber<? super PdfDocument> subscriber) {
                try {
                    final PdfDocument pdf = new PdfDocument();
                    // the inner pass without a document only counts the pages
                    buildInternal(pdf, buildInternal(null, 0));
                    subscriber.onNext(pdf);
                    subscriber.onCompleted();

                } catch (final Throwable e) {
                    subscriber.onError(e);
                }
            }
        });
    }

    /**
     * With pdf null it only simulates pagination and returns pages plus the number of page starts.
     * With a document it draws and returns pages unchanged. Both passes use the same break rule,
     * so the counts agree.
     */
    private int buildInternal(final PdfDocument pdf, int pages) throws Throwable {
        final String date = formatter.date(new Date());

        int top = 0;
        int pageNumber = 1;
        // Space kept free below the table.
        int margins = 36;

        PdfDocument.Page page = null;
        Canvas canvas = null;

        // 789 - 36 = 753: rows may not extend past this y.
        final int tableBottom = boundsContent.height() - margins;

        final int tableRowHeight = 62;

        for (int i = 0; i < list.length; i++) {
            // A page starts at the first row, or when another row plus margin would pass 753. Rows
            // begin at 96 + 34 = 130, and a break happens once top exceeds 655. So tops 130, 192,
            // ..., 626 give 9 rows, and at 688 a new page starts.
            if (i == 0 || (top + tableRowHeight + margins > tableBottom)) {
                if (pdf == null) {
                    pages += 1;
                } else {
                    // Closes the previous page first; on the first row there is none, and
                    // finishPage ignores null.
                    finishPage(pdf, page);

                    page = createPage(pdf, pageNumber++);
                    canvas = page.getCanvas();

                    createPageHeader(canvas, date);
                    createTableHeader(canvas, 96, 34);
                }
                top = 96 + 34;
            }
            if (pdf != null) {
                // rowNumber is the overall list index, so the row shading alternates across page
                // breaks.
                createTableRow(canvas, i, top, tableRowHeight, list[i]);
            }
            top += tableRowHeight;

            // After a page's last row (the list's end, or the row before a break, by the same test
            // as at the loop's top), the closing line goes under the table, and the footer shows
            // the website and the paging.
            if (pdf != null && (i == list.length - 1 || (top + tableRowHeight + margins > tableBottom))) {
                helper.drawTextLine(canvas, "text_page_last_line", 0, top + 10, boundsContent.width(), 0, PaintHelper.ALIGN_LEFT_TOP, textPageLastLine);
                helper.drawTextLine(canvas, "text_footer", 0, 0, boundsContent.width(), boundsContent.height() - 4, PaintHelper.ALIGN_LEFT_BOTTOM, website);
                // textFooterPaging is a format taking the current page and the total from the
                // counting pass.
                helper.drawTextLine(canvas, "text_footer", 0, 0, boundsContent.width(), boundsContent.height() - 4, PaintHelper.ALIGN_RIGHT_BOTTOM, String.format(Locale.getDefault(), textFooterPaging, page.getInfo().getPageNumber(), pages));
            }
        }

        // Closes the final page. With an empty list no page was started, so the document stays
        // empty and the count is 0.
        finishPage(pdf, page);

        return pages;
    }

    private PdfDocument.Page createPage(final PdfDocument pdf, final int number) {
        // Pages are numbered from 1, with boundsContent as the content rect.
        return pdf.startPage(new PdfDocument.PageInfo.Builder(page.x, page.y, number).setContentRect(boundsContent).create());
    }

    private void createPageHeader(final Canvas canvas, final String date) {
        // The whole logo bitmap is scaled into a 96 by 32 box one unit below the top.
        rectTemp2.set(0, 0, logo.getWidth(), logo.getHeight());
        rectTemp.set(0, 1, 96, 33);
        canvas.drawBitmap(logo, rectTemp2, rectTemp, null);

        // The date's baseline sits at 33, right aligned 12 units in from the right edge.
        helper.drawTextLine(canvas, "text_header", 0, 0, boundsContent.width() - paddingRight, 33, PaintHelper.ALIGN_RIGHT_BOTTOM, date);
        // A thin line at 49.7 splits the logo row from the header text, which hangs from 56.25.
        drawSeparator(canvas, 49.7f, 0.5f);
        helper.drawTextLine(canvas, "text_header", 0, 56.25f, boundsContent.width(), 0, PaintHelper.ALIGN_LEFT_TOP, textHeader);
    }

    private void createTableHeader(final Canvas canvas, final int top, final int height) {
        final float bottom = top + height;
        // All column titles share a baseline 8.6 above the bottom of the table header. The first
        // is left aligned, and the other two are right aligned to their column ends.
        final float textBottom = bottom - 8.6f;

        helper.drawTextLine(canvas, "text_table_header", 0, 0, tableColumns[0], textBottom, PaintHelper.ALIGN_LEFT_BOTTOM, tableColumnTitles[0]);
        helper.drawTextLine(canvas, "text_table_header", 0, 0, tableColumns[0] + tableColumns[1], textBottom, PaintHelper.ALIGN_RIGHT_BOTTOM, tableColumnTitles[1]);
        helper.drawTextLine(canvas, "text_table_header", tableColumns[0] + tableColumns[1], 0, tableColumns[0] + tableColumns[1] + tableColumns[2], textBottom, PaintHelper.ALIGN_RIGHT_BOTTOM, tableColumnTitles[2]);

        drawSeparator(canvas, bottom, 0.4f);
    }

    // blocks until the icon has been loaded or has failed to load
    private BitmapTarget loadItemIcon(final ItemWishList item, final int size) {
        // Two parties meet here: this thread and the load callback, and whichever arrives first
        // waits for the other. A failure calls onLoadSuccess(null), so both outcomes release the
        // wait; interruptions and barrier errors are ignored.
        final CyclicBarrier barrier = new CyclicBarrier(2);
        final BitmapTarget target = new BitmapTarget() {
            @Override
            public void onLoadSuccess(Bitmap bitmap) {
                try { barrier.await(); } catch (Exception e) {}
            }
            @Override
            public void onLoadFailed(Throwable e) {
                onLoadSuccess(null);
            }
        };

        itemManager.getIcon(item.getItemId(), target, size);

        // Waits until the callback has also reached the barrier.
        try { barrier.await(); } catch (Exception e) {}

        return target;
    }

    private void createTableRow(final Canvas canvas, final int rowNumber, final int top, final int rowHeight, final ItemWishList wl) {
        final String title = wl.getTitle();
        final String count = String.valueOf(wl.getCount());
        final String sku = wl.getSku();

        final Rect boundsRow = new Rect(0, top, boundsContent.width(), top + rowHeight);
        // 62 - 32 = 30 units square, loaded at 60 for sharper output, and drawn at x 8, centred
        // vertically in the row.
        final int iconSize = boundsRow.height() - 32;

        final BitmapTarget iconHolder = loadItemIcon(wl, iconSize * 2);

        // Odd indices, the second, fourth and so on, get a light grey band behind the row.
        if (rowNumber % 2 == 1) {
            final Paint paintBackground = new Paint();
            paintBackground.setStyle(Paint.Style.FILL);
            paintBackground.setColor(0xffebebeb);
            canvas.drawRect(boundsRow, paintBackground);
        }

        // A failed load leaves no bitmap, and drawBitmap then skips the icon.
        drawBitmap(canvas, iconHolder.getBitmap(), 8, boundsRow.centerY() - iconSize / 2, iconSize);
        iconHolder.dispose();

        // The title starts after the icon: 62 - 30 + 16 = 48.
        final float columnCountLeft = boundsRow.height() - iconSize + 16;

        // The count is right aligned in 399..429, and the SKU in 437..531, 8 units clear of the
        // count column.
        helper.drawTextLine(canvas, "text", tableColumns[0], boundsRow.top, tableColumns[0] + tableColumns[1], boundsRow.bottom, PaintHelper.ALIGN_RIGHT_MIDDLE, count);
        helper.drawTextLine(canvas, "text", tableColumns[0] + tableColumns[1] + 8f, boundsRow.top, tableColumns[0] + tableColumns[1] + tableColumns[2], boundsRow.bottom, PaintHelper.ALIGN_RIGHT_MIDDLE, sku);

        final String url = wl.getUrl();

        // With links, the title goes above the row's centre and the link icon plus URL below it.
        // Both texts are ellipsized to end at the title column's edge (399), and the URL starts 14
        // + 4 units further right, at 66.
        if (iconLink != null && url != null) {
            final float columnIndexLeft = columnCountLeft + iconLinkSize + 4;
            final Paint textPaint = helper.get("text");
            final String textLink = TextUtils.ellipsize(url, (TextPaint) textPaint, tableColumns[0] - columnIndexLeft, TextUtils.TruncateAt.END).toString();
            final String textTitle = TextUtils.ellipsize(title, (TextPaint) textPaint, tableColumns[0] - columnCountLeft, TextUtils.TruncateAt.END).toString();
            // Bounds of the full URL set the link baseline: the row centre plus 4, plus the text
            // height.
            textPaint.getTextBounds(url, 0, url.length(), rectTemp);

            final int linkOffsetY = (boundsRow.centerY() + 4) + rectTemp.height();

            // The icon's bottom lines up with the lowest ink of the URL text.
            drawBitmap(canvas, iconLink, (int) columnCountLeft, ((linkOffsetY + rectTemp.bottom) - iconLinkSize), iconLinkSize);
            canvas.drawText(textTitle, columnCountLeft, boundsRow.centerY() - 4, textPaint);
            canvas.drawText(textLink, columnIndexLeft, linkOffsetY, textPaint);

        } else {
            // ALIGN_MIDDLE alone leaves the horizontal alignment at left, so the title starts at
            // 48 and is centred vertically.
            helper.drawTextLine(canvas, "text", columnCountLeft, boundsRow.top, tableColumns[0], boundsRow.bottom, PaintHelper.ALIGN_MIDDLE, title);
        }
    }

    private void drawSeparator(final Canvas canvas, final float y, final float width) {
        final Paint paint = new Paint();
        paint.setStrokeWidth(width);
        paint.setColor(0xff000000);

        // Spans the full content width at y, in black.
        canvas.drawLine(0, y, boundsContent.width(), y, paint);
    }

    private void finishPage(final PdfDocument pdf, final PdfDocument.Page page) {
        // Covers the dry pass (no document) and the case of no page started yet.
        if (pdf != null && page != null) {
            pdf.finishPage(page);
        }
    }

    /**
     * Scales the whole bitmap into a size-by-size square at x,y; a null bitmap draws nothing.
     */
    private void drawBitmap(final Canvas canvas, final Bitmap image, final int x, final int y, final int size) {
        if (image != null) {
            rectTemp.set(0, 0, image.getWidth(), image.getHeight());
            rectTemp2.set(x, y, x + size, y + size);
            canvas.drawBitmap(image, rectTemp, rectTemp2, null);
        }
    }

    /**
     * Holds paints under string aliases and draws single ellipsized text lines inside a rectangle,
     * placed by combinable alignment flags. Its scratch fields are reused by every draw call.
     */
    private static class PaintHelper {

        @Retention(RetentionPolicy.SOURCE)
        private @interface TextAlignment {}

        /**
         * The horizontal flags take the low three bits and the vertical flags the next three;
         * combine one of each with OR.
         */
        private static final int ALIGN_LEFT = 0x01;
        private static final int ALIGN_CENTER = 0x02;
        private static final int ALIGN_RIGHT = 0x04;
        private static final int ALIGN_TOP = 0x08;
        private static final int ALIGN_MIDDLE = 0x10;
        private static final int ALIGN_BOTTOM = 0x20;

        private static final int ALIGN_LEFT_TOP = ALIGN_LEFT | ALIGN_TOP;
        private static final int ALIGN_LEFT_BOTTOM = ALIGN_LEFT | ALIGN_BOTTOM;

        private static final int ALIGN_RIGHT_MIDDLE = ALIGN_RIGHT | ALIGN_MIDDLE;
        private static final int ALIGN_RIGHT_BOTTOM = ALIGN_RIGHT | ALIGN_BOTTOM;

        private final Map<String, Paint> map = new HashMap<>();
        private final Rect tempRect = new Rect();
        private final PointF tempPoint = new PointF();
        private final RectF tempRect2 = new RectF();

        private final Context context;

        private PaintHelper(final Context context) {
            this.context = context;
        }

        private PaintHelper addTextPaint(final String alias, final String font, float size) {
            final TextPaint textPaint = new TextPaint();
            textPaint.setTypeface(Fonts.get(context, font));
            textPaint.setTextSize(size);
            textPaint.setColor(0xff000000);

            return add(alias, textPaint);
        }

        public PaintHelper add(final String alias, final Paint paint) {
            if (map.containsKey(alias)) throw new RuntimeException("Paint already exists: " + alias);

            map.put(alias, paint);

            return this;
        }

        /**
         * Returns null for an unknown alias, so an alias must be added before it is drawn with.
         */
        public Paint get(final String alias) {
            return map.get(alias);
        }

        private PaintHelper drawTextLine(final Canvas canvas, final String alias, final float left, final float top, final float right, final float bottom, final @TextAlignment int align, final String text) {
            tempRect2.set(left, top, right, bottom);
            return drawTextLine(canvas, alias, tempRect2, align, text);
        }

        private PaintHelper drawTextLine(final Canvas canvas, final String alias, final RectF position, final @TextAlignment int align, final String text) {
            final Paint paint = get(alias);

            String textFinal = text;

            if (paint instanceof TextPaint) {
                // The text is shortened with an ellipsis to the rect's width before measuring, so
                // alignment uses the shortened text.
                textFinal = TextUtils.ellipsize(text, (TextPaint) paint, position.width(), TextUtils.TruncateAt.END).toString();
            }

            paint.getTextBounds(textFinal, 0, textFinal.length(), tempRect);
            // Positions are computed from the measured bounds, so the paint's own alignment is
            // reset to left.
            paint.setTextAlign(Paint.Align.LEFT);

            // Centre is tested before right, and with neither flag the text starts at the left
            // edge. Example: right alignment in a 543-wide rect with text 100 wide starts x at
            // 443.
            if ((align & ALIGN_CENTER) == ALIGN_CENTER) {
                tempPoint.x = position.centerX() - tempRect.centerX();
            } else if ((align & ALIGN_RIGHT) == ALIGN_RIGHT) {
                tempPoint.x = position.right - tempRect.width();
            } else {
                tempPoint.x = position.left;
            }
            // Bottom puts the baseline on the rect's bottom. Middle puts it half the text height
            // below the centre, and top puts it one text height below the top. Heights come from
            // the glyphs' ink bounds, so descenders may extend below the baseline.
            if ((align & ALIGN_BOTTOM) == ALIGN_BOTTOM) {
                tempPoint.y = position.bottom;
            } else if ((align & ALIGN_MIDDLE) == ALIGN_MIDDLE) {
                tempPoint.y = position.centerY() + (tempRect.height() / 2);
            } else {
                tempPoint.y = position.top + tempRect.height();
            }

            canvas.drawText(textFinal, tempPoint.x, tempPoint.y, paint);

            return this;
        }
    }
}
