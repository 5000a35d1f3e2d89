/*
 * Stand-in for a UPnP media server (such as minidlna), built on jupnp: a MediaServer device
 * whose ContentDirectory browses the folders of a MediaTree, with the media, thumbnail and
 * subtitle resources served over HTTP by this server. It joins a UpnpService's registry as a
 * local device, so no multicast is needed to find it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.jupnp.binding.annotations.AnnotationLocalServiceBinder;
import org.jupnp.model.DefaultServiceManager;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalDevice;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.UDADeviceType;
import org.jupnp.model.types.UDN;
import org.jupnp.support.contentdirectory.AbstractContentDirectoryService;
import org.jupnp.support.contentdirectory.ContentDirectoryErrorCode;
import org.jupnp.support.contentdirectory.ContentDirectoryException;
import org.jupnp.support.contentdirectory.DIDLParser;
import org.jupnp.support.model.BrowseFlag;
import org.jupnp.support.model.BrowseResult;
import org.jupnp.support.model.DIDLContent;
import org.jupnp.support.model.ProtocolInfo;
import org.jupnp.support.model.Res;
import org.jupnp.support.model.SortCriterion;
import org.jupnp.support.model.container.StorageFolder;
import org.jupnp.support.model.item.MusicTrack;
import org.jupnp.support.model.item.Photo;
import org.jupnp.support.model.item.VideoItem;

import java.io.IOException;

public class UpnpMediaServer extends StandInServer
{
    public final MediaTree tree = new MediaTree();

    @Override
    protected void serve(HttpExchange exchange) throws IOException
    {
        MediaTree.Node node = tree.nodes.get(exchange.getRequestURI().getPath().substring(7));
        bytes(exchange, mimeType(node.name), node.bytes);
    }

    /** The media server device, to be added to a registry. */
    @SuppressWarnings("unchecked")
    public LocalDevice device() throws Exception
    {
        final LocalService<ContentDirectory> service = new AnnotationLocalServiceBinder().read(ContentDirectory.class);
        service.setManager(new DefaultServiceManager<ContentDirectory>(service, ContentDirectory.class)
        {
            @Override
            protected ContentDirectory createServiceInstance()
            {
                return new ContentDirectory();
            }
        });
        return new LocalDevice(new DeviceIdentity(new UDN("directcast-stand-in-media-server")), new UDADeviceType("MediaServer", 1),
                new DeviceDetails("Stand-in media server"), service);
    }

    public class ContentDirectory extends AbstractContentDirectoryService
    {
        /**
         * Ignores browseFlag, filter, firstResult, maxResults and orderBy: for a folder it lists
         * all its direct children, with the total and returned counts equal, whereas the UPnP
         * ContentDirectory Browse action answers the object's own metadata for BrowseMetadata and
         * pages through results by StartingIndex and RequestedCount.
         */
        @Override
        public BrowseResult browse(String objectID, BrowseFlag browseFlag, String filter, long firstResult, long maxResults,
                SortCriterion[] orderBy) throws ContentDirectoryException
        {
            MediaTree.Node folder = tree.nodes.get(objectID);
            if (folder == null || !folder.isFolder())
                throw new ContentDirectoryException(ContentDirectoryErrorCode.NO_SUCH_OBJECT);
            DIDLContent didl = new DIDLContent();
            for (MediaTree.Node node : folder.children)
            {
                Res main = resource(node, mimeType(node.name));
                if (node.isFolder())
                    didl.addContainer(new StorageFolder(node.id, folder.id, node.name, "stand-in", node.children.size(), null));
                else if (node.is("image/"))
                    didl.addItem(new Photo(node.id, folder.id, node.name, "stand-in", folder.name, main, resource(node, mimeType(node.name))));
                else if (node.is("audio/"))
                    didl.addItem(new MusicTrack(node.id, folder.id, node.name, "stand-in", folder.name, "stand-in", main));
                else if (node.is("video/"))
                {
                    VideoItem video = new VideoItem(node.id, folder.id, node.name, "stand-in", main);
                    MediaTree.Node subtitle = tree.byPath(node.path().replaceAll("\\.[^.]*$", ".srt"));
                    if (subtitle != null)
                        video.addResource(resource(subtitle, "application/x-srt"));
                    didl.addItem(video);
                }
            }
            try
            {
                int count = didl.getContainers().size() + didl.getItems().size();
                return new BrowseResult(new DIDLParser().generate(didl), count, count);
            }
            catch (Exception e)
            {
                throw new ContentDirectoryException(ContentDirectoryErrorCode.CANNOT_PROCESS, e.toString());
            }
        }

        /**
         * Every resource reports the fixed duration 0:00:10.000, whatever the file holds, where a
         * real media server gives each item its own length.
         */
        private Res resource(MediaTree.Node node, String mimeType)
        {
            return new Res(new ProtocolInfo("http-get:*:" + mimeType + ":*"), node.isFolder() ? null : (long) node.bytes.length,
                    "0:00:10.000", null, url() + "/media/" + node.id);
        }
    }
}
