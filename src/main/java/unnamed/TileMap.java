/*
 * Loads a packed sprite description from a stream and uses it to draw and animate. The description
 * has frame rectangles on image sheets, layers made of placed parts with anchor values, and
 * animations that list frames with durations. load must run before any other method, because it
 * fills every array. advance steps an animation state held in a caller's int array, and draw blits
 * one layer's parts with flips and a width/height swap folded into a transform for
 * Painter.drawRegion.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class TileMap
{
	public int version;
	/**
	 * Five values per rectangle: image index, source x, source y, width and height.
	 */
	private short[] frameRects;
	/**
	 * Four values per part: flag bits, rectangle index, x offset and y offset.
	 */
	private short[][] layers;
	/**
	 * Two values per step: frame index, then the number of advance calls the step lasts.
	 */
	private short[][] animFrames;
	private short[][] anchorX;
	private short[][] anchorY;
	private byte[] frameCounts;
	/**
	 * Five bytes per animation: the high nibble of its flag mask, then four values that are read
	 * only when the low nibble is nonzero.
	 */
	public byte[] frameFlags;
	public int[] typeIds;

	/**
	 * Fields are read strictly in stream order, so the header's counts and width codes decide how
	 * many bytes each later section takes.
	 */
	public final void load(final DataInputStream stream) throws Exception
	{
		version = stream.readInt();
		// Header: value widths (0 = byte, 1 = short, other = int) and element counts
		final int rectValueType = readValue(stream, 0, true);
		final int rectCount = readValue(stream, 1, true);
		final int anchorValueType = readValue(stream, 0, true);
		final int layerCount = readValue(stream, 1, true);
		final int offsetValueType = readValue(stream, 0, true);
		final int frameIndexType = readValue(stream, 0, true);
		final int animCount = readValue(stream, 1, true);
		final int flagValueType = readValue(stream, 0, true);
		final int typeIdCount = readValue(stream, 0, true);

		typeIds = new int[typeIdCount];
		for (int n = 0; n < typeIdCount; n++)
		{
			typeIds[n] = stream.readUnsignedShort();
		}

		// For example, rectCount 3 with rectValueType 1 reads 15 unsigned shorts.
		frameRects = new short[rectCount * 5];
		for (int n = 0; n < rectCount * 5; n++)
		{
			frameRects[n] = (short) readValue(stream, rectValueType, true);
		}

		layers = new short[layerCount][];
		anchorX = new short[layerCount][];
		anchorY = new short[layerCount][];
		for (int n = 0; n < layerCount; n++)
		{
			// A nonzero high nibble means four anchor X values follow, and a nonzero low nibble
			// means four Y values follow. Any that are absent stay 0.
			final int anchorMask = readValue(stream, 0, false);
			anchorX[n] = new short[4];
			anchorY[n] = new short[4];
			if ((anchorMask >> 4 & 0xFF) > 0)
			{
				for (int k = 0; k < 4; k++)
				{
					anchorX[n][k] = (short) readValue(stream, anchorValueType, false);
				}
			}
			if ((anchorMask & 0xF) > 0)
			{
				for (int k = 0; k < 4; k++)
				{
					anchorY[n][k] = (short) readValue(stream, anchorValueType, false);
				}
			}
			final int partCount = readValue(stream, 1, true);
			layers[n] = new short[partCount * 4];
			for (int k = 0; k < partCount * 4; k++)
			{
				// The flag value of each part is an unsigned byte, and the rectangle index and
				// offsets are signed values of offsetValueType.
				if (k % 4 == 0)
				{
					layers[n][k] = (short) readValue(stream, 0, true);
				}
				else
				{
					layers[n][k] = (short) readValue(stream, offsetValueType, false);
				}
			}
		}

		animFrames = new short[animCount][];
		frameCounts = new byte[animCount];
		frameFlags = new byte[animCount * 5];
		for (int n = 0; n < animCount; n++)
		{
			final int frames = readValue(stream, 1, false);
			frameCounts[n] = (byte) frames;
			animFrames[n] = new short[frames * 2];
			for (int k = 0; k < frames; k++)
			{
				animFrames[n][k * 2] = (short) readValue(stream, frameIndexType, false);
				animFrames[n][k * 2 + 1] = (short) readValue(stream, 0, false);
			}
			final int flagMask = readValue(stream, 0, false);
			frameFlags[n * 5 + 0] = (byte) ((flagMask & 0xF0) >> 4);
			if ((flagMask & 0xF) != 0)
			{
				for (int k = 1; k < 5; k++)
				{
					frameFlags[n * 5 + k] = (byte) readValue(stream, flagValueType, false);
				}
			}
		}
	}

	/**
	 * Code 0 reads one byte and 1 reads two bytes. Any other code reads a four-byte int and
	 * ignores unsigned.
	 */
	private static int readValue(DataInputStream stream, int type, boolean unsigned) throws IOException
	{
		if (type == 0)
		{
			if (unsigned)
			{
				return stream.readUnsignedByte();
			}
			return stream.readByte();
		}
		else if (type == 1)
		{
			if (unsigned)
			{
				return stream.readUnsignedShort();
			}
			return stream.readShort();
		}
		else
		{
			return stream.readInt();
		}
	}

	/**
	 * Masks to the low 8 bits, so a stored index above 255 wraps.
	 */
	public final int getFrame(int anim, int frame)
	{
		return animFrames[anim][frame << 1] & 0xFF;

	}

	/**
	 * frameInfo holds the shown frame, animation, step and tick count. Each call adds one tick,
	 * and when the ticks reach the step's duration the step advances and the ticks reset. For
	 * example, with durations 2 and 3, the second call moves to step 1. Past the last step it
	 * wraps to 0 if loop is set or stays on the last step, and returns true.
	 */
	public final boolean advance(int[] frameInfo, boolean loop)
	{
		frameInfo[3]++;
		if (frameInfo[3] < animFrames[frameInfo[1]][(frameInfo[2] << 1) + 1])
		{
			return false;
		}
		else
		{
			frameInfo[2]++;
			boolean ended = false;
			if (frameInfo[2] > (frameCounts[frameInfo[1]] - 1))
			{
				if (loop)
				{
					frameInfo[2] = 0;
				}
				else
				{
					frameInfo[2]--;
				}
				ended = true;
			}

			frameInfo[0] = getFrame(frameInfo[1], frameInfo[2]);
			frameInfo[3] = 0;

			return ended;
		}
	}

	/**
	 * A whole-layer flip mirrors each part's offset around (x, y). Flag bits 1 and 2 add a
	 * horizontal or vertical flip to that part, and bit 4 swaps its width and height. Parts whose
	 * box misses the area from 0,0 to the clip width and height are skipped.
	 */
	public final void draw(final Painter painter, final Image[] images, final int x, final int y, final int index, final boolean flipX, final boolean flipY)
	{
		final short[] parts = layers[index];
		final int clippedW = painter.graphics.getClipWidth();
		final int clippedH = painter.graphics.getClipHeight();
		for (int j = 0; j < parts.length; j += 4)
		{
			final int rect = parts[j + 1] * 5;
			final int type = parts[j] & 255;
			final short image = frameRects[rect];
			final short sx = frameRects[rect + 1];
			final short sy = frameRects[rect + 2];
			final short width = frameRects[rect + 3];
			final short height = frameRects[rect + 4];
			final boolean flipXC = flipX ^ (type &0x01) != 0;
			final boolean flipYC = flipY ^ (type &0x02) != 0;
			final boolean swap = (type &0x04) != 0;
			final int px = flipX ? (x - parts [j + 2]) : (x + parts[j + 2]);
			final int py = flipY ? (y - parts[j + 3]) : (y + parts[j + 3]);
			final short height2 = swap ? width : height;
			final short width2 = swap ? height : width;
			// A part flipped on an axis ends at its anchor instead of starting there, so its size
			// is subtracted. On X this follows flipXC XOR swap.
			final int newX = px - (flipXC ^ swap ? width2 : 0);
			final int newY = py - (flipYC ? height2 : 0);
			if (Sprite.intersects(newX, newY, width2, height2, 0, 0, clippedW, clippedH))
			{
				// The transform is the sum of both values. For example, no swap with both flips
				// gives 2 + 1 = 3, and swap with no flips gives 1 + 4 = 5.
				int alternate = 0;
				int transformBits = 0;
				if (swap)
				{
					transformBits = 4;
					alternate += flipXC ? 0 : 1;
					alternate += flipYC ? 2 : 0;
				}
				else
				{
					alternate += flipXC ? 2 : 0;
					transformBits = flipYC ? 1 : 0;
				}
				painter.drawRegion(images[image], sx, sy, width, height, alternate + transformBits, newX, newY, 0);
			}
		}
	}

	/**
	 * When flip is set, sides 0 and 2 trade places and are negated, mirroring them around the
	 * origin. Sides 1 and 3 are returned unchanged.
	 */
	public final short getAnchorX(final int index, final int side, final boolean flip)
	{
		if(!flip)
		{
			return anchorX[index][side];
		}
		else
		{
			if(side == 0)
			{
				return (short) -anchorX[index][2];
			}
			else if(side == 2)
			{
				return (short) -anchorX[index][0];
			}
			return anchorX[index][side];
		}
	}
	/**
	 * Mirrors the Y anchors the same way getAnchorX mirrors the X anchors.
	 */
	public final short getAnchorY(final int index, final int side, final boolean flip)
	{
		if(!flip)
		{
			return anchorY[index][side];
		}
		else
		{
			if(side == 0)
			{
				return (short) -anchorY[index][2];
			}
			else if(side == 2)
			{
				return (short) -anchorY[index][0];
			}
			return anchorY[index][side];
		}
	}


}
