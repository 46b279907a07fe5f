import javax.microedition.lcdui.Image;

/**
 * Holder of the treasure images: image in the world, smallImage in the HUD.
 */
public final class FontSheet {

    static Image image;
    static Image smallImage;
}
