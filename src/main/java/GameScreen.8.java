import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
{
    private AppRegistry
        game;

    private Random random;

    private Sprite[] tileSprites;
    private Sprite[] nodeSprites;
    private Sprite[] edgeSprites;
    private Sprite[] buttonSprites;
    private Sprite[] iconSprites;
    private Sprite[] hintIcons;
    private Sprite[] effectSprites;
    private Sprite[] cursorSprites;

    private Image
        splashImage;

    private Sprite[] fontSprites;
    private Sprite[] digitSprites;
    private Sprite[] rowSprites;
    private Sprite[] uiSprites;
    private Sprite[] frameSprites;
    private Sprite[] bannerSprites;

    public short[] levelTable;
    public short[] scoreTable;
    public short[] costTable;
    public short[] layoutTable;

    private boolean boosting;
    private boolean editMode;
    private boolean autoPlay;
    private boolean replayMode;
    private boolean overlayShown;
    private boolean repaintAll;
    private boolean bonusEnabled;
    private boolean hintVisible;
    private boolean flagOn;
    private int animTimer;
    private boolean loadingDone;
    public String
        titleText,
        messageLine2;
    public boolean dirty;
    private int hintMode;
    private int hintCount;
    private byte[] hintSequence;
    private int levelNumber;
    private int hornTimer;
    private int screenState;
    private int loadStep;
    public boolean cheatEnabled;
    public int cheatTimer;
    public String cheatText;
    /**
     * boardCoords holds four ints per slot (passed to clipTo in that order); slot i is
     * boardCoords[i * 4 .. i * 4 + 3] and is dirty when dirtyFlags[i] is set. Slot 0 is the level
     * label, slot 1 the title text, slots 2 and up are scene regions.
     */
    public int[]
        boardCoords,
        hookRect;
    public boolean[]
        dirtyFlags;
    public boolean drawEnabled;
    public int selectedIndex;
    public int badLimit = 768;
    public byte watchdog;
    private int difficultyLevel;
    public int minWidth;
    private int currentItem;
    private short[] flagBits;
    private int carRank;
    private int balance;
    public int category;
    public int subCategory;
    private String[] messageLines;
    private boolean hasMessage;
    public int animFrame;
    public int boardSize;
    public boolean deferRepaint;
    public boolean exitRequested;
    private boolean mustRefresh;
    private boolean showNoticeHeader;
    public String message;
    public static String[] menuLines;
    public static int lineHeight;
    public static int contentHeight;
    public static int layoutY;
    public static boolean clipEnabled;
    public boolean animating;
    /**
     * Static scratch rectangles, overwritten on every partial repaint, so they are shared by all
     * instances.
     */
    public static int[] frontFrameBuffer = new int[4];
    public static int[] panelRectSaved = new int[4];

    private void drawProgressBar(Graphics graphics, int progress, int total,
            boolean filled)
    {
        // A progress above the total draws nothing. A negative progress is still drawn, as empty.
        if (progress > total)
        {
			return;
		}
        if (screenState == 7)
        {
            // Sprite-based progress bar
            int barY = 280 - uiSprites[2].height - 1;
            // Each unit is 9 px wide and the bar is centred in 240 px: total 9 gives width 81 and
            // barX (240 - 81) >> 1 = 79.
            int totalWidth = total * 9;
            int barX = (240 - totalWidth) >> 1;
            short diamondW = uiSprites[1].width;
            int filledWidth = progress * 9;

            // The left cap shows filled as soon as any progress exists.
            if (progress > 0)
			{
				uiSprites[1].draw(graphics, barX, barY, 0);
			}
			else
			{
				uiSprites[3].draw(graphics, barX, barY, 0);
			}

            // Middle slices are drawn one pixel column at a time between the two caps. Columns
            // left of filledWidth - diamondW use the filled slice.
            for (int i = totalWidth - diamondW; i >= diamondW; i--)
            {
                if (i < filledWidth - diamondW)
                {
					uiSprites[2].draw(graphics, barX + i, barY, 0);
				}
				else
				{
					uiSprites[4].draw(graphics, barX + i, barY, 0);
				}
            }

            // The fill-end cap and the right cap are drawn with argument 2, as used for right-hand
            // pieces. The right cap shows filled only at 100 %.
            if (filledWidth > diamondW)
            {
				uiSprites[1].draw(graphics, barX + filledWidth, barY, 2);
			}
            if (filledWidth == totalWidth)
            {
                uiSprites[1].draw(graphics, barX + totalWidth, barY, 2);
            }
			else
			{
				uiSprites[3].draw(graphics, barX + totalWidth, barY, 2);
			}
        }
		else
		{
			// Block progress bar
			int blockSize = 5;
			int gap = 2;
			// total blocks of 5 px with a 2 px gap on each side: total 8 gives 40 + 18 - 1 = 57 px
			// wide, starting at x (240 - 57) >> 1 = 91.
			int barWidth = total * blockSize + (total + 1) * gap - 1;
			int barHeight = 10;
			int barX = (240 - barWidth) >> 1;
			int barY = 271;
			graphics.setColor(13421772);
			graphics.drawRect(barX, barY, barWidth, barHeight);
			graphics.setColor(15625472);
			int drawX = barX + gap;
			int i;

			if (filled)
			{
				for (i = 0; i < progress; i++)
				{
					graphics.fillRect(drawX, barY + gap, blockSize, 7);
					drawX += blockSize + gap;
				}
			}

			graphics.setColor(4456448);
			// When filled is false, all total blocks are drawn. The colour is reset for each
			// block, so only the block at index progress stands out and the colour set just above
			// is never used.
			for (i = (filled ? progress : 0); i < total; i++)
			{
				if (!filled)
				{
					graphics.setColor(i == progress ? 0x0FFFFFF
						: 0x595959);
				}
				graphics.fillRect(drawX, barY + gap, blockSize, 7);
				drawX += blockSize + gap;
			}
		}
    }
	
	public final void paintScreen(Graphics graphics)
    {
		// An invalidated canvas forces a full redraw. repaintAll is cleared at the end of every
		// paint, so a full redraw happens once per invalidation.
		if (super.invalidated)
		{
			repaintAll = true;
		}
        switch (screenState)
        {
            case 0:
            case 1:
                if (repaintAll)
                {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 240, 300);
                    if (screenState == 0)
                    {
						if (splashImage != null)
						{
							graphics.drawImage(splashImage,
									(240 - splashImage.getWidth()) >> 1,
									(300 - splashImage.getHeight() - 15) >> 1,
									Graphics.TOP | Graphics.LEFT);
						}
                    } 
					else if (bannerSprites != null)
					{
						drawSprites(graphics, bannerSprites, 24, 120, 150, 0);
					}
					else if (splashImage != null)
					{
						graphics.drawImage(splashImage,
								(240 - splashImage.getWidth()) >> 1, 0,
								Graphics.TOP | Graphics.LEFT);
					}
                }

                if (screenState == 0)
                {
                    // Loading shows steps 0..8. After step 8 the bar is no longer drawn.
                    drawProgressBar(graphics, loadStep, 8, true);
                }
                break;
            case 3:
                if (bannerSprites != null)
                {
                    if (hasMessage)
					{
						// The last message line is drawn before the banner sprites, so the banner
						// is painted over it.
						drawMessage(graphics, messageLines[messageLines.length - 1], true);
					}
                    drawSprites(graphics, bannerSprites, 24, 0, 0, 0);
                    break;
                }
				paintResults(graphics);
                break;
            case 7:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    boolean savedClip = clipEnabled;
                    // drawOverlay sees clipEnabled only once loading is done. The saved value is
                    // restored so later states read the original setting.
                    clipEnabled &= loadingDone;
                    drawOverlay(graphics);
                    clipEnabled = savedClip;
                    selectFont(32);
                    if (loadingDone)
                    {
                        drawText(graphics, getText(236), 120, 295,
                                Graphics.BASELINE | Graphics.HCENTER);
                    } else
                    {
                        drawText(graphics, getText(153), 120, 295,
                                Graphics.BASELINE | Graphics.HCENTER);
                    }
                }

                if (!loadingDone)
                {
                    // Steps 9..18 map to 0..9 on a nine-unit bar. Steps above 18 exceed the total,
                    // so drawProgressBar draws nothing.
                    drawProgressBar(graphics, loadStep - 9, 9, true);
                }
                break;
            case 8:
            case 12:
            case 13:
            case 15:
            case 16:
            case 17:
            case 19:
            case 22:
                if (screenState == 8 || screenState == 17 || repaintAll)
                {
                    boolean repFlag = false;
                    // Partial repaint: merge overlapping dirty slots, clear their backgrounds,
                    // redraw only those areas. The else branch redraws the whole scene.
                    if (drawEnabled && !repaintAll)
                    {
                        // The title must be redrawn if its slot is dirty or if it overlaps the
                        // fixed strip, which is cleared every partial frame.
                        repFlag = dirtyFlags[1];
                        int count = dirtyFlags.length;

                        frontFrameBuffer[0] = 1;
                        // Fixed strip along the left edge, redrawn every partial frame: x 1, width
                        // of one digit sprite, from y down to 240. With badLimit 768 and a smaller
                        // minWidth, 768 >> 5 = 24, so y is 200 minus the digit height.
                        frontFrameBuffer[1] = 224 - (Math.max(badLimit, minWidth) >> 5) - digitSprites[1].height;
                        frontFrameBuffer[2] = digitSprites[1].width;
                        frontFrameBuffer[3] = 240 - frontFrameBuffer[1];
                        boolean flag1 = true;
                        boolean flag2 = false;
                        int p = 4;
                        if (bonusEnabled)
                        {
                            System.arraycopy(hookRect, 0, panelRectSaved, 0, 4);
                            flag2 = true;
                        }
                        repFlag |= rectsOverlap(boardCoords, 4, frontFrameBuffer, 0);

                        // Slot 3 is folded into slot 2 only when they overlap, so the scene pass
                        // draws the union once.
                        if (dirtyFlags[2] && dirtyFlags[3] && rectsOverlap(boardCoords, 8, boardCoords, 12))
                        {
                            mergeRects(boardCoords, 8, boardCoords, 12);
                            dirtyFlags[3] = false;
                        }
                        // With boosting, slots 4 and 5 are merged first, then slot 4 goes into
                        // slot 2 even without an overlap test. p moves to 6 so the loop below does
                        // not revisit slots 4 and 5.
                        if (boosting)
                        {
                            p += 2;
                            if (dirtyFlags[4] && dirtyFlags[5] && rectsOverlap(boardCoords, 16, boardCoords, 20))
                            {
                                mergeRects(boardCoords, 16, boardCoords, 20);
                                dirtyFlags[5] = false;
                            }
                            if (dirtyFlags[2] && dirtyFlags[4])
                            {
                                mergeRects(boardCoords, 8, boardCoords, 16);
                                dirtyFlags[4] = false;
                            }
                        }

                        if (dirtyFlags[2])
                        {
                            // Any later dirty slot that overlaps slot 2 is absorbed into it.
                            // Scanning from the end leaves slot 2 growing as slots are merged.
                            for (int index = count - 1; index >= p; --index)
                            {
                                if (dirtyFlags[index] &&
                                        rectsOverlap(boardCoords, 8, boardCoords, index << 2))
                                {
                                    mergeRects(boardCoords, 8, boardCoords, index << 2);
                                    dirtyFlags[index] = false;
                                }
                            }
                        }

                        clipTo(graphics, frontFrameBuffer[0], frontFrameBuffer[1], frontFrameBuffer[2], frontFrameBuffer[3]);
                        fillBackground(graphics);
                        // panelRectSaved is a copy of hookRect taken above, so it is cleared only
                        // when bonusEnabled was set this frame.
                        if (flag2)
                        {
                            clipTo(graphics, panelRectSaved[0], panelRectSaved[1], panelRectSaved[2], panelRectSaved[3]);
                            fillBackground(graphics);
                        }

                        if (dirtyFlags[0])
                        {
                            clipTo(graphics, boardCoords[0], boardCoords[1], boardCoords[2], boardCoords[3]);
                            fillBackground(graphics);
                        }

                        if (dirtyFlags[1])
                        {
                            // If the title area overlaps the merged scene region, it is folded
                            // into slot 2 and its flag dropped, so the scene pass covers it.
                            // Otherwise its background is cleared on its own.
                            if (dirtyFlags[2] &&
                                    rectsOverlap(boardCoords, 4, boardCoords, 8))
                            {
                                mergeRects(boardCoords, 8, boardCoords, 4);
                                dirtyFlags[1] = false;
                            }
                            else {
                                clipTo(graphics, boardCoords[4],
                                        boardCoords[5], boardCoords[6],
                                        boardCoords[7]);
                                fillBackground(graphics);
                            }
                            // The threshold counts rows of four entries: boardSize 16,
                            // selectedIndex 4 and a 20 px row sprite give 5 + ((12 >> 2) + 1) * 22
                            // = 93. A title above that clears the selection.
                            if ((autoPlay ||
                                    replayMode) &&
                                    ((boardCoords[5] < (5 + (((boardSize - selectedIndex) >> 2) + 1) * (rowSprites[0].height + 2)))))
							{
								selectedIndex = -1;
							}
                        }
                        resetClip(graphics);
                        
                        // Every slot from 2 up is consumed here: its flag is cleared at the end of
                        // the iteration whether or not it was drawn.
                        for (int index = count - 1; index >= 2; --index)
                        {
                            if (dirtyFlags[index])
                            {
                                clipTo(graphics, boardCoords[index << 2],
                                        boardCoords[(index << 2) + 1],
                                        boardCoords[(index << 2) + 2],
                                        boardCoords[(index << 2) + 3]);
                                drawScene(graphics, true);
                                resetClip(graphics);
                                // A redrawn scene region that touches the level label or the title
                                // marks them for redraw, so scene pixels never cover stale text.
                                if (!dirtyFlags[0] && rectsOverlap(boardCoords, index << 2, boardCoords, 0))
								{
									dirtyFlags[0] = true;
								}
                                if (!repFlag &&
                                        rectsOverlap(boardCoords, index << 2, boardCoords, 4))
								{
									repFlag = true;
								}
                            } else if (flag1 && rectsOverlap(frontFrameBuffer, 0, boardCoords, index << 2))
                            {
                                clipTo(graphics, frontFrameBuffer[0], frontFrameBuffer[1], frontFrameBuffer[2], frontFrameBuffer[3]);
                                drawScene(graphics, false);
                                resetClip(graphics);
                                flag1 = false;
                            } else if (flag2 &&
                                    rectsOverlap(panelRectSaved, 0, boardCoords,
                                    index << 2))
                            {
                                clipTo(graphics, panelRectSaved[0], panelRectSaved[1], panelRectSaved[2], panelRectSaved[3]);
                                drawScene(graphics, false);
                                resetClip(graphics);
                                flag2 = false;
                            } else if (dirtyFlags[1] &&
                                    rectsOverlap(boardCoords, 4, boardCoords,
                                    index << 2))
                            {
                                clipTo(graphics, boardCoords[4], boardCoords[5], boardCoords[6], boardCoords[7]);
                                drawScene(graphics, false);
                                resetClip(graphics);
                                dirtyFlags[1] = false;
                            }
                            dirtyFlags[index] = false;
                        }

                        selectFont(48);
                        if (dirtyFlags[0])
                        {
                            StringBuffer ld = new StringBuffer();
                            ld.append(getText(155)).append(levelNumber);
                            // Width is taken as character count times charWidth of the label text;
                            // the label is then right-aligned 5 px from x 240.
                            int width =  ld.length() *
								charWidth(getText(155));
                            drawText(graphics, ld.toString(),
                                    240 - width - 5, 5,
                                    Graphics.TOP | Graphics.LEFT);
                            dirtyFlags[0] = false;
                        }
                    } else
                    {

                        drawScene(graphics, true);
                        selectFont(48);
                        StringBuffer ld = new StringBuffer();
                        ld.append(getText(155)).append(levelNumber);
                        int width =	ld.length() *
							charWidth(getText(155));
                        drawText(graphics, ld.toString(),
                                240 - width - 5, 5,
                                Graphics.TOP | Graphics.LEFT);

                    }

                    drawNodeFrames(graphics);

                    if (!overlayShown ||
                            difficultyLevel == 3)
                    {
                        // Overlay controls are clipped to the top 240 x 240 area so they do not
                        // draw over the lower text.
                        clipTo(graphics, 0, 0, 240, 240);
                        if (editMode)
						{
                            drawEditControls(graphics);
						}
						else if (autoPlay)
                        {
                            drawPlayArea(graphics);
                            if (!boosting && !overlayShown)
                            {
								drawHints(graphics);
                            }
                            else if (hintVisible)
                            {
                                if (hintMode == 1 && hintCount > 0 &&
                                        animTimer > 100)
                                {
                                    // hintCount must be at least 1 here; the last entry of
                                    // hintSequence picks the icon.
                                    byte item = hintSequence[hintCount - 1];
                                    hintIcons[item].draw(graphics, 120, 225, 0);
                                } else if (!flagOn &&
                                        (hintMode == 4 ||
                                        hintMode == 5) &&
                                        animTimer > 0)
                                {
                                    hintIcons[Math.abs(watchdog)].draw(graphics, 120, 225, 0);
                                }
                            }
                        }
						else if (replayMode)
                        {
                            drawPlayArea(graphics);
                            drawHints(graphics);
                        }
                        resetClip(graphics);
                    }

                    if (drawEnabled && !repaintAll)
                    {
                        // If the title overlaps the fixed strip but was not otherwise dirty, it is
                        // clipped to that strip so only the part cleared above is redrawn.
                        boolean diag = rectsOverlap(boardCoords, 4, frontFrameBuffer, 0);
                        if (repFlag || diag)
                        {
                            if (diag && !repFlag)
							{
                                clipTo(graphics,
                                        frontFrameBuffer[0],
                                        frontFrameBuffer[1],
                                        frontFrameBuffer[2],
                                        frontFrameBuffer[3]);
							}
                            if (titleText != null)
                            {
								selectFont(48);
								
                                drawText(graphics, titleText,
                                        120, 56,
                                        Graphics.TOP | Graphics.HCENTER);
                                int y = 56 + lineHeight;
                                if (dirty && messageLine2 != null)
								{
									drawText(graphics,
											messageLine2,
											120, y,
											Graphics.TOP
												| Graphics.HCENTER);
								}
                            }

                            // The title slot is consumed here whether or not titleText is set.
                            dirtyFlags[1] = false;
                            if (diag)
							{
								resetClip(graphics);
							}
                        }

                    }
                    else if (titleText != null)
                    {
						selectFont(48);
						drawText(graphics, titleText, 120, 56, Graphics.TOP | Graphics.HCENTER);
                        int y = 56 + lineHeight;
						if (dirty && messageLine2 != null)
						{
							drawText(graphics, messageLine2,
									120, y,
									Graphics.TOP | Graphics.HCENTER);
						}
                    }

                }

                if (screenState == 15)
                {
                    deferRepaint = false;
                    // Results are painted on every frame in state 15, not only on full repaints.
                    paintResults(graphics);
                }
                else if ((screenState == 22 ||
                        screenState == 13 ||
                        screenState == 12 ||
                        screenState == 19) && repaintAll)
                {
                    selectFont(32);
                    // The dialog starts 10 px above layoutY and is contentHeight + lineHeight + 20
                    // tall, framing the text block.
                    drawDialog(graphics, 30,
						layoutY - 10,
						180, contentHeight +
						lineHeight + 20,
							getText(13),
                            getText(14));
                    
                    drawOverlay(graphics);
				}
				
                if (screenState == 17)
                {
                    int y = 56;
                    selectFont(48);
                    if (showNoticeHeader)
                    {
                        drawText(graphics, getText(229), 120, 56,
                            Graphics.TOP | Graphics.HCENTER);
                        y = 56 + (lineHeight + 10);
                    }

                    if (mustRefresh)
                    {
                        drawText(graphics, getText(227),
                            120, y,
                            Graphics.TOP | Graphics.HCENTER);
                        int nextY = y + lineHeight;
                        drawText(graphics, getText(228),
                            120, nextY,
                            Graphics.TOP | Graphics.HCENTER);
                    }
                }

                if (screenState == 8 && hornTimer <= 0 ||
                        screenState == 17)
                {
					selectFont(32);
					// The prompt baseline sits half a line above y 240.
					int y = 240 - (lineHeight >> 1);
					drawText(graphics, getText(236), 120, y,
						Graphics.BASELINE | Graphics.HCENTER);
                }

                break;
            case 9:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    drawInfoScreen(graphics);
                }
                break;
            case 11:
                // Only a full repaint at animFrame 44 takes this path. Otherwise state 11 falls
                // through and behaves like state 10.
                if (animFrame == 44 && repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    drawOverlay(graphics);
                    drawSoftKeys(graphics, getText(13), getText(14));
                    break;
                }
                // falls through
            case 10:
            case 14:
            case 33:
                if (!animating)
                {
                    // exitRequested forces the overlay and soft keys to be redrawn even without an
                    // invalidation.
                    repaintAll |= exitRequested;
                    drawMessage(graphics, message, true);
                    if (repaintAll)
					{
						drawOverlay(graphics);
					}
                }
                else if (repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    drawOverlay(graphics);
                }

                if (repaintAll)
                {
                    if (screenState == 14 || screenState == 33)
                    {
                        drawDialogExtras(graphics);
                    }
                    if (screenState == 33)
                    {
                        drawSoftKeys(graphics, getText(246), null);
                    }
                    else
                    {
                        drawSoftKeys(graphics, getText(13),
                                getText(14));
                    }
                }
                break;
            case 18:
            case 23:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    drawOverlay(graphics);
                    drawSoftKeys(graphics, null, getText(12));
                }
                break;
            case 20:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    drawOverlay(graphics);
                    drawSoftKeys(graphics, null, getText(12));
                }
                break;
            case 21:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    drawListScreen(graphics);
                    drawSoftKeys(graphics, null, getText(12));
                }
                break;
            case 24:
                if (!animating)
                {
                    repaintAll |= exitRequested;
                    drawMessage(graphics, message, true);
                    if (repaintAll)
					{
						drawOverlay(graphics);
					}
                }
                else if (repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    drawOverlay(graphics);
                }

                if (repaintAll)
                {
                    drawSoftKeys(graphics, getText(176), getText(12));
                }
                break;
            case 32:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    int baseY = layoutY;
                    selectFont(48);
                    int labelY = baseY - lineHeight;
					
                    drawText(graphics, getText(66 + rankIndex(carRank)), 120, labelY,
                        Graphics.TOP | Graphics.HCENTER);
                    // labelY moves up 39 px above the rank text. The banner is clipped to end
                    // where the strip's bottom edge lies, and its top is never placed above y 20.
                    labelY -= 39;

                    int clipBottom = labelY + uiSprites[9].height;
                    int imageY = Math.max(20, clipBottom - bannerSprites[0].height);
                    clipTo(graphics, 0, 0, 240, clipBottom);
                    bannerSprites[0].draw(graphics, 120, imageY, 0);
                    resetClip(graphics);
                    selectFont(16);
                    uiSprites[6].draw(graphics, 90, labelY, 0);
                    uiSprites[7].draw(graphics, 90, labelY, 0);
                    uiSprites[8].draw(graphics, 90, labelY, 0);
                    uiSprites[6].draw(graphics, 150, labelY, 2);
                    uiSprites[7].draw(graphics, 150, labelY, 2);
                    uiSprites[8].draw(graphics, 150, labelY, 2);
                    // The strip's middle is built one pixel column at a time from x 90 to 149, 60
                    // columns, between the end pieces at 90 and 150.
                    for (int t = 59; t >= 0; --t)
                    {
                        uiSprites[9].draw(graphics, 90 + t, labelY, 0);
                    }
					drawText(graphics, getText(226), 120, labelY + 5,
							Graphics.TOP | Graphics.HCENTER);

                    drawOverlay(graphics);
                    drawSoftKeys(graphics, getText(176), null);
                }
                break;
            case 34:
                if (repaintAll)
                {
                    drawBackground(graphics);
                    drawPanel(graphics);
                    drawOverlay(graphics);
                    drawSoftKeys(graphics, null, getText(12));
                }
                break;
            default:
                if (repaintAll && bannerSprites != null)
                {
                    drawMessage(graphics, null, true);
                    drawSprites(graphics, bannerSprites, 24, 0, 0, 0);
                }
                break;
        }

        // Drawn last so the cheat text stays on top of every state.
        if (cheatEnabled &&
                cheatTimer > 0)
        {
            selectFont(32);
			drawText(graphics, "CHEAT ENABLED", 5, 5,
                    Graphics.TOP | Graphics.LEFT);
            drawText(graphics, cheatText, 5, 5 + lineHeight,
                Graphics.TOP | Graphics.LEFT);
        }

        this.repaintAll = false;
    }

    /**
     * flagBits holds six shorts per node. Type 0 tests whether the whole entry is nonzero and
     * ignores bitIndex. Types 1..5 test one bit of their entry, and any other type returns false.
     * The short is sign-extended, so bitIndex 16..31 reads copies of bit 15.
     */
    private boolean isFlagSet(int nodeIndex, int flagType, int bitIndex)
    {
        if (flagType == 0)
        {
            return flagBits[nodeIndex * 6 + 0] != 0;
        }
        else if (flagType == 1)
        {
            return (flagBits[nodeIndex * 6 + 1] >> bitIndex & 1) != 0;
        }
        else if (flagType == 2)
        {
            return (flagBits[nodeIndex * 6 + 2] >> bitIndex & 1) != 0;
        }
        else if (flagType == 3)
        {
            return (flagBits[nodeIndex * 6 + 3] >> bitIndex & 1) != 0;
        }
        else if (flagType == 4)
        {
            return (flagBits[nodeIndex * 6 + 4] >> bitIndex & 1) != 0;
        }
        else if (flagType == 5)
        {
            return (flagBits[nodeIndex * 6 + 5] >> bitIndex & 1) != 0;
        }
        return false;
    }

    private void showResult()
    {
        // menuLines is replaced with a single line on each call.
        menuLines = new String[1];
        StringBuffer sb = new StringBuffer(getText(252));
        int currentIndex = currentItem;
        // For category 0 the lookup index is subCategory, not currentItem.
        if (category == 0)
        {
            currentIndex = subCategory;
        }
        
        int targetScore = lookupStat(currentIndex,
            category, subCategory, 0);
        // A value above balance leads to state 33, whose screen has a single soft key. A value
        // equal to or below balance builds the confirmation line and leads to state 14.
        if (targetScore > balance)
        {
            screenState = 33;
            showMessage(getText(293),
                category == 0 ? 336
                    : 337, 25);
        }
		else
		{
            
            screenState = 14;

            sb.append(getText(lookupStat(currentIndex,
                    category, subCategory, 2)));

            // The line reads: text 252, then the looked-up name text, text 253, text 155, the
            // score, then text 254.
            sb.append(getText(253)).append(getText(155)).append(targetScore)
                .append(getText(254));
            menuLines[0] = sb.toString();

            showMessage(getText(293), -3,
				25);
        }
    }

}
