/*
 * Plays the game's levels through the running MIDlet, using the Phone helper to press keys and to
 * read and set fields by reflection. Each test first returns to the main menu, then starts a level
 * with play() and moves with step() and walk(). It asserts tile positions, sprite fields, session
 * flags and the tune last started. Positions come from Level.tileX and tileY, which are pixels, so
 * shifting right by 5 gives the 32-pixel tile column and row.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;

import org.junit.Before;
import org.junit.Test;

/**
 * The level jobs, played through the running MIDlet. Level 1 (index 0):
 * <pre>
 * ~~~~~~~~~~   row 0
 * ~S..#....~
 * ~.k.#.T..~
 * ~...#....~
 * ~.......:~
 * ~##..#.::~   row 5
 * ~....#.::~
 * ~.C..#...~
 * ~....##..~
 * ~..:.....~
 * ~....E...~   row 10
 * </pre>
 */
public class LevelTest {

    static final int UP = 0, DOWN = 1, LEFT = 2, RIGHT = 3;

    /** Back to the main menu from wherever the last test left the game. */
    @Before
    public void atMenu() throws Exception {
        Phone.boot();
        // At most eight back or confirm presses, and only while screenState is above 2, so a test
        // that ended deep in a dialog still gets out without looping forever.
        for (int i = 0; i < 8 && (int) Phone.get("MainCanvas", "screenState") > 2; i++) {
            if ((int) Phone.get("MainCanvas", "screenState") == 10) {
                Phone.waitFor(() -> !flag("loading"), 5000);
                // help, intro and result take only confirm; elsewhere back opens the pause prompt
                boolean confirm = !flag("failed") && !flag("showingSummary") && (flag("showingHelp")
                        || flag("showingResult") || (boolean) Phone.get("GameSession", "menuActive"));
                // Screen state 10 is a running level; pressing back on a help, intro or result
                // page would not leave it, so those get the left soft key instead.
                Phone.press(confirm ? Phone.LEFT_SOFT : Phone.RIGHT_SOFT);
            } else {
                Phone.press(Phone.RIGHT_SOFT);
            }
        }
        Phone.toMenu();
    }

    static Object session() throws Exception {
        return Phone.get("GameSession", "instance");
    }

    static boolean flag(String field) throws Exception {
        return (boolean) Phone.get(session(), field);
    }

