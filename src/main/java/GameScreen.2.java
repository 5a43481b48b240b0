import java.util.Random;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas {
   private AppRegistry game;
   private static int frameDelta;
   private Random random;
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
   private Sprite[] frameSprites;
   private Sprite cursor;
   private Sprite tailSprite;
   private static int currentPattern;
   private static int bankIndex;
   private static int cellRow;
   private static int cellColumn;
   private static int partLevelTwo;
   private static int stageIndex;
   private static int frontX;
   private static int baseY;
   private static int nextStage;
   private static int nextBank;
   private static int nextRow;
   private static int nextTileSet;
   private static int nextColumn;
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
   private boolean boostActive;
   private boolean crashed;
   private boolean competitionMode;
   private boolean autoPlay;
   private boolean wheelMode;
   private boolean fallbackMode;
   private boolean needsRedraw;
   private boolean bonusEnabled;
   private int bitPos;
   public int messageTimer;
   public boolean[] blinkFlags;
   public int bannerTimer;
   public int carHeight;
   private int nextStateB;
   public boolean loading;
   public boolean needsRedraw2;
   public int targetStage;
   public int targetRow;
   public int targetTileSet;
   public int targetColumn;
   public int loadPhase;
   public int cursorX2;
   public int cursorY;
   public int[] boardCoords;
   public int[] hookRect;
   public int[] lineList;
   public byte[] spriteKinds;
   public boolean[] dirtyFlags;
   public boolean drawEnabled;
   public int[] patternTable;
   public int[] hookPoint;
   public byte hitFlag;
   private boolean stageReady;
   public byte[] stageData;
   private int currentItem;
   private int currentTileSet;
   private boolean hasMessage;
   public int animFrame;
   public int levelIndex2;
   public boolean exitRequested;
   public static Sprite[] fontSmall;
   public static Sprite[] fontMedium;
   public static Sprite[] altBankSprites;
   public static Sprite[] fontBold;
   public static Sprite[] carSprites;
   public boolean[] layerEnabled;
   public Sprite[] layerSprites;
   public byte[] objectKinds;
   public int[] objectX;
   public int[] objectY;
   public int[] frameRects;
   public short[] palette;
   public int[] stepCounts;
   public int[] stepWidths;
   public short[] colorMap;
   public int[] lineStarts;
   public int[] lineEnds;
   public short[] curveA;
   public short[] curveB;
   public short[] curveC;
   public boolean[] sectionDone;
   public int[] laneCenters;
   public static int[] frontFrameBuffer = new int[4];
   private Image background;

   // Performs one step of the loading sequence; returns true once loading is finished.
   private boolean runLoadStep() {
      // Loading state machine: each call runs one case, then advances nextStateB. Cases 10 and 11
      // return false without advancing, so they repeat on later calls until their condition
      // clears. Case 8 returns true without advancing, so later calls keep returning true there
      // until nextStateB is moved to 9 elsewhere.
      switch(this.nextStateB) {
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
            this.rangeBase = new short[rangeCount];
            readShorts(data, offset, this.rangeBase, 0, rangeCount);
            offset += rangeCount << 1;
            int costCount = data[offset] & 255;
            ++offset;
            this.costTable = new short[costCount];
            readShorts(data, offset, this.costTable, 0, costCount);
            offset += costCount << 1;
            int indexCount = data[offset] & 255;
            ++offset;
            this.cellIndices = new short[indexCount];
            readShorts(data, offset, this.cellIndices, 0, indexCount);
            offset += indexCount << 1;
            int angleCount = data[offset] & 255;
            ++offset;
            this.angles = new short[angleCount];
            readShorts(data, offset, this.angles, 0, angleCount);
            offset += angleCount << 1;
            int colorCount = data[offset] & 255;
            ++offset;
            this.colorsC = new short[colorCount];
            readShorts(data, offset, this.colorsC, 0, colorCount);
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
            this.requestStage(this.currentItem, this.getTileValue(this.currentItem, 1), this.getTileValue(this.currentItem, 2), this.getTileValue(this.currentItem, 3));
            break;
         case 10:
            if(this.loading) {
               return false;
            }

            stageIndex = this.getTileValue(this.currentItem, 5);
            break;
         case 11:
            if(!this.boostActive && !this.fallbackMode) {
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
            this.loadLevelLayout(this.loadResource(4111 + this.levelIndex2));
            break;
         case 14:
            if(!this.competitionMode) {
               this.hoodSprites = this.loadSprites(5146);
               this.loadAnimationData(5128);
            }

            if(this.autoPlay || this.wheelMode) {
               this.dashSprites = this.loadSprites(5132);
               this.loadAnimationData(5121);
            }

            if(this.competitionMode || this.fallbackMode) {
               this.altars = this.loadSprites(5131);
               this.loadAnimationData(5120);
            }
            break;
         case 15:
            if(this.competitionMode || this.fallbackMode) {
               frontX = 45;
               if(this.competitionMode && !this.boostActive && !this.fallbackMode) {
                  frontX += 30;
               }

               // patternTable holds nine measured frames of four ints each; frame k is stored at
               // offset k << 2.
               baseY = 182 - this.carHeight;
               this.patternTable = new int[36];

               // Frames are measured from index 8 down to 0: index 8 uses frame 26, index 7 uses
               // frame 5, and indices 0 to 6 use frames 19 to 25. measureFrame writes four values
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
                  this.measureFrame(this.baseSprites, 0, frontX, baseY, 0, frontFrameBuffer);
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
            if(this.competitionMode || this.fallbackMode) {
               colorData = this.loadResource(5168 + paletteIndex);
               this.bodySprites2 = this.loadSprites(5134);
               this.flameSprites = this.loadSpritesWithPalette(5135, colorData);
               this.loadAnimationData(5123);
               this.setAnimation(10, 5123, 0);
               this.cursor = this.loadSpritesWithPalette(5136, colorData)[0];
               if(this.fallbackMode || this.boostActive) {
                  this.tailSprite = this.loadSpritesWithPalette(5136, this.loadResource(5168 + this.cellMap[nextStage * 12 + nextRow] - 1))[0];
               }
            }

            if(this.autoPlay || this.wheelMode || this.fallbackMode) {
               this.cabinSprites = this.loadSprites(5137);
               byte[] bodyColors = this.loadResource(5165);
               this.bodySprites = this.loadSpritesWithPalette(5129, bodyColors);
               if(!this.boostActive && (this.autoPlay || this.wheelMode)) {
                  this.flameSprites = this.loadSpritesWithPalette(5129, this.loadResource(5167));
                  if(this.wheelMode) {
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

            if(this.bonusEnabled || this.competitionMode && !this.boostActive && !this.crashed) {
               // The palette resource is loaded only if the branch above did not already load it.
               if(colorData == null) {
                  colorData = this.loadResource(5168 + paletteIndex);
               }

               this.frameSprites = this.loadSpritesWithPalette(5138, colorData);
               this.loadAnimationData(5124);
               if(this.bonusEnabled) {
                  this.setAnimation(8, 5124, this.competitionMode?0:1);
               }

               if(this.competitionMode && !this.boostActive && !this.crashed) {
                  this.setAnimation(9, 5124, 2);
               }
            }
            break;
         }
         case 17: {
            this.stageData = this.loadResource(5177 + stageIndex);
            this.hoodSprites2 = this.loadSprites(5139);
            if(!this.competitionMode && !this.fallbackMode) {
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
            this.setMode(-1);
            break;
         }
         case 18:
            return true;
      }

      ++this.nextStateB;
      return false;
   }

   private void requestStage(int stage, int row, int tileSet, int column) {
      // A request is ignored only when no load is running and the current stage, row, tile set and
      // column already match. Any request made during a load restarts it from phase 0.
      if(this.loading || this.loadPhase != 0 || this.baseSprites == null || partLevelTwo != tileSet || this.baseOverlays == null || this.currentTileSet != stage || cellRow != row || cellColumn != column) {
         this.loading = true;
         this.loadPhase = 0;
         this.setMessage(this.getText(153));
         this.messageTimer = 0;
         this.targetStage = stage;
         this.targetRow = row;
         this.targetTileSet = tileSet;
         this.targetColumn = column;
         this.needsRedraw2 = false;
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
               partLevelTwo = this.getTileValue(this.targetStage, 2);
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
            this.needsRedraw2 = true;
         }
      } else if(this.loadPhase == 1) {
         if(this.currentTileSet != this.targetStage || cellRow != this.targetRow || cellColumn != this.targetColumn || spritesMissing) {
            cellRow = this.targetRow;
            if(cellRow < 0) {
               cellRow = this.getTileValue(this.targetStage, 1);
            }

            cellColumn = this.targetColumn;
            if(cellColumn < 0) {
               cellColumn = this.getTileValue(this.targetStage, 3);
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
            this.needsRedraw2 = true;
         } else if(currentPattern != 0) {
            currentPattern = 0;
            this.selectAnimation(true, currentPattern);
         }

         if(this.needsRedraw2) {
            this.refreshScenery(true, false);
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
         this.setMessage((String)null);
         this.exitRequested = true;
      }

   }

   private boolean shouldSwitchStage() {
      // If the current stage is already nextStage, a switch happens only at animFrame 57, when the
      // stage flag is not set and any of the row, tile set or column is non-zero. It then resets
      // them to 0.
      if(this.baseSprites != null && this.currentTileSet == nextStage) {
         if(this.animFrame == 57 && !this.isFlagSet(nextStage, 0, 0) && (cellRow > 0 || partLevelTwo > 0 || cellColumn > 0)) {
            this.requestStage(nextStage, 0, 0, 0);
            return true;
         }
      } else {
         if(this.currentItem >= 0) {
            if(nextStage >= 0 && (this.isFlagSet(nextStage, 0, 0) || nextStage == this.currentItem)) {
               this.requestStage(nextStage, this.getTileValue(nextStage, 1), this.getTileValue(nextStage, 2), this.getTileValue(nextStage, 3));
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

            if(this.fallbackMode && this.competitionMode) {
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
            this.refreshScenery(false, false);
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
      this.hoodSprites2 = null;
      this.rampOverlays = null;
      this.bumpers = null;
      this.bodySprites2 = null;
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
      this.cursor = null;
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
      int animationId = this.lookupStat(this.currentItem, 2, partLevelTwo, 5);
      this.loadAnimationData(animationId);
      this.tileSetLoaded[partLevelTwo] = true;
      this.loadAnimationData(bankIndex);
      this.bankLoaded[this.currentItem] = true;
      currentPattern = 0;
      this.selectAnimation(true, currentPattern);
      this.setAnimation(1, animationId, 0);
      this.refreshScenery(true, false);
      System.gc();
   }

   private void splitCellIndex(int cellIndex) {
      // Each cell spans 48 index units, and there are 12 cells per row. For example, 1000 gives
      // cell 20, so cursorY is 1 and cursorX2 is 8.
      int cell = cellIndex / 48;
      this.cursorY = cell / 12;
      this.cursorX2 = cell - this.cursorY * 12;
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

   private void updateScroll2() {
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

}
