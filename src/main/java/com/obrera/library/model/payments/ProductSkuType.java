/*
 * Fixed set of three sku types, compared by identity, that name a type and supply its localized
 * title, bullet points and description. The name strings are also the prefixes ProductSku strips
 * when reading a sku's number. getByName maps a stored name back to the shared instance.
 */
package com.obrera.library.model.payments;

import android.content.Context;
import android.text.Html;

import com.obrera.library.R;
import com.obrera.library.application.ApplicationConfiguration;
import com.obrera.library.model.User;

public class ProductSkuType {

    /**
     * The private constructor keeps these three as the only instances, so == is enough to compare
     * types.
     */
    public static final ProductSkuType TYPE_SNAPSHOT         = new ProductSkuType("snapshot");
    public static final ProductSkuType TYPE_CATALOG          = new ProductSkuType("catalog");
    public static final ProductSkuType TYPE_CATALOG_ITEM     = new ProductSkuType("item");

    private final String name;

    private ProductSkuType(final String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }

    public String getTitle(final Context context, final ApplicationConfiguration config){
        // Catalog shows the catalog group title when purchases unlock items, otherwise the
        // full-version title; the snapshot and item types have fixed titles.
        return context.getString(
                this == TYPE_CATALOG ?
                        config.purchaseUnlocksItems() ? R.string.purchase_group_catalog : R.string.full_version :
                        this == TYPE_SNAPSHOT ? R.string.snapshots : R.string.purchase_group_catalog_item);
    }

    public CharSequence[] getDescriptionPoints(final Context context){
        // Catalog and snapshot types get two points each, and the item type returns null, so
        // callers must check for it.
        return
                this == TYPE_CATALOG ? new String[]{
                        context.getString(R.string.purchase_group_catalog_description_point_0),
                        context.getString(R.string.purchase_group_catalog_description_point_1),
                } :
                this == TYPE_SNAPSHOT ? new String[]{
                        context.getString(R.string.purchase_group_snapshots_description_point_0),
                        context.getString(R.string.purchase_group_snapshots_description_point_1),
                } : null;
    }

    public CharSequence getDescription(final Context context, final ApplicationConfiguration config, final User user){
        // Catalog gets the Android-only note only when all of these hold: purchases unlock items,
        // there is no user, the config is not anonymous-only, and the payment provider code is not
        // 2. Items always get their own text, and every other case resolves to 0.
        final int description =
                    this == TYPE_CATALOG ?
                            config.purchaseUnlocksItems() &&
                            user == null &&
                            !config.onlyAnonymous() &&
                            config.paymentProvider() != 2
                            ? R.string.purchase_group_android_only_description : 0 :
                    this == TYPE_CATALOG_ITEM ? R.string.purchase_group_catalog_item_description : 0;
        // 0 means no text and is returned as an empty string; otherwise the resource is rendered
        // from HTML.
        return description == 0 ? "" : Html.fromHtml(context.getString(description));
    }

    public static ProductSkuType getByName(final String name){
        final ProductSkuType type;

        if (TYPE_SNAPSHOT.getName().equals(name)){
            type = ProductSkuType.TYPE_SNAPSHOT;
        }else if(TYPE_CATALOG.getName().equals(name)){
            type = ProductSkuType.TYPE_CATALOG;
        }else if(TYPE_CATALOG_ITEM.getName().equals(name)){
            type = ProductSkuType.TYPE_CATALOG_ITEM;
        }else{
            // Unknown names throw rather than default, so stored names must match one of the three
            // exactly.
            throw new RuntimeException("Invalid type name: " + name);
        }

        return type;
    }
}
