import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas
{
    private GameApp app;
    private static int frameDelta;
    private Random random;
    private Sprite[] baseSprites;
    private Sprite[] hoodSprites2;
    private Sprite[] altSprites;
    private Sprite[] iconSprites;
    private Sprite[] trackSprites;
    private Sprite[] noteSprites;
    private Sprite[] flameSprites;
    private Sprite[] dimNoteSprites;
    private Sprite[] hitSprites;
    private Sprite[] emptySprites;
    private Sprite[] hatchSprites;
    private Sprite[] bumpers;
    private Sprite[] rampOverlays;
    private Sprite[] extraSprites;
    private Sprite[] bodySprites2;
    private Sprite[] hoodSprites;
    private Sprite[] altars;
    private Sprite[] dashSprites;
    private Sprite[] wheelSprites;
    private Sprite[] frameSprites;
    private Sprite progress_bar;
    private Sprite b_progress;
    private static int currentPattern;
    private static int frontX;
    private static int baseY;
    private static int bounceCount;
    private int armPos;
    private static int bottomX;
    private static int bottomY;
    private static int holdCounter;
    private int reserved;
    public int carCount;
    public short[] pathData;
    public short[] pathDataAlt;
    private boolean autoRelease;
    private boolean scrollStopped;
    private boolean boostActive;
    private boolean crashed;
    private boolean timedMode;
    private boolean autoPlay;
    private boolean practiceMode;
    private boolean fallbackMode;
    private boolean needsRedraw;
    private boolean bonusEnabled;
    private boolean repaintWheel;
    private byte[] bodyData;
    private int dustHead;
    private int bonusTimerLeft;
    private boolean gameOver;
    private boolean introScroll;
    private int beatScroll;
    private int cooldown;
    public boolean[] blinkFlags;
    public int frontOffsetX;
    public int markerY;
    private int[] carStateA = new int[9];
    private int[] carStateB = new int[9];
    private int bodyOffset;
    private byte effectLevelA;
    private byte effectLevelB;
    private boolean hitFlag;
    private boolean missFlag;
    private byte[] beatQueue = new byte[12];
    private int beatHead;
    private String statusText;
    private boolean messageDirty;
    private int usedCount;
    private int introTime;
    private int screenState;
    public int cursorX2;
    public int cursorY;
    public boolean gearDirty;
    public boolean engineDirty;
    public boolean bonusRedraw;
    public boolean[] dirtyFlags;
    public boolean drawEnabled;
    public int selectedIndex;
    public int lastX;
    public int badLimit = 768;
    public boolean cursorHidden;
    public byte cursorNote;
    public boolean centerLane;
    public boolean restartPending;
    private int difficultyLevel;
    public static short[] readBuffer = new short[4];
    public int distanceFrac;
    public int slowdown;
    public int boostTimer;
    public int cursorX;
    public int lapX;
    public int lapY;
    public byte[] stageData;
    public int minWidth;
    public int boardSize;
    public int bottomOffset;
    public static int lineHeight;
    private int pixelWidth;
    private int baseOffset;
    private int scrollY;
    public Sprite[] layerSprites;
    public byte[] objectKinds;
    public int[] objectX;
    public int[] objectY;
    public int[] frameRects;
    public int objectCount;
    public int slopeCount;
    public int selectedLane;
    public int[] laneCenters;


    private void paintBeats(Graphics canvas) {
        if (this.bonusEnabled && this.gameOver && this.beatQueue[this.beatHead] >= 0 && !this.hitFlag && !this.missFlag) {
            ((BaseCanvas) this).drawSprite(canvas, this.frameSprites, 8, 120, 210, 0);
        }
        ((BaseCanvas) this).drawSprite(canvas, this.trackSprites, 9, 120, 225, 0);
        int x = 130;
        if (this.gameOver) {
            if (this.introScroll) {
                x = 130 + (2000 - this.introTime - (1 * this.beatScroll >> 5));
            }
            int noteX;
            if (!this.cursorHidden) {
                if (this.cursorNote >= 0) {
                    if (this.practiceMode && this.cursorNote == 4) {
                        this.hitSprites[0].draw(canvas, x + (650 - this.beatScroll), 225, 0);
                    } else {
                        this.flameSprites[this.cursorNote].draw(canvas, x + (650 - this.beatScroll), 225, 0);
                    }
                }
                noteX = x - (1 * this.beatScroll >> 5);
            } else {
                noteX = x + (650 - this.beatScroll);
            }
            // Draws six slots of the circular beat queue, starting at its head
            int slot = this.beatHead;
            for (int n = 6; n > 0; n--) {
                if (slot >= 12) {
                    slot -= 12;
                }
                if (this.beatQueue[slot] >= 0) {
                    byte note = this.beatQueue[slot];
                    if (this.autoPlay) {
                        if (n == 6) {
                            if (!this.hitFlag && !this.missFlag) {
                                this.noteSprites[note].draw(canvas, noteX, 225, 0);
                            } else if (this.hitFlag) {
                                this.flameSprites[note].draw(canvas, noteX, 225, 0);
                            } else {
                                this.dimNoteSprites[note].draw(canvas, noteX, 225, 0);
                            }
                        } else {
                            this.dimNoteSprites[note].draw(canvas, noteX, 225, 0);
                        }
                    } else if (n == 6) {
                        if (this.hitFlag) {
                            this.flameSprites[note].draw(canvas, noteX, 225, 0);
                        } else if (this.missFlag) {
                            this.noteSprites[note].draw(canvas, noteX, 225, 0);
                        } else {
                            this.hitSprites[0].draw(canvas, noteX, 225, 0);
                        }
                    } else {
                        this.emptySprites[0].draw(canvas, noteX, 225, 0);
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
                ((BaseCanvas) this).advanceValue(1, changeTime);
            ((BaseCanvas) this).readValues(readBuffer, 1, 0);

            int carID = readBuffer[0];
            this.baseSprites[0] = hoodSprites2[carID];

            if (drawEnabled &&
                    carID != selectedIndex) {
                selectedIndex = carID;
                dirtyFlags[2] = true;
            }

        } else {

            if (animate)
                ((BaseCanvas) this).advanceValue(3, changeTime);
            ((BaseCanvas) this).readValues(readBuffer, 3, 0);
            int var_index = readBuffer[0];
            this.altSprites[0] = iconSprites[var_index];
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
            int step = this.cursorX;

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
        this.cursorX = 0;
        if (this.restartPending) {
            this.restartPending = false;
            // A restart resumes scrolling at reduced speed. The slowdown is 3 while the timer is
            // at or above 1200, 2 from 600 to 1199, 1 below 600, and 0 once it has run out.
            this.boostTimer = 2400;

            this.scrollStopped = false;
        }
        if (this.scrollStopped == false) {
            this.slowdown = 0;
            if (this.practiceMode == false && (this.autoPlay == false || this.fallbackMode == true)) {
                if (this.boostTimer > 0) {
                    this.boostTimer = this.boostTimer - frameDelta;
                    this.slowdown = 3;
                    if (this.boostTimer < 600) {
                        this.slowdown = 1;
                    } else if (this.boostTimer < 1200) {
                        this.slowdown = 2;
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
                            int var_distance = 240 - (this.laneCenters[this.selectedLane] - this.baseOffset);
                            if (var_distance <= 0) {
                                this.scrollStopped = true;
                                this.centerLane = false;
                                this.selectedLane = -1;
                                // Returning here skips the offset update, so the view stays where
                                // the previous frame left it.
                                return;
                            }
                            if (var_distance < 30) {
                                this.slowdown = 2;
                            } else if (var_distance < 60) {
                                this.slowdown = 1;
                            }
                        }
                    }
                }
            }
            this.distanceFrac = this.distanceFrac + frameDelta;
            int platformSpeed = 0;
            if (this.bonusTimerLeft > 0) {
                platformSpeed = 2;
            }
            // frameDelta accumulates in distanceFrac and is consumed in whole units of 8. The
            // remainder is kept, so short frames are not lost.
            int var_frames = this.distanceFrac >> 3;  // Divide by 8
            this.distanceFrac = this.distanceFrac - (var_frames << 3);
            // Pixels per frame are 9 * (5 + bonus - slowdown) * units / 64. For example, 5 units
            // with no bonus and no slowdown give 225 >> 6 = 3; with the bonus they give 315 >> 6 =
            // 4.
            this.cursorX = 9 * (5 + platformSpeed - this.slowdown) * var_frames >> 6;
            // Scrolling advances at least 1 pixel every frame, even when fewer than 8 units have
            // built up.
            this.cursorX = Math.max(this.cursorX, 1);
            this.baseOffset = this.baseOffset - this.cursorX;
            // Wraps the scroll back into range. It adds the strip width minus 320 (the 240-pixel
            // view plus 80).
            if (this.baseOffset < 0) {
                this.baseOffset = this.baseOffset + (this.pixelWidth - 240 - 80);
            }
            ((BaseCanvas) this).setOffset(-this.baseOffset, -this.scrollY);
        }
    }
    
    private void paintScene(Graphics context, boolean var_background) {
        if (var_background) {
            ((BaseCanvas) this).drawBackground(context);
        }
        int item_index;
        for (item_index = this.objectCount - 1; item_index >= 0; item_index = item_index - 1) {
            int var_object = this.objectKinds[item_index];

            int obj_x;
            int obj_y;

            // frameRects holds 4 ints per object kind. Entry 0 is the horizontal offset used for
            // the visibility test, and entry 3 is the width.
            obj_x = this.objectX[item_index] + this.frameRects[var_object << 2];

            if (this.isVisible(obj_x, this.frameRects[(var_object << 2) + 3])) {
                obj_x = this.objectX[item_index] - this.baseOffset;
                obj_y = this.objectY[item_index] - this.scrollY;
                ((BaseCanvas) this).drawSprite(context, this.layerSprites, 24 + var_object, obj_x, obj_y, 0);
            }
        }
        int headX = this.frontX + (this.armPos - 18);
        int backX = this.bottomX + this.lapX + (this.reserved - 18);
        this.baseSprites[1].draw(context, headX, this.baseY + 2, 0);
        if (this.boostActive) {
            this.altSprites[1].draw(context, backX, this.bottomY + 2, 0);
        }
        int pointSide = 0;
        if (this.bonusTimerLeft != 0) {
            int spr_num = 2;
            // Patterns 0 to 8 pick baseSprites[2 + pattern] as the anchor for the bonus overlay;
            // any higher pattern uses baseSprites[2].
            if (currentPattern <= 8) {
                spr_num = 2 + currentPattern;
            }
            ((BaseCanvas) this).drawSprite(context, this.dashSprites, 15, headX + this.baseSprites[spr_num].offsetX, this.baseY + this.baseSprites[spr_num].offsetY, 0);
        }
        int headW = this.baseSprites[1].width;
        if (this.effectLevelA > 0) {
            ((BaseCanvas) this).drawSprite(context, this.altars, 13, this.frontOffsetX, this.baseY, 0);
        }
        // Level 3 adds a second copy drawn with transform 2, placed one head width to the right.
        if (this.effectLevelA == 3) {
            ((BaseCanvas) this).drawSprite(context, this.altars, 13, this.frontOffsetX + headW, this.baseY, 2);
        }
        ((BaseCanvas) this).drawSprite(context, this.baseSprites, 0, headX, this.baseY - bounceCount, 0);
        int wheel_index;
        for (wheel_index = 3; wheel_index >= 0; wheel_index = wheel_index - 1) {
            if (this.blinkFlags[wheel_index] == true) {
                // Front wheel flags 0 to 3 sit at quarter widths. For example, a width of 40
                // places them at 10, 20, 30 and 40.
                int wheelX = headX + ((wheel_index + 1) * headW >> 2);
                ((BaseCanvas) this).drawSprite(context, this.wheelSprites, 16 + wheel_index, wheelX, this.baseY, 0);
            }
        }
        if (this.boostActive) {
            int tailW = this.altSprites[1].width;
            if (this.effectLevelB > 0) {
                ((BaseCanvas) this).drawSprite(context, this.altars, 14, this.markerY, this.bottomY, 0);
            }
            if (this.effectLevelB == 3) {
                ((BaseCanvas) this).drawSprite(context, this.altars, 14, this.markerY + tailW, this.bottomY, 2);
            }
            ((BaseCanvas) this).drawSprite(context, this.altSprites, 2, backX, this.bottomY - this.holdCounter, 0);
            // Flags 4 to 7 belong to the rear body, which is drawn only while boostActive is set.
            for (wheel_index = 7; wheel_index >= 4; wheel_index = wheel_index - 1) {
                if (this.blinkFlags[wheel_index] == true) {
                    int wheelX = backX + ((wheel_index - 4 + 1) * tailW >> 2);
                    ((BaseCanvas) this).drawSprite(context, this.wheelSprites, 16 + wheel_index, wheelX, this.bottomY, 0);
                }
            }
        }
    }
    
    private void paintHud(Graphics context) {
        boolean isBonusScreen;
        int var_mult;

        isBonusScreen = this.screenState == 8 ? true : false;
        // needsRedraw repaints the whole bar below y 240. Otherwise each part repaints only when
        // its dirty flag is set, and that flag is cleared once the part is drawn.
        if (this.needsRedraw || this.engineDirty) {
            if (this.timedMode || this.fallbackMode) {
                ((BaseCanvas) this).drawSprite(context, this.bumpers, 7, 0, 240, 0);
                if (this.needsRedraw) {
                    this.bumpers[2].draw(context, 0, 240, 0);
                    this.bumpers[3].draw(context, 0, 240, 0);
                    this.bumpers[4].draw(context, 0, 240, 0);
                    this.bumpers[5].draw(context, 0, 240, 0);
                }
            } else {
                this.bumpers[0].draw(context, 0, 240, 0);
                ((BaseCanvas) this).drawSprite(context, this.bumpers, 7, 27, 267, 0);
                ((BaseCanvas) this).drawSprite(context, this.bumpers, 7, 28, 267, 2);
            }
            this.engineDirty = false;
        }
        if ((this.timedMode || this.fallbackMode) && (this.needsRedraw || this.bonusRedraw)) {
            int var_bum = (this.timedMode && this.cooldown > 0) ? 0 : 1;
            this.bumpers[var_bum].draw(context, 0, 240, 0);
            this.bonusRedraw = false;
        }
        if (this.needsRedraw || this.gearDirty) {
            this.hatchSprites[0].draw(context, 0, 240, 0);
            ((BaseCanvas) this).drawSprite(context, this.rampOverlays, 12, 56, 251, 0);
            this.gearDirty = false;
        }
        if (this.needsRedraw) {
            this.hatchSprites[1].draw(context, 0, 240, 0);
            this.hatchSprites[2].draw(context, 0, 240, 0);
            this.hatchSprites[3].draw(context, 0, 240, 0);
            this.hatchSprites[4].draw(context, 0, 240, 0);
            this.hatchSprites[5].draw(context, 0, 240, 0);
            this.hatchSprites[6].draw(context, 0, 240, 0);
            this.hatchSprites[7].draw(context, 0, 240, 0);
            this.hatchSprites[8].draw(context, 0, 240, 0);
            this.hatchSprites[9].draw(context, 0, 240, 0);
            context.setColor(0);
            int segCount = this.hatchSprites[1].width + this.hatchSprites[2].width +
                    this.hatchSprites[3].width + this.hatchSprites[4].width;
            int var_seg = 240 - segCount - this.hatchSprites[9].width;
            int var_text = 240 + this.hatchSprites[1].height;
            int var_text2 = 60 - this.hatchSprites[1].height - this.hatchSprites[5].height;
            context.fillRect(var_seg, var_text, segCount, var_text2);
            context.setColor(2960690);
            context.drawLine(var_seg, var_text + var_text2 - 2, var_seg + segCount - 2, var_text + var_text2 - 2);
            // The border color is the stage color at stageData[9..11] with each channel halved,
            // giving a darker shade.
            context.setColor((this.stageData[9] & 0xFF) >> 1, (this.stageData[10] & 0xFF) >> 1,
                    (this.stageData[11] & 0xFF) >> 1);
            context.drawLine(var_seg + 1, var_text + 1, var_seg + 1, var_text + var_text2 - 3);
            context.drawLine(var_seg + 2, 271, var_seg + segCount - 2, 271);
            if (isBonusScreen != false) {
                int var_cof = this.hatchSprites[5].height - this.hatchSprites[10].height >> 1;
                this.hatchSprites[10].draw(context, 240 - this.hatchSprites[10].width - var_cof, 300, 0);
            }
        }
        if (this.needsRedraw || this.repaintWheel) {


            int var_y;

            int slot_idx;
            // Draws 14 columns 10 pixels apart from x 94. The columns read bodyData as a ring of
            // 14 entries that starts at dustHead.
            for (slot_idx = 13; slot_idx >= 0; slot_idx = slot_idx - 1) {
                int var_i = 94 + slot_idx * 10;
                var_y = 252;
                int var_d = this.dustHead + slot_idx;
                if (var_d >= 14)
                    var_d = var_d - 14;
                // A column value from 1 to 5 lights that many cells from the bottom of the five.
                // For example, 3 lights rows 2, 3 and 4, since a row j lights when the value is at
                // least 5 - j.
                var_mult = this.bodyData[var_d];
                context.setColor(0);
                int j;
                for (j = 0; j < 5; j = j + 1) {
                    if (var_mult >= 5 - j) {
                        // var_d has already been read, so it is reused as the color offset. Rows 0
                        // to 4 take their RGB triples from stageData offsets 6, 9, 12, 15 and 18.
                        var_d = (j + 2) * 3;
                        context.setColor(this.stageData[var_d] & 0xFF, this.stageData[var_d + 1] & 0xFF,
                                this.stageData[var_d + 2] & 0xFF);
                    }
                    context.fillRect(var_i, var_y, 8, 3);
                    var_y = var_y + 4;
                }
                context.setColor(0);
                // Negative values light the cells below the five. A value of -1 lights the sixth
                // cell, and -2 lights both the sixth and the seventh.
                if (var_mult <= -1) {
                    context.setColor(this.stageData[21] & 0xFF, this.stageData[22] & 0xFF,
                            this.stageData[23] & 0xFF);
                }
                context.fillRect(var_i, var_y, 8, 3);
                context.setColor(0);
                if (var_mult <= -2) {
                    context.setColor(this.stageData[24] & 0xFF, this.stageData[25] & 0xFF,
                            this.stageData[26] & 0xFF);
                }
                context.fillRect(var_i, var_y + 4, 8, 3);
            }
            this.repaintWheel = false;
        }
        this.selectFont(0);
        // A message-only update clears the text row first. It redraws the border line when the
        // text height reaches down onto it.
        if (!this.needsRedraw && this.messageDirty) {
            context.setColor(0);
            context.fillRect(94, 279, 138, this.lineHeight);
            if (279 + this.lineHeight >= 300 - this.hatchSprites[5].height - 2) {
                int var_new = 300 - this.hatchSprites[5].height - 2;
                context.setColor(2960690);
                context.drawLine(94, var_new, 232, var_new);
            }
        }
        if ((this.needsRedraw || this.messageDirty) && this.statusText != null) {
            ((BaseCanvas) this).drawString(context, this.statusText, 94, 279, 20);
        }
        String strAviso = null;
        // As a Graphics anchor, 24 is RIGHT|TOP, so the counter text ends at x 232. The status
        // line uses 20, which is LEFT|TOP, and starts at x 94.
        if (this.fallbackMode == false || this.difficultyLevel == 3) {
            if ((this.needsRedraw || this.messageDirty) &&
                    (this.fallbackMode && this.autoPlay || this.autoRelease == false &&
                            (this.autoPlay || this.practiceMode)))

                strAviso = "" + ((BaseCanvas) this).getText(249) + this.bottomOffset;
            if (strAviso != null) {
                int var_ny2;
                if (this.needsRedraw == false && this.messageDirty == false) {
                    int strAviso_length = ((BaseCanvas) this).stringWidth(strAviso);
                    var_ny2 = 232 - strAviso_length;
                    context.setColor(0);
                    context.fillRect(var_ny2, 279, strAviso_length, this.lineHeight);
                    if (279 + this.lineHeight >= 300 - this.hatchSprites[5].height - 2) {
                        int var_bc = 300 - this.hatchSprites[5].height - 2;
                        context.setColor(2960690);
                        context.drawLine(var_ny2, var_bc, 232, var_bc);
                    }
                }
                int barWidth = 232;
                ((BaseCanvas) this).drawString(context, strAviso, barWidth, 279, 24);
            }
        }
        this.messageDirty = false;
    }
    
    private void paintGauge(Graphics context) {
        int gaugeWidth = this.bodySprites2[1].width;
        int var_temp = this.carStateA[3];
        // Gauge values are fixed point with 5 fraction bits. For example, a value of 3200 fills
        // 100 pixels upward from y 224.
        int engineFill = 1 * this.carStateA[3] >> 5;
        int boostFill = this.boostActive ? 1 * this.carStateB[3] >> 5 : 0;
        int fuelFill = (1 * this.bodyOffset >> 5) + this.bodySprites2[1].height;
        int var_step = 1 * this.carStateA[2] >> 5;
        int var_bid = this.bodySprites2[2].height;
        int halfProgress = this.progress_bar.height >> 1;
        int var_re = 1 + (gaugeWidth >> 1);
        int temp_height = 0;
        this.bodySprites2[0].draw(context, var_re, 224, 0);
        this.bodySprites2[2].draw(context, var_re, 224, 0);
        temp_height = temp_height + var_bid;
        // The filled height is never below the height of the bottom cap. Fuel counts toward it
        // only while not crashed and not boosting.
        int var_size = Math.max(var_bid, (this.boostActive ? Math.max(engineFill, boostFill) : engineFill) + halfProgress);
        int fillHeight = var_size;
        if (this.crashed == false && this.boostActive == false) {
            fillHeight = Math.max(var_size, fuelFill + halfProgress);
        }
        ((BaseCanvas) this).clipRect(context, 1, 224 - fillHeight, gaugeWidth, fillHeight - var_bid);
        int itemFill = this.bodySprites2[3].height;
        for (; temp_height < fillHeight; temp_height = temp_height + itemFill) {
            this.bodySprites2[3].draw(context, var_re, 224 - temp_height, 0);
        }
        ((BaseCanvas) this).resetClip(context);
        // The top cap is drawn only when the fuel level rises above both the engine and boost
        // levels.
        if (fillHeight > var_size) {
            this.bodySprites2[4].draw(context, var_re, 224 - fillHeight, 0);
        }
        // Markers are capped at maxEngineY minus half a bar, so they stay below the top piece
        // drawn at 224 - maxEngineY.
        int maxEngineY = Math.min(224 - this.bodySprites2[1].height, var_size);
        if (this.gameOver && this.cooldown > 0) {
            int offetFuelY = 1 * this.lastX >> 5;
            int offsetFuelX = 0;
            int turbo_step = Math.min(offetFuelY, maxEngineY - halfProgress);
            ((BaseCanvas) this).drawSprite(context, this.flameSprites, 11, var_re, 224 - turbo_step, 0);
        }
        int engine_step = Math.min(var_step, maxEngineY - halfProgress);
        ((BaseCanvas) this).drawSprite(context, this.flameSprites, 10, var_re, 224 - engine_step, 0);
        if (this.gameOver == false && this.fallbackMode == false && this.boostActive == false &&
                this.crashed == false)
            ((BaseCanvas) this).drawSprite(context, this.frameSprites, 9, gaugeWidth, 224 - fuelFill, 0);
        if (this.boostActive) {
            boostFill = Math.max(halfProgress, Math.min(boostFill, maxEngineY - halfProgress));
            this.b_progress.draw(context, var_re, 224 - Math.max(halfProgress, boostFill), 0);
        }
        // Bars are clamped between half their height and the cap, so they never sink below the
        // gauge base.
        engineFill = Math.max(halfProgress, Math.min(engineFill, maxEngineY - halfProgress));
        this.progress_bar.draw(context, var_re, 224 - Math.max(halfProgress, engineFill), 0);
        this.bodySprites2[1].draw(context, var_re, 224 - maxEngineY, 0);
        this.selectFont(0);
        if (this.boostActive) {
            var_temp = Math.max(var_temp, this.carStateB[3]);
        }
        // minWidth keeps the highest value seen so far, so splitCellIndex runs only when a new
        // maximum is reached.
        if (var_temp > this.minWidth) {
            this.minWidth = var_temp;
            this.splitCellIndex(this.minWidth);
        }
        StringBuffer speedStr = new StringBuffer();
        // The label takes the form cursorY'cursorX2" (for example 1'23") and is centered over the
        // gauge width.
        speedStr.append(this.cursorY).append("'").append(this.cursorX2).append("\"");
        int textX = var_re - (gaugeWidth >> 1) + (gaugeWidth - ((BaseCanvas) this).stringWidth(speedStr.toString()) >> 1) + 2;
        ((BaseCanvas) this).drawString(context, speedStr.toString(), textX, 224 - maxEngineY - 5, 0x44);
        if (this.bonusEnabled != false && this.gameOver != false && this.introScroll == false &&
                this.carStateA[2] <= this.badLimit)
            ((BaseCanvas) this).drawSprite(context, this.frameSprites, 8, gaugeWidth, 224, 0);
    }
    
    private void paintCabin(Graphics context) {
        int baseX = 5;
        int baseY = 5;
        int var_fuel = 1;
        int itemWidth = this.hoodSprites[0].width;
        int temp_width = this.hoodSprites[0].height;
        // Draws one icon for each unused unit. Nothing is drawn when usedCount is at or above
        // boardSize.
        int engineSize = this.boardSize - this.usedCount;
        int i;
        for (i = 0; i < engineSize; i = i + 1) {
            // An icon whose left edge would be past x 120 starts a new row. Rows are spaced by the
            // icon height plus 2 pixels, and icons within a row are 1 pixel apart.
            if (baseX > 120) {
                baseX = 5;
                baseY += temp_width + 2;
            }
            this.hoodSprites[0].draw(context, baseX, baseY, 0);
            baseX += itemWidth + var_fuel;
        }
    }

}
