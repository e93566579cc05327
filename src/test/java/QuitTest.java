/*
 * Quit ends the MIDlet, so it runs in an emulator of its own.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {
	@Test
	public void quitEndsTheMidlet() throws Exception {
		Startup startup = Host.start();
		Host.waitFor("game shown", 2000, () -> Host.display().getCurrent() == startup.game);
		Host.display().commandAction(startup.exitCommand, startup.game);
		Host.waitFor("the MIDlet ends", 2000, () -> MIDletBridge.getCurrentMIDlet() != startup);
	}
}
