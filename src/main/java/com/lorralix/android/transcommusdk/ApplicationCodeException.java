package com.lorralix.android.transcommusdk;

/**
 * An exception thrown when there's no application code present in the intent starting the translate
 * activity.
 */
@SuppressWarnings("serial")
public final class ApplicationCodeException extends RuntimeException {

	ApplicationCodeException(final String message) {
		super(message);
	}
}
