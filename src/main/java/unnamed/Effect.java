package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * SKELETON: signatures only, to be written. Contract:
 *  init(type, x, y, heading, range): x, y pixels, heading whole degrees, range pixels.
 *    type 0: an enemy bullet (guns); 1: the player's bomb, lands range ahead and explodes;
 *    2: an enemy shell (tanks). init(-1, -1, -1, 0, 0) frees the slot (state -1).
 *  initShape(shape, x, y, heading, length, spread, duration, damage, colour): shape 0 is a laser
 *    beam from x, y along heading (degrees), length pixels, spread degrees wide, lasting duration
 *    frames, state 1 while it lasts, taking damage from the player on each frame it hits.
 *  damage: what one hit takes off the player's health (Cursor.takeHit) or a unit's strength
 *    (Cell.hit).
 */
public final class Effect {
    public int state = -1;
    public int radius;
    public int damage;
    public static void load(){}
    public static boolean isLoaded(){return false;}
    public static int allocate(){return 0;}
    public static Effect get(int id){return null;}
    public static void resetAll(){}
    public static void setScale(int s){}
    public void init(int type, int x, int y, int heading, int range){}
    public void initShape(int shape, int x, int y, int heading, int length, int spread, int duration, int damage, int colour){}
    public int getX(){return 0;}
    public int getY(){return 0;}
    public boolean isExploding(){return false;}
    public void update(int frame, GameCanvas2 game){}
    public void paint(Graphics g){}
}
