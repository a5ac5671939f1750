/*
 * Abstract base for list rows that show a title, a formatted date, a thumbnail and an optional
 * icon in the icon_cloud view. Subclasses bind their model through setItem(T, boolean), usually by
 * calling the protected setItem that fills the shared views. They also build the popup menu,
 * handle its items and react to a tap on the whole row.
 */
package com.obrera.library.widget.listitem;

import android.content.Context;
import android.support.annotation.DrawableRes;
import android.support.annotation.NonNull;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;
import com.obrera.library.widget.PopupMenuTinted;
import com.obrera.library.widget.drawable.Drawable;

import java.util.Date;

abstract public class ListItemMainView<T> extends ListItemView {
    private final TextView viewTitle;
    private final TextView viewDate;
    private final ImageView viewIcon;
    private final Formatter formatter;

    /**
     * Holds the last canMove value, and is passed to createMenu as canMove. It stays true until
     * the first setItem.
     */
    private boolean hasFolders = true;

    abstract public void setItem(@NonNull T model, boolean dataChanged);
    abstract protected PopupMenuTinted createMenu(boolean deleteFromFolder, PopupMenu.OnMenuItemClickListener listener, boolean canMove);
    abstract protected boolean isMenuUsable();
    abstract protected boolean onMenuItemClicked(int itemId);
    abstract protected void onClickWhole();

    public ListItemMainView(Context context, BitmapTargetManager bitmapTargetManager, Formatter formatter, final boolean deleteFromFolder) {
        super(context, R.layout.view_list_item, bitmapTargetManager);
        this.formatter = formatter;

        viewTitle = (TextView) findViewById(R.id.title);
        viewDate = (TextView) findViewById(R.id.date);
        viewIcon = (ImageView) findViewById(R.id.icon_cloud);

        ImageView menu = (ImageView) findViewById(R.id.icon_menu);
        menu.setImageDrawable(Drawable.vector(context, R.drawable.icon_menu, 0xff767676));

        findViewById(R.id.button_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The menu is rebuilt on every tap, so it reflects the latest hasFolders value.
                PopupMenuTinted menu = createMenu(deleteFromFolder, menuListener, hasFolders);
                menu.show();
            }
        });

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
				onClickWhole();
            }
        });
    }

    protected void setItem(String title, Date date, boolean dataChanged, boolean canMove, @DrawableRes Integer iconId) {
        hasFolders = canMove;

        viewTitle.setText(title);
        // With no title, the date is centered vertically; otherwise it sits at the bottom, under
        // the title.
        if (title == null || title.isEmpty()) {
            viewDate.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        } else {
            viewDate.setGravity(Gravity.LEFT | Gravity.BOTTOM);
        }
        viewDate.setText(formatter.dateForCurrentLanguage(getContext(), date));

        // The image and icon are reloaded only when dataChanged is true, so refreshing the title
        // or date alone leaves them untouched.
        if (dataChanged) {
            loadImage((int) getResources().getDimension(R.dimen.project_view_width));
            // A null iconId, or a resource that cannot be created, leaves icon null, and the view
            // is then hidden with GONE so it takes no space.
            VectorDrawableCompat icon = iconId == null ? null : VectorDrawableCompat.create(getResources(), iconId, null);
            if (icon != null) {
                icon.setTint(-1);
            }
            viewIcon.setImageDrawable(icon);
            viewIcon.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        }
    }

    private final PopupMenu.OnMenuItemClickListener menuListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // When isMenuUsable is false, onMenuItemClicked is skipped and the click reports
            // unhandled.
            return isMenuUsable() && onMenuItemClicked(item.getItemId());
        }
    };
}
