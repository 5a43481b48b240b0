/*
 * Checks the new-career and garage flows by pressing keys through a GameDriver, then reading
 * GameScreen fields and calling its private methods by reflection. Each test starts from cleared
 * records at the main menu. The toGarage helper walks through the new-career screens and backs out
 * to menu 8 with a chosen bankTotal, so buying tests need not earn money first. The last test
 * saves, builds a new GameScreen and expects the values to come back from the stored records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** A new career, buying and switching cars, parts, and progress kept across a restart. */
public class GarageTest {
    private GameDriver d;

    /**
     * Records are cleared before the driver is built, so no career stored by an earlier test is
     * present when the game starts.
     */
    @Before
    public void setUp() throws Exception {
        GameDriver.clearRecords();
        d = new GameDriver();
        d.toMainMenu();
    }

    /** A new career with the first car bought, back in the garage hub with money to spend. */
    private void toGarage(int money) {
        d.toContests();
        // Two BACKs take the contest list (menu 16) to menu 8; the assert guards the picks that
        // later tests make from that menu.
        d.press(GameDriver.BACK);
        d.press(GameDriver.BACK);
        assertEquals(8, d.menu());
        // Set after the menus are reached, so it replaces the 300 the new career starts with.
        d.set("bankTotal", Integer.valueOf(money));
    }

    private boolean owns(int car) {
        // Called with 0, 0 after the car index, the same form the tests use to ask whether that
        // car is owned.
        return ((Boolean) d.call("isOptionOwned", Integer.valueOf(car), Integer.valueOf(0), Integer.valueOf(0))).booleanValue();
    }

    @Test
    public void newCareerIntroLeadsToTheFirstCar() {
        d.pick(43);
        assertEquals(24, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(57, d.menu());
        assertEquals(4, ((String[]) d.get("menuLabels")).length);
        d.press(GameDriver.FIRE);
        assertEquals(14, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(63, d.menu());
        // A new career starts with 300 in the bank and car 0 current.
        assertEquals(300, d.i("bankTotal"));
        assertEquals(0, d.i("currentItem"));
    }

    @Test
    public void carIsBoughtOnlyWithEnoughMoney() {
        toGarage(300);
        d.pick(35);
        assertEquals(55, d.menu());
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        // With only 300 the buy ends in state 33 instead of 14, and FIRE returns to state 3 with
        // the cursor still on the same car, so the next FIRE retries it.
        assertEquals(33, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(3, d.state());
        d.set("bankTotal", Integer.valueOf(30000));
        d.press(GameDriver.FIRE);
        assertEquals(14, d.state());
        d.press(GameDriver.FIRE);
        assertTrue(owns(1));
        assertEquals(1, d.i("currentItem"));
        // 30000 less the 25000 price of car 1 (the value lookupStat gives in RulesTest) leaves
        // 5000.
        assertEquals(5000, d.i("bankTotal"));
    }

    @Test
    public void ownedCarsAreListedAndOneIsMadeCurrent() {
        toGarage(30000);
        d.pick(35);
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.BACK);
        d.pick(37);
        assertEquals(56, d.menu());
        assertEquals(3, ((String[]) d.get("menuLabels")).length);
        // Buying car 2 made it current; UP then FIRE picks the row above it, and car 0 becomes
        // current.
        assertEquals(2, d.i("currentItem"));
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertEquals(0, d.i("currentItem"));
        assertEquals(26, d.menu());
    }

    @Test
    public void partsAreBoughtInstalledAndUnlockedInOrder() {
        toGarage(30000);
        d.pick(37);
        d.press(GameDriver.FIRE);
        d.pick(41);
        assertEquals(61, d.menu());
        d.press(GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE);
        // Picking the third part row sets titleText to text 320 rather than buying it; UP then
        // picks the second row, which is bought and installed as option 1 in slot 4 of car 0.
        assertEquals(d.screen.getText(320), d.get("titleText"));
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertEquals(14, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(1, ((Integer) d.call("getEquippedOption", Integer.valueOf(0), Integer.valueOf(4))).intValue());
        assertTrue(d.i("bankTotal") < 30000);
        d.frames(2);
        // Two frames later bit 0x40000000 of the third row's menu word must be clear.
        assertFalse((((int[]) d.get("menuItems"))[2] & 0x40000000) != 0);
    }

    @Test
    public void progressIsThereAfterARestart() {
        toGarage(12345);
        d.pick(37);
        d.press(GameDriver.FIRE);
        d.pick(38);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        int bank = d.i("bankTotal");
        // Set by hand and stored by both saveState and saveSettings, so the values checked after
        // the restart can only come from the records.
        d.set("carRank", Integer.valueOf(70));
        d.set("ownedBitsA", Integer.valueOf(5));
        d.call("saveState");
        d.call("saveSettings");
        // A new GameScreen; toMainMenu then waits for it to load what was saved.
        d.restart();
        d.toMainMenu();
        assertEquals(bank, d.i("bankTotal"));
        assertEquals(70, d.i("carRank"));
        assertEquals(5, d.i("ownedBitsA"));
        assertEquals(1, ((Integer) d.call("getEquippedOption", Integer.valueOf(0), Integer.valueOf(1))).intValue());
        // With a career stored, row 43 leads straight to menu 8 instead of the intro state 24 seen
        // in a new career.
        d.pick(43);
        assertEquals(8, d.menu());
    }
}
