package base;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;

import org.junit.Assert;
import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * MicroEmulator's headless phone, set up as org.microemu.app.Headless does (240x320, record stores in
 * memory), running base.RoleMidlet with the descriptor's properties, and the phone's keys at hand. The
 * emulator loads the game in its own MIDlet class loader, as it does for the README's start, so the
 * tests reach the game's objects through reflection.
 */
public class Phone {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /** Starts the MIDlet and returns its canvas (a base.GameCanvas) once the phone shows it. */
    public static Canvas start() throws Exception {
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        String[] args = { "--rms", "memory", "--propertiesjad", "RoleMidlet.jad", "--resizableDevice", "240", "320", "base.RoleMidlet" };
        for (String arg : args) {
            params.add(arg);
        }
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(params, device, J2SEDevice.class);
        emulator.initMIDlet(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() { return current() instanceof Canvas; }
        }, 5000);
        return (Canvas) current();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game a few frames to take it. */
    public static void press(int keyCode) throws InterruptedException {
        hold(keyCode, 100);
        Thread.sleep(150);
    }

    /** Keeps a key down for the given time. */
    public static void hold(int keyCode, long millis) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(millis);
        display().keyReleased(keyCode);
    }

    /** Waits until the condition holds, and says whether it did within the time. */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.call();
    }

    /** Waits until the canvas is in the given state (and title phase, where one is not negative). */
    public static boolean waitForState(final Object game, final int state, final int phase, long millis) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return at(game, state, phase); }
        }, millis);
    }

    /**
     * Presses the key until the canvas is in the given state (and title phase, where one is not negative):
     * as a player would, again while the game has run some frames since and still stands where it was.
     */
    public static boolean pressUntilState(final Object game, final int key, final int state, final int phase, long millis) throws Exception {
        final int fromState = state(game);
        final int fromPhase = phase(game);
        final long[] pressedAt = { Long.MIN_VALUE };
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (!at(game, state, phase) && at(game, fromState, fromPhase) && frames(game) > pressedAt[0] + 5) {
                    press(key);
                    pressedAt[0] = frames(game);
                }
                return at(game, state, phase);
            }
        }, millis);
    }

    private static boolean at(Object game, int state, int phase) throws Exception {
        return state(game) == state && (phase < 0 || phase(game) == phase);
    }

    private static int phase(Object game) throws Exception {
        return ((Integer) get(game, "phase")).intValue();
    }

    /** The game thread's frame counter. */
    public static long frames(Object game) throws Exception {
        return ((Long) get(game.getClass(), "frameCount")).longValue();
    }

    /** True while the game thread runs: its frame counter moves on within a second. */
    public static boolean running(Object game) throws Exception {
        final long frame = frames(game);
        return waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return frames(game) > frame; }
        }, 1000);
    }

    public static int state(Object game) throws Exception {
        return ((Integer) get(game, "state")).intValue();
    }

    /** Reads a field of a game object, or a static one when owner is its Class. */
    public static Object get(Object owner, String name) throws Exception {
        return field(owner, name).get(owner instanceof Class ? null : owner);
    }

    public static void set(Object owner, String name, Object value) throws Exception {
        field(owner, name).set(owner instanceof Class ? null : owner, value);
    }

    private static Field field(Object owner, String name) throws Exception {
        for (Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Calls a method of a game object (static when owner is its Class), found by name and argument count. */
    public static Object call(Object owner, String name, Object... args) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(owner instanceof Class ? null : owner, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** A class of the game as the phone loaded it. */
    public static Class<?> gameClass(Object game, String name) throws Exception {
        return Class.forName(name, true, game.getClass().getClassLoader());
    }

    /** From the phone's start to the title menu (28/3): music prompt answered with RSK, intro skipped, then a key. */
    public static Canvas toTitleMenu() throws Exception {
        final Canvas game = start();
        Assert.assertTrue(waitForState(game, 28, 1, 15000));
        Assert.assertTrue(pressUntilState(game, RSK, 28, 2, 3000));
        press(FIRE);
        Assert.assertTrue(waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception { return ((Integer) get(game, "animStep2")).intValue() == 6; }
        }, 3000));
        Assert.assertTrue(pressUntilState(game, FIRE, 28, 3, 5000));
        return game;
    }
}
