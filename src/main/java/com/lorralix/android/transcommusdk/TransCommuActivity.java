package com.lorralix.android.transcommusdk;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorralix.net.client.AccountService;
import com.lorralix.android.transcommusdk.credentials.CredentialStore;
import com.lorralix.android.transcommusdk.credentials.Credentials;
import com.lorralix.net.errors.UnauthorizedException;
import com.lorralix.net.model.Language;
import com.lorralix.net.model.TranslationCatalog;

import java.io.IOException;

public final class TransCommuActivity extends Activity {
	final void refreshUserView() {
		// Try and load credentials from the credential store
		currentUser = accountManager.load();
		
		// If there are no stored credentials then one is not logged in
		// Otherwise display the user name
		if(currentUser == null)
			userPanel.setVisibility(View.GONE);
		else {
			String name = currentUser.getLogin();
			userLabel.setText(Strings.getTranslations().loggedInAs() + " " + name);
			userPanel.setVisibility(View.VISIBLE);
		}
	}
	
	@Override protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Create account manager
        accountManager = new CredentialStore(this);
        
        // Display the layout
        setContentView(new TransCommuLayout(this).build());
        
        // Set the field variables
        sourceSpinner = (Spinner)findViewById(R.id.sourceSpinner);
        targetSpinner = (Spinner)findViewById(R.id.targetSpinner);
        actionButton = (Button)findViewById(R.id.actionButton);
        userPanel = findViewById(R.id.userPanel);
        userLabel = (TextView)findViewById(R.id.userLabel);
        logoutButton = (Button)findViewById(R.id.logoutButton);
        
        // Wire up events
        actionButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(currentUser == null) {
					Intent intent = new Intent(TransCommuActivity.this, LoginActivity.class);
					
					// Pick the login reason from the catalog state
					int loginReason = catalog.isReady() ? 2 : 1;
					intent.putExtra("LoginReason", loginReason);
					
					startActivityForResult(intent, 1);					
				}
				else
					startTranslation();				
			}
        });
        logoutButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Wipe out the credentials through account manager
				accountManager.clear();
				
				// Refresh the user display
				refreshUserView();			
			}
        });
        
        // Receive the application code
        final String applicationCode = getIntent().getStringExtra("ApplicationCode");
        if(applicationCode == null || applicationCode.equals(""))
        	throw new ApplicationCodeException("No application code found in the intent that started the TransCommu activity");
        
        // Download the catalog
        final ProgressDialog dialog = ProgressDialog.show(this, Strings.getTranslations().loadingTitle(), Strings.getTranslations().loadingMessage());
		final Handler handler = new Handler();
		new Thread(new Runnable(){
			@Override
			public final void run() {
				final AccountService accountService = new AccountService(applicationCode);
				try {
					// Download the catalog
					catalog = accountService.loadCatalog();
										
					// Populate the spinners (must be on the GUI thread)
					handler.post(new Runnable() {
						@Override
						public final void run() {
							if(catalog.getSources().length == 0 || catalog.getTargets().length == 0)
								Dialogs.showMessage(TransCommuActivity.this, Strings.getTranslations().catalogError(),
									new Dialogs.DialogCallback() {
									public final void onDismiss() {
										// Close the activity
										setResult(Activity.RESULT_CANCELED);
							        	finish();
									}
								});
							populateSpinner(catalog.getSources(), sourceSpinner);
							populateSpinner(catalog.getTargets(), targetSpinner);
							dialog.dismiss();
						}
					});
				}
				catch(IOException e) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							dialog.dismiss();
							Dialogs.showMessage(TransCommuActivity.this, Strings.getTranslations().networkError(),
									new Dialogs.DialogCallback() {
								public final void onDismiss() {
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							});
						}
					});							
				}
				catch(UnauthorizedException e) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							dialog.dismiss();
							Dialogs.showMessage(TransCommuActivity.this, Strings.getTranslations().unauthorizedError(),
								new Dialogs.DialogCallback() {
								public final void onDismiss() {
									setResult(Activity.RESULT_CANCELED);
									finish();
								}
							});							
						}
					});					
				}
			}
		}).start();        
    }
	
	Spinner sourceSpinner;
	Spinner targetSpinner;
	private Button actionButton;
	private View userPanel;
	private TextView userLabel;
	private Button logoutButton;
	TranslationCatalog catalog;
	Credentials currentUser;
    CredentialStore accountManager;
    
    final void startTranslation() {
		// Get the selected languages
        int sourceIndex = sourceSpinner.getSelectedItemPosition();
        Language source = catalog.getSources()[sourceIndex];
        int sourceTranslationId = source.getId();
        int targetIndex = targetSpinner.getSelectedItemPosition();
        Language target = catalog.getTargets()[targetIndex];
        int targetTranslationId = target.getId();
        
        // Start a new activity for translating
        Intent intent = new Intent(TransCommuActivity.this, TranslateActivity.class);
        intent.putExtra("SourceTranslationId", sourceTranslationId);
        intent.putExtra("TargetTranslationId", targetTranslationId);
        intent.putExtra("ApplicationCode", this.catalog.getApplicationCode());
        startActivityForResult(intent, 2);    	
    }
    
	// Catch the events from other activities
	@Override protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Note: Result code of RESULT_OK means a login has been performed, but result code RESULT_FIRST_USER
		// means that the user selected the "browse as guest" button
		if(requestCode == 1 && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_FIRST_USER))
			startTranslation();
	}
	
	@Override protected final void onResume() {
		refreshUserView();
		super.onResume();
	}

	// Populate one of the spinners with a list of language values
	final void populateSpinner(Language[] languages, Spinner spinner) {
		// Loop over the languages
		String[] items = new String[languages.length];
		for(int index=0; index<items.length; index++)
			items[index] = languages[index].getName();
		
		// Set the data on the spinner
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, items);
		spinner.setAdapter(adapter);
	}
}
