import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parsed sprite sheet kept in a static cache indexed by byte 0 of its resource data; lookups by
 * that index find it until unload clears the slot.
 */
final class SpriteData {
	int resourceId;

	short frameCount;
	short entryCount;
	short sequenceCount;
	short blockCount;

	byte[][] entries;
	byte[][] offsets;
	byte[][] frameInfo;
	byte[][][] frameParts;
	byte[][] extras;
	public boolean retainImage;
	Image image;
	static SpriteData[] cache = new SpriteData[10];

	static SpriteData loadSprite(byte[] data, int resourceId) {
		return loadSprite(data, resourceId, true);
	}

	static SpriteData loadSprite(byte[] data, int offsTable, boolean keepOffsets) {
		// Collect garbage first so the parse and image load have the most heap available.
		System.gc();
		int index = data[0] & 255;
		// Grow the cache to at least double, or to index + 1 if larger; for index 25 with length
		// 10, the new length is 26.
		if (index >= SpriteData.cache.length) {
			int newLen = SpriteData.cache.length * 2;
			if (index >= newLen) {
				newLen = index + 1;
			}
			SpriteData[] grown = new SpriteData[newLen];
			System.arraycopy(SpriteData.cache, 0, grown, 0, SpriteData.cache.length);
			SpriteData.cache = grown;
		}
		// An already cached sprite is returned as is, and later keepOffsets or resource arguments
		// are ignored for it.
		if (SpriteData.cache[index] == null) {
			SpriteData.cache[index] = new SpriteData();
			SpriteData.cache[index].retainImage = keepOffsets;
			SpriteData.cache[index].parse(data, offsTable);
		}
		return SpriteData.cache[index];
	}

	// Bit 1 of mode keeps the source x offset when clipping at the left edge, bit 2 the y offset at the top edge.
	private static void drawClipped(int imageIndex, int destX, int destY, int drawX, int drawY, int drawW, int drawH,
	        int mode, Graphics g) {
		int dx = destX;
		int dy = destY;
		int dw = drawW;
		int dh = drawH;

		// Clipping at the left edge shrinks the width by the overhang; for destX -3 and width 10,
		// 7 columns remain and nothing is drawn once the width reaches 0.
		if (dx < 0) {
			dw += dx;
			if (dw <= 0)
				return;
			if ((mode & 1) == 0)
				drawX -= dx;
			dx = 0;
		}

		if (dy < 0) {
			dh += dy;
			if (dh <= 0)
				return;
			if ((mode & 2) == 0)
				drawY -= dy;
			dy = 0;
		}

		g.setClip(dx, dy, dw, dh);
		// The image is shifted so that source point (drawX, drawY) lands on
		// (dx, dy).
		g.drawImage(SpriteData.getImage(imageIndex), dx - drawX, dy - drawY, Graphics.TOP | Graphics.LEFT);
	}

	static void drawFrame(int imageIndex, int frameId, int x, int y, int palette, Graphics g) {
		int frameW = SpriteData.getWidth(imageIndex, frameId);
		int frameH = SpriteData.getHeight(imageIndex, frameId);

		g.setClip(x, y, frameW, frameH);

		int offsX = SpriteData.getOffsetX(imageIndex, frameId);
		int offsY = SpriteData.getOffsetY(imageIndex, frameId);

		SpriteData.drawClipped(imageIndex, x, y, offsX, offsY, frameW, frameH,
		        palette, g);
	}

