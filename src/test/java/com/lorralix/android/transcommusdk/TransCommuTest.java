/*
 * Robolectric tests that drive the TransCommu activities against a TransCommuServer started before
 * each test, whose URL is set in the directcast.transcommu system property. They cover loading an
 * application's languages, refusing an unknown application code, logging in, creating an account
 * with CredentialStore keeping the login, and submitting a translation. Each test waits with
 * AndroidHost.await, which runs the main looper until the asynchronous answer shows.
 */
package com.lorralix.android.transcommusdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorralix.android.transcommusdk.credentials.CredentialStore;
import com.quavomex.directcast.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.TransCommuServer;

@RunWith(RobolectricTestRunner.class)
public class TransCommuTest
{
    static final String APP = "YOUR_TRANSCOMMU_APPLICATION_CODE";
    TransCommuServer server;

    @Before
    public void startServer() throws Exception
    {
        server = (TransCommuServer) new TransCommuServer().start();
        System.setProperty("directcast.transcommu", server.url());
    }

    @After
    public void stopServer()
    {
        // Cleared so that no later test finds the address of a stopped server.
        System.clearProperty("directcast.transcommu");
        server.stop();
    }

    static String latestDialogMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no alert dialog has been shown, else the latest one's message as a String, so
        // it can be compared with the translated texts by equals.
        return dialog == null ? null : Shadows.shadowOf(dialog).getMessage().toString();
    }

    private static void type(Activity activity, int id, String text)
    {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void loadsTheLanguagesOfTheApplication() throws Exception
    {
        Intent intent = new Intent().putExtra("ApplicationCode", APP);
        final Activity activity = Robolectric.buildActivity(TransCommuActivity.class, intent).setup().get();
        final Spinner targets = (Spinner) activity.findViewById(R.id.targetSpinner);
        // The target spinner gets its adapter only once the languages have arrived, so the checks
        // below wait for it.
        AndroidHost.await(() -> targets.getAdapter() != null);
        assertEquals("English", ((Spinner) activity.findViewById(R.id.sourceSpinner)).getAdapter().getItem(0));
        assertEquals(2, targets.getAdapter().getCount());
        assertEquals("German", targets.getAdapter().getItem(1));
    }

    @Test
    public void unknownApplicationIsRefused() throws Exception
    {
        Intent intent = new Intent().putExtra("ApplicationCode", "NO_SUCH_APPLICATION");
        Robolectric.buildActivity(TransCommuActivity.class, intent).setup();
        // No assertion follows: await itself fails with "timed out" if a dialog with the
        // unauthorized message never shows.
        AndroidHost.await(() -> Strings.getTranslations().unauthorizedError().equals(latestDialogMessage()));
    }

    @Test
    public void logsInAndKeepsTheUserName() throws Exception
    {
        final Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.usernameField, "translator1");
        type(activity, R.id.passwordField, "secret1");
        activity.findViewById(R.id.loginButton).performClick();
        // Finishing marks a successful login; the result code and the stored login are only
        // checked after it.
        AndroidHost.await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("translator1", new CredentialStore(activity).load().getLogin());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception
    {
        final Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(activity, R.id.usernameField, "translator1");
        type(activity, R.id.passwordField, "wrong");
        activity.findViewById(R.id.loginButton).performClick();
        AndroidHost.await(() -> Strings.getTranslations().loginFailed().equals(latestDialogMessage()));
        // Checked after the failure dialog shows, so the refused attempt is over: the activity
        // stays open and no credentials are stored.
        assertFalse(activity.isFinishing());
        assertNull(new CredentialStore(activity).load());
    }

    @Test
    public void createsAnAccountAndRejectsAShortUserName() throws Exception
    {
        final Activity activity = Robolectric.buildActivity(CreateAccountActivity.class).setup().get();
        type(activity, R.id.usernameField, "abc");
        type(activity, R.id.passwordField, "secret2");
        type(activity, R.id.confirmPasswordField, "secret2");
        type(activity, R.id.emailField, "new@example.org");
        type(activity, R.id.firstNameField, "New");
        type(activity, R.id.lastNameField, "User");
        activity.findViewById(R.id.submitButton).performClick();
        // There is no await here, so the dialog is already shown when the click returns: a
        // three-letter user name is refused before any server answer.
        assertEquals(Strings.getTranslations().usernameLength(), latestDialogMessage());

        // Only the user name changes; the other fields keep their values from the first attempt.
        type(activity, R.id.usernameField, "newuser");
        activity.findViewById(R.id.submitButton).performClick();
        AndroidHost.await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("newuser", new CredentialStore(activity).load().getLogin());
    }

    @Test
    public void submitsATranslationOfThePhraseShown() throws Exception
    {
        // Credentials are saved first, so the server records translator1 as the author of the
        // submitted translation.
        new CredentialStore(RuntimeEnvironment.getApplication()).save("translator1", "secret1");
        // Source 1 and target 3 are the same ids later passed to translationsOf.
        Intent intent = new Intent().putExtra("ApplicationCode", APP).putExtra("SourceTranslationId", 1).putExtra("TargetTranslationId", 3);
        final Activity activity = Robolectric.buildActivity(TranslateActivity.class, intent).setup().get();
        final TextView phrase = (TextView) activity.findViewById(8);
        // The first phrase shows once the phrases have loaded.
        AndroidHost.await(() -> "Play queue".equals(phrase.getText().toString()));
        // skip moves on to the next phrase, previous back
        activity.findViewById(20).performClick();
        assertEquals("Connect to a TV receiver first", phrase.getText().toString());
        activity.findViewById(4).performClick();
        assertEquals("Play queue", phrase.getText().toString());
        type(activity, 9, "Wiedergabeliste");
        // View 2 submits the typed text, and the next phrase showing marks that the submission was
        // answered.
        activity.findViewById(2).performClick();
        AndroidHost.await(() -> "Connect to a TV receiver first".equals(phrase.getText().toString()));
        // The first translation the server recorded for this application, source 1 and target 3:
        // field 0 is the submitted text and field 2 the user name.
        assertEquals("Wiedergabeliste", server.translationsOf(APP, 1, 3).get(0)[0]);
        assertEquals("translator1", server.translationsOf(APP, 1, 3).get(0)[2]);
    }
}
