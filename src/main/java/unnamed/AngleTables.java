/*
 * Reads two integer tables from class-path resources and looks up cosine values by whole degree.
 * Each resource holds a big-endian count followed by that many ints. load must finish before
 * cosine or cosineFromRaw is called, and the loaded flag stops later calls from reading again.
 */
package unnamed;

import attackchopper.Startup;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AngleTables
{
  private static boolean loaded = false;
  
  public static String cosTablePath = "/cosk.dat";
  public static String acosTablePath = "/acosk.dat";
  public static int[] cosTable;
  public static int[] acosTable;
  
  public static boolean isLoaded() {
    return loaded;
  }
  
  public static void load() throws IOException {
    // loaded is set only after both tables are read, so a load that throws is tried again on the
    // next call.
    if (loaded) return;
    InputStream cosIn = Startup.instance.getClass().getResourceAsStream(cosTablePath);
    DataInputStream cosStream = new DataInputStream(cosIn);
    // The first int of each resource is its entry count, and the array is sized from it before the
    // entries are read.
    cosTable = new int[cosStream.readInt()];
    int i = 0;
    while (i < cosTable.length) {
      cosTable[i] = cosStream.readInt();
      i++;
    }
    cosStream.close();
    InputStream acosIn = Startup.instance.getClass().getResourceAsStream(acosTablePath);
    DataInputStream acosStream = new DataInputStream(acosIn);
    acosTable = new int[acosStream.readInt()];
    i = 0;
    while (i < acosTable.length) {
      acosTable[i] = acosStream.readInt();
      i++;
    }
    acosStream.close();
    loaded = true;
  }
  
  private static int normalizeDegrees(int raw) {
    // Java's % keeps the sign of the dividend, so -30 gives -30 here and 330 after the add, while
    // 725 gives 5; lookups therefore index 0 to 359.
    raw %= 360;
    if (raw < 0) {
      raw += 360;
    }
    return raw;
  }
  
  public static int cosine(int degrees) {
    return cosTable[normalizeDegrees(degrees)];
  }
  
  public static int cosineFromRaw(int raw) {
    // The raw value goes through MathTables.fromFixedRounded to whole degrees before it is wrapped
    // and looked up.
    return cosTable[normalizeDegrees(MathTables.fromFixedRounded(raw))];
  }
}
