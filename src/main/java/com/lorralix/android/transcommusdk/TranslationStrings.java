/*
 * Supplies every user-facing text of the translation SDK as a fixed English literal returned by a
 * public method, covering progress titles and messages, input rules, service errors and navigation
 * notices. Neither the class nor its methods are final, so a subclass can override single texts,
 * for instance to translate them.
 */
package com.lorralix.android.transcommusdk;

/**
 * The texts the SDK shows, in English.
 */
public class TranslationStrings {
	public String addPhraseInfo() {
		return "New phrases are added by the application's developers.";
	}

	public String catalogError() {
		return "This application has no languages to translate yet.";
	}

	/**
	 * Returns the same sentence as networkError, so these two failures read alike to the user.
	 */
	public String connectionError() {
		return "The translation service could not be reached.";
	}

	public String creatingAccountMessage() {
		return "Creating your account…";
	}

	public String creatingAccountTitle() {
		return "Create account";
	}

	/**
	 * Like passwordLength and usernameLength, this only states a limit in words; nothing in this
	 * class measures input.
	 */
	public String emailTooLong() {
		return "The email address may have at most 50 characters.";
	}

	public String emptyText() {
		return "(no comment)";
	}

	public String loadingMessage() {
		return "Loading…";
	}

	public String loadingTitle() {
		return "Help translate";
	}

	public String loggedInAs() {
		return "Logged in as";
	}

	public String loggingInMessage() {
		return "Logging in…";
	}

	public String loggingInTitle() {
		return "Log in";
	}

	public String loginFailed() {
		return "Wrong user name or password.";
	}

	public String loginPrompt() {
		return "Log in to add translations, or browse as a guest.";
	}

	public String loginRequired() {
		return "Log in to submit your translation.";
	}

	public String networkError() {
		return "The translation service could not be reached.";
	}

	public String noPhrases() {
		return "There are no phrases to translate.";
	}

	/**
	 * The text speaks of a refused account and suggests another user name.
	 */
	public String notFoundError() {
		return "The service did not accept the account. Try another user name.";
	}

	public String passwordLength() {
		return "The password must have 5 to 50 characters.";
	}

	public String passwordMismatch() {
		return "The passwords do not match.";
	}

	public String serviceError() {
		return "The translation service failed. Try again later.";
	}

	public String sessionExpired() {
		return "Please log in again.";
	}

	public String submitError() {
		return "The translation could not be submitted.";
	}

	public String submittingMessage() {
		return "Submitting your translation…";
	}

	public String submittingTitle() {
		return "Submit";
	}

	public String timeoutError() {
		return "The translation service did not answer in time.";
	}

	public String unauthorizedError() {
		return "This application is not known to the translation service.";
	}

	public String usernameInvalid() {
		return "The user name may contain only letters and digits.";
	}

	public String usernameLength() {
		return "The user name must have 5 to 20 characters.";
	}

	/**
	 * Tells the user the phrases are reloaded; this class only supplies the sentence.
	 */
	public String validationError() {
		return "The translation was not accepted; the phrases are reloaded.";
	}

	/**
	 * wrappedToFirst and wrappedToLast are the notices for moving past the end or the start of the
	 * phrase list.
	 */
	public String wrappedToFirst() {
		return "Back to the first phrase.";
	}

	public String wrappedToLast() {
		return "On to the last phrase.";
	}
}
