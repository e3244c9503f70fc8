import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.*;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletThread;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the real MIDlet from the built jar in MicroEmulator (headless, inside this JVM) and reaches into it by
 * reflection: the game's classes live in MicroEmulator's MIDlet class loader, not in the test's, so never
 * name them in test code (target/classes on the test classpath holds look-alike copies).
 * Keys go through the host's Display and arrive on its "event-thread", as the player's would.
 */
public final class GameHost {
    public static final String JAR = System.getProperty("game.jar", "target/proofs-and-algorithms.jar");
    public static final String DEVICE = "org/microemu/device/default/game-keys.xml";  // from device/ on the classpath
    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private static RecordStoreManager rms;  // the "phone's" record stores, kept across restarts
    private static MIDlet midlet;
    private static final List<Throwable> errors = new Vector<Throwable>();

    static {  // exceptions the game printed (printStackTrace), its threads died of, or nobody caught (keyPressed, paint)
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent e) { if (e.getThrowable() != null) errors.add(e.getThrowable()); }
        });
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread t, Throwable e) { errors.add(e); e.printStackTrace(); }
        });
    }

    /** Starts the MIDlet; a running one gets destroyApp(true) first. wipeRms: as if freshly installed. */
    public static MIDlet start(boolean wipeRms) throws Exception {
        System.setProperty("java.awt.headless", "true");
        stop();
        if (GameHost.class.getClassLoader().getResource(DEVICE) == null) throw new IllegalStateException(DEVICE + " not on classpath");
        if (rms == null || wipeRms) rms = new MemoryRecordStoreManager();
        Common common = (Common) field(Headless.class, "emulator").get(new Headless());
        common.setRecordStoreManager(rms);  // initParams keeps a manager that is already set
        String jar = new File(JAR).getAbsolutePath();
        common.initParams(new ArrayList<String>(Arrays.asList("-d", DEVICE, jar)),
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        common.initMIDlet(true);  // loads the jar in a new MIDlet class loader; the constructor and startApp() run here
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || m instanceof Launcher)
            throw new IllegalStateException("MIDlet did not start from " + jar, errors.isEmpty() ? null : errors.get(errors.size() - 1));
        midlet = m;
        sync();  // Display.setCurrent() is queued: after this, current() is what startApp() set
        return m;
    }

    /**
     * destroyApp(true) unless the game already called notifyDestroyed(); then gives its threads (MIDletThreads once
     * instrumented) up to 1 s to end or park. A loop that never ends parks for good in serviceRepaints() once the
     * Display is gone, holding its objects but no CPU; MicroEmulator only logs it ("still running") after 5 s.
     */
    public static void stop() throws Exception {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        midlet = null;
        if (c != null) {  // on the event thread, which paints: a paint must not find the Display taken away halfway
            final MIDletAccess a = c.getMIDletAccess();
            if (!onEventThread(a.getDisplayAccess().getDisplay(), new Runnable() {
                public void run() {
                    try { a.destroyApp(true); } catch (MIDletStateChangeException e) { errors.add(e); }
                }
            })) a.destroyApp(true);
        }
        for (long end = System.currentTimeMillis() + 1000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            boolean busy = false;
            for (Thread t : Thread.getAllStackTraces().keySet())
                busy |= t instanceof MIDletThread && t.isAlive() && t.getState() != Thread.State.WAITING;
            if (!busy) break;
        }
    }

    public static MIDlet midlet() { return midlet; }

    /** Throwables logged or uncaught so far; clear() it in @Before, assert it is empty in @After. */
    public static List<Throwable> errors() { return errors; }

    /** A game class by name, as the MIDlet's class loader sees it (for static fields and methods). */
    public static Class<?> cls(String name) throws ClassNotFoundException {
        return Class.forName(name, true, midlet.getClass().getClassLoader());
    }

    /** A field's value; target is an instance, or a Class for a static field; "a.b.c" follows a path. */
    public static Object get(Object target, String path) throws Exception {
        for (String name : path.split("\\.")) target = field(target, name).get(target instanceof Class ? null : target);
        return target;
    }

    public static void set(Object target, String path, Object value) throws Exception {
        int dot = path.lastIndexOf('.');
        if (dot >= 0) target = get(target, path.substring(0, dot));
        field(target, path.substring(dot + 1)).set(target instanceof Class ? null : target, value);
    }

    /**
     * Calls the first method found with this name and argument count (static if target is a Class), through a
     * method handle: JDK 17's generated reflection accessors fail to link in the MIDlet's class loader. The
     * method's own exception is thrown as it is.
     */
    public static Object call(Object target, String name, Object... args) throws Exception {
        boolean isStatic = target instanceof Class;
        for (Class<?> c = isStatic ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length
                        && Modifier.isStatic(m.getModifiers()) == isStatic) {
                    m.setAccessible(true);
                    MethodHandle h = MethodHandles.lookup().unreflect(m);
                    try {
                        return (isStatic ? h : h.bindTo(target)).invokeWithArguments(args);
                    } catch (Exception | Error e) {
                        throw e;
                    } catch (Throwable t) {
                        throw new RuntimeException(t);
                    }
                }
        throw new NoSuchMethodException(name + " with " + args.length + " argument(s)");
    }

    public static Displayable current() { return display().getCurrent(); }

    /** Queues the key for the event thread, as MicroEmulator's window does for a keyboard key. */
    public static void press(int keyCode) { display().keyPressed(keyCode); }

    public static void release(int keyCode) { display().keyReleased(keyCode); }

    /** Press and release, then wait until the event thread has delivered both. */
    public static void tap(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
        sync();
    }

    /** Waits until the event thread has run everything queued so far (keys, repaints, callSerially). */
    public static void sync() throws InterruptedException {
        if (!onEventThread(display().getDisplay(), new Runnable() { public void run() {} }))
            throw new AssertionError("event thread stuck or dead; errors: " + errors);
    }

    /** Runs r on the Display's event thread after everything queued so far; false if it did not end within 5 s. */
    static boolean onEventThread(Display d, final Runnable r) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        d.callSerially(new Runnable() {
            public void run() {
                try { r.run(); } finally { done.countDown(); }
            }
        });
        return done.await(5, TimeUnit.SECONDS);
    }

    /** Polls cond every 10 ms until it returns true; fails after timeoutMs. */
    public static void waitUntil(String what, long timeoutMs, Callable<Boolean> cond) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!Boolean.TRUE.equals(cond.call())) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what + "; errors: " + errors);
            Thread.sleep(10);
        }
    }

    /** The last frame painted (the event thread paints after repaint(); sync() first); null before any paint. */
    public static BufferedImage screen() {
        J2SEMutableImage img = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return img == null ? null : (BufferedImage) img.getImage();
    }

    /** The running GameCanvas, its class (statics), and the game state. */
    public static Object canvas() throws Exception { return get(cls("GameMidlet"), "gameCanvas"); }

    public static Class<?> game() throws Exception { return cls("GameCanvas"); }

    public static byte state() throws Exception { return (Byte) get(game(), "gameState"); }

    /** Starts the MIDlet and waits for the title screen, its music player made. */
    public static Object toTitle(boolean wipeRms) throws Exception {
        start(wipeRms);
        waitUntil("title", 10000, () -> state() == 101 && get(game(), "soundPlayer") != null);
        return canvas();
    }

    /** From the title: any key, 开始游戏, 新建角色, the name typed and OK on the form; ends on the character list. */
    public static void newCharacter(String name) throws Exception {
        tap(FIRE);
        tap(FIRE);
        tap(FIRE);
        sync();
        Object c = canvas();
        Displayable form = current();
        call(get(c, "nameField"), "setString", name);
        call(c, "commandAction", get(c, "cmd_ok"), form);
        sync();
    }

    /** Fresh phone, new character "abc", its row chosen, mission index (0-5) started; waits for play. */
    public static Object startMission(int index) throws Exception {
        toTitle(true);
        newCharacter("abc");
        tap(DOWN);
        tap(FIRE);
        set(canvas(), "unlockedLevel", (byte) index);
        for (int i = 0; i < index; i++) tap(DOWN);
        tap(FIRE);
        waitForPlay();
        return canvas();
    }

    /** Waits until a mission is loaded and in play, its script done (state 11, script state 5). */
    public static void waitForPlay() throws Exception {
        waitUntil("play", 20000, () -> state() == 11 && (Integer) get(game(), "scriptState") == 5);
    }

    private static DisplayAccess display() {
        MIDletContext c = midlet == null ? null : MIDletBridge.getMIDletContext(midlet);
        DisplayAccess d = c == null ? null : c.getMIDletAccess().getDisplayAccess();
        if (d == null) throw new IllegalStateException("the game MIDlet is not running or has no Display");
        return d;
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        if (target == null) throw new NullPointerException("field " + name + " of null");
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass())
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) { /* look in the superclass */ }
        throw new NoSuchFieldException(name);
    }
}
