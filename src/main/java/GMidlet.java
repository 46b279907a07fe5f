import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the canvas on the first start and hands the phone's pause and resume to it.
 */
public class GMidlet extends MIDlet {

    static GMidlet instance;
    // MIDlet-Version from the manifest, shown on the about page
    static String version;
    // The extra menu entry is offered only when the manifest names an Extra-URL
    static boolean extraMenuEnabled;

    private MainCanvas canvas;

    public GMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas != null) {
            Display.getDisplay(this).setCurrent(canvas);
            canvas.resume();
            return;
        }
        version = getAppProperty("MIDlet-Version");
        extraMenuEnabled = getAppProperty("Extra-URL") != null;
        canvas = new MainCanvas();
        Display.getDisplay(this).setCurrent(canvas);
        new Thread(canvas).start();
    }

    /**
     * The pause dialog is shown when the game comes back; any key closes it.
     */
    protected void pauseApp() {
        canvas.pause();
        MainCanvas.dialogShown = true;
    }

    protected void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    /**
     * Opens the Extra-URL page; actionDone tells the menu that the request went out.
     */
    final void startExtra() {
        try {
            platformRequest(getAppProperty("Extra-URL"));
            MainCanvas.actionDone = true;
        } catch (Exception e) {
            System.out.println("E:startExtra " + e);
        }
    }
}
