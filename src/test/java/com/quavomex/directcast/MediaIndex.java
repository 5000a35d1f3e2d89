package com.quavomex.directcast;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * The device's media index (Android's MediaStore) over a folder: the videos, photos and songs
 * under it, with the songs' albums and artists, in an SQLite database that answers the app's
 * queries with their own projection, selection and sort order. As Android does for files without
 * tags, a song's title is its file name, its album its folder and its artist unknown. The folder
 * is indexed again for each query, as the media scanner keeps the index current. A photo's
 * thumbnail is read from its file, as the framework asks for it (getType, then openFile).
 */
public class MediaIndex extends ContentProvider
{
    private static File folder;
    private SQLiteDatabase db;

    /**
     * Makes the media under this folder the device's media index. Android's runtime has loaded the
     * buffer classes that decoding a thumbnail looks up before the app runs; here they would load
     * on first use, which fails on a worker thread that the app has interrupted by cancelling its
     * task, so they load now.
     */
    public static void install(File mediaFolder) throws ClassNotFoundException
    {
        for (String buffer : new String[] { "Short", "Char", "Int", "Float", "Long", "Double" })
            Class.forName("java.nio." + buffer + "Buffer");
        folder = mediaFolder;
        Robolectric.setupContentProvider(MediaIndex.class, "media");
    }

    @Override
    public boolean onCreate()
    {
        db = SQLiteDatabase.create(null);
        db.execSQL("create table files (_id integer primary key, kind text, _data text, _display_name text, title text, mime_type text,"
                + " _size integer, duration integer, datetaken integer, description text, album text, album_id integer, artist text,"
                + " artist_id integer, year integer)");
        for (String kind : new String[] { "video", "images", "audio" })
            db.execSQL("create view " + kind + " as select * from files where kind = '" + kind + "'");
        db.execSQL("create view albums as select album_id as _id, album, artist, count(*) as numsongs from audio group by album_id");
        db.execSQL("create view artists as select artist_id as _id, artist as artist_key, artist, count(distinct album_id) as number_of_albums,"
                + " count(*) as number_of_tracks from audio group by artist_id");
        return true;
    }

    /** content://media/external/video/media, .../images/media, .../audio/media, .../audio/albums, .../audio/artists */
    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String table = uri.getPathSegments().size() < 3 ? "" : uri.getPathSegments().get(uri.getPathSegments().get(2).equals("media") ? 1 : 2);
        if (!Arrays.asList("video", "images", "audio", "albums", "artists").contains(table))
            return null;
        db.delete("files", null, null);
        if (folder != null)
            index(folder);
        Cursor cursor = db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.getCount();
        return cursor;
    }

    private void index(File dir)
    {
        File[] files = dir.listFiles();
        if (files == null)
            return;
        Arrays.sort(files);
        for (File file : files)
        {
            String name = file.getName();
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
            String kind = mimeType == null ? "" : mimeType.startsWith("video/") ? "video" : mimeType.startsWith("image/") ? "images"
                    : mimeType.startsWith("audio/") ? "audio" : "";
            if (file.isDirectory())
                index(file);
            else if (!kind.isEmpty())
            {
                ContentValues values = new ContentValues();
                values.put("kind", kind);
                values.put("_data", file.getPath());
                values.put("_display_name", name);
                values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
                values.put("mime_type", mimeType);
                values.put("_size", file.length());
                values.put("duration", 0);
                values.put("datetaken", file.lastModified());
                values.put("album", dir.getName());
                values.put("album_id", dir.getPath().hashCode());
                values.put("artist", "<unknown>");
                values.put("artist_id", 1);
                db.insert("files", null, values);
            }
        }
    }

    /** The MIME type of the item content://media/external/.../media/ID, as a thumbnail request asks it first. */
    @Override
    public String getType(Uri uri)
    {
        return column(uri, "mime_type");
    }

    /** The item's file, from which the framework decodes its thumbnail. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
    {
        String path = column(uri, "_data");
        if (path == null)
            throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    private synchronized String column(Uri uri, String column)
    {
        Cursor cursor = db.query("files", new String[] { column }, "_id = ?", new String[] { uri.getLastPathSegment() }, null, null, null);
        try
        {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
        finally
        {
            cursor.close();
        }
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
