package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One 84 x 84 square of the map: its ground, up to three features (GameObjects from the pool) and
 * up to five units (Cell ids). Two ints describe it, made by create and createObject. Spots are a
 * 3 x 3 grid of 28-pixel squares numbered 0..8 row by row; units use the eight spots around the
 * centre (0..7, the centre left out), which is kept for a radar or a help marker.
 */
public final class Tile {
    /**
     * Tile type for ground off the map: it is painted with SpriteRenderer.fillArea, never with
     * features or units, and it blocks every box.
     */
    public static final int OUTSIDE = 98;
    // feature codes 1..7: tree, bush, water, building, wall block, rock, big tree
    private static final int[] KINDS = {-1, 1, 0, 2, 16, 5, 9, 1};

    /**
     * pendingHeat counts the radar this tile holds (0 or 1), reset on each rebuild.
     */
    public int x, y, type, color, pendingHeat, featureCount;
    /**
     * Three slots, the most createObject can pack.
     */
    private int[] features = new int[3];
    /**
     * Five slots: the radar plus the four units create can pack.
     */
    private int[] cells = new int[5];
    private int cellCount = 0;

    public Tile(int x, int y){this.x = x; this.y = y;}

    /**
     * The first int of a tile: ground type (0 plain, 1 darker, 2 lighter, 98 outside), a radar at
     * the centre, and four units, each kind * 8 + spot (kinds 1 gun, 2 tank, 3 laser, 4 big tank,
     * 5 truck, 6 depot, 7 help marker at the centre; 0 none).
     */
    public static int create(int type, boolean radar, int unit1, int unit2, int unit3, int unit4){
        // Bits 0-6 type, bit 7 radar, then four 6-bit units at bits 8, 14, 20 and 26. E.g. type 1,
        // a radar and a tank on spot 3 (2 * 8 + 3 = 19) give 1 | 128 | 19 << 8 = 4993. The fourth
        // unit reaches bit 31, so the result can be negative.
        return (type & 127) | (radar ? 128 : 0) | (unit1 & 63) << 8 | (unit2 & 63) << 14 | (unit3 & 63) << 20 | (unit4 & 63) << 26;
    }

    /** The second int: three features as (code, spot) pairs; code 0 is none, a wall fills the tile. */
    public static int createObject(int code1, int spot1, int code2, int spot2, int code3, int spot3){
        // Each feature takes 7 bits, code << 4 | spot, at bits 0, 7 and 14. E.g. a building (code
        // 4) on spot 2 packs to 66.
        return ((code1 & 7) << 4 | (spot1 & 15)) | ((code2 & 7) << 4 | (spot2 & 15)) << 7 | ((code3 & 7) << 4 | (spot3 & 15)) << 14;
    }

    /** Rebuilds the tile from its two ints at pixel x, y on ground of the given colour. */
    public void update(int tag, int contents, int x, int y, int colour, int frame){
        this.x = x;
        this.y = y;
        type = tag & 127;
        // Types 1 and 2 shade the given colour by 7 and 9; any other type keeps it.
        color = type == 1 ? SpriteRenderer.shade(colour, 7) : type == 2 ? SpriteRenderer.shade(colour, 9) : colour;
        pendingHeat = 0;
        featureCount = 0;
        // All counts start at zero, so a reused tile drops what it held before.
        cellCount = 0;
        if((tag & 128) != 0){
            addCell(Cell.RADAR, x + 42, y + 42);
            pendingHeat++;
        }
        for(int i = 0; i < 4; i++){
            // The unsigned shift keeps the sign bit set by the fourth unit out of the 6-bit field.
            int u = (tag >>> (8 + 6 * i)) & 63;
            int kind = u >> 3;
            int spot = u & 7;
            // Unit spots 0..7 skip the centre: 4..7 become 5..8. E.g. spot 4 is square 5, centred
            // at x + 70, y + 42.
            if(spot >= 4) spot++;
            // A help marker always sits at the centre, whatever its spot.
            if(kind == 7) addCell(Cell.MARKER, x + 42, y + 42);
            else if(kind > 0) addCell(kind, x + 14 + spot % 3 * 28, y + 14 + spot / 3 * 28);
        }
        for(int i = 0; i < 3; i++){
            int f = (contents >>> (7 * i)) & 127;
            int code = f >> 4;
            int spot = f & 15;
            if(code == 0) continue;
            int id = GameObject.allocate();
            // When the pool is full the remaining features are dropped. The ones already taken
            // stay.
            if(id < 0) return;
            GameObject o = GameObject.getObject(id);
            int kind = KINDS[code];
            // A wall block is placed at the tile's corner. A building is placed at its square's
            // corner. Other features are centred in their square, and a rock picks one of six
            // looks (type 9..14) from its spot.
            if(kind == 5) o.initialize(5, x, y);
            else if(kind == 16) o.initialize(16, x + spot % 3 * 28, y + spot / 3 * 28);
            else o.initialize(kind == 9 ? 9 + spot % 6 : kind, x + 14 + spot % 3 * 28, y + 14 + spot / 3 * 28);
            // The big tree shares the tree's kind and differs only by its width of 24.
            if(code == 7) o.width = 24;
            features[featureCount++] = id;
        }
    }

