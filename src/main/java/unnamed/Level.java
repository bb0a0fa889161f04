/*
 * Holds the mission records read from one resource in a static table, and a fixed 9×9 grid of Tile
 * objects placed 84 pixels apart with a heat array beside it. loadLevelData and initGrid must run
 * before startMission, which resets every tile, then fills them from the chosen record and spreads
 * each tile's pendingHeat into the neighbouring heat cells. levelData, grid and heat are static
 * and shared by all instances, while counters, startCell and width belong to each instance. Pixel
 * queries divide by 84 to find a cell.
 */
package unnamed;

import attackchopper.Startup;

import java.io.DataInputStream;
import java.io.InputStream;

public final class Level
{
  /**
   * Names and descriptions alternate: entry 2·m is the name of mission m and entry 2·m+1 is its
   * description.
   */
  private static final String[] missionNames = { "Mission 0", "Tutorial", "Mission 1", "Fast attack", "Mission 2", "Sneak attack", "Mission 3", "Laser land", "Mission 4", "Just one dish", "Mission 5", "Supply raid", 
    "Mission 6", "Radar runner", "Mission 7", "Infiltrate", "Mission 8", "Assault", "Mission 9", "Enemy territory", "Mission 10", "Straight Forward" };
  






  /**
   * One int record per mission, filled by loadLevelData; levelCount needs it loaded first.
   */
  private static int[][] levelData = null;
  
  private static Tile[][] grid;
  /**
   * Heat is 10×10 against a 9×9 grid, so the block updates can reach index 9 without leaving the
   * array.
   */
  private static byte[][] heat;
  public int backgroundColor;
  public int[] startCell = { 1, 1 };
  public int width = 1;
  

  public int missionIndex = 0;
  private static boolean dataLoaded = false;
  private static boolean gridReady = false;
  
  /**
   * Four counters are cleared on each mission start, and index 1 collects the tiles' target
   * counts. savedCounters snapshots indices 0 and 1 for decrementCounter and copyCounters, and
   * leaves counters itself untouched.
   */
  public int[] counters;
  private int[] savedCounters = new int[2];
  
  public static int levelCount() {
    return levelData.length;
  }
  
  public Level() {
    counters = new int[4];
    for (int i = 0; i < counters.length; i++) counters[i] = 0;
  }
  
  public static boolean isDataLoaded() {
    return dataLoaded;
  }
  
  public static boolean isGridReady() { return gridReady; }
  
