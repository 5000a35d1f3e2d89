/* Stand-in for the Cast companion library's CastException: the receiver could not be reached. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class CastException extends Exception
{
    public CastException(String message)
    {
        super(message);
    }
}
