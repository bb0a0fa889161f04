package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, to be written.
public final class Cursor {
    public static int ropeLength = MathTables.toFixed(40);
    public int health;
    public int shells;
    public int posX, posY, centerX, centerY;
    public int heading;
    public boolean demoMode;
    public int frame;
    public Cursor(int kind, int x, int y){health = -1;}
    public static void setScale(int s){}
    public void spawn(int kind, int x, int y){}
    public void setPosition(int x, int y){}
    public int getX(){return 0;}
    public int getY(){return 0;}
    public void update(int frame, GameCanvas2 game){}
    public boolean hits(Effect e){return false;}
    public void takeHit(Effect e){}
    public void paint(Graphics g){}
}
