package unnamed;

import attackchopper.Startup;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in-process in MicroEmulator's Headless host, then takes the frames over
 * from the game's own loop so a test steps them one at a time.
 */
public final class GameHarness {
    public static GameCanvas2 game;
    public static GameCanvas canvas;
    private static Graphics screen;

    /**
     * Starts the MIDlet once per JVM and waits for the title menu (state 3). The game's loop is
     * then paused; frames() runs them instead.
     */
    public static GameCanvas2 start() throws Exception {
        // One MIDlet serves every test class in the JVM, so each test must leave it in a state the
        // others can start from.
        if(game != null) return game;
        // Running the MIDlet on the system class loader makes its static fields the same ones the
        // tests read.
        Headless.main(new String[]{"--usesystemclassloader", Startup.class.getName()});
        long end = System.currentTimeMillis() + 60000;
        // Each link may still be null while the host builds them, so every one is checked before
        // state is read.
        while(Startup.instance == null || Startup.instance.canvas == null || Startup.instance.canvas.game == null
                || Startup.instance.canvas.game.state != 3){
            Assert.assertTrue("the title menu is not reached", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        canvas = Startup.instance.canvas;
        game = canvas.game;
        // From here on only frames() advances the game.
        game.pause();
        // Lets a frame already under way in the game's loop finish.
        Thread.sleep(200);
        // An off-screen target of screen size, so test frames never draw on the host's display.
        screen = Image.createImage(GameCanvas2.screenWidth, GameCanvas2.screenHeight).getGraphics();
        return game;
    }

    /**
     * Runs n frames as GameCanvas.updateGame does: update, then paint. The host's own repaints
     * are held off (GameCanvas.updating) so they do not paint in the middle of a frame.
     */
    public static void frames(int n){
        // The flag is set and never cleared here, so host repaints stay held off for the rest of
        // the run.
        GameCanvas.updating = true;
        for(int i = 0; i < n; i++){
            // The tick advances as the game's loop would advance it, since updates are keyed on
            // it.
            canvas.tick++;
            game.update(canvas.tick);
            game.paint(screen);
        }
    }

    public static void untilState(int state, int maxFrames){
        for(int i = 0; i < maxFrames && game.state != state; i++) frames(1);
        // Fails with the state actually reached if maxFrames pass first.
        Assert.assertEquals("state after " + maxFrames + " frames", state, game.state);
    }

    public static void press(int gameAction){
        // Goes through the canvas key mapping, so input takes the same path as a device key.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    public static void release(int gameAction){
        canvas.keyReleased(canvas.getKeyCode(gameAction));
    }

    public static void tap(int gameAction){
        press(gameAction);
        // One frame runs with the key held, so update sees it pressed.
        frames(1);
        release(gameAction);
    }

    public static void command(Command c){
        canvas.commandAction(c, canvas);
    }

    /**
     * From the title menu: gives the missions before m a time so m is open, chooses START, moves
     * the mission list to m and flies it; returns once play runs with the summary box closed.
     */
    public static void enterMission(int m){
        for(int i = 0; i < m; i++)
            if(!MissionTimes.hasTime(i)) MissionTimes.recordTime(i, 60000, false);
        untilState(3, 100);
        game.menuSelection = 0;
        tap(Canvas.FIRE);
        untilState(15, 50);
        // Twelve UPs bring the selection to the first mission wherever it stood.
        for(int i = 0; i < 12; i++) tap(Canvas.UP);
        for(int i = 0; i < m; i++) tap(Canvas.DOWN);
        tap(Canvas.FIRE);
        untilState(11, 300);
        // The summary box gets 20 frames before FIRE closes it.
        frames(20);
        tap(Canvas.FIRE);
        untilState(5, 100);
        Assert.assertEquals(m, game.map.missionIndex);
    }
}
