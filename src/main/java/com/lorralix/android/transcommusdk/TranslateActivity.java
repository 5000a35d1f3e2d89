/*
 * Shows phrases fetched from the translation service one at a time and lets the user submit a
 * translation for each. onCreate reads the source and target translation ids and the application
 * code from the intent, builds the client from stored credentials, then starts loadTranslations.
 * Network calls run on plain background threads, and their results are posted back to the UI
 * thread through a Handler. The fields phrases and currentIndex are shared by every navigation,
 * display and submit path. An AccountException during submit opens LoginActivity, and a successful
 * login result rebuilds the client and repeats the submit.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorralix.net.client.AccountService;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;
import com.lorralix.android.transcommusdk.credentials.Credentials;
import com.lorralix.net.errors.AccountException;
import com.lorralix.net.client.errors.RequestException;
import com.lorralix.net.errors.ServiceException;
import com.lorralix.net.errors.UnauthorizedException;
import com.lorralix.net.client.errors.ValidationException;
import com.lorralix.net.model.Account2;
import com.lorralix.net.model.Session;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Allows the user to translate phrases.
 */
public final class TranslateActivity extends Activity
{

	private TextView titleView;
	private TextView subtitleView;
	/**
	 * Package-private so the anonymous listeners can use it; its text watcher keeps submitButton
	 * enabled only while the field has text.
	 */
	EditText inputField;
	private EditText extraInputField;
	private Button previousButton;
	private Button nextButton;
	private Button skipButton;
	Button submitButton;
	private Button addButton;
	private View targetOptionsLayout;
	private Button targetChoicesButton;
	private View sourceOptionsLayout;
	private Button sourceChoicesButton;

	/**
	 * Null until the first successful load; currentIndex is kept within 0..phrases.length-1 by the
	 * wrap-around in the previous button and showNext.
	 */
	Session[] phrases;
	int currentIndex;
	private String applicationCode;

	AccountService translationClient;

	/**
	 * Rebuilt for each phrase by showCurrentPhrase and left null when there are no alternatives,
	 * which is why the click handlers check for null.
	 */
	AlertDialog targetChoicesDialog;
	AlertDialog sourceChoicesDialog;

	/**
	 * Both default to 0 when the extra is absent; both are sent to getSessions, and only the
	 * target id is sent to addTranslation.
	 */
	int sourceTranslationId;
	int targetTranslationId;

	/**
	 * Called when the activity is launched.
	 * @param savedInstanceState The state saved from previous instances of this activity.
	 * This is not used. All information is loaded from the intent that started the activity.
	 */
	@Override
	protected final void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout is built in code, so views are looked up by the numeric ids it assigns rather
		// than by resource ids.
		ActivityLayout layouts = new ActivityLayout(this);
		setContentView(layouts.create());

		titleView = (TextView)findViewById(6);
		subtitleView = (TextView)findViewById(8);
		inputField = (EditText)findViewById(9);
		extraInputField = (EditText)findViewById(19);
		previousButton = (Button)findViewById(4);
		nextButton = (Button)findViewById(3);
		skipButton = (Button)findViewById(20);
		submitButton = (Button)findViewById(2);
		addButton = (Button)findViewById(21);
		targetOptionsLayout = findViewById(12);
		sourceOptionsLayout = findViewById(15);
		targetChoicesButton = (Button)findViewById(13);
		sourceChoicesButton = (Button)findViewById(16);

		previousButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Stepping back from the first phrase wraps to the last, for example index 0 with
				// 5 phrases becomes 4, and a toast reports the wrap.
				currentIndex--;
				if (currentIndex < 0) {
					currentIndex = phrases.length - 1;
					Toast.makeText(TranslateActivity.this, Strings.getTranslations().wrappedToLast(), Toast.LENGTH_LONG).show();
				}
				showCurrentPhrase();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showNext();
			}
		});

		// Skipping simply advances to the next phrase with the same wrap-around as the next
		// button, without submitting anything.
		skipButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				showNext();
			}
		});

		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				submitTranslation();
			}
		});

		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Dialogs.showMessage(TranslateActivity.this, Strings.getTranslations().addPhraseInfo());
			}
		});

		targetChoicesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (targetChoicesDialog != null) {
					targetChoicesDialog.show();
				}
			}
		});

		sourceChoicesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sourceChoicesDialog != null) {
					sourceChoicesDialog.show();
				}
			}
		});

		inputField.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Runs on every edit, so clearing the field in showCurrentPhrase also disables
				// submitting.
				boolean hasInput = inputField.getText().length() > 0;
				submitButton.setEnabled(hasInput);
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) { }
		});

		Intent intent = getIntent();
		sourceTranslationId = intent.getIntExtra("SourceTranslationId", 0);
		targetTranslationId = intent.getIntExtra("TargetTranslationId", 0);
		applicationCode = intent.getStringExtra("ApplicationCode");
		// A missing or empty code stops creation with an exception before any client or network
		// work starts.
		if (applicationCode == null || applicationCode.equals(""))
		{
			throw new ApplicationCodeException(
				"No application code found in the intent that started the Translate activity");
		}
		// The client must exist before loadTranslations, because the loading thread calls
		// translationClient.
		initClient();
		loadTranslations();
	}

	final void loadTranslations()
	{
		TranslationStrings strings = Strings.getTranslations();
		// The Handler is created on the UI thread, so the runnables posted to it from the worker
		// thread run where dialogs and views may be touched.
		final ProgressDialog dialog = ProgressDialog.show(this, strings.loadingTitle(), strings.loadingMessage());
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {
					final Session[] sessions = translationClient.getSessions(sourceTranslationId, targetTranslationId);
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							// With no sessions the user sees a message and the activity finishes
							// on dismiss; otherwise the list is replaced and display restarts at
							// the first phrase.
							if (sessions.length == 0) {
								Dialogs.showMessage(TranslateActivity.this, Strings.getTranslations().noPhrases(), new Dialogs.DialogCallback() {
									public void onDismiss() { finish(); } 
								});
							} else {
								phrases = sessions;
								currentIndex = 0;
								showCurrentPhrase();
							}
						}
					});
				} catch (IOException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.connectionError(), new Dialogs.DialogCallback() {
								public void onDismiss() { finish(); } 
							});
						}
					});
				} catch (UnauthorizedException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.unauthorizedError(), new Dialogs.DialogCallback() {
								public void onDismiss() { finish(); } 
							});
						}
					});
				} catch (ServiceException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.serviceError(), new Dialogs.DialogCallback() {
								public void onDismiss() { finish(); } 
							});
						}
					});
				} catch (RequestException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.serviceError(), new Dialogs.DialogCallback() {
								public void onDismiss() { finish(); } 
							});
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Requires phrases to be loaded and currentIndex in range; refreshes both text views, both
	 * option areas and both choice dialogs for phrases[currentIndex].
	 */
	final void showCurrentPhrase()
	{
		Session session = phrases[currentIndex];
		TranslationStrings strings = Strings.getTranslations();

		Account2 account = session.getAccount();
		String title = account.getPassword();
		// A null or empty value is shown as gray placeholder text, the same rule bindTranslation
		// applies inside the choice dialogs.
		if (title == null || title.equals(""))
		{
			titleView.setText(strings.emptyText());
			titleView.setTextColor(Color.GRAY);
		} else {
			titleView.setText(title);
			titleView.setTextColor(Color.BLACK);
		}
		String subtitle = account.getName();
		subtitleView.setText(subtitle);

		// Translations from accounts other than the current one
		String currentEmail = translationClient.getEmail();
		// Source choices are the accounts whose email differs from the client's email, and all of
		// them when the client has no email. For example, 3 accounts with 1 match give 2 source
		// choices and 1 target choice.
		Account2[] allAccounts = session.getAccounts();
		List<Account2> sourceAlternatives = new ArrayList<Account2>();
		for (Account2 accountToCompare : allAccounts)
		{
			String email = accountToCompare.getEmail();
			if (currentEmail == null || !currentEmail.equals(email))
			{
				sourceAlternatives.add(accountToCompare);
			}
		}
		Account2[] sourceChoices = sourceAlternatives.toArray(new Account2[0]);
		boolean hasSourceChoices = sourceChoices.length > 0;
		sourceOptionsLayout.setVisibility(hasSourceChoices ? View.VISIBLE : View.GONE);

		Account2[] targetAlternatives = getAlternatives(session);
		boolean hasTargetChoices = targetAlternatives.length > 0;
		targetOptionsLayout.setVisibility(hasTargetChoices ? View.VISIBLE : View.GONE);

		// buildChoiceDialog needs a non-empty array, so an empty list leaves the dialog null and
		// its option area hidden.
		sourceChoicesDialog = hasSourceChoices ? buildChoiceDialog(sourceChoices) : null;
		targetChoicesDialog = hasTargetChoices ? buildChoiceDialog(targetAlternatives) : null;

		// Clearing both inputs means each phrase starts blank, including after a successful
		// submit.
		inputField.setText("");
		extraInputField.setText("");
	}

	/**
	 * Gets the existing alternative translations from the current account for the
	 * target language.
	 * @param session The session containing the phrase to translate.
	 * @return An array of the translations in the target language from the currently authenticated
	 * account.
	 */
	private Account2[] getAlternatives(final Session session)
	{
		// With no email on the client, no account can be matched, so an empty array is returned
		// and the target options stay hidden.
		String currentEmail = translationClient.getEmail();
		if (currentEmail != null)
		{
			List<Account2> alternatives = new ArrayList<Account2>();
			for (Account2 compare : session.getAccounts())
			{
				if (currentEmail.equals(compare.getEmail()))
				{
					alternatives.add(compare);
				}
			}
			return alternatives.toArray(new Account2[0]);
		}
		return new Account2[0];
	}

	private void initClient()
	{
		// Credentials are applied only if the store returns some; this also runs after a
		// successful login so that the store is read again.
		AccountService client = new AccountService(applicationCode);
		CredentialStore store = new CredentialStore(this);
		Credentials credentials = store.load();
		if (credentials != null)
		{
			client.setCredentials(credentials.getLogin(), credentials.getPassword());
		}
		translationClient = client;
	}

	/**
	 * Builds a translations selection dialog.
	 * @param choices The choices for the dialog. Must not be
	 * {@code null} or empty.
	 * @return An alert dialog with the specified choices.
	 */
	private AlertDialog buildChoiceDialog(Account2[] choices)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		View layout = (new ChoiceDialogView(this)).create();
		dialogBuilder.setView(layout);
		TextView titleView = (TextView)layout.findViewById(5);
		TextView subtitleView = (TextView)layout.findViewById(7);

		Button nextButton = (Button)layout.findViewById(3);
		Button previousButton = (Button)layout.findViewById(2);

		// With a single choice the cycle buttons are disabled, and the first choice is bound as
		// the initial content.
		boolean hasManyChoices = choices.length > 1;
		nextButton.setEnabled(hasManyChoices);
		previousButton.setEnabled(hasManyChoices);

		// One listener serves both buttons and tells them apart by view id, so its index stays
		// consistent in both directions.
		View.OnClickListener listener = createCycleListener(choices, titleView, subtitleView);
		nextButton.setOnClickListener(listener);
		previousButton.setOnClickListener(listener);

		bindTranslation(titleView, subtitleView, choices[0]);

		return dialogBuilder.create();
	}

	/**
	 * Creates a new listener to bind to the next and previous buttons to cycle through
	 * the choices.
	 * @param choices The choices to cycle through. Cannot be {@code null},
	 * otherwise null pointer exceptions will be thrown.
	 * @param titleView The title view to set the password on
	 * @param subtitleView The subtitle view to set the name on
	 * @return An on-click listener.
	 */
	private View.OnClickListener createCycleListener(final Account2[] choices, final TextView titleView,
		final TextView subtitleView)
	{
		return new View.OnClickListener() {

			// Starts at 0 to match choices[0], which buildChoiceDialog binds first; each dialog
			// gets its own listener and index.
			private int index;

			public void onClick(View view) {
				// The next button has id 3, anything else steps backwards
				if (view.getId() == 3) {
					index++;
					// Cycling wraps both ways: with 3 choices, next at index 2 goes to 0 and
					// previous at index 0 goes to 2.
					if (index > choices.length - 1) {
						index = 0;
					}
				} else {
					index--;
					if (index < 0) {
						index = choices.length - 1;
					}
				}
				Account2 account = choices[index];
				bindTranslation(titleView, subtitleView, account);
			}
		};
	}

	/**
	 * Populates the specified views with the specified account data.
	 * @param titleView The view for the password.
	 * @param subtitleView The view for the name.
	 * @param account The account containing the data.
	 */
	private static void bindTranslation(final TextView titleView, final TextView subtitleView,
		final Account2 account)
	{
		String password = account.getPassword();
		if (password == null || password.equals(""))
		{
			titleView.setText(Strings.getTranslations().emptyText());
			titleView.setTextColor(Color.GRAY);
		} else {
			titleView.setText(password);
			titleView.setTextColor(Color.BLACK);
		}
		String name = account.getName();
		subtitleView.setText(name);
	}

	final void submitTranslation()
	{
		// Inputs, the session and its id are captured on the UI thread before the worker starts,
		// so later navigation cannot change what gets submitted.
		final String input = inputField.getText().toString();
		final String extra = extraInputField.getText().toString();
		final Session session = phrases[currentIndex];
		final int sessionId = session.getId();
		final int targetId = targetTranslationId;

		TranslationStrings strings = Strings.getTranslations();
		final ProgressDialog dialog = ProgressDialog.show(this, strings.submittingTitle(), strings.submittingMessage());
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				try {

					// Blocking network call; any exception it throws is routed to the matching
					// catch below.
					translationClient.addTranslation(input, extra, sessionId, targetId);

					// The translation was added, so update the arrays and move on to the next one
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							// The new translation is appended to the session's accounts locally
							// with the client's email, so it appears among the target choices when
							// this phrase is shown again, without a reload.
							Account2 currentAccount = new Account2(input, extra, translationClient.getEmail());
							Account2[] currentTranslations = session.getAccounts();
							List<Account2> newVals = new ArrayList<Account2>();
							for (Account2 account : currentTranslations) {
								newVals.add(account);
							}
							newVals.add(currentAccount);
							session.setAccounts(newVals.toArray(new Account2[] {}));
							showNext();
						}
					});
				} catch (IOException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.connectionError());
						}
					});
				} catch (UnauthorizedException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.unauthorizedError(), new Dialogs.DialogCallback() {
								public void onDismiss() { finish(); } 
							});
						}
					});
				} catch (RequestException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.submitError(), new Dialogs.DialogCallback() {
								public void onDismiss() { finish(); } 
							});
						}
					});
				} catch (ValidationException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Dialogs.showMessage(TranslateActivity.this, strings.validationError(), new Dialogs.DialogCallback() {
								public void onDismiss() { loadTranslations(); } 
							});
						}
					});
				} catch (AccountException e) {
					handler.post(new Runnable() {
						public void run() {
							dialog.dismiss();
							Intent intent = new Intent(TranslateActivity.this, LoginActivity.class);
							intent.putExtra("LoginReason", 3);
							startActivityForResult(intent, 0);
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Called when the login activity returns
	 */
	@Override
	protected final void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is not checked. On success the client is rebuilt from the store, and
		// the still-filled inputs are submitted again for phrases[currentIndex].
		if (resultCode == Activity.RESULT_OK)
		{
			initClient();
			submitTranslation();
		}
	}

	/**
	 * Shows the next phrase to translate.
	 */
	final void showNext()
	{
		// Advancing past the last phrase wraps to the first, for example index 3 with 4 phrases
		// becomes 0, and a toast reports the wrap.
		currentIndex++;
		if (currentIndex > phrases.length - 1)
		{
			currentIndex = 0;
			Toast.makeText(TranslateActivity.this, Strings.getTranslations().wrappedToFirst(),
				Toast.LENGTH_LONG).show();
		}
		showCurrentPhrase();
	}
}
