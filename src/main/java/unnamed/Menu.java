package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, to be written.
public final class Menu {
    public boolean useFirstBuffer;
    public Menu(int w, int h, GameCanvas c, GameCanvas2 g){}
    public void prepare(){}
    public void start(int kind, int steps, boolean a, boolean b, int c, int colour){}
    public boolean isActive(){return false;}
    public Graphics firstGraphics(){return null;}
    public Graphics secondGraphics(){return null;}
    public void commitFirst(){}
    public void commitSecond(){}
    public void paint(Graphics g){}
}
