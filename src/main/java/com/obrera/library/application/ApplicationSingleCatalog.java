/*
 * Builds the single-catalog configuration from resource settings: the catalog id, an optional
 * default gallery tag and the public key.
 */
package com.obrera.library.application;

import android.content.res.Resources;

import com.obrera.library.R;

/**
 * The application the manifest starts: a single-catalog build, its catalog, gallery tag and public
 * key read from the settings in resources.
 */
public class ApplicationSingleCatalog extends Application {
    @Override
    public ApplicationConfiguration createConfigurationApplication() {
        Resources resources = getResources();
        String galleryTag = resources.getString(R.string.configuration_gallery_default_tag);
        // An empty tag setting means no default tag. Any other value must parse as a number, or
        // Long.valueOf throws NumberFormatException.
        return new ApplicationConfigurationSingleCatalog(this, resources.getInteger(R.integer.configuration_catalog_id),
                galleryTag.isEmpty() ? null : Long.valueOf(galleryTag), resources.getString(R.string.configuration_public_key));
    }
}
