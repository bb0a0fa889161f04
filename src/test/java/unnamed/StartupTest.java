package unnamed;

import org.junit.Test;
import static org.junit.Assert.*;

public class StartupTest {
    @Test
    public void startReachesTheTitleMenu() throws Exception {
        GameCanvas2 game = GameHarness.start();
        assertEquals(3, game.state);
    }
}
