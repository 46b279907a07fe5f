/**
 * Progress value kept in the saved settings.
 */
public final class Progress {

    static int value;
}
