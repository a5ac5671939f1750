/*
 * Singleton formatter for dates, colors, numbers and durations, plus a JSON entry point that hands
 * bytes to FormatterJsonParser. Formatters come from static LocaleCachedMap providers, which keep
 * one instance per default Locale. Because SimpleDateFormat is not safe to share across threads,
 * calls that use a cached date format lock that instance while using it. Color parsing logs bad
 * input through the lazily created LogRecordManager.
 */
package com.obrera.library.services.utility;

import android.content.Context;
import android.graphics.Color;

import com.obrera.library.model.LogRecord;
import com.obrera.library.model.manager.LanguageManager;
import com.obrera.library.model.manager.LogRecordManager;

import dagger.Lazy;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class Formatter {
    @Inject protected LanguageManager languageManager;
    @Inject protected Lazy<LogRecordManager> logRecordManager;

    /**
     * Holds no per-call state, so one instance serves every json call.
     */
    private final FormatterJsonParser jsonParser = new FormatterJsonParser();

    public String dateWithoutTime(Date date) {
        SimpleDateFormat format = FORMAT_DATE_WITHOUT_TIME.get();
        // The cached format is shared by all threads for the current locale, so formatting locks
        // it.
        synchronized (format) {
            return format.format(date);
        }
    }

    public Date date(String date) {
        try {
            SimpleDateFormat format = FORMAT_DATE.get();
            synchronized (format) {
                return format.parse(date);
            }
        } catch (ParseException exception) {
            // Unparsable text gives null, unlike timestampUtc, which throws.
            return null;
        }
    }

    public long timestampUtc(String date) {
        try {
            // Builds a fresh format from the same pattern, so switching it to UTC leaves the
            // shared instance untouched. A ParseException is rethrown unchecked.
            SimpleDateFormat sdf = new SimpleDateFormat(FORMAT_DATE.get().toPattern(), Locale.getDefault());
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            return sdf.parse(date).getTime();
        } catch (ParseException exception) {
            throw new RuntimeException(exception);
        }
    }

    public String date(Date date) {
        SimpleDateFormat format = FORMAT_DATE.get();
        synchronized (format) {
            return format.format(date);
        }
    }

    public String dateForCurrentLanguage(Context context, Date date) {
        // Uses the locale chosen by LanguageManager rather than the device default.
        return (date == null) ? null : DateFormat.getDateInstance(DateFormat.MEDIUM, languageManager.getLocale(context)).format(date);
    }

    public JSONObject json(InputStream inputStream) throws IOException, JSONException {
        return jsonParser.convert(inputStream);
    }

    public JSONObject json(byte[] bytes) throws IOException, JSONException {
        if (bytes == null)
            throw new IOException("Null byte array data supplied");

        return json(new ByteArrayInputStream(bytes));
    }

    public JSONObject json(String data) throws IOException, JSONException {
        // A null string reaches json(byte[]) as null and raises IOException there.
        return json(data == null ? null : data.getBytes(Charset.defaultCharset()));
    }

    public String color(int hex) {
        // Drops the alpha byte, e.g. 0xFF123456 gives "#123456".
        return String.format("#%06X", (0xFFFFFF & hex));
    }

    public int color(String data, double opacity) {
        try {
            data = colorFormat(data);

            if (data == null)
                return 0;

            int color = Color.parseColor(data);

            // Alpha is 255 × opacity, clamped to 0–255 and truncated, e.g. opacity 0.5 gives 127.
            return Color.argb((int)Math.min(255, Math.max(0, (255 * opacity))),
                    Color.red(color),
                    Color.green(color),
                    Color.blue(color));
        } catch (IllegalArgumentException exception){
            logRecordManager.get().saveAndPost(new LogRecord("formatter", data, exception)).subscribe();
            return 0;
        }
    }

    public String colorFormat(String data) {
        if ("none".equals(data) || "null".equals(data) || data == null || data.isEmpty())
            return null;

        // Converts "rgb(255, 0, 16)" to "#ff0010", which the final upper-casing turns into
        // "#FF0010".
        if (data.startsWith("rgb")) {
            String rgb[] = data.split("\\(")[1].split("\\)")[0].split(",");

            // Any other component count, such as four values from rgba, is logged and rejected.
            if (rgb.length != 3) {
                if (logRecordManager != null)
                    logRecordManager.get().saveAndPost(new LogRecord("formatter", data)).subscribe();
                return null;
            }

            String R = rgb[0];
            String G = rgb[1];
            String B = rgb[2];

            data = "#" + String.format("%02x", Integer.valueOf(R.trim()))
                    + String.format("%02x", Integer.valueOf(G.trim()))
                    + String.format("%02x", Integer.valueOf(B.trim()));
        }

        if (!data.startsWith("#"))
            data = "#" + data;

        // Pads short hex values on the right with zeros, e.g. "#1" becomes "#100000". Three-digit
        // shorthand doubles each digit, so "#abc" becomes "#AABBCC". Values of seven characters or
        // more pass through unchanged.
        if (data.length() == 2)
            data = data + "00000";
        else if (data.length() == 3)
            data = data + "0000";
        else if (data.length() == 4)
            data = "#" + data.charAt(1) + data.charAt(1) + data.charAt(2) + data.charAt(2) + data.charAt(3) + data.charAt(3);
        else if (data.length() == 5)
            data = data + "00";
        else if (data.length() == 6)
            data = data + "0";

        return data.toUpperCase();
    }

    public String millisecondsToTimeString(long milliSeconds) {
        // Values under one second are shown as one second, e.g. 500 ms gives "00:00:01", and
        // 3723000 ms gives "01:02:03".
        long seconds = Math.max(milliSeconds / 1000, 1);
        DecimalFormat format = FORMAT_TIMESTRING.get();
        return format.format(seconds / 3600) + ":" + format.format((seconds / 60) % 60) + ":" + format.format(seconds % 60);
    }

    public String percentage(float percentage) {
        return FORMAT_PERCENT.get().format(percentage);
    }

    public String number(int number) {
        return FORMAT_NUMBER.get().format(number);
    }

    public String number(float number) {
        return FORMAT_NUMBER.get().format(number);
    }



    private static final LocaleCachedMap<NumberFormat> FORMAT_NUMBER = new LocaleCachedMap<NumberFormat>() {
        @Override
        public NumberFormat createObject() {
            // Cloned before grouping is turned off, so the shared locale instance is not changed.
            NumberFormat format = (NumberFormat)NumberFormat.getNumberInstance().clone();
            format.setGroupingUsed(false);
            return format;
        }
    };

    private static final LocaleCachedMap<DecimalFormat> FORMAT_DECIMAL = new LocaleCachedMap<DecimalFormat>() {
        @Override
        public DecimalFormat createObject() {
            return new DecimalFormat("#.##");
        }
    };

    private static final LocaleCachedMap<SimpleDateFormat> FORMAT_DATE = new LocaleCachedMap<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat createObject() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        }
    };

    private static final LocaleCachedMap<DecimalFormat> FORMAT_TIMESTRING = new LocaleCachedMap<DecimalFormat>() {
        @Override
        public DecimalFormat createObject() {
            return new DecimalFormat("00");
        }
    };

    private static final LocaleCachedMap<SimpleDateFormat> FORMAT_DATE_WITHOUT_TIME = new LocaleCachedMap<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat createObject() {
            return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        }
    };

    public static final LocaleCachedMap<NumberFormat> FORMAT_PERCENT = new LocaleCachedMap<NumberFormat>(){
        @Override
        public NumberFormat createObject() {
            return NumberFormat.getPercentInstance();
        }
    };

    /**
     * Lazily creates one T per default Locale and caches it. When the default locale changes, a
     * new instance is built for it. All access goes through the map lock.
     */
    static class LocaleCachedMap<T> implements Provider<T> {

        private final Map<Locale, T> map = new HashMap<>();

        @Override
        public T get() {
            synchronized (map) {
                Locale locale = Locale.getDefault();
                if (!map.containsKey(locale)) {
                    map.put(locale, createObject());
                }
                return map.get(locale);
            }
        }

        /**
         * Base version returns null. Each cached format above overrides it.
         */
        public T createObject() {
            return null;
        }
    }
}
