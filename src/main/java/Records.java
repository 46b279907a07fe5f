import javax.microedition.lcdui.Graphics;

/**
 * Level summary panel: the names of the unlocked levels in two columns.
 */
public final class Records {

    static boolean[] unlocked = new boolean[10];

    private final TextLabel[] labels = new TextLabel[10];

    Records() {
        for (int i = 0; i < labels.length; i++) {
            labels[i] = new TextLabel(StringTable.strings[6] + " " + (i + 1), 1);
        }
    }

    /**
     * Levels 1-5 go in the left column from x, 6-10 in the right one, 90 pixels further.
     */
    final void paint(Graphics g, int x, int y) {
        int step = TextLabel.lineHeightOf(1) + 4;
        for (int i = 0; i < labels.length; i++) {
            if (unlocked[i]) {
                labels[i].draw(g, x + i / 5 * 90, y + i % 5 * step, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
