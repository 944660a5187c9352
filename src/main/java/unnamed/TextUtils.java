package unnamed;

public class TextUtils {

	public static String repeat(char ch, int len) {
		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < len; i++) {
			sb.append(ch);
		}
		return sb.toString();
	}

	public static String ellipsize(TextMeasurer font, String str, int width, String ellipsis) {
		if (font == null) {
			throw ExceptionConstants.illegalArgument;
		}
		if (str == null) {
			throw ExceptionConstants.illegalArgument;
		}

		int ellipsisWidth = 0;
		if (ellipsis != null) {
			ellipsisWidth = font.stringWidth(ellipsis);
		}

		if (font.stringWidth(str) > width) {
			if (width < ellipsisWidth) {
				// Only reached with a non-null ellipsis, since its width is positive, so the
				// ellipsis itself is cut with no suffix and recursion stops after one level.
				return ellipsize(font, ellipsis, width, null);
			}

			if (ellipsis == null) {
				ellipsis = "";
			}
			int possibleWidth = 0;
			for (int i = 0; i < str.length(); i++) {
				possibleWidth += font.charWidth(str.charAt(i));
				// Example: width 20, ellipsis 6, chars 5 each: at i = 2 the total is 21, so two
				// chars are kept.
				if (possibleWidth + ellipsisWidth > width) {
					return str.substring(0, i) + ellipsis;
				} else if (possibleWidth + ellipsisWidth == width) {
					return str.substring(0, i + 1) + ellipsis;
				}
			}
			// Reached when the char widths sum to less than stringWidth.
			return str + ellipsis;
		} else {
			return str;
		}
	}

	/**
	 * Each segment holds startX as the start index, startY as the character count and width in
	 * pixels. The first line is narrowed by offset. An empty line gives an empty list, and
	 * maxLines below 1 means no limit.
	 */
	public static ObjectList wrapLines(TextMeasurer font, String line, int width, int offset, int maxLines,
			int extraWidth) {
		ObjectList segments = new ObjectList();

		int len = line.length();
		if (len <= 0) {
			return segments;
		}

		// The width of one full-width character serves as the per-character estimate for the
		// fast-path test and as the width charged for each full-width character; a zero result
		// makes the division on the fast-path test throw ArithmeticException.
		int charwidth = font.stringWidth("\u554a");
		int wscharwidth = font.charWidth(' ');
		int possibleWidth = 0;
		int w = width - offset; // first line is indented
		int nextStartX = 0;
		int startX = 0;
		int widthBeforeCharAdded = 0;
		int wsBreakIndex;

		if (maxLines < 1) {
			maxLines = Integer.MAX_VALUE;
		}
		while (nextStartX < len) {
			TextSegment segment = new TextSegment();
			segment.startX = nextStartX;
			startX = nextStartX;
			possibleWidth = 0;
			wsBreakIndex = -1;
			// Fast path: if the rest of the line is short enough by the estimate, it becomes one
			// segment unmeasured, and any line breaks in it are not split.
			if (w / charwidth + nextStartX < len) {
				while (w > possibleWidth && len > nextStartX) {
					int hb;
					hb = line.charAt(nextStartX) >> 8;
					if ((hb != 0) && (hb != 0xff) && hb != 0x20 && hb != 0x30) {
						// Full width char
						widthBeforeCharAdded = charwidth;
						possibleWidth += charwidth;
					} else if (line.charAt(nextStartX) == '\t' || line.charAt(nextStartX) == ' ') {
						widthBeforeCharAdded = wscharwidth;
						possibleWidth += wscharwidth;
						wsBreakIndex = nextStartX;
					} else if (line.charAt(nextStartX) == '\r' || line.charAt(nextStartX) == '\n') {
						widthBeforeCharAdded = 0;
						break;
					} else {
						widthBeforeCharAdded = font.charWidth(line.charAt(nextStartX));
						possibleWidth += widthBeforeCharAdded;
					}
					nextStartX++;
				}
				if (w < possibleWidth) {
					// this line is too long, so ignore latest char
					nextStartX--;
					if (line.charAt(nextStartX) > 0x7e) {
						// breaking in the middle of non-ascii char segment
						segment.startY = nextStartX - startX;
						startX = nextStartX;
					} else if (wsBreakIndex == nextStartX) {
						// break at whitespace
						segment.startY = nextStartX - startX;
						startX = nextStartX + 1; // beginning after last char
					} else if (wsBreakIndex >= 0) {
						// break at earlier whitespace
						segment.startY = wsBreakIndex - startX;
						startX = wsBreakIndex + 1; // beginning after last char
						if (extraWidth != 0) {
							// Keeps the width from the break whitespace through the overflowing
							// char, so subtracting it below leaves the width of the kept text.
							widthBeforeCharAdded = font.measureSubstring(line, wsBreakIndex, nextStartX - wsBreakIndex
									+ 1);
						}
					} else {
						// no whitespace to break at
						segment.startY = nextStartX - startX;
						startX = nextStartX;
					}
				} else if (w == possibleWidth && nextStartX < len) {
					// line is just at the limit
					if (line.charAt(nextStartX - 1) < 0x7f && line.charAt(nextStartX) < 0x7f && wsBreakIndex >= 0) {
						// break at the last whitespace
						segment.startY = wsBreakIndex - startX;
						startX = wsBreakIndex + 1;
						if (extraWidth != 0) {
							widthBeforeCharAdded = font.measureSubstring(line, wsBreakIndex, nextStartX - wsBreakIndex);
						}
					} else {
						// we are at a place that is valid to break anyway
						segment.startY = nextStartX - startX;
						startX = nextStartX;
						widthBeforeCharAdded = 0;
					}
				} else if (nextStartX >= len) {
					// end of the text, finish it here
					segment.startY = nextStartX - startX;
					startX = nextStartX;
					widthBeforeCharAdded = 0;
				} else {
					// we are able to fit new character to this line
					if (line.charAt(nextStartX) == '\r') {
						// yes, new is here
						segment.startY = nextStartX - startX;
						// A CRLF pair ends one line and both chars are skipped.
						if (nextStartX + 1 < len && line.charAt(nextStartX + 1) == '\n') {
							startX = nextStartX + 2;
						} else {
							startX = nextStartX + 1;
						}
					} else if (line.charAt(nextStartX) == '\n') {
						// yes, new is here
						segment.startY = nextStartX - startX;
						startX = nextStartX + 1;
					} else {
						// false alarm... text was even too short for the
						// character even before checks
						segment.startY = nextStartX - startX;
						startX = nextStartX;
						widthBeforeCharAdded = 0;
					}
				}
				if (startX == segment.startX && w == width) {
					// nothing fitted on a full-width line, so take one char to move on
					segment.startY = 1;
					startX++;
					possibleWidth = font.charWidth(line.charAt(segment.startX));
					widthBeforeCharAdded = 0;
				}
				nextStartX = startX;
				// Only the first line is indented; later lines use the full width.
				w = width;
			} else {
				// we know it all can be fit in this line
				segment.startY = len - nextStartX;
				nextStartX = len;
				// Only later segments with a nonzero extraWidth are measured; otherwise width is
				// set to extraWidth itself.
				if (startX != 0 && extraWidth != 0) {
					segment.width = font.measureSubstring(line, startX, nextStartX - startX);
				} else {
					segment.width = extraWidth;
				}
				segments.add(segment);
				break;
			}
			segment.width = possibleWidth - widthBeforeCharAdded;
			segments.add(segment);

			// The check runs after adding, so up to maxLines + 1 segments can be returned.
			if (segments.size() > maxLines) {
				break;
			}
		}
		return segments;
	}

	/**
	 * Wraps text for given width and returns it in list where 0th index is the
	 * text string and the rest of the indexes are pairs of start index and
	 * length of each line in the string.
	 */
	public synchronized static ObjectList wrapText(TextMeasurer font, String str, int width, int maxLines) {
		// ---- wrap the words
		ObjectList segments = wrapLines(font, str, width, 0, maxLines, 0);

		ObjectList words = new ObjectList();
		words.add(str);

		// add the words to the word vector
		if (segments != null) {
			// Each pair is the start index and the character count of one line.
			for (int i = 0; i < segments.size(); i++) {
				TextSegment textSegment = (TextSegment) segments.get(i);
				words.add(new int[] { textSegment.startX, textSegment.startY });
			}
		}

		return words;
	}
}
