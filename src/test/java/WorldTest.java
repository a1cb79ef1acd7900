/*
 * Checks the enemies, drones and breakable platforms of levels 1 and 7, the change from level 1 to
 * level 7, and the end of the stage. Tests hold the game's own arrays for enemies, drones,
 * platforms and shots, tell new shots from old ones by array identity, and put the hero beside
 * each object with placeHero so that it reacts within a few frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** J12 to J14, J20 and J21: enemies, drones and platforms, the level change and the stage's end. */
public class WorldTest extends GameSession {

    /** Walks off level 1's right edge. */
    private static void walkOffLevelOne() {
        // From x 860, holding right crosses level 1's right edge, and level 7 loads within 10
        // frames.
        p.placeHero(860, 149);
        p.holdUntil(Player.RIGHT, "level 7", () -> p.i("currentLevel") == 7, 10);
    }

    /** The first shot of the given type whose array is not among those already seen. */
    private static int[] newShot(int type, Vector seen) {
        Vector shots = p.list("shots");
        for (int k = 0; k < shots.size(); k++) {
            int[] s = (int[]) shots.elementAt(k);
            // Vector.contains compares arrays by identity, since arrays keep Object's equals, so
            // each shot is returned once even while it moves.
            if (s[0] == type && !seen.contains(s)) {
                seen.addElement(s);
                return s;
            }
        }
        return null;
    }

