/*
 * Stand-in for the OpenSubtitles XML-RPC service: LogIn, SearchSubtitles (by title, season,
 * episode and language) and DownloadSubtitles (gzip-compressed, base64-encoded files), from
 * the subtitles it holds.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class OpenSubtitlesServer extends StandInServer
{
    /** id, file name, movie, language, season, episode, text */
    final List<String[]> subtitles = new ArrayList<String[]>();
    int logins;

    public OpenSubtitlesServer()
    {
        subtitles.add(new String[] { "1001", "clip.srt", "Clip", "eng", "0", "0", "1\n00:00:01,000 --> 00:00:02,000\nHello\n" });
        subtitles.add(new String[] { "1002", "clip.fr.srt", "Clip", "fre", "0", "0", "1\n00:00:01,000 --> 00:00:02,000\nBonjour\n" });
        subtitles.add(new String[] { "1003", "show.s01e02.srt", "Show", "eng", "1", "2", "1\n00:00:01,000 --> 00:00:02,000\nPilot\n" });
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        try
        {
            Document call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(body(exchange).getBytes("UTF-8")));
            String method = call.getElementsByTagName("methodName").item(0).getTextContent().trim();
            List<Object> params = new ArrayList<Object>();
            for (Node param = call.getElementsByTagName("params").item(0).getFirstChild(); param != null; param = param.getNextSibling())
                if (param instanceof Element)
                    params.add(value(first((Element) param)));
            Map<String, Object> answer = new LinkedHashMap<String, Object>();
            if (method.equals("LogIn"))
            {
                // Any LogIn succeeds whatever user name and password it carries; the counter only
                // makes each session token different.
                answer.put("token", "session-" + (++logins));
                answer.put("status", "200 OK");
            }
            else if (params.isEmpty() || !String.valueOf(params.get(0)).startsWith("session-"))
                answer.put("status", "401 Unauthorized");
            else if (method.equals("SearchSubtitles"))
            {
                answer.put("status", "200 OK");
                answer.put("data", search((Map<?, ?>) ((List<?>) params.get(1)).get(0)));
            }
            else if (method.equals("DownloadSubtitles"))
            {
                List<Object> data = new ArrayList<Object>();
                for (Object id : (List<?>) params.get(1))
                    for (String[] subtitle : subtitles)
                        if (subtitle[0].equals(String.valueOf(id)))
                        {
                            Map<String, Object> file = new LinkedHashMap<String, Object>();
                            file.put("idsubtitlefile", subtitle[0]);
                            file.put("data", gzipBase64(subtitle[6]));
                            data.add(file);
                        }
                answer.put("status", "200 OK");
                answer.put("data", data);
            }
            else
                answer.put("status", "405 Method not allowed");
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?><methodResponse><params><param>" + encode(answer)
                    + "</param></params></methodResponse>");
        }
        catch (Exception e)
        {
            reply(exchange, 400, "text/plain", String.valueOf(e));
        }
    }

    private List<Object> search(Map<?, ?> query)
    {
        List<Object> found = new ArrayList<Object>();
        for (String[] subtitle : subtitles)
        {
            // Only title, language, season and episode are compared, so a moviehash or imdbid in
            // the query is ignored; the title is a case-insensitive substring match, and a season
            // or episode of zero or below matches any.
            boolean matches = subtitle[2].toLowerCase().contains(String.valueOf(query.get("query")).toLowerCase())
                    && (query.get("sublanguageid") == null || subtitle[3].equals(query.get("sublanguageid")))
                    && (query.get("season") == null || (Integer) query.get("season") <= 0 || subtitle[4].equals(String.valueOf(query.get("season"))))
                    && (query.get("episode") == null || (Integer) query.get("episode") <= 0 || subtitle[5].equals(String.valueOf(query.get("episode"))));
            if (matches)
            {
                // Each hit carries only these four fields, far fewer than OpenSubtitles returns.
                Map<String, Object> data = new LinkedHashMap<String, Object>();
                data.put("SubFileName", subtitle[1]);
                data.put("IDSubtitleFile", subtitle[0]);
                data.put("MovieName", subtitle[2]);
                data.put("SubLanguageID", subtitle[3]);
                found.add(data);
            }
        }
        return found;
    }

    private static String gzipBase64(String text) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream zip = new GZIPOutputStream(bytes);
        zip.write(text.getBytes("UTF-8"));
        zip.close();
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Element first(Element parent)
    {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
            if (child instanceof Element)
                return (Element) child;
        return null;
    }

    /** An XML-RPC value: string, int, boolean, array or struct. */
    private static Object value(Element value)
    {
        Element typed = first(value);
        if (typed == null)
            return value.getTextContent();
        String type = typed.getTagName();
        if (type.equals("int") || type.equals("i4"))
            return Integer.parseInt(typed.getTextContent().trim());
        if (type.equals("boolean"))
            return typed.getTextContent().trim().equals("1");
        if (type.equals("array"))
        {
            List<Object> list = new ArrayList<Object>();
            for (Node child = first(typed).getFirstChild(); child != null; child = child.getNextSibling())
                if (child instanceof Element)
                    list.add(value((Element) child));
            return list;
        }
        if (type.equals("struct"))
        {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Node member = typed.getFirstChild(); member != null; member = member.getNextSibling())
                if (member instanceof Element)
                    map.put(((Element) member).getElementsByTagName("name").item(0).getTextContent(),
                            value((Element) ((Element) member).getElementsByTagName("value").item(0)));
            return map;
        }
        return typed.getTextContent();
    }

    private static String encode(Object value)
    {
        StringBuilder xml = new StringBuilder("<value>");
        if (value instanceof Map)
        {
            xml.append("<struct>");
            for (Map.Entry<?, ?> member : ((Map<?, ?>) value).entrySet())
                xml.append("<member><name>").append(member.getKey()).append("</name>").append(encode(member.getValue())).append("</member>");
            xml.append("</struct>");
        }
        else if (value instanceof List)
        {
            xml.append("<array><data>");
            for (Object item : (List<?>) value)
                xml.append(encode(item));
            xml.append("</data></array>");
        }
        else
            xml.append("<string>").append(String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
        return xml.append("</value>").toString();
    }
}
