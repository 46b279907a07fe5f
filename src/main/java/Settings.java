import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The level's treasure: it must be found before the exit tile ends the level. Also holds the ten
 * place names of resource d5, one a line.
 */
public final class Settings extends Sprite {

    // Treasures found in this attempt
    static int foundCount;
    static String[] levelNames;

    boolean active = true;

    Settings(int x, int y) {
        this.posX = (x + 16) << 16;
        this.posY = (y + 16) << 16;
        typeId = 14;
    }

    final void activate() {
        active = false;
        foundCount++;
    }

    static boolean isFound() {
        return foundCount > 0;
    }

    /**
     * A new attempt has found nothing yet; the place names are read once.
     */
    static void load() {
        foundCount = 0;
        if (levelNames != null) {
            return;
        }
        byte[] data = new byte[121];
        int size = Math.max(0, MainCanvas.readResource(data, "d5", 0));
        String[] names = new String[10];
        int start = 0;
        int n = 0;
        for (int i = 0; i <= size && n < names.length; i++) {
            if (i == size || data[i] == '\n') {
                names[n++] = new String(data, start, i - start).trim();
                start = i + 1;
            }
        }
        levelNames = names;
    }

    /**
     * HUD icon, once the treasure is found.
     */
    static void drawIcon(Graphics g, int x, int y) {
        if (isFound() && FontSheet.smallImage != null) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(FontSheet.smallImage, x, y, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public final void update(int deltaTime) {
    }

    protected final void paint(Graphics g) {
        if (active) {
            g.setClip(0, 0, 240, 320);
            g.drawImage(FontSheet.image, (posX >> 16) - Banner.cameraX, (posY >> 16) - Banner.cameraY,
                    Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    public final void destroy() {
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeBoolean(active);
    }

    /**
     * A treasure found before the save counts as found again.
     */
    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        active = in.readBoolean();
        if (!active) {
            foundCount++;
        }
    }
}
