package unnamed;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import static org.junit.Assert.*;

/** The map's tiles and units in real missions: targets, radar heat, enemy fire, help, walls. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WorldTest {
    /**
     * All tests share one game and run in name order, so each one starts with play().
     */
    static GameCanvas2 game;
    static Cursor p;
    static int fps;

    @BeforeClass
    public static void begin() throws Exception {
        game = GameHarness.start();
        p = GameCanvas2.player;
    }

    /** Back to the title menu from play, map or help, then into mission m. */
    static void play(int m){
        // The loop is capped at 300 frames so a state that none of these commands leaves cannot
        // hang the test. State 3 is the title menu.
        for(int i = 0; i < 300 && game.state != 3; i++){
            if(game.state == 5) GameHarness.command(game.cmdMap);
            if(game.state == 6) GameHarness.command(game.cmdAbort);
            if(game.state == 13) GameHarness.command(game.cmdBack);
            GameHarness.frames(1);
        }
        GameHarness.enterMission(m);
        fps = GameCanvas2.getScaleUnit();
        // This much health keeps enemy fire from ending the mission during the checks.
        p.health = 100000;
    }

    /** The first cell of tile (row, col). */
    static int cell(int row, int col){
        int[] ids = new int[9];
        assertTrue(game.map.tileAt(row, col).getCells(ids) > 0);
        return ids[0];
    }

    static int remaining(){
        int[] c = new int[2];
        game.map.copyCounters(c);
        // Slot 1 is the count of targets still to take, which the last test checks against the
        // hostile cells.
        return c[1];
    }

    @Test
    public void artilleryDestroysUnitsButNotHelpMarkers(){
        play(0);
        int marker = cell(5, 2);
        int gun = cell(6, 2);
        int before = remaining();
        // between the two, out of the marker's reach
        p.setPosition(210, 490);
        GameHarness.frames(2);
        assertEquals(5, game.state);
        GameHarness.command(game.rightCommand);
        // Four seconds of frames plus a margin for the artillery to land.
        GameHarness.frames(4 * fps + 20);
        assertFalse(Cell.isHostile(gun));
        assertTrue(Cell.health(gun) <= 0);
        assertEquals(15, Cell.type(marker));
        assertTrue(Cell.health(marker) > 0);
        // Only the gun counted as a target; the marker keeps type 15 and survives.
        assertEquals(before - 1, remaining());
        assertEquals(5, game.state);
    }

    @Test
    public void everyMissionHasTargetsAndAFreeStart() throws Exception {
        // a second map reuses the tiles built while loading
        Level second = new Level();
        second.initGrid();
        second.startMission(1, 0);
        assertSame(game.map.tileAt(4, 4), second.tileAt(4, 4));
        for(int m = 0; m < Level.levelCount(); m++){
            play(m);
            assertTrue(remaining() > 0);
            assertFalse(game.isBlocked(p.getX() - 7, p.getY() - 7, p.getX() + 7, p.getY() + 7));
        }
    }

    @Test
    public void flyingOntoAMarkerOpensItsHelpOnce(){
        play(0);
        // from the start tile east towards the marker of tile 3, 84 px away
        assertEquals(126, p.getX());
        p.heading = 0;
        GameHarness.press(Canvas.UP);
        // Capped at four seconds, so missing the marker fails the assert instead of looping.
        for(int i = 0; i < 4 * fps && game.state != 13; i++) GameHarness.frames(1);
        GameHarness.release(Canvas.UP);
        assertEquals(13, game.state);
        assertTrue(Math.abs(p.getX() - 210) <= 24);
        // the help screen's transition first
        GameHarness.frames(10);
        GameHarness.tap(Canvas.FIRE);
        GameHarness.untilState(5, 50);
        // A further second on the marker must not reopen its help.
        GameHarness.frames(fps);
        assertEquals(5, game.state);
        // a cell on a tile without help text opens no help
        game.showHelp(cell(6, 2));
        GameHarness.frames(2);
        assertEquals(5, game.state);
    }

    @Test
    public void unitsFireOnlyInsideRadarHeat(){
        play(1);
        // in range of a gun (26 px) and a tank (86 px), but out of heat
        p.setPosition(240, 126);
        assertEquals(0, game.heatAt(240, 126));
        for(int i = 0; i < 3 * fps; i++){
            GameHarness.frames(1);
            // Checked every frame, so a single shot outside the heat fails the test.
            assertEquals(0, game.frontCount);
        }
        // next to the gun, inside the radar's heat
        p.setPosition(290, 126);
        assertTrue(game.heatAt(290, 126) > 0);
        for(int i = 0; i < 3 * fps && game.frontCount == 0; i++) GameHarness.frames(1);
        assertTrue(game.frontCount > 0);
    }

    @Test
    public void wallsBlockFreeTilesDoNot(){
        play(7);
        // tile (0,3) is a wall block, (0,2) open ground
        assertTrue(game.map.tileAt(0, 3).blocks(260, 10, 270, 20));
        assertTrue(game.isBlocked(260, 10, 270, 20));
        assertFalse(game.map.tileAt(0, 2).blocks(180, 10, 190, 20));
        assertFalse(game.isBlocked(180, 10, 190, 20));
        // a box that reaches into the wall from the open tile
        assertTrue(game.isBlocked(240, 10, 255, 20));
    }

    @Test
    public void winningTakesEveryTargetAndRadarHeatGoesWithItsDish(){
        play(1);
        // the record's hostile cells are the count Level reports
        int[] ids = new int[81];
        int n = 0;
        int[] tileIds = new int[9];
        for(int r = 0; r < 9; r++)
            for(int c = 0; c < 9; c++){
                int k = game.map.tileAt(r, c).getCells(tileIds);
                for(int i = 0; i < k; i++)
                    if(Cell.isHostile(tileIds[i])) ids[n++] = tileIds[i];
            }
        assertEquals(5, n);
        assertEquals(n, remaining());
        // outside the mission's 5 columns
        assertTrue(game.map.tileAt(0, 5).blocks(430, 10, 440, 20));
        for(int i = 0; i < n; i++){
            int id = ids[i];
            int x = Cell.getX(id);
            int y = Cell.getY(id);
            int heat = game.heatAt(x, y);
            boolean radar = Cell.type(id) == 7;
            if(radar) assertTrue(heat > 0);
            // Zero strength plus a two-frame visit lets the game retire the cell as destroyed.
            Cell.strengths[id] = 0;
            p.setPosition(x, y);
            GameHarness.frames(2);
            assertFalse(Cell.isHostile(id));
            assertEquals(n - 1 - i, remaining());
            // Each dish adds one unit of heat here, so losing it drops the value by exactly one.
            if(radar) assertEquals(heat - 1, game.heatAt(x, y));
            if(i < n - 1) assertEquals(5, game.state);
        }
        GameHarness.untilState(10, 30);
        // the results keep the time and fly on to the next mission
        GameHarness.frames(10);
        GameHarness.tap(Canvas.FIRE);
        assertTrue(MissionTimes.hasTime(1));
        GameHarness.untilState(11, 300);
        assertEquals(2, game.map.missionIndex);
    }
}
