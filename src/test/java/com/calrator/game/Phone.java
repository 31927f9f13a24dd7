package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts GameMidlet in MicroEmulator's headless phone (one per JVM), presses its
 * keys, and reads what the game holds.
 */
public final class Phone {
    /**
     * Key codes for the emulator's arrow, select and soft keys. Digits use their char codes
     * instead.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;
    /**
     * Values of GameMidlet's state field that the tests compare against.
     */
    public static final byte MENU = 3, SCORES = 8, PLAY = 9, LEVEL_SELECT = 11, PAUSED = 12;
    public static final byte GAME_OVER = 16, LEVEL_INTRO = 17, IN_HIGH_SCORES = 18, ANGELS = 19;

    /** The states that start saw, in order, each with the time it was first seen. */
    public static final Map<Byte, Long> startup = new LinkedHashMap<>();

    private Phone() {
    }

    /** Starts the MIDlet, with extra emulator arguments before its class name, and waits for the menu. */
    public static GameMidlet start(String... args) {
        String[] all = new String[args.length + 2];
        // Loads the MIDlet with the system class loader, so the statics the tests read, such as
        // GameMidlet.instance, belong to the running game.
        all[0] = "--usesystemclassloader";
        System.arraycopy(args, 0, all, 1, args.length);
        // The MIDlet's class name must come last, after every option.
        all[all.length - 1] = GameMidlet.class.getName();
        Headless.main(all);
        waitFor("the main menu", () -> {
            // The instance is null until the emulator has built the MIDlet.
            if (GameMidlet.instance == null) {
                return false;
            }
            startup.putIfAbsent(state(), System.currentTimeMillis());
            return state() == MENU;
        });
        return GameMidlet.instance;
    }

    public static void press(int... keys) {
        for (int key : keys) {
            post(key);
            // Each key is handled before the next one is posted, so callers see its effects.
            settle();
        }
    }

    /** Presses a key without waiting for the phone to handle it. */
    public static void post(int key) {
        // Press and release are both queued. Neither is handled by the time this returns.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
    }

    /** Waits until the phone's event thread has handled every event posted so far. */
    public static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs after the events queued before it, so the countdown marks them as
        // handled.
        Display.getDisplay(GameMidlet.instance).callSerially(done::countDown);
        try {
            // The 10 s bound turns a stuck event thread into a failure instead of a hang.
            assertTrue("the event thread is stuck", done.await(10, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Chooses a form's command (doneCommand) as the phone window's soft key does: from a thread
     * other than the phone's event thread, while the phone is in the middle of a paint, as the
     * window often is. Fails if the choice has not returned in a few seconds.
     */
    public static void command(String name) {
        Displayable form = current();
        // Holding the emulator's repaint lock reproduces a paint in progress. A choice that needs
        // this lock to switch screens fails the 5 s wait.
        Object painting = get(get(Display.getDisplay(GameMidlet.instance), "eventDispatcher"),
                "serviceRepaintsLock");
        Thread window = new Thread(() -> MIDletBridge.getMIDletAccess().getDisplayAccess()
                .commandAction((Command) get(GameMidlet.class, name), form));
        // A daemon, so a stuck choice cannot keep the JVM alive.
        window.setDaemon(true);
        synchronized (painting) {
            window.start();
            // The screen must change while the paint lock is still held.
            waitFor("the canvas", () -> current() != form, 5000);
        }
        try {
            window.join(5000);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        assertFalse("choosing " + name + " has not returned", window.isAlive());
        settle();
    }

    /** Presses the digits of a code, as typed on the keypad. */
    public static void type(String digits) {
        for (char c : digits.toCharArray()) {
            // The char widens to its code, which is the keypad's key code.
            press(c);
        }
    }

    /**
     * Waits for the level's end and, where the score reached the high-score table (as a long ride
     * or a pass can), leaves the table with select: Game Over is then current.
     */
    public static void toGameOver(long millis) {
        waitFor("the level's end", () -> state() == GAME_OVER || state() == IN_HIGH_SCORES, millis);
        if (state() == IN_HIGH_SCORES) {
            press(SELECT);
        }
        assertEquals(GAME_OVER, state());
    }

    public static byte state() {
        return (Byte) get(GameMidlet.instance, "state");
    }

    public static Displayable current() {
        return Display.getDisplay(GameMidlet.instance).getCurrent();
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 20000);
    }

    public static void waitFor(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            // The condition is checked at least once, even with a timeout of 0.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            pause(10);
        }
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            // A Class target means a static field, read with a null instance.
            return field(target, name).get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object call(Object target, String name, Object... args) {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        // The first method with the matching name and argument count is taken. Boxed arguments
        // unbox into primitive parameters, so (byte) 0 fits a byte parameter.
        for (Method method : type.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                try {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        // getDeclaredField sees only one class's own fields, so superclasses are searched in turn.
        for (Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
                type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
