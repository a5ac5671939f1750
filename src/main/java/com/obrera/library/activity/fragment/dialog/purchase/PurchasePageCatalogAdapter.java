/*
 * Binds product rows to a grid of catalog items in the purchase dialog. Each row shows the product
 * title as HTML and a price button, and purchasable rows forward clicks to the OnProductSelected
 * listener given to the constructor. The view holder keeps the row it currently shows, so one
 * click listener per holder serves whichever row is bound after recycling.
 */
package com.obrera.library.activity.fragment.dialog.purchase;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.obrera.library.R;
import com.obrera.library.model.payments.ProductListInfo;
import com.obrera.library.services.utility.Formatter;

public class PurchasePageCatalogAdapter extends RecyclerView.Adapter<PurchasePageCatalogAdapter.ViewHolder> {

    /**
     * Called with the bound row when a purchasable row is tapped.
     */
    public interface OnProductSelected {
        void onProductSelected(ProductListInfo productRow);
    }

    private final ProductListInfo[] list;
    private final OnProductSelected listener;
    private final Formatter formatter;

    PurchasePageCatalogAdapter(final Formatter formatter, final OnProductSelected listener, final ProductListInfo[] list) {
        this.list = list;
        this.listener = listener;
        this.formatter = formatter;
    }

    @Override
    public ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        return new ViewHolder(parent, listener);
    }

    /**
     * Rows that cannot be bought lose the button background and show the purchased text when
     * purchased is above zero; when it is zero, both the title and the button are hidden.
     * Purchasable rows get white text on the button background and become clickable.
     */
    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        final ProductListInfo product = holder.product = list[position];
        final Context context = holder.viewTitle.getContext();

        holder.viewTitle.setText(Html.fromHtml(product.product.getTitle(context, formatter)));
        holder.button.setText(product.product.priceTitle);
        holder.setClickable(product.canPurchase);
        final int visibility;
        if (!product.canPurchase) {
            holder.button.setText(product.purchased > 0 ? context.getString(R.string.purchased) : null);
            holder.button.setBackground(null);
            holder.button.setTextColor(ContextCompat.getColor(context, R.color.button_active));
            visibility = product.purchased > 0 ? View.VISIBLE : View.GONE;
        } else {
            holder.button.setTextColor(Color.WHITE);
            holder.button.setBackgroundResource(R.drawable.button_background);
            visibility = View.VISIBLE;
        }
        holder.viewTitle.setVisibility(visibility);
        holder.button.setVisibility(visibility);
    }

    @Override
    public int getItemCount() {
        return list.length;
    }

    /**
     * Keeps the bound row, so that a click reports the current item rather than the item the
     * holder was created for.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        private ProductListInfo product = null;
        private TextView viewTitle;
        private Button button;
        private View.OnClickListener listener;

        private ViewHolder(final ViewGroup parent, final OnProductSelected listener) {
            super(LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_purchase_item_catalog, parent, false));

            itemView.findViewById(R.id.label).setVisibility(View.GONE);
            viewTitle = (TextView) itemView.findViewById(R.id.title);
            button = (Button) itemView.findViewById(R.id.button);
            // The button does not take clicks itself, so taps reach the row view, whose listener
            // setClickable attaches.
            button.setClickable(false);
            // With a null listener, rows never react to taps; otherwise the anonymous class
            // receives the listener through setup and reads the holder's current product on each
            // click.
            this.listener = listener == null ? null : new View.OnClickListener() {
                private OnProductSelected listener;

                @Override
                public void onClick(final View view) {
                    if (product != null) {
                        this.listener.onProductSelected(product);
                    }
                }

                private View.OnClickListener setup(final OnProductSelected listener) {
                    this.listener = listener;
                    return this;
                }

            }.setup(listener);
        }

        /**
         * Attaches or removes the shared listener, so rows that cannot be bought ignore taps.
         */
        private void setClickable(final boolean clickable) {
            itemView.setOnClickListener(clickable ? listener : null);
            itemView.setClickable(clickable);
        }
    }
}
