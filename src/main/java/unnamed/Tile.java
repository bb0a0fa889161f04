package unnamed;

import javax.microedition.lcdui.Graphics;

// SKELETON: signatures only, to be written.
public final class Tile {
    public int x, y, type, color, pendingHeat, featureCount;
    public Tile(int x, int y){this.x = x; this.y = y;}
    public static int create(int type, boolean b, int c, int d, int e, int f){return 0;}
    public static int createObject(int a, int b, int c, int d, int e, int f){return 0;}
    public void update(int tag, int contents, int x, int y, int colour, int frame){}
    public int heatValue(){return 0;}
    public int featureType(int i){return 0;}
    public int featureX(int i){return 0;}
    public int featureY(int i){return 0;}
    public int featureWidth(int i){return 0;}
    public int featureHeight(int i){return 0;}
    public int getCells(int[] out){return 0;}
    public int cellsInRect(int[] out, int l, int t, int r, int b){return 0;}
    public int cellsInRadius(int[] out, int x, int y, int r){return 0;}
    public void update(int frame, GameCanvas2 game){}
    public void paint(Graphics g){}
    public boolean blocks(int l, int t, int r, int b){return false;}
}
