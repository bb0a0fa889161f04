package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The units on the map: a static pool of cells by id, made by the tiles. Types: 1 gun turret,
 * 2 tank, 3 laser turret, 4 big tank, 5 truck, 6 depot, 7 radar dish, 15 help marker. Every unit but
 * the help marker is hostile and a target; strengths[id] is its remaining strength. Armed units turn
 * to the player and fire at him while he is in range and inside radar heat.
 */
public final class Cell {
    public static final int RADAR = 7;
    public static final int MARKER = 15;
    private static final int MAX = 256;
    // per type 0..7: strength (a bomb takes 4), range px, turn deg/s, reload in tenths of a second
    private static final int[] STRENGTH = {0, 3, 4, 3, 8, 2, 3, 6};
    private static final int[] RANGE = {0, 100, 110, 110, 120, 0, 0, 0};
    private static final int[] TURN = {0, 120, 60, 40, 45, 0, 0, 90};
    private static final int[] RELOAD = {0, 20, 40, 40, 40, 0, 0, 0};
    private static final int[] BARREL = {0, 10, 10, 12, 14, 0, 0, 0};

    public static int[] strengths;
    /**
     * Parallel arrays indexed by cell id; only ids below count are live.
     */
    private static int[] types, xs, ys, baseX, angles, reloads, dead;
    private static boolean[] shown;
    private static int count = 0;
    private static int fps = 30;
    private static int tick = 0;
    private static boolean loaded = false;

    public static void load(){
        // The arrays are made once and kept for every later mission.
        if(loaded) return;
        strengths = new int[MAX];
        types = new int[MAX];
        xs = new int[MAX];
        ys = new int[MAX];
        baseX = new int[MAX];
        angles = new int[MAX];
        reloads = new int[MAX];
        dead = new int[MAX];
        shown = new boolean[MAX];
        loaded = true;
    }

    public static boolean isLoaded(){return loaded;}

    /** Frees every cell (a new mission). */
    public static void reset(){
        // The arrays are not cleared: create overwrites every field of the id it hands out.
        count = 0;
    }

    /** s: frames per second, fixed. */
    public static void setScale(int s){
        // Kept at least 1 because the turn steps divide by it; s = 30 << 10 gives 30.
        fps = Math.max(1, MathTables.fromFixed(s));
    }

    /** Makes a unit of the type at pixel x, y and returns its id, or -1 when the pool is full. */
    public static int create(int type, int x, int y){
        // Callers must check for -1; ids are handed out in order and are not reused before reset.
        if(count >= MAX) return -1;
        int id = count++;
        types[id] = type;
        xs[id] = x;
        ys[id] = y;
        baseX[id] = x;
        // start facing the map's centre, reloads out of step
        angles[id] = Geometry.bearing(378 - x, 378 - y);
        // STRENGTH covers types 0..7 only, so the marker, type 15, is given 1 here.
        strengths[id] = type == MARKER ? 1 : STRENGTH[type];
        reloads[id] = id % 10;
        dead[id] = 0;
        shown[id] = false;
        return id;
    }

    public static int type(int id){return types[id];}
    public static int health(int id){return strengths[id];}
    public static boolean isHostile(int id){return types[id] != MARKER && dead[id] == 0;}
    public static int getX(int id){return xs[id];}
    public static int getY(int id){return ys[id];}
    public static int drawX(int id){return xs[id];}
    public static int drawY(int id){return ys[id];}

    /** A player's effect lowers the unit's strength by its damage, at least 1. */
    public static void hit(Effect e, int id){
        // Strength may fall below zero; the unit is destroyed on its next update.
        if(types[id] == MARKER || dead[id] > 0) return;
        // An effect with no or negative damage still takes 1.
        strengths[id] -= Math.max(1, e.damage);
    }

