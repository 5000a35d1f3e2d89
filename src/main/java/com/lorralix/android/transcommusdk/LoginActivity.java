/*
 * Signs a user in, or lets them continue as a guest, and reports the choice through the activity
 * result. The starting intent's "LoginReason" extra (default 2) selects the status text and
 * whether the guest button is enabled. Login runs on a background thread; on success it saves the
 * credentials and calls finishWithSuccess. Register opens CreateAccountActivity, and a RESULT_OK
 * from it also finishes this screen with RESULT_OK. Guest finishes with RESULT_FIRST_USER.
 */
package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.lorralix.net.client.AccountService;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;
import com.lorralix.net.errors.AccountException;

import java.io.IOException;

public final class LoginActivity extends Activity {
    @Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new LoginLayout(this).build());
        
        statusView = (TextView)findViewById(R.id.statusView);
        usernameField = (EditText)findViewById(R.id.usernameField);
        passwordField = (EditText)findViewById(R.id.passwordField);
        loginButton = (Button)findViewById(R.id.loginButton);
        registerButton = (Button)findViewById(R.id.registerButton);
        guestButton = (Button)findViewById(R.id.guestButton);
        
        // Set the status text and enable or disable the guest button based on starting reason
        int reason = getIntent().getIntExtra("LoginReason", 2);
        // Guest access is offered only for reason 2, which is also the default, so an intent
        // without the extra allows it. Reasons 1 and 3 force a real login.
        guestButton.setEnabled(reason == 2);
        TranslationStrings s = Strings.getTranslations();
        String status = s.loginPrompt();
        // Reason 1 shows sessionExpired, reason 3 shows loginRequired, and any other value,
        // including 2, keeps loginPrompt.
        if(reason == 1)
        	status = s.sessionExpired();
        else if(reason == 3)
        	status = s.loginRequired();
        statusView.setText(status);
        
        // Both watchers run the same check, so the login button is enabled only while username and
        // password are both non-empty.
        usernameField.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(Editable editable) {}
			@Override
			public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			@Override
			public final void onTextChanged(CharSequence text, int start, int before, int count) {
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				boolean enabled = !username.equals("") && !password.equals("");
				loginButton.setEnabled(enabled);
			}
        });
        passwordField.addTextChangedListener(new TextWatcher() {
			@Override
			public final void afterTextChanged(Editable editable) {}
			@Override
			public final void beforeTextChanged(CharSequence text, int start, int count, int after) {}
			@Override
			public final void onTextChanged(CharSequence text, int start, int before, int count) {
				String username = usernameField.getText().toString();
				String password = passwordField.getText().toString();
				boolean enabled = !username.equals("") && !password.equals("");
				loginButton.setEnabled(enabled);
			}
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Call the account service to log in
				final String username = usernameField.getText().toString();
				final String password = passwordField.getText().toString();
				
				final AccountService accountService = new AccountService();
				final TranslationStrings s = Strings.getTranslations();
				final ProgressDialog dialog = ProgressDialog.show(LoginActivity.this, s.loggingInTitle(), s.loggingInMessage());
				// Created on the UI thread, so the runnables posted from the worker thread run
				// where the dialog and activity may be touched.
				final Handler handler = new Handler();
				new Thread(new Runnable() {
					@Override
					public final void run() {
						try {
							// Blocking login call on the worker thread; it throws on network or
							// account failure instead of returning.
							final String token = accountService.login(username, password).getToken();
							handler.post(new Runnable(){
								@Override
								public final void run() {
									dialog.dismiss();
									
									// Store the user name and password
						            CredentialStore store = new CredentialStore(LoginActivity.this);
						            // The username and password are stored, not the token.
						            store.save(username, password);
						            
						            // Finish this activity
									finishWithSuccess();
								}
							});
						}
						catch(IOException e) {
							// On a network failure the screen stays open, so the user can retry.
							handler.post(new Runnable() {
								@Override
								public final void run() {
									dialog.dismiss();
									Dialogs.showMessage(LoginActivity.this, Strings.getTranslations().networkError());
								}
							});
						}
						catch(AccountException e) {
							// An account failure, such as bad credentials, shows loginFailed and
							// keeps the entered values.
							handler.post(new Runnable() {
								@Override
								public final void run() {
									dialog.dismiss();
									Dialogs.showMessage(LoginActivity.this, Strings.getTranslations().loginFailed());
								}
							});
						}
					}
				}).start();
			}
        });
        registerButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Start a new intent and activity for result
				Intent intent = new Intent(LoginActivity.this, CreateAccountActivity.class);
				// Request code 0 is not inspected later; onActivityResult reacts only to the
				// result code.
				startActivityForResult(intent, 0);
			}
        });
        guestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// Continue without logging in
				setResult(Activity.RESULT_FIRST_USER);
				// RESULT_FIRST_USER signals the caller that the user picked guest rather than
				// logging in.
				finish();
			}
        });
    }
    
    private TextView statusView;
    EditText usernameField;
    EditText passwordField;
    /**
     * Package-private so the anonymous watchers and listeners can reach these views.
     */
    Button loginButton;  
    private Button registerButton;
    private Button guestButton;
    
    /**
     * Any child returning RESULT_OK ends this screen as a success; a cancelled registration leaves
     * the login form open.
     */
    @Override final protected void onActivityResult(int requestCode, int resultCode,	Intent data) {
    	if(resultCode == Activity.RESULT_OK)
    		this.finishWithSuccess();
    }    

    /**
     * Shared by a direct login success and by a successful registration.
     */
    final void finishWithSuccess() {
    	setResult(Activity.RESULT_OK);
    	finish();    	
    }
}
