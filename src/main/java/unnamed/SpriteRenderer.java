package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The game's drawing, with lcdui primitives only. Ten polygon sprites (helicopter, rotor, tank,
 * craft, rubble, wreck ...) are kept as triangle lists turned to every 5 degrees, built one per
 * loading step; the rest is drawn from arcs and rectangles.
 *
 * Contract for the callers (Tile, Cell, Cursor, Effect, GameObject, GameCanvas2). x, y are world
 * pixels (the Graphics is translated), the centre of the sprite unless said otherwise.
 * Angles/headings are whole degrees (0 = east/+x, 90 = south/+y). A colour of -1 means the
 * sprite's own colour. What lies wholly outside the viewport is not drawn.
 *  drawBush(g,x,y): kind 0, a 28x28 bush/grass patch centred on x,y.
 *  drawPond(g,x,y): kind 2, a 28x28 pond/water centred on x,y.
 *  drawBuilding(g,x,y): kind 16, a 28x28 building, top-left at x,y (recorded for drawWalls).
 *  drawTree(g,x,y,w): kind 1, a tree of crown diameter w centred on x,y.
 *  drawWall(g,x,y,w,h): kinds 5 and 17, a wall block, top-left at x,y (recorded for drawWalls).
 *  drawPuff(g,n,x,y,w): kinds 6, 7, 8, an explosion/debris puff at frame n of width w.
 *  drawRock(g,x,y): kinds 9-14, a small rock/ground detail.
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
    /**
     * Read by drawTree and drawHelicopter only.
     */
    public static boolean shadows = true;

    // Sprite triangles, x forward along the heading, y to its right, in a 32-unit box.
    private static final int HELI = 0, CANOPY = 1, ROTOR = 2, HULL = 3, TRACKS = 4, CRAFT = 5,
            FLAME = 6, RUBBLE = 7, WRECK = 8, LASER = 9;
    /**
     * Each triangle is six bytes, three x,y points; every row's length must be a multiple of 6.
     */
    private static final byte[][] SHAPES = {
        {12,0, 6,-5, 6,5,  6,-5, 6,5, -5,5,  6,-5, -5,5, -5,-5,  -4,-2, -4,2, -15,0,  -12,0, -16,-5, -16,5},
        {11,0, 6,-3, 6,3,  6,-3, 6,3, 3,0},
        {15,0, 0,-2, 0,2,  -15,0, 0,2, 0,-2,  0,15, 2,0, -2,0,  0,-15, -2,0, 2,0},
        {12,-7, 12,7, -12,7,  12,-7, -12,7, -12,-7},
        {14,-11, 14,-7, -14,-7,  14,-11, -14,-7, -14,-11,  14,7, 14,11, -14,11,  14,7, -14,11, -14,7},
        {14,0, -8,-7, -4,0,  14,0, -4,0, -8,7},
        {-5,0, -13,-3, -10,0,  -5,0, -10,0, -13,3},
        {-10,-8, -4,-10, -6,-3,  2,-9, 9,-6, 5,-1,  -9,3, -2,2, -5,10,  3,4, 11,3, 7,11,  -2,-3, 3,-2, 0,3},
        {-12,-8, 6,-9, -10,6,  -4,8, 10,-4, 12,8,  8,-12, 14,-7, 10,-3},
        {12,0, 0,-7, 0,7,  -8,0, 0,-7, 0,7}
    };
    // per sprite, 72 turns of its points, in quarter units
    private static byte[][] turned = new byte[SHAPES.length][];
    /**
     * Sprites below this index are turned; shape draws nothing for the others.
     */
    private static int loaded;

    private static int groundColor = 0x60a040;
    private static int fillColor = 0x60a040;
    private static int frame;
    /**
     * The defaults cover 0..10000 on both axes until setViewport is called.
     */
    private static int viewX, viewY, viewW = 10000, viewH = 10000;
    // boxes of walls (kind 0) and buildings (kind 1) drawn this frame: x, y, w, h, kind
    private static int[] walls = new int[5 * 48];
    /**
     * The record holds 48 boxes; later walls are still drawn, but flat.
     */
    private static int wallCount;

    public static void setGroundColor(int c){groundColor = c;}

    /** The colour sprites are drawn on; shadows and craters are darker shades of it. */
    public static void setFillColor(int c){fillColor = c;}

    /** Per level: the fill colour goes back to the ground colour, the wall record is cleared. */
    public static void reset(){
        fillColor = groundColor;
        wallCount = 0;
    }

    public static void tick(int f){
        frame = f;
        // The record is per frame: drawWalls must run after this frame's walls are drawn.
        wallCount = 0;
    }

    public static void setViewport(int x, int y, int w, int h){
        viewX = x;
        viewY = y;
        viewW = w;
        viewH = h;
    }

    /** True when the square of half side r around x,y lies wholly outside the viewport. */
    private static boolean outside(int x, int y, int r){
        // A square test, so a round sprite near a corner may still be drawn.
        return x + r < viewX || y + r < viewY || x - r > viewX + viewW || y - r > viewY + viewH;
    }

    public static void fillArea(Graphics g, int x, int y, int w, int h){
        g.setColor(0x888888);
        g.fillRect(x, y, w, h);
    }

    /**
     * Loading steps still to run; 0 once every sprite is turned.
     */
    public static int pendingCount(){return SHAPES.length - loaded;}

    /** Turns the next sprite's points to each of the 72 angle steps. */
    public static void loadNext(){
        if(loaded >= SHAPES.length) return;
        byte[] s = SHAPES[loaded];
        // Layout: 72 blocks of s.length bytes, block a holding the points turned by a * 5 degrees.
        byte[] t = new byte[72 * s.length];
        for(int a = 0; a < 72; a++){
            // The tables are scaled by 1024, so >> 8 leaves quarter units: a point (10, 0) at
            // angle 0 becomes 40.
            int c = AngleTables.cosine(a * 5);
            int n = SinkTable.getValue(a * 5);
            for(int i = 0; i < s.length; i += 2){
                // With y down this turns clockwise on screen, as 90 = south needs. A point must
                // stay within 31 units of the centre, or its quarter units overflow the byte cast.
                t[a * s.length + i] = (byte)((s[i] * c - s[i + 1] * n) >> 8);
                t[a * s.length + i + 1] = (byte)((s[i] * n + s[i + 1] * c) >> 8);
            }
        }
        turned[loaded] = t;
        loaded++;
    }

    /** Fills sprite s turned to angle, its 32-unit box scaled to size pixels, centred on x,y. */
    private static void shape(Graphics g, int s, int x, int y, int angle, int size, int colour){
        byte[] t = turned[s];
        if(t == null) return;
        int n = SHAPES[s].length;
        // angle % 360 can be negative; +360 fixes that and +2 rounds to the nearest 5-degree
        // block: -3 gives block 71, 355 degrees; 358 gives block 0.
        int o = ((angle % 360 + 362) / 5 % 72) * n;
        g.setColor(colour);
        // Quarter units times size over 32 is t * size >> 7: at size 22 a point 40 quarter units
        // out lands 6 px out.
        for(int i = o; i < o + n; i += 6)
            g.fillTriangle(x + (t[i] * size >> 7), y + (t[i + 1] * size >> 7),
                    x + (t[i + 2] * size >> 7), y + (t[i + 3] * size >> 7),
                    x + (t[i + 4] * size >> 7), y + (t[i + 5] * size >> 7));
    }

    /** Colour c with each channel scaled by n/8 (up to 255). */
    static int shade(int c, int n){
        // n = 8 keeps the colour, 4 halves it, 11 brightens it, capped at 255 a channel.
        int r = Math.min(255, ((c >> 16) & 255) * n >> 3);
        int gr = Math.min(255, ((c >> 8) & 255) * n >> 3);
        int b = Math.min(255, (c & 255) * n >> 3);
        return (r << 16) | (gr << 8) | b;
    }

    private static void disc(Graphics g, int x, int y, int r, int colour){
        g.setColor(colour);
        g.fillArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
    }

    private static void ring(Graphics g, int x, int y, int r){
        g.drawArc(x - r, y - r, 2 * r, 2 * r, 0, 360);
    }

    private static void quad(Graphics g, int ax, int ay, int bx, int by, int cx, int cy, int dx, int dy){
        g.fillTriangle(ax, ay, bx, by, cx, cy);
        g.fillTriangle(ax, ay, cx, cy, dx, dy);
    }

    /**
     * -1 chooses the sprite's own colour.
     */
    private static int pick(int colour, int own){return colour == -1 ? own : colour;}

    /** A wall (kind 0) or building (kind 1) seen from straight above, top-left at x,y. */
    private static void block(Graphics g, int kind, int x, int y, int w, int h){
        // Lit from the top-left: light top and left edges, dark right and bottom.
        if(kind == 0){
            g.setColor(0x7a8696);
            g.fillRect(x, y, w, h);
            g.setColor(0xaab6c6);
            g.drawLine(x, y, x + w - 1, y);
            g.drawLine(x, y, x, y + h - 1);
            g.setColor(0x4a5260);
            g.drawLine(x + w - 1, y + 1, x + w - 1, y + h - 1);
            g.drawLine(x + 1, y + h - 1, x + w - 1, y + h - 1);
        }else{
            // a hip roof: four slopes meeting at the centre, lit from the top-left
            int cx = x + w / 2;
            int cy = y + h / 2;
            g.setColor(0xd08060);
            g.fillTriangle(x, y, x + w, y, cx, cy);
            g.setColor(0xb06848);
            g.fillTriangle(x, y, x, y + h, cx, cy);
            g.setColor(0x905038);
            g.fillTriangle(x + w, y, x + w, y + h, cx, cy);
            g.setColor(0x704028);
            g.fillTriangle(x, y + h, x + w, y + h, cx, cy);
        }
    }

    private static void record(Graphics g, int kind, int x, int y, int w, int h){
        // A box wholly off view is neither recorded nor drawn.
        if(x + w < viewX || y + h < viewY || x > viewX + viewW || y > viewY + viewH) return;
        if(wallCount < walls.length / 5){
            int i = wallCount * 5;
            walls[i] = x;
            walls[i + 1] = y;
            walls[i + 2] = w;
            walls[i + 3] = h;
            walls[i + 4] = kind;
            wallCount++;
        }
        // The flat block is the foot; drawWalls later draws the raised roof over it.
        block(g, kind, x, y, w, h);
    }

    /**
     * Raises the recorded walls and buildings: each roof corner moves away from the view centre by
     * a sixth of its distance to it; the side faces turned to the centre are filled between the
     * foot and the roof, then every roof is drawn over them. Clears the record.
     */
    public static void drawWalls(Graphics g){
        int cx = viewX + viewW / 2;
        int cy = viewY + viewH / 2;
        // Pass 0 draws every side face, pass 1 every roof, so no side covers a neighbour's roof.
        for(int pass = 0; pass < 2; pass++)
            for(int i = 0; i < wallCount * 5; i += 5){
                int l = walls[i];
                int t = walls[i + 1];
                int r = l + walls[i + 2];
                int b = t + walls[i + 3];
                int kind = walls[i + 4];
                // Division truncates toward zero: a corner 60 px left of centre moves 10 px
                // further left.
                int rl = l + (l - cx) / 6;
                int rt = t + (t - cy) / 6;
                int rr = r + (r - cx) / 6;
                int rb = b + (b - cy) / 6;
                if(pass == 1){
                    block(g, kind, rl, rt, rr - rl, rb - rt);
                    continue;
                }
                int c = kind == 0 ? 0x7a8696 : 0xa08060;
                // Left and right faces are 6/8 bright, top and bottom faces 4/8.
                g.setColor(shade(c, 6));
                // A left face shows only when the box lies right of centre, and likewise for the
                // other three.
                if(l > cx) quad(g, l, t, l, b, rl, rb, rl, rt);
                if(r < cx) quad(g, r, t, r, b, rr, rb, rr, rt);
                g.setColor(shade(c, 4));
                if(t > cy) quad(g, l, t, r, t, rr, rt, rl, rt);
                if(b < cy) quad(g, l, b, r, b, rr, rb, rl, rb);
            }
        // Cleared so the next frame does not raise these boxes again.
        wallCount = 0;
    }

    /** The artillery aim mark: the blast's reach and a ring closing in, blinking, and a cross. */
    public static void drawStrike(Graphics g, int x, int y, int frame){
        // Red and white alternate every 2 frames.
        g.setColor((frame & 2) == 0 ? 0xff0000 : 0xffffff);
        ring(g, x, y, 98);
        // The inner ring shrinks 7 px a frame from 98 to 7, repeating every 14 frames.
        ring(g, x, y, 98 - frame * 7 % 98);
        ring(g, x, y, 6);
        g.drawLine(x - 12, y, x + 12, y);
        g.drawLine(x, y - 12, x, y + 12);
    }

    public static void drawBush(Graphics g, int x, int y){
        if(outside(x, y, 14)) return;
        disc(g, x - 6, y - 2, 7, 0x2f6a28);
        disc(g, x + 6, y - 5, 6, 0x2f6a28);
        disc(g, x + 2, y + 6, 7, 0x2f6a28);
        disc(g, x - 7, y - 4, 3, 0x4a9a3a);
        disc(g, x + 5, y - 7, 3, 0x4a9a3a);
        disc(g, x + 1, y + 4, 3, 0x4a9a3a);
    }

    public static void drawPond(Graphics g, int x, int y){
        if(outside(x, y, 14)) return;
        g.setColor(0x2f5fbf);
        g.fillArc(x - 14, y - 11, 28, 22, 0, 360);
        g.setColor(0x7faaf0);
        // Ripple radius 3 to 8, growing every 2 frames.
        int r = 3 + frame / 2 % 6;
        // lcdui arcs count degrees counter-clockwise from 3 o'clock, so 20..160 is the upper part.
        g.drawArc(x - 2 * r, y - r, 4 * r, 2 * r, 20, 140);
    }

    public static void drawBuilding(Graphics g, int x, int y){
        record(g, 1, x, y, 28, 28);
    }

    public static void drawTree(Graphics g, int x, int y, int w){
        int r = w / 2;
        // Tested with w, twice the radius, which also covers the shadow.
        if(outside(x, y, w)) return;
        // The shadow falls down and right by half the radius.
        if(shadows) disc(g, x + r / 2, y + r / 2, r, shade(fillColor, 5));
        disc(g, x, y, r, 0x24601c);
        disc(g, x - r / 3, y - r / 3, r / 2, 0x3c8a2c);
    }

    public static void drawWall(Graphics g, int x, int y, int w, int h){
        record(g, 0, x, y, w, h);
    }

    /** A puff of width w (at least 8) through the explosion's phases over its life (three seconds). */
    public static void drawPuff(Graphics g, int n, int x, int y, int w){
        // The +1 keeps the divisor above zero; phase reaches 8, past which nothing is drawn, after
        // about 3 * getScaleUnit() frames. The radius is at least 4.
        drawExplosion(g, n * 8 / (3 * GameCanvas2.getScaleUnit() + 1), x, y, Math.max(4, w / 2));
    }

    public static void drawRock(Graphics g, int x, int y){
        if(outside(x, y, 2)) return;
        g.setColor(0x505048);
        // A dark rectangle under a light one offset up and left.
        g.fillRect(x, y, 3, 2);
        g.setColor(0x9c9c90);
        g.fillRect(x - 1, y - 1, 3, 2);
    }

    /** Phases 0-3: a fireball growing to r; 4-7: a grey smoke ring widening; then nothing. */
    public static void drawExplosion(Graphics g, int phase, int x, int y, int r){
        // Phases outside 0..7 draw nothing.
        if(phase < 0 || phase > 7 || outside(x, y, 2 * r)) return;
        if(phase < 4){
            // Radius grows from 2/5 to 5/5 of r: r = 12 gives 4, 7, 9, 12.
            int rr = r * (phase + 2) / 5;
            disc(g, x, y, rr, 0xff4000);
            disc(g, x, y, rr * 2 / 3, 0xffc000);
            // The white core shows in phases 0 and 1 only.
            if(phase < 2) disc(g, x, y, rr / 3, 0xffffff);
        }else{
            g.setColor(0x808080);
            // Two rings 1 px apart, widening from r - 1 and r to r + 2 and r + 3.
            ring(g, x, y, r + phase - 4);
            ring(g, x, y, r + phase - 5);
        }
    }

    /** Hull and tracks, facing east; a red colour is the hit flash. */
    public static void drawTank(Graphics g, int x, int y, int size, int colour){
        if(outside(x, y, size)) return;
        // Angle 0: the tank always faces east; the tracks go first, under the hull.
        shape(g, TRACKS, x, y, 0, size, 0x404038);
        shape(g, HULL, x, y, 0, size, pick(colour, 0x6b6b2a));
        disc(g, x - size / 8, y, size / 6, 0x4a4a1c);
    }

    /** A scorched hole with a wisp of smoke rising from it. */
    public static void drawCrater(Graphics g, int frame, int x, int y, int size){
        int r = size / 2;
        if(outside(x, y, size)) return;
        disc(g, x, y, r, shade(fillColor, 5));
        disc(g, x + 1, y + 1, r * 2 / 3, shade(fillColor, 3));
        g.setColor(shade(fillColor, 11));
        // Counted counter-clockwise from 3 o'clock with y down, 200..340 is the lower rim, drawn
        // lighter.
        g.drawArc(x - r, y - r, 2 * r, 2 * r, 200, 140);
        // The wisp rises 0 to 6 px over a 4-frame cycle.
        disc(g, x + 2, y - 2 - frame % 4 * 2, 2, 0x909090);
    }

    public static void drawRubble(Graphics g, int frame, int x, int y, int size){
        if(outside(x, y, size)) return;
        disc(g, x, y, size / 2, shade(fillColor, 6));
        // Turned by its position so each pile keeps its own fixed angle; a negative x or y gives a
        // negative angle, which shape accepts.
        shape(g, RUBBLE, x, y, (x * 7 + y * 13) % 72 * 5, size, 0x8a8070);
    }

    /** A burnt-out hull in pieces, a flame flickering on it. */
    public static void drawWreckage(Graphics g, int frame, int x, int y, int size){
        if(outside(x, y, size)) return;
        disc(g, x, y, size / 2, shade(fillColor, 4));
        shape(g, WRECK, x, y, (x * 13 + y * 7) % 72 * 5, size, 0x302820);
        // The flame shows on even frames.
        if((frame & 1) == 0) disc(g, x + 1, y - 1, 2, 0xff8000);
    }

    public static void drawTurret(Graphics g, int x, int y, int angle, int baseRadius, int headRadius, int barrelLength, int barrelWidth, int arc, int colour, int variant){
        if(outside(x, y, baseRadius + barrelLength)) return;
        if(baseRadius > 0){
            disc(g, x, y, baseRadius, 0x686868);
            g.setColor(0x383838);
            ring(g, x, y, baseRadius);
        }
        int c = AngleTables.cosine(angle);
        int s = SinkTable.getValue(angle);
        // The tables are scaled by 1024, so >> 10 gives pixels.
        int ex = x + (c * barrelLength >> 10);
        int ey = y + (s * barrelLength >> 10);
        if(variant == 2){
            // the dish: a wedge opening along angle, with its feed arm
            int r = Math.max(headRadius, barrelLength);
            g.setColor(pick(colour, 0xe0e0e0));
            // lcdui arcs turn counter-clockwise while game angles turn clockwise on screen, hence
            // -angle.
            g.fillArc(x - r, y - r, 2 * r, 2 * r, -angle - arc / 2, arc);
            g.setColor(0x303030);
            g.drawLine(x, y, x + (c * r >> 10), y + (s * r >> 10));
            disc(g, x, y, headRadius / 2, 0x303030);
        }else if(variant == 1){
            g.setColor(0xff2020);
            g.drawLine(x, y, ex, ey);
            shape(g, LASER, x, y, angle, headRadius * 3, pick(colour, 0x9040b0));
            disc(g, ex, ey, 1 + (frame & 1), 0xffa0a0);
        }else{
            // A perpendicular of half the barrel width, >> 11 being / 2048: width 2 gives 1 px on
            // each side.
            int px = -s * barrelWidth >> 11;
            int py = c * barrelWidth >> 11;
            g.setColor(0x101010);
            // A barrel length of 0 draws no barrel.
            if(barrelLength > 0) quad(g, x + px, y + py, ex + px, ey + py, ex - px, ey - py, x - px, y - py);
            disc(g, x, y, headRadius, pick(colour, 0x8a8a3a));
        }
    }

    public static void drawHelicopter(Graphics g, int angle, int x, int y, int colour, boolean rotor){
        if(outside(x, y, 24)) return;
        // The shadow is offset 6 px right and 8 px down.
        if(shadows) shape(g, HELI, x + 6, y + 8, angle, 22, shade(fillColor, 5));
        shape(g, HELI, x, y, angle, 22, pick(colour, 0x3a5a9a));
        shape(g, CANOPY, x, y, angle, 22, 0x9fd8ff);
        // The spinning rotor turns 50 degrees a frame; a still one sits 45 degrees off the body.
        shape(g, ROTOR, x, y, rotor ? frame * 50 : angle + 45, 26, 0x303030);
    }

    /** The craft grows with a; its exhaust flickers with frame and part; b > 0 adds a hub. */
    public static void drawRocket(Graphics g, int frame, int x, int y, int heading, int part, int a, int b, int colour){
        // a = 0 gives 10 px; a = 3 gives 16.
        int size = 10 + 2 * a;
        if(outside(x, y, size)) return;
        if(((frame + part) & 1) == 0) shape(g, FLAME, x, y, heading, size, 0xffa000);
        shape(g, CRAFT, x, y, heading, size, pick(colour, 0x3a5a9a));
        if(b > 0) disc(g, x, y, b / 2 + 1, 0x9fd8ff);
    }

    /** A line for a narrow beam, else the cone's two edges, its axis and its far arc. */
    public static void drawBeam(Graphics g, int x, int y, int length, int colour, int heading, int spread){
        if(outside(x, y, length)) return;
        g.setColor(pick(colour, 0xff0000));
        g.drawLine(x, y, x + (AngleTables.cosine(heading) * length >> 10), y + (SinkTable.getValue(heading) * length >> 10));
        // Below 3 degrees only the axis is drawn.
        if(spread < 3) return;
        for(int e = -1; e <= 1; e += 2){
            int a = heading + e * spread / 2;
            g.drawLine(x, y, x + (AngleTables.cosine(a) * length >> 10), y + (SinkTable.getValue(a) * length >> 10));
        }
        // Negated as for the dish: lcdui arcs count counter-clockwise.
        g.drawArc(x - length, y - length, 2 * length, 2 * length, -heading - spread / 2, spread);
    }

    public static void drawBomb(Graphics g, int frame, int x, int y, int size, int colour){
        if(outside(x, y, size)) return;
        disc(g, x, y, size, pick(colour, 0x303030));
        g.setColor((frame & 2) == 0 ? 0xffffff : 0x202020);
        // A 1 px glint at the upper left, blinking every 2 frames.
        g.fillRect(x - size / 2, y - size / 2, 1, 1);
    }

    public static void drawBlast(Graphics g, int x, int y, int r, int colour){
        if(outside(x, y, r)) return;
        g.setColor(pick(colour, 0xff8000));
        ring(g, x, y, r);
        // The inner ring only when there is room for it.
        if(r > 4) ring(g, x, y, r - 2);
    }
}
