import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the tunes of resource d3: 0 menu (looped), 2 fall, 4 level done, 5 level lost.
 */
public final class Music {

    private static boolean on = true;
    private static byte[][] tunes;
    private static Player player;
    // The tune last started, and the one that stop() cut off while it played (-1 if none)
    private static int current = -1;
    private static int cutOff = -1;
    private static int suspended = -1;

    static boolean isOn() {
        return on;
    }

    static void enable() {
        on = true;
    }

    static void disable() {
        on = false;
        stop();
    }

    /**
     * Reads tune 0..5, each a big-endian 16-bit length followed by a MIDI file.
     */
    static void init() {
        if (tunes != null) {
            return;
        }
        byte[] data = new byte[53470];
        int size = MainCanvas.readResource(data, "d3", 0);
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, 0, size));
            byte[][] read = new byte[6][];
            for (int i = 0; i < read.length; i++) {
                read[i] = new byte[in.readUnsignedShort()];
                in.readFully(read[i]);
            }
            tunes = read;
        } catch (Exception e) {
            System.out.println("E:Music.init " + e);
        }
    }

    static void play(int n) {
        stop();
        current = n;
        if (!on || tunes == null) {
            return;
        }
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(tunes[n]), "audio/midi");
            player.realize();
            if (n == 0) {
                player.setLoopCount(-1);
            }
            player.start();
        } catch (Exception e) {
            System.out.println("E:Music.play " + e);
            player = null;
        }
    }

    static void stop() {
        cutOff = -1;
        if (player != null) {
            if (player.getState() == Player.STARTED) {
                cutOff = current;
            }
            player.close();
            player = null;
        }
    }

    /**
     * Remembers the tune that the last stop() cut off, for resume().
     */
    static void suspend() {
        suspended = cutOff;
    }

    static void resume() {
        if (suspended >= 0) {
            int tune = suspended;
            suspended = -1;
            play(tune);
        }
    }
}
