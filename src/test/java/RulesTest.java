/*
 * Calls GameScreen's private methods directly on a game that has reached the main menu, so its
 * data is loaded, and checks the numbers they give. The areas covered are rating points and pay,
 * key flags, purchases and installed parts, the bit reader and level loader, short reading, note
 * steps, packed menu words and the saved-state record. Fields are set by reflection before a call
 * and read after it, so each step in a test builds on the state the steps before it left. The
 * local call helper turns results into ints so every check is an integer compare.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, checked on a running game with its data loaded. */
public class RulesTest {
    private GameDriver d;

    @Before
    public void setUp() throws Exception {
        GameDriver.clearRecords();
        d = new GameDriver();
        d.toMainMenu();
    }

    private int call(String name, Object... args) {
        Object r = d.call(name, args);
        // Booleans become 1 or 0 and other results are read as Numbers, so a boolean method and an
        // int method are checked the same way.
        return r instanceof Boolean ? (((Boolean) r).booleanValue() ? 1 : 0) : ((Number) r).intValue();
    }

    private static Integer n(int i) {
        return Integer.valueOf(i);
    }

    /**
     * Sets league and starting score first, since showRating adds its points to score and its pay
     * to pendingMoney from them.
     */
    private void rate(int rating, int league, int score) {
        d.set("leagueIndex", n(league));
        d.set("score", n(score));
        d.call("showRating", n(rating));
    }

    @Test
    public void ratingsScorePointsPayMoneyByLeagueAndClampTheScore() {
        d.set("pendingMoney", n(0));
        rate(4, 0, 0);
        assertEquals(45, d.i("score"));
        // Pay is the points times 3, 6 or 9 for leagues 0, 1 and 2, shifted right by 3; here 45 *
        // 3 >> 3 = 16.
        assertEquals(45 * 3 >> 3, d.i("pendingMoney"));
        d.set("bonusTimerLeft", n(1));
        rate(4, 0, 0);
        // With bonusTimerLeft at 1 the same rating gives 67 instead of 45, and 67 * 3 >> 3 = 25 is
        // added to the earlier 16.
        assertEquals(67, d.i("score"));
        assertEquals((45 * 3 >> 3) + (67 * 3 >> 3), d.i("pendingMoney"));
        d.set("bonusTimerLeft", n(0));
        d.set("pendingMoney", n(0));
        rate(3, 1, 0);
        // Rating 3 gives 32 points; in league 1 that pays 32 * 6 >> 3 = 24.
        assertEquals(32 * 6 >> 3, d.i("pendingMoney"));
        rate(2, 2, 3000);
        assertEquals(3009, d.i("score"));
        // Here the score rises by 9 while the pay is worked from 18: 18 * 9 >> 3 = 20, added to
        // 24.
        assertEquals((32 * 6 >> 3) + (18 * 9 >> 3), d.i("pendingMoney"));
        rate(4, 0, 3580);
        // 3580 + 45 = 3625 is over the limit, so the score is clamped to 0xE00, which is 3584.
        assertEquals(0xE00, d.i("score"));
        rate(0, 0, 100);
        assertEquals(0, d.i("score"));
        // Rating 0 drops the score from 100 to 0 and sets the first dustPattern byte to -2.
        assertEquals(-2, ((byte[]) d.get("dustPattern"))[0]);
    }

    @Test
    public void eachKeyReachesTheFlagItsReadersTest() {
        // Each row is a key code followed by the flags it must set; the '#' row names none.
        Object[][] keys = {
            {n(GameDriver.UP), "upPressed", "upHeld"}, {n('2'), "upPressed", "upHeld"},
            {n(GameDriver.DOWN), "downPressed", "downHeld"}, {n('8'), "downPressed", "downHeld"},
            {n(GameDriver.LEFT), "leftPressed"}, {n('4'), "leftPressed"}, {n(GameDriver.RIGHT), "rightPressed"}, {n('6'), "rightPressed"},
            {n(GameDriver.FIRE), "firePressed"}, {n('5'), "firePressed"}, {n(GameDriver.CONFIRM), "softLeftPressed"},
            {n(GameDriver.BACK), "softRightPressed"}, {n(GameDriver.CLEAR), "clearPressed"}, {n('*'), "starPressed"}, {n('#')},
        };
        String[] all = {"upHeld", "downHeld", "leftPressed", "rightPressed", "upPressed", "downPressed", "firePressed", "softLeftPressed",
            "softRightPressed", "clearPressed", "starPressed"};
        // Text 6 opens a state 18 page; screenState is put back to 18 before each key so every key
        // is read on that same page.
        d.pick(6);
        for (Object[] key : keys) {
            d.set("screenState", n(18));
            d.screen.keyPressed(((Integer) key[0]).intValue());
            d.frames(1);
            for (String flag : all) {
                // A flag must be true only when the key's row names it, so each key sets its own
                // flags and leaves the rest clear.
                boolean expected = java.util.Arrays.asList(key).contains(flag);
                assertEquals(key[0] + " " + flag, expected, d.b(flag));
            }
            // anyPressed is set for every key, '#' included.
            assertTrue(d.b("anyPressed"));
            d.screen.keyReleased(((Integer) key[0]).intValue());
            d.frames(1);
        }
    }

