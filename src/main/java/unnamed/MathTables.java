package unnamed;

/**
 * Fixed-point helpers. A fixed value is the whole value times 1024.
 */
public final class MathTables {
    public static int toFixed(int v){
        return v << 10;
    }
    
    public static int fromFixed(int v){
        // The arithmetic shift rounds down, also for negatives: -1 gives -1.
        return v >> 10;
    }
    
    public static int fromFixedRounded(int v){
        // Halves round up: 1536 (1.5) gives 2, -512 gives 0.
        return (v + 512) >> 10;
    }
    
    /**
     * Rounds to the nearest whole unit and keeps the result fixed. For example, 30.6 fixed (31334)
     * gives 31 fixed (31744).
     */
    public static int round(int v){
        return fromFixedRounded(v) << 10;
    }
    
    public static int toFixedScaled(int v){
        return v << 20;
    }
}