    private static boolean hasEffect(int index) {
        Vector effects = p.list("effects");
        for (int k = 0; k < effects.size(); k++) {
            if (((int[]) effects.elementAt(k))[0] == index) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void j12_fleerNoticesFleesIsHurtAndDies() {
        p.newGame();
        int[] e = p.enemy(0);
        p.placeHero(215, 149);
        // e[6] is the enemy's state: 4 on noticing within 3 frames, then 1 once it walks.
        p.until("noticing", () -> e[6] == 4, 3);
        p.until("walking", () -> e[6] == 1, 4);
        int x = e[2];
        p.frames(2);
        // e[5] is its direction: 1 away from a hero standing to its left, and its x, e[2], grows
        // over two frames.
        assertEquals("away from the hero", 1, e[5]);
        assertTrue(e[2] > x);

        p.tap(Player.FIRE);
        p.until("a hit", () -> e[8] == 2, 5);
        // A shot hit takes hit points from 3 to 2 and sets state 3.
        assertEquals("hurt", 3, e[6]);
        p.frames(3);
        // Leaving 1 hit point makes the next shot kill, which sets state 5.
        e[8] = 1;
        p.tap(Player.FIRE);
        p.until("the kill", () -> e[7] == 1, 5);
        assertEquals(5, e[6]);
        // Two shots at 10 plus 50 for the type make 70.
        assertEquals("two shot hits and the type's 50", 70, p.i("score"));
        assertTrue("death effect", hasEffect(2));
        assertTrue("debris", hasEffect(3));
        // The enemy leaves the vector within 4 frames of the kill.
        p.until("removal after the death animation", () -> !p.list("enemies").contains(e), 4);
    }

    @Test
    public void j12_walkerComesUpAndStrikes() {
        p.newGame();
        int[] e = p.enemy(1);
        p.placeHero(520, 149);
        // State 2 is the walker's attack; x below 580 shows it came toward the hero.
        p.until("the attack", () -> e[6] == 2, 20);
        assertTrue("it came up to the hero", e[2] < 580);
        p.until("the blow", () -> p.i("lives") == 6, 3);
    }

    @Test
    public void j12_levelSevenShooterFlyerAndPatroller() {
        p.newGame();
        walkOffLevelOne();
        int[] shooter = p.enemy(2);
        p.placeHero(340, 149);
        Vector seen = new Vector();
        p.until("a shot", () -> newShot(2, seen) != null, 10);
        int[] s = (int[]) seen.elementAt(0);
        assertEquals(2, shooter[6]);
        // s[6] is x speed in hundredths of a pixel: -800 is 8 px a frame to the left.
        assertEquals("8 px a frame toward the hero", -800, s[6]);
        p.until("the hit", () -> p.i("lives") == 6, 12);

        int[] flyer = p.enemy(3);
        p.placeHero(150, 149);
        p.until("the flyer's blow", () -> p.i("lives") == 5, 20);
        assertTrue("it flew up", flyer[2] < 200);
        // The flyer's y, e[3], stays at 140 throughout.
        assertEquals("no gravity", 140, flyer[3]);

        int[] patroller = p.enemy(4);
        // Both shots of a pair start on screen.
        p.placeHero(600, 149);
        Vector pair = new Vector();
        p.until("a pair of shots", () -> {
            Vector shots = p.list("shots");
            for (int k = 0; k < shots.size(); k++) {
                int[] shot = (int[]) shots.elementAt(k);
                // Patroller shots are told apart by s[7] == 700, collected until two new ones have
                // shown.
                if (shot[7] == 700 && !pair.contains(shot)) {
                    pair.addElement(shot);
                }
            }
            return pair.size() >= 2;
        }, 5);
        int[] a = (int[]) pair.elementAt(0);
        int[] b = (int[]) pair.elementAt(1);
        // The pair lies 124 - 14 = 110 px apart in x at the same y, with opposite x speeds.
        assertEquals("62 px to either side", 124 - 14, Math.abs(a[1] - b[1]));
        assertEquals(a[2], b[2]);
        assertEquals(-a[6], b[6]);
        assertEquals(700, a[7]);
        p.placeHero(300, 149);
        int[] range = {0, 0};
        p.until("the turn at the left end", () -> {
            // patroller[11] is its offset from its start; the lowest and highest values over one
            // left and one right turn bound its range.
            range[0] = Math.min(range[0], patroller[11]);
            return patroller[5] == 1;
        }, 30);
        p.until("the turn at the right end", () -> {
            range[1] = Math.max(range[1], patroller[11]);
            return patroller[5] == -1;
        }, 60);
        assertTrue("50 px either side, in steps of 2", range[0] >= -52 && range[0] <= -50);
        assertTrue(range[1] >= 50 && range[1] <= 52);
    }

    @Test
    public void j13_dronesAimFireBurstsAndBreak() {
        p.newGame();
        int[] upright = p.item("drones", 0);
        p.placeHero(650, 149);
        Vector seen = new Vector();
        int[] times = new int[4];
        int found = 0;
        for (int k = 0; k < 60 && found < 4; k++) {
            int[] s = newShot(3, seen);
            // Only shots at y 136 come from the upright drone, so only those are timed.
            if (s != null && s[2] == 136) {
                assertEquals("aimed left", -1000, s[6]);
                assertEquals(0, s[7]);
                // The frame it left: it moves 10 px a frame from x 720, the first step at once.
                times[found++] = GameCanvas.frameCount - (710 - s[1]) / 10;
            }
            p.frames(1);
        }
        assertEquals(4, found);
        // The first and third shots are 2 frames apart, and the fourth comes 20 frames after the
        // first.
        assertEquals("a burst of 3, one a frame", 2, times[2] - times[0]);
        assertEquals("every 20 frames", 20, times[3] - times[0]);
        assertEquals("the drone is drawn", 0xC08040, p.pixel(146, 130));

        p.tap(Player.FIRE);
        // One shot from x 650 breaks the upright drone, which leaves the vector and shows effect
        // 4.
        p.until("the drone's end", () -> !p.list("drones").contains(upright), 5);
        assertTrue(hasEffect(4));

        int[] flipped = p.item("drones", 0);
        p.placeHero(830, 149);
        // With the hero at x 830, the flipped drone's aim, element 2, reaches 5, and its shots
        // then move 6 px right and 6 px down each frame.
        p.until("aim down and right", () -> flipped[2] == 5, 25);
        p.until("a downward shot", () -> {
            int[] s = newShot(3, seen);
            return s != null && s[6] == 600 && s[7] == 600;
        }, 25);
    }

    @Test
    public void j14_platformsStackCarryBlockAndBreak() {
        p.newGame();
        int[] lower = p.item("platforms", 0);
        int[] upper = p.item("platforms", 1);
        p.settlePlatforms();
        p.frames(2);
        assertEquals("the lower rests on the ground", 144, lower[2]);
        assertEquals("the upper rests on the lower", 128, upper[2]);

        p.placeHero(370, 149);
        p.holdUntil(Player.RIGHT, "the hero stopping", () -> p.i("playerX") >= 390, 10);
        p.hold(Player.RIGHT);
        p.frames(2);
        p.release(Player.RIGHT);
        // Walking right from x 370, the hero stops at 393 against the stack and stays there while
        // right is held.
        assertEquals("blocked", 393, p.i("playerX"));

        p.placeHero(412, 60);
        p.until("a landing", () -> p.i("playerY") > 100 && p.mode() == 0, 20);
        p.frames(2);
        // Dropped from y 60 at x 412, the hero lands and rides on the upper platform at y 118.
        assertEquals("carried on the upper", 118, p.i("playerY"));

        p.placeHero(370, 149);
        p.tap(Player.FIRE);
        p.frames(1);
        // Element 8 is hit points: one shot takes the upper from 10 to 5, and the lower stays at
        // 10.
        assertEquals("a shot costs 5", 5, upper[8]);
        assertEquals(10, lower[8]);

        // Crouched shots hit the lower platform; two at 5 each take it from 10 to 0.
        p.press(Player.DOWN);
        for (int k = 0; k < 2; k++) {
            p.tap(Player.FIRE);
            p.frames(2);
        }
        p.press(Player.UP);
        assertFalse("gone at 0", p.list("platforms").contains(lower));
        assertTrue("its effect", hasEffect(1));
        assertEquals("its bomb item", 0, p.item("items", 0)[2]);
        // With the lower one gone, the upper falls from 128 to 144.
        p.until("the upper falling onto the ground", () -> upper[2] == 144, 10);
    }

    @Test
    public void j20_walkingOffLevelOneLoadsLevelSeven() {
        p.newGame();
        // levelChanges counts level loads, so it is compared before and after the walk.
        int changes = p.canvas.levelChanges;
        walkOffLevelOne();
        // The hero arrives at x 9, and a frame or two of walking may add 6 px each.
        assertTrue("hero at x 9, then walking", p.i("playerX") <= 15);
        assertEquals("same height", 149, p.i("playerY"));
        assertEquals(changes + 1, p.canvas.levelChanges);
        // Level 7 holds three enemies: the shooter, flyer and patroller used below.
        assertEquals(3, p.list("enemies").size());
        p.frames(1);
        assertEquals("front layer", 0x4050A0, p.pixel(120, 40));
        assertEquals("mid layer", 0x304080, p.pixel(120, 190));

        // Walking right moves the camera past 40; walking left then moves it back, which level 1
        // never does.
        p.holdUntil(Player.RIGHT, "the camera leading right", () -> p.i("cameraX") > 40, 30);
        int camera = p.i("cameraX");
        p.hold(Player.LEFT);
        p.frames(3);
        p.release(Player.LEFT);
        assertTrue("level 7 scrolls back left", p.i("cameraX") < camera);

        // Level 7's nextLevel is 0: leaving its right edge changes nothing.
        p.placeHero(805, 149);
        // Three frames at x 805 bring no load.
        p.frames(3);
        assertEquals(7, p.i("currentLevel"));
        assertEquals(changes + 1, p.canvas.levelChanges);
    }

    @Test
    public void j21_clearingLevelSevenEndsTheStage() throws Exception {
        p.newGame();
        walkOffLevelOne();
        // Each pair gives an enemy type and the hero's x: flyer at 180, shooter at 400, patroller
        // at 570; fire is held up to 60 frames for each.
        int[][] fights = {{3, 180}, {2, 400}, {4, 570}};
        for (int k = 0; k < fights.length; k++) {
            int[] e = p.enemy(fights[k][0]);
            p.placeHero(fights[k][1], 149);
            p.holdUntil(Player.FIRE, "a kill", () -> e[7] == 1, 60);
            p.until("its removal", () -> !p.list("enemies").contains(e), 5);
        }
        // Once all three are removed, the game plays its ending and returns to the menu within 100
        // frames, with the score at the top of highmark.
        p.until("the ending and the menu", () -> p.i("state") == 0, 100);
        int score = p.i("score");
        assertTrue(score > 0);
        assertEquals("saved to highmark", score, p.scores()[0]);
    }
}
