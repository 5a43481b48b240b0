/*
 * Drives the exit row of the main menu through GameDriver. It then checks, through MIDletBridge,
 * that the MIDlet's context is still there at the confirm step and gone once FIRE is pressed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit from the main menu: the confirm page, back, then confirm ends the MIDlet. */
public class ExitTest {
    @Test
    public void exitIsConfirmedAndEndsTheMidlet() throws Exception {
        GameDriver d = new GameDriver();
        d.toMainMenu();
        d.pick(46);
        assertEquals(11, d.state());
        d.press(GameDriver.BACK);
        assertEquals(3, d.state());
        d.pick(46);
        // Picking the row a second time must not end the MIDlet on its own; only the FIRE press
        // below does.
        assertNotNull(MIDletBridge.getMIDletContext(GameDriver.midlet));
        d.press(GameDriver.FIRE);
        assertNull(MIDletBridge.getMIDletContext(GameDriver.midlet));
    }
}
