/*
 * Parses a material description from JSON into a color, a scale and four optional texture fields
 * (diffuse, normal, metalness, roughness). Each value is taken from the material's own data first
 * and from a matching defaults object second. The public constructor runs the static parsers and
 * hands their results to the private one. getField looks a field up by its key, and getImagePath
 * turns a field's image into a relative webp path under the material name.
 */
package com.obrera.library.model;

import android.graphics.Color;

import com.obrera.library.services.utility.Formatter;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

import org.apache.commons.io.FilenameUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MaterialInfo {
    public static final String FIELD_DIFFUSE = "diffuse";
    public static final String FIELD_METALNESS = "metalness";
    public static final String FIELD_NORMAL = "normal";
    public static final String FIELD_ROUGHNESS = "roughness";
    public static final int IMAGE_SIZE_BIG = 512;
    public static final int IMAGE_SIZE_NORMAL = 256;

    public final int color;
    public final float scale;

    public final MaterialInfoField diffuse;
    public final MaterialInfoField normal;
    public final MaterialInfoField metalness;
    public final MaterialInfoField roughness;
    public final String name;

    /**
     * Color falls back to white and scale to 1 when neither data nor defaults set them, so both
     * unbox without null.
     */
    public MaterialInfo(String fileName, JSONObject data, JSONObject defaults, Formatter formatter) throws JSONException {
        this(
                fileName,
                getColor(data, defaults, formatter, Color.WHITE),
                getFloat(data, defaults, "scale", 1f),
                parseField(FIELD_DIFFUSE, data, defaults, formatter),
                parseField(FIELD_NORMAL, data, defaults, formatter),
                parseField(FIELD_METALNESS, data, defaults, formatter),
                parseField(FIELD_ROUGHNESS, data, defaults, formatter)
        );
    }

    /**
     * Returns null when data has no entry for the field. Otherwise defaults must hold an object
     * under the same key, or getJSONObject throws JSONException. Intensities and color stay null
     * when they are absent from both objects.
     */
    private static MaterialInfoField parseField(@Field String fieldName, JSONObject data, JSONObject defaults, Formatter formatter) throws JSONException {
        MaterialInfoField field = null;

        if (data.has(fieldName)) {
            JSONObject fieldData = data.getJSONObject(fieldName);
            JSONObject fieldDefaults = defaults.getJSONObject(fieldName);

            field = new MaterialInfoField(
                    fieldData.has("image") ? fieldData.getString("image") : null,

                    getFloat(fieldData, fieldDefaults, "intensity", null),
                    getFloat(fieldData, fieldDefaults, "intensity_snapshot", null),

                    getColor(fieldData, fieldDefaults, formatter, null)
            );
        }

        return field;
    }

    /**
     * Looks in data, then in defaults, then returns defaultValue; the double is narrowed to float.
     */
    private static Float getFloat(JSONObject data, JSONObject defaults, String name, Float defaultValue) throws JSONException {
        if (data.has(name))
            return (float) data.getDouble(name);
        else if (defaults.has(name))
            return (float) defaults.getDouble(name);

        return defaultValue;
    }

    private static Integer getColor(JSONObject data, JSONObject defaults, Formatter formatter, Integer defaultValue) throws JSONException {
        // Picks the object that holds a color key, preferring data over defaults; null means
        // neither has one.
        data = data.has("color") ? data : defaults.has("color") ? defaults : null;

        if (data == null)
            return defaultValue;

        // The chosen string goes through formatter.color with 1d as the second argument.
        return formatter.color(data.getString("color"), 1d);
    }

    private MaterialInfo(String name, int color, float scale, MaterialInfoField diffuse, MaterialInfoField normal, MaterialInfoField metalness, MaterialInfoField roughness) {
        this.name = name;
        this.color = color;
        this.scale = scale;
        this.diffuse = diffuse;
        this.normal = normal;
        this.metalness = metalness;
        this.roughness = roughness;
    }

    /**
     * Example: name oak, image textures/oak_diff.png and size 512 give oak/oak_diff.512.webp, and
     * a null size drops the .512 part. A missing field, null image or empty image gives null.
     */
    public String getImagePath(MaterialInfoField field, @ImageSize Integer size) {
        return field == null || field.image == null || field.image.isEmpty()
                ? null
                : (name + "/" + FilenameUtils.getBaseName(field.image) + (size == null ? "" : "." + size) + ".webp");
    }

    /**
     * Unknown keys and absent fields both return null.
     */
    public MaterialInfoField getField(@Field String field) {
        switch (field) {
            case FIELD_DIFFUSE:
                return diffuse;
            case FIELD_NORMAL:
                return normal;
            case FIELD_METALNESS:
                return metalness;
            case FIELD_ROUGHNESS:
                return roughness;
        }
        return null;
    }

    /**
     * These are source-only marker annotations for size and field-key parameters; they carry no
     * runtime check.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ImageSize {
    }

    @Retention(RetentionPolicy.SOURCE)
    public @interface Field {
    }

    public static class MaterialInfoField {
        public final String image;
        public final Float intensity;
        public final Float intensitySnapshot;
        public final Integer color;

        private MaterialInfoField(String image, Float intensity, Float intensitySnapshot, Integer color) {
            this.image = image;

            this.intensity = intensity;
            // A missing snapshot intensity falls back to the plain intensity.
            this.intensitySnapshot = intensitySnapshot != null ? intensitySnapshot : intensity;

            this.color = color;
        }
    }
}
