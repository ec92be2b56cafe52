package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;
import org.microemu.log.LoggingEvent;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The game as a player runs it: act_02.Twin started in MicroEmulator's Headless host (the 240x320
 * device, record stores in memory) inside the test JVM. Keys go in through the canvas; the running
 * game's fields are read back by reflection, since its classes come from the emulator's MIDlet
 * class loader. The emulator is wrapped so that platformRequest and notifyDestroyed are recorded
 * (and no browser is opened).
 */
final class GameRun {
    /** Raw key codes of the device, as MicroEmulator sends them. */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    final MIDlet midlet;
    final Object canvas;
    final List<String> requests = new CopyOnWriteArrayList<String>();
    final List<String> destroyed = new CopyOnWriteArrayList<String>();
    /** What the game printed since the last start: MicroEmulator logs the MIDlet's System.out. */
    static final List<String> printed = new CopyOnWriteArrayList<String>();

    static {
        Logger.addAppender(new LoggerAppender() {
            public void append(LoggingEvent event) {
                printed.add(String.valueOf(event.getMessage()));
            }
        });
    }

    private GameRun(MIDlet midlet) {
        this.midlet = midlet;
        this.canvas = Display.getDisplay(midlet).getCurrent();
    }

    /** Starts the MIDlet with its record stores in memory and waits for its first screen. */
    static GameRun start() throws Exception {
        return start("--rms", "memory");
    }

    /**
     * Starts the MIDlet and waits for its first screen. With no arguments MicroEmulator keeps the
     * record stores in files under user.home, so they outlive a restart.
     */
    static GameRun start(final String... rms) throws Exception {
        printed.clear();
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Thread host = new Thread(new Runnable() {
            public void run() {
                String[] args = new String[rms.length + 3];
                System.arraycopy(rms, 0, args, 0, rms.length);
                args[rms.length] = "--device";
                args[rms.length + 1] = "org/microemu/device/large/device.xml";
                args[rms.length + 2] = "act_02.Twin";
                org.microemu.app.Headless.main(args);
            }
        });
        host.setDaemon(true);
        host.start();
        MIDlet midlet = null;
        for (int i = 0; i < 300; i++) {
            midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet != null && midlet != before && midlet.getClass().getName().equals("act_02.Twin")
                    && Display.getDisplay(midlet).getCurrent() != null) {
                break;
            }
            Thread.sleep(100);
        }
        if (midlet == null || midlet == before) {
            throw new AssertionError("the MIDlet did not start");
        }
        final GameRun run = new GameRun(midlet);
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        if (m.getName().equals("platformRequest")) {
                            run.requests.add((String) args[0]);
                            return Boolean.FALSE;
                        }
                        if (m.getName().equals("notifyDestroyed")) {
                            run.destroyed.add("notifyDestroyed");
                        }
                        return m.invoke(emulator, args);
                    }
                }));
        return run;
    }

    /** A press and release of one key, with time for the game loop to read it. */
    void press(int key) throws Exception {
        invoke("keyPressed", key);
        Thread.sleep(150);
        invoke("keyReleased", key);
        Thread.sleep(150);
    }

    void invoke(String method, int arg) throws Exception {
        canvas.getClass().getMethod(method, int.class).invoke(canvas, arg);
    }

    /** A field of the canvas, or a static of any game class named "Class.field". */
    Object get(String name) throws Exception {
        Object owner = canvas;
        Class<?> c = canvas.getClass();
        int dot = name.indexOf('.');
        if (dot > 0) {
            c = c.getClassLoader().loadClass("unnamed." + name.substring(0, dot));
            owner = null;
            name = name.substring(dot + 1);
        }
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** A field of any object, found on its class or a superclass. */
    static Field field(Object o, String name) throws Exception {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    static int num(Object o, String name) throws Exception {
        return ((Number) field(o, name).get(o)).intValue();
    }

    /** The hero's stat i (its current value). */
    int stat(int i) throws Exception {
        Object stat = java.lang.reflect.Array.get(field(get("hero"), "stats").get(get("hero")), i);
        return num(stat, "value");
    }

    /** Holds a key down for ms. */
    void hold(int key, long ms) throws Exception {
        invoke("keyPressed", key);
        Thread.sleep(ms);
        invoke("keyReleased", key);
        Thread.sleep(100);
    }

    /** A press held long enough for a busy game loop to read it (a menu reads a key once). */
    void tap(int key) throws Exception {
        hold(key, 250);
    }

    /** The game prints the exceptions its painters and key handlers catch: none may show. */
    void assertNoExceptionPrinted() {
        for (String line : printed) {
            assertFalse(line, line.contains("Exception"));
        }
    }

    int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int zone() throws Exception {
        return num("screenMode");
    }

    /** Waits up to ms for a field to take a value. */
    void waitFor(String name, int value, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " stayed " + num(name) + ", expected " + value + " (zone "
                        + zone() + ", play " + num("playScene") + ", map " + num("GameCanvas.gameState")
                        + ", intro " + num("introPhase") + ")");
            }
            Thread.sleep(50);
        }
    }

    /** From the start to the main menu, answering the sound question with the given key. */
    static GameRun toMenu(int soundKey, String... rms) throws Exception {
        GameRun run = rms.length == 0 ? start() : start(rms);
        run.waitFor("screenMode", 2, 20000);
        run.press(soundKey);
        run.waitFor("screenMode", 3, 20000);
        // The title waits for any key before it shows the menu rows.
        run.press('0');
        assertTrue("the menu rows show", (Boolean) run.get("inMenu"));
        return run;
    }

    /**
     * From the start to play in the first stage: a new game, its intro skipped with the right soft
     * key. The keys are held long enough for a busy game loop to read them.
     */
    static GameRun toFirstStage() throws Exception {
        return toFirstStage(toMenu(SOFT_RIGHT));
    }

    /** From the main menu to play in the first stage, as above. */
    static GameRun toFirstStage(GameRun run) throws Exception {
        run.tap(FIRE);
        run.waitFor("introPhase", 3, 40000);
        run.tap(SOFT_RIGHT);
        run.waitFor("GameCanvas.gameState", 1, 10000);
        // The stage's entry script (17, mapEntryScripts[1]) starts a frame after the stage: wait for its end.
        byte[] done = (byte[]) run.get("EffectsRenderer.scriptDoneFlags");
        for (int i = 0; i < 400 && done[17] == 0; i++) {
            Thread.sleep(50);
        }
        run.waitFor("playScene", 0, 20000);
        run.waitFor("screenMode", 9, 1000);
        return run;
    }

    /** Ends the game the way its exit screen does, so its loop thread stops. */
    void stop() throws Exception {
        Field f = canvas.getClass().getDeclaredField("linkOpened");
        f.setAccessible(true);
        f.setBoolean(canvas, true);
        for (int i = 0; i < 40 && destroyed.isEmpty(); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(500);
    }
}
