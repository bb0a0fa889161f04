package unnamed;

import org.junit.Test;
import static org.junit.Assert.*;

/** The data files: the angle tables behind Geometry, and the loading screen reading every file. */
public class TablesTest {
    /** Fixed angle of (dx, dy), in [0, 360*1024), from Math. */
    private static int truth(double dx, double dy){
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        // atan2 gives (-180, 180], so negative angles gain 360 before scaling. For example, -90
        // degrees becomes 270 * 1024 = 276480.
        return (int)Math.round((deg < 0 ? deg + 360 : deg) * 1024);
    }

    private static String entry(int i){
        return new String(GameCanvas2.stringChars(i), 0, GameCanvas2.charLength);
    }

    @Test
    public void tablesGiveGeometryRightAnswers() throws Exception {
        GameHarness.start();
        assertEquals(512, AngleTables.cosine(60));
        assertEquals(-1024, SinkTable.getValue(-90));
        // the axes, the diagonals and slopes below and above 1 in all four quadrants
        int[] v = {1, 0, 0, 1, -1, 0, 0, -1, 1, 1, -1, 1, -1, -1, 1, -1,
                   2, 1, 3, 4, -2, 1, -3, 4, -2, -1, -3, -4, 2, -1, 3, -4, 700, 3, -5, 600};
        for(int i = 0; i < v.length; i += 2){
            int b = Geometry.bearing(v[i], v[i + 1]);
            // A tolerance of 60 units is 60/1024, under a sixteenth of a degree of table error.
            assertTrue(v[i] + "," + v[i + 1] + ": " + b, Math.abs(b - truth(v[i], v[i + 1])) <= 60);
        }
        assertEquals(0, Geometry.bearing(0, 0));
        assertEquals(5, Geometry.distance(3, 4));
        assertEquals(500, Geometry.distance(-300, 400));
        // target 100 px east, radius 10: a cone of asin(0.1) either side of east
        int half = (int)Math.round(Math.toDegrees(Math.asin(0.1)) * 1024);
        assertEquals(0, Geometry.aimCorrection(0, 0, 0, 100, 0, 10));
        assertEquals(0, Geometry.aimCorrection(MathTables.toFixed(5), 0, 0, 100, 0, 10));
        // 92160 is 90 * 1024, facing south. The turn is negative and stops at the cone's edge,
        // asin(0.1), about 5.74 degrees short of east.
        assertEquals(-(92160 - half), Geometry.aimCorrection(92160, 0, 0, 100, 0, 10), 60);
        assertEquals(92160 - half, Geometry.aimCorrection(-92160, 0, 0, 100, 0, 10), 60);
        // target to the south-west: turn from east to the near edge of the cone around 135
        int c = Geometry.aimCorrection(0, MathTables.toFixed(50), MathTables.toFixed(50), -50, 150, 20);
        // From (50, 50) the target lies 100 px west and 100 px south, bearing 135. The cone's
        // half-angle is asin(20 / 141.4), about 8.13 degrees.
        assertEquals(truth(-1, 1) - Math.toDegrees(Math.asin(20 / Math.sqrt(20000))) * 1024, c, 100);
        // The target is about 7 px away, inside the radius of 20, so no turn is needed.
        assertEquals(0, Geometry.aimCorrection(0, 0, 0, 5, 5, 20));
        // a rectangle 100 px east: heading at it turns past its corner, heading south clears it
        assertEquals(truth(100, 10), Math.abs(Geometry.dodgeAngle(0, 0, 0, 100, -10, 120, 10)), 60);
        assertEquals(0, Geometry.dodgeAngle(MathTables.toFixed(90), 0, 0, 100, -10, 120, 10));
    }

    @Test
    public void loadingReadsEveryFile() throws Exception {
        GameCanvas2 game = GameHarness.start();
        assertTrue(game.loaded);
        assertTrue(AngleTables.isLoaded() && SinkTable.isLoaded() && TankTable.isLoaded());
        assertTrue(Level.isDataLoaded());
        assertNotNull(GameCanvas2.allStrings);
        assertEquals(14, game.helpStrings.length);
        for(int i = 0; i < 14; i++) assertEquals('$', game.helpStrings[i].charAt(0));
        assertEquals(" ", entry(22));
        assertEquals(":", entry(19));
        assertEquals(".", entry(18));
        assertEquals("%", entry(23));
        assertEquals("ON", entry(60));
        assertEquals("OFF", entry(61));
        for(int i = 30; i <= 52; i++) assertEquals('/', entry(i).charAt(0));
        for(int i = 62; i <= 64; i++)
            assertEquals('$', GameCanvas2.allStrings.charAt(GameCanvas2.stringStarts[i]));
    }
}
