/*
 * Chooses the language whose texts are read from the built-in data and resolves localized cursor
 * columns. getLanguage takes the device locale's language and keeps it only if BuiltInDataManager
 * knows it. getColumnIndex uses that choice to pick the suffixed column. getValueTranslations
 * gathers every suffixed variant of a column from the cursor's current row.
 */
package com.obrera.library.model.manager;

import android.content.Context;
import android.database.Cursor;

import com.obrera.library.model.manager.builtin.BuiltInDataManager;

import dagger.Lazy;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The language of the built-in data's texts: the device's when the data has it, else English.
 * Those texts are in columns named like "title" (English) and "title_de" (German).
 */
@Singleton
public class LanguageManager {

    public static final String LANGUAGE_DEFAULT = "en";

    /**
     * Lazy, and get is called only when the device language is not English, because the English
     * check short-circuits first.
     */
    private final Lazy<BuiltInDataManager> builtInDataManager;

    @Inject
    public LanguageManager(Lazy<BuiltInDataManager> builtInDataManager) {
        this.builtInDataManager = builtInDataManager;
    }

    public String getLanguage(Context context) {
        String language = context.getResources().getConfiguration().locale.getLanguage();
        // A language the data does not know, for example "xx", also falls back to "en".
        return LANGUAGE_DEFAULT.equals(language) || builtInDataManager.get().getLanguage(language) == null ? LANGUAGE_DEFAULT : language;
    }

    /**
     * The device's locale, which needs no built-in data.
     */
    public Locale getLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    /**
     * The column of the current language, else the English one.
     */
    public int getColumnIndex(String column, Context context, Cursor cursor) {
        int index = cursor.getColumnIndex(column + "_" + getLanguage(context));
        // If "title_de" is absent, the plain "title" column is used; when that is missing too, the
        // cursor returns -1.
        return index >= 0 ? index : cursor.getColumnIndex(column);
    }

    /**
     * All texts of the column in the cursor's current row, by language.
     */
    public Map<String, String> getValueTranslations(String column, Context context, Cursor cursor) {
        Map<String, String> result = new HashMap<>();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String name = cursor.getColumnName(i);
            if (name.equals(column)) {
                // The plain column is stored under "en" even when its value is null, while
                // suffixed columns with null values are skipped. For example, columns title and
                // title_de yield the keys "en" and "de".
                result.put(LANGUAGE_DEFAULT, cursor.getString(i));
            } else if (name.startsWith(column + "_") && !cursor.isNull(i)) {
                result.put(name.substring(column.length() + 1), cursor.getString(i));
            }
        }
        return result;
    }
}
