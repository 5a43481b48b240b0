import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
    private AppRegistry game;
    private Random random;
    private Sprite[] baseSprites;
    private Sprite[] altSprites;
    private Sprite[] buttonSprites;
    private Sprite[] bumpers;
    private Sprite[] decalSprites;
    private Sprite[] altars;
    public short[] cellIndices;
    private int streamTimer;
    private int cursor2;
    public int carY;
    private int screenState;
    public LowriderMIDlet midlet;
    public boolean autoPlay2;
    public int cheatIndex;
    public byte[] cheatBuffer;
    public int difficulty3;
    public int heightStep1 = 192;
    public int goodLimit = 384;
    public int heightStep3 = 576;
    public int badLimit = 768;
    public int highScore;
    public static int bitCursor;
    public int levelIndex2;
    private static final int TILE_SIZE = 20;
    private static final int STAGE_WIDTH = 240;

    public static String[] labels;
    public static byte[] labelStyles;
    public static int firstLabel;
    public static int lineHeight;
    public static int listOffset;
    public static int contentHeight;
    public static int layoutX;
    public static int layoutY;
    public static int layoutWidth;
    public static int currentScore;
    public static boolean clipEnabled;
    public static int bgColor;
    public static int thumbHeight;
    private int mapWidth;
    private int mapHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int carX;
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
    private Image background;
    private byte[] bitData;
    private int bitPos2;
    private int bitBuffer;
    private int bitsLeft;
    public int arrowSpeed;
    public int heightPressDifficulty;
    public int heightGain;

    // Draws the visible labels inside the clipped list area, plus the scroll bar.
    private void paintList(Graphics graphics) {
        int y = layoutY - listOffset;
        beginClip(graphics, layoutX - 2, layoutY, layoutWidth + 4, currentScore);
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
        endClip(graphics);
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
        initTileMap(this.mapWidth, this.mapHeight, this.background, 20, TILE_SIZE);
        setViewSize(240, TILE_SIZE * 12);
        int entryIndex = 0;
        for (int row = 0; row < this.mapHeight; row++) {
            for (int col = 0; col < this.mapWidth; col++) {
                // Palette values are offset by one, so palette value 0 maps to tile 1.
                setTile(col, row, 1 + palette2[cells[entryIndex]]);
                entryIndex++;
            }
        }
        this.pixelWidth = this.mapWidth * TILE_SIZE;
        this.pixelHeight = this.mapHeight * TILE_SIZE;
        // From here entryIndex counts the remaining sections, not cells.
        entryIndex = readBits(10);
        // One more than the pixel area, so a delta may span the whole area.
        int bits = bitWidth(this.pixelWidth * this.pixelHeight + 1);
        while (true) {
            int remaining = entryIndex;
            entryIndex = remaining - 1;
            if (remaining <= 0) break;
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
        Sprite[] spritesC = loadSprites(4100 + this.levelIndex2);
        for (int i = 0; i < this.type0Count; i++) {
            addSprite(spritesC[this.colorMap[i]], this.lineStarts[i], this.lineEnds[i], 0);
        }
        Sprite[] spritesD = loadSprites(4099);
        for (int i = 0; i < this.type4Count; i++)
            if (this.sectionDone[i]) addSprite(spritesD[this.curveA[i]], this.curveB[i], this.curveC[i], 0);
        for (int i = 0; i < this.type3Count; i++)
            addSprite(spritesA[this.palette[i]], this.stepCounts[i], this.stepWidths[i], 0);
        if (this.spriteCount == 0) allocateSprites(0);
        if (this.slopeCount == 0) this.carX = STAGE_WIDTH;
        else {
            int lane;
            // Repeated subtraction folds the random value into 0..slopeCount-1.
            for (lane = nextRandomBits(5); lane >= this.slopeCount; lane -= this.slopeCount) {}
            // Lane centers were stored with STAGE_WIDTH added, so this restores the raw position.
            this.carX = this.laneCenters[lane] - STAGE_WIDTH;
        }
        this.carY = Math.max(5, 0);
        this.cameraY = this.carY;
        setCameraOffset(-this.carX, -this.cameraY);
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
                defineFrame(24 + layer, 4096, 0 + (layer << 1));
                getFrameRect(this.layerSprites, 24 + layer, 0, 0, 0, frontFrameBuffer);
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
        this.bitPos2 = 0;
        this.bitBuffer = 0;
        this.bitsLeft = 0;
    }

    // Reads the given number of bits, least significant bit first.
    private int readBits(int bits) {
        int value = 0;
        int take;
        for (int remaining = bits; remaining > 0; remaining -= take) {
            if (this.bitsLeft == 0) {
                this.bitBuffer = this.bitData[this.bitPos2++] & 255;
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
            this.autoPlay2 = false;
            String appProperty;
            if ((appProperty = this.midlet.getAppProperty("LRCheats")) != null) {
                // Cheats turn on only for the exact value "true".
                this.autoPlay2 = appProperty.equals("true");
            }
            if (this.autoPlay2) {
                this.cheatBuffer = new byte[4];
                this.cheatIndex = 0;
            }
            this.arrowSpeed = parseIntOrDefault(this.midlet.getAppProperty("ArrowSpeed"), 0);
            this.heightPressDifficulty = parseIntOrDefault(this.midlet.getAppProperty("HeightPressDifficulty"), 0);
            // Scales each threshold by (8 - difficulty) / 8: difficulty 2 turns badLimit 768 into
            // 576. The fields scale in place, so a repeated event 0 shrinks them again.
            this.badLimit = (8 - this.heightPressDifficulty) * this.badLimit >> 3;
            this.heightStep3 = (8 - this.heightPressDifficulty) * this.heightStep3 >> 3;
            this.goodLimit = (8 - this.heightPressDifficulty) * this.goodLimit >> 3;
            this.heightStep1 = (8 - this.heightPressDifficulty) * this.heightStep1 >> 3;
            this.heightGain = parseIntOrDefault(this.midlet.getAppProperty("HeightGain"), 0);
        } else if (event == 1) {
            if (this.screenState == 8) {
                parseEntries(37);
                compactEntries();
                this.screenState = 15;
                this.cursor2 = 0;
            }
        } else if (event != 2) {
            if (event == 5) {
                if (this.difficulty3 == 2) {
                    startRound();
                }
            }
        }
        super.handleEvent(event);
    }
}
