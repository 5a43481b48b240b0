import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {

    private GameData data;
    private static int frameDelta;
    private Random random;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private Sprite[] baseOverlays;
    private Sprite[] altSprites;
    private Sprite[] bodySprites;
    private Sprite[] flameSprites;
    private Sprite[] buttonSprites;
    private Sprite[] frontSprites;
    private Sprite[] frontWheelSprites;
    private Sprite[] doors;
    private Sprite[] frameSprites;
    private Sprite[] exits;
    private Sprite[] bumpers;
    private static int currentPattern;
    private static int partLevelTwo;
    private int leverPos;
    private int leverTarget;
    private int leverFraction;
    private static int lastKey;
    private static int altSpriteX;
    private static int altSpriteY;
    private int armPos;
    private int animFrame2;
    private int armFraction;
    public short[] primaryTable;
    public short[] secondaryTable;
    private boolean boostActive;
    private boolean infiniteTrack;
    private boolean bonusEnabled;
    private boolean autoPlay;
    private boolean forcedSpeed;
    private boolean fallbackMode;
    private boolean spritesBuilt;
    private boolean challengeMode;
    private boolean repaintWheel;
    private byte[] dustPattern;
    private byte[] bodyData;
    private int dustHead;
    private int dustPhase;
    private int bitPos;
    private int score;
    private int throttle;
    private int bonusTimerLeft;
    private int gearLevel;
    private int blinkIndex;
    private boolean countdownDone;
    private boolean raceOver;
    private int countdown;
    private int jumpTimer;
    public String message;
    public String messageLine2;
    public int messageTimer;
    public boolean twoLineMessage;
    public boolean[] animFrames;
    private int[] playerTrack = new int[9];
    private int[] rivalTrack = new int[9];
    private int rivalSkill;
    private byte difficulty;
    private int finishDistance;
    private String pendingText;
    private boolean started;
    private int bonusTimer;
    private int levelNumber;
    private int screenState;
    public boolean bonusArmed;
    public boolean bonusHit;
    public int titleWidth;
    public boolean gearDirty;
    public boolean engineDirty;
    public boolean jumpDone;
    /**
     * Rectangles are stored as four ints (x, y, w, h). Slot 0 is the level label and slot 1 the
     * message; slot 4 is the ball in boost mode. Object slots start at dirtyFlags.length -
     * spriteKinds.length.
     */
    public int[] boardCoords;
    public int[] bonusRect;
    public int[] lineList;
    public byte[] spriteKinds;
    public boolean[] dirtyFlags;
    public boolean dirtyTracking;
    public int selectedRect;
    public int[] ballRects;
    public boolean bouncing;
    public int speedStep;
    public byte ratingLevel;
    public int ratingCounter;
    private boolean boosting;
    private int currentItem;
    public int bounceLevel;
    public boolean messageExpired;
    public boolean playerWon;
    public byte winCount;
    private boolean forceFlip;
    public String titleText;
    public static int lineHeight;
    private int baseOffset;
    private int cameraY;
    public boolean[] partVisible;
    public Sprite[] layerSprites;
    public byte[] objectKinds;
    public int[] objectX;
    public int[] objectY;
    public int[] frameRects;
    public int objectCount;
    public boolean flipped;
    /**
     * Shared four-int scratch rectangle, overwritten by showMessage, updateSpriteRects and
     * buildSprites.
     */
    public static int[] frontFrameBuffer = new int[4];

    /** Показывает сообщение; в меню слишком длинный текст разбивается на две строки. */
    private void showMessage(String text) {
        if (screenState == 8) {
            setFont(48);
        }
        int hadNoMessage = message == null ? 1 : 0;
        boolean sameText = false;
        if (screenState == 8 && dirtyTracking) {
            if (hadNoMessage == 0) {
                sameText = message.equals(text);
            }
            // Keeps the old message rectangle so that it can be merged with the new one below. The
            // redraw then clears the old text as well as drawing the new.
            System.arraycopy(boardCoords, 4, frontFrameBuffer, 0, 4);
        }
        twoLineMessage = false;
        int inMenu = screenState == 8 ? 1 : 0;
        if (text != null && inMenu != 0 && textWidth(text) > 216) {
            int split = text.lastIndexOf(32);
            text.length();
            int i2 = 0;
            message = null;
            messageLine2 = null;
            if (split > 0) {
                twoLineMessage = true;
                message = text.substring(0, split);
                messageLine2 = text.substring(split + 1);
            }
            // The index found in message is also valid in text, because message is always a prefix
            // of text. The loop stops when no space is left, so a line may still be wider than
            // 216.
            while (split > 0 && (textWidth(messageLine2) > 216 || textWidth(message) > 216)) {
                twoLineMessage = true;
                if ((split = message.lastIndexOf(32)) > 0) {
                    message = text.substring(0, split);
                    messageLine2 = text.substring(split + 1);
                }
            }
            if (!twoLineMessage) {
                message = text;
            }
        } else {
            message = text;
        }
        if (screenState == 8 && dirtyTracking) {
            int changed = hadNoMessage == 0 && sameText ? 0 : 1;
            if (text == null) {
                dirtyFlags[1] = true;
            } else if (changed != 0) {
                int max;
                if (twoLineMessage) {
                    max = Math.max(textWidth(message), textWidth(messageLine2));
                    boardCoords[7] = (lineHeight << 1) + 4;
                } else {
                    max = textWidth(message);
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
        if (screenState == 8 && dirtyTracking) {
            setFont(48);
            int width = 0;
            if (message != null) {
                if (twoLineMessage) {
                    width = Math.max(textWidth(message), textWidth(messageLine2));
                    boardCoords[7] = (lineHeight << 1) + 4;
                } else {
                    width = textWidth(message);
                    boardCoords[7] = lineHeight + 4;
                }
                width += 10;
            }
            // With no message the width is 0, which gives an empty box at x 120.
            boardCoords[4] = 240 - width >> 1;
            boardCoords[6] = width;
        }
        if (messageTimer > 0) {
            messageTimer -= frameDelta;
            if (messageTimer <= 0) {
                messageTimer = 0;
                message = null;
                if (screenState == 8 && dirtyTracking) {
                    dirtyFlags[1] = true;
                }
                if (screenState == 3) {
                    messageExpired = true;
                }
            }
        }
    }

    private void setTitle(String title) {
        setFont(16);
        titleText = title.toUpperCase();
        // The title box is 40 px narrower than the text but never under 60 px.
        titleWidth = textWidth(titleText) - 40;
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
        setFont(16);
        drawString(graphics, titleText, 120, 15, 17);
    }

    private void updateSpriteRects() {
        int count = 0;
        int offset = 0;
        int i2 = 0;
        if (dirtyTracking) {
            count = spriteKinds.length;
            offset = dirtyFlags.length - count;
            if (flipped) {
                for (int k = count - 1; k >= 0; k--) {
                    byte kind = spriteKinds[k];
                    getSpriteBounds(layerSprites, 24 + kind, objectX[lineList[k]] - baseOffset, objectY[lineList[k]] - cameraY, 0, frontFrameBuffer);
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
        if ((flip = (boosting || !fallbackMode && raceOver) && playerWon || gearLevel == 7 || forceFlip) == flipped) {
            // This first pass stores the bounds for the current flip state. When the state
            // changes, the second pass merges them with the new bounds so the redraw covers both
            // frames.
            for (int part = 5; part >= 0; part--) {
                if (partVisible[part]) {
                    advanceAnimation(24 + part, frameDelta);
                }
            }
            changedGlobal = flipped;
        } else {
            flipped = flip;
            for (int part = 5; part >= 0; part--) {
                if (partVisible[part]) {
                    // Each part has a normal and a flipped frame: part 3 flipped uses frame 7.
                    setAnimation(24 + part, 4096, 0 + (part << 1) + (flipped ? 1 : 0));
                }
            }
            changedGlobal = true;
        }
        if (dirtyTracking && changedGlobal) {
            if (flipped) {
                for (int k = count - 1; k >= 0; k--) {
                    byte kind = spriteKinds[k];
                    getSpriteBounds(layerSprites, 24 + kind, objectX[lineList[k]] - baseOffset, objectY[lineList[k]] - cameraY, 0, frontFrameBuffer);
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
        if (!bonusEnabled && !fallbackMode) {
            if (throttle > 80) {
                throttle = 80;
            }
            int frame = throttle >> 3;
            if (bonusTimerLeft > 0) {
                // This is bonusTimerLeft >> 10, so 2048 gives frame 2. The throttle is clamped to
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
        boolean should_extend;
        int offset;
        int i;

        // Left uses slots 0 to 3 (animations 16 to 19), right uses 4 to 7 (20 to 23).
        offset = left ? 0 : 4;

        if (left) {
            should_extend = currentPattern == 6;
        } else {
            should_extend = lastKey == 6;
        }

        for (i = 3; i >= 0; i--) {
            if (should_extend) {
                // A finished or idle slot restarts only when nextRandomBits(3) returns 0;
                // otherwise it stays idle. When not extending, running animations are left to
                // finish and nothing restarts.
                if ((animFrames[offset + i] && !advanceAnimation(16 + offset + i, frameDelta)) || animFrames[offset + i] == false) {
                    if (nextRandomBits(3) == 0) {
                        setAnimation(16 + offset + i, 5128, 0);
                        animFrames[offset + i] = true;
                    } else {
                        animFrames[offset + i] = false;
                    }
                }
            } else {
                if (animFrames[offset + i] && !advanceAnimation(16 + offset + i, frameDelta)) {
                    animFrames[offset + i] = false;
                }
            }
        }
    }

    private void updateLever(boolean left, int i1) {
        int i2;
        int i3;
        int i4;

        if (left) {
            if (leverPos != leverTarget) {
                i2 = leverTarget - leverPos;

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
                        leverTarget = nextRandomBits(2) * 18 >> 3;
                    } else {
                        leverTarget = nextRandomBits(3) * 18 >> 3;
                    }
                }
            }
        } else {
            if (armPos == animFrame2) {
                if (nextRandomBits(5) == 0) {
                    if (bonusTimerLeft > 0) {
                        // Here r+4 is scaled, so 4 gives 9 and 7 gives 15. With the bonus active,
                        // the arm aims for the upper part of the range.
                        animFrame2 = (nextRandomBits(2) + 4) * 18 >> 3;
                    } else {
                        animFrame2 = nextRandomBits(3) * 18 >> 3;
                    }
                }
            } else {
                i2 = animFrame2 - armPos;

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

        if ((autoPlay && !boostActive) || forcedSpeed) {
            // Normal speed is 1.25x: delta 40 gives 50. In the other mode, delta 40 with
            // bounceLevel 3 and bonusTimer 8 gives 40 + 2*(3+2) = 50.
            a = delta + (frameDelta >> 4) * (bounceLevel + (bonusTimer >> 2));
        } else {
            a = delta + (delta >> 2);
        }

        dustPhase += a;

        // The phase is spent in bitPos units, one shift per unit. Each shift writes the head of
        // dustPattern into the 14-entry ring bodyData, moving backward from 13 to 0 and wrapping.
        // The pattern then slides left and refills with zeros, so after six shifts only zeros are
        // written.
        while (dustPhase >= bitPos) {
            dustPhase -= bitPos;

            dustHead--;
            if (dustHead < 0) {
                dustHead = 13;
            }

            bodyData[dustHead] = dustPattern[0];

            System.arraycopy(dustPattern, 1, dustPattern, 0, 5);

            dustPattern[5] = 0;

            repaintWheel = true;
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
            if (isOnScreen(objectX[i2] + frameRects[kind << 2], frameRects[(kind << 2) + 3])) {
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

        setFont(48);
        int width = textWidth(new StringBuffer().append(getText(155)).append(levelNumber).toString()) + 10;
        boardCoords[0] = 240 - width;
        boardCoords[1] = 3;
        boardCoords[2] = width;
        boardCoords[3] = lineHeight + 4;

        if (message != null) {
            int messageWidth = textWidth(message);
            boardCoords[4] = 240 - messageWidth >> 1;
            boardCoords[6] = messageWidth;
        }
        boardCoords[5] = 54;
        boardCoords[7] = lineHeight + 4;

        if (boostActive) {
            ballRects = new int[36];
            getSpriteBounds(altSprites, 2, altSpriteX, altSpriteY, 0, frontFrameBuffer);
            System.arraycopy(frontFrameBuffer, 0, ballRects, 0, 4);
            System.arraycopy(ballRects, 0, boardCoords, 16, 4);
            boardCoords[16] += armPos - 18;
        }

        selectedRect = -1;
        if (challengeMode) {
            bonusRect = new int[4];
            getSpriteBounds(bumpers, 8, frameSprites[1].width, 224, 0, bonusRect);
        }

        // Tracking is switched on only after every array has been sized consistently.
        dirtyTracking = true;
        spritesBuilt = true;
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
        if (fallbackMode && (stat == 3092 || stat == 3093)) {
            refreshAnimation(true, true);
        }

        if (!countdownDone) {
            advanceAnimation(0, frameDelta);

            if (!boostActive) {
                if (countdown >= 1976) {
                    if (countdown >= 3000) {
                        finishDistance = 0;
                    } else {
                        // As countdown falls from 3000 to 1976 (1024 ms), the finish distance
                        // grows linearly from 0 to trackLength*48. With trackLength 10 and
                        // countdown 2488: (1024-512)*480>>10 = 240.
                        finishDistance = (1024 - (countdown - 1976)) * (trackLength * 48) >> 10;
                    }
                } else {
                    finishDistance = trackLength * 48;
                }
            } else {
                advanceAnimation(2, frameDelta);
            }

            // This equality holds only on a frame where countdown is exactly 3000. Frame 21 then
            // plays once and falls back to 20.
            if (countdown == 3000) {
                blinkIndex = 21;
                setAnimation(7, 5125, blinkIndex);
                engineDirty = true;
            } else if (blinkIndex == 21) {
                if (!advanceAnimation(7, frameDelta)) {
                    blinkIndex = 20;
                    setAnimation(7, 5125, blinkIndex);
                }
                engineDirty = true;
            }

            countdown -= frameDelta;
            if (countdown <= 0) {
                countdownDone = true;
                bouncing = false;
                pendingText = null;
                started = true;
                selectAnimation(true, 19);
                if (boostActive) {
                    selectAnimation(false, 19);
                    // (2 - (difficulty>>1)) << 2 plus a random part: difficulty 0 gives 8+r,
                    // difficulty 2 gives 4+r, difficulty 4 gives r.
                    rivalSkill = (2 - (difficulty >> 1) << 2) + nextRandomBits(3);
                }
                // buildSprites must run before showMessage: it sets up boardCoords and dirtyFlags
                // and turns dirtyTracking on, so the start message's rectangle is written into the
                // new arrays and marked for redraw.
                buildSprites();
                showMessage(getText(234));
                jumpTimer = 0;
                // For example, playerTrack[7] 50 gives 800/20 = 40.
                speedStep = (playerTrack[7] << 4) / 20;

                if (blinkIndex != 20) {
                    blinkIndex = 20;
                    setAnimation(7, 5125, blinkIndex);
                    engineDirty = true;
                    return;
                }
            }
        } else if (!raceOver) {
            if (jumpTimer > 0) {
                jumpTimer -= frameDelta;
                if (jumpTimer <= 0) {
                    jumpTimer = 0;
                    jumpDone = true;
                }
                advanceAnimation(11, frameDelta);
            }
            // Any key press starts the run, and a later press does not restart it while bouncing
            // is set.
            if (!bouncing && (firePressed || leftPressed || rightPressed || upPressed || downPressed)) {
                bouncing = true;
                jumpTimer = 400;

                ratingLevel = 1;
                playSound(1, 6);

                if (bonusArmed && bonusHit) {
                    ratingLevel = 4;
                }

                ratingCounter = 0;
                setAnimation(11, 5123, 1);

                showRating(ratingLevel);
            }
            if (!boostActive) {
                if (bouncing) {
                    updateTrack(playerTrack, true);
                }
                updateMultiplier(playerTrack[7] << 4);
                if (playerTrack[6] < 0) {
                    showMessage(getText(315));
                    playerWon = false;
                    raceOver = true;
                } else if (!infiniteTrack && playerTrack[3] >= finishDistance) {
                    showMessage(getText(152));
                    messageTimer = 3000;
                    playerWon = true;
                    raceOver = true;
                }
            } else {
                int playerPos = playerTrack[3];
                int rivalPos = rivalTrack[3];
                // The race ends once a track whose index 6 is negative is behind, or both are. At
                // equal positions the player loses.
                if ((playerTrack[6] < 0 && rivalTrack[6] < 0) || (playerPos > rivalPos && rivalTrack[6] < 0) || (rivalPos > playerPos && playerTrack[6] < 0)) {
                    playerWon = playerPos > rivalPos;
                    showMessage(getText(playerWon ? 232 : 233));
                    messageTimer = 3000;
                    raceOver = true;
                } else {
                    int wasAhead = playerPos > rivalPos ? 1 : 0;
                    if (bouncing) {
                        updateTrack(playerTrack, true);
                    }
                    updateMultiplier(playerTrack[7] << 4);
                    updateTrack(rivalTrack, false);
                    // A tie counts as not ahead. Text 340 is shown when the player loses the lead
                    // and 339 when the player takes it.
                    if (wasAhead != (playerTrack[3] > rivalTrack[3] ? 1 : 0)) {
                        if (wasAhead != 0) {
                            showMessage(getText(340));
                        } else {
                            showMessage(getText(339));
                        }
                    }
                }
            }
            if (raceOver) {
                // Stops per-rectangle redraw tracking once the race is decided.
                dirtyTracking = false;
                jumpTimer = 0;
                jumpDone = true;
                // Counts up only while the low two bits are below 3, so from 0 it stops at 3.
                if (challengeMode && playerWon && (winCount & 3) < 3) {
                    winCount++;
                }
            }
        }
    }
}
