package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import static org.junit.Assert.*;

public class DrawingTest {
    /** Paints one transition frame: screen c drawn into the buffer Menu asks for, then shown. */
    private static int[] frame(Menu m, int c, Image screen){
        // Whichever buffer Menu asks for is the one it reads, so the test fills that one.
        Graphics b = m.useFirstBuffer ? m.firstGraphics() : m.secondGraphics();
        b.setColor(c);
        b.fillRect(0, 0, 40, 30);
        if(m.useFirstBuffer) m.commitFirst(); else m.commitSecond();
        m.paint(screen.getGraphics());
        int[] px = new int[2];
        // Samples the top-left and bottom-right pixels, then drops alpha so only RGB is compared.
        screen.getRGB(px, 0, 1, 0, 0, 1, 1);
        screen.getRGB(px, 1, 1, 39, 29, 1, 1);
        px[0] &= 0xffffff;
        px[1] &= 0xffffff;
        return px;
    }

    @Test
    public void aTransitionWipesFromTheOldScreenToTheNewAndEnds() throws Exception {
        GameHarness.start();
        Image screen = Image.createImage(40, 30);
        Menu m = new Menu(40, 30, null, null);
        m.prepare();
        m.start(9, 4, false, false, 3, 0x0000ff);
        // the first frame is still the old state's: it is kept and shown whole
        assertArrayEquals(new int[]{0xff0000, 0xff0000}, frame(m, 0xff0000, screen));
        frame(m, 0x00ff00, screen);
        // half way through a wipe from the left
        assertArrayEquals(new int[]{0x00ff00, 0xff0000}, frame(m, 0x00ff00, screen));
        frame(m, 0x00ff00, screen);
        assertTrue(m.isActive());
        assertArrayEquals(new int[]{0x00ff00, 0x00ff00}, frame(m, 0x00ff00, screen));
        // The frame that completes the wipe also ends the transition.
        assertFalse(m.isActive());

        // in the game: START on the title menu wipes to the mission list, and the wipe ends
        GameCanvas2 game = GameHarness.game;
        // Item 0 of the title menu is START.
        game.menuSelection = 0;
        GameHarness.tap(Canvas.FIRE);
        assertTrue(game.transition.isActive());
        // Nine frames are enough for the in-game wipe to finish.
        GameHarness.frames(9);
        assertFalse(game.transition.isActive());
        assertEquals(15, game.state);
    }

    @Test
    public void theSpritesAreAllPreparedWhileLoading() throws Exception {
        GameHarness.start();
        assertEquals(0, SpriteRenderer.pendingCount());
    }
}
