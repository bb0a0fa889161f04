package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The screen transition between two game states. While it runs, GameCanvas2.paint draws each
 * frame into the buffer useFirstBuffer picks and commits it. The first frame committed after
 * start() is still the old state (the state change takes effect on the next update): it is kept
 * as the 'from' screen, and the frames after it go to the other buffer as the 'to' screen.
 * paint(g) shows the 'to' screen growing over the 'from' one, edged with the transition colour,
 * and the transition ends by itself after its steps.
 */
public final class Menu {
    public boolean useFirstBuffer;
    private int width;
    private int height;
    private Image[] images = new Image[2];
    private Graphics[] graphics = new Graphics[2];
    private boolean active;
    private boolean capturing; // the next committed frame becomes the 'from' screen
    private int from; // index of the buffer holding the 'from' screen
    private int kind;
    private int steps;
    private int step;
    private int colour;

    public Menu(int w, int h, GameCanvas c, GameCanvas2 g){
        width = w;
        height = h;
    }

    public void prepare(){
        for(int i = 0; i < 2; i++){
            images[i] = Image.createImage(width, height);
            graphics[i] = images[i].getGraphics();
        }
    }

    /**
     * Kinds: 0 a box growing from the centre, 8 a band opening from the middle, 9 a wipe from the
     * left, 10 a wipe from the right, 13 a wipe from the top. A start during a running transition
     * begins again from the frame drawn next.
     */
    public void start(int kind, int steps, boolean a, boolean b, int c, int colour){
        // Before prepare() there are no buffers and no transition starts.
        if(images[0] == null) return;
        this.kind = kind;
        // At least 1, as paint divides by it.
        this.steps = Math.max(1, steps);
        this.colour = colour;
        step = 0;
        active = true;
        capturing = true;
    }

    public boolean isActive(){return active;}

    public Graphics firstGraphics(){return graphics[0];}

    public Graphics secondGraphics(){return graphics[1];}

    public void commitFirst(){commit(0);}

    public void commitSecond(){commit(1);}

    private void commit(int i){
        if(!capturing) return;
        // the frame just drawn is the old screen: keep it and draw the new state into the other
        capturing = false;
        from = i;
        // Later frames are drawn into the other buffer, the 'to' screen.
        useFirstBuffer = i != 0;
    }

    /** Draws step/steps of the way from the old screen to the new one, then advances. */
    public void paint(Graphics g){
        // Nothing is shown until the 'from' frame has been committed.
        if(!active || capturing) return;
        // Undo any translation so the buffers land at the screen's corner.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, width, height);
        // 20 is Graphics.TOP | Graphics.LEFT.
        g.drawImage(images[from], 0, 0, 20);
        // Step 0 shows the old screen alone.
        if(step > 0){
            // How far the new screen has grown: step 5 of 10 on a 240 px width gives 120.
            int s = step * width / steps;
            int t = step * height / steps;
            int x = 0;
            int y = 0;
            int w = width;
            int h = height;
            switch(kind){
                case 0: x = (width - s) / 2; w = s; // and the band's height
                case 8: y = (height - t) / 2; h = t; break;
                case 10: x = width - s; w = s; break;
                case 13: h = t; break;
                // Kind 9 and any other kind wipe from the left.
                default: w = s;
            }
            g.setColor(colour);
            // A 3 px frame in the transition colour round the new part.
            g.fillRect(x - 3, y - 3, w + 6, h + 6);
            g.setClip(x, y, w, h);
            g.drawImage(images[1 - from], 0, 0, 20);
            g.setClip(0, 0, width, height);
        }
        step++;
        // paint runs steps + 1 times; the last one shows the whole new screen.
        if(step > steps) active = false;
    }
}
