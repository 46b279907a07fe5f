import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Keeps the levels shown on the summary panel (Records.unlocked) in the saved settings.
 */
public final class Scores {

    static void read(DataInputStream in) throws IOException {
        for (int i = 0; i < Records.unlocked.length; i++) {
            Records.unlocked[i] = in.readBoolean();
        }
    }

    static void write(DataOutputStream out) throws IOException {
        for (int i = 0; i < Records.unlocked.length; i++) {
            out.writeBoolean(Records.unlocked[i]);
        }
    }
}
