/*
 * Serves as Retrofit's converter for ObreRa. Each reply body is read as UTF-8 JSON into a
 * Response, and a reply with an error field is thrown rather than returned. Outgoing arguments are
 * written as their toString text with a JSON content type.
 */
package com.obrera.library.api.support;

import com.obrera.library.api.Response;
import com.obrera.library.api.ResponseException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.nio.charset.Charset;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedByteArray;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;

/**
 * Reads every reply as a JSON object into a Response and sends JSON arguments as a JSON body.
 */
class ResponseConverter implements Converter {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        final Response response;
        try (InputStream in = body.in()) {
            final String text = IOUtils.toString(in, UTF8).trim();
            // An empty or blank body becomes an empty object, which reads as a success with no
            // fields.
            response = new Response(text.isEmpty() ? new JSONObject() : new JSONObject(text));
        } catch (IOException | JSONException e) {
            // Read and parse failures carry no Response, so ResponseException.extractResponse
            // returns null for them.
            throw new ConversionException(e);
        }
        if (response.hasError()) {
            // Thrown only after the stream has closed. The type argument is ignored, because every
            // reply becomes a Response.
            throw new ResponseException(response);
        }
        return response;
    }

    @Override
    public TypedOutput toBody(Object object) {
        // Relies on toString, so a JSONObject goes out as its JSON text. Any other object would be
        // sent as its toString output under the JSON content type.
        return new TypedByteArray("application/json; charset=UTF-8", object.toString().getBytes(UTF8));
    }
}
