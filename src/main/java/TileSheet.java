import javax.microedition.lcdui.Image;

/**
 * Holder of the tile image of the current asset set: the tile id is its 32-pixel column, loaded by GameSession.
 */
public final class TileSheet {

    static Image image;
}
