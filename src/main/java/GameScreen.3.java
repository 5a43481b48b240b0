import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Game screen: runs the menus, the races and the result screens.
 */
public final class GameScreen extends BaseCanvas {
    private AppRegistry game;
    private static int elapsed;
    private Random random;
    private int visibleRows;
    private static boolean keyScrollDown;
    private static boolean keyScrollUp;
    private static boolean keyLeft;
    private static boolean keyRight;
    private static boolean keyUp;
    private static boolean keyDown;
    private static boolean keyFire;
    private static boolean keySelect;
    private static boolean keyBack;
    private static boolean keyCancel;
    private static boolean keyClear;
    private static boolean keySkip;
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
    private Sprite[] cabinSprites;
    private Sprite[] spoilerSprites;
    private Sprite[] altars;
    private Sprite[] dashSprites;
    private Sprite[] hoodSprites;
    private Sprite[] bannerSprites;
    private static int currentPattern;
    private static int partLevelOne;
    private static int partLevelThree;
    private static int partLevelTwo;
    private static int baseLevel;
    private static boolean autoRepeat;
    private static int frontX;
    private static int baseY;
    private static int bounceCount;
    private int leverPos;
    private int comboStep;
    private static int rearPattern;
    private static boolean rearPending;
    private static int bottomX;
    private static int bottomY;
    private static int holdCounter;
    private static int displayedCar;
    private int armPos;
    private int animFrame2;
    public int carCount;
    public short[] baseValues;
    public short[] cellIndices;
    public short[] colorsC;
    public byte[] cellMap;
    public boolean[] bankLoaded;
    private boolean autoRelease;
    private boolean carFrozen;
    private boolean boostActive;
    private boolean trackMode;
    private boolean autoPlay;
    private boolean altMode;
    private boolean fallbackMode;
    private boolean needsRedraw;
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
    private boolean timerStarted;
    private boolean bonusActive;
    private boolean gameOver;
    private boolean flagOn;
    private int delayMillis;
    private int cooldown;
    private int menuCursor;
    private int centerOffset;
    private boolean flipDone;
    public String infoText;
    public int messageOffset;
    public boolean[] blinkFlags;
    public int bannerTimer;
    public byte raceStatus;
    public int frontOffsetX;
    public int markerY;
    public int carHeight;
    private int[] carStateA = new int[9];
    private int[] carStateB = new int[9];
    private byte difficulty2;
    private int lapTimer;
    private byte effectLevelA;
    private byte effectLevelB;
    private boolean bannerShown;
    private boolean missed;
    private int bestRun;
    private String statusText;
    private int bodyOffset;
    private int bonusTimer;
    private int levelNumber;
    private int pendingMoney;
    private int hornTimer;
    private int screenState;
    private int nextState;
    private int nextStateB;
    public LowriderMIDlet midlet;
    public boolean autoPlay2;
    public int cheatTimer;
    public int difficulty3;
    public int seedValue;
    public boolean loading;
    public int cursorX2;
    public int cursorY;
    /**
     * Four ints per dirty region, x at offset 0 and width at offset 2. Region n starts at n * 4,
     * matching dirtyFlags[n].
     */
    public int[] boardCoords;
    public boolean[] dirtyFlags;
    public boolean drawEnabled;
    public boolean centerLane;
    private boolean aboveCar;
    private boolean crashing;
    private int flashTimer;
    private int bonusTotal;
    public int cursorX;
    public int lapX;
    public int lapY;
    public int minWidth;
    private int currentItem;
    private int currentTileSet;
    private int[] carSlotValues;
    private int carRank;
    private int bankTotal;
    public int cursorSlot;
    public int selectedItem;
    private static final int[] rankBounds = {0, 1, 2, 3, 4, 5};
    public byte[] bonusCounts;
    public boolean dataLoaded;
    private String[] labels2;
    private boolean menuReady;
    public int[] menuItems;
    public short[] itemValues;
    public int animFrame;
    public int levelIndex;
    public int hoodType;
    public int boardSize;
    public int bottomOffset;
    public int bounceLevel;
    public int ratingValue;
    public boolean listMenu;
    public boolean bannerMoving;
    public boolean resetRequested;
    public int rideCount;
    public int animStep;
    public int moneyLeft;
    public boolean isNight;
    public boolean canContinue;
    public boolean crossedLimit;
    public boolean hasFlash;
    public boolean hasAlert;
    private int listTop;
    private int cursorIndex;
    private int cursorPosition;
    private boolean mustRefresh;
    private boolean boosting;
    public boolean[] cellFilled;
    public static int lineHeight;
    public static int contentHeight;
    public static int viewHeight;
    public static boolean scrollEnabled;
    public int selectedLane;
    /**
     * Scratch rectangles shared by the effect code; every use overwrites them.
     */
    public static int[] frontFrameBuffer = new int[4];
    public static int[] panelRectSaved = new int[4];

