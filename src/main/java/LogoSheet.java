import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A key. It lies on a tile until the player picks it up; a carried key sits at 0, 0, so
 * Sprite.saveState skips it and Level saves it with the carried ones. A thrown key flies tile by
 * tile and lies where it stops.
 */
public final class LogoSheet extends Sprite {

    static Image image;

    boolean collectable = true;
    // Flight direction as in Level (0 up, 1 down, 2 left, 3 right), -1 while lying
    private int flight = -1;
    private int timer;

    /**
     * @param x pixel left of the key's tile
     * @param y pixel top of the key's tile
     */
    LogoSheet(int x, int y) {
        this.posX = (x + 16) << 16;
        this.posY = (y + 16) << 16;
        typeId = 11;
    }

    final void collect() {
        collectable = false;
        posX = 0;
        posY = 0;
    }

    /**
     * Thrown from the player's position (16.16 fixed point) in direction dir.
     */
    final void launch(int x, int y, int dir) {
        posX = x;
        posY = y;
        flight = dir;
        timer = 0;
    }

    /**
     * A flying key moves one tile every 60 ms while the next tile is passable and holds no other
     * sprite, then lies there to be picked up again.
     */
    public final void update(int deltaTime) {
        if (flight < 0) {
            return;
        }
        timer += deltaTime;
        while (timer >= 60 && flight >= 0) {
            timer -= 60;
            int nextX = (posX >> 16) + (flight == 2 ? -32 : flight == 3 ? 32 : 0);
            int nextY = (posY >> 16) + (flight == 0 ? -32 : flight == 1 ? 32 : 0);
            if (Banner.isPassable(nextX, nextY) && Sprite.findInLayer(nextX >> 5, nextY >> 5, this) == null) {
                posX = nextX << 16;
                posY = nextY << 16;
            } else {
                flight = -1;
                collectable = true;
            }
        }
    }

    /**
     * Drawn in the world unless carried.
     */
    protected final void paint(Graphics g) {
        if (posX == 0 && posY == 0) {
            return;
        }
        g.setClip(0, 0, 240, 320);
        g.drawImage(image, (posX >> 16) - Banner.cameraX, (posY >> 16) - Banner.cameraY,
                Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Drawn at x, y in a HUD key box.
     */
    final void paint(Graphics g, int x, int y) {
        g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public final void destroy() {
    }

    public final void save(DataOutputStream out) throws IOException {
        out.writeInt(posX);
        out.writeInt(posY);
        out.writeBoolean(collectable);
        out.writeInt(flight);
    }

    public final void load(DataInputStream in) throws IOException {
        posX = in.readInt();
        posY = in.readInt();
        collectable = in.readBoolean();
        flight = in.readInt();
    }
}
