import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet, so it runs in a JVM of its own.
 */
public class ExitTest {

    @Test
    public void exitAsksFirstThenSavesAndEndsTheMidlet() throws Exception {
        Phone.toMenu();
        Phone.choose(6);
        assertEquals(9, Phone.get("MainCanvas", "screenState"));
        MenuTest.back();
        Phone.choose(6);
        ((int[]) Phone.get("MainCanvas", "playTimes"))[0] = 42;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(() -> (int) Phone.get("MainCanvas", "screenState") == -1, 2000);
        // the emulator is back at its launcher, and the settings were saved on the way out
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet, 2000);
        ((int[]) Phone.get("MainCanvas", "playTimes"))[0] = 0;
        Phone.call(null, "MainCanvas", "loadSettings");
        assertEquals(42, ((int[]) Phone.get("MainCanvas", "playTimes"))[0]);
    }
}
