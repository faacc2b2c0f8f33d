package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers on the Graphics of the current frame: whole images, frames cut from a strip and
 * text drawn from a strip of glyph images. A missing image draws nothing.
 */
public final class Painter
{
	public Graphics graphics;

	/**
	 * A painter that draws on g; the one it is asked of keeps its own Graphics, so a frame can draw
	 * to the screen and to an offscreen image at once.
	 */
	public final Painter bind(Graphics g)
	{
		Painter painter = new Painter();
		painter.graphics = g;
		return painter;
	}

	/**
	 * Offset of the anchor point inside a box of the given size, packed as x << 16 | y. For
	 * example anchor 17 (HCENTER | TOP) on a 90 x 20 box gives 45 << 16.
	 */
	public static int measure(int anchor, int transform, int width, int height)
	{
		// Transforms 4 to 7 turn the region by 90 degrees, so the drawn box has its width and
		// height swapped.
		if (transform >= 4)
		{
			int swap = width;
			width = height;
			height = swap;
		}
		int x = (anchor & Graphics.HCENTER) != 0 ? width / 2 : (anchor & Graphics.RIGHT) != 0 ? width : 0;
		// BASELINE counts as BOTTOM, since an image has no text baseline.
		int y = (anchor & Graphics.VCENTER) != 0 ? height / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? height : 0;
		// y is cut to 16 bits so it cannot spill into x; readers take it back with a (short) cast.
		return x << 16 | y & 0xFFFF;
	}

	public final void drawRegion(Image image, int sx, int sy, int width, int height, int transform, int x, int y, int anchor)
	{
		if (image == null || width <= 0 || height <= 0)
		{
			return;
		}
		int offset = measure(anchor, transform, width, height);
		// The anchor is already applied, so the platform always gets TOP | LEFT.
		graphics.drawRegion(image, sx, sy, width, height, transform, x - (offset >> 16), y - (short) offset, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImage(Image image, int x, int y, int transform, int anchor)
	{
		if (image != null)
		{
			drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, x, y, anchor);
		}
	}

	/**
	 * Frames are cut left to right, then top to bottom, from a sheet of frameWidth x frameHeight
	 * cells.
	 */
	public final void drawFrame(int frame, Image image, int x, int y, int transform, int anchor, int frameWidth, int frameHeight)
	{
		if (image != null)
		{
			// At least one column, so a sheet narrower than a frame still draws. Frame 5 on a 4
			// column sheet is column 1, row 1.
			int columns = Math.max(1, image.getWidth() / frameWidth);
			drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight, frameWidth, frameHeight, transform, x, y, anchor);
		}
	}

	/**
	 * Each character of text is looked up in charset and drawn from that cell of the glyph strip;
	 * spacing is the gap between glyphs and row the strip row to use.
	 */
	public final void drawText(Image glyphs, String text, String charset, int x, int y, int glyphWidth, int glyphHeight, int anchor, int spacing, int row)
	{
		// The width leaves out the gap after the last glyph: 3 glyphs 8 wide with spacing 1 give
		// 26.
		int width = text.length() * (glyphWidth + spacing) - spacing;
		int offset = measure(anchor, 0, width, glyphHeight);
		x -= offset >> 16;
		y -= (short) offset;
		for (int i = 0; i < text.length(); i++)
		{
			// A character missing from charset leaves a blank cell, and the later glyphs keep
			// their places.
			int glyph = charset.indexOf(text.charAt(i));
			if (glyph >= 0)
			{
				// Anchor 0 because the text's own anchor is already in x and y.
				drawRegion(glyphs, glyph * glyphWidth, row * glyphHeight, glyphWidth, glyphHeight, 0, x + i * (glyphWidth + spacing), y, 0);
			}
		}
	}
}
