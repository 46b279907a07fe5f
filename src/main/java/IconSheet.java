import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A platform on water that sinks once the player lands on it. Fully sunk under the player, it
 * drowns the player; released, it comes back up.
 */
public final class IconSheet extends Sprite {

    static Image image;

    // Milliseconds per pixel of sinking; fully sunk after 32 pixels, 2.56 s
    private static final int SINK_RATE = 80;

    private boolean sinking;
    private int sunkTime;

    IconSheet(int x, int y) {
        this.posX = (x + 16) << 16;
        this.posY = (y + 16) << 16;
        typeId = 12;
    }

    final void activate() {
        sinking = true;
    }

    final void release() {
        sinking = false;
    }

    /**
     * Pixels the platform has sunk.
     */
    final int getOffset() {
        return sunkTime / SINK_RATE;
    }

    public final void update(int deltaTime) {
        if (sinking) {
            sunkTime = Math.min(sunkTime + deltaTime, 32 * SINK_RATE);
            if (sunkTime == 32 * SINK_RATE && Level.interactable == this) {
                Level.instance.exitAt(posX, posY);
            }
        } else {
            sunkTime = Math.max(sunkTime - deltaTime, 0);
        }
    }

    protected final void paint(Graphics g) {
        drawPlatform(g, image, posX, posY, getOffset());
    }

    /**
     * Draws a platform image in the tile around the fixed-point centre x, y, lowered by offset
     * pixels; what has gone under is cut off.
     */
    static void drawPlatform(Graphics g, Image platform, int x, int y, int offset) {
        int left = (x >> 16) - 16 - Banner.cameraX;
        int top = (y >> 16) - 16 - Banner.cameraY;
        g.setClip(left, top, 32, 32);
        g.clipRect(0, 0, 240, 320);
        g.drawImage(platform, left, top + offset, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, 240, 320);
    }

    public final void destroy() {
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeBoolean(sinking);
        out.writeInt(sunkTime);
    }

    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        sinking = in.readBoolean();
        sunkTime = in.readInt();
    }
}
