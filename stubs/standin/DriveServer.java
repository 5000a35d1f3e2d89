/*
 * Stand-in for Google Drive's API v2 as the app calls it: about, file listings by parent (with
 * title filters and paging), single files, downloads (with the access token in the address)
 * and the photos' thumbnails, over the files of a MediaTree. It accepts the tokens it has issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.IOException;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DriveServer extends StandInServer
{
    private static final Pattern QUERY = Pattern.compile("\\('([^']*)' in parents\\) and trashed=false(?: and \\(title contains '((?:[^'\\\\]|\\\\.)*)'\\))?");
    public final MediaTree tree = new MediaTree();

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange);
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", "");
        if (!tokens.contains(path.startsWith("/download/") ? query.get("access_token") : authorization))
        {
            reply(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
            return;
        }
        if (path.startsWith("/download/"))
        {
            MediaTree.Node node = tree.nodes.get(path.substring(10));
            bytes(exchange, mimeType(node.name), node.bytes);
        }
        else if (path.startsWith("/thumbnail/"))
        {
            // A thumbnail here is the whole file's bytes, not the reduced image that Drive's
            // thumbnailLink gives.
            MediaTree.Node node = tree.nodes.get(path.substring(11));
            bytes(exchange, mimeType(node.name), node.bytes);
        }
        else if (path.equals("/drive/v2/about"))
        {
            JSONObject about = new JSONObject();
            about.put("kind", "drive#about");
            about.put("rootFolderId", tree.root.id);
            json(exchange, 200, about);
        }
        else if (path.equals("/drive/v2/files"))
            list(exchange, query);
        else
        {
            MediaTree.Node node = tree.nodes.get(path.substring(16));
            if (node == null)
                reply(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
            else
                json(exchange, 200, file(node));
        }
    }

    private void list(HttpExchange exchange, Map<String, String> query) throws IOException
    {
        // Only a parent query, optionally with one "title contains" clause, is understood here;
        // any other q gets a 400, though Drive accepts its full query language.
        Matcher matcher = QUERY.matcher(String.valueOf(query.get("q")));
        if (!matcher.matches())
        {
            reply(exchange, 400, "application/json", "{\"error\":{\"code\":400,\"message\":\"Invalid query\"}}");
            return;
        }
        MediaTree.Node parent = matcher.group(1).equals("root") ? tree.root : tree.nodes.get(matcher.group(1));
        String title = matcher.group(2) == null ? null : matcher.group(2).replaceAll("\\\\(.)", "$1");
        int start = query.get("pageToken") == null ? 0 : Integer.parseInt(query.get("pageToken"));
        int max = query.get("maxResults") == null ? Integer.MAX_VALUE : Integer.parseInt(query.get("maxResults"));
        JSONArray items = new JSONArray();
        int index = 0;
        for (MediaTree.Node child : parent == null ? new java.util.ArrayList<MediaTree.Node>() : parent.children)
            if (title == null || child.name.contains(title))
                if (index++ >= start && items.size() < max)
                    items.add(file(child));
        JSONObject answer = new JSONObject();
        answer.put("kind", "drive#fileList");
        answer.put("items", items);
        if (index > start + items.size())
            answer.put("nextPageToken", String.valueOf(start + items.size()));
        json(exchange, 200, answer);
    }

    private JSONObject file(MediaTree.Node node)
    {
        JSONObject json = new JSONObject();
        json.put("kind", "drive#file");
        json.put("id", node.id);
        json.put("title", node.parent == null ? "My Drive" : node.name);
        json.put("mimeType", node.isFolder() ? "application/vnd.google-apps.folder" : mimeType(node.name));
        // Every file gets the same fixed modifiedDate, unlike Drive, which reports each file's own
        // last change.
        json.put("modifiedDate", "2016-01-02T03:04:05.000Z");
        if (!node.isFolder())
        {
            json.put("fileSize", String.valueOf(node.bytes.length));
            json.put("downloadUrl", url() + "/download/" + node.id + "?alt=media");
            if (node.is("image/"))
                json.put("thumbnailLink", url() + "/thumbnail/" + node.id);
        }
        return json;
    }
}
