/*
 * Reads a UTF-8 stream with Android's streaming JsonReader and builds org.json objects from it.
 * convert peeks the root token and hands off to convertAutomatic, which calls the object and array
 * builders recursively, so nested values of any depth end up as JSONObject, JSONArray, primitives
 * or JSONObject.NULL. Reader syntax and end-of-input errors come out as JSONException.
 */
package com.obrera.library.services.utility;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormatterJsonParser {
    /**
     * Converts stream to JSONObject
     *
     * @param is Input stream
     *
     * @return JSONObject, or null if the root value is not an object
     *
     * @throws IOException
     * @throws JSONException
     */
    public JSONObject convert(InputStream is) throws IOException, JSONException {
        Reader inputReader = null;

        try {
            inputReader = new InputStreamReader(is, "UTF-8");

            // A root value that is an array or a primitive still gets parsed, but the method
            // returns null for it.
            JSONObject result = null;
            Object object = convertAutomatic(new JsonReader(inputReader));

            if(object instanceof JSONObject)
                result = (JSONObject)object;

            return result;
        } catch (MalformedJsonException exception) {
            throw new JSONException(exception.getMessage());
        } finally {
            // Closing the reader also closes the caller's stream, and a failure while closing is
            // ignored.
            if(inputReader != null) {
                try {
                    inputReader.close();
                } catch(IOException ignored) {}
            }
        }
    }

    private Object convertAutomatic(JsonReader reader) throws IOException, JSONException {
        Object result = null;

        try {
            JsonToken token = reader.peek();

            if(token == JsonToken.BEGIN_OBJECT)
                result = convertToJsonObject(reader);
            else if(token == JsonToken.BEGIN_ARRAY)
                result = convertToJsonArray(reader);
            else if(token == JsonToken.BOOLEAN)
                result = reader.nextBoolean();
            else if(token == JsonToken.STRING)
                result = reader.nextString();
            else if(token == JsonToken.NUMBER) {
                // Number tokens are read as text, so that convertToNumber can choose the numeric
                // type.
                result = convertToNumber(reader.nextString());
            } else if(token == JsonToken.NULL) {
                reader.nextNull();
                // JSON null maps to the JSONObject.NULL sentinel, so it can be stored in objects
                // and arrays.
                result = JSONObject.NULL;
            } else {
                throw new JSONException("Invalid JsonToken");
            }
        } catch (EOFException exception) {
            // Input that ends before a value is complete becomes a JSONException.
            throw new JSONException(exception.getMessage());
        }

        return result;
    }

    private JSONArray convertToJsonArray(JsonReader reader) throws IOException, JSONException {
        JSONArray result = null;

        reader.beginArray();
        result = new JSONArray();

        while(reader.hasNext()) {
            result.put(convertAutomatic(reader));
        }

        reader.endArray();

        return result;
    }

    private Object convertToNumber(String data) throws NumberFormatException {
        // Numbers with no decimal point are first tried as integers. A "0x" prefix selects hex and
        // a leading zero selects octal, e.g. "0x1A" gives 26 and "017" gives 15. A lone "0" stays
        // decimal.
        if(data.indexOf('.') == -1) {
            int radix = 10;
            String target = data;

            if(target.startsWith("0x") || target.startsWith("0X")) {
                target = target.substring(2);
                radix = 16;
            } else if(target.startsWith("0") && target.length() > 1) {
                target = target.substring(1);
                radix = 8;
            }

            try {
                long longValue = Long.parseLong(target, radix);

                // Values that fit in 32 bits become Integer, and larger ones stay Long.
                if(longValue <= Integer.MAX_VALUE && longValue >= Integer.MIN_VALUE) {
                    return (int)longValue;
                } else {
                    return longValue;
                }
            } catch (NumberFormatException exception) {}
        }

        // Reached for decimals and failed integer parses, e.g. "1e5" gives 100000.0 and "09",
        // which is invalid as octal, gives 9.0.
        return Double.valueOf(data);
    }

    private JSONObject convertToJsonObject(JsonReader reader) throws IOException, JSONException {
        JSONObject result = new JSONObject();

        reader.beginObject();

        while(reader.hasNext()) {
            // Repeated keys overwrite one another, so the last value wins.
            result.put(reader.nextName(), convertAutomatic(reader));
        }

        reader.endObject();
        return result;
    }
}
