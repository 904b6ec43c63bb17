import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Resources by id. 26 is the language table, 27 and 28 the texts of the current language, 29 to
 * 33 music, and every other id the atlas image "/<id>.png", whose sprites sprites.txt places. The
 * loading methods are synchronized because startup loads on its own thread while the screens'
 * thread loads too; drawing only reads.
 */
public final class ImageAtlas {
    public static String[][] pendingLabels = null;
    // A loaded resource by id: an Image, a Hashtable of texts, or the id itself for music.
    private static final Object[] resources = new Object[64];
    private static final Vector queue = new Vector();
    private static int language = 0;
    // Per sprite id: atlas id, x, y, width, height, x offset, y offset.
    private static final Hashtable sprites = new Hashtable();

    static {
        final String[] lines = lines("/sprites.txt");
        for (int i = 0; i < lines.length; ++i) {
            final String[] cells = split(lines[i], ' ');
            final int[] info = new int[cells.length - 1];
            for (int j = 0; j < info.length; ++j) {
                info[j] = Integer.parseInt(cells[j + 1]);
            }
            ImageAtlas.sprites.put(Integer.valueOf(cells[0]), info);
        }
    }

    public static synchronized void load(final int id) {
        if (ImageAtlas.resources[id] == null && !ImageAtlas.queue.contains(new Integer(id))) {
            ImageAtlas.queue.addElement(new Integer(id));
        }
    }

    public static synchronized void flush() {
        while (!ImageAtlas.queue.isEmpty()) {
            final int id = ((Integer) ImageAtlas.queue.elementAt(0)).intValue();
            ImageAtlas.queue.removeElementAt(0);
            preload(id);
        }
    }

    /**
     * Loads id at once; an id already loaded stays as it is. The language table only fills the
     * rows of pendingLabels and keeps nothing.
     */
    public static synchronized void preload(final int id) {
        if (ImageAtlas.resources[id] != null) {
            return;
        }
        if (id == 26) {
            final String[] lines = lines("/26.txt");
            for (int i = 0; i < ImageAtlas.pendingLabels.length; ++i) {
                ImageAtlas.pendingLabels[i] = split(lines[i], '|');
            }
        }
        else if (id == 27 || id == 28) {
            // A line "27 6 Back" puts text 6 in table 27; the other table's lines are skipped. One
            // space stands before the text, which may hold spaces of its own.
            final Hashtable table = new Hashtable();
            final String[] lines = lines("/texts-" + ImageAtlas.language + ".txt");
            for (int i = 0; i < lines.length; ++i) {
                final String[] cells = split(lines[i], ' ');
                if (Integer.parseInt(cells[0]) == id) {
                    table.put(Integer.valueOf(cells[1]), lines[i].substring(cells[0].length() + cells[1].length() + 2));
                }
            }
            ImageAtlas.resources[id] = table;
        }
        else if (id >= 29 && id <= 33) {
            MusicPlayer.registerMidi(null, id, "/" + id + ".mid");
            ImageAtlas.resources[id] = new Integer(id);
        }
        else {
            try {
                ImageAtlas.resources[id] = Image.createImage("/" + id + ".png");
            }
            catch (IOException ex) {
                throw new RuntimeException("missing atlas " + id);
            }
        }
    }

    public static synchronized void unload(final int id) {
        if (id >= 29 && id <= 33 && ImageAtlas.resources[id] != null) {
            MusicPlayer.unregisterMidi(id);
        }
        ImageAtlas.resources[id] = null;
    }

    /**
     * The language the text tables load in, an index into the language table; it applies from
     * the next load of 27 and 28.
     */
    public static void setLanguage(final int index) {
        ImageAtlas.language = index;
    }

    /**
     * Looks text id up in both text tables; an id that neither holds gives "".
     */
    public static String text(final int id) {
        for (int t = 27; t <= 28; ++t) {
            final Hashtable table = (Hashtable) ImageAtlas.resources[t];
            final Object text = table == null ? null : table.get(new Integer(id));
            if (text != null) {
                return (String) text;
            }
        }
        return "";
    }

    /**
     * Text id with each "{i}" replaced by args[i]: "Version {0}" with "1.13" gives "Version 1.13".
     */
    public static String format(final int id, final String[] args) {
        String s = text(id);
        for (int i = 0; i < args.length; ++i) {
            final String key = "{" + i + "}";
            final int at = s.indexOf(key);
            if (at >= 0) {
                s = s.substring(0, at) + args[i] + s.substring(at + key.length());
            }
        }
        return s;
    }

    /**
     * Reads length bytes, or with -1 all bytes to the end of the stream, and closes it.
     */
    public static byte[] readStream(final InputStream in, final int length) throws IOException {
        try {
            if (length >= 0) {
                final byte[] data = new byte[length];
                int read = 0;
                while (read < length) {
                    final int n = in.read(data, read, length - read);
                    if (n < 0) {
                        throw new IOException("stream ended");
                    }
                    read += n;
                }
                return data;
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] chunk = new byte[512];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            return out.toByteArray();
        }
        finally {
            in.close();
        }
    }

    /**
     * Sprite id's width (k 0), height (1), and the x (2) and y (3) offsets to draw it at.
     */
    public static int spriteInfo(final int id, final int k) {
        return ((int[]) ImageAtlas.sprites.get(new Integer(id)))[k + 3];
    }

    /**
     * Draws sprite id with its top left corner at (x, y). A sprite whose atlas is not loaded
     * draws nothing.
     */
    public static void draw(final int x, final int y, final int id, final Graphics g) {
        final int[] info = (int[]) ImageAtlas.sprites.get(new Integer(id));
        final Image atlas = (Image) ImageAtlas.resources[info[0]];
        if (atlas != null) {
            g.drawRegion(atlas, info[1], info[2], info[3], info[4], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The lines of a resource file read as UTF-8, leaving out blank lines and "#" comments.
     */
    static String[] lines(final String name) {
        try {
            final String[] all = split(new String(readStream(ImageAtlas.class.getResourceAsStream(name), -1), "UTF-8"), '\n');
            final Vector kept = new Vector();
            for (int i = 0; i < all.length; ++i) {
                final String line = all[i].trim();
                if (line.length() > 0 && line.charAt(0) != '#') {
                    kept.addElement(line);
                }
            }
            final String[] lines = new String[kept.size()];
            kept.copyInto(lines);
            return lines;
        }
        catch (IOException ex) {
            throw new RuntimeException("missing " + name);
        }
    }

    /**
     * Splits at each separator, and at runs of spaces as one: "27  6 Back" gives 27, 6, Back.
     */
    static String[] split(final String s, final char separator) {
        final Vector cells = new Vector();
        int start = 0;
        for (int i = 0; i <= s.length(); ++i) {
            if (i == s.length() || s.charAt(i) == separator) {
                if (separator != ' ' || i > start) {
                    cells.addElement(s.substring(start, i));
                }
                start = i + 1;
            }
        }
        final String[] result = new String[cells.size()];
        cells.copyInto(result);
        return result;
    }
}
