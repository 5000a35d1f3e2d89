/* Stand-in for the Cast companion library's TransientNetworkDisconnectionException: the connection to the receiver dropped for a while. */
package com.google.sample.castcompanionlibrary.cast.c;

public class d extends Exception
{
    public d(String message)
    {
        super(message);
    }
}
