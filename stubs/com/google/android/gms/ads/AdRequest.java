/* Stand-in for Play services' AdRequest: the request a plain AdView ignores. */
package com.google.android.gms.ads;

public class AdRequest
{
    /** The emulator's test device id. */
    public static final String DEVICE_ID_EMULATOR = "EMULATOR";

    public static class Builder
    {
        /** Adds a test device. */
        public Builder addTestDevice(String testDevice)
        {
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest();
        }
    }
}
