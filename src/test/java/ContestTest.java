/*
 * Plays contests end to end through a GameDriver: each test starts from cleared records at the
 * contest menu, then moves by key presses and single frames and checks game fields read by name,
 * plus state and menu numbers. Helper play feeds the keys a good player would give for the height,
 * beat, hop and duel rounds, chosen each step by nextKey from the live fields, and toResults steps
 * through the screens after a round. The last test pauses and restarts the MIDlet itself and
 * checks the pause menu and the music calls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Leagues, contests, the round's end, results, pause and the system's hide and show. */
public class ContestTest {
    /**
     * Indexed by the direction codes 0..3 found in patterns and the beat map.
     */
    private static final int[] DIRECTION_KEYS = {GameDriver.UP, GameDriver.DOWN, GameDriver.LEFT, GameDriver.RIGHT};
    private GameDriver d;

    @Before
    public void setUp() throws Exception {
        // Records are cleared before the driver is made, so every test starts with the same saved
        // progress.
        GameDriver.clearRecords();
        d = new GameDriver();
        d.toMainMenu();
        d.toContests();
    }

    /** Plays the running round as a good player would, until it is over; false if it never ends. */
    private boolean play(int maxFrames) {
        for (int f = 0; f < maxFrames; f++) {
            // && binds before ||: in a tournament a decided round does not stop play, so the next
            // round is played on.
            if (d.state() != 8 || d.b("roundDecided") && !d.b("tournament") || d.b("crashing")) {
                return true;
            }
            int key = nextKey();
            if (key != 0) {
                // A press counts as one step, like a single frame.
                d.press(key);
            } else {
                d.frames(1);
            }
        }
        return false;
    }

    private int nextKey() {
        int[] car = (int[]) d.get("playerJumpState");
        if (d.b("heightRound")) {
            if (!d.b("gameOver")) {
                return 0;
            }
            // Starts the round with FIRE, then presses only while the jump state's first entry is
            // 7 and its third is at most 150.
            return !d.b("raceStarted") || car[0] == 7 && car[2] <= 150 ? GameDriver.FIRE : 0;
        }
        if (d.b("boostActive")) {
            byte[] pattern = (byte[]) d.get("hintSequence");
            // In a duel it repeats the rival's pattern entry at hintIndex once hintType is 4, the
            // phase has started and the delay is used up.
            boolean yourTurn = d.i("hintType") == 4 && d.b("phaseStarted") && d.i("delayMillis") <= 0;
            return yourTurn && pattern != null ? DIRECTION_KEYS[pattern[d.i("hintIndex")]] : 0;
        }
        byte beat = ((byte[]) d.get("beatMap"))[d.i("beatIndex")];
        boolean onBeat = d.b("gameOver") && d.i("cooldown") <= 0 && beat >= 0 && !d.b("bannerShown")
                && !d.b("missed") && Math.abs(d.i("delayMillis") - 325) < 60;
        if (!onBeat) {
            return 0;
        }
        if (d.b("beatRound")) {
            return DIRECTION_KEYS[beat];
        }
        for (byte k = 0; k < 4; k++) {
            // For the hop round it presses the first direction whose transitionNote result differs
            // from the current pattern, i.e. one that changes the pose.
            if (((Integer) d.call("transitionNote", d.get("currentPattern"), k, true)).intValue() != d.i("currentPattern")) {
                return DIRECTION_KEYS[k];
            }
        }
        return 0;
    }

    /** After the round: the prompt, then FIRE through any notice and rank-up to the results. */
    private String toResults() {
        String seen = "";
        d.frames(120);
        d.press(GameDriver.FIRE);
        // Records each screen passed on the way into seen, allowing at most four extra presses
        // before the results must show.
        for (int i = 0; i < 4 && d.state() != 9; i++) {
            seen += " " + d.state();
            d.frames(30);
            d.press(GameDriver.FIRE);
        }
        assertEquals(9, d.state());
        return seen;
    }

    @Test
    public void leaguesOpenByRankAndLockedOnesExplainWhy() {
        d.press(GameDriver.BACK);
        assertEquals(63, d.menu());
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(34, d.state());
        d.press(GameDriver.BACK);
        // carRank 2 << 5 (64) makes the second league open, where before it showed state 34.
        d.set("carRank", Integer.valueOf(2 << 5));
        d.set("hasMessage", Boolean.FALSE);
        d.frames(2);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(16, d.menu());
        assertEquals(1, d.i("leagueIndex"));
    }

    @Test
    public void modeToggleSwitchesBetweenSingleAndDuelContests() {
        d.set("carRank", Integer.valueOf(1 << 5));
        d.pick(50);
        assertEquals(1, d.i("toggleValue"));
        assertTrue(java.util.Arrays.asList((String[]) d.get("menuLabels")).contains(d.screen.getText(62)));
    }

    @Test
    public void briefingShowsTheGoalAndFireStartsTheContest() {
        d.pick(59);
        assertEquals(7, d.state());
        assertTrue(((String[]) d.get("labels")).length > 2);
        d.frames(10);
        d.press(GameDriver.FIRE);
        assertTrue(d.until(8, 600));
    }

    @Test
    public void heightContestIsWonByWellTimedPresses() {
        d.startContest(59);
        assertTrue(play(8000));
        assertTrue(d.b("roundWon"));
    }

