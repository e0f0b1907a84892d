import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game headless in MicroEmulator, once for each test class (Surefire gives each class
 * its own JVM), and plays it with the phone's keys. The game's statics are read on the classes of
 * the MIDlet's own loader.
 */
public abstract class Emulator {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int HASH = 35;

    static MIDlet midlet;
    static Class<?> screen;
    static Class<?> sprite;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Thread emulator = new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "128", "160",
                "--appclasspath", "target/classes", "--propertiesjad", "target/GloftBRAR.jad", "GloftBRAR"}));
        emulator.setDaemon(true);
        emulator.start();
        waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null, 30);
        midlet = MIDletBridge.getCurrentMIDlet();
        screen = midlet.getClass().getClassLoader().loadClass("GameScreen");
        sprite = midlet.getClass().getClassLoader().loadClass("Sprite");
    }

    static void waitFor(String what, Callable<Boolean> condition, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
            }
            Thread.sleep(10);
        }
    }

    static Object get(Class<?> owner, Object object, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void set(Class<?> owner, Object object, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    static Object game(String name) throws Exception {
        return screen == null ? null : get(screen, null, name);
    }

    static int num(String name) throws Exception {
        return ((Number) game(name)).intValue();
    }

    static int state() throws Exception {
        return screen == null ? -1 : num("gameState");
    }

    static Object call(String method, Object... args) throws Exception {
        for (Method m : screen.getDeclaredMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    /** A static of Sprite, such as hero or coins. */
    static Object hero(String name) throws Exception {
        return get(sprite, null, name);
    }

    /** A field of one sprite, such as posX. */
    static int of(Object object, String name) throws Exception {
        Object value = get(sprite, object, name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    /** The level object of this index, or null while it is not spawned. */
    static Object object(int index) throws Exception {
        return ((Object[]) game("sprites"))[index];
    }

    static void frames(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            int frame = num("frameCount");
            waitFor("a frame", () -> num("frameCount") != frame, 10);
        }
    }

    /** Presses key and waits until the game has taken it and run two frames. */
    static void down(int key) throws Exception {
        long last = (Long) game("lastKeyTime");
        Thread.sleep(2); // so that the press gets a later lastKeyTime
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
        waitFor("the key to arrive", () -> (Long) game("lastKeyTime") != last, 10);
        frames(2);
    }

    static void up(int key) throws Exception {
        int flag = (Integer) call("keyToFlag", key);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
        waitFor("the key to leave", () -> (num("heldKeys") & flag) == 0, 10);
        frames(1);
    }

    static void press(int... keys) throws Exception {
        for (int key : keys) {
            down(key);
            up(key);
        }
    }

    /** Holds key until the condition holds. */
    static void walk(int key, Callable<Boolean> until) throws Exception {
        down(key);
        try {
            waitFor("a walk to end", until, 30);
        } finally {
            up(key);
        }
    }

    /** From the boot to the main menu, sound on. */
    static void toMenu() throws Exception {
        waitFor("the sound prompt", () -> state() == 1 && game("audio") != null, 60);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> state() == 3, 10);
    }

    /** From the boot into world 0 through the name entry, until the opening slide is done. */
    static void newGame() throws Exception {
        toMenu();
        choose(0, RIGHT);
        waitFor("the name entry", () -> state() == 16, 10);
        press(SOFT_LEFT);
        waitFor("the world intro", () -> state() == 18, 10);
        press(FIRE);
        waitForPlay();
    }

    static void waitForPlay() throws Exception {
        waitFor("play", () -> state() == 4 && num("slideOffset") <= 0, 30);
    }

    /** Restarts the current world from the pause menu. */
    static void restart() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the pause menu", () -> state() == 11, 10);
        choose(3, DOWN);
        waitFor("the restart question", () -> state() == 21, 10);
        press(SOFT_LEFT);
        waitFor("the world intro", () -> state() == 18, 10);
        press(FIRE);
        waitForPlay();
    }

    /** From play or a world's intro, quits to the main menu. */
    static void quit() throws Exception {
        press(SOFT_RIGHT);
        if (state() == 11) {
            choose(4, DOWN);
        }
        waitFor("the quit question", () -> state() == 8, 10);
        press(SOFT_LEFT);
        waitFor("the main menu", () -> state() == 3, 10);
    }

    /** Back from a screen of the main menu. */
    static void back() throws Exception {
        press(SOFT_RIGHT);
        waitFor("the main menu", () -> state() == 3, 10);
    }

    static int x() throws Exception {
        return of(hero("hero"), "posX") >> 8;
    }

    static int y() throws Exception {
        return of(hero("hero"), "posY") >> 8;
    }

    /** Moves the cursor of a menu to item, with key, and selects it. */
    static void choose(int item, int key) throws Exception {
        waitFor("the menu", () -> num("menuIdx") >= 0, 10);
        for (int i = 0; i < 10 && num("menuSel") != item; i++) {
            press(key);
        }
        press(FIRE);
    }
}