    /** One frame of the unit: help, destruction, moving, aiming and firing. */
    public static void update(int id, int frame, GameCanvas2 game){
        // Kept for paint, which has no frame of its own.
        tick = frame;
        int type = types[id];
        int x = xs[id];
        int y = ys[id];
        Cursor p = GameCanvas2.player;
        int px = p.getX();
        int py = p.getY();
        if(type == MARKER){
            // flying onto a marker opens its help, once
            if(!shown[id] && !p.demoMode && p.health > 0 && Geometry.distance(px - x, py - y) <= 20){
                shown[id] = true;
                game.showHelp(id);
            }
            return;
        }
        if(dead[id] > 0){
            // Counts from 1 to fps + 1 and stops there; paint shows the explosion while it is at
            // most fps, about one second.
            if(dead[id] <= fps) dead[id]++;
            return;
        }
        // Destruction runs once: dead units return above before reaching this check.
        if(strengths[id] <= 0){
            destroy(id, game);
            return;
        }
        if(type == RADAR){
            // At 30 fps the dish turns 90 * 1024 / 30 = 3072 fixed, 3 degrees, a frame.
            angles[id] = Geometry.wrapDegrees(angles[id] + MathTables.toFixed(TURN[type]) / fps);
            return;
        }
        if(type == 5){
            // a truck drives back and forth across its spot
            angles[id] = Geometry.wrapDegrees(angles[id] + MathTables.toFixed(40) / fps);
            // x is rebuilt from baseX every frame, so the swing never drifts; y stays put. At 40
            // degrees a second a full cycle takes 9 seconds.
            xs[id] = baseX[id] + MathTables.fromFixed(12 * AngleTables.cosineFromRaw(angles[id]));
            return;
        }
        // The depot ends here: it neither aims nor fires.
        if(RANGE[type] == 0) return;
        // Reload counts down even while the player is away, so the unit is ready when he comes.
        if(reloads[id] > 0) reloads[id]--;
        // Out of heat, dead or in demo, the unit keeps its last aim.
        if(p.demoMode || p.health <= 0 || game.heatAt(px, py) <= 0) return;
        int range = RANGE[type];
        if(Geometry.distance(px - x, py - y) > range) return;
        // turn towards the player
        int diff = Geometry.angleDifference(Geometry.bearing(px - x, py - y), angles[id]);
        // diff is the signed turn still needed; the step for a gun turret at 30 fps is 120 * 1024
        // / 30 = 4096, 4 degrees a frame.
        int step = MathTables.toFixed(TURN[type]) / fps;
        if(Math.abs(diff) <= step) angles[id] += diff;
        else angles[id] += diff > 0 ? step : -step;
        angles[id] = Geometry.wrapDegrees(angles[id]);
        // fires once it aims within 3 degrees of him
        if(reloads[id] > 0 || Math.abs(diff) - step > MathTables.toFixed(3)) return;
        // Reached only when reloaded and, since diff was taken before this frame's turn, with at
        // most 3 degrees of aim left. Reload is in tenths: a gun turret's 20 gives 60 frames at 30
        // fps.
        reloads[id] = RELOAD[type] * fps / 10;
        int deg = MathTables.fromFixedRounded(angles[id]);
        // The shot starts at the barrel's tip, BARREL px out along the aim.
        int bx = x + MathTables.fromFixed(BARREL[type] * AngleTables.cosine(deg));
        int by = y + MathTables.fromFixed(BARREL[type] * SinkTable.getValue(deg));
        // The beam lasts fps / 2 frames, at least 2, and takes 24 / fps a frame, at least 1. Guns
        // fire bullets (0), tanks shells (2); those fly 20 px beyond the range.
        if(type == 3)
            // a beam of half a second, roughly 12 health in all
            game.addShapedEffect(true, bx, by, deg, range, 6, Math.max(2, fps / 2), Math.max(1, 24 / fps), 0xff3030, 0);
        else
            game.addEffect(true, type == 1 ? 0 : 2, bx, by, deg, range + 20);
    }

    /** Explosion, counters and heat; the unit stays as remains. */
    private static void destroy(int id, GameCanvas2 game){
        int x = xs[id];
        int y = ys[id];
        // From now on isHostile is false and hit does nothing.
        dead[id] = 1;
        // One target fewer, counted once per unit.
        game.map.decrementCounter(1);
        if(types[id] == RADAR) game.removeHeat(x, y);
        game.addObject(types[id] == RADAR || types[id] == 4 ? 8 : 7, x, y, 0);
        // Four kind-6 objects at the corners of a 12 px square, numbered 1 to 4 in the last
        // argument.
        for(int k = 0; k < 4; k++)
            game.addObject(6, x + (k % 2 == 0 ? -6 : 6), y + (k < 2 ? -6 : 6), k + 1);
    }

    public static void paint(Graphics g, int id){
        int x = xs[id];
        int y = ys[id];
        int a = MathTables.fromFixedRounded(angles[id]);
        int type = types[id];
        if(dead[id] > 0){
            if(type == RADAR || type == 6) SpriteRenderer.drawCrater(g, tick, x, y, 20);
            else if(type == 1 || type == 3) SpriteRenderer.drawRubble(g, tick, x, y, 16);
            else SpriteRenderer.drawWreckage(g, tick, x, y, type == 4 ? 22 : 14);
            // Phase dead * 4 / fps runs 0..4 over the first second, ending in the smoke ring.
            if(dead[id] <= fps) SpriteRenderer.drawExplosion(g, dead[id] * 4 / fps, x, y, 12);
            return;
        }
        switch(type){
            case 1: SpriteRenderer.drawTurret(g, x, y, a, 7, 4, 10, 2, 0, -1, 0); break;
            case 2:
                SpriteRenderer.drawTank(g, x, y, 16, -1);
                SpriteRenderer.drawTurret(g, x, y, a, 0, 4, 10, 2, 0, -1, 0);
                break;
            case 3: SpriteRenderer.drawTurret(g, x, y, a, 7, 4, 12, 2, 0, -1, 1); break;
            case 4:
                SpriteRenderer.drawTank(g, x, y, 22, 0x505a40);
                SpriteRenderer.drawTurret(g, x, y, a, 0, 6, 14, 3, 0, 0x505a40, 0);
                break;
            case 5: SpriteRenderer.drawTank(g, x, y, 12, 0x8a7040); break;
            case 6: SpriteRenderer.drawTurret(g, x, y, 0, 9, 6, 0, 0, 0, 0xa0a088, 0); break;
            case RADAR: SpriteRenderer.drawTurret(g, x, y, a, 8, 7, 0, 0, 100, -1, 2); break;
            // Radius 8 to 11, changing every 3 frames, yellow until read, then white.
            default:
                // the help marker pulses until it has been read
                SpriteRenderer.drawBlast(g, x, y, 8 + (shown[id] ? 0 : tick / 3 % 4), shown[id] ? 0xffffff : 0xffff00);
        }
    }
}
