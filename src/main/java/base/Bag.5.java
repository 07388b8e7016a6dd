package base;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// The bag screen: its pages, item and number drawing, and the
// recalculation of stats from equipped and bagged items.
public final class Bag implements Runnable {
	protected byte mode;

	private byte tabStyle;

	private byte pageState;

	private Image cursorImage;

	protected Image borderImage;

	protected Image chooseMouseImage;

	protected Image frameImage;

	private Image taskImage;

	private Image bagFontImage;

	protected Image itemSheet;

	protected Image skillSheet;

	private Image iconImage2;

	private Image labelImage;

	private Image arrowImage;

	private Image digitSheetB;

	private Image arrowImage2;

	private Image pageImage;

	private Image scrollImage;

	protected Image moneyImage;

	private Image extraSheet;

	protected Image tipImage;

	private int yOffset;

	private int[] bonusValues = new int[4];

	private ListBox listBox;

	private GameCanvas game;

	private int animFrame;

	private int labelWidth;

	private static byte[] digitWidths = new byte[]
			{8, 6, 7, 8, 8, 8, 8, 8, 8, 8};

	/**
	 * Each entry is the sum of the digitWidths before it, so digit d starts at offsets[d] in its
	 * sheet. If a width changes, both offset tables must change with it.
	 */
	private static byte[] barOffsets = new byte[]
			{0, 8, 14, 21, 29, 37, 45, 53, 61, 69};

	private static byte[] digitOffsetsB = new byte[]
			{0, 8, 14, 21, 29, 37, 45, 53, 61, 69};

	private int textWidth;

	protected Overlay overlay;

	private int maxRows = 2;

	private byte[] iconCoords = new byte[]
			{54, 0, 93, 0, 54, 11, 54, 23, 93, 11, 93, 23};

	private String[] validateBonus = new String[4];

	protected short[] equipped = new short[4];

	private short[] statBuffer = new short[26];

	private ObjectList consumables = new ObjectList();
	private ObjectList equipment = new ObjectList();

	private ObjectList accessories = new ObjectList();


	private ObjectList defenseSkills = new ObjectList();
	private ObjectList buffSkills = new ObjectList();

	private ObjectList skillIcons = new ObjectList();


	private ObjectList cultivation = new ObjectList();

	private ObjectList buffDefs = new ObjectList();

	private ObjectList allSkillDefs = new ObjectList();

	private ObjectList allSkillDefsView = new ObjectList();

	private int animOffset;
	private int animLimit;
	private int offsetRange;
	private ObjectList animFrames = new ObjectList();
	protected ObjectList tips = new ObjectList(5);

