package com.quavomex.directcast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's media index in a test: the rows of MediaStore's video, image and audio tables,
 * each a map of column to value, answered for any projection.
 */
public class MediaStoreContent extends ContentProvider
{
    static final Map<String, List<Map<String, Object>>> tables = new HashMap<String, List<Map<String, Object>>>();

    public static void install()
    {
        tables.clear();
        Robolectric.setupContentProvider(MediaStoreContent.class, "media");
    }

    /** Adds a row to the table of "video", "images" or "audio". */
    public static void add(String table, Object... columnsAndValues)
    {
        Map<String, Object> row = new HashMap<String, Object>();
        for (int i = 0; i < columnsAndValues.length; i += 2)
            row.put((String) columnsAndValues[i], columnsAndValues[i + 1]);
        if (!tables.containsKey(table))
            tables.put(table, new ArrayList<Map<String, Object>>());
        tables.get(table).add(row);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        List<Map<String, Object>> rows = tables.get(uri.getPathSegments().get(1));
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Map<String, Object> row : rows == null ? new ArrayList<Map<String, Object>>() : rows)
        {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public boolean onCreate()
    {
        return true;
    }

    @Override
    public String getType(Uri uri)
    {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
