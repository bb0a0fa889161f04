package unnamed;

// SKELETON: signatures only, to be written.
public final class Cell {
    public static int[] timers;
    public static void load(){}
    public static boolean isLoaded(){return false;}
    public static void reset(){}
    public static void setScale(int s){}
    public static int type(int id){return 0;}
    public static int health(int id){return 0;}
    public static boolean isHostile(int id){return false;}
    public static int getX(int id){return 0;}
    public static int getY(int id){return 0;}
    public static int drawX(int id){return 0;}
    public static int drawY(int id){return 0;}
    public static void hit(Effect e, int id){}
}
