import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game screen: runs the menus, the races and the result screens.
 * Holds ownership and equipment for cars in six-slot rows, its two save records, and menu entry
 * lists built from packed words. The state arrays are sized for three cars (18 = 3 × 6).
 * processCommand turns the static key flags and the packed menuItems entries into state changes.
 */
public final class GameScreen extends BaseCanvas {

    private static final int LANE_NONE = -1;
    private static final int LANE_CENTER = 0;

    // Values that setLane ignores.
    private static final int LOSE_POSE = 28;
    private static final int WIN_POSE = 27;

    /** Extra note, only reachable when transitionNote is allowed to use it. */
    private static final int REST_NOTE = 18;
    private static final int TILE_SIZE = 20;
    private static final int STAGE_WIDTH = 240;

    private AppRegistry game;
    /** Milliseconds elapsed since the previous frame. */
    private static int frameDelta;
    private Random random;
    private int visibleRows;
    // -------- input --------
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean leftPressed;
    private static boolean rightPressed;
    /**
     * The key flags are static, so every instance reads the same input state.
     */
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean firePressed;
    private static boolean softLeftPressed;
    private static boolean softRightPressed;
    private static boolean clearPressed;
    private static boolean starPressed;
    private static boolean anyPressed;
    // Sprite sets
    private Sprite[] baseSprites;
    // -------- resources --------
    private Sprite[] baseOverlays;
    private Sprite[] altSprites;
    private Sprite[] iconSprites;
    private Sprite[] cursorSprites;
    private Sprite[] bodySprites;
    private Sprite[] flameSprites;
    private Sprite[] buttonSprites;
    private Sprite[] frontSprites;
    private Sprite[] frontWheelSprites;
    private Sprite[] cueSprites;
    private Image backgroundImage;
    private Sprite[] hudSprites;
    private Sprite[] bumpers;
    private Sprite[] rampOverlays;
    private Sprite[] hatchSprites;
    private Sprite[] gaugeSprites;
    private Sprite[] cabinSprites;
    private Sprite[] exits;
    private Sprite[] spoilerSprites;
    private Sprite[] decalSprites;
    private Sprite[] altars;
    private Sprite[] dashSprites;
    private Sprite[] hoodSprites;
    // Section backgrounds
    private Image backdrop;
    private Sprite[] bannerSprites;
    private Sprite[] frameSprites;
    private Sprite gaugeMarker;
    private Sprite tailSprite;
    // -------- modes / state --------
    private static int currentPattern;
    private static int bankIndex;
    private static int cellRow;
    private static int cellColumn;
    private static int partLevelTwo;
    private static int baseLevel;
    private static int stageIndex;
    private static boolean autoRepeat;
    private static int frontX;
    private static int baseY;
    private static int bounceCount;
    private int leverPos;
    private int comboStep;
    private int leverFraction;
    private static int lastKey;
    private static boolean rearPending;
    private static int bottomX;
    private static int bottomY;
    private static int holdCounter;
    private static int nextStage;
    private static int nextBank;
    private static int nextRow;
    private static int nextTileSet;
    private static int nextColumn;
    private int armPos;
    private int armTarget;
    private int armFraction;
    public int carCount;
    public short[] baseValues;
    public short[] slot1Options;
    public short[] slot2Options;
    public short[] slot3Options;
    public short[] slot4Options;
    public short[] slot5Options;
    public short[] levelData;
    public byte[] cellMap;
    public boolean[] bankLoaded;
    public boolean[] tileSetLoaded;
    public byte[] cellTypes;
    // -------- enable flags --------
    // State flags
    private boolean autoRelease;
    private boolean scrollStopped;
    private boolean boostActive;
    private boolean crashed;
    private boolean heightRound;
    private boolean beatRound;
    private boolean hopRound;
    private boolean tournament;
    private boolean needsRedraw;
    private boolean bonusEnabled;
    private int randomBits;
    private int bitCountLeft;
    private boolean meterDirty;
    // Full redraw flag
    private boolean paused;
    private boolean cursorMoved;
    private byte[] dustPattern;
    private byte[] bodyData;
    private int dustHead;
    private int dustPhase;
    private int dustInterval;
    private int score;
    private int bonusCombo;
    /** Remaining bonus time; negative while the closing animation plays. */
    private int bonusTimerLeft;
    private int gearLevel;
    private int blinkIndex;
    private boolean phaseStarted;
    private boolean bonusActive;
    private boolean gameOver;
    private boolean roundDecided;
    private int delayMillis;
    private int cooldown;
    // Timer for scrolling an overlong label
    private int menuCursor;
    // Selected menu row
    private int centerOffset;
    private boolean briefingReady;
    // First visible menu row
    // Transition / panel state
    public String titleText;
    public String messageLine2;
    /** 消息状态计时器 */
    public int messageTimer;
    public boolean dirty;
    public boolean[] blinkFlags;
    public int bannerTimer;
    public byte ratingHistory;
    public int frontOffsetX;
    public int markerY;
    public int carHeight;
    private int[] playerJumpState = new int[9];
    private int[] rivalJumpState = new int[9];
    private int startOffset;
    private byte contestDifficulty;
    private int lapTimer;
    private byte effectLevelA;
    private byte effectLevelB;
    private boolean bannerShown;
    private boolean missed;
    private byte[] beatMap = new byte[12];
    private int beatIndex;
    private int beatCount;
    private int bestRun;
    private int hintType;
    private int nextPhase;
    private String statusText;
    private boolean messageDirty;
    private int hintIndex;
    private int sequenceLength;
    private int bodyOffset;
    private boolean replayPending;
    private boolean sequenceLoaded;
    // Generated pattern: the notes and the step that reaches each of them.
    private byte[] noteDurations;
    private byte[] hintSequence;
    private int bonusTimer;
    // Finance counters
    private int levelNumber;
    private int pendingMoney;
    private int winBonus;
    private int hornTimer;
    private int screenState;
    private int nextState;
    private int loadStep;
    public LowriderMIDlet midlet;
    public boolean cheatsEnabled;
    public int cheatTimer;
    public int cheatIndex;
    public String cheatText;
    public boolean greatPressCheat;
    public byte[] cheatBuffer;
    public int soundMode;
    public int seedValue;
    public boolean loading;
    public boolean stageSpritesChanged;
    public int targetStage;
    public int targetRow;
    public int targetTileSet;
    public int targetColumn;
    public int loadPhase;
    public int heightInches;
    public int heightFeet;
    public int titleWidth;
    public boolean gearDirty;
    public boolean engineDirty;
    public boolean bonusRedraw;
    /**
     * Four ints per dirty region, x at offset 0 and width at offset 2. Region n starts at n * 4,
     * matching dirtyFlags[n].
     */
    /**
     * Rectangles are stored as four ints (x, y, w, h). Slot 0 is the level label and slot 1 the
     * titleText; slot 4 is the ball in boost mode. Object slots start at dirtyFlags.length -
     * spriteKinds.length.
     */
    /** 动画坐标数组 */
    /**
     * boardCoords holds four ints per slot (passed to clipTo in that order); slot i is
     * boardCoords[i * 4 .. i * 4 + 3] and is dirty when dirtyFlags[i] is set. Slot 0 is the level
     * label, slot 1 the title text, slots 2 and up are scene regions.
     */
    public int[] boardCoords;
    public int[] hookRect;
    public int[] lineList;
    public byte[] spriteKinds;
    /** 脏标记数组（标记需要重绘的区域） */
    public boolean[] dirtyFlags;
    /** 是否允许绘制 */
    public boolean drawEnabled;
    public int selectedIndex;
    public int[] patternTable;
    public int[] hookPoint;
    public boolean raceStarted;
    public int speedScale;
    public byte lastRating;
    public int lastX;
    public int greatLimit = 192;
    public int goodLimit = 384;
    public int fairLimit = 576;
    public int badLimit = 768;
    public boolean holdActive;
    public byte currentBeat;
    /** 当前命中类型标识 (0=无, 1-4=评级) */
    public byte hitFlag;
    public boolean hasJoker = false;
    public boolean centerLane;
    public boolean missFlag;
    private boolean aboveCar;
    private boolean crashing;
    private int flashTimer;
    private int bonusTotal;
    private int roundPhase;
    private int phaseAfterLoad;
    private boolean stageReady;
    public static short[] tempShorts = new short[4];
    public int slotCount;
    public int speedModifier;
    public int slotHeight;
    public int scrollStep;
    public int lapX;
    public int lapY;
    public byte[] stageData;
    public int minWidth;
    public int cursorSlot;
    public int highScore;
    private int currentItem;
    private int currentTileSet;
    /**
     * Equipped option per slot at index car * 6 + slot; slot 0 is not used here.
     */
    private byte[] equippedOptions;
    /**
     * Per car, slot 0 holds 1 once the car is bought; slots 1 to 5 hold one ownership bit per
     * option.
     */
    private short[] ownedOptions;
    private int[] carSlotValues;
    private int carRank;
    private int bankTotal;
    // low/high rank bounds, one pair per range
    private static final int[] indexOrder = {0, 1, 2, 3, 4, 5};
    public byte[] bonusCounts;
    public boolean dataLoaded;
    /**
     * buffer and bitCursor are shared by every save and load, so only one record can be built or
     * read at a time.
     */
    public static int bitCursor;
    public static byte[] buffer;
    private String[] menuLabels;
    private boolean hasMessage;
    public int[] rawWords;
    /**
     * Each entry is a packed int of flags, action, target and parameter. The last entry is the one
     * fired by start, select and cancel.
     */
    public int[] menuItems;
    public short[] itemValues;
    public int menuId;
    public int levelIndex;
    public int leagueIndex;
    public int toggleValue;
    public int partValue;
    public int hoodType;
    public int boardSize;
    public int bottomOffset;
    public int bounceLevel;
    public int ratingValue;
    public Image cueImage;
    public boolean deferRepaint;
    public boolean exitRequested;
    public boolean repaintLater;
    public boolean resetRequested;
    public int bonusLimit;
    public int turnSpeed;
    // Scrolling of an overlong selected label
    public boolean flashOn;
    public int scrollX;
    public int scrollY;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int ticketCount;
    public boolean roundWon;
    public boolean canContinue;
    public boolean crossedLimit;
    public boolean hasFlash;
    public boolean hasAlert;
    public byte comboMask;
    public boolean hasBestHigh;
    public boolean hasBestMid;
    public boolean hasBestLow;
    public boolean hasBestBonusLow;
    public boolean hasBestBonus;
    public int bestHighCount;
    public int bestLowCount;
    public int bestMidCount;
    public int bestLowScore;
    public int bestMidScore;
    public int bestBonus;
    private int listTop;
    private int cursorIndex;
    private int cursorPosition;
    private int ownedBitsA;
    private int ownedBitsB;
    private int bitsSet;
    private int heightDuelWins;
    private boolean newAward;
    private boolean newRecord;
    public boolean[] cellFilled;
    public static Sprite[] fontSmall;
    public static Sprite[] fontMedium;
    public static Sprite[] altBankSprites;
    public static Sprite[] fontBold;
    public static Sprite[] carSprites;
    public String message;
    public static String[] menuLines;
    public static String[] labels;
    public static byte[] labelStyles;
    public static boolean isScrolling;
    public static int firstLabel;
    // Height of one text line
    public static int lineHeight;
    public static int listOffset;
    public static int scrollTarget;
    public static int scrollRange;
    public static int contentHeight;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int currentScore;
    public static boolean clipEnabled;
    public static int bgColor;
    public static int scrollVelocity;
    public static int thumbHeight;
    public boolean animating;
    private int mapWidth;
    private int mapHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int baseOffset;
    private int cameraY;
    public int spriteCount;
    public boolean[] layerEnabled;
    public Sprite[] layerSprites;
    public byte[] objectKinds;
    public int[] objectX;
    public int[] objectY;
    public int[] frameRects;
    public int objectCount;
    public boolean flipped;
    public int type3Count;
    public short[] palette;
    public int[] stepCounts;
    public int[] stepWidths;
    public int type0Count;
    public short[] colorMap;
    public int[] lineStarts;
    public int[] lineEnds;
    public int type4Count;
    public short[] curveA;
    public short[] curveB;
    public short[] curveC;
    public boolean[] sectionDone;
    public int slopeCount;
    public int selectedLane;
    public int[] laneCenters;
    /**
     * Scratch rectangles shared by the effect code; every use overwrites them.
     */
    /**
     * Shared four-int scratch rectangle, overwritten by showMessage, updateSpriteRects and
     * buildSprites.
     */
    /**
     * Static scratch rectangles, overwritten on every partial repaint, so they are shared by all
     * instances.
     */
    public static int[] frontFrameBuffer = new int[4];
    public static int[] panelRectSaved = new int[4];
    private Image background;
    private byte[] bitData;
    private int bitDataPos;
    private int bitBuffer;
    private int bitsLeft;
    public int arrowSpeed;
    public int heightPressDifficulty;
    public int heightGain;
    /**
     * This array is static. Action 7 rewrites entries 0, 2, 3, 5, 6 and 8 before each layout, so
     * the initial values only hold until it first runs.
     */
    public static int[] briefingItems = {0, -1, 0, 0, -1, 0, 0, -1, 0};
    public static byte[] briefingStyles = {33, 33, 33, 49, 33, 33, 49, 33, 33};
    public static int[] rankUpItems = {0, -1, -1};
    public static byte[] rankUpStyles = {33, 37, 37};
    public static int[] recordsItems = {238, -3, -1, 239, -3, -1, 240, -3, -1, 241, -3, -1, 242, -3, -1};
    public static byte[] recordsStyles = {49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49};
    public static int[] aboutItems = {-2, -1, 171};
    public static byte[] aboutStyles = {33, 33, 33};

    public GameScreen(LowriderMIDlet midlet) {
        super(midlet);
        this.midlet = midlet;
        random = new Random();
        // Starting at zero forces the first nextRandomBits call to fetch a fresh word.
        bitCountLeft = 0;
        loading = false;
    }

    private void refillBits() {
        randomBits   = random.nextInt();
        bitCountLeft = 32;
    }

    /**
     * Takes the low n bits of a cached 32-bit random word and shifts them out, so one nextInt call
     * serves several small draws. n must be 1 to 31: at 32 the shift wraps and the mask becomes
     * zero. Any bits left when a refill happens are thrown away.
     */
    private int nextRandomBits(int n) {
        if (bitCountLeft < n) refillBits();
        int mask   = (1 << n) - 1;
        int result = randomBits & mask;
        randomBits >>= n;
        bitCountLeft -= n;
        return result;
    }

    /**
     * Rating 1 to 4 is a hit worth 10, 18, 32 or 45 points. A rating of 0 or below is a miss worth
     * -256. The dust loop writes indices 0..rating, so the six-slot dustPattern fits ratings up to
     * 5.
     */
    private void showRating(int rating) {
        meterDirty = true;
        int scoreDelta = 0;
        dustPattern = new byte[6];

        if (rating > 0) {
            if (rating == 4) {
                showMessage(super.getText(140));
                scoreDelta = 45;
            } else if (rating == 3) {
                showMessage(super.getText(141));
                scoreDelta = 32;
            } else if (rating == 2) {
                showMessage(super.getText(142));
                scoreDelta = 18;
            } else if (rating == 1) {
                showMessage(super.getText(143));
                scoreDelta = 10;
            }
            // Status text only changes in these two modes. boostActive wins over the bonus count,
            // and a count of 2 or less leaves the previous text in place.
            if (hopRound || beatRound) {
                StringBuffer sb = new StringBuffer();
                if (boostActive) {
                    sb.append(hintIndex).append(super.getText(244));
                    statusText = sb.toString();
                    messageDirty = true;
                } else if (bonusTimer > 2) {
                    sb.append(bonusTimer).append(super.getText(243));
                    statusText = sb.toString();
                    messageDirty = true;
                }
            }
            // Fills the bars in descending order. For rating 3 dustPattern becomes {4, 3, 2, 1, 0,
            // 0}.
            for (int i = rating; i >= 0; i--) {
                dustPattern[i] = (byte)(rating - i + 1);
            }
        } else {
            showMessage(super.getText(heightRound ? 145 : 146));
            scoreDelta = -256;
            dustPattern[0] = -2;
            dustPattern[1] = -1;
            if (hopRound || beatRound) {
                statusText = null;
                messageDirty = true;
            }
        }

        messageTimer = 750;
        // Keeps recent ratings packed in 3-bit slots of one byte. The newest is in the low bits,
        // and the byte cast drops older ones. For example, 2 then 3 gives (2 << 3) + 3 = 19. A
        // negative rating subtracts instead of filling a slot.
        ratingHistory <<= 3;
        ratingHistory = (byte)(ratingHistory + rating);

        if (scoreDelta > 0) {
            // The bonus multiplies by 1.5, rounded down: 45 becomes 67.
            if (bonusTimerLeft > 0) {
                scoreDelta = scoreDelta * 3 >> 1;
            }
            // Money is taken from the boosted delta before the high-score taper below, so the
            // taper never reduces money. Level 0 pays 3/8, level 1 pays 6/8 and higher levels pay
            // 9/8; 67 points at level 0 give 25.
            if (leagueIndex == 0) {
                pendingMoney += (scoreDelta * 3) >> 3;
            } else if (leagueIndex == 1) {
                pendingMoney += (scoreDelta * 6) >> 3;
            } else {
                pendingMoney += (scoreDelta * 9) >> 3;
            }
            // Gains shrink as score nears the 0xE00 (3584) cap. Above 2688 (three quarters of the
            // cap) they are halved. Above 1792 (half the cap) they are cut to three quarters.
            if (score > 2688) {
                scoreDelta >>= 1;
            } else if (score > 1792) {
                scoreDelta = scoreDelta * 3 >> 2;
            }
        }

        // Only misses lower the score, and the clamp keeps it within 0..3584.
        score += scoreDelta;
        if (score > 0xE00) {
            score = 0xE00;
        } else if (score < 0) {
            score = 0;
        }
    }

    /**
     * Every mask covers two key bits, so either of two keys sets the flag. Up and down read
     * held keys and repeat while held. All the other flags read fresh presses and fire once per
     * press. upHeld and upPressed use the same mask and differ only in held versus pressed.
     */
    private void updateKeyFlags() {
        int pressed     = super.heldKeys;
        int justPressed = super.pressedKeys;

        upHeld = (pressed & 0x040002) != 0;
        downHeld  = (pressed & 0x1000040) != 0;
        leftPressed    = (justPressed & 0x100004) != 0;
        rightPressed  = (justPressed & 0x400020) != 0;
        upPressed = (justPressed & 0x040002) != 0;
        downPressed = (justPressed & 0x1000040) != 0;
        firePressed    = (justPressed & 0x200100) != 0;
        softLeftPressed = (justPressed & 0x8000000) != 0;
        softRightPressed = (justPressed & 0x20000000) != 0;
        clearPressed  = (justPressed & 0x8000) != 0;
        starPressed  = (justPressed & 0x10) != 0;
        // True on any new press at all. The code sequence below uses it to cancel.
        anyPressed   = justPressed != 0;

        if (cheatsEnabled) {
            // A 0x20000 press starts a new four-entry sequence from any point. The early return
            // keeps that same press from being recorded as an entry.
            if ((justPressed & 0x20000) != 0) {
                cheatBuffer[0] = 1;
                cheatIndex = 1;
                return;
            }
            // The three following presses are stored as 3, 7 or 9. Any other fresh press discards
            // the partial sequence. If one frame holds both a code key and another key, the code
            // key wins. cheatBuffer needs at least four slots.
            if (cheatIndex > 0) {
                if ((justPressed & 0x80000) != 0) {
                    cheatBuffer[cheatIndex] = 3;
                    cheatIndex++;
                } else if ((justPressed & 0x800000) != 0) {
                    cheatBuffer[cheatIndex] = 7;
                    cheatIndex++;
                } else if ((justPressed & 0x2000000) != 0) {
                    cheatBuffer[cheatIndex] = 9;
                    cheatIndex++;
                } else if (anyPressed) {
                    cheatIndex = 0; // reset if other keys are pressed
                }

                // The sequence is judged once four entries exist and is cleared either way.
                // needsRedraw stays set only when a code matched.
                if (cheatIndex == 4) {
                    needsRedraw = true;
                    if (cheatBuffer[1] == 3 && cheatBuffer[2] == 3 && cheatBuffer[3] == 7) {
                        // Stores the raised rank from bit 5 upward, leaving the low five bits
                        // zero.
                        carRank = (barSteps(carRank) + 1) << 5;
                        saveState();
                        StringBuffer sb = new StringBuffer();
                        sb.append("Rank Up: ").append(super.getText(66 + barSteps(carRank)));
                        cheatText = sb.toString();
                        cheatTimer = 1500;
                    } else if (cheatBuffer[1] == 7 && cheatBuffer[2] == 9 && cheatBuffer[3] == 9) {
                        bankTotal += 25000;
                        saveState();
                        cheatText = "$25000 added to total";
                        cheatTimer = 1500;
                    } else if (cheatBuffer[1] == 9 && cheatBuffer[2] == 9 && cheatBuffer[3] == 7) {
                        // Only this toggle skips saveState, so it does not persist the way the
                        // other codes do.
                        greatPressCheat = !greatPressCheat;
                        StringBuffer sb = new StringBuffer();
                        sb.append("Great presses toggle: ").append(greatPressCheat ? "ON" : "OFF");
                        cheatText = sb.toString();
                        cheatTimer = 1500;
                    } else if (cheatBuffer[1] == 3 && cheatBuffer[2] == 7 && cheatBuffer[3] == 9) {
                        for (int i = 0; i < bonusCounts.length; i++) {
                            bonusCounts[i] = 6;
                        }
                        saveState();
                        cheatText = "All Objectives Complete";
                        cheatTimer = 1500;
                    } else {
                        needsRedraw = false;
                    }
                    cheatIndex = 0;
                }
            }
        }
    }

    /**
     * When several direction presses arrive in one frame, the first in this order wins. The result
     * is -1 when none is pressed.
     */
    private static byte readKeyInput() {
        return upPressed  ? (byte) 0 :
               downPressed  ? (byte) 1 :
               leftPressed      ? (byte) 2 :
               rightPressed   ? (byte) 3 :
                            (byte)-1;
    }

    /**
     * soundMode selects the sound mode. 0 is silent, and any negative id is ignored. In the
     * shown branches a sound is started only when the mode is 2 and type is 0. The current sound
     * is stopped first, so at most one plays.
     */
    private void playSound(int type, int id) {
        if (soundMode == 0) {
            return;
        }
        if (id < 0) {
            return;
        }
        if (soundMode == 1) {
            if (type == 1) {
                return;
            }
        }
        if (soundMode == 2) {
            if (type == 0) {
                game.stopSound();
                game.playSound(id);
            }
        }
    }

    /**
     * States in the first group share sound 10. States 8, 12, 13 and 15 play seedValue as their
     * id. Every other state stops playback, so changing to an unlisted state silences the music.
     */
    private void playStateSound() {
        int soundId = -1;
        switch (screenState) {
            case 3: case 20: case 25: case 26: case 28: case 29: case 27:
            case 11: case 10: case 21: case 23: case 31: case 24: case 2: case 18: case 7:
                soundId = 10;
                break;

            case 8: case 15: case 12: case 13:
                soundId = 0 + seedValue;
                break;
        }
        // If seedValue is below -1, playSound drops it without stopping what is already playing.
        if (soundId != -1) {
            playSound(0, soundId);
        } else {
            game.stopSound();
        }
    }

    // reads big-endian 16-bit values from a byte array
    private static void readShorts(byte[] data, final int pos, final short[] arr, final int base, final int len) {
        // Reads len values from 2 * len bytes starting at pos into arr[base .. base + len - 1].
        // The caller must keep both ranges in bounds. For example, bytes 0x01 0x02 give 258, and
        // 0xFF 0xFF gives -1 after the short cast.
        for (int k = 0; k < len; k++) {
            final int off = pos + (k << 1);
            arr[base + k] = (short) (((data[off] & 0xFF) << 8) + (data[off + 1] & 0xFF));
        }
    }

   // Performs one step of the loading sequence; returns true once loading is finished.
   private boolean runLoadStep() {
      // Loading state machine: each call runs one case, then advances loadStep. Cases 10 and 11
      // return false without advancing, so they repeat on later calls until their condition
      // clears. Case 8 returns true without advancing, so later calls keep returning true there
      // until loadStep is moved to 9 elsewhere.
      switch(this.loadStep) {
         case 0: {
            // The per-stage flag arrays are sized from carCount, so it must be set before them.
            this.carCount = 3;
            this.bankLoaded = new boolean[this.carCount];
            this.tileSetLoaded = new boolean[8];
            // Resource 1026 is a run of blocks, each an unsigned count byte (0 to 255) followed by
            // its entries. Short tables take two bytes per entry, so a count of 3 moves offset by
            // 1 + 6 = 7. The block order here must match the resource layout.
            byte[] data = this.loadResource(1026);
            int offset = 0;
            int baseCount = data[offset] & 255;
            ++offset;
            this.baseValues = new short[baseCount];
            readShorts(data, offset, this.baseValues, 0, baseCount);
            offset += baseCount << 1;
            int rangeCount = data[offset] & 255;
            ++offset;
            this.slot1Options = new short[rangeCount];
            readShorts(data, offset, this.slot1Options, 0, rangeCount);
            offset += rangeCount << 1;
            int costCount = data[offset] & 255;
            ++offset;
            this.slot2Options = new short[costCount];
            readShorts(data, offset, this.slot2Options, 0, costCount);
            offset += costCount << 1;
            int indexCount = data[offset] & 255;
            ++offset;
            this.slot3Options = new short[indexCount];
            readShorts(data, offset, this.slot3Options, 0, indexCount);
            offset += indexCount << 1;
            int angleCount = data[offset] & 255;
            ++offset;
            this.slot4Options = new short[angleCount];
            readShorts(data, offset, this.slot4Options, 0, angleCount);
            offset += angleCount << 1;
            int colorCount = data[offset] & 255;
            ++offset;
            this.slot5Options = new short[colorCount];
            readShorts(data, offset, this.slot5Options, 0, colorCount);
            offset += colorCount << 1;
            int levelCount = data[offset] & 255;
            ++offset;
            this.levelData = new short[levelCount];
            readShorts(data, offset, this.levelData, 0, levelCount);
            offset += levelCount << 1;
            int cellMapCount = data[offset] & 255;
            ++offset;
            this.cellMap = new byte[cellMapCount];
            // cellMap and cellTypes hold one byte per entry, so offset advances by the count
            // alone.
            System.arraycopy(data, offset, this.cellMap, 0, cellMapCount);
            offset += cellMapCount;
            int cellTypeCount = data[offset] & 255;
            ++offset;
            this.cellTypes = new byte[cellTypeCount];
            System.arraycopy(data, offset, this.cellTypes, 0, cellTypeCount);
            break;
         }
         case 1:
            this.loadState();
            this.loadSettings();
            break;
         case 2:
            this.cacheResource(1048);
            this.loadIntData(1027);
            break;
         case 3:
            fontMedium = this.loadSpritesWithPalette(1033, this.loadResource(1045));
            altBankSprites = this.loadSpritesWithPalette(1033, this.loadResource(1047));
            fontSmall = this.loadSprites(1034);
            fontBold = this.loadSprites(1029);
            break;
         case 4:
            this.backdrop = this.loadImage(1038);
            this.spoilerSprites = this.loadSprites(1032);
            this.loadAnimationData(1025);
            this.setAnimation(4, 1025, 0);
            this.decalSprites = this.loadSprites(1031);
            this.loadAnimationData(1024);
            this.setAnimation(5, 1024, 0);
            this.exits = this.loadSprites(1030);
            break;
         case 5:
         case 7:
         default:
            break;
         case 6:
            this.game.loadSound(10, 2062, -1, 0);
            break;
         case 8:
            this.hasMessage = false;
            System.gc();
            return true;
         case 9:
            this.backdrop = null;
            this.spoilerSprites = null;
            this.decalSprites = null;
            this.requestStage(this.currentItem, this.getEquippedOption(this.currentItem, 1), this.getEquippedOption(this.currentItem, 2), this.getEquippedOption(this.currentItem, 3));
            break;
         case 10:
            if(this.loading) {
               return false;
            }

            stageIndex = this.getEquippedOption(this.currentItem, 5);
            break;
         case 11:
            if(!this.boostActive && !this.tournament) {
               break;
            }

            this.prepareNextStage();
            if(!this.stageReady) {
               return false;
            }
            break;
         case 12:
            // Each pair of stages shares a group of four consecutive sound ids. stageIndex 2 and 3
            // both give (1 << 2) = 4, so they load 2058 to 2061.
            this.game.loadSound(0, 2054 + (stageIndex >> 1 << 2), -1, 0);
            this.game.loadSound(1, 2055 + (stageIndex >> 1 << 2), -1, 0);
            this.game.loadSound(2, 2056 + (stageIndex >> 1 << 2), -1, 0);
            this.game.loadSound(3, 2057 + (stageIndex >> 1 << 2), -1, 0);
            break;
         case 13:
            this.loadLevel(this.loadResource(4111 + this.leagueIndex));
            break;
         case 14:
            if(!this.heightRound) {
               this.hoodSprites = this.loadSprites(5146);
               this.loadAnimationData(5128);
            }

            if(this.beatRound || this.hopRound) {
               this.dashSprites = this.loadSprites(5132);
               this.loadAnimationData(5121);
            }

            if(this.heightRound || this.tournament) {
               this.altars = this.loadSprites(5131);
               this.loadAnimationData(5120);
            }
            break;
         case 15:
            if(this.heightRound || this.tournament) {
               frontX = 45;
               if(this.heightRound && !this.boostActive && !this.tournament) {
                  frontX += 30;
               }

               // patternTable holds nine measured frames of four ints each; frame k is stored at
               // offset k << 2.
               baseY = 182 - this.carHeight;
               this.patternTable = new int[36];

               // Frames are measured from index 8 down to 0: index 8 uses frame 26, index 7 uses
               // frame 5, and indices 0 to 6 use frames 19 to 25. getAnimationBounds writes four values
               // into frontFrameBuffer, which is copied before the next pass reuses it.
               for(int index = 8; index >= 0; --index) {
                  int frame;
                  if(index == 8) {
                     frame = 26;
                  } else if(index == 7) {
                     frame = 5;
                  } else {
                     frame = 19 + index;
                  }

                  this.setAnimation(0, bankIndex, frame);
                  this.getAnimationBounds(this.baseSprites, 0, frontX, baseY, 0, frontFrameBuffer);
                  System.arraycopy(frontFrameBuffer, 0, this.patternTable, index << 2, 4);
               }

               // Slot 0 is put back on frame 0 after measuring.
               this.setAnimation(0, bankIndex, 0);
            }
            break;
         case 16: {
            // cellMap holds 12 entries per stage, and its values are 1-based palette numbers, so a
            // stored value of 1 selects resource 5168.
            int paletteIndex = this.cellMap[this.currentItem * 12 + cellRow] - 1;
            byte[] colorData = null;
            if(this.heightRound || this.tournament) {
               colorData = this.loadResource(5168 + paletteIndex);
               this.gaugeSprites = this.loadSprites(5134);
               this.flameSprites = this.loadSpritesWithPalette(5135, colorData);
               this.loadAnimationData(5123);
               this.setAnimation(10, 5123, 0);
               this.gaugeMarker = this.loadSpritesWithPalette(5136, colorData)[0];
               if(this.tournament || this.boostActive) {
                  this.tailSprite = this.loadSpritesWithPalette(5136, this.loadResource(5168 + this.cellMap[nextStage * 12 + nextRow] - 1))[0];
               }
            }

            if(this.beatRound || this.hopRound || this.tournament) {
               this.cabinSprites = this.loadSprites(5137);
               byte[] bodyColors = this.loadResource(5165);
               this.bodySprites = this.loadSpritesWithPalette(5129, bodyColors);
               if(!this.boostActive && (this.beatRound || this.hopRound)) {
                  this.flameSprites = this.loadSpritesWithPalette(5129, this.loadResource(5167));
                  if(this.hopRound) {
                     this.frontSprites = this.loadSpritesWithPalette(5130, bodyColors);
                     this.frontWheelSprites = this.loadSpritesWithPalette(5130, this.loadResource(5166));
                  } else {
                     this.buttonSprites = this.loadSpritesWithPalette(5129, this.loadResource(5166));
                  }

                  this.hitFlag = 0;
                  this.cursorSprites = this.loadSprites(5133);
                  this.loadAnimationData(5122);
                  this.setAnimation(9, 5122, this.hitFlag);
               }
            }

            if(this.bonusEnabled || this.heightRound && !this.boostActive && !this.crashed) {
               // The palette resource is loaded only if the branch above did not already load it.
               if(colorData == null) {
                  colorData = this.loadResource(5168 + paletteIndex);
               }

               this.frameSprites = this.loadSpritesWithPalette(5138, colorData);
               this.loadAnimationData(5124);
               if(this.bonusEnabled) {
                  this.setAnimation(8, 5124, this.heightRound?0:1);
               }

               if(this.heightRound && !this.boostActive && !this.crashed) {
                  this.setAnimation(9, 5124, 2);
               }
            }
            break;
         }
         case 17: {
            this.stageData = this.loadResource(5177 + stageIndex);
            this.hudSprites = this.loadSprites(5139);
            if(!this.heightRound && !this.tournament) {
               this.bumpers = this.loadSpritesWithPalette(5142, this.loadResource(5183 + stageIndex));
               // The first bumper sprite is replaced by an unpaletted one from a separate
               // resource.
               this.bumpers[0] = this.loadSprites(5143)[0];
               this.loadAnimationData(5127);
            } else {
               this.bumpers = this.loadSprites(5140);
               this.loadAnimationData(5125);
            }

            this.rampOverlays = this.loadSpritesWithPalette(5141, this.stageData);
            this.loadAnimationData(5126);
            this.hatchSprites = this.loadSprites(5145);
            byte[] carColors = this.loadResource(5189);
            // Bytes 3 to 5 of the car palette are overwritten with stageData bytes 9 to 11 before
            // the palette is prepared.
            carColors[3] = this.stageData[9];
            carColors[4] = this.stageData[10];
            carColors[5] = this.stageData[11];
            BaseCanvas.preparePalette(carColors);
            carSprites = this.loadSpritesWithPalette(5144, carColors);
            break;
         }
         case 18:
            return true;
      }

      ++this.loadStep;
      return false;
   }

   private void requestStage(int stage, int row, int tileSet, int column) {
      // A request is ignored only when no load is running and the current stage, row, tile set and
      // column already match. Any request made during a load restarts it from phase 0.
      if(this.loading || this.loadPhase != 0 || this.baseSprites == null || partLevelTwo != tileSet || this.baseOverlays == null || this.currentTileSet != stage || cellRow != row || cellColumn != column) {
         this.loading = true;
         this.loadPhase = 0;
         this.showMessage(this.getText(153));
         this.messageTimer = 0;
         this.targetStage = stage;
         this.targetRow = row;
         this.targetTileSet = tileSet;
         this.targetColumn = column;
         this.stageSpritesChanged = false;
         this.exitRequested = true;
      }

   }

   private void advanceLoad() {
      boolean randomized = false;
      // A negative targetStage asks for a random stage, row, tile set and column. Each value is
      // folded into range by subtraction: the row loop maps 0 to 15 onto 0 to 11.
      if(this.targetStage < 0) {
         randomized = true;
         this.targetStage = this.nextRandomBits(2);
         if(this.targetStage >= 3) {
            this.targetStage -= 3;
         }

         for(this.targetRow = this.nextRandomBits(4); this.targetRow >= 12; this.targetRow -= 12) {
            ;
         }

         this.targetTileSet = this.nextRandomBits(3);
         if(this.targetTileSet >= 8) {
            this.targetTileSet -= 8;
         }

         this.targetColumn = this.nextRandomBits(3);
         if(this.targetColumn >= 5) {
            this.targetColumn -= 5;
         }
      }

      boolean spritesMissing = this.baseSprites == null;
      if(this.loadPhase == 0) {
         // Phase 0 loads the tile-set overlays. Phase 1 loads the base sprites, so a full load
         // takes two calls.
         if(partLevelTwo != this.targetTileSet || this.baseOverlays == null) {
            partLevelTwo = this.targetTileSet;
            // A negative target falls back to the stage's stored tile value. The same applies to
            // the row and column below.
            if(partLevelTwo < 0) {
               partLevelTwo = this.getEquippedOption(this.targetStage, 2);
            }

            this.baseOverlays = null;
            this.baseOverlays = this.loadSprites(this.lookupStat(this.targetStage, 2, partLevelTwo, 3));
            this.exitRequested = true;
            int animationId = this.lookupStat(this.targetStage, 2, partLevelTwo, 5);
            // tileSetLoaded and bankLoaded ensure each set of animation data is loaded only once
            // until releaseStageResources resets them.
            if(!this.tileSetLoaded[partLevelTwo]) {
               this.loadAnimationData(animationId);
               this.tileSetLoaded[partLevelTwo] = true;
            }

            this.setAnimation(1, animationId, 0);
            this.stageSpritesChanged = true;
         }
      } else if(this.loadPhase == 1) {
         if(this.currentTileSet != this.targetStage || cellRow != this.targetRow || cellColumn != this.targetColumn || spritesMissing) {
            cellRow = this.targetRow;
            if(cellRow < 0) {
               cellRow = this.getEquippedOption(this.targetStage, 1);
            }

            cellColumn = this.targetColumn;
            if(cellColumn < 0) {
               cellColumn = this.getEquippedOption(this.targetStage, 3);
            }

            int spriteId = this.lookupStat(this.targetStage, 0, 0, 3);
            int columnColorsId = this.lookupStat(this.targetStage, 3, cellColumn, 4);
            byte[] columnColors = this.loadResource(columnColorsId);
            byte[] rowColors = this.loadResource(this.lookupStat(this.targetStage, 1, cellRow, 4));
            // The first 48 bytes of the row palette are replaced by the column palette, so the
            // base sprites are drawn from a mix of both.
            System.arraycopy(columnColors, 0, rowColors, 0, 48);
            BaseCanvas.preparePalette(rowColors);
            this.baseSprites = null;
            this.baseSprites = this.loadSpritesWithPalette(spriteId, rowColors);
            currentPattern = 0;
            // The bank changes only when the stage changes or the base sprites were absent.
            // Otherwise only the pattern is reset.
            if(spritesMissing || this.currentTileSet != this.targetStage) {
               bankIndex = this.lookupStat(this.targetStage, 0, 0, 5);
               if(!this.bankLoaded[this.targetStage]) {
                  this.loadAnimationData(bankIndex);
                  this.bankLoaded[this.targetStage] = true;
               }

               this.selectAnimation(true, currentPattern);
               this.currentTileSet = this.targetStage;
            } else {
               this.selectAnimation(true, currentPattern);
            }

            this.exitRequested = true;
            this.stageSpritesChanged = true;
         } else if(currentPattern != 0) {
            currentPattern = 0;
            this.selectAnimation(true, currentPattern);
         }

         if(this.stageSpritesChanged) {
            this.selectHood(true, false);
         }
      }

      if(randomized) {
         // After a random load, currentItem is -1, so shouldSwitchStage skips its currentItem
         // branch.
         this.currentItem = -1;
      }

      ++this.loadPhase;
      // After phase 1 the load is complete: the loading flag and the message are cleared.
      if(this.loadPhase >= 2) {
         this.loadPhase = 0;
         this.loading = false;
         this.showMessage(null);
         this.exitRequested = true;
      }

   }

   private boolean shouldSwitchStage() {
      // If the current stage is already nextStage, a switch happens only at menuId 57, when the
      // stage flag is not set and any of the row, tile set or column is non-zero. It then resets
      // them to 0.
      if(this.baseSprites != null && this.currentTileSet == nextStage) {
         if(this.menuId == 57 && !this.isOptionOwned(nextStage, 0, 0) && (cellRow > 0 || partLevelTwo > 0 || cellColumn > 0)) {
            this.requestStage(nextStage, 0, 0, 0);
            return true;
         }
      } else {
         if(this.currentItem >= 0) {
            if(nextStage >= 0 && (this.isOptionOwned(nextStage, 0, 0) || nextStage == this.currentItem)) {
               this.requestStage(nextStage, this.getEquippedOption(nextStage, 1), this.getEquippedOption(nextStage, 2), this.getEquippedOption(nextStage, 3));
            } else {
               this.requestStage(nextStage, 0, 0, 0);
            }

            return true;
         }

         // With sprites present and no next stage chosen, nothing is switched.
         if(this.baseSprites != null && nextStage < 0) {
            return false;
         }

         this.requestStage(nextStage, 0, 0, 0);
         return true;
      }

      return false;
   }

   /**
    * Preloads the next stage over four calls, sharing loadPhase with advanceLoad. Phase 3 sets
    * stageReady and resets loadPhase without incrementing it.
    */
   private void prepareNextStage() {
      switch(this.loadPhase) {
         case 0:
            // The stage moves ahead by 1 or 2 and wraps at carCount. With carCount 3, stage 2 + 2
            // becomes 1, so the stage always changes.
            nextStage += this.nextRandomBits(1) + 1;
            if(nextStage >= this.carCount) {
               nextStage -= this.carCount;
            }

            nextBank = this.lookupStat(nextStage, 0, 0, 5);
            byte currentCell = this.cellMap[this.currentItem * 12 + cellRow];

            // The row steps forward by 0 to 7 and wraps at 12 until its cell differs from the
            // current one. The loop never ends if every row of nextStage has the current cell
            // value.
            do {
               nextRow = cellRow + this.nextRandomBits(3);
               if(nextRow >= 12) {
                  nextRow -= 12;
               }
            } while(this.cellMap[nextStage * 12 + nextRow] == currentCell);

            if(this.tournament && this.heightRound) {
               this.tailSprite = this.loadSpritesWithPalette(5136, this.loadResource(5168 + this.cellMap[nextStage * 12 + nextRow] - 1))[0];
            }

            nextTileSet = this.nextRandomBits(3);
            if(nextTileSet >= 8) {
               nextTileSet -= 8;
            }

            nextColumn = this.nextRandomBits(3);
            if(nextColumn >= 5) {
               nextColumn -= 5;
            }

            if(this.blinkFlags != null) {
               // Only blink flags from index 4 upward are cleared; the first four keep their
               // state.
               for(int index = this.blinkFlags.length - 1; index >= 4; --index) {
                  this.blinkFlags[index] = false;
               }
            }
            break;
         case 1:
            int spriteId = this.lookupStat(nextStage, 0, 0, 3);
            byte[] columnColors = this.loadResource(this.lookupStat(nextStage, 3, nextColumn, 4));
            byte[] rowColors = this.loadResource(this.lookupStat(nextStage, 1, nextRow, 4));
            // Uses the same palette mixing as advanceLoad, but fills altSprites for the next
            // stage.
            System.arraycopy(columnColors, 0, rowColors, 0, 48);
            BaseCanvas.preparePalette(rowColors);
            this.altSprites = null;
            this.altSprites = this.loadSpritesWithPalette(spriteId, rowColors);
            if(!this.bankLoaded[nextStage]) {
               this.loadAnimationData(nextBank);
               this.bankLoaded[nextStage] = true;
            }
            break;
         case 2:
            this.iconSprites = null;
            this.iconSprites = this.loadSprites(this.lookupStat(nextStage, 2, nextTileSet, 3));
            int animationId = this.lookupStat(nextStage, 2, nextTileSet, 5);
            if(!this.tileSetLoaded[nextTileSet]) {
               this.loadAnimationData(animationId);
               this.tileSetLoaded[nextTileSet] = true;
            }

            this.setAnimation(3, animationId, 0);
            this.selectHood(false, false);
            break;
         case 3:
            this.stageReady = true;
            this.loadPhase = 0;
            return;
      }

      ++this.loadPhase;
   }

   /**
    * Drops all stage data, then reloads the menu assets loaded in state 4.
    */
   private void releaseStageResources() {
      if(this.drawEnabled || this.dirtyFlags != null) {
         this.drawEnabled = false;
         this.boardCoords = null;
         this.lineList = null;
         this.spriteKinds = null;
         this.dirtyFlags = null;
         this.hookRect = null;
         this.patternTable = null;
         this.hookPoint = null;
      }

      this.game.releaseSound(0);
      this.game.releaseSound(1);
      this.game.releaseSound(2);
      this.game.releaseSound(3);
      this.layerEnabled = null;
      this.objectKinds = null;
      this.objectX = null;
      this.objectY = null;
      this.frameRects = null;
      this.palette = null;
      this.stepCounts = null;
      this.stepWidths = null;
      this.colorMap = null;
      this.lineStarts = null;
      this.lineEnds = null;
      this.curveA = null;
      this.curveB = null;
      this.curveC = null;
      this.sectionDone = null;
      this.laneCenters = null;
      this.iconSprites = null;
      this.altSprites = null;
      this.stageReady = false;
      this.hudSprites = null;
      this.rampOverlays = null;
      this.bumpers = null;
      this.gaugeSprites = null;
      this.cabinSprites = null;
      carSprites = null;
      this.hatchSprites = null;
      this.bodySprites = null;
      this.flameSprites = null;
      this.buttonSprites = null;
      this.frontSprites = null;
      this.frontWheelSprites = null;
      this.background = null;
      this.layerSprites = null;
      this.hoodSprites = null;
      this.blinkFlags = null;
      this.dashSprites = null;
      this.altars = null;
      this.cursorSprites = null;
      this.frameSprites = null;
      this.gaugeMarker = null;
      this.tailSprite = null;
      this.resetAnimations(0);
      this.setViewport(-1, -1);
      // The cache is cleared before anything is reloaded, so the reloads below are not lost.
      this.clearCache();
      this.backdrop = this.loadImage(1038);
      this.spoilerSprites = this.loadSprites(1032);
      this.decalSprites = this.loadSprites(1031);
      this.loadAnimationData(1025);
      this.loadAnimationData(1024);
      this.setAnimation(4, 1025, 0);
      this.setAnimation(5, 1024, 0);
      // The loaded flags are reset, then only the current tile set and bank are reloaded and
      // marked, so later loads of other stages fetch their data again.
      this.bankLoaded = new boolean[this.carCount];
      this.tileSetLoaded = new boolean[8];
      int animationId = this.lookupStat(this.currentTileSet, 2, partLevelTwo, 5);
      this.loadAnimationData(animationId);
      this.tileSetLoaded[partLevelTwo] = true;
      this.loadAnimationData(bankIndex);
      this.bankLoaded[this.currentTileSet] = true;
      currentPattern = 0;
      this.selectAnimation(true, currentPattern);
      this.setAnimation(1, animationId, 0);
      this.selectHood(true, false);
      System.gc();
   }

   private void splitCellIndex(int cellIndex) {
      // Each cell spans 48 index units, and there are 12 cells per row. For example, 1000 gives
      // cell 20, so heightFeet is 1 and heightInches is 8.
      int cell = cellIndex / 48;
      this.heightFeet = cell / 12;
      this.heightInches = cell - this.heightFeet * 12;
   }

   /**
    * Slot 0 shows the current stage and slot 2 shows the next stage. Rows 6 and above use patterns
    * offset by 29.
    */
   private void selectAnimation(boolean current, int pattern) {
      int slot = 0;
      int bank = bankIndex;
      if(!current) {
         slot = 2;
         bank = nextBank;
         if(nextRow >= 6) {
            pattern += 29;
         }
      } else if(cellRow >= 6) {
         pattern += 29;
      }

      this.setAnimation(slot, bank, pattern);
   }

   private void updateBannerTimer() {
      // The banner counts down by twice frameDelta per call and does nothing while loading.
      if(this.bannerTimer > 0 && !this.loading) {
         this.needsRedraw = true;
         this.bannerTimer -= frameDelta << 1;
         // When a stage switch starts at or below 512, the timer is held at 512. The countdown
         // then resumes after the load finishes.
         if(this.bannerTimer <= 512 && this.shouldSwitchStage()) {
            this.bannerTimer = 512;
            return;
         }

         // The timer is clamped at 0, because the subtraction can overshoot.
         if(this.bannerTimer < 0) {
            this.bannerTimer = 0;
         }

         this.exitRequested = true;
      }

   }

    /**
     * One frame of the game: takes the frame time, reads keys and timers, then runs the handler
     * for screenState. Handlers that change state mostly return at once, so the new state starts
     * on the next frame.
     */
    public final void updateGame() {
        frameDelta = super.frameTime;
        // Caps one race step at 120 ms so a long stall cannot move the race far in one frame.
        // State 17 runs the same race code without the cap.
        if (screenState == 8 && frameDelta > 120) {
            frameDelta = 120;
        }
        if (cheatsEnabled && cheatTimer > 0) {
            // Counts down only in auto play and is clamped at 0, with one redraw when it gets
            // there.
            cheatTimer -= frameDelta;
            if (cheatTimer < 0) {
                cheatTimer = 0;
                needsRedraw = true;
            }
        }
        updateKeyFlags();
        updateMessage();
        // Refreshes the front car once, then clears the request so it acts on one frame only.
        if (resetRequested) {
            selectHood(true, true);
            animate(0, frameDelta);
            resetRequested = false;
        }
        if (loading) {
            advanceLoad();
        }
        switch (screenState) {
            case 0:
                // The first frame only sets up the splash and returns, so the countdown starts on
                // the next frame.
                if (!phaseStarted) {
                    nextState = 1;
                    loadStep = 0;
                    needsRedraw = true;
                    delayMillis = 2000;
                    phaseStarted = true;
                    backgroundImage = loadImage(1041);
                    return;
                }
                delayMillis -= frameDelta;
                // runLoadStep is evaluated first so loading advances every frame. The splash
                // leaves only when loading is done and at least 2000 ms have passed.
                if (runLoadStep() && delayMillis <= 0) {
                    delayMillis = 0;
                    phaseStarted = false;
                    screenState = nextState;
                    backgroundImage = null;
                    return;
                }
                break;
            case 2:
                // Skip or the end of the delay closes the banner. Without phaseStarted, state 2
                // falls into the setup below.
                if (phaseStarted) {
                    delayMillis -= frameDelta;
                    if (!anyPressed && delayMillis > 0) {
                        break;
                    }
                    backgroundImage = null;
                    screenState = nextState;
                    setAnimation(24, 2048, 1);
                    delayMillis = 0;
                    phaseStarted = false;
                    bannerTimer = 512;
                    return;
                }
                // falls through
            case 1:
                if (!phaseStarted) {
                    if (screenState == 1) {
                        nextState = 3;
                        soundMode = 0;
                        setPhase(44);
                        bannerSprites = loadSprites(2051);
                        loadAnimationData(2049);
                        setAnimation(24, 2049, 0);
                    } else if (screenState == 2) {
                        nextState = 3;
                        backgroundImage = null;
                        bannerSprites = loadSprites(2050);
                        loadAnimationData(2048);
                        setAnimation(24, 2048, 0);
                    }
                    needsRedraw = true;
                    delayMillis = 2000;
                    phaseStarted = true;
                    return;
                }
                delayMillis -= frameDelta;
                if (screenState == 1) {
                    needsRedraw = animate(24, frameDelta);
                }
                // Parsed as (state 2 and skip) or delay over, so a state-1 banner ends only when
                // its 2000 ms run out.
                if (screenState == 2 && anyPressed || delayMillis <= 0) {
                    delayMillis = 0;
                    phaseStarted = false;
                    backgroundImage = null;
                    bannerSprites = null;
                    screenState = nextState;
                    if (screenState == 2) {
                        playStateSound();
                        requestStage(currentItem, getEquippedOption(currentItem, 1), getEquippedOption(currentItem, 2), getEquippedOption(currentItem, 3));
                        nextStage = currentItem;
                        return;
                    }
                }
                break;
            case 3:
                {
                    // Menu 44 neither polls events nor shows notices.
                    if (menuId != 44) {
                        if (baseSprites == null) {
                            bannerTimer = 512;
                            nextStage = currentItem;
                        }
                        pollEvents();
                        if (!loading) {
                            // At most one notice per frame, in this order; the others wait for
                            // later frames.
                            if (newAward) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(getText(227)).append(" ").append(getText(228));
                                showMessage(buffer.toString());
                                newAward = false;
                                needsRedraw = true;
                                saveSettings();
                            } else if (newRecord) {
                                showMessage(getText(229));
                                newRecord = false;
                                needsRedraw = true;
                                saveSettings();
                            } else if (crossedLimit) {
                                showMessage(getText(247));
                                crossedLimit = false;
                                needsRedraw = true;
                            }
                        }
                    }
                    // While the banner plays, the slide timer is held at 512 and every frame is
                    // redrawn.
                    if (bannerSprites != null && !loading) {
                        if (!animate(24, frameDelta)) {
                            bannerSprites = null;
                            if (baseSprites != null) {
                                nextStage = currentItem;
                            }
                        }
                        needsRedraw = true;
                        bannerTimer = 512;
                    }
                    // The slide timer runs at twice real time, so going from 1024 to 512 takes 256
                    // ms. At or below 512 it is held there while shouldSwitchStage() returns true,
                    // and the rest of the frame, menu input included, is skipped.
                    if (bannerTimer > 0 && !loading && bannerSprites == null) {
                        exitRequested = true;
                        bannerTimer -= frameDelta << 1;
                        if (bannerTimer <= 512 && shouldSwitchStage()) {
                            bannerTimer = 512;
                            return;
                        }
                        if (bannerTimer < 0) {
                            bannerTimer = 0;
                        }
                    }
                    if (!hasMessage) {
                        menuCursor = 0;
                        // Menu 63 lists three rank rows plus a back entry.
                        if (menuId == 63) {
                            int i = 0;
                            menuItems = new int[4];
                            menuLabels = new String[4];
                            itemValues = new short[3];
                            int level = barSteps(carRank);
                            for (int row = 2; row >= 0; row--) {
                                menuItems[row] = packEntry(4, 16, row);
                                menuLabels[row] = getText(85 + row);
                                // Only even entries of indexOrder are read, giving required ranks
                                // 0, 2 and 4 for rows 0 to 2.
                                int required = indexOrder[row * 2 + 0];
                                if (level < required) {
                                    // locked entry, carrying the rank it needs
                                    menuItems[row] |= 0x40000000;
                                    // Bit 30 marks the row locked; bits 16 to 19 hold the needed
                                    // rank, kept to four bits by the mask.
                                    menuItems[row] |= (required & 0xf) << 16;
                                } else {
                                    for (int k = 5; k >= 0; k--) {
                                        // An unlocked row shows the sum of six counters, e.g.
                                        // levelIndex 1, row 2 adds bonusCounts[30] to [35]. The
                                        // sum is kept in a short.
                                        itemValues[row] += bonusCounts[(levelIndex * 3 + row) * 6 + k];
                                    }
                                }
                            }
                            String s = getText(84);
                            menuItems[3] = packEntry(0, 8, 0);
                            menuLabels[3] = s;
                            hasMessage = true;
                        } else if (menuId != 55 && menuId != 56 && menuId != 57) {
                            // Menus 58 to 62 list the parts of one category for the current car,
                            // and 55 to 57 list cars. Other menus come from parseEntries.
                            if (menuId >= 58 && menuId <= 62) {
                                int category;
                                int count;
                                if (menuId == 58) {
                                    category = 1;
                                    count = 12;
                                } else if (menuId == 59) {
                                    category = 2;
                                    count = 8;
                                } else if (menuId == 60) {
                                    category = 3;
                                    count = 5;
                                } else if (menuId == 61) {
                                    category = 4;
                                    count = 7;
                                } else if (menuId == 62) {
                                    category = 5;
                                    count = 6;
                                } else {
                                    category = 0;
                                    count = 0;
                                }
                                menuItems = new int[count + 1];
                                menuLabels = new String[count + 1];
                                itemValues = new short[count];
                                int installed = getEquippedOption(currentItem, category);
                                for (int slot = count - 1; slot >= 0; slot--) {
                                    // Category goes in the high nibble and slot in the low one, so
                                    // a category can hold at most 16 slots; the largest here has
                                    // 12.
                                    menuItems[slot] = packEntry(4, 26, (category << 4) + slot);
                                    menuLabels[slot] = getText(lookupStat(currentItem, category, slot, 2));
                                    if (isOptionOwned(currentItem, category, slot)) {
                                        if (slot == installed) {
                                            // Item values: -1 owned and installed, 0 owned,
                                            // otherwise the price. Prices are cast to short, so
                                            // values above 32767 wrap.
                                            itemValues[slot] = -1;
                                        } else {
                                            itemValues[slot] = 0;
                                        }
                                    } else {
                                        int price = lookupStat(currentItem, category, slot, 0);
                                        itemValues[slot] = (short) price;
                                        // In menus 61 and 62 a part past slot 1 stays locked until
                                        // the slot before it is owned. Slots 0 and 1 are never
                                        // locked this way.
                                        if ((menuId == 61 || menuId == 62) && slot > 1 && !isOptionOwned(currentItem, category, slot - 1)) {
                                            menuItems[slot] |= 0x40000000;
                                        }
                                    }
                                }
                                menuItems[count] = packEntry(0, 26, 0);
                                // Back label per category, e.g. category 3 uses text 40.
                                menuLabels[count] = getText(38 + (category - 1));
                                // The cursor starts on the installed part.
                                menuCursor = installed;
                                hasMessage = true;
                            } else {
                                parseEntries(menuId);
                            }
                        } else {
                            menuItems = new int[carCount + 1];
                            menuLabels = new String[carCount + 1];
                            itemValues = new short[carCount];
                            int group = 8;
                            if (menuId == 56) {
                                group = 26;
                            } else if (menuId == 57) {
                                group = 63;
                            }
                            for (int car = carCount - 1; car >= 0; car--) {
                                menuItems[car] = packEntry(4, group, car);
                                int textId = lookupStat(car, 0, 0, 2);
                                menuLabels[car] = getText(textId);
                                if (isOptionOwned(car, 0, 0)) {
                                    if (currentItem == car) {
                                        itemValues[car] = -1;
                                    } else {
                                        itemValues[car] = 0;
                                    }
                                } else if (menuId != 56) {
                                    int price = lookupStat(car, 0, 0, 0);
                                    itemValues[car] = (short) price;
                                } else {
                                    // In menu 56 unowned cars get no price; bits 24 and 23 of
                                    // their entry are toggled instead.
                                    menuItems[car] ^= 0x1000000;
                                    menuItems[car] ^= 0x800000;
                                }
                            }
                            // Back target 0 in menu 57, else 8. Its label is 37 in menu 56, else
                            // 35.
                            menuItems[carCount] = packEntry(0, menuId == 57 ? 0 : 8, 0);
                            menuLabels[carCount] = getText(menuId == 56 ? 37 : 35);
                            // The cursor is placed on the current car only when one is chosen.
                            if (currentItem >= 0) {
                                menuCursor = currentItem;
                            }
                            hasMessage = true;
                            // With no current car but some car or part state set, the preview
                            // slides in from 1024 showing car 0.
                            if (bannerTimer == 0 && currentItem < 0 && (currentTileSet != 0 || cellRow > 0 || partLevelTwo > 0 || cellColumn > 0)) {
                                bannerTimer = 1024;
                                nextStage = 0;
                            }
                        }
                        // Menus 44 and 23 are not lists; their last label becomes the screen text
                        // instead.
                        deferRepaint = menuId != 44 && menuId != 23;
                        compactEntries();
                        if (deferRepaint) {
                            int last = menuLabels.length - 1;
                            // The last entry is drawn upper case.
                            menuLabels[last] = menuLabels[last].toUpperCase();
                            centerOffset = 0;
                            // Menu 16 is shifted by one while fewer than 5 rides are done.
                            if (menuId == 16 && turnSpeed < 5) {
                                centerOffset = 1;
                            }
                            if (baseSprites != null && nextStage >= 0 && currentItem >= 0) {
                                // While the slide is above 512 the shown car just follows the
                                // current one. A car other than currentTileSet restarts the slide
                                // at 1024; the same car with changed parts only reloads the parts.
                                if (bannerTimer > 512) {
                                    nextStage = currentItem;
                                } else if (currentItem != currentTileSet) {
                                    bannerTimer = 1024;
                                    nextStage = currentItem;
                                } else if (currentTileSet != currentItem) {
                                    bannerTimer = 1024;
                                    nextStage = currentItem;
                                } else if (cellRow != getEquippedOption(currentItem, 1) || partLevelTwo != getEquippedOption(currentItem, 2) || cellColumn != getEquippedOption(currentItem, 3)) {
                                    requestStage(currentItem, getEquippedOption(currentItem, 1), getEquippedOption(currentItem, 2), getEquippedOption(currentItem, 3));
                                }
                            }
                        } else {
                            setScreenText(menuLabels[menuLabels.length - 1]);
                        }
                        needsRedraw = true;
                    }
                    // Menu input is ignored while the banner plays.
                    if (bannerSprites == null) {
                        processCommand();
                    }
                    animate(4, frameDelta);
                    animate(5, frameDelta);
                    return;
                }
            case 7:
                if (runLoadStep()) {
                    if (!briefingReady) {
                        briefingReady = true;
                        if (currentScore < contentHeight) {
                            selectFont(32);
                            // If the text fits within 246 - lineHeight, the view grows to that
                            // height and scrolling is turned off. For example, lineHeight 20 gives
                            // 226.
                            int limit = 246 - lineHeight;
                            if (contentHeight <= limit) {
                                currentScore = limit;
                                clipEnabled = false;
                            }
                        }
                        needsRedraw = true;
                    }
                    if (clipEnabled) {
                        if (downHeld) {
                            startScroll(false, 10);
                            updateScroll();
                            needsRedraw = true;
                        } else if (upHeld) {
                            startScroll(true, 10);
                            updateScroll();
                            needsRedraw = true;
                        }
                    }
                    // The race starts on fire, or at once when cooldown is not negative. States
                    // that come back here for a restart set cooldown to 0 and briefingReady to true.
                    if (!firePressed && cooldown < 0) {
                        break;
                    }
                    // start the race
                    briefingReady = false;
                    cooldown = 0;
                    screenState = 8;
                    needsRedraw = true;
                    currentPattern = 0;
                    // The front car starts at x 45, or at 75 in a height round with one car and
                    // outside a tournament.
                    frontX = 45;
                    if (heightRound && !boostActive && !tournament) {
                        frontX += 30;
                    }
                    // Cars are placed by their bottom edge: the front car at y 182, the second at
                    // 214.
                    baseY = 182 - carHeight;
                    selectAnimation(true, currentPattern);
                    gameOver = false;
                    roundDecided = false;
                    aboveCar = false;
                    crashing = false;
                    bottomX = 95;
                    bottomY = 214 - carHeight;
                    lapX = 0;
                    lapY = 0;
                    if (!tournament && !heightRound) {
                        blinkIndex = 0;
                        setAnimation(7, 5127, blinkIndex);
                    } else {
                        blinkIndex = 0;
                        setAnimation(7, 5125, blinkIndex);
                    }
                    gearLevel = 2;
                    // Shifts bind looser than +, so this is ((2 * gearLevel + 1) << 9) >> 1, i.e.
                    // (2 * gearLevel + 1) * 256. With gearLevel 2 that is 1280, and score >> 8
                    // later gives 5.
                    score = (gearLevel << 1) + 1 << 9 >> 1;
                    setAnimation(12, 5126, gearLevel);
                    // Four blink flags for one car, eight when a second car runs or in a
                    // tournament.
                    if (!boostActive && !tournament) {
                        blinkFlags = new boolean[4];
                    } else {
                        // A tournament turns off scrollStopped, boost, height and beat rounds, so the
                        // rest of the setup sees a plain race.
                        if (tournament) {
                            scrollStopped = false;
                            boostActive = false;
                            heightRound = false;
                            beatRound = false;
                            unloadResource(3146);
                            Object o = null;
                        }
                        lastKey = 0;
                        selectAnimation(false, lastKey);
                        blinkFlags = new boolean[8];
                    }
                    flashTimer = 0;
                    bonusTotal = 0;
                    newRecord = false;
                    newAward = false;
                    bonusActive = false;
                    levelNumber = 0;
                    pendingMoney = 0;
                    hornTimer = 2000;
                    bonusCombo = 0;
                    bonusTimerLeft = 0;
                    ratingHistory = 0;
                    dustPattern = new byte[6];
                    bodyData = new byte[14];
                    dustHead = 13;
                    this.dustInterval = 325;
                    dustPhase = 0;
                    bonusTimer = 0;
                    bestRun = 0;
                    bodyOffset = 0;
                    bannerShown = false;
                    missed = false;
                    seedValue = nextRandomBits(2);
                    playStateSound();
                    if (heightRound) {
                        initJumpState(playerJumpState, baseLevel);
                        if (boostActive) {
                            // The second car uses the harder of contestDifficulty and baseLevel.
                            initJumpState(rivalJumpState, Math.max(contestDifficulty, baseLevel));
                        }
                    }
                    messageTimer = 0;
                    if (!tournament) {
                        showMessage(getText(149));
                        messageTimer = 0;
                    } else {
                        showMessage(null);
                    }
                    statusText = null;
                    roundWon = false;
                    centerLane = false;
                    selectedLane = -1;
                    leverPos = 6;
                    comboStep = leverPos;
                    armPos = 6;
                    armTarget = armPos;
                    delayMillis = 3000;
                    lapTimer = 0;
                    bounceCount = 0;
                    holdCounter = 0;
                    effectLevelA = 0;
                    effectLevelB = 0;
                    minWidth = 0;
                    heightFeet = 0;
                    heightInches = 0;
                    drawEnabled = false;
                    needsRedraw = true;
                    return;
                }
                // Clearing briefingReady while loading makes the layout step above run again once
                // loading completes.
                briefingReady = false;
                return;
            case 17:
                if (firePressed) {
                    if (newRecord || newAward) {
                        newRecord = false;
                        newAward = false;
                        saveSettings();
                    }
                    if (!newRecord && !newAward) {
                        if (canContinue) {
                            setupRound();
                        } else {
                            screenState = 9;
                            setScreenText(getText(217));
                        }
                        game.reset();
                        cooldown = 0;
                        return;
                    }
                    cooldown = 6000;
                }
                // falls through
            case 8:
                // Only a running race (state 8) opens the pause menu; state 17 shares the code
                // below without it.
                if (screenState == 8 && (softRightPressed || clearPressed || starPressed)) {
                    parseEntries(37);
                    compactEntries();
                    screenState = 15;
                    needsRedraw = true;
                    return;
                }
                updateCar();
                if (!scrollStopped) {
                    updateLever(true, scrollStep);
                    if (boostActive) {
                        updateLever(false, scrollStep);
                    }
                }
                if (!heightRound) {
                    updateArmPositions(true);
                    if (boostActive) {
                        updateArmPositions(false);
                    }
                }
                if (effectLevelA > 0) {
                    if (drawEnabled) {
                        dirtyFlags[3] = true;
                        // Before the effect advances, its old bounds go into region 3 so the area
                        // it leaves is redrawn. After animate, the new bounds are merged in, so
                        // region 3 covers both frames.
                        getAnimationBounds(altars, 13, frontOffsetX, baseY, 0, frontFrameBuffer);
                        if (effectLevelA == 3) {
                            // Level 3 adds a second piece one sprite width to the right, merged
                            // into the same rectangle.
                            getAnimationBounds(altars, 13, frontOffsetX + baseSprites[1].width, baseY, 2, panelRectSaved);
                            mergeRects(frontFrameBuffer, 0, panelRectSaved, 0);
                        }
                        System.arraycopy(frontFrameBuffer, 0, boardCoords, 12, 4);
                    }
                    if (!animate(13, frameDelta)) {
                        effectLevelA = 0;
                    }
                    if (drawEnabled && effectLevelA > 0) {
                        getAnimationBounds(altars, 13, frontOffsetX, baseY, 0, frontFrameBuffer);
                        if (effectLevelA == 3) {
                            getAnimationBounds(altars, 13, frontOffsetX + baseSprites[1].width, baseY, 2, panelRectSaved);
                            mergeRects(frontFrameBuffer, 0, panelRectSaved, 0);
                        }
                        mergeRects(boardCoords, 12, frontFrameBuffer, 0);
                    }
                }
                if (effectLevelB > 0) {
                    if (drawEnabled) {
                        dirtyFlags[5] = true;
                        // Same two-step dirty rectangle as the front effect, for the second effect
                        // in region 5.
                        getAnimationBounds(altars, 14, markerY, bottomY, 0, frontFrameBuffer);
                        if (effectLevelB == 3) {
                            getAnimationBounds(altars, 14, markerY + this.altSprites[1].width, bottomY, 2, panelRectSaved);
                            mergeRects(frontFrameBuffer, 0, panelRectSaved, 0);
                        }
                        System.arraycopy(frontFrameBuffer, 0, boardCoords, 20, 4);
                    }
                    if (!animate(14, frameDelta)) {
                        effectLevelB = 0;
                    }
                    if (drawEnabled && effectLevelB > 0) {
                        getAnimationBounds(altars, 14, markerY, bottomY, 0, frontFrameBuffer);
                        if (effectLevelB == 3) {
                            getAnimationBounds(altars, 14, markerY + this.altSprites[1].width, bottomY, 2, panelRectSaved);
                            mergeRects(frontFrameBuffer, 0, panelRectSaved, 0);
                        }
                        mergeRects(boardCoords, 20, frontFrameBuffer, 0);
                    }
                }
                if (pendingMoney > 0) {
                    // The pending amount counts into levelNumber at frameDelta / 8 per frame, e.g. 15
                    // for a 120 ms frame. Frames under 8 ms add nothing, and the last step adds
                    // the exact remainder.
                    int step = frameDelta >> 3;
                    if (pendingMoney > step) {
                        levelNumber += step;
                        pendingMoney -= step;
                    } else {
                        levelNumber += pendingMoney;
                        pendingMoney = 0;
                    }
                    if (drawEnabled) {
                        selectFont(48);
                        StringBuffer buffer = new StringBuffer();
                        buffer.append(levelNumber);
                        int width;
                        // The score box grows leftwards from the right edge at x 240 and never
                        // shrinks. For example, 4 digits with text 155 at 8 pixels gives width 50
                        // at x 190.
                        if ((width = (buffer.length() + 1) * textWidth(getText(155)) + 10) > boardCoords[2]) {
                            boardCoords[0] = 240 - width;
                            boardCoords[2] = width;
                        }
                        dirtyFlags[0] = true;
                    }
                }
                // While a notice waits in state 17, only animations run. Lanes repeat when
                // autoRepeat or rearPending is set.
                if (screenState == 17) {
                    if (!scrollStopped) {
                        selectHood(true, true);
                        if (!animate(0, frameDelta) && autoRepeat) {
                            setLane(true, false, currentPattern);
                        }
                        if (boostActive) {
                            selectHood(false, true);
                            if (!animate(2, frameDelta) && rearPending) {
                                setLane(false, false, lastKey);
                            }
                        }
                    } else {
                        int partAnim = lookupStat(currentItem, 2, partLevelTwo, 3);
                        // A frozen car still updates its frame in a tournament when its part
                        // animation is 3092 or 3093.
                        if (tournament && (partAnim == 3092 || partAnim == 3093)) {
                            selectHood(true, true);
                        }
                        animate(0, frameDelta);
                        if (boostActive) {
                            animate(2, frameDelta);
                        }
                    }
                    updateSpriteRects();
                    updateDust();
                    return;
                }
                // The round runs until a crash or roundDecided, and in a tournament roundDecided
                // does not end it. Mode order: tournament, height, beat, hop, free ride.
                if (!crashing && (tournament || !roundDecided)) {
                    pollEvents();
                    if (tournament) {
                        updateGameState(ratingValue);
                    } else if (heightRound) {
                        updateRace(hoodType);
                    } else if (beatRound) {
                        checkRoundResult(bottomOffset, boardSize, bounceLevel);
                    } else if (hopRound) {
                        checkAltRoundResult(bottomOffset, boardSize, bounceLevel);
                    } else {
                        updateFreePlay();
                    }
                    updateEngine();
                    updateSpriteRects();
                    updateDust();
                    break;
                }
                // the round is over
                if (bonusTimerLeft > 0) {
                    setAnimation(15, 5121, 2);
                    bonusTimerLeft = -1;
                } else if (bonusTimerLeft < 0 && !animate(15, frameDelta)) {
                    bonusTimerLeft = 0;
                }
                if (!scrollStopped) {
                    selectHood(true, true);
                    if (!animate(0, frameDelta) && autoRepeat) {
                        setLane(true, false, currentPattern);
                    }
                    if (boostActive) {
                        selectHood(false, true);
                        if (!animate(2, frameDelta) && rearPending) {
                            setLane(false, false, lastKey);
                        }
                    }
                } else if (heightRound) {
                    int partAnim = lookupStat(currentItem, 2, partLevelTwo, 3);
                    if (tournament && (partAnim == 3092 || partAnim == 3093)) {
                        selectHood(true, true);
                    }
                    animate(0, frameDelta);
                    // In a height round the frozen car follows its track until playerJumpState[6]
                    // turns negative, then takes its end pose.
                    if (playerJumpState[6] >= 0) {
                        updateTrack(playerJumpState, true);
                        if (playerJumpState[6] < 0) {
                            if (autoRelease && !tournament && !boostActive) {
                                // Pose 0 only for a single car with autoRelease outside a
                                // tournament. Otherwise 27 after a win and 28 after a loss; the
                                // rear car gets the other pose.
                                currentPattern = 0;
                            } else {
                                currentPattern = roundWon ? WIN_POSE : LOSE_POSE;
                                playerJumpState[2] = 0;
                                bounceCount = 0;
                            }
                            selectAnimation(true, currentPattern);
                        }
                    }
                    if (boostActive) {
                        animate(2, frameDelta);
                        if (rivalJumpState[6] >= 0) {
                            updateTrack(rivalJumpState, false);
                            if (rivalJumpState[6] < 0) {
                                lastKey = roundWon ? LOSE_POSE : WIN_POSE;
                                holdCounter = 0;
                                selectAnimation(false, lastKey);
                            }
                        }
                    }
                }
                // hornTimer is set to 2000 at race start and counted down only on this round-over
                // path. So the test holds on the first round-over frame, which plays the end sound
                // once and picks the end poses.
                if (hornTimer == 2000) {
                    if (roundWon) {
                        playSound(1, 8);
                    } else {
                        playSound(1, 9);
                    }
                    // In a height round the end pose is set here only if the track has already
                    // finished; otherwise the track branch above sets it.
                    if (!heightRound || playerJumpState[6] < 0) {
                        if (autoRelease && !tournament && !boostActive) {
                            currentPattern = 0;
                        } else {
                            currentPattern = roundWon ? WIN_POSE : LOSE_POSE;
                            bounceCount = 0;
                            if (heightRound) {
                                playerJumpState[2] = 0;
                            }
                        }
                        selectAnimation(true, currentPattern);
                    }
                    if (boostActive && (!heightRound || rivalJumpState[6] < 0)) {
                        lastKey = roundWon ? LOSE_POSE : WIN_POSE;
                        holdCounter = 0;
                        selectAnimation(false, lastKey);
                    }
                }
                hornTimer -= frameDelta;
                if (hornTimer <= 0 && firePressed) {
                    hornTimer = 0;
                    showMessage(null);
                    canContinue = false;
                    // Notice flags are cleared before advanceTurns and settleRound, so the check
                    // below sees only notices set by the calls in between.
                    newAward = false;
                    newRecord = false;
                    crossedLimit = false;
                    hasFlash = false;
                    hasAlert = false;
                    if (autoRelease || roundWon) {
                        // score >> 8 is passed as the turn count, e.g. 1280 gives 5.
                        advanceTurns(score >> 8);
                        settleRound();
                    }
                    if (!newAward && !newRecord) {
                        if (canContinue) {
                            setupRound();
                        } else {
                            screenState = 9;
                            setScreenText(getText(217));
                        }
                        game.reset();
                    } else {
                        // With a notice raised, state 17 shows it. The front car switches to pose
                        // 27, and a rear car in pose 27 goes back to 0.
                        screenState = 17;
                        needsRedraw = true;
                        if (currentPattern != WIN_POSE) {
                            currentPattern = WIN_POSE;
                            selectAnimation(true, currentPattern);
                        }
                        if (boostActive && lastKey == WIN_POSE) {
                            lastKey = 0;
                            selectAnimation(false, lastKey);
                        }
                    }
                }
                updateSpriteRects();
                updateDust();
                return;
            case 9:
                // Runs on the first result frame to clear race flags and messages.
                if (roundDecided || crashing) {
                    roundDecided = false;
                    crashing = false;
                    needsRedraw = true;
                    panelY = 0;
                    newAward = false;
                    newRecord = false;
                    showMessage(null);
                    crossedLimit = false;
                    // Halves after subtracting bodyOffset, never below 0: gearLevel 2 with
                    // bodyOffset 1 gives (4 - 1) >> 1 = 1.
                    gearLevel = Math.max((gearLevel << 1) - bodyOffset, 0) >> 1;
                }
                if (panelY == 4 && pendingMoney > 0) {
                    // Transfer speed doubles per 1024 pending, up to 32 times. For example, 3000
                    // pending gives frameDelta << 2, which is 480 for a 120 ms frame.
                    int step = frameDelta << Math.min(pendingMoney >> 10, 5);
                    if (pendingMoney > step) {
                        pendingMoney -= step;
                        bankTotal += step;
                    } else {
                        bankTotal += pendingMoney;
                        pendingMoney = 0;
                    }
                    needsRedraw = true;
                } else if (panelY == 6 && panelWidth > 0) {
                    // Car value fills at frameDelta / 16 per frame, capped at 1024. Reaching the
                    // cap drops the rest of panelWidth, and checkCarValueAward runs only on the
                    // frame that uses up the amount.
                    int step = frameDelta >> 4;
                    if (panelWidth > step) {
                        panelWidth -= step;
                        carSlotValues[currentItem] += step;
                    } else {
                        carSlotValues[currentItem] += panelWidth;
                        panelWidth = 0;
                        checkCarValueAward(currentItem);
                    }
                    if (carSlotValues[currentItem] > 1024) {
                        carSlotValues[currentItem] = 1024;
                        panelWidth = 0;
                    }
                    needsRedraw = true;
                } else {
                    delayMillis -= frameDelta;
                    if (delayMillis <= 0 && panelY < 7) {
                        updateBankTotals();
                        needsRedraw = true;
                    }
                }
                if (anyPressed) {
                    if (panelY < 7) {
                        // skip the rest of the result steps at once
                        while (panelY < 7) {
                            updateBankTotals();
                            if (pendingMoney > 0) {
                                bankTotal += pendingMoney;
                                pendingMoney = 0;
                            }
                            if (panelWidth > 0) {
                                carSlotValues[currentItem] += panelWidth;
                                if (carSlotValues[currentItem] > 1024) {
                                    carSlotValues[currentItem] = 1024;
                                }
                                panelWidth = 0;
                                checkCarValueAward(currentItem);
                            }
                        }
                        needsRedraw = true;
                        return;
                    }
                    // These checks sit inside the skip branch, so they act only while anyPressed is
                    // also set. Select or fire saves and returns to the menu. Back retries the
                    // race through state 7, except in won or autoRelease races.
                    if (!softLeftPressed && !firePressed) {
                        if (!softRightPressed && !clearPressed && !starPressed || roundWon || autoRelease) {
                            break;
                        }
                        screenState = 7;
                        cooldown = 0;
                        needsRedraw = false;
                        // needsRedraw false and briefingReady true let state 7 skip its layout and
                        // restart the race as soon as loading allows.
                        briefingReady = true;
                        return;
                    }
                    saveState();
                    if (newRecord || newAward) {
                        saveSettings();
                    }
                    nextState = 3;
                    hasMessage = false;
                    screenState = nextState;
                    if (screenState == 3) {
                        releaseStageResources();
                        playStateSound();
                        return;
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 10:
                if (clipEnabled) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!softLeftPressed && !firePressed) {
                    if (!softRightPressed && !clearPressed && !starPressed) {
                        break;
                    }
                    screenState = 3;
                    hasMessage = false;
                    return;
                }
                clearState(true);
                screenState = 3;
                hasMessage = false;
                return;
            case 11:
            case 19:
                if (screenState == 11) {
                    updateBannerTimer();
                }
                if (!softLeftPressed && !firePressed) {
                    if (!softRightPressed && !clearPressed && !starPressed) {
                        break;
                    }
                    if (screenState == 19) {
                        screenState = 15;
                        needsRedraw = true;
                        return;
                    }
                    screenState = 3;
                    hasMessage = false;
                    return;
                }
                // Select confirms the quit and ends the app. In state 19, back returns to the
                // pause menu instead.
                midlet.destroyApp(false);
                return;
            case 12:
            case 13:
            case 22:
                if (!softLeftPressed && !firePressed) {
                    if (!softRightPressed && !clearPressed && !starPressed) {
                        break;
                    }
                    screenState = 15;
                    needsRedraw = true;
                    return;
                }
                // State 22 restarts the race through state 7, the same way as a retry from the
                // results.
                if (screenState == 22) {
                    screenState = 7;
                    cooldown = 0;
                    needsRedraw = false;
                    briefingReady = true;
                    return;
                }
                showMessage(null);
                // On quit, progress is saved only for mode races that are won or autoRelease.
                if ((heightRound || beatRound || hopRound || tournament) && (autoRelease || roundWon)) {
                    settleRound();
                }
                if (screenState == 12) {
                    setPhase(0);
                }
                screenState = 3;
                releaseStageResources();
                hasMessage = false;
                playStateSound();
                return;
            case 14:
                updateBannerTimer();
                if (clipEnabled) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!softLeftPressed && !firePressed) {
                    if (!softRightPressed && !clearPressed && !starPressed) {
                        break;
                    }
                    screenState = 3;
                    needsRedraw = true;
                    return;
                }
                // cursorSlot 0 buys car highScore; otherwise it buys part highScore of
                // category cursorSlot for the current car.
                if (tryPurchase(cursorSlot == 0 ? highScore : currentItem, cursorSlot, highScore)) {
                    if (menuId != 55 && menuId != 57) {
                        if (menuId >= 58 || menuId <= 62) {
                            equipOption(currentItem, cursorSlot, highScore);
                        }
                    } else {
                        // A newly bought car starts with slot value 0.
                        carSlotValues[highScore] = 0;
                        startAt(highScore);
                    }
                    saveState();
                    if (menuId == 57) {
                        setPhase(63);
                    }
                    hasMessage = false;
                    screenState = 3;
                    return;
                }
                break;
            case 15:
                {
                    if (upPressed && menuCursor > 0) {
                        menuCursor--;
                        cursorMoved = true;
                        return;
                    }
                    // The cursor stops one short of the last entry.
                    if (downPressed && menuCursor < menuItems.length - 2) {
                        menuCursor++;
                        cursorMoved = true;
                        return;
                    }
                    if (!firePressed && !softLeftPressed) {
                        if (!softRightPressed && !clearPressed && !starPressed) {
                            break;
                        }
                        screenState = 8;
                        needsRedraw = true;
                        return;
                    }
                    int entry = menuItems[menuCursor];
                    // The low byte is the id and bits 25 to 29 the type. Type 1 passes the key on
                    // to processCommand. Type 7 resumes the race (id 132) or shows the restart
                    // page (id 135).
                    int id = entry & 0xff;
                    int type;
                    if ((type = entry >> 25 & 0x1f) != 0 && type != 8) {
                        if (type == 1) {
                            processCommand();
                            paused = true;
                            needsRedraw = false;
                            return;
                        }
                        if (type == 7) {
                            if (id == 132) {
                                screenState = 8;
                                needsRedraw = true;
                                return;
                            }
                            if (id == 135) {
                                screenState = 22;
                                needsRedraw = true;
                                showInstructions(305, (byte) 33);
                            }
                        }
                        return;
                    }
                    // Type 8 opens the quit confirmation. Ids 134 and 133 open their pages. An
                    // entry matching none keeps the state and opens text 0.
                    int textId = 0;
                    if (type == 8) {
                        screenState = 19;
                        textId = 129;
                    } else if (id == 134) {
                        screenState = 13;
                        textId = 172;
                    } else if (id == 133) {
                        screenState = 12;
                        textId = 130;
                    }
                    needsRedraw = true;
                    showInstructions(textId, (byte) 33);
                    return;
                }
            case 18:
                if (downHeld) {
                    startScroll(false, 10);
                    updateScroll();
                    needsRedraw = true;
                } else if (upHeld) {
                    startScroll(true, 10);
                    updateScroll();
                    needsRedraw = true;
                }
                if (!softRightPressed && !clearPressed && !starPressed) {
                    break;
                }
                screenState = 3;
                hasMessage = false;
                return;
            case 20:
            case 23:
                if (!softRightPressed && !clearPressed && !starPressed) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                        return;
                    }
                    if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                        return;
                    }
                    break;
                }
                screenState = 3;
                hasMessage = false;
                return;
            case 21:
                if (!softRightPressed && !clearPressed && !starPressed) {
                    if (rightPressed) {
                        if (cursorPosition < 2) {
                            cursorPosition++;
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (leftPressed) {
                        if (cursorPosition > 0) {
                            cursorPosition--;
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (upPressed) {
                        if (cursorIndex > 0) {
                            cursorIndex--;
                            if (cursorIndex < listTop) {
                                listTop = cursorIndex;
                            }
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    // The index runs from 0 to 12 and the position from 0 to 2.
                    if (downPressed && cursorIndex < 12) {
                        cursorIndex++;
                        // Keeps the cursor inside the window: with visibleRows 5 and listTop 0,
                        // moving to index 5 sets listTop to 1.
                        if (cursorIndex - listTop >= visibleRows) {
                            listTop = cursorIndex - visibleRows + 1;
                        }
                        needsRedraw = true;
                        return;
                    }
                    break;
                }
                // Leaving drops the grid sprites and fill flags.
                cueSprites = null;
                cellFilled = null;
                screenState = 3;
                hasMessage = false;
                return;
            case 24:
                updateBannerTimer();
                if (clipEnabled) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!softLeftPressed && !firePressed) {
                    if (!softRightPressed && !clearPressed && !starPressed) {
                        break;
                    }
                    setPhase(0);
                    screenState = 3;
                    return;
                }
                // Select opens menu 57 with dataLoaded set; back opens menu 0.
                setPhase(57);
                screenState = 3;
                dataLoaded = true;
                return;
            case 32:
                if (clipEnabled) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!softLeftPressed && !firePressed) {
                    break;
                }
                screenState = 9;
                setScreenText(getText(217));
                bannerSprites = null;
                return;
            case 33:
                updateBannerTimer();
                if (clipEnabled) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                // On this page clear also closes, alongside select and fire.
                if (!softLeftPressed && !firePressed && !starPressed) {
                    break;
                }
                screenState = 3;
                needsRedraw = true;
                return;
            case 34:
                if (clipEnabled) {
                    if (downHeld) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (upHeld) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!softRightPressed && !clearPressed && !starPressed) {
                    break;
                }
                screenState = 3;
                needsRedraw = true;
                return;
            default:
                break;
        }
    }

    /** Показывает сообщение; в меню слишком длинный текст разбивается на две строки. */
    private void showMessage(String text) {
        if (screenState == 8) {
            selectFont(48);
        }
        int hadNoMessage = titleText == null ? 1 : 0;
        boolean sameText = false;
        if (screenState == 8 && drawEnabled) {
            if (hadNoMessage == 0) {
                sameText = titleText.equals(text);
            }
            // Keeps the old titleText rectangle so that it can be merged with the new one below. The
            // redraw then clears the old text as well as drawing the new.
            System.arraycopy(boardCoords, 4, frontFrameBuffer, 0, 4);
        }
        dirty = false;
        int inMenu = screenState == 8 ? 1 : 0;
        if (text != null && inMenu != 0 && textWidth(text) > 216) {
            int split = text.lastIndexOf(32);
            text.length();
            int i2 = 0;
            titleText = null;
            messageLine2 = null;
            if (split > 0) {
                dirty = true;
                titleText = text.substring(0, split);
                messageLine2 = text.substring(split + 1);
            }
            // The index found in titleText is also valid in text, because titleText is always a prefix
            // of text. The loop stops when no space is left, so a line may still be wider than
            // 216.
            while (split > 0 && (textWidth(messageLine2) > 216 || textWidth(titleText) > 216)) {
                dirty = true;
                if ((split = titleText.lastIndexOf(32)) > 0) {
                    titleText = text.substring(0, split);
                    messageLine2 = text.substring(split + 1);
                }
            }
            if (!dirty) {
                titleText = text;
            }
        } else {
            titleText = text;
        }
        if (screenState == 8 && drawEnabled) {
            int changed = hadNoMessage == 0 && sameText ? 0 : 1;
            if (text == null) {
                dirtyFlags[1] = true;
            } else if (changed != 0) {
                int max;
                if (dirty) {
                    max = Math.max(textWidth(titleText), textWidth(messageLine2));
                    boardCoords[7] = (lineHeight << 1) + 4;
                } else {
                    max = textWidth(titleText);
                    boardCoords[7] = lineHeight + 4;
                }
                max += 10;
                // Centres a box 10 px wider than the text on the 240 px screen: text 100 gives x =
                // (240-110)>>1 = 65.
                boardCoords[4] = 240 - max >> 1;
                boardCoords[6] = max;
                mergeRects(boardCoords, 4, frontFrameBuffer, 0);
                dirtyFlags[1] = true;
            }
        }
        if (text == null) {
            messageTimer = 0;
            return;
        }
        // A null text clears the timer at once. Any other text stays for 1500 ms unless the caller
        // overrides it.
        messageTimer = 1500;
    }

    private void updateMessage() {
        if (screenState == 8 && drawEnabled) {
            selectFont(48);
            int width = 0;
            if (titleText != null) {
                if (dirty) {
                    width = Math.max(textWidth(titleText), textWidth(messageLine2));
                    boardCoords[7] = (lineHeight << 1) + 4;
                } else {
                    width = textWidth(titleText);
                    boardCoords[7] = lineHeight + 4;
                }
                width += 10;
            }
            // With no titleText the width is 0, which gives an empty box at x 120.
            boardCoords[4] = 240 - width >> 1;
            boardCoords[6] = width;
        }
        if (messageTimer > 0) {
            messageTimer -= frameDelta;
            if (messageTimer <= 0) {
                messageTimer = 0;
                titleText = null;
                if (screenState == 8 && drawEnabled) {
                    dirtyFlags[1] = true;
                }
                if (screenState == 3) {
                    exitRequested = true;
                }
            }
        }
    }

    private void setScreenText(String title) {
        selectFont(16);
        message = title.toUpperCase();
        // The title box is 40 px narrower than the text but never under 60 px.
        titleWidth = textWidth(message) - 40;
        titleWidth = Math.max(titleWidth, 60);
    }

    private void drawTitle(Graphics graphics) {
        int left = 240 - titleWidth >> 1;
        exits[6].draw(graphics, left, 10, 0);
        exits[7].draw(graphics, left, 10, 0);
        exits[8].draw(graphics, left, 10, 0);
        exits[6].draw(graphics, left + titleWidth, 10, 2);
        exits[7].draw(graphics, left + titleWidth, 10, 2);
        exits[8].draw(graphics, left + titleWidth, 10, 2);
        // Fills the middle one pixel column at a time between the two end caps.
        for (int i3 = titleWidth - 1; i3 >= 0; i3--) {
            exits[9].draw(graphics, left + i3, 10, 0);
        }
        selectFont(16);
        drawText(graphics, message, 120, 15, 17);
    }

    private void updateSpriteRects() {
        int count = 0;
        int offset = 0;
        int i2 = 0;
        if (drawEnabled) {
            count = spriteKinds.length;
            offset = dirtyFlags.length - count;
            if (flipped) {
                for (int k = count - 1; k >= 0; k--) {
                    byte kind = spriteKinds[k];
                    getAnimationBounds(layerSprites, 24 + kind, objectX[lineList[k]] - baseOffset, objectY[lineList[k]] - cameraY, 0, frontFrameBuffer);
                    // offset + k << 2 is (offset+k)*4, because + binds tighter than <<.
                    System.arraycopy(frontFrameBuffer, 0, boardCoords, offset + k << 2, 4);
                }
            } else {
                for (int k = count - 1; k >= 0; k--) {
                    byte kind = spriteKinds[k];
                    System.arraycopy(frameRects, kind << 2, boardCoords, offset + k << 2, 4);
                    boardCoords[offset + k << 2] += objectX[lineList[k]] - baseOffset;
                    boardCoords[(offset + k << 2) + 1] += objectY[lineList[k]] - cameraY;
                }
            }
        }
        boolean flip;
        boolean changedGlobal;
        if ((flip = (crashing || !tournament && roundDecided) && roundWon || gearLevel == 7 || newAward) == flipped) {
            // This first pass stores the bounds for the current flip state. When the state
            // changes, the second pass merges them with the new bounds so the redraw covers both
            // frames.
            for (int part = 5; part >= 0; part--) {
                if (layerEnabled[part]) {
                    animate(24 + part, frameDelta);
                }
            }
            changedGlobal = flipped;
        } else {
            flipped = flip;
            for (int part = 5; part >= 0; part--) {
                if (layerEnabled[part]) {
                    // Each part has a normal and a flipped frame: part 3 flipped uses frame 7.
                    setAnimation(24 + part, 4096, 0 + (part << 1) + (flipped ? 1 : 0));
                }
            }
            changedGlobal = true;
        }
        if (drawEnabled && changedGlobal) {
            if (flipped) {
                for (int k = count - 1; k >= 0; k--) {
                    byte kind = spriteKinds[k];
                    getAnimationBounds(layerSprites, 24 + kind, objectX[lineList[k]] - baseOffset, objectY[lineList[k]] - cameraY, 0, frontFrameBuffer);
                    mergeRects(boardCoords, offset + k << 2, frontFrameBuffer, 0);
                    dirtyFlags[offset + k] = true;
                }
                return;
            }
            for (int k = count - 1; k >= 0; k--) {
                byte kind = spriteKinds[k];
                System.arraycopy(frameRects, kind << 2, frontFrameBuffer, 0, 4);
                frontFrameBuffer[0] += objectX[lineList[k]] - baseOffset;
                frontFrameBuffer[1] += objectY[lineList[k]] - cameraY;
                mergeRects(boardCoords, offset + k << 2, frontFrameBuffer, 0);
                dirtyFlags[offset + k] = true;
            }
        }
    }

    private void updateEngine() {
        if (!heightRound && !tournament) {
            if (bonusCombo > 80) {
                bonusCombo = 80;
            }
            int frame = bonusCombo >> 3;
            if (bonusTimerLeft > 0) {
                // This is bonusTimerLeft >> 10, so 2048 gives frame 2. The bonusCombo is clamped to
                // 80 above, so its frame is at most 10.
                frame = bonusTimerLeft >> 7 >> 3;
            }
            frame += 0;
            if (frame != blinkIndex) {
                blinkIndex = frame;
                setAnimation(7, 5127, blinkIndex);
                engineDirty = true;
            }
        }
        // score 1536 gives gear 3. The animation is reset and gearDirty raised only when the gear
        // changes.
        int gear = score >> 9;
        gear += 0;
        if (gear != gearLevel) {
            gearLevel = gear;
            setAnimation(12, 5126, gearLevel);
            gearDirty = true;
        }
    }

    private void updateArmPositions(boolean left) {
        boolean shouldExtend;
        int offset;
        int i;

        // Left uses slots 0 to 3 (animations 16 to 19), right uses 4 to 7 (20 to 23).
        offset = left ? 0 : 4;

        if (left) {
            shouldExtend = currentPattern == 6;
        } else {
            shouldExtend = lastKey == 6;
        }

        for (i = 3; i >= 0; i--) {
            if (shouldExtend) {
                // A finished or idle slot restarts only when nextRandomBits(3) returns 0;
                // otherwise it stays idle. When not extending, running animations are left to
                // finish and nothing restarts.
                if ((blinkFlags[offset + i] && !animate(16 + offset + i, frameDelta)) || blinkFlags[offset + i] == false) {
                    if (nextRandomBits(3) == 0) {
                        setAnimation(16 + offset + i, 5128, 0);
                        blinkFlags[offset + i] = true;
                    } else {
                        blinkFlags[offset + i] = false;
                    }
                }
            } else {
                if (blinkFlags[offset + i] && !animate(16 + offset + i, frameDelta)) {
                    blinkFlags[offset + i] = false;
                }
            }
        }
    }

    private void updateLever(boolean left, int i1) {
        int i2;
        int i3;
        int i4;

        if (left) {
            if (leverPos != comboStep) {
                i2 = comboStep - leverPos;

                // Fixed-point step: every 8 units of i1 move the lever one position, and the
                // remainder carries over. With i1 20 from 0 it moves 2 and keeps 4. The step is
                // clamped so the lever never overshoots the target.
                leverFraction += i1;
                i3 = leverFraction >> 3;

                if ((i4 = Math.abs(i2)) < i3) {
                    i3 = i4;
                }

                leverFraction -= i3 << 3;

                if (i2 > 0) {
                    leverPos += i3;
                } else {
                    leverPos -= i3;
                }
            } else {
                if (nextRandomBits(5) == 0) {
                    if (bonusTimerLeft > 0) {
                        // A value r gives r*18>>3. With the bonus active, r 3 gives 6; otherwise r
                        // 7 gives 15. A new target is picked only when nextRandomBits(5) returns
                        // 0.
                        comboStep = nextRandomBits(2) * 18 >> 3;
                    } else {
                        comboStep = nextRandomBits(3) * 18 >> 3;
                    }
                }
            }
        } else {
            if (armPos == armTarget) {
                if (nextRandomBits(5) == 0) {
                    if (bonusTimerLeft > 0) {
                        // Here r+4 is scaled, so 4 gives 9 and 7 gives 15. With the bonus active,
                        // the arm aims for the upper part of the range.
                        armTarget = (nextRandomBits(2) + 4) * 18 >> 3;
                    } else {
                        armTarget = nextRandomBits(3) * 18 >> 3;
                    }
                }
            } else {
                i2 = armTarget - armPos;

                armFraction += i1;
                i3 = armFraction >> 3;

                if ((i4 = Math.abs(i2)) < i3) {
                    i3 = i4;
                }

                armFraction -= i3 << 3;

                if (i2 > 0) {
                    armPos += i3;
                } else {
                    armPos -= i3;
                }
            }
        }
    }

    private void updateDust() {
        int delta;
        int a;
        delta = frameDelta;

        if ((beatRound && !boostActive) || hopRound) {
            // Normal speed is 1.25x: delta 40 gives 50. In the other mode, delta 40 with
            // bounceLevel 3 and bonusTimer 8 gives 40 + 2*(3+2) = 50.
            a = delta + (frameDelta >> 4) * (bounceLevel + (bonusTimer >> 2));
        } else {
            a = delta + (delta >> 2);
        }

        dustPhase += a;

        // The phase is spent in dustInterval units, one shift per unit. Each shift writes the head
        // of dustPattern into the 14-entry ring bodyData, moving backward from 13 to 0 and
        // wrapping. The pattern then slides left and refills with zeros, so after six shifts only
        // zeros are written.
        while (dustPhase >= dustInterval) {
            dustPhase -= dustInterval;

            dustHead--;
            if (dustHead < 0) {
                dustHead = 13;
            }

            bodyData[dustHead] = dustPattern[0];

            System.arraycopy(dustPattern, 1, dustPattern, 0, 5);

            dustPattern[5] = 0;

            meterDirty = true;
        }
    }

    private void buildSprites() {
        // Six fixed slots in boost mode instead of four. With 3 objects visible, boardCoords holds
        // 36 ints and the objects start at int 24.
        int staticSpriteOffset = 4 + (boostActive ? 2 : 0);
        int found = 0;

        byte[] kinds = new byte[10];
        int[] indices = new int[10];
        int[] rects = new int[10 * 4];

        // Scans from the last object down and keeps at most 10 visible ones.
        for (int i2 = objectCount - 1; i2 >= 0; i2--) {
            byte kind = objectKinds[i2];
            if (isVisible(objectX[i2] + frameRects[kind << 2], frameRects[(kind << 2) + 3])) {
                kinds[found] = objectKinds[i2];
                indices[found] = i2;

                rects[found << 2] = objectX[i2] + frameRects[kind << 2] - baseOffset;
                rects[(found << 2) + 1] = objectY[i2] + frameRects[(kind << 2) + 1] - cameraY;
                rects[(found << 2) + 2] = frameRects[(kind << 2) + 2];
                rects[(found << 2) + 3] = frameRects[(kind << 2) + 3];

                if (++found >= 10) {
                    break;
                }
            }
        }

        spriteKinds = new byte[found];
        System.arraycopy(kinds, 0, spriteKinds, 0, found);

        lineList = new int[found];
        System.arraycopy(indices, 0, lineList, 0, found);

        dirtyFlags = new boolean[staticSpriteOffset + found];

        boardCoords = new int[staticSpriteOffset + found << 2];

        System.arraycopy(rects, 0, boardCoords, staticSpriteOffset << 2, found << 2);

        selectFont(48);
        int width = textWidth(new StringBuffer().append(getText(155)).append(levelNumber).toString()) + 10;
        boardCoords[0] = 240 - width;
        boardCoords[1] = 3;
        boardCoords[2] = width;
        boardCoords[3] = lineHeight + 4;

        if (titleText != null) {
            int messageWidth = textWidth(titleText);
            boardCoords[4] = 240 - messageWidth >> 1;
            boardCoords[6] = messageWidth;
        }
        boardCoords[5] = 54;
        boardCoords[7] = lineHeight + 4;

        if (boostActive) {
            hookPoint = new int[36];
            getAnimationBounds(altSprites, 2, bottomX, bottomY, 0, frontFrameBuffer);
            System.arraycopy(frontFrameBuffer, 0, hookPoint, 0, 4);
            System.arraycopy(hookPoint, 0, boardCoords, 16, 4);
            boardCoords[16] += armPos - 18;
        }

        selectedIndex = -1;
        if (bonusEnabled) {
            hookRect = new int[4];
            getAnimationBounds(frameSprites, 8, gaugeSprites[1].width, 224, 0, hookRect);
        }

        // Tracking is switched on only after every array has been sized consistently.
        drawEnabled = true;
        needsRedraw = true;
    }

    /** Пересекаются ли прямоугольники (x, y, w, h), начинающиеся с r1[k1] и r2[k2]. */
    private static boolean rectsOverlap(int[] r1, int k1, int[] r2, int k2) {
        int r1x1 = r1[k1];
        int r1y1 = r1[k1 + 1];
        int r1x2 = r1x1 + r1[k1 + 2];
        int r1y2 = r1y1 + r1[k1 + 3];

        int r2x1 = r2[k2];
        int r2y1 = r2[k2 + 1];
        int r2x2 = r2x1 + r2[k2 + 2];
        int r2y2 = r2y1 + r2[k2 + 3];

        // Edges are inclusive, so touching rectangles count: (0,0,10,10) and (10,0,5,5) overlap.
        return ((r1x1 >= r2x1 && r1x1 <= r2x2) || (r2x1 >= r1x1 && r2x1 <= r1x2)) && ((r1y1 >= r2y1 && r1y1 <= r2y2) || (r2y1 >= r1y1 && r2y1 <= r1y2));
    }

    /** Расширяет прямоугольник r1[k1..k1+3] так, чтобы он охватывал и r2[k2..k2+3]. */
    private static void mergeRects(int[] r1, int k1, int[] r2, int k2) {
        int r1x1 = r1[k1];
        int r1y1 = r1[k1 + 1];
        int r1x2 = r1x1 + r1[k1 + 2];
        int r1y2 = r1y1 + r1[k1 + 3];

        int r2x1 = r2[k2];
        int r2y1 = r2[k2 + 1];
        int r2x2 = r2x1 + r2[k2 + 2];
        int r2y2 = r2y1 + r2[k2 + 3];

        int _x1 = Math.min(r1x1, r2x1);
        int _y1 = Math.min(r1y1, r2y1);
        // Bounding box of both: (0,0,10,10) merged with (20,5,5,5) gives (0,0,25,10).
        int _x2 = Math.max(r1x2, r2x2);
        int _y2 = Math.max(r1y2, r2y2);

        r1[k1] = _x1;
        r1[k1 + 1] = _y1;
        r1[k1 + 2] = _x2 - _x1;
        r1[k1 + 3] = _y2 - _y1;
    }

    /** Обновляет отсчёт перед стартом, а после него — ход заезда до финиша. */
    private void updateRace(int trackLength) {
        int stat = lookupStat(currentItem, 2, partLevelTwo, 3);
        if (tournament && (stat == 3092 || stat == 3093)) {
            selectHood(true, true);
        }

        if (!gameOver) {
            animate(0, frameDelta);

            if (!boostActive) {
                if (delayMillis >= 1976) {
                    if (delayMillis >= 3000) {
                        lapTimer = 0;
                    } else {
                        // As delayMillis falls from 3000 to 1976 (1024 ms), the finish distance
                        // grows linearly from 0 to trackLength*48. With trackLength 10 and
                        // delayMillis 2488: (1024-512)*480>>10 = 240.
                        lapTimer = (1024 - (delayMillis - 1976)) * (trackLength * 48) >> 10;
                    }
                } else {
                    lapTimer = trackLength * 48;
                }
            } else {
                animate(2, frameDelta);
            }

            // This equality holds only on a frame where delayMillis is exactly 3000. Frame 21 then
            // plays once and falls back to 20.
            if (delayMillis == 3000) {
                blinkIndex = 21;
                setAnimation(7, 5125, blinkIndex);
                engineDirty = true;
            } else if (blinkIndex == 21) {
                if (!animate(7, frameDelta)) {
                    blinkIndex = 20;
                    setAnimation(7, 5125, blinkIndex);
                }
                engineDirty = true;
            }

            delayMillis -= frameDelta;
            if (delayMillis <= 0) {
                gameOver = true;
                raceStarted = false;
                statusText = null;
                messageDirty = true;
                selectAnimation(true, 19);
                if (boostActive) {
                    selectAnimation(false, 19);
                    // (2 - (contestDifficulty>>1)) << 2 plus a random part: contestDifficulty 0
                    // gives 8+r, contestDifficulty 2 gives 4+r, contestDifficulty 4 gives r.
                    startOffset = (2 - (contestDifficulty >> 1) << 2) + nextRandomBits(3);
                }
                // buildSprites must run before showMessage: it sets up boardCoords and dirtyFlags
                // and turns drawEnabled on, so the start titleText's rectangle is written into the
                // new arrays and marked for redraw.
                buildSprites();
                showMessage(getText(234));
                cooldown = 0;
                // For example, playerJumpState[7] 50 gives 800/20 = 40.
                speedScale = (playerJumpState[7] << 4) / 20;

                if (blinkIndex != 20) {
                    blinkIndex = 20;
                    setAnimation(7, 5125, blinkIndex);
                    engineDirty = true;
                    return;
                }
            }
        } else if (!roundDecided) {
            if (cooldown > 0) {
                cooldown -= frameDelta;
                if (cooldown <= 0) {
                    cooldown = 0;
                    bonusRedraw = true;
                }
                animate(11, frameDelta);
            }
            // Any key press starts the run, and a later press does not restart it while raceStarted
            // is set.
            if (!raceStarted && (firePressed || upPressed || downPressed || leftPressed || rightPressed)) {
                raceStarted = true;
                cooldown = 400;

                lastRating = 1;
                playSound(1, 6);

                if (cheatsEnabled && greatPressCheat) {
                    lastRating = 4;
                }

                lastX = 0;
                setAnimation(11, 5123, 1);

                showRating(lastRating);
            }
            if (!boostActive) {
                if (raceStarted) {
                    updateTrack(playerJumpState, true);
                }
                updateBlinkLevel(playerJumpState[7] << 4);
                if (playerJumpState[6] < 0) {
                    showMessage(getText(315));
                    roundWon = false;
                    roundDecided = true;
                } else if (!crashed && playerJumpState[3] >= lapTimer) {
                    showMessage(getText(152));
                    messageTimer = 3000;
                    roundWon = true;
                    roundDecided = true;
                }
            } else {
                int playerPos = playerJumpState[3];
                int rivalPos = rivalJumpState[3];
                // The race ends once a track whose index 6 is negative is behind, or both are. At
                // equal positions the player loses.
                if ((playerJumpState[6] < 0 && rivalJumpState[6] < 0) || (playerPos > rivalPos && rivalJumpState[6] < 0) || (rivalPos > playerPos && playerJumpState[6] < 0)) {
                    roundWon = playerPos > rivalPos;
                    showMessage(getText(roundWon ? 232 : 233));
                    messageTimer = 3000;
                    roundDecided = true;
                } else {
                    int wasAhead = playerPos > rivalPos ? 1 : 0;
                    if (raceStarted) {
                        updateTrack(playerJumpState, true);
                    }
                    updateBlinkLevel(playerJumpState[7] << 4);
                    updateTrack(rivalJumpState, false);
                    // A tie counts as not ahead. Text 340 is shown when the player loses the lead
                    // and 339 when the player takes it.
                    if (wasAhead != (playerJumpState[3] > rivalJumpState[3] ? 1 : 0)) {
                        if (wasAhead != 0) {
                            showMessage(getText(340));
                        } else {
                            showMessage(getText(339));
                        }
                    }
                }
            }
            if (roundDecided) {
                // Stops per-rectangle redraw tracking once the race is decided.
                drawEnabled = false;
                cooldown = 0;
                bonusRedraw = true;
                // Counts up only while the low two bits are below 3, so from 0 it stops at 3.
                if (bonusEnabled && roundWon && (comboMask & 3) < 3) {
                    comboMask++;
                }
            }
        }
    }

    private void updateBlinkLevel(int diff) {
        int oldIndex = blinkIndex;

        // blinkIndex can only fall here, never rise. It stops once (blinkIndex - 1) * speedScale
        // <= diff. For example, speedScale 100, index 4 and diff 150 stop at 2.
        int candidate = (blinkIndex - 1) * speedScale;
        if (diff > 0) {
            while (diff < candidate) {
                blinkIndex--;
                candidate = (blinkIndex - 1) * speedScale;
            }
        } else {
            blinkIndex = 0;
        }

        if (oldIndex != blinkIndex) {
            // 更新层级显示
            setAnimation(7, 0x1405, blinkIndex);
            engineDirty = true;
        } else if (blinkIndex >= 1 && blinkIndex <= 4) {
            // 层级未变，继续播放动画
            animate(7, frameDelta);
            engineDirty = true;
        }
    }

    // 初始化跳跃状态数组
    private static void initJumpState(int[] ai, int i) {
        ai[0] = 6;
        ai[1] = 19;
        ai[2] = 0;
        ai[3] = 0;
        ai[5] = 300;
        ai[4] = ai[5];
        ai[6] = 1;
        // Parses as ((i << 3) + 12) << 1 = 16 * i + 24, for example 56 for i = 2. The array needs
        // at least 9 entries.
        ai[7] = (i << 3) + 12 << 1;
        ai[8] = 0;
    }

    private int computeBoost(int i, int j, int k) {
        int score = 0;
        switch (i) {
            case 4: // '\004'
                score = 32;
                break;

            case 3: // '\003'
                score = 24;
                break;

            case 2: // '\002'
                score = 20;
                break;

            case 1: // '\001'
                score = 16;
                break;
        }
        // Multiplication binds tighter than the shift, so this is ((4 - i) * heightGain) << 2. The
        // result can be negative. For example, i = 3, heightGain 2, j 400 and k 2 give 24 - 8 -
        // ((3 * 16 * 400) >> 10) = 24 - 8 - 18 = -2.
        score -= (4 - i) * heightGain << 2;
        score -= (3 * (18 - k) * j) >> 10;
        return score;
    }

    private void updateTrack(int[] animState, boolean leverSide) {
        bonusActive = false;

        // 判定当前是否禁止触发
        boolean blocked = roundDecided
                || (tournament && roundPhase != 3);
        int isCrashing;

        if (blocked) {
            isCrashing = 1;
        } else {
            isCrashing = 0;
        }

        int yOffset;
        int jumpFlag;
        int varA;
        int awardLevel;

        if (leverSide) {
            yOffset = 0;
            jumpFlag = leverPos;
            varA = bounceCount;

            bonusActive = isCrashing == 0
                    && cooldown == 0
                    && (upPressed || downPressed || leftPressed || rightPressed || firePressed);
            if (bonusActive && animState[7] > 0) {
                // The lever side's trigger is then locked out for 400 ms of adjusted time in
                // updateRhythm.
                cooldown = 400;
                bonusRedraw = true;
            }

            awardLevel = baseLevel;
        } else {
            yOffset = 2;
            jumpFlag = armPos;
            varA = holdCounter;

            awardLevel = Math.max(contestDifficulty, baseLevel);
        }

        int nextState = -1;
        // 跳转动画处理 — 按键在合适时机触发命中
        if (animState[0] == 7) {
            int hitRating = 0;
            int jumpDist = 0;
            int triggerY = animState[2];
            int leverPressed;

            if (animState[4] > 0) {
                leverPressed = 1;
            } else {
                leverPressed = 0;
            }
            if (!leverSide) {
                bonusActive =
                        isCrashing == 0
                                && animState[6] > 0
                                && (animState[5] < 150
                                || (leverPressed != 0
                                && triggerY >= startOffset * (badLimit >> 4)));
            }

            if (bonusActive && animState[7] > 0) {
                if (leverSide) {
                    lastX = triggerY;
                    setAnimation(11, 0x1403, 1);
                }

                // A launch below 150 is replaced by a fresh 300 launch from the ground, at a cost
                // of 3 charges.
                if (animState[5] <= 150) {
                    animState[5] = 300;
                    animState[4] = animState[5];
                    animState[2] = 0;
                    animState[0] = 6;
                    animState[6] = 0;
                    hitRating = 1;
                    if (leverSide && cheatsEnabled && greatPressCheat
                            && triggerY <= badLimit) {
                        hitRating = 4;
                    }
                    showRating(hitRating);
                    animState[7] -= 3;
                    playSound(1, 6);
                } else {
                    // A lower height at the press rates better. Above badLimit (768) the rating is
                    // 0, and a 0 rating costs one charge instead of two.
                    if (triggerY <= greatLimit) {
                        hitRating = 4;
                    } else if (triggerY <= goodLimit) {
                        hitRating = 3;
                    } else if (triggerY <= fairLimit) {
                        hitRating = 2;
                    } else if (triggerY <= badLimit) {
                        hitRating = 1;
                    }
                    if (leverSide && cheatsEnabled && greatPressCheat
                            && triggerY <= badLimit) {
                        hitRating = 4;
                    }
                    if (leverSide) {
                        showRating(hitRating);
                        lastRating = (byte) hitRating;
                        if (leverPressed == 0 && hitRating <= 0) {
                            showMessage(getText(144));
                            messageTimer = 750;
                        }
                    }
                    int bonusScore = 0;
                    int yVelocity = animState[5];
                    if (hitRating > 0) {
                        animState[7] -= 2;
                        if (leverPressed != 0) {
                            jumpDist = animState[6];
                            bonusScore =
                                    computeBoost(hitRating, yVelocity + jumpDist,
                                            awardLevel);
                            int scoreDelta =
                                    (bonusScore - 0) + jumpDist;
                            animState[5] +=
                                    scoreDelta;
                            animState[4] +=
                                    scoreDelta;
                        } else {
                            bonusScore = computeBoost(hitRating, yVelocity, awardLevel);
                            animState[5] +=
                                    (bonusScore - 0);
                            animState[2] = 0;
                            animState[0] = 6;
                            animState[4] =
                                    animState[5];
                        }
                        // A hit never leaves the launch value below 300, and any shortfall is also
                        // added to the velocity.
                        if (animState[5] < 300) {
                            jumpDist =
                                    300 - animState[5];
                            animState[5] = 300;
                            animState[4] += jumpDist;
                        }
                        playSound(1, 6);
                        animState[6] = 0;
                    } else {
                        animState[7]--;
                        playSound(1, 5);
                        animState[6] = 0;
                    }
                }
            }

            // Step size for this frame grows with baseLevel and with the all-time peak in
            // animState[3]. For example, baseLevel 0, peak 4096 and frameDelta 50 give ((16 + 3) *
            // 50) >> 5 = 29, run below as one step of 20 and one of 9.
            jumpDist =
                    (((16 + baseLevel) + ((animState[3]
                            * 3) >> 12)) * frameDelta) >> 5;

            // Integration runs in sub-steps of at most 20 so a long frame cannot carry the height
            // far past a threshold or through the ground in one jump. Gravity only applies while
            // the height is above zero.
            while (animState[0] == 7 && jumpDist > 0) {
                int deltaT;
                if (jumpDist > 20) {
                    deltaT = 20;
                    jumpDist -= deltaT;
                } else {
                    deltaT = jumpDist;
                    jumpDist = 0;
                }
                if (animState[2] <= badLimit) {
                    deltaT = (deltaT * 7) >> 3;
                }
                if (animState[2] > 0) {
                    Math.abs(animState[4] >> 1);
                    animState[4] -=
                            (deltaT * 5) >> 2;
                }
                animState[2] +=
                        (deltaT * animState[4]) >> 5;
                if (animState[2] > animState[8]) {
                    animState[8] = animState[2];
                    if (animState[2] > animState[3]) {
                        animState[3] = animState[2];
                    }
                }
                // The non-lever side stops integrating as soon as its automatic trigger condition
                // holds. This condition is the same as the one for its bonusActive above, so it
                // fires on the next call at that exact height.
                if (!leverSide
                        && isCrashing == 0
                        && animState[6] > 0
                        && (animState[5] < 150
                        || (animState[4] > 0
                        && animState[2] >= startOffset * (badLimit >> 4)))) {
                    break;
                }
            }

            // Landing without a hit: the launch loses an eighth, which is kept in animState[6].
            // For example, 800 becomes 700 with 100 kept. An autoplay lever side gets it back.
            if (leverPressed == 0 && animState[2] <= 0) {
                if (hitRating <= 0) {
                    animState[0] = 6;
                    nextState = 19;
                    animState[2] = 0;
                    if (leverSide) {
                        bounceCount = 0;
                    } else {
                        holdCounter = 0;
                    }
                    Math.abs(animState[4]);
                    animState[6] = animState[5] >> 3;
                    animState[5] -= animState[6];
                    animState[4] = animState[5];
                    if (leverSide && cheatsEnabled && greatPressCheat) {
                        animState[5] += animState[6];
                        animState[4] = animState[5];
                        animState[6] = 1;
                    }
                    // -1 in animState[6] blocks the non-lever side's trigger, which needs a
                    // positive value.
                    if (animState[7] <= 0 || roundDecided
                            || tournament && (crashing || roundPhase != 3)) {
                        animState[6] = -1;
                    }
                    if (animState[4] > 0) {
                        playSound(1, 5);
                    }
                }
            } else if (animState[5] > 600) {
                if (leverPressed != 0) {
                    nextState = 5;
                } else if (animState[1] == 5) {
                    nextState = 26;
                }
                if (leverSide) {
                    if (leverPos != comboStep) {
                        updateLever(true, frameDelta >> 3);
                    }

                    // High launches lift the sprite by height / 128. For example, height 1280
                    // gives 10.
                    bounceCount = (2 * triggerY) >> 8;
                } else {
                    if (armPos != armTarget) {
                        updateLever(false, frameDelta >> 3);
                    }

                    holdCounter = (2 * triggerY) >> 8;
                }
            } else {
                if (leverSide) {
                    bounceCount = 0;
                } else {
                    holdCounter = 0;
                }

                // Each band of 480 in height picks the next pose, from 19 up to 25.
                if (triggerY <= 480) {
                    nextState = 19;
                } else if (triggerY <= 960) {
                    nextState = 20;
                } else if (triggerY <= 1440) {
                    nextState = 21;
                } else if (triggerY <= 1920) {
                    nextState = 22;
                } else if (triggerY <= 2400) {
                    nextState = 23;
                } else if (triggerY <= 2880) {
                    nextState = 24;
                } else {
                    nextState = 25;
                    // Above 3360 the counter grows by 3/256 of the excess. For example, an excess
                    // of 256 adds 3.
                    int excess = triggerY - 3360;
                    if (excess > 0) {
                        if (leverSide) {
                            bounceCount += (3
                                    * excess) >> 8;
                        } else {
                            holdCounter += (3
                                    * excess) >> 8;
                        }
                    }
                }
            }
            // While blocked and on the ground, the track does not relaunch.
            if (isCrashing != 0 && animState[2] <= 0) {
                return;
            }
        }
        bonusActive = false;
        if (animState[0] == 6) {
            if (leverSide) {
                bounceCount = 0;
                frontOffsetX = frontX + (leverPos - 18);
                // Peak height this jump picks the effect: above 3000 gives 2, or 3 with launch
                // over 600, and above 1700 gives 1. Lower peaks leave the level unchanged.
                if (animState[8] > 3000) {
                    effectLevelA = 2;
                    setAnimation(13, 0x1400, 1);
                    if (animState[5] > 600) {
                        effectLevelA = 3;
                    }
                } else if (animState[8] > 1700) {
                    effectLevelA = 1;
                    setAnimation(13, 0x1400, 0);
                }
                if (drawEnabled && effectLevelA > 0) {
                    getAnimationBounds(altars, 13, frontOffsetX, baseY, 0,
                            frontFrameBuffer);
                    if (effectLevelA == 3) {
                        getAnimationBounds(altars, 13, frontOffsetX
                                + baseSprites[1].width, baseY, 2,
                                panelRectSaved);
                        mergeRects(frontFrameBuffer, 0, panelRectSaved, 0);
                    }

                    System.arraycopy(frontFrameBuffer, 0, boardCoords, 12, 4);
                    dirtyFlags[3] = true;
                }
            } else {
                holdCounter = 0;
                markerY = bottomX + (armPos - 18);
                if (animState[8] > 3000) {
                    effectLevelB = 2;
                    setAnimation(14, 0x1400, 1);
                    if (animState[5] > 600) {
                        effectLevelB = 3;
                    }
                } else if (animState[8] > 1700) {
                    effectLevelB = 1;
                    setAnimation(14, 0x1400, 0);
                }
                if (drawEnabled && effectLevelB > 0) {
                    getAnimationBounds(altars, 14, markerY, bottomY, 0,
                            frontFrameBuffer);
                    if (effectLevelB == 3) {
                        getAnimationBounds(altars, 14, markerY
                                + altSprites[1].width, bottomY, 2,
                                panelRectSaved);
                        mergeRects(frontFrameBuffer, 0, panelRectSaved, 0);
                    }
                    System.arraycopy(frontFrameBuffer, 0, boardCoords, 20, 4);
                    dirtyFlags[5] = true;
                }
            }
            if (animState[5] > 600) {
                if (leverSide) {
                    comboStep = (18 * nextRandomBits(3)) >> 3;
                } else {
                    armTarget = (18 * nextRandomBits(3)) >> 3;
                }
            }
            animState[0] = 7;
            animState[8] = 0;
            // Launches of 187 or less are dropped to a standstill.
            if (animState[4] <= 187) {
                animState[4] = 0;
                animState[5] = 0;
            }
            if (!leverSide) {
                startOffset = nextRandomBits(3);
                if (nextRandomBits(7 - (contestDifficulty >> 1)) == 0) {
                    startOffset = 1;
                } else if (contestDifficulty < 3) {
                    startOffset += nextRandomBits(3 - contestDifficulty);
                } else if (contestDifficulty < 1) {
                    startOffset >>= 1;
                }
            }
        }
        int state = animState[1];
        int normalizedState = state;
        int rectSlot = 0;
        int[] animData = patternTable;
        if (!leverSide) {
            animData = hookPoint;
        }
        if (drawEnabled) {
            // Map animation states to 4-int rows of patternTable or hookPoint: 19..25 map to rows
            // 0..6, 5 maps to 7 and 26 maps to 8, so each table needs at least 36 entries. Any
            // other state indexes by its own value.
            if (state >= 19 && state <= 25) {
                normalizedState = state - 19;
            } else if (state == 5) {
                normalizedState = 7;
            } else if (state == 26) {
                normalizedState = 8;
            }
            if (leverSide) {
                rectSlot = 2;
                System.arraycopy(animData, normalizedState << 2, boardCoords, 8, 4);
                dirtyFlags[2] |= jumpFlag != leverPos
                        || varA != bounceCount;
            } else {
                rectSlot = 4;
                System.arraycopy(animData, normalizedState << 2, boardCoords, 16, 4);
                dirtyFlags[4] |= jumpFlag != armPos
                        || varA != holdCounter;
            }
            // jumpFlag and varA hold the offset and counter from before this update. Shifting the
            // copied rectangle by them keeps the old position, and the union below adds the new
            // one, so the redraw covers both.
            boardCoords[rectSlot << 2] += jumpFlag - 18;
            boardCoords[(rectSlot << 2) + 1] -= varA;
        }
        if (nextState >= 0 && nextState != animState[1]) {
            animState[1] = nextState;
            if (leverSide) {
                currentPattern = nextState;
            } else {
                lastKey = nextState;
            }
            selectAnimation(leverSide, nextState);
            if (drawEnabled) {
                dirtyFlags[rectSlot] = true;
                state = animState[1];
                normalizedState = state;
                if (state >= 19 && state <= 25) {
                    normalizedState = state - 19;
                } else if (state == 5) {
                    normalizedState = 7;
                } else if (state == 26) {
                    normalizedState = 8;
                }
            }
        } else {
            animate(yOffset, frameDelta);
        }
        if (drawEnabled && dirtyFlags[rectSlot]) {
            if (leverSide) {
                // A cached entry whose width slot is 0 counts as not yet measured. Its bounds are
                // then taken from the sprite at the base position and stored, so later frames only
                // copy them.
                if (animData[(normalizedState << 2) + 2] == 0) {
                    getAnimationBounds(baseSprites, 0, frontX, baseY, 0,
                            frontFrameBuffer);
                    System.arraycopy(frontFrameBuffer, 0, animData,
                            normalizedState << 2, 4);
                } else {
                    System.arraycopy(animData, normalizedState << 2,
                            frontFrameBuffer, 0, 4);
                }
                frontFrameBuffer[0] += leverPos - 18;
                frontFrameBuffer[1] -= bounceCount;
                mergeRects(boardCoords, rectSlot << 2, frontFrameBuffer, 0);
            } else {
                if (animData[(normalizedState << 2) + 2] == 0) {
                    getAnimationBounds(altSprites, 2, bottomX, bottomY, 0,
                            frontFrameBuffer);
                    System.arraycopy(frontFrameBuffer, 0, animData,
                            normalizedState << 2, 4);
                } else {
                    System.arraycopy(animData, normalizedState << 2,
                            frontFrameBuffer, 0, 4);
                }
                frontFrameBuffer[0] += armPos - 18;
                frontFrameBuffer[1] -= holdCounter;
                mergeRects(boardCoords, rectSlot << 2, frontFrameBuffer, 0);
            }
        }
    }

    private void resetBeats() {
        // Only slots 0..5 are cleared, and beatCount 6 marks them all pending. The first six ticks
        // are therefore empty.
        beatCount = 6;
        beatIndex = 0;
        for (int i = 5; i >= 0; i--) {
            beatMap[i] = -1;
        }

        lastKey = 0;
    }

    /** 填充节拍谱面，确保缓冲区有足够的节拍 */
    private void fillBeats() {
        while (beatCount < 6) {
            int beatPos = beatIndex + beatCount;
            if (beatCount > 0) {
                if (bonusTimer < 32) {
                    // A gap of up to two empty slots goes before every beat except the first. 2 >>
                    // (bonusTimer >> 4) gives 2 for bonusTimer 0..15 and 1 for 16..31. Pending
                    // entries can reach 8, which still fits the 12-slot ring.
                    int n = Math.min(nextRandomBits(2 >> (bonusTimer >> 4)), 2);
                    for (int i = 0; i < n; i++) {
                        if (beatPos >= 12) {
                            beatPos -= 12;
                        }
                        beatMap[beatPos] = -1;
                        beatPos++;
                    }

                    beatCount += n;
                } else {
                    // From a run of 32 on, the bound is (3 * bonusTimer) >> 6, for example 1 at 32
                    // and 3 at 64. A gap is added only when the draw is 0.
                    int chance = nextRandomBits((3 * bonusTimer) >> 6);
                    if (chance == 0) {
                        if (beatPos >= 12) {
                            beatPos -= 12;
                        }
                        beatMap[beatPos] = -1;
                        beatPos++;
                        beatCount++;
                    }
                }
            }
            if (beatPos >= 12) {
                beatPos -= 12;
            }
            if (beatRound) {
                int curBeat = lastKey;
                byte prevBeat = -1;
                // Draw keys until transitionNote yields a pattern different from lastKey, so every
                // generated beat asks for a change of pattern.
                while (true) {
                    if (curBeat != lastKey) {
                        break;
                    }
                    prevBeat = (byte) nextRandomBits(2);
                    curBeat = transitionNote(lastKey, prevBeat, false);
                }
                lastKey = curBeat;
                beatMap[beatPos] = prevBeat;
            } else {
                // Placeholder beat. In this mode the player's key is written into the slot when it
                // is pressed.
                beatMap[beatPos] = 4;
            }
            beatCount++;
        }
    }

    private void updateRhythm(int elapsed) {
        if (gameOver) {
            if (holdActive) {
                delayMillis -= frameDelta;
                if (delayMillis <= 0) {
                    delayMillis = 650;
                    resetBeats();
                    currentBeat = -1;
                    holdActive = false;
                }
                return;
            }
            // Clamp the frame time to 100 so a stalled frame cannot skip a whole 650 ms beat.
            // Speed then grows with elapsed and the run. For example, frameDelta 40, elapsed 2 and
            // bonusTimer 16 give 40 + ((40 * 4) >> 3) = 60.
            int adjustedDelta = Math.min(100, frameDelta);
            adjustedDelta += (adjustedDelta
                    * (elapsed + (bonusTimer >> 3))) >> 3;
            delayMillis -= adjustedDelta;
            cooldown -= adjustedDelta;
            int nextPattern = -1;
            if (delayMillis <= 0) {
                currentBeat = beatMap[beatIndex];
                // The tick ended on a real beat that was not hit. A run is cut, and the miss
                // message is skipped when a wrong key already counted as a miss.
                if (beatMap[beatIndex] >= 0 && !bannerShown) {
                    if (beatRound) {
                        // The beat stays in place and the track pauses. The hold branch at the top
                        // later waits 650 ms and clears the beats.
                        holdActive = true;
                        cooldown = 1950;
                    } else {
                        beatIndex++;
                        beatCount--;
                        if (beatIndex >= 12) {
                            beatIndex = 0;
                        }
                        if (beatCount < 0) {
                            beatCount = 0;
                        }
                    }

                    showRating(0);
                    bonusTimer = 0;
                    if (!missed) {
                        showMessage(getText(145));
                        messageTimer = 750;
                        bodyOffset++;
                        playSound(1, 5);
                    }
                } else {
                    if (!bannerShown) {
                        statusText = null;
                        messageDirty = true;
                    }

                    beatIndex++;
                    beatCount--;
                    if (beatIndex >= 12) {
                        beatIndex = 0;
                    }
                    if (beatCount < 0) {
                        beatCount = 0;
                    }
                }

                bannerShown = false;
                missed = false;
                if (holdActive) {
                    setLane(true, true, 0);
                    delayMillis = 650;
                    return;
                }
                fillBeats();
                delayMillis = 650;
            }
            byte curBeat = readKeyInput();
            // Distance from the middle of the 650 ms beat. Under 81 rates 4, under 162 rates 3 and
            // under 243 rates 2. For example, delayMillis 400 gives 75, which rates 4.
            int hitDist = Math.abs(delayMillis - 325);
            // Only one press counts per beat, because bannerShown or missed then blocks further
            // input until the next tick clears them.
            if (cooldown <= 0
                    && curBeat >= 0
                    && !bannerShown
                    && !missed
                    && currentPattern != 18) {
                if (beatMap[beatIndex] >= 0) {
                    nextPattern = transitionNote(currentPattern, curBeat, true);
                    if (beatRound) {
                        bannerShown = curBeat == beatMap[beatIndex];
                    } else {
                        bannerShown = nextPattern != currentPattern;
                        beatMap[beatIndex] = curBeat;
                    }

                    missed = !bannerShown;
                    if (cheatsEnabled && greatPressCheat) {
                        bannerShown = true;
                        missed = false;
                    }
                    if (bannerShown) {
                        int hitRating;
                        if (hitDist < 81) {
                            hitRating = 4;
                        } else if (hitDist < 162) {
                            hitRating = 3;
                        } else if (hitDist < 243) {
                            hitRating = 2;
                        } else {
                            hitRating = 1;
                        }
                        if (cheatsEnabled && greatPressCheat) {
                            hitRating = 4;
                        }

                        bonusCombo += hitRating;
                        bonusTimer++;
                        showRating(hitRating);
                        playSound(1, 4);
                        if (bonusTimer > bestRun) {
                            bestRun = bonusTimer;
                        }
                    } else {
                        // Wrong key on a beat costs 512 and a key on an empty slot costs 256. The
                        // score never drops below 0.
                        showMessage(getText(146));
                        messageTimer = 750;
                        nextPattern = currentPattern;
                        bodyOffset++;
                        playSound(1, 5);
                        score -= 512;
                        if (score < 0) {
                            score = 0;
                        }
                    }
                } else {
                    nextPattern = currentPattern;
                    missed = true;
                    showMessage(getText(144));
                    messageTimer = 750;
                    bodyOffset++;
                    score -= 256;
                    if (score < 0) {
                        score = 0;
                    }
                }

                if (missed) {
                    hitFlag = 0;
                    setAnimation(9, 0x1402, hitFlag);
                }
            }
            // Show, before any press, the rating a press would get right now. An empty slot shows
            // 0.
            if (!bannerShown && !missed) {
                int rating = 0;
                if (beatMap[beatIndex] >= 0) {
                    if (hitDist < 81) {
                        rating = 4;
                    } else if (hitDist < 162) {
                        rating = 3;
                    } else if (hitDist < 243) {
                        rating = 2;
                    } else {
                        rating = 1;
                    }
                }

                if (rating != hitFlag) {
                    hitFlag = (byte) rating;
                    setAnimation(9, 0x1402, hitFlag);
                }
            }
            if (nextPattern >= 0) {
                setLane(true, true, nextPattern);
                return;
            }
            selectHood(true, true);
            if (!animate(0, frameDelta)) {
                if (autoRepeat) {
                    setLane(true, false, currentPattern);
                }
            }
        } else {
            delayMillis -= frameDelta;
            if (hitFlag != 0) {
                hitFlag = 0;
                setAnimation(9, 0x1402, hitFlag);
            }
            // Countdown finished: enter the beat phase with the 1950 ms input cooldown and six
            // empty lead-in slots.
            if (delayMillis <= 0) {
                gameOver = true;
                statusText = null;
                messageDirty = true;
                showMessage(getText(234));
                bannerShown = false;
                missed = false;
                bonusTimer = 0;
                cooldown = 1950;
                resetBeats();
                delayMillis = 650;
                holdActive = false;
                currentBeat = -1;
            }
            selectHood(true, true);
            animate(0, frameDelta);
        }
    }

    // Bonus mode: starts once the combo reaches 80 and lasts in proportion to the combo.
    private void updateBonusTimer() {
        if (bonusTimerLeft > 0) {
            if (!animate(15, frameDelta)) {
                setAnimation(15, 0x1401, 0);
            }
            // Counts down only while boostActive is off or the player is entering steps.
            if (!boostActive || hintType == 4) {
                bonusTimerLeft -= frameDelta;
            }
            if (bonusTimerLeft <= 0) {
                setAnimation(15, 0x1401, 2);
                // With -1, the following frames take the closing branch below until animation 15
                // ends.
                bonusTimerLeft = -1;
                bonusCombo = 0;
                needsRedraw = true;
            }
            return;
        } else if (bonusTimerLeft < 0) {
            // Wait for the closing animation to finish.
            if (!animate(15, frameDelta)) {
                bonusTimerLeft = 0;
            }
            return;
        } else if (bonusCombo >= 80) {
            // Bonus time is 128 ms per combo point, so a combo of 80 gives 10240 ms.
            bonusTimerLeft = bonusCombo << 7;
            comboStep = 0;
            armTarget = 18;
            hasJoker = true;
            playSound(1, 7);
            setAnimation(15, 0x1401, 1);
        }
    }

    // Runs one frame of a round and decides whether it is lost or won.
    private void checkRoundResult(int shopTarget, int mexicoL2, int mexicoL4) {
        if (!tournament) {
            updateBonusTimer();
        }

        if (!boostActive) {
            updateRhythm(mexicoL4);
        } else {
            advanceSequence(mexicoL4, shopTarget);
        }

        // The result is set once per round. roundDecided stays set until updateGameState clears it,
        // and roundWon carries the outcome: true means won.
        if (gameOver && roundDecided == false) {
            // bodyOffset counts misses. Reaching the limit loses the round before a win is
            // checked.
            if (bodyOffset >= mexicoL2) {
                showMessage(getText(151));
                messageTimer = 3000;
                roundDecided = true;
                roundWon = false;
            } else if ((autoRelease == false || tournament) && bestRun >= shopTarget) {
                showMessage(getText(231));
                messageTimer = 3000;
                roundDecided = true;
                roundWon = true;
            }

            if (roundDecided) {
                if (boostActive) {
                    // Dropping the tables makes the next round build a new pattern.
                    noteDurations = null;
                    hintSequence = null;
                }

                // Bits 2-3 of comboMask form a counter that stops at 3. Adding 4 raises it by one,
                // for example 0x08 to 0x0C.
                if (bonusEnabled && roundWon && (comboMask >> 2 & 3) < 3) {
                    comboMask = (byte) (comboMask + 4);
                }
            }
        }
    }

    /**
     * Pattern round driven by hintType: 0 builds the pattern, 2 waits with a message, 1 plays it
     * back, 4 takes input and 5 pauses on the result. The first call only sets up the round.
     */
    private void advanceSequence(int mexicoL4, int shopTarget) {
        // gameOver marks the round as started. The starting length is taken from mexicoL4.
        if (!gameOver) {
            hintType = 0;
            this.sequenceLength = mexicoL4;

            gameOver = true;
            delayMillis = 0;
            cooldown = 0;
            phaseStarted = false;
            bonusActive = false;

            if (statusText != null) {
                messageDirty = true;
            }
            statusText = null;
            replayPending = false;
            sequenceLoaded = true;

            // Null tables and sequenceLoaded make the generation step allocate fresh ones.
            noteDurations = null;
            hintSequence = null;

        } else {
            selectHood(true, true);

            // When the one-shot animation of a lane ends, it is restarted in its looping form.
            if (!animate(0, frameDelta) && autoRepeat) {
                setLane(true, false, currentPattern);
            }

            selectHood(false, true);
            if (!animate(2, frameDelta) && rearPending) {
                setLane(false, false, lastKey);
            }
        }

        // —— Generate the pattern, or extend the previous one by one note. ——
        if (hintType == 0) {
            int prevNote = 0;

            if (!sequenceLoaded && hintSequence != null) {
                if (replayPending) {
                    // After a full clear sequenceLength has already grown by one, so only the last
                    // slot is generated, continuing from the note before it. For example, length 5
                    // regenerates index 4 from noteDurations[3].
                    hintIndex = sequenceLength - 1;
                    prevNote = noteDurations[hintIndex - 1] + (LANE_CENTER) * 9;
                    replayPending = false;
                } else {
                    // After a miss replayPending is false, so nothing is generated and the same
                    // pattern is played again unchanged.
                    hintIndex = sequenceLength;
                }
            } else {
                // A fresh pattern always starts from note 0 because prevNote starts at 0. The
                // tables hold shopTarget entries.
                noteDurations = new byte[shopTarget];
                hintSequence = new byte[shopTarget];
                hintIndex = 0;
                sequenceLoaded = false;
            }

            while (hintIndex < sequenceLength) {
                int nextNote = prevNote;
                byte bits = -1;
                // Pick random steps until one leads to a different note.
                while (nextNote == prevNote) {
                    bits = (byte) nextRandomBits(2);
                    nextNote = transitionNote(prevNote, bits, true);
                    // From REST_NOTE, step 0 leads back to REST_NOTE. The break keeps that repeat as
                    // a note instead of drawing again.
                    if (prevNote == REST_NOTE && bits == 0) {
                        break;
                    }
                }
                noteDurations[hintIndex] = (byte) (nextNote - (LANE_CENTER) * 9);
                hintSequence[hintIndex] = bits;
                prevNote = nextNote;
                hintIndex++;
            }
            hintIndex = 0;
            phaseStarted = false;
            hintType = 2;
            nextPhase = 1;
            return;
        }

        // —— Show a message for 2 s, then go on to nextPhase. ——
        if (hintType == 2) {
            if (!phaseStarted) {
                delayMillis = 2000;
                phaseStarted = true;
                if (!tournament || titleText == null) {
                    showMessage(getText(149));
                }
                messageTimer = delayMillis;
                return;
            }

            delayMillis -= frameDelta;
            // Either flag cuts the wait short.
            if (softLeftPressed || firePressed) {
                delayMillis = 0;
            }
            if (delayMillis <= 0) {
                delayMillis = 0;
                phaseStarted = false;
                hintType = nextPhase;
                // Entering the input phase shows its prompt instead of clearing the message.
                if (hintType == 4) {
                    showMessage(getText(234));
                    return;
                }
                showMessage(null);
                return;
            }

            // —— Play the pattern back, one note at a time (speed from difficulty). ——
        } else if (hintType == 1) {
            if (!phaseStarted) {
                hintIndex = 0;
                setLane(false, false, (LANE_CENTER) * 9);
                phaseStarted = true;
                // This is the pause before playback. contestDifficulty 0 gives 34*650>>5 = 690 ms;
                // contestDifficulty 4 gives 650 ms.
                delayMillis = (34 - (contestDifficulty >> 1)) * 650 >> 5;
                return;
            }

            delayMillis -= frameDelta;
            if (delayMillis <= 0) {
                if (hintIndex >= sequenceLength) {
                    hintIndex = 0;
                    phaseStarted = false;
                    delayMillis = 0;
                    setLane(false, true, (LANE_CENTER) * 9);
                    bonusActive = false;
                    hintType = 2;
                    nextPhase = 4;
                    return;
                }

                setLane(false, true, (LANE_CENTER) * 9 + noteDurations[hintIndex]);

                if (lastKey == REST_NOTE) {
                    playSound(1, 6);
                } else {
                    playSound(1, 4);
                }

                // This is the gap between played notes. The shift applies after the
                // multiplication: contestDifficulty 0 gives 5850>>3 = 731 ms, and 5 gives 325 ms.
                delayMillis = (9 - contestDifficulty) * 650 >> 3;
                hintIndex++;
                return;
            }

            // —— Player input: 5 s window; each correct step adds time. ——
        } else if (hintType == 4) {
            if (!phaseStarted) {
                hintIndex = 0;
                setLane(true, false, (LANE_CENTER) * 9);
                phaseStarted = true;
                cooldown = 5000;
                bonusActive = false;
                delayMillis = 0;
                return;
            }

            delayMillis -= frameDelta;
            cooldown -= frameDelta;

            // Any of the four direction inputs counts as input this frame.
            bonusActive = leftPressed || rightPressed || upPressed || downPressed;

            // Running out of time counts as a miss and leads to the same result pause as a wrong
            // step.
            if (cooldown <= 0) {
                // Time ran out: counts as a miss.
                bodyOffset++;
                cooldown = 0;
                bonusActive = false;
                phaseStarted = false;
                setLane(true, true, (LANE_CENTER) * 9);
                playSound(1, 5);

                hintIndex = 0;
                needsRedraw = true;
                replayPending = false;
                phaseStarted = true;
                cooldown = 2000;
                hintType = 5;

                showRating(0);
                showMessage(getText(147));
                return;
            }

            // No step is read while the car sits on REST_NOTE. Input resumes once its animation has
            // ended and the note has turned into 5.
            if (bonusActive && currentPattern != REST_NOTE) {
                byte nextKey = readKeyInput();
                int result = transitionNote(currentPattern, nextKey, true);
                currentBeat = nextKey;

                delayMillis = 750;

                // In autoplay the expected step replaces the key that was read, so the comparison
                // below always succeeds.
                if (cheatsEnabled && greatPressCheat) {
                    nextKey = hintSequence[hintIndex];
                }

                if (nextKey == hintSequence[hintIndex]) {
                    // correct step
                    hitFlag = 1;
                    // Each correct step adds 2.5 s, but the window never exceeds 5 s.
                    cooldown += 2500;
                    if (cooldown >= 5000) {
                        cooldown = 5000;
                    }

                    hintIndex++;
                    bonusCombo++;
                    // Addition binds before the shift, so hintIndex 3 and sequenceLength 5 give 4.
                    bonusTimer = hintIndex + sequenceLength >> 1;

                    int level;

                    // The rating uses quarters of the 5000 ms window, read after the bonus is
                    // added. For example, 3000 ms left rates 3.
                    if (cooldown < 1250) {
                        level = 1;
                    } else if (cooldown < 2500) {
                        level = 2;
                    } else if (cooldown < 3750) {
                        level = 3;
                    } else {
                        level = 4;
                    }

                    if (cheatsEnabled && greatPressCheat) {
                        level = 4;
                    }

                    showRating(level);

                    if (result == REST_NOTE) {
                        playSound(1, 6);
                    } else {
                        playSound(1, 4);
                    }

                    if (hintIndex > bestRun) {
                        bestRun = hintIndex;
                    }

                    if (hintIndex >= sequenceLength) {
                        showMessage(getText(148));
                        // The combo gains the pattern length beyond 4. A pattern of 6 adds 2; one
                        // of 4 adds nothing.
                        bonusCombo += sequenceLength - 4;

                        replayPending = true;
                        sequenceLoaded = false;
                        sequenceLength++;

                        // Grow the pattern tables when the sequence outgrows them.
                        if (sequenceLength > hintSequence.length && autoRelease) {
                            int newSize = hintSequence.length << 1;
                            byte[] newSteps = new byte[newSize];
                            System.arraycopy(hintSequence, 0, newSteps, 0, hintSequence.length);
                            hintSequence = newSteps;

                            byte[] newDurs = new byte[newSize];
                            System.arraycopy(noteDurations, 0, newDurs, 0, noteDurations.length);
                            noteDurations = newDurs;
                        }

                        cooldown = 2000;
                        needsRedraw = true;
                        hintType = 5;
                    }

                } else {
                    // wrong step
                    currentBeat *= -1;
                    bodyOffset++;

                    cooldown = 2000;
                    needsRedraw = true;
                    hintType = 5;
                    replayPending = false;

                    showRating(0);
                    playSound(1, 5);
                }

                setLane(true, true, result);
                return;
            }

            // —— Pause for 2 s so the player sees the result. ——
        } else if (hintType == 5) {
            delayMillis -= frameDelta;
            cooldown -= frameDelta;

            // After the pause, hintType 0 either replays the pattern or extends it, depending on
            // replayPending.
            if (cooldown <= 0) {
                statusText = null;
                messageDirty = true;

                cooldown = 0;
                bonusActive = false;
                phaseStarted = false;
                delayMillis = 0;
                setLane(true, true, (LANE_CENTER) * 9);
                hintType = 0;
            }
        }
    }

    /**
     * Result check like checkRoundResult without tournament. Here won rounds count in bits 4-5
     * of comboMask, in steps of 16, up to 3.
     */
    private void checkAltRoundResult(int scoreA, int scoreB, int scoreC) {
        updateBonusTimer();
        updateRhythm(scoreC);

        if (gameOver && roundDecided == false) {

            if (bodyOffset >= scoreB) {
                showMessage(getText(151));
                messageTimer = 3000;
                roundDecided = true;
                roundWon = false;
            } else if (autoRelease == false && bestRun >= scoreA) {
                showMessage(getText(231));
                messageTimer = 3000;
                roundDecided = true;
                roundWon = true;
            }

            if (roundDecided && bonusEnabled && roundWon && (comboMask >> 4 & 3) < 3) {
                comboMask = (byte) (comboMask + 16);
            }
        }
    }

    // Free play: every valid step input moves the car to the next note.
    private void updateFreePlay() {
        if (!gameOver) {
            delayMillis -= frameDelta;

            // Free play starts on anyPressed or once the start delay has run out.
            if (anyPressed || delayMillis <= 0) {
                gameOver = true;
                showMessage(null);
                statusText = null;
                messageDirty = true;
                delayMillis = 0;
            }
        }

        selectHood(true, true);

        // A higher speedModifier slows the animation. Values 2 or 3 halve the elapsed time; 4 or 5
        // quarter it.
        if (!animate(0, frameDelta >> (speedModifier >> 1)) && autoRepeat) {
            setLane(true, false, currentPattern);
        }

        // Clear the status text once its time is up.
        if (delayMillis > 0) {
            delayMillis -= frameDelta;

            if (delayMillis <= 0) {
                statusText = null;
                messageDirty = true;
            }
        }

        byte nextKey;
        // A negative key means no input this frame.
        if ((nextKey = readKeyInput()) >= 0 && currentPattern != REST_NOTE) {
            int result;

            if ((result = transitionNote(currentPattern, nextKey, true)) == currentPattern) {
                // The step leads nowhere at the current level.
                showMessage(getText(248));
                messageTimer = 750;

                playSound(1, 5);

                // Tell the player if the step would work at a higher level.
                if (baseLevel < 6) {
                    int savedBase = baseLevel;
                    baseLevel = 6;

                    // baseLevel is static and is read by transitionNote. Raising it to 6 for one
                    // call tests whether the step would work at a higher level, and it must be
                    // restored right after.
                    if (result != transitionNote(currentPattern, nextKey, true)) {
                        statusText = getText(290);
                        messageDirty = true;
                        delayMillis = messageTimer;
                    }

                    baseLevel = savedBase;
                }

            } else if (result == REST_NOTE) {
                playSound(1, 6);

            } else {
                playSound(1, 4);
            }

            setLane(true, true, result);
        }
    }

    /**
     * Round driver. roundPhase 0 picks a round, 8 waits for the stage, 1 or 2 brings the cars
     * in, 3 plays, and 5 or 6 finishes a won round.
     */
    private void updateGameState(int limit) {
        if (roundPhase != 3) {
            int stat = lookupStat(currentItem, 2, partLevelTwo, 3);

            if (!scrollStopped || stat == 3092 || stat == 3093) {
                selectHood(true, true);
            }

            if (!(roundPhase == 5 && heightRound)) {

                if (!animate(0, frameDelta)) {
                    setLane(true, false, currentPattern);
                }

                animate(2, frameDelta);
            }

            if (!scrollStopped && !(roundPhase == 1 || roundPhase == 5 || heightRound)) {
                selectHood(false, true);
            }
        }

        // Clears the round flags on the first call only; aboveCar stays set afterwards.
        if (!aboveCar) {
            roundPhase = 0;
            heightRound = false;
            beatRound = false;
            boostActive = false;
            scrollStopped = false;

            aboveCar = true;
        }

        if (roundPhase == 0) {
            // Pick one of the two round types at random.
            if (nextRandomBits(1) == 0) {
                heightRound = true;

                initJumpState(playerJumpState, baseLevel);
                // The second track is never set below contestDifficulty.
                initJumpState(rivalJumpState, Math.max(contestDifficulty, baseLevel));

                minWidth = 0;
                heightFeet = 0;
                heightInches = 0;

                delayMillis = 3000;
                phaseAfterLoad = 1;
            } else {
                beatRound = true;
                bestRun = 0;
                phaseAfterLoad = 2;
            }

            gameOver = false;
            roundPhase = 8;
            return;
        }

        if (roundPhase == 8) {
            // Wait until the next stage is ready.
            if (stageReady) {
                roundPhase = phaseAfterLoad;
                lastKey = 0;
                selectAnimation(false, lastKey);
                holdCounter = 0;

                if (heightRound) {
                    centerLane = true;
                    lapX = 0;
                    selectedLane = LANE_NONE;
                } else {
                    // Start offscreen to the left or the right.
                    if (nextRandomBits(1) == 0) {
                        lapX = 240;
                    } else {
                        lapX = -240;
                    }

                    boostActive = true;
                }

                lapY = 0;
                stageReady = false;
                return;
            }

            prepareNextStage();
            return;
        }

        if (roundPhase == 1) {
            if (scrollStopped) {
                boostActive = true;
                bottomX += lapX;
                lapX = 0;
                roundPhase = 3;
                engineDirty = true;

                showMessage(getText(59));
            } else {
                // Wait for a lane to be selected, then move to it.
                if (selectedLane >= 0) {
                    if (lapX == 0) {
                        lapY = 0;
                        // Moves the selected lane relative to baseOffset. baseOffset 0 and a lane
                        // center of 300 give lapX 60.
                        lapX = (baseOffset - (laneCenters[selectedLane] - 240)) * -1;
                        boostActive = true;
                    } else {
                        approachLap(true);
                    }
                }
            }
        } else if (roundPhase == 2) {
            if (approachLap(false)) {
                roundPhase = 3;
                showMessage(getText(60));
                messageDirty = true;
            }

        } else if (roundPhase == 3) {
            if (heightRound) {
                updateRace(hoodType);
            } else {
                checkRoundResult(bottomOffset, boardSize, bounceLevel);
                bonusCombo = 0;
            }

            // roundDecided is the result latch set by the round checks; roundWon true means won.
            if (roundDecided) {
                roundDecided = false;

                if (!roundWon) {
                    // Round lost.
                    crashing = true;
                    return;
                }

                roundWon = false;
                bonusTotal++;

                if (autoRelease == false) {
                    // Without autoRelease, reaching limit won rounds sets roundWon again. After the
                    // cars leave, the game then ends with message 230.
                    if (bonusTotal >= limit) {
                        roundWon = true;
                    }
                } else {
                    if (beatRound) {
                        bottomOffset++;
                    }

                    if (bonusTotal < 24) {
                        // contestDifficulty only rises: bonusTotal 13 gives 3. From 24 on it no
                        // longer changes, so this path raises it to at most 5.
                        contestDifficulty = (byte) Math.max(contestDifficulty, bonusTotal >> 2);
                    }
                }

                flashTimer = 3000;
                roundPhase = 6;

                if (scrollStopped) {
                    roundPhase = 5;
                }

                lapY = 240;
                needsRedraw = true;

                if (heightRound) {
                    if (blinkIndex > 0) {
                        blinkIndex = 0;
                        setAnimation(7, 0x1405, blinkIndex);
                        engineDirty = true;
                    }

                    if (playerJumpState[6] < 0) {
                        currentPattern = 0;
                        selectAnimation(true, currentPattern);
                    }

                    if (rivalJumpState[6] < 0) {
                        lastKey = 0;
                        selectAnimation(false, lastKey);
                    }
                }

                beatRound = false;
            }
        } else {
            // —— Round won: finish the tracks, then leave the stage. ——
            if (roundPhase == 5 || roundPhase == 6) {
                // While flashTimer runs the tracks finish. Afterwards the cars leave and the next
                // round starts from state 0.
                if (flashTimer > 0) {
                    flashTimer -= frameDelta;

                    if (flashTimer <= 0) {
                        heightRound = false;
                        bounceCount = 0;
                        holdCounter = 0;
                        flashTimer = 0;

                        currentPattern = 0;
                        selectAnimation(true, currentPattern);
                    }

                    if (heightRound) {
                        if (playerJumpState[6] >= 0) {
                            updateTrack(playerJumpState, true);

                            if (playerJumpState[6] < 0) {
                                currentPattern = 0;
                                selectAnimation(true, currentPattern);
                            }
                        }

                        if (rivalJumpState[6] >= 0) {
                            updateTrack(rivalJumpState, false);

                            if (rivalJumpState[6] < 0) {
                                lastKey = 0;
                                selectAnimation(false, lastKey);
                            }
                        }

                        // Race state stays on while either track still runs. A track is finished
                        // once its entry 6 is negative.
                        heightRound = playerJumpState[6] >= 0 || rivalJumpState[6] >= 0;
                        return;
                    }
                } else {
                    if (scrollStopped) {
                        missFlag = true;
                    }

                    if (approachLap(roundPhase == 5)) {
                        statusText = null;
                        messageDirty = true;

                        if (roundWon) {
                            crashing = true;
                            showMessage(getText(230));
                            messageTimer = 3000;
                        } else {
                            roundPhase = 0;
                            boostActive = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the note reached from {@code note} by {@code step} (0-3). Notes are
     * 0-8, plus REST_NOTE when {@code allowRest} is set; invalid notes give 0 and
     * invalid steps leave the note unchanged. Notes above the current level are
     * not reached.
     */
    private static int transitionNote(int note, byte step, boolean allowRest) {
        // && binds before ||. Negative notes, and notes above 8 other than an allowed REST_NOTE,
        // give LANE_CENTER.
        if (note < 0 || note > 8 && (!allowRest || note != REST_NOTE)) {
            return LANE_CENTER;
        }

        if (step < 0 || step > 3) {
            return note;
        }

        int next = note;

        // REST_NOTE moves like note 5, so a refused step from it returns 5, not REST_NOTE.
        if (note == REST_NOTE) {
            note = 5;
        }

        if (step == 0 || step == 1) {
            if (note == 0) {
                next = 1 + step;
            } else if (note == 1) {
                if (step == 1) {
                    next = 0;
                } else {
                    next = 5;
                }
            } else if (note == 2) {
                if (step == 0) {
                    next = 0;
                } else {
                    next = 6;
                }
            } else if (note == 5) {
                if (step == 1) {
                    next = 1;
                } else {
                    // Step 0 from note 5 reaches REST_NOTE only when allowRest is set.
                    if (step != 0 || !allowRest) {
                        return note;
                    }
                    next = REST_NOTE;
                }
            } else if (note == 6) {
                if (step == 0) {
                    next = 2;
                }
            } else {
                switch (note) {
                    case 3:
                    case 4:
                        if (step == 0) {
                            next = 1;
                            break;
                        }
                        next = 2;
                        break;
                    case 7:
                    case 8:
                        if (step == 0) {
                            next = 5;
                            break;
                        }
                        if (note == 7) {
                            next = 3;
                            break;
                        }
                        next = 4;
                        break;
                }
            }
        } else if (note == 3) {
            if (step == 3) {
                next = 0;
            } else {
                next = 7;
            }
        } else if (note == 4) {
            if (step == 2) {
                next = 0;
            } else {
                next = 8;
            }
        } else if (note == 7) {
            if (step == 3) {
                next = 5;
            }
        } else if (note == 8) {
            if (step == 2) {
                next = 5;
            }
        } else if (note == 1) {
            if (step == 2) {
                next = 3;
            } else {
                next = 4;
            }
        } else if (note == 5) {
            if (step == 2) {
                next = 7;
            } else {
                next = 8;
            }
        } else if (step == 2) {
            next = 3;
        } else {
            next = 4;
        }

        // Notes 7 and 8 need baseLevel 2 or more, and REST_NOTE needs 4 or more. Otherwise the step
        // is refused.
        if (baseLevel < 2 && (next == 7 || next == 8)) {
            next = note;
        } else if (baseLevel < 4 && next == REST_NOTE) {
            next = note;
        }

        return next;
    }

    /**
     * Sets the note of the primary lane (currentPattern) or the other lane (lastKey) and selects
     * its animation. repeat chooses the looping form.
     */
    private void setLane(boolean primary, boolean repeat, int value) {
        if (value == LOSE_POSE || value == WIN_POSE) {
            return;
        }

        int pattern;
        if (primary) {
            // A one-shot REST_NOTE becomes note 5 looping. The frame loops call setLane with repeat
            // false when an animation ends, so this is how a lane leaves REST_NOTE.
            if (value == REST_NOTE && !repeat) {
                currentPattern = 5;
                // A negative value keeps the current note but still updates the repeat flag.
                repeat = true;
            } else if (value >= 0) {
                currentPattern = value;
            }
            pattern = currentPattern;
            autoRepeat = repeat;
        } else {
            if (value == REST_NOTE && !repeat) {
                lastKey = 5;
                repeat = true;
            } else if (value >= 0) {
                lastKey = value;
            }
            pattern = lastKey;
            rearPending = repeat;
        }

        // Repeating animations of notes 0-8 are stored 9 slots further on.
        if (pattern <= 8 && repeat) {
            pattern += 9;
        }

        selectAnimation(primary, pattern);
    }

    /**
     * Draws two labels at the bottom corners; a null label is skipped.
     */
    private void drawLabels(Graphics graphics, String leftLabel, String rightLabel) {
        selectFont(0x20);
        if (leftLabel != null) {
            drawText(graphics, leftLabel, 5, 295, 68);
        }
        if (rightLabel != null) {
            drawText(graphics, rightLabel, 235, 295, 72);
        }
    }


    private void paintBeats(Graphics canvas) {
        if (this.bonusEnabled && this.gameOver && this.beatMap[this.beatIndex] >= 0 && !this.bannerShown && !this.missed) {
            drawSprite(canvas, this.frameSprites, 8, 120, 210, 0);
        }
        drawSprite(canvas, this.cursorSprites, 9, 120, 225, 0);
        int x = 130;
        if (this.gameOver) {
            if (this.roundDecided) {
                x = 130 + (2000 - this.hornTimer - (this.delayMillis >> 5));
            }
            int noteX;
            if (!this.holdActive) {
                if (this.currentBeat >= 0) {
                    if (this.hopRound && this.currentBeat == 4) {
                        this.frontSprites[0].draw(canvas, x + (650 - this.delayMillis), 225, 0);
                    } else {
                        this.flameSprites[this.currentBeat].draw(canvas, x + (650 - this.delayMillis), 225, 0);
                    }
                }
                noteX = x - (this.delayMillis >> 5);
            } else {
                noteX = x + (650 - this.delayMillis);
            }
            // Draws six slots of the circular beat queue, starting at its head
            int slot = this.beatIndex;
            for (int n = 6; n > 0; n--) {
                if (slot >= 12) {
                    slot -= 12;
                }
                if (this.beatMap[slot] >= 0) {
                    byte note = this.beatMap[slot];
                    if (this.beatRound) {
                        if (n == 6) {
                            if (!this.bannerShown && !this.missed) {
                                this.bodySprites[note].draw(canvas, noteX, 225, 0);
                            } else if (this.bannerShown) {
                                this.flameSprites[note].draw(canvas, noteX, 225, 0);
                            } else {
                                this.buttonSprites[note].draw(canvas, noteX, 225, 0);
                            }
                        } else {
                            this.buttonSprites[note].draw(canvas, noteX, 225, 0);
                        }
                    } else if (n == 6) {
                        if (this.bannerShown) {
                            this.flameSprites[note].draw(canvas, noteX, 225, 0);
                        } else if (this.missed) {
                            this.bodySprites[note].draw(canvas, noteX, 225, 0);
                        } else {
                            this.frontSprites[0].draw(canvas, noteX, 225, 0);
                        }
                    } else {
                        this.frontWheelSprites[0].draw(canvas, noteX, 225, 0);
                    }
                }
                noteX -= 21;
                slot++;
            }
        }
    }

    /**
     * True when any part of the span [x, x + width) falls inside the 240-pixel-wide view after
     * subtracting the scroll offset.
     */
    private boolean isVisible(int x, int width) {
        boolean visible = false;

        if (x - this.baseOffset < 240 && x - this.baseOffset + width >= 0) {
            visible = true;
        }
        return visible;
    }

    private void selectHood(boolean special, boolean animate) {
        int changeTime = Math.min(75, frameDelta);

        if (special) {
            if (animate)
                animate(1, changeTime);
            readValues(tempShorts, 1, 0);

            int carID = tempShorts[0];
            this.baseSprites[0] = baseOverlays[carID];

            if (drawEnabled &&
                    carID != selectedIndex) {
                selectedIndex = carID;
                dirtyFlags[2] = true;
            }

        } else {

            if (animate)
                animate(3, changeTime);
            readValues(tempShorts, 3, 0);
            int iconIndex = tempShorts[0];
            this.altSprites[0] = iconSprites[iconIndex];
        }
    }
    
    /**
     * Moves lapX toward lapY by at most one step per call and snaps to it once within a step, so
     * it never overshoots. Returns true only on the call that lands; it returns false when the two
     * were already equal.
     */
    private boolean approachLap(boolean instant) {
        boolean completed = false;

        if (this.lapX != this.lapY) {
            int step = this.scrollStep;

            if (instant == false) {
                // A non-instant approach uses three quarters of this frame's scroll, and at least
                // 1 pixel. For example, a scroll of 8 gives a step of 6, and a scroll of 0 still
                // gives a step of 1.
                step = Math.max(3 * step >> 2, 1);
            }

            if (Math.abs(this.lapY - this.lapX) <= step) {
                this.lapX = this.lapY;
                completed = true;
            } else {
                if (this.lapX > this.lapY) {

                    this.lapX = this.lapX - step;
                } else
                    this.lapX = this.lapX + step;
            }
        }
        return completed;
    }

    private void updateCar() {
        // Reset first so that a frame where scrolling is stopped, or returns early, reports no
        // movement.
        this.scrollStep = 0;
        if (this.missFlag) {
            this.missFlag = false;
            // A restart resumes scrolling at reduced speed. The speedModifier is 3 while the timer is
            // at or above 1200, 2 from 600 to 1199, 1 below 600, and 0 once it has run out.
            this.slotHeight = 2400;

            this.scrollStopped = false;
        }
        if (this.scrollStopped == false) {
            this.speedModifier = 0;
            if (this.hopRound == false && (this.beatRound == false || this.tournament == true)) {
                if (this.slotHeight > 0) {
                    this.slotHeight = this.slotHeight - frameDelta;
                    this.speedModifier = 3;
                    if (this.slotHeight < 600) {
                        this.speedModifier = 1;
                    } else if (this.slotHeight < 1200) {
                        this.speedModifier = 2;
                    }
                }
                if (this.centerLane == true) {
                    if (this.selectedLane < 0) {
                        // Pick the farthest lane marker still before the scroll position
                        int closestDist = 0;
                        // Only lanes with a center above 0 can be chosen. If none is below
                        // baseOffset, selectedLane stays -1 and the search repeats next frame.
                        for (int I = this.slopeCount - 1; I >= 0; I = I - 1) {
                            int trackCenter = this.laneCenters[I];
                            if (trackCenter < this.baseOffset && trackCenter > closestDist) {
                                this.selectedLane = I;
                                closestDist = trackCenter;
                            }
                        }
                    } else {
                        // The scroll decreases baseOffset, so the gap between the lane center and
                        // baseOffset grows. Scrolling eases off within the last 60 pixels and
                        // stops once the gap reaches 240.
                        if (this.baseOffset <= this.laneCenters[this.selectedLane]) {
                            int distanceLeft = 240 - (this.laneCenters[this.selectedLane] - this.baseOffset);
                            if (distanceLeft <= 0) {
                                this.scrollStopped = true;
                                this.centerLane = false;
                                this.selectedLane = -1;
                                // Returning here skips the offset update, so the view stays where
                                // the previous frame left it.
                                return;
                            }
                            if (distanceLeft < 30) {
                                this.speedModifier = 2;
                            } else if (distanceLeft < 60) {
                                this.speedModifier = 1;
                            }
                        }
                    }
                }
            }
            this.slotCount = this.slotCount + frameDelta;
            int platformSpeed = 0;
            if (this.bonusTimerLeft > 0) {
                platformSpeed = 2;
            }
            // frameDelta accumulates in slotCount and is consumed in whole units of 8. The
            // remainder is kept, so short frames are not lost.
            int unitCount = this.slotCount >> 3;  // Divide by 8
            this.slotCount = this.slotCount - (unitCount << 3);
            // Pixels per frame are 9 * (5 + bonus - speedModifier) * units / 64. For example, 5 units
            // with no bonus and no speedModifier give 225 >> 6 = 3; with the bonus they give 315 >> 6 =
            // 4.
            this.scrollStep = 9 * (5 + platformSpeed - this.speedModifier) * unitCount >> 6;
            // Scrolling advances at least 1 pixel every frame, even when fewer than 8 units have
            // built up.
            this.scrollStep = Math.max(this.scrollStep, 1);
            this.baseOffset = this.baseOffset - this.scrollStep;
            // Wraps the scroll back into range. It adds the strip width minus 320 (the 240-pixel
            // view plus 80).
            if (this.baseOffset < 0) {
                this.baseOffset = this.baseOffset + (this.pixelWidth - 240 - 80);
            }
            setOffset(-this.baseOffset, -this.cameraY);
        }
    }
    
    private void paintScene(Graphics context, boolean withBackground) {
        if (withBackground) {
            fillBackground(context);
        }
        int itemIndex;
        for (itemIndex = this.objectCount - 1; itemIndex >= 0; itemIndex = itemIndex - 1) {
            int objectKind = this.objectKinds[itemIndex];

            int objX;
            int objY;

            // frameRects holds 4 ints per object kind. Entry 0 is the horizontal offset used for
            // the visibility test, and entry 3 is the width.
            objX = this.objectX[itemIndex] + this.frameRects[objectKind << 2];

            if (this.isVisible(objX, this.frameRects[(objectKind << 2) + 3])) {
                objX = this.objectX[itemIndex] - this.baseOffset;
                objY = this.objectY[itemIndex] - this.cameraY;
                drawSprite(context, this.layerSprites, 24 + objectKind, objX, objY, 0);
            }
        }
        int headX = this.frontX + (this.leverPos - 18);
        int backX = this.bottomX + this.lapX + (this.armPos - 18);
        this.baseSprites[1].draw(context, headX, this.baseY + 2, 0);
        if (this.boostActive) {
            this.altSprites[1].draw(context, backX, this.bottomY + 2, 0);
        }
        int pointSide = 0;
        if (this.bonusTimerLeft != 0) {
            int spriteNumber = 2;
            // Patterns 0 to 8 pick baseSprites[2 + pattern] as the anchor for the bonus overlay;
            // any higher pattern uses baseSprites[2].
            if (currentPattern <= 8) {
                spriteNumber = 2 + currentPattern;
            }
            drawSprite(context, this.dashSprites, 15, headX + this.baseSprites[spriteNumber].offsetX, this.baseY + this.baseSprites[spriteNumber].offsetY, 0);
        }
        int headW = this.baseSprites[1].width;
        if (this.effectLevelA > 0) {
            drawSprite(context, this.altars, 13, this.frontOffsetX, this.baseY, 0);
        }
        // Level 3 adds a second copy drawn with transform 2, placed one head width to the right.
        if (this.effectLevelA == 3) {
            drawSprite(context, this.altars, 13, this.frontOffsetX + headW, this.baseY, 2);
        }
        drawSprite(context, this.baseSprites, 0, headX, this.baseY - bounceCount, 0);
        int wheelIndex;
        for (wheelIndex = 3; wheelIndex >= 0; wheelIndex = wheelIndex - 1) {
            if (this.blinkFlags[wheelIndex] == true) {
                // Front wheel flags 0 to 3 sit at quarter widths. For example, a width of 40
                // places them at 10, 20, 30 and 40.
                int wheelX = headX + ((wheelIndex + 1) * headW >> 2);
                drawSprite(context, this.hoodSprites, 16 + wheelIndex, wheelX, this.baseY, 0);
            }
        }
        if (this.boostActive) {
            int tailW = this.altSprites[1].width;
            if (this.effectLevelB > 0) {
                drawSprite(context, this.altars, 14, this.markerY, this.bottomY, 0);
            }
            if (this.effectLevelB == 3) {
                drawSprite(context, this.altars, 14, this.markerY + tailW, this.bottomY, 2);
            }
            drawSprite(context, this.altSprites, 2, backX, this.bottomY - this.holdCounter, 0);
            // Flags 4 to 7 belong to the rear body, which is drawn only while boostActive is set.
            for (wheelIndex = 7; wheelIndex >= 4; wheelIndex = wheelIndex - 1) {
                if (this.blinkFlags[wheelIndex] == true) {
                    int wheelX = backX + ((wheelIndex - 4 + 1) * tailW >> 2);
                    drawSprite(context, this.hoodSprites, 16 + wheelIndex, wheelX, this.bottomY, 0);
                }
            }
        }
    }
    
    private void paintHud(Graphics context) {
        boolean isBonusScreen;
        int columnValue;

        isBonusScreen = this.screenState == 8 ? true : false;
        // needsRedraw repaints the whole bar below y 240. Otherwise each part repaints only when
        // its dirty flag is set, and that flag is cleared once the part is drawn.
        if (this.needsRedraw || this.engineDirty) {
            if (this.heightRound || this.tournament) {
                drawSprite(context, this.bumpers, 7, 0, 240, 0);
                if (this.needsRedraw) {
                    this.bumpers[2].draw(context, 0, 240, 0);
                    this.bumpers[3].draw(context, 0, 240, 0);
                    this.bumpers[4].draw(context, 0, 240, 0);
                    this.bumpers[5].draw(context, 0, 240, 0);
                }
            } else {
                this.bumpers[0].draw(context, 0, 240, 0);
                drawSprite(context, this.bumpers, 7, 27, 267, 0);
                drawSprite(context, this.bumpers, 7, 28, 267, 2);
            }
            this.engineDirty = false;
        }
        if ((this.heightRound || this.tournament) && (this.needsRedraw || this.bonusRedraw)) {
            int bumperIndex = (this.heightRound && this.cooldown > 0) ? 0 : 1;
            this.bumpers[bumperIndex].draw(context, 0, 240, 0);
            this.bonusRedraw = false;
        }
        if (this.needsRedraw || this.gearDirty) {
            this.hudSprites[0].draw(context, 0, 240, 0);
            drawSprite(context, this.rampOverlays, 12, 56, 251, 0);
            this.gearDirty = false;
        }
        if (this.needsRedraw) {
            this.hudSprites[1].draw(context, 0, 240, 0);
            this.hudSprites[2].draw(context, 0, 240, 0);
            this.hudSprites[3].draw(context, 0, 240, 0);
            this.hudSprites[4].draw(context, 0, 240, 0);
            this.hudSprites[5].draw(context, 0, 240, 0);
            this.hudSprites[6].draw(context, 0, 240, 0);
            this.hudSprites[7].draw(context, 0, 240, 0);
            this.hudSprites[8].draw(context, 0, 240, 0);
            this.hudSprites[9].draw(context, 0, 240, 0);
            context.setColor(0);
            int boxWidth = this.hudSprites[1].width + this.hudSprites[2].width +
                    this.hudSprites[3].width + this.hudSprites[4].width;
            int boxX = 240 - boxWidth - this.hudSprites[9].width;
            int boxY = 240 + this.hudSprites[1].height;
            int boxHeight = 60 - this.hudSprites[1].height - this.hudSprites[5].height;
            context.fillRect(boxX, boxY, boxWidth, boxHeight);
            context.setColor(2960690);
            context.drawLine(boxX, boxY + boxHeight - 2, boxX + boxWidth - 2, boxY + boxHeight - 2);
            // The border color is the stage color at stageData[9..11] with each channel halved,
            // giving a darker shade.
            context.setColor((this.stageData[9] & 0xFF) >> 1, (this.stageData[10] & 0xFF) >> 1,
                    (this.stageData[11] & 0xFF) >> 1);
            context.drawLine(boxX + 1, boxY + 1, boxX + 1, boxY + boxHeight - 3);
            context.drawLine(boxX + 2, 271, boxX + boxWidth - 2, 271);
            if (isBonusScreen != false) {
                int iconMargin = this.hudSprites[5].height - this.hudSprites[10].height >> 1;
                this.hudSprites[10].draw(context, 240 - this.hudSprites[10].width - iconMargin, 300, 0);
            }
        }
        if (this.needsRedraw || this.meterDirty) {


            int cellY;

            int slotIndex;
            // Draws 14 columns 10 pixels apart from x 94. The columns read bodyData as a ring of
            // 14 entries that starts at dustHead.
            for (slotIndex = 13; slotIndex >= 0; slotIndex = slotIndex - 1) {
                int columnX = 94 + slotIndex * 10;
                cellY = 252;
                int dataIndex = this.dustHead + slotIndex;
                if (dataIndex >= 14)
                    dataIndex = dataIndex - 14;
                // A column value from 1 to 5 lights that many cells from the bottom of the five.
                // For example, 3 lights rows 2, 3 and 4, since a row j lights when the value is at
                // least 5 - j.
                columnValue = this.bodyData[dataIndex];
                context.setColor(0);
                int j;
                for (j = 0; j < 5; j = j + 1) {
                    if (columnValue >= 5 - j) {
                        // dataIndex has already been read, so it is reused as the color offset.
                        // Rows 0 to 4 take their RGB triples from stageData offsets 6, 9, 12, 15
                        // and 18.
                        dataIndex = (j + 2) * 3;
                        context.setColor(this.stageData[dataIndex] & 0xFF, this.stageData[dataIndex + 1] & 0xFF,
                                this.stageData[dataIndex + 2] & 0xFF);
                    }
                    context.fillRect(columnX, cellY, 8, 3);
                    cellY = cellY + 4;
                }
                context.setColor(0);
                // Negative values light the cells below the five. A value of -1 lights the sixth
                // cell, and -2 lights both the sixth and the seventh.
                if (columnValue <= -1) {
                    context.setColor(this.stageData[21] & 0xFF, this.stageData[22] & 0xFF,
                            this.stageData[23] & 0xFF);
                }
                context.fillRect(columnX, cellY, 8, 3);
                context.setColor(0);
                if (columnValue <= -2) {
                    context.setColor(this.stageData[24] & 0xFF, this.stageData[25] & 0xFF,
                            this.stageData[26] & 0xFF);
                }
                context.fillRect(columnX, cellY + 4, 8, 3);
            }
            this.meterDirty = false;
        }
        this.selectFont(0);
        // A message-only update clears the text row first. It redraws the border line when the
        // text height reaches down onto it.
        if (!this.needsRedraw && this.messageDirty) {
            context.setColor(0);
            context.fillRect(94, 279, 138, this.lineHeight);
            if (279 + this.lineHeight >= 300 - this.hudSprites[5].height - 2) {
                int borderY = 300 - this.hudSprites[5].height - 2;
                context.setColor(2960690);
                context.drawLine(94, borderY, 232, borderY);
            }
        }
        if ((this.needsRedraw || this.messageDirty) && this.statusText != null) {
            drawText(context, this.statusText, 94, 279, 20);
        }
        String counterText = null;
        // As a Graphics anchor, 24 is RIGHT|TOP, so the counter text ends at x 232. The status
        // line uses 20, which is LEFT|TOP, and starts at x 94.
        if (this.tournament == false || this.roundPhase == 3) {
            if ((this.needsRedraw || this.messageDirty) &&
                    (this.tournament && this.beatRound || this.autoRelease == false &&
                            (this.beatRound || this.hopRound)))

                counterText = "" + getText(249) + this.bottomOffset;
            if (counterText != null) {
                int counterX;
                if (this.needsRedraw == false && this.messageDirty == false) {
                    int counterWidth = textWidth(counterText);
                    counterX = 232 - counterWidth;
                    context.setColor(0);
                    context.fillRect(counterX, 279, counterWidth, this.lineHeight);
                    if (279 + this.lineHeight >= 300 - this.hudSprites[5].height - 2) {
                        int counterBorderY = 300 - this.hudSprites[5].height - 2;
                        context.setColor(2960690);
                        context.drawLine(counterX, counterBorderY, 232, counterBorderY);
                    }
                }
                int barWidth = 232;
                drawText(context, counterText, barWidth, 279, 24);
            }
        }
        this.messageDirty = false;
    }
    
    private void paintGauge(Graphics context) {
        int gaugeWidth = this.gaugeSprites[1].width;
        int peakHeight = this.playerJumpState[3];
        // Gauge values are fixed point with 5 fraction bits. For example, a value of 3200 fills
        // 100 pixels upward from y 224.
        int engineFill = this.playerJumpState[3] >> 5;
        int boostFill = this.boostActive ? this.rivalJumpState[3] >> 5 : 0;
        int fuelFill = (this.lapTimer >> 5) + this.gaugeSprites[1].height;
        int flameHeight = this.playerJumpState[2] >> 5;
        int bottomCapHeight = this.gaugeSprites[2].height;
        int halfProgress = this.gaugeMarker.height >> 1;
        int gaugeCenterX = 1 + (gaugeWidth >> 1);
        int drawnHeight = 0;
        this.gaugeSprites[0].draw(context, gaugeCenterX, 224, 0);
        this.gaugeSprites[2].draw(context, gaugeCenterX, 224, 0);
        drawnHeight = drawnHeight + bottomCapHeight;
        // The filled height is never below the height of the bottom cap. Fuel counts toward it
        // only while not crashed and not boosting.
        int levelHeight = Math.max(bottomCapHeight, (this.boostActive ? Math.max(engineFill, boostFill) : engineFill) + halfProgress);
        int fillHeight = levelHeight;
        if (this.crashed == false && this.boostActive == false) {
            fillHeight = Math.max(levelHeight, fuelFill + halfProgress);
        }
        clipTo(context, 1, 224 - fillHeight, gaugeWidth, fillHeight - bottomCapHeight);
        int itemFill = this.gaugeSprites[3].height;
        for (; drawnHeight < fillHeight; drawnHeight = drawnHeight + itemFill) {
            this.gaugeSprites[3].draw(context, gaugeCenterX, 224 - drawnHeight, 0);
        }
        resetClip(context);
        // The top cap is drawn only when the fuel level rises above both the engine and boost
        // levels.
        if (fillHeight > levelHeight) {
            this.gaugeSprites[4].draw(context, gaugeCenterX, 224 - fillHeight, 0);
        }
        // Markers are capped at maxEngineY minus half a bar, so they stay below the top piece
        // drawn at 224 - maxEngineY.
        int maxEngineY = Math.min(224 - this.gaugeSprites[1].height, levelHeight);
        if (this.gameOver && this.cooldown > 0) {
            int fuelOffsetY = this.lastX >> 5;
            int offsetFuelX = 0;
            int turboStep = Math.min(fuelOffsetY, maxEngineY - halfProgress);
            drawSprite(context, this.flameSprites, 11, gaugeCenterX, 224 - turboStep, 0);
        }
        int engineStep = Math.min(flameHeight, maxEngineY - halfProgress);
        drawSprite(context, this.flameSprites, 10, gaugeCenterX, 224 - engineStep, 0);
        if (this.gameOver == false && this.tournament == false && this.boostActive == false &&
                this.crashed == false)
            drawSprite(context, this.frameSprites, 9, gaugeWidth, 224 - fuelFill, 0);
        if (this.boostActive) {
            boostFill = Math.max(halfProgress, Math.min(boostFill, maxEngineY - halfProgress));
            this.tailSprite.draw(context, gaugeCenterX, 224 - Math.max(halfProgress, boostFill), 0);
        }
        // Bars are clamped between half their height and the cap, so they never sink below the
        // gauge base.
        engineFill = Math.max(halfProgress, Math.min(engineFill, maxEngineY - halfProgress));
        this.gaugeMarker.draw(context, gaugeCenterX, 224 - Math.max(halfProgress, engineFill), 0);
        this.gaugeSprites[1].draw(context, gaugeCenterX, 224 - maxEngineY, 0);
        this.selectFont(0);
        if (this.boostActive) {
            peakHeight = Math.max(peakHeight, this.rivalJumpState[3]);
        }
        // minWidth keeps the highest value seen so far, so splitCellIndex runs only when a new
        // maximum is reached.
        if (peakHeight > this.minWidth) {
            this.minWidth = peakHeight;
            this.splitCellIndex(this.minWidth);
        }
        StringBuffer speedStr = new StringBuffer();
        // The label takes the form heightFeet'heightInches" (for example 1'23") and is centered
        // over the gauge width.
        speedStr.append(this.heightFeet).append("'").append(this.heightInches).append("\"");
        int textX = gaugeCenterX - (gaugeWidth >> 1) + (gaugeWidth - textWidth(speedStr.toString()) >> 1) + 2;
        drawText(context, speedStr.toString(), textX, 224 - maxEngineY - 5, 0x44);
        if (this.bonusEnabled != false && this.gameOver != false && this.roundDecided == false &&
                this.playerJumpState[2] <= this.badLimit)
            drawSprite(context, this.frameSprites, 8, gaugeWidth, 224, 0);
    }
    
    private void paintCabin(Graphics context) {
        int baseX = 5;
        int baseY = 5;
        int iconGap = 1;
        int itemWidth = this.cabinSprites[0].width;
        int itemHeight = this.cabinSprites[0].height;
        // Draws one icon for each unused unit. Nothing is drawn when bodyOffset is at or above
        // boardSize.
        int engineSize = this.boardSize - this.bodyOffset;
        int i;
        for (i = 0; i < engineSize; i = i + 1) {
            // An icon whose left edge would be past x 120 starts a new row. Rows are spaced by the
            // icon height plus 2 pixels, and icons within a row are 1 pixel apart.
            if (baseX > 120) {
                baseX = 5;
                baseY += itemHeight + 2;
            }
            this.cabinSprites[0].draw(context, baseX, baseY, 0);
            baseX += itemWidth + iconGap;
        }
    }

    private void drawProgressBar(Graphics graphics, int progress, int total,
            boolean filled)
    {
        // A progress above the total draws nothing. A negative progress is still drawn, as empty.
        if (progress > total)
        {
			return;
		}
        if (screenState == 7)
        {
            // Sprite-based progress bar
            int barY = 280 - exits[2].height - 1;
            // Each unit is 9 px wide and the bar is centred in 240 px: total 9 gives width 81 and
            // barX (240 - 81) >> 1 = 79.
            int totalWidth = total * 9;
            int barX = (240 - totalWidth) >> 1;
            short diamondW = exits[1].width;
            int filledWidth = progress * 9;

            // The left cap shows filled as soon as any progress exists.
            if (progress > 0)
			{
				exits[1].draw(graphics, barX, barY, 0);
			}
			else
			{
				exits[3].draw(graphics, barX, barY, 0);
			}

            // Middle slices are drawn one pixel column at a time between the two caps. Columns
            // left of filledWidth - diamondW use the filled slice.
            for (int i = totalWidth - diamondW; i >= diamondW; i--)
            {
                if (i < filledWidth - diamondW)
                {
					exits[2].draw(graphics, barX + i, barY, 0);
				}
				else
				{
					exits[4].draw(graphics, barX + i, barY, 0);
				}
            }

            // The fill-end cap and the right cap are drawn with argument 2, as used for right-hand
            // pieces. The right cap shows filled only at 100 %.
            if (filledWidth > diamondW)
            {
				exits[1].draw(graphics, barX + filledWidth, barY, 2);
			}
            if (filledWidth == totalWidth)
            {
                exits[1].draw(graphics, barX + totalWidth, barY, 2);
            }
			else
			{
				exits[3].draw(graphics, barX + totalWidth, barY, 2);
			}
        }
		else
		{
			// Block progress bar
			int blockSize = 5;
			int gap = 2;
			// total blocks of 5 px with a 2 px gap on each side: total 8 gives 40 + 18 - 1 = 57 px
			// wide, starting at x (240 - 57) >> 1 = 91.
			int barWidth = total * blockSize + (total + 1) * gap - 1;
			int barHeight = 10;
			int barX = (240 - barWidth) >> 1;
			int barY = 271;
			graphics.setColor(13421772);
			graphics.drawRect(barX, barY, barWidth, barHeight);
			graphics.setColor(15625472);
			int drawX = barX + gap;
			int i;

			if (filled)
			{
				for (i = 0; i < progress; i++)
				{
					graphics.fillRect(drawX, barY + gap, blockSize, 7);
					drawX += blockSize + gap;
				}
			}

			graphics.setColor(4456448);
			// When filled is false, all total blocks are drawn. The colour is reset for each
			// block, so only the block at index progress stands out and the colour set just above
			// is never used.
			for (i = (filled ? progress : 0); i < total; i++)
			{
				if (!filled)
				{
					graphics.setColor(i == progress ? 0x0FFFFFF
						: 0x595959);
				}
				graphics.fillRect(drawX, barY + gap, blockSize, 7);
				drawX += blockSize + gap;
			}
		}
    }
	
	public final void paintScreen(Graphics graphics)
    {
		// An invalidated canvas forces a full redraw. needsRedraw is cleared at the end of every
		// paint, so a full redraw happens once per invalidation.
		if (super.invalidated)
		{
			needsRedraw = true;
		}
        switch (screenState)
        {
            case 0:
            case 1:
                if (needsRedraw)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300);
                    if (screenState == 0)
                    {
						if (backgroundImage != null)
						{
							graphics.drawImage(backgroundImage,
									(240 - backgroundImage.getWidth()) >> 1,
									(300 - backgroundImage.getHeight() - 15) >> 1,
									Graphics.TOP | Graphics.LEFT);
						}
                    } 
					else if (bannerSprites != null)
					{
						drawSprite(graphics, bannerSprites, 24, 120, 150, 0);
					}
					else if (backgroundImage != null)
					{
						graphics.drawImage(backgroundImage,
								(240 - backgroundImage.getWidth()) >> 1, 0,
								Graphics.TOP | Graphics.LEFT);
					}
                }

                if (screenState == 0)
                {
                    // Loading shows steps 0..8. After step 8 the bar is no longer drawn.
                    drawProgressBar(graphics, loadStep, 8, true);
                }
                break;
            case 3:
                if (bannerSprites != null)
                {
                    if (hasMessage)
					{
						// The last message line is drawn before the banner sprites, so the banner
						// is painted over it.
						drawFrame(graphics, menuLabels[menuLabels.length - 1], true);
					}
                    drawSprite(graphics, bannerSprites, 24, 0, 0, 0);
                    break;
                }
				drawMenu(graphics);
                break;
            case 7:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    boolean savedClip = clipEnabled;
                    // paintList sees clipEnabled only once loading is done. The saved value is
                    // restored so later states read the original setting.
                    clipEnabled &= briefingReady;
                    paintList(graphics);
                    clipEnabled = savedClip;
                    selectFont(32);
                    if (briefingReady)
                    {
                        drawText(graphics, getText(236), 120, 295,
                                Graphics.BASELINE | Graphics.HCENTER);
                    } else
                    {
                        drawText(graphics, getText(153), 120, 295,
                                Graphics.BASELINE | Graphics.HCENTER);
                    }
                }

                if (!briefingReady)
                {
                    // Steps 9..18 map to 0..9 on a nine-unit bar. Steps above 18 exceed the total,
                    // so drawProgressBar draws nothing.
                    drawProgressBar(graphics, loadStep - 9, 9, true);
                }
                break;
            case 8:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            case 22:
                if (screenState == 8 || screenState == 17 || needsRedraw)
                {
                    boolean repFlag = false;
                    // Partial repaint: merge overlapping dirty slots, clear their backgrounds,
                    // redraw only those areas. The else branch redraws the whole scene.
                    if (drawEnabled && !needsRedraw)
                    {
                        // The title must be redrawn if its slot is dirty or if it overlaps the
                        // fixed strip, which is cleared every partial frame.
                        repFlag = dirtyFlags[1];
                        int count = dirtyFlags.length;

                        frontFrameBuffer[0] = 1;
                        // Fixed strip along the left edge, redrawn every partial frame: x 1, width
                        // of one digit sprite, from y down to 240. With badLimit 768 and a smaller
                        // minWidth, 768 >> 5 = 24, so y is 200 minus the digit height.
                        frontFrameBuffer[1] = 224 - (Math.max(badLimit, minWidth) >> 5) - gaugeSprites[1].height;
                        frontFrameBuffer[2] = gaugeSprites[1].width;
                        frontFrameBuffer[3] = 240 - frontFrameBuffer[1];
                        boolean flag1 = true;
                        boolean flag2 = false;
                        int p = 4;
                        if (bonusEnabled)
                        {
                            System.arraycopy(hookRect, 0, panelRectSaved, 0, 4);
                            flag2 = true;
                        }
                        repFlag |= rectsOverlap(boardCoords, 4, frontFrameBuffer, 0);

                        // Slot 3 is folded into slot 2 only when they overlap, so the scene pass
                        // draws the union once.
                        if (dirtyFlags[2] && dirtyFlags[3] && rectsOverlap(boardCoords, 8, boardCoords, 12))
                        {
                            mergeRects(boardCoords, 8, boardCoords, 12);
                            dirtyFlags[3] = false;
                        }
                        // With boostActive, slots 4 and 5 are merged first, then slot 4 goes into
                        // slot 2 even without an overlap test. p moves to 6 so the loop below does
                        // not revisit slots 4 and 5.
                        if (boostActive)
                        {
                            p += 2;
                            if (dirtyFlags[4] && dirtyFlags[5] && rectsOverlap(boardCoords, 16, boardCoords, 20))
                            {
                                mergeRects(boardCoords, 16, boardCoords, 20);
                                dirtyFlags[5] = false;
                            }
                            if (dirtyFlags[2] && dirtyFlags[4])
                            {
                                mergeRects(boardCoords, 8, boardCoords, 16);
                                dirtyFlags[4] = false;
                            }
                        }

                        if (dirtyFlags[2])
                        {
                            // Any later dirty slot that overlaps slot 2 is absorbed into it.
                            // Scanning from the end leaves slot 2 growing as slots are merged.
                            for (int index = count - 1; index >= p; --index)
                            {
                                if (dirtyFlags[index] &&
                                        rectsOverlap(boardCoords, 8, boardCoords, index << 2))
                                {
                                    mergeRects(boardCoords, 8, boardCoords, index << 2);
                                    dirtyFlags[index] = false;
                                }
                            }
                        }

                        clipTo(graphics, frontFrameBuffer[0], frontFrameBuffer[1], frontFrameBuffer[2], frontFrameBuffer[3]);
                        fillBackground(graphics);
                        // panelRectSaved is a copy of hookRect taken above, so it is cleared only
                        // when bonusEnabled was set this frame.
                        if (flag2)
                        {
                            clipTo(graphics, panelRectSaved[0], panelRectSaved[1], panelRectSaved[2], panelRectSaved[3]);
                            fillBackground(graphics);
                        }

                        if (dirtyFlags[0])
                        {
                            clipTo(graphics, boardCoords[0], boardCoords[1], boardCoords[2], boardCoords[3]);
                            fillBackground(graphics);
                        }

                        if (dirtyFlags[1])
                        {
                            // If the title area overlaps the merged scene region, it is folded
                            // into slot 2 and its flag dropped, so the scene pass covers it.
                            // Otherwise its background is cleared on its own.
                            if (dirtyFlags[2] &&
                                    rectsOverlap(boardCoords, 4, boardCoords, 8))
                            {
                                mergeRects(boardCoords, 8, boardCoords, 4);
                                dirtyFlags[1] = false;
                            }
                            else {
                                clipTo(graphics, boardCoords[4],
                                        boardCoords[5], boardCoords[6],
                                        boardCoords[7]);
                                fillBackground(graphics);
                            }
                            // The threshold counts rows of four entries: boardSize 16,
                            // selectedIndex 4 and a 20 px row sprite give 5 + ((12 >> 2) + 1) * 22
                            // = 93. A title above that clears the selection.
                            if ((beatRound ||
                                    hopRound) &&
                                    ((boardCoords[5] < (5 + (((boardSize - selectedIndex) >> 2) + 1) * (cabinSprites[0].height + 2)))))
							{
								selectedIndex = -1;
							}
                        }
                        resetClip(graphics);
                        
                        // Every slot from 2 up is consumed here: its flag is cleared at the end of
                        // the iteration whether or not it was drawn.
                        for (int index = count - 1; index >= 2; --index)
                        {
                            if (dirtyFlags[index])
                            {
                                clipTo(graphics, boardCoords[index << 2],
                                        boardCoords[(index << 2) + 1],
                                        boardCoords[(index << 2) + 2],
                                        boardCoords[(index << 2) + 3]);
                                paintScene(graphics, true);
                                resetClip(graphics);
                                // A redrawn scene region that touches the level label or the title
                                // marks them for redraw, so scene pixels never cover stale text.
                                if (!dirtyFlags[0] && rectsOverlap(boardCoords, index << 2, boardCoords, 0))
								{
									dirtyFlags[0] = true;
								}
                                if (!repFlag &&
                                        rectsOverlap(boardCoords, index << 2, boardCoords, 4))
								{
									repFlag = true;
								}
                            } else if (flag1 && rectsOverlap(frontFrameBuffer, 0, boardCoords, index << 2))
                            {
                                clipTo(graphics, frontFrameBuffer[0], frontFrameBuffer[1], frontFrameBuffer[2], frontFrameBuffer[3]);
                                paintScene(graphics, false);
                                resetClip(graphics);
                                flag1 = false;
                            } else if (flag2 &&
                                    rectsOverlap(panelRectSaved, 0, boardCoords,
                                    index << 2))
                            {
                                clipTo(graphics, panelRectSaved[0], panelRectSaved[1], panelRectSaved[2], panelRectSaved[3]);
                                paintScene(graphics, false);
                                resetClip(graphics);
                                flag2 = false;
                            } else if (dirtyFlags[1] &&
                                    rectsOverlap(boardCoords, 4, boardCoords,
                                    index << 2))
                            {
                                clipTo(graphics, boardCoords[4], boardCoords[5], boardCoords[6], boardCoords[7]);
                                paintScene(graphics, false);
                                resetClip(graphics);
                                dirtyFlags[1] = false;
                            }
                            dirtyFlags[index] = false;
                        }

                        selectFont(48);
                        if (dirtyFlags[0])
                        {
                            StringBuffer ld = new StringBuffer();
                            ld.append(getText(155)).append(levelNumber);
                            // Width is taken as character count times textWidth of the label text;
                            // the label is then right-aligned 5 px from x 240.
                            int width =  ld.length() *
								textWidth(getText(155));
                            drawText(graphics, ld.toString(),
                                    240 - width - 5, 5,
                                    Graphics.TOP | Graphics.LEFT);
                            dirtyFlags[0] = false;
                        }
                    } else
                    {

                        paintScene(graphics, true);
                        selectFont(48);
                        StringBuffer ld = new StringBuffer();
                        ld.append(getText(155)).append(levelNumber);
                        int width =	ld.length() *
							textWidth(getText(155));
                        drawText(graphics, ld.toString(),
                                240 - width - 5, 5,
                                Graphics.TOP | Graphics.LEFT);

                    }

                    paintHud(graphics);

                    if (!tournament ||
                            roundPhase == 3)
                    {
                        // Overlay controls are clipped to the top 240 x 240 area so they do not
                        // draw over the lower text.
                        clipTo(graphics, 0, 0, 240, 240);
                        if (heightRound)
						{
                            paintGauge(graphics);
						}
						else if (beatRound)
                        {
                            paintCabin(graphics);
                            if (!boostActive && !tournament)
                            {
								paintBeats(graphics);
                            }
                            else if (gameOver)
                            {
                                if (hintType == 1 && hintIndex > 0 &&
                                        delayMillis > 100)
                                {
                                    // hintIndex must be at least 1 here; the last entry of
                                    // hintSequence picks the icon.
                                    byte item = hintSequence[hintIndex - 1];
                                    bodySprites[item].draw(graphics, 120, 225, 0);
                                } else if (!roundDecided &&
                                        (hintType == 4 ||
                                        hintType == 5) &&
                                        delayMillis > 0)
                                {
                                    bodySprites[Math.abs(currentBeat)].draw(graphics, 120, 225, 0);
                                }
                            }
                        }
						else if (hopRound)
                        {
                            paintCabin(graphics);
                            paintBeats(graphics);
                        }
                        resetClip(graphics);
                    }

                    if (drawEnabled && !needsRedraw)
                    {
                        // If the title overlaps the fixed strip but was not otherwise dirty, it is
                        // clipped to that strip so only the part cleared above is redrawn.
                        boolean diag = rectsOverlap(boardCoords, 4, frontFrameBuffer, 0);
                        if (repFlag || diag)
                        {
                            if (diag && !repFlag)
							{
                                clipTo(graphics,
                                        frontFrameBuffer[0],
                                        frontFrameBuffer[1],
                                        frontFrameBuffer[2],
                                        frontFrameBuffer[3]);
							}
                            if (titleText != null)
                            {
								selectFont(48);
								
                                drawText(graphics, titleText,
                                        120, 56,
                                        Graphics.TOP | Graphics.HCENTER);
                                int y = 56 + lineHeight;
                                if (dirty && messageLine2 != null)
								{
									drawText(graphics,
											messageLine2,
											120, y,
											Graphics.TOP
												| Graphics.HCENTER);
								}
                            }

                            // The title slot is consumed here whether or not titleText is set.
                            dirtyFlags[1] = false;
                            if (diag)
							{
								resetClip(graphics);
							}
                        }

                    }
                    else if (titleText != null)
                    {
						selectFont(48);
						drawText(graphics, titleText, 120, 56, Graphics.TOP | Graphics.HCENTER);
                        int y = 56 + lineHeight;
						if (dirty && messageLine2 != null)
						{
							drawText(graphics, messageLine2,
									120, y,
									Graphics.TOP | Graphics.HCENTER);
						}
                    }

                }

                if (screenState == 15)
                {
                    deferRepaint = false;
                    // Results are painted on every frame in state 15, not only on full repaints.
                    drawMenu(graphics);
                }
                else if ((screenState == 22 ||
                        screenState == 13 ||
                        screenState == 12 ||
                        screenState == 19) && needsRedraw)
                {
                    selectFont(32);
                    // The dialog starts 10 px above layoutY and is contentHeight + lineHeight + 20
                    // tall, framing the text block.
                    drawDialog(graphics, 30,
						layoutY - 10,
						180, contentHeight +
						lineHeight + 20,
							getText(13),
                            getText(14));
                    
                    paintList(graphics);
				}
				
                if (screenState == 17)
                {
                    int y = 56;
                    selectFont(48);
                    if (newRecord)
                    {
                        drawText(graphics, getText(229), 120, 56,
                            Graphics.TOP | Graphics.HCENTER);
                        y = 56 + (lineHeight + 10);
                    }

                    if (newAward)
                    {
                        drawText(graphics, getText(227),
                            120, y,
                            Graphics.TOP | Graphics.HCENTER);
                        int nextY = y + lineHeight;
                        drawText(graphics, getText(228),
                            120, nextY,
                            Graphics.TOP | Graphics.HCENTER);
                    }
                }

                if (screenState == 8 && hornTimer <= 0 ||
                        screenState == 17)
                {
					selectFont(32);
					// The prompt baseline sits half a line above y 240.
					int y = 240 - (lineHeight >> 1);
					drawText(graphics, getText(236), 120, y,
						Graphics.BASELINE | Graphics.HCENTER);
                }

                break;
            case 9:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    paintResults(graphics);
                }
                break;
            case 11:
                // Only a full repaint at menuId 44 takes this path. Otherwise state 11 falls
                // through and behaves like state 10.
                if (menuId == 44 && needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    paintList(graphics);
                    drawLabels(graphics, getText(13), getText(14));
                    break;
                }
                // falls through
            case 10:
            case 14:
            case 33:
                if (!animating)
                {
                    // exitRequested forces the overlay and soft keys to be redrawn even without an
                    // invalidation.
                    needsRedraw |= exitRequested;
                    drawFrame(graphics, message, true);
                    if (needsRedraw)
					{
						paintList(graphics);
					}
                }
                else if (needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    paintList(graphics);
                }

                if (needsRedraw)
                {
                    if (screenState == 14 || screenState == 33)
                    {
                        drawMoneyLabel(graphics);
                    }
                    if (screenState == 33)
                    {
                        drawLabels(graphics, getText(246), null);
                    }
                    else
                    {
                        drawLabels(graphics, getText(13),
                                getText(14));
                    }
                }
                break;
            case 18:
            case 23:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    paintList(graphics);
                    drawLabels(graphics, null, getText(12));
                }
                break;
            case 20:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    paintList(graphics);
                    drawLabels(graphics, null, getText(12));
                }
                break;
            case 21:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    paintCells(graphics);
                    drawLabels(graphics, null, getText(12));
                }
                break;
            case 24:
                if (!animating)
                {
                    needsRedraw |= exitRequested;
                    drawFrame(graphics, message, true);
                    if (needsRedraw)
					{
						paintList(graphics);
					}
                }
                else if (needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    paintList(graphics);
                }

                if (needsRedraw)
                {
                    drawLabels(graphics, getText(176), getText(12));
                }
                break;
            case 32:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    int baseY = layoutY;
                    selectFont(48);
                    int labelY = baseY - lineHeight;
					
                    drawText(graphics, getText(66 + barSteps(carRank)), 120, labelY,
                        Graphics.TOP | Graphics.HCENTER);
                    // labelY moves up 39 px above the rank text. The banner is clipped to end
                    // where the strip's bottom edge lies, and its top is never placed above y 20.
                    labelY -= 39;

                    int clipBottom = labelY + exits[9].height;
                    int imageY = Math.max(20, clipBottom - bannerSprites[0].height);
                    clipTo(graphics, 0, 0, 240, clipBottom);
                    bannerSprites[0].draw(graphics, 120, imageY, 0);
                    resetClip(graphics);
                    selectFont(16);
                    exits[6].draw(graphics, 90, labelY, 0);
                    exits[7].draw(graphics, 90, labelY, 0);
                    exits[8].draw(graphics, 90, labelY, 0);
                    exits[6].draw(graphics, 150, labelY, 2);
                    exits[7].draw(graphics, 150, labelY, 2);
                    exits[8].draw(graphics, 150, labelY, 2);
                    // The strip's middle is built one pixel column at a time from x 90 to 149, 60
                    // columns, between the end pieces at 90 and 150.
                    for (int t = 59; t >= 0; --t)
                    {
                        exits[9].draw(graphics, 90 + t, labelY, 0);
                    }
					drawText(graphics, getText(226), 120, labelY + 5,
							Graphics.TOP | Graphics.HCENTER);

                    paintList(graphics);
                    drawLabels(graphics, getText(176), null);
                }
                break;
            case 34:
                if (needsRedraw)
                {
                    drawBackground(graphics);
                    drawTitle(graphics);
                    paintList(graphics);
                    drawLabels(graphics, null, getText(12));
                }
                break;
            default:
                if (needsRedraw && bannerSprites != null)
                {
                    drawFrame(graphics, null, true);
                    drawSprite(graphics, bannerSprites, 24, 0, 0, 0);
                }
                break;
        }

        // Drawn last so the cheat text stays on top of every state.
        if (cheatsEnabled &&
                cheatTimer > 0)
        {
            selectFont(32);
			drawText(graphics, "CHEAT ENABLED", 5, 5,
                    Graphics.TOP | Graphics.LEFT);
            drawText(graphics, cheatText, 5, 5 + lineHeight,
                Graphics.TOP | Graphics.LEFT);
        }

        this.needsRedraw = false;
    }

    /**
     * ownedOptions holds six shorts per node. Type 0 tests whether the whole entry is nonzero and
     * ignores bitIndex. Types 1..5 test one bit of their entry, and any other type returns false.
     * The short is sign-extended, so bitIndex 16..31 reads copies of bit 15.
     */
    private boolean isOptionOwned(int nodeIndex, int flagType, int bitIndex)
    {
        if (flagType == 0)
        {
            return ownedOptions[nodeIndex * 6 + 0] != 0;
        }
        else if (flagType == 1)
        {
            return (ownedOptions[nodeIndex * 6 + 1] >> bitIndex & 1) != 0;
        }
        else if (flagType == 2)
        {
            return (ownedOptions[nodeIndex * 6 + 2] >> bitIndex & 1) != 0;
        }
        else if (flagType == 3)
        {
            return (ownedOptions[nodeIndex * 6 + 3] >> bitIndex & 1) != 0;
        }
        else if (flagType == 4)
        {
            return (ownedOptions[nodeIndex * 6 + 4] >> bitIndex & 1) != 0;
        }
        else if (flagType == 5)
        {
            return (ownedOptions[nodeIndex * 6 + 5] >> bitIndex & 1) != 0;
        }
        return false;
    }

    private void showResult()
    {
        // menuLines is replaced with a single line on each call.
        menuLines = new String[1];
        StringBuffer sb = new StringBuffer(getText(252));
        int currentIndex = currentItem;
        // For cursorSlot 0 the lookup index is highScore, not currentItem.
        if (cursorSlot == 0)
        {
            currentIndex = highScore;
        }
        
        int targetScore = lookupStat(currentIndex,
            cursorSlot, highScore, 0);
        // A value above bankTotal leads to state 33, whose screen has a single soft key. A value
        // equal to or below bankTotal builds the confirmation line and leads to state 14.
        if (targetScore > bankTotal)
        {
            screenState = 33;
            showDialog(getText(293),
                cursorSlot == 0 ? 336
                    : 337, 25);
        }
		else
		{
            
            screenState = 14;

            sb.append(getText(lookupStat(currentIndex,
                    cursorSlot, highScore, 2)));

            // The line reads: text 252, then the looked-up name text, text 253, text 155, the
            // score, then text 254.
            sb.append(getText(253)).append(getText(155)).append(targetScore)
                .append(getText(254));
            menuLines[0] = sb.toString();

            showDialog(getText(293), -3,
				25);
        }
    }

    /**
     * Spends the field-0 cost of option n3 in slot n2 of car n. A balance equal to the cost is
     * enough, and nothing changes when it is short.
     */
    private boolean tryPurchase(final int n, final int n2, final int n3) {
        final int n4 = this.lookupStat(n, n2, n3, 0);
        if (this.bankTotal >= n4) {
            this.bankTotal -= n4;
            // Slot 0 buys the car itself: bit 0 of every slot is marked owned and option 0 is
            // equipped everywhere. Starting from 25300, a car at 25000 leaves 300.
            if (n2 == 0) {
                this.ownedOptions[n * 6 + 0] = 1;
                this.ownedOptions[n * 6 + 1] = 1;
                this.ownedOptions[n * 6 + 2] = 1;
                this.ownedOptions[n * 6 + 3] = 1;
                this.ownedOptions[n * 6 + 4] = 1;
                this.ownedOptions[n * 6 + 5] = 1;
                this.equippedOptions[n * 6 + 1] = 0;
                this.equippedOptions[n * 6 + 2] = 0;
                this.equippedOptions[n * 6 + 3] = 0;
                this.equippedOptions[n * 6 + 4] = 0;
                this.equippedOptions[n * 6 + 5] = 0;
            }
            else if (n2 == 1) {
                this.ownedOptions[n * 6 + 1] |= 1 << n3;
            }
            else if (n2 == 2) {
                this.ownedOptions[n * 6 + 2] |= 1 << n3;
            }
            else if (n2 == 3) {
                this.ownedOptions[n * 6 + 3] |= 1 << n3;
            }
            else if (n2 == 4) {
                this.ownedOptions[n * 6 + 4] |= 1 << n3;
            }
            else if (n2 == 5) {
                this.ownedOptions[n * 6 + 5] |= 1 << n3;
            }
            this.checkPurchaseAwards(n, n2, n3);
            return true;
        }
        return false;
    }

    private int getEquippedOption(final int n, final int n2) {
        // Returns -1 for a negative car, for one failing isOptionOwned(n, 0, 0), and for any slot
        // outside 1 to 5.
        if (n < 0 || !this.isOptionOwned(n, 0, 0)) {
            return -1;
        }
        if (n2 == 1) {
            return this.equippedOptions[n * 6 + 1];
        }
        if (n2 == 2) {
            return this.equippedOptions[n * 6 + 2];
        }
        if (n2 == 3) {
            return this.equippedOptions[n * 6 + 3];
        }
        if (n2 == 4) {
            return this.equippedOptions[n * 6 + 4];
        }
        if (n2 == 5) {
            return this.equippedOptions[n * 6 + 5];
        }
        return -1;
    }

    /**
     * Equips option n3 in slot n2 of car n only when isOptionOwned(n, n2, n3) holds. This keeps
     * carSlotValues[n] as the running sum of the equipped options' field-1 stats.
     */
    private boolean equipOption(final int n, final int n2, final int n3) {
        if (!this.isOptionOwned(n, n2, n3)) {
            return false;
        }
        if (n2 == 1) {
            // The old option's stat must be read before the slot is overwritten, so the running
            // total moves by the difference. Going from a stat of 10 to 14 adds 4.
            final int n4 = this.equippedOptions[n * 6 + 1];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n4, 1);
            this.checkCarValueAward(n);
            this.equippedOptions[n * 6 + 1] = (byte)n3;
            return true;
        }
        if (n2 == 2) {
            final int n5 = this.equippedOptions[n * 6 + 2];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n5, 1);
            this.checkCarValueAward(n);
            this.equippedOptions[n * 6 + 2] = (byte)n3;
            return true;
        }
        if (n2 == 3) {
            final int n6 = this.equippedOptions[n * 6 + 3];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n6, 1);
            this.checkCarValueAward(n);
            this.equippedOptions[n * 6 + 3] = (byte)n3;
            return true;
        }
        if (n2 == 4) {
            final int n7 = this.equippedOptions[n * 6 + 4];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n7, 1);
            this.checkCarValueAward(n);
            this.equippedOptions[n * 6 + 4] = (byte)n3;
            return true;
        }
        if (n2 == 5) {
            final int n8 = this.equippedOptions[n * 6 + 5];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n8, 1);
            this.checkCarValueAward(n);
            this.equippedOptions[n * 6 + 5] = (byte)n3;
            return true;
        }
        return false;
    }

    /**
     * Returns field n4 of option n3 in slot n2 for car n. It gives -1 for a car at or past
     * carCount, an option past the slot's range, or a field the slot lacks. Rows are flat:
     * slot1Options 2 per option, slot2Options 5, slot3Options 4, slot4Options 3, slot5Options 3, baseValues 6 per
     * car.
     */
    private int lookupStat(final int n, final int n2, final int n3, final int n4) {
        if (n >= this.carCount) {
            return -1;
        }
        switch (n2) {
            case 0: {
                if (n4 == 0) {
                    return 25000;
                }
                if (n4 == 1) {
                    return this.baseValues[n * 6 + 1];
                }
                if (n4 == 2) {
                    return this.baseValues[n * 6 + 2];
                }
                if (n4 == 3) {
                    return this.baseValues[n * 6 + 3];
                }
                // Field 5 reads column 4 of the car's row; field 4 has no entry and falls through
                // to -1.
                if (n4 == 5) {
                    return this.baseValues[n * 6 + 4];
                }
                break;
            }
            case 1: {
                if (n3 >= 12) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.slot1Options[n3 * 2 + 0];
                }
                if (n4 == 1) {
                    return this.slot1Options[n3 * 2 + 1];
                }
                if (n4 == 2) {
                    // Slot 1 derives these two fields from the option index; option 3 gives 117
                    // here.
                    return 114 + n3;
                }
                if (n4 == 4) {
                    return this.baseValues[n * 6 + 5] + n3;
                }
                break;
            }
            case 2: {
                if (n3 >= 8) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.slot2Options[n3 * 5 + 0];
                }
                if (n4 == 1) {
                    return this.slot2Options[n3 * 5 + 1];
                }
                if (n4 == 2) {
                    return this.slot2Options[n3 * 5 + 2];
                }
                if (n4 == 3) {
                    return this.slot2Options[n3 * 5 + 3];
                }
                if (n4 == 5) {
                    return this.slot2Options[n3 * 5 + 4];
                }
                break;
            }
            case 3: {
                if (n3 >= 5) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.slot3Options[n3 * 4 + 0];
                }
                if (n4 == 1) {
                    return this.slot3Options[n3 * 4 + 1];
                }
                if (n4 == 2) {
                    return this.slot3Options[n3 * 4 + 2];
                }
                if (n4 == 4) {
                    return this.slot3Options[n3 * 4 + 3];
                }
                break;
            }
            case 4: {
                if (n3 >= 7) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.slot4Options[n3 * 3 + 0];
                }
                if (n4 == 1) {
                    return this.slot4Options[n3 * 3 + 1];
                }
                if (n4 == 2) {
                    return this.slot4Options[n3 * 3 + 2];
                }
                break;
            }
            case 5: {
                if (n3 >= 6) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.slot5Options[n3 * 3 + 0];
                }
                if (n4 == 1) {
                    return this.slot5Options[n3 * 3 + 1];
                }
                if (n4 == 2) {
                    return this.slot5Options[n3 * 3 + 2];
                }
                break;
            }
        }
        return -1;
    }

    // Record 3: version byte, length byte, then the settings fields (29 bytes in total).
    private void saveSettings() {
        GameScreen.bitCursor = 0;
        // 29 = 2 header bytes + three 4-byte fields + two 2-byte fields + 11 single bytes.
        GameScreen.buffer = new byte[29];
        this.writeValue(0, 1);
        this.writeValue(0, 29);
        this.writeValue(2, this.ownedBitsA);
        this.writeValue(2, this.ownedBitsB);
        this.writeValue(2, this.bitsSet);
        this.writeValue(1, this.heightDuelWins);
        this.writeValue(1, 0);
        this.writeValue(0, this.hasBestHigh ? 1 : 0);
        this.writeValue(0, this.bestHighCount);
        this.writeValue(0, this.bestLowCount);
        this.writeValue(0, this.hasBestLow ? 1 : 0);
        this.writeValue(0, this.bestLowScore);
        this.writeValue(0, this.hasBestBonusLow ? 1 : 0);
        this.writeValue(0, this.bestMidScore);
        this.writeValue(0, this.hasBestMid ? 1 : 0);
        this.writeValue(0, this.bestMidCount);
        this.writeValue(0, this.hasBestBonus ? 1 : 0);
        this.writeValue(0, this.bestBonus);
        BaseCanvas.writeRecord(3, GameScreen.buffer);
    }

    private void loadSettings() {
        // Only these four are reset, so when no valid record exists the best-score fields keep
        // what they held before.
        this.ownedBitsA = 0;
        this.ownedBitsB = 0;
        this.bitsSet = 0;
        this.heightDuelWins = 0;
        if (checkRecordHeader(3, 29)) {
            // Skips the version and length bytes. The reads below must keep the exact order and
            // widths used in saveSettings.
            GameScreen.bitCursor = 2;
            this.ownedBitsA = readValue(2);
            this.ownedBitsB = readValue(2);
            this.bitsSet = readValue(2);
            this.heightDuelWins = readValue(1);
            // Skips the two-byte zero written after heightDuelWins.
            readValue(1);
            this.hasBestHigh = (readValue(0) != 0);
            this.bestHighCount = readValue(0);
            this.bestLowCount = readValue(0);
            this.hasBestLow = (readValue(0) != 0);
            this.bestLowScore = readValue(0);
            this.hasBestBonusLow = (readValue(0) != 0);
            this.bestMidScore = readValue(0);
            this.hasBestMid = (readValue(0) != 0);
            this.bestMidCount = readValue(0);
            this.hasBestBonus = (readValue(0) != 0);
            this.bestBonus = readValue(0);
        }
    }

    // Record 1: version byte, length byte, then the game state (78 bytes in total).
    private void saveState() {
        GameScreen.bitCursor = 0;
        // 78 = 2 header bytes + 2 single bytes + two 4-byte fields + 16 bytes for each of three
        // cars + 18 bonus counts.
        GameScreen.buffer = new byte[78];
        this.writeValue(0, 1);
        this.writeValue(0, 78);
        this.writeValue(0, this.currentItem);
        // comboMask and the other one-byte fields keep only their low eight bits.
        this.writeValue(0, this.comboMask);
        this.writeValue(2, this.carRank);
        this.writeValue(2, this.bankTotal);
        for (int i = 0; i < 3; ++i) {
            this.writeValue(0, this.ownedOptions[i * 6 + 0]);
            // Slot 1 has up to 12 options (indices 0 to 11), so its ownership bits need two bytes.
            // Slots 2 to 5 have at most eight options and fit in one byte.
            this.writeValue(1, this.ownedOptions[i * 6 + 1]);
            this.writeValue(0, this.ownedOptions[i * 6 + 2]);
            this.writeValue(0, this.ownedOptions[i * 6 + 3]);
            this.writeValue(0, this.ownedOptions[i * 6 + 4]);
            this.writeValue(0, this.ownedOptions[i * 6 + 5]);
            this.writeValue(0, this.equippedOptions[i * 6 + 1]);
            this.writeValue(0, this.equippedOptions[i * 6 + 2]);
            this.writeValue(0, this.equippedOptions[i * 6 + 3]);
            this.writeValue(0, this.equippedOptions[i * 6 + 4]);
            this.writeValue(0, this.equippedOptions[i * 6 + 5]);
            this.writeValue(2, this.carSlotValues[i]);
        }
        for (int i = 0; i < 18; ++i) {
            this.writeValue(0, this.bonusCounts[i]);
        }
        // dataLoaded is set only after the write succeeds, so type-21 menu entries stay hidden
        // after a failed save.
        if (!BaseCanvas.writeRecord(1, GameScreen.buffer)) {
            return;
        }
        this.dataLoaded = true;
    }

    private void loadState() {
        this.dataLoaded = false;
        if (checkRecordHeader(1, 78)) {
            GameScreen.bitCursor = 2;
            this.currentItem = readValue(0);
            // A current item of -1 is saved as the byte 0xFF and read back as 255, so this check
            // turns it back into -1 as long as carCount is below 255.
            if (this.currentItem > this.carCount) {
                this.currentItem = -1;
            }
            this.comboMask = (byte)readValue(0);
            this.carRank = readValue(2);
            this.bankTotal = readValue(2);
            this.equippedOptions = new byte[18];
            this.ownedOptions = new short[18];
            this.carSlotValues = new int[3];
            this.bonusCounts = new byte[18];
            for (int i = 0; i < 3; ++i) {
                this.ownedOptions[i * 6 + 0] = (short)readValue(0);
                this.ownedOptions[i * 6 + 1] = (short)readValue(1);
                this.ownedOptions[i * 6 + 2] = (short)readValue(0);
                this.ownedOptions[i * 6 + 3] = (short)readValue(0);
                this.ownedOptions[i * 6 + 4] = (short)readValue(0);
                this.ownedOptions[i * 6 + 5] = (short)readValue(0);
                this.equippedOptions[i * 6 + 1] = (byte)readValue(0);
                this.equippedOptions[i * 6 + 2] = (byte)readValue(0);
                this.equippedOptions[i * 6 + 3] = (byte)readValue(0);
                this.equippedOptions[i * 6 + 4] = (byte)readValue(0);
                this.equippedOptions[i * 6 + 5] = (byte)readValue(0);
                this.carSlotValues[i] = readValue(2);
            }
            for (int i = 0; i < 18; ++i) {
                this.bonusCounts[i] = (byte)readValue(0);
            }
            this.dataLoaded = true;
        }
        else {
            // Passing false resets the fields to a new game without touching the stored record.
            this.clearState(false);
        }
    }

    private void clearState(final boolean b) {
        // New game: 25300 in the bank, no current item (-1), and every slot empty.
        this.bankTotal = 25300;
        this.carRank = 0;
        this.currentItem = -1;
        this.comboMask = 0;
        this.carSlotValues = new int[3];
        this.equippedOptions = new byte[18];
        this.ownedOptions = new short[18];
        this.bonusCounts = new byte[18];
        // Only when asked is null also passed to writeRecord for record 1.
        if (b) {
            BaseCanvas.writeRecord(1, null);
        }
        this.dataLoaded = false;
    }

    /**
     * Loads record n into the shared buffer and accepts it only when it starts with version 1 and
     * length n2. Both lengths used, 29 and 78, are below 128, so comparing against the signed byte
     * matches.
     */
    private static boolean checkRecordHeader(final int n, final int n2) {
        GameScreen.buffer = null;
        GameScreen.buffer = BaseCanvas.readRecord(n);
        return GameScreen.buffer != null && GameScreen.buffer.length >= 2 && GameScreen.buffer[0] == 1 && GameScreen.buffer[1] == n2;
    }

    // Writes a big-endian value: 0 = one byte, 1 = two bytes, 2 = four bytes.
    private static void writeValue(final int n, final int n2) {
        if (n == 0) {
            // Each width keeps only the low bytes of the value; 300 written as one byte stores 44.
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)n2;
            return;
        }
        if (n == 1) {
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)(n2 >> 8);
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)n2;
            return;
        }
        if (n == 2) {
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)(n2 >> 24);
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)(n2 >> 16);
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)(n2 >> 8);
            GameScreen.buffer[GameScreen.bitCursor++] = (byte)n2;
        }
    }

    // Reads a big-endian value: 0 = one byte, 1 = two bytes, 2 = four bytes.
    private static int readValue(final int n) {
        if (n == 0) {
            return GameScreen.buffer[GameScreen.bitCursor++] & 0xFF;
        }
        if (n == 1) {
            return ((GameScreen.buffer[GameScreen.bitCursor++] & 0xFF) << 8) + (GameScreen.buffer[GameScreen.bitCursor++] & 0xFF);
        }
        if (n == 2) {
            // Shifting the top byte by 24 restores the sign, so negative four-byte values
            // round-trip. One- and two-byte reads are never negative.
            return ((GameScreen.buffer[GameScreen.bitCursor++] & 0xFF) << 24) + ((GameScreen.buffer[GameScreen.bitCursor++] & 0xFF) << 16) + ((GameScreen.buffer[GameScreen.bitCursor++] & 0xFF) << 8) + (GameScreen.buffer[GameScreen.bitCursor++] & 0xFF);
        }
        // An unknown width reads nothing and leaves bitCursor where it was.
        return 0;
    }

    private void setMode(final int toggleValue) {
        this.toggleValue = toggleValue;
        // boostActive is true only for mode 1.
        this.boostActive = (this.toggleValue == 1);
    }

    private void loadIntData(final int n) {
        final byte[] b = loadResource(n);
        // Trailing bytes beyond a multiple of four are ignored; a 10-byte resource yields two
        // words.
        this.rawWords = new int[b.length >> 2];
        for (int i = this.rawWords.length - 1; i >= 0; --i) {
            final int n2 = i << 2;
            this.rawWords[i] = ((b[n2] & 0xFF) << 24) + ((b[n2 + 1] & 0xFF) << 16) + ((b[n2 + 2] & 0xFF) << 8) + (b[n2 + 3] & 0xFF);
        }
        this.menuId = 0;
    }

    // Builds the entry list starting at the given word; the last entry carries bit 0x200000.
    private void parseEntries(final int n) {
        int i = 0;
        // Requires a word with bit 0x200000 at or after word n; without one the scan runs past the
        // end of rawWords.
        while ((this.rawWords[n + i] & 0x200000) == 0x0) {
            ++i;
        }
        this.menuItems = new int[i + 1];
        System.arraycopy(this.rawWords, n, this.menuItems, 0, i + 1);
        this.menuCursor = 0;
        this.menuLabels = new String[i + 1];
        // itemValues has one slot fewer than menuItems, so the last entry has no value.
        this.itemValues = new short[i];
        // A current item that no longer passes isOptionOwned(..., 0, 0) is replaced by the first
        // car that does, and startAt saves it. If none does, it stays -1 and the marked entries of
        // list 8 are hidden below.
        if (n == 8 && this.currentItem >= 0 && !this.isOptionOwned(this.currentItem, 0, 0)) {
            this.currentItem = -1;
            for (int j = 0; j < this.carCount; ++j) {
                if (this.isOptionOwned(j, 0, 0)) {
                    this.startAt(j);
                    break;
                }
            }
        }
        for (int j = 0; j <= i; ++j) {
            final int n3 = this.menuItems[j];
            // Entry layout: bits 0-7 are the text id, bits 25-29 the type, 0x100000 marks per-list
            // handling, and 0x200000 ends the list.
            final int n4 = n3 & 0xFF;
            final int n5 = n3 >> 25 & 0x1F;
            if ((n3 & 0x100000) == 0x0) {
                this.menuLabels[j] = getText(n4);
            }
            else {
                switch (n) {
                    case 16: {
                        this.menuLabels[j] = getText(n4);
                        if (n4 == 63) {
                            break;
                        }
                        // The type-15 entry reapplies the current mode and takes the cursor,
                        // skipping the rank check below.
                        if (n5 == 15) {
                            this.setMode(this.toggleValue);
                            this.menuCursor = j;
                            break;
                        }
                        if (n4 == 62 && this.toggleValue != 1) {
                            // XOR flips both the visible and selectable bits; on an entry packed
                            // with both, this hides it.
                            this.menuItems[j] ^= 0x1000000;
                            this.menuItems[j] ^= 0x800000;
                        }
                        else if (n4 == 61 && this.toggleValue == 1) {
                            this.menuItems[j] ^= 0x1000000;
                            this.menuItems[j] ^= 0x800000;
                        }
                        // indexOrder holds three pairs, so leagueIndex must be 0 to 2. Level 1
                        // with toggle 1 reads index 3.
                        this.partValue = GameScreen.indexOrder[this.leagueIndex * 2 + ((this.toggleValue == 0) ? 0 : 1)];
                        // An entry whose requirement exceeds the current rank gets bit 0x40000000
                        // but stays visible.
                        if (barSteps(this.carRank) < this.partValue) {
                            this.menuItems[j] |= 0x40000000;
                            break;
                        }
                        break;
                    }
                    case 0: {
                        if (n4 == 7) {
                            this.menuItems[j] ^= 0x800000;
                            this.menuItems[j] ^= 0x1000000;
                            break;
                        }
                        if (n5 == 13) {
                            this.menuItems[j] ^= 0x800000;
                            this.menuItems[j] ^= 0x1000000;
                            break;
                        }
                        if (n5 == 9) {
                            this.menuItems[j] ^= 0x800000;
                            this.menuItems[j] ^= 0x1000000;
                            break;
                        }
                        // Apart from ids 3 and 4, the other marked entries here keep a null label.
                        if (n4 == 3) {
                            this.menuLabels[j] = getText(n4);
                            break;
                        }
                        if (n4 == 4) {
                            this.menuLabels[j] = getText(n4);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (this.currentItem < 0) {
                            this.menuItems[j] ^= 0x800000;
                            this.menuItems[j] ^= 0x1000000;
                        }
                        this.menuLabels[j] = getText(n4);
                        break;
                    }
                    case 12:
                    case 37: {
                        final StringBuffer sb = new StringBuffer();
                        sb.append(getText(n4));
                        // Type 1 appends text 25 when soundMode is 0 or isOptionAvailable is
                        // false. It appends text 18 only when soundMode is 2 and the option is
                        // available, and nothing otherwise.
                        if (n5 == 1) {
                            if (this.soundMode != 0 && this.game.isOptionAvailable()) {
                                if (this.soundMode == 2) {
                                    sb.append(getText(18));
                                }
                            }
                            else {
                                sb.append(getText(25));
                            }
                        }
                        else if (n5 == 21) {
                            // Type-21 entries are hidden until a state has been loaded or saved.
                            if (!this.dataLoaded) {
                                this.menuItems[j] ^= 0x800000;
                                this.menuItems[j] ^= 0x1000000;
                            }
                        }
                        else if (n4 == 255) {
                            this.menuItems[j] ^= 0x800000;
                            this.menuItems[j] ^= 0x1000000;
                        }
                        this.menuLabels[j] = sb.toString();
                        break;
                    }
                    // Marked entries in these lists keep a null label.
                    case 32:
                    case 48: {
                        break;
                    }
                    case 44: {
                        if (n4 == 20) {
                            this.menuLabels[j] = getText(n4);
                            break;
                        }
                        if (n4 == 19) {
                            this.menuItems[j] ^= 0x800000;
                            this.menuItems[j] ^= 0x1000000;
                            break;
                        }
                        break;
                    }
                    case 50: {
                        this.menuLabels[j] = getText(n4);
                        break;
                    }
                    default: {
                        this.menuLabels[j] = getText(n4);
                        break;
                    }
                }
            }
        }
        // Move the cursor to the first selectable entry, or -1 if there is none.
        if ((this.menuItems[this.menuCursor] & 0x1000000) == 0x0) {
            // The scan stops before the last entry, so the terminator is never chosen. A cursor
            // already placed on a selectable entry is kept.
            while (this.menuCursor < i && (this.menuItems[this.menuCursor] & 0x1000000) == 0x0) {
                ++this.menuCursor;
            }
            if (this.menuCursor >= i) {
                this.menuCursor = -1;
            }
        }
        this.hasMessage = true;
    }

    // Packs a type (5 bits), a value and a text id into one entry, marked visible and selectable.
    private static int packEntry(final int n, final int n2, final int n3) {
        // No end bit is set. For example, packEntry(2, 5, 40) gives 0x05800528.
        return (n & 0x1F) << 25 | (n2 & 0xFF) << 8 | (n3 & 0xFF) | 16777216 | 8388608;
    }

    // Drops hidden entries (without bit 0x800000), always keeping the last one.
    private void compactEntries() {
        final int length = this.menuItems.length;
        // When menuId is 63 nothing is compacted.
        if (this.menuId == 63) {
            return;
        }
        int n = 8388608;
        final boolean[] array = new boolean[length];
        int n2 = 0;
        // Starts at length - 2 because the last entry is always copied separately.
        for (int i = length - 2; i >= 0; --i) {
            if ((this.menuItems[i] & n) != 0x0) {
                array[i] = true;
                ++n2;
            }
        }
        if (n2 + 1 == length) {
            return;
        }
        final int[] array2 = new int[n2 + 1];
        final String[] array3 = new String[n2 + 1];
        short[] array4 = null;
        // Item values are kept only when menuId is 55 to 62; otherwise itemValues becomes null.
        // Only indices below length - 1 are copied, which stays within itemValues.
        if (this.menuId == 55 || this.menuId == 57 || this.menuId == 56 || (this.menuId >= 58 && this.menuId <= 62)) {
            array4 = new short[n2];
        }
        int n3 = 0;
        for (int j = 0; j < length - 1; ++j) {
            if (array[j]) {
                array2[n3] = this.menuItems[j];
                array3[n3] = this.menuLabels[j];
                if (array4 != null) {
                    array4[n3] = this.itemValues[j];
                }
                ++n3;
            }
            else if (this.menuCursor >= j) {
                --this.menuCursor;
            }
        }
        array2[n2] = this.menuItems[length - 1];
        array3[n2] = this.menuLabels[length - 1];
        this.menuItems = array2;
        this.menuLabels = array3;
        this.itemValues = array4;
    }

    private void setPhase(final int menuId) {
        this.menuId = menuId;
        this.hasMessage = false;
    }

    private void startAt(int currentItem) {
        this.currentItem = currentItem;
        // Saves right away so the selection survives a restart.
        this.saveState();
    }

   private void processCommand() {
      int button;
      // While firePressed or softLeftPressed is set, the entry under the cursor fires directly and the
      // navigation keys below are not read.
      if(!firePressed && !softLeftPressed) {
         if(!softRightPressed && !clearPressed && !starPressed) {
            if(upPressed || downPressed) {
               // entries flagged with 0x800000 can take the cursor
               if(upPressed) {
                  if(this.menuCursor > 0) {
                     int cursor = this.menuCursor;
                     while(--cursor >= 0 && (this.menuItems[cursor] & 8388608) == 0) {
                     }

                     if(cursor >= 0 && (this.menuItems[cursor] & 8388608) != 0 && cursor != this.menuCursor) {
                        this.menuCursor = cursor;
                        // With deferRepaint set, the redraw is recorded in repaintLater instead of
                        // needsRedraw.
                        if(this.deferRepaint) {
                           this.repaintLater = true;
                        } else {
                           this.needsRedraw = true;
                        }
                     }
                  }
               } else if(this.menuCursor < this.menuItems.length - 2) {
                  int cursor = this.menuCursor;
                  do {
                     ++cursor;
                  } while(cursor <= this.menuItems.length - 2 && (this.menuItems[cursor] & 8388608) == 0);

                  if(cursor <= this.menuItems.length - 2 && (this.menuItems[cursor] & 8388608) != 0 && cursor != this.menuCursor) {
                     this.menuCursor = cursor;
                     if(this.deferRepaint) {
                        this.repaintLater = true;
                     } else {
                        this.needsRedraw = true;
                     }
                  }
               }

               // Menus 55 and 57 use the cursor directly as the next stage. Menu 56 maps it
               // through the ownership check, and menus 58 to 60 preview a slot.
               if(this.menuId != 55 && this.menuId != 57) {
                  if(this.menuId == 56) {
                     // the cursor counts only the entries that pass the ownership check
                     int cursor = this.menuCursor;
                     // target stays -1 when fewer flagged entries exist than the cursor position.
                     // nextStage then becomes -1 unless currentTileSet is already -1.
                     int target = -1;
                     for(int item = 0; item < this.carCount; ++item) {
                        if(this.isOptionOwned(item, 0, 0)) {
                           if(cursor == 0) {
                              target = item;
                              break;
                           }

                           --cursor;
                        }
                     }

                     if(this.currentTileSet != target) {
                        nextStage = target;
                        this.bannerTimer = 1024;
                     }

                     return;
                  }

                  // This previews the combination with the cursor value in slot 1, 2 or 3 and the
                  // stored values in the other two. It runs on every up or down press, even when
                  // the cursor did not move.
                  if(this.menuId == 58 || this.menuId == 59 || this.menuId == 60) {
                     int first = this.menuId == 58 ? this.menuCursor : this.getEquippedOption(this.currentItem, 1);
                     int second = this.menuId == 59 ? this.menuCursor : this.getEquippedOption(this.currentItem, 2);
                     int third = this.menuId == 60 ? this.menuCursor : this.getEquippedOption(this.currentItem, 3);
                     this.requestStage(this.currentItem, first, second, third);
                  }
               } else if(this.currentTileSet != this.menuCursor) {
                  nextStage = this.menuCursor;
                  // This gives 1024 when no banner is running and 512 when one already is, so
                  // moving again during a banner restarts it at half length.
                  this.bannerTimer = 1024 >> (this.bannerTimer > 0 ? 1 : 0);
                  return;
               }
            }

            return;
         }

         // Start, select and cancel always fire the last entry, which is why cursor movement stops
         // at length - 2 and never lands on it.
         button = this.menuItems[this.menuItems.length - 1];
      } else {
         button = this.menuItems[this.menuCursor];
      }

      // Bit 24 marks an entry as actionable. Without it the press is ignored and nothing is
      // redrawn.
      if((button & 16777216) == 0) {
         return;
      }

      // Bit 30 is tested before the action field, so an entry with it set never reaches the action
      // dispatch.
      if((button & 1073741824) != 0) {
         if(this.menuId != 16 && this.menuId != 63) {
            showMessage(getText(320));
            this.exitRequested = true;
         } else {
            this.screenState = 34;
            setScreenText(getText(316));
            // 'B' is char code 66, so the part name is text 66 + partNo. Outside menu 16, partNo
            // comes from bits 16-19 of the entry.
            int partNo = this.menuId == 16?this.partValue:button >> 16 & 15;
            menuLines = new String[1];
            StringBuffer buffer = new StringBuffer();
            menuLines[0] = buffer.append(getText(317)).append(getText('B' + partNo)).append(getText(this.menuId == 16?318:319)).append(getText('B' + barSteps(this.carRank))).toString();
            showInfoPage(-3, (byte)33);
            this.needsRedraw = true;
         }

      } else {
         // bits 25-29: action, bits 8-15: target entry, bits 0-7: parameter
         int actionType = button >> 25 & 31;
         int parameter = button & 255;
         int selectedItem = button >> 8 & 255;
         // This is set before dispatch, so action types with no handler, such as 18 and 9, still
         // cause a redraw.
         this.needsRedraw = true;
         int difficulty;
         StringBuffer buffer;
         if(actionType == 0) {
            this.setPhase(selectedItem);
         } else if(actionType == 14) {
            // Without loaded data a dialog is shown instead. With no current item, the phase is
            // forced to 57 rather than the entry's target.
            if(!this.dataLoaded) {
               this.selectFont(32);
               this.showDialog(getText(250), 306, lineHeight + 5);
               this.screenState = 24;
            } else if(this.currentItem < 0) {
               this.setPhase(57);
            } else {
               this.setPhase(selectedItem);
            }

         } else {
            if(actionType == 1) {
               if(this.menuId == 44) {
                  // Parameter 16 sets soundMode to 0 without activating the player. Parameter 20
                  // sets 2 and calls playStateSound, and any other value sets 0 after activating
                  // it.
                  if(parameter != 16) {
                     if(!this.game.isActive()) {
                        this.game.setActive(true);
                     }

                     if(parameter == 20) {
                        this.soundMode = 2;
                        this.playStateSound();
                     } else {
                        this.soundMode = 0;
                     }
                  } else {
                     this.soundMode = 0;
                  }

                  this.setPhase(selectedItem);
                  this.backgroundImage = null;
                  this.bannerSprites = loadSprites(2050);
                  loadAnimationData(2048);
                  setAnimation(24, 2048, 0);
                  this.screenState = 2;
                  this.needsRedraw = true;
                  this.delayMillis = 3000;
                  this.phaseStarted = true;
                  // The stage request uses the stored slots 1 to 3 of currentItem.
                  this.requestStage(this.currentItem, this.getEquippedOption(this.currentItem, 1), this.getEquippedOption(this.currentItem, 2), this.getEquippedOption(this.currentItem, 3));
               } else {
                  if(!this.game.isActive()) {
                     this.game.setActive(true);
                  }

                  // This flips soundMode between 0 and 2; 0 stops the player. The label under
                  // the cursor is rebuilt from text 22 plus text 16 or 18.
                  this.soundMode = this.soundMode == 0?2:0;
                  if(this.soundMode == 0) {
                     this.game.stop();
                  } else if(this.soundMode == 2) {
                     this.playStateSound();
                  }

                  buffer = new StringBuffer();
                  this.menuLabels[this.menuCursor] = buffer.append(getText(22)).append(getText(16 + this.soundMode)).toString();
               }

            } else if(actionType == 18) {
               ;
            } else if(actionType == 4) {
               int index;
               switch(this.menuId) {
               case 55:
               case 56:
               case 57:
                  index = this.menuCursor;
                  if(this.menuId == 56) {
                     // In menu 56 the cursor is converted to an item index by counting only the
                     // entries that pass the ownership check.
                     int cursor = this.menuCursor;
                     for(difficulty = 0; difficulty < this.carCount; ++difficulty) {
                        if(this.isOptionOwned(difficulty, 0, 0)) {
                           if(cursor == 0) {
                              index = difficulty;
                              break;
                           }

                           --cursor;
                        }
                     }
                  }

                  // Only items that pass the ownership check start. Otherwise menus 55 and 57 show
                  // the result screen with highScore set to the cursor, while menu 56 does nothing
                  // further.
                  if(this.isOptionOwned(index, 0, 0)) {
                     this.startAt(index);
                     this.setPhase(selectedItem);
                     return;
                  }

                  if(this.menuId != 56) {
                     this.highScore = this.menuCursor;
                     this.cursorSlot = 0;
                     this.showResult();
                     return;
                  }
                  break;
               case 58:
               case 59:
               case 60:
               case 61:
               case 62:
                  // The parameter packs a slot in its high nibble and a value in its low nibble,
                  // so 0x23 is slot 2, value 3.
                  index = parameter >> 4 & 15;
                  int car = parameter & 15;
                  // A value that fails the ownership check is not stored. The result screen is
                  // shown for that slot and value instead.
                  if(!this.isOptionOwned(this.currentItem, index, car)) {
                     this.cursorSlot = index;
                     this.highScore = car;
                     this.showResult();
                     return;
                  }

                  // The phase changes only when equipOption reports success, but the state is
                  // saved in both cases.
                  if(this.equipOption(this.currentItem, index, car)) {
                     this.setPhase(selectedItem);
                  }

                  this.saveState();
                  break;
               case 63:
                  // leagueIndex takes the parameter directly. bonusCounts is indexed with
                  // levelIndex * 3 + leagueIndex, so it must stay below 3 to keep the groups
                  // apart.
                  this.leagueIndex = parameter;
                  this.setPhase(selectedItem);
               }

            } else if(actionType == 21) {
               this.screenState = 10;
               this.selectFont(32);
               this.showDialog(getText(293), 128, lineHeight + 5);
            } else if(actionType == 15) {
               this.setMode(this.toggleValue == 0?1:0);
               this.hasMessage = false;
            } else if(actionType == 7) {
               this.heightRound = false;
               this.beatRound = false;
               this.hopRound = false;
               this.tournament = false;
               this.scrollStopped = true;
               this.autoRelease = false;
               this.crashed = false;
               this.bonusEnabled = false;
               this.screenState = 7;
               this.cooldown = -1;
               this.nextState = 8;
               this.loadStep = 9;
               difficulty = parameter;
               baseLevel = this.getEquippedOption(this.currentItem, 4);
               menuLines = new String[3];
               // Row 8 is only set conditionally below, so it is cleared first to stop a value
               // left from an earlier screen from showing.
               briefingItems[8] = 0;
               // an installed part index of 6 means no part data is looked up
               switch(parameter) {
               case 59:
                  this.heightRound = true;
                  // For example, baseLevel 3 gives 3 * 8 + 12 = 36.
                  difficulty = (baseLevel << 3) + 12;
                  byte note;
                  if(this.boostActive) {
                     // bonusCounts holds six slots per (levelIndex, leagueIndex) pair, so
                     // levelIndex 2 with leagueIndex 1 uses entries 42 to 47. Boost reads slot 3;
                     // otherwise slot 0 is read.
                     note = this.bonusCounts[(this.levelIndex * 3 + this.leagueIndex) * 6 + 3];
                     if(note == 6) {
                        this.autoRelease = true;
                        this.hoodType = 45;
                        // This takes twice leagueIndex or baseLevel, whichever is larger, lowered
                        // by one when above 5. baseLevel 7 gives 6, and leagueIndex 2 with a lower
                        // baseLevel gives 4.
                        this.contestDifficulty = (byte)Math.max(baseLevel, this.leagueIndex << 1);
                        if(this.contestDifficulty > 5) {
                           --this.contestDifficulty;
                        }
                     } else {
                        // levelData holds ten values per part and six parts per leagueIndex, so
                        // leagueIndex 1 with part 2 reads entries 80 to 89.
                        this.hoodType = this.levelData[(this.leagueIndex * 6 + note) * 10 + 2];
                        this.contestDifficulty = (byte)this.levelData[(this.leagueIndex * 6 + note) * 10 + 3];
                     }

                     briefingItems[0] = 157;
                     briefingItems[2] = 298;
                     briefingItems[3] = -3;
                     briefingItems[5] = 0;
                     briefingItems[6] = 0;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(difficulty).append(getText(304)).toString();
                     if(baseLevel < 6) {
                        briefingItems[5] = 165;
                     }
                  } else {
                     note = this.bonusCounts[(this.levelIndex * 3 + this.leagueIndex) * 6 + 0];
                     if(note == 6) {
                        this.autoRelease = true;
                        this.crashed = true;
                        briefingItems[0] = 158;
                        briefingItems[2] = 296;
                        briefingItems[3] = 341;
                        briefingItems[5] = 298;
                        briefingItems[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(difficulty).append(getText(304)).toString();
                     } else {
                        this.hoodType = this.levelData[(this.leagueIndex * 6 + note) * 10 + 0];
                        briefingItems[0] = 156;
                        briefingItems[2] = 296;
                        briefingItems[3] = -3;
                        // splitCellIndex fills heightFeet and heightInches, which the next line
                        // prints, so it must run first.
                        this.splitCellIndex(this.hoodType * 48);
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.heightFeet).append("\' ").append(this.heightInches).append("\"").toString();
                        briefingItems[5] = 298;
                        briefingItems[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[1] = buffer.append(difficulty).append(getText(304)).toString();
                     }

                     if(baseLevel < 6) {
                        briefingItems[8] = 165;
                     }
                  }

                  // comboMask keeps a two-bit count per case: bits 0-1 for 59, 2-3 for 60 and 4-5
                  // for 61. The bonus is enabled while the count is below 3, so 0x0B gives 3 for
                  // case 59 (no bonus) and 2 for case 60.
                  if((this.comboMask & 3) < 3) {
                     this.bonusEnabled = true;
                  }
                  break;
               case 60:
                  this.beatRound = true;
                  this.scrollStopped = false;
                  byte partIndex;
                  if(this.boostActive) {
                     // With boost on, slot 4 is read, along with fields 3, 4, 7 and 8 of the part
                     // record.
                     partIndex = this.bonusCounts[(this.levelIndex * 3 + this.leagueIndex) * 6 + 4];
                     if(partIndex == 6) {
                        this.autoRelease = true;
                        this.contestDifficulty = 2;
                        this.boardSize = 3;
                        this.bottomOffset = 24;
                        this.bounceLevel = 4;
                        briefingItems[2] = 296;
                        briefingItems[3] = 341;
                        briefingItems[5] = 302;
                        briefingItems[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.boardSize).append(getText(303)).toString();
                     } else {
                        this.contestDifficulty = (byte)this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 3];
                        this.boardSize = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 4];
                        this.bottomOffset = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 7];
                        this.bounceLevel = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 8];
                        briefingItems[2] = 296;
                        briefingItems[3] = -3;
                        briefingItems[5] = 302;
                        briefingItems[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.bottomOffset).append(getText(244)).toString();
                        buffer = new StringBuffer();
                        menuLines[1] = buffer.append(this.boardSize).append(getText(303)).toString();
                     }

                     briefingItems[0] = 164;
                     // This break skips the comboMask check, so with boost on bonusEnabled stays
                     // false and row 8 stays 0.
                     break;
                  } else {
                     // Without boost, slot 1 is used and arrowSpeed is added on top of the stored
                     // bounce level.
                     partIndex = this.bonusCounts[(this.levelIndex * 3 + this.leagueIndex) * 6 + 1];
                     if(partIndex == 6) {
                        this.autoRelease = true;
                        this.boardSize = 3;
                        this.bottomOffset = 75;
                        this.bounceLevel = 0;
                        this.bounceLevel += this.arrowSpeed;
                        briefingItems[2] = 296;
                        briefingItems[3] = 341;
                        briefingItems[5] = 302;
                        briefingItems[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.boardSize).append(getText(303)).toString();
                     } else {
                        this.boardSize = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 4];
                        this.bottomOffset = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 5];
                        this.bounceLevel = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 6];
                        this.bounceLevel += this.arrowSpeed;
                        briefingItems[2] = 296;
                        briefingItems[3] = -3;
                        briefingItems[5] = 302;
                        briefingItems[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.bottomOffset).append(getText(243)).toString();
                        buffer = new StringBuffer();
                        menuLines[1] = buffer.append(this.boardSize).append(getText(303)).toString();
                     }

                     briefingItems[0] = 163;
                     if(baseLevel < 2) {
                        briefingItems[8] = 166;
                     }
                  }

                  if((this.comboMask >> 2 & 3) < 3) {
                     this.bonusEnabled = true;
                  }
                  break;
               case 61:
                  this.hopRound = true;
                  this.scrollStopped = false;
                  // Slot 2 is read whether or not boost is on.
                  partIndex = this.bonusCounts[(this.levelIndex * 3 + this.leagueIndex) * 6 + 2];
                  if(partIndex == 6) {
                     this.autoRelease = true;
                     this.boardSize = 3;
                     this.bottomOffset = 75;
                     this.bounceLevel = 0;
                     this.bounceLevel += this.arrowSpeed;
                     briefingItems[2] = 296;
                     briefingItems[3] = 341;
                     briefingItems[5] = 302;
                     briefingItems[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.boardSize).append(getText(303)).toString();
                  } else {
                     this.boardSize = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 4];
                     this.bottomOffset = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 5];
                     this.bounceLevel = this.levelData[(this.leagueIndex * 6 + partIndex) * 10 + 6];
                     this.bounceLevel += this.arrowSpeed;
                     briefingItems[2] = 296;
                     briefingItems[3] = -3;
                     briefingItems[5] = 302;
                     briefingItems[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.bottomOffset).append(getText(243)).toString();
                     buffer = new StringBuffer();
                     menuLines[1] = buffer.append(this.boardSize).append(getText(303)).toString();
                  }

                  briefingItems[0] = 159;
                  if(baseLevel < 2) {
                     briefingItems[8] = 166;
                  }

                  if((this.comboMask >> 4 & 3) < 3) {
                     this.bonusEnabled = true;
                  }
                  break;
               case 62:
                  this.tournament = true;
                  // boostActive is cleared here. This case has no comboMask check, so the bonus is
                  // never enabled.
                  this.boostActive = false;
                  this.scrollStopped = false;
                  difficulty = this.bonusCounts[(this.levelIndex * 3 + this.leagueIndex) * 6 + 5];
                  if(difficulty == 6) {
                     this.autoRelease = true;
                     this.contestDifficulty = 2;
                     this.hoodType = 35;
                     this.boardSize = 5;
                     this.bottomOffset = 10;
                     this.bounceLevel = 4;
                     this.ratingValue = 5;
                     briefingItems[2] = 296;
                     briefingItems[3] = 341;
                     briefingItems[5] = 302;
                     briefingItems[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.boardSize).append(getText(303)).toString();
                  } else {
                     this.ratingValue = this.levelData[(this.leagueIndex * 6 + difficulty) * 10 + 9];
                     this.contestDifficulty = (byte)this.levelData[(this.leagueIndex * 6 + difficulty) * 10 + 3];
                     this.hoodType = this.levelData[(this.leagueIndex * 6 + difficulty) * 10 + 2];
                     // These three fields come from record 0 of the leagueIndex group (leagueIndex
                     // * 60), not from the selected part.
                     this.boardSize = this.levelData[this.leagueIndex * 6 * 10 + 4];
                     this.bottomOffset = this.levelData[this.leagueIndex * 6 * 10 + 7];
                     this.bounceLevel = this.levelData[this.leagueIndex * 6 * 10 + 8];
                     briefingItems[2] = 296;
                     briefingItems[3] = -3;
                     briefingItems[5] = 302;
                     briefingItems[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.ratingValue).append(getText(245)).toString();
                     buffer = new StringBuffer();
                     menuLines[1] = buffer.append(this.boardSize).append(getText(303)).toString();
                  }

                  briefingItems[0] = 162;
                  break;
               case 63:
                  this.scrollStopped = false;
                  this.boostActive = false;
                  briefingItems[0] = 160;
                  briefingItems[2] = 0;
                  briefingItems[3] = 0;
                  briefingItems[5] = 0;
                  briefingItems[6] = 0;
               }

               // parameter is both the case key above and the text id of the title.
               this.setScreenText(getText(parameter));
               layoutText(briefingItems, briefingStyles, 24, 54, 192, 213, true, -1);
            } else if(actionType == 9) {
               ;
            } else if(actionType == 8) {
               this.screenState = 11;
               if(this.menuId == 44) {
                  this.setScreenText(getText(293));
                  this.showInfoPage(129, (byte)33);
                  this.animating = true;
               } else {
                  this.selectFont(32);
                  this.showDialog(getText(293), 129, lineHeight + 5);
               }

            } else if(actionType == 10) {
               this.listTop = 0;
               this.cursorPosition = 0;
               this.cursorIndex = 0;
               this.screenState = 21;
               this.cueSprites = loadSprites(3088);
               this.setScreenText(getText(31));
               difficulty = 0;
               this.cellFilled = new boolean[39];

               // flags 0-17, 18-35 and 36-38 are kept in three bit masks
               for(int cell = 0; cell < 39; ++cell) {
                  if(cell >= 36) {
                     // For example, cell 20 reads bit 2 of ownedBitsB and cell 37 reads bit 1 of
                     // bitsSet.
                     this.cellFilled[cell] = (this.bitsSet >> cell - 36 & 1) != 0;
                  } else if(cell >= 18) {
                     this.cellFilled[cell] = (this.ownedBitsB >> cell - 18 & 1) != 0;
                  } else {
                     this.cellFilled[cell] = (this.ownedBitsA >> cell & 1) != 0;
                  }
               }

            } else if(actionType == 11) {
               this.screenState = 20;
               menuLines = new String[5];
               // Each of the five lines shows its record only when its flag is set, falling back
               // to text 335 otherwise. Flags and values are paired as written here, not by name.
               if(this.hasBestHigh) {
                  buffer = new StringBuffer();
                  menuLines[0] = buffer.append(this.bestHighCount).append("\' ").append(this.bestLowCount).append("\"").toString();
               } else {
                  menuLines[0] = getText(335);
               }

               if(this.hasBestLow) {
                  buffer = new StringBuffer();
                  menuLines[1] = buffer.append(this.bestLowScore).append(getText(243)).toString();
               } else {
                  menuLines[1] = getText(335);
               }

               if(this.hasBestBonusLow) {
                  buffer = new StringBuffer();
                  menuLines[2] = buffer.append(this.bestMidScore).append(getText(244)).toString();
               } else {
                  menuLines[2] = getText(335);
               }

               if(this.hasBestMid) {
                  buffer = new StringBuffer();
                  menuLines[3] = buffer.append(this.bestMidCount).append(getText(243)).toString();
               } else {
                  menuLines[3] = getText(335);
               }

               if(this.hasBestBonus) {
                  buffer = new StringBuffer();
                  menuLines[4] = buffer.append(this.bestBonus).append(getText(245)).toString();
               } else {
                  menuLines[4] = getText(335);
               }

               this.setScreenText(getText(32));
               layoutText(recordsItems, recordsStyles, 24, 54, 192, 221, true, 16777215);
            } else if(actionType == 12) {
               this.screenState = 18;
               this.setScreenText(getText(parameter));
               // Pages 26 to 29 show text 167 to 170, that is parameter + 141, so 26 gives 167.
               // Any other value except 6 shows only the title.
               switch(parameter) {
               case 6:
                  layoutText(aboutItems, aboutStyles, 24, 54, 192, 221, true, 16777215);
                  break;
               case 26:
                  showInfoPage(167, (byte)32);
                  break;
               case 27:
                  showInfoPage(168, (byte)32);
                  break;
               case 28:
                  showInfoPage(169, (byte)32);
                  break;
               case 29:
                  showInfoPage(170, (byte)32);
               }

               this.needsRedraw = true;
            }

         }
      }
   }

	/**
	 * Paints the 240x300 menu backdrop as a black band down to y=104, then the 91-pixel gradient
	 * strip, then a solid band from y=195 to the bottom.
	 */
	private void drawBackground(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 104);
		if (cueImage == null)
		{
			// The strip is built once and cached; drawFrame, drawMenu and drawDialog reuse it. A
			// 4-pixel-wide image tiled every 4 pixels covers the 240-pixel width.
			cueImage = Image.createImage(4, 91);
			paintGradient(cueImage, 0, 0, 4, 91, 0, 9012);
		}
		for (int i = 0; i < 240; i += 4)
		{
			graphics.drawImage(cueImage, i, 104, 20);
		}
		graphics.setColor(9012);
		graphics.fillRect(0, 195, 240, 105);
	}

	private void drawFrame(Graphics graphics, String label, boolean drawStripes)
	{
		if (needsRedraw || exitRequested)
		{
			if (drawStripes)
			{
				if (cueImage == null)
				{
					cueImage = Image.createImage(4, 91);
					paintGradient(cueImage, 0, 0, 4, 91, 0, 9012);
				}
				for (int i = 0; i < 240; i += 4)
				{
					graphics.drawImage(cueImage, i, 209, 20);
				}
			}
			int i;
			if ((i = backdrop.getWidth()) < 240)
			{
				// Shift binds looser than minus, so this is (240 - width) / 2. For example, a
				// 176-wide backdrop gets black bars of 32 pixels on each side.
				int left = 240 - i >> 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, left, 209);
				graphics.fillRect(i + left, 0, 240 - i - left, 209);
				graphics.drawImage(backdrop, left, 0, 20);
			}
			else
			{
				graphics.drawImage(backdrop, 0, 0, 20);
			}
			if (label != null)
			{
				selectFont(16);
				drawText(graphics, label, 120, 177, 17);
			}
		}
		// This early return leaves exitRequested set, so a later frame still does the full redraw.
		if (screenState == 2)
		{
			exits[12].draw(graphics, 0, 0, 0);
			return;
		}
		else
		{
			if (baseSprites != null)
			{
				int i = 0;
				// The gauge is drawn only on a full redraw while no banner is moving.
				if (screenState != 16 && (needsRedraw || exitRequested) && currentTileSet >= 0
						&& isOptionOwned(currentTileSet, 0, 0) && bannerTimer <= 0)
				{
					drawGauge(graphics, currentTileSet, 120, 119, true);
				}
				if (bannerTimer > 0)
				{
					// Banner x offset. A timer of 1024 gives 0, 768 gives -120 and 512 gives -240.
					// Below 512 the offset restarts at +240, and 256 gives 120. The sprite crosses
					// the screen as the timer runs through the range.
					if (bannerTimer >= 512)
					{
						i = -240 * (1024 - bannerTimer) >> 9;
					}
					else
					{
						i = 240 * bannerTimer >> 9;
					}
					exits[12].draw(graphics, 0, 0, 0);
				}
				drawSprite(graphics, baseSprites, 0, (240 - baseSprites[1].width >> 1) + i, 113, 0);
				resetRequested = true;
			}
			if (titleText != null)
			{
				selectFont(36);
				drawText(graphics, titleText, 120, 42, 17);
			}
		}
		exitRequested = false;
	}

	/**
	 * Draws a 67-pixel slider whose right end sits at x. The end caps use exits[1] when lit and
	 * exits[3] when not.
	 */
	private void drawSlider(Graphics graphics, int x, int rowY, int value, boolean disabled)
	{
		x -= 67;
		// Fill is value * 3840 >> 11, about 1.875 px per unit. Value 20 gives 37, and 36 gives 67,
		// which is full and lights the right cap.
		int fill = 16 * value * 240 >> 11;
		int capWidth = exits[1].width;
		int y = rowY + (lineHeight - exits[4].height >> 1);
		if (disabled || value <= 0)
		{
			exits[3].draw(graphics, x, y, 0);
		}
		else
		{
			exits[1].draw(graphics, x, y, 0);
		}
		for (int i6 = 67 - capWidth; i6 >= capWidth; i6--)
		{
			if (disabled || i6 >= fill - capWidth)
			{
				exits[4].draw(graphics, x + i6, y, 0);
			}
			else
			{
				exits[2].draw(graphics, x + i6, y, 0);
			}
		}
		if (fill > capWidth)
		{
			exits[1].draw(graphics, x + fill, y, 2);
		}
		if (disabled || fill != 67)
		{
			exits[3].draw(graphics, x + 67, y, 2);
		}
		else
		{
			exits[1].draw(graphics, x + 67, y, 2);
		}
	}

	private void drawMoneyLabel(Graphics graphics)
	{
		selectFont(48);
		String string = new StringBuffer().append(getText(155)).append(bankTotal).toString();
		int i;
		if (screenState == 9)
		{
			if (bonusLimit == 0)
			{
				bonusLimit = textWidth
						(new StringBuffer().append(getText(155)).append(ticketCount).toString());
			}
			i = exits[5].width + bonusLimit;
		}
		else
		{
			i = exits[5].width + textWidth(string);
		}
		// Shift binds looser than minus here too, so the icon-plus-text block is centred on 240.
		int x = (240 - i >> 1) + exits[5].width;
		int iconHeight;
		// Whichever of the icon and the text line is taller sits on the bottom edge at 300, and
		// the shorter one is centred against it.
		if ((iconHeight = exits[5].height) > lineHeight)
		{
			exits[5].draw(graphics, x, 300 - iconHeight, 0);
			drawText(graphics, string, x, 300 - (iconHeight + lineHeight >> 1), 20);
		}
		else
		{
			exits[5].draw(graphics, x, 300 - (iconHeight + lineHeight >> 1), 0);
			drawText(graphics, string, x, 300 - lineHeight, 20);
		}
	}

	private void drawMenu(Graphics graphics)
	{
		if (!hasMessage)
		{
			return;
		}
		if (deferRepaint)
		{
			// The last menuItems entry is never drawn as a row. Its label becomes the frame title,
			// and its type picks the softkey text below.
			int i = menuItems.length - 1;
			drawFrame(graphics, menuLabels[i], false);
			boolean shopMenu = menuId == 55 || menuId == 57 || menuId == 56 || menuId >= 58
					&& menuId <= 62;
			boolean sliderMenu = menuId == 63;
			boolean optionsMenu = menuId == 16;
			if (needsRedraw || repaintLater)
			{
				if (cueImage == null)
				{
					cueImage = Image.createImage(4, 91);
					paintGradient(cueImage, 0, 0, 4, 91, 0, 9012);
				}
				for (int x = 0; x < 240; x += 4)
				{
					graphics.drawImage(cueImage, x, 209, 20);
				}
				graphics.setColor(0);
				graphics.fillRect(240 - decalSprites[0].width >> 1,
						209 - decalSprites[0].height - 3 - 2, decalSprites[0].width + 1, decalSprites[0].height + 2);
				int rowY = 209;
				if (turnSpeed == 0)
				{
					selectFont(32);
					// Computed once, on the first full redraw, from the space left under the
					// decal. It is at least 1, which lets the scroll loop below terminate.
					turnSpeed = (63 - decalSprites[0].height) / lineHeight;
					turnSpeed = Math.max(turnSpeed, 1);
				}
				// Scroll the visible window until the selected row is inside it
				while (menuCursor < centerOffset || menuCursor >= centerOffset + turnSpeed)
				{
					if (menuCursor > centerOffset)
					{
						centerOffset++;
					}
					else
					{
						centerOffset--;
					}
				}
				boolean gaugeMenu = menuId == 56;
				flashOn = false;
				for (int row = centerOffset;
					 row < Math.min(centerOffset + turnSpeed, i); row++)
				{
					int item;
					// Row word layout: type in bits 25-29, sub in bits 16-19, param in the low
					// byte. Bit 23 marks a drawn row, bit 24 an active one, and bit 30 a leading
					// icon.
					int type = (item = menuItems[row]) >> 25 & 31;
					int param = item & 255;
					int sub = item >> 16 & 15;
					selectFont(32);
					int labelWidth = textWidth(menuLabels[row]);
					// Rows without bit 23 are skipped and take no height.
					if ((item & 8388608) != 0)
					{
						int left;
						if (shopMenu || sliderMenu || optionsMenu)
						{
							left = 40;
							if ((item & 1073741824) != 0)
							{
								exits[0].draw(graphics, 40, rowY + (lineHeight - exits[0].height >> 1), 0);
								left = 40 + exits[0].width;
							}
						}
						else
						{
							left = Math.max((240 - labelWidth >> 1) - 1, 40);
						}
						int clipWidth;
						if (gaugeMenu)
						{
							clipWidth = 240 - left - 40 - 80 - 6;
						}
						else if (shopMenu)
						{
							// A positive itemValues entry is a price, and the label stops at
							// x=150. Zero and negative values each show an icon instead.
							if (itemValues[row] <= 0)
							{
								clipWidth = 240 - (left << 1) - 6 - exits[11].width;
							}
							else
							{
								clipWidth = 150 - left;
							}
						}
						else if (sliderMenu && type == 4 || optionsMenu && type == 7)
						{
							clipWidth = 240 - left - 40 - 67 - 6;
						}
						else if (optionsMenu && type == 15)
						{
							clipWidth = textWidth(menuLabels[row]);
						}
						else
						{
							clipWidth = 240 - (left << 1);
						}
						clipTo(graphics, left, rowY, clipWidth, lineHeight);
						if (menuCursor == row && (item & 16777216) != 0)
						{
							selectFont(36);
							drawText(graphics, menuLabels[row], left, rowY, 20);
							if (textWidth(menuLabels[row]) > clipWidth)
							{
								flashOn = true;
								scrollX = left;
								scrollY = rowY;
								panelX = clipWidth;
							}
						}
						else
						{
							drawText(graphics, menuLabels[row], left, rowY, 20);
						}
						resetClip(graphics);
						if (shopMenu)
						{
							if (gaugeMenu)
							{
								drawGauge(graphics, param, 200,
										rowY + (lineHeight - exits[4].height >> 1), false);
							}
							else if (itemValues[row] > 0)
							{
								clipTo(graphics, 40 + clipWidth + 2, rowY,
										160 - clipWidth - 2, lineHeight);
								drawText(graphics,
										new StringBuffer().append(getText(155)).append
												(itemValues[row]).toString(), 200, rowY, 24);
							}
							else if (itemValues[row] == 0)
							{
								exits[11].draw(graphics, 200, rowY, 0);
							}
							else
							{
								exits[10].draw(graphics, 200, rowY, 0);
							}
						}
						else if (optionsMenu && type == 15)
						{
							clipTo(graphics, 40 + clipWidth + 2, rowY,
									160 - clipWidth - 2, lineHeight);
							drawText(graphics, getText(64 + toggleValue), 200,
									rowY, 24);
						}
						else if (sliderMenu && type == 4 || optionsMenu && type == 7 && sub < 3)
						{
							int level;
							if (sliderMenu)
							{
								level = itemValues[param];
							}
							else
							{
								int offset = 0;
								if (toggleValue == 1)
								{
									offset = 3;
								}
								// Six counts per (levelIndex, leagueIndex) pair, with the upper
								// three used when toggleValue is 1. For example, pair (1,2), sub 1
								// and toggle 1 read index 5*6+1+3 = 34. Multiplying by 6 makes a
								// count of 6 give the full 67-pixel fill.
								level = 6 * bonusCounts[(levelIndex * 3 + leagueIndex) * 6 + sub
										+ offset];
							}
							drawSlider(graphics, 200, rowY, level, (item & 16777216) == 0);
						}
						resetClip(graphics);
						rowY += lineHeight;
					}
				}
				if (flashOn)
				{
					// Restarts the label scroll cycle whenever a full redraw finds the selected
					// label too wide.
					delayMillis = 0;
				}
				if (menuId == 55 || menuId == 57 || menuId == 56 || menuId == 58
						|| menuId == 59 || menuId == 60 || menuId == 61 || menuId == 62
						|| menuId == 26)
				{
					drawMoneyLabel(graphics);
				}
			}
			else if (flashOn)
			{
				// Scroll the overlong selected label back and forth
				delayMillis += frameDelta;
				selectFont(36);
				if ((menuItems[menuCursor] & 16777216) == 0)
				{
					selectFont(32);
				}
				graphics.setColor(0);
				graphics.fillRect(scrollX, scrollY, panelX, lineHeight);
				clipTo(graphics, scrollX, scrollY, panelX, lineHeight);
				String string = menuLabels[menuCursor];
				// One cycle lasts overflow*128+1500 ms. The label slides left 1 px per 64 ms until
				// it is fully shifted, holds 750 ms, slides back at the same rate, then holds
				// again. An overflow of 10 px gives a 2780 ms cycle, with 640 ms of sliding each
				// way.
				int overflow = textWidth(string) - panelX;
				// Folding delayMillis back into one cycle keeps the shifts below from growing past
				// the overflow.
				while (delayMillis > (overflow << 7) + 1500)
				{
					delayMillis -= (overflow << 7) + 1500;
				}
				if (delayMillis <= (overflow << 6) + 750)
				{
					int shift = Math.min(delayMillis, overflow << 6);
					drawText(graphics, string, scrollX - (shift >> 6), scrollY,
							20);
				}
				else
				{
					int shift = Math.min(delayMillis - (overflow << 6) - 750, overflow << 6);
					drawText(graphics, string, scrollX + (shift >> 6) - overflow,
							scrollY, 20);
				}
				resetClip(graphics);
			}
			selectFont(32);
			if (centerOffset > 0)
			{
				drawSprite(graphics, decalSprites, 5, 120, 206, 1);
			}
			if (i > centerOffset + turnSpeed)
			{
				drawSprite(graphics, decalSprites, 5, 120,
						209 + turnSpeed * lineHeight + 3, 0);
			}
			// Row positions count up from 209, one lineHeight each, relative to the first visible
			// row.
			int arrowY =
					209 + ((menuCursor - centerOffset) * lineHeight + (lineHeight >> 1) + 1);
			int arrowX;
			if (shopMenu || sliderMenu || optionsMenu)
			{
				arrowX = 37;
			}
			else
			{
				selectFont(32);
				arrowX =
						240 - (Math.min(textWidth(menuLabels[menuCursor]), 160) + 10) >> 1;
			}
			drawSprite(graphics, spoilerSprites, 4, arrowX, arrowY, 0);
			drawSprite(graphics, spoilerSprites, 4, 240 - arrowX, arrowY, 2);
		}
		else
		{
			// State 15 is the pop-up list. It is redrawn on a cursor move or pause as well as on a
			// full redraw.
			if (needsRedraw || screenState == 15 && (cursorMoved || paused))
			{
				selectFont(32);
				int y;
				if (screenState == 15)
				{
					int i1 = 0;
					int boxHeight = 20 + menuItems.length * lineHeight;
					int i3 = 0;
					// The box is centred vertically. For example, 3 items with lineHeight 14 give
					// height 62 and top 119, and the rows start 10 below that.
					y = 300 - boxHeight >> 1;
					drawDialog(graphics, 60, y, 120, boxHeight, getText(11),
							getText(12));
					y += 10;
				}
				else
				{
					drawBackground(graphics);
					y = 300 - (menuItems.length - 1) * lineHeight >> 1;
					int i2 = 0;
					// The list is centred but never starts above y=54.
					y = Math.max(y, 54);
				}
				int i = menuItems.length - 1;
				int i2 = 0;
				for (int row = 0; row < i; row++)
				{
					int item = menuItems[row];
					selectFont(32);
					if ((item & 8388608) != 0)
					{
						if (menuCursor == row)
						{
							selectFont(36);
							drawText(graphics, menuLabels[row], 120, y, 17);
						}
						else if ((item & 16777216) != 0)
						{
							drawText(graphics, menuLabels[row], 120, y, 17);
						}
						y += lineHeight;
					}
				}
				if (screenState != 15)
				{
					drawTitle(graphics);
				}
			}
			if (screenState != 15)
			{
				selectFont(32);
				int i = 240
						- (textWidth(menuLabels[menuCursor]) + 10) >> 1;
				int arrowY = (300 - (menuItems.length - 1) * lineHeight >> 1) + menuCursor * lineHeight
						+ (lineHeight >> 1) + 1;
				drawSprite(graphics, spoilerSprites, 4, i, arrowY, 0);
				drawSprite(graphics, spoilerSprites, 4, 240 - i, arrowY, 2);
			}
		}
		if (needsRedraw || repaintLater || cursorMoved)
		{
			cursorMoved = false;
			if (screenState != 15)
			{
				int i = 11;
				int i1 = 12;
				// Default softkey texts are 11 and 12, and the cases below replace one side.
				if ((menuItems[menuItems.length - 1] >> 25 & 31) == 8)
				{
					i1 = 10;
				}
				else if ((menuId == 55 || menuId == 57 || menuId >= 58
						&& menuId <= 62) && itemValues[menuCursor] > 0)
				{
					i = 126;
				}
				else if (menuId == 56)
				{
					i = 127;
				}
				drawLabels(graphics, getText(i), getText(i1));
				repaintLater = false;
			}
		}
	}

	private void drawDialog(Graphics graphics, int i, int i2, int i3, int i4, String leftLabel,
							String rightLabel) {
		if (needsRedraw || paused) {
			graphics.setColor(0);
			// Blacking every other column leaves half of the old screen showing behind the dialog.
			for (int i5 = 239; i5 >= 0; i5 -= 2) {
				graphics.drawLine(i5, 0, i5, 300);
			}
			if (cueImage == null) {
				cueImage = Image.createImage(4, 91);
				paintGradient(cueImage, 0, 0, 4, 91, 0, 9012);
			}
			clipTo(graphics, i, i2, i3, i4);
			for (int i5 = i; i5 < i + i3; i5 += 4) {
				graphics.drawImage(cueImage, i5, 104, 20);
			}
			// The strip covers only 91 pixels, so a taller box is padded with black above it and
			// with the strip's end colour below.
			if (i4 > 91) {
				graphics.setColor(0);
				graphics.fillRect(i, i2, i3, 104 - i2);
				graphics.setColor(9012);
				graphics.fillRect(i, 104 + 91, i3, i2 + i4 - 104 - 91);
			}
			resetClip(graphics);
			for (int i6 = 0; i6 < i3; i6 += hatchSprites[0].width) {
				hatchSprites[0].draw(graphics, i + i6, i2, 1);
				hatchSprites[0].draw(graphics, i + i6, i2 + i4, 0);
			}
			for (int i7 = 0; i7 < i4; i7 += hatchSprites[1].height) {
				hatchSprites[1].draw(graphics, i, i2 + i7, 0);
				hatchSprites[1].draw(graphics, i + i3, i2 + i7, 2);
			}
			hatchSprites[2].draw(graphics, i, i2, 1);
			hatchSprites[2].draw(graphics, i + i3, i2, 3);
			hatchSprites[2].draw(graphics, i, i2 + i4, 0);
			hatchSprites[2].draw(graphics, i + i3, i2 + i4, 2);
			selectFont(32);
			if (leftLabel != null) {
				drawText(graphics, leftLabel, i + 5, i2 + i4 - 5, 68);
			}
			if (rightLabel != null) {
				drawText(graphics, rightLabel, i + i3 - 5, i2 + i4 - 5, 72);
			}
			// Clearing paused limits the dimming to one pass; otherwise repeated passes would
			// stack over an already drawn dialog.
			paused = false;
		}
	}

	/**
	 * Value / 32, capped at 14. For example, 100 gives 3, and 448 or more gives 14.
	 */
	private static int barSteps(int value) {
		int steps;
		if ((steps = value >> 5) > 14) {
			steps = 14;
		}
		return steps;
	}

	private void drawGauge(Graphics graphics, int index, int i2, int y, boolean bool) {
		if (index < 0) {
			return;
		}
		int barX;
		// When bool is false the 80-pixel bar ends at i2; when true it is centred on i2.
		if (!bool) {
			barX = i2 - 80;
		} else {
			barX = i2 - 80 / 2;
		}
		int i6;
		// Fill is value * 5 / 32, capped at 80. A slot value of 512 or more fills the bar, the
		// same threshold updateBankTotals checks.
		if ((i6 = 5 * carSlotValues[index] >> 5) > 80) {
			i6 = 80;
		}
		short bodyW = exits[1].width;
		if (i6 > 0) {
			exits[1].draw(graphics, barX, y, 0);
		} else {
			exits[3].draw(graphics, barX, y, 0);
		}
		for (int i7 = 80 - bodyW - 1; i7 >= bodyW; i7--) {
			if (i7 < i6 - bodyW) {
				exits[2].draw(graphics, barX + i7, y, 0);
			} else {
				exits[4].draw(graphics, barX + i7, y, 0);
			}
		}
		if (i6 > bodyW) {
			exits[1].draw(graphics, barX + i6, y, 2);
		}
		if (i6 == 80) {
			exits[1].draw(graphics, barX + 80, y, 2);
		} else {
			exits[3].draw(graphics, barX + 80, y, 2);
		}
	}

	/**
	 * Each call advances panelY. Cases fall through on purpose, so one call can cover several
	 * steps.
	 */
	private void updateBankTotals() {
		switch (panelY) {
			case 0:
				levelNumber += pendingMoney;
				pendingMoney = 0;
				ticketCount = 0;

				if (roundWon) {
					winBonus = 500;
				} else {
					winBonus = 0;
				}

				ticketCount = levelNumber + winBonus;
				// Integer maths. For example, 1000 plus the win bonus of 500 at gear 3 gives
				// 1500*10/10 = 1500. From gear 7 the multiplier gains an extra 1, so gear 7 gives
				// 1500*15/10 = 2250.
				ticketCount *= 7 + gearLevel + (gearLevel >= 7 ? 1 : 0);

				ticketCount /= 10;
				selectFont(48);
				bonusLimit = textWidth(new StringBuffer().append(getText(155)).append(ticketCount).toString());

				panelY += 1;
				break;
			case 1:
				panelY += 1;
				// After a win, step 2 runs on its own call. After a loss it falls through, so panelY goes
				// from 1 to 3 in one call.
				if (roundWon) return;
				pendingMoney = ticketCount;
			case 2:
				panelY += 1;
				break;
			case 3:
				pendingMoney = ticketCount;
			case 4:
				panelY += 1;
				break;
			case 5:
				panelY += 1;
				if (roundWon || autoRelease) {
					// For example, 2048 tickets and a score of 512 give (2+2)*3 = 12.
					panelWidth = ((ticketCount >> 10) + (score >> 8)) * 3;

					// A slot below 512 stops here, leaving step 6 (flag update) for the next call.
					// Otherwise execution falls into step 6 now.
					if (carSlotValues[currentItem] < 512) {
						return;
					}
				}
			case 6:
				panelY += 1;
				if (heightRound && !roundWon && (!autoRelease) && (baseLevel < 6)) {
					showInfoPage(165, (byte) 33);
				}

				checkBankAndRankAwards();
				break;
			default:
				panelY += 1;
				break;
		}
	}

    private void advanceTurns(int turns)
    {
        int startRank = barSteps(carRank);
        
        int endRank = barSteps(carRank + turns);
        
        // canContinue is true only when the turns move the car into a different rank. crossedLimit
        // is set here but never cleared.
        canContinue = (endRank != startRank);

        carRank += turns;

        if (canContinue)
        {
            int startIndex = 2;
            
            // Ranges are walked from the highest pair (4, 5) down to (0, 1). Once startRank has
            // reached a range's high bound, no lower range can be crossed, so the walk stops. For
            // example, startRank 1 and endRank 2 pass (4, 5) and hit (2, 3) because 1 < 2 <= 2,
            // which sets crossedLimit.
            do /* while (--startIndex >= 0) */
            {
                int low = indexOrder[startIndex * 2];
                
                int high = indexOrder[startIndex * 2 + 1];
                
                if (startRank >= high)
                {
                    return;
                }
                else
                {
                    if (endRank >= high || (startRank < low && endRank >= low))
                    {
                        crossedLimit = true;

                        return;
                    }
                }
            }
            while (--startIndex >= 0);
        }
    }

    private void checkCarValueAward(int bitIndex) {
        // Only slots 0 to 2 are marked, and only once their progress reaches 512. newAward is
        // raised only when the bit is new.
        if (bitIndex <= 2 && carSlotValues[bitIndex] >= 512) {
            int oldBits = bitsSet;
            
            bitsSet |= 1 << bitIndex;
            
            newAward |= (bitsSet != oldBits); 
        }
    }

    /**
     * Rows appear one at a time as panelY rises to 7. Each case advances height only by the rows
     * it drew, so skipped rows leave no gap.
     */
    private void paintResults(Graphics graphics) {
        drawTitle(graphics);

        int height = 54;

        if (hasFlash) {
            selectFont(48);

            drawText(graphics, getText(hasAlert ? 295 : 294), 120, 54, 17);

            height = 54 + lineHeight;
        }

        selectFont(32);

        drawText(graphics, getText(307 + gearLevel), 120, height, 17);

        height += lineHeight << 1;

        String colonSuffix = getText(155);

        int column = 24;

        int colonColumn = 216;

        for (int i = 1; i <= panelY; i++) {
            switch (i) {
                case 1:
                    drawText(graphics, getText(218), column, height, 20);

                    drawText(graphics, (new StringBuffer()).append(colonSuffix).append(levelNumber).toString(),
                            colonColumn, height, 24);

                    height += lineHeight;

                    break;

                case 2:
                    if (roundWon) {
                        drawText(graphics, getText(220), column, height, 20);

                        drawText(graphics, (new StringBuffer()).append(colonSuffix).append(winBonus).toString(),
                                colonColumn, height, 24);

                        height += lineHeight;
                    }

                    break;

                case 3: {
                    // The multiplier is shown with one decimal. gearLevel 1 gives 8, shown as "x
                    // 0.8", and gearLevel 3 gives "x 1.0". From gearLevel 7 one extra step is
                    // added, so 7 gives 15, shown as "x 1.5".
                    int score = 7 + gearLevel + ((gearLevel >= 7) ? 1 : 0);

                    StringBuffer buff = new StringBuffer();

                    buff.append("x ").append((score >= 10) ? "1" : "0").append(".").append((score >= 10) ? score - 10 : score);

                    drawText(graphics, getText(221), column, height, 20);

                    drawText(graphics, buff.toString(), colonColumn, height, 24);

                    height += lineHeight;

                    break;
                }

                case 4:
                    drawText(graphics, getText(224), column, height, 20);

                    drawText(graphics, (new StringBuffer()).append(colonSuffix).append(ticketCount).toString(),
                            colonColumn, height, 24);

                    height += lineHeight + lineHeight;

                    break;

                case 5:
                    // Font 36 selects altBankSprites to highlight a changed rank; 32 restores the
                    // body font afterwards.
                    if (canContinue) {
                        selectFont(36);
                    }

                    drawText(graphics, getText(174), column, height, 20);

                    drawText(graphics, getText(66 + barSteps(carRank)), colonColumn, height, 24);

                    height += lineHeight + lineHeight;

                    if (canContinue) {
                        selectFont(32);
                    }

                    break;

                case 6: {
                    if (roundWon || autoRelease) {
                        selectFont(48);

                        drawText(graphics, getText(175), 120, height, 17);

                        int rowY = height + lineHeight;

                        selectFont(32);

                        drawText(graphics, getText(lookupStat(currentItem, 0, 0, 2)), column,
                                rowY, 20);

                        // Centres the item bar vertically in the row, (lineHeight -
                        // exits[4].height) >> 1 below rowY.
                        drawGauge(graphics, currentItem, colonColumn, rowY + (lineHeight - exits[4].height >> 1), false);

                        height = rowY + (lineHeight << 1);
                    }

                    break;
                }
                case 7:

                    if (heightRound && !roundWon && !autoRelease && baseLevel < 6) {
                        layoutY = height;

                        paintList(graphics);
                    }

                    break;

                default:
                    break;
            }
        }

        drawMoneyLabel(graphics);

        // The closing labels appear only after the last row. The second label is left out after a
        // win or with autoRelease.
        if (panelY == 7) {
            drawLabels(graphics, getText(176),
                    !roundWon && !autoRelease ? getText(338) : null);
        }
    }

    /**
     * Exactly one mode branch runs, checked in the order tournament, heightRound, then beatRound
     * or hopRound. Tier bits accumulate: reaching 5, 10 and 20 sets one, two and three bits, as in
     * 0x8, 0x18 and 0x38. A new record needs a non-zero result that strictly beats the stored one.
     */
    private void settleRound()
    {
        int bits = 0;

        int activePool = -1;

        if (tournament)
        {
            activePool = 5;

            if (bonusTotal >= 20)
            {
                bits |= 0x38000;
            }
            else
            {
                if (bonusTotal >= 10)
                {
                    bits |= 0x18000;
                }
                else
                {
                    if (bonusTotal >= 5)
                    {
                        bits |= 0x8000;
                    }
                }
            }

            if (bonusTotal > 0 && (!hasBestBonus || bonusTotal > bestBonus))
            {
                bestBonus = bonusTotal;

                hasBestBonus = true;

                newRecord = true;
            }
        }
        else if (heightRound)
        {
            activePool = (boostActive) ? 3 : 0;

            splitCellIndex(playerJumpState[3]);

            // hi and lo are read from heightFeet and heightInches after splitCellIndex runs on slot
            // 3. The ladder record compares hi first and lo only on a tie.
            int hi = heightFeet;
            
            int lo = heightInches;
            
            if (hi >= 10)
            {
                bits |= 0x7;
            }
            else
            {
                if (hi >= 7)
                {
                    bits |= 0x3;
                }
                else
                {
                    if (hi >= 4)
                    {
                        bits |= 0x1;
                    }
                }
            }

            if ((hi > 0 || lo > 0) && (!hasBestHigh || hi > bestHighCount || (hi == bestHighCount && lo > bestLowCount)))
            {
                bestHighCount = hi;

                bestLowCount = lo;

                hasBestHigh = true;

                newRecord = true;
            }

            if (boostActive && roundWon)
            {
                // heightDuelWins is kept across rounds and counts only won height duels.
                heightDuelWins++;

                if (heightDuelWins >= 20)
                {
                    bits |= 0x38;
                }
                else
                {
                    if (heightDuelWins >= 10)
                    {
                        bits |= 0x18;
                    }
                    else
                    {
                        if (heightDuelWins >= 5)
                        {
                            bits |= 0x8;
                        }
                    }
                }
            }
        }
        else
        {
            if (beatRound)
            {
                if (!boostActive)
                {
                    activePool = 1;

                    if (bestRun >= 75)
                    {
                        bits |= 0x1c0;
                    }
                    else
                    {
                        if (bestRun >= 50)
                        {
                            bits |= 0xc0;
                        }
                        else if (bestRun >= 25)
                        {
                            bits |= 0x40;
                        }
                    }

                    if (bestRun > 0 && (!hasBestLow || bestRun > bestLowScore))
                    {
                        bestLowScore = bestRun;

                        hasBestLow = true;

                        newRecord = true;
                    }
                }
                else
                {
                    activePool = 4;

                    if (bestRun >= 20)
                    {
                        bits |= 0xe00;
                    }
                    else if (bestRun >= 10)
                    {
                        bits |= 0x600;
                    }
                    else if (bestRun >= 5)
                    {
                        bits |= 0x200;
                    }

                    if (bestRun > 0 && (!hasBestBonusLow || bestRun > bestMidScore))
                    {
                        bestMidScore = bestRun;

                        hasBestBonusLow = true;

                        newRecord = true;
                    }
                }
            }
            else if (hopRound)
            {
                activePool = 2;

                if (bestRun >= 75)
                {
                    bits |= 0x7000;
                } else if (bestRun >= 50)
                {
                    bits |= 0x3000;
                }
                else if (bestRun >= 25)
                {
                    bits |= 0x1000;
                }

                if (bestRun > 0 && (!hasBestMid || bestRun > bestMidCount))
                {
                    bestMidCount = bestRun;

                    hasBestMid = true;

                    newRecord = true;
                }
            }
        }

        // Owned bits are only ever added, and newAward turns on only when this round brings a
        // bit not owned yet.
        newAward |= (bits & ownedBitsA) != bits;

        ownedBitsA |= bits;

        if (hasJoker)
        {
            newAward |= (0x1 & ownedBitsB) != 0x1;

            ownedBitsB |= 0x1;
        }

        if (!autoRelease && roundWon)
        {
            // six counters per level, one per pool
            int index = (levelIndex * 3 + leagueIndex) * 6 + activePool;

            // Each counter stops at 6. hasFlash is set on every increase, and hasAlert when the
            // counter reaches 6. For example, levelIndex 1, leagueIndex 2 and pool 3 give (3 + 2)
            // * 6 + 3 = 33.
            if (bonusCounts[index] < 6)
            {
                bonusCounts[index]++;

                hasFlash = true;

                hasAlert = bonusCounts[index] == 6;
            }
        }
    }

    /**
     * Bank thresholds set bits 12 to 14 cumulatively (4096, 12288, 28672), and ranks 4, 9 and 14
     * set bits 15 to 17. Bits are only ever added to ownedBitsB.
     */
    private void checkBankAndRankAwards()
    {
        int bits = 0;

        if (bankTotal >= 100000)
        {
            bits |= 28672;
        }
        else if (bankTotal >= 50000)
        {
            bits |= 12288;
        }
        else if (bankTotal >= 10000)
        {
            bits |= 4096;
        }

        if (barSteps(carRank) >= 14)
        {
            bits |= 0x38000;
        }
        else if (barSteps(carRank) >= 9)
        {
            bits |= 0x18000;
        }
        else if (barSteps(carRank) >= 4)
        {
            bits |= 0x8000;
        }

        newAward |= (bits & ownedBitsB) != bits;

        ownedBitsB |= bits;
    }

    /**
     * Each set takes six ownedOptions entries, and entries 1 to 5 are compared with full masks of 12,
     * 8, 5, 7 and 6 bits. When all are full, bits 1 to 11 (0xffe) are set at once. Otherwise
     * maskNum 1 to 5 sets bit maskNum, plus bit maskNum + 5 when boxesFilled hits that mask's
     * count; maskNum 3 with 4 boxes gives 0x108. Other maskNum values set nothing.
     */
    private void checkPurchaseAwards(int setNum, int maskNum, int boxesFilled)
    {
        int bits = 0;

        if (ownedOptions[setNum * 6 + 1] == 4095 && ownedOptions[setNum * 6 + 2] == 255
                && ownedOptions[setNum * 6 + 3] == 31 && ownedOptions[setNum * 6 + 4] == 127
                && ownedOptions[setNum * 6 + 5] == 63)
        {
            bits |= 0xffe;
        }
        else if (maskNum == 1)
        {
            bits |= 0x2;

            if (boxesFilled == 11)
            {
                bits |= 0x42;
            }
        }
        else if (maskNum == 2)
        {
            bits |= 0x4;

            if (boxesFilled == 7)
            {
                bits |= 0x84;
            }
        }
        else if (maskNum == 3)
        {
            bits |= 0x8;

            if (boxesFilled == 4)
            {
                bits |= 0x108;
            }
        }
        else if (maskNum == 4)
        {
            bits |= 0x10;

            if (boxesFilled == 6)
            {
                bits |= 0x210;
            }
        }
        else if (maskNum == 5)
        {
            bits |= 0x20;

            if (boxesFilled == 5)
            {
                bits |= 0x420;
            }
        }

        newAward |= (bits & ownedBitsB) != bits;

        ownedBitsB |= bits;
    }

    private void paintCells(Graphics graphics) {
        StringBuffer sb = new StringBuffer();
        Sprite sprite = cueSprites[4];

        int unitHeight = sprite.height;
        
        int startX = 60;
        
        selectFont(32);

        if (visibleRows == 0) {
            // The row count is computed once and cached in visibleRows. With unitHeight 40 and
            // lineHeight 15 it gives (246 - 45 - 5) / 40 = 4 rows.
            visibleRows = (246 - lineHeight * 3 - 5) / unitHeight;
        }

        // The grid is centred in 300 pixels, raised by 10, but never starts above y 54.
        int startY = Math.max(54, ((300 - unitHeight * visibleRows) >> 1) - 10);
        
        int currY = startY + (unitHeight >> 1);
        
        int itemX;
        
        boolean locked;

        for (int y = 0; y < visibleRows; y++) {
            itemX = startX;
            
            for (int x = 0; x < 3; x++) {
                // There are three cells per row, so cellFilled and cellTypes need at least
                // (listTop + visibleRows) * 3 entries.
                int itemIndex = (listTop + y) * 3 + x;
                
                // The highlighted cell gets sprites 4 to 7 drawn first, and its texts are gathered
                // into the status line.
                locked = cursorPosition == x && cursorIndex == listTop + y;

                if (locked) {
                    cueSprites[4].draw(graphics, itemX, currY, 0);
                    cueSprites[5].draw(graphics, itemX, currY, 0);
                    cueSprites[6].draw(graphics, itemX, currY, 0);
                    cueSprites[7].draw(graphics, itemX, currY, 0);
                }
                
                if (cellFilled[itemIndex]) {
                    // cellTypes values index cueSprites directly, while empty cells use sprite
                    // 3.
                    cueSprites[cellTypes[itemIndex]]
                            .draw(graphics, itemX, currY, 0);
                    
                    if (locked)
                    {
                        sb.append(getText(177));
                    }
                    
                }
                else
                {
                    cueSprites[3].draw(graphics, itemX, currY, 0);
                }
                
                if (locked)
                {
                    sb.append(getText(178 + itemIndex));
                }
                
                itemX += 60;
            }
            
            currY += unitHeight + 2;
        }
        
        graphics.setColor(0xffffff);
        
        int scrollHeight = (unitHeight + 2) * visibleRows;
        
        // The scroll bar treats the list as 13 rows. With visibleRows 4 and unitHeight 40,
        // scrollHeight is 168, the thumb is 4 * 168 / 13 = 51 high, and listTop 3 puts it 3 * 168
        // / 13 = 38 below startY.
        int scrollTop = startY + listTop * scrollHeight / 13 + 1;

        graphics.drawRect(217, startY, 7, scrollHeight);

        graphics.fillRect(218, scrollTop, 6, visibleRows * scrollHeight / 13);
        
        // The title is drawn after the grid and scroll bar, so it paints over them.
        drawTitle(graphics);

        selectFont(32);

        String status = sb.toString();

        int spillY = (currY + (10 - (unitHeight >> 1)));

        if (textWidth(status) >= 192) {
            // split the text at the last space in its first half
            int space = status.substring(0, status.length() >> 1).lastIndexOf(32);
            
            drawTextRange(graphics, status, 0, space, 120, spillY, 17);

            drawTextRange(graphics, status, space + 1, status.length() - space - 1, 120, spillY + lineHeight, 17);

            return;
        }
        
        drawText(graphics, status, 120, spillY, 17);
    }

    private void setupRound() {
        screenState = 32;
        
        // The rank picks the heading string. The middle entry stays -1 as a blank line, and the
        // last is blank unless a limit was crossed.
        rankUpItems[0] = 321 + barSteps(carRank) - 1;
        
        rankUpItems[2] = (crossedLimit ? 247 : -1);
        
        layoutText(rankUpItems, rankUpStyles, 12, 0, 216, 300, false, 0);
        
        bannerSprites = loadSprites(1028);
        
        // The trailing -1 entry in rankUpItems adds a blank line's height that layoutText keeps in
        // contentHeight but trims from labels. Without crossedLimit, that height is taken off here
        // using the body font's line height.
        if (!crossedLimit)
        {
            selectFont(32);

            contentHeight -= lineHeight;
        }

        // The large font's line height is measured, then font 32 is reselected so lineHeight is
        // left at the body size.
        selectFont(48);

        int largeLineHeight = lineHeight;
        
        selectFont(32);
        
        // Text goes below the large heading, but is pulled up so its last line ends 5 pixels above
        // y 300.
        layoutY = Math.min(189 + largeLineHeight, 300 - contentHeight - lineHeight - 5);

        playSound(1, 8);
        
        needsRedraw = true;
    }

    private void selectFont(int id) {
        Sprite[] font;
        
        // Bits 0x30 of the id pick the font family. For family 32, bits 0xc equal to 4 pick
        // altBankSprites, so 36 gives altBankSprites and 32 gives fontMedium. Every call
        // overwrites the shared lineHeight.
        switch (id & 0x30) {
            case 0:
                font = carSprites;
                break;

            case 16:
                font = fontSmall;
                break;

            case 32:
                font = ((id & 0xc) == 4) ? altBankSprites : fontMedium;
                
                break;

            default:
                font = fontBold;
                break;
        }

        setFont(font);
        lineHeight = getLineHeight();
        
        if ((id & 0x30) == 32)
        {
            // Medium fonts get one pixel less line spacing.
            lineHeight--;
        }
    }

    /**
     * Returns -1 while a scroll is running, 0 when already at the matching end, and 1 when a
     * scroll has started toward a target clamped to 0..scrollRange. direction true scrolls toward
     * offset 0.
     */
    private int startScroll(boolean direction, int speed)
    {
        if (isScrolling)
        {
            return -1;
        }

        if (direction)
        {
            if (listOffset <= 0)
            {
                return 0;
            }
            scrollTarget = listOffset - (listOffset < speed ? listOffset : speed);
            
            scrollVelocity = -128;
        }
        else
        {
            if (listOffset >= scrollRange)
            {
                return 0;
            }
            scrollTarget = listOffset < scrollRange - speed ? listOffset + speed : scrollRange;

            scrollVelocity = 128;
        }
        
        isScrolling = true;
        
        needsRedraw = true;

        return 1;
    }

    private void showDialog(String title, int textId, int reservedHeight)
    {
        animating = false;
        
        int[] menuTexts = new int[1];

        byte[] menuModes = new byte[1];

        menuTexts[0] = textId;

        menuModes[0] = 33;

        // The box runs from y 209 down to 300, less reservedHeight at the bottom.
        layoutText(menuTexts, menuModes, 24, 209,
                192, 91 - reservedHeight, true, 0xffffff);

        if (contentHeight < 66)
        {
            // Short text moves down by a quarter of its slack: contentHeight 30 gives 209 + 9 =
            // 218.
            layoutY = 209 + (66 - contentHeight >> 2);
        }

        message = title.toUpperCase();
    }

    private void showInfoPage(int songTitle, byte fontSize)
    {
        int[] menuTexts = new int[1];
        byte[] menuModes = new byte[1];

        menuTexts[0] = songTitle;

        menuModes[0] = fontSize;
          
        layoutText(menuTexts, menuModes, 24, 54,
                192, 221, true, 0xffffff);
    }

    private void showInstructions(int songInstructions, byte fontSize)
    {
        int[] menuTexts = new int[1];
        byte[] menuModes = new byte[1];
        int bob;

        menuTexts[0] = songInstructions;

        menuModes[0] = fontSize;
        
        layoutText(menuTexts, menuModes, 40, 0, 160,
                300, false, 0);
        
        selectFont(32);

        // Centres the text in 300 pixels with one body line as margin; contentHeight 120 and
        // lineHeight 14 give 83.
        bob = (300 - contentHeight - lineHeight) >> 1;

        layoutY = bob;
    }

    /**
     * topInit becomes layoutY and top becomes the visible height currentScore. Scroll state is
     * reset, and lineHeight is left at the last item's font, so callers reselect the font they
     * measure with.
     */
    private void layoutText(int[] items, byte[] formats, int left, int topInit, int maxWidth, int top, boolean clip, int color)
    {
        firstLabel = 0;

        layoutX = left;
        
        layoutY = topInit;

        layoutWidth = maxWidth;

        currentScore = top;

        listOffset = 0;

        contentHeight = 0;

        bgColor = color;

        int len = 0;
        int itemIndex = 0;

        // Output is limited to 100 lines across all items together.
        String displayLines[] = new String[100];

        byte lineStyles[] = new byte[100];

        String s = "";

        for (int i = 0; i < items.length; i++)
        {
            int item = items[i];
            byte mode = formats[i];
            
            // Non-negative items are string ids. -1 adds an empty line in the item's font, -2 the
            // version text, and -3 the next menuLines entry in order. Any other negative value
            // reuses the previous string.
            if (item >= 0)
            {
                s = getText(items[i]);
            }
            else
            {
                if (item == -1)
                {
                    s = "";

                    displayLines[len] = s;

                    lineStyles[len] = mode;

                    len++;

                    selectFont(mode);

                    contentHeight += lineHeight;

                    continue; 
                }

                if (item == -2)
                {
                    s = new StringBuffer().append(getText(139)).append("0.6.36").toString();
                }
                else if (item == -3)
                {
                    s = menuLines[itemIndex++];
                }
            }

            int sLen = s.length();

            selectFont(mode);

            int lineLen2 = 0;
            int lineLen = 0;
            int lineWrapIndex = 0;
            int lineWrapIndex2 = 0;

            for (int j = 0; j < sLen; j++)
            {
                char ch = s.charAt(j);

                if (ch == '\n')
                {
                    // A newline ends the line, and a preceding '\r' is dropped from it.
                    displayLines[len] = s.substring(lineWrapIndex, j - ((s.charAt(j - 1) == '\r') ? 1 : 0));

                    lineStyles[len] = mode;

                    len++;
                    
                    contentHeight += lineHeight;

                    lineWrapIndex = j + 1;

                    lineLen2 = 0;

                    lineLen = 0;
                }
                else
                {
                    // lineLen2 is the width of the current line and lineLen the width of the
                    // current word since the last space. lineWrapIndex is where the line starts
                    // and lineWrapIndex2 the last break point.
                    int charWidth = charWidth(ch);

                    lineLen2 += charWidth;

                    if (ch == ' ')
                    {
                        lineWrapIndex2 = j;

                        lineLen = 0;
                    }
                    else
                    {
                        lineLen += charWidth;

                        if (lineLen2 > maxWidth)
                        {
                            // a word longer than the line is cut where it overflows
                            if (lineWrapIndex2 <= lineWrapIndex)
                            {
                                lineWrapIndex2 = j;

                                lineLen = charWidth;
                            }

                            displayLines[len] = s.substring(lineWrapIndex, lineWrapIndex2);

                            lineStyles[len] = mode;

                            len++;

                            contentHeight += lineHeight;

                            // The next line starts at the break point, skipping a space there. The
                            // word already measured carries its width into the new line.
                            lineWrapIndex2 = lineWrapIndex = lineWrapIndex2 + ((s.charAt(lineWrapIndex2) != ' ') ? 0 : 1);

                            lineLen2 = lineLen;
                        }
                    }
                }
            }

            if (lineLen2 > 0)
            {
                // Text left after the last break becomes a final line.
                displayLines[len] = s.substring(lineWrapIndex, sLen);

                lineStyles[len] = mode;

                len++;

                contentHeight += lineHeight;
            }
        }

        clipEnabled = (clip && contentHeight - currentScore > 0);

        // The thumb scales with the visible share: a 221-pixel box over 442 pixels of content
        // gives 221 * 221 / 442 = 110.
        thumbHeight = currentScore < contentHeight ? (currentScore * currentScore) / contentHeight : currentScore;

        // scrollRange is zero or negative when everything fits, so a forward startScroll then
        // returns 0 at once.
        scrollRange = contentHeight - currentScore;
        
        // Trailing blank lines, such as those from -1 items, are dropped from labels, but their
        // height stays in contentHeight, scrollRange and thumbHeight. The trim needs at least one
        // non-empty line.
        while (displayLines[len - 1] == null || displayLines[len - 1].length() == 0)
        {
            len--;
        }

        labels = new String[len];

        labelStyles = new byte[len];

        System.arraycopy(displayLines, 0, labels, 0, len);

        System.arraycopy(lineStyles, 0, labelStyles, 0, len);
    }

    private void updateScroll()
    {
        if (isScrolling)
        {
            // scrollVelocity is in 1/256 steps, so 128 moves half a pixel per unit of frameDelta; a
            // frameDelta of 40 moves 20 pixels.
            int moveAmt = (frameDelta * scrollVelocity) >> 8;
            
            // Clamping to the remaining distance lands exactly on scrollTarget, which is what ends
            // the scroll below.
            if (Math.abs(moveAmt) > Math.abs(scrollTarget - listOffset))
            {
                moveAmt = scrollTarget - listOffset;
            }

            listOffset += moveAmt;

            if (listOffset == scrollTarget)
            {
                isScrolling = false;
            }

            needsRedraw = true;
        }
    }

    // Draws the visible labels inside the clipped list area, plus the scroll bar.
    private void paintList(Graphics graphics) {
        int y = layoutY - listOffset;
        clipTo(graphics, layoutX - 2, layoutY, layoutWidth + 4, currentScore);
        int bottom = layoutY + currentScore;
        // Stops once a line would start below the visible area; y advances even for lines that are
        // skipped.
        for (int labelIndex = firstLabel; labelIndex < labels.length && y < bottom; labelIndex++, y += lineHeight) {
            byte style = labelStyles[labelIndex];
            selectFont(style);
            // Lines ending above the top of the list area are not drawn.
            if (y + lineHeight > layoutY) {
                int labelX = layoutX;
                int align;
                // The low two style bits choose the anchor: 1 centers on the width, 2 uses the
                // right edge.
                if ((align = style & 3) == 1) {
                    labelX += layoutWidth >> 1;
                } else if (align == 2) {
                    labelX += layoutWidth;
                }
                int flags = align | 16;
                int pad = 0;
                if (this.screenState != 31) {
                    drawText(graphics, labels[labelIndex], labelX, y, flags);
                }
            }
        }
        resetClip(graphics);
        if (clipEnabled) {
            graphics.setColor(bgColor);
            // The thumb position is proportional to the scroll offset: offset 50, visible height
            // 100, content 400 gives 13 below the top. contentHeight must be nonzero whenever
            // clipEnabled is set.
            int barY = layoutY + (listOffset * currentScore / contentHeight) + 1;
            int barX = layoutX + layoutWidth + ((layoutX - 7) >> 1) + 1;
            graphics.drawRect(barX, layoutY, 7, currentScore);
            graphics.setColor(bgColor);
            graphics.fillRect(barX + 1, barY, 6, thumbHeight);
        }
    }

    /**
     * Parses a packed level: optional reset block, tile palette and cell grid, then positioned
     * sections, then builds the sprite list and places the car. Every field is read in stream
     * order, so reordering any readBits call shifts all later values.
     */
    private void loadLevel(byte[] data) {
        initBitReader(data);
        // The reset block is optional; without it, object arrays and counts from the previous
        // level stay in place.
        if (readBits(1) == 1) {
            readBits(10);
            resetLevel();
        }
        readBits(1);
        int paletteSize = readBits(16);
        int width = readBits(4);
        int[] palette2 = new int[paletteSize];
        for (int k = 0; k < paletteSize; k++) palette2[k] = readBits(width);
        int bits2 = bitWidth(paletteSize);
        this.mapWidth = readBits(16);
        this.mapHeight = readBits(16);
        byte[] cells = new byte[this.mapWidth * this.mapHeight];
        for (int k = 0; k < cells.length; k++) cells[k] = (byte) readBits(bits2);
        readBits(8);
        loadBackground();
        initTileMap(this.mapWidth, this.mapHeight, this.background, TILE_SIZE, TILE_SIZE);
        setViewSize(240, TILE_SIZE * 12);
        int entryIndex = 0;
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                // Palette values are offset by one, so palette value 0 maps to tile 1.
                setTile(col, row, 1 + palette2[cells[entryIndex] & 0xFF]);
                entryIndex++;
            }
        }
        this.pixelWidth = this.mapWidth * TILE_SIZE;
        this.pixelHeight = this.mapHeight * TILE_SIZE;
        // From here entryIndex counts the remaining sections, not cells.
        entryIndex = readBits(10);
        // One more than the pixel area, so a delta may span the whole area.
        int bits = bitWidth(this.pixelWidth * this.pixelHeight + 1);
        while (entryIndex-- > 0) {
            int kind = readBits(10);
            int n = readBits(16);
            int pos = 0;
            int[] starts = new int[n];
            int[] rows = new int[n];
            int rowIdx = 0;
            // Positions are stored as deltas over the flattened pixel area.
            for (int j = 0; j < n; j++) {
                pos += readBits(bits);
                // Deltas accumulate across the flattened pixel area, so positions within a section
                // must ascend. With pixelWidth 400, pos 950 becomes column 150, two rows further
                // down.
                while (pos >= this.pixelWidth) {
                    pos -= this.pixelWidth;
                    rowIdx++;
                }
                starts[j] = pos;
                rows[j] = rowIdx;
            }
            loadSection(kind, n, starts, rows);
        }
        loadSprites(4099);
        Object placeholder = null;
        Object placeholder1 = null;
        Sprite[] spritesA = loadSprites(4098);
        // The sprite store is sized before adding, so this total must match the four add loops
        // below.
        this.spriteCount = this.type4Count + this.type3Count + this.type0Count;
        allocateSprites(this.spriteCount);
        Sprite[] spritesB = loadSprites(4099);
        // Add order is kept: type-4 entries without the flag, then type-0 entries, then flagged
        // type-4 entries, then type-3 entries.
        for (int i = 0; i < this.type4Count; i++) {
            if (!this.sectionDone[i]) addSprite(spritesB[this.curveA[i]], this.curveB[i], this.curveC[i], 0);
        }
        Sprite[] spritesC = loadSprites(4100 + this.leagueIndex);
        for (int i = 0; i < this.type0Count; i++) {
            addSprite(spritesC[this.colorMap[i]], this.lineStarts[i], this.lineEnds[i], 0);
        }
        Sprite[] spritesD = loadSprites(4099);
        for (int i = 0; i < this.type4Count; i++)
            if (this.sectionDone[i]) addSprite(spritesD[this.curveA[i]], this.curveB[i], this.curveC[i], 0);
        for (int i = 0; i < this.type3Count; i++)
            addSprite(spritesA[this.palette[i]], this.stepCounts[i], this.stepWidths[i], 0);
        if (this.spriteCount == 0) allocateSprites(0);
        if (this.slopeCount == 0) this.baseOffset = STAGE_WIDTH;
        else {
            int lane;
            // Repeated subtraction folds the random value into 0..slopeCount-1.
            for (lane = nextRandomBits(5); lane >= this.slopeCount; lane -= this.slopeCount) {}
            // Lane centers were stored with STAGE_WIDTH added, so this restores the raw position.
            this.baseOffset = this.laneCenters[lane] - STAGE_WIDTH;
        }
        this.carHeight = Math.max(5, 0);
        this.cameraY = this.carHeight;
        setOffset(-this.baseOffset, -this.cameraY);
        // Drops the level bytes once parsing is done.
        this.bitData = null;
    }

    private void resetLevel() {
        int count = readBits(10);
        this.spriteCount = 0;
        this.objectCount = 0;
        this.layerEnabled = new boolean[6];
        this.frameRects = new int[24];
        // Objects from kinds 6..11 are appended into these, so the total across those sections
        // must not exceed count.
        this.objectKinds = new byte[count];
        this.objectX = new int[count];
        this.objectY = new int[count];
        this.flipped = false;
        this.layerSprites = loadSprites(4097);
        loadResource(4096);
        this.type4Count = 0;
        this.type3Count = 0;
        this.type0Count = 0;
        this.slopeCount = 0;
        this.selectedLane = -1;
    }

    /**
     * The per-entry bits for kinds 0..4 are read here, after all positions of the section have
     * been consumed. Any other kind still has its position bits consumed but only updates state
     * for 6..12.
     */
    private void loadSection(int kind, int count, int[] values, int[] others) {
        if (kind != 0 && kind != 1 && kind != 2) {
            if (kind == 3) {
                this.palette = new short[count];
                this.stepCounts = new int[count];
                this.stepWidths = new int[count];
                int base = 0;
                for (int i = 0; i < count; i++) {
                    short value = (short) readBits(5);
                    this.palette[i] = value;
                    this.stepCounts[i] = values[i];
                    this.stepWidths[i] = others[i];
                }
                this.type3Count = count;
                return;
            }
            if (kind == 4) {
                this.curveA = new short[count];
                this.curveB = new short[count];
                this.curveC = new short[count];
                this.sectionDone = new boolean[count];
                int base = 0;
                for (int i = 0; i < count; i++) {
                    short value = (short) readBits(7);
                    boolean flag = readBits(1) == 1;
                    this.curveA[i] = value;
                    this.sectionDone[i] = flag;
                    this.curveB[i] = (short) values[i];
                    this.curveC[i] = (short) others[i];
                }
                this.type4Count = count;
                return;
            }
            // Kinds 6..11 map to layers 0..5, each with a 4-int frame rectangle in frameRects.
            if (kind >= 6 && kind <= 11) {
                int layer = kind - 6;
                this.layerEnabled[layer] = true;
                setAnimation(24 + layer, 4096, 0 + (layer << 1));
                getAnimationBounds(this.layerSprites, 24 + layer, 0, 0, 0, frontFrameBuffer);
                System.arraycopy(frontFrameBuffer, 0, this.frameRects, layer << 2, 4);
                for (int i = 0; i < count; i++) {
                    this.objectKinds[this.objectCount] = (byte) layer;
                    this.objectX[this.objectCount] = values[i];
                    this.objectY[this.objectCount] = others[i];
                    this.objectCount++;
                }
                return;
            }
            if (kind == 12) {
                this.laneCenters = new int[count];
                for (int k = 0; k < count; k++) this.laneCenters[k] = values[k] + STAGE_WIDTH;
                this.slopeCount = count;
            }
            return;
        }
        // Kinds 0, 1 and 2 share these arrays, so a later section of any of them replaces an
        // earlier one; kind 0 uses 5-bit values, the others 3-bit.
        this.colorMap = new short[count];
        this.lineStarts = new int[count];
        this.lineEnds = new int[count];
        int bits = (kind == 0) ? 5 : 3;
        for (int i = 0; i < count; i++) {
            short value = (short) readBits(bits);
            this.colorMap[i] = value;
            this.lineStarts[i] = values[i];
            this.lineEnds[i] = others[i];
        }
        this.type0Count = count;
    }

    private void loadBackground() {
        this.background = loadImage(4110);
    }

    private void initBitReader(byte[] data) {
        this.bitData = data;
        this.bitDataPos = 0;
        this.bitBuffer = 0;
        this.bitsLeft = 0;
    }

    // Reads the given number of bits, least significant bit first.
    private int readBits(int bits) {
        int value = 0;
        int take;
        for (int remaining = bits; remaining > 0; remaining -= take) {
            if (this.bitsLeft == 0) {
                this.bitBuffer = this.bitData[this.bitDataPos++] & 255;
                this.bitsLeft = 8;
            }
            take = Math.min(remaining, this.bitsLeft);
            // Bits come from the low end of each byte and earlier bits land lower in the result.
            // For byte 0xB4, readBits(3) gives 4 and a following readBits(5) gives 22.
            value |= (this.bitBuffer >> 8 - this.bitsLeft & ~(-1 << take)) << bits - remaining;
            this.bitsLeft -= take;
        }
        return value;
    }

    // Number of bits needed to store values 0..value-1.
    private static int bitWidth(int value) {
        // Returns 0 for value 1 or less, so readBits(0) then returns 0 without consuming input.
        // For value 5 it returns 3, enough for indices 0..4.
        int shift = -1;
        while (value - 1 >> ++shift > 0);
        return shift;
    }

    public final void handleEvent(int event) {
        if (event == 0) {
            this.game = new AppRegistry(this, 18);
            super.marginX = 20;
            super.marginY = 120;
            this.screenState = 0;
            this.cheatsEnabled = false;
            String appProperty;
            if ((appProperty = this.midlet.getAppProperty("LRCheats")) != null) {
                // Cheats turn on only for the exact value "true".
                this.cheatsEnabled = appProperty.equals("true");
            }
            if (this.cheatsEnabled) {
                this.cheatBuffer = new byte[4];
                this.cheatIndex = 0;
            }
            this.arrowSpeed = parseIntOrDefault(this.midlet.getAppProperty("ArrowSpeed"), 0);
            this.heightPressDifficulty = parseIntOrDefault(this.midlet.getAppProperty("HeightPressDifficulty"), 0);
            // Scales each threshold by (8 - difficulty) / 8: difficulty 2 turns badLimit 768 into
            // 576. The fields scale in place, so a repeated event 0 shrinks them again.
            this.badLimit = (8 - this.heightPressDifficulty) * this.badLimit >> 3;
            this.fairLimit = (8 - this.heightPressDifficulty) * this.fairLimit >> 3;
            this.goodLimit = (8 - this.heightPressDifficulty) * this.goodLimit >> 3;
            this.greatLimit = (8 - this.heightPressDifficulty) * this.greatLimit >> 3;
            this.heightGain = parseIntOrDefault(this.midlet.getAppProperty("HeightGain"), 0);
        } else if (event == 1) {
            if (this.screenState == 8) {
                parseEntries(37);
                compactEntries();
                this.screenState = 15;
                this.menuCursor = 0;
            }
        } else if (event != 2) {
            if (event == 5) {
                if (this.soundMode == 2) {
                    playStateSound();
                }
            }
        }
        super.handleEvent(event);
    }

    /** The property's number, or def when the property is absent or not a number. */
    private static int parseIntOrDefault(String s, int def) {
        if (s == null) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
