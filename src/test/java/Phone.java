import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test harness: boots the suite in MicroEmulator's headless mode, presses keys on the running
 * MainCanvas and reads the game's state by reflection from the MIDlet's class loader.
 */
final class Phone {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static final int[] ARROWS = {UP, DOWN, LEFT, RIGHT};

    static MIDlet midlet;
    static Object canvas;
    private static ClassLoader loader;

    /** Boots the MIDlet once a JVM and waits for the splash with its prompt. */
    static void boot() throws Exception {
        if (midlet != null) {
            return;
        }
        Headless.main(new String[] {"--propertiesjad", "src/main/walker.jad", "--rms", "memory",
            "--appclasspath", "target/classes", "GMidlet"});
        for (int i = 0; i < 200 && canvas == null; i++) {
            Thread.sleep(50);
            midlet = MIDletBridge.getCurrentMIDlet();
            canvas = midlet == null ? null : Display.getDisplay(midlet).getCurrent();
        }
        loader = canvas.getClass().getClassLoader();
    }

    /** From the splash to the main menu, as a new user does. */
    static void toMenu() throws Exception {
        boot();
        if ((int) get("MainCanvas", "screenState") == 2) {
            return;
        }
        waitFor(() -> (int) get("MainCanvas", "screenState") == 1 && (int) get(canvas, "animTimer") > 3000, 8000);
        press(FIRE);
        waitFor(() -> (int) get("MainCanvas", "screenState") == 2 && get("MainCanvas", "menuEntries") != null, 3000);
    }

    static Object get(String cls, String field) throws Exception {
        return field(cls, field).get(null);
    }

    static Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    static void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    static void set(String cls, String field, Object value) throws Exception {
        field(cls, field).set(null, value);
    }

    private static Field field(String cls, String field) throws Exception {
        return field(loader.loadClass(cls), field);
    }

    /** The field of the class or of a superclass. */
    private static Field field(Class<?> cls, String field) throws Exception {
        for (Class<?> c = cls; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    static Object call(Object target, String cls, String method, Object... args) throws Exception {
        for (Method m : loader.loadClass(cls).getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(cls + "." + method);
    }

    /** A short press: released before a held key would repeat (200 ms in a level). */
    static void press(int keyCode) throws Exception {
        call(canvas, "MainCanvas", "keyPressed", keyCode);
        Thread.sleep(100);
        call(canvas, "MainCanvas", "keyReleased", keyCode);
        Thread.sleep(180);
    }

    /** Selects entry n of the main menu (or the current list) and confirms it. */
    static void choose(int n) throws Exception {
        for (int i = 0; i < 12 && (int) get("MainCanvas", "selectedIndex") != n; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    static String text(Object labels) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Object label : (Object[]) labels) {
            sb.append(label).append(' ');
        }
        return sb.toString();
    }
}