	private void parse(byte[] data, int resourceId) {
		this.resourceId = resourceId;
		// A resourceId of -1 parses only the layout bytes and loads no image.
		if (this.resourceId != -1) {
			GameCanvas.beginResource(this.resourceId);
			GameCanvas.endResource();
			this.image = GameCanvas.getResourceImage(this.resourceId);

			if (this.retainImage) {
				GameCanvas.releaseResource(this.resourceId);
				GameCanvas.endResource();
			}
		}

		// Header layout: byte 0 the cache slot, byte 2 the entry count, byte 3 the sequence count,
		// byte 4 the block count; byte 1 is not read.
		this.frameCount = (short) (data[0] & 255);
		this.entryCount = (short) (data[2] & 255);
		this.sequenceCount = (short) (data[3] & 255);
		this.blockCount = (short) (data[4] & 255);

		this.entries = new byte[this.entryCount][];
		this.offsets = new byte[this.entryCount][];

		int idx = 5;
		// Each entry takes 7 bytes: 3 for index, width and height, then a 4-byte x,y offset pair
		// read as two shorts.
		for (int i = 0; i < this.entryCount; ++i) {
			this.entries[i] = new byte[3];
			this.entries[i][0] = data[idx++];
			this.entries[i][1] = data[idx++];
			this.entries[i][2] = data[idx++];

			this.offsets[i] = new byte[4];
			System.arraycopy(data, idx, this.offsets[i], 0, 4);
			idx += 4;
		}

		int offsTable = idx;
		this.frameParts = new byte[this.sequenceCount][][];
		this.frameInfo = new byte[this.sequenceCount][];

		for (int i = 0; i < this.sequenceCount; ++i) {
			int flag = data[offsTable];
			// High bit set: the frame header carries four extra bytes
			if ((flag & 128) != 0) {
				this.frameInfo[i] = new byte[6];
			} else {
				this.frameInfo[i] = new byte[2];
			}

			this.frameInfo[i][0] = data[offsTable++];
			this.frameInfo[i][1] = data[offsTable++];

			if ((flag & 128) != 0) {
				for (int j = 0; j < 4; ++j) {
					this.frameInfo[i][2 + j] = data[offsTable++];
				}
			}

			// The part array is sized from frameInfo[1] of the sprite already cached at
			// frameCount, so that slot must hold this object before parse runs, as loadSprite
			// ensures.
			this.frameParts[i] = new byte[SpriteData.getPartCount(this.frameCount, i)][];
			int opcodeLen = this.frameInfo[i][1] & 255;

			// Each part takes 3 bytes: signed x, signed y and an unsigned entry index.
			for (int k = 0; k < opcodeLen; ++k) {
				this.frameParts[i][k] = new byte[3];
				System.arraycopy(data, offsTable, this.frameParts[i][k], 0, 3);
				offsTable += 3;
			}
		}

		this.extras = new byte[this.blockCount][];

		int extraLen;
		for (int i = 0; i < this.blockCount; ++i) {
			// Each block starts with its length byte, which is copied along with it; index 1 + n
			// therefore gives the n-th value, as getExtraByte expects.
			extraLen = data[offsTable] & 255;
			this.extras[i] = new byte[extraLen + 1];
			System.arraycopy(data, offsTable, this.extras[i], 0, extraLen + 1);
			offsTable += extraLen + 1;
		}
	}

	private SpriteData() {
		this.retainImage = true;
	}

	private static int getOffsetX(int resourceIndex, int spriteIndex) {
		return GameCanvas.readShort(SpriteData.cache[resourceIndex].offsets[spriteIndex], 0);
	}

	private static int getOffsetY(int resourceIndex, int subRect) {
		return GameCanvas.readShort(SpriteData.cache[resourceIndex].offsets[subRect], 2);
	}

	static int getWidth(int resourceIndex, int spriteIndex) {
		return SpriteData.cache[resourceIndex].entries[spriteIndex][1] & 255;
	}

	static int getHeight(int resourceIndex, int spriteIndex) {
		return SpriteData.cache[resourceIndex].entries[spriteIndex][2] & 255;
	}

	static int getFrameId(int resourceIndex, int spriteIndex) {
		// The high bit of byte 0 marks the longer 6-byte header, so it is masked off here.
		return SpriteData.cache[resourceIndex].frameInfo[spriteIndex][0] & 127;
	}

	static int getPartCount(int resourceIndex, int spriteIndex) {
		return SpriteData.cache[resourceIndex].frameInfo[spriteIndex][1] & 255;
	}

	static int getPartX(int resourceIndex, int spriteIndex, int frameId) {
		return SpriteData.cache[resourceIndex].frameParts[spriteIndex][frameId][0];
	}

	static int getPartY(int resourceIndex, int spriteIndex, int frameId) {
		return SpriteData.cache[resourceIndex].frameParts[spriteIndex][frameId][1];
	}

	static int getPartFrame(int resourceIndex, int spriteIndex, int frameId) {
		return SpriteData.cache[resourceIndex].frameParts[spriteIndex][frameId][2] & 255;
	}

	static int getExtraCount(int resourceIndex, int spriteIndex) {
		return SpriteData.cache[resourceIndex].extras[spriteIndex][0] & 255;
	}

	static int getExtraByte(int resourceIndex, int spriteIndex, int frameIndex) {
		return SpriteData.cache[resourceIndex].extras[spriteIndex][1 + frameIndex] & 255;
	}

	private static Image getImage(int spriteIndex) {
		return SpriteData.cache[spriteIndex].image;
	}

	/**
	 * All arrays and the image are dropped so the slot's memory is freed even while an Animation
	 * still refers to the object.
	 */
	static void unload(int spriteIndex) {
		if (SpriteData.cache[spriteIndex] != null) {
			SpriteData.cache[spriteIndex].entries = null;
			SpriteData.cache[spriteIndex].offsets = null;
			SpriteData.cache[spriteIndex].frameInfo = null;
			SpriteData.cache[spriteIndex].frameParts = null;
			SpriteData.cache[spriteIndex].extras = null;
			SpriteData.cache[spriteIndex].image = null;
			SpriteData.cache[spriteIndex] = null;
			System.gc();
		}
	}
}
