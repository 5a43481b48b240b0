import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    private static final int LANE_NONE = -1;
    private static final int LANE_CENTER = 0;

    // Values that setLane ignores.
    private static final int BEAT_A = 28;
    private static final int BEAT_B = 27;

    /** Extra note, only reachable when transitionNote is allowed to use it. */
    private static final int BEAT_HUE = 18;

    private AppRegistry game;
    /** Milliseconds elapsed since the previous frame. */
    private static int frameDelta;
    private Random random;

    // -------- input --------
    private static boolean keyUp;
    private static boolean downHeld;
    private static boolean keyPrev;
    private static boolean downHeld2;
    private static boolean busyA;
    private static boolean flagR;
    private static boolean keyHold;

    // -------- resources --------
    private Sprite[] baseOverlays;
    private Sprite[] iconSprites;
    private Sprite[] cursorSprites;
    private Sprite[] bumpers;
    private Sprite[] rampOverlays;

    // -------- modes / state --------
    private static int currentPattern;
    private static int partLevelTwo;
    private static int baseLevel;
    private static boolean autoRepeat;
    private static int bounceCount;
    private int comboStep;
    private static int lastKey;
    private static boolean rearPending;
    private static int bottomX;
    private static int holdCounter;
    private int animFrame2;

    public int carCount;
    public short[] cellIndices;

    public short[] angles;
    public short[] colorsC;
    public boolean[] bankLoaded;

    // -------- enable flags --------
    private boolean autoRelease;
    private boolean flagZ;
    private boolean boostActive;
    private boolean flagAc;
    private boolean autoPlay;
    private boolean fallbackMode;
    private boolean needsRedraw;
    private boolean bonusEnabled;

    private int bitPos;
    private int bonusCombo;

    /** Remaining bonus time; negative while the closing animation plays. */
    private int bonusTimerLeft;
    private int blinkIndex;
    private boolean flagAl;
    private boolean bonusActive;
    private boolean gameOver;
    private boolean flagOn;

    private int delayMillis;
    private int cooldown;
    public String titleText;

    public int messageTimer;
    private int[] carStateA = new int[9];
    private int[] carStateB = new int[9];
    private byte difficulty2;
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

    // Generated pattern: the notes and the step that reaches each of them.
    private byte[] noteDurations;
    private byte[] hintSequence;

    private int bonusTimer;

    public boolean autoPlay2;

    public boolean autoPlayActive;
    public int cursorX2;
    public int cursorY;

    public boolean engineDirty;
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
    public int speedModifier;
    public int lapX;
    public int lapY;

    public int minWidth;
    private int currentItem;

    public int hoodType;
    public int boardSize;
    public int bottomOffset;
    public int bounceLevel;
    public boolean isNight;
    public byte comboMask;
    private int baseOffset;
    public int selectedLane;
    public int[] laneCenters;

    // Bonus mode: starts once the combo reaches 80 and lasts in proportion to the combo.
    private void updateBonusTimer() {
        if (bonusTimerLeft > 0) {
            if (!advanceAnimation(15, frameDelta)) {
                setAnimationState(15, 0x1401, 0);
            }
            // Counts down only while boostActive is off or the player is entering steps.
            if (!boostActive || hintType == 4) {
                bonusTimerLeft -= frameDelta;
            }
            if (bonusTimerLeft <= 0) {
                setAnimationState(15, 0x1401, 2);
                // With -1, the following frames take the closing branch below until animation 15
                // ends.
                bonusTimerLeft = -1;
                bonusCombo = 0;
                needsRedraw = true;
            }
            return;
        } else if (bonusTimerLeft < 0) {
            // Wait for the closing animation to finish.
            if (!advanceAnimation(15, frameDelta)) {
                bonusTimerLeft = 0;
            }
            return;
        } else if (bonusCombo >= 80) {
            // Bonus time is 128 ms per combo point, so a combo of 80 gives 10240 ms.
            bonusTimerLeft = bonusCombo << 7;
            comboStep = 0;
            animFrame2 = 18;
            hasJoker = true;
            addScore(1, 7);
            setAnimationState(15, 0x1401, 1);
        }
    }

    // Runs one frame of a round and decides whether it is lost or won.
    private void checkRoundResult(int shopTarget, int mexicoL2, int mexicoL4) {
        if (!fallbackMode) {
            updateBonusTimer();
        }

        if (!boostActive) {
            updateFrame(mexicoL4);
        } else {
            advanceSequence(mexicoL4, shopTarget);
        }

        // The result is set once per round. flagOn stays set until updateGameState clears it, and
        // isNight carries the outcome: true means won.
        if (gameOver && flagOn == false) {
            // bodyOffset counts misses. Reaching the limit loses the round before a win is
            // checked.
            if (bodyOffset >= mexicoL2) {
                setMessage(getString(151));
                messageTimer = 3000;
                flagOn = true;
                isNight = false;
            } else if ((autoRelease == false || fallbackMode) && bestRun >= shopTarget) {
                setMessage(getString(231));
                messageTimer = 3000;
                flagOn = true;
                isNight = true;
            }

            if (flagOn) {
                if (boostActive) {
                    // Dropping the tables makes the next round build a new pattern.
                    noteDurations = null;
                    hintSequence = null;
                }

                // Bits 2-3 of comboMask form a counter that stops at 3. Adding 4 raises it by one,
                // for example 0x08 to 0x0C.
                if (bonusEnabled && isNight && (comboMask >> 2 & 3) < 3) {
                    comboMask = (byte) (comboMask + 4);
                }
            }
        }
    }

    /**
     * Pattern round driven by hintType: 0 builds the pattern, 2 waits with a message, 1 plays it
     * back, 4 takes input and 5 pauses on the result. The first call only sets up the round.
     */
    private void advanceSequence(int mexicoL4, int shopTarget) {
        // gameOver marks the round as started. The starting length is taken from mexicoL4.
        if (!gameOver) {
            hintType = 0;
            this.sequenceLength = mexicoL4;

            gameOver = true;
            delayMillis = 0;
            cooldown = 0;
            flagAl = false;
            bonusActive = false;

            if (statusText != null) {
                messageDirty = true;
            }
            statusText = null;
            replayPending = false;
            sequenceLoaded = true;

            // Null tables and sequenceLoaded make the generation step allocate fresh ones.
            noteDurations = null;
            hintSequence = null;

        } else {
            updateLaneAnimation(true, true);

            // When the one-shot animation of a lane ends, it is restarted in its looping form.
            if (!advanceAnimation(0, frameDelta) && autoRepeat) {
                setLane(true, false, currentPattern);
            }

            updateLaneAnimation(false, true);
            if (!advanceAnimation(2, frameDelta) && rearPending) {
                setLane(false, false, lastKey);
            }
        }

        // —— Generate the pattern, or extend the previous one by one note. ——
        if (hintType == 0) {
            int prevNote = 0;

            if (!sequenceLoaded && hintSequence != null) {
                if (replayPending) {
                    // After a full clear sequenceLength has already grown by one, so only the last
                    // slot is generated, continuing from the note before it. For example, length 5
                    // regenerates index 4 from noteDurations[3].
                    hintIndex = sequenceLength - 1;
                    prevNote = noteDurations[hintIndex - 1] + (LANE_CENTER) * 9;
                    replayPending = false;
                } else {
                    // After a miss replayPending is false, so nothing is generated and the same
                    // pattern is played again unchanged.
                    hintIndex = sequenceLength;
                }
            } else {
                // A fresh pattern always starts from note 0 because prevNote starts at 0. The
                // tables hold shopTarget entries.
                noteDurations = new byte[shopTarget];
                hintSequence = new byte[shopTarget];
                hintIndex = 0;
                sequenceLoaded = false;
            }

            while (hintIndex < sequenceLength) {
                int nextNote = prevNote;
                byte bits = -1;
                // Pick random steps until one leads to a different note.
                while (nextNote == prevNote) {
                    bits = (byte) nextRandomBits(2);
                    nextNote = transitionNote(prevNote, bits, true);
                    // From BEAT_HUE, step 0 leads back to BEAT_HUE. The break keeps that repeat as
                    // a note instead of drawing again.
                    if (prevNote == BEAT_HUE && bits == 0) {
                        break;
                    }
                }
                noteDurations[hintIndex] = (byte) (nextNote - (LANE_CENTER) * 9);
                hintSequence[hintIndex] = bits;
                prevNote = nextNote;
                hintIndex++;
            }
            hintIndex = 0;
            flagAl = false;
            hintType = 2;
            nextPhase = 1;
            return;
        }

        // —— Show a message for 2 s, then go on to nextPhase. ——
        if (hintType == 2) {
            if (!flagAl) {
                delayMillis = 2000;
                flagAl = true;
                if (!fallbackMode || titleText == null) {
                    setMessage(getString(149));
                }
                messageTimer = (int) delayMillis;
                return;
            }

            delayMillis -= frameDelta;
            // Either flag cuts the wait short.
            if (flagR || busyA) {
                delayMillis = 0;
            }
            if (delayMillis <= 0) {
                delayMillis = 0;
                flagAl = false;
                hintType = nextPhase;
                // Entering the input phase shows its prompt instead of clearing the message.
                if (hintType == 4) {
                    setMessage(getString(234));
                    return;
                }
                setMessage(null);
                return;
            }

            // —— Play the pattern back, one note at a time (speed from difficulty). ——
        } else if (hintType == 1) {
            if (!flagAl) {
                hintIndex = 0;
                setLane(false, false, (LANE_CENTER) * 9);
                flagAl = true;
                // This is the pause before playback. difficulty2 0 gives 34*650>>5 = 690 ms;
                // difficulty2 4 gives 650 ms.
                delayMillis = (34 - (difficulty2 >> 1)) * 650 >> 5;
                return;
            }

            delayMillis -= frameDelta;
            if (delayMillis <= 0) {
                if (hintIndex >= sequenceLength) {
                    hintIndex = 0;
                    flagAl = false;
                    delayMillis = 0;
                    setLane(false, true, (LANE_CENTER) * 9);
                    bonusActive = false;
                    hintType = 2;
                    nextPhase = 4;
                    return;
                }

                setLane(false, true, (LANE_CENTER) * 9 + noteDurations[hintIndex]);

                if (lastKey == BEAT_HUE) {
                    addScore(1, 6);
                } else {
                    addScore(1, 4);
                }

                // This is the gap between played notes. The shift applies after the
                // multiplication: difficulty2 0 gives 5850>>3 = 731 ms, and 5 gives 325 ms.
                delayMillis = (9 - difficulty2) * 650 >> 3;
                hintIndex++;
                return;
            }

            // —— Player input: 5 s window; each correct step adds time. ——
        } else if (hintType == 4) {
            if (!flagAl) {
                hintIndex = 0;
                setLane(true, false, (LANE_CENTER) * 9);
                flagAl = true;
                cooldown = 5000;
                bonusActive = false;
                delayMillis = 0;
                return;
            }

            delayMillis -= frameDelta;
            cooldown -= frameDelta;

            // Any of the four direction inputs counts as input this frame.
            bonusActive = keyUp || downHeld || keyPrev || downHeld2;

            // Running out of time counts as a miss and leads to the same result pause as a wrong
            // step.
            if (cooldown <= 0) {
                // Time ran out: counts as a miss.
                bodyOffset++;
                cooldown = 0;
                bonusActive = false;
                flagAl = false;
                setLane(true, true, (LANE_CENTER) * 9);
                addScore(1, 5);

                hintIndex = 0;
                needsRedraw = true;
                replayPending = false;
                flagAl = true;
                cooldown = 2000;
                hintType = 5;

                showRating(0);
                setMessage(getString(147));
                return;
            }

            // No step is read while the car sits on BEAT_HUE. Input resumes once its animation has
            // ended and the note has turned into 5.
            if (bonusActive && currentPattern != BEAT_HUE) {
                byte nextKey = readKeyInput();
                int result = transitionNote(currentPattern, nextKey, true);
                currentBeat = nextKey;

                delayMillis = 750;

                // In autoplay the expected step replaces the key that was read, so the comparison
                // below always succeeds.
                if (autoPlay2 && autoPlayActive) {
                    nextKey = hintSequence[hintIndex];
                }

                if (nextKey == hintSequence[hintIndex]) {
                    // correct step
                    hitFlag = 1;
                    // Each correct step adds 2.5 s, but the window never exceeds 5 s.
                    cooldown += 2500;
                    if (cooldown >= 5000) {
                        cooldown = 5000;
                    }

                    hintIndex++;
                    bonusCombo++;
                    // Addition binds before the shift, so hintIndex 3 and sequenceLength 5 give 4.
                    bonusTimer = (int) (hintIndex + sequenceLength >> 1);

                    int level;

                    // The rating uses quarters of the 5000 ms window, read after the bonus is
                    // added. For example, 3000 ms left rates 3.
                    if (cooldown < 1250) {
                        level = 1;
                    } else if (cooldown < 2500) {
                        level = 2;
                    } else if (cooldown < 3750) {
                        level = 3;
                    } else {
                        level = 4;
                    }

                    if (autoPlay2 && autoPlayActive) {
                        level = 4;
                    }

                    showRating(level);

                    if (result == BEAT_HUE) {
                        addScore(1, 6);
                    } else {
                        addScore(1, 4);
                    }

                    if (hintIndex > bestRun) {
                        bestRun = hintIndex;
                    }

                    if (hintIndex >= sequenceLength) {
                        setMessage(getString(148));
                        // The combo gains the pattern length beyond 4. A pattern of 6 adds 2; one
                        // of 4 adds nothing.
                        bonusCombo += sequenceLength - 4;

                        replayPending = true;
                        sequenceLoaded = false;
                        sequenceLength++;

                        // Grow the pattern tables when the sequence outgrows them.
                        if (sequenceLength > hintSequence.length && autoRelease) {
                            int newSize = hintSequence.length << 1;
                            byte[] newSteps = new byte[newSize];
                            System.arraycopy(hintSequence, 0, newSteps, 0, hintSequence.length);
                            hintSequence = newSteps;

                            byte[] newDurs = new byte[newSize];
                            System.arraycopy(noteDurations, 0, newDurs, 0, noteDurations.length);
                            noteDurations = newDurs;
                        }

                        cooldown = 2000;
                        needsRedraw = true;
                        hintType = 5;
                    }

                } else {
                    // wrong step
                    currentBeat *= -1;
                    bodyOffset++;

                    cooldown = 2000;
                    needsRedraw = true;
                    hintType = 5;
                    replayPending = false;

                    showRating(0);
                    addScore(1, 5);
                }

                setLane(true, true, result);
                return;
            }

            // —— Pause for 2 s so the player sees the result. ——
        } else if (hintType == 5) {
            delayMillis -= frameDelta;
            cooldown -= frameDelta;

            // After the pause, hintType 0 either replays the pattern or extends it, depending on
            // replayPending.
            if (cooldown <= 0) {
                statusText = null;
                messageDirty = true;

                cooldown = 0;
                bonusActive = false;
                flagAl = false;
                delayMillis = 0;
                setLane(true, true, (LANE_CENTER) * 9);
                hintType = 0;
            }
        }
    }

    /**
     * Result check like checkRoundResult without fallbackMode. Here won rounds count in bits 4-5
     * of comboMask, in steps of 16, up to 3.
     */
    private void updateMaskFlags(int scoreA, int scoreB, int scoreC) {
        updateBonusTimer();
        updateFrame(scoreC);

        if (gameOver && flagOn == false) {

            if (bodyOffset >= scoreB) {
                setMessage(getString(151));
                messageTimer = 3000;
                flagOn = true;
                isNight = false;
            } else if (autoRelease == false && bestRun >= scoreA) {
                setMessage(getString(231));
                messageTimer = 3000;
                flagOn = true;
                isNight = true;
            }

            if (flagOn && bonusEnabled && isNight && (comboMask >> 4 & 3) < 3) {
                comboMask = (byte) (comboMask + 16);
            }
        }
    }

    // Free play: every valid step input moves the car to the next note.
    private void updateFreePlay() {
        if (!gameOver) {
            delayMillis -= frameDelta;

            // Free play starts on keyHold or once the start delay has run out.
            if (keyHold || delayMillis <= 0) {
                gameOver = true;
                setMessage(null);
                statusText = null;
                messageDirty = true;
                delayMillis = 0;
            }
        }

        updateLaneAnimation(true, true);

        // A higher speedModifier slows the animation. Values 2 or 3 halve the elapsed time; 4 or 5
        // quarter it.
        if (!advanceAnimation(0, frameDelta >> (speedModifier >> 1)) && autoRepeat) {
            setLane(true, false, currentPattern);
        }

        // Clear the status text once its time is up.
        if (delayMillis > 0) {
            delayMillis -= frameDelta;

            if (delayMillis <= 0) {
                statusText = null;
                messageDirty = true;
            }
        }

        byte nextKey;
        // A negative key means no input this frame.
        if ((nextKey = readKeyInput()) >= 0 && currentPattern != BEAT_HUE) {
            int result;

            if ((result = transitionNote(currentPattern, nextKey, true)) == currentPattern) {
                // The step leads nowhere at the current level.
                setMessage(getString(248));
                messageTimer = 750;

                addScore(1, 5);

                // Tell the player if the step would work at a higher level.
                if (baseLevel < 6) {
                    int savedBase = baseLevel;
                    baseLevel = 6;

                    // baseLevel is static and is read by transitionNote. Raising it to 6 for one
                    // call tests whether the step would work at a higher level, and it must be
                    // restored right after.
                    if (result != transitionNote(currentPattern, nextKey, true)) {
                        statusText = getString(290);
                        messageDirty = true;
                        delayMillis = (int) messageTimer;
                    }

                    baseLevel = savedBase;
                }

            } else if (result == BEAT_HUE) {
                addScore(1, 6);

            } else {
                addScore(1, 4);
            }

            setLane(true, true, result);
        }
    }

    /**
     * Round driver. difficultyLevel 0 picks a round, 8 waits for the stage, 1 or 2 brings the cars
     * in, 3 plays, and 5 or 6 finishes a won round.
     */
    private void updateGameState(int limit) {
        if (difficultyLevel != 3) {
            int stat = lookupStat(currentItem, 2, partLevelTwo, 3);

            if (!flagZ || stat == 3092 || stat == 3093) {
                updateLaneAnimation(true, true);
            }

            if (!(difficultyLevel == 5 && flagAc)) {

                if (!advanceAnimation(0, frameDelta)) {
                    setLane(true, false, currentPattern);
                }

                advanceAnimation(2, frameDelta);
            }

            if (!flagZ && !(difficultyLevel == 1 || difficultyLevel == 5 || flagAc)) {
                updateLaneAnimation(false, true);
            }
        }

        // Clears the round flags on the first call only; aboveCar stays set afterwards.
        if (!aboveCar) {
            difficultyLevel = 0;
            flagAc = false;
            autoPlay = false;
            boostActive = false;
            flagZ = false;

            aboveCar = true;
        }

        if (difficultyLevel == 0) {
            // Pick one of the two round types at random.
            if (nextRandomBits(1) == 0) {
                flagAc = true;

                initTrackState(carStateA, baseLevel);
                // The second track is never set below difficulty2.
                initTrackState(carStateB, Math.max(difficulty2, baseLevel));

                minWidth = 0;
                cursorY = 0;
                cursorX2 = 0;

                delayMillis = 3000;
                nextState2 = 1;
            } else {
                autoPlay = true;
                bestRun = 0;
                nextState2 = 2;
            }

            gameOver = false;
            difficultyLevel = 8;
            return;
        }

        if (difficultyLevel == 8) {
            // Wait until the next stage is ready.
            if (stageReady) {
                difficultyLevel = nextState2;
                lastKey = 0;
                selectAnimation(false, lastKey);
                holdCounter = 0;

                if (flagAc) {
                    centerLane = true;
                    lapX = 0;
                    selectedLane = LANE_NONE;
                } else {
                    // Start offscreen to the left or the right.
                    if (nextRandomBits(1) == 0) {
                        lapX = 240;
                    } else {
                        lapX = -240;
                    }

                    boostActive = true;
                }

                lapY = 0;
                stageReady = false;
                return;
            }

            prepareNextStage();
            return;
        }

        if (difficultyLevel == 1) {
            if (flagZ) {
                boostActive = true;
                bottomX += lapX;
                lapX = 0;
                difficultyLevel = 3;
                engineDirty = true;

                setMessage(getString(59));
            } else {
                // Wait for a lane to be selected, then move to it.
                if (selectedLane >= 0) {
                    if (lapX == 0) {
                        lapY = 0;
                        // Moves the selected lane relative to baseOffset. baseOffset 0 and a lane
                        // center of 300 give lapX 60.
                        lapX = (baseOffset - (laneCenters[selectedLane] - 240)) * -1;
                        boostActive = true;
                    } else {
                        updateCars(true);
                    }
                }
            }
        } else if (difficultyLevel == 2) {
            if (updateCars(false)) {
                difficultyLevel = 3;
                setMessage(getString(60));
                messageDirty = true;
            }

        } else if (difficultyLevel == 3) {
            if (flagAc) {
                updateRace(hoodType);
            } else {
                checkRoundResult(bottomOffset, boardSize, bounceLevel);
                bonusCombo = 0;
            }

            // flagOn is the result latch set by the round checks; isNight true means won.
            if (flagOn) {
                flagOn = false;

                if (!isNight) {
                    // Round lost.
                    crashing = true;
                    return;
                }

                isNight = false;
                bonusTotal++;

                if (autoRelease == false) {
                    // Without autoRelease, reaching limit won rounds sets isNight again. After the
                    // cars leave, the game then ends with message 230.
                    if (bonusTotal >= limit) {
                        isNight = true;
                    }
                } else {
                    if (autoPlay) {
                        bottomOffset++;
                    }

                    if (bonusTotal < 24) {
                        // difficulty2 only rises: bonusTotal 13 gives 3. From 24 on it no longer
                        // changes, so this path raises it to at most 5.
                        difficulty2 = (byte) Math.max(difficulty2, bonusTotal >> 2);
                    }
                }

                flashTimer = 3000;
                difficultyLevel = 6;

                if (flagZ) {
                    difficultyLevel = 5;
                }

                lapY = 240;
                needsRedraw = true;

                if (flagAc) {
                    if (blinkIndex > 0) {
                        blinkIndex = 0;
                        setAnimationState(7, 0x1405, blinkIndex);
                        engineDirty = true;
                    }

                    if (carStateA[6] < 0) {
                        currentPattern = 0;
                        selectAnimation(true, currentPattern);
                    }

                    if (carStateB[6] < 0) {
                        lastKey = 0;
                        selectAnimation(false, lastKey);
                    }
                }

                autoPlay = false;
            }
        } else {
            // —— Round won: finish the tracks, then leave the stage. ——
            if (difficultyLevel == 5 || difficultyLevel == 6) {
                // While flashTimer runs the tracks finish. Afterwards the cars leave and the next
                // round starts from state 0.
                if (flashTimer > 0) {
                    flashTimer -= frameDelta;

                    if (flashTimer <= 0) {
                        flagAc = false;
                        bounceCount = 0;
                        holdCounter = 0;
                        flashTimer = 0;

                        currentPattern = 0;
                        selectAnimation(true, currentPattern);
                    }

                    if (flagAc) {
                        if (carStateA[6] >= 0) {
                            updateTrack(carStateA, true);

                            if (carStateA[6] < 0) {
                                currentPattern = 0;
                                selectAnimation(true, currentPattern);
                            }
                        }

                        if (carStateB[6] >= 0) {
                            updateTrack(carStateB, false);

                            if (carStateB[6] < 0) {
                                lastKey = 0;
                                selectAnimation(false, lastKey);
                            }
                        }

                        // Race state stays on while either track still runs. A track is finished
                        // once its entry 6 is negative.
                        flagAc = carStateA[6] >= 0 || carStateB[6] >= 0;
                        return;
                    }
                } else {
                    if (flagZ) {
                        missFlag = true;
                    }

                    if (updateCars(difficultyLevel == 5)) {
                        statusText = null;
                        messageDirty = true;

                        if (isNight) {
                            crashing = true;
                            setMessage(getString(230));
                            messageTimer = 3000;
                        } else {
                            difficultyLevel = 0;
                            boostActive = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the note reached from {@code note} by {@code step} (0-3). Notes are
     * 0-8, plus BEAT_HUE when {@code allowRest} is set; invalid notes give 0 and
     * invalid steps leave the note unchanged. Notes above the current level are
     * not reached.
     */
    private static int transitionNote(int note, byte step, boolean allowRest) {
        // && binds before ||. Negative notes, and notes above 8 other than an allowed BEAT_HUE,
        // give LANE_CENTER.
        if (note < 0 || note > 8 && (!allowRest || note != BEAT_HUE)) {
            return LANE_CENTER;
        }

        if (step < 0 || step > 3) {
            return note;
        }

        int next = note;

        // BEAT_HUE moves like note 5, so a refused step from it returns 5, not BEAT_HUE.
        if (note == BEAT_HUE) {
            note = 5;
        }

        if (step == 0 || step == 1) {
            if (note == 0) {
                next = 1 + step;
            } else if (note == 1) {
                if (step == 1) {
                    next = 0;
                } else {
                    next = 5;
                }
            } else if (note == 2) {
                if (step == 0) {
                    next = 0;
                } else {
                    next = 6;
                }
            } else if (note == 5) {
                if (step == 1) {
                    next = 1;
                } else {
                    // Step 0 from note 5 reaches BEAT_HUE only when allowRest is set.
                    if (step != 0 || !allowRest) {
                        return note;
                    }
                    next = BEAT_HUE;
                }
            } else if (note == 6) {
                if (step == 0) {
                    next = 2;
                }
            } else {
                switch (note) {
                    case 3:
                    case 4:
                        if (step == 0) {
                            next = 1;
                            break;
                        }
                        next = 2;
                        break;
                    case 7:
                    case 8:
                        if (step == 0) {
                            next = 5;
                            break;
                        }
                        if (note == 7) {
                            next = 3;
                            break;
                        }
                        next = 4;
                        break;
                }
            }
        } else if (note == 3) {
            if (step == 3) {
                next = 0;
            } else {
                next = 7;
            }
        } else if (note == 4) {
            if (step == 2) {
                next = 0;
            } else {
                next = 8;
            }
        } else if (note == 7) {
            if (step == 3) {
                next = 5;
            }
        } else if (note == 8) {
            if (step == 2) {
                next = 5;
            }
        } else if (note == 1) {
            if (step == 2) {
                next = 3;
            } else {
                next = 4;
            }
        } else if (note == 5) {
            if (step == 2) {
                next = 7;
            } else {
                next = 8;
            }
        } else if (step == 2) {
            next = 3;
        } else {
            next = 4;
        }

        // Notes 7 and 8 need baseLevel 2 or more, and BEAT_HUE needs 4 or more. Otherwise the step
        // is refused.
        if (baseLevel < 2 && (next == 7 || next == 8)) {
            next = note;
        } else if (baseLevel < 4 && next == BEAT_HUE) {
            next = note;
        }

        return next;
    }

    /**
     * Sets the note of the primary lane (currentPattern) or the other lane (lastKey) and selects
     * its animation. repeat chooses the looping form.
     */
    private void setLane(boolean primary, boolean repeat, int value) {
        if (value == BEAT_A || value == BEAT_B) {
            return;
        }

        int pattern;
        if (primary) {
            // A one-shot BEAT_HUE becomes note 5 looping. The frame loops call setLane with repeat
            // false when an animation ends, so this is how a lane leaves BEAT_HUE.
            if (value == BEAT_HUE && !repeat) {
                currentPattern = 5;
                // A negative value keeps the current note but still updates the repeat flag.
                repeat = true;
            } else if (value >= 0) {
                currentPattern = value;
            }
            pattern = currentPattern;
            autoRepeat = repeat;
        } else {
            if (value == BEAT_HUE && !repeat) {
                lastKey = 5;
                repeat = true;
            } else if (value >= 0) {
                lastKey = value;
            }
            pattern = lastKey;
            rearPending = repeat;
        }

        // Repeating animations of notes 0-8 are stored 9 slots further on.
        if (pattern <= 8 && repeat) {
            pattern += 9;
        }

        selectAnimation(primary, pattern);
    }

    /**
     * Draws two labels at the bottom corners; a null label is skipped.
     */
    private void drawLabels(Graphics graphics, String leftLabel, String rightLabel) {
        selectFont(0x20);
        if (leftLabel != null) {
            drawText(graphics, leftLabel, 5, 295, 68);
        }
        if (rightLabel != null) {
            drawText(graphics, rightLabel, 235, 295, 72);
        }
    }

}
