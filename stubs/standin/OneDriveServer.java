/*
 * Stand-in for OneDrive's Live REST API (v5.0), its sign-in page and the app's OAuth relay: the
 * page issues codes, the relay turns them into tokens, tokens expire on request, and the files
 * of a MediaTree are listed and downloaded.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.Map;

public class OneDriveServer extends StandInServer
{
    public final MediaTree tree = new MediaTree();

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        if (serveSignIn(exchange, "/oauth20_authorize.srf") || serveRelay(exchange, "onedrive"))
            return;
        if (path.startsWith("/content/"))
        {
            MediaTree.Node node = tree.nodes.get(path.substring(9));
            bytes(exchange, mimeType(node.name), node.bytes);
            return;
        }
        // Any token not issued here, a missing one included, is answered as expired, where Live
        // tells missing, invalid and expired tokens apart.
        if (!tokens.contains(query.get("access_token")))
        {
            JSONObject error = new JSONObject();
            error.put("code", "request_token_expired");
            JSONObject answer = new JSONObject();
            answer.put("error", error);
            json(exchange, 401, answer);
            return;
        }
        if (path.equals("/v5.0/me"))
        {
            JSONObject me = new JSONObject();
            me.put("id", "user-1");
            me.put("name", "OneDrive User");
            json(exchange, 200, me);
        }
        else if (path.equals("/v5.0/me/skydrive"))
            json(exchange, 200, item(tree.root));
        else if (path.endsWith("/files"))
        {
            JSONArray data = new JSONArray();
            for (MediaTree.Node child : tree.nodes.get(path.substring(6, path.length() - 6).replace("folder.", "")).children)
                data.add(item(child));
            JSONObject answer = new JSONObject();
            answer.put("data", data);
            json(exchange, 200, answer);
        }
        else
        {
            MediaTree.Node node = tree.nodes.get(path.substring(6).replace("folder.", "").replace("file.", ""));
            if (node == null)
                reply(exchange, 404, "text/plain", "no such item");
            else
                json(exchange, 200, item(node));
        }
    }

    private JSONObject item(MediaTree.Node node)
    {
        JSONObject json = new JSONObject();
        json.put("id", (node.isFolder() ? "folder." : "file.") + node.id);
        json.put("name", node.parent == null ? "SkyDrive" : node.name);
        // The type comes from the name's extension alone: only .png counts as a photo and only
        // .mp4 as a video, so other images and videos come back as plain files.
        json.put("type", node.isFolder() ? "folder" : node.name.endsWith(".png") ? "photo" : node.name.endsWith(".mp4") ? "video" : "file");
        json.put("size", node.isFolder() ? 0 : node.bytes.length);
        json.put("updated_time", "2016-01-02T03:04:05+0000");
        if (!node.isFolder())
        {
            json.put("source", url() + "/content/" + node.id);
            JSONArray images = new JSONArray();
            JSONObject thumbnail = new JSONObject();
            thumbnail.put("type", "thumbnail");
            thumbnail.put("source", url() + "/content/" + node.id);
            images.add(thumbnail);
            json.put("images", images);
        }
        return json;
    }
}
