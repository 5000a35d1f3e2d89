/* Stand-in for the Cast companion library's LogUtils: log tags and debug logging. */
package com.google.sample.castcompanionlibrary.utils;

import android.util.Log;

public class LogUtils
{
    public static String makeLogTag(Class<?> cls)
    {
        String tag = "ccl_" + cls.getSimpleName();
        return tag.length() > 23 ? tag.substring(0, 23) : tag;
    }

    public static void LOGD(String tag, String message)
    {
        Log.d(tag, message);
    }
}
