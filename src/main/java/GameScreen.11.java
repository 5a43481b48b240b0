import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
{

	private AppRegistry registry;

	private static int frameDelta;
	private Random      random;

	// Sprite sets
	private Sprite[]   baseSprites;
	private Sprite[]   altSprites;
	private Sprite[]   iconSprites;
	private Sprite[]   cursorSprites;
	private Sprite[]   bumpers;
	private Sprite[]   hatchSprites;
	private Sprite[]   exits;
	private Sprite[]   spoilerSprites;
	private Sprite[]   decalSprites;
	private Sprite[]   hoodSprites;

	// Section backgrounds
	private Image    backdrop;
	private Sprite[] frameSprites;

	private static int baseLevel;
	public short[] baseValues;
	public short[] cellIndices;

	// State flags
	private boolean autoRelease;
	private boolean hintsEnabled;
	private boolean needsRedraw;  // Full redraw flag
	private boolean paused;
	private boolean cursorMoved;

	private int                        score;
	private int                        gearLevel;

	private int delayMillis;    // Timer for scrolling an overlong label
	private int cursor2;        // Selected menu row
	private int centerOffset;   // First visible menu row

	// Transition / panel state
	public String titleText;
	public int    bannerTimer;

	// Finance counters
	private int    levelNumber;
	private int    pendingMoney;
	private int    scoreB;
	private int    screenState;
	private int    currentItem;
	private int    currentTileSet;
	private int[]  carSlotValues;
	private int    bankTotal;
	public byte[] bonusCounts;

	private String[] labels2;
	private boolean hasMessage;
	public int[] menuItems;

	public short[]                     itemValues;

	public int animFrame;
	public int    levelIndex;
	public int    levelIndex2;
	public int    toggleValue;
	public Image  stripeImage;
	public boolean deferRepaint;
	public boolean exitRequested;
	public boolean repaintLater;
	public boolean resetRequested;
	public int ticketWidth;
	public int rideCount;

	// Scrolling of an overlong selected label
	public boolean labelOverflow;
	public int                         overflowX;
	public int                         overflowY;
	public int overflowWidth;

	public int animStep;
	public int moneyLeft;

	public int    ticketCount;
	public boolean isNight;

	// Height of one text line
	public static int lineHeight;

	/**
	 * Paints the 240x300 menu backdrop as a black band down to y=104, then the 91-pixel gradient
	 * strip, then a solid band from y=195 to the bottom.
	 */
	private void drawBackground(Graphics graphics)
	{
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 104);
		if (stripeImage == null)
		{
			// The strip is built once and cached; drawFrame, drawMenu and drawDialog reuse it. A
			// 4-pixel-wide image tiled every 4 pixels covers the 240-pixel width.
			stripeImage = Image.createImage(4, 91);
			((BaseCanvas) this).paintGradient(stripeImage, 0, 0, 4, 91, 0, 9012);
		}
		for (int i = 0; i < 240; i += 4)
		{
			graphics.drawImage(stripeImage, i, 104, 20);
		}
		graphics.setColor(9012);
		graphics.fillRect(0, 195, 240, 105);
	}

	private void drawFrame(Graphics graphics, String label, boolean drawStripes)
	{
		if (needsRedraw || exitRequested)
		{
			if (drawStripes)
			{
				if (stripeImage == null)
				{
					stripeImage = Image.createImage(4, 91);
					((BaseCanvas) this).paintGradient(stripeImage, 0, 0, 4, 91, 0, 9012);
				}
				for (int i = 0; i < 240; i += 4)
				{
					graphics.drawImage(stripeImage, i, 209, 20);
				}
			}
			int i;
			if ((i = backdrop.getWidth()) < 240)
			{
				// Shift binds looser than minus, so this is (240 - width) / 2. For example, a
				// 176-wide backdrop gets black bars of 32 pixels on each side.
				int left = 240 - i >> 1;
				graphics.setColor(0);
				graphics.fillRect(0, 0, left, 209);
				graphics.fillRect(i + left, 0, 240 - i - left, 209);
				graphics.drawImage(backdrop, left, 0, 20);
			}
			else
			{
				graphics.drawImage(backdrop, 0, 0, 20);
			}
			if (label != null)
			{
				selectFont(16);
				((BaseCanvas) this).drawText(graphics, label, 120, 177, 17);
			}
		}
		// This early return leaves exitRequested set, so a later frame still does the full redraw.
		if (screenState == 2)
		{
			exits[12].draw(graphics, 0, 0, 0);
			return;
		}
		else
		{
			if (baseSprites != null)
			{
				int i = 0;
				// The gauge is drawn only on a full redraw while no banner is moving.
				if (screenState != 16 && (needsRedraw || exitRequested) && currentTileSet >= 0
						&& isFlagSet(currentTileSet, 0, 0) && bannerTimer <= 0)
				{
					drawGauge(graphics, currentTileSet, 120, 119, true);
				}
				if (bannerTimer > 0)
				{
					// Banner x offset. A timer of 1024 gives 0, 768 gives -120 and 512 gives -240.
					// Below 512 the offset restarts at +240, and 256 gives 120. The sprite crosses
					// the screen as the timer runs through the range.
					if (bannerTimer >= 512)
					{
						i = -240 * (1024 - bannerTimer) >> 9;
					}
					else
					{
						i = 240 * bannerTimer >> 9;
					}
					exits[12].draw(graphics, 0, 0, 0);
				}
				((BaseCanvas) this).drawSprite(graphics, baseSprites, 0, (240 - baseSprites[1].width >> 1) + i, 113, 0);
				resetRequested = true;
			}
			if (titleText != null)
			{
				selectFont(36);
				((BaseCanvas) this).drawText(graphics, titleText, 120, 42, 17);
			}
		}
		exitRequested = false;
	}

	/**
	 * Draws a 67-pixel slider whose right end sits at x. The end caps use exits[1] when lit and
	 * exits[3] when not.
	 */
	private void drawSlider(Graphics graphics, int x, int rowY, int value, boolean disabled)
	{
		x -= 67;
		// Fill is value * 3840 >> 11, about 1.875 px per unit. Value 20 gives 37, and 36 gives 67,
		// which is full and lights the right cap.
		int fill = 16 * value * 240 >> 11;
		int capWidth = exits[1].width;
		int y = rowY + (lineHeight - exits[4].height >> 1);
		if (disabled || value <= 0)
		{
			exits[3].draw(graphics, x, y, 0);
		}
		else
		{
			exits[1].draw(graphics, x, y, 0);
		}
		for (int i6 = 67 - capWidth; i6 >= capWidth; i6--)
		{
			if (disabled || i6 >= fill - capWidth)
			{
				exits[4].draw(graphics, x + i6, y, 0);
			}
			else
			{
				exits[2].draw(graphics, x + i6, y, 0);
			}
		}
		if (fill > capWidth)
		{
			exits[1].draw(graphics, x + fill, y, 2);
		}
		if (disabled || fill != 67)
		{
			exits[3].draw(graphics, x + 67, y, 2);
		}
		else
		{
			exits[1].draw(graphics, x + 67, y, 2);
		}
	}

	private void drawMoneyLabel(Graphics graphics)
	{
		selectFont(48);
		String string = new StringBuffer().append(((BaseCanvas) this).getText(155)).append(bankTotal).toString();
		int i;
		if (screenState == 9)
		{
			if (ticketWidth == 0)
			{
				ticketWidth = ((BaseCanvas) this).textWidth
						(new StringBuffer().append(((BaseCanvas) this).getText(155)).append(ticketCount).toString());
			}
			i = exits[5].width + ticketWidth;
		}
		else
		{
			i = exits[5].width + ((BaseCanvas) this).textWidth(string);
		}
		// Shift binds looser than minus here too, so the icon-plus-text block is centred on 240.
		int x = (240 - i >> 1) + exits[5].width;
		int iconHeight;
		// Whichever of the icon and the text line is taller sits on the bottom edge at 300, and
		// the shorter one is centred against it.
		if ((iconHeight = exits[5].height) > lineHeight)
		{
			exits[5].draw(graphics, x, 300 - iconHeight, 0);
			((BaseCanvas) this).drawText(graphics, string, x, 300 - (iconHeight + lineHeight >> 1), 20);
		}
		else
		{
			exits[5].draw(graphics, x, 300 - (iconHeight + lineHeight >> 1), 0);
			((BaseCanvas) this).drawText(graphics, string, x, 300 - lineHeight, 20);
		}
	}

	private void drawMenu(Graphics graphics)
	{
		if (!hasMessage)
		{
			return;
		}
		if (deferRepaint)
		{
			// The last menuItems entry is never drawn as a row. Its label becomes the frame title,
			// and its type picks the softkey text below.
			int i = menuItems.length - 1;
			drawFrame(graphics, labels2[i], false);
			boolean shopMenu = animFrame == 55 || animFrame == 57 || animFrame == 56 || animFrame >= 58
					&& animFrame <= 62;
			boolean sliderMenu = animFrame == 63;
			boolean optionsMenu = animFrame == 16;
			if (needsRedraw || repaintLater)
			{
				if (stripeImage == null)
				{
					stripeImage = Image.createImage(4, 91);
					((BaseCanvas) this).paintGradient(stripeImage, 0, 0, 4, 91, 0, 9012);
				}
				for (int x = 0; x < 240; x += 4)
				{
					graphics.drawImage(stripeImage, x, 209, 20);
				}
				graphics.setColor(0);
				graphics.fillRect(240 - decalSprites[0].width >> 1,
						209 - decalSprites[0].height - 3 - 2, decalSprites[0].width + 1, decalSprites[0].height + 2);
				int rowY = 209;
				if (rideCount == 0)
				{
					selectFont(32);
					// Computed once, on the first full redraw, from the space left under the
					// decal. It is at least 1, which lets the scroll loop below terminate.
					rideCount = (63 - decalSprites[0].height) / lineHeight;
					rideCount = Math.max(rideCount, 1);
				}
				// Scroll the visible window until the selected row is inside it
				while (cursor2 < centerOffset || cursor2 >= centerOffset + rideCount)
				{
					if (cursor2 > centerOffset)
					{
						centerOffset++;
					}
					else
					{
						centerOffset--;
					}
				}
				boolean gaugeMenu = animFrame == 56;
				labelOverflow = false;
				for (int row = centerOffset;
					 row < Math.min(centerOffset + rideCount, i); row++)
				{
					int item;
					// Row word layout: type in bits 25-29, sub in bits 16-19, param in the low
					// byte. Bit 23 marks a drawn row, bit 24 an active one, and bit 30 a leading
					// icon.
					int type = (item = menuItems[row]) >> 25 & 31;
					int param = item & 255;
					int sub = item >> 16 & 15;
					selectFont(32);
					int labelWidth = ((BaseCanvas) this).textWidth(labels2[row]);
					// Rows without bit 23 are skipped and take no height.
					if ((item & 8388608) != 0)
					{
						int left;
						if (shopMenu || sliderMenu || optionsMenu)
						{
							left = 40;
							if ((item & 1073741824) != 0)
							{
								exits[0].draw(graphics, 40, rowY + (lineHeight - exits[0].height >> 1), 0);
								left = 40 + exits[0].width;
							}
						}
						else
						{
							left = Math.max((240 - labelWidth >> 1) - 1, 40);
						}
						int clipWidth;
						if (gaugeMenu)
						{
							clipWidth = 240 - left - 40 - 80 - 6;
						}
						else if (shopMenu)
						{
							// A positive itemValues entry is a price, and the label stops at
							// x=150. Zero and negative values each show an icon instead.
							if (itemValues[row] <= 0)
							{
								clipWidth = 240 - (left << 1) - 6 - exits[11].width;
							}
							else
							{
								clipWidth = 150 - left;
							}
						}
						else if (sliderMenu && type == 4 || optionsMenu && type == 7)
						{
							clipWidth = 240 - left - 40 - 67 - 6;
						}
						else if (optionsMenu && type == 15)
						{
							clipWidth = ((BaseCanvas) this).textWidth(labels2[row]);
						}
						else
						{
							clipWidth = 240 - (left << 1);
						}
						((BaseCanvas) this).clipRect(graphics, left, rowY, clipWidth, lineHeight);
						if (cursor2 == row && (item & 16777216) != 0)
						{
							selectFont(36);
							((BaseCanvas) this).drawText(graphics, labels2[row], left, rowY, 20);
							if (((BaseCanvas) this).textWidth(labels2[row]) > clipWidth)
							{
								labelOverflow = true;
								overflowX = left;
								overflowY = rowY;
								overflowWidth = clipWidth;
							}
						}
						else
						{
							((BaseCanvas) this).drawText(graphics, labels2[row], left, rowY, 20);
						}
						((BaseCanvas) this).resetClip(graphics);
						if (shopMenu)
						{
							if (gaugeMenu)
							{
								drawGauge(graphics, param, 200,
										rowY + (lineHeight - exits[4].height >> 1), false);
							}
							else if (itemValues[row] > 0)
							{
								((BaseCanvas) this).clipRect(graphics, 40 + clipWidth + 2, rowY,
										160 - clipWidth - 2, lineHeight);
								((BaseCanvas) this).drawText(graphics,
										new StringBuffer().append(((BaseCanvas) this).getText(155)).append
												(itemValues[row]).toString(), 200, rowY, 24);
							}
							else if (itemValues[row] == 0)
							{
								exits[11].draw(graphics, 200, rowY, 0);
							}
							else
							{
								exits[10].draw(graphics, 200, rowY, 0);
							}
						}
						else if (optionsMenu && type == 15)
						{
							((BaseCanvas) this).clipRect(graphics, 40 + clipWidth + 2, rowY,
									160 - clipWidth - 2, lineHeight);
							((BaseCanvas) this).drawText(graphics, ((BaseCanvas) this).getText(64 + toggleValue), 200,
									rowY, 24);
						}
						else if (sliderMenu && type == 4 || optionsMenu && type == 7 && sub < 3)
						{
							int level;
							if (sliderMenu)
							{
								level = itemValues[param];
							}
							else
							{
								int offset = 0;
								if (toggleValue == 1)
								{
									offset = 3;
								}
								// Six counts per (levelIndex, levelIndex2) pair, with the upper
								// three used when toggleValue is 1. For example, pair (1,2), sub 1
								// and toggle 1 read index 5*6+1+3 = 34. Multiplying by 6 makes a
								// count of 6 give the full 67-pixel fill.
								level = 6 * bonusCounts[(levelIndex * 3 + levelIndex2) * 6 + sub
										+ offset];
							}
							drawSlider(graphics, 200, rowY, level, (item & 16777216) == 0);
						}
						((BaseCanvas) this).resetClip(graphics);
						rowY += lineHeight;
					}
				}
				if (labelOverflow)
				{
					// Restarts the label scroll cycle whenever a full redraw finds the selected
					// label too wide.
					delayMillis = 0;
				}
				if (animFrame == 55 || animFrame == 57 || animFrame == 56 || animFrame == 58
						|| animFrame == 59 || animFrame == 60 || animFrame == 61 || animFrame == 62
						|| animFrame == 26)
				{
					drawMoneyLabel(graphics);
				}
			}
			else if (labelOverflow)
			{
				// Scroll the overlong selected label back and forth
				delayMillis += frameDelta;
				selectFont(36);
				if ((menuItems[cursor2] & 16777216) == 0)
				{
					selectFont(32);
				}
				graphics.setColor(0);
				graphics.fillRect(overflowX, overflowY, overflowWidth, lineHeight);
				((BaseCanvas) this).clipRect(graphics, overflowX, overflowY, overflowWidth, lineHeight);
				String string = labels2[cursor2];
				// One cycle lasts overflow*128+1500 ms. The label slides left 1 px per 64 ms until
				// it is fully shifted, holds 750 ms, slides back at the same rate, then holds
				// again. An overflow of 10 px gives a 2780 ms cycle, with 640 ms of sliding each
				// way.
				int overflow = ((BaseCanvas) this).textWidth(string) - overflowWidth;
				// Folding delayMillis back into one cycle keeps the shifts below from growing past
				// the overflow.
				while (delayMillis > (overflow << 7) + 1500)
				{
					delayMillis -= (overflow << 7) + 1500;
				}
				if (delayMillis <= (overflow << 6) + 750)
				{
					int shift = Math.min(delayMillis, overflow << 6);
					((BaseCanvas) this).drawText(graphics, string, overflowX - (shift >> 6), overflowY,
							20);
				}
				else
				{
					int shift = Math.min(delayMillis - (overflow << 6) - 750, overflow << 6);
					((BaseCanvas) this).drawText(graphics, string, overflowX + (shift >> 6) - overflow,
							overflowY, 20);
				}
				((BaseCanvas) this).resetClip(graphics);
			}
			selectFont(32);
			if (centerOffset > 0)
			{
				((BaseCanvas) this).drawSprite(graphics, decalSprites, 5, 120, 206, 1);
			}
			if (i > centerOffset + rideCount)
			{
				((BaseCanvas) this).drawSprite(graphics, decalSprites, 5, 120,
						209 + rideCount * lineHeight + 3, 0);
			}
			// Row positions count up from 209, one lineHeight each, relative to the first visible
			// row.
			int arrowY =
					209 + ((cursor2 - centerOffset) * lineHeight + (lineHeight >> 1) + 1);
			int arrowX;
			if (shopMenu || sliderMenu || optionsMenu)
			{
				arrowX = 37;
			}
			else
			{
				selectFont(32);
				arrowX =
						240 - (Math.min(((BaseCanvas) this).textWidth(labels2[cursor2]), 160) + 10) >> 1;
			}
			((BaseCanvas) this).drawSprite(graphics, spoilerSprites, 4, arrowX, arrowY, 0);
			((BaseCanvas) this).drawSprite(graphics, spoilerSprites, 4, 240 - arrowX, arrowY, 2);
		}
		else
		{
			// State 15 is the pop-up list. It is redrawn on a cursor move or pause as well as on a
			// full redraw.
			if (needsRedraw || screenState == 15 && (cursorMoved || paused))
			{
				selectFont(32);
				int y;
				if (screenState == 15)
				{
					int i1 = 0;
					int boxHeight = 20 + menuItems.length * lineHeight;
					int i3 = 0;
					// The box is centred vertically. For example, 3 items with lineHeight 14 give
					// height 62 and top 119, and the rows start 10 below that.
					y = 300 - boxHeight >> 1;
					drawDialog(graphics, 60, y, 120, boxHeight, ((BaseCanvas) this).getText(11),
							((BaseCanvas) this).getText(12));
					y += 10;
				}
				else
				{
					drawBackground(graphics);
					y = 300 - (menuItems.length - 1) * lineHeight >> 1;
					int i2 = 0;
					// The list is centred but never starts above y=54.
					y = Math.max(y, 54);
				}
				int i = menuItems.length - 1;
				int i2 = 0;
				for (int row = 0; row < i; row++)
				{
					int item = menuItems[row];
					selectFont(32);
					if ((item & 8388608) != 0)
					{
						if (cursor2 == row)
						{
							selectFont(36);
							((BaseCanvas) this).drawText(graphics, labels2[row], 120, y, 17);
						}
						else if ((item & 16777216) != 0)
						{
							((BaseCanvas) this).drawText(graphics, labels2[row], 120, y, 17);
						}
						y += lineHeight;
					}
				}
				if (screenState != 15)
				{
					drawTitle(graphics);
				}
			}
			if (screenState != 15)
			{
				selectFont(32);
				int i = 240
						- (((BaseCanvas) this).textWidth(labels2[cursor2]) + 10) >> 1;
				int arrowY = (300 - (menuItems.length - 1) * lineHeight >> 1) + cursor2 * lineHeight
						+ (lineHeight >> 1) + 1;
				((BaseCanvas) this).drawSprite(graphics, spoilerSprites, 4, i, arrowY, 0);
				((BaseCanvas) this).drawSprite(graphics, spoilerSprites, 4, 240 - i, arrowY, 2);
			}
		}
		if (needsRedraw || repaintLater || cursorMoved)
		{
			cursorMoved = false;
			if (screenState != 15)
			{
				int i = 11;
				int i1 = 12;
				// Default softkey texts are 11 and 12, and the cases below replace one side.
				if ((menuItems[menuItems.length - 1] >> 25 & 31) == 8)
				{
					i1 = 10;
				}
				else if ((animFrame == 55 || animFrame == 57 || animFrame >= 58
						&& animFrame <= 62) && itemValues[cursor2] > 0)
				{
					i = 126;
				}
				else if (animFrame == 56)
				{
					i = 127;
				}
				drawLabels(graphics, ((BaseCanvas) this).getText(i), ((BaseCanvas) this).getText(i1));
				repaintLater = false;
			}
		}
	}

	private void drawDialog(Graphics graphics, int i, int i2, int i3, int i4, String leftLabel,
							String rightLabel) {
		if (needsRedraw || paused) {
			graphics.setColor(0);
			// Blacking every other column leaves half of the old screen showing behind the dialog.
			for (int i5 = 239; i5 >= 0; i5 -= 2) {
				graphics.drawLine(i5, 0, i5, 300);
			}
			if (stripeImage == null) {
				stripeImage = Image.createImage(4, 91);
				paintGradient(stripeImage, 0, 0, 4, 91, 0, 9012);
			}
			clipRect(graphics, i, i2, i3, i4);
			for (int i5 = i; i5 < i + i3; i5 += 4) {
				graphics.drawImage(stripeImage, i5, 104, 20);
			}
			// The strip covers only 91 pixels, so a taller box is padded with black above it and
			// with the strip's end colour below.
			if (i4 > 91) {
				graphics.setColor(0);
				graphics.fillRect(i, i2, i3, 104 - i2);
				graphics.setColor(9012);
				graphics.fillRect(i, 104 + 91, i3, i2 + i4 - 104 - 91);
			}
			resetClip(graphics);
			for (int i6 = 0; i6 < i3; i6 += hatchSprites[0].width) {
				hatchSprites[0].draw(graphics, i + i6, i2, 1);
				hatchSprites[0].draw(graphics, i + i6, i2 + i4, 0);
			}
			for (int i7 = 0; i7 < i4; i7 += hatchSprites[1].height) {
				hatchSprites[1].draw(graphics, i, i2 + i7, 0);
				hatchSprites[1].draw(graphics, i + i3, i2 + i7, 2);
			}
			hatchSprites[2].draw(graphics, i, i2, 1);
			hatchSprites[2].draw(graphics, i + i3, i2, 3);
			hatchSprites[2].draw(graphics, i, i2 + i4, 0);
			hatchSprites[2].draw(graphics, i + i3, i2 + i4, 2);
			selectFont(32);
			if (leftLabel != null) {
				drawText(graphics, leftLabel, i + 5, i2 + i4 - 5, 68);
			}
			if (rightLabel != null) {
				drawText(graphics, rightLabel, i + i3 - 5, i2 + i4 - 5, 72);
			}
			// Clearing paused limits the dimming to one pass; otherwise repeated passes would
			// stack over an already drawn dialog.
			paused = false;
		}
	}

	/**
	 * Value / 32, capped at 14. For example, 100 gives 3, and 448 or more gives 14.
	 */
	private static int barSteps(int value) {
		int steps;
		if ((steps = value >> 5) > 14) {
			steps = 14;
		}
		return steps;
	}

	private void drawGauge(Graphics graphics, int index, int i2, int y, boolean bool) {
		if (index < 0) {
			return;
		}
		int barX;
		// When bool is false the 80-pixel bar ends at i2; when true it is centred on i2.
		if (!bool) {
			barX = i2 - 80;
		} else {
			barX = i2 - 80 / 2;
		}
		int i6;
		// Fill is value * 5 / 32, capped at 80. A slot value of 512 or more fills the bar, the
		// same threshold updateBankTotals checks.
		if ((i6 = 5 * carSlotValues[index] >> 5) > 80) {
			i6 = 80;
		}
		short bodyW = exits[1].width;
		if (i6 > 0) {
			exits[1].draw(graphics, barX, y, 0);
		} else {
			exits[3].draw(graphics, barX, y, 0);
		}
		for (int i7 = 80 - bodyW - 1; i7 >= bodyW; i7--) {
			if (i7 < i6 - bodyW) {
				exits[2].draw(graphics, barX + i7, y, 0);
			} else {
				exits[4].draw(graphics, barX + i7, y, 0);
			}
		}
		if (i6 > bodyW) {
			exits[1].draw(graphics, barX + i6, y, 2);
		}
		if (i6 == 80) {
			exits[1].draw(graphics, barX + 80, y, 2);
		} else {
			exits[3].draw(graphics, barX + 80, y, 2);
		}
	}

	/**
	 * Each call advances animStep. Cases fall through on purpose, so one call can cover several
	 * steps.
	 */
	private void updateBankTotals() {
		switch (animStep) {
			case 0:
				levelNumber += pendingMoney;
				pendingMoney = 0;
				ticketCount = 0;

				if (isNight) {
					scoreB = 500;
				} else {
					scoreB = 0;
				}

				ticketCount = levelNumber + scoreB;
				// Integer maths. For example, 1000 plus the night bonus of 500 at gear 3 gives
				// 1500*10/10 = 1500. From gear 7 the multiplier gains an extra 1, so gear 7 gives
				// 1500*15/10 = 2250.
				ticketCount *= 7 + gearLevel + (gearLevel >= 7 ? 1 : 0);

				ticketCount /= 10;
				selectFont(48);
				ticketWidth = ((BaseCanvas) this).textWidth(new StringBuffer().append(((BaseCanvas) this).getText(155)).append(ticketCount).toString());

				animStep += 1;
				break;
			case 1:
				animStep += 1;
				// At night, step 2 runs on its own call. By day it falls through, so animStep goes
				// from 1 to 3 in one call.
				if (isNight) return;
				pendingMoney = ticketCount;
			case 2:
				animStep += 1;
				break;
			case 3:
				pendingMoney = ticketCount;
			case 4:
				animStep += 1;
				break;
			case 5:
				animStep += 1;
				if (isNight || autoRelease) {
					// For example, 2048 tickets and a score of 512 give (2+2)*3 = 12.
					moneyLeft = ((ticketCount >> 10) + (score >> 8)) * 3;

					// A slot below 512 stops here, leaving step 6 (flag update) for the next call.
					// Otherwise execution falls into step 6 now.
					if (carSlotValues[currentItem] < 512) {
						return;
					}
				}
			case 6:
				animStep += 1;
				if (hintsEnabled && !isNight && (!autoRelease) && (baseLevel < 6)) {
					showTitleLine(165, (byte) 33);
				}

				updateBankFlags();
				break;
			default:
				animStep += 1;
				break;
		}
	}

}