    private void addCell(int kind, int cx, int cy){
        int id = Cell.create(kind, cx, cy);
        // A unit whose Cell cannot be created is left out.
        if(id >= 0) cells[cellCount++] = id;
    }

    /** Its hostile units: the targets still to destroy. */
    public int targetCount(){
        int n = 0;
        for(int i = 0; i < cellCount; i++)
            if(Cell.isHostile(cells[i])) n++;
        return n;
    }

    private GameObject feature(int i){return GameObject.getObject(features[i]);}

    /**
     * Kinds 5 and 16 keep their top-left corner in x, y and have their own height. Every other
     * feature is a square of its width, centred on x, y.
     */
    private static boolean cornered(int kind){return kind == 5 || kind == 16;}

    public int featureType(int i){return feature(i).type;}

    /** Left edge, pixels. */
    public int featureX(int i){
        GameObject o = feature(i);
        // E.g. a centred feature of width 24 at x 56 has its left edge at 44.
        return cornered(o.type) ? o.x : o.x - o.width / 2;
    }

    /** Top edge, pixels. */
    public int featureY(int i){
        GameObject o = feature(i);
        return cornered(o.type) ? o.y : o.y - o.width / 2;
    }

    public int featureWidth(int i){return feature(i).width;}

    public int featureHeight(int i){
        GameObject o = feature(i);
        return cornered(o.type) ? o.height : o.width;
    }

    public int getCells(int[] out){
        // At most out.length ids are copied. The rest are left out without notice.
        int n = Math.min(cellCount, out.length);
        for(int i = 0; i < n; i++) out[i] = cells[i];
        return n;
    }

    /** Its cells whose place lies in the box (edges included). */
    public int cellsInRect(int[] out, int l, int t, int r, int b){
        int n = 0;
        // Stops once out is full, so later matches are lost.
        for(int i = 0; i < cellCount && n < out.length; i++){
            int cx = Cell.getX(cells[i]);
            int cy = Cell.getY(cells[i]);
            if(cx >= l && cx <= r && cy >= t && cy <= b) out[n++] = cells[i];
        }
        return n;
    }

    /**
     * Its cells within r pixels of x, y that still have strength (remains are left out, so they do
     * not fill a caller's short array).
     */
    public int cellsInRadius(int[] out, int x, int y, int r){
        int n = 0;
        for(int i = 0; i < cellCount && n < out.length; i++){
            int id = cells[i];
            if(Cell.health(id) > 0 && Geometry.distance(Cell.getX(id) - x, Cell.getY(id) - y) <= r) out[n++] = id;
        }
        return n;
    }

    public void update(int frame, GameCanvas2 game){
        for(int i = 0; i < cellCount; i++) Cell.update(cells[i], frame, game);
    }

    public void paint(Graphics g){
        // An outside tile is filled and nothing on it is drawn.
        if(type == OUTSIDE){
            SpriteRenderer.fillArea(g, x, y, 84, 84);
            return;
        }
        g.setColor(color);
        g.fillRect(x, y, 84, 84);
        // Features are drawn first so units appear over them.
        for(int i = 0; i < featureCount; i++) feature(i).draw(g);
        for(int i = 0; i < cellCount; i++) Cell.paint(g, cells[i]);
    }

    /** True for an outside tile, or a wall or building in the box. */
    public boolean blocks(int l, int t, int r, int b){
        if(type == OUTSIDE) return true;
        for(int i = 0; i < featureCount; i++){
            GameObject o = feature(i);
            // Only walls and buildings block; trees, bushes, water and rocks never do.
            if(cornered(o.type) && GameObject.overlaps((byte)o.type, (byte)o.width, (byte)o.height, o.x, o.y, l, t, r, b))
                return true;
        }
        return false;
    }
}
