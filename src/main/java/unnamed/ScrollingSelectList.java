/*
 * Lays out and paints the candidate picker on top of the T9Input state: in letter mode a row of
 * candidate strings split into pages plus a strip of letters, and in word mode the word choices
 * wrapped onto lines and shown two rows at a time. onStateChanged(true) splits the candidates into
 * pages, and applyAnchor splits wordChoices into lines and resets the word cursor. Both must run
 * before paintBase, setAlphaValue or moveChoice, because those read pageBreaks and lineBreaks
 * without a null check. moveChoice keeps lineCursor and the cached cursor box in step with the
 * index it returns, and paintBase only draws from that cached state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ScrollingSelectList extends T9Input {
	/**
	 * Pixel width a page of candidates, a line of word choices or the letter strip may fill before
	 * wrapping.
	 */
	private int maxWidth;

	private TextMeasurer horizontalFont;
	private TextMeasurer verticalFont;
	private int colorPlain;
	private int colorText;
	private int startX;
	private int startY;
	private int itemGap;
	private int startXChar;
	private int startYChar;
	private int charGap;
	private int startXText;
	private int startYText;
	private int rowGap;
	private BitmapImage spriteSheet;

	private int charWidth;

	/**
	 * Index of the last candidate on each page; the final entry is always the last candidate, so
	 * pageBreaks.length is the page count.
	 */
	private int[] pageBreaks;
	private int pageIndex;
	private int[] itemWidths;

	/**
	 * Index of the last word choice on each line, built the same way as pageBreaks.
	 */
	private int[] lineBreaks;
	private int lineCursor;
	/**
	 * Highlight box for the selected word choice, cached by applyAnchor and moveChoice so
	 * paintBase does not re-measure.
	 */
	private int cursorX;
	private int cursorY;
	private int cursorWidth;

	public ScrollingSelectList(int x, int y, int width, int height, int maxWidth, TextMeasurer horizontalFont,
							   TextMeasurer verticalFont, int colorPlain, int colorText, int startX, int startY, int itemGap,
							   int startXChar, int startYChar, int charGap,
							   int startXText, int startYText, int rowGap,
							   BitmapImage spriteSheet) {
		super(x, y, width, height);
		this.maxWidth = maxWidth;
		this.horizontalFont = horizontalFont;
		this.verticalFont = verticalFont;
		this.colorPlain = colorPlain;
		this.colorText = colorText;
		this.startX = startX;
		this.startY = startY;
		this.itemGap = itemGap;
		this.startXChar = startXChar;
		this.startYChar = startYChar;
		this.charGap = charGap;
		this.startXText = startXText;
		this.startYText = startYText;
		this.rowGap = rowGap;
		this.spriteSheet = spriteSheet;
		// Every letter cell is sized from one wide character, so the letter strip and word choices
		// are laid out as fixed-width cells.
		this.charWidth = verticalFont.charWidth('\u554a');
		// Number of letter cells that fit in maxWidth; for example maxWidth 100, charWidth 16 and
		// charGap 4 give 100 / 20 = 5 cells per page.
		this.pageSize = maxWidth / (charWidth + charGap);
	}

	protected boolean needsReload() {
		return false;
	}

	protected boolean update() {
		return false;
	}

	protected void paintBase(GraphicsContext g) {
		if (super.isInWordMode()) {
			if (wordChoices != null && wordChoices.length > 0) {
				// Paint selected word
				g.setColor(colorText);
				int selWidth = cursorWidth;
				// The filled box overhangs the word by 2 pixels on every side, and the word itself
				// is then drawn in the inverted colour.
				g.fillRect(cursorX - 2, cursorY - 2, selWidth + 4, verticalFont.lineHeight() + 4);

				for (int i = 0; i < 2; i++) {
					int line = (lineCursor / 2) * 2 + i;
					if (line >= lineBreaks.length) {
						break;
					}

					int startIdx = line <= 0 ? 0 : lineBreaks[line - 1] + 1;
					int endIdx = lineBreaks[line];

					int x = startXText;
					int y = startYText + (verticalFont.lineHeight() + rowGap) * i;
					for (int j = startIdx; j <= endIdx; j++) {
						String word = wordChoices[j];
						if (j == wordChoiceIndex) {
							g.setColor(0xFFFFFF - colorText);
						} else {
							g.setColor(colorText);
						}
						verticalFont.drawString2(g, word, x, y, Graphics.TOP | Graphics.LEFT);
						// Advance uses the fixed cell width per character, matching the cursor
						// maths in moveChoice rather than the font's real string width.
						x += word.length() * charWidth + charGap;
					}
				}

				// Page number for the indicator is the pair index plus one, shown only when there
				// are more than two lines.
				if (lineBreaks.length > 2) {
					drawScrollIndicator(g, width - 20, startYText + verticalFont.lineHeight() * 2 + rowGap - 9,
							colorText, lineCursor / 2 + 1);
				}
			}
		} else {
			if (candidates.size() > 0) {
				// Paint shown letters
				g.setColor(colorPlain);
				// A page starts one past the previous page's last index, or at 0 for the first
				// page.
				int startIdx = pageIndex <= 0 ? 0 : pageBreaks[pageIndex - 1] + 1;
				int endIdx = pageBreaks[pageIndex];
				int x = startX;
				int y = startY;
				int selectionStart = 0;
				for (int i = startIdx; i <= endIdx; i++) {
					String s = (String) candidates.get(i);

					if (selectingLetter) {
						if (i == wordIndex) {
							g.setColor(0);
							g.fillRect(x, y, horizontalFont.stringWidth(s), horizontalFont.lineHeight());
							g.setColor(0xFFFFF - colorPlain);
						} else {
							g.setColor(colorPlain);
						}
					}
					horizontalFont.drawString2(g, s, x, y + horizontalFont.lineHeight() / 2, Graphics.LEFT | Graphics.VCENTER);

					if (i == wordIndex) {
						selectionStart = x;
					}

					// itemWidths was measured in onStateChanged, so the paint follows exactly the
					// widths used to choose the page breaks.
					x += itemWidths[i] + itemGap;
				}

				if (pageBreaks.length > 1) {
					drawScrollIndicator(g, width - 20, startY + horizontalFont.lineHeight() - 7, colorPlain, pageIndex + 1);
				}

				// y never changes inside the loop, so the underline sits one line height below the
				// single candidate row.
				int underlineY = y + horizontalFont.lineHeight();
				if (!selectingLetter) {
					// selectionStart stays 0 if wordIndex is not on the current page;
					// setAlphaValue keeps pageIndex on the page holding wordIndex.
					int selectionEnd = selectionStart + itemWidths[wordIndex];
					g.drawLine(selectionStart - 4, underlineY, selectionEnd + 3, underlineY);
					g.drawLine(selectionStart - 4, underlineY, selectionStart - 4, underlineY - 3);
					g.drawLine(selectionEnd + 3, underlineY, selectionEnd + 3, underlineY - 3);
				}
			}
			if (displayLetters.size() > 0) {
				// Letters page in fixed blocks of pageSize; with pageSize 5 and scrollOffset 7 the
				// strip shows letters 5 to 9, or fewer at the end of the list.
				int pageStart = (scrollOffset / pageSize) * pageSize;
				int pageEnd = Math.min(displayLetters.size(), pageStart + pageSize) - 1;
				int x = startXChar;

				if (!selectingLetter) {
					g.setColor(colorText);
					// The highlight cell is placed by scrollOffset's position within the page; in
					// the example above it is cell 7 - 5 = 2.
					g.fillRect(startXChar + (charWidth + charGap) * (scrollOffset - pageStart) - 2, startYChar, charWidth + 4, verticalFont.lineHeight());
				}

				for (int i = pageStart; i <= pageEnd; i++) {
					char c = ((Character) displayLetters.get(i)).charValue();

					if (!selectingLetter) {
						if (i == scrollOffset) {
							g.setColor(0xFFFFFF - colorText);
						} else {
							g.setColor(colorText);
						}
					} else {
						g.setColor(colorText);
					}
					verticalFont.drawChar2(g, c, x, startYChar, Graphics.TOP | Graphics.LEFT);
					x += charWidth + charGap;
				}

				if (displayLetters.size() > pageSize) {
					drawScrollIndicator(g, width - 20, startYChar + verticalFont.lineHeight() - 7, colorText, scrollOffset / pageSize + 1);
				}
			}
		}
	}

	protected void onStateChanged(boolean on) {
		if (on) {
			if (candidates.size() > 0) {
				// Widths are stored per candidate so paintBase can reuse them without measuring
				// again.
				itemWidths = new int[candidates.size()];

				ObjectList breaks = new ObjectList();

				int width = 0;
				boolean newline = true;
				for (int i = 0; i < candidates.size(); i++) {
					String s = (String) candidates.get(i);
					itemWidths[i] = horizontalFont.stringWidth(s);
					width += itemWidths[i] + itemGap;

					// The newline guard keeps an item wider than maxWidth alone on its own page
					// instead of breaking before it forever.
					if (width > maxWidth && !newline) {
						breaks.add(new Integer(i - 1));
						width = 0;
						newline = true;
						// Retrying the same item starts the new page with it; for example widths
						// 40, gap 10 and maxWidth 100 reach 100 after two items and 150 on the
						// third, so the break falls after index 1 and index 2 opens the next page.
						i--;
					} else {
						newline = false;
					}
				}

				pageBreaks = new int[breaks.size() + 1];
				for (int i = 0; i < breaks.size(); i++) {
					pageBreaks[i] = ((Integer) breaks.get(i)).intValue();
				}
				pageBreaks[breaks.size()] = candidates.size() - 1;

				pageIndex = 0;
			}
		} else {
			// Leaving the state starts a shake transition at the current position.
			setTransition(new Shaker(1, x, y, 10, 2, 0));
		}
	}

	protected void applyAnchor() {
		if (wordChoices != null && wordChoices.length > 0) {
			ObjectList breaks = new ObjectList();

			int width = 0;
			boolean newline = true;
			for (int i = 0; i < wordChoices.length; i++) {
				// Word width is counted in fixed cells, so a three-character word with charWidth
				// 16 and charGap 4 adds 52.
				width += wordChoices[i].length() * charWidth + charGap;

				if (width > maxWidth && !newline) {
					breaks.add(new Integer(i - 1));
					width = 0;
					newline = true;
					i--;
				} else {
					newline = false;
				}
			}

			lineBreaks = new int[breaks.size() + 1];
			for (int i = 0; i < breaks.size(); i++) {
				lineBreaks[i] = ((Integer) breaks.get(i)).intValue();
			}
			lineBreaks[breaks.size()] = wordChoices.length - 1;

			lineCursor = 0;
			cursorX = startXText;
			cursorY = startYText;
			// Cursor is reset to the first word on the first line, matching lineCursor 0.
			cursorWidth = wordChoices[0].length() * charWidth;
		}
	}

	protected void setAlphaValue(int val) {
		// With a single page pageIndex stays 0; otherwise it becomes the first page whose last
		// index is at or after wordIndex.
		if (pageBreaks.length > 1) {
			for (int i = 0; i < pageBreaks.length; i++) {
				if (wordIndex <= pageBreaks[i]) {
					pageIndex = i;
					break;
				}
			}
		}
	}

	protected void onLetterChanged(int letter) {
	}

	protected int moveChoice(int deltaLine, int deltaIdx) {
		int ret = wordChoiceIndex;

		if (deltaLine != 0) {
			int oldLine = lineCursor;
			lineCursor += deltaLine;
			if (lineCursor < 0) {
				lineCursor = lineBreaks.length - 1;
			} else if (lineCursor >= lineBreaks.length) {
				lineCursor = 0;
			}

			// Keep the relative position within the line when switching lines
			int idx = wordChoiceIndex - (oldLine == 0 ? 0 : lineBreaks[oldLine - 1] + 1);
			int oldScale = lineBreaks[oldLine] - (oldLine == 0 ? -1 : lineBreaks[oldLine - 1]);
			int newScale = lineBreaks[lineCursor] - (lineCursor == 0 ? -1 : lineBreaks[lineCursor - 1]);
			// Integer scaling by line length; index 3 on a 4-word line moved to a 2-word line
			// gives 3 * 2 / 4 = 1, the second word.
			idx = idx * newScale / oldScale;

			int start = lineCursor == 0 ? 0 : lineBreaks[lineCursor - 1] + 1;
			ret = start + idx;

			cursorX = startXText;
			// Even lines use the top row and odd lines the second row, matching the paired display
			// in paintBase.
			cursorY = lineCursor % 2 == 0 ? startYText : startYText + verticalFont.lineHeight() + rowGap;
			for (int i = 0; i < idx; i++) {
				cursorX += wordChoices[start + i].length() * charWidth + charGap;
			}
			cursorWidth = wordChoices[ret].length() * charWidth;
		} else if (deltaIdx != 0) {
			int oldLine = lineCursor;
			ret += deltaIdx;
			if (ret < 0) {
				ret = wordChoices.length - 1;
				lineCursor = lineBreaks.length - 1;
			} else if (ret >= wordChoices.length) {
				ret = 0;
				lineCursor = 0;
			} else if (lineCursor > 0 && ret <= lineBreaks[lineCursor - 1]) {
				lineCursor--;
			} else if (ret > lineBreaks[lineCursor]) {
				lineCursor++;
			}

			// ret is an absolute index, so the pixel offset is summed from the line start up to
			// ret.
			int idx = ret;

			cursorX = startXText;
			cursorY = lineCursor % 2 == 0 ? startYText : startYText + verticalFont.lineHeight() + rowGap;
			int start = lineCursor == 0 ? 0 : lineBreaks[lineCursor - 1] + 1;
			for (int i = 0; i < idx - start; i++) {
				cursorX += wordChoices[start + i].length() * charWidth + charGap;
			}
			cursorWidth = wordChoices[ret].length() * charWidth;
		}

		return ret;
	}

	/**
	 * Draws a small bar with a right-pointing triangle and, when a sprite sheet is set, the page
	 * number to its upper left.
	 */
	private void drawScrollIndicator(GraphicsContext g, int x, int y, int color, int num) {
		g.setColor(color);

		g.fillRect(x, y, 3, 9);
		g.fillTriangle(x + 3, y, x + 3 + 4, y + 4, x + 3, y + 8);

		if (spriteSheet != null) {
			// The number is drawn as up to two digits, with the tens digit left out when it is 0.
			int high = num / 10;
			int low = num % 10;

			int charWidth = spriteSheet.getSourceWidth();
			// The sprite sheet holds ten digit glyphs stacked vertically, so digit d is the region
			// starting at d times one tenth of the height.
			int charHeight = spriteSheet.getSourceHeight() / 10;

			if (high > 0) {
				spriteSheet.drawRegion2(g, 0, high * charHeight, charWidth, charHeight, 0, x, y - 3, Graphics.BOTTOM | Graphics.LEFT);
				x += charWidth;
			}
			spriteSheet.drawRegion2(g, 0, low * charHeight, charWidth, charHeight, 0, x, y - 3, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
}
