/*
 * A thin wrapper over the MIDP Graphics object that forwards colour, stroke, clip, translation and
 * fill calls unchanged. The outline methods drawRect, drawArc and drawRoundRect subtract one from
 * the width and the height. In MIDP an outline of width w covers w + 1 pixels, so after this
 * adjustment an outline covers exactly the same area as a fill of the same size.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GraphicsContext
{
	private Graphics graphics;

	/**
	 * Package-private, so only code in this package can wrap a Graphics.
	 */
	GraphicsContext(Graphics graphics)
	{
		this.graphics = graphics;
	}

	/**
	 * Calls made directly on the returned object bypass the size adjustment that the outline
	 * methods apply.
	 */
	public Graphics getGraphics()
	{
		return graphics;
	}

	public void setColor(int color)
	{
		graphics.setColor(color);
	}

	public void setStrokeStyle(int style)
	{
		graphics.setStrokeStyle(style);
	}

	public void setClip(int clipX, int clipY, int clipWidth, int clipHeight)
	{
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void clipRect(int clipX, int clipY, int clipWidth, int clipHeight)
	{
		graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
	}

	public int getClipX()
	{
		return graphics.getClipX();
	}

	public int getClipY()
	{
		return graphics.getClipY();
	}

	public int getClipWidth()
	{
		return graphics.getClipWidth();
	}

	public int getClipHeight()
	{
		return graphics.getClipHeight();
	}

	public void translate(int x, int y)
	{
		graphics.translate(x, y);
	}

	public int getTranslateX()
	{
		return graphics.getTranslateX();
	}

	public int getTranslateY()
	{
		return graphics.getTranslateY();
	}

	public void drawLine(int x1, int y1, int x2, int y2)
	{
		graphics.drawLine(x1, y1, x2, y2);
	}

	public void drawRect(int x, int y, int width, int height)
	{
		// drawRect(0, 0, 10, 10) becomes graphics.drawRect(0, 0, 9, 9), covering pixels 0 to 9
		// just as fillRect(0, 0, 10, 10) does.
		graphics.drawRect(x, y, width - 1, height - 1);
	}

	public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		graphics.drawArc(x, y, width - 1, height - 1, startAngle, arcAngle);
	}

	public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.drawRoundRect(x, y, width - 1, height - 1, arcWidth, arcHeight);
	}

	public void fillRect(int x, int y, int width, int height)
	{
		// Fills are forwarded without adjustment, since MIDP fills already cover exactly width by
		// height.
		graphics.fillRect(x, y, width, height);
	}

	public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
	{
		graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
	}

	public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle)
	{
		// Unlike drawArc, the fill is not shrunk, so fill and outline of the same size cover the
		// same area.
		graphics.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight)
	{
		graphics.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}
}
