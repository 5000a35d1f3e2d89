package com.quavomex.directcast.util;

/**
 * The hosts the app talks to and the address its HTTP server advertises.
 * Each one is read from the system property "directcast.&lt;name&gt;" and
 * defaults to the host the code names; runs and tests point them at this machine.
 */
public class HostSettings
{
    public static String get(String name, String defaultValue)
    {
        return System.getProperty("directcast." + name, defaultValue);
    }
}
