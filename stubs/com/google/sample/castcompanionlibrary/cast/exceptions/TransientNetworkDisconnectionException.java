/* Stand-in for the Cast companion library's TransientNetworkDisconnectionException: the connection to the receiver dropped for a while. */
package com.google.sample.castcompanionlibrary.cast.exceptions;

public class TransientNetworkDisconnectionException extends Exception
{
    public TransientNetworkDisconnectionException(String message)
    {
        super(message);
    }
}
