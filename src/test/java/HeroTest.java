/*
 * Plays level 1 through Player's key calls and checks the hero's walking, jumping, shots, melee,
 * bombs, crates, items and score against the game's private fields and screen pixels. Each test
 * starts with newGame, so the hero stands at x 10 on ground y 149, and GameSession's cleanup
 * brings the game back to the menu. Arrays fetched through item or enemy are the game's own
 * objects. Later frames change them in place, and a test may write into them to set up a case.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** J7 to J11, J15, J16 and J19: what the hero does in level 1. */
public class HeroTest extends GameSession {

    /**
     * Returns the game's own array for that shot, so reading it after more frames shows where the
     * game has since moved it.
     */
    private static int[] shot(int index) {
        return p.item("shots", index);
    }

    @Test
    public void j7_newGameDropsTheHeroIntoLevelOne() {
        // From menu item 0, one select starts a game; these fields are read before any frame
        // passes, so they show the values set on entry.
        p.press(Player.FIRE);
        assertEquals(1, p.i("state"));
        assertEquals(1, p.i("currentLevel"));
        assertEquals(10, p.i("playerX"));
        assertEquals(100, p.i("playerY"));
        // The hero enters in the air at y 100 and must reach ground y 149 in ground mode within 20
        // frames.
        p.until("landing", () -> p.i("playerY") == 149 && p.mode() == 0, 20);
        assertEquals(10, p.i("playerX"));
        assertEquals(7, p.i("lives"));
        assertEquals(8, p.i("bombs"));
        assertEquals(0, p.i("score"));
        assertEquals(1, p.i("extraLives"));
        // One frame lets the game draw the level before any pixel is read.
        p.frames(1);
        assertEquals("back layer", 0x203060, p.pixel(120, 60));
        assertEquals("object behind the hero", 0x208020, p.pixel(48, 140));
        assertEquals("turned 90 degrees: 32 wide", 0x208020, p.pixel(68, 136));
        assertEquals("and 16 tall", 0x203060, p.pixel(48, 152));
        assertEquals("object in front of the hero", 0x60C060, p.pixel(168, 150));
        assertEquals("looping map effect", 0xFF00FF, p.pixel(80, 96));
        assertEquals("hero", 0x00E0FF, p.pixel(10, 140));
        assertEquals("first life pip", 0x00FF00, p.pixel(24, 12));
        assertEquals("seventh life pip", 0x00FF00, p.pixel(66, 12));
        assertEquals("score digit", 0xFFFFFF, p.pixel(157, 10));
    }

    @Test
    public void j8_walksStepsStopsJumpsCrouches() {
        p.newGame();
        p.hold(Player.RIGHT);
        p.frames(1);
        // One frame with right held moves the hero from 10 to 16.
        assertEquals("6 px a frame", 16, p.i("playerX"));
        p.until("the step up", () -> p.i("playerY") == 141, 20);
        p.until("the step down", () -> p.i("playerY") == 149, 20);
        p.until("the wall", () -> p.i("playerX") == 184, 20);
        // Two more frames with the key still held show the wall keeps the hero at 184 rather than
        // him merely reaching it.
        p.frames(2);
        p.release(Player.RIGHT);
        assertEquals("stopped at the type-1 wall", 184, p.i("playerX"));
        // The camera sits 58 px left of the hero: 184 - 58 = 126, the same offset placeHero uses.
        assertEquals("the camera follows", 126, p.i("cameraX"));

        p.hold(Player.LEFT);
        p.frames(12);
        p.release(Player.LEFT);
        int left = p.i("playerX") - p.i("heroHalfW");
        assertEquals("level 1 scrolls only right", 126, p.i("cameraX"));
        // Moving in steps of 6, the hero's left edge (playerX minus heroHalfW) ends between 126
        // and 131, never left of the view.
        assertTrue("stopped at the view's left edge", left >= 126 && left - 6 < 126);

        p.hold(Player.RIGHT);
        p.until("the wall", () -> p.i("playerX") == 184, 20);
        // A one-element array lets the lambda keep the lowest y seen across frames.
        int[] top = {149};
        p.press(Player.JUMP);
        p.until("a landing past the wall", () -> {
            top[0] = Math.min(top[0], p.i("playerY"));
            return p.mode() == 0 && p.i("playerX") > 208;
        }, 30);
        p.release(Player.RIGHT);
        // Ground 149 minus a 60 px rise gives a peak of 89.
        assertEquals("a jump rises 60 px", 89, top[0]);
        assertEquals(149, p.i("playerY"));

        p.press(Player.DOWN);
        // The mode is read straight after the key with no frame between, so crouching is set at
        // once; the animation set changes only on the next frame.
        assertEquals("down crouches", 0x1000, p.mode());
        p.frames(1);
        assertEquals(4, p.i("heroAnimSet"));
        p.press(Player.UP);
        assertEquals("up stands", 0, p.mode());
    }

