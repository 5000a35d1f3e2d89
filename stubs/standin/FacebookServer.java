/*
 * Stand-in for Facebook's Graph API (v2.8), its OAuth dialog and the app's OAuth relay: the
 * dialog grants a code, the relay turns it into an access token, and the Graph answers with the
 * user, the MediaTree's folders of photos as albums and its videos, giving only the fields asked for.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FacebookServer extends StandInServer
{
    public final MediaTree tree = new MediaTree();

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (serveSignIn(exchange, "/dialog/oauth"))
            return;
        else if (path.equals("/oauth/facebook"))
        {
            if (!codes.remove(query.get("code")))
            {
                reply(exchange, 400, "text/plain", "unknown code");
                return;
            }
            String token = issueToken();
            redirect(exchange, url() + "/oauth/facebook/access_token?access_token=" + token + "&expires=5183999");
        }
        else if (path.equals("/oauth/facebook/access_token"))
            reply(exchange, 200, "text/html", "<html><body>Signed in</body></html>");
        else if (path.startsWith("/media/"))
        {
            MediaTree.Node node = tree.nodes.get(path.substring(7));
            bytes(exchange, mimeType(node.name), node.bytes);
        }
        else if (!tokens.contains(query.get("access_token")))
            reply(exchange, 400, "application/json", "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"code\":190}}");
        else
            graph(exchange, path.substring(6), query.get("fields"));
    }

    private void graph(HttpExchange exchange, String path, String fields) throws IOException
    {
        MediaTree.Node album = tree.nodes.get(path.replace("/photos", ""));
        if (path.equals("me"))
        {
            JSONObject me = new JSONObject();
            me.put("id", "100");
            me.put("name", "Facebook User");
            json(exchange, 200, me);
        }
        else if (path.equals("me/albums"))
        {
            JSONArray albums = new JSONArray();
            for (MediaTree.Node folder : tree.albums())
            {
                JSONObject json = new JSONObject();
                json.put("id", folder.id);
                json.put("name", folder.name);
                albums.add(json);
            }
            // All albums come in one page with an empty paging object, so there is never a next
            // page, as there may be on Facebook.
            json(exchange, 200, page(albums));
        }
        else if (path.equals("me/videos/uploaded"))
            json(exchange, 200, page(objects(tree.files("video/"), "video/", fields)));
        else if (path.endsWith("/photos") && tree.albums().contains(album))
            json(exchange, 200, page(objects(album.children, "image/", fields)));
        else if (tree.nodes.containsKey(path) && !tree.nodes.get(path).isFolder())
            json(exchange, 200, object(tree.nodes.get(path), fields));
        else
            reply(exchange, 404, "application/json", "{\"error\":{\"message\":\"Unknown path\",\"code\":803}}");
    }

    /** The files of this kind ("image/", "video/") among these nodes, with only the fields asked for. */
    private JSONArray objects(List<MediaTree.Node> nodes, String kind, String fields)
    {
        JSONArray objects = new JSONArray();
        for (MediaTree.Node node : nodes)
            if (node.is(kind))
                objects.add(object(node, fields));
        return objects;
    }

    /** A photo or video with only the fields asked for; the id always. A video's picture is the first photo held. */
    private JSONObject object(MediaTree.Node node, String fields)
    {
        // With no fields parameter only the id is returned, where the Graph API returns a default
        // set of fields.
        List<String> asked = Arrays.asList(fields == null ? new String[0] : fields.split(","));
        JSONObject all = new JSONObject();
        all.put("name", node.name);
        all.put("title", node.name);
        all.put("updated_time", "2016-01-02T03:04:05+0000");
        all.put("source", url() + "/media/" + node.id);
        // A video's picture is the tree's first photo, not an image taken from the video as
        // Facebook gives.
        if (!tree.files("image/").isEmpty())
            all.put("picture", url() + "/media/" + (node.is("image/") ? node : tree.files("image/").get(0)).id);
        JSONArray images = new JSONArray();
        JSONObject image = new JSONObject();
        image.put("source", url() + "/media/" + node.id);
        images.add(image);
        all.put("images", images);
        JSONObject json = new JSONObject();
        json.put("id", node.id);
        for (Object key : all.keySet())
            if (asked.contains(key))
                json.put(key, all.get(key));
        return json;
    }

    private static JSONObject page(JSONArray data)
    {
        JSONObject page = new JSONObject();
        page.put("data", data);
        page.put("paging", new JSONObject());
        return page;
    }
}
