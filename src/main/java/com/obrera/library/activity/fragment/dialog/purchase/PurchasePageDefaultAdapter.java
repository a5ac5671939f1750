/*
 * Binds an array of ProductListInfo to purchase grid cells, showing each product's title, catalog
 * icon and price button, and reports taps on purchasable cells to an OnProductSelected listener.
 * Each ViewHolder keeps the product it currently shows, so its one click listener knows what to
 * report. Icon loads are registered with the shared BitmapTargetManager and unregistered when a
 * holder is rebound.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.manager.ItemManager;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.services.bitmaploader.target.BitmapTarget;
import com.obrera.library.services.bitmaploader.target.BitmapTargetImageView;
import com.obrera.library.services.bitmaploader.target.BitmapTargetManager;
import com.obrera.library.services.utility.Formatter;

public class PurchasePageDefaultAdapter extends RecyclerView.Adapter<PurchasePageDefaultAdapter.ViewHolder> {
    private final OnProductSelected listener;
    private final ProductListInfo[] list;
    private final ItemManager itemManager;
    private final BitmapTargetManager bitmapTargetManager;
    private final Formatter formatter;

    PurchasePageDefaultAdapter(ItemManager itemManager, BitmapTargetManager bitmapTargetManager, Formatter formatter, OnProductSelected listener, ProductListInfo[] list) {
        this.itemManager = itemManager;
        this.bitmapTargetManager = bitmapTargetManager;
        this.list = list;
        this.listener = listener;
        this.formatter = formatter;
    }

    public interface OnProductSelected {
        void onProductSelected(ProductListInfo product);
    }

    /**
     * Holds the bound product, one click listener built per holder, and the target of the icon
     * currently loading into it.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private ProductListInfo product = null;
        private TextView viewLabel, viewTitle;
        private ImageView viewImage;
        private Button button;
        private View.OnClickListener listener;
        private BitmapTarget target;

        private ViewHolder(ViewGroup parent, OnProductSelected listener) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_purchase_item, parent, false));

            this.viewLabel = (TextView) itemView.findViewById(R.id.label);
            this.viewTitle = (TextView) itemView.findViewById(R.id.title);
            this.viewImage = (ImageView) itemView.findViewById(R.id.icon);
            this.button = (Button) itemView.findViewById(R.id.button);

            // The button itself takes no clicks, so a tap on it reaches the item view, which
            // carries the listener when the product can be bought.
            button.setClickable(false);

            // A null listener leaves the field null, so cells never react to taps. The listener
            // reads the holder's product at click time, so the same instance serves every rebind.
            this.listener = listener == null ? null : new View.OnClickListener() {
                private OnProductSelected listener;

                @Override
                public void onClick(View view) {
                    if (product != null) {
                        this.listener.onProductSelected(product);
                    }
                }

                private View.OnClickListener setup(OnProductSelected listener) {
                    this.listener = listener;
                    return this;
                }
            }.setup(listener);
        }

        /**
         * Turns the whole cell's click handling on or off, and shows the price button only while
         * clickable.
         */
        private void setClickable(boolean state) {
            itemView.setOnClickListener(state ? listener : null);
            itemView.setClickable(state);
            button.setVisibility(state ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(parent, listener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ProductListInfo product = holder.product = list[position];
        Context context = holder.viewTitle.getContext();
        holder.viewTitle.setText(Html.fromHtml(product.product.getTitle(context, formatter)));

        // A recycled holder unregisters its previous icon target before any new one is made.
        if (holder.target != null) {
            bitmapTargetManager.unregister(holder.target);
            holder.target = null;
        }

        // Only catalog-item products get an icon load; other products leave target null.
        if (product.product.catalogItemId != null) {
            itemManager.getIcon(product.product.catalogItemId, holder.target = bitmapTargetManager.register(new BitmapTargetImageView(holder.viewImage)));
        }

        holder.button.setText(product.product.priceTitle);
        holder.setClickable(product.canPurchase);

        // The label reads "purchased" when the product was bought at least once and is empty
        // otherwise. For purchasable products the old text is left as is, but the label is hidden
        // below.
        if (!product.canPurchase) {
            holder.viewLabel.setText(product.purchased > 0 ? holder.viewLabel.getContext().getString(R.string.purchased) : null);
        }

        // Exactly one of label and button is visible in each cell.
        holder.viewLabel.setVisibility(holder.button.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    @Override
    public int getItemCount() {
        return list.length;
    }
}
