/*
 * Checks that the title menu's left command ends the MIDlet, so that after one frame the emulator
 * no longer reports Startup.instance as current.
 */
package unnamed;

import attackchopper.Startup;

import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

public class QuitTest {
    @Test
    public void quitCommandEndsTheMidlet() throws Exception {
        GameCanvas2 game = GameHarness.start();
        assertSame(Startup.instance, MIDletBridge.getCurrentMIDlet());
        GameHarness.command(game.leftCommand);
        GameHarness.frames(1);
        assertNotSame(Startup.instance, MIDletBridge.getCurrentMIDlet());
    }
}
