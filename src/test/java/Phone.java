import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts Maze in MicroEmulator, in-process and headless, presses its keys as a player does and
 * reads its state. MicroEmulator loads the MIDlet's classes with its own class loader, so they
 * are reached by reflection.
 */
class Phone {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    private static final String[] ARROWS = {"Up", "Down", "Left", "Right"};

    final MIDlet maze;
    /** The screens shown before the menu, in order. */
    final String screensSeen;
    private final ClassLoader loader;

    Phone() throws Exception {
        Headless.main(new String[] {"--appclasspath", "target/classes", "Maze"});
        maze = MIDletBridge.getCurrentMIDlet();
        loader = maze.getClass().getClassLoader();
        String seen = "";
        long end = System.currentTimeMillis() + 10000;
        while (!seen.endsWith("MenuCanvas ") && System.currentTimeMillis() < end) {
            Object current = display().getCurrent();
            String name = current == null ? "" : current.getClass().getName() + " ";
            if (!seen.endsWith(name)) {
                seen += name;
            }
            Thread.sleep(5);
        }
        screensSeen = seen.trim();
        settle();
    }

    private DisplayAccess display() {
        return gone() ? null : MIDletBridge.getMIDletAccess(maze).getDisplayAccess();
    }

    Object current() {
        return display().getCurrent();
    }

    String screen() {
        return current().getClass().getName();
    }

    /** Presses each key in turn, each after the last has been handled and its move has ended. */
    void press(int[] keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            display().keyPressed(keys[i]);
            settle();
        }
    }

    void press(int key) throws Exception {
        press(new int[] {key});
    }

    /** Presses the key and returns at once, as a quick player's next press comes. */
    void send(int key) {
        display().keyPressed(key);
    }

    void repeat(int key) throws Exception {
        display().keyRepeated(key);
        settle();
    }

    /** Presses arrows given by name, as JOBS.md writes them: "Right Up Left Down". */
    void walk(String moves) throws Exception {
        String[] names = moves.trim().split("\\s+");
        int[] keys = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            keys[i] = -1 - Arrays.asList(ARROWS).indexOf(names[i]);
        }
        press(keys);
    }

    /**
     * Waits until the key events queued so far are handled and GameCanvas's MoveThread is idle
     * again, waiting for the next key, or has ended; or until the MIDlet has ended before that.
     * It looks twice, as a key may queue the showing of another screen behind the first look.
     */
    void settle() throws Exception {
        for (int round = 0; round < 2; round++) {
            DisplayAccess display = display();
            if (display == null) {
                return;
            }
            final boolean[] done = {false};
            display.getDisplay().callSerially(new Runnable() {
                public void run() {
                    done[0] = true;
                }
            });
            long start = System.currentTimeMillis();
            while (!idle(done[0], start)) {
                if (System.currentTimeMillis() > start + 30000) {
                    throw new AssertionError("the phone is still busy: check handled " + done[0]
                            + ", mode " + number("mode") + ", " + threads());
                }
                Thread.sleep(5);
            }
        }
    }

    /** Where MoveThread and the event threads stand, for a failure's message. */
    private String threads() throws Exception {
        String text = "";
        Thread move = (Thread) field("moveThread");
        Thread[] all = new Thread[Thread.activeCount() + 8];
        for (int i = 0; i < Thread.enumerate(all); i++) {
            if (all[i] == move || all[i].getName().equals("event-thread")) {
                text += all[i].getName() + " " + all[i].getState() + " at "
                        + Arrays.asList(all[i].getStackTrace()) + "; ";
            }
        }
        return text;
    }

    private boolean idle(boolean handled, long start) throws Exception {
        if (!handled) {
            // The MIDlet has ended before it could handle the check.
            return gone() && System.currentTimeMillis() > start + 500;
        }
        Thread.State state = ((Thread) field("moveThread")).getState();
        // With the menu open it animates the cursor, sleeping between frames.
        boolean waiting = state == Thread.State.WAITING
                || menuOpen() && state == Thread.State.TIMED_WAITING;
        return state == Thread.State.TERMINATED || number("mode") == 0 && waiting;
    }

    /** The colour that the phone's screen shows at (x, y). */
    int screenPixel(int x, int y) {
        int[] pixel = new int[1];
        DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()
                .getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0];
    }

    boolean menuOpen() throws Exception {
        return ((Boolean) field("menuOpen")).booleanValue();
    }

    private boolean gone() {
        return MIDletBridge.getMIDletContext(maze) == null;
    }

    /** True once the MIDlet has ended. */
    boolean ended() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!gone() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return gone();
    }

    /** Ends the MIDlet as the game's own exit does, unless it has ended already. */
    void close() throws Exception {
        if (!gone()) {
            call(get(maze, "gameScreen"), "stopGame", new Object[0]);
            ended();
        }
    }

    /** A static field of GameCanvas. */
    Object field(String name) throws Exception {
        return get(null, name);
    }

    int number(String name) throws Exception {
        return ((Number) field(name)).intValue();
    }

    void set(String name, Object value) throws Exception {
        find(loader.loadClass("GameCanvas"), name).set(null, value);
    }

    /** A field of the given MIDlet object, or a static field of GameCanvas when it is null. */
    Object get(Object target, String name) throws Exception {
        return find(target == null ? loader.loadClass("GameCanvas") : target.getClass(), name)
                .get(target);
    }

    Object call(Object target, String name, Object[] args) throws Exception {
        for (Class type = target.getClass(); type != null; type = type.getSuperclass()) {
            Method[] methods = type.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name)
                        && methods[i].getParameterTypes().length == args.length) {
                    methods[i].setAccessible(true);
                    return methods[i].invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static Field find(Class type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
