/* Stand-in for the Cast companion library's CastException: the receiver could not be reached. */
package com.google.sample.castcompanionlibrary.cast.c;

public class a_2 extends Exception
{
    public a_2(String message)
    {
        super(message);
    }
}
