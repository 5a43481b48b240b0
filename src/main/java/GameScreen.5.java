import java.util.Random;

public final class GameScreen extends BaseCanvas {

    private GameContext app;
    private static int frameDelta;
    private Random random;
    private static boolean keyUp;
    private static boolean downHeld;
    private static boolean keyPrev;
    private static boolean downHeld2;
    private static boolean busyA;
    private Sprite[] baseSprites;
    private Sprite[] altSprites;
    private Sprite[] iconSprites;
    private Sprite[] cueSprites;
    private Sprite[] hoodSprites2;
    private Sprite[] altars;
    private Sprite cursor;
    private static int currentPattern;
    private static int baseLevel;
    private static boolean autoRepeat;
    private static int frontX;
    private static int baseY;
    private static int bounceCount;
    private int leverPos;
    private int comboStep;
    private static int lastKey;
    private static int bottomX;
    private static int bottomY;
    private static int holdCounter;
    private int armPos;
    private int animFrame2;
    public short[] cellIndices;
    public short[] colorsC;
    private boolean autoPlay;
    private boolean fallbackMode;
    private int score;
    private int bonusCombo;
    private int blinkIndex;
    private boolean bonusActive;
    private boolean gameOver;
    private boolean flagOn;
    private int delayMillis;
    private int cooldown;
    /** 消息状态计时器 */
    public int messageTimer;
    public int frontOffsetX;
    public int markerY;
    private int startOffset;
    private byte difficulty2;
    private byte effectLevelA;
    private byte effectLevelB;
    private boolean bannerShown;
    private boolean missed;
    private byte[] beatMap = new byte[12];
    private int beatIndex;
    private int beatCount;
    private int bestRun;
    private String statusText;
    private boolean messageDirty;
    private int bodyOffset;
    private int bonusTimer;
    public boolean autoPlay2;
    public boolean autoPlayActive;
    public boolean engineDirty;
    public boolean bonusRedraw;
    /** 动画坐标数组 */
    public int[] boardCoords;
    /** 脏标记数组（标记需要重绘的区域） */
    public boolean[] dirtyFlags;
    /** 是否允许绘制 */
    public boolean drawEnabled;
    public int[] patternTable;
    public int[] hookPoint;
    public int speedScale;
    public byte lastRating;
    public int lastX;
    public int heightStep1 = 192;
    public int goodLimit = 384;
    public int heightStep3 = 576;
    public int badLimit = 768;
    public boolean holdActive;
    public byte currentBeat;
    /** 当前命中类型标识 (0=无, 1-4=评级) */
    public byte hitFlag;
    private boolean crashing;
    private int difficultyLevel;
    public static int[] frontFrameBuffer = new int[4];
    public static int[] panelRectSaved = new int[4];
    public int heightGain;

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
            setElementFrame(7, 0x1405, blinkIndex);
            engineDirty = true;
        } else if (blinkIndex >= 1 && blinkIndex <= 4) {
            // 层级未变，继续播放动画
            animateElement(7, frameDelta);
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
        boolean blocked = flagOn
                || (fallbackMode && difficultyLevel != 3);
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
                    && (keyPrev || downHeld2 || keyUp || downHeld || busyA);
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

            awardLevel = Math.max(difficulty2, baseLevel);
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
                    setElementFrame(11, 0x1403, 1);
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
                    if (leverSide && autoPlay2 && autoPlayActive
                            && triggerY <= badLimit) {
                        hitRating = 4;
                    }
                    showRating(hitRating);
                    animState[7] -= 3;
                    playEffect(1, 6);
                } else {
                    // A lower height at the press rates better. Above badLimit (768) the rating is
                    // 0, and a 0 rating costs one charge instead of two.
                    if (triggerY <= heightStep1) {
                        hitRating = 4;
                    } else if (triggerY <= goodLimit) {
                        hitRating = 3;
                    } else if (triggerY <= heightStep3) {
                        hitRating = 2;
                    } else if (triggerY <= badLimit) {
                        hitRating = 1;
                    }
                    if (leverSide && autoPlay2 && autoPlayActive
                            && triggerY <= badLimit) {
                        hitRating = 4;
                    }
                    if (leverSide) {
                        showRating(hitRating);
                        lastRating = (byte) hitRating;
                        if (leverPressed == 0 && hitRating <= 0) {
                            setMessage(getText(144));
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
                        playEffect(1, 6);
                        animState[6] = 0;
                    } else {
                        animState[7]--;
                        playEffect(1, 5);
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
                    if (leverSide && autoPlay2 && autoPlayActive) {
                        animState[5] += animState[6];
                        animState[4] = animState[5];
                        animState[6] = 1;
                    }
                    // -1 in animState[6] blocks the non-lever side's trigger, which needs a
                    // positive value.
                    if (animState[7] <= 0 || flagOn
                            || fallbackMode && (crashing || difficultyLevel != 3)) {
                        animState[6] = -1;
                    }
                    if (animState[4] > 0) {
                        playEffect(1, 5);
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
                    if (armPos != animFrame2) {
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
                    setElementFrame(13, 0x1400, 1);
                    if (animState[5] > 600) {
                        effectLevelA = 3;
                    }
                } else if (animState[8] > 1700) {
                    effectLevelA = 1;
                    setElementFrame(13, 0x1400, 0);
                }
                if (drawEnabled && effectLevelA > 0) {
                    computeBounds(altars, 13, frontOffsetX, baseY, 0,
                            frontFrameBuffer);
                    if (effectLevelA == 3) {
                        computeBounds(altars, 13, frontOffsetX
                                + baseSprites[1].width, baseY, 2,
                                panelRectSaved);
                        unionRect(frontFrameBuffer, 0, panelRectSaved, 0);
                    }

                    System.arraycopy(frontFrameBuffer, 0, boardCoords, 12, 4);
                    dirtyFlags[3] = true;
                }
            } else {
                holdCounter = 0;
                markerY = bottomX + (armPos - 18);
                if (animState[8] > 3000) {
                    effectLevelB = 2;
                    setElementFrame(14, 0x1400, 1);
                    if (animState[5] > 600) {
                        effectLevelB = 3;
                    }
                } else if (animState[8] > 1700) {
                    effectLevelB = 1;
                    setElementFrame(14, 0x1400, 0);
                }
                if (drawEnabled && effectLevelB > 0) {
                    computeBounds(altars, 14, markerY, bottomY, 0,
                            frontFrameBuffer);
                    if (effectLevelB == 3) {
                        computeBounds(altars, 14, markerY
                                + altSprites[1].width, bottomY, 2,
                                panelRectSaved);
                        unionRect(frontFrameBuffer, 0, panelRectSaved, 0);
                    }
                    System.arraycopy(frontFrameBuffer, 0, boardCoords, 20, 4);
                    dirtyFlags[5] = true;
                }
            }
            if (animState[5] > 600) {
                if (leverSide) {
                    comboStep = (18 * randomInt(3)) >> 3;
                } else {
                    animFrame2 = (18 * randomInt(3)) >> 3;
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
                startOffset = randomInt(3);
                if (randomInt(7 - (difficulty2 >> 1)) == 0) {
                    startOffset = 1;
                } else if (difficulty2 < 3) {
                    startOffset += randomInt(3 - difficulty2);
                } else if (difficulty2 < 1) {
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
            animateElement(yOffset, frameDelta);
        }
        if (drawEnabled && dirtyFlags[rectSlot]) {
            if (leverSide) {
                // A cached entry whose width slot is 0 counts as not yet measured. Its bounds are
                // then taken from the sprite at the base position and stored, so later frames only
                // copy them.
                if (animData[(normalizedState << 2) + 2] == 0) {
                    computeBounds(baseSprites, 0, frontX, baseY, 0,
                            frontFrameBuffer);
                    System.arraycopy(frontFrameBuffer, 0, animData,
                            normalizedState << 2, 4);
                } else {
                    System.arraycopy(animData, normalizedState << 2,
                            frontFrameBuffer, 0, 4);
                }
                frontFrameBuffer[0] += leverPos - 18;
                frontFrameBuffer[1] -= bounceCount;
                unionRect(boardCoords, rectSlot << 2, frontFrameBuffer, 0);
            } else {
                if (animData[(normalizedState << 2) + 2] == 0) {
                    computeBounds(altSprites, 2, bottomX, bottomY, 0,
                            frontFrameBuffer);
                    System.arraycopy(frontFrameBuffer, 0, animData,
                            normalizedState << 2, 4);
                } else {
                    System.arraycopy(animData, normalizedState << 2,
                            frontFrameBuffer, 0, 4);
                }
                frontFrameBuffer[0] += armPos - 18;
                frontFrameBuffer[1] -= holdCounter;
                unionRect(boardCoords, rectSlot << 2, frontFrameBuffer, 0);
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
                    int n = Math.min(randomInt(2 >> (bonusTimer >> 4)), 2);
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
                    int chance = randomInt((3 * bonusTimer) >> 6);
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
            if (autoPlay) {
                int curBeat = lastKey;
                byte prevBeat = -1;
                // Draw keys until trackBits yields a pattern different from lastKey, so every
                // generated beat asks for a change of pattern.
                while (true) {
                    if (curBeat != lastKey) {
                        break;
                    }
                    prevBeat = (byte) randomInt(2);
                    curBeat = trackBits(lastKey, prevBeat, false);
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
                    if (autoPlay) {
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
                        setMessage(getText(145));
                        messageTimer = 750;
                        bodyOffset++;
                        playEffect(1, 5);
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
                    nextPattern = trackBits(currentPattern, curBeat, true);
                    if (autoPlay) {
                        bannerShown = curBeat == beatMap[beatIndex];
                    } else {
                        bannerShown = nextPattern != currentPattern;
                        beatMap[beatIndex] = curBeat;
                    }

                    missed = !bannerShown;
                    if (autoPlay2 && autoPlayActive) {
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
                        if (autoPlay2 && autoPlayActive) {
                            hitRating = 4;
                        }

                        bonusCombo += hitRating;
                        bonusTimer++;
                        showRating(hitRating);
                        playEffect(1, 4);
                        if (bonusTimer > bestRun) {
                            bestRun = bonusTimer;
                        }
                    } else {
                        // Wrong key on a beat costs 512 and a key on an empty slot costs 256. The
                        // score never drops below 0.
                        setMessage(getText(146));
                        messageTimer = 750;
                        nextPattern = currentPattern;
                        bodyOffset++;
                        playEffect(1, 5);
                        score -= 512;
                        if (score < 0) {
                            score = 0;
                        }
                    }
                } else {
                    nextPattern = currentPattern;
                    missed = true;
                    setMessage(getText(144));
                    messageTimer = 750;
                    bodyOffset++;
                    score -= 256;
                    if (score < 0) {
                        score = 0;
                    }
                }

                if (missed) {
                    hitFlag = 0;
                    setElementFrame(9, 0x1402, hitFlag);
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
                    setElementFrame(9, 0x1402, hitFlag);
                }
            }
            if (nextPattern >= 0) {
                setLane(true, true, nextPattern);
                return;
            }
            resetLane(true, true);
            if (!animateElement(0, frameDelta)) {
                if (autoRepeat) {
                    setLane(true, false, currentPattern);
                }
            }
        } else {
            delayMillis -= frameDelta;
            if (hitFlag != 0) {
                hitFlag = 0;
                setElementFrame(9, 0x1402, hitFlag);
            }
            // Countdown finished: enter the beat phase with the 1950 ms input cooldown and six
            // empty lead-in slots.
            if (delayMillis <= 0) {
                gameOver = true;
                statusText = null;
                messageDirty = true;
                setMessage(getText(234));
                bannerShown = false;
                missed = false;
                bonusTimer = 0;
                cooldown = 1950;
                resetBeats();
                delayMillis = 650;
                holdActive = false;
                currentBeat = -1;
            }
            resetLane(true, true);
            animateElement(0, frameDelta);
        }
    }
}
