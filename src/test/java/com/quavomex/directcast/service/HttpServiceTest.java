/*
 * Tests how HttpService serves local files. Once the service is bound, serveRequest returns a URL
 * for a file, and plain HttpURLConnection clients read it. The first test covers a whole response,
 * an open-ended tail, a bounded range, a range past the end and an unknown id. The second points
 * the service at an address this machine lacks and expects serveRequest to fail with an
 * IOException. The address property is cleared after each test.
 */
package com.quavomex.directcast.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.quavomex.directcast.AndroidHost;
import com.quavomex.directcast.browser.LocalFile;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpServiceTest
{
    @After
    public void clear()
    {
        System.clearProperty("directcast.address");
    }

    /**
     * The connection comes back unopened; the request goes out when a response method such as
     * getResponseCode is first called.
     */
    private static HttpURLConnection get(String url, String range) throws Exception
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (range != null)
            connection.setRequestProperty("Range", range);
        return connection;
    }

    @Test
    public void servesWholeFilesAndByteRanges() throws Exception
    {
        System.setProperty("directcast.address", "127.0.0.1");
        File file = File.createTempFile("movie", ".mp4");
        byte[] data = new byte[1000];
        for (int i = 0; i < data.length; i++)
            data[i] = (byte) i;
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        HttpService.LocalBinder server = (HttpService.LocalBinder) AndroidHost.bindService(HttpService.class);
        String url = server.serveRequest(new LocalFile(file), null);

        HttpURLConnection whole = get(url, null);
        assertEquals(200, whole.getResponseCode());
        assertEquals("video/mp4", whole.getContentType());
        assertEquals(1000, whole.getContentLength());

        HttpURLConnection tail = get(url, "bytes=100-");
        assertEquals(206, tail.getResponseCode());
        // For a 1000-byte file, a range starting at 100 with no end covers bytes 100 through 999.
        assertEquals("bytes 100-999/1000", tail.getHeaderField("Content-Range"));
        InputStream in = tail.getInputStream();
        assertEquals(100, in.read());
        // One byte has been read and skip(2000) skips the remaining 899, so 1 + 899 = 900, the
        // length of the tail.
        assertEquals(900, 1 + in.skip(2000));

        assertEquals(206, get(url, "bytes=10-19").getResponseCode());
        // The range 10-19 is inclusive, so it holds 10 bytes.
        assertEquals(10, get(url, "bytes=10-19").getContentLength());
        // Start 1000 lies past the last byte, 999, so no byte can be returned.
        assertEquals(416, get(url, "bytes=1000-").getResponseCode());
        // Swaps the numeric path segment for 999, an id never handed out here.
        assertEquals(404, get(url.replaceAll("/\\d+/", "/999/"), null).getResponseCode());
    }

    @Test
    public void aServerThatCannotStartFailsTheRequest() throws Exception
    {
        // an address that no interface of this machine holds
        System.setProperty("directcast.address", "192.0.2.1");
        HttpService.LocalBinder server = (HttpService.LocalBinder) AndroidHost.bindService(HttpService.class);
        File file = File.createTempFile("movie", ".mp4");
        // The call runs on its own daemon thread with a 20-second limit, so a blocking
        // serveRequest ends in a TimeoutException and cannot keep the JVM alive.
        FutureTask<String> request = new FutureTask<String>(() -> server.serveRequest(new LocalFile(file), null));
        Thread thread = new Thread(request);
        thread.setDaemon(true);
        thread.start();
        try
        {
            request.get(20, TimeUnit.SECONDS);
            fail("served without a server");
        }
        catch (ExecutionException e)
        {
            // ExecutionException wraps what the callable threw; its cause must be the IOException.
            assertTrue(e.getCause() instanceof IOException);
        }
    }
}
