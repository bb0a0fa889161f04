package unnamed;

import javax.microedition.lcdui.Graphics;

/*
 * SKELETON: signatures only, to be written. Contract for the callers (Tile, Cell, Cursor, Effect,
 * GameObject, GameCanvas2). x, y are world pixels (the Graphics is translated), the centre of the
 * sprite unless said otherwise. Angles/headings are whole degrees (0 = east/+x, 90 = south/+y).
 * A colour of -1 means the sprite's own colour.
 *  drawPrimary(g,x,y): kind 0, a 28x28 bush/grass patch centred on x,y.
 *  drawSecondary(g,x,y): kind 2, a 28x28 pond/water centred on x,y.
 *  drawTertiary(g,x,y): kind 16, a 28x28 building, top-left at x,y (recorded for drawWalls).
 *  drawSized(g,x,y,w): kind 1, a tree of crown diameter w centred on x,y.
 *  drawRect(g,x,y,w,h): kinds 5 and 17, a wall block, top-left at x,y (recorded for drawWalls).
 *  drawAnimated(g,n,x,y,w): kinds 6, 7, 8, an explosion/debris puff at frame n of width w.
 *  drawDefault(g,x,y): kinds 9-14, a small rock/ground detail.
 *  drawExplosion(g,phase,x,y,r): fireball growing with phase (0..3 and on), radius about r.
 *  drawTank(g,x,y,size,colour): a tank body of the given size.
 *  drawCrater/drawRubble/drawWreckage(g,frame,x,y,size): remains of a destroyed unit.
 *  drawTurret(g,x,y,angle,baseRadius,headRadius,barrelLength,barrelWidth,arc,colour,variant):
 *    variant 0 gun turret, 1 laser turret, 2 radar dish (arc: the dish's opening, degrees).
 *  drawHelicopter(g,angle,x,y,colour,rotor): the player's helicopter facing angle, rotor drawn
 *    turning when rotor is true; a shadow below when shadows is on.
 *  drawRocket(g,frame,x,y,heading,part,a,b,colour): a small craft seen from above pointing along
 *    heading, its exhaust/rotor flicker depending on frame and part; a, b extra sizes.
 *  drawBeam(g,x,y,length,colour,heading,spread): a beam/aim cone from x,y along heading, spread
 *    degrees wide.
 *  drawBomb(g,frame,x,y,size,colour), drawBlast(g,x,y,r,colour): a bomb; a blast ring / aim ring.
 *  drawStrike(g,x,y,frame): the artillery aim mark.
 */
public final class SpriteRenderer {
    public static boolean shadows = true;
    public static void setGroundColor(int c){}
    public static void setFillColor(int c){}
    public static void reset(){}
    public static void tick(int frame){}
    public static void setViewport(int x, int y, int w, int h){}
    public static void fillArea(Graphics g, int x, int y, int w, int h){}
    public static int pendingCount(){return 0;}
    public static void loadNext(){}
    public static void drawWalls(Graphics g){}
    public static void drawStrike(Graphics g, int x, int y, int frame){}
    public static void drawPrimary(Graphics g, int x, int y){}
    public static void drawSecondary(Graphics g, int x, int y){}
    public static void drawTertiary(Graphics g, int x, int y){}
    public static void drawSized(Graphics g, int x, int y, int w){}
    public static void drawRect(Graphics g, int x, int y, int w, int h){}
    public static void drawAnimated(Graphics g, int n, int x, int y, int w){}
    public static void drawDefault(Graphics g, int x, int y){}
    public static void drawExplosion(Graphics g, int phase, int x, int y, int r){}
    public static void drawTank(Graphics g, int x, int y, int size, int colour){}
    public static void drawCrater(Graphics g, int frame, int x, int y, int size){}
    public static void drawRubble(Graphics g, int frame, int x, int y, int size){}
    public static void drawWreckage(Graphics g, int frame, int x, int y, int size){}
    public static void drawTurret(Graphics g, int x, int y, int angle, int baseRadius, int headRadius, int barrelLength, int barrelWidth, int arc, int colour, int variant){}
    public static void drawHelicopter(Graphics g, int angle, int x, int y, int colour, boolean rotor){}
    public static void drawRocket(Graphics g, int frame, int x, int y, int heading, int part, int a, int b, int colour){}
    public static void drawBeam(Graphics g, int x, int y, int length, int colour, int heading, int spread){}
    public static void drawBomb(Graphics g, int frame, int x, int y, int size, int colour){}
    public static void drawBlast(Graphics g, int x, int y, int r, int colour){}
}
