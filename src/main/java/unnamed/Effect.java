package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Shots, bombs and laser beams, kept in a static pool (70 front + 30 back effects). Front
 * effects are the enemy's and hit the player; back effects are the player's and hit cells.
 * Contract:
 *  init(type, x, y, heading, range): x, y pixels, heading whole degrees, range pixels.
 *    type 0: an enemy bullet (guns), damage 4; 2: an enemy shell (tanks), damage 10. A bullet or
 *    shell flies along its heading and ends (state -1) at its range or when game.isBlocked(box
 *    around it) is true.
 *    type 1: the player's bomb (a back effect). It falls to the point range ahead along heading
 *    (or to where a blocked box stops it), then explodes: isExploding() is true on exactly one
 *    frame, with damage 4 and radius 32, so cells within radius/2 of the landing point are hit
 *    once; a short explosion is drawn, then state -1.
 *    init(-1, -1, -1, 0, 0) frees the slot (state -1).
 *  initShape(shape, x, y, heading, length, spread, duration, damage, colour): shape 0 is a laser
 *    beam from x, y along heading (degrees), length pixels, spread degrees wide, lasting duration
 *    frames, state 1 while it lasts (it hits the player on every frame he is inside it, taking
 *    damage each time), then state -1.
 *  damage: what one hit takes off the player's health (Cursor.takeHit) or a unit's strength
 *    (Cell.hit).
 *  Speeds follow setScale(s) (frames per second, fixed): v px/s moves toFixed(v)/fromFixed(s)
 *  fixed px a frame.
 */
public final class Effect {
    /** -1 done, 0 flying, 1 a beam that lasts, 2 exploding. */
    public int state = -1;
    public int radius;
    public int damage;

    private static Effect[] pool;
    private static int next = 0;
    // per frame, fixed pixels, set by setScale
    private static int bulletStep, shellStep, bombStep;
    private static int blastFrames = 6;

    private int type;          // 0 bullet, 1 bomb, 2 shell, 3 beam
    private int x, y;          // fixed pixels
    private int dx, dy;        // fixed pixels a frame
    private int step, left;    // fixed pixels a frame; fixed pixels still to fly
    private int heading, length, spread, colour, timer, frame;

    public static void load(){
        if(pool != null) return;
        // One pool for both sides; a slot is free while its state is -1.
        pool = new Effect[100];
        for(int i = 0; i < pool.length; i++) pool[i] = new Effect();
    }

    public static boolean isLoaded(){return pool != null;}

    /** Returns the id of a free slot (round-robin), or -1 when all are in use. */
    public static int allocate(){
        for(int n = 0; n < pool.length; n++){
            // The search starts after the last slot given out and visits every slot once, so freed
            // slots are not reused at once.
            next = (next + 1) % pool.length;
            if(pool[next].state == -1) return next;
        }
        // All 100 in use: the caller must drop its effect.
        return -1;
    }

    public static Effect get(int id){return pool[id];}

    public static void resetAll(){
        for(int i = 0; i < pool.length; i++) pool[i].state = -1;
    }

    public static void setScale(int s){
        // At 30 fps: bullets 4 px, shells 3 px, bombs about 2.7 px a frame; the blast lasts 12
        // frames, at least 2.
        int fps = Math.max(1, MathTables.fromFixed(s));
        bulletStep = MathTables.toFixed(120) / fps;
        shellStep = MathTables.toFixed(90) / fps;
        bombStep = MathTables.toFixed(80) / fps;
        blastFrames = Math.max(2, fps * 2 / 5);
    }

