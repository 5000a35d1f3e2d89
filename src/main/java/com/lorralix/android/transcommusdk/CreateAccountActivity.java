/*
 * Lets a user register a new account. One shared text watcher enables the submit button only when
 * all six fields are filled and the email matches a pattern. On click, the input is checked again
 * for length, allowed characters and password match, and the account is created on a background
 * thread. A Handler created on the UI thread brings each outcome back: it dismisses the progress
 * dialog, then either saves the credentials and finishes with RESULT_OK, or shows a message for a
 * network, timeout or not-found failure.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.lorralix.net.client.AccountService;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;
import com.lorralix.net.errors.NotFoundException;
import com.lorralix.net.errors.TimeoutException;

import java.io.IOException;
import java.util.regex.Pattern;

public final class CreateAccountActivity extends Activity {
    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new CreateAccountLayout(this).build());

        usernameField = (EditText)findViewById(R.id.usernameField);
        passwordField = (EditText)findViewById(R.id.passwordField);
        confirmPasswordField = (EditText)findViewById(R.id.confirmPasswordField);
        emailField = (EditText)findViewById(R.id.emailField);
        firstNameField = (EditText)findViewById(R.id.firstNameField);
        lastNameField = (EditText)findViewById(R.id.lastNameField);
        submitButton = (Button)findViewById(R.id.submitButton);

        // Registering the same watcher on every field means an edit to any one of them
        // re-evaluates the submit button.
        usernameField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        confirmPasswordField.addTextChangedListener(watcher);
        emailField.addTextChangedListener(watcher);
        firstNameField.addTextChangedListener(watcher);
        lastNameField.addTextChangedListener(watcher);
        
        submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				TranslationStrings s = Strings.getTranslations();
				
				// Get the entered values
				final String username = usernameField.getText().toString();
				final String password = passwordField.getText().toString();
				final String confirmPassword = confirmPasswordField.getText().toString();
				final String email = emailField.getText().toString();
				final String firstName = firstNameField.getText().toString();
				final String lastName = lastNameField.getText().toString();
				
				// Validate the input
				String validationMessage = null;
				// Checks run in order and only the first failure is reported; a 3-character
				// username gives usernameLength even if the passwords also differ. First and last
				// name get no checks here beyond the watcher's non-empty rule.
				if(username.length() < 5 || username.length() > 20)
					validationMessage = s.usernameLength();
				else if(!Pattern.matches("^[a-zA-Z0-9]+$", username))
					validationMessage = s.usernameInvalid();
				else if(password.length() < 5 || password.length() > 50)
					validationMessage = s.passwordLength();
				else if(!confirmPassword.equals(password))
					validationMessage = s.passwordMismatch();
				else if(email.length() > 50)
					validationMessage = s.emailTooLong();	
				// Returning here means invalid input never reaches the service.
				if(validationMessage != null) {
					Dialogs.showMessage(CreateAccountActivity.this, validationMessage);
					return;
				}
				
				// Now call the service to make an account
				final AccountService accountService = new AccountService();
				final TranslationStrings t = Strings.getTranslations();
				// The dialog is shown before the thread starts, and each handled outcome below
				// dismisses it on the UI thread.
				final ProgressDialog dialog = ProgressDialog.show(CreateAccountActivity.this, t.creatingAccountTitle(), t.creatingAccountMessage());
				// Created inside onClick, so it is bound to the UI thread's looper; posted
				// runnables can then safely touch dialogs and finish the activity.
				final Handler handler = new Handler();
				new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							// This blocking network call runs on the worker thread, off the UI
							// thread.
							accountService.createAccount(username, password, email, firstName, lastName);
							handler.post(new Runnable(){
								@Override
								public final void run() {
									dialog.dismiss();
									
									// Store the user name and password
						            CredentialStore store = new CredentialStore(CreateAccountActivity.this);
						            // The credentials are saved only after the service call
						            // returned without throwing.
						            store.save(username, password);
						            
						            // Finish this activity with success result
						            setResult(RESULT_OK);
									// RESULT_OK lets LoginActivity's onActivityResult finish that
									// screen as a success too.
									finish();
								}
							});
						}
						catch(IOException e) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									dialog.dismiss();
									Dialogs.showMessage(CreateAccountActivity.this, t.networkError());
								}
							});	
						}
						catch(TimeoutException e) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									dialog.dismiss();
									Dialogs.showMessage(CreateAccountActivity.this, t.timeoutError());
								}
							});
						}
						catch(NotFoundException e) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									dialog.dismiss();
									Dialogs.showMessage(CreateAccountActivity.this, t.notFoundError());
								}
							});
						}
					}
				}).start();
			}
        });
    }

    /**
     * These are package-private and read by the anonymous listeners defined in this class.
     */
    EditText usernameField;
    EditText passwordField;
    EditText confirmPasswordField;
    EditText emailField;
    EditText firstNameField;
    EditText lastNameField;
    private Button submitButton;
    /**
     * The watcher is built at construction but reads the fields only when text changes, which
     * happens after onCreate has assigned them.
     */
    private TextWatcher watcher = new TextWatcher() {
		@Override
		public final void afterTextChanged(Editable editable) {}

		@Override
		public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

		@Override
		public final void onTextChanged(CharSequence s, int start, int before, int count) {
			String username = usernameField.getText().toString();
			String password = passwordField.getText().toString();
			String confirmPassword = confirmPasswordField.getText().toString();
			String email = emailField.getText().toString();
			String firstName = firstNameField.getText().toString();
			String lastName = lastNameField.getText().toString();
			
			boolean enabled = Pattern.matches("^[a-zA-Z0-9._%-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}$", email) && 
					          !username.equals("") && !password.equals("") && !confirmPassword.equals("") &&
					          !email.equals("") && !firstName.equals("") && !lastName.equals("");
			
			// This runs on every keystroke, so the button tracks the current contents of the
			// fields.
			submitButton.setEnabled(enabled);
		}
    };    
}
