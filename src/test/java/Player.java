/*
 * Drives the game for the tests. start launches numen in MicroEmulator's headless runner and waits
 * for its GameCanvas to count frames; key methods then call the canvas's handlers on the test
 * thread while the game's own thread runs updates. Timing methods poll the static frameCount so
 * that tests act between two updates, and reflection helpers read and write GameCanvas's private
 * fields on the live canvas. Record-store helpers seed and read the high-score table, and pixel
 * reads the emulator's display image.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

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

    /**
     * Key codes passed to keyPressed and keyReleased: negative codes for the soft keys, fire and
     * the four directions, and 35 and 48 for jump and bomb.
     */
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
        // Record stores are kept in memory, and the system class loader makes numen and GameCanvas
        // the same classes the tests reach by reflection.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "numen"});
        Field screen = numen.class.getDeclaredField("mainScreen");
        screen.setAccessible(true);
        long end = System.currentTimeMillis() + 20000;
        // Polls every 10 ms for up to 20 s until numen's static mainScreen holds the canvas and it
        // has counted a frame; only then is the MIDlet taken from MIDletBridge.
        while (screen.get(null) == null || GameCanvas.frameCount == 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("numen did not start its GameCanvas");
            }
            sleep(10);
        }
        return new Player(MIDletBridge.getCurrentMIDlet(), (GameCanvas) screen.get(null));
    }

    /** Starts the MIDlet and skips logo and splash with a key each, up to the finished menu. */
    static Player atMenu() throws Exception {
        Player p = start();
        // Each FIRE skips one screen: the logo, then the splash.
        p.press(FIRE);
        p.press(FIRE);
        // introStep 22 ends the intro; 200 frames leave time for loading as well.
        p.until("the main menu", () -> p.i("state") == 0 && p.i("introStep") >= 22, 200);
        return p;
    }

    // ---- keys ----

    void press(int key) {
        // No frame passes between down and up. Tests read the effect straight after, which works
        // for keys the game handles inside keyPressed.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    void hold(int key) {
        // The key stays down across frames until release, so the game sees it held on every
        // update.
        canvas.keyPressed(key);
    }

    void release(int key) {
        canvas.keyReleased(key);
    }

    /** Holds a key for exactly one frame. */
    void tap(int key) {
        hold(key);
        frames(1);
        release(key);
    }

    // ---- the game's fields ----

    private static Field field(String name) {
        try {
            // Only fields declared in GameCanvas itself are found, not inherited ones; an unknown
            // name fails the test as an AssertionError.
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
        // Casting to Number accepts a field of any numeric type, since Field.get boxes it.
        return ((Number) get(name)).intValue();
    }

    boolean paused() {
        return ((Boolean) get("pauseMenuOpen")).booleanValue();
    }

    Vector list(String name) {
        return (Vector) get(name);
    }

    int[] item(String name, int index) {
        // Returns the element itself, shared with the game: writes change the game, and later
        // reads see the game's updates.
        return (int[]) list(name).elementAt(index);
    }

    void set(String name, Object value) {
        try {
            // Field.set unboxes the value, so it must match the field's type, for example Integer
            // for an int field.
            field(name).set(canvas, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    // ---- time ----

    /**
     * Waits until the game's thread has run n more updates, and a little more, so that the next
     * update is about 80 ms away: reads, writes and keys then fall between two frames.
     */
    void frames(int n) {
        int start = GameCanvas.frameCount;
        // Allows 200 ms per frame plus 5 s before deciding the game's thread has stopped.
        long end = System.currentTimeMillis() + 200L * n + 5000;
        // Adding 10000 and taking the remainder keeps the count right if frameCount wraps at
        // 10000: start 9998 and now 1 give 3.
        while ((GameCanvas.frameCount - start + 10000) % 10000 < n) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the game's thread stopped");
            }
            sleep(2);
        }
        sleep(20);
    }

    /** Waits, frame by frame and at most maxFrames, until the condition holds. */
    void until(String what, BooleanSupplier condition, int maxFrames) {
        // The condition is checked before each frame, so one already true costs no frame; with
        // maxFrames 3 it is checked four times over three frames before failing.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == maxFrames) {
                throw new AssertionError("no " + what + " within " + maxFrames + " frames");
            }
            frames(1);
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    // ---- what the player does often ----

    /** From the main menu, item 1: a new game, once the hero has landed on level 1's ground. */
    void newGame() {
        // A new game is item 0, so UP is pressed until the highlight gets there.
        while (i("menuIndex") > 0) {
            press(UP);
        }
        press(FIRE);
        until("landing", () -> i("state") == 1 && mode() == 0 && i("playerY") == 149, 50);
    }

    /** Level 1's two platforms fall until one rests on the ground and the other on it. */
    void settlePlatforms() {
        // Element 2 of a platform is its y: 144 for the one on the ground and 128 for the one
        // resting on it.
        until("the platforms settling", () -> item("platforms", 0)[2] == 144 && item("platforms", 1)[2] == 128, 30);
    }

    /** The first enemy of the given type. */
    int[] enemy(int type) {
        // Searches in vector order and returns the game's own array.
        Vector enemies = list("enemies");
        for (int k = 0; k < enemies.size(); k++) {
            int[] e = (int[]) enemies.elementAt(k);
            if (e[0] == type) {
                return e;
            }
        }
        throw new AssertionError("no enemy of type " + type);
    }

    /** From the game back to the main menu through the pause menu's third item. */
    void quit() {
        // Opens the pause menu and selects item 2; the index stops at 2, so two DOWNs reach it
        // whether the menu opens at item 0 or 1.
        press(LEFT_SOFT);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        until("the main menu", () -> i("state") == 0, 10);
    }

    /** Puts the hero at (x, y) facing right, with the camera as walking there leaves it. */
    void placeHero(int x, int y) {
        set("playerX", Integer.valueOf(x));
        set("playerY", Integer.valueOf(y));
        set("velocityY", Integer.valueOf(0));
        set("facing", Integer.valueOf(1));
        // The camera is x - 58 kept within 0 and mapWidth * 8 - 176: x 215 gives 157, x 10 gives
        // 0.
        int last = i("mapWidth") * 8 - 176;
        set("cameraX", Integer.valueOf(Math.max(0, Math.min(x - 58, last))));
    }

    /** Holds a key until the condition holds, at most maxFrames, then lets it go. */
    void holdUntil(int key, String what, BooleanSupplier condition, int maxFrames) {
        // The key is released in finally even when the wait fails, so no key stays held into the
        // cleanup after the test.
        hold(key);
        try {
            until(what, condition, maxFrames);
        } finally {
            release(key);
        }
    }

    /** Back to the main menu from wherever a test left the game. */
    void backToMenu() {
        // Help, about and high scores (states 2, 3 and 5) all close with the right soft key.
        if (i("state") == 2 || i("state") == 3 || i("state") == 5) {
            press(RIGHT_SOFT);
        }
        if (i("state") == 1) {
            set("pauseMenuOpen", Boolean.FALSE);
            quit();
        }
        until("the main menu", () -> {
            // The game-over card (state 4) waits for a key, so FIRE is pressed on each frame until
            // the menu shows.
            if (i("state") == 4) {
                press(FIRE);
            }
            return i("state") == 0;
        }, 50);
    }

    /** The hero's move mode (0 ground, 0x1000 crouch, 0x2000 air) and action (0x100 to 0x400). */
    int mode() {
        // 0xF000 keeps the move-mode bits and 0x0F00 the action bits, so heroState carries both at
        // once.
        return i("heroState") & 0xF000;
    }

    int action() {
        return i("heroState") & 0x0F00;
    }

    /** Stores 8 scores in record store "highmark" as the game does: 8 big-endian ints in record 1. */
    void storeScores(int[] scores) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 8; i++) {
            // Eight ints make the 32 bytes written below.
            out.writeInt(scores[i]);
        }
        RecordStore store = RecordStore.openRecordStore("highmark", true);
        // An empty store gets record 1 from addRecord; otherwise record 1 is overwritten.
        if (store.getNumRecords() == 0) {
            store.addRecord(bytes.toByteArray(), 0, 32);
        } else {
            store.setRecord(1, bytes.toByteArray(), 0, 32);
        }
        store.closeRecordStore();
    }

    /** The 8 scores stored in record store "highmark", zeros when none. */
    int[] scores() throws Exception {
        int[] scores = new int[8];
        // Opening with create true means a missing store never fails the read; it is created empty
        // and the zeros are returned.
        RecordStore store = RecordStore.openRecordStore("highmark", true);
        if (store.getNumRecords() > 0) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            for (int i = 0; i < 8; i++) {
                scores[i] = in.readInt();
            }
        }
        store.closeRecordStore();
        return scores;
    }

    /** The screen's pixel at (x, y), as the emulator shows it. */
    int pixel(int x, int y) {
        J2SEMutableImage screen = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        // getRGB returns ARGB; the mask drops alpha so results compare with 0xRRGGBB values.
        return ((BufferedImage) screen.getImage()).getRGB(x, y) & 0xFFFFFF;
    }
}
