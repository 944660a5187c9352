/*
 * Implements TextMeasurer on a MIDP system Font, with the inherited width and height values used
 * as the Font style and size. The constructor accepts only the three MIDP faces, builds the font
 * and picks a vertical-centre offset by size. onWidthChanged and onHeightChanged check the new
 * style or size and rebuild the font. Each draw method sets the font on the wrapped Graphics
 * before drawing, and turns a VCENTER anchor into a TOP anchor shifted by that offset; the
 * measuring methods call the current Font directly.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class SystemFontText extends TextMeasurer {
	private int face;
	private Font font;
	/**
	 * Added to y for VCENTER draws: half the line height upward, plus a per-size value from
	 * Platform.
	 */
	private int baselineOffset;

	public SystemFontText(int face, int width, int height) {
		super(width, height);

		if (face == Font.FACE_MONOSPACE || face == Font.FACE_PROPORTIONAL || face == Font.FACE_SYSTEM) {
			this.face = face;
			this.font = Font.getFont(face, width, height);
		} else {
			throw ExceptionConstants.illegalArgument;
		}

		// lineHeight() already reads the font built above, so the offset follows the real font
		// height.
		if (height == Font.SIZE_SMALL) {
			baselineOffset = -lineHeight() / 2 + Platform.keyFire;
		} else if (height == Font.SIZE_MEDIUM) {
			baselineOffset = -lineHeight() / 2 + Platform.keyCenter;
		} else if (height == Font.SIZE_LARGE) {
			baselineOffset = -lineHeight() / 2 + Platform.keyPound;
		} else {
			baselineOffset = -lineHeight() / 2;
		}
	}

	/**
	 * The width value is checked against the eight valid MIDP style combinations, then passed as
	 * the Font style.
	 */
	protected final void onWidthChanged(int width) {
		if (width != Font.STYLE_PLAIN
				&& width != Font.STYLE_BOLD
				&& width != Font.STYLE_ITALIC
				&& width != Font.STYLE_UNDERLINED
				&& width != (Font.STYLE_BOLD | Font.STYLE_ITALIC)
				&& width != (Font.STYLE_BOLD | Font.STYLE_UNDERLINED)
				&& width != (Font.STYLE_ITALIC | Font.STYLE_UNDERLINED)
				&& width != (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED)) {
			throw ExceptionConstants.illegalArgument;
		}

		// The face given to the constructor stays the same; only the style or size changes when
		// the font is rebuilt.
		font = Font.getFont(face, width, height);
	}

	protected final void onHeightChanged(int height) {
		if (height != Font.SIZE_SMALL
				&& height != Font.SIZE_MEDIUM
				&& height != Font.SIZE_LARGE) {
			throw ExceptionConstants.illegalArgument;
		}

		font = Font.getFont(face, width, height);
	}

	public final void drawChar2(GraphicsContext g, char c, int x, int y, int anchor) {
		if (g == null) {
			throw ExceptionConstants.illegalArgument;
		}

		g.getGraphics().setFont(font);

		// Vertical centering is emulated by shifting a top-anchored draw
		if ((anchor & Graphics.VCENTER) != 0) {
			// MIDP text drawing does not accept VCENTER, so XOR clears that bit and TOP is added
			// in its place, while the horizontal anchor bits are kept.
			g.getGraphics().drawChar(c, x, y + baselineOffset, anchor ^ Graphics.VCENTER | Graphics.TOP);
		} else {
			g.getGraphics().drawChar(c, x, y, anchor);
		}
	}

	public final void drawString2(GraphicsContext g, String str, int x, int y, int anchor) {
		if (g == null) {
			throw ExceptionConstants.illegalArgument;
		}

		g.getGraphics().setFont(font);

		if ((anchor & Graphics.VCENTER) != 0) {
			g.getGraphics().drawString(str, x, y + baselineOffset, anchor ^ Graphics.VCENTER | Graphics.TOP);
		} else {
			g.getGraphics().drawString(str, x, y, anchor);
		}
	}

	public final void drawStringInBox(GraphicsContext g, String s, int i, int j, int posX, int posY, int anchor) {
		if (g == null) {
			throw ExceptionConstants.illegalArgument;
		}

		g.getGraphics().setFont(font);

		if ((anchor & Graphics.VCENTER) != 0) {
			g.getGraphics().drawSubstring(s, i, j, posX, posY + baselineOffset, anchor ^ Graphics.VCENTER | Graphics.TOP);
		} else {
			g.getGraphics().drawSubstring(s, i, j, posX, posY, anchor);
		}
	}

	/**
	 * All measurements come from the current Font, so they change after a style or size change.
	 */
	public final int charWidth(char c) {
		return font.charWidth(c);
	}

	public final int stringWidth(String s) {
		return font.stringWidth(s);
	}

	public final int measureSubstring(String str, int start, int len) {
		return font.substringWidth(str, start, len);
	}

	public final int lineHeight() {
		return font.getHeight();
	}
}
