/*
 * Runs the game with the tuned JAD under src/test/resources and checks what its properties change.
 * Cheat codes are typed as digit keys, and money and rank are checked again after a restart, so
 * the cheats' effects must be saved. The tuning values are read back through badLimit, greatLimit,
 * computeBoost and a contest's bounceLevel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The JAD properties: LRCheats and its four key codes, and the three tuning values. */
public class PropertiesTest {
    private GameDriver d;

    @Before
    public void setUp() throws Exception {
        GameDriver.clearRecords();
        d = new GameDriver("src/test/resources/tuned.jad");
        d.toMainMenu();
    }

    private void code(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Each char is passed as its key code, so '1' presses key 49.
            d.press(keys.charAt(i));
        }
    }

    @Test
    public void cheatCodesRaiseRankAddMoneyToggleGreatPressesAndFillObjectives() {
        code("1337");
        assertEquals(1 << 5, d.i("carRank"));
        assertTrue(d.i("cheatTimer") > 0);
        code("1799");
        // 1799 adds 25000 to the 25300 a new game starts with.
        assertEquals(25300 + 25000, d.i("bankTotal"));
        code("1997");
        assertTrue(d.b("greatPressCheat"));
        code("1379");
        for (byte count : (byte[]) d.get("bonusCounts")) {
            assertEquals(6, count);
        }
        d.restart();
        d.toMainMenu();
        assertEquals(50300, d.i("bankTotal"));
        assertEquals(1 << 5, d.i("carRank"));
    }

    @Test
    public void tuningPropertiesScaleTheHopRatingsBoostAndBeatSpeed() {
        assertEquals(576, d.i("badLimit"));
        assertEquals(144, d.i("greatLimit"));
        // Worked: 3 * 16 * 400 = 19200, and 19200 >> 10 = 18, so the expected boost is 24 - 12 -
        // 18 = -6.
        assertEquals(24 - 12 - (3 * 16 * 400 >> 10),
                ((Integer) d.call("computeBoost", Integer.valueOf(3), Integer.valueOf(400), Integer.valueOf(2))).intValue());
        d.toContests();
        d.pick(60);
        short[] levels = (short[]) d.get("levelData");
        assertEquals(levels[6] + 2, d.i("bounceLevel"));
    }
}
