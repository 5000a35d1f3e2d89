/* Stand-in for the Cast companion library's NoConnectionException: no receiver is connected. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class NoConnectionException extends Exception
{
    public NoConnectionException(String message)
    {
        super(message);
    }
}
