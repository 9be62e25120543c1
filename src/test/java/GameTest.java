/*
 * Runs the game end to end: start boots the MIDlet in the headless host, and every later test
 * shares the Animation it finds at Animation.head. Tests from the second on call pause so the game
 * loop stops ticking, then advance frames themselves with step, so frame numbers are predictable.
 * Resource 0 doubles as a sprite layout: layout copies it and rewrites byte 0 to choose the cache
 * slot it loads into, letting tests parse it without disturbing the running sprite.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.app.Headless;

/**
 * The jobs run in one MIDlet, started once in MicroEmulator's headless host inside this JVM; Close
 * comes last. Frames are stepped by hand while the game is paused.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GameTest {
	static final int SLOT = 2; // byte 0 of resource 0
	static Animation animation;

	@BeforeAll
	static void start() throws Exception {
		Headless.main(new String[] { "--usesystemclassloader", "GameMidlet" });
		// The loop thread builds the animation asynchronously, so this polls every 50 ms for up to
		// about five seconds; if nothing appears, animation stays null and later tests fail.
		for (int i = 0; i < 100 && Animation.head == null; i++) {
			Thread.sleep(50);
		}
		animation = Animation.head;
	}

	/**
	 * Each pass repeats one tick of GameCanvas.run without the repaint, so it must only run while
	 * paused or it would race the loop thread.
	 */
	static void step(int ticks) {
		for (int i = 0; i < ticks; i++) {
			Animation.clearList();
			animation.enqueue(true);
			Animation.paintAll(null);
		}
	}

	static void pause() throws InterruptedException {
		GameMidlet.instance.pauseApp();
		// The wait lets the loop finish any tick already under way before a test reads or steps
		// frames.
		Thread.sleep(200);
	}

	@Test
	@Order(1)
	void startShowsCanvasAndLoadsSprite() {
		assertSame(GameMidlet.canvas, Display.getDisplay(GameMidlet.instance).getCurrent());
		assertNotNull(animation);
		assertEquals(SLOT, animation.imageIndex);
		assertNotNull(SpriteData.cache[SLOT].image);
	}

	@Test
	@Order(2)
	void pauseStopsSteppingAndStartAppResumes() throws Exception {
		pause();
		// Both values are kept because a tick can advance ticks without changing frameIndex.
		int frame = animation.frameIndex, ticks = animation.ticks;
		Thread.sleep(300);
		assertEquals(frame, animation.frameIndex);
		assertEquals(ticks, animation.ticks);
		GameMidlet.instance.startApp();
		// Up to 40 polls of 50 ms wait for either value to move once the loop resumes.
		for (int i = 0; i < 40 && frame == animation.frameIndex && ticks == animation.ticks; i++) {
			Thread.sleep(50);
		}
		assertFalse(frame == animation.frameIndex && ticks == animation.ticks);
	}

	@Test
	@Order(3)
	void framesFollowAtTheirDelaysAndLoop() throws Exception {
		pause();
		animation.setPendingSequence(0);
		// This first step applies the pending sequence. With delays 3, 2 and 4, frame 0 holds for
		// ticks 0 to 2, frame 1 for 3 and 4, frame 2 for 5 to 8, and tick 9 loops back to frame 0.
		step(1);
		// sequence 0 is frames 0, 1, 2 with delays 3, 2 (in a 6-byte header) and 4
		int[] expected = { 0, 0, 0, 1, 1, 2, 2, 2, 2, 0 };
		for (int i = 0; i < expected.length; i++) {
			assertEquals(expected[i], animation.frameIndex, "tick " + i);
			step(1);
		}
	}

	@Test
	@Order(4)
	void keyPressSwitchesSequenceFromFrameZero() throws Exception {
		pause();
		animation.setPendingSequence(0);
		// Two steps leave the animation part way through its frames, so frameIndex 0 after the
		// switch shows that a new sequence restarts rather than keeping its position.
		step(2);
		GameMidlet.canvas.keyPressed(Canvas.KEY_NUM5);
		step(1);
		assertEquals(1, animation.currentSequence);
		assertEquals(0, animation.frameIndex);
		// keyPressed wraps to 0 only when next reaches sequenceCount, so this expects the sprite
		// to have exactly two sequences.
		GameMidlet.canvas.keyPressed(Canvas.KEY_NUM5);
		step(1);
		assertEquals(0, animation.currentSequence);
	}

	@Test
	@Order(5)
	void paintDrawsTheFrameAtTheCentre() throws Exception {
		pause();
		animation.setPendingSequence(0);
		step(1);
		int w = GameMidlet.canvas.getWidth(), h = GameMidlet.canvas.getHeight();
		Image screen = Image.createImage(w, h);
		GameMidlet.canvas.paint(screen.getGraphics());
		// frame 0 is entry 0, red and 16 by 16, at offset -8, -8 from the centre
		assertEquals(0xFF0000, pixel(screen, w / 2 - 8, h / 2 - 8));
		assertEquals(0xFF0000, pixel(screen, w / 2 + 7, h / 2 + 7));
		assertEquals(0x000000, pixel(screen, w / 2 - 9, h / 2));
		assertEquals(0x000000, pixel(screen, w / 2 + 8, h / 2));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops alpha so only RGB is compared.
		return rgb[0] & 0xFFFFFF;
	}

	@Test
	@Order(6)
	void resourceIsKeptUntilReleased() {
		GameCanvas.beginResource(0);
		GameCanvas.endResource();
		byte[] bytes = GameCanvas.getResourceBytes(0);
		GameCanvas.beginResource(0);
		// beginResource returns early while the slot is filled, so the same array comes back.
		assertSame(bytes, GameCanvas.getResourceBytes(0));
		GameCanvas.releaseResource(0);
		assertNull(GameCanvas.getResourceBytes(0));
		GameCanvas.beginResource(0);
		assertNotSame(bytes, GameCanvas.getResourceBytes(0));
		assertArrayEquals(bytes, GameCanvas.getResourceBytes(0));
		GameCanvas.releaseResource(0);
	}

	static byte[] layout(int slot) {
		GameCanvas.beginResource(0);
		GameCanvas.endResource();
		// The clone keeps edits to byte 0 off the shared resource array.
		byte[] data = GameCanvas.getResourceBytes(0).clone();
		GameCanvas.releaseResource(0);
		data[0] = (byte) slot;
		return data;
	}

	@Test
	@Order(7)
	void layoutOnlyParseGrowsTheCacheAndReusesTheSlot() {
		assertEquals(10, SpriteData.cache.length);
		SpriteData sprite = SpriteData.loadSprite(layout(25), -1);
		// Loading into slot 25 grows the cache to 25 + 1 entries.
		assertEquals(26, SpriteData.cache.length);
		assertSame(sprite, SpriteData.cache[25]);
		// Loading into an occupied slot returns the cached SpriteData instead of replacing it.
		assertSame(SpriteData.cache[SLOT], SpriteData.loadSprite(layout(SLOT), -1));
		assertNull(sprite.image);
		// frame 1's header has the high bit set, so four more bytes precede its part
		assertEquals(2, SpriteData.getFrameDelay(25, 1));
		assertEquals(1, SpriteData.getPartEntry(25, 1, 0));
		assertEquals(-4, SpriteData.getPartX(25, 2, 1));
		assertEquals(2, SpriteData.getPartEntry(25, 3, 0));
		assertEquals(3, SpriteData.getSequenceLength(25, 0));
		assertEquals(1, SpriteData.getSequenceFrame(25, 1, 1));
		SpriteData.unload(25);
		assertNull(SpriteData.cache[25]);
		// a part count of 128 or more is unsigned: frame 3 (count at byte 49, its one part at 50..52)
		// gets 128 copies of that part
		byte[] small = layout(25);
		byte[] data = new byte[small.length + 127 * 3];
		System.arraycopy(small, 0, data, 0, 50);
		for (int i = 0; i < 128 * 3; i++) {
			data[50 + i] = small[50 + i % 3];
		}
		// As a signed byte this is -128, so the parser must read the count unsigned to get 128
		// parts.
		data[49] = (byte) 128;
		System.arraycopy(small, 53, data, 50 + 128 * 3, small.length - 53);
		SpriteData.loadSprite(data, -1);
		assertEquals(2, SpriteData.getPartEntry(25, 3, 127));
		// Sequence data now starts 381 bytes later; reading it correctly shows the parser skipped
		// all 128 parts.
		assertEquals(1, SpriteData.getSequenceFrame(25, 1, 1));
		SpriteData.unload(25);
	}

	@Test
	@Order(8)
	void drawEntryClipsAtLeftAndTopEdges() {
		byte[] data = layout(7);
		data[9] = 8; // entry 0's rectangle moves to 8, 8 of the sheet
		data[11] = 8;
		SpriteData.loadSprite(data, 1);
		Image screen = Image.createImage(20, 20);
		Graphics g = screen.getGraphics();
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 20, 20);
		// At -8, -8 only the entry's lower-right 8 by 8 quarter lands on screen.
		SpriteData.drawEntry(7, 0, -8, -8, 0, g);
		SpriteData.unload(7);
		// the visible quarter is the sheet's 16..23, 16..23: blue
		assertEquals(0x0000FF, pixel(screen, 0, 0));
		assertEquals(0x0000FF, pixel(screen, 7, 7));
		assertEquals(0xFFFFFF, pixel(screen, 8, 0));
		assertEquals(0xFFFFFF, pixel(screen, 0, 8));
	}

	@Test
	@Order(9)
	void destroyAppEndsTheLoopAndEmptiesTheSlot() throws Exception {
		// The polling below waits for run to leave its loop and release the animation, which
		// empties both the slot and Animation.head.
		GameMidlet.instance.startApp();
		GameMidlet.instance.destroyApp(true);
		assertFalse(GameMidlet.running);
		for (int i = 0; i < 40 && (SpriteData.cache[SLOT] != null || Animation.head != null); i++) {
			Thread.sleep(50);
		}
		assertNull(SpriteData.cache[SLOT]);
		assertNull(Animation.head);
	}
}
