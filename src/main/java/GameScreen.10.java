import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Menu and setup screen. processCommand turns the static key flags and the packed menuItems
 * entries into state changes.
 */
public final class GameScreen extends BaseCanvas {
   private AudioPlayer game;
   private Random random;
   /**
    * The key flags are static, so every instance reads the same input state.
    */
   private static boolean keyUp;
   private static boolean keyDown;
   private static boolean busyA;
   private static boolean busyB;
   private static boolean keyStart;
   private static boolean keySelect;
   private static boolean keyCancel;
   private Sprite[] baseSprites;
   private Sprite[] bodySprites;
   private Sprite[] frontSprites;
   private Sprite[] frontWheelSprites;
   private Sprite[] cueSprites;
   private Image backgroundImage;
   private Sprite[] bumpers;
   private Sprite[] bodySprites2;
   private Sprite[] spoilerSprites;
   private Sprite[] dashSprites;
   private Sprite[] bannerSprites;
   private static int baseLevel;
   private static int nextStage;
   public int carCount;
   public short[] baseValues;
   public short[] cellIndices;
   public short[] levelData;
   public byte[] cellMap;
   private boolean stockPart;
   private boolean heightMode;
   private boolean boostActive;
   private boolean crashed;
   private boolean heightPanel;
   private boolean autoPlay;
   private boolean sidePanel;
   private boolean fallbackMode;
   private boolean needsRedraw;
   private boolean bonusEnabled;
   private boolean startPending;
   private int delayMillis;
   private int cooldown;
   private int cursor2;
   public boolean dirty;
   public int bannerTimer;
   private byte difficulty2;
   private int screenState;
   private int nextState;
   private int nextStateB;
   public int difficulty3;
   public int cursorX2;
   public int cursorY;
   private int currentItem;
   private int currentTileSet;
   private int carRank;
   public int cursorSlot;
   public int highScore;
   public byte[] bonusCounts;
   public boolean dataLoaded;
   private String[] labels2;
   private boolean hasMessage;
   /**
    * Each entry is a packed int of flags, action, target and parameter. The last entry is the one
    * fired by start, select and cancel.
    */
   public int[] menuItems;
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
   public boolean deferRepaint;
   public boolean exitRequested;
   public boolean repaintLater;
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
   public boolean[] cellFilled;
   public static String[] menuLines;
   public static int lineHeight;
   public boolean animating;
   public int arrowSpeed;
   /**
    * This array is static. Action 7 rewrites entries 0, 2, 3, 5, 6 and 8 before each layout, so
    * the initial values only hold until it first runs.
    */
   public static int[] rowOffsetsA = {0, -1, 0, 0, -1, 0, 0, -1, 0};
   public static byte[] rowOffsetsB = {33, 33, 33, 49, 33, 33, 49, 33, 33};
   public static int[] rowOffsetsC = {238, -3, -1, 239, -3, -1, 240, -3, -1, 241, -3, -1, 242, -3, -1};
   public static byte[] rowOffsetsD = {49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49, 49, 33, 49};
   public static int[] rowOffsetsE = {-2, -1, 171};
   public static byte[] rowOffsetsF = {33, 33, 33};

