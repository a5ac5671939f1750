/*
 * A RecyclerView that lays catalog rows out in a vertical grid of two columns and asks the
 * attached adapter how many columns each row takes.
 */
package com.obrera.library.widget.editor.catalog;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.obrera.library.widget.editor.catalog.adapter.CatalogAdapter;

public class RecyclerViewCatalog extends RecyclerView {

    public RecyclerViewCatalog(Context context) {
        this(context, null);
    }

    public RecyclerViewCatalog(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewCatalog(final Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // With two columns, CatalogAdapter.getSpanSize gives items a span of 1, so they sit two
        // per row, and gives categories and separators a span of 2, so they fill a whole row.
        int numColumns = 2;
        GridLayoutManager manager = new GridLayoutManager(context, numColumns, GridLayoutManager.VERTICAL, false);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                Adapter adapter = getAdapter();
                // Span sizes come from the adapter only when it is a CatalogAdapter; a missing
                // adapter or any other adapter gets a span of 0.
                return adapter != null && adapter instanceof CatalogAdapter ? ((CatalogAdapter) adapter).getSpanSize(position) : 0;
            }
        });

        setLayoutManager(manager);
    }
}
