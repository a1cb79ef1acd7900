import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * Test helper: starts the MIDlet numen in MicroEmulator's headless runner, as the emulator starts
 * it, and plays the GameCanvas that numen created through the phone's key codes. What the game
 * keeps private is read and set through reflection. One per JVM: GameCanvas keeps statics.
 */
final class Player {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int JUMP = 35;
    static final int BOMB = 48;

    final MIDlet midlet;
    final GameCanvas canvas;

    private Player(MIDlet midlet, GameCanvas canvas) {
        this.midlet = midlet;
        this.canvas = canvas;
    }

    static Player start() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "numen"});
        Field screen = numen.class.getDeclaredField("mainScreen");
        screen.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        while (screen.get(null) == null || GameCanvas.frameCount == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("numen did not start its GameCanvas");
            }
            Thread.sleep(10);
        }
        return new Player(MIDletBridge.getCurrentMIDlet(), (GameCanvas) screen.get(null));
    }

    /** Starts the MIDlet and skips logo and splash with a key each, up to the finished menu. */
    static Player atMenu() throws Exception {
        Player p = start();
        p.press(FIRE);
        p.press(FIRE);
        p.until("the main menu", () -> p.i("state") == 0 && p.i("introStep") >= 22, 200);
        return p;
    }

    // ---- keys ----

    void press(int key) {
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    void hold(int key) {
        canvas.keyPressed(key);
    }

    void release(int key) {
        canvas.keyReleased(key);
    }

    // ---- the game's fields ----

    private static Field field(String name) {
        try {
            Field f = GameCanvas.class.getDeclaredField(name);
            f.setAccessible(true);
            return f;
        } catch (NoSuchFieldException e) {
            throw new AssertionError(e);
        }
    }

    Object get(String name) {
        try {
            return field(name).get(canvas);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    int i(String name) {
        return ((Number) get(name)).intValue();
    }

    Vector list(String name) {
        return (Vector) get(name);
    }

    int[] item(String name, int index) {
        return (int[]) list(name).elementAt(index);
    }

    void set(String name, Object value) {
        try {
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // ---- time ----

    /** Waits until the game's thread has run n more updates. */
    void frames(int n) {
        int start = GameCanvas.frameCount;
        until(n + " frames", () -> (GameCanvas.frameCount - start + 10000) % 10000 >= n, n + 50);
    }

    /** Waits, at most maxFrames updates, until the condition holds. */
    void until(String what, BooleanSupplier condition, int maxFrames) {
        long end = System.currentTimeMillis() + 200L * maxFrames + 2000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    // ---- what the player does often ----

    /** From the main menu, item 1: a new game, once the hero has landed. */
    void newGame() {
        while (i("menuIndex") > 0) {
            press(UP);
        }
        press(FIRE);
        until("the hero landing", () -> i("state") == 1 && (i("heroState") & 0xF000) == 0 && i("velocityY") == 0, 100);
    }

    /** Pauses the world (the pause menu stops every update), runs what, and resumes. */
    void paused(Runnable what) {
        canvas.hideNotify();
        frames(1);
        what.run();
        press(RIGHT_SOFT);
    }

    /** The screen's pixel at (x, y), as the emulator shows it. */
    int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
