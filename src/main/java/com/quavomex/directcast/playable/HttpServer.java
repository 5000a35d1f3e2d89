/*
 * Small HTTP server for media items. getUrl registers an item under a fresh numeric id and returns
 * a URL built from the advertised address, the port, the id and the file name. start binds the
 * socket and runs an accept loop on a cached thread pool. Each connection goes to serve, which
 * reads the request line and any Range header, looks up the id and hands the item to sendItem.
 * Each response closes its connection. stop closes the socket, which ends the accept loop, and
 * interrupts the workers.
 */
package com.quavomex.directcast.playable;

import android.util.Log;

import com.quavomex.directcast.playlist.QueueItem;
import com.quavomex.directcast.util.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves media items to the TV receiver over HTTP, with byte ranges, on the address the app advertises.
 * Each item handed to getUrl gets a URL that ends with its file name.
 */
public class HttpServer
{
    private static final String TAG = "HttpServer";
    /**
     * Matches one range with an open or a closed end, such as bytes=100- or bytes=100-199. Suffix
     * ranges such as bytes=-500, and lists of ranges, do not match and get a full 200 response.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
    private static final String NOT_FOUND = "HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n";

    private final String address;
    private int port;
    private ServerSocket serverSocket;
    private ExecutorService workers;
    /**
     * Items are keyed by id and never removed here. Only the id part of the path is used for
     * lookup; the name in the URL is for the receiver.
     */
    private final Map<String, MediaItem> items = new ConcurrentHashMap<String, MediaItem>();
    private final AtomicInteger nextId = new AtomicInteger(1);

    public HttpServer(String address, int port)
    {
        this.address = address;
        this.port = port;
    }

    public void setPort(int port)
    {
        this.port = port;
    }

    /** Binds the port, then serves on threads of its own. */
    public synchronized void start() throws IOException
    {
        // Backlog of 50; a null address binds all local interfaces.
        serverSocket = new ServerSocket(port, 50, address == null ? null : InetAddress.getByName(address));
        workers = Executors.newCachedThreadPool();
        // The loop holds this socket rather than the field, so a later start that replaces
        // serverSocket does not change which socket an older loop watches.
        final ServerSocket socket = serverSocket;
        workers.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // Once stop closes the socket, accept throws, the failure is logged, and this
                // check ends the loop.
                while (!socket.isClosed())
                {
                    try
                    {
                        final Socket client = socket.accept();
                        workers.execute(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                serve(client);
                            }
                        });
                    }
                    catch (IOException e)
                    {
                        Log.d(TAG, "accept: " + e);
                    }
                }
            }
        });
    }

    public synchronized void stop()
    {
        try
        {
            if (serverSocket != null)
                serverSocket.close();
        }
        catch (IOException e)
        {
        }
        if (workers != null)
            workers.shutdownNow();
    }

    public String getUrl(MediaItem item, QueueItem queueItem) throws IOException
    {
        // Each call makes a new id, so the same item requested twice gets two URLs.
        String id = String.valueOf(nextId.getAndIncrement());
        items.put(id, item);
        // The display name is preferred over the name. Only its last path segment is kept, and it
        // is percent-encoded with spaces as %20.
        String name = Utils.getFileName(Utils.isEmpty(item.getDisplayName()) ? item.getName() : item.getDisplayName());
        return "http://" + address + ":" + port + "/" + id + "/" + Utils.urlEncode(name);
    }

    private void serve(Socket client)
    {
        try
        {
            // Headers are read as ISO-8859-1 so each byte maps to one char. The header loop stops
            // at the blank line that ends them.
            BufferedReader reader = new BufferedReader(new InputStreamReader(client.getInputStream(), "ISO-8859-1"));
            String requestLine = reader.readLine();
            String range = null;
            for (String line = reader.readLine(); line != null && line.length() > 0; line = reader.readLine())
                if (line.toLowerCase().startsWith("range:"))
                    range = line.substring(6).trim();
            OutputStream out = client.getOutputStream();
            String[] parts = requestLine == null ? new String[0] : requestLine.split(" ");
            // For a path such as /7/movie.mp4, split gives an empty first element, so the id is at
            // index 1.
            String[] path = parts.length > 1 ? parts[1].split("/") : new String[0];
            MediaItem item = path.length > 1 ? items.get(path[1]) : null;
            if (item == null)
            {
                out.write(NOT_FOUND.getBytes("ISO-8859-1"));
                return;
            }
            sendItem(item, range, out);
        }
        catch (IOException e)
        {
            Log.d(TAG, "serve: " + e);
        }
        finally
        {
            try
            {
                client.close();
            }
            catch (IOException e)
            {
            }
        }
    }

    private void sendItem(MediaItem item, String range, OutputStream out) throws IOException
    {
        long length;
        try
        {
            length = item.getFileSize();
        }
        catch (IOException e)
        {
            out.write(NOT_FOUND.getBytes("ISO-8859-1"));
            return;
        }
        long start = 0;
        long end = length - 1;
        Matcher matcher = range == null ? null : RANGE.matcher(range);
        boolean partial = matcher != null && matcher.matches();
        if (partial)
        {
            start = Long.parseLong(matcher.group(1));
            if (matcher.group(2).length() > 0)
                end = Long.parseLong(matcher.group(2));
            // Checked only when the size is above zero. A start or end at or past the length is
            // refused with 416 and the total size.
            if (length > 0 && (start >= length || end >= length))
            {
                out.write(("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */" + length
                        + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                return;
            }
        }
        InputStream in;
        try
        {
            in = start > 0 ? item.openStreamAt(start) : item.openStream();
        }
        catch (IOException e)
        {
            out.write(NOT_FOUND.getBytes("ISO-8859-1"));
            return;
        }
        String contentType = Utils.isEmpty(item.getMimeType()) ? "application/octet-stream" : item.getMimeType();
        StringBuilder header = new StringBuilder(partial ? "HTTP/1.1 206 Partial Content\r\n" : "HTTP/1.1 200 OK\r\n");
        header.append("Content-Type: ").append(contentType).append("\r\nAccept-Ranges: bytes\r\n");
        if (partial)
            header.append("Content-Range: bytes ").append(start).append('-').append(length > 0 ? String.valueOf(end) : "")
                    .append('/').append(length > 0 ? String.valueOf(length) : "*").append("\r\n");
        // Content-Length is sent only for a size above zero; otherwise the body runs until the
        // stream ends and the closed connection marks its end. For example, bytes=100- on 1000
        // bytes sends Content-Range bytes 100-999/1000 and a length of 900.
        if (length > 0 && end >= start)
            header.append("Content-Length: ").append(end - start + 1).append("\r\n");
        header.append("Connection: close\r\n\r\n");
        out.write(header.toString().getBytes("ISO-8859-1"));
        try
        {
            // Never reads past the end of the range. remaining starts at Long.MAX_VALUE when the
            // size is not known.
            long remaining = length > 0 ? end - start + 1 : Long.MAX_VALUE;
            byte[] buffer = new byte[32768];
            int read;
            while (remaining > 0 && (read = in.read(buffer, 0, (int) Math.min(buffer.length, remaining))) > 0)
            {
                out.write(buffer, 0, read);
                remaining -= read;
            }
            out.flush();
        }
        finally
        {
            in.close();
        }
    }
}
