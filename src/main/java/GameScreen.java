import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {

    private AppRegistry game;
    private static int frameDelta;
    private Random random;
    private int visibleRows;
    private static boolean keyRight;
    private static boolean keyLeft;
    private static boolean keyUp;
    private static boolean downHeld;
    private static boolean keyPrev;
    private static boolean downHeld2;
    private static boolean busyA;
    private static boolean keyAux;
    private static boolean keyStart;
    private static boolean keySelect;
    private static boolean keyCancel;
    private static boolean keyHold;
    private Sprite[] baseSprites;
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
    private Sprite[] hoodSprites2;
    private Sprite[] bumpers;
    private Sprite[] rampOverlays;
    private Sprite[] hatchSprites;
    private Sprite[] bodySprites2;
    private Sprite[] cabinSprites;
    private Sprite[] exits;
    private Sprite[] spoilerSprites;
    private Sprite[] decalSprites;
    private Sprite[] altars;
    private Sprite[] dashSprites;
    private Sprite[] hoodSprites;
    private Image backdrop;
    private Sprite[] bannerSprites;
    private Sprite[] frameSprites;
    private Sprite cursor;
    private Sprite tailSprite;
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
    private int animFrame2;
    private int armFraction;
    public int carCount;
    public short[] baseValues;
    public short[] rangeBase;
    public short[] costTable;
    public short[] cellIndices;
    public short[] angles;
    public short[] colorsC;
    public short[] levelData;
    public byte[] cellMap;
    public boolean[] bankLoaded;
    public boolean[] tileSetLoaded;
    public byte[] cellTypes;
    private boolean autoRelease;
    private boolean flagZ;
    private boolean boostActive;
    private boolean crashed;
    private boolean flagAc;
    private boolean autoPlay;
    private boolean flagAe;
    private boolean fallbackMode;
    private boolean needsRedraw;
    private boolean bonusEnabled;
    private int randomBits;
    private int bitCountLeft;
    private boolean repaintWheel;
    private boolean paused;
    private boolean cursorMoved;
    private byte[] dustPattern;
    private byte[] bodyData;
    private int dustHead;
    private int dustPhase;
    private int bitPos;
    private int score;
    private int bonusCombo;
    private int bonusTimerLeft;
    private int gearLevel;
    private int blinkIndex;
    private boolean flagAl;
    private boolean bonusActive;
    private boolean gameOver;
    private boolean flagOn;
    private int delayMillis;
    private int cooldown;
    private int cursor2;
    private int centerOffset;
    private boolean flipDone;
    public String titleText;
    public String messageLine2;
    public int messageTimer;
    public boolean dirty;
    public boolean[] blinkFlags;
    public int bannerTimer;
    public byte difficulty;
    public int frontOffsetX;
    public int markerY;
    public int carHeight;
    private int[] carStateA = new int[9];
    private int[] carStateB = new int[9];
    private int startOffset;
    private byte difficulty2;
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
    private byte[] noteDurations;
    private byte[] hintSequence;
    private int bonusTimer;
    private int levelNumber;
    private int pendingMoney;
    private int scoreB;
    private int hornTimer;
    private int screenState;
    private int nextState;
    private int nextStateB;
    public LowriderMIDlet midlet;
    public boolean autoPlay2;
    public int cheatTimer;
    public int cheatIndex;
    public String cheatText;
    public boolean autoPlayActive;
    public byte[] cheatBuffer;
    public int difficulty3;
    public int seedValue;
    public boolean loading;
    public boolean needsRedraw2;
    public int targetStage;
    public int targetRow;
    public int targetTileSet;
    public int targetColumn;
    public int loadPhase;
    public int cursorX2;
    public int cursorY;
    public int titleWidth;
    public boolean gearDirty;
    public boolean engineDirty;
    public boolean bonusRedraw;
    public int[] boardCoords;
    public int[] hookRect;
    public int[] lineList;
    public byte[] spriteKinds;
    public boolean[] dirtyFlags;
    public boolean drawEnabled;
    public int selectedIndex;
    public int[] patternTable;
    public int[] hookPoint;
    public boolean raceStarted;
    public int speedScale;
    public byte lastRating;
    public int lastX;
    public int heightStep1 = 192;
    public int goodLimit = 384;
    public int heightStep3 = 576;
    public int badLimit = 768;
    public boolean holdActive;
    public byte currentBeat;
    public byte hitFlag;
    public boolean hasJoker = false;
    public boolean centerLane;
    public boolean missFlag;
    private boolean aboveCar;
    private boolean crashing;
    private int flashTimer;
    private int bonusTotal;
    private int difficultyLevel;
    private int nextState2;
    private boolean stageReady;
    public static short[] tempShorts = new short[4];
    public int slotCount;
    public int speedModifier;
    public int slotHeight;
    public int cursorX;
    public int lapX;
    public int lapY;
    public byte[] stageData;
    public int minWidth;
    public int cursorSlot;
    public int highScore;
    private int currentItem;
    private int currentTileSet;
    private byte[] tileValues;
    private short[] levelCodes;
    private int[] carSlotValues;
    private int carRank;
    private int bankTotal;
    private static final int[] indexOrder = {0, 1, 2, 3, 4, 5};
    public byte[] bonusCounts;
    public boolean dataLoaded;
    public static int bitCursor;
    public static byte[] buffer;
    private String[] labels2;
    private boolean hasMessage;
    public int[] rawWords;
    public int[] menuItems;
    public short[] itemValues;
    public int animFrame;
    public int levelIndex;
    public int levelIndex2;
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
    public boolean flashOn;
    public int scrollX;
    public int scrollY;
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int ticketCount;
    public boolean isNight;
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
    private int paletteD;
    private boolean mustRefresh;
    private boolean boosting;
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
    public static int[] frontFrameBuffer = new int[4];
    public static int[] panelRectSaved = new int[4];
    private Image background;
    private byte[] bitData;
    private int bitPos2;
    private int bitBuffer;
    private int bitsLeft;
    public int arrowSpeed;
    public int heightPressDifficulty;
    public int heightGain;
    public static int[] rowOffsetsA = {0, -1, 0, 0, -1, 0, 0, -1, 0};
    public static byte[] rowOffsetsB = {33, 33, 33, 49, 33, 33, 49, 33, 33};
    public static int[] optionStates = {0, -1, -1};
    public static byte[] optionModes = {33, 37, 37};
    public static int[] rowOffsetsC = {238, -3, -1, 239, -3, -1, 240, -3, -1, 241, -3, -1, 242, -3, -1};
    public static byte[] rowOffsetsD = {49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49};
    public static int[] rowOffsetsE = {-2, -1, 171};
    public static byte[] rowOffsetsF = {33, 33, 33};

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
        repaintWheel = true;
        int scoreDelta = 0;
        dustPattern = new byte[6];

        if (rating > 0) {
            if (rating == 4) {
                setMessage(super.getString(140));
                scoreDelta = 45;
            } else if (rating == 3) {
                setMessage(super.getString(141));
                scoreDelta = 32;
            } else if (rating == 2) {
                setMessage(super.getString(142));
                scoreDelta = 18;
            } else if (rating == 1) {
                setMessage(super.getString(143));
                scoreDelta = 10;
            }
            // Status text only changes in these two modes. boostActive wins over the bonus count,
            // and a count of 2 or less leaves the previous text in place.
            if (flagAe || autoPlay) {
                StringBuffer sb = new StringBuffer();
                if (boostActive) {
                    sb.append(hintIndex).append(super.getString(244));
                    statusText = sb.toString();
                    messageDirty = true;
                } else if (bonusTimer > 2) {
                    sb.append(bonusTimer).append(super.getString(243));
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
            setMessage(super.getString(flagAc ? 145 : 146));
            scoreDelta = -256;
            dustPattern[0] = -2;
            dustPattern[1] = -1;
            if (flagAe || autoPlay) {
                statusText = null;
                messageDirty = true;
            }
        }

        messageTimer = 750;
        // Keeps recent ratings packed in 3-bit slots of one byte. The newest is in the low bits,
        // and the byte cast drops older ones. For example, 2 then 3 gives (2 << 3) + 3 = 19. A
        // negative rating subtracts instead of filling a slot.
        difficulty <<= 3;
        difficulty = (byte)(difficulty + rating);

        if (scoreDelta > 0) {
            // The bonus multiplies by 1.5, rounded down: 45 becomes 67.
            if (bonusTimerLeft > 0) {
                scoreDelta = scoreDelta * 3 >> 1;
            }
            // Money is taken from the boosted delta before the high-score taper below, so the
            // taper never reduces money. Level 0 pays 3/8, level 1 pays 6/8 and higher levels pay
            // 9/8; 67 points at level 0 give 25.
            if (levelIndex2 == 0) {
                pendingMoney += (scoreDelta * 3) >> 3;
            } else if (levelIndex2 == 1) {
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
     * Every mask covers two key bits, so either of two keys sets the flag. Left and right read
     * held keys and repeat while held. All the other flags read fresh presses and fire once per
     * press. keyRight and keyPrev use the same mask and differ only in held versus pressed.
     */
    private void updateKeyFlags() {
        int pressed     = super.heldKeys;
        int justPressed = super.pressedKeys;

        keyRight = (pressed & 0x040002) != 0;
        keyLeft  = (pressed & 0x1000040) != 0;
        keyUp    = (justPressed & 0x100004) != 0;
        downHeld  = (justPressed & 0x400020) != 0;
        keyPrev = (justPressed & 0x040002) != 0;
        downHeld2 = (justPressed & 0x1000040) != 0;
        busyA    = (justPressed & 0x200100) != 0;
        keyAux = (justPressed & 0x8000000) != 0;
        keyStart = (justPressed & 0x20000000) != 0;
        keySelect  = (justPressed & 0x8000) != 0;
        keyCancel  = (justPressed & 0x10) != 0;
        // True on any new press at all. The code sequence below uses it to cancel.
        keyHold   = justPressed != 0;

        if (autoPlay2) {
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
                } else if (keyHold) {
                    cheatIndex = 0; // reset if other keys are pressed
                }

                // The sequence is judged once four entries exist and is cleared either way.
                // needsRedraw stays set only when a code matched.
                if (cheatIndex == 4) {
                    needsRedraw = true;
                    if (cheatBuffer[1] == 3 && cheatBuffer[2] == 3 && cheatBuffer[3] == 7) {
                        // Stores the raised rank from bit 5 upward, leaving the low five bits
                        // zero.
                        carRank = (rankOf(carRank) + 1) << 5;
                        saveState();
                        StringBuffer sb = new StringBuffer();
                        sb.append("Rank Up: ").append(super.getString(66 + rankOf(carRank)));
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
                        autoPlayActive = !autoPlayActive;
                        StringBuffer sb = new StringBuffer();
                        sb.append("Great presses toggle: ").append(autoPlayActive ? "ON" : "OFF");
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
        return keyPrev  ? (byte) 0 :
               downHeld2  ? (byte) 1 :
               keyUp      ? (byte) 2 :
               downHeld   ? (byte) 3 :
                            (byte)-1;
    }

    /**
     * difficulty3 selects the sound mode. 0 is silent, and any negative id is ignored. In the
     * shown branches a sound is started only when the mode is 2 and type is 0. The current sound
     * is stopped first, so at most one plays.
     */
    private void playSound(int type, int id) {
        if (difficulty3 == 0) {
            return;
        }
        if (id < 0) {
            return;
        }
        if (difficulty3 == 1) {
            if (type == 1) {
                return;
            }
        }
        if (difficulty3 == 2) {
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
}