  public static void loadLevelData() {
    // If a read fails, the trace is printed and dataLoaded is still set, so levelData can be null
    // or hold null records.
    if ((levelData != null) || (dataLoaded))
    {
      dataLoaded = true;
      return;
    }
    try
    {
      InputStream in = Startup.instance.getClass().getResourceAsStream("/leveldata.dat");
      DataInputStream stream = new DataInputStream(in);
      // Resource layout: the level count, then for each level a record length followed by that
      // many ints.
      int totalLevels = stream.readInt();
      levelData = new int[totalLevels][];
      

      for (int level = 0; level < totalLevels; level++) {
        int recordCount = stream.readInt();
        levelData[level] = new int[recordCount];
        int i = 0;
        while (i < recordCount) {
          levelData[level][i] = stream.readInt();
          i++;
        }
      }
      stream.close();
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    dataLoaded = true;
  }
  
  public final void initGrid() {
    // The grid and gridReady are static, so the tiles are built once and reused by later instances.
    if (gridReady) return;
    grid = new Tile[9][9];
    heat = new byte[10][10];
    for (int row = 0; row < 9; row++) {
      for (int col = 0; col < 9; col++) {
        // Each tile sits 84 pixels from its neighbours, which matches the divisor in pixelToColumn
        // and pixelToRow.
        int posX = col * 84;
        int posY = row * 84;
        grid[row][col] = new Tile(posX, posY);
        heat[row][col] = 0;
      }
    }
    gridReady = true;
  }
  
  public final void startMission(int mission, int mode) throws Exception {
    GameObject.resetPool();
    Cell.reset();
    // A mission record has the width at index 0, then a (tag, type) pair for each tile, then the
    // start-tile slot, then the background colour last.
    int headerIndex = levelData[mission].length - 1;
    int gridWidth = levelData[mission][0];
    // A record of length L holds 2·w·r pair values plus width, start and colour, so L = 2wr + 3.
    // For w=9 and r=9, L is 165, headerIndex is 164, and (164-2)/9/2 gives 9 rows.
    int rows = (headerIndex - 2) / gridWidth / 2;
    int startIndex = levelData[mission][(headerIndex - 1)];
    backgroundColor = levelData[mission][headerIndex];
    width = gridWidth;
    

    // Every grid tile is first reset to an empty outside tile, so cells beyond the record's rows
    // and columns keep that state.
    for (int y = 0; y < grid.length; y++) {
      for (int x = 0; x < grid[y].length; x++) {
        heat[y][x] = 0;
        grid[y][x].update(Tile.create(Tile.OUTSIDE, false, 0, 0, 0, 0), Tile.createObject(0, 0, 0, 0, 0, 0), grid[y][x].x, grid[y][x].y, backgroundColor, mode);
      }
    }
    


    for (int i = 0; i < counters.length; i++) { counters[i] = 0;
    }
    
    int tileSlot = 1;
    int dataIdx = 1;
    for (int row = 0; row < rows; row++)
      for (int col = 0; col < gridWidth; col++) {
        // Pairs are read in row-major order, and dataIdx advances by two for each tile.
        int cellTag = levelData[mission][dataIdx];
        int objType = levelData[mission][(dataIdx + 1)];
        dataIdx += 2;
        grid[row][col].update(cellTag, objType, grid[row][col].x, grid[row][col].y, backgroundColor, mode);
        counters[1] += grid[row][col].targetCount();
        
        // A tile's pendingHeat is added to the 3×3 block of heat cells around it.
        if (grid[row][col].pendingHeat > 0)
          addHeat(row, col, grid[row][col].pendingHeat);
        // tileSlot counts from 1 in row-major order, matching tileNumber.
        if (startIndex == tileSlot) {
          startCell[0] = row;
          startCell[1] = col;
          System.err.flush();
        }
        tileSlot++;
      }
    missionIndex = mission;
    // The snapshot is taken after all tiles are read, so its index 1 is the mission's total target
    // count.
    savedCounters[0] = counters[0];
    savedCounters[1] = counters[1];
  }
  
  public final String missionName() {
    // The index is doubled because names and descriptions alternate in missionNames.
    return missionNames[(missionIndex * 2)];
  }
  
  public final String missionDescription() {
    return missionNames[(missionIndex * 2 + 1)];
  }
  
  /**
   * Fills outTiles with the tiles overlapping the pixel box and returns how many it wrote. Any
   * tiles beyond outTiles.length are dropped, and the unused slots are left null.
   */
  public final int collectTiles(Tile[] outTiles, int bboxMinX, int bboxMinY, int bboxMaxX, int bboxMaxY) {
    int count = 0;
    for (int z = 0; z < outTiles.length; z++) outTiles[z] = null;
    // Integer division maps pixels to cells, so an x range of 80 to 170 covers columns 0 to 2; the
    // ranges are then clamped to the grid.
    int left = pixelToColumn(bboxMinX);
    int right = pixelToColumn(bboxMaxX);
    int top = pixelToRow(bboxMinY);
    int bottom = pixelToRow(bboxMaxY);
    

    if (left <= 0) left = 0;
    if (top <= 0) top = 0;
    if (bottom >= grid.length) bottom = grid.length - 1;
    for (int cy = top; cy <= bottom; cy++) {
      Tile[] row = grid[cy];
      if (right >= row.length) right = row.length - 1;
      for (int cx = left; cx <= right;) {
        if (count < outTiles.length) {
          outTiles[count] = row[cx];
          count++;
        }
        cx++;
      }
    }
    
    return count;
  }
  

  private static int pixelToColumn(int pxX)
  {
    return pxX / 84;
  }
  
  private static int pixelToRow(int pxY)
  {
    return pxY / 84;
  }
  
  public final Tile tileAt(int row, int col)
  {
    return grid[row][col];
  }
  
  /**
   * Returns a 1-based row-major slot using the mission width. With width 9, pixel (100, 200) is
   * row 2, column 1, which gives slot 20, the same numbering startMission uses for startIndex.
   */
  public final int tileNumber(int pxX, int pxY)
  {
    int rowIdx = pixelToRow(pxY);
    int colIdx = pixelToColumn(pxX);
    rowIdx = rowIdx * width + colIdx;
    return rowIdx + 1;
  }
  
  public final Tile startTile()
  {
    return grid[startCell[0]][startCell[1]];
  }
  
  /**
   * Only the snapshot changes; counters keeps its values from the mission start.
   */
  public final void decrementCounter(int idx)
  {
    savedCounters[idx] -= 1;
  }
  
  public final void copyCounters(int[] dst) {
    dst[0] = savedCounters[0];
    dst[1] = savedCounters[1];
  }
  
  public final byte heatAt(int pxX, int pxY) {
    int rowIdx = pixelToRow(pxY);
    int colIdx = pixelToColumn(pxX);
    // Heat is indexed column first here, as in addHeat and removeHeat.
    return heat[colIdx][rowIdx];
  }
  
  private void addHeat(int row, int col, int amount) {
    int minRow = Math.max(row - 1, 0);
    int minCol = Math.max(col - 1, 0);
    // The upper bound 9 is the last heat index; lower bounds stop at 0.
    int maxRow = Math.min(9, row + 1);
    int maxCol = Math.min(9, col + 1);
    for (int r = minRow; r <= maxRow; r++)
      for (int c = minCol; c <= maxCol; c++) {
        // The byte cast wraps a sum past 127 into negative values.
        heat[c][r] = ((byte)(heat[c][r] + amount));
      }
  }
  
  /**
   * Subtracts one from each heat cell in the 3×3 block around the cell under the pixel, with the
   * same bounds as addHeat.
   */
  public final void removeHeat(int pxX, int pxY) {
    int rowIdx = pixelToRow(pxY);
    int colIdx = pixelToColumn(pxX);
    int minRow = Math.max(rowIdx - 1, 0);
    int minCol = Math.max(colIdx - 1, 0);
    int maxRow = Math.min(9, rowIdx + 1);
    int maxCol = Math.min(9, colIdx + 1);
    for (rowIdx = minRow; rowIdx <= maxRow; rowIdx++)
      for (colIdx = minCol; colIdx <= maxCol; colIdx++)
        heat[colIdx][rowIdx] = ((byte)(heat[colIdx][rowIdx] - 1));
  }
}
