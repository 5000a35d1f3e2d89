/* Stand-in for Play services' GoogleAuthException: signing in to a Google account failed. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
    public GoogleAuthException(String message)
    {
        super(message);
    }
}
