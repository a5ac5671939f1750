/*
 * Static helpers that show long toasts for message resources, error exceptions and network errors,
 * and skip the toast when the context is null.
 */
package com.obrera.library.activity.helper;

import android.content.Context;
import android.widget.Toast;

import com.obrera.library.R;
import com.obrera.library.services.utility.ErrorMessageException;

public class HelperMessage {

	public static void showNetworkError(final Context context) {
		showManagerError(context, new ErrorMessageException(R.string.error_network));
	}

	public static void showManagerError(final Context context, final Throwable throwable) {
		// Any other throwable type is ignored and shows no message.
		if (throwable instanceof ErrorMessageException) {
			show(context, ErrorMessageException.get(context, ((ErrorMessageException) throwable)));
		}
	}

	public static void show(final Context context, final int messageRes) {
		// An empty argument array formats the resource with no substitutions.
		show(context, messageRes, new String[0]);
	}

	public static void show(final Context context, final int messageRes, final String... arguments) {
		if (context != null) {
			// The varargs are cast to Object[] so they are spread into getString's format
			// arguments rather than passed as a single array.
			Toast.makeText(context, context.getString(messageRes, (Object[]) arguments), Toast.LENGTH_LONG).show();
		}
	}

	private static void show(final Context context, final String message) {
		if (context != null) {
			Toast.makeText(context, message, Toast.LENGTH_LONG).show();
		}
	}
}
