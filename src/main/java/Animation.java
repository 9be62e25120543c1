import javax.microedition.lcdui.Graphics;

/**
 * One sprite animation over a cached SpriteData; queued animations form a singly linked list
 * headed by head.
 */
final class Animation {
	int imageIndex;
	short currentFrame;
	short currentAction;
	short frameIndex;
	byte currentFrameKey;
	byte delay;
	boolean blackEffect;
	short anchorX;
	short anchorY;

	static Animation head;
	private Animation nextAnimation;
	private SpriteData imageData;

	Animation(int index, int data, boolean release) {
		this.currentAction = (short) -1;
		this.currentFrameKey = 0;
		this.delay = 1;
		this.blackEffect = true;
		GameCanvas.beginResource(index);
		GameCanvas.endResource();
		byte[] tempData = GameCanvas.getResourceBytes(index);
		this.imageData = SpriteData.loadSprite(tempData, data, release);
		// imageIndex is the sprite's cache slot, taken from byte 0 of the resource, and every
		// SpriteData lookup below uses it.
		this.imageIndex = this.imageData.imageIndex;

		if (release) {
			GameCanvas.releaseResource(index);
			GameCanvas.endResource();
		}
	}

	Animation(int index, int imageResource) {
		this.currentAction = (short) -1;
		this.currentFrameKey = 0;
		this.delay = 1;
		this.blackEffect = true;
		GameCanvas.beginResource(index);
		GameCanvas.endResource();
		byte[] tempData = GameCanvas.getResourceBytes(index);
		this.imageData = SpriteData.loadSprite(tempData, imageResource);
		this.imageIndex = this.imageData.imageIndex;
		GameCanvas.releaseResource(index);
		GameCanvas.endResource();
	}

	// Advances the tick counter; switches to a pending sequence or steps to the next frame once the delay elapses.
	private void updateKey() {
		++this.currentFrameKey;
		// A pending sequence replaces the current one on the next tick and restarts it at frame 0,
		// ahead of any delay countdown.
		if (this.currentAction != (short) -1) {
			this.currentFrame = this.currentAction;
			this.currentAction = (short) -1;
			this.currentFrameKey = 0;
			this.frameIndex = 0;
		} else if (this.currentFrameKey >= this.delay) {
			this.currentFrameKey = 0;
			++this.frameIndex;

			if (this.frameIndex >= SpriteData.getSequenceLength(this.imageIndex, this.currentFrame)) {
				// blackEffect set loops the sequence; cleared, the last frame is held.
				if (this.blackEffect) {
					this.frameIndex = 0;
				} else {
					--this.frameIndex;
				}
			}
		}

		// The delay for the next frame is read from the header byte of the frame now shown, with
		// the high bit masked off.
		this.delay = (byte) SpriteData.getFrameDelay(this.imageIndex, SpriteData
				.getSequenceFrame(this.imageIndex, this.currentFrame, this.frameIndex));
	}

	final void setPendingFrame(int act) {
		this.currentAction = (short) act;
		this.blackEffect = true;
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
			int subId = SpriteData.getPartEntry(this.imageIndex, frame, i);
			int drawX = this.anchorX + px;
			int drawY = this.anchorY + py;
			SpriteData.drawEntry(this.imageIndex, subId, drawX, drawY, 0, g);
		}
	}

	static void clearList() {
		Animation.head = null;
		Animation.painting = false;
	}

	/**
	 * New nodes are pushed at the head, so traversal runs newest first.
	 */
	private static void addNode(Animation node) {
		if (node == null)
			return;
		node.nextAnimation = Animation.head;
		Animation.head = node;
	}

	static boolean painting;

	// A null Graphics updates every queued animation; otherwise all of them are drawn.
	static void paintAll(Graphics g) {
		// Once a draw pass has run, painting stays true and every later call returns at once until
		// clearList resets it.
		if (Animation.painting)
			return;
		for (Animation node = Animation.head; node != null; node = node.nextAnimation) {
			if (g == null) {
				node.updateKey();
			} else {
				Animation.painting = true;
				int frame = SpriteData.getSequenceFrame(node.imageIndex, node.currentFrame,
						node.frameIndex);
				node.paintFrame(frame, g);
			}
		}
	}

	final void release() {
		if (this.imageData != null) {
			SpriteData.unload(this.imageData.imageIndex);
			this.imageData = null;
		}
		// Releasing any one animation empties the whole queue, not just this node.
		Animation.clearList();
	}
}
