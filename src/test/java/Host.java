/*
 * Runs Startup in MicroEmulator without a window, as the phone would, and lets the tests act as the
 * host: keys, commands and paints go through the emulator's display.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

final class Host {
	static Startup start() {
		Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Startup"});
		return (Startup) MIDletBridge.getCurrentMIDlet();
	}
	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	static void pressKey(GameScreen game, int gameAction) {
		display().keyPressed(game.getKeyCode(gameAction));
	}
	static void releaseKey(GameScreen game, int gameAction) {
		display().keyReleased(game.getKeyCode(gameAction));
	}
	static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(5);
		assertTrue(what, condition.getAsBoolean());
	}
	// runs on the host's event thread, where no paint of the game runs beside it
	static void onEventThread(Startup startup, final Runnable task) throws InterruptedException {
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(startup).callSerially(() -> {
			task.run();
			done.countDown();
		});
		assertTrue("ran on the event thread", done.await(5, TimeUnit.SECONDS));
	}
	static Image paint(Startup startup) throws InterruptedException {
		Image image = Image.createImage(startup.game.getWidth(), startup.game.getHeight());
		onEventThread(startup, () -> display().paint(image.getGraphics()));
		return image;
	}
	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0] & 0xffffff;
	}
}
