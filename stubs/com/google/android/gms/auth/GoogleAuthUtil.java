/* Stand-in for Play services' GoogleAuthUtil: hands out the token the device's AccountManager holds for the account. */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

/**
 * Where the user must first consent, this throws a plain GoogleAuthException, unlike Play
 * services, which throws UserRecoverableAuthException.
 */
public class GoogleAuthUtil
{
    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    public static String getToken(Context context, String accountName, String scope) throws java.io.IOException, GoogleAuthException
    {
        try
        {
            String token = AccountManager.get(context).blockingGetAuthToken(new Account(accountName, GOOGLE_ACCOUNT_TYPE), scope, true);
            if (token == null)
                throw new GoogleAuthException("No token for " + accountName);
            return token;
        }
        catch (android.accounts.OperationCanceledException | android.accounts.AuthenticatorException e)
        {
            throw new GoogleAuthException(e.getMessage());
        }
    }

    public static void invalidateToken(Context context, String token)
    {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
