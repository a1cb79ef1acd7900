/*
 * Shares one Player per test class, opened at the main menu, and returns the game there after
 * every test.
 */
import org.junit.After;
import org.junit.BeforeClass;

/** Test base: one MIDlet a test class, started up to the main menu, and back there after each test. */
abstract class GameSession {

    static Player p;

    @BeforeClass
    public static void open() throws Exception {
        p = Player.atMenu();
    }

    @After
    public void toMenu() {
        p.backToMenu();
    }
}
