/*
 * Drives the main menu of the running MIDlet by key presses and checks the screen state, labels
 * and music after each job. Each test starts at the main menu and must end there, because the
 * emulator, the MIDlet and its static state are shared by every test in the JVM. Music is checked
 * through Music.player and Music.current. Fields changed for a test are set back, so later tests
 * start from the usual state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.DeviceImpl;

/**
 * The menu jobs, through the running MIDlet. Main menu: 0 Play, 1 Website (Extra-URL is set),
 * 2 Best times, 3 Help, 4 About, 5 Options, 6 Exit.
 */
public class MenuTest {

    /**
     * toMenu returns at once when the screen state is already 2, so a test that ended elsewhere
     * would leave the next one on the wrong screen.
     */
    @Before
    public void atMenu() throws Exception {
        Phone.toMenu();
    }

    /** The game thread starts the tune: wait for it. */
    static void assertTunePlaying(int tune) throws Exception {
        // Music.player is null while the music is off, so the wait needs a player and also its
        // STARTED state, for up to 2 seconds.
        Phone.waitFor(() -> Phone.get("Music", "player") != null
                && ((Player) Phone.get("Music", "player")).getState() == Player.STARTED, 2000);
        assertEquals(tune, Phone.get("Music", "current"));
    }

    /** Back (right soft) leaves the screen for the main menu. */
    static void back() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        // Screen state 2 is the main menu.
        assertEquals(2, Phone.get("MainCanvas", "screenState"));
    }

    @Test
    public void startShowsMenuWithExtraEntryAndPlaysMenuTune() throws Exception {
        // Phone.text joins the labels with a space after each one, the last included.
        assertEquals("Play Website Best times Help About Options Exit ",
                Phone.text(Phone.get("MainCanvas", "menuEntries")));
        assertTunePlaying(0);
    }

    @Test
    public void bestTimesListsEveryLevelAndTheTotal() throws Exception {
        ((int[]) Phone.get("MainCanvas", "playTimes"))[3] = 83;
        Phone.choose(2);
        assertEquals(5, Phone.get("MainCanvas", "screenState"));
        String[] times = (String[]) Phone.get("MainCanvas", "menuLabels");
        String[] rows = (String[]) Phone.get("MainCanvas", "menuValues");
        assertEquals(11, times.length);
        assertEquals("Level 1", rows[0]);
        assertEquals("--:--", times[0]);
        assertEquals("01:23", times[3]);
        assertEquals("Total", rows[10]);
        assertEquals("00:01:23", times[10]);
        ((int[]) Phone.get("MainCanvas", "playTimes"))[3] = 0;
        back();
    }

    @Test
    public void helpPagesUpAndDown() throws Exception {
        Phone.choose(3);
        assertEquals(6, Phone.get("MainCanvas", "screenState"));
        // linesPerPage stays 0 until the help text is laid out.
        Phone.waitFor(() -> (int) Phone.get("MainCanvas", "linesPerPage") > 0, 2000);
        int page = (int) Phone.get("MainCanvas", "linesPerPage");
        assertTrue(((Object[]) Phone.get("MainCanvas", "textLines")).length > page);
        // DOWN scrolls by one whole page, and UP returns to the top.
        Phone.press(Phone.DOWN);
        assertEquals(page, Phone.get("MainCanvas", "textScroll"));
        Phone.press(Phone.UP);
        assertEquals(0, Phone.get("MainCanvas", "textScroll"));
        back();
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        Phone.choose(4);
        assertEquals(7, Phone.get("MainCanvas", "screenState"));
        assertTrue(Phone.text(Phone.get("MainCanvas", "textLines")).contains("Version 1.0"));
        back();
    }

    @Test
    public void optionsSwitchMusicAndKeepItInTheRecordStore() throws Exception {
        Phone.choose(5);
        assertEquals(8, Phone.get("MainCanvas", "screenState"));
        // FIRE on the first option switches the music off, drops the player and relabels the
        // entry.
        Phone.press(Phone.FIRE);
        assertEquals(false, Phone.call(null, "Music", "isOn"));
        assertNull(Phone.get("Music", "player"));
        assertEquals("Music off", ((Object[][]) Phone.get("MainCanvas", "optionGroups"))[0][0].toString());
        // a new start begins with music on, then reads the settings
        Phone.call(null, "Music", "enable");
        // loadSettings reads the record store, so finding the music off again shows the setting
        // was saved.
        Phone.call(null, "MainCanvas", "loadSettings");
        assertEquals(false, Phone.call(null, "Music", "isOn"));
        // The left soft key switches the music back on, so later tests hear the menu tune.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("Music on", ((Object[][]) Phone.get("MainCanvas", "optionGroups"))[0][0].toString());
        assertTunePlaying(0);
        back();
    }

    @Test
    public void extraEntryOpensTheUrlAndShowsItsPage() throws Exception {
        Phone.choose(1);
        // stateStep 1 is awaited before the page's text is checked.
        Phone.waitFor(() -> (int) Phone.get("MainCanvas", "stateStep") == 1, 2000);
        assertEquals(12, Phone.get("MainCanvas", "screenState"));
        assertTrue(Phone.text(Phone.get("MainCanvas", "textLines")).contains("website"));
        back();
        assertTunePlaying(0);
    }

    @Test
    public void phonePauseStopsTheTuneAndAnyKeyClosesTheDialog() throws Exception {
        // as the emulator window does on a minimize and a restore
        MIDletAccess host = MIDletBridge.getMIDletAccess(Phone.midlet);
        // A pause drops the player and shows the dialog; the later startApp must not restart the
        // music while the dialog is up.
        host.pauseApp();
        assertNull(Phone.get("Music", "player"));
        assertEquals(true, Phone.get("MainCanvas", "dialogShown"));
        host.startApp();
        Thread.sleep(200);
        assertNull(Phone.get("Music", "player"));
        // the screen the host shows: a pixel inside the dialog's white box
        MutableImage screen = ((NoUiDisplayComponent) DeviceImpl.getEmulatorContext().getDisplayComponent()).getDisplayImage();
        // The display data is row-major, so this is the pixel at x 10, y 150; the mask drops the
        // alpha byte.
        assertEquals(0xffffff, screen.getData()[150 * screen.getWidth() + 10] & 0xffffff);
        // Any key, here '7', closes the dialog and brings back the menu and its tune.
        Phone.press('7');
        assertEquals(false, Phone.get("MainCanvas", "dialogShown"));
        assertEquals(2, Phone.get("MainCanvas", "screenState"));
        assertTunePlaying(0);
    }
}
