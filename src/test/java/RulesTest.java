/*
 * Calls single helpers of the MIDlet by reflection and checks their results: time formatting, text
 * wrapping, key masks and the settings stream. The class only boots the emulator and does not go
 * to the menu, since these helpers need no particular screen. keyCodeToMask runs on the live
 * canvas, and the other helpers are called as statics. The settings test writes non-default
 * values, overwrites them and reads them back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menu jobs rest on, run on the MIDlet's own classes in the emulator.
 */
public class RulesTest {

    @BeforeClass
    public static void boot() throws Exception {
        Phone.boot();
    }

    @Test
    public void formatTimeKeepsMinutesUnwrappedWithoutHours() throws Exception {
        // 3725 s is 62 min 5 s: without hours the minutes go past 59, and with hours it is 1 h 2
        // min 5 s.
        assertEquals("62:05", Phone.call(null, "MainCanvas", "formatTime", 3725, false));
        assertEquals("01:02:05", Phone.call(null, "MainCanvas", "formatTime", 3725, true));
        assertEquals("00:00", Phone.call(null, "MainCanvas", "formatTime", 0, false));
    }

    @Test
    public void wrapBreaksAtSpacesNewlinesAndInsideLongWords() throws Exception {
        // style 1: a letter is 6 to 13 pixels, a space 6
        assertArrayEquals(new String[] {"one", "two"},
                (String[]) Phone.call(null, "MainCanvas", "wrapTextScaled", "one\ntwo", 200, 1));
        // A newline always breaks; at 40 pixels the space is the break point, and a word wider
        // than the line is split mid-word, with five letters on the first line.
        assertArrayEquals(new String[] {"aaaa", "bbbb"},
                (String[]) Phone.call(null, "MainCanvas", "wrapTextScaled", "aaaa bbbb", 40, 1));
        assertArrayEquals(new String[] {"aaaaa", "aaa"},
                (String[]) Phone.call(null, "MainCanvas", "wrapTextScaled", "aaaaaaaa", 40, 1));
    }

    @Test
    public void keyCodesMapToTheMaskBits() throws Exception {
        // Each pair is key code and mask: the arrows -1 to -4 give 1, 2, 4 and 8, fire gives 0x80,
        // the soft keys give 0x10 and 0x20, digits and '#' have their own bits, and an unknown key
        // gives 0.
        int[][] cases = {{-1, 1}, {-2, 2}, {-3, 4}, {-4, 8}, {-5, 0x80}, {-6, 0x10}, {-7, 0x20},
            {'5', 0x1000}, {'0', 0x20000}, {'#', 0x80000}, {'x', 0}};
        for (int[] c : cases) {
            assertEquals("key " + c[0], c[1], Phone.call(Phone.canvas, "MainCanvas", "keyCodeToMask", c[0]));
        }
    }

    @Test
    public void settingsRoundTripKeepsEveryField() throws Exception {
        // Non-default values are set in every field the settings stream holds before it is
        // written.
        Phone.call(null, "Music", "disable");
        Phone.set("MainCanvas", "savedLevel", 3);
        Phone.set("MainCanvas", "savedTime", 61000L);
        Phone.set("MainCanvas", "savedState", new byte[] {1, 2, 3});
        Phone.set("GameSession", "highestLevel", 4);
        ((int[]) Phone.get("MainCanvas", "playTimes"))[9] = 77;
        ((boolean[]) Phone.get("Records", "unlocked"))[2] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Phone.call(null, "MainCanvas", "writeState", new DataOutputStream(bytes));

        // These are other values, so only readState can bring the written ones back.
        Phone.call(null, "Music", "enable");
        Phone.set("MainCanvas", "savedLevel", -1);
        Phone.set("MainCanvas", "savedState", null);
        Phone.set("GameSession", "highestLevel", 0);
        ((int[]) Phone.get("MainCanvas", "playTimes"))[9] = 0;
        ((boolean[]) Phone.get("Records", "unlocked"))[2] = false;
        Phone.call(null, "MainCanvas", "readState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));

        assertEquals(false, Phone.call(null, "Music", "isOn"));
        assertEquals(3, Phone.get("MainCanvas", "savedLevel"));
        assertEquals(61000L, Phone.get("MainCanvas", "savedTime"));
        assertArrayEquals(new byte[] {1, 2, 3}, (byte[]) Phone.get("MainCanvas", "savedState"));
        assertEquals(4, Phone.get("GameSession", "highestLevel"));
        assertEquals(77, ((int[]) Phone.get("MainCanvas", "playTimes"))[9]);
        assertEquals(true, ((boolean[]) Phone.get("Records", "unlocked"))[2]);
    }
}
