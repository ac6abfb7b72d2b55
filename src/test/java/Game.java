import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: boots the game in MicroEmulator's headless host inside the test JVM and reaches the
 * game's classes, as MicroEmulator loaded them, by reflection.
 */
public final class Game {
    /** Key codes as the phone sends them (MainCanvas.keyToMask). */
    public static final int UP = 50, DOWN = 56, LEFT = 52, RIGHT = 54, FIRE = 53, SOFT_LEFT = -6, SOFT_RIGHT = -7, ZERO = 48, NINE = 57;

    public final Object midlet;
    private final ClassLoader loader;

    private Game(Object midlet) {
        this.midlet = midlet;
        this.loader = midlet.getClass().getClassLoader();
    }

    /** The game booted last; a new boot ends its loop first, so one game at a time runs in the JVM. */
    private static Game last;

    public static Game boot() throws Exception {
        if (last != null) {
            Game old = last;
            old.call(old.instance("MainCanvas"), "exit");
            for (long end = System.currentTimeMillis() + 3000; old.get("Midlet", "midletInstance") != null && System.currentTimeMillis() < end; ) Thread.sleep(20);
        }
        String classes = new File(Game.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParent() + "/classes";
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "320", "240", "--classpath", classes, "Midlet"});
        long end = System.currentTimeMillis() + 30000;
        while (MIDletBridge.getCurrentMIDlet() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        Game game = new Game(MIDletBridge.getCurrentMIDlet());
        game.await(() -> game.get("Midlet", "gameScreen") != null, 30000);
        last = game;
        return game;
    }

    /** Boots and answers the music prompt and the "press any key" screen: the title menu is on. */
    public static Game toTitle() throws Exception {
        Game game = boot();
        game.await(() -> game.screenIs("StageScreen") && game.num(game.instance("StageScreen"), "state") == 2, 60000);
        game.press(SOFT_RIGHT);
        game.await(() -> game.num(game.instance("StageScreen"), "state") == 3, 10000);
        game.press(FIRE);
        game.await(() -> game.screenIs("HudPanel"), 10000);
        return game;
    }

    public Class<?> type(String name) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Object instance(String cls) {
        return call(cls, "getInstance");
    }

    public boolean screenIs(String cls) {
        Object screen = get(instance("MainCanvas"), "screen");
        return screen != null && screen.getClass().getName().equals(cls);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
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

    /** A static field of the class named cls, or a field of the object target. */
    public Object get(Object target, String name) {
        try {
            return target instanceof String ? field(type((String) target), name).get(null) : field(target.getClass(), name).get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public void set(Object target, String name, Object value) {
        try {
            if (target instanceof String) field(type((String) target), name).set(null, value);
            else field(target.getClass(), name).set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls a static method of the class named cls, or a method of the object target. */
    public Object call(Object target, String name, Object... args) {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target instanceof String ? null : target, args);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** A new game from the title, its first-entry dialogue closed: the party stands on map 0. */
    public static Game world() throws Exception {
        Game g = toTitle();
        g.press(FIRE);
        Object scene = g.instance("GameScene");
        g.await(() -> g.screenIs("GameScene") && (Boolean) g.get("GameScene", "messageVisible"), 20000);
        for (int i = 0; i < 20 && g.num(scene, "sceneState") != 1; i++) g.press(FIRE);
        g.await(() -> g.num(scene, "sceneState") == 1, 3000);
        return g;
    }

    /** The leader sprite, Army.units[Army.selected]. */
    public Object leader() {
        return ((Object[]) get("Army", "units"))[num("Army", "selected")];
    }

    /** The Hud's text: the dialogue page or notice last shown. */
    public String text() {
        return new String((char[]) get(instance("Hud"), "text"));
    }

    /** Holds a key (a direction: walking) until the condition holds. */
    public void walk(int key, BooleanSupplier until) throws InterruptedException {
        Object canvas = instance("MainCanvas");
        call(canvas, "keyPressed", key);
        try {
            await(until, 5000);
        } finally {
            call(canvas, "keyReleased", key);
        }
    }

    /**
     * Key presses, each held until the game has taken it (MainCanvas.keyState 0), however slowly the
     * frames run, then released; one more frame (paint included) runs before the next, unless the game ended.
     */
    public void press(int... keys) throws InterruptedException {
        Object canvas = instance("MainCanvas");
        for (int key : keys) {
            call(canvas, "keyPressed", key);
            try {
                await(() -> num("MainCanvas", "keyState") == 0, 3000);
            } finally {
                call(canvas, "keyReleased", key);
            }
            int frame = num("MainCanvas", "frameCount");
            await(() -> num("MainCanvas", "frameCount") != frame || get("Midlet", "midletInstance") == null, 3000);
        }
    }

    /** A key held down for a fixed time, taken or not, then released. */
    public void hold(int keyCode, long ms) throws InterruptedException {
        Object canvas = instance("MainCanvas");
        call(canvas, "keyPressed", keyCode);
        Thread.sleep(ms);
        call(canvas, "keyReleased", keyCode);
        Thread.sleep(80);
    }

    public void await(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }
}
