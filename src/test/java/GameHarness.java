import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MainApp in MicroEmulator headless (record stores in memory) and plays it the
 * way a player does: key codes into the display, which hands them to GameScreen's key handlers.
 * The game's classes live in MicroEmulator's MIDlet class loader, so their state is read by name.
 */
final class GameHarness
{
    // MicroEmulator's key codes for the phone keys GameScreen maps
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    // one frame of the game loop, in ms
    static final int FRAME = 83;
    private static ClassLoader loader;

    private GameHarness() {
    }

    /** Starts the MIDlet and waits for the main menu, answering the sound prompt with yes. */
    static void startToMenu() throws Exception {
        start();
        await("the sound prompt", () -> num("screenState") == 5 && num("menuId") == 5, 20000);
        tap(SOFT_LEFT);
        await("the main menu", () -> num("screenState") == 5 && num("menuId") == 0 && num("inputLockFrames") == 0, 20000);
    }

    static void start() throws Exception {
        Headless.main(new String[] { "--rms", "memory", "--appclasspath", "target/classes", "MainApp" });
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != null && field("MainApp", "midlet") != null, 20000);
    }

    static Object field(final String className, final String name) {
        try {
            if (loader == null) {
                loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
            }
            final Field field = loader.loadClass(className).getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        }
        catch (final Exception ex) {
            throw new IllegalStateException(className + "." + name, ex);
        }
    }

    /** A static of GameScreen. */
    static Object get(final String name) {
        return field("GameScreen", name);
    }

    static int num(final String name) {
        return ((Number) get(name)).intValue();
    }

    /** A field of an object of the game's classes, such as GameScreen.hero's health. */
    static Object member(final Object target, final String name) {
        try {
            final Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(target);
        }
        catch (final Exception ex) {
            throw new IllegalStateException(name, ex);
        }
    }

    static int hero(final String name) {
        return ((Number) member(get("hero"), name)).intValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the game takes input again (lockInput), then presses. */
    static void press(final int key) throws InterruptedException {
        await("input", () -> num("inputLockFrames") == 0, 5000);
        display().keyPressed(key);
    }

    static void release(final int key) {
        display().keyReleased(key);
    }

    /** Presses a key for two frames, then waits two more. */
    static void tap(final int key) throws InterruptedException {
        press(key);
        Thread.sleep(2 * FRAME);
        release(key);
        Thread.sleep(2 * FRAME);
    }

    static void hold(final int key, final int frames) throws InterruptedException {
        press(key);
        Thread.sleep(frames * FRAME);
        release(key);
    }

    interface Condition {
        boolean holds();
    }

    static boolean within(final Condition condition, final long ms) throws InterruptedException {
        final long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            if (condition.holds()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.holds();
    }

    static void await(final String what, final Condition condition, final long ms) throws InterruptedException {
        if (!within(condition, ms)) {
            throw new AssertionError("timed out waiting for " + what);
        }
    }
}