   private void processCommand() {
      int button;
      // While busyA or busyB is set, the entry under the cursor fires directly and the navigation
      // keys below are not read.
      if(!busyA && !busyB) {
         if(!keyStart && !keySelect && !keyCancel) {
            if(keyUp || keyDown) {
               // entries flagged with 0x800000 can take the cursor
               if(keyUp) {
                  if(this.cursor2 > 0) {
                     int cursor = this.cursor2;
                     while(--cursor >= 0 && (this.menuItems[cursor] & 8388608) == 0) {
                     }

                     if(cursor >= 0 && (this.menuItems[cursor] & 8388608) != 0 && cursor != this.cursor2) {
                        this.cursor2 = cursor;
                        // With deferRepaint set, the redraw is recorded in repaintLater instead of
                        // needsRedraw.
                        if(this.deferRepaint) {
                           this.repaintLater = true;
                        } else {
                           this.needsRedraw = true;
                        }
                     }
                  }
               } else if(this.cursor2 < this.menuItems.length - 2) {
                  int cursor = this.cursor2;
                  do {
                     ++cursor;
                  } while(cursor <= this.menuItems.length - 2 && (this.menuItems[cursor] & 8388608) == 0);

                  if(cursor <= this.menuItems.length - 2 && (this.menuItems[cursor] & 8388608) != 0 && cursor != this.cursor2) {
                     this.cursor2 = cursor;
                     if(this.deferRepaint) {
                        this.repaintLater = true;
                     } else {
                        this.needsRedraw = true;
                     }
                  }
               }

               // Frames 55 and 57 use the cursor directly as the next stage. Frame 56 maps it
               // through the flag check, and frames 58 to 60 preview a slot.
               if(this.animFrame != 55 && this.animFrame != 57) {
                  if(this.animFrame == 56) {
                     // the cursor counts only the entries that pass the flag check
                     int cursor = this.cursor2;
                     // target stays -1 when fewer flagged entries exist than the cursor position.
                     // nextStage then becomes -1 unless currentTileSet is already -1.
                     int target = -1;
                     for(int item = 0; item < this.carCount; ++item) {
                        if(this.isFlagSet(item, 0, 0)) {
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
                  if(this.animFrame == 58 || this.animFrame == 59 || this.animFrame == 60) {
                     int first = this.animFrame == 58 ? this.cursor2 : this.getTileValue(this.currentItem, 1);
                     int second = this.animFrame == 59 ? this.cursor2 : this.getTileValue(this.currentItem, 2);
                     int third = this.animFrame == 60 ? this.cursor2 : this.getTileValue(this.currentItem, 3);
                     this.requestStage(this.currentItem, first, second, third);
                  }
               } else if(this.currentTileSet != this.cursor2) {
                  nextStage = this.cursor2;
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
         button = this.menuItems[this.cursor2];
      }

      // Bit 24 marks an entry as actionable. Without it the press is ignored and nothing is
      // redrawn.
      if((button & 16777216) == 0) {
         return;
      }

      // Bit 30 is tested before the action field, so an entry with it set never reaches the action
      // dispatch.
      if((button & 1073741824) != 0) {
         if(this.animFrame != 16 && this.animFrame != 63) {
            setMessage(((BaseCanvas)this).getText(320));
            this.exitRequested = true;
         } else {
            this.screenState = 34;
            setTitle(((BaseCanvas)this).getText(316));
            // 'B' is char code 66, so the part name is text 66 + partNo. Outside frame 16, partNo
            // comes from bits 16-19 of the entry.
            int partNo = this.animFrame == 16?this.partValue:button >> 16 & 15;
            menuLines = new String[1];
            StringBuffer buffer = new StringBuffer();
            menuLines[0] = buffer.append(((BaseCanvas)this).getText(317)).append(((BaseCanvas)this).getText('B' + partNo)).append(((BaseCanvas)this).getText(this.animFrame == 16?318:319)).append(((BaseCanvas)this).getText('B' + rankOf(this.carRank))).toString();
            showTitleLine(-3, (byte)33);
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
               this.showDialog(((BaseCanvas)this).getText(250), 306, lineHeight + 5);
               this.screenState = 24;
            } else if(this.currentItem < 0) {
               this.setPhase(57);
            } else {
               this.setPhase(selectedItem);
            }

         } else {
            if(actionType == 1) {
               if(this.animFrame == 44) {
                  // Parameter 16 sets difficulty3 to 0 without activating the player. Parameter 20
                  // sets 2 and calls toggleDifficulty, and any other value sets 0 after activating
                  // it.
                  if(parameter != 16) {
                     if(!this.game.isActive()) {
                        this.game.setActive(true);
                     }

                     if(parameter == 20) {
                        this.difficulty3 = 2;
                        this.toggleDifficulty();
                     } else {
                        this.difficulty3 = 0;
                     }
                  } else {
                     this.difficulty3 = 0;
                  }

                  this.setPhase(selectedItem);
                  this.backgroundImage = null;
                  this.bannerSprites = ((BaseCanvas)this).loadSprites(2050);
                  ((BaseCanvas)this).releaseGroup(2048);
                  ((BaseCanvas)this).loadGroup(24, 2048, 0);
                  this.screenState = 2;
                  this.needsRedraw = true;
                  this.delayMillis = 3000;
                  this.startPending = true;
                  // The stage request uses the stored slots 1 to 3 of currentItem.
                  this.requestStage(this.currentItem, this.getTileValue(this.currentItem, 1), this.getTileValue(this.currentItem, 2), this.getTileValue(this.currentItem, 3));
               } else {
                  if(!this.game.isActive()) {
                     this.game.setActive(true);
                  }

                  // This flips difficulty3 between 0 and 2; 0 stops the player. The label under
                  // the cursor is rebuilt from text 22 plus text 16 or 18.
                  this.difficulty3 = this.difficulty3 == 0?2:0;
                  if(this.difficulty3 == 0) {
                     this.game.stop();
                  } else if(this.difficulty3 == 2) {
                     this.toggleDifficulty();
                  }

                  buffer = new StringBuffer();
                  this.labels2[this.cursor2] = buffer.append(((BaseCanvas)this).getText(22)).append(((BaseCanvas)this).getText(16 + this.difficulty3)).toString();
               }

            } else if(actionType == 18) {
               ;
            } else if(actionType == 4) {
               int index;
               switch(this.animFrame) {
               case 55:
               case 56:
               case 57:
                  index = this.cursor2;
                  if(this.animFrame == 56) {
                     // In frame 56 the cursor is converted to an item index by counting only the
                     // entries that pass the flag check.
                     for(difficulty = 0; difficulty < this.carCount; ++difficulty) {
                        if(this.isFlagSet(difficulty, 0, 0)) {
                           if(this.cursor2 == 0) {
                              index = difficulty;
                              break;
                           }

                           --this.cursor2;
                        }
                     }
                  }

                  // Only items that pass the flag check start. Otherwise frames 55 and 57 show the
                  // result screen with highScore set to the cursor, while frame 56 does nothing
                  // further.
                  if(this.isFlagSet(index, 0, 0)) {
                     this.startAt(index);
                     this.setPhase(selectedItem);
                     return;
                  }

                  if(this.animFrame != 56) {
                     this.highScore = this.cursor2;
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
                  // A value that fails the flag check is not stored. The result screen is shown
                  // for that slot and value instead.
                  if(!this.isFlagSet(this.currentItem, index, car)) {
                     this.cursorSlot = index;
                     this.highScore = car;
                     this.showResult();
                     return;
                  }

                  // The phase changes only when setTileValue reports success, but the state is
                  // saved in both cases.
                  if(this.setTileValue(this.currentItem, index, car)) {
                     this.setPhase(selectedItem);
                  }

                  this.saveState();
                  break;
               case 63:
                  // levelIndex2 takes the parameter directly. bonusCounts is indexed with
                  // levelIndex * 3 + levelIndex2, so it must stay below 3 to keep the groups
                  // apart.
                  this.levelIndex2 = parameter;
                  this.setPhase(selectedItem);
               }

            } else if(actionType == 21) {
               this.screenState = 10;
               this.selectFont(32);
               this.showDialog(((BaseCanvas)this).getText(293), 128, lineHeight + 5);
            } else if(actionType == 15) {
               this.setMode(this.toggleValue == 0?1:0);
               this.hasMessage = false;
            } else if(actionType == 7) {
               this.heightPanel = false;
               this.autoPlay = false;
               this.sidePanel = false;
               this.fallbackMode = false;
               this.heightMode = true;
               this.stockPart = false;
               this.crashed = false;
               this.bonusEnabled = false;
               this.screenState = 7;
               this.cooldown = -1;
               this.nextState = 8;
               this.nextStateB = 9;
               difficulty = parameter;
               baseLevel = this.getTileValue(this.currentItem, 4);
               menuLines = new String[3];
               // Row 8 is only set conditionally below, so it is cleared first to stop a value
               // left from an earlier screen from showing.
               rowOffsetsA[8] = 0;
               // an installed part index of 6 means no part data is looked up
               switch(parameter) {
               case 59:
                  this.heightPanel = true;
                  // For example, baseLevel 3 gives 3 * 8 + 12 = 36.
                  difficulty = (baseLevel << 3) + 12;
                  byte note;
                  if(this.boostActive) {
                     // bonusCounts holds six slots per (levelIndex, levelIndex2) pair, so
                     // levelIndex 2 with levelIndex2 1 uses entries 42 to 47. Boost reads slot 3;
                     // otherwise slot 0 is read.
                     note = this.bonusCounts[(this.levelIndex * 3 + this.levelIndex2) * 6 + 3];
                     if(note == 6) {
                        this.stockPart = true;
                        this.hoodType = 45;
                        // This takes twice levelIndex2 or baseLevel, whichever is larger, lowered
                        // by one when above 5. baseLevel 7 gives 6, and levelIndex2 2 with a lower
                        // baseLevel gives 4.
                        this.difficulty2 = (byte)Math.max(baseLevel, this.levelIndex2 << 1);
                        if(this.difficulty2 > 5) {
                           --this.difficulty2;
                        }
                     } else {
                        // levelData holds ten values per part and six parts per levelIndex2, so
                        // levelIndex2 1 with part 2 reads entries 80 to 89.
                        this.hoodType = this.levelData[(this.levelIndex2 * 6 + note) * 10 + 2];
                        this.difficulty2 = (byte)this.levelData[(this.levelIndex2 * 6 + note) * 10 + 3];
                     }

                     rowOffsetsA[0] = 157;
                     rowOffsetsA[2] = 298;
                     rowOffsetsA[3] = -3;
                     rowOffsetsA[5] = 0;
                     rowOffsetsA[6] = 0;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(difficulty).append(((BaseCanvas)this).getText(304)).toString();
                     if(baseLevel < 6) {
                        rowOffsetsA[5] = 165;
                     }
                  } else {
                     note = this.bonusCounts[(this.levelIndex * 3 + this.levelIndex2) * 6 + 0];
                     if(note == 6) {
                        this.stockPart = true;
                        this.crashed = true;
                        rowOffsetsA[0] = 158;
                        rowOffsetsA[2] = 296;
                        rowOffsetsA[3] = 341;
                        rowOffsetsA[5] = 298;
                        rowOffsetsA[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(difficulty).append(((BaseCanvas)this).getText(304)).toString();
                     } else {
                        this.hoodType = this.levelData[(this.levelIndex2 * 6 + note) * 10 + 0];
                        rowOffsetsA[0] = 156;
                        rowOffsetsA[2] = 296;
                        rowOffsetsA[3] = -3;
                        // splitCellIndex fills cursorY and cursorX2, which the next line prints,
                        // so it must run first.
                        this.splitCellIndex(this.hoodType * 48);
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.cursorY).append("\' ").append(this.cursorX2).append("\"").toString();
                        rowOffsetsA[5] = 298;
                        rowOffsetsA[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[1] = buffer.append(difficulty).append(((BaseCanvas)this).getText(304)).toString();
                     }

                     if(baseLevel < 6) {
                        rowOffsetsA[8] = 165;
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
                  this.autoPlay = true;
                  this.heightMode = false;
                  byte partIndex;
                  if(this.boostActive) {
                     // With boost on, slot 4 is read, along with fields 3, 4, 7 and 8 of the part
                     // record.
                     partIndex = this.bonusCounts[(this.levelIndex * 3 + this.levelIndex2) * 6 + 4];
                     if(partIndex == 6) {
                        this.stockPart = true;
                        this.difficulty2 = 2;
                        this.boardSize = 3;
                        this.bottomOffset = 24;
                        this.bounceLevel = 4;
                        rowOffsetsA[2] = 296;
                        rowOffsetsA[3] = 341;
                        rowOffsetsA[5] = 302;
                        rowOffsetsA[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                     } else {
                        this.difficulty2 = (byte)this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 3];
                        this.boardSize = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 4];
                        this.bottomOffset = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 7];
                        this.bounceLevel = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 8];
                        rowOffsetsA[2] = 296;
                        rowOffsetsA[3] = -3;
                        rowOffsetsA[5] = 302;
                        rowOffsetsA[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.bottomOffset).append(((BaseCanvas)this).getText(244)).toString();
                        buffer = new StringBuffer();
                        menuLines[1] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                     }

                     rowOffsetsA[0] = 164;
                     // This break skips the comboMask check, so with boost on bonusEnabled stays
                     // false and row 8 stays 0.
                     break;
                  } else {
                     // Without boost, slot 1 is used and arrowSpeed is added on top of the stored
                     // bounce level.
                     partIndex = this.bonusCounts[(this.levelIndex * 3 + this.levelIndex2) * 6 + 1];
                     if(partIndex == 6) {
                        this.stockPart = true;
                        this.boardSize = 3;
                        this.bottomOffset = 75;
                        this.bounceLevel = 0;
                        this.bounceLevel += this.arrowSpeed;
                        rowOffsetsA[2] = 296;
                        rowOffsetsA[3] = 341;
                        rowOffsetsA[5] = 302;
                        rowOffsetsA[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                     } else {
                        this.boardSize = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 4];
                        this.bottomOffset = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 5];
                        this.bounceLevel = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 6];
                        this.bounceLevel += this.arrowSpeed;
                        rowOffsetsA[2] = 296;
                        rowOffsetsA[3] = -3;
                        rowOffsetsA[5] = 302;
                        rowOffsetsA[6] = -3;
                        buffer = new StringBuffer();
                        menuLines[0] = buffer.append(this.bottomOffset).append(((BaseCanvas)this).getText(243)).toString();
                        buffer = new StringBuffer();
                        menuLines[1] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                     }

                     rowOffsetsA[0] = 163;
                     if(baseLevel < 2) {
                        rowOffsetsA[8] = 166;
                     }
                  }

                  if((this.comboMask >> 2 & 3) < 3) {
                     this.bonusEnabled = true;
                  }
                  break;
               case 61:
                  this.sidePanel = true;
                  this.heightMode = false;
                  // Slot 2 is read whether or not boost is on.
                  partIndex = this.bonusCounts[(this.levelIndex * 3 + this.levelIndex2) * 6 + 2];
                  if(partIndex == 6) {
                     this.stockPart = true;
                     this.boardSize = 3;
                     this.bottomOffset = 75;
                     this.bounceLevel = 0;
                     this.bounceLevel += this.arrowSpeed;
                     rowOffsetsA[2] = 296;
                     rowOffsetsA[3] = 341;
                     rowOffsetsA[5] = 302;
                     rowOffsetsA[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                  } else {
                     this.boardSize = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 4];
                     this.bottomOffset = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 5];
                     this.bounceLevel = this.levelData[(this.levelIndex2 * 6 + partIndex) * 10 + 6];
                     this.bounceLevel += this.arrowSpeed;
                     rowOffsetsA[2] = 296;
                     rowOffsetsA[3] = -3;
                     rowOffsetsA[5] = 302;
                     rowOffsetsA[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.bottomOffset).append(((BaseCanvas)this).getText(243)).toString();
                     buffer = new StringBuffer();
                     menuLines[1] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                  }

                  rowOffsetsA[0] = 159;
                  if(baseLevel < 2) {
                     rowOffsetsA[8] = 166;
                  }

                  if((this.comboMask >> 4 & 3) < 3) {
                     this.bonusEnabled = true;
                  }
                  break;
               case 62:
                  this.fallbackMode = true;
                  // boostActive is cleared here. This case has no comboMask check, so the bonus is
                  // never enabled.
                  this.boostActive = false;
                  this.heightMode = false;
                  difficulty = this.bonusCounts[(this.levelIndex * 3 + this.levelIndex2) * 6 + 5];
                  if(difficulty == 6) {
                     this.stockPart = true;
                     this.difficulty2 = 2;
                     this.hoodType = 35;
                     this.boardSize = 5;
                     this.bottomOffset = 10;
                     this.bounceLevel = 4;
                     this.ratingValue = 5;
                     rowOffsetsA[2] = 296;
                     rowOffsetsA[3] = 341;
                     rowOffsetsA[5] = 302;
                     rowOffsetsA[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                  } else {
                     this.ratingValue = this.levelData[(this.levelIndex2 * 6 + difficulty) * 10 + 9];
                     this.difficulty2 = (byte)this.levelData[(this.levelIndex2 * 6 + difficulty) * 10 + 3];
                     this.hoodType = this.levelData[(this.levelIndex2 * 6 + difficulty) * 10 + 2];
                     // These three fields come from record 0 of the levelIndex2 group (levelIndex2
                     // * 60), not from the selected part.
                     this.boardSize = this.levelData[this.levelIndex2 * 6 * 10 + 4];
                     this.bottomOffset = this.levelData[this.levelIndex2 * 6 * 10 + 7];
                     this.bounceLevel = this.levelData[this.levelIndex2 * 6 * 10 + 8];
                     rowOffsetsA[2] = 296;
                     rowOffsetsA[3] = -3;
                     rowOffsetsA[5] = 302;
                     rowOffsetsA[6] = -3;
                     buffer = new StringBuffer();
                     menuLines[0] = buffer.append(this.ratingValue).append(((BaseCanvas)this).getText(245)).toString();
                     buffer = new StringBuffer();
                     menuLines[1] = buffer.append(this.boardSize).append(((BaseCanvas)this).getText(303)).toString();
                  }

                  rowOffsetsA[0] = 162;
                  break;
               case 63:
                  this.heightMode = false;
                  this.boostActive = false;
                  rowOffsetsA[0] = 160;
                  rowOffsetsA[2] = 0;
                  rowOffsetsA[3] = 0;
                  rowOffsetsA[5] = 0;
                  rowOffsetsA[6] = 0;
               }

               // parameter is both the case key above and the text id of the title.
               this.setTitle(((BaseCanvas)this).getText(parameter));
               layoutText(rowOffsetsA, rowOffsetsB, 24, 54, 192, 213, true, -1);
            } else if(actionType == 9) {
               ;
            } else if(actionType == 8) {
               this.screenState = 11;
               if(this.animFrame == 44) {
                  this.setTitle(((BaseCanvas)this).getText(293));
                  this.showTitleLine(129, (byte)33);
                  this.animating = true;
               } else {
                  this.selectFont(32);
                  this.showDialog(((BaseCanvas)this).getText(293), 129, lineHeight + 5);
               }

            } else if(actionType == 10) {
               this.listTop = 0;
               this.cursorPosition = 0;
               this.cursorIndex = 0;
               this.screenState = 21;
               this.cueSprites = ((BaseCanvas)this).loadSprites(3088);
               this.setTitle(((BaseCanvas)this).getText(31));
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
                  menuLines[0] = ((BaseCanvas)this).getText(335);
               }

               if(this.hasBestLow) {
                  buffer = new StringBuffer();
                  menuLines[1] = buffer.append(this.bestLowScore).append(((BaseCanvas)this).getText(243)).toString();
               } else {
                  menuLines[1] = ((BaseCanvas)this).getText(335);
               }

               if(this.hasBestBonusLow) {
                  buffer = new StringBuffer();
                  menuLines[2] = buffer.append(this.bestMidScore).append(((BaseCanvas)this).getText(244)).toString();
               } else {
                  menuLines[2] = ((BaseCanvas)this).getText(335);
               }

               if(this.hasBestMid) {
                  buffer = new StringBuffer();
                  menuLines[3] = buffer.append(this.bestMidCount).append(((BaseCanvas)this).getText(243)).toString();
               } else {
                  menuLines[3] = ((BaseCanvas)this).getText(335);
               }

               if(this.hasBestBonus) {
                  buffer = new StringBuffer();
                  menuLines[4] = buffer.append(this.bestBonus).append(((BaseCanvas)this).getText(245)).toString();
               } else {
                  menuLines[4] = ((BaseCanvas)this).getText(335);
               }

               this.setTitle(((BaseCanvas)this).getText(32));
               layoutText(rowOffsetsC, rowOffsetsD, 24, 54, 192, 221, true, 16777215);
            } else if(actionType == 12) {
               this.screenState = 18;
               this.setTitle(((BaseCanvas)this).getText(parameter));
               // Pages 26 to 29 show text 167 to 170, that is parameter + 141, so 26 gives 167.
               // Any other value except 6 shows only the title.
               switch(parameter) {
               case 6:
                  layoutText(rowOffsetsE, rowOffsetsF, 24, 54, 192, 221, true, 16777215);
                  break;
               case 26:
                  showTitleLine(167, (byte)32);
                  break;
               case 27:
                  showTitleLine(168, (byte)32);
                  break;
               case 28:
                  showTitleLine(169, (byte)32);
                  break;
               case 29:
                  showTitleLine(170, (byte)32);
               }

               this.needsRedraw = true;
            }

         }
      }
   }
}