    @Test
    public void heightDuelIsDecidedByTheHigherCar() {
        d.set("carRank", Integer.valueOf(1 << 5));
        d.pick(50);
        d.startContest(59);
        assertTrue(d.b("boostActive"));
        assertTrue(play(8000));
        int[] player = (int[]) d.get("playerJumpState");
        int[] rival = (int[]) d.get("rivalJumpState");
        // The winner must be the car with the larger fourth jump-state entry.
        assertEquals(player[3] > rival[3], d.b("roundWon"));
    }

    @Test
    public void beatContestIsWonByHittingTheShownDirections() {
        d.startContest(60);
        assertTrue(play(20000));
        assertTrue(d.b("roundWon"));
    }

    @Test
    public void beatDuelIsWonByRepeatingTheRivalsPattern() {
        d.set("carRank", Integer.valueOf(1 << 5));
        d.pick(50);
        d.startContest(60);
        assertTrue(d.b("boostActive"));
        assertTrue(play(20000));
        assertTrue(d.b("roundWon"));
    }

    @Test
    public void hopContestIsWonByChangingThePoseOnTheBeat() {
        d.startContest(61);
        assertTrue(play(20000));
        assertTrue(d.b("roundWon"));
    }

    @Test
    public void tournamentIsWonRoundAfterRound() {
        d.set("carRank", Integer.valueOf(1 << 5));
        d.pick(50);
        d.startContest(62);
        assertTrue(play(60000));
        assertTrue(d.b("roundWon"));
    }

    @Test
    public void freeRideMovesThroughPosesUntilQuit() {
        d.startContest(63);
        int pose = d.i("currentPattern");
        for (int i = 0; i < 4 && d.i("currentPattern") == pose; i++) {
            d.press(GameDriver.UP);
            d.frames(20);
        }
        assertFalse(pose == d.i("currentPattern"));
        d.press(GameDriver.BACK);
        assertEquals(15, d.state());
    }

    @Test
    public void wonRoundShowsNoticesAndRankUpThenPaysOut() {
        // 31 is one below 1 << 5, so the test expects a won round to raise the rank past it.
        d.set("carRank", Integer.valueOf(31));
        d.startContest(59);
        play(8000);
        String seen = toResults();
        // Both screens 17 and 32 must have been passed before the results.
        assertTrue(seen.contains("17"));
        assertTrue(seen.contains("32"));
        d.press(GameDriver.FIRE);
        d.frames(50);
        assertTrue(d.i("bankTotal") > 300);
        assertTrue(d.i("carRank") > 31);
        d.press(GameDriver.FIRE);
        assertEquals(3, d.state());
        assertEquals(16, d.menu());
    }

    @Test
    public void lostRoundCanBeRetried() {
        d.startContest(59);
        // FIRE on every 40th step, with no timing, is expected to lose.
        for (int i = 0; i < 4000 && !d.b("roundDecided"); i++) {
            if (i % 40 == 0) {
                d.press(GameDriver.FIRE);
            } else {
                d.frames(1);
            }
        }
        assertFalse(d.b("roundWon"));
        toResults();
        d.frames(200);
        d.press(GameDriver.BACK);
        // BACK on the results screen starts the same contest again, with the round undecided.
        assertTrue(d.until(8, 600));
        assertFalse(d.b("roundDecided"));
    }

    @Test
    public void pauseMenuResumesRestartsAndQuits() {
        d.startContest(59);
        d.press(GameDriver.BACK);
        assertEquals(15, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(8, d.state());
        d.press(GameDriver.BACK);
        d.pick(135);
        assertEquals(22, d.state());
        d.press(GameDriver.FIRE);
        assertTrue(d.until(8, 600));
        d.press(GameDriver.BACK);
        d.pick(46);
        assertEquals(19, d.state());
        d.press(GameDriver.BACK);
        assertEquals(15, d.state());
        d.pick(134);
        assertEquals(13, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(3, d.state());
        assertEquals(16, d.menu());
    }

    /** The window minimised and restored: MicroEmulator pauses and starts the MIDlet again. */
    @Test
    public void pauseAndStartOfTheMidletOpenThePauseMenuAndRestartTheMusic() throws Exception {
        GameDriver w = new GameDriver(GameDriver.shown());
        w.toMainMenu();
        w.toContests();
        w.startContest(59);
        GameDriver.SoundSpy spy = w.spySound();
        w.set("soundMode", Integer.valueOf(2));
        MIDletAccess access = MIDletBridge.getMIDletAccess(GameDriver.midlet);
        // The pause queues event 1; the two frames deliver it, opening state 15 and stopping the
        // music.
        access.pauseApp();
        w.frames(2);
        assertEquals(15, w.state());
        assertTrue(spy.calls.contains("stop"));
        spy.calls.clear();
        access.startApp();
        // startApp also runs the MIDlet's own loop again; here the test steps the frames itself.
        w.screen.stopLoop();
        // Gives the restarted loop thread time to see stopLoop and end before frames are stepped
        // here.
        Thread.sleep(300);
        w.frames(2);
        assertEquals(15, w.state());
        w.press(GameDriver.FIRE);
        w.frames(10);
        assertEquals(8, w.state());
        // Resuming from the pause menu must end with a play call for the slot in seedValue.
        assertEquals("play " + w.i("seedValue"), spy.calls.lastElement());
    }
}
