/**
 * Holds ownership and equipment for cars in six-slot rows, its two save records, and menu entry
 * lists built from packed words. The state arrays are sized for three cars (18 = 3 × 6).
 */
public final class GameScreen extends BaseCanvas {
    private AppRegistry game;
    private Sprite[] altSprites;
    private Sprite[] bodySprites;
    private Sprite[] flameSprites;
    private Sprite[] buttonSprites;
    private Sprite[] frontSprites;
    private Sprite[] frontWheelSprites;
    private Sprite[] hoodSprites2;
    private Sprite[] cabinSprites;
    private Sprite[] exits;
    private Sprite[] spoilerSprites;
    private Sprite[] decalSprites;
    private Sprite[] dustSprites;
    public int carCount;
    public short[] baseValues;
    public short[] rangeBase;
    public short[] costTable;
    public short[] cellIndices;
    public short[] angles;
    public short[] colorsC;
    public byte[] cellMap;
    public boolean[] bankLoaded;
    private boolean boostActive;
    private int bitPos;
    private int cursor2;
    public int difficulty3;
    private int currentItem;
    /**
     * Equipped option per slot at index car * 6 + slot; slot 0 is not used here.
     */
    private byte[] tileValues;
    /**
     * Per car, slot 0 holds 1 once the car is bought; slots 1 to 5 hold one ownership bit per
     * option.
     */
    private short[] flagBits;
    private int[] carSlotValues;
    private int carRank;
    private int bankTotal;
    private static final int[] rankBounds = { 0, 1, 2, 3, 4, 5 };
    public byte[] bonusCounts;
    public boolean dataLoaded;
    /**
     * buffer and bitCursor are shared by every save and load, so only one record can be built or
     * read at a time.
     */
    public static int bitCursor;
    public static byte[] buffer;
    private String[] labels2;
    private boolean hasMessage;
    public int[] rawWords;
    public int[] menuItems;
    public short[] itemValues;
    public int animFrame;
    public int levelIndex2;
    public int toggleValue;
    public int partValue;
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
    private int ownedBitsA;
    private int ownedBitsB;
    private int bitsSet;
    private int paletteD;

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
                this.flagBits[n * 6 + 0] = 1;
                this.flagBits[n * 6 + 1] = 1;
                this.flagBits[n * 6 + 2] = 1;
                this.flagBits[n * 6 + 3] = 1;
                this.flagBits[n * 6 + 4] = 1;
                this.flagBits[n * 6 + 5] = 1;
                this.tileValues[n * 6 + 1] = 0;
                this.tileValues[n * 6 + 2] = 0;
                this.tileValues[n * 6 + 3] = 0;
                this.tileValues[n * 6 + 4] = 0;
                this.tileValues[n * 6 + 5] = 0;
            }
            else if (n2 == 1) {
                final short[] flagBits = this.flagBits;
                final int n5 = n * 6 + 1;
                flagBits[n5] |= (short)(1 << n3);
            }
            else if (n2 == 2) {
                final short[] flagBits2 = this.flagBits;
                final int n6 = n * 6 + 2;
                flagBits2[n6] |= (short)(1 << n3);
            }
            else if (n2 == 3) {
                final short[] flagBits3 = this.flagBits;
                final int n7 = n * 6 + 3;
                flagBits3[n7] |= (short)(1 << n3);
            }
            else if (n2 == 4) {
                final short[] flagBits4 = this.flagBits;
                final int n8 = n * 6 + 4;
                flagBits4[n8] |= (short)(1 << n3);
            }
            else if (n2 == 5) {
                final short[] flagBits5 = this.flagBits;
                final int n9 = n * 6 + 5;
                flagBits5[n9] |= (short)(1 << n3);
            }
            this.updateMaskFlags(n, n2, n3);
            return true;
        }
        return false;
    }

    private int getTileValue(final int n, final int n2) {
        // Returns -1 for a negative car, for one failing isFlagSet(n, 0, 0), and for any slot
        // outside 1 to 5.
        if (n < 0 || !this.isFlagSet(n, 0, 0)) {
            return -1;
        }
        if (n2 == 1) {
            return this.tileValues[n * 6 + 1];
        }
        if (n2 == 2) {
            return this.tileValues[n * 6 + 2];
        }
        if (n2 == 3) {
            return this.tileValues[n * 6 + 3];
        }
        if (n2 == 4) {
            return this.tileValues[n * 6 + 4];
        }
        if (n2 == 5) {
            return this.tileValues[n * 6 + 5];
        }
        return -1;
    }

    /**
     * Equips option n3 in slot n2 of car n only when isFlagSet(n, n2, n3) holds. This keeps
     * carSlotValues[n] as the running sum of the equipped options' field-1 stats.
     */
    private boolean setTileValue(final int n, final int n2, final int n3) {
        if (!this.isFlagSet(n, n2, n3)) {
            return false;
        }
        if (n2 == 1) {
            // The old option's stat must be read before the slot is overwritten, so the running
            // total moves by the difference. Going from a stat of 10 to 14 adds 4.
            final int n4 = this.tileValues[n * 6 + 1];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n4, 1);
            this.markBit(n);
            this.tileValues[n * 6 + 1] = (byte)n3;
            return true;
        }
        if (n2 == 2) {
            final int n5 = this.tileValues[n * 6 + 2];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n5, 1);
            this.markBit(n);
            this.tileValues[n * 6 + 2] = (byte)n3;
            return true;
        }
        if (n2 == 3) {
            final int n6 = this.tileValues[n * 6 + 3];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n6, 1);
            this.markBit(n);
            this.tileValues[n * 6 + 3] = (byte)n3;
            return true;
        }
        if (n2 == 4) {
            final int n7 = this.tileValues[n * 6 + 4];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n7, 1);
            this.markBit(n);
            this.tileValues[n * 6 + 4] = (byte)n3;
            return true;
        }
        if (n2 == 5) {
            final int n8 = this.tileValues[n * 6 + 5];
            this.carSlotValues[n] += this.lookupStat(n, n2, n3, 1) - this.lookupStat(n, n2, n8, 1);
            this.markBit(n);
            this.tileValues[n * 6 + 5] = (byte)n3;
            return true;
        }
        return false;
    }

    /**
     * Returns field n4 of option n3 in slot n2 for car n. It gives -1 for a car at or past
     * carCount, an option past the slot's range, or a field the slot lacks. Rows are flat:
     * rangeBase 2 per option, costTable 5, cellIndices 4, angles 3, colorsC 3, baseValues 6 per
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
                    return this.rangeBase[n3 * 2 + 0];
                }
                if (n4 == 1) {
                    return this.rangeBase[n3 * 2 + 1];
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
                    return this.costTable[n3 * 5 + 0];
                }
                if (n4 == 1) {
                    return this.costTable[n3 * 5 + 1];
                }
                if (n4 == 2) {
                    return this.costTable[n3 * 5 + 2];
                }
                if (n4 == 3) {
                    return this.costTable[n3 * 5 + 3];
                }
                if (n4 == 5) {
                    return this.costTable[n3 * 5 + 4];
                }
                break;
            }
            case 3: {
                if (n3 >= 5) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.cellIndices[n3 * 4 + 0];
                }
                if (n4 == 1) {
                    return this.cellIndices[n3 * 4 + 1];
                }
                if (n4 == 2) {
                    return this.cellIndices[n3 * 4 + 2];
                }
                if (n4 == 4) {
                    return this.cellIndices[n3 * 4 + 3];
                }
                break;
            }
            case 4: {
                if (n3 >= 7) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.angles[n3 * 3 + 0];
                }
                if (n4 == 1) {
                    return this.angles[n3 * 3 + 1];
                }
                if (n4 == 2) {
                    return this.angles[n3 * 3 + 2];
                }
                break;
            }
            case 5: {
                if (n3 >= 6) {
                    return -1;
                }
                if (n4 == 0) {
                    return this.colorsC[n3 * 3 + 0];
                }
                if (n4 == 1) {
                    return this.colorsC[n3 * 3 + 1];
                }
                if (n4 == 2) {
                    return this.colorsC[n3 * 3 + 2];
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
        this.writeValue(1, this.paletteD);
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
        this.paletteD = 0;
        if (checkRecordHeader(3, 29)) {
            // Skips the version and length bytes. The reads below must keep the exact order and
            // widths used in saveSettings.
            GameScreen.bitCursor = 2;
            this.ownedBitsA = readValue(2);
            this.ownedBitsB = readValue(2);
            this.bitsSet = readValue(2);
            this.paletteD = readValue(1);
            // Skips the two-byte zero written after paletteD.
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
            this.writeValue(0, this.flagBits[i * 6 + 0]);
            // Slot 1 has up to 12 options (indices 0 to 11), so its ownership bits need two bytes.
            // Slots 2 to 5 have at most eight options and fit in one byte.
            this.writeValue(1, this.flagBits[i * 6 + 1]);
            this.writeValue(0, this.flagBits[i * 6 + 2]);
            this.writeValue(0, this.flagBits[i * 6 + 3]);
            this.writeValue(0, this.flagBits[i * 6 + 4]);
            this.writeValue(0, this.flagBits[i * 6 + 5]);
            this.writeValue(0, this.tileValues[i * 6 + 1]);
            this.writeValue(0, this.tileValues[i * 6 + 2]);
            this.writeValue(0, this.tileValues[i * 6 + 3]);
            this.writeValue(0, this.tileValues[i * 6 + 4]);
            this.writeValue(0, this.tileValues[i * 6 + 5]);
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
            this.tileValues = new byte[18];
            this.flagBits = new short[18];
            this.carSlotValues = new int[3];
            this.bonusCounts = new byte[18];
            for (int i = 0; i < 3; ++i) {
                this.flagBits[i * 6 + 0] = (short)readValue(0);
                this.flagBits[i * 6 + 1] = (short)readValue(1);
                this.flagBits[i * 6 + 2] = (short)readValue(0);
                this.flagBits[i * 6 + 3] = (short)readValue(0);
                this.flagBits[i * 6 + 4] = (short)readValue(0);
                this.flagBits[i * 6 + 5] = (short)readValue(0);
                this.tileValues[i * 6 + 1] = (byte)readValue(0);
                this.tileValues[i * 6 + 2] = (byte)readValue(0);
                this.tileValues[i * 6 + 3] = (byte)readValue(0);
                this.tileValues[i * 6 + 4] = (byte)readValue(0);
                this.tileValues[i * 6 + 5] = (byte)readValue(0);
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
        this.tileValues = new byte[18];
        this.flagBits = new short[18];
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
        final byte[] b = ((BaseCanvas)this).loadResource(n);
        // Trailing bytes beyond a multiple of four are ignored; a 10-byte resource yields two
        // words.
        this.rawWords = new int[b.length >> 2];
        for (int i = this.rawWords.length - 1; i >= 0; --i) {
            final int n2 = i << 2;
            this.rawWords[i] = ((b[n2] & 0xFF) << 24) + ((b[n2 + 1] & 0xFF) << 16) + ((b[n2 + 2] & 0xFF) << 8) + (b[n2 + 3] & 0xFF);
        }
        this.animFrame = 0;
    }

    // Builds the entry list starting at the given word; the last entry carries bit 0x200000.
    private void parseEntries(final int n) {
        int i = 0;
        final int n2 = n;
        // Requires a word with bit 0x200000 at or after word n; without one the scan runs past the
        // end of rawWords.
        while ((this.rawWords[n2 + i] & 0x200000) == 0x0) {
            ++i;
        }
        this.menuItems = new int[i + 1];
        System.arraycopy(this.rawWords, n2, this.menuItems, 0, i + 1);
        this.cursor2 = 0;
        this.labels2 = new String[i + 1];
        // itemValues has one slot fewer than menuItems, so the last entry has no value.
        this.itemValues = new short[i];
        // A current item that no longer passes isFlagSet(..., 0, 0) is replaced by the first car
        // that does, and startAt saves it. If none does, it stays -1 and the marked entries of
        // list 8 are hidden below.
        if (n == 8 && this.currentItem >= 0 && !this.isFlagSet(this.currentItem, 0, 0)) {
            this.currentItem = -1;
            for (int j = 0; j < this.carCount; ++j) {
                if (this.isFlagSet(j, 0, 0)) {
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
                this.labels2[j] = ((BaseCanvas)this).getText(n4);
            }
            else {
                switch (n) {
                    case 16: {
                        this.labels2[j] = ((BaseCanvas)this).getText(n4);
                        if (n4 == 63) {
                            break;
                        }
                        // The type-15 entry reapplies the current mode and takes the cursor,
                        // skipping the rank check below.
                        if (n5 == 15) {
                            this.setMode(this.toggleValue);
                            this.cursor2 = j;
                            break;
                        }
                        if (n4 == 62 && this.toggleValue != 1) {
                            final int[] menuItems = this.menuItems;
                            final int n6 = j;
                            // XOR flips both the visible and selectable bits; on an entry packed
                            // with both, this hides it.
                            menuItems[n6] ^= 0x1000000;
                            final int[] menuItems2 = this.menuItems;
                            final int n7 = j;
                            menuItems2[n7] ^= 0x800000;
                        }
                        else if (n4 == 61 && this.toggleValue == 1) {
                            final int[] menuItems3 = this.menuItems;
                            final int n8 = j;
                            menuItems3[n8] ^= 0x1000000;
                            final int[] menuItems4 = this.menuItems;
                            final int n9 = j;
                            menuItems4[n9] ^= 0x800000;
                        }
                        // rankBounds holds three pairs, so levelIndex2 must be 0 to 2. Level 1
                        // with toggle 1 reads index 3.
                        this.partValue = GameScreen.rankBounds[this.levelIndex2 * 2 + ((this.toggleValue == 0) ? 0 : 1)];
                        // An entry whose requirement exceeds the current rank gets bit 0x40000000
                        // but stays visible.
                        if (rankFor(this.carRank) < this.partValue) {
                            final int[] menuItems5 = this.menuItems;
                            final int n10 = j;
                            menuItems5[n10] |= 0x40000000;
                            break;
                        }
                        break;
                    }
                    case 0: {
                        if (n4 == 7) {
                            final int[] menuItems6 = this.menuItems;
                            final int n11 = j;
                            menuItems6[n11] ^= 0x800000;
                            final int[] menuItems7 = this.menuItems;
                            final int n12 = j;
                            menuItems7[n12] ^= 0x1000000;
                            break;
                        }
                        if (n5 == 13) {
                            final int[] menuItems8 = this.menuItems;
                            final int n13 = j;
                            menuItems8[n13] ^= 0x800000;
                            final int[] menuItems9 = this.menuItems;
                            final int n14 = j;
                            menuItems9[n14] ^= 0x1000000;
                            break;
                        }
                        if (n5 == 9) {
                            final int[] menuItems10 = this.menuItems;
                            final int n15 = j;
                            menuItems10[n15] ^= 0x800000;
                            final int[] menuItems11 = this.menuItems;
                            final int n16 = j;
                            menuItems11[n16] ^= 0x1000000;
                            break;
                        }
                        // Apart from ids 3 and 4, the other marked entries here keep a null label.
                        if (n4 == 3) {
                            this.labels2[j] = ((BaseCanvas)this).getText(n4);
                            break;
                        }
                        if (n4 == 4) {
                            this.labels2[j] = ((BaseCanvas)this).getText(n4);
                            break;
                        }
                        break;
                    }
                    case 8: {
                        if (this.currentItem < 0) {
                            final int[] menuItems12 = this.menuItems;
                            final int n17 = j;
                            menuItems12[n17] ^= 0x800000;
                            final int[] menuItems13 = this.menuItems;
                            final int n18 = j;
                            menuItems13[n18] ^= 0x1000000;
                        }
                        this.labels2[j] = ((BaseCanvas)this).getText(n4);
                        break;
                    }
                    case 12:
                    case 37: {
                        final StringBuffer sb = new StringBuffer();
                        sb.append(((BaseCanvas)this).getText(n4));
                        // Type 1 appends text 25 when difficulty3 is 0 or isOptionAvailable is
                        // false. It appends text 18 only when difficulty3 is 2 and the option is
                        // available, and nothing otherwise.
                        if (n5 == 1) {
                            if (this.difficulty3 != 0 && this.game.isOptionAvailable()) {
                                if (this.difficulty3 == 2) {
                                    sb.append(((BaseCanvas)this).getText(18));
                                }
                            }
                            else {
                                sb.append(((BaseCanvas)this).getText(25));
                            }
                        }
                        else if (n5 == 21) {
                            // Type-21 entries are hidden until a state has been loaded or saved.
                            if (!this.dataLoaded) {
                                final int[] menuItems14 = this.menuItems;
                                final int n19 = j;
                                menuItems14[n19] ^= 0x800000;
                                final int[] menuItems15 = this.menuItems;
                                final int n20 = j;
                                menuItems15[n20] ^= 0x1000000;
                            }
                        }
                        else if (n4 == 255) {
                            final int[] menuItems16 = this.menuItems;
                            final int n21 = j;
                            menuItems16[n21] ^= 0x800000;
                            final int[] menuItems17 = this.menuItems;
                            final int n22 = j;
                            menuItems17[n22] ^= 0x1000000;
                        }
                        this.labels2[j] = sb.toString();
                        break;
                    }
                    // Marked entries in these lists keep a null label.
                    case 32:
                    case 48: {
                        break;
                    }
                    case 44: {
                        if (n4 == 20) {
                            this.labels2[j] = ((BaseCanvas)this).getText(n4);
                            break;
                        }
                        if (n4 == 19) {
                            final int[] menuItems18 = this.menuItems;
                            final int n23 = j;
                            menuItems18[n23] ^= 0x800000;
                            final int[] menuItems19 = this.menuItems;
                            final int n24 = j;
                            menuItems19[n24] ^= 0x1000000;
                            break;
                        }
                        break;
                    }
                    case 50: {
                        this.labels2[j] = ((BaseCanvas)this).getText(n4);
                        break;
                    }
                    default: {
                        this.labels2[j] = ((BaseCanvas)this).getText(n4);
                        break;
                    }
                }
            }
        }
        // Move the cursor to the first selectable entry, or -1 if there is none.
        if ((this.menuItems[this.cursor2] & 0x1000000) == 0x0) {
            // The scan stops before the last entry, so the terminator is never chosen. A cursor
            // already placed on a selectable entry is kept.
            while (this.cursor2 < i && (this.menuItems[this.cursor2] & 0x1000000) == 0x0) {
                ++this.cursor2;
            }
            if (this.cursor2 >= i) {
                this.cursor2 = -1;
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
        // When animFrame is 63 nothing is compacted.
        if (this.animFrame == 63) {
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
        // Item values are kept only when animFrame is 55 to 62; otherwise itemValues becomes null.
        // Only indices below length - 1 are copied, which stays within itemValues.
        if (this.animFrame == 55 || this.animFrame == 57 || this.animFrame == 56 || (this.animFrame >= 58 && this.animFrame <= 62)) {
            array4 = new short[n2];
        }
        int n3 = 0;
        for (int j = 0; j < length; ++j) {
            if (array[j]) {
                array2[n3] = this.menuItems[j];
                array3[n3] = this.labels2[j];
                if (array4 != null) {
                    array4[n3] = this.itemValues[j];
                }
                ++n3;
            }
            else if (this.cursor2 >= j) {
                --this.cursor2;
            }
        }
        array2[n2] = this.menuItems[length - 1];
        array3[n2] = this.labels2[length - 1];
        this.menuItems = array2;
        this.labels2 = array3;
        this.itemValues = array4;
    }

    private void setPhase(final int animFrame) {
        this.animFrame = animFrame;
        this.hasMessage = false;
    }

    private void startAt(int currentItem) {
        this.currentItem = currentItem;
        // Saves right away so the selection survives a restart.
        this.saveState();
    }

}