    public void init(int type, int x, int y, int heading, int range){
        this.type = type;
        // Set first, so a negative type leaves the slot free.
        state = -1;
        if(type < 0) return;
        state = 0;
        this.x = MathTables.toFixed(x);
        this.y = MathTables.toFixed(y);
        this.heading = heading;
        left = MathTables.toFixed(range);
        // Only bombs have a radius; the blast hits cells within 16 px.
        radius = type == 1 ? 32 : 0;
        damage = type == 2 ? 10 : 4;
        step = type == 0 ? bulletStep : type == 1 ? bombStep : shellStep;
        // Per-frame offsets, fixed; heading is in whole degrees here.
        dx = MathTables.fromFixed(AngleTables.cosine(heading) * step);
        dy = MathTables.fromFixed(SinkTable.getValue(heading) * step);
        timer = 0;
    }

    public void initShape(int shape, int x, int y, int heading, int length, int spread, int duration, int damage, int colour){
        type = 3;
        state = 1;
        this.x = MathTables.toFixed(x);
        this.y = MathTables.toFixed(y);
        this.heading = heading;
        this.length = length;
        this.spread = spread;
        // Counted down by update; the beam ends when it drops below zero.
        timer = duration;
        this.damage = damage;
        this.colour = colour;
        radius = 0;
    }

    public int getX(){return MathTables.fromFixed(x);}
    public int getY(){return MathTables.fromFixed(y);}

    /** True on the one frame a bomb goes off. */
    public boolean isExploding(){return state == 2 && timer == 0;}

    /**
     * True when the point px, py (pixels) is touched: within 8 px of a bullet or shell, or inside
     * a beam's cone. Bombs never touch the player.
     */
    public boolean touches(int px, int py){
        if(type == 3 && state == 1){
            int ddx = px - getX();
            int ddy = py - getY();
            if(Geometry.distance(ddx, ddy) > length) return false;
            // heading is whole degrees and the bearing fixed, hence the toFixed.
            int diff = Geometry.angleDifference(Geometry.bearing(ddx, ddy), MathTables.toFixed(heading));
            // Inside when within half the spread to either side of the axis.
            return Math.abs(diff) <= MathTables.toFixed(spread) / 2;
        }
        // Only a flying bullet or shell touches, and only within 8 px.
        return state == 0 && type != 1 && Geometry.distance(px - getX(), py - getY()) <= 8;
    }

    public void update(int frame, GameCanvas2 game){
        this.frame = frame;
        if(state == 1){
            if(--timer < 0) state = -1;
            return;
        }
        if(state == 2){
            // Timer runs 1..blastFrames, phase 0..4, so isExploding holds only between the update
            // that lands the bomb and the next.
            if(++timer > blastFrames) state = -1;
            return;
        }
        if(state != 0) return;
        // A range of at most one step, 0 included, ends on the first update.
        boolean end = left <= step;
        if(end){
            // the last step lands exactly on the end of the range
            x += MathTables.fromFixed(AngleTables.cosine(heading) * left);
            y += MathTables.fromFixed(SinkTable.getValue(heading) * left);
        } else {
            x += dx;
            y += dy;
            left -= step;
        }
        int px = getX();
        int py = getY();
        // A 3 x 3 px box around the new point; a blocked shot ends there and a bomb explodes where
        // it stopped.
        if(game.isBlocked(px - 1, py - 1, px + 1, py + 1)) end = true;
        if(end){
            if(type == 1){
                state = 2;
                timer = 0;
            } else state = -1;
        }
    }

    public void paint(Graphics g){
        int px = getX();
        int py = getY();
        switch(state){
            case 0:
                if(type == 1) SpriteRenderer.drawBomb(g, frame, px, py, 3, 0xff0000);
                else SpriteRenderer.drawBomb(g, frame, px, py, type == 2 ? 3 : 2, type == 2 ? 0xff8000 : 0xffff00);
            break;
            case 1: SpriteRenderer.drawBeam(g, px, py, length, colour, heading, spread); break;
            // radius / 2 matches the 16 px the blast reaches.
            case 2: SpriteRenderer.drawExplosion(g, timer * 4 / blastFrames, px, py, radius / 2); break;
        }
    }
}
