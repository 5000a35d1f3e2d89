/*
 * Stand-in for Box's REST API (2.0), its sign-in page and the app's OAuth relay for Box: the
 * page issues codes, the relay turns them into tokens, tokens expire on request, folders list
 * the files of a MediaTree, and file content is served through the redirect to a download URL,
 * with byte ranges.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;

public class BoxServer extends StandInServer
{
    public final MediaTree tree = new MediaTree();

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (serveSignIn(exchange, "/api/oauth2/authorize") || serveRelay(exchange, "box"))
            return;
        if (path.startsWith("/download/"))
        {
            MediaTree.Node node = tree.nodes.get(path.substring(10));
            bytes(exchange, mimeType(node.name), node.bytes);
        }
        else if (!tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "")))
            reply(exchange, 401, "application/json", "{\"type\":\"error\",\"status\":401}");
        else if (path.equals("/2.0/users/me"))
        {
            JSONObject me = new JSONObject();
            // The same fixed user answers for any valid token, unlike Box, which returns the
            // token's own user.
            me.put("id", "11");
            me.put("name", "Box User");
            me.put("login", "box.user@example.org");
            json(exchange, 200, me);
        }
        else
            serveItem(exchange, path.substring(5).split("/"));
    }

    private void serveItem(HttpExchange exchange, String[] parts) throws IOException
    {
        MediaTree.Node node = tree.nodes.get(parts[1]);
        if (node == null || node.isFolder() != parts[0].equals("folders"))
            reply(exchange, 404, "application/json", "{\"type\":\"error\",\"status\":404}");
        else if (parts.length == 2)
            json(exchange, 200, item(node));
        else if (parts[2].equals("items"))
        {
            // All children come in one page, with no limit or offset applied, unlike Box, which
            // pages folder items.
            JSONArray entries = new JSONArray();
            for (MediaTree.Node child : node.children)
                entries.add(item(child));
            JSONObject answer = new JSONObject();
            answer.put("entries", entries);
            answer.put("total_count", entries.size());
            json(exchange, 200, answer);
        }
        else if (parts[2].equals("content"))
        {
            redirect(exchange, url() + "/download/" + node.id);
        }
        else if (parts[2].startsWith("thumbnail") && node.name.endsWith(".png"))
            reply(exchange, 200, "image/png", node.bytes);
        else
            reply(exchange, 404, "application/json", "{\"type\":\"error\",\"status\":404}");
    }

    private static JSONObject item(MediaTree.Node node)
    {
        JSONObject json = new JSONObject();
        json.put("type", node.isFolder() ? "folder" : "file");
        json.put("id", node.id);
        json.put("name", node.parent == null ? "All Files" : node.name);
        json.put("size", node.isFolder() ? 0 : node.bytes.length);
        // Every item gives this same modified_at, unlike Box, where each item has its own.
        json.put("modified_at", "2016-01-02T03:04:05-08:00");
        return json;
    }
}