    @Test
    public void ledgeOfTypeTwoIsWalkedThroughAndStoodOn() {
        p.newGame();
        p.placeHero(230, 149);
        p.hold(Player.RIGHT);
        // From x 230 the hero walks right past x 290 under the type-2 ledge without being stopped
        // or lifted off y 149.
        p.until("walking under the ledge", () -> p.i("playerX") >= 290, 20);
        p.release(Player.RIGHT);
        assertEquals(149, p.i("playerY"));
        p.placeHero(260, 149);
        p.press(Player.JUMP);
        p.until("a landing", () -> p.mode() == 0, 30);
        // Jumping from x 260 lands on top of the same ledge, at y 109 instead of 149.
        assertEquals("stands on the ledge at y 120", 109, p.i("playerY"));
    }

    @Test
    public void j9_shotsFlyBurstOnWallsAndLeaveTheScreen() {
        p.newGame();
        p.tap(Player.FIRE);
        // The tap sets action 0x100 and adds one type-0 shot at x 45 within that frame.
        assertEquals(0x100, p.action());
        assertEquals(1, p.list("shots").size());
        int[] s = shot(0);
        assertEquals(0, s[0]);
        assertEquals(45, s[1]);
        p.frames(1);
        // s is the game's array, so one frame later it shows 45 + 20 = 65.
        assertEquals("20 px a frame", 65, s[1]);
        p.until("the shot leaving the screen", () -> p.list("shots").isEmpty(), 10);
        // s[5] is 0 while a shot flies and 1 while it bursts.
        assertEquals("it never burst", 0, s[5]);

        p.placeHero(150, 149);
        p.tap(Player.FIRE);
        p.frames(1);
        s = shot(0);
        assertEquals("bursting", 1, s[5]);
        // From x 150 facing right, the shot bursts with its x held at 192.
        assertEquals("at the wall", 192, s[1]);
        // The burst lasts at most 4 frames before the shot leaves the vector.
        p.until("the burst's end", () -> p.list("shots").isEmpty(), 4);
    }

    @Test
    public void j10_meleeHitsOnFrameFourWithinReach() {
        p.newGame();
        // The platforms must rest first so their place beside the crate is fixed when the blow
        // lands.
        p.settlePlatforms();
        int[] crate = p.item("crates", 0);
        // Facing left, the crate is within 17 px and both platforms within 35 px.
        p.placeHero(458, 149);
        p.set("facing", Integer.valueOf(-1));
        // Holding fire repeats the melee until the crate opens; the checks after show action 0x200
        // on animation frame 4.
        p.holdUntil(Player.FIRE, "the crate opening", () -> crate[5] == 1, 8);
        assertEquals(0x200, p.action());
        assertEquals(4, p.i("heroAnimFrame"));
        assertEquals(1, crate[7]);
        // Each platform had 10 points, so one 10-point blow removed both.
        assertTrue("10 damage broke both 10-point platforms", p.list("platforms").isEmpty());

        p.placeHero(560, 149);
        int[] enemy = p.enemy(1);
        // enemy[8] is hit points; type 1 starts at 3, and the wait ends at the first drop.
        p.holdUntil(Player.FIRE, "a blow", () -> enemy[8] < 3, 8);
        assertEquals(0x200, p.action());
        assertEquals("10 damage costs 2 hit points", 1, enemy[8]);
        // A blow scores 100, counted from 0.
        assertEquals(100, p.i("score"));
    }

    @Test
    public void j11_bombsAreCountedReloadedAndDamage() {
        p.newGame();
        p.placeHero(215, 149);
        int[] enemy = p.enemy(0);
        p.tap(Player.BOMB);
        assertEquals(7, p.i("bombs"));
        // The throw costs one bomb (8 to 7) and starts a 5-frame cooldown.
        assertEquals(5, p.i("bombCooldown"));
        int[] bomb = shot(0);
        assertEquals(1, bomb[0]);
        // From x 215 the bomb meets the type-0 enemy in the throw's own frame, leaving it 1 hit
        // point.
        assertEquals("it touched the enemy", 1, enemy[8]);
        p.until("the bomb's end", () -> p.list("shots").isEmpty(), 10);
        // enemy[7] becomes 1 on a kill, so the bomb kept hitting after its first touch.
        assertEquals("it kept flying and damaging", 1, enemy[7]);

        p.set("bombs", Integer.valueOf(0));
        // Five frames let the cooldown run out, so the failed throw below is due to having no
        // bombs, not to the cooldown.
        p.frames(5);
        p.tap(Player.BOMB);
        assertTrue("none without bombs", p.list("shots").isEmpty());
        assertEquals(0, p.i("bombs"));
    }

    @Test
    public void j15_aShotOpensACrateOnce() {
        p.newGame();
        int[] crate = p.item("crates", 0);
        // Facing left from x 500, the first shot meets the crate within 2 frames.
        p.placeHero(500, 149);
        p.set("facing", Integer.valueOf(-1));
        p.tap(Player.FIRE);
        p.frames(2);
        assertEquals(1, crate[5]);
        assertEquals(1, crate[7]);
        assertEquals("the shot burst on it", 1, shot(0)[5]);
        p.until("the burst's end", () -> p.list("shots").isEmpty(), 4);
        p.tap(Player.FIRE);
        p.frames(2);
        // The second shot is not stopped: it flies on to x 435 in the same time.
        assertEquals("an open crate stops nothing", 0, shot(0)[5]);
        assertEquals(435, shot(0)[1]);
    }

