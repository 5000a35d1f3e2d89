/* Stand-in for Play services' UserRecoverableAuthException: the user must act, through the intent, before a token is given. */
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException
{
    private final Intent intent;

    public UserRecoverableAuthException(String message, Intent intent)
    {
        super(message);
        this.intent = intent;
    }

    public Intent getIntent()
    {
        return intent;
    }
}
