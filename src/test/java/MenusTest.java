/*
 * Tests the menu screens by driving a GameDriver and reading GameScreen fields by reflection.
 * Every test clears records and builds a new driver, but the sound test stops at the first state
 * 3, the sound prompt, instead of going on to the main menu. Rows and page lines are matched
 * against getText results, and screens against their screenState and menuId numbers. The wrapping
 * check calls layoutText directly on hand-made lines, and the reset check reads record 1 before
 * and after.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;

/** Sound setting, menus, awards, records, help and about, reset, and no cheats without LRCheats. */
public class MenusTest {
    private GameDriver d;

    @Before
    public void setUp() throws Exception {
        GameDriver.clearRecords();
        d = new GameDriver();
    }

    /**
     * Joins the page lines into one string so a test can search them all at once.
     */
    private String rows() {
        return Arrays.asList((String[]) d.get("labels")).toString();
    }

    @Test
    public void soundChosenAtThePromptAndSwitchedInTheOptions() {
        // The first state 3 is the sound prompt (menu 44); the spy goes in before FIRE picks the
        // prompt's first row, which sets soundMode 2 and plays slot 10.
        assertTrue(d.until(3, 1000));
        // Puts a SoundSpy in the game field, so sound calls are recorded rather than played.
        GameDriver.SoundSpy spy = d.spySound();
        d.press(GameDriver.FIRE);
        assertEquals(2, d.i("soundMode"));
        assertTrue(spy.isActive());
        assertTrue(spy.calls.contains("play 10"));
        assertTrue(d.until(3, 1000));
        d.frames(60);
        d.pick(44);
        String label = ((String[]) d.get("menuLabels"))[0];
        // FIRE on the first option row flips sound off (soundMode 0, "off" recorded), and the
        // row's label text changes with it.
        d.press(GameDriver.FIRE);
        assertEquals(0, d.i("soundMode"));
        assertTrue(spy.calls.contains("off"));
        assertFalse(label.equals(((String[]) d.get("menuLabels"))[0]));
        // Cleared so the second toggle's "play 10" is known to come from that press alone.
        spy.calls.clear();
        d.press(GameDriver.FIRE);
        assertEquals(2, d.i("soundMode"));
        assertTrue(spy.calls.contains("play 10"));
    }

    @Test
    public void cursorMovesOverTheRowsAndBackLeavesTheMenu() {
        d.toMainMenu();
        assertEquals(0, d.i("menuCursor"));
        d.press(GameDriver.DOWN);
        assertEquals(1, d.i("menuCursor"));
        d.press(GameDriver.UP);
        // Two UPs from row 1 leave the cursor at 0, so it stops at the top instead of wrapping.
        d.press(GameDriver.UP);
        assertEquals(0, d.i("menuCursor"));
        d.pick(44);
        assertEquals(12, d.menu());
        d.press(GameDriver.BACK);
        assertEquals(0, d.menu());
        // CONFIRM acts as a pick on row 0 here and leads to state 24.
        d.press(GameDriver.CONFIRM);
        assertEquals(24, d.state());
    }

    @Test
    public void awardsGridMovesAcrossThreeColumnsAndThirteenRows() {
        d.toMainMenu();
        d.pick(31);
        assertEquals(21, d.state());
        // Three RIGHTs end on column 2 and one LEFT on 1, so the column stops at the last of
        // three.
        d.press(GameDriver.RIGHT, 3);
        assertEquals(2, d.i("cursorPosition"));
        d.press(GameDriver.LEFT);
        assertEquals(1, d.i("cursorPosition"));
        // Fourteen DOWNs stop on row 12, the last of thirteen, and the list has scrolled, so
        // listTop is above 0.
        d.press(GameDriver.DOWN, 14);
        assertEquals(12, d.i("cursorIndex"));
        assertTrue(d.i("listTop") > 0);
        d.press(GameDriver.BACK);
        assertEquals(3, d.state());
        // cellFilled is null once the page is left.
        assertNull(d.get("cellFilled"));
    }

    @Test
    public void recordsPageListsTheFiveRecords() {
        d.toMainMenu();
        d.pick(32);
        assertEquals(20, d.state());
        // All five texts, ids 238 to 242, must appear among the page lines.
        for (int id = 238; id <= 242; id++) {
            assertTrue(rows().contains(d.screen.getText(id)));
        }
        d.press(GameDriver.BACK);
        assertEquals(3, d.state());
    }

    @Test
    public void helpPagesAndAboutShowTheirText() {
        d.toMainMenu();
        d.pick(45);
        assertEquals(32, d.menu());
        d.pick(26);
        assertEquals(18, d.state());
        assertTrue(((String[]) d.get("labels")).length > 1);
        d.press(GameDriver.BACK);
        // Two BACKs return from the help page through menu 32 to the main menu, where text 6 opens
        // a state 18 page holding the version string.
        d.press(GameDriver.BACK);
        d.pick(6);
        assertEquals(18, d.state());
        assertTrue(rows().contains("0.6.36"));
        // A word wider than the page is cut where it overflows, at a line's start and after a space.
        String word = "WWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWWW";
        // menuLines is static, so the two test lines are set on the class before layoutText lays
        // them out.
        GameScreen.menuLines = new String[] {word, "A " + word};
        // 192 is the width that every line produced is checked against below.
        d.call("layoutText", new int[] {-3, -3}, new byte[] {32, 32}, 24, 54, 192, 221, true, 0);
        StringBuffer all = new StringBuffer();
        for (String line : (String[]) d.get("labels")) {
            assertTrue(line.length() > 0 && d.screen.textWidth(line) <= 192);
            all.append(line);
        }
        // Joined, the lines must give both words and the A with only the spaces dropped, so no
        // character is lost where a word is cut.
        assertEquals(word + "A" + word, all.toString());
    }

    @Test
    public void resetClearsTheSavedGame() {
        d.toMainMenu();
        d.toContests();
        // Starting a career has written record 1.
        assertTrue(GameDriver.readRecord(1) != null);
        d.press(GameDriver.BACK);
        d.press(GameDriver.BACK);
        d.press(GameDriver.BACK);
        d.pick(44);
        // Text 49 in the options opens state 10; FIRE there resets and returns to state 3.
        d.pick(49);
        assertEquals(10, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(3, d.state());
        assertNull(GameDriver.readRecord(1));
        // 25300 and -1 are the same new-game values RulesTest expects after a bad record.
        assertEquals(25300, d.i("bankTotal"));
        assertEquals(-1, d.i("currentItem"));
    }

    @Test
    public void cheatCodesDoNothingWithoutLRCheats() {
        d.toMainMenu();
        int bank = d.i("bankTotal");
        // 1799 is the code that adds money under tuned.jad; under the default JAD the bank must
        // stay the same.
        for (int key : new int[] {'1', '7', '9', '9'}) {
            d.press(key);
        }
        assertEquals(bank, d.i("bankTotal"));
        assertFalse(d.b("cheatsEnabled"));
    }
}
