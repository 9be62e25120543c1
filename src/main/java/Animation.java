/*
 * Plays frame sequences from sprite data that SpriteData caches, keyed by imageIndex. Each
 * constructor loads the sprite and keeps its cache slot for later lookups. enqueue pushes an
 * animation onto a static linked list that starts at head. paintAll walks that list: with a null
 * Graphics it advances each animation through update, otherwise it draws each animation's current
 * frame at its anchor. release unloads the sprite slot and empties the whole list.
 */
import javax.microedition.lcdui.Graphics;

final class Animation {
	int imageIndex;
	short currentSequence;
	short pendingSequence;
	short frameIndex;
	byte ticks;
	byte delay;
	boolean loop;
	short anchorX;
	short anchorY;

	static Animation head;
	private Animation nextAnimation;
	private SpriteData imageData;

	/**
	 * When release is true, the raw resource is freed after parsing. imageIndex comes from the
	 * cached sprite, which may have been cached earlier with other arguments.
	 */
	Animation(int index, int imageResource, boolean release) {
		// A value of -1 means no sequence switch is pending.
		this.pendingSequence = (short) -1;
		this.ticks = 0;
		this.delay = 1;
		this.loop = true;
		GameCanvas.beginResource(index);
		GameCanvas.endResource();
		byte[] tempData = GameCanvas.getResourceBytes(index);
		this.imageData = SpriteData.loadSprite(tempData, imageResource, release);
		this.imageIndex = this.imageData.imageIndex;

		if (release) {
			GameCanvas.releaseResource(index);
			GameCanvas.endResource();
		}
	}

	/**
	 * Always frees the resource after loading, and the two-argument loadSprite also releases the
	 * image resource.
	 */
	Animation(int index, int imageResource) {
		this.pendingSequence = (short) -1;
		this.ticks = 0;
		this.delay = 1;
		this.loop = true;
		GameCanvas.beginResource(index);
		GameCanvas.endResource();
		byte[] tempData = GameCanvas.getResourceBytes(index);
		this.imageData = SpriteData.loadSprite(tempData, imageResource);
		this.imageIndex = this.imageData.imageIndex;
		GameCanvas.releaseResource(index);
		GameCanvas.endResource();
	}

	// Advances the tick counter; switches to a pending sequence or steps to the next frame once the delay elapses.
	private void update() {
		++this.ticks;
		// A pending switch uses up this update: the new sequence starts at frame 0 and does not
		// advance.
		if (this.pendingSequence != (short) -1) {
			this.currentSequence = this.pendingSequence;
			this.pendingSequence = (short) -1;
			this.ticks = 0;
			this.frameIndex = 0;
		} else if (this.ticks >= this.delay) {
			this.ticks = 0;
			++this.frameIndex;

			if (this.frameIndex >= SpriteData.getSequenceLength(this.imageIndex, this.currentSequence)) {
				// loop set repeats the sequence; cleared, the last frame is held.
				if (this.loop) {
					this.frameIndex = 0;
				} else {
					// Puts frameIndex back to length - 1, the last valid frame.
					--this.frameIndex;
				}
			}
		}

		// The delay is reloaded from whichever frame is now current, masked to 0..127.
		this.delay = (byte) SpriteData.getFrameDelay(this.imageIndex, SpriteData
				.getSequenceFrame(this.imageIndex, this.currentSequence, this.frameIndex));
	}

	/**
	 * The switch happens on the next update, and looping is turned back on.
	 */
	final void setPendingSequence(int sequence) {
		this.pendingSequence = (short) sequence;
		this.loop = true;
	}

	final void setOffset(int tx, int ty) {
		this.anchorX = (short) tx;
		this.anchorY = (short) ty;
	}

	final void enqueue(boolean enable) {
		addNode(this);
	}

	final void paintFrame(int frame, Graphics g) {
		int partCount = SpriteData.getPartCount(this.imageIndex, frame);

		for (int i = 0; i < partCount; ++i) {
			int px = SpriteData.getPartX(this.imageIndex, frame, i);
			int py = SpriteData.getPartY(this.imageIndex, frame, i);
			int entry = SpriteData.getPartEntry(this.imageIndex, frame, i);
			// Part offsets are signed bytes, so parts can sit left of or above the anchor.
			int drawX = this.anchorX + px;
			int drawY = this.anchorY + py;
			SpriteData.drawEntry(this.imageIndex, entry, drawX, drawY, 0, g);
		}
	}

	static void clearList() {
		Animation.head = null;
		Animation.painting = false;
	}

	private static void addNode(Animation node) {
		if (node == null)
			return;
		// New nodes go to the front, so the list runs in reverse order of enqueue.
		node.nextAnimation = Animation.head;
		Animation.head = node;
	}

	static boolean painting;

	// A null Graphics updates every queued animation; otherwise all of them are drawn.
	static void paintAll(Graphics g) {
		if (Animation.painting)
			return;
		for (Animation node = Animation.head; node != null; node = node.nextAnimation) {
			if (g == null) {
				node.update();
			} else {
				// Once any node is drawn, later paintAll calls return at once until clearList
				// resets this flag.
				Animation.painting = true;
				int frame = SpriteData.getSequenceFrame(node.imageIndex, node.currentSequence,
						node.frameIndex);
				node.paintFrame(frame, g);
			}
		}
	}

	final void release() {
		if (this.imageData != null) {
			// The cache slot is shared, so this also removes the data for any other Animation that
			// uses the same imageIndex.
			SpriteData.unload(this.imageData.imageIndex);
			this.imageData = null;
		}
		Animation.clearList();
	}
}
