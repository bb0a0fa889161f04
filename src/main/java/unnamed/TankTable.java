/*
 * Loads two int tables from resources once per run, each a count followed by that many ints, and
 * answers getValue() from the second table.
 */
package unnamed;

import attackchopper.Startup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class TankTable {
    private static boolean loaded = false;
    public static String tankPath = "/tank.dat";
    public static String altTankPath = "/atank.dat";
    public static int[] tankValues;
    public static int[] altTankValues;
    
    public static boolean isLoaded(){return loaded;}
    
    public static void load() throws IOException{
        if(loaded == true) return;
        InputStream is = Startup.instance.getClass().getResourceAsStream(tankPath);
        DataInputStream dis = new DataInputStream(is);
        int len = dis.readInt();
        tankValues = new int[len];
        for(int i=0;i<len;i++) tankValues[i] = dis.readInt();
        dis.close();
        InputStream is2 = Startup.instance.getClass().getResourceAsStream(altTankPath);
        DataInputStream dis2 = new DataInputStream(is2);
        int len2 = dis2.readInt();
        altTankValues = new int[len2];
        for(int i=0;i<len2;i++) altTankValues[i] = dis2.readInt();
        dis2.close();
        // Set only after both tables are read, so a load that throws is tried again on the next
        // call.
        loaded = true;
    }
    
    private static int toIndex(int angle){
        return angle;
    }
    
    /**
     * A negative index gives the negation of the result for its absolute value. Indices 0 to 1024
     * read the table directly, so it needs 1025 entries; larger indices fold to 1024 or below,
     * with 1025 giving 1023.
     */
    public static int getValue(int index){
        if(index < 0){
            index = Math.abs(index);
            if(index > 1024){
                // Indices above 1024 are folded back through 1048576/index, which is 1024 squared.
                // For example, 2048 maps to 512, and the value is taken as angle90 (92160) minus the
                // table entry. Both branches read only altTankValues.
                int newIndex = 1048576/index;
                return -1*(Geometry.angle90-altTankValues[toIndex(newIndex)]);
            }else return -1*altTankValues[toIndex(index)];
        }else{
            if(index > 1024){
                int newIndex = 1048576/index;
                return Geometry.angle90-altTankValues[toIndex(newIndex)];
            }else return altTankValues[toIndex(index)];
        }
    }
}
