/*
 * Runs the title menu flows in the emulator: starting, pausing and resuming the loop, erasing
 * saved times, unlocking missions, options, keeping best times and exiting. All tests share the
 * single MIDlet started by GameHarness. Each navigating test returns to the title menu (state 3),
 * except the exit test, which ends the MIDlet. Sorting by name puts that test last.
 */
package unnamed;

import attackchopper.Startup;

import javax.microedition.lcdui.Canvas;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

// The exit test ends the MIDlet, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    @Test
    public void startShowsTheTitleMenuAndPauseStopsTheLoop() throws Exception {
        GameCanvas2 game = GameHarness.start();
        assertEquals(3, game.state);
        // the helicopter circles behind the menu
        int x = GameCanvas2.player.posX;
        GameHarness.frames(5);
        assertTrue(GameCanvas2.player.demoMode);
        // The demo flight moves him within five frames.
        assertTrue(GameCanvas2.player.posX != x);
        assertSame(GameHarness.canvas, javax.microedition.lcdui.Display.getDisplay(Startup.instance).getCurrent());
        // The host resumes the MIDlet: the game's own loop runs the frames again.
        Startup.instance.startApp();
        int tick = GameHarness.canvas.tick;
        Thread.sleep(500);
        assertTrue(GameHarness.canvas.tick > tick);
        Startup.instance.pauseApp();
        // Lets a frame already under way finish before tick is sampled.
        Thread.sleep(200);
        tick = GameHarness.canvas.tick;
        Thread.sleep(500);
        assertEquals(tick, GameHarness.canvas.tick);
    }

    @Test
    public void eraseClearsTheSavedTimes() throws Exception {
        GameCanvas2 game = GameHarness.start();
        MissionTimes.recordTime(0, 30000, true);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(15, 10);
        // The right command leads to state 14, and the right command there returns to the list
        // with all times erased.
        GameHarness.command(game.rightCommand);
        GameHarness.untilState(14, 10);
        GameHarness.command(game.rightCommand);
        GameHarness.untilState(15, 10);
        assertFalse(MissionTimes.hasTime(0));
        assertFalse(MissionTimes.isMarked(0));
        GameHarness.command(game.leftCommand);
        GameHarness.untilState(3, 50);
    }

    @Test
    public void missionListOpensAMissionOnlyAfterTheOneBefore() throws Exception {
        GameCanvas2 game = GameHarness.start();
        // Only mission 0 has a time, so mission 1 is open and the one after it stays locked.
        MissionTimes.clearTimes();
        MissionTimes.recordTime(0, 30000, false);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(15, 10);
        GameHarness.tap(Canvas.UP);
        GameHarness.tap(Canvas.DOWN);
        GameHarness.tap(Canvas.DOWN);
        // A locked section shows its text and starts nothing.
        GameHarness.tap(Canvas.RIGHT);
        GameHarness.tap(Canvas.FIRE);
        assertEquals(15, game.state);
        GameHarness.tap(Canvas.LEFT);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(11, 300);
        assertEquals(1, game.map.missionIndex);
        // Back to the title menu through the map view's Abort.
        GameHarness.frames(20);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(5, 50);
        // From play, the left command leads to state 6, and its right command goes to the title
        // menu.
        GameHarness.command(game.leftCommand);
        GameHarness.untilState(6, 10);
        GameHarness.frames(10);
        GameHarness.command(game.rightCommand);
        GameHarness.untilState(3, 50);
    }

    @Test
    public void optionsToggleTheWalls() throws Exception {
        GameCanvas2 game = GameHarness.start();
        boolean walls = GameCanvas2.walls3d;
        GameHarness.tap(Canvas.DOWN);
        GameHarness.tap(Canvas.DOWN);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(12, 10);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.tap(Canvas.DOWN);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(3, 10);
        assertEquals(!walls, GameCanvas2.walls3d);
    }

    @Test
    public void aTimeIsKeptOnlyWhenFasterAndSurvivesReopening() throws Exception {
        GameHarness.start();
        MissionTimes.recordTime(3, 50000, false);
        // The slower 60000 does not replace 50000, yet its mark is still recorded.
        MissionTimes.recordTime(3, 60000, true);
        assertEquals(50000, MissionTimes.getTime(3));
        assertTrue(MissionTimes.isMarked(3));
        MissionTimes.recordTime(3, 40000, false);
        // load rereads the stored times, so the faster 40000 and the mark must both have been
        // saved.
        MissionTimes.load();
        assertEquals(40000, MissionTimes.getTime(3));
        assertTrue(MissionTimes.isMarked(3));
        assertFalse(MissionTimes.hasTime(4));
    }

    @Test
    public void theExitItemEndsTheMidlet() throws Exception {
        GameHarness.start();
        GameHarness.tap(Canvas.UP);
        GameHarness.tap(Canvas.UP);
        GameHarness.tap(Canvas.DOWN);
        GameHarness.tap(Canvas.FIRE);
        // No frame is run: FIRE on the exit item ends the MIDlet at once.
        assertNotSame(Startup.instance, MIDletBridge.getCurrentMIDlet());
    }
}
