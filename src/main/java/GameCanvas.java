import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's canvas and loop; resource N is the jar entry "/N", kept in a static slot from
 * beginResource until releaseResource.
 */
final class GameCanvas extends Canvas implements Runnable {
	static byte[][] resources = new byte[10][];
	private static InputStream stream;

	private volatile boolean paused;
	private Thread thread;
	private volatile Animation animation;

	static void beginResource(int id) {
		// A resource already held is kept as is, so repeated calls return the same array until
		// releaseResource.
		if (GameCanvas.resources[id] != null)
			return;
		try {
			// The stream stays open in a static field until endResource closes it.
			GameCanvas.stream = GameCanvas.class.getResourceAsStream("/" + id);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			// read returns -1 at the end of the stream, which ends the loop.
			for (int n; (n = GameCanvas.stream.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			GameCanvas.resources[id] = out.toByteArray();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	static void endResource() {
		if (GameCanvas.stream != null) {
			try {
				GameCanvas.stream.close();
			} catch (IOException e) {
			}
			GameCanvas.stream = null;
		}
	}

	static void releaseResource(int id) {
		GameCanvas.resources[id] = null;
	}

	static byte[] getResourceBytes(int id) {
		return GameCanvas.resources[id];
	}

	static Image getResourceImage(int id) {
		return Image.createImage(GameCanvas.resources[id], 0, GameCanvas.resources[id].length);
	}

	// Signed 16-bit big-endian value at offset.
	static int readShort(byte[] data, int offset) {
		// The mask stops the low byte from sign-extending. For example, bytes 0x01 and 0x80 give
		// 384, but without the mask they would give -128.
		return (short) ((data[offset] << 8) | (data[offset + 1] & 255));
	}

	/**
	 * setCurrent of the Displayable already current makes MicroEmulator call showNotify and then
	 * hideNotify, which would leave the game paused, so it is only called when another is current.
	 */
	final void resume() {
		Display display = Display.getDisplay(GameMidlet.instance);
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		this.paused = false;
		// Only one loop thread is ever started, and later calls only clear paused.
		if (this.thread == null) {
			this.thread = new Thread(this);
			this.thread.start();
		}
	}

	protected final void showNotify() {
		this.paused = false;
	}

	protected final void hideNotify() {
		this.paused = true;
	}

	/**
	 * The queue is rebuilt every tick because paintAll's draw pass sets painting, which only
	 * clearList lifts.
	 */
	public final void run() {
		Animation animation = new Animation(0, 1);
		animation.setOffset(this.getWidth() / 2, this.getHeight() / 2);
		this.animation = animation;
		while (GameMidlet.running) {
			if (!this.paused) {
				Animation.clearList();
				animation.enqueue(true);
				Animation.paintAll(null);
				this.repaint();
				// serviceRepaints returns after paint has run, so the next tick's clearList cannot
				// rebuild the queue while paint is still drawing it.
				this.serviceRepaints();
			}
			try {
				// The loop wakes every 50 ms even while paused, so it still sees running turn
				// false.
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		// The field is cleared before release so that keyPressed finds null instead of a released
		// animation.
		this.animation = null;
		animation.release();
	}

	protected final void paint(Graphics g) {
		g.setClip(0, 0, this.getWidth(), this.getHeight());
		g.setColor(0x000000);
		g.fillRect(0, 0, this.getWidth(), this.getHeight());
		Animation.paintAll(g);
	}

	// Any key queues the next sequence, wrapping to the first after the last.
	protected final void keyPressed(int keyCode) {
		// This local copy keeps the check and the use on the same object if run clears the field
		// in between.
		Animation animation = this.animation;
		if (animation != null) {
			int next = animation.currentSequence + 1;
			// With 3 sequences, sequence 2 goes to 3, which wraps to 0.
			animation.setPendingSequence(next < SpriteData.cache[animation.imageIndex].sequenceCount ? next : 0);
		}
	}
}
