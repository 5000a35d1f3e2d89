/*
 * Stand-in for the TransCommu translation service that the SDK's AccountService speaks to:
 * applications with their languages and phrases, user accounts and the translations they add,
 * all held in memory. It holds the application "YOUR_TRANSCOMMU_APPLICATION_CODE" that the
 * settings' "Help translate" entry sends, and the user "translator1" (password "secret1").
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TransCommuServer extends StandInServer
{
    static class Phrase
    {
        int id;
        int source;
        String text;
        String extra;
        List<String[]> translations = new ArrayList<String[]>(); // target, text, extra, author
    }

    final Map<String, Map<Integer, String>> sources = new LinkedHashMap<String, Map<Integer, String>>();
    final Map<String, Map<Integer, String>> targets = new LinkedHashMap<String, Map<Integer, String>>();
    final Map<String, List<Phrase>> phrases = new LinkedHashMap<String, List<Phrase>>();
    final Map<String, String> passwords = new LinkedHashMap<String, String>();

    public TransCommuServer()
    {
        String app = "YOUR_TRANSCOMMU_APPLICATION_CODE";
        sources.put(app, new LinkedHashMap<Integer, String>());
        sources.get(app).put(1, "English");
        targets.put(app, new LinkedHashMap<Integer, String>());
        targets.get(app).put(2, "French");
        targets.get(app).put(3, "German");
        phrases.put(app, new ArrayList<Phrase>());
        addPhrase(app, 1, "Play queue", "Title of the queue screen");
        addPhrase(app, 1, "Connect to a TV receiver first", "");
        addPhrase(app, 1, "Subtitles", "Button of the player").translations.add(new String[] { "2", "Sous-titres", "", "translator1" });
        passwords.put("translator1", "secret1");
    }

    private Phrase addPhrase(String app, int source, String text, String extra)
    {
        Phrase phrase = new Phrase();
        phrase.id = phrases.get(app).size() + 1;
        phrase.source = source;
        phrase.text = text;
        phrase.extra = extra;
        phrases.get(app).add(phrase);
        return phrase;
    }

    /** The translations of a phrase into a language, as text, extra and author. */
    public synchronized List<String[]> translationsOf(String app, int phraseId, int target)
    {
        List<String[]> found = new ArrayList<String[]>();
        for (String[] translation : phrases.get(app).get(phraseId - 1).translations)
            if (translation[0].equals(String.valueOf(target)))
                found.add(new String[] { translation[1], translation[2], translation[3] });
        return found;
    }

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        Map<String, String> form = "POST".equals(exchange.getRequestMethod()) ? decode(body(exchange)) : query;
        String app = form.get("application");
        if (path.equals("/api/catalog"))
        {
            if (!sources.containsKey(app))
            {
                reply(exchange, 401, "text/plain", "unknown application");
                return;
            }
            JSONObject catalog = new JSONObject();
            catalog.put("applicationCode", app);
            catalog.put("ready", true);
            catalog.put("sources", languages(sources.get(app)));
            catalog.put("targets", languages(targets.get(app)));
            json(exchange, 200, catalog);
        }
        else if (path.equals("/api/login"))
        {
            String user = form.get("username");
            if (user == null || !form.get("password").equals(passwords.get(user)))
            {
                reply(exchange, 403, "text/plain", "wrong user name or password");
                return;
            }
            JSONObject credentials = new JSONObject();
            credentials.put("token", Base64.getEncoder().encodeToString((user + ":" + System.nanoTime()).getBytes("UTF-8")));
            credentials.put("name", user);
            credentials.put("email", user);
            json(exchange, 200, credentials);
        }
        else if (path.equals("/api/accounts"))
        {
            String user = form.get("username");
            if (user == null || passwords.containsKey(user) || !user.matches("[a-zA-Z0-9]{5,20}") || form.get("password").length() < 5)
            {
                reply(exchange, 409, "text/plain", "account refused");
                return;
            }
            passwords.put(user, form.get("password"));
            json(exchange, 200, new JSONObject());
        }
        else if (path.equals("/api/phrases"))
            listPhrases(exchange, app, query);
        else if (path.equals("/api/translations"))
            addTranslation(exchange, app, form);
        else
            reply(exchange, 404, "text/plain", "no such operation");
    }

    private void listPhrases(HttpExchange exchange, String app, Map<String, String> query) throws IOException
    {
        if (!sources.containsKey(app))
        {
            reply(exchange, 401, "text/plain", "unknown application");
            return;
        }
        int source = Integer.parseInt(query.get("source"));
        String target = query.get("target");
        if (!sources.get(app).containsKey(source) || !targets.get(app).containsKey(Integer.parseInt(target)))
        {
            reply(exchange, 400, "text/plain", "unknown language");
            return;
        }
        JSONArray list = new JSONArray();
        for (Phrase phrase : phrases.get(app))
        {
            if (phrase.source != source)
                continue;
            JSONObject item = new JSONObject();
            item.put("id", phrase.id);
            item.put("account", entry(phrase.text, phrase.extra, null));
            JSONArray entries = new JSONArray();
            for (String[] translation : phrase.translations)
                if (translation[0].equals(target))
                    entries.add(entry(translation[1], translation[2], translation[3]));
            item.put("accounts", entries);
            list.add(item);
        }
        json(exchange, 200, list);
    }

    private void addTranslation(HttpExchange exchange, String app, Map<String, String> form) throws IOException
    {
        if (!sources.containsKey(app))
        {
            reply(exchange, 401, "text/plain", "unknown application");
            return;
        }
        String user = user(exchange);
        if (user == null)
        {
            reply(exchange, 403, "text/plain", "log in first");
            return;
        }
        int phraseId = Integer.parseInt(form.get("phrase"));
        String text = form.get("text");
        if (phraseId < 1 || phraseId > phrases.get(app).size() || text == null || text.trim().isEmpty()
                || !targets.get(app).containsKey(Integer.parseInt(form.get("target"))))
        {
            reply(exchange, 422, "text/plain", "translation refused");
            return;
        }
        phrases.get(app).get(phraseId - 1).translations.add(new String[] { form.get("target"), text, form.get("extra"), user });
        json(exchange, 200, new JSONObject());
    }

    /** The user of a request's Basic authorization, when the password matches. */
    private String user(HttpExchange exchange) throws IOException
    {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic "))
            return null;
        String[] login = new String(Base64.getDecoder().decode(header.substring(6)), "UTF-8").split(":", 2);
        return login.length == 2 && login[1].equals(passwords.get(login[0])) ? login[0] : null;
    }

    private static JSONArray languages(Map<Integer, String> languages)
    {
        JSONArray array = new JSONArray();
        for (Map.Entry<Integer, String> language : languages.entrySet())
        {
            JSONObject json = new JSONObject();
            json.put("id", language.getKey());
            json.put("name", language.getValue());
            array.add(json);
        }
        return array;
    }

    private static JSONObject entry(String text, String extra, String author)
    {
        JSONObject json = new JSONObject();
        json.put("name", text);
        json.put("password", extra);
        if (author != null)
            json.put("email", author);
        return json;
    }
}
