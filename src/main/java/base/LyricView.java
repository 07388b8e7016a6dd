/*
 * Loads a tagged section of UTF-16 text from a cached byte block, an archive entry, a resource or
 * a string, collects its colored ranges, breaks it into lines and pages for a given font and view
 * size, and draws it in one of several modes. Callers fill the text with setText or a load method,
 * then call layoutText, which fills lineStarts, lineEnds and pageStarts. drawPage reads those
 * arrays together with the highlight arrays, so layoutText must run again after each new text. The
 * scrolling and marquee modes keep their position in scrollY and marqueeOffset and advance it on
 * each drawPage call, so the draw rate sets their speed.
 */
package base;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class LyricView
{
	/**
	 * Tag names chosen by tagIndex in parseText; for indexes 3, 7, 8 and 9 the key is appended to
	 * the letter, so index 3 with key "12" matches the tag text "D12".
	 */
	private static char[][] tagCodes = { { 'H' },
			{ 'A' },
			{ 'S' },
			{ 'D' },
			{ 'I' },
			{ 'G' },
			{ 'C' },
			{ 'T' },
			{ 'P' },
			{ 'K' },
			{ 'R' } };
	// characters that follow a backslash: 'n' ends a line, 'p' ends a page
	private static char[] breakMarkers = { 110, 112 };
	/**
	 * Added to the line height by the two-argument constructor and subtracted when a page opens,
	 * so the first line of each page counts this much less height; the three-argument constructor
	 * sets it to zero.
	 */
	private int topMargin = 3;
	private char[] text;
	private int textLength;
	private int pageCount;
	private int lineCount;
	private int scrollWidth;
	private int contentHeight;
	private int viewWidth;
	private int viewHeight;
	/**
	 * For each laid-out line, the index of its first character and its exclusive end index in
	 * text; line number n (1-based) is stored at index n - 1.
	 */
	private int[] lineStarts;
	private int[] lineEnds;
	/**
	 * 1-based number of the first line of each page, stored at index page - 1.
	 */
	private int[] pageStarts;
	private int[] pageBreaks;
	private int lineHeight;
	private int mode;
	private int marqueeOffset;
	private int scrollY;
	private int layoutMode;
	private Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private static boolean strictChecks = true;
	private int pauseFrames;
	/**
	 * Parallel arrays of up to 30 colored ranges in text order: start index, inclusive end index
	 * and RGB color; entries at or past highlightCount are ignored.
	 */
	private int[] highlightStarts = new int[30];
	private int[] highlightEnds = new int[30];
	private int[] highlightColors = new int[30];
	private int highlightIndex;
	private int highlightCount;
	/**
	 * Next index into the char array parsed by loadTextString.
	 */
	private int readPos;
	private int colorCount;
	private boolean useHighlightColor = true;
	protected int highlightColor;
	/**
	 * Parallel lists: position i of nameIndex names the byte block at position i of dataBlocks,
	 * which the load methods read instead of opening the archive or resource.
	 */
	private ObjectList dataBlocks = new ObjectList();
	private ObjectList nameIndex = new ObjectList();
	private int reserved = 0;

	/**
	 * Replaces both lists together so their positions stay matched; later loads then read from the
	 * archive or resources again.
	 */
	protected final void resetLists()
	{
		this.dataBlocks = new ObjectList();
		this.nameIndex = new ObjectList();
	}

	/**
	 * Caches one entry of the dialog archive; name and block are appended at the same position so
	 * loadTextFile and loadTextEntry can find the block through the name's index.
	 */
	protected final void addDialog(String name)
	{
		this.nameIndex.add(name);
		this.dataBlocks.add(GameUtils.loadArchiveEntry("/dialog/dialog.wp",
				name));
	}

	/**
	 * Removes a name and the block at the same index from both lists, keeping them aligned.
	 */
	protected final void removeEntry(String name)
	{
		for(int i = 0; i < this.nameIndex.count(); ++i)
		{
			if(((String)this.nameIndex.getItem(i)).equals(name))
			{
				this.nameIndex.removeAt(i);
				this.dataBlocks.removeAt(i);
			}
		}
	}

	/**
	 * Line spacing is the given height plus topMargin, e.g. height 12 gives 15 pixels per line;
	 * layoutMode 0 selects character wrapping.
	 */
	public LyricView(int height, int key)
	{
		this.lineHeight = height + this.topMargin;
		this.layoutMode = 0;
	}

	/**
	 * Uses the given line spacing as is and drops the top margin, so the first line of a page
	 * counts its full height.
	 */
	public LyricView(int lineHeight, int height, int key)
	{
		this.lineHeight = lineHeight;
		this.layoutMode = 0;
		this.topMargin = 0;
	}

	protected final int getPageCount()
	{
		return this.pageCount;
	}

	protected final char[] getText()
	{
		return this.text;
	}

	/**
	 * Copies the string and empties the highlight ranges, so text set this way draws without
	 * colors; layoutText must run before drawPage.
	 */
	protected final void setText(String text)
	{
		char[] chars = text.toCharArray();
		this.textLength = chars.length;
		this.text = null;
		this.text = new char[this.textLength];
		System.arraycopy(chars, 0, this.text, 0, this.textLength);
		this.highlightStarts = new int[30];
		this.highlightEnds = new int[30];
		this.highlightColors = new int[30];
		this.highlightIndex = 0;
		this.highlightCount = 0;
	}

	/**
	 * contentHeight already includes 10 extra pixels, so with 4 lines of 15 pixels (contentHeight
	 * 70) and viewHeight 100 this turns true once scrollY exceeds 160, while drawPage keeps
	 * scrolling until 171 before wrapping.
	 */
	protected final boolean isAtEnd()
	{
		if(this.scrollY > this.contentHeight + this.viewHeight - 10)
		{
			return true;
		}
		else
		{
			return false;
		}
	}

	/**
	 * Puts the first line at the top of the view, since lineY = startY + viewHeight - scrollY =
	 * startY, and holds it there for GameCanvas.scrollPause draw calls before scrolling resumes.
	 */
	protected final void resetScroll()
	{
		this.scrollY = this.viewHeight;
		this.pauseFrames = GameCanvas.scrollPause;
	}

	protected final void drawPage(Graphics g, int pageIndex, int startX,
			int startY)
	{
		g.setClip(startX, startY, this.viewWidth, this.viewHeight);
		int drawX = startX;
		int drawY = startY;
		char[] chars = this.text;
		int line = this.pageStarts[pageIndex - 1];
		int lastLine = pageIndex < this.pageCount
				? this.pageStarts[pageIndex] - 1 : this.lineCount;
		// reset for each line in the scrolling modes
		int scrollDrawn = 0;
		// The mode comes from layoutText's layoutFlags or setMode; any value other than 4, 8, 9
		// and 16 draws left-aligned lines.
		switch(this.mode)
		{
			case 4:
			{
				// centered lines
				do
				{
					g.setColor(0);
					int drawn = 0;
					int lineStart = this.lineStarts[line - 1];
					int lineEnd = this.lineEnds[line - 1];
					int lineLength = lineEnd - lineStart;
					// Highlights are scanned in text order; a line is drawn in pieces when a
					// highlight starts on it (first branch) or carries over from an earlier line
					// (second branch), and the scan stops at the first highlight lying wholly
					// after the line.
					for(int h = 0; h < this.highlightCount; h++)
					{
						if(this.highlightStarts[h] >= lineStart
								&& this.highlightStarts[h] <= lineEnd)
						{
							int plainStart = h - 1 >= 0
									&& (this.highlightStarts[h - 1] >= lineStart
											&& this.highlightStarts[h - 1] <= lineEnd || this.highlightEnds[h - 1] >= lineStart
											&& this.highlightEnds[h - 1] < lineEnd)
									? this.highlightEnds[h - 1] + 1 : lineStart;
							int plainOffset = 0;
							if(plainStart != lineStart)
							{
								plainOffset = g.getFont().stringWidth(
										new String(chars, lineStart, plainStart - lineStart));
							}

							// Centers on the full line width; viewWidth already holds the 10
							// pixels layoutText adds, so a 100-pixel line in a view laid out at
							// 200 starts 55 pixels right of startX.
							int x = startX + (this.viewWidth
									- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
							// Each run is drawn only when its top-left anchor lies strictly inside
							// 0..262 horizontally and 0..342 vertically.
							if(x + plainOffset > 0 && drawY > 0
									&& x + plainOffset < 262 && drawY < 342)
							{
								g.drawChars(chars, plainStart,
										this.highlightStarts[h] - plainStart,
										x + plainOffset, drawY, Graphics.TOP | Graphics.LEFT);
							}

							int color = g.getColor();
							// Both branches measure from the line start to the highlight start,
							// since plainStart equals lineStart in the second one.
							int highlightOffset;
							if(plainStart != lineStart)
							{
								highlightOffset = g.getFont().stringWidth(
										new String(chars, lineStart,
												this.highlightStarts[h] - lineStart));
							}
							else
							{
								highlightOffset = g.getFont().stringWidth(
										new String(chars, plainStart,
												this.highlightStarts[h] - plainStart));
							}

							g.setColor(this.highlightColors[h]);
							// Highlight ends are inclusive; the colored run is cut at the line end
							// when the highlight continues onto the next line.
							int highlightEnd = this.highlightEnds[h] < lineEnd
									? this.highlightEnds[h] + 1 : lineEnd;
							x = startX + (this.viewWidth
									- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
							if(x + highlightOffset > 0 && drawY > 0
									&& x + highlightOffset < 262 && drawY < 342)
							{
								g.drawChars(chars, this.highlightStarts[h],
										highlightEnd - this.highlightStarts[h],
										x + highlightOffset, drawY, Graphics.TOP | Graphics.LEFT);
							}

							// With useHighlightColor the text after a highlight uses
							// highlightColor, otherwise the color in effect before the highlight.
							if(this.useHighlightColor)
							{
								g.setColor(this.highlightColor);
							}
							else
							{
								g.setColor(color);
							}

							// The rest of the line after the highlight is drawn here only when no
							// later highlight starts on this line; otherwise the next iteration
							// draws it as its plain run.
							if(this.highlightEnds[h] < lineEnd
									&& (h + 1 < this.highlightCount
											&& this.highlightStarts[h + 1] > lineEnd || h + 1 >= this.highlightCount))
							{
								int tailOffset = highlightOffset
										+ g.getFont().stringWidth(
												new String(chars, this.highlightStarts[h],
														highlightEnd - this.highlightStarts[h]));
								x = startX + (this.viewWidth
										- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
								if(x + tailOffset > 0 && drawY > 0
										&& x + tailOffset < 262 && drawY < 342)
								{
									g.drawChars(chars, this.highlightEnds[h] + 1,
											lineEnd - (this.highlightEnds[h] + 1),
											x + tailOffset, drawY, Graphics.TOP | Graphics.LEFT);
								}
							}

							drawn = 1;
						}
						else if(this.highlightStarts[h] < lineStart
								&& this.highlightEnds[h] >= lineStart)
						{
							// A highlight opened on an earlier line: its colored part runs from
							// the line start to its inclusive end or to the line end, whichever
							// comes first.
							int segmentStart = lineStart;
							int segmentEnd = this.highlightEnds[h] + 1;
							int color = g.getColor();
							if(this.highlightEnds[h] >= lineEnd)
							{
								segmentEnd = lineEnd;
							}

							g.setColor(this.highlightColors[h]);
							int x = startX + (this.viewWidth
									- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
							if(x > 0 && drawY > 0 && x < 262 && drawY < 342)
							{
								g.drawChars(chars, segmentStart,
										segmentEnd - segmentStart, x, drawY, Graphics.TOP | Graphics.LEFT);
							}

							if(this.useHighlightColor)
							{
								g.setColor(this.highlightColor);
							}
							else
							{
								g.setColor(color);
							}

							if(this.highlightEnds[h] < lineEnd
									&& (h + 1 < this.highlightCount
											&& this.highlightStarts[h + 1] > lineEnd || h + 1 >= this.highlightCount))
							{
								int tailOffset = g.getFont().stringWidth(
										new String(chars, segmentStart, segmentEnd - segmentStart));
								x = startX + (this.viewWidth
										- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
								if(x + tailOffset > 0 && drawY > 0
										&& x + tailOffset < 262 && drawY < 342)
								{
									g.drawChars(chars, this.highlightEnds[h] + 1,
											lineEnd - this.highlightEnds[h] - 1,
											x + tailOffset, drawY, Graphics.TOP | Graphics.LEFT);
								}
							}

							drawn = 1;
						}
						else if(this.highlightEnds[h] > lineEnd)
						{
							// This highlight lies wholly after the line, and later ones lie
							// further on, so the scan ends.
							break;
						}
					}

					// No highlight touched the line, so it is drawn whole, in highlightColor when
					// useHighlightColor is set and otherwise in color 0; empty lines, such as one
					// made by a bare \n, are skipped.
					if(drawn == 0)
					{
						if(this.useHighlightColor)
						{
							g.setColor(this.highlightColor);
						}

						int x;
						if(lineLength != 0
								&& (x = startX + (this.viewWidth
										- this.font.charsWidth(chars, lineStart, lineLength)) / 2) > 0
								&& drawY > 0 && x < 262 && drawY < 342)
						{
							g.drawChars(chars, lineStart, lineLength, x, drawY, Graphics.TOP | Graphics.LEFT);
						}
					}

					// Rows are lineHeight apart; the loop test compares line before incrementing
					// it, so lastLine itself is still drawn.
					drawY += this.lineHeight;
				}
				while(line++ < lastLine);

				break;
			}
			case 8:
			case 9:
			{
				// vertically scrolling text, centered in mode 8
				int scrollLine = this.pageStarts[0];
				int scrollLast = this.lineCount;
				int bottom = startY + this.viewHeight;
				// While pauseFrames counts down the text stays still; afterwards scrollY grows by
				// one pixel per call until it passes contentHeight + viewHeight, then restarts at
				// lineHeight, which puts the first line one row above the bottom edge.
				if(this.pauseFrames != 0)
				{
					this.pauseFrames--;
				}
				else
				{
					int nextScroll;
					if(this.scrollY >= 0
							&& this.scrollY <= this.contentHeight + this.viewHeight)
					{
						this.scrollY = nextScroll = this.scrollY + 1;
					}
					else
					{
						nextScroll = this.lineHeight;
					}

					this.scrollY = nextScroll;
				}

				// lineY is the top of the current line; with scrollY 0 the first line sits just
				// below the view and scrolls in from the bottom.
				int lineY = bottom - this.scrollY;
				g.setClip(startX, startY, this.viewWidth, this.viewHeight);
				do
				{
					g.setColor(0);
					scrollDrawn = 0;
					int lineStart = this.lineStarts[scrollLine - 1];
					int lineEnd = this.lineEnds[scrollLine - 1];
					int lineLength = lineEnd - lineStart;
					for(int h = 0; h < this.highlightCount; h++)
					{
						if(this.highlightStarts[h] >= lineStart
								&& this.highlightStarts[h] <= lineEnd)
						{
							int plainStart = h - 1 >= 0
									&& (this.highlightStarts[h - 1] >= lineStart
											&& this.highlightStarts[h - 1] <= lineEnd || this.highlightEnds[h - 1] >= lineStart
											&& this.highlightEnds[h - 1] < lineEnd)
									? this.highlightEnds[h - 1] + 1 : lineStart;
							int plainOffset = 0;
							if(plainStart != lineStart)
							{
								plainOffset = g.getFont().stringWidth(
										new String(chars, lineStart, plainStart - lineStart));
							}

							// A line is drawn only while part of it can fall between startY and
							// bottom; in mode 9 drawX stays at startX, while mode 8 centers each
							// run on its line as mode 4 does.
							if(lineY > startY - this.lineHeight && lineY < bottom)
							{
								if(this.mode == 8)
								{
									drawX = startX + (this.viewWidth
											- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
								}

								g.drawChars(chars, plainStart,
										this.highlightStarts[h] - plainStart,
										drawX + plainOffset, lineY, Graphics.TOP | Graphics.LEFT);
							}

							int color = g.getColor();
							int highlightOffset;
							if(plainStart != lineStart)
							{
								highlightOffset = g.getFont().stringWidth(
										new String(chars, lineStart,
												this.highlightStarts[h] - lineStart));
							}
							else
							{
								highlightOffset = g.getFont().stringWidth(
										new String(chars, plainStart,
												this.highlightStarts[h] - plainStart));
							}

							g.setColor(this.highlightColors[h]);
							int highlightEnd = this.highlightEnds[h] < lineEnd
									? this.highlightEnds[h] + 1 : lineEnd;
							if(lineY > startY - this.lineHeight && lineY < bottom)
							{
								if(this.mode == 8)
								{
									drawX = startX + (this.viewWidth
											- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
								}

								g.drawChars(chars, this.highlightStarts[h],
										highlightEnd - this.highlightStarts[h],
										drawX + highlightOffset, lineY, Graphics.TOP | Graphics.LEFT);
							}

							if(this.useHighlightColor)
							{
								g.setColor(this.highlightColor);
							}
							else
							{
								g.setColor(color);
							}

							if(this.highlightEnds[h] < lineEnd
									&& (h + 1 < this.highlightCount
											&& this.highlightStarts[h + 1] > lineEnd || h + 1 >= this.highlightCount))
							{
								int tailOffset = highlightOffset
										+ g.getFont().stringWidth(
												new String(chars, this.highlightStarts[h],
														highlightEnd - this.highlightStarts[h]));
								if(lineY > startY - this.lineHeight && lineY < bottom)
								{
									if(this.mode == 8)
									{
										drawX = startX + (this.viewWidth
												- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
									}

									g.drawChars(chars, this.highlightEnds[h] + 1,
											lineEnd - (this.highlightEnds[h] + 1),
											drawX + tailOffset, lineY, Graphics.TOP | Graphics.LEFT);
								}
							}

							scrollDrawn = 1;
						}
						else if(this.highlightStarts[h] < lineStart
								&& this.highlightEnds[h] >= lineStart)
						{
							int segmentStart = lineStart;
							int segmentEnd = this.highlightEnds[h] + 1;
							int color = g.getColor();
							if(this.highlightEnds[h] >= lineEnd)
							{
								segmentEnd = lineEnd;
							}

							g.setColor(this.highlightColors[h]);
							if(lineY > startY - this.lineHeight && lineY < bottom)
							{
								if(this.mode == 8)
								{
									drawX = startX + (this.viewWidth
											- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
								}

								g.drawChars(chars, segmentStart,
										segmentEnd - segmentStart, drawX, lineY, Graphics.TOP | Graphics.LEFT);
							}

							if(this.useHighlightColor)
							{
								g.setColor(this.highlightColor);
							}
							else
							{
								g.setColor(color);
							}

							if(this.highlightEnds[h] < lineEnd
									&& (h + 1 < this.highlightCount
											&& this.highlightStarts[h + 1] > lineEnd || h + 1 >= this.highlightCount))
							{
								int tailOffset = g.getFont().stringWidth(
										new String(chars, segmentStart, segmentEnd - segmentStart));
								if(lineY > startY - this.lineHeight && lineY < bottom)
								{
									if(this.mode == 8)
									{
										drawX = startX + (this.viewWidth
												- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
									}

									g.drawChars(chars, this.highlightEnds[h] + 1,
											lineEnd - this.highlightEnds[h] - 1,
											drawX + tailOffset, lineY, Graphics.TOP | Graphics.LEFT);
								}
							}

							scrollDrawn = 1;
						}
						else if(this.highlightEnds[h] > lineEnd)
						{
							break;
						}
					}

					if(scrollDrawn == 0)
					{
						if(this.useHighlightColor)
						{
							g.setColor(this.highlightColor);
						}

						if(lineLength != 0 && lineY > startY - this.lineHeight
								&& lineY < bottom)
						{
							if(this.mode == 8)
							{
								drawX = startX + (this.viewWidth
										- this.font.charsWidth(chars, lineStart, lineLength)) / 2;
							}

							g.drawChars(chars, lineStart, lineLength, drawX, lineY, Graphics.TOP | Graphics.LEFT);
						}
					}

					lineY += this.lineHeight;
				}
				while(scrollLine++ < scrollLast);

				break;
			}
			case 16:
			{
				// horizontal marquee
				g.setColor(0);
				g.setClip(startX, startY, this.viewWidth, this.viewHeight);
				// Moves the text left 2 pixels per call until it is more than scrollWidth past
				// startX, then restarts at half the view width. Example: laid out at width 200
				// (stored as 210) with scrollWidth 300, the first call draws at 98, the offset
				// falls to -302, then jumps to 105.
				this.marqueeOffset = -this.marqueeOffset <= this.scrollWidth
						? this.marqueeOffset - 2 : this.viewWidth >> 1;
				// The whole text array is drawn on one row, so line and page layout plays no part
				// in this mode.
				g.drawChars(chars, 0, chars.length, startX + this.marqueeOffset,
						startY, Graphics.TOP | Graphics.LEFT);
				break;
			}
			default:
			{
				// left-aligned lines
				do
				{
					// This mode never switches to highlightColor: text outside highlights is drawn
					// in color 0, and the color is set back to it after each highlight.
					g.setColor(0);
					int drawn = 0;
					int lineStart = this.lineStarts[line - 1];
					int lineEnd = this.lineEnds[line - 1];
					for(int h = 0; h < this.highlightCount; h++)
					{
						if(this.highlightStarts[h] >= lineStart
								&& this.highlightStarts[h] <= lineEnd)
						{
							int plainStart = h - 1 >= 0
									&& (this.highlightStarts[h - 1] >= lineStart
											&& this.highlightStarts[h - 1] <= lineEnd || this.highlightEnds[h - 1] >= lineStart
											&& this.highlightEnds[h - 1] < lineEnd)
									? this.highlightEnds[h - 1] + 1 : lineStart;
							int plainOffset = 0;
							if(plainStart != lineStart)
							{
								plainOffset = g.getFont().stringWidth(
										new String(chars, lineStart, plainStart - lineStart));
							}

							if(startX + plainOffset > 0 && drawY > 0
									&& startX + plainOffset < 262 && drawY < 342)
							{
								g.drawChars(chars, plainStart,
										this.highlightStarts[h] - plainStart,
										startX + plainOffset, drawY, Graphics.TOP | Graphics.LEFT);
							}

							int color = g.getColor();
							int highlightOffset;
							if(plainStart != lineStart)
							{
								highlightOffset = g.getFont().stringWidth(
										new String(chars, lineStart,
												this.highlightStarts[h] - lineStart));
							}
							else
							{
								highlightOffset = g.getFont().stringWidth(
										new String(chars, plainStart,
												this.highlightStarts[h] - plainStart));
							}

							g.setColor(this.highlightColors[h]);
							int highlightEnd = this.highlightEnds[h] < lineEnd
									? this.highlightEnds[h] + 1 : lineEnd;
							if(startX + highlightOffset > 0 && drawY > 0
									&& startX + highlightOffset < 262 && drawY < 342)
							{
								g.drawChars(chars, this.highlightStarts[h],
										highlightEnd - this.highlightStarts[h],
										startX + highlightOffset, drawY, Graphics.TOP | Graphics.LEFT);
							}

							g.setColor(color);
							if(this.highlightEnds[h] < lineEnd
									&& (h + 1 < this.highlightCount
											&& this.highlightStarts[h + 1] > lineEnd || h + 1 >= this.highlightCount))
							{
								int tailOffset = highlightOffset
										+ g.getFont().stringWidth(
												new String(chars, this.highlightStarts[h],
														highlightEnd - this.highlightStarts[h]));
								if(startX + tailOffset > 0 && drawY > 0
										&& startX + tailOffset < 262 && drawY < 342)
								{
									g.drawChars(chars, this.highlightEnds[h] + 1,
											lineEnd - (this.highlightEnds[h] + 1),
											startX + tailOffset, drawY, Graphics.TOP | Graphics.LEFT);
								}
							}

							drawn = 1;
						}
						else if(this.highlightStarts[h] < lineStart
								&& this.highlightEnds[h] >= lineStart)
						{
							int segmentStart = lineStart;
							int segmentEnd = this.highlightEnds[h] + 1;
							int color = g.getColor();
							if(this.highlightEnds[h] >= lineEnd)
							{
								segmentEnd = lineEnd;
							}

							g.setColor(this.highlightColors[h]);
							if(startX > 0 && drawY > 0 && startX < 262 && drawY < 342)
							{
								g.drawChars(chars, segmentStart,
										segmentEnd - segmentStart, startX, drawY, Graphics.TOP | Graphics.LEFT);
							}

							g.setColor(color);
							if(this.highlightEnds[h] < lineEnd
									&& (h + 1 < this.highlightCount
											&& this.highlightStarts[h + 1] > lineEnd || h + 1 >= this.highlightCount))
							{
								int tailOffset = g.getFont().stringWidth(
										new String(chars, segmentStart, segmentEnd - segmentStart));
								if(startX + tailOffset > 0 && drawY > 0
										&& startX + tailOffset < 262 && drawY < 342)
								{
									g.drawChars(chars, this.highlightEnds[h] + 1,
											lineEnd - this.highlightEnds[h] - 1,
											startX + tailOffset, drawY, Graphics.TOP | Graphics.LEFT);
								}
							}

							drawn = 1;
						}
						else if(this.highlightEnds[h] > lineEnd)
						{
							break;
						}
					}

					int lineLength;
					if(drawn == 0
							&& (lineLength = lineEnd - lineStart) != 0
							&& startX > 0 && drawY > 0 && startX < 262 && drawY < 342)
					{
						g.drawChars(chars, lineStart, lineLength, startX, drawY, Graphics.TOP | Graphics.LEFT);
					}

					drawY += this.lineHeight;
				}
				while(line++ < lastLine);
			}
		}

	}

	/**
	 * Breaks text into lines and pages for the given font and view size and keeps layoutFlags as
	 * the draw mode. The work buffers hold at most 200 lines, 80 pages and 200 page-break entries;
	 * longer text throws ArrayIndexOutOfBoundsException. With strictChecks set, a missing text
	 * throws NullPointerException.
	 */
	protected final void layoutText(Font font, int layoutFlags, int viewWidth,
			int viewHeight)
	{
		if(LyricView.strictChecks && this.text == null)
		{
			throw new NullPointerException();
		}

		this.viewWidth = viewWidth;
		this.viewHeight = viewHeight;
		char[] chars = this.text;
		this.mode = layoutFlags;
		int[] starts = new int[200];
		int[] ends = new int[200];
		int[] firstLines = new int[80];
		int[] breaks = new int[200];
		int lines = 0;
		int pages = 0;
		int pos = 0;
		int breakCount = 0;
		int lineWidth = 0;
		// Starting at viewHeight makes the first line open page 1.
		int pageY = this.viewHeight;
		int length = this.textLength;
		int forcedBreak = 0;
		int newPage = 1;
		int atLineStart = 1;
		if(this.layoutMode == 0)
		{
			// character wrapping
			while(pos < length)
			{
				// A line is opened at pos right away; a line that would start with punctuation is
				// taken back below.
				starts[lines++] = pos;
				if(lines == 1)
				{
					atLineStart = 1;
				}

				// width already counts the first character, and the inner loop adds the next
				// character's width after each one it takes, so a line keeps characters while the
				// width including the next one stays below viewWidth. Example: 12-pixel characters
				// and viewWidth 100 give 8 characters (96 pixels) per line.
				int width = font.charWidth(chars[pos]);
				// punctuation is attached to the previous line
				if((",./?;\':!，。/？；：！”、".indexOf(chars[pos]) >= 0 ? 1 : 0) == 0)
				{
					if(pageY >= this.viewHeight)
					{
						firstLines[pages++] = lines;
						atLineStart = 1;
						// A backslash pair forming the last two characters does not get a page of
						// its own.
						if(pos == length - 2 && chars[pos] == '\\')
						{
							atLineStart = 0;
							pages--;
						}

						pageY = this.lineHeight - this.topMargin;
					}

					while(width < this.viewWidth && pos < length)
					{
						// A backslash is consumed together with the marker after it; characters
						// other than the two markers after a backslash are laid out as text.
						if(chars[pos++] == '\\')
						{
							char marker = chars[pos];
							if(marker == LyricView.breakMarkers[0])
							{
								pos++;
								forcedBreak = 1;
								break;
							}

							if(marker == LyricView.breakMarkers[1])
							{
								// breaks records the page a \p belongs to. When atLineStart is
								// still set (nothing laid out since the text or page began) and
								// the backslash is not at index 0, the line start skips the two
								// characters and layout goes on; otherwise the line ends, and
								// pageY = viewHeight makes the next line open a new page, whose
								// number replaces the entry.
								breaks[breakCount++] = pages;
								if(atLineStart != 0 && pos != 1)
								{
									starts[lines - 1] += 2;
								}

								if(atLineStart != 0 && pos != 1)
								{
									pos++;
									atLineStart = 0;
									continue;
								}

								pos++;
								forcedBreak = 1;
								pageY = this.viewHeight;
								breaks[breakCount - 1] = pages + 1;
								break;
							}
						}

						atLineStart = 0;
						width += font.charWidth(chars[pos < length ? pos : length - 1]);
					}

					// A forced break leaves the two-character marker out of the line, e.g. "ab\n"
					// starting at 0 gives end 2.
					ends[lines - 1] = forcedBreak != 0 ? pos - 2 : pos;
					pageY += this.lineHeight;
				}
				else
				{
					// Punctuation never opens a line: pos moves past it and, after the first line,
					// the new line is dropped and the previous line's end is extended to include
					// it, even beyond viewWidth.
					pos++;
					if(lines > 1)
					{
						lines--;
						ends[lines - 1] = pos;
					}
				}

				forcedBreak = 0;
			}
		}
		else
		{
			// word wrapping at spaces
			int nextStart = 0;
			int lineEnd = 0;
			int wordWidth = 0;
			while(pos < length)
			{
				// Each line starts after the last accepted space or break marker; opening a page
				// while newPage is set appends its number to breaks, which includes page 1 because
				// newPage starts at 1.
				starts[lines++] = nextStart;
				if(pageY >= this.viewHeight)
				{
					firstLines[pages++] = lines;
					pageY = this.lineHeight - this.topMargin;
					if(newPage != 0)
					{
						breaks[breakCount++] = pages;
						newPage = 0;
					}
				}

				while(pos < length)
				{
					char ch = chars[pos++];
					if(ch == '\\')
					{
						char marker = chars[pos];
						if(marker == LyricView.breakMarkers[0])
						{
							pos++;
							forcedBreak = 1;
							nextStart = pos;
							lineEnd = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}

						if(marker == LyricView.breakMarkers[1])
						{
							pos++;
							pageY = this.viewHeight;
							forcedBreak = 1;
							newPage = 1;
							nextStart = pos;
							lineEnd = pos - 2;
							lineWidth = wordWidth;
							wordWidth = 0;
							break;
						}
					}
					else if(ch == ' ' || pos >= length)
					{
						// At a space or the last character the pending word is checked: if it does
						// not fit, pos steps back so the space is read again on the next line, and
						// the word's width becomes that line's starting width; if it fits, the
						// line end moves to the space, which is excluded, and nextStart moves
						// after it.
						if(lineWidth + wordWidth > this.viewWidth)
						{
							lineWidth = wordWidth;
							wordWidth = 0;
							pos--;
							break;
						}

						lineWidth += wordWidth;
						wordWidth = 0;
						nextStart = pos;
						lineEnd = pos - 1;
					}

					// wordWidth counts the character at the new pos, one ahead of the one just
					// read.
					wordWidth += font.charWidth(chars[pos < length ? pos : length - 1]);
				}

				// Text that runs out without a break marker ends the last line at the end of the
				// text.
				if(pos >= length && forcedBreak == 0)
				{
					lineEnd = length;
				}

				forcedBreak = 0;
				ends[lines - 1] = lineEnd;
				pageY += this.lineHeight;
			}
		}

		// Trims the work buffers to the counts found.
		this.lineStarts = new int[lines];
		System.arraycopy(starts, 0, this.lineStarts, 0, lines);
		this.lineEnds = new int[lines];
		System.arraycopy(ends, 0, this.lineEnds, 0, lines);
		this.pageStarts = new int[pages];
		System.arraycopy(firstLines, 0, this.pageStarts, 0, pages);
		this.pageBreaks = new int[breakCount];
		System.arraycopy(breaks, 0, this.pageBreaks, 0, breakCount);
		this.lineCount = lines;
		this.pageCount = pages;
		// The 10 extra pixels here are subtracted again by isAtEnd.
		this.contentHeight = this
				.lineHeight * lines + 10;
		// Only mode 16 measures the full text width and starts the marquee at half the view width;
		// choosing 16 later through setMode keeps whatever these fields held.
		if(layoutFlags == 16)
		{
			this.scrollWidth = font.charsWidth(chars, 0,
					chars.length);
			this.marqueeOffset = this
					.viewWidth >> 1;
		}

		// viewWidth is widened only after layout, so wrapping used the given width while drawPage
		// clips and centers with 10 more pixels.
		this.viewWidth += 10;
	}

	/**
	 * Reads the block cached under fileName, or else that entry of the dataFile archive. The data
	 * must start with the bytes FF FE; otherwise, or on an I/O error, IllegalArgumentException is
	 * thrown. The section is parsed with tag index 3 and key whatever tagIndex holds.
	 */
	protected final void loadTextFile(String fileName, int tagIndex, String key,
			String dataFile)
	{
		this.colorCount = 0;

		try
		{
			DataInputStream stream;
			int index = this.nameIndex.indexOf(fileName);
			if(index != -1)
			{
				stream = new DataInputStream(new ByteArrayInputStream(
						(byte[]) this.dataBlocks.getItem(index)));
			}
			else
			{
				stream = new DataInputStream(new ByteArrayInputStream(
						GameUtils.loadArchiveEntry(
								dataFile, fileName)));
			}

			// UTF-16LE byte order mark
			if((stream.read() & 0xff) != 255 || (stream.read() & 0xff) != 254)
			{
				System.out.println("文件错误");
				throw new IllegalArgumentException();
			}

			this.parseText(3, key, stream, false, null);
		}
		catch(IOException e)
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Works like loadTextFile, but an uncached name is opened as a resource and tagIndex chooses
	 * the tag.
	 */
	protected final void loadTextEntry(String fileName, int tagIndex, String key)
	{
		this.colorCount = 0;

		try
		{
			DataInputStream stream;
			int index = this.nameIndex.indexOf(fileName);
			if(index != -1)
			{
				stream = new DataInputStream(new ByteArrayInputStream(
						(byte[]) this.dataBlocks.getItem(index)));
			}
			else
			{
				stream = new DataInputStream(GameUtils.openResource(fileName));
			}

			// UTF-16LE byte order mark
			if((stream.read() & 0xff) != 255 || (stream.read() & 0xff) != 254)
			{
				System.out.println("文件错误");
				throw new IllegalArgumentException();
			}

			this.parseText(tagIndex, key, stream, false, null);
		}
		catch(IOException e)
		{
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Copies the text between the opening and closing tag selected by
	 * tagIndex (and key for some tags) into the text buffer, collecting
	 * the colored ranges marked by nested tags.
	 */
	private void parseText(int tagIndex, String key, DataInputStream stream,
			boolean fromArray, char[] source)
			throws IOException
	{
		// The tag to match is the code letter alone or, for indexes 3, 7, 8 and 9, the letter
		// followed by key.
		int tagLength = LyricView.tagCodes[tagIndex].length;
		char[] tag;
		if(tagIndex != 3 && tagIndex != 8 && tagIndex != 9 && tagIndex != 7)
		{
			tag = new char[tagLength];
			System.arraycopy(LyricView.tagCodes[tagIndex], 0, tag, 0, tagLength);
		}
		else
		{
			int prefixLength = tagLength;
			tagLength += key.length();
			tag = new char[tagLength];
			System.arraycopy(LyricView.tagCodes[tagIndex], 0, tag, 0, prefixLength);
			char[] keyChars = key.toCharArray();
			System.arraycopy(keyChars, 0, tag, prefixLength, keyChars.length);
		}

		// A tag can hold at most 20 characters including < and >, and the extracted text at most
		// 2000; longer input throws ArrayIndexOutOfBoundsException.
		char[] tagBuffer = new char[20];
		char[] output = new char[2000];
		this.highlightIndex = 0;
		this.highlightCount = 0;
		int inside = 0;
		int outLength = 0;
		int slashPos = 0;
		try
		{
			while(true)
			{
				char ch;
				if(fromArray)
				{
					ch = this.readCharFromArray(source);
				}
				else
				{
					ch = LyricView.readCharFromStream(stream);
				}

				int isText = 1;
				// Line feeds and carriage returns are dropped from text and tags alike, so only \n
				// markers force line breaks during layout.
				if(ch != '\n' && ch != '\r')
				{
					if(ch == '<')
					{
						isText = 0;
						int tagLen = 0;
						tagLen++;
						tagBuffer[0] = ch;
						do
						{
							if(fromArray)
							{
								ch = this.readCharFromArray(source);
							}
							else
							{
								ch = LyricView.readCharFromStream(stream);
							}

							if(ch != '\n' && ch != '\r')
							{
								tagBuffer[tagLen++] = ch;
								if(tagBuffer[tagLen - 1] == '/')
								{
									// slashPos keeps the index just after the most recent '/' and
									// is not cleared between tags.
									slashPos = tagLen;
								}
							}
						}
						while(tagBuffer[tagLen - 1] != '>');

						// A match needs exactly tagLength characters between slashPos and the
						// closing >, each equal to tag; e.g. with tag D12, </D12> has tagLen 6 and
						// slashPos 2, giving 6 - 2 - 1 = 3, and the backward comparison checks 2,
						// 1, D.
						int matches = tagLen - slashPos - 1 == tagLength ? 1 : 0;
						if(matches != 0)
						{
							int bufferIndex = tagLen - 2;
							int tagPos = tagLength - 1;
							while(bufferIndex >= slashPos)
							{
								if(tagBuffer[bufferIndex] != tag[tagPos])
								{
									matches = 0;
									break;
								}

								bufferIndex--;
								tagPos--;
							}

							if(matches != 0)
							{
								// the second match is the closing tag
								if(inside != 0)
								{
									break;
								}

								inside = 1;
							}
						}

						// Other tags inside the section mark colored ranges: one holding a double
						// quote opens a range at the current output length, one without closes it
						// at the last copied character (inclusive) and advances highlightIndex;
						// two openings in a row overwrite the same start.
						if(matches == 0 && inside != 0)
						{
							int quote = new String(tagBuffer, 0, tagLen).indexOf(34);
							if(quote >= 0)
							{
								// opening color tag: the quoted value is a hex color
								this.highlightStarts[this.highlightIndex] = outLength;
								// Only hex digits between the first and last quote are kept, so a
								// value like #FF8000 parses to 0xFF8000; a value with no hex
								// digits makes parseInt throw NumberFormatException.
								StringBuffer buffer = new StringBuffer();
								char[] value = new String(tagBuffer, quote + 1,
										new String(tagBuffer, 0, tagLen).lastIndexOf(34) - quote - 1).toCharArray();
								for(int k = 0; k < value.length; k++)
								{
									char c = value[k];
									if(c >= '0' && c <= '9' || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F')
									{
										buffer.append(value[k]);
									}
								}

								this.highlightColors[this.highlightIndex] = Integer.parseInt(buffer.toString(), 16);
								this.colorCount++;
							}
							else
							{
								this.highlightEnds[this.highlightIndex++] = outLength - 1;
							}
						}
					}

					// Characters are copied only between the matching tags; tag characters never
					// reach the output because isText is cleared for them.
					if(inside != 0 && isText != 0)
					{
						output[outLength++] = ch;
					}
				}
			}
		}
		catch (EOFException e) {}
		// Reached at end of input or on the closing tag; the ranges found become the active
		// highlights, and the text buffer is replaced with the extracted characters. Array parsing
		// passes a null stream.
		this.highlightCount = this.highlightIndex;
		this.highlightIndex = 0;
		if(stream != null)
		{
			stream.close();
		}

		this.text = null;
		this.textLength = outLength;
		this.text = new char[this.textLength];
		System.arraycopy(output, 0, this.text, 0, this.textLength);
		System.gc();
	}

	protected final void loadTextString(String markup, int tagIndex,
			String key)
	{
		this.colorCount = 0;
		this.readPos = 0;

		try
		{
			// The tag index is ignored here as well. readPos must be zero before parsing; the end
			// of the array ends the text as the end of a stream does.
			this.parseText(3, key, null, true, markup.toCharArray());
		}
		catch(Exception e)
		{
			// Errors are only printed; if parsing fails midway, text keeps its previous content
			// while highlightCount has already been set to zero.
			e.printStackTrace();
		}
	}

	private char readCharFromArray(char[] source) throws EOFException
	{
		// Running off the end of the array is reported as EOFException, which parseText treats as
		// the end of the input.
		if(this.readPos >= source.length)
		{
			throw new EOFException();
		}
		return source[this.readPos++];
	}

	// reads one little-endian UTF-16 character
	private static char readCharFromStream(DataInputStream stream) throws IOException
	{
		// The first byte is the low half, so bytes 2D 4E give 0x4E2D; a -1 from either read makes
		// (low | high) negative, so an odd trailing byte is dropped.
		int low = stream.read();
		int high = stream.read();
		if((low | high) < 0)
		{
			throw new EOFException();
		}
		else
		{
			return (char) ((high << 8) + low);
		}
	}

	protected final int getTotalHeight()
	{
		// lineCount rows of lineHeight minus topMargin, e.g. 4 lines of 15 pixels with topMargin 3
		// give 57.
		return this
				.lineCount * this.lineHeight - this.topMargin;
	}

	protected final void setMode(int mode)
	{
		// Changes only the draw mode; the layout and marquee width from the last layoutText stay
		// as they were.
		this.mode = mode;
	}
}
