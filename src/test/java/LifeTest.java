/*
 * Checks what costs the hero lives and what ends or pauses a game: enemy blows and the blinking
 * after them, respawning from an extra life, falling off the map, game over with its score merge,
 * and the pause menu with its help item. Each test begins with newGame and rewrites lives, bombs,
 * score or extraLives through reflection, so every case comes up within a few frames. High scores
 * are seeded and read back through the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** J17, J18 and J22: damage and respawn, game over, the pause menu. */
public class LifeTest extends GameSession {

    @Test
    public void j17_hitsCostLivesAndTheLastOneRespawns() {
        p.newGame();
        // Bombs lowered to 2 so the respawn's reset to 8 is visible.
        p.set("bombs", Integer.valueOf(2));
        // Level 1's walker comes up and strikes.
        p.placeHero(520, 149);
        // Standing at x 520 near the walker costs one life, 7 to 6, within 25 frames.
        p.until("a blow", () -> p.i("lives") == 6, 25);
        int blink = p.i("invulnTimer");
        // After a blow, invulnTimer counts down from at most 10, and further blows take nothing
        // until it reaches 0.
        assertTrue("blinking", blink > 0 && blink <= 10);
        p.until("the blinking's end", () -> p.i("invulnTimer") == 0, 12);
        assertEquals("no loss while blinking", 6, p.i("lives"));

        // With one life left, the next blow sets action 0x400 and death animation set 9.
        p.set("lives", Integer.valueOf(1));
        p.until("the last life lost", () -> p.action() == 0x400, 25);
        assertEquals("death animation", 9, p.i("heroAnimSet"));
        // The respawn spends an extra life (1 to 0), refills lives to 7 and bombs to 8, and blinks
        // longer than after a hit.
        p.until("the respawn", () -> p.i("lives") == 7, 10);
        assertEquals(8, p.i("bombs"));
        assertEquals("an extra life used", 0, p.i("extraLives"));
        assertTrue("20 frames of blinking", p.i("invulnTimer") > 10);
        assertEquals(1, p.i("state"));
    }

    @Test
    public void fallingBelowTheMapRespawns() {
        p.newGame();
        // Lives set to 4 so the refill to 7 is visible; at x 320 the hero falls below the map.
        p.set("lives", Integer.valueOf(4));
        p.placeHero(320, 149);
        p.until("the respawn", () -> p.i("extraLives") == 0, 20);
        assertEquals(7, p.i("lives"));
        assertTrue("back above the ground", p.i("playerY") < 149);
        assertEquals(1, p.i("state"));
    }

    @Test
    public void j18_gameOverMergesTheScoreAndStoresTheStage() throws Exception {
        // A full table of eight forces the game to merge into it.
        p.storeScores(new int[] {800, 700, 600, 500, 400, 300, 200, 100});
        p.newGame();
        // With no extra life left, the fall ends the game.
        p.set("extraLives", Integer.valueOf(0));
        p.set("score", Integer.valueOf(450));
        p.placeHero(320, 149);
        p.until("the game-over card", () -> p.i("state") == 4, 20);
        // 450 goes between 500 and 400, and 100 drops off the end.
        assertArrayEquals("the top 8", new int[] {800, 700, 600, 500, 450, 400, 300, 200}, p.scores());
        RecordStore store = RecordStore.openRecordStore("mission_mark", false);
        // After stage 1, the first byte of record 1 in mission_mark is 2.
        assertEquals("stage 1 reached: 2 stored", 2, store.getRecord(1)[0]);
        store.closeRecordStore();
        p.frames(1);
        assertEquals("the card", 0x800000, p.pixel(88, 104));
        p.press(Player.RIGHT);
        // From the game-over card (state 4), any key returns to the menu.
        assertEquals("any key", 0, p.i("state"));
    }

    @Test
    public void j22_pauseMenuFreezesMovesAndCloses() throws Exception {
        p.newGame();
        p.press(Player.LEFT_SOFT);
        assertTrue(p.paused());
        p.hold(Player.RIGHT);
        p.frames(3);
        p.release(Player.RIGHT);
        // Three frames with right held while paused leave x at 10.
        assertEquals("frozen", 10, p.i("playerX"));
        p.press(Player.UP);
        assertEquals(0, p.i("pauseIndex"));
        p.press(Player.DOWN);
        p.press(Player.DOWN);
        p.press(Player.DOWN);
        // Three DOWNs from 0 stop at 2, so the menu has items 0 to 2.
        assertEquals("three items", 2, p.i("pauseIndex"));
        p.press(Player.UP);
        p.press(Player.UP);
        // Two UPs return to item 0, which resumes the game.
        p.press(Player.FIRE);
        assertFalse("resumed", p.paused());
        p.holdUntil(Player.RIGHT, "walking again", () -> p.i("playerX") > 10, 3);

        // Calling hideNotify as the platform would when the canvas is hidden opens the pause menu;
        // the right soft key closes it.
        p.canvas.hideNotify();
        assertTrue("hiding pauses", p.paused());
        p.press(Player.RIGHT_SOFT);
        assertFalse(p.paused());

        p.set("score", Integer.valueOf(1000));
        // Leaving the game through the pause menu writes its score into highmark.
        p.quit();
        assertEquals("saved on the way back", 1000, p.scores()[0]);
    }

    @Test
    public void pauseHelpReturnsToTheSameGame() {
        p.newGame();
        p.placeHero(100, 149);
        p.press(Player.LEFT_SOFT);
        p.press(Player.DOWN);
        p.press(Player.FIRE);
        // Item 1 of the pause menu opens help (state 2).
        assertEquals("help", 2, p.i("state"));
        p.press(Player.RIGHT_SOFT);
        // Back from help returns to the same game, not the main menu, with the hero's x and the
        // pause menu at item 1 kept.
        assertEquals(1, p.i("state"));
        assertEquals("the same game", 100, p.i("playerX"));
        assertTrue("its pause menu", p.paused());
        assertEquals(1, p.i("pauseIndex"));
        p.press(Player.UP);
        p.press(Player.FIRE);
        assertFalse(p.paused());
    }
}
