/*
 * Lets the user pick one of the device's Google accounts and enter a code, then asks a remote
 * service to redeem it. onClick checks both inputs and starts RedeemTask, which makes a GET
 * request off the UI thread and parses the JSON reply. handleResponse then runs on the UI thread.
 * On success it stores the code and level through RedeemCodeHelper.saveRedeemCode and shows a
 * dialog that closes the activity.
 */
package com.quavomex.directcast.promotion;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.util.HostSettings;
import com.quavomex.directcast.util.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class RedeemCodeActivity extends Activity implements View.OnClickListener {

    Spinner accountSpinner;
    EditText redeemCodeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_redeem_code);
        ((Button) findViewById(R.id.button)).setOnClickListener(this);

        List<String> accountNames = new ArrayList<>();
        AccountManager accountManager = AccountManager.get(this);
        // Only accounts of type com.google are listed. With none, the spinner is empty and onClick
        // stops at the account check.
        Account[] accounts = accountManager.getAccountsByType("com.google");
        for (Account account : accounts) {
            accountNames.add(account.name);
        }
        accountSpinner = (Spinner) findViewById(R.id.spinner);
        ArrayAdapter adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, accountNames);
        accountSpinner.setAdapter(adapter);
        // Sets the layout for the open drop-down list; the closed spinner uses
        // simple_spinner_item.
        adapter.setDropDownViewResource(R.layout.spinner_center_layout);

        redeemCodeInput = (EditText) findViewById(R.id.redeemCode);
    }

    @Override
    public void onClick(View v) {
        String email = (String) accountSpinner.getSelectedItem();
        // getSelectedItem is null when the spinner has no entries, and this check catches that
        // case.
        if (email == null || "".equals(email)) {
            Utils.showShortToastRes(this, R.string.choose_account_name);
            return;
        }
        String code = redeemCodeInput.getText().toString();
        if (code == null || "".equals(code)) {
            Utils.showShortToastRes(this, R.string.enter_redeem_code);
            return;
        }
        // The argument order matters: requestRedeem reads params[0] as the code and params[1] as
        // the email.
        new RedeemTask().execute(code, email);
    }

    class RedeemTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected JSONObject doInBackground(String... params) {
            return requestRedeem(params);
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            handleResponse(response);
        }

        protected JSONObject requestRedeem(String... params) {
            JSONObject json = null;
            try {
                // The base URL comes from HostSettings under the key "redeem", falling back to the
                // given default. Both values are URL-encoded as UTF-8, so for example "a b"
                // becomes "a+b".
                String urlFormat = HostSettings.get("redeem", "https://service.example") + "/redeemcode?code=%s&email=%s";
                URL url = new URL(String.format(urlFormat,
                        URLEncoder.encode(params[0], "UTF-8"),
                        URLEncoder.encode(params[1], "UTF-8")));
                // The content is cast to an InputStream and parsed as a JSON object. A malformed
                // URL or an I/O error is logged and leaves json null.
                Object content = url.getContent();
                InputStream inputStream = (InputStream) content;
                json = (JSONObject) JSONValue.parse(new InputStreamReader(inputStream));
            } catch (MalformedURLException e) {
                Log.e("RedeemCodeActivity", e.getMessage(), e);
            } catch (IOException e) {
                Log.e("RedeemCodeActivity", e.getMessage(), e);
            }
            return json;
        }

        protected void handleResponse(JSONObject json) {
            // A null reply (network failure or unparsable body) produces the generic failure
            // toast.
            if (json == null) {
                Utils.showShortToastRes(RedeemCodeActivity.this, R.string.redeem_failed);
                return;
            }
            // json-simple parses integers as Long, hence the cast. Any nonzero error shows the
            // server's message text and stores nothing.
            long error = (Long) json.get("error");
            if (error != 0) {
                Utils.showShortToast(RedeemCodeActivity.this, (String)json.get("message"));
                return;
            }

            // The account and code stored with the level are read back from the widgets at this
            // point.
            String email = (String) accountSpinner.getSelectedItem();
            String code = redeemCodeInput.getText().toString();

            long level = (Long) json.get("level");
            boolean saved = RedeemCodeHelper.saveRedeemCode(RedeemCodeActivity.this, code, email, level);
            // When the preferences commit fails, the user sees a toast and the activity closes
            // without the success dialog.
            if (!saved) {
                Utils.showShortToastRes(RedeemCodeActivity.this, R.string.lite_unlocked_failed);
                finish();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(RedeemCodeActivity.this);
                builder.setMessage(R.string.lite_unlocked);
                builder.setTitle(R.string.app_name);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
                // Cancelling with back dismisses the dialog but does not finish the activity; only
                // OK finishes it.
                builder.setCancelable(true);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

}
