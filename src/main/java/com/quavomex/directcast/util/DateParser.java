package com.quavomex.directcast.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates of the web services, ISO 8601 such as 2016-01-02T03:04:05+0000, -08:00 or Z.
 */
public class DateParser
{
    public static Date parse(String text) throws ParseException
    {
        if (text == null)
            throw new ParseException("no date", 0);
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(text.replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
    }
}
