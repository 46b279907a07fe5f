import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The map of the current level and the view on it. Levels are read from resource d4: one grid of
 * letters a level, a blank line between levels. Tile letters: ~ water (0), . ground (1), # wall
 * (2), E exit (9), : sand (0x11), C checkpoint (0x13). Object letters: S start, k key, T treasure
 * on ground; o sinking and b dipping platform on water.
 */
public final class Banner {

    static Banner current;
    static Image backdrop;
    static Image overlay;
    // Top-left world pixel of the view
    static int cameraX;
    static int cameraY;

    private static final String TILE_LETTERS = "~.#E:C";
    private static final byte[] TILE_IDS = {0, 1, 2, 9, 0x11, 0x13};
    // Object letters by typeId - 8: Level 8, LogoSheet 11, IconSheet 12, EffectSheet 13, Settings 14
    private static final String OBJECT_LETTERS = "S--kobT";
    private static final String WATER_OBJECTS = "ob";

    // tiles[row][column]
    private static byte[][] tiles;
    private static String[] rows;
    private static int startX;
    private static int startY;
    // Pixel offset of the view that look mode adds to the player's position
    private static int lookX;
    private static int lookY;

    Banner() {
        current = this;
        if (backdrop == null) {
            backdrop = MainCanvas.loadImage(1392, 7654, 1);
        }
    }

    /**
     * Reads the rows of level n from d4, builds its tile grid and notes the start tile.
     */
    private static void readLevel(int n) {
        byte[] data = new byte[11122];
        int size = Math.max(0, MainCanvas.readResource(data, "d4", 0));
        Vector lines = new Vector();
        int level = 0;
        int start = 0;
        boolean inLevel = false;
        for (int i = 0; i <= size && level <= n; i++) {
            if (i == size || data[i] == '\n') {
                String line = new String(data, start, i - start).trim();
                start = i + 1;
                if (line.length() > 0) {
                    if (level == n) {
                        lines.addElement(line);
                    }
                    inLevel = true;
                } else if (inLevel) {
                    // A blank line ends a level
                    level++;
                    inLevel = false;
                }
            }
        }
        rows = new String[lines.size()];
        lines.copyInto(rows);
        tiles = new byte[rows.length][];
        for (int r = 0; r < rows.length; r++) {
            tiles[r] = new byte[rows[r].length()];
            for (int c = 0; c < tiles[r].length; c++) {
                char ch = rows[r].charAt(c);
                int t = TILE_LETTERS.indexOf(ch);
                tiles[r][c] = t >= 0 ? TILE_IDS[t] : (byte) (WATER_OBJECTS.indexOf(ch) >= 0 ? 0 : 1);
                if (ch == 'S') {
                    startX = c << 5;
                    startY = r << 5;
                }
            }
        }
    }

    /**
     * The one typeId to class table, used by the map letters and by restore. x, y is the pixel
     * top-left of the object's tile.
     */
    private static Sprite create(int typeId, int x, int y) {
        switch (typeId) {
            case 8: return new Level(x >> 5, y >> 5);
            case 11: return new LogoSheet(x, y);
            case 12: return new IconSheet(x, y);
            case 13: return new EffectSheet(x, y);
            case 14: return new Settings(x, y);
            default: return null;
        }
    }

    static void start(int n) {
        readLevel(n);
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length(); c++) {
                int typeId = OBJECT_LETTERS.indexOf(rows[r].charAt(c)) + 8;
                if (typeId >= 8) {
                    create(typeId, c << 5, r << 5);
                }
            }
        }
    }

    /**
     * Reads level n's tiles, then recreates the sprites of MainCanvas.savedState as
     * Sprite.saveState wrote them. Each is made at the start tile, so the player's start (and the
     * flag) stays there, and then loads its own state.
     */
    static void restore(int n) {
        readLevel(n);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(MainCanvas.savedState));
            int typeId;
            while ((typeId = in.readInt()) != 0xFFFFFFC9) {
                create(typeId, startX, startY).load(in);
            }
            in.close();
        } catch (IOException e) {
            System.out.println("E:restore " + e);
        }
    }

    /**
     * Tile id at a world pixel; 0 (water) off the map.
     */
    static byte tileAt(int px, int py) {
        int r = py >> 5;
        int c = px >> 5;
        if (px < 0 || py < 0 || r >= tiles.length || c >= tiles[r].length) {
            return 0;
        }
        return tiles[r][c];
    }

    /**
     * Ground, exit, sand and checkpoint tiles can be walked on; water and wall cannot.
     */
    static boolean isPassable(int px, int py) {
        int t = tileAt(px, py);
        return t == 1 || t == 9 || t == 0x11 || t == 0x13;
    }

    static void drawBackdrop(Graphics g) {
        g.setClip(0, 0, 240, 320);
        if (backdrop != null) {
            g.drawImage(backdrop, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The level: backdrop, then each row's tiles followed by the sprites of that row, then the
     * overlay across the top.
     */
    static void drawOverlay(Graphics g) {
        drawBackdrop(g);
        for (int r = 0; r < tiles.length && r < 32; r++) {
            int y = (r << 5) - cameraY;
            for (int c = 0; c < tiles[r].length && y > -32 && y < 320; c++) {
                int x = (c << 5) - cameraX;
                if (tiles[r][c] != 0 && x > -32 && x < 240 && TileSheet.image != null) {
                    g.setClip(x, y, 32, 32);
                    g.clipRect(0, 0, 240, 320);
                    g.drawImage(TileSheet.image, x - (tiles[r][c] << 5), y, Graphics.TOP | Graphics.LEFT);
                }
            }
            g.setClip(0, 0, 240, 320);
            Sprite.paintLayer(g, r);
        }
        g.setClip(0, 0, 240, 320);
        if (overlay != null) {
            g.drawImage(overlay, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Loading screen: black, with the banner image in the middle once it is loaded.
     */
    static void paint(Graphics g) {
        g.setClip(0, 0, 240, 320);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        if (GameSession.bannerImage != null) {
            g.drawImage(GameSession.bannerImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Centres the view on the player plus the look offset, kept inside the map. The offset is cut
     * back to what the view can show, so look mode never runs past an edge.
     */
    final void advance(int ms) {
        int width = tiles.length > 0 ? tiles[0].length << 5 : 0;
        cameraX = Math.max(0, Math.min(Level.tileX + lookX - 120, width - 240));
        cameraY = Math.max(0, Math.min(Level.tileY + lookY - 160, (tiles.length << 5) - 320));
        lookX = cameraX + 120 - Level.tileX;
        lookY = cameraY + 160 - Level.tileY;
    }

    /**
     * Look mode: moves the view 8 pixels up (0), down (1), left (2) or right (3).
     */
    final void press(int dir) {
        lookX += dir == 2 ? -8 : dir == 3 ? 8 : 0;
        lookY += dir == 0 ? -8 : dir == 1 ? 8 : 0;
    }

    static void reset() {
        lookX = 0;
        lookY = 0;
    }
}
