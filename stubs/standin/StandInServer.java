/*
 * The base of the stand-in servers of this folder: a JDK HTTP server on 127.0.0.1 with a free
 * port, request parsing and replies. Each stand-in answers the requests its client sends, from
 * data it holds.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class StandInServer implements HttpHandler
{
    private HttpServer server;
    /** The access tokens this service has issued and still accepts. */
    protected final Set<String> tokens = new HashSet<String>();
    private final Set<String> refreshTokens = new HashSet<String>();
    /** The sign-in codes this service has issued and not yet exchanged. */
    protected final Set<String> codes = new HashSet<String>();
    private int issued;

    /** Answers one request. */
    protected abstract void serve(HttpExchange exchange) throws IOException;

    public StandInServer start() throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    /** A token as the service hands it out, to a relay or to the device's account. */
    public synchronized String issueToken()
    {
        String token = getClass().getSimpleName() + "-token-" + issued++;
        tokens.add(token);
        return token;
    }

    /** Makes every access token issued so far expire. */
    public synchronized void expireTokens()
    {
        tokens.clear();
    }

    /**
     * The provider's sign-in page at this path: the user signs in, and the browser goes on to
     * the redirect_uri with a code issued here. False for other paths.
     */
    protected boolean serveSignIn(HttpExchange exchange, String page) throws IOException
    {
        if (!exchange.getRequestURI().getPath().equals(page))
            return false;
        String code = "code-" + issued++;
        codes.add(code);
        redirect(exchange, query(exchange).get("redirect_uri") + "?code=" + code);
        return true;
    }

    /**
     * The app's OAuth relay for a provider: /oauth/NAME/access_token?code=C, with a code the
     * sign-in page issued, once, and /oauth/NAME/refresh_token?refresh_token=R answer new
     * tokens. False for other paths.
     */
    protected boolean serveRelay(HttpExchange exchange, String name) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        boolean exchangesCode = path.equals("/oauth/" + name + "/access_token");
        if (!exchangesCode && !path.equals("/oauth/" + name + "/refresh_token"))
            return false;
        if (exchangesCode ? !codes.remove(query.get("code")) : !refreshTokens.remove(query.get("refresh_token")))
            reply(exchange, 400, "text/plain", "unknown code or refresh token");
        else
        {
            Map<String, String> answer = new HashMap<String, String>();
            answer.put("access_token", issueToken());
            answer.put("refresh_token", "refresh-" + answer.get("access_token"));
            refreshTokens.add(answer.get("refresh_token"));
            json(exchange, 200, org.json.simple.JSONValue.toJSONString(answer));
        }
        return true;
    }

    public void stop()
    {
        server.stop(0);
    }

    /** http://127.0.0.1:port */
    public String url()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            serve(exchange);
        }
        catch (RuntimeException e)
        {
            reply(exchange, 500, "text/plain", String.valueOf(e));
        }
        finally
        {
            exchange.close();
        }
    }

    protected static Map<String, String> query(HttpExchange exchange) throws IOException
    {
        return decode(exchange.getRequestURI().getRawQuery());
    }

    protected static String body(HttpExchange exchange) throws IOException
    {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = in.read(buffer)) > 0; )
            out.write(buffer, 0, read);
        return out.toString("UTF-8");
    }

    protected static Map<String, String> decode(String form) throws IOException
    {
        Map<String, String> values = new HashMap<String, String>();
        if (form != null && !form.isEmpty())
            for (String pair : form.split("&"))
            {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return values;
    }

    protected static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        reply(exchange, status, contentType, body.getBytes("UTF-8"));
    }

    protected static void reply(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** Replies with bytes, honouring a "Range: bytes=start-" header with 206. */
    protected static void bytes(HttpExchange exchange, String contentType, byte[] data) throws IOException
    {
        String range = exchange.getRequestHeaders().getFirst("Range");
        int start = range != null && range.startsWith("bytes=") ? Integer.parseInt(range.substring(6).split("-")[0]) : 0;
        byte[] part = java.util.Arrays.copyOfRange(data, Math.min(start, data.length), data.length);
        if (range != null)
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + (data.length - 1) + "/" + data.length);
        reply(exchange, range != null ? 206 : 200, contentType, part);
    }

    protected static String mimeType(String name)
    {
        String type = name.endsWith(".srt") ? "application/x-subrip" : URLConnection.getFileNameMap().getContentTypeFor(name);
        return type != null ? type : "application/octet-stream";
    }

    protected static void redirect(HttpExchange exchange, String location) throws IOException
    {
        exchange.getResponseHeaders().set("Location", location);
        reply(exchange, 302, "text/plain", new byte[0]);
    }

    protected static void json(HttpExchange exchange, int status, Object json) throws IOException
    {
        reply(exchange, status, "application/json", String.valueOf(json));
    }
}
