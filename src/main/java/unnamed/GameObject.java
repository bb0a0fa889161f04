/*
 * Pooled scenery and effect objects: a fixed pool of 250 instances in which type -1 marks a free
 * slot. initPool() must run once first. allocate() then returns a free index, and the caller fills
 * that slot with initialize(), which sets size and lifetime by type. draw() picks a SpriteRenderer
 * call by the same type, and overlaps() tests an object's box against a rectangle without needing
 * an instance.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GameObject {
    public int x;
    public int y;
    
    public int type;
    public int animCounter;
    public int width;
    public int height;
    public int lifetime;
    public int delay = 0;
    
    private GameObject(int initialType, int _x, int _y){
        type = initialType;
        initialize(initialType,_x,_y);
    }
    private static GameObject[] pool;
    public static int allocIndex = 0;
    public static int highWater = 0;
    private static boolean poolReady = false;
    
    public static boolean isPoolReady(){return poolReady;}
    
    public static void initPool(){
        if(poolReady == true) return;
        pool = new GameObject[250];
        for(int i=0;i<pool.length;i++) pool[i] = new GameObject(-1,-1,-1);
        allocIndex = -1;
        poolReady = true;
    }
    
    /**
     * Scans forward from the slot after the last one handed out, wrapping to 0, and stops at the
     * first free slot or on getting back to allocIndex; if the stopping slot is in use it returns
     * -1. The slot stays free until the caller calls initialize() on it.
     */
    public static int allocate(){
        int slot = allocIndex + 1;
        boolean running;
        if(slot >= pool.length) running = false;
        else running = true;
        while(true){
            if(!running){ // wrap around to the start of the pool
                slot = 0;
                running = true;
            }
            if(pool[slot].type == -1 || slot == allocIndex) break;
            else{slot++; if(slot >= pool.length)running = false;}
        }
        // highWater keeps the largest index any scan stopped at, failed scans included.
        highWater = Math.max(highWater,slot);
        if(pool[slot].type != -1) return -1; // pool is full
        else{
            allocIndex = slot;
            return slot;
        }
    }
    
    public static void resetPool(){
        for(int i=0;i<pool.length;i++) pool[i] = new GameObject(-1,-1,-1);
        allocIndex = -1;
    }
    
    public static GameObject getObject(int index){
        return pool[index];
    }

    /**
     * Every field is reset first, so a reused slot keeps nothing from its last use; lifetime stays
     * -1 except for types 6 to 8, and types not listed keep a zero size.
     */
    public final void initialize(int kind, int x_, int y_){ // sets position + object params
        x = x_;
        y = y_;
        width = 0;
        height = 0;
        type = kind;
        animCounter = 0;
        lifetime = -1;
        delay = 0;
        switch(type){
            case 0:
            case 2:
                width = 28;
                height = 28;
            break;
            case 1:
                width = 15;
            break;
            case 5:
                width = 84;
                height = 84;
            break;
            case 6:
                width = 4;
                lifetime = 3 * GameCanvas2.getScaleUnit();
            break;
            case 7:
                width = 20;
                lifetime = 3 * GameCanvas2.getScaleUnit();
            break;
            case 8:
                width = 30;
                lifetime = 3 * GameCanvas2.getScaleUnit();
            break;
            case 9:
            case 12:
                width = 1;
            break;
            case 10:
            case 13:
                width = 2;
            break;
            case 11:
            case 14:
                width = 3;
            break;
            case 16:
            case 17:
                width = 28;
                height = 28;
            break;
        }
    }
    
    public final void tickAnimation(int ticks){
        // A delay of 2 holds the animation for two calls; the third call advances animCounter.
        if(delay > 0){
            delay--;
            return;
        }
        animCounter++;
    }
    
    public final void draw(Graphics g){
        // Types not listed here, including 9 to 14, fall through to drawRock.
        switch(type){
            case -1: return;
            case 0: SpriteRenderer.drawBush(g,x,y); break;
            case 1: SpriteRenderer.drawTree(g,x,y,width); break;
            case 2: SpriteRenderer.drawPond(g,x,y); break;
            case 5: case 17: SpriteRenderer.drawWall(g,x,y,width,height); break;
            case 6: case 7: case 8:
                if(animCounter > 0) SpriteRenderer.drawPuff(g,animCounter,x,y,width); break;
            case 16: SpriteRenderer.drawBuilding(g,x,y); break;
            default: SpriteRenderer.drawRock(g,x,y);
        }
    }
    
    /**
     * Types 5 and 16 take x, y as the top-left corner with width and height; every other type
     * takes x, y as the centre of a square of side width and ignores height. Edges that only touch
     * count as overlapping: type 0 with width 28 at (100,100) spans 86 to 114, so a rectangle
     * starting at x1 = 114 overlaps.
     */
    public static boolean overlaps(byte type, byte width, byte height, int x, int y, int x1, int y1, int x2, int y2){
        int left = 0;
        int h = 0;
        int w = 0;
        int right = 0;
        int top = 0;
        int bottom = 0;
        switch(type){
            case 5:
                    w = width;
                    h = height;
                    left = x;
                    top = y;
                    right = left + w;
                    bottom = top + h;
            break;
            case 16:
                    w = width;
                    h = height;
                    left = x;
                    top = y;
                    right = left + w;
                    bottom = top + h;
            break;
            default:
                    w = width;
                    h = width;
                    left = x - w/2;
                    right = x + w/2;
                    top = y - h/2;
                    bottom = y + h/2;
        }
        // then test all the conditions NOT colliding
            if(right < x1) return false;
            if(left > x2) return false;
            if(bottom < y1) return false;
            if(top > y2) return false;
            return true;
    }

}
