/*
 * Launches the MIDlet from scratch and follows it from the logo through the splash and loading to
 * the main menu. It then checks that loading filled every resource array the game uses and that
 * the menu intro draws. It calls Player.start, not atMenu, so no key arrives before the logo is
 * seen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J1: opening the MIDlet. */
public class StartTest {

    @Test
    public void logoSplashLoadingThenMenuWithEveryResource() throws Exception {
        Player p = Player.start();
        // Read at once after start returns, before any key.
        assertEquals("logo screen first", -10, p.i("state"));
        // The logo lasts until its counter passes 20 (about 2 s), then the splash shows.
        p.until("the splash", () -> p.i("state") == -9, 40);
        // frameCount counts from launch, so at least 20 frames by the splash shows how long the
        // logo lasted.
        assertTrue("the logo lasted about 2 s", GameCanvas.frameCount >= 20);
        // Any key skips the splash into loading, which ends at the menu.
        p.press(Player.DOWN);
        p.until("the menu", () -> p.i("state") == 0, 100);
        // loadProgress ends at 208 once loading is done.
        assertEquals("the loading bar filled", 208, p.i("loadProgress"));

        Image[] face = (Image[]) p.get("faceImages");
        assertEquals(19, face.length);
        for (int i = 0; i < face.length; i++) {
            assertNotNull("face image " + i, face[i]);
        }
        Image[] ui = (Image[]) p.get("uiImages");
        assertEquals(8, ui.length);
        assertEquals(176, ui[0].getWidth());
        assertNotNull(p.get("heroImage"));
        assertEquals(10, ((int[][][]) p.get("heroAnims")).length);
        assertEquals(5, ((int[][]) p.get("enemyTypes")).length);
        assertEquals(4, ((int[][]) p.get("shotInfo")).length);
        Image[] effects = (Image[]) p.get("effectImages");
        assertEquals(5, effects.length);
        for (int i = 0; i < effects.length; i++) {
            assertNotNull("effect " + i, effects[i]);
        }

        // The intro: black bars grow from step 8, then the five items show with the first lit.
        p.until("the intro's bars", () -> p.i("introStep") > 12 && p.i("introStep") < 20, 30);
        // Midway through the intro the bars cover (88, 22).
        assertEquals(0x000000, p.pixel(88, 22));
        p.until("the intro's end", () -> p.i("introStep") == 22, 30);
        p.frames(1);
        assertEquals(0x000000, p.pixel(2, 22));
        // When the intro ends, the lit first item and the bars show at x 2.
        assertEquals(0x303030, p.pixel(2, 10));
    }
}
