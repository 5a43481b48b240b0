import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    private SoundMixer midiPlayer;

    private static int frameDelta;

    private Random random;

    private int listVisible;

    private Sprite[] horizonSprites;

    private Sprite[] bodyPartsA;

    private Sprite[] bodyPartsB;

    private Sprite[] frontWheels;

    private Sprite[] rearWheels;

    private Sprite[] decorations;

    private Sprite[] flameSprites;

    private Sprite[] effectSprites;

    private Sprite[] iconSprites;

    private Sprite[] exits;

    private Sprite[] bannerSprites;

    private Sprite[] extraSprites;

    private static int screenId;

    public short[] recordTimes;

    public short[] recordScores;

    public boolean[] unlockFlags;

    public byte[] cellTypes;

    private boolean autoRelease;

    private boolean boostActive;

    private boolean ladderMode;

    private boolean autoPlay;

    private boolean hopMode;

    private boolean fallbackMode;

    private boolean needsRedraw;

    private int tickCount;

    private int gearLevel;

    public String titleText;

    public boolean dirty;

    private int carSlotValues[] = new int[9];

    private int bestRun;

    private int turnCount;

    private int scoreB;

    private int pageId;

    public int cursorX;

    public int cursorY;

    public boolean hasJoker = false;

    private int bonusTotal;

    public int gameState;

    private int currentItem;

    private short flagBits[];

    private int slotProgress[];

    private int carRank;

    private int bankTotal;

    public int selectedIndex;

    // low/high rank bounds, one pair per range
    private static final int rules[] = {0, 1, 2, 3, 4, 5};

    public byte bonusCounts[];

    public int levelIndex;

    public int levelIndex2;

    public int animStep;

    public int pointsTotal;

    public boolean isNight;

    public boolean canContinue;

    public boolean crossedLimit;

    public boolean hasFlash;

    public boolean hasAlert;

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

    private int slotBits;

    private int ticketCount;

    private boolean mustRefresh;

    private boolean boosting;

    public boolean[] cellFilled;

    public static Sprite[] fontSmall;

    public static Sprite[] fontMedium;

    public static Sprite[] altBankSprites;

    public static Sprite[] fontBold;

    public static Sprite[] carSprites;

    public String adTitle;

    public static String[] extraLines;

    public static String[] labels;

    public static byte[] lineFormats;

    public static boolean isScrolling;

    public static int firstLabel;

    public static int lineHeight;

    public static int menuOffset;

    public static int targetOffset;

    public static int maxOffset;

    public static int contentHeight;

    public static int layoutX;

    public static int layoutY;

    public static int layoutWidth;

    public static int layoutHeight;

    public static boolean clipEnabled;

    public static int bgColor;

    public static int scrollSpeed;

    public static int thumbHeight;

    public boolean animating;

    public static int[] menuLines = {0, -1, -1};

    public static byte[] menuModes = {33, 37, 37};

    private void advanceTurns(int turns)
    {
        int startRank = rankFor(carRank);
        
        int endRank = rankFor(carRank + turns);
        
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
                int low = rules[startIndex * 2];
                
                int high = rules[startIndex * 2 + 1];
                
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

    private void markBit(int bitIndex) {
        // Only slots 0 to 2 are marked, and only once their progress reaches 512. mustRefresh is
        // raised only when the bit is new.
        if (bitIndex <= 2 && slotProgress[bitIndex] >= 512) {
            int oldBits = slotBits;
            
            slotBits |= 1 << bitIndex;
            
            mustRefresh |= (slotBits != oldBits); 
        }
    }

    /**
     * Rows appear one at a time as animStep rises to 7. Each case advances height only by the rows
     * it drew, so skipped rows leave no gap.
     */
    private void paintResults(Graphics graphics) {
        drawTitle(graphics);

        int height = 54;

        if (hasFlash) {
            selectFont(48);

            drawText(graphics, getString(hasAlert ? 295 : 294), 120, 54, 17);

            height = 54 + lineHeight;
        }

        selectFont(32);

        drawText(graphics, getString(307 + gearLevel), 120, height, 17);

        height += lineHeight << 1;

        String colonSuffix = getString(155);

        int column = 24;

        int colonColumn = 216;

        for (int i = 1; i <= animStep; i++) {
            switch (i) {
                case 1:
                    drawText(graphics, getString(218), column, height, 20);

                    drawText(graphics, (new StringBuffer()).append(colonSuffix).append(turnCount).toString(),
                            colonColumn, height, 24);

                    height += lineHeight;

                    break;

                case 2:
                    if (isNight) {
                        drawText(graphics, getString(220), column, height, 20);

                        drawText(graphics, (new StringBuffer()).append(colonSuffix).append(scoreB).toString(),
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

                    drawText(graphics, getString(221), column, height, 20);

                    drawText(graphics, buff.toString(), colonColumn, height, 24);

                    height += lineHeight;

                    break;
                }

                case 4:
                    drawText(graphics, getString(224), column, height, 20);

                    drawText(graphics, (new StringBuffer()).append(colonSuffix).append(pointsTotal).toString(),
                            colonColumn, height, 24);

                    height += lineHeight + lineHeight;

                    break;

                case 5:
                    // Font 36 selects altBankSprites to highlight a changed rank; 32 restores the
                    // body font afterwards.
                    if (canContinue) {
                        selectFont(36);
                    }

                    drawText(graphics, getString(174), column, height, 20);

                    drawText(graphics, getString(66 + rankFor(carRank)), colonColumn, height, 24);

                    height += lineHeight + lineHeight;

                    if (canContinue) {
                        selectFont(32);
                    }

                    break;

                case 6: {
                    if (isNight || autoRelease) {
                        selectFont(48);

                        drawText(graphics, getString(175), 120, height, 17);

                        int rowY = height + lineHeight;

                        selectFont(32);

                        drawText(graphics, getString(lookupStat(currentItem, 0, 0, 2)), column,
                                rowY, 20);

                        // Centres the item bar vertically in the row, (lineHeight -
                        // exits[4].height) >> 1 below rowY.
                        drawItemBar(graphics, currentItem, colonColumn, rowY + (lineHeight - exits[4].height >> 1), false);

                        height = rowY + (lineHeight << 1);
                    }

                    break;
                }
                case 7:

                    if (ladderMode && !isNight && !autoRelease && screenId < 6) {
                        layoutY = height;

                        paintList(graphics);
                    }

                    break;

                default:
                    break;
            }
        }

        drawFooter(graphics);

        // The closing labels appear only after the last row. The second label is left out at night
        // or with autoRelease.
        if (animStep == 7) {
            drawLabels(graphics, getString(176),
                    !isNight && !autoRelease ? getString(338) : null);
        }
    }

    /**
     * Exactly one mode branch runs, checked in the order fallbackMode, ladderMode, then autoPlay
     * or hopMode. Tier bits accumulate: reaching 5, 10 and 20 sets one, two and three bits, as in
     * 0x8, 0x18 and 0x38. A new record needs a non-zero result that strictly beats the stored one.
     */
    private void settleRound()
    {
        int bits = 0;

        int activePool = -1;

        if (fallbackMode)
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

                boosting = true;
            }
        }
        else if (ladderMode)
        {
            activePool = (boostActive) ? 3 : 0;

            splitCellIndex(carSlotValues[3]);

            // hi and lo are read from cursorY and cursorX after splitCellIndex runs on slot 3. The
            // ladder record compares hi first and lo only on a tie.
            int hi = cursorY;
            
            int lo = cursorX;
            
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

                boosting = true;
            }

            if (boostActive && isNight)
            {
                // ticketCount is kept across rounds and counts only boosted night ladder runs.
                ticketCount++;

                if (ticketCount >= 20)
                {
                    bits |= 0x38;
                }
                else
                {
                    if (ticketCount >= 10)
                    {
                        bits |= 0x18;
                    }
                    else
                    {
                        if (ticketCount >= 5)
                        {
                            bits |= 0x8;
                        }
                    }
                }
            }
        }
        else
        {
            if (autoPlay)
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

                        boosting = true;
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

                        boosting = true;
                    }
                }
            }
            else if (hopMode)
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

                    boosting = true;
                }
            }
        }

        // Owned bits are only ever added, and mustRefresh turns on only when this round brings a
        // bit not owned yet.
        mustRefresh |= (bits & ownedBitsA) != bits;

        ownedBitsA |= bits;

        if (hasJoker)
        {
            mustRefresh |= (0x1 & ownedBitsB) != 0x1;

            ownedBitsB |= 0x1;
        }

        if (!autoRelease && isNight)
        {
            // six counters per level, one per pool
            int index = (levelIndex * 3 + levelIndex2) * 6 + activePool;

            // Each counter stops at 6. hasFlash is set on every increase, and hasAlert when the
            // counter reaches 6. For example, levelIndex 1, levelIndex2 2 and pool 3 give (3 + 2)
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
    private void updateBankFlags()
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

        if (rankFor(carRank) >= 14)
        {
            bits |= 0x38000;
        }
        else if (rankFor(carRank) >= 9)
        {
            bits |= 0x18000;
        }
        else if (rankFor(carRank) >= 4)
        {
            bits |= 0x8000;
        }

        mustRefresh |= (bits & ownedBitsB) != bits;

        ownedBitsB |= bits;
    }

    /**
     * Each set takes six flagBits entries, and entries 1 to 5 are compared with full masks of 12,
     * 8, 5, 7 and 6 bits. When all are full, bits 1 to 11 (0xffe) are set at once. Otherwise
     * maskNum 1 to 5 sets bit maskNum, plus bit maskNum + 5 when boxesFilled hits that mask's
     * count; maskNum 3 with 4 boxes gives 0x108. Other maskNum values set nothing.
     */
    private void updateMaskFlags(int setNum, int maskNum, int boxesFilled)
    {
        int bits = 0;

        if (flagBits[setNum * 6 + 1] == 4095 && flagBits[setNum * 6 + 2] == 255
                && flagBits[setNum * 6 + 3] == 31 && flagBits[setNum * 6 + 4] == 127
                && flagBits[setNum * 6 + 5] == 63)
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

        mustRefresh |= (bits & ownedBitsB) != bits;

        ownedBitsB |= bits;
    }

    private void paintCells(Graphics graphics) {
        StringBuffer sb = new StringBuffer();
        Sprite sprite = flameSprites[4];

        int unitHeight = sprite.height;
        
        int startX = 60;
        
        selectFont(32);

        if (listVisible == 0) {
            // The row count is computed once and cached in listVisible. With unitHeight 40 and
            // lineHeight 15 it gives (246 - 45 - 5) / 40 = 4 rows.
            listVisible = (246 - lineHeight * 3 - 5) / unitHeight;
        }

        // The grid is centred in 300 pixels, raised by 10, but never starts above y 54.
        int startY = Math.max(54, ((300 - unitHeight * listVisible) >> 1) - 10);
        
        int currY = startY + (unitHeight >> 1);
        
        int itemX;
        
        boolean locked;

        for (int y = 0; y < listVisible; y++) {
            itemX = startX;
            
            for (int x = 0; x < 3; x++) {
                // There are three cells per row, so cellFilled and cellTypes need at least
                // (listTop + listVisible) * 3 entries.
                int itemIndex = (listTop + y) * 3 + x;
                
                // The highlighted cell gets sprites 4 to 7 drawn first, and its texts are gathered
                // into the status line.
                locked = cursorPosition == x && cursorIndex == listTop + y;

                if (locked) {
                    flameSprites[4].paint(graphics, itemX, currY, 0);
                    flameSprites[5].paint(graphics, itemX, currY, 0);
                    flameSprites[6].paint(graphics, itemX, currY, 0);
                    flameSprites[7].paint(graphics, itemX, currY, 0);
                }
                
                if (cellFilled[itemIndex]) {
                    // cellTypes values index flameSprites directly, while empty cells use sprite
                    // 3.
                    flameSprites[cellTypes[itemIndex]]
                            .paint(graphics, itemX, currY, 0);
                    
                    if (locked)
                    {
                        sb.append(getString(177));
                    }
                    
                }
                else
                {
                    flameSprites[3].paint(graphics, itemX, currY, 0);
                }
                
                if (locked)
                {
                    sb.append(getString(178 + itemIndex));
                }
                
                itemX += 60;
            }
            
            currY += unitHeight + 2;
        }
        
        graphics.setColor(0xffffff);
        
        int scrollHeight = (unitHeight + 2) * listVisible;
        
        // The scroll bar treats the list as 13 rows. With listVisible 4 and unitHeight 40,
        // scrollHeight is 168, the thumb is 4 * 168 / 13 = 51 high, and listTop 3 puts it 3 * 168
        // / 13 = 38 below startY.
        int scrollTop = startY + listTop * scrollHeight / 13 + 1;

        graphics.drawRect(217, startY, 7, scrollHeight);

        graphics.fillRect(218, scrollTop, 6, listVisible * scrollHeight / 13);
        
        // The title is drawn after the grid and scroll bar, so it paints over them.
        drawTitle(graphics);

        selectFont(32);

        String status = sb.toString();

        int spillY = (currY + (10 - (unitHeight >> 1)));

        if (measureText(status) >= 192) {
            // split the text at the last space in its first half
            int space = status.substring(0, status.length() >> 1).lastIndexOf(32);
            
            drawTextRange(graphics, status, 0, space, 120, spillY, 17);

            drawTextRange(graphics, status, space + 1, status.length() - space - 1, 120, spillY + lineHeight, 17);

            return;
        }
        
        drawText(graphics, status, 120, spillY, 17);
    }

    private void setupRound() {
        pageId = 32;
        
        // The rank picks the heading string. The middle entry stays -1 as a blank line, and the
        // last is blank unless a limit was crossed.
        menuLines[0] = 321 + rankFor(carRank) - 1;
        
        menuLines[2] = (crossedLimit ? 247 : -1);
        
        layoutText(menuLines, menuModes, 12, 0, 216, 300, false, 0);
        
        bannerSprites = loadSprites(1028);
        
        // The trailing -1 entry in menuLines adds a blank line's height that layoutText keeps in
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

        setBand(1, 8);
        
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
     * scroll has started toward a target clamped to 0..maxOffset. direction true scrolls toward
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
            if (menuOffset <= 0)
            {
                return 0;
            }
            targetOffset = menuOffset - (menuOffset < speed ? menuOffset : speed);
            
            scrollSpeed = -128;
        }
        else
        {
            if (menuOffset >= maxOffset)
            {
                return 0;
            }
            targetOffset = menuOffset < maxOffset - speed ? menuOffset + speed : maxOffset;

            scrollSpeed = 128;
        }
        
        isScrolling = true;
        
        needsRedraw = true;

        return 1;
    }

    private void showBannerAd(String title, int textId, int reservedHeight)
    {
        animating = false;
        
        int[] menuTexts = new int[1];

        // This local array shadows the static menuModes, leaving the shared one untouched.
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

        adTitle = title.toUpperCase();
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
     * topInit becomes layoutY and top becomes the visible height layoutHeight. Scroll state is
     * reset, and lineHeight is left at the last item's font, so callers reselect the font they
     * measure with.
     */
    private void layoutText(int[] items, byte[] formats, int left, int topInit, int maxWidth, int top, boolean clip, int color)
    {
        firstLabel = 0;

        layoutX = left;
        
        layoutY = topInit;

        layoutWidth = maxWidth;

        layoutHeight = top;

        menuOffset = 0;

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
            // version text, and -3 the next extraLines entry in order. Any other negative value
            // reuses the previous string.
            if (item >= 0)
            {
                s = getString(items[i]);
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
                    s = new StringBuffer().append(getString(139)).append("0.6.36").toString();
                }
                else if (item == -3)
                {
                    s = extraLines[itemIndex++];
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
                            if (lineWrapIndex2 < lineWrapIndex)
                            {
                                lineWrapIndex2 = j;

                                lineLen = 0;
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

        clipEnabled = (clip && contentHeight - layoutHeight > 0);

        // The thumb scales with the visible share: a 221-pixel box over 442 pixels of content
        // gives 221 * 221 / 442 = 110.
        thumbHeight = layoutHeight < contentHeight ? (layoutHeight * layoutHeight) / contentHeight : layoutHeight;

        // maxOffset is zero or negative when everything fits, so a forward startScroll then
        // returns 0 at once.
        maxOffset = contentHeight - layoutHeight;
        
        // Trailing blank lines, such as those from -1 items, are dropped from labels, but their
        // height stays in contentHeight, maxOffset and thumbHeight. The trim needs at least one
        // non-empty line.
        while (displayLines[len - 1] == null || displayLines[len - 1].length() == 0)
        {
            len--;
        }

        labels = new String[len];

        lineFormats = new byte[len];

        System.arraycopy(displayLines, 0, labels, 0, len);

        System.arraycopy(lineStyles, 0, lineFormats, 0, len);
    }

    private void updateScroll()
    {
        if (isScrolling)
        {
            // scrollSpeed is in 1/256 steps, so 128 moves half a pixel per unit of frameDelta; a
            // frameDelta of 40 moves 20 pixels.
            int moveAmt = (frameDelta * scrollSpeed) >> 8;
            
            // Clamping to the remaining distance lands exactly on targetOffset, which is what ends
            // the scroll below.
            if (Math.abs(moveAmt) > Math.abs(targetOffset - menuOffset))
            {
                moveAmt = targetOffset - menuOffset;
            }

            menuOffset += moveAmt;

            if (menuOffset == targetOffset)
            {
                isScrolling = false;
            }

            needsRedraw = true;
        }
    }
}
