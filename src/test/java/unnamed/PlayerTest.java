/*
 * Flies the player's helicopter in a real mission, opened once through GameHarness, and checks his
 * movement, his collisions with walls and the map edge, his bombs and the damage enemy shots do to
 * him. Every test shares the static game and player, so each one first puts him back with place or
 * safeSpot. Time is counted in frames, and fps turns speeds in pixels a second into frame counts.
 * The shot test crashes him and then retries the mission, so the tests after it find play running
 * again.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** The player's helicopter, his bombs and the enemy's shots, in a real mission. */
public class PlayerTest {
    static GameCanvas2 game;
    static Cursor p;
    static int fps;

    @BeforeClass
    public static void enter() throws Exception {
        game = GameHarness.start();
        // Mission 1 needs a time on mission 0, and enterMission records one if none is saved.
        GameHarness.enterMission(1);
        p = GameCanvas2.player;
        // The number of frames in one second of game time, used below as n = fps / 2 for half a
        // second.
        fps = GameCanvas2.getScaleUnit();
    }

    @Before
    public void alive(){
        // Each test needs play (state 5); a crash left behind by an earlier test fails here. The
        // very high health keeps stray enemy fire from ending the mission.
        assertEquals(5, game.state);
        p.health = 100000;
    }

    /** Puts him at pixels x, y facing deg (whole degrees). */
    static void place(int x, int y, int deg){
        p.setPosition(x, y);
        p.heading = MathTables.toFixed(deg);
    }

    static boolean blocked(int x, int y, int r){
        return game.isBlocked(x - r, y - r, x + r, y + r);
    }

    /** A spot outside radar heat with 40 px of free room around his box; no shots in flight. */
    static int[] safeSpot(){
        // Scans a 6-pixel grid from 60 to 694. The half-size of 47 is 40 pixels of room plus the 7
        // the other tests use as his own half-size.
        for(int y = 60; y < 700; y += 6)
            for(int x = 60; x < 700; x += 6)
                if(game.heatAt(x, y) <= 0 && !blocked(x, y, 47)){
                    place(x, y, 0);
                    // Waits up to 20 seconds for enemy shots already in flight (frontCount) to run
                    // out, so none of them hits him during the test.
                    for(int i = 0; i < 20 * fps && game.frontCount > 0; i++) GameHarness.frames(1);
                    assertEquals(0, game.frontCount);
                    return new int[]{x, y};
                }
        // fail throws, so the return below is never reached.
        fail("no free spot outside radar heat");
        return null;
    }

    static void hold(int action, int n){
        GameHarness.press(action);
        GameHarness.frames(n);
        GameHarness.release(action);
    }

    @Test
    public void upFliesAlongTheHeadingLeftTurnsItDownBacksOff(){
        int[] s = safeSpot();
        int n = fps / 2;
        // 60 px/s forward, 30 back, 180 degrees a second
        int far = 60 * n / fps;
        hold(Canvas.UP, n);
        assertEquals(s[0] + far, p.getX(), 2);
        assertEquals(s[1], p.getY());
        hold(Canvas.LEFT, n);
        // The heading starts at 0, and turning left for half a second at 180 degrees a second
        // gives 360 - 90 = 270.
        assertEquals(360 - 180 * n / fps, MathTables.fromFixedRounded(p.heading), 2);
        p.heading = MathTables.toFixed(270);
        int x = p.getX();
        hold(Canvas.UP, n);
        assertEquals(s[1] - far, p.getY(), 2);
        assertEquals(x, p.getX(), 2);
        hold(Canvas.DOWN, n);
        // DOWN backs him off at half the forward speed, so he moves back far / 2.
        assertEquals(s[1] - far + far / 2, p.getY(), 2);
    }

    @Test
    public void aWallOrTheMapEdgeStopsHim(){
        for(int deg = 0; deg < 360; deg += 90){
            int[] s = safeSpot();
            place(s[0], s[1], deg);
            // long enough to cross the whole map
            hold(Canvas.UP, 14 * fps);
            int x = p.getX();
            int y = p.getY();
            assertFalse("inside an obstacle", blocked(x, y, 7));
            hold(Canvas.UP, fps);
            assertEquals(x, p.getX());
            assertEquals(y, p.getY());
            int dx = deg == 0 ? 2 : deg == 180 ? -2 : 0;
            int dy = deg == 90 ? 2 : deg == 270 ? -2 : 0;
            // A box moved 2 pixels further along the heading must hit something, so he stopped
            // within 2 pixels of the obstacle.
            assertTrue("stopped short of the obstacle", blocked(x + dx, y + dy, 7));
        }
    }

