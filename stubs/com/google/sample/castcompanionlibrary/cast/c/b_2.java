/* Stand-in for the Cast companion library's NoConnectionException: no receiver is connected. */
package com.google.sample.castcompanionlibrary.cast.c;

public class b_2 extends Exception
{
    public b_2(String message)
    {
        super(message);
    }
}
