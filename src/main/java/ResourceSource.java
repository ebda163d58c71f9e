import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The game's data by numeric id: one file per id, /res/ followed by the id in decimal, in the
 * jar. Files are read whole and kept until clearCache.
 */
class ResourceSource {
    private final Hashtable cache = new Hashtable();

    /**
     * Never null: a missing id fails with an IllegalArgumentException naming it.
     */
    DataInputStream openStream(int id) {
        return new DataInputStream(new ByteArrayInputStream(bytes(id)));
    }

    int getLength(int id) {
        return bytes(id).length;
    }

    /**
     * A PNG; a palette, when given, is swapped in for the decode and swapped back afterwards.
     */
    Image loadImage(int id, byte[] palette) {
        byte[] data = bytes(id);
        // The palette swap edits the cached array in place, so loads of the same id are serialised
        // on it.
        synchronized (data) {
            ImageLoader.swapRegion(data, 0, palette);
            try {
                return Image.createImage(data, 0, data.length);
            } finally {
                ImageLoader.swapRegion(data, 0, palette);
            }
        }
    }

    void clearCache() {
        // Later calls read the jar again; arrays handed out earlier stay usable.
        cache.clear();
    }

    private byte[] bytes(int id) {
        Integer key = new Integer(id);
        byte[] data = (byte[]) cache.get(key);
        if (data == null) {
            InputStream in = ResourceSource.class.getResourceAsStream("/res/" + id);
            if (in == null) {
                // A missing id is not cached, so every call tries the lookup again.
                throw new IllegalArgumentException("missing resource " + id);
            }
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    out.write(chunk, 0, n);
                }
                in.close();
                data = out.toByteArray();
            } catch (IOException e) {
                // The IOException becomes an unchecked exception that carries only the id.
                throw new IllegalArgumentException("unreadable resource " + id);
            }
            // The cached array is shared by every caller until clearCache.
            cache.put(key, data);
        }
        return data;
    }
}
