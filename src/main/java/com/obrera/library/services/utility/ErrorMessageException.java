/*
 * An exception that carries a string resource id and format arguments instead of a text message.
 * It also holds static helpers that find such an exception in a cause chain and turn any Throwable
 * into localized text, wrapped in an error or warning template. They also check whether a failure
 * looks like a blocked network while the device is online. Every text path returns null when no
 * Context is given.
 */
package com.obrera.library.services.utility;

import android.content.Context;
import android.support.annotation.StringRes;

import com.obrera.library.R;
import com.obrera.library.services.SystemInformation;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

public class ErrorMessageException extends Exception {
    /**
     * String resource id. isWithCode compares against it, and the formatting helpers resolve it.
     */
    private final int message;
    private final String parameters[];

    public ErrorMessageException(@StringRes int message, String... parameters) {
        super();
        this.message = message;
        // A network error with no arguments gets one empty argument, so that string always has a
        // value to format.
        this.parameters = (message == R.string.error_network && parameters.length == 0) ? new String[]{""} : parameters;
    }

    public String getMessageRaw(Context context) {
        if (context == null)
            return null;

        try {
            // Any failure while formatting, such as a resource that is missing or does not match
            // the arguments, gives null instead of throwing.
            return context.getString(message, (Object[]) parameters);
        } catch (Throwable ignored) {
            return null;
        }
    }


    public static boolean isWithCode(Throwable exception, int code) {
        // Checks only the exception itself, not its causes. Use extract first to search the chain.
        return exception instanceof ErrorMessageException && ((ErrorMessageException)exception).message == code;
    }

    public static ErrorMessageException extract(Throwable exception) {
        // Walks the cause chain outward to inward and returns the first ErrorMessageException, or
        // null if the chain has none.
        while (exception != null) {
            if (exception instanceof ErrorMessageException)
                return (ErrorMessageException)exception;

            exception = exception.getCause();
        }

        return null;
    }

    public static String get(Context context, Throwable exception){
        // An ErrorMessageException anywhere in the chain takes priority. Otherwise the outer
        // exception's own message text is wrapped.
        ErrorMessageException exceptionError = ErrorMessageException.extract(exception);
        return exceptionError != null ?
            get(context, exceptionError) :
            get(context, exception.getMessage());
    }

    /**
     * Returns false whenever the device is reported offline.
     */
    public static boolean isNetworkBehindGreatWall(Context context, Throwable exception){
        if (SystemInformation.isOnline(context)){
            if (exception instanceof SocketException ||
                exception instanceof SocketTimeoutException ||
                exception instanceof UnknownHostException ||
                exception instanceof SSLHandshakeException)
                return true;
            else {
                // For other types, the formatted message is searched for the simple class names
                // and errno text. This catches wrapped socket failures, e.g. a message naming
                // ConnectException counts only when it also contains ECONNREFUSED.
                String message = get(context, exception);
                return message != null && (
                    message.contains(SocketException.class.getSimpleName()) ||
                    message.contains(SocketTimeoutException.class.getSimpleName()) ||
                    message.contains(UnknownHostException.class.getSimpleName()) ||
                    message.contains(SSLHandshakeException.class.getSimpleName()) ||
                    (message.contains(ConnectException.class.getSimpleName()) && message.contains("ECONNREFUSED")) ||
                    message.contains("Network is unreachable")
                );
            }
        } else
            return false;
    }

    public static String get(Context context, ErrorMessageException exception){
        return get(context, exception.getMessageRaw(context));
    }

    public static String get(Context context, String message){
        return get(context, message, R.string.error_message);
    }

    public static String getWarning(Context context, ErrorMessageException exception){
        return getWarning(context, exception.getMessageRaw(context));
    }

    public static String getWarning(Context context, String message){
        return get(context, message, R.string.warning_message);
    }

    private static String get(Context context, String message, @StringRes int messageType){
        // The raw message is inserted as the single argument of the chosen template.
        return context == null ? null : context.getString(messageType, message);
    }
}
