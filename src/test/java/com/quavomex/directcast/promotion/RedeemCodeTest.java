/*
 * Checks that a refused promotion code changes nothing. Around each test a local RedeemServer
 * runs, its URL goes in the directcast.redeem property, and a com.google account is added to the
 * shadow AccountManager. The test enters ABCD-1234 in RedeemCodeActivity, submits and waits for a
 * toast. It expects the refusal naming the code and the account, with the app still unredeemed and
 * in lite mode.
 */
package com.quavomex.directcast.promotion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.widget.EditText;

import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.litex.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.RedeemServer;

@RunWith(RobolectricTestRunner.class)
public class RedeemCodeTest
{
    RedeemServer server;

    @Before
    public void start() throws Exception
    {
        server = (RedeemServer) new RedeemServer().start();
        System.setProperty("directcast.redeem", server.url());
        // The account's name appears in the expected toast text, so the activity takes it from the
        // accounts of this type.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("user@example.org", "com.google"));
    }

    @After
    public void stop()
    {
        // Cleared before the server stops, so later tests do not inherit this server's URL.
        System.clearProperty("directcast.redeem");
        server.stop();
    }

    @Test
    public void refusedCodeLeavesTheLiteVersion() throws Exception
    {
        Activity activity = Robolectric.buildActivity(RedeemCodeActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.redeemCode)).setText("ABCD-1234");
        activity.findViewById(R.id.button).performClick();
        // The answer arrives asynchronously, so the test waits for a toast before reading its
        // text.
        AndroidHost.await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("The code ABCD-1234 is not valid for user@example.org.", ShadowToast.getTextOfLatestToast());
        assertFalse(RedeemCodeHelper.isRedeemed(activity));
        assertTrue(RedeemCodeHelper.isLiteVersion(activity));
    }
}