    @Test
    public void j16_itemsFallSettleAndAreTaken() {
        p.newGame();
        p.settlePlatforms();
        p.placeHero(370, 149);
        // Two shots break the upper platform, which leaves an extra life.
        p.tap(Player.FIRE);
        p.frames(2);
        p.tap(Player.FIRE);
        p.until("the upper platform breaking", () -> p.list("platforms").size() == 1, 5);
        // life[2] is the item's kind, 1 here for an extra life and 0 for a bomb; life[1] is its y,
        // which falls to 160.
        int[] life = p.item("items", 0);
        assertEquals(1, life[2]);
        p.until("the item settling", () -> life[1] == 160, 10);
        // Two more frames show the item stays at 160 rather than sinking through the tile.
        p.frames(2);
        assertEquals("it stays on the tile", 160, life[1]);
        // Dropped from y 60 at x 412, the hero falls onto the item and takes it, so extraLives
        // goes from 1 to 2.
        p.placeHero(412, 60);
        p.until("taking it", () -> p.list("items").isEmpty(), 20);
        assertEquals(2, p.i("extraLives"));

        // Crouched shots break the lower platform, which leaves a bomb.
        p.placeHero(370, 149);
        // Crouched shots fly lower and hit the lower platform.
        p.press(Player.DOWN);
        p.tap(Player.FIRE);
        p.frames(2);
        p.tap(Player.FIRE);
        p.until("the lower platform breaking", () -> p.list("platforms").isEmpty(), 5);
        p.press(Player.UP);
        // Bombs set to 2 so taking the bomb item shows as a rise to 3.
        p.set("bombs", Integer.valueOf(2));
        p.until("the item settling", () -> p.item("items", 0)[1] == 160, 10);
        // Walking right from x 370 reaches the item once it lies on the ground.
        p.holdUntil(Player.RIGHT, "taking it", () -> p.list("items").isEmpty(), 20);
        assertEquals(3, p.i("bombs"));
    }

    @Test
    public void bombItemIsUsedUpWithoutABombWhenThreeAreHeld() {
        p.newGame();
        p.settlePlatforms();
        p.placeHero(370, 149);
        p.set("bombs", Integer.valueOf(3));
        p.press(Player.DOWN);
        p.tap(Player.FIRE);
        p.frames(2);
        p.tap(Player.FIRE);
        // One platform left means the lower one broke and the upper one still stands.
        p.until("the lower platform breaking", () -> p.list("platforms").size() == 1, 5);
        p.press(Player.UP);
        // Kind 0 is the bomb item; taking it while 3 bombs are held removes it but leaves the
        // count at 3.
        assertEquals(0, p.item("items", 0)[2]);
        p.until("the item settling", () -> p.item("items", 0)[1] == 160, 10);
        p.placeHero(412, 60);
        p.until("touching it", () -> p.list("items").isEmpty(), 20);
        assertEquals(3, p.i("bombs"));
    }

    @Test
    public void j19_scoreForHitsBlowsAndKills() {
        p.newGame();
        int[] enemy = p.enemy(0);
        p.placeHero(215, 149);
        p.tap(Player.FIRE);
        // A shot hit scores 10 and takes the type-0 enemy from 3 to 2 hit points.
        assertEquals("a shot hit", 10, p.i("score"));
        assertEquals(2, enemy[8]);
        // Writing into the game's array leaves 1 hit point, so the next blow kills.
        enemy[8] = 1;
        // Standing 12 px left of the enemy puts it within melee reach.
        p.placeHero(enemy[2] - 12, 149);
        p.holdUntil(Player.FIRE, "the kill", () -> enemy[7] == 1, 8);
        // 10 for the shot, 100 for the blow and 50 for killing type 0 make 160.
        assertEquals("a blow and the type's 50", 160, p.i("score"));
        p.frames(1);
        // With a three-digit score, x 140 shows a digit while x 130 still shows the back layer.
        assertEquals("three digits on the HUD", 0xFFFFFF, p.pixel(140, 10));
        assertEquals(0x203060, p.pixel(130, 10));
    }

    @Test
    public void extraLifeAtEachTenThousandCrossed() {
        p.newGame();
        p.set("score", Integer.valueOf(9990));
        p.placeHero(215, 149);
        p.tap(Player.FIRE);
        // 9990 + 10 = 10000 crosses a 10000 mark, so extraLives goes from 1 to 2.
        assertEquals(10000, p.i("score"));
        assertEquals(2, p.i("extraLives"));
        p.frames(3);
        p.tap(Player.FIRE);
        p.frames(1);
        assertEquals(10010, p.i("score"));
        // 10010 still lies within the same 10000, so no further life is given.
        assertEquals("no second life for the same 10000", 2, p.i("extraLives"));
    }
}
