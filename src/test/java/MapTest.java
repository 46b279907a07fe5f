/*
 * Checks the level data and the rules built on it, calling the MIDlet's own classes by reflection
 * through Phone. Each test first clears the sprites and builds a level through Banner, then reads
 * or sets static fields and sprite fields. Positions are 16.16 fixed-point pixels on 32-pixel
 * tiles. A breadth-first search over the passable cells proves every level can reach its treasure
 * and its exit. Further tests cover passability and the slow walk on level 1, a save and restore
 * on level 4, and the camera limits on level 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the levels rest on: the map of d4, passability, the slow walk, saving and restoring
 * every sprite type, the camera. Run on the MIDlet's own classes in the emulator.
 */
public class MapTest {

    /**
     * Boots the emulator once for the whole class and brings it to the main menu before any level
     * is started directly.
     */
    @BeforeClass
    public static void boot() throws Exception {
        Phone.toMenu();
    }

    /**
     * Sprite.objects is the shared array of live sprites; it can hold nulls, so every helper below
     * skips them.
     */
    static Object[] sprites() throws Exception {
        return (Object[]) Phone.get("Sprite", "objects");
    }

    /**
     * Matches on the exact runtime class name and returns the first match in array order, or null
     * if there is none.
     */
    static Object first(String type) throws Exception {
        for (Object s : sprites()) {
            if (s != null && s.getClass().getName().equals(type)) {
                return s;
            }
        }
        return null;
    }

    static int count(String type) throws Exception {
        int n = 0;
        for (Object s : sprites()) {
            n += s != null && s.getClass().getName().equals(type) ? 1 : 0;
        }
        return n;
    }

    /**
     * Sprite.reset clears the previous level's sprites before Banner.start builds the new one; the
     * index starts at 0, so start(0) is level 1.
     */
    static void start(int level) throws Exception {
        Phone.call(null, "Sprite", "reset");
        Phone.call(null, "Banner", "start", level);
    }

    /**
     * Dropping 16 fraction bits and then dividing by 32 gives the tile, e.g. (2*32+16)<<16 =
     * 5242880, and 5242880 >> 21 = 2.
     */
    static int tile(Object sprite, String axis) throws Exception {
        return (int) Phone.get(sprite, axis) >> 21;
    }

    /**
     * Asks for the pixel at the tile's centre, e.g. column 3 gives x = 112.
     */
    static byte tileAt(int c, int r) throws Exception {
        return (byte) Phone.call(null, "Banner", "tileAt", c * 32 + 16, r * 32 + 16);
    }

    @Test
    public void everyLevelHasOneStartTreasureAndExitAndCanBeFinished() throws Exception {
        Set<Integer> tiles = new HashSet<>();
        Set<String> types = new HashSet<>();
        for (int level = 0; level < 10; level++) {
            start(level);
            // The map is indexed [row][column], and every row must be as wide as row 0.
            byte[][] map = (byte[][]) Phone.get("Banner", "tiles");
            assertTrue(map.length >= 10 && map.length <= 32);
            int exits = 0;
            Set<Integer> walk = new HashSet<>();
            for (int r = 0; r < map.length; r++) {
                assertEquals(map[0].length, map[r].length);
                for (int c = 0; c < map[r].length; c++) {
                    tiles.add((int) map[r][c]);
                    exits += map[r][c] == 9 ? 1 : 0;
                    // isPassable takes the tile's top-left pixel; each passable cell is stored as
                    // r*100+c (row 4, column 8 is 408), which keeps ±1 inside one row while a row
                    // has fewer than 100 columns.
                    if ((boolean) Phone.call(null, "Banner", "isPassable", c * 32, r * 32)) {
                        walk.add(r * 100 + c);
                    }
                }
            }
            assertEquals(1, exits);
            assertEquals(1, count("Level"));
            assertEquals(1, count("Settings"));
            for (Object s : sprites()) {
                if (s != null) {
                    types.add(s.getClass().getName());
                    // IconSheet and EffectSheet sprites must sit on tile 0 and every other sprite
                    // on tile 1; the cells under the first two are added to walk so the search can
                    // cross them.
                    boolean onWater = s.getClass().getName().matches("IconSheet|EffectSheet");
                    assertEquals(onWater ? 0 : 1, tileAt(tile(s, "posX"), tile(s, "posY")));
                    if (onWater) {
                        walk.add(tile(s, "posY") * 100 + tile(s, "posX"));
                    }
                }
            }
            Object player = Phone.get("Level", "instance");
            assertEquals(Phone.get("Level", "startCol"), tile(player, "posX"));
            // The player must start on Level.startCol, and the flood fill starts from the player's
            // cell.
            Set<Integer> reached = reach(walk, tile(player, "posY") * 100 + tile(player, "posX"));
            Object treasure = first("Settings");
            assertTrue("level " + (level + 1), reached.contains(tile(treasure, "posY") * 100 + tile(treasure, "posX")));
            boolean exitReached = false;
            // Any reached cell holding tile 9 counts as reaching the exit.
            for (int place : reached) {
                exitReached |= map[place / 100][place % 100] == 9;
            }
            assertTrue("level " + (level + 1), exitReached);
        }
        // Across all ten levels, the tile ids used must be exactly this set, no more and no fewer.
        assertEquals(new HashSet<>(java.util.Arrays.asList(0, 1, 2, 9, 0x11, 0x13)), tiles);
        assertTrue(types.containsAll(java.util.Arrays.asList("Level", "LogoSheet", "IconSheet", "EffectSheet", "Settings")));
    }