    /** Play, a new game of the given level, through its help page and intro panel. */
    static void play(int level) throws Exception {
        // Setting highestLevel to 9 lists all ten levels, so any index can be chosen; the last
        // test relies on this when it counts ten menu entries.
        Phone.set("GameSession", "highestLevel", 9);
        openLevelList();
        Phone.set("MainCanvas", "selectedIndex", level);
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !flag("loading"), 5000);
        // Only level 1 shows the help page before its intro panel.
        if (level == 0) {
            assertTrue(flag("showingHelp"));
            Phone.press(Phone.LEFT_SOFT);
        }
        Phone.waitFor(() -> (boolean) Phone.get("GameSession", "menuActive"), 2000);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse((boolean) Phone.get("GameSession", "menuActive"));
    }

    static int col() throws Exception {
        return (int) Phone.get("Level", "tileX") >> 5;
    }

    static int row() throws Exception {
        return (int) Phone.get("Level", "tileY") >> 5;
    }

    static int state() throws Exception {
        return (int) Phone.get("Level", "state");
    }

    /** Play; a saved game is dropped with New game. */
    static void openLevelList() throws Exception {
        Phone.choose(0);
        // savedLevel above -1 means a stored game; the second entry, New game, discards it and
        // opens the level list.
        if ((int) Phone.get("MainCanvas", "savedLevel") > -1) {
            Phone.choose(1);
        }
    }

    /** One step: a turn first when the player faces another way; returns once the step is over. */
    static void step(int dir) throws Exception {
        if ((int) Phone.get("Level", "direction") != dir) {
            Phone.press(Phone.ARROWS[dir]);
        }
        Phone.press(Phone.ARROWS[dir]);
        // The step is over once the player stands again (state 0 or 1), or has reached state 7 or
        // above, as when a platform sinks under them, so a drowning step does not wait the full 3
        // s.
        Phone.waitFor(() -> state() <= 1 || state() >= 7, 3000);
    }

    static void walk(int... dirs) throws Exception {
        for (int dir : dirs) {
            step(dir);
        }
    }

    static void assertAt(int c, int r) throws Exception {
        assertEquals("column", c, col());
        assertEquals("row", r, row());
    }

    @Test
    public void playShowsHelpThenIntroThenTheLevelWithItsHud() throws Exception {
        Phone.set("GameSession", "highestLevel", 0);
        openLevelList();
        // With highestLevel 0, only level 1 is in the list.
        assertEquals(1, ((Object[]) Phone.get("MainCanvas", "menuEntries")).length);
        Phone.press(Phone.RIGHT_SOFT);
        play(0);
        String intro = String.join(" ", (String[]) Phone.get("GameSession", "messageLines"));
        assertTrue(intro, intro.contains("golden idol") && intro.contains("Reed Marsh"));
        assertAt(1, 1);
        assertEquals(3, Phone.get("Level", "livesLeft"));
        long time = (long) Phone.get("GameSession", "elapsedMillis");
        Thread.sleep(300);
        assertTrue((long) Phone.get("GameSession", "elapsedMillis") > time);
    }

    @Test
    public void walkingTurnsStepsStopsAtWallsAndLooksAround() throws Exception {
        play(0);
        // The player starts at 1, 1 facing another way, so this press only turns; the tile to the
        // left is water anyway.
        Phone.press(Phone.LEFT);
        assertAt(1, 1);
        walk(RIGHT, RIGHT);
        assertAt(3, 1);
        // Tile 4, 1 is a wall, so the player stays at 3, 1.
        step(RIGHT);
        assertAt(3, 1);
        // a held key keeps walking
        Phone.call(Phone.canvas, "MainCanvas", "keyPressed", Phone.DOWN);
        Thread.sleep(2200);
        Phone.call(Phone.canvas, "MainCanvas", "keyReleased", Phone.DOWN);
        Phone.waitFor(() -> state() <= 1, 3000);
        // Column 3 is ground from row 1 down to row 8, so 2.2 s of held key must get at least two
        // tiles down.
        assertTrue(row() >= 3);
        // key 0: look mode moves the view, key 0 again walks on
        Phone.press('0');
        assertEquals(1, Phone.get("GameSession", "phase"));
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Banner.advance cuts the look offset back so the view stays in the 320-pixel-wide map
        // (cameraX 0 to 80); two 8-pixel presses then push cameraX above 0.
        assertTrue((int) Phone.get("Banner", "cameraX") > 0);
        Phone.press('0');
        assertEquals(0, Phone.get("GameSession", "phase"));
        Thread.sleep(200);
        // Leaving look mode drops the offset, so the view follows the player again and comes back
        // to the left edge.
        assertEquals(0, Phone.get("Banner", "cameraX"));
    }

    @Test
    public void keysArePickedUpThrownAndPickedUpAgain() throws Exception {
        play(0);
        // Right to 2, 1, then down onto the key at 2, 2.
        walk(RIGHT, DOWN);
        assertEquals(1, Phone.get("Level", "collectedCount"));
        Object key = ((Object[]) Phone.get("Level", "collected"))[0];
        // The player faces down, so the thrown key flies down from 2, 2.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> (boolean) Phone.get(key, "collectable") && state() <= 1, 3000);
        assertEquals(0, Phone.get("Level", "collectedCount"));
        // it flew down until the wall of row 5
        assertEquals(2, (int) Phone.get(key, "posX") >> 21);
        assertEquals(4, (int) Phone.get(key, "posY") >> 21);
        // Down to 2, 3, then to 2, 4, where the lying key is picked up again.
        walk(DOWN, DOWN);
        assertEquals(1, Phone.get("Level", "collectedCount"));
    }

    @Test
    public void treasureThenExitCompletesTheLevelAndOpensTheNext() throws Exception {
        play(0);
        // Down to 1, 4, right along row 4 to 6, 4, then up to the treasure at 6, 2.
        walk(DOWN, DOWN, DOWN, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP, UP);
        assertAt(6, 2);
        assertEquals(true, Phone.call(null, "Settings", "isFound"));
        // Back to 6, 4, right to 7, 4, then down onto the sand at 7, 5; stepping from ground onto
        // sand is an ordinary step.
        walk(DOWN, DOWN, RIGHT, DOWN);
        // sand to sand is the slow walk
        Phone.press(Phone.ARROWS[DOWN]);
        // From sand at 7, 5 to sand at 7, 6, the slow walk shows as state 5 while it lasts.
        assertEquals(5, state());
        Phone.waitFor(() -> state() <= 1, 3000);
        // Down to 7, 9, left to 5, 9, then down onto the exit at 5, 10.
        walk(DOWN, DOWN, DOWN, LEFT, LEFT, DOWN);
        Phone.waitFor(() -> flag("showingResult"), 3000);
        assertEquals("Level complete!", Phone.get("GameSession", "titleItem").toString());
        assertTrue(Phone.get("GameSession", "timeText").toString().startsWith("New record!"));
        // Tune 4 is the level-done tune.
        assertEquals(4, Phone.get("Music", "current"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(flag("showingSummary"));
        assertTrue(Phone.text(Phone.get("MainCanvas", "textLines")).contains("You found the golden idol!"));
        assertEquals(true, ((boolean[]) Phone.get("Records", "unlocked"))[0]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(1, Phone.get("GameSession", "levelIndex"));
        assertTrue((int) Phone.get("GameSession", "highestLevel") >= 1);
        Phone.waitFor(() -> !flag("loading"), 5000);
    }

    @Test
    public void exitWithoutTheTreasureEndsTheTry() throws Exception {
        play(0);
        // Reaches the exit at 5, 10 by way of 3, 9 and 5, 9 without passing the treasure at 6, 2.
        walk(DOWN, DOWN, DOWN, RIGHT, RIGHT, DOWN, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT, DOWN);
        Phone.waitFor(() -> flag("failed"), 3000);
        assertEquals("Level lost", Phone.get("GameSession", "titleItem").toString());
        assertTrue(String.join(" ", (String[]) Phone.get("GameSession", "messageLines")).contains("without the treasure"));
    }

    /** Level 3: a sinking platform at 2, 5, a checkpoint at 4, 8. */
    @Test
    public void sinkingPlatformDrownsThePlayerWhoComesBackAtTheCheckpoint() throws Exception {
        play(2);
        walk(DOWN, DOWN, DOWN, RIGHT, DOWN, DOWN, DOWN, DOWN, RIGHT, RIGHT);
        assertAt(4, 8);
        walk(LEFT, LEFT, UP, UP, UP);
        assertAt(2, 5);
        assertNotNull(Phone.get("Level", "interactable"));
        // An IconSheet sinks one pixel every 80 ms and is fully sunk after 2.56 s; then the player
        // drowns (state 7) and tune 2, the fall, plays.
        Phone.waitFor(() -> state() == 7 && (int) Phone.get("Music", "current") == 2, 4000);
        Phone.waitFor(() -> state() == 0, 5000);
        assertEquals(2, Phone.get("Level", "livesLeft"));
        // The player walked over the checkpoint at 4, 8 first, so that is where they come back,
        // one life down.
        assertAt(4, 8);
    }

    /** Level 3: a second sinking platform is put beside the one at 2, 5 while the game is paused. */
    @Test
    public void steppingFromOneSinkingPlatformOntoAnotherLetsTheFirstRise() throws Exception {
        play(2);
        walk(DOWN, DOWN, DOWN, RIGHT);
        // The right soft key opens the pause prompt, so nothing moves while the extra platform is
        // added.
        Phone.press(Phone.RIGHT_SOFT);
        Constructor<?> platform = Phone.canvas.getClass().getClassLoader().loadClass("IconSheet")
            .getDeclaredConstructor(int.class, int.class);
        platform.setAccessible(true);
        // 96, 160 is the pixel top-left of tile 3, 5, beside the platform at 2, 5; the constructor
        // centres it on that tile. Its return value is not kept, just as Banner.start drops the
        // one from create.
        platform.newInstance(96, 160);
        Phone.press(Phone.LEFT_SOFT);
        step(DOWN);
        Object first = Phone.get("Level", "interactable");
        step(RIGHT);
        assertAt(3, 5);
        // Stepping onto the second platform releases the first, so it stops sinking and rises
        // again.
        assertFalse((boolean) Phone.get(first, "sinking"));
    }

    /** Level 2: dipping platforms at column 5, rows 3 to 5. */
    @Test
    public void dippingPlatformCarriesThePlayerAcross() throws Exception {
        play(1);
        walk(RIGHT, RIGHT, RIGHT, DOWN, DOWN, RIGHT);
        assertAt(5, 3);
        // A dipping platform reaches its 4-pixel dip after 160 ms and never sinks, so after 3 s
        // the player must still be standing.
        Thread.sleep(3000);
        assertTrue(state() <= 1);
        assertEquals(4, Phone.call(Phone.get("Level", "interactable"), "EffectSheet", "getOffset"));
        walk(DOWN, DOWN, DOWN);
        assertAt(5, 6);
        // Leaving the last platform onto ground leaves nothing to interact with, and no life was
        // lost.
        assertEquals(null, Phone.get("Level", "interactable"));
        assertEquals(3, Phone.get("Level", "livesLeft"));
    }

    @Test
    public void deathAfterTheLastLifeOffersARetry() throws Exception {
        play(2);
        // With no lives left, the next fall ends the level instead of going back to a checkpoint.
        Phone.set("Level", "livesLeft", 0);
        walk(DOWN, DOWN, DOWN, RIGHT, DOWN);
        // Tune 5 is the level-lost tune; the wait covers the platform sinking and the fall.
        Phone.waitFor(() -> flag("failed") && (int) Phone.get("Music", "current") == 5, 9000);
        assertEquals("Level lost", Phone.get("GameSession", "titleItem").toString());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> !flag("loading") && !flag("failed"), 5000);
        assertEquals(3, Phone.get("Level", "livesLeft"));
        // The retry restarts the same level with full lives.
        assertEquals(2, Phone.get("GameSession", "levelIndex"));
    }

    @Test
    public void pauseSavesTheGameAndContinueRestoresIt() throws Exception {
        play(0);
        walk(RIGHT, DOWN);
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(flag("exitPrompt"));
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(flag("exitPrompt"));
        // a pause by the phone opens the same prompt
        Phone.call(Phone.midlet, "GMidlet", "pauseApp");
        Phone.call(Phone.midlet, "GMidlet", "startApp");
        Phone.press(Phone.FIRE);
        assertFalse((boolean) Phone.get("MainCanvas", "dialogShown"));
        assertTrue(flag("exitPrompt"));
        Phone.press(Phone.RIGHT_SOFT);
        // Leaving from the prompt goes to the main menu (screenState 2) and stores the game with
        // its play time.
        assertEquals(2, Phone.get("MainCanvas", "screenState"));
        long time = (long) Phone.get("MainCanvas", "savedTime");
        assertTrue(time > 0);
        // as after a new start: the save comes back from the record store
        Phone.set("MainCanvas", "savedLevel", -1);
        Phone.set("MainCanvas", "savedState", null);
        // With the game in memory cleared, loadSettings must bring it back from the record store.
        Phone.call(null, "MainCanvas", "loadSettings");
        Phone.choose(0);
        assertEquals("Continue New game ", Phone.text(Phone.get("MainCanvas", "menuEntries")));
        Phone.press(Phone.FIRE);
        Phone.waitFor(() -> !flag("loading"), 5000);
        Thread.sleep(200);
        assertAt(2, 2);
        // The key picked up at 2, 2 is saved with Level's carried keys, not with the sprites, so
        // it comes back as carried.
        assertEquals(1, Phone.get("Level", "collectedCount"));
        assertEquals(3, Phone.get("Level", "livesLeft"));
        assertTrue((long) Phone.get("GameSession", "elapsedMillis") >= time);
        // The first right soft key opens the pause prompt, and the second leaves to the menu.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.choose(0);
        // New game drops the save, so Play now shows the level list with all ten levels again.
        Phone.choose(1);
        assertEquals(-1, Phone.get("MainCanvas", "savedLevel"));
        assertEquals(10, ((Object[]) Phone.get("MainCanvas", "menuEntries")).length);
    }
}
