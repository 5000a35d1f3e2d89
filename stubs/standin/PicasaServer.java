/*
 * Stand-in for the Picasa Web Albums data API (GData Atom feeds) that Google+ photos are read
 * through: a user feed with the MediaTree's folders of photos as albums, their album feeds of
 * photos, and the photo bytes. It accepts the GoogleLogin tokens it has issued.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;

public class PicasaServer extends StandInServer
{
    public final MediaTree tree = new MediaTree();

    @Override
    protected synchronized void serve(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/media/"))
        {
            MediaTree.Node node = tree.nodes.get(path.substring(7));
            bytes(exchange, mimeType(node.name), node.bytes);
            return;
        }
        String authorization = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (!tokens.contains(authorization.replace("GoogleLogin auth=", "")))
        {
            reply(exchange, 403, "text/plain", "Token invalid");
            return;
        }
        // Any user name in the path is accepted and answered with the same albums.
        String user = path.replaceAll("^/data/feed/api/user/([^/]+).*$", "$1");
        String userFeed = url() + "/data/feed/api/user/" + user;
        MediaTree.Node album = tree.nodes.get(path.replace(userFeed.substring(url().length()) + "/albumid/", ""));
        StringBuilder feed = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<feed xmlns='http://www.w3.org/2005/Atom'"
                + " xmlns:gphoto='http://schemas.google.com/photos/2007' xmlns:media='http://search.yahoo.com/mrss/'>");
        if (path.equals("/data/feed/api/user/" + user))
        {
            feed.append(head(userFeed, "user", user));
            for (MediaTree.Node each : tree.albums())
                feed.append("<entry>").append(head(userFeed + "/albumid/" + each.id, "album", each.name))
                        .append("<link rel='http://schemas.google.com/g/2005#feed' type='application/atom+xml' href='")
                        .append(userFeed).append("/albumid/").append(each.id).append("'/>")
                        .append("<gphoto:id>").append(each.id).append("</gphoto:id><gphoto:name>").append(each.name).append("</gphoto:name>")
                        .append(media(photos(each).get(0))).append("</entry>");
        }
        else if (tree.albums().contains(album))
        {
            feed.append(head(userFeed + "/albumid/" + album.id, "album", album.name));
            for (MediaTree.Node photo : photos(album))
                feed.append("<entry>").append(head(userFeed + "/albumid/" + album.id + "/photoid/" + photo.id, "photo", photo.name))
                        .append("<gphoto:id>").append(photo.id).append("</gphoto:id>").append(media(photo)).append("</entry>");
        }
        else
        {
            reply(exchange, 404, "text/plain", "No such feed");
            return;
        }
        reply(exchange, 200, "application/atom+xml; charset=UTF-8", feed.append("</feed>").toString());
    }

    private List<MediaTree.Node> photos(MediaTree.Node album)
    {
        List<MediaTree.Node> photos = tree.files("image/");
        photos.retainAll(album.children);
        return photos;
    }

    private static String head(String id, String kind, String title)
    {
        return "<id>" + id + "</id><updated>2016-01-02T03:04:05.000Z</updated>"
                + "<category scheme='http://schemas.google.com/g/2005#kind' term='http://schemas.google.com/photos/2007#" + kind + "'/>"
                + "<title type='text'>" + title + "</title>";
    }

    private String media(MediaTree.Node photo)
    {
        String url = url() + "/media/" + photo.id;
        // Every photo is reported as 64 by 48 and its thumbnail is the full image, whatever the
        // file's real size, where Picasa gives each photo's own dimensions and scaled thumbnails.
        return "<media:group><media:content url='" + url + "' type='" + mimeType(photo.name) + "' medium='image' height='48' width='64'/>"
                + "<media:thumbnail url='" + url + "' height='48' width='64'/><media:title type='plain'>" + photo.name + "</media:title></media:group>";
    }
}