    @Test
    public void aBombLandingOnATargetDestroysIt(){
        int[] ids = new int[16];
        int[] before = new int[4];
        int[] after = new int[4];
        // The bomb lands a rope length ahead of him, so he is placed that far behind the target.
        int rope = MathTables.fromFixed(Cursor.ropeLength);
        for(int r = 0; r < 9; r++)
            for(int c = 0; c < 9; c++){
                int n = game.map.tileAt(r, c).getCells(ids);
                for(int i = 0; i < n; i++){
                    int id = ids[i];
                    if(!Cell.isHostile(id)) continue;
                    for(int deg = 0; deg < 360; deg += 90){
                        // his place, a rope length before the target, facing it
                        int x = Cell.getX(id) - rope * AngleTables.cosine(deg) / 1024;
                        int y = Cell.getY(id) - rope * SinkTable.getValue(deg) / 1024;
                        // Skips any heading where his box, or the box spanning him and the target,
                        // is blocked.
                        if(blocked(x, y, 7) || game.isBlocked(Math.min(x, Cell.getX(id)) - 1, Math.min(y, Cell.getY(id)) - 1,
                                Math.max(x, Cell.getX(id)) + 1, Math.max(y, Cell.getY(id)) + 1)) continue;
                        game.map.copyCounters(before);
                        place(x, y, deg);
                        for(int b = 0; b < 3 && Cell.isHostile(id); b++){
                            GameHarness.tap(Canvas.FIRE);
                            assertEquals(1, game.backCount);
                            // Waits up to 4 seconds for the bomb (backCount) to land, then runs 2
                            // more frames so its hit takes effect.
                            for(int f = 0; f < 4 * fps && game.backCount > 0; f++) GameHarness.frames(1);
                            GameHarness.frames(2);
                        }
                        assertFalse("still hostile", Cell.isHostile(id));
                        assertTrue(Cell.health(id) <= 0);
                        game.map.copyCounters(after);
                        // Counter 1 is the one that must drop when a target dies.
                        assertTrue("the count did not drop", after[1] < before[1]);
                        return;
                    }
                }
            }
        fail("no target to bomb");
    }

    @Test
    public void enemyShotsHurtHimAndAKillingOneCrashesHim(){
        int[] s = safeSpot();
        p.health = 100;
        // a shell that reaches him; a bullet that flies away ends at its range
        game.addEffect(true, 2, s[0] - 30, s[1], 0, 60);
        game.addEffect(true, 0, s[0] + 12, s[1], 0, 30);
        GameHarness.frames(fps * 2);
        assertEquals(90, p.health);
        assertEquals(0, game.frontCount);
        p.health = 4;
        // With 4 health left, a bullet heading 180 from 20 pixels to his right kills him, and
        // state 9 (the crash) offers Retry and Abort.
        game.addEffect(true, 0, s[0] + 20, s[1], 180, 40);
        GameHarness.untilState(9, fps * 2);
        assertSame(game.cmdRetry, game.leftCommand);
        assertSame(game.cmdAbort, game.rightCommand);
        // back to play for the other tests
        GameHarness.command(game.cmdRetry);
        // Retry reopens the mission in the map view (state 11); FIRE closes the summary, and play
        // comes back with full health.
        GameHarness.untilState(11, 300);
        GameHarness.frames(20);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(5, 100);
        assertEquals(100, p.health);
    }

    @Test
    public void aLaserKeepsHittingWhileItLasts(){
        int[] s = safeSpot();
        p.health = 100;
        // one beam aimed past him does nothing, one on him hits on each of its 5 frames
        game.addShapedEffect(true, s[0] - 30, s[1], 90, 60, 10, 5, 2, 0xff0000, 0);
        game.addShapedEffect(true, s[0] - 30, s[1], 0, 60, 10, 5, 2, 0xff0000, 0);
        GameHarness.frames(1);
        assertEquals(98, p.health);
        assertEquals(2, game.frontCount);
        GameHarness.frames(10);
        assertEquals(90, p.health);
        assertEquals(0, game.frontCount);
    }
}
