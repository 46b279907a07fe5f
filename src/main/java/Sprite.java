/*
 * Keeps every live sprite in one static array, up to 100 between resets, each added by its
 * constructor. Each frame the caller runs updateAll, then sort, which orders the array by depth
 * key (posY plus depthOffset) and builds a per-layer table of where each layer's run begins and
 * how long it is. paintLayer and findInLayer then read only that run, so sort must run after
 * positions change and before either is used. saveState writes the qualifying sprites as typed
 * records.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    /**
     * Called by updateAll for each registered sprite, in the array's current order.
     */
    public abstract void update(int deltaTime);

    protected abstract void paint(Graphics g);

    public abstract void destroy();

    // Fields
    private static Sprite objects[] = new Sprite[100];
    /**
     * Number of registered sprites; the constructor stores at this slot and advances it.
     */
    private static int count;
    /**
     * Entries 0 to 31 hold each layer's first array index, -1 when empty; entries 32 to 63 hold
     * each layer's sprite count.
     */
    private static short layerIndex[] = new short[64];
    /**
     * Compared with pixel bounds shifted left by 16, so it carries 16 fractional bits.
     */
    protected int posX;
    protected int posY;
    protected int depthOffset = 0;
    protected int typeId = -1;

    // Methods
    Sprite() {
        objects[count++] = this;
    }

    /**
     * Destroys every non-null slot across the whole array and empties the layer table.
     */
    public static void reset() {
        count = 0;

        // Destroy
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                objects[i].destroy();
            }
            objects[i] = null;
        }

        // Init index
        for (int i = 0; i < 32; i++) {
            layerIndex[i] = -1;     // Starting position
            layerIndex[i + 32] = 0; // Count
        }
    }

    public static void sort() {

        // Sort objects (insertion sort)
        for (int i = 1; i < count; i++) {
            Sprite sprite = objects[i];
            int j = i - 1;
            // The strict comparison leaves sprites with equal keys in their existing order.
            while ((j >= 0) && ((objects[j].posY + objects[j].depthOffset) > (sprite.posY + sprite.depthOffset))) {
                objects[j + 1] = objects[j--];
            }
            objects[j + 1] = sprite;
        }

        // Init index
        for (int i = 0; i < 32; i++) {
            layerIndex[i] = -1;     // Starting position
            layerIndex[i + 32] = 0; // Count
        }

        // Build layer index
        int layer;
        for (short i = 0; i < count; i++) {
            // A key of 3 << 21 gives layer 3; sprites with keys outside layers 0 to 31 are not
            // indexed, so paintLayer never draws them.
            if ((layer = (objects[i].posY + objects[i].depthOffset) >> 21) >= 0
                    && layer < 32) {
                // The array is sorted, so the first hit is the run's start and the run is
                // contiguous.
                if (layerIndex[layer] < 0) {
                    layerIndex[layer] = i; // Starting position
                }
                layerIndex[32 + layer]++; // Increase count
            }
        }
    }

    public static void paintLayer(Graphics g, int layer) {
        // An empty layer has start -1 and count 0, so the loop body never runs.
        short start = layerIndex[layer];
        short count = layerIndex[32 + layer];
        // With cameraX 100 the range is pixels 68 to 372, a 32-pixel margin on each side of a
        // 240-pixel view.
        int leftBound = (Banner.cameraX - 32) << 16;
        int rightBound = (Banner.cameraX + 32 + 240) << 16;
        for (int i = 0; i < count; i++) {
            if (objects[start + i].posX >= leftBound
                    && objects[start + i].posX <= rightBound) {
                objects[start + i].paint(g);
            }
        }
    }

    public static void updateAll(int deltaTime) {
        for (int i = 0; i < count; i++) {
            objects[i].update(deltaTime);
        }
    }

    /**
     * Returns the first match in sorted order, or null when none.
     */
    public static Sprite findInLayer(int column, int layer, Sprite except) {
        short start = layerIndex[layer];
        short count = layerIndex[32 + layer];
        for (int i = 0; i < count; i++) {
            // The top bits of posX give the sprite's tile column.
            if (objects[start + i] != except && objects[start + i].posX >> 21 == column) {
                return objects[start + i];
            }
        }
        return null;
    }

    public abstract void save(DataOutputStream out) throws IOException;

    public abstract void load(DataInputStream in) throws IOException;

    public static byte[] saveState() {

        // Prepare the storage
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        byte buffer[] = null;

        try {

            // Write the data in
            for (int i = 0; i < objects.length; i++) {
                // Skips sprites at a non-positive x and y and those of type 10; each record is the
                // type id followed by the sprite's own data.
                if (objects[i] != null && (objects[i].posX > 0 || objects[i].posY > 0) && objects[i].typeId != 10) {
                    out.writeInt(objects[i].typeId);
                    objects[i].save(out);
                }
            }

            // Mark the end of data
            out.writeInt(0xFFFFFFC9);

            // Get the data
            buffer = baos.toByteArray();

            // Close
            out.close();
            baos.close();

        } catch (Exception ex) {
        }
        // Null if any write failed.
        return buffer;
    }
}
