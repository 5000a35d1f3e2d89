/*
 * Static helpers used across the app: formatting text, sizes and durations, handling file names,
 * finding subtitles, skipping stream bytes, URL encoding, finding the address the local HTTP
 * server advertises, and showing short UI messages. getSubtitleFile reads the app context and its
 * preferences. getLocalIpAddress checks HostSettings before the network interfaces.
 */
package com.quavomex.directcast.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.quavomex.directcast.CastApplication;
import com.quavomex.directcast.browser.LocalFile;
import com.quavomex.directcast.common.FileUtils;
import com.quavomex.directcast.litex.R;
import com.quavomex.directcast.playable.MediaItem;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Collections;
import java.util.Locale;
import java.util.Stack;

public class Utils
{
    public static boolean isEmpty(String text)
    {
        return text == null || text.length() == 0;
    }

    public static String formatSize(long size)
    {
        if (size < 1024)
            return size + " B";
        // unit is the whole power of 1024 below the size and indexes KMGTPE starting at K. For
        // example, 1536 gives unit 1 and 1.5 KB; 5000000 gives unit 2 and 4.8 MB.
        int unit = (int) (Math.log(size) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", size / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static String formatDuration(long millis)
    {
        long seconds = millis / 1000;
        // Hours appear only from one hour up. For example, 3725000 ms gives 1:02:05 and 65000 ms
        // gives 1:05.
        if (seconds >= 3600)
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    public static String getAppVersion(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }

    public static String getFileName(String path)
    {
        if (path == null)
            return null;
        // One trailing slash is dropped, so a folder path yields its folder name. For example,
        // /a/b/ gives b, and a name with no slash comes back whole.
        String name = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return name.substring(name.lastIndexOf('/') + 1);
    }

    private static String baseName(String name)
    {
        name = getFileName(name);
        // Only the last dot splits, so movie.part1.mkv has the base name movie.part1.
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    public static boolean hasSameBaseName(String first, String second)
    {
        // Base names are compared without regard to case, so /x/Film.mkv and film.srt match.
        return first != null && second != null && baseName(first).equalsIgnoreCase(baseName(second));
    }

    public static boolean isSrtFile(String name)
    {
        return name != null && name.toLowerCase(Locale.US).endsWith(".srt");
    }

    /** The .srt file named like the media, in the subtitle folder of the settings or the downloaded subtitles. */
    public static MediaItem getSubtitleFile(String mediaName)
    {
        if (isEmpty(mediaName))
            return null;
        Context context = CastApplication.getAppContext();
        // A subtitle folder set in the settings is checked before the downloaded subtitles folder.
        // An empty setting skips that check.
        String srtName = baseName(mediaName) + ".srt";
        String folder = PreferenceManager.getDefaultSharedPreferences(context).getString("subtitle_folder", "");
        if (folder.length() > 0 && new File(folder, srtName).isFile())
            return new LocalFile(new File(folder, srtName));
        File downloaded = new File(FileUtils.getStorageDir(context, "subtitles"), srtName);
        return downloaded.isFile() ? new LocalFile(downloaded) : null;
    }

    /** Skips up to offset bytes, as many times as the stream needs. */
    public static void skipFully(InputStream in, long offset) throws IOException
    {
        long skipped = 0;
        long step;
        // skip may return fewer bytes than asked, so it is repeated. A return of 0 stops the loop
        // even if fewer than offset bytes were skipped.
        while (skipped < offset && (step = in.skip(offset - skipped)) > 0)
            skipped += step;
    }

    public static String urlEncode(String text)
    {
        if (text == null)
            return "";
        try
        {
            // URLEncoder uses form encoding, where a space becomes +. Replacing + gives the %20 a
            // URL path needs; literal plus signs are already encoded as %2B.
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        }
        catch (UnsupportedEncodingException e)
        {
            return text;
        }
    }

    /**
     * The address the local HTTP server advertises: the setting "directcast.address",
     * else the first address of an interface that is up and not loopback.
     */
    public static String getLocalIpAddress(boolean useIPv4)
    {
        String address = HostSettings.get("address", null);
        if (address != null)
            return address;
        try
        {
            // Interfaces are scanned in the order the system lists them, and the first
            // non-loopback address of the requested family wins. Null means none was found or the
            // interfaces could not be read.
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces()))
            {
                if (!networkInterface.isUp() || networkInterface.isLoopback())
                    continue;
                for (InetAddress inetAddress : Collections.list(networkInterface.getInetAddresses()))
                {
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address) == useIPv4)
                        return inetAddress.getHostAddress();
                }
            }
        }
        catch (SocketException e)
        {
        }
        return null;
    }

    public static void openPlayStore(Context context, String packageName)
    {
        try
        {
            // Opens the store app through its market URI, and falls back to the store's web page
            // when no app handles that URI.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        }
        catch (ActivityNotFoundException e)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @SuppressWarnings("unchecked")
    public static Stack<String> toStack(Serializable value)
    {
        Stack<String> stack = new Stack<String>();
        // Anything that is not a Collection, null included, yields an empty stack. Elements keep
        // the collection's iteration order, with the last one on top.
        if (value instanceof Collection)
            stack.addAll((Collection<String>) value);
        return stack;
    }

    public static void showAlert(Context context, int messageId)
    {
        showAlert(context, context.getString(messageId));
    }

    public static void showAlert(Context context, String message)
    {
        // A null context shows nothing.
        if (context == null)
            return;
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(R.string.ok, null).show();
    }

    public static void showShortToastRes(Context context, int messageId)
    {
        showShortToast(context, context.getString(messageId));
    }

    public static void showShortToast(Context context, String message)
    {
        if (context != null)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void showLongToastRes(Context context, int messageId)
    {
        // Passes the resource id straight to Toast, where showShortToastRes resolves the string
        // first.
        if (context != null)
            Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
    }
}
