/*
 * Walks the main menu's five items and the screens they open. It keeps its own Player at the menu
 * instead of extending GameSession, so nothing resets the state between tests, and each test
 * starts and ends at state 0. choose moves menuIndex to the wanted item and selects it. Method
 * names sort j2 to j6, so the exit test runs last and no other test meets a destroyed MIDlet.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import org.microemu.MIDletBridge;

/** J2 to J6: the main menu and the screens it opens; exit comes last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    private static Player p;

    @BeforeClass
    public static void open() throws Exception {
        p = Player.atMenu();
    }

    /**
     * Needs state 0; menuIndex is read again after each press, so the loops stop on the item
     * whatever the start.
     */
    private static void choose(int item) {
        assertEquals("at the main menu", 0, p.i("state"));
        while (p.i("menuIndex") > item) {
            p.press(Player.UP);
        }
        while (p.i("menuIndex") < item) {
            p.press(Player.DOWN);
        }
        p.press(Player.FIRE);
    }

    @Test
    public void j2_highlightMovesAndStopsAtTheEnds() {
        assertEquals(0, p.i("menuIndex"));
        p.press(Player.UP);
        assertEquals("stops at the first item", 0, p.i("menuIndex"));
        // DOWN moves one item at a time through 1 to 4.
        for (int i = 1; i <= 4; i++) {
            p.press(Player.DOWN);
            assertEquals(i, p.i("menuIndex"));
        }
        p.press(Player.DOWN);
        assertEquals("stops at the last item", 4, p.i("menuIndex"));
        p.press(Player.UP);
        assertEquals(3, p.i("menuIndex"));
        // Select opens the highlighted item: 4 is about.
        p.press(Player.FIRE);
        // Item 3 opens state 3, and the right soft key goes back to state 0.
        assertEquals(3, p.i("state"));
        p.press(Player.RIGHT_SOFT);
        assertEquals(0, p.i("state"));
    }

    @Test
    public void j3_helpScrollsOneLineAFrameWithinItsLines() {
        choose(1);
        assertEquals(2, p.i("state"));
        assertEquals(0, p.i("helpScroll"));
        p.hold(Player.DOWN);
        p.frames(1);
        // Held down, help scrolls one line every frame.
        assertEquals("one line a frame", 1, p.i("helpScroll"));
        p.frames(6);
        // 16 lines with 12 shown allow at most 16 - 12 = 4, so six more frames stop at 4.
        assertEquals("16 lines, 12 shown: at most 4", 4, p.i("helpScroll"));
        p.release(Player.DOWN);
        p.holdUntil(Player.UP, "the top", () -> p.i("helpScroll") == 0, 10);
        // Two frames after the key is released show the scroll stays at 0.
        p.frames(2);
        assertEquals(0, p.i("helpScroll"));
        p.press(Player.RIGHT_SOFT);
        assertEquals(0, p.i("state"));
    }

    @Test
    public void j4_aboutScrollsWithinItsLinesAndGoesBack() {
        choose(3);
        assertEquals(3, p.i("state"));
        p.press(Player.DOWN);
        // About scrolls one line per press, not per frame.
        assertEquals(1, p.i("creditScroll"));
        p.press(Player.DOWN);
        // 13 lines with 12 shown allow at most 1.
        assertEquals("13 lines, 12 shown: at most 1", 1, p.i("creditScroll"));
        p.press(Player.UP);
        p.press(Player.UP);
        assertEquals(0, p.i("creditScroll"));
        p.press(Player.RIGHT_SOFT);
        assertEquals(0, p.i("state"));
    }

    @Test
    public void j5_highScoresShowTheStoredEightOrZeros() throws Exception {
        choose(2);
        assertEquals(5, p.i("state"));
        // Item 2 opens state 5, and highScores holds eight zeros while highmark has no record.
        assertArrayEquals("zeros when none is stored", new int[8], (int[]) p.get("highScores"));
        p.press(Player.RIGHT_SOFT);
        assertEquals(0, p.i("state"));

        int[] stored = {900, 800, 700, 600, 500, 400, 300, 200};
        p.storeScores(stored);
        // Opening the screen again after storing shows the new table.
        choose(2);
        assertArrayEquals(stored, (int[]) p.get("highScores"));
        p.press(Player.RIGHT_SOFT);
        assertEquals(0, p.i("state"));
    }

    @Test
    public void j6_exitEndsTheMidlet() throws Exception {
        choose(4);
        // runLoop returns true and numen calls notifyDestroyed: the emulator's launcher comes back.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == p.midlet; i++) {
            Thread.sleep(50);
        }
        assertNotSame(p.midlet, MIDletBridge.getCurrentMIDlet());
    }
}
