package com.lorralix.android.transcommusdk;

/**
 * Gives the texts of the SDK's screens.
 */
public final class Strings {
	private static final TranslationStrings translations = new TranslationStrings();

	public static TranslationStrings getTranslations() {
		return translations;
	}
}
