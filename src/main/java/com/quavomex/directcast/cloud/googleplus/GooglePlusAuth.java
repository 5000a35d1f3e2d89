/*
 * Activity that lets the user pick a Google account, obtains an auth token for it and returns the
 * result to its caller. onCreate launches the account picker, and onActivityResult matches the
 * chosen name against the device accounts and asks AccountManager for a token. AccountCallback
 * either launches a consent screen, whose result re-enters onActivityResult to retry the request,
 * or finishes with RESULT_OK and a JSON configuration. Every failure path ends in
 * finishWithAccount, which returns RESULT_CANCELED.
 */
package com.quavomex.directcast.cloud.googleplus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Throwables;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;

public class GooglePlusAuth extends Activity {
    private final static String TAG = com.google.sample.castcompanionlibrary.utils.LogUtils.makeLogTag(GooglePlusAuth.class);

    AccountManager accountManager;
    /**
     * Snapshot of the device accounts taken in onCreate; the picked name is looked up only here,
     * so an account added after that point is not found.
     */
    Account[] accounts;
    Account selectedAccount;
    String accountName;
    com.google.gdata.client.photos.PicasawebService picasaService;


    /**
     * Request codes that route onActivityResult: one for the account picker and one for the
     * consent screen started by AccountCallback.
     */
    private final int pickAccountRequest = 1;
    private final int authorizeRequest = 2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wait);
        accountManager = (AccountManager) getSystemService(Context.ACCOUNT_SERVICE);
        accounts = accountManager.getAccounts();
        Intent pickAccountIntent = com.google.android.gms.common.AccountPicker
                .newChooseAccountIntent(null, null, new String[]{}, false,
                        null, null, null, null);
        try {
            startActivityForResult(pickAccountIntent, pickAccountRequest);
        } catch (ActivityNotFoundException e) {
            Utils.showShortToastRes(this, R.string.operation_failed);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {

            case pickAccountRequest:
                if (resultCode == RESULT_OK && intent != null
                        && intent.getExtras() != null) {
                    String name = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    selectedAccount = null;
                    for (Account account : accounts) {
                        // Only an account of type com.google whose name exactly matches the picked
                        // name is accepted; otherwise the activity finishes as cancelled.
                        if (account.name.equals(name) && account.type.equals("com.google")) {
                            selectedAccount = account;
                            break;
                        }
                    }
                    if (selectedAccount == null) {
                        finishWithAccount();
                    } else {
                        accountName = name;
                        // The result does not come back from this call; it arrives later in a new
                        // AccountCallback.
                        accountManager.getAuthToken(selectedAccount, "", null, this,
                                new AccountCallback(), null);
                    }
                } else {
                    finishWithAccount();
                }
                break;

            case authorizeRequest:
                if (resultCode == RESULT_OK) {
                    // After the user approves access, the same token request is repeated for
                    // selectedAccount; any other result cancels.
                    accountManager.getAuthToken(selectedAccount, "",
                            null, this, new AccountCallback(), null);
                } else {
                    finishWithAccount();
                }
        }

    }

    private void finishWithAccount() {
        Intent intent = new Intent();
        // accountName is still null when no account was accepted, so the "user" extra can be null.
        intent.putExtra("user", accountName);
        setResult(RESULT_CANCELED, intent);
        finish();
    }

    private class AccountCallback implements AccountManagerCallback<Bundle> {

        @Override
        public void run(AccountManagerFuture<Bundle> future) {
            try {
                Bundle bundle = future.getResult();
                if (bundle.containsKey(AccountManager.KEY_INTENT)) {
                    Intent intent = (Intent) bundle.getParcelable(AccountManager.KEY_INTENT);
                    int flags = intent.getFlags();
                    // Clearing FLAG_ACTIVITY_NEW_TASK lets startActivityForResult deliver the
                    // consent result back here under authorizeRequest; with the flag set, Android
                    // returns a cancelled result at once.
                    flags &= ~Intent.FLAG_ACTIVITY_NEW_TASK;
                    intent.setFlags(flags);

                    startActivityForResult(intent, authorizeRequest);
                } else if (bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
                    String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                    picasaService = new com.google.gdata.client.photos.PicasawebService(getString(R.string.app_name));
                    picasaService.setUserToken(token);

                    // The configuration JSON holds the keys authToken and accountName, the same
                    // keys GooglePlusFragment reads from its store configuration.
                    org.json.simple.JSONObject config = new org.json.simple.JSONObject();
                    config.put("authToken", token);
                    config.put("accountName", accountName);
                    Intent intent = new Intent();
                    intent.putExtra("configuration", config.toJSONString());
                    intent.putExtra("user", accountName);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            } catch (OperationCanceledException e) {
                // A user who cancels the token request finishes the activity quietly, with no
                // toast.
                finishWithAccount();
            } catch (Exception e) {
                // The root cause is checked so that an IOException wrapped in another exception
                // still produces the network toast.
                Throwable t = Throwables.getRootCause(e);
                if (t instanceof IOException) {
                    Utils.showLongToastRes(GooglePlusAuth.this, R.string.no_network_connection_toast);

                } else {
                    Utils.showLongToastRes(GooglePlusAuth.this, R.string.operation_failed);
                }
                finishWithAccount();
            }
        }
    }
}