    /**
     * Breadth-first fill over the four neighbours (±100 is a row, ±1 a column); seen.add returns
     * false for a repeat, so each cell is queued once, and the start cell is included even when it
     * is not in walk.
     */
    private static Set<Integer> reach(Set<Integer> walk, int from) {
        Set<Integer> seen = new HashSet<>();
        ArrayDeque<Integer> todo = new ArrayDeque<>();
        todo.add(from);
        seen.add(from);
        while (!todo.isEmpty()) {
            int p = todo.poll();
            for (int next : new int[] {p - 100, p + 100, p - 1, p + 1}) {
                if (walk.contains(next) && seen.add(next)) {
                    todo.add(next);
                }
            }
        }
        return seen;
    }

    /** Level 1: wall at 4,1; water at 0,0; sand at 8,4, 7,5 and 8,5; checkpoint 2,7; exit 5,10. */
    @Test
    public void passabilityAndTheSlowWalkFollowTheTileIds() throws Exception {
        // The blocked list holds the wall, the water and three points off the map; the next check
        // shows that a tile off the map reads as 0.
        start(0);
        int[][] passable = {{1, 1}, {5, 10}, {8, 4}, {2, 7}};
        int[][] blocked = {{4, 1}, {0, 0}, {-1, 3}, {3, 40}, {40, 3}};
        for (int[] p : passable) {
            assertEquals(true, Phone.call(null, "Banner", "isPassable", p[0] * 32, p[1] * 32));
        }
        for (int[] p : blocked) {
            assertEquals(false, Phone.call(null, "Banner", "isPassable", p[0] * 32, p[1] * 32));
        }
        assertEquals(0, tileAt(-1, 3));
        Object player = Phone.get("Level", "instance");
        // Each row is from column, row, to column, row, and whether canStep must allow it: sand to
        // sand is allowed in both cases, while a step between 7,4 and the sand at 7,5 is refused
        // both ways.
        int[][] steps = {{8, 4, 8, 5, 1}, {7, 5, 8, 5, 1}, {7, 4, 7, 5, 0}, {7, 5, 7, 4, 0}};
        for (int[] s : steps) {
            // The tile's centre pixel in 16.16 fixed point.
            Phone.set(player, "posX", (s[0] * 32 + 16) << 16);
            Phone.set(player, "posY", (s[1] * 32 + 16) << 16);
            Phone.set(player, "targetX", (s[2] * 32 + 16) << 16);
            Phone.set(player, "targetY", (s[3] * 32 + 16) << 16);
            assertEquals(s[4] == 1, Phone.call(player, "Level", "canStep"));
        }
    }

