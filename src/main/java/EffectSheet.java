import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A floating platform on water that dips under the player and never sinks. activate() is called
 * on boarding and on leaving, so each call turns it down or back up.
 */
public final class EffectSheet extends Sprite {

    static Image image;

    // Deepest dip in pixels
    private static final int DIP = 4;

    private boolean down;
    private int offset;
    private int timer;

    EffectSheet(int x, int y) {
        this.posX = (x + 16) << 16;
        this.posY = (y + 16) << 16;
        typeId = 13;
    }

    final void activate() {
        down = !down;
    }

    final void release() {
        down = false;
    }

    final int getOffset() {
        return offset;
    }

    /**
     * Moves one pixel every 40 ms towards the dip, or back up.
     */
    public final void update(int deltaTime) {
        timer += deltaTime;
        while (timer >= 40) {
            timer -= 40;
            offset += down ? (offset < DIP ? 1 : 0) : (offset > 0 ? -1 : 0);
        }
    }

    protected final void paint(Graphics g) {
        IconSheet.drawPlatform(g, image, posX, posY, offset);
    }

    public final void destroy() {
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeBoolean(down);
        out.writeInt(offset);
    }

    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        down = in.readBoolean();
        offset = in.readInt();
    }
}