    /**
     * One frame of the game: takes the frame time, reads keys and timers, then runs the handler
     * for screenState. Handlers that change state mostly return at once, so the new state starts
     * on the next frame.
     */
    public final void updateGame() {
        elapsed = super.frameTime;
        // Caps one race step at 120 ms so a long stall cannot move the race far in one frame.
        // State 17 runs the same race code without the cap.
        if (screenState == 8 && elapsed > 120) {
            elapsed = 120;
        }
        if (autoPlay2 && cheatTimer > 0) {
            // Counts down only in auto play and is clamped at 0, with one redraw when it gets
            // there.
            cheatTimer -= elapsed;
            if (cheatTimer < 0) {
                cheatTimer = 0;
                needsRedraw = true;
            }
        }
        updateKeys();
        updateTimers();
        // Refreshes the front car once, then clears the request so it acts on one frame only.
        if (resetRequested) {
            updateCarFrame(true, true);
            animate(0, elapsed);
            resetRequested = false;
        }
        if (loading) {
            advanceLoad();
        }
        switch (screenState) {
            case 0:
                // The first frame only sets up the splash and returns, so the countdown starts on
                // the next frame.
                if (!timerStarted) {
                    nextState = 1;
                    nextStateB = 0;
                    needsRedraw = true;
                    delayMillis = 2000;
                    timerStarted = true;
                    backgroundImage = loadImage(1041);
                    return;
                }
                delayMillis -= elapsed;
                // runLoadStep is evaluated first so loading advances every frame. The splash
                // leaves only when loading is done and at least 2000 ms have passed.
                if (runLoadStep() && delayMillis <= 0) {
                    delayMillis = 0;
                    timerStarted = false;
                    screenState = nextState;
                    backgroundImage = null;
                    return;
                }
                break;
            case 2:
                // Skip or the end of the delay closes the banner. Without timerStarted, state 2
                // falls into the setup below.
                if (timerStarted) {
                    delayMillis -= elapsed;
                    if (!keySkip && delayMillis > 0) {
                        break;
                    }
                    backgroundImage = null;
                    screenState = nextState;
                    startAnimation(24, 2048, 1);
                    delayMillis = 0;
                    timerStarted = false;
                    bannerTimer = 512;
                    return;
                }
                // falls through
            case 1:
                if (!timerStarted) {
                    if (screenState == 1) {
                        nextState = 3;
                        difficulty3 = 0;
                        openMenu(44);
                        bannerSprites = loadSprites(2051);
                        loadAnimation(2049);
                        startAnimation(24, 2049, 0);
                    } else if (screenState == 2) {
                        nextState = 3;
                        backgroundImage = null;
                        bannerSprites = loadSprites(2050);
                        loadAnimation(2048);
                        startAnimation(24, 2048, 0);
                    }
                    needsRedraw = true;
                    delayMillis = 2000;
                    timerStarted = true;
                    return;
                }
                delayMillis -= elapsed;
                if (screenState == 1) {
                    needsRedraw = animate(24, elapsed);
                }
                // Parsed as (state 2 and skip) or delay over, so a state-1 banner ends only when
                // its 2000 ms run out.
                if (screenState == 2 && keySkip || delayMillis <= 0) {
                    delayMillis = 0;
                    timerStarted = false;
                    backgroundImage = null;
                    bannerSprites = null;
                    screenState = nextState;
                    if (screenState == 2) {
                        refreshScreen();
                        setCarParts(currentItem, getTileValue(currentItem, 1), getTileValue(currentItem, 2), getTileValue(currentItem, 3));
                        displayedCar = currentItem;
                        return;
                    }
                }
                break;
            case 3:
                {
                    // Menu 44 neither polls events nor shows notices.
                    if (animFrame != 44) {
                        if (baseSprites == null) {
                            bannerTimer = 512;
                            displayedCar = currentItem;
                        }
                        pollEvents();
                        if (!loading) {
                            // At most one notice per frame, in this order; the others wait for
                            // later frames.
                            if (mustRefresh) {
                                StringBuffer buffer = new StringBuffer();
                                buffer.append(getText(227)).append(" ").append(getText(228));
                                setMessage(buffer.toString());
                                mustRefresh = false;
                                needsRedraw = true;
                                acknowledgeNotice();
                            } else if (boosting) {
                                setMessage(getText(229));
                                boosting = false;
                                needsRedraw = true;
                                acknowledgeNotice();
                            } else if (crossedLimit) {
                                setMessage(getText(247));
                                crossedLimit = false;
                                needsRedraw = true;
                            }
                        }
                    }
                    // While the banner plays, the slide timer is held at 512 and every frame is
                    // redrawn.
                    if (bannerSprites != null && !loading) {
                        if (!animate(24, elapsed)) {
                            bannerSprites = null;
                            if (baseSprites != null) {
                                displayedCar = currentItem;
                            }
                        }
                        needsRedraw = true;
                        bannerTimer = 512;
                    }
                    // The slide timer runs at twice real time, so going from 1024 to 512 takes 256
                    // ms. At or below 512 it is held there while isPreviewReady() returns true,
                    // and the rest of the frame, menu input included, is skipped.
                    if (bannerTimer > 0 && !loading && bannerSprites == null) {
                        bannerMoving = true;
                        bannerTimer -= elapsed << 1;
                        if (bannerTimer <= 512 && isPreviewReady()) {
                            bannerTimer = 512;
                            return;
                        }
                        if (bannerTimer < 0) {
                            bannerTimer = 0;
                        }
                    }
                    if (!menuReady) {
                        menuCursor = 0;
                        // Menu 63 lists three rank rows plus a back entry.
                        if (animFrame == 63) {
                            int i = 0;
                            menuItems = new int[4];
                            labels2 = new String[4];
                            itemValues = new short[3];
                            int level = rankLevel(carRank);
                            for (int row = 2; row >= 0; row--) {
                                menuItems[row] = packEntry(4, 16, row);
                                labels2[row] = getText(85 + row);
                                // Only even entries of rankBounds are read, giving required ranks
                                // 0, 2 and 4 for rows 0 to 2.
                                int required = rankBounds[row * 2 + 0];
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
                            labels2[3] = s;
                            menuReady = true;
                        } else if (animFrame != 55 && animFrame != 56 && animFrame != 57) {
                            // Menus 58 to 62 list the parts of one category for the current car,
                            // and 55 to 57 list cars. Other menus come from parseEntries.
                            if (animFrame >= 58 && animFrame <= 62) {
                                int category;
                                int count;
                                if (animFrame == 58) {
                                    category = 1;
                                    count = 12;
                                } else if (animFrame == 59) {
                                    category = 2;
                                    count = 8;
                                } else if (animFrame == 60) {
                                    category = 3;
                                    count = 5;
                                } else if (animFrame == 61) {
                                    category = 4;
                                    count = 7;
                                } else if (animFrame == 62) {
                                    category = 5;
                                    count = 6;
                                } else {
                                    category = 0;
                                    count = 0;
                                }
                                menuItems = new int[count + 1];
                                labels2 = new String[count + 1];
                                itemValues = new short[count];
                                int installed = getTileValue(currentItem, category);
                                for (int slot = count - 1; slot >= 0; slot--) {
                                    // Category goes in the high nibble and slot in the low one, so
                                    // a category can hold at most 16 slots; the largest here has
                                    // 12.
                                    menuItems[slot] = packEntry(4, 26, (category << 4) + slot);
                                    labels2[slot] = getText(lookupStat(currentItem, category, slot, 2));
                                    if (isFlagSet(currentItem, category, slot)) {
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
                                        if ((animFrame == 61 || animFrame == 62) && slot > 1 && !isFlagSet(currentItem, category, slot - 1)) {
                                            menuItems[slot] |= 0x40000000;
                                        }
                                    }
                                }
                                menuItems[count] = packEntry(0, 26, 0);
                                // Back label per category, e.g. category 3 uses text 40.
                                labels2[count] = getText(38 + (category - 1));
                                // The cursor starts on the installed part.
                                menuCursor = installed;
                                menuReady = true;
                            } else {
                                parseEntries(animFrame);
                            }
                        } else {
                            menuItems = new int[carCount + 1];
                            labels2 = new String[carCount + 1];
                            itemValues = new short[carCount];
                            int group = 8;
                            if (animFrame == 56) {
                                group = 26;
                            } else if (animFrame == 57) {
                                group = 63;
                            }
                            for (int car = carCount - 1; car >= 0; car--) {
                                menuItems[car] = packEntry(4, group, car);
                                int textId = lookupStat(car, 0, 0, 2);
                                labels2[car] = getText(textId);
                                if (isFlagSet(car, 0, 0)) {
                                    if (currentItem == car) {
                                        itemValues[car] = -1;
                                    } else {
                                        itemValues[car] = 0;
                                    }
                                } else if (animFrame != 56) {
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
                            menuItems[carCount] = packEntry(0, animFrame == 57 ? 0 : 8, 0);
                            labels2[carCount] = getText(animFrame == 56 ? 37 : 35);
                            // The cursor is placed on the current car only when one is chosen.
                            if (currentItem >= 0) {
                                menuCursor = currentItem;
                            }
                            menuReady = true;
                            // With no current car but some car or part state set, the preview
                            // slides in from 1024 showing car 0.
                            if (bannerTimer == 0 && currentItem < 0 && (currentTileSet != 0 || partLevelOne > 0 || partLevelTwo > 0 || partLevelThree > 0)) {
                                bannerTimer = 1024;
                                displayedCar = 0;
                            }
                        }
                        // Menus 44 and 23 are not lists; their last label becomes the screen text
                        // instead.
                        listMenu = animFrame != 44 && animFrame != 23;
                        layoutMenu();
                        if (listMenu) {
                            int last = labels2.length - 1;
                            // The last entry is drawn upper case.
                            labels2[last] = labels2[last].toUpperCase();
                            centerOffset = 0;
                            // Menu 16 is shifted by one while fewer than 5 rides are done.
                            if (animFrame == 16 && rideCount < 5) {
                                centerOffset = 1;
                            }
                            if (baseSprites != null && displayedCar >= 0 && currentItem >= 0) {
                                // While the slide is above 512 the shown car just follows the
                                // current one. A car other than currentTileSet restarts the slide
                                // at 1024; the same car with changed parts only reloads the parts.
                                if (bannerTimer > 512) {
                                    displayedCar = currentItem;
                                } else if (currentItem != currentTileSet) {
                                    bannerTimer = 1024;
                                    displayedCar = currentItem;
                                } else if (currentTileSet != currentItem) {
                                    bannerTimer = 1024;
                                    displayedCar = currentItem;
                                } else if (partLevelOne != getTileValue(currentItem, 1) || partLevelTwo != getTileValue(currentItem, 2) || partLevelThree != getTileValue(currentItem, 3)) {
                                    setCarParts(currentItem, getTileValue(currentItem, 1), getTileValue(currentItem, 2), getTileValue(currentItem, 3));
                                }
                            }
                        } else {
                            setScreenText(labels2[labels2.length - 1]);
                        }
                        needsRedraw = true;
                    }
                    // Menu input is ignored while the banner plays.
                    if (bannerSprites == null) {
                        handleMenuInput();
                    }
                    animate(4, elapsed);
                    animate(5, elapsed);
                    return;
                }
            case 7:
                if (runLoadStep()) {
                    if (!flipDone) {
                        flipDone = true;
                        if (viewHeight < contentHeight) {
                            invalidate(32);
                            // If the text fits within 246 - lineHeight, the view grows to that
                            // height and scrolling is turned off. For example, lineHeight 20 gives
                            // 226.
                            int limit = 246 - lineHeight;
                            if (contentHeight <= limit) {
                                viewHeight = limit;
                                scrollEnabled = false;
                            }
                        }
                        needsRedraw = true;
                    }
                    if (scrollEnabled) {
                        if (keyScrollUp) {
                            startScroll(false, 10);
                            updateScroll();
                            needsRedraw = true;
                        } else if (keyScrollDown) {
                            startScroll(true, 10);
                            updateScroll();
                            needsRedraw = true;
                        }
                    }
                    // The race starts on fire, or at once when cooldown is not negative. States
                    // that come back here for a restart set cooldown to 0 and flipDone to true.
                    if (!keyFire && cooldown < 0) {
                        break;
                    }
                    // start the race
                    flipDone = false;
                    cooldown = 0;
                    screenState = 8;
                    needsRedraw = true;
                    currentPattern = 0;
                    // The front car starts at x 45, or at 75 in track mode with one car and no
                    // fallback.
                    frontX = 45;
                    if (trackMode && !boostActive && !fallbackMode) {
                        frontX += 30;
                    }
                    // Cars are placed by their bottom edge: the front car at y 182, the second at
                    // 214.
                    baseY = 182 - carHeight;
                    selectAnimation(true, currentPattern);
                    gameOver = false;
                    flagOn = false;
                    aboveCar = false;
                    crashing = false;
                    bottomX = 95;
                    bottomY = 214 - carHeight;
                    lapX = 0;
                    lapY = 0;
                    if (!fallbackMode && !trackMode) {
                        blinkIndex = 0;
                        startAnimation(7, 5127, blinkIndex);
                    } else {
                        blinkIndex = 0;
                        startAnimation(7, 5125, blinkIndex);
                    }
                    gearLevel = 2;
                    // Shifts bind looser than +, so this is ((2 * gearLevel + 1) << 9) >> 1, i.e.
                    // (2 * gearLevel + 1) * 256. With gearLevel 2 that is 1280, and score >> 8
                    // later gives 5.
                    score = (gearLevel << 1) + 1 << 9 >> 1;
                    startAnimation(12, 5126, gearLevel);
                    // Four blink flags for one car, eight when a second car runs or in fallback
                    // mode.
                    if (!boostActive && !fallbackMode) {
                        blinkFlags = new boolean[4];
                    } else {
                        // Fallback turns off frozen, boost, track and auto modes, so the rest of
                        // the setup sees a plain race.
                        if (fallbackMode) {
                            carFrozen = false;
                            boostActive = false;
                            trackMode = false;
                            autoPlay = false;
                            unloadResource(3146);
                            Object o = null;
                        }
                        rearPattern = 0;
                        selectAnimation(false, rearPattern);
                        blinkFlags = new boolean[8];
                    }
                    flashTimer = 0;
                    bonusTotal = 0;
                    boosting = false;
                    mustRefresh = false;
                    bonusActive = false;
                    levelNumber = 0;
                    pendingMoney = 0;
                    hornTimer = 2000;
                    bonusCombo = 0;
                    bonusTimerLeft = 0;
                    raceStatus = 0;
                    dustPattern = new byte[6];
                    bodyData = new byte[14];
                    dustHead = 13;
                    this.bitPos = 325;
                    dustPhase = 0;
                    bonusTimer = 0;
                    bestRun = 0;
                    bodyOffset = 0;
                    bannerShown = false;
                    missed = false;
                    seedValue = nextSeed(2);
                    refreshScreen();
                    if (trackMode) {
                        initTrackState(carStateA, baseLevel);
                        if (boostActive) {
                            // The second car uses the harder of difficulty2 and baseLevel.
                            initTrackState(carStateB, Math.max(difficulty2, baseLevel));
                        }
                    }
                    messageOffset = 0;
                    if (!fallbackMode) {
                        setMessage(getText(149));
                        messageOffset = 0;
                    } else {
                        setMessage(null);
                    }
                    statusText = null;
                    isNight = false;
                    centerLane = false;
                    selectedLane = -1;
                    leverPos = 6;
                    comboStep = leverPos;
                    armPos = 6;
                    animFrame2 = armPos;
                    delayMillis = 3000;
                    lapTimer = 0;
                    bounceCount = 0;
                    holdCounter = 0;
                    effectLevelA = 0;
                    effectLevelB = 0;
                    minWidth = 0;
                    cursorY = 0;
                    cursorX2 = 0;
                    drawEnabled = false;
                    needsRedraw = true;
                    return;
                }
                // Clearing flipDone while loading makes the layout step above run again once
                // loading completes.
                flipDone = false;
                return;
            case 17:
                if (keyFire) {
                    if (boosting || mustRefresh) {
                        boosting = false;
                        mustRefresh = false;
                        acknowledgeNotice();
                    }
                    if (!boosting && !mustRefresh) {
                        if (canContinue) {
                            continueRace();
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
                if (screenState == 8 && (keyBack || keyCancel || keyClear)) {
                    parseEntries(37);
                    layoutMenu();
                    screenState = 15;
                    needsRedraw = true;
                    return;
                }
                updateRaceInput();
                if (!carFrozen) {
                    moveCar(true, cursorX);
                    if (boostActive) {
                        moveCar(false, cursorX);
                    }
                }
                if (!trackMode) {
                    updateCarEffects(true);
                    if (boostActive) {
                        updateCarEffects(false);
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
                    if (!animate(13, elapsed)) {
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
                    if (!animate(14, elapsed)) {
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
                    // The pending amount counts into levelNumber at elapsed / 8 per frame, e.g. 15
                    // for a 120 ms frame. Frames under 8 ms add nothing, and the last step adds
                    // the exact remainder.
                    int step = elapsed >> 3;
                    if (pendingMoney > step) {
                        levelNumber += step;
                        pendingMoney -= step;
                    } else {
                        levelNumber += pendingMoney;
                        pendingMoney = 0;
                    }
                    if (drawEnabled) {
                        invalidate(48);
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
                    if (!carFrozen) {
                        updateCarFrame(true, true);
                        if (!animate(0, elapsed) && autoRepeat) {
                            setLane(true, false, currentPattern);
                        }
                        if (boostActive) {
                            updateCarFrame(false, true);
                            if (!animate(2, elapsed) && rearPending) {
                                setLane(false, false, rearPattern);
                            }
                        }
                    } else {
                        int partAnim = lookupStat(currentItem, 2, partLevelTwo, 3);
                        // A frozen car still updates its frame in fallback mode when its part
                        // animation is 3092 or 3093.
                        if (fallbackMode && (partAnim == 3092 || partAnim == 3093)) {
                            updateCarFrame(true, true);
                        }
                        animate(0, elapsed);
                        if (boostActive) {
                            animate(2, elapsed);
                        }
                    }
                    updateEffects();
                    updateOverlay();
                    return;
                }
                // The round runs until a crash or flagOn, and in fallback mode flagOn does not end
                // it. Mode order: fallback, track, autoPlay, altMode, free ride.
                if (!crashing && (fallbackMode || !flagOn)) {
                    pollEvents();
                    if (fallbackMode) {
                        runFallbackRound(ratingValue);
                    } else if (trackMode) {
                        runTrackRound(hoodType);
                    } else if (autoPlay) {
                        checkRoundResult(bottomOffset, boardSize, bounceLevel);
                    } else if (altMode) {
                        checkAltRoundResult(bottomOffset, boardSize, bounceLevel);
                    } else {
                        runFreeRide();
                    }
                    updateRace();
                    updateEffects();
                    updateOverlay();
                    break;
                }
                // the round is over
                if (bonusTimerLeft > 0) {
                    startAnimation(15, 5121, 2);
                    bonusTimerLeft = -1;
                } else if (bonusTimerLeft < 0 && !animate(15, elapsed)) {
                    bonusTimerLeft = 0;
                }
                if (!carFrozen) {
                    updateCarFrame(true, true);
                    if (!animate(0, elapsed) && autoRepeat) {
                        setLane(true, false, currentPattern);
                    }
                    if (boostActive) {
                        updateCarFrame(false, true);
                        if (!animate(2, elapsed) && rearPending) {
                            setLane(false, false, rearPattern);
                        }
                    }
                } else if (trackMode) {
                    int partAnim = lookupStat(currentItem, 2, partLevelTwo, 3);
                    if (fallbackMode && (partAnim == 3092 || partAnim == 3093)) {
                        updateCarFrame(true, true);
                    }
                    animate(0, elapsed);
                    // In track mode the frozen car follows its track until carStateA[6] turns
                    // negative, then takes its end pose.
                    if (carStateA[6] >= 0) {
                        updateTrack(carStateA, true);
                        if (carStateA[6] < 0) {
                            if (autoRelease && !fallbackMode && !boostActive) {
                                // Pose 0 only for a single car with autoRelease outside fallback.
                                // Otherwise 27 at night and 28 by day; the rear car gets the other
                                // pose.
                                currentPattern = 0;
                            } else {
                                currentPattern = isNight ? 27 : 28;
                                carStateA[2] = 0;
                                bounceCount = 0;
                            }
                            selectAnimation(true, currentPattern);
                        }
                    }
                    if (boostActive) {
                        animate(2, elapsed);
                        if (carStateB[6] >= 0) {
                            updateTrack(carStateB, false);
                            if (carStateB[6] < 0) {
                                rearPattern = isNight ? 28 : 27;
                                holdCounter = 0;
                                selectAnimation(false, rearPattern);
                            }
                        }
                    }
                }
                // hornTimer is set to 2000 at race start and counted down only on this round-over
                // path. So the test holds on the first round-over frame, which plays the end sound
                // once and picks the end poses.
                if (hornTimer == 2000) {
                    if (isNight) {
                        playSound(1, 8);
                    } else {
                        playSound(1, 9);
                    }
                    // In track mode the end pose is set here only if the track has already
                    // finished; otherwise the track branch above sets it.
                    if (!trackMode || carStateA[6] < 0) {
                        if (autoRelease && !fallbackMode && !boostActive) {
                            currentPattern = 0;
                        } else {
                            currentPattern = isNight ? 27 : 28;
                            bounceCount = 0;
                            if (trackMode) {
                                carStateA[2] = 0;
                            }
                        }
                        selectAnimation(true, currentPattern);
                    }
                    if (boostActive && (!trackMode || carStateB[6] < 0)) {
                        rearPattern = isNight ? 28 : 27;
                        holdCounter = 0;
                        selectAnimation(false, rearPattern);
                    }
                }
                hornTimer -= elapsed;
                if (hornTimer <= 0 && keyFire) {
                    hornTimer = 0;
                    setMessage(null);
                    canContinue = false;
                    // Notice flags are cleared before advanceTurns and saveProgress, so the check
                    // below sees only notices set by the calls in between.
                    mustRefresh = false;
                    boosting = false;
                    crossedLimit = false;
                    hasFlash = false;
                    hasAlert = false;
                    if (autoRelease || isNight) {
                        // score >> 8 is passed as the turn count, e.g. 1280 gives 5.
                        advanceTurns(score >> 8);
                        saveProgress();
                    }
                    if (!mustRefresh && !boosting) {
                        if (canContinue) {
                            continueRace();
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
                        if (currentPattern != 27) {
                            currentPattern = 27;
                            selectAnimation(true, currentPattern);
                        }
                        if (boostActive && rearPattern == 27) {
                            rearPattern = 0;
                            selectAnimation(false, rearPattern);
                        }
                    }
                }
                updateEffects();
                updateOverlay();
                return;
            case 9:
                // Runs on the first result frame to clear race flags and messages.
                if (flagOn || crashing) {
                    flagOn = false;
                    crashing = false;
                    needsRedraw = true;
                    animStep = 0;
                    mustRefresh = false;
                    boosting = false;
                    setMessage(null);
                    crossedLimit = false;
                    // Halves after subtracting bodyOffset, never below 0: gearLevel 2 with
                    // bodyOffset 1 gives (4 - 1) >> 1 = 1.
                    gearLevel = Math.max((gearLevel << 1) - bodyOffset, 0) >> 1;
                }
                if (animStep == 4 && pendingMoney > 0) {
                    // Transfer speed doubles per 1024 pending, up to 32 times. For example, 3000
                    // pending gives elapsed << 2, which is 480 for a 120 ms frame.
                    int step = elapsed << Math.min(pendingMoney >> 10, 5);
                    if (pendingMoney > step) {
                        pendingMoney -= step;
                        bankTotal += step;
                    } else {
                        bankTotal += pendingMoney;
                        pendingMoney = 0;
                    }
                    needsRedraw = true;
                } else if (animStep == 6 && moneyLeft > 0) {
                    // Car value fills at elapsed / 16 per frame, capped at 1024. Reaching the cap
                    // drops the rest of moneyLeft, and markBit runs only on the frame that uses up
                    // the amount.
                    int step = elapsed >> 4;
                    if (moneyLeft > step) {
                        moneyLeft -= step;
                        carSlotValues[currentItem] += step;
                    } else {
                        carSlotValues[currentItem] += moneyLeft;
                        moneyLeft = 0;
                        markBit(currentItem);
                    }
                    if (carSlotValues[currentItem] > 1024) {
                        carSlotValues[currentItem] = 1024;
                        moneyLeft = 0;
                    }
                    needsRedraw = true;
                } else {
                    delayMillis -= elapsed;
                    if (delayMillis <= 0 && animStep < 7) {
                        advanceResults();
                        needsRedraw = true;
                    }
                }
                if (keySkip) {
                    if (animStep < 7) {
                        // skip the rest of the result steps at once
                        while (animStep < 7) {
                            advanceResults();
                            if (pendingMoney > 0) {
                                bankTotal += pendingMoney;
                                pendingMoney = 0;
                            }
                            if (moneyLeft > 0) {
                                carSlotValues[currentItem] += moneyLeft;
                                if (carSlotValues[currentItem] > 1024) {
                                    carSlotValues[currentItem] = 1024;
                                }
                                moneyLeft = 0;
                                markBit(currentItem);
                            }
                        }
                        needsRedraw = true;
                        return;
                    }
                    // These checks sit inside the skip branch, so they act only while keySkip is
                    // also set. Select or fire saves and returns to the menu. Back retries the
                    // race through state 7, except in night or autoRelease races.
                    if (!keySelect && !keyFire) {
                        if (!keyBack && !keyCancel && !keyClear || isNight || autoRelease) {
                            break;
                        }
                        screenState = 7;
                        cooldown = 0;
                        needsRedraw = false;
                        // needsRedraw false and flipDone true let state 7 skip its layout and
                        // restart the race as soon as loading allows.
                        flipDone = true;
                        return;
                    }
                    saveData();
                    if (boosting || mustRefresh) {
                        acknowledgeNotice();
                    }
                    nextState = 3;
                    menuReady = false;
                    screenState = nextState;
                    if (screenState == 3) {
                        resetMenuState();
                        refreshScreen();
                        return;
                    }
                    needsRedraw = true;
                    return;
                }
                break;
            case 10:
                if (scrollEnabled) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!keySelect && !keyFire) {
                    if (!keyBack && !keyCancel && !keyClear) {
                        break;
                    }
                    screenState = 3;
                    menuReady = false;
                    return;
                }
                commitSelection(true);
                screenState = 3;
                menuReady = false;
                return;
            case 11:
            case 19:
                if (screenState == 11) {
                    updateScroll2();
                }
                if (!keySelect && !keyFire) {
                    if (!keyBack && !keyCancel && !keyClear) {
                        break;
                    }
                    if (screenState == 19) {
                        screenState = 15;
                        needsRedraw = true;
                        return;
                    }
                    screenState = 3;
                    menuReady = false;
                    return;
                }
                // Select confirms the quit and ends the app. In state 19, back returns to the
                // pause menu instead.
                midlet.destroyApp(false);
                return;
            case 12:
            case 13:
            case 22:
                if (!keySelect && !keyFire) {
                    if (!keyBack && !keyCancel && !keyClear) {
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
                    flipDone = true;
                    return;
                }
                setMessage(null);
                // On quit, progress is saved only for mode races that are night or autoRelease.
                if ((trackMode || autoPlay || altMode || fallbackMode) && (autoRelease || isNight)) {
                    saveProgress();
                }
                if (screenState == 12) {
                    openMenu(0);
                }
                screenState = 3;
                resetMenuState();
                menuReady = false;
                refreshScreen();
                return;
            case 14:
                updateScroll2();
                if (scrollEnabled) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!keySelect && !keyFire) {
                    if (!keyBack && !keyCancel && !keyClear) {
                        break;
                    }
                    screenState = 3;
                    needsRedraw = true;
                    return;
                }
                // cursorSlot 0 buys car selectedItem; otherwise it buys part selectedItem of
                // category cursorSlot for the current car.
                if (tryPurchase(cursorSlot == 0 ? selectedItem : currentItem, cursorSlot, selectedItem)) {
                    if (animFrame != 55 && animFrame != 57) {
                        if (animFrame >= 58 || animFrame <= 62) {
                            setTileValue(currentItem, cursorSlot, selectedItem);
                        }
                    } else {
                        // A newly bought car starts with slot value 0.
                        carSlotValues[selectedItem] = 0;
                        startAt(selectedItem);
                    }
                    saveData();
                    if (animFrame == 57) {
                        openMenu(63);
                    }
                    menuReady = false;
                    screenState = 3;
                    return;
                }
                break;
            case 15:
                {
                    if (keyUp && menuCursor > 0) {
                        menuCursor--;
                        cursorMoved = true;
                        return;
                    }
                    // The cursor stops one short of the last entry.
                    if (keyDown && menuCursor < menuItems.length - 2) {
                        menuCursor++;
                        cursorMoved = true;
                        return;
                    }
                    if (!keyFire && !keySelect) {
                        if (!keyBack && !keyCancel && !keyClear) {
                            break;
                        }
                        screenState = 8;
                        needsRedraw = true;
                        return;
                    }
                    int entry = menuItems[menuCursor];
                    // The low byte is the id and bits 25 to 29 the type. Type 1 passes the key on
                    // to handleMenuInput. Type 7 resumes the race (id 132) or shows the restart
                    // page (id 135).
                    int id = entry & 0xff;
                    int type;
                    if ((type = entry >> 25 & 0x1f) != 0 && type != 8) {
                        if (type == 1) {
                            handleMenuInput();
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
                                openTextPage(305, (byte) 33);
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
                    openTextPage(textId, (byte) 33);
                    return;
                }
            case 18:
                if (keyScrollUp) {
                    startScroll(false, 10);
                    updateScroll();
                    needsRedraw = true;
                } else if (keyScrollDown) {
                    startScroll(true, 10);
                    updateScroll();
                    needsRedraw = true;
                }
                if (!keyBack && !keyCancel && !keyClear) {
                    break;
                }
                screenState = 3;
                menuReady = false;
                return;
            case 20:
            case 23:
                if (!keyBack && !keyCancel && !keyClear) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                        return;
                    }
                    if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                        return;
                    }
                    break;
                }
                screenState = 3;
                menuReady = false;
                return;
            case 21:
                if (!keyBack && !keyCancel && !keyClear) {
                    if (keyRight) {
                        if (cursorPosition < 2) {
                            cursorPosition++;
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (keyLeft) {
                        if (cursorPosition > 0) {
                            cursorPosition--;
                            needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (keyUp) {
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
                    if (keyDown && cursorIndex < 12) {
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
                menuReady = false;
                return;
            case 24:
                updateScroll2();
                if (scrollEnabled) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!keySelect && !keyFire) {
                    if (!keyBack && !keyCancel && !keyClear) {
                        break;
                    }
                    openMenu(0);
                    screenState = 3;
                    return;
                }
                // Select opens menu 57 with dataLoaded set; back opens menu 0.
                openMenu(57);
                screenState = 3;
                dataLoaded = true;
                return;
            case 32:
                if (scrollEnabled) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!keySelect && !keyFire) {
                    break;
                }
                screenState = 9;
                setScreenText(getText(217));
                bannerSprites = null;
                return;
            case 33:
                updateScroll2();
                if (scrollEnabled) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                // On this page clear also closes, alongside select and fire.
                if (!keySelect && !keyFire && !keyClear) {
                    break;
                }
                screenState = 3;
                needsRedraw = true;
                return;
            case 34:
                if (scrollEnabled) {
                    if (keyScrollUp) {
                        startScroll(false, 10);
                        updateScroll();
                        needsRedraw = true;
                    } else if (keyScrollDown) {
                        startScroll(true, 10);
                        updateScroll();
                        needsRedraw = true;
                    }
                }
                if (!keyBack && !keyCancel && !keyClear) {
                    break;
                }
                screenState = 3;
                needsRedraw = true;
                return;
            default:
                break;
        }
    }
}
