/*
 * The files the cloud stand-ins hold: the files under the folder a run gives, or else a root
 * folder with Movies (clip.mp4 and its clip.srt) and Photos (beach.png, a real image), each
 * file with its bytes.
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class MediaTree
{
    public static class Node
    {
        public final String id;
        public final String name;
        public final Node parent;
        public final byte[] bytes; // null for a folder
        public final List<Node> children = new ArrayList<Node>();

        Node(String id, String name, Node parent, byte[] bytes)
        {
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.bytes = bytes;
        }

        public boolean isFolder()
        {
            return bytes == null;
        }

        /** A file of this kind ("image/", "video/", "audio/"). */
        public boolean is(String kind)
        {
            return !isFolder() && StandInServer.mimeType(name).startsWith(kind);
        }

        /** The path from the root, such as /Movies/clip.mp4; the root is "". */
        public String path()
        {
            return parent == null ? "" : parent.path() + "/" + name;
        }
    }

    /** The folder of the user's files that the stand-ins hold, when a run gives one. */
    public static File folder;
    public final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    public final Node root;

    public MediaTree()
    {
        root = add(null, "root", null);
        if (folder != null)
        {
            addFolder(root, folder);
            return;
        }
        Node movies = add(root, "Movies", null);
        add(movies, "clip.mp4", new byte[4000]);
        add(movies, "clip.srt", "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes());
        Node photos = add(root, "Photos", null);
        add(photos, "beach.png", image());
    }

    public Node add(Node parent, String name, byte[] bytes)
    {
        Node node = new Node(String.valueOf(nodes.size()), name, parent, bytes);
        nodes.put(node.id, node);
        if (parent != null)
            parent.children.add(node);
        return node;
    }

    private void addFolder(Node parent, File dir)
    {
        File[] files = dir.listFiles();
        Arrays.sort(files);
        for (File file : files)
        {
            try
            {
                if (file.isDirectory())
                    addFolder(add(parent, file.getName(), null), file);
                else if (!file.isHidden())
                    add(parent, file.getName(), Files.readAllBytes(file.toPath()));
            }
            catch (IOException e)
            {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The files of this kind ("image/", "video/"), in the order they were added. */
    public List<Node> files(String kind)
    {
        List<Node> files = new ArrayList<Node>();
        for (Node node : nodes.values())
            if (node.is(kind))
                files.add(node);
        return files;
    }

    /** The folders that hold photos: the albums of the photo services. */
    public List<Node> albums()
    {
        List<Node> albums = new ArrayList<Node>();
        for (Node photo : files("image/"))
            if (!albums.contains(photo.parent))
                albums.add(photo.parent);
        return albums;
    }

    public Node byPath(String path)
    {
        for (Node node : nodes.values())
            if (node.path().equalsIgnoreCase(path))
                return node;
        return null;
    }

    private static byte[] image()
    {
        try
        {
            BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++)
                for (int y = 0; y < 48; y++)
                    image.setRGB(x, y, y < 24 ? 0x4fc3f7 : 0xffe082);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
