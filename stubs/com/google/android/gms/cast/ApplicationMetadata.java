/* Stand-in for Play services' cast ApplicationMetadata: the receiver application that runs. */
package com.google.android.gms.cast;

public class ApplicationMetadata
{
}