	// Prepares the scrolling of the selected item's name on page 1.
	private void layoutLabel() {
		switch(mode) {
		case 0:

			return;

		case 1:
			this.textWidth = 68;
			if (this.validateBonus[this.yOffset] != null) {
				this.offsetRange = this.textWidth - 10;
				this.labelWidth = this.game.font.stringWidth(this.validateBonus[this.yOffset]);
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The scroll moves one pixel per call up to the name width plus the field width, then goes
	 * back to 0.
	 */
	private void advanceScroll() {
		if (this.offsetRange < this.labelWidth + this.textWidth) {
			this.offsetRange++;
		} else {
			this.offsetRange = 0;
		}
	}

	private void paintBody(Graphics g) {

		int width = 0;
		int total, total1;
		total = total1 = 0;
		{
			this.game.drawPanel(g, 44, 84, 43, 59);

			// When facing right, the frame toggles between 0 and 1, and a frame of 2 or 3 left
			// from the other direction falls back to 0. Otherwise the frame cycles from 0 to 3.
			if (this.game.direction > 0) {

				this.animFrame = this.animFrame > 0? 0 : this.animFrame + 1;

				GameCanvas.hero.sprite
						.drawFrame(g, 65, 126, 0, this.animFrame);
			} else {

				this.animFrame = this.animFrame == 3? 0 : this.animFrame + 1;

				GameCanvas.hero.sprite
						.drawFrame(g, 65, 126, 9, this.animFrame);
			}

			GameUtils.setFullClip(g);

			// Row 1 shows HP (stats[2] / maxStats[3]) and row 2 shows MP (stats[4] / maxStats[5]).
			// The max is drawn right-aligned at 194 and the current value right-aligned at 185
			// minus its width, with the pointer placed between them.
			for (int i = 1; i < 3; i++) {

				fillBevelRect(g, 94, 149 + 12 * i, 105, 10, 2, 15130292);

				fillBevelRect(g, 95, 150 + 12 * i, 15, 8, 1, 9467980);

				switch (i) {
				case 1:
					fillBevelRect(g, 109, 150 + 12 * i, 88, 8, 1, 8703320);

					g.drawRegion(this.cursorImage, 10, 13, 8, 7, 0, 97, 151 + 12 * i, 0);

					if (this.bonusValues[2] != 0) {

						// The HP preview scales bonusValues[2] by 10, but the MP preview below
						// adds bonusValues[3] unscaled.
						width = this.drawNumber(g, this.game.maxStats[3] + 10 * this.bonusValues[2], 194, 150 + 12 * i, 24, 0);

						total1 = this.game.stats[2] + 10 * this.bonusValues[2];

						this.drawNumber(g, total1, 185 - width, 150 + 12 * i, 24, 0);
					} else {

						width = this.drawNumber(g, this.game.maxStats[3], 194, 150 + 12 * i, 24, 0);

						total1 = this.game.stats[2];

						this.drawNumber(g, total1, 185 - width, 150 + 12 * i, 24, 0);
					}
					break;

				case 2:
					fillBevelRect(g, 109, 150 + 12 * i, 88, 8, 1, 15055434);

					g.drawRegion(this.cursorImage, 0, 40, 8, 8, 0, 97, 150 + 12 * i, 0);

					if (this.bonusValues[3] != 0) {

						width = this.drawNumber(g, this.game.maxStats[5] + this.bonusValues[3], 194, 150 + 12 * i, 24, 0);

						total1 = this.game.stats[4] + this.bonusValues[3];

						this.drawNumber(g, total1, 185 - width, 150 + 12 * i, 24, 0);
					} else {

						width = this.drawNumber(g, this.game.maxStats[5], 194, 150 + 12 * i, 24, 0);

						total1 = this.game.stats[4];

						this.drawNumber(g, total1, 185 - width, 150 + 12 * i, 24, 0);
					}
					break;

				default:
					break;
				}

				this.paintPointer(g, 187 - width, 150 + 12 * i);
			}

			this.game.drawPortrait(g, 44, 152);

			this.paintCostRow(g, 42, 171);
			{
				fillBevelRect(g, 42, 184, 67, 64, 3, 7888243);

				fillBevelRect(g, 44, 186, 63, 60, 3, 13944030);

				g.setColor(12760013);

				for (int i = 0; i < 2; i++) {

					g.fillRect(44, 198 + i * 24, 62, 12);
				}

				for (int i = 0; i < 5; i++) {

					g.drawRegion(this.iconImage2, 27, i * 10, 27, 10, 0, 43, 187 + i * 12, 0);
				}

				for (int i = 0; i < 5; i++) {

					fillBevelRect(g, 73, 187 + i * 12, 33, 10, 2, 11313836);

					fillBevelRect(g, 74, 188 + i * 12, 30, 8, 1, 7953779);

					switch (i) {
					case 0:
						total = this.game.maxStats[18];

						paintMarker(g, 95, 188 + i * 12, 0);

						if (this.bonusValues[2] != 0) {

							int val;

							if ((val = this.getBonusPreview(2)) != 0) {
								this.drawNumber(g, total + val, 96, 188 + i * 12, 24, 0);
							} else {
								this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
							}
						} else {
							this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
						}

						break;

					case 1:
						total = this.game.maxStats[19];

						paintMarker(g, 95, 188 + i * 12, 0);

						if (this.bonusValues[3] != 0) {

							int val;

							if ((val = this.getBonusPreview(3)) != 0) {
								this.drawNumber(g, total + val, 96, 188 + i * 12, 24, 0);
							} else {
								this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
							}
						} else {
							this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);
						}

						break;

					case 2:
						total = this.game.maxStats[17];

						break;

					case 3:
						total = this.game.maxStats[16];

						break;

					case 4:
						total = this.game.maxStats[20];

						break;

					default:
						break;
					}

					switch (i) {
					case 2:
					case 3:
						paintMarker(g, 95, 188 + i * 12, 0);

						this.drawNumber(g, total, 96, 188 + i * 12, 24, 0);

						break;

					case 4:
						this.drawNumber(g, total, 103, 188 + i * 12, 24, 0);

						break;

					default:
						break;
					}
				}
			}

			fillBevelRect(g, 112, 184, 86, 64, 3, 6131300);

			fillBevelRect(g, 114, 186, 82, 60, 3, 12568736);

			g.setColor(13556144);

			for (int i = 0; i < 2; i++) {

				g.fillRect(113, 202 + i * 28, 82, 15);
			}

			g.drawRegion(this.cursorImage, 37, 12, 9, 10, 0, 113, 189, 0);

			g.drawRegion(this.cursorImage, 47, 13, 9, 9, 0, 113, 205, 0);

			g.drawRegion(this.cursorImage, 56, 13, 9, 10, 0, 114, 220, 0);

			g.drawRegion(this.cursorImage, 66, 13, 10, 10, 0, 114, 234, 0);

			for (int i = 0; i < 2; i++) {

				this.paintPointer(g, 157, 189 + (i << 4));
			}

			if (this.bonusValues[0] != 0) {

				this.drawNumber(g, this.game.maxStats[6] + this.bonusValues[0], 155, 189, 24, 0);

				// The second value in each pair previews twice the bonus.
				this.drawNumber(g, this.game.maxStats[7] + (this.bonusValues[0] << 1), 162, 189, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[6], 155, 189, 24, 0);

				this.drawNumber(g, this.game.maxStats[7], 162, 189, 0, 0);
			}

			if (this.bonusValues[1] != 0) {

				this.drawNumber(g, this.game.maxStats[8] + this.bonusValues[1], 155, 205, 24, 0);

				this.drawNumber(g, this.game.maxStats[9] + (this.bonusValues[1] << 1), 162, 205, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[8], 155, 205, 24, 0);

				this.drawNumber(g, this.game.maxStats[9], 162, 205, 0, 0);
			}

			if (this.bonusValues[2] != 0) {

				this.drawNumber(g, this.game.maxStats[10] + this.bonusValues[2], 132, 221, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[10], 132, 221, 0, 0);
			}

			if (this.bonusValues[3] != 0) {

				this.drawNumber(g, this.game.maxStats[11] + this.bonusValues[3], 132, 234, 0, 0);
			} else {

				this.drawNumber(g, this.game.maxStats[11], 132, 234, 0, 0);
			}

		}

	}

	private void paintCostRow(Graphics g, int x, int y) {

		fillBevelRect(g, x, y - 1, 51, 10, 2, 15130292);

		fillBevelRect(g, x + 10, y, 39, 8, 1, 7953779);

		g.drawRegion(this.moneyImage, 16, 0, 9, 6, 0, x, y + 1, 0);

		this.drawNumber(g, this.game.gold, x + 47, y, 24, 0);
	}

	/**
	 * Draws l rectangles. Each step moves one pixel left and down, gets 2 px wider and 2 px
	 * shorter, which gives stepped corners. Example: w=10, l=2 fills (x, y, 8, h) and then (x-1,
	 * y+1, 10, h-2). If l is 0, nothing is drawn.
	 */
	protected static void fillBevelRect(Graphics g, int x, int y, int w, int h, int l, int color) {
		g.setColor(color);

		int width = w - l;
		for (int i = 0; i < l; ++i) {
			g.fillRect(x - i, y + i, width + (i << 1), h - (i << 1));
		}
	}

	private void paintTabs(Graphics g) {

		// Every fifth frame the side arrows move 1 px outward.
		int n = (int)(GameCanvas.frameCount % 5L) == 0? 1 : 0;

		GameUtils.setFullClip(g);

		g.drawRegion(this.cursorImage, 92, 0, 10, 13, 0, 35 - n, 62, 0);

		g.drawRegion(this.cursorImage, 92, 0, 10, 13, 3, 195 + n, 62, 0);

		int n2 = n;

		// Modes 2 and 3 share tab 2.
		switch (mode) {
		case 0:
			n2 = 0;
			break;

		case 1:
			n2 = 1;
			break;

		case 2: case 3:
			n2 = 2;
			break;
		case 4:
			n2 = 3;
			break;
		case 5:
			n2 = 4;
		}

		int n3 = 47;

		GameUtils.setFullClip(g);

		// The selected tab is 68 px wide and the others are 20, so five tabs span 148 px from
		// x=47.
		for (byte b = 0; b < 5; ++b) {

			if (n2 == b) {

				if (this.tabStyle != 0) {
					g.drawImage(this.taskImage, n3, 59, 0);
				} else {
					g.drawRegion(this.cursorImage, 19, 24, 66, 24, 0, n3, 59, 0);
				}

				g.drawRegion(this.cursorImage, 13 * this.mode, 0, 12, 12, 0, n3 + 6, 65, 0);

				int dy = 65;
				int dx = n3 + 20;
				Graphics g1 = g;
				Bag bag = this;
				// iconCoords holds an x,y pair per mode, so mode must be between 0 and 5.
				g1.drawRegion(bag.iconImage2, bag.iconCoords[bag.mode << 1], bag.iconCoords[(bag.mode << 1) + 1], 39, 12, 0, dx, 65, 0);

				n3 += 68;
			} else {

				g.drawRegion(this.cursorImage, 0, 21, 18, 17, 0, n3, 60, 0);

				// Icons sit 13 px apart in the sheet. An unselected tab shows the icon at the
				// current mode shifted by its distance from the selected tab.
				int sx = 13 * (this.mode + (b - n2));
				g.drawRegion(this.cursorImage, sx, 0, 12, 12, 0, n3 + 2, 64, 0);

				n3 += 20;
			}
		}
	}

	protected final int drawNumber(Graphics g, int number, int xAxis, int yAxis, int anchor, int type) {

		// Anchor 0 treats xAxis as the left edge by moving it right 8 px per character. Any other
		// anchor keeps xAxis as the right edge.
		switch (anchor) {
		case 0:
			GameCanvas.textBuffer.setLength(0);

			GameCanvas.textBuffer.append(number);

			xAxis += GameCanvas.textBuffer.length() << 3;
			break;

		default:
			break;
		}

		int n = 0;

		Image img = null;

		byte[] offset = null;

		// Only types 0 and 1 choose a sheet and an offset table.
		switch (type) {
		case 0:
			img = this.arrowImage;

			offset = Bag.barOffsets;
			break;

		case 1:
			img = this.digitSheetB;

			offset = Bag.digitOffsetsB;
			break;

		default:
			break;
		}

		// Digits are drawn least significant first, each placed left of the one before, so xAxis
		// is the right edge. The do-while draws a single 0 for zero, and Math.abs picks the digit
		// for negative numbers, though no minus sign is drawn. Example: 128 draws 8, 2, 1 with
		// widths 8+7+6 and returns 21.
		do {
			int idx = Math.abs(number % 10);

			n += Bag.digitWidths[idx];

			g.drawRegion(img, offset[idx], 0, Bag.digitWidths[idx], 8, 0, xAxis - n, yAxis, 0);
		} while ((number /= 10) != 0);

		return n;
	}

	private void paintPointer(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.arrowImage, 77, 0, 5, 8, 0, x, y, 0);
	}

	private void paintMarker(Graphics g, int x, int y, int n) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.iconImage2, 106, 36, 8, 8, 0, x, y, n);
	}

	private void paintSmallIcon(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.digitSheetB, 90, 0, 8, 8, 0, x, y, 0);
	}

	protected final void paintUpButton(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.moneyImage, 0, 0, 16, 10, 0, x, y, 0);
	}

	protected final void paintDownButton(Graphics g, int x, int y) {

		GameUtils.setFullClip(g);

		g.drawRegion(this.moneyImage, 0, 11, 16, 10, 0, x, y, 0);
	}

	private void paintItemIcon(Graphics g, int itemId, int x, int y) {

		// Item icons are 14 px cells indexed from 1. For example, id 3 is taken from x=28.
		g.drawRegion(this.game.backgroundImage, 14 * (itemId - 1), 0, 14, 14, 0, x, y, 0);
	}

	protected final void paintItem(Graphics g, short[] dataRow, int x, int y) {
		// Prop rows keep their icon index in column menuCols, and other rows keep it in column 1.
		if (GameCanvas.isPropId(dataRow[0])) {
			g.drawRegion(
					game.backgroundImage,
					14 * (dataRow[GameCanvas.menuCols] - 1),
					0, 14, 14, 0, x, y, 0);
		} else {
			this.paintItemIcon(g, dataRow[1], x, y);
		}

	}

	private void paintBadge(Graphics g, int x, int y, byte mode) {
		switch (mode) {
		case -2:

			g.drawRegion(this.arrowImage2, 0, 0, 10, 15, 0, x, y, 0);

			g.drawRegion(this.arrowImage2, 0, 2, 10, 13, 0, x, y + 15, 0);

			g.drawRegion(this.arrowImage2, 0, 2, 10, 13, 0, x, y + 25, 0);

			g.drawRegion(this.arrowImage2, 0, 15, 10, 6, 0, x, y + 36, 0);

			break;

		case 1:

			g.drawRegion(this.arrowImage2, 11, 10, 10, 11, 0, x, y, 0);

			break;

		case 2:

			g.drawRegion(this.arrowImage2, 10, 0, 11, 10, 0, x, y, 0);

			break;

		case 0:
			break;

		}

	}

	protected final void paintCoin(Graphics g, int x, int y) {

		g.drawRegion(this.cursorImage, 0, 13, 6, 8, 0, x, y, 0);
	}

	private void paintLabelBar(Graphics g, int x, int y) {

		g.drawRegion(this.iconImage2, 0, 40, 27, 10, 0, x, y, 0);
	}

	private void paintBackdrop(Graphics g) {

		g.drawImage(this.extraSheet, 1, 1, 0);

		// The same sheet is drawn mirrored and rotated into the other three corners of the 240x320
		// area.
		g.drawRegion(this.extraSheet, 0, 0, this.extraSheet.getWidth(), this.extraSheet.getHeight(), 1, 1, 320, 36);

		g.drawRegion(this.extraSheet, 0, 0, this.extraSheet.getWidth(), this.extraSheet.getHeight(), 2, 240, 1, 24);

		g.drawRegion(this.extraSheet, 0, 0, this.extraSheet.getWidth(), this.extraSheet.getHeight(), 3, 240, 320, 40);
	}

	private void paintDialog(Graphics g) {

		GameUtils.setFullClip(g);

		this.paintBackdrop(g);

		GameUtils.setClipWithColor(g, 5650005);

		g.fillRect(32, 56, 177, 208);

		fillBevelRect(g, 36, 77, 171, 177, 3, 7953779);

		fillBevelRect(g, 39, 80, 165, 172, 3, 13148008);

		fillBevelRect(g, 41, 83, 161, 166, 3, 16053965);
	}

	/**
	 * Lists are always cleared. A positive total also drops the images, tips and overlay before
	 * asking for garbage collection, so the images must be loaded again before painting.
	 */
	protected final void releaseResources(int total) {

		this.consumables.clear();
		this.equipment.clear();
		this.accessories.clear();
		this.defenseSkills.clear();
		this.buffSkills.clear();
		this.skillIcons.clear();
		this.cultivation.clear();
		this.buffDefs.clear();
		this.allSkillDefs.clear();
		this.allSkillDefsView.clear();
		this.animFrames.clear();

		this.listBox.items = null;
		this.listBox.labels = null;

		if (total > 0) {

			this.cursorImage = null;

			this.borderImage = null;

			this.chooseMouseImage = null;

			this.frameImage = null;

			this.taskImage = null;

			this.bagFontImage = null;

			this.itemSheet = null;

			this.skillSheet = null;

			this.iconImage2 = null;

			this.labelImage = null;

			this.arrowImage = null;

			this.digitSheetB = null;

			this.arrowImage2 = null;

			this.pageImage = null;

			this.scrollImage = null;

			this.moneyImage = null;

			this.tipImage = null;
			this.setBackgroundVisible(false);

			this.tips.clear();

			this.overlay = null;

			System.gc();
		}
	}

	/**
	 * Column 5 of the row heals HP and column 6 restores MP. One unit is used only when HP or MP
	 * is below its maximum. Returns false when the id is not in buffList or when both are full.
	 */
	protected final boolean applyItem(short itemId) {

		short[] itemData = null;

		int index;

		for (index = 0; index < this.game.buffList.count(); ++index) {

			if ((itemData = (short[]) this.game.buffList.getItem(index))[0] == itemId) {

				break;
			}
		}

		// If the loop ran to the end, no row matched and itemData holds the last row, so it must
		// not be used.
		if (index == this.game.buffList.count()) {
			return false;
		}

		boolean changed = false;

		if (this.game.stats[2] != this.game.maxStats[3]) {
			this.game.addHp(itemData[5]);

			changed = true;
		}

		if (this.game.stats[4] != this.game.maxStats[5]) {
			this.game.addMp(itemData[6]);

			changed = true;
		}

		if (changed) {
			this.game.consumeItem(itemId, 1);
		}

		return changed;
	}

	/**
	 * Returns the first bag row whose column 25 is non-zero and whose column 1 matches type, or
	 * null if there is none.
	 */
	private short[] findActiveItem(int type) {

		short[] itemData;

		for (int i = 0; i < this.game.bagItems.count(); ++i) {

			if ((itemData = (short[]) this.game.bagItems.getItem(i))[25] != 0 && itemData[1] == type) {

				return itemData;
			}
		}

		return null;
	}

	protected final void recalculate() {

		Bag bag = this;
		this.game.auraIndex = -1;
		GameUtils.clearShorts(bag.game.auraLevels);
		GameUtils.clearShorts(bag.game.dirKeys);

		// statBuffer must be filled before the maxima below are rebuilt from it.
		this.accumulateSkills(this.statBuffer, null);

		// maxStats is rebuilt from the base stats on every call, so the bonuses below never add up
		// across calls.
		System.arraycopy(this.game.stats, 0, this.game.maxStats, 0, this.game.stats.length);

		short[] b = this.statBuffer;

		(this.game.maxStats)[3] += 1 * b[5];
		(this.game.maxStats)[5] += 1 * b[6];
		(this.game.maxStats)[6] += 1 * b[9];
		(this.game.maxStats)[7] += 1 * b[10];
		(this.game.maxStats)[8] += 1 * b[11];
		(this.game.maxStats)[9] += 1 * b[12];
		(this.game.maxStats)[10] += 1 * b[13];
		(this.game.maxStats)[11] += 1 * b[14];
		(this.game.maxStats)[18] += 1 * b[15];
		(this.game.maxStats)[19] += 1 * b[16];
		(this.game.maxStats)[17] += 1 * b[19];
		(this.game.maxStats)[16] += 1 * b[18];
		(this.game.maxStats)[20] += 1 * b[17];

		this.game.selectFirstAura();

		// Current HP and MP are clamped only after the new maxima are known, so removing a bonus
		// item cannot leave them above the cap.
		if (this.game.stats[2] > this.game.maxStats[3]) {
			this.game.stats[2] = this.game.maxStats[3];
		}

		if (this.game.stats[4] > this.game.maxStats[5]) {
			this.game.stats[4] = this.game.maxStats[5];
		}

		this.game.recomputeStats();

		short[] itemData;

		// Slot types 1 to 4 fill indexes 0 to 3. A slot with no active item keeps its earlier
		// equipped id and name.
		for (int i = 1; i < 5; ++i) {

			if ((itemData = this.findActiveItem(i)) != null) {

				this.equipped[i - 1] = itemData[20];

				this.validateBonus[i - 1] = this.game.buildItemName(itemData);
			}
		}
	}

}