    @Test
    public void purchasesOwnInstallAndPriceParts() {
        // Equals the 25000 that tryPurchase(1, 0, 0) takes from the bank below.
        assertEquals(25000, call("lookupStat", n(1), n(0), n(0), n(0)));
        d.set("bankTotal", n(30000));
        assertEquals(1, call("tryPurchase", n(1), n(0), n(0)));
        assertEquals(5000, d.i("bankTotal"));
        // Buying car 1 gives it option 0 in slot 4, both owned and installed; car 2, which is not
        // bought, and slot 6 of car 1 both give -1.
        assertEquals(1, call("isOptionOwned", n(1), n(4), n(0)));
        assertEquals(0, call("getEquippedOption", n(1), n(4)));
        assertEquals(-1, call("getEquippedOption", n(2), n(4)));
        assertEquals(-1, call("getEquippedOption", n(1), n(6)));
        // Option 2 cannot be installed before it is bought, so equipOption returns 0.
        assertEquals(0, call("equipOption", n(1), n(4), n(2)));
        int price = call("lookupStat", n(1), n(4), n(2), n(0));
        int before = ((int[]) d.get("carSlotValues"))[1];
        assertEquals(1, call("tryPurchase", n(1), n(4), n(2)));
        assertEquals(5000 - price, d.i("bankTotal"));
        assertEquals(1, call("equipOption", n(1), n(4), n(2)));
        assertEquals(2, call("getEquippedOption", n(1), n(4)));
        // Installing option 2 changes carSlotValues[1] by stat 1 of option 2 minus stat 1 of
        // option 0, so the old part's value comes out as the new one's goes in.
        assertEquals(before + call("lookupStat", n(1), n(4), n(2), n(1)) - call("lookupStat", n(1), n(4), n(0), n(1)),
                ((int[]) d.get("carSlotValues"))[1]);
        d.set("bankTotal", n(0));
        // With a bank of 0 the buy fails and nothing is taken.
        assertEquals(0, call("tryPurchase", n(1), n(4), n(3)));
        assertEquals(0, d.i("bankTotal"));
    }

    @Test
    public void bitReaderAndLevelLoader() {
        // 0xB4 holds bits 0 to 7 as 0,0,1,0,1,1,0,1; read low bit first, 3 bits give 4, the next 5
        // give 2+4+16 = 22, and the next bit, bit 0 of 0x01, gives 1.
        d.call("initBitReader", new Object[] {new byte[] {(byte) 0xB4, 0x01}});
        assertEquals(4, call("readBits", n(3)));
        assertEquals(22, call("readBits", n(5)));
        assertEquals(1, call("readBits", n(1)));
        // bitWidth gives the bits needed to hold n - 1: 1→0, 2→1, 5→3, 8→3, 9→4.
        int[][] widths = {{1, 0}, {2, 1}, {5, 3}, {8, 3}, {9, 4}};
        for (int[] w : widths) {
            assertEquals(w[1], call("bitWidth", n(w[0])));
        }
        // Resource 4111 is loaded as a level; pixelWidth must be mapWidth times 20, and both map
        // sides times 20 must reach at least 240.
        d.call("loadLevel", new Object[] {d.screen.loadResource(4111)});
        assertTrue(d.i("mapWidth") * 20 >= 240 && d.i("mapHeight") * 20 >= 240);
        assertEquals(d.i("mapWidth") * 20, d.i("pixelWidth"));
        assertTrue(d.i("type0Count") > 0 && d.i("type3Count") > 0 && d.i("type4Count") > 0);
        // Next a level with a reset block, 130 tile palette entries, every cell on entry 129 and
        // no sections: no sprite of the level before is kept.
        byte[] level = new byte[300];
        // The fields take 2266 of the 2400 bits in 300 bytes: 22 + 16 + 4 + 130 * 8 + 16 + 16 +
        // 144 * 8.
        int pos = put(level, 0, 22, 1);
        pos = put(level, pos, 16, 130);
        pos = put(level, pos, 4, 8);
        for (int k = 0; k < 130; k++) {
            pos = put(level, pos, 8, k & 3);
        }
        // Two 12s and 144 cells make a 12 by 12 map, which is 240 pixels each way at 20 per tile.
        pos = put(level, pos, 16, 12);
        pos = put(level, pos, 16, 12);
        for (int k = 0; k < 144; k++) {
            pos = put(level, pos, 8, 129);
        }
        d.call("loadLevel", new Object[] {level});
        // The level loaded before had type 4 entries, so zero counts show the new level replaced
        // them.
        assertEquals(0, d.i("type4Count"));
        assertEquals(0, d.i("spriteCount"));
    }

