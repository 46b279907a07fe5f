import javax.microedition.lcdui.Image;

/**
 * Holder of one image of the current asset set, loaded by GameSession.
 */
public final class EnemySheet {

    static Image image;
}
