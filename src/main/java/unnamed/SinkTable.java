/*
 * Loads two int tables from resources once per run, each a count followed by that many ints.
 * getValue() wraps an angle into 0 to 359 before indexing sinkValues, getScaledValue() first
 * converts it with MathTables.fromFixedRounded(), and getAltValue() indexes altSinkValues
 * directly.
 */
package unnamed;

import attackchopper.Startup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class SinkTable {
    private static boolean loaded = false;
    public static String sinkPath = "/sink.dat";
    public static String altSinkPath = "/asink.dat";
    public static int[] sinkValues;
    public static int[] altSinkValues;
    
    public static boolean isLoaded(){return loaded;}
    
    public static void load() throws IOException{
        if(loaded == true) return;
        InputStream is = Startup.instance.getClass().getResourceAsStream(sinkPath);
        DataInputStream dis = new DataInputStream(is);
        int len = dis.readInt();
        sinkValues = new int[len];
        for(int i=0;i<len;i++) sinkValues[i] = dis.readInt();
        dis.close();
        InputStream is2 = Startup.instance.getClass().getResourceAsStream(altSinkPath);
        DataInputStream dis2 = new DataInputStream(is2);
        int len2 = dis2.readInt();
        altSinkValues = new int[len2];
        for(int i=0;i<len2;i++) altSinkValues[i] = dis2.readInt();
        dis2.close();
        // Set only after both tables are read, so a load that throws is tried again on the next
        // call.
        loaded = true;
    }
    
    /**
     * For example, -30 becomes 330 and 725 becomes 5, so sinkValues needs at least 360 entries.
     */
    private static int normalizeAngle(int angle){
        angle %= 360;
        if(angle < 0) angle = 360+angle;
        return angle;
    }
    
    private static int toIndex(int angle){
        return angle;
    }
    
    public static int getValue(int angle){
        return sinkValues[normalizeAngle(angle)];
    }
    
    public static int getScaledValue(int angle){
        return sinkValues[normalizeAngle(MathTables.fromFixedRounded(angle))];
    }
    
    public static int getAltValue(int index){
        return altSinkValues[toIndex(index)];
    }
}
