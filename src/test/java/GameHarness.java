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

    /** From the main menu: the cheat, then the level menu's chapter, its press-key screen, and
     * its opening cutscene skipped by holding 5; returns in play. */
    static void playChapter(final int chapter) throws Exception {
        if (num("maxChapter") < 8) {
            cheat();
        }
        choose(2);
        await("the level menu", () -> num("menuId") == 1, 5000);
        choose(8 + chapter);
        await("the press-key screen", () -> num("screenState") == 7, 30000);
        tap(FIRE);
        await("the opening cutscene", () -> (Boolean) get("cutsceneActive"), 5000);
        skipCutscene(20000);
        await("play", () -> num("screenState") == 8 && num("inputLockFrames") == 0, 5000);
    }

    /** Holds 5, which skips the running cutscene, until it has ended. */
    static void skipCutscene(final long ms) throws InterruptedException {
        press('5');
        await("the end of the cutscene", () -> !(Boolean) get("cutsceneActive"), ms);
        release('5');
    }

    static void cheat() throws Exception {
        final int[] keys = { '*', '#', '1', '9', '8', '3', '2', '7', '#' };
        for (int i = 0; i < keys.length; ++i) {
            tap(keys[i]);
        }
        await("the cheat message", () -> num("resultType") == 4 && num("resultCode") == 21, 5000);
        await("the message screen", () -> num("resultAnimStep") >= 6, 5000);
        tap(FIRE);
        await("the main menu", () -> num("screenState") == 5 && num("menuId") == 0 && num("logoPhase") == 3, 20000);
    }

    /** The id of the menu item under the cursor. */
    static int item() {
        return ((int[]) get("menuItems"))[num("menuCursor")] & 0xFFFF;
    }

    /** Slides right to the item with that id and selects it with fire. */
    static void choose(final int id) throws Exception {
        // The pause menu moves its cursor at once; the main menu slides the label first.
        final Condition idle = () -> num("screenState") != 5 || (num("menuSlideFrames") == 0 && num("scrollStep") == 0);
        for (int i = 0; i < 12 && item() != id; ++i) {
            await("the menu", idle, 5000);
            tap(RIGHT);
        }
        await("the menu", idle, 5000);
        if (item() != id) {
            throw new AssertionError("no menu item " + id);
        }
        tap(FIRE);
        // A sub-menu takes no keys until its arrows have opened.
        await("the menu", idle, 5000);
    }

    /**
     * Starts a fresh MIDlet with empty record stores. A game still running from an earlier test
     * is first ended through its own quit path (screenState 0 ends its loop).
     */
    static void start() throws Exception {
        if (loader != null && num("screenState") != 0) {
            set("screenState", 0);
            Thread.sleep(10 * FRAME);
        }
        final Object previous = MIDletBridge.getCurrentMIDlet();
        if (previous != null) {
            MIDletBridge.getRecordStoreManager().deleteStores();
        }
        loader = null;
        Headless.main(new String[] { "--rms", "memory", "--propertiesjad", "target/kk.jad", "--appclasspath", "target/classes", "MainApp" });
        await("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != previous && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainApp"), 20000);
        loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        await("the game", () -> field("MainApp", "midlet") != null, 20000);
    }

    static void set(final String name, final Object value) {
        try {
            final Field field = loader.loadClass("GameScreen").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
        catch (final Exception ex) {
            throw new IllegalStateException(name, ex);
        }
    }

    static Object field(final String className, final String name) {
        try {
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

    /** Calls a method of the game's classes: on an object, or a static one on a class name. */
    static Object call(final Object target, final String name, final Object... args) {
        try {
            final Class<?> type = (target instanceof String) ? loader.loadClass((String) target) : target.getClass();
            for (final java.lang.reflect.Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke((target instanceof String) ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        }
        catch (final Exception ex) {
            throw new IllegalStateException(name, ex);
        }
    }

    /** Walks right into mission message (result type 2) of that code and dismisses it. */
    static void walkIntoMessage(final int code) throws InterruptedException {
        press(RIGHT);
        await("message " + code, () -> num("resultType") == 2 && num("resultCode") == code, 20000);
        release(RIGHT);
        await("the message", () -> num("resultAnimStep") >= 6, 3000);
        tap(FIRE);
        await("play", () -> num("resultCode") < 0, 3000);
    }

    /** Holds right until the hero's feet reach that tile column. */
    static void walkTo(final int tileX) throws InterruptedException {
        press(RIGHT);
        await("the hero at column " + tileX, () -> hero("posX") >> 12 >= tileX, 30000);
        release(RIGHT);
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
