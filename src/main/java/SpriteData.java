import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Parsed sprite sheet kept in a static cache indexed by byte 0 of its resource data; lookups by
 * that index find it until unload clears the slot.
 */
final class SpriteData {
	int resourceId;

	short imageIndex;
	short entryCount;
	short frameCount;
	short sequenceCount;

	byte[][] entries;
	byte[][] offsets;
	byte[][] frameInfo;
	byte[][][] frameParts;
	byte[][] sequences;
	public boolean releaseImageResource;
	Image image;
	static SpriteData[] cache = new SpriteData[10];

	static SpriteData loadSprite(byte[] data, int resourceId) {
		return loadSprite(data, resourceId, true);
	}

	static SpriteData loadSprite(byte[] data, int resourceId, boolean releaseImageResource) {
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
		// An already cached sprite is returned as is, and later releaseImageResource or resource
		// arguments are ignored for it.
		if (SpriteData.cache[index] == null) {
			SpriteData.cache[index] = new SpriteData();
			SpriteData.cache[index].releaseImageResource = releaseImageResource;
			SpriteData.cache[index].parse(data, resourceId);
		}
		return SpriteData.cache[index];
	}

	// Bit 1 of mode keeps the source x offset when clipping at the left edge, bit 2 the y offset at the top edge.
	private static void drawClipped(int imageIndex, int destX, int destY, int srcX, int srcY, int drawW, int drawH,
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
				srcX -= dx;
			dx = 0;
		}

		if (dy < 0) {
			dh += dy;
			if (dh <= 0)
				return;
			if ((mode & 2) == 0)
				srcY -= dy;
			dy = 0;
		}

		g.setClip(dx, dy, dw, dh);
		// The image is shifted so that source point (srcX, srcY) lands on (dx, dy).
		g.drawImage(SpriteData.getImage(imageIndex), dx - srcX, dy - srcY, Graphics.TOP | Graphics.LEFT);
	}

	static void drawEntry(int imageIndex, int entry, int x, int y, int mode, Graphics g) {
		int width = SpriteData.getWidth(imageIndex, entry);
		int height = SpriteData.getHeight(imageIndex, entry);

		g.setClip(x, y, width, height);

		int offsX = SpriteData.getOffsetX(imageIndex, entry);
		int offsY = SpriteData.getOffsetY(imageIndex, entry);

		SpriteData.drawClipped(imageIndex, x, y, offsX, offsY, width, height,
		        mode, g);
	}

	private void parse(byte[] data, int resourceId) {
		this.resourceId = resourceId;
		// A resourceId of -1 parses only the layout bytes and loads no image.
		if (this.resourceId != -1) {
			GameCanvas.beginResource(this.resourceId);
			GameCanvas.endResource();
			this.image = GameCanvas.getResourceImage(this.resourceId);

			if (this.releaseImageResource) {
				GameCanvas.releaseResource(this.resourceId);
				GameCanvas.endResource();
			}
		}

		// Header layout: byte 0 the cache slot, byte 2 the entry count, byte 3 the frame count,
		// byte 4 the sequence count; byte 1 is not read.
		this.imageIndex = (short) (data[0] & 255);
		this.entryCount = (short) (data[2] & 255);
		this.frameCount = (short) (data[3] & 255);
		this.sequenceCount = (short) (data[4] & 255);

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
		this.frameParts = new byte[this.frameCount][][];
		this.frameInfo = new byte[this.frameCount][];

		for (int i = 0; i < this.frameCount; ++i) {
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
			// imageIndex, so that slot must hold this object before parse runs, as loadSprite
			// ensures.
			this.frameParts[i] = new byte[SpriteData.getPartCount(this.imageIndex, i)][];
			int partCount = this.frameInfo[i][1] & 255;

			// Each part takes 3 bytes: signed x, signed y and an unsigned entry index.
			for (int k = 0; k < partCount; ++k) {
				this.frameParts[i][k] = new byte[3];
				System.arraycopy(data, offsTable, this.frameParts[i][k], 0, 3);
				offsTable += 3;
			}
		}

		this.sequences = new byte[this.sequenceCount][];

		int sequenceLength;
		for (int i = 0; i < this.sequenceCount; ++i) {
			// Each sequence starts with its length byte, which is copied along with it; index 1 + n
			// therefore gives the n-th value, as getSequenceFrame expects.
			sequenceLength = data[offsTable] & 255;
			this.sequences[i] = new byte[sequenceLength + 1];
			System.arraycopy(data, offsTable, this.sequences[i], 0, sequenceLength + 1);
			offsTable += sequenceLength + 1;
		}
	}

	private SpriteData() {
		this.releaseImageResource = true;
	}

	private static int getOffsetX(int imageIndex, int entry) {
		return GameCanvas.readShort(SpriteData.cache[imageIndex].offsets[entry], 0);
	}

	private static int getOffsetY(int imageIndex, int entry) {
		return GameCanvas.readShort(SpriteData.cache[imageIndex].offsets[entry], 2);
	}

	static int getWidth(int imageIndex, int entry) {
		return SpriteData.cache[imageIndex].entries[entry][1] & 255;
	}

	static int getHeight(int imageIndex, int entry) {
		return SpriteData.cache[imageIndex].entries[entry][2] & 255;
	}

	static int getFrameDelay(int imageIndex, int frame) {
		// The high bit of byte 0 marks the longer 6-byte header, so it is masked off here.
		return SpriteData.cache[imageIndex].frameInfo[frame][0] & 127;
	}

	static int getPartCount(int imageIndex, int frame) {
		return SpriteData.cache[imageIndex].frameInfo[frame][1] & 255;
	}

	static int getPartX(int imageIndex, int frame, int part) {
		return SpriteData.cache[imageIndex].frameParts[frame][part][0];
	}

	static int getPartY(int imageIndex, int frame, int part) {
		return SpriteData.cache[imageIndex].frameParts[frame][part][1];
	}

	static int getPartEntry(int imageIndex, int frame, int part) {
		return SpriteData.cache[imageIndex].frameParts[frame][part][2] & 255;
	}

	static int getSequenceLength(int imageIndex, int sequence) {
		return SpriteData.cache[imageIndex].sequences[sequence][0] & 255;
	}

	static int getSequenceFrame(int imageIndex, int sequence, int frameIndex) {
		return SpriteData.cache[imageIndex].sequences[sequence][1 + frameIndex] & 255;
	}

	private static Image getImage(int imageIndex) {
		return SpriteData.cache[imageIndex].image;
	}

	/**
	 * All arrays and the image are dropped so the slot's memory is freed even while an Animation
	 * still refers to the object.
	 */
	static void unload(int imageIndex) {
		if (SpriteData.cache[imageIndex] != null) {
			SpriteData.cache[imageIndex].entries = null;
			SpriteData.cache[imageIndex].offsets = null;
			SpriteData.cache[imageIndex].frameInfo = null;
			SpriteData.cache[imageIndex].frameParts = null;
			SpriteData.cache[imageIndex].sequences = null;
			SpriteData.cache[imageIndex].image = null;
			SpriteData.cache[imageIndex] = null;
			System.gc();
		}
	}
}
