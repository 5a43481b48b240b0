/*
 * Boots the game in an emulator and follows its start-up by polling the driver's state and menu,
 * pressing fire once at menu 44 before checking values set on reaching the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start-up as LowriderMIDlet runs it, on its own loop: splash, logo, sound prompt, banner, main menu. */
public class StartupTest {
    private GameDriver live;

    private boolean waitFor(int state, int menu) throws InterruptedException {
        // Polls at most 1000 times, 20 ms apart, so it gives up after about 20 seconds; a negative
        // menu matches any menu.
        for (int i = 0; i < 1000; i++) {
            if (live.state() == state && (menu < 0 || live.menu() == menu)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Test
    public void gameStartsThroughThePromptToTheMainMenu() throws Exception {
        GameDriver.startEmulator("lowrider.jad");
        live = new GameDriver(GameDriver.shown());
        // The game runs on its own loop, so it may already have reached state 1 here.
        assertTrue(live.state() <= 1);
        assertTrue(waitFor(1, -1));
        assertTrue(waitFor(3, 44));
        live.screen.keyPressed(GameDriver.FIRE);
        live.screen.keyReleased(GameDriver.FIRE);
        assertTrue(waitFor(2, -1));
        assertTrue(waitFor(3, 0));
        assertEquals(2, live.i("soundMode"));
        assertEquals(25300, live.i("bankTotal"));
    }
}