    /** Level 4 holds every sprite type; each one's state comes back from a saved game. */
    @Test
    public void saveAndRestoreKeepEverySpriteType() throws Exception {
        start(3);
        Object player = Phone.get("Level", "instance");
        Object key = first("LogoSheet");
        // The key is collected and also recorded in Level.collected with a count of 1, so the
        // restore has a collected key to bring back.
        Phone.call(key, "LogoSheet", "collect");
        ((Object[]) Phone.get("Level", "collected"))[0] = key;
        Phone.set("Level", "collectedCount", 1);
        Phone.set("Level", "livesLeft", 1);
        Phone.set(player, "posX", (2 * 32 + 16) << 16);
        // foundCount is cleared before activating the treasure, so isFound after the restore
        // depends on the restored state.
        Phone.set("Settings", "foundCount", 0);
        Phone.call(first("Settings"), "Settings", "activate");
        Object sinking = first("IconSheet");
        Phone.call(sinking, "IconSheet", "activate");
        // The two water sprites are advanced by different amounts so their offsets are non-zero
        // and differ; 10 and 4 are checked after the restore.
        Phone.call(sinking, "IconSheet", "update", 800);
        Object dipping = first("EffectSheet");
        Phone.call(dipping, "EffectSheet", "activate");
        Phone.call(dipping, "EffectSheet", "update", 400);
        byte[] saved = (byte[]) Phone.call(null, "Sprite", "saveState");

        // Everything is reset or set to other values, so the checks below pass only if restore
        // writes them back from the saved bytes.
        Phone.call(null, "Sprite", "reset");
        Phone.set("Settings", "foundCount", 0);
        Phone.set("Level", "livesLeft", 3);
        Phone.set("MainCanvas", "savedState", saved);
        Phone.call(null, "Banner", "restore", 3);

        // Saving again straight after the restore must give the same bytes.
        assertArrayEquals(saved, (byte[]) Phone.call(null, "Sprite", "saveState"));
        assertEquals(1, Phone.get("Level", "livesLeft"));
        assertEquals(1, Phone.get("Level", "collectedCount"));
        assertEquals(false, Phone.get(((Object[]) Phone.get("Level", "collected"))[0], "collectable"));
        assertEquals(true, Phone.call(null, "Settings", "isFound"));
        assertEquals(10, Phone.call(first("IconSheet"), "IconSheet", "getOffset"));
        assertEquals(4, Phone.call(first("EffectSheet"), "EffectSheet", "getOffset"));
        // The player's column comes back from the save as 2, while startCol and startRow stay at
        // the level's own 1, 1.
        assertEquals(2, tile(Phone.get("Level", "instance"), "posX"));
        assertEquals(1, Phone.get("Level", "startCol"));
        assertEquals(1, Phone.get("Level", "startRow"));
    }

    /** Level 1 is 10 x 12 tiles: the view (240 x 320) keeps inside 0..80 and 0..64. */
    @Test
    public void cameraFollowsThePlayerInsideTheMapAndLookModeMovesIt() throws Exception {
        start(0);
        Object banner = Phone.get("Banner", "current");
        // Each case is player x, player y, expected camera x and y; the values match the player
        // pixel minus half the view (120, 160), clamped: 176 gives 56 and 16, 48 clamps to 0, and
        // 304, 368 give 184, 208, clamped to 80 and 64.
        int[][] cases = {{48, 48, 0, 0}, {304, 368, 80, 64}, {176, 176, 56, 16}};
        for (int[] c : cases) {
            Phone.set("Level", "tileX", c[0]);
            Phone.set("Level", "tileY", c[1]);
            // Banner.reset comes before each advance.
            Phone.call(null, "Banner", "reset");
            Phone.call(banner, "Banner", "advance", 75);
            assertEquals(c[2], Phone.get("Banner", "cameraX"));
            assertEquals(c[3], Phone.get("Banner", "cameraY"));
        }
        // Key codes 2 and then 0 in look mode move the camera from 56, 16 to 48, 8.
        Phone.call(banner, "Banner", "press", 2);
        Phone.call(banner, "Banner", "press", 0);
        Phone.call(banner, "Banner", "advance", 75);
        assertEquals(48, Phone.get("Banner", "cameraX"));
        assertEquals(8, Phone.get("Banner", "cameraY"));
    }
}
