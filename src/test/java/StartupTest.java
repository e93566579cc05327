/*
 * One test for each job of the game, run through Startup as MicroEmulator runs it: keys and commands
 * reach the game through the host's display.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class StartupTest {
	static Startup startup;
	GameScreen game;

	@BeforeClass
	public static void startEmulator() {
		startup = Host.start();
	}

	// each test plays a new game, as when the host starts the MIDlet anew
	@Before
	public void newGame() throws Exception {
		startup.game = null;
		startup.startApp();
		game = startup.game;
		Host.waitFor("game shown", 2000, () -> Host.display().getCurrent() == game && game.thread.isAlive());
	}

	List<String> commandLabels() {
		List<String> labels = new ArrayList<String>();
		for(Object command : Host.display().getCurrentUI().getCommandsUI()) {
			labels.add(((CommandUI) command).getCommand().getLabel());
		}
		Collections.sort(labels);
		return labels;
	}

	void command(javax.microedition.lcdui.Command command) throws InterruptedException {
		Host.display().commandAction(command, Host.display().getCurrent());
		Host.onEventThread(startup, () -> { });
	}

	@Test
	public void startShowsTheFrontFaceAsAGridOfNineStickers() throws Exception {
		assertEquals(Arrays.asList("Help", "Quit", "Select", "Shuffle"), commandLabels());
		long tick = game.lastTickTime;
		Host.waitFor("the thread ticks", 2000, () -> game.lastTickTime > tick);
		List<int[]> centres = new ArrayList<int[]>();
		Host.onEventThread(startup, () -> {
			Host.display().paint(Image.createImage(game.getWidth(), game.getHeight()).getGraphics());
			for(int i = 0; i < game.quadListIndex; i++) {
				int[] quad = game.quadList[i];
				centres.add(new int[] {(quad[0] + quad[2] + quad[4] + quad[6]) / 4 - game.scrXCentre,
						(quad[1] + quad[3] + quad[5] + quad[7]) / 4 - game.scrYCentre});
			}
		});
		assertEquals(9, centres.size());
		int spacing = 0;
		for(int[] centre : centres) spacing = Math.max(spacing, centre[0]);
		Set<String> cells = new HashSet<String>();
		for(int[] centre : centres) {
			int column = Math.round((float) centre[0] / spacing);
			int row = Math.round((float) centre[1] / spacing);
			assertTrue(Arrays.toString(centre), Math.abs(column) <= 1 && Math.abs(row) <= 1
					&& Math.abs(centre[0] - column * spacing) <= 1 && Math.abs(centre[1] - row * spacing) <= 1);
			cells.add(column + "," + row);
		}
		assertEquals(9, cells.size());
	}

	@Test
	public void directionKeysSpinTheCubeUntilReleased() throws Exception {
		Host.pressKey(game, Canvas.RIGHT);
		Host.waitFor("RIGHT turns it", 2000, () -> game.rotateY > 10 && game.rotateY < 128);
		Host.releaseKey(game, Canvas.RIGHT);
		Host.pressKey(game, Canvas.LEFT);
		Host.waitFor("LEFT turns it back", 2000, () -> game.rotateY > 128);
		Host.releaseKey(game, Canvas.LEFT);
		Host.pressKey(game, Canvas.UP);
		Host.waitFor("UP tips it", 2000, () -> game.rotateX == 63);
		Thread.sleep(100);
		assertEquals("short of straight down", 63, game.rotateX);
		Host.releaseKey(game, Canvas.UP);
		Host.pressKey(game, Canvas.DOWN);
		Host.waitFor("DOWN tips it back", 2000, () -> game.rotateX < 50 || game.rotateX > 128);
		Host.releaseKey(game, Canvas.DOWN);
		Host.onEventThread(startup, () -> { });
		int pitch = game.rotateX, yaw = game.rotateY;
		Thread.sleep(100);
		assertEquals(pitch, game.rotateX);
		assertEquals(yaw, game.rotateY);
	}

	@Test
	public void holdingFireShowsACursorThatFadesAfterRelease() throws Exception {
		int x = game.scrXCentre, y = game.scrYCentre;
		Host.pressKey(game, Canvas.FIRE);
		Host.waitFor("fire held", 2000, () -> game.fireHeld);
		Image image = Host.paint(startup);
		// a black outline around a cross in the selected sticker's colour
		assertEquals(0x000000, Host.pixel(image, x + 1, y + 3));
		assertEquals(game.stickerPalette[game.cubeStickers[GameScreen.FACE_FRONT][1][1]], Host.pixel(image, x, y + 3));
		Host.releaseKey(game, Canvas.FIRE);
		long released = System.currentTimeMillis();
		Host.waitFor("the cursor fades", 10000, () -> game.cursorVisible == 0);
		assertTrue(System.currentTimeMillis() - released > 4000);
		assertNotEquals(0x000000, Host.pixel(Host.paint(startup), x + 1, y + 3));
	}

	@Test
	public void keysWhileFireIsHeldTurnTheLayerOfTheSelectedSticker() throws Exception {
		Host.pressKey(game, Canvas.FIRE);
		Host.pressKey(game, Canvas.RIGHT);
		Host.waitFor("the front centre moves right", 2000,
				() -> game.cubeStickers[GameScreen.FACE_RIGHT][1][1] == GameScreen.FACE_FRONT);
		assertNotEquals(0, game.sliceRotateAmount);
		assertEquals(0, game.rotateDY);
		Host.pressKey(game, Canvas.UP);
		Host.waitFor("the turn ends", 2000, () -> game.sliceRotateAmount == 0);
		assertEquals("no turn while one animates", GameScreen.FACE_TOP, game.cubeStickers[GameScreen.FACE_TOP][1][1]);
		Host.pressKey(game, Canvas.UP);
		Host.waitFor("the front centre moves up", 2000,
				() -> game.cubeStickers[GameScreen.FACE_TOP][1][1] == GameScreen.FACE_LEFT);
	}

	boolean leftColumnNextToFrontIs(int colour) {
		int[] column = game.cubeStickers[GameScreen.FACE_LEFT][0];
		return column[0] == colour && column[1] == colour && column[2] == colour;
	}

	@Test
	public void gameKeysTurnTheFaceClockwiseOrAnticlockwise() throws Exception {
		Host.pressKey(game, Canvas.GAME_A);
		Host.waitFor("A turns the front clockwise", 2000, () -> leftColumnNextToFrontIs(GameScreen.FACE_BOTTOM));
		newGame();
		Host.pressKey(game, Canvas.GAME_B);
		Host.waitFor("B turns the front anticlockwise", 2000, () -> leftColumnNextToFrontIs(GameScreen.FACE_TOP));
	}

	@Test
	public void selectTogglesSelectionModeAndOnlyClearsItDuringAShuffle() throws Exception {
		command(startup.selectCommand);
		assertTrue(game.fireHeld && game.cursorVisible > 0);
		Host.pressKey(game, Canvas.RIGHT);
		Host.waitFor("RIGHT turns a layer", 2000, () -> game.sliceRotateAmount != 0);
		assertEquals(0, game.rotateDY);
		Host.releaseKey(game, Canvas.RIGHT);
		command(startup.selectCommand);
		assertFalse(game.fireHeld || game.cursorVisible > 0);
		command(startup.shuffleCommand);
		Host.pressKey(game, Canvas.FIRE);
		Host.waitFor("fire held", 2000, () -> game.fireHeld);
		command(startup.selectCommand);
		assertFalse(game.fireHeld);
		command(startup.selectCommand);
		assertFalse(game.fireHeld);
		assertTrue(game.shufflesPending > 0);
	}

	int[][][] stickers() {
		int[][][] copy = new int[6][3][];
		for(int face = 0; face < 6; face++) {
			for(int x = 0; x < 3; x++) copy[face][x] = game.cubeStickers[face][x].clone();
		}
		return copy;
	}

	@Test
	public void shuffleMakesTwentyFiveTurnsOneAtATimeUntilChosenAgain() throws Exception {
		int[][][] solved = stickers();
		Host.pressKey(game, Canvas.FIRE);
		Host.releaseKey(game, Canvas.FIRE);
		Host.waitFor("cursor shown", 2000, () -> !game.fireHeld && game.cursorVisible > 0);
		long start = System.currentTimeMillis();
		command(startup.shuffleCommand);
		Host.waitFor("the first turn animates", 2000, () -> game.shufflesPending == 24 && game.sliceRotateAmount != 0);
		assertEquals(0, game.cursorVisible);
		Host.waitFor("all turns made", 30000, () -> game.shufflesPending == 0 && game.sliceRotateAmount == 0);
		assertTrue("each turn waits for the one before", System.currentTimeMillis() - start > 3000);
		assertFalse(Arrays.deepEquals(solved, stickers()));

		command(startup.shuffleCommand);
		Host.waitFor("shuffling", 2000, () -> game.shufflesPending < 25);
		command(startup.shuffleCommand);
		assertEquals(0, game.shufflesPending);
		Host.waitFor("the last turn ends", 2000, () -> game.sliceRotateAmount == 0);
		int[][][] cancelled = stickers();
		Thread.sleep(300);
		assertArrayEquals(cancelled, stickers());
	}

	@Test
	public void helpShowsTheControlsAndBackReturnsToTheSameGame() throws Exception {
		command(startup.helpCommand);
		Form help = (Form) Host.display().getCurrent();
		assertEquals("Help", help.getTitle());
		assertTrue(((StringItem) help.get(0)).getText().contains("Pressing A or B will rotate the face"));
		assertEquals(Arrays.asList("Back"), commandLabels());
		Host.waitFor("the game stops", 2000, () -> !game.thread.isAlive());
		command(startup.backCommand);
		assertTrue(Host.display().getCurrent() == game);
		long tick = game.lastTickTime;
		Host.waitFor("the game animates again", 2000, () -> game.thread.isAlive() && game.lastTickTime > tick);
	}

	@Test
	public void hidingStopsTheAnimationAndShowingResumesItWithoutReplay() throws Exception {
		Host.pressKey(game, Canvas.RIGHT);
		Host.waitFor("spinning", 2000, () -> game.rotateY > 0);
		Host.display().setCurrent(new Form("Call"));
		Host.waitFor("the thread stops", 2000, () -> !game.thread.isAlive());
		int yaw = game.rotateY;
		Thread.sleep(500);
		assertEquals(yaw, game.rotateY);
		Host.display().setCurrent(game);
		Host.waitFor("spinning again", 2000, () -> Host.display().getCurrent() == game && game.thread.isAlive() && game.rotateY != yaw);
		assertTrue("hidden time not replayed", ((game.rotateY - yaw) & 255) < 20);

		// pausing the MIDlet, as for a call, and resuming it keeps the same game
		MIDletAccess host = MIDletBridge.getMIDletAccess(startup);
		host.pauseApp();
		host.startApp();
		assertSame(game, startup.game);
		assertSame(game, Host.display().getCurrent());
		Host.onEventThread(startup, () -> { });
		long tick = game.lastTickTime;
		Host.waitFor("the game animates on", 2000, () -> game.lastTickTime > tick);
	}
}
