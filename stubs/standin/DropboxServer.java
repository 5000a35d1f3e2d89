/*
 * Stand-in for Dropbox: its web sign-in (/1/connect, which hands the token back through the
 * app's db- address) and the API v2 calls the app makes (current account, folder listing,
 * metadata, download with ranges, thumbnails) over the files of a MediaTree.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DropboxServer extends StandInServer
{
    public final MediaTree tree = new MediaTree();

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/1/connect"))
        {
            Map<String, String> query = query(exchange);
            // A token is issued at once, with no sign-in or consent page as Dropbox shows, and the
            // uid in the redirect is the same fixed value for every sign-in.
            String token = issueToken();
            exchange.getResponseHeaders().set("Location", "db-" + query.get("k") + "://1/connect?oauth_token=oauth2:&oauth_token_secret="
                    + token + "&uid=4711&state=" + query.get("state"));
            reply(exchange, 302, "text/plain", new byte[0]);
            return;
        }
        if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "")))
        {
            reply(exchange, 401, "application/json", "{\"error_summary\":\"invalid_access_token/\",\"error\":{\".tag\":\"invalid_access_token\"}}");
            return;
        }
        String argument = exchange.getRequestHeaders().getFirst("Dropbox-API-Arg");
        JSONObject arg = (JSONObject) JSONValue.parse(argument != null ? argument : body(exchange));
        if (path.equals("/2/users/get_current_account"))
            json(exchange, 200, account());
        else
        {
            MediaTree.Node node = tree.byPath(arg == null ? "" : (String) arg.get("path"));
            if (node == null)
                reply(exchange, 409, "application/json", "{\"error_summary\":\"path/not_found/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"not_found\"}}}");
            else if (path.equals("/2/files/list_folder"))
            {
                JSONArray entries = new JSONArray();
                for (MediaTree.Node child : node.children)
                    entries.add(metadata(child));
                JSONObject answer = new JSONObject();
                answer.put("entries", entries);
                answer.put("cursor", "cursor-" + node.id);
                // Every child is sent in one reply and has_more is always false, so a client never
                // has to continue the listing with the cursor, as it may have to on Dropbox.
                answer.put("has_more", false);
                json(exchange, 200, answer);
            }
            else if (path.equals("/2/files/get_metadata"))
                reply(exchange, 200, "application/json", JSONValue.toJSONString(metadata(node)));
            else if (path.equals("/2/files/download"))
            {
                exchange.getResponseHeaders().set("Dropbox-API-Result", JSONValue.toJSONString(metadata(node)));
                bytes(exchange, "application/octet-stream", node.bytes);
            }
            else if (path.equals("/2/files/get_thumbnail") && node.name.endsWith(".png"))
            {
                exchange.getResponseHeaders().set("Dropbox-API-Result", JSONValue.toJSONString(metadata(node)));
                reply(exchange, 200, "application/octet-stream", node.bytes);
            }
            else
                reply(exchange, 409, "application/json", "{\"error_summary\":\"unsupported_extension/\",\"error\":{\".tag\":\"unsupported_extension\"}}");
        }
    }

    private static JSONObject account()
    {
        JSONObject name = new JSONObject();
        name.put("given_name", "Dropbox");
        name.put("surname", "User");
        name.put("familiar_name", "Dropbox");
        name.put("display_name", "Dropbox User");
        name.put("abbreviated_name", "DU");
        JSONObject type = new JSONObject();
        type.put(".tag", "basic");
        Map<String, Object> root = new LinkedHashMap<String, Object>();
        root.put(".tag", "user");
        root.put("root_namespace_id", "1");
        root.put("home_namespace_id", "1");
        JSONObject account = new JSONObject();
        account.put("account_id", "dbid:AAH4f99T0taONIb-OurWxbNQ6ywGRopQngc");
        account.put("name", name);
        account.put("email", "dropbox.user@example.org");
        account.put("email_verified", true);
        account.put("disabled", false);
        account.put("locale", "en");
        account.put("referral_link", "https://db.tt/referral");
        account.put("is_paired", false);
        account.put("account_type", type);
        account.put("root_info", root);
        return account;
    }

    /** Dropbox's unions need their ".tag" first, so the fields keep their order. */
    private static Map<String, Object> metadata(MediaTree.Node node)
    {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put(".tag", node.isFolder() ? "folder" : "file");
        json.put("name", node.name);
        json.put("id", "id:" + node.id);
        json.put("path_lower", node.path().toLowerCase());
        json.put("path_display", node.path());
        if (!node.isFolder())
        {
            // The times and rev are the same fixed values for every file, where Dropbox gives each
            // file its own.
            json.put("client_modified", "2016-01-02T03:04:05Z");
            json.put("server_modified", "2016-01-02T03:04:05Z");
            json.put("rev", "0123456789abcdef");
            json.put("size", node.bytes.length);
        }
        return json;
    }
}