    /** Writes value low bit first from bit pos on, as readBits reads it; returns the next pos. */
    private static int put(byte[] out, int pos, int width, int value) {
        // Bit b of value is ORed into bit pos & 7 of byte pos >> 3, so out must start zeroed;
        // put(level, 0, 22, 1) sets only bit 0 of byte 0.
        for (int b = 0; b < width; b++, pos++) {
            out[pos >> 3] |= (value >> b & 1) << (pos & 7);
        }
        return pos;
    }

    @Test
    public void readShortsReadsSignedBigEndianPairs() {
        short[] out = new short[3];
        // Two shorts are read from byte 1 into out from index 1: 0x12,0x34 give 0x1234 and
        // 0xFF,0xFE give -2; byte 9 and out[0] are left alone.
        d.call("readShorts", new byte[] {9, 0x12, 0x34, (byte) 0xFF, (byte) 0xFE}, n(1), out, n(1), n(2));
        assertArrayEquals(new short[] {0, 0x1234, -2}, out);
    }

    @Test
    public void notesMoveOnlyAlongTheirTransitions() {
        // At the baseLevel the game loaded, notes -1 and 18 go to 0, note 0 steps to 1 or 2 by the
        // second argument, and notes 3, 4 and 5 stay where they are.
        assertEquals(0, call("transitionNote", n(-1), Byte.valueOf((byte) 0), Boolean.TRUE));
        assertEquals(0, call("transitionNote", n(18), Byte.valueOf((byte) 0), Boolean.FALSE));
        assertEquals(4, call("transitionNote", n(4), Byte.valueOf((byte) 7), Boolean.TRUE));
        assertEquals(1, call("transitionNote", n(0), Byte.valueOf((byte) 0), Boolean.TRUE));
        assertEquals(2, call("transitionNote", n(0), Byte.valueOf((byte) 1), Boolean.TRUE));
        assertEquals(5, call("transitionNote", n(5), Byte.valueOf((byte) 0), Boolean.TRUE));
        assertEquals(3, call("transitionNote", n(3), Byte.valueOf((byte) 2), Boolean.TRUE));
        d.set("baseLevel", n(4));
        // At baseLevel 4 a true third argument moves note 5 to 18 and note 3 to 7, while false
        // keeps 5 where it is.
        assertEquals(18, call("transitionNote", n(5), Byte.valueOf((byte) 0), Boolean.TRUE));
        assertEquals(5, call("transitionNote", n(5), Byte.valueOf((byte) 0), Boolean.FALSE));
        assertEquals(7, call("transitionNote", n(3), Byte.valueOf((byte) 2), Boolean.TRUE));
        assertEquals(1, call("transitionNote", n(18), Byte.valueOf((byte) 1), Boolean.TRUE));
    }

    @Test
    public void menuWordsPackParseAndCompact() {
        // The packed word is compared whole, so moving any field's bits fails here.
        assertEquals(0x05800528, call("packEntry", n(2), n(5), n(40)));
        d.call("parseEntries", n(12));
        int[] items = (int[]) d.get("menuItems");
        // parseEntries(12) sets bit 0x200000 on the last item, and the loop checks that no other
        // item has it.
        assertTrue((items[items.length - 1] & 0x200000) != 0);
        for (int i = 0; i < items.length - 1; i++) {
            assertEquals(0, items[i] & 0x200000);
        }
        assertFalse(d.b("dataLoaded"));
        d.set("menuCursor", n(items.length - 2));
        // With the cursor on the second-to-last row, compactEntries drops one item, keeps the
        // marked last one at the end and moves the cursor back by one.
        d.call("compactEntries");
        int[] shown = (int[]) d.get("menuItems");
        assertEquals(items.length - 1, shown.length);
        assertEquals(items[items.length - 1], shown[shown.length - 1]);
        assertEquals(shown.length - 2, d.i("menuCursor"));
    }

    @Test
    public void savedStateRoundTripsAndABadRecordStartsANewGame() {
        // Values of each kind are saved, then overwritten, so loadState must bring them back from
        // record 1.
        d.set("bankTotal", n(123456));
        d.set("carRank", n(99));
        d.set("currentItem", n(2));
        ((byte[]) d.get("bonusCounts"))[17] = 5;
        d.call("saveState");
        d.set("bankTotal", n(0));
        d.set("currentItem", n(-1));
        d.call("loadState");
        assertTrue(d.b("dataLoaded"));
        assertEquals(123456, d.i("bankTotal"));
        assertEquals(99, d.i("carRank"));
        assertEquals(2, d.i("currentItem"));
        assertEquals(5, ((byte[]) d.get("bonusCounts"))[17]);
        byte[] bad = GameDriver.readRecord(1);
        // With byte 0 set to 2, loadState rejects the record, leaves dataLoaded false and gives
        // the new-game values 25300 and -1.
        bad[0] = 2;
        BaseCanvas.writeRecord(1, bad);
        d.call("loadState");
        assertFalse(d.b("dataLoaded"));
        assertEquals(25300, d.i("bankTotal"));
        assertEquals(-1, d.i("currentItem"));
        // clearState(true) deletes record 1, so reading it gives null.
        d.call("clearState", Boolean.TRUE);
        assertNull(GameDriver.readRecord(1));
    }
}
