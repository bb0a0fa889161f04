/*
 * Angle and distance helpers for the fixed-point values that MathTables.toFixed produces. bearing
 * turns a vector into an angle in [0, angle360) by looking up a scaled tangent in TankTable.
 * wrapSigned and angleDifference fold angles into a signed half-turn range. distance uses a
 * table-driven integer square root. dodgeAngle and aimCorrection combine these: each finds two
 * bounding directions and returns either 0 or the smaller signed turn from the heading to one of
 * them.
 */
package unnamed;

public final class Geometry
{
  public static int angle90 = MathTables.toFixed(90);
  public static int angle180 = MathTables.toFixed(180);
  public static int angle270 = MathTables.toFixed(270);
  public static int angle360 = MathTables.toFixed(360);
  public static int angleMinus180 = MathTables.toFixed(-180);
  /**
   * Entry i is 1000 times the square root of i, so entry 2 is 1414 and entry 100 is 10000.
   */
  public static int[] sqrtTable = { 0, 1000, 1414, 1732, 2000, 2236, 2449, 2645, 2828, 3000, 3162, 3316, 3464, 3605, 3741, 3872, 4000, 4123, 4242, 4358, 4472, 4582, 4690, 4795, 
    4898, 5000, 5099, 5196, 5291, 5385, 5477, 5567, 5656, 5744, 5830, 5916, 6000, 6082, 6164, 6244, 6324, 6403, 6480, 6557, 
    6633, 6708, 6782, 6855, 6928, 7000, 7071, 7141, 7211, 7280, 7348, 7416, 7483, 7549, 7615, 7681, 7745, 7810, 7874, 7937, 
    8000, 8062, 8124, 8185, 8246, 8306, 8366, 8426, 8485, 8544, 8602, 8660, 8717, 8774, 8831, 8888, 8944, 9000, 9055, 9110, 
    9165, 9219, 9273, 9327, 9380, 9433, 9486, 9539, 9591, 9643, 9695, 9746, 9797, 9848, 9899, 9949, 10000 };
  /**
   * Entry i is 1000 times the square root of 10·i, so entry 1 is 3162 (√10) and entry 100 is 31622
   * (√1000).
   */
  public static int[] sqrtTenTable = { 0, 3162, 4472, 5477, 6324, 7071, 7745, 8366, 8944, 9486, 10000, 10488, 10954, 11401, 11832, 12247, 12649, 13038, 13416, 13784, 
    14142, 14491, 14832, 15165, 15491, 15811, 16124, 16431, 16733, 17029, 17320, 17606, 17888, 18165, 18439, 18708, 18973, 19235, 
    19493, 19748, 20000, 20248, 20493, 20736, 20976, 21213, 21447, 21679, 21908, 22135, 22360, 22583, 22803, 23021, 23237, 23452, 
    23664, 23874, 24083, 24289, 24494, 24698, 24899, 25099, 25298, 25495, 25690, 25884, 26076, 26267, 26457, 26645, 26832, 27018, 
    27202, 27386, 27568, 27748, 27928, 28106, 28284, 28460, 28635, 28809, 28982, 29154, 29325, 29495, 29664, 29832, 30000, 30166, 
    30331, 30495, 30659, 30822, 30983, 31144, 31304, 31464, 31622 };
  
  /**
   * Vectors along an axis return exact constants. Any other vector gets a first-quadrant angle
   * from TankTable, which the quadrant step then moves into place.
   */
  public static int bearing(int dx, int dy)
  {
    if (dx == 0) {
      return dy == 0 ? 0 : dy > 0 ? angle90 : angle270;
    }
    if (dy == 0)
      return dx > 0 ? 0 : angle180;
    // The tangent is taken from absolute values in 1/1024 steps, so a 45° vector gives 1024.
    int tanVal = Math.abs(dy) * 1024 / Math.abs(dx);
    int bias;
    int sign;
    // With a table angle a: dx<0, dy>0 gives -(a-180) = 180-a; dx<0, dy<0 gives 180+a; dx>0, dy<0
    // gives -a, which the wrap below turns into 360-a. For a=45 these are 135, 225 and 315.
    if (dx < 0)
      if (dy >= 0) {
        bias = -angle180;
        sign = -1;
      } else {
        bias = angle180;
        sign = 1;
      }
    else if (dy < 0) {
      bias = 0;
      sign = -1;
    } else {
      bias = 0;
      sign = 1;
    }
    bias += TankTable.getValue(tanVal);
    bias *= sign;
    bias %= angle360;
    if (bias < 0)
      bias += angle360;
    // A result of exactly angle360 folds to 0, so the range stays [0, angle360).
    if (bias == angle360)
      bias = 0;
    return bias;
  }
  
  public static int distanceBetween(int x1, int y1, int x2, int y2)
  {
    return distance(x2 - x1, y2 - y1);
  }
  
  public static int distance(int dx, int dy) {
    return sqrt(dx * dx + dy * dy);
  }
  
  /**
   * Picks a decade of val and scales it into one of the two tables, truncating the result. For
   * example, 5000 reads sqrtTable[50]=7071 and divides by 100 to give 70, and 50000 reads
   * sqrtTenTable[50]=22360 and divides by 100 to give 223.
   */
  private static int sqrt(int val) {
    if (val <= 100)
      return sqrtTable[val] / 1000;
    if (val <= 1000)
      return sqrtTenTable[(val / 10)] / 1000;
    if (val <= 10000)
      return sqrtTable[(val / 100)] / 100;
    if (val <= 100000)
      return sqrtTenTable[(val / 1000)] / 100;
    if (val <= 1000000)
      return sqrtTable[(val / 10000)] / 10;
    if (val <= 10000000)
      return sqrtTenTable[(val / 100000)] / 10;
    if (val <= 100000000)
      return sqrtTable[(val / 1000000)];
    if (val <= 1000000000) {
      return sqrtTenTable[(val / 10000000)];
    }
    // Inputs above 10^9 get the fixed value 33000, just above √10^9 ≈ 31622.
    return 33000;
  }
  




  /**
   * Signed gap from targetB to sourceA after wrapping; for example, 10° and 350° give 20°.
   */
  public static int angleDifference(int sourceA, int targetB)
  {
    return wrapSigned(sourceA - targetB);
  }
  
  /**
   * Folds the angle into roughly [-angle180, angle180]; for example, 270° becomes -90° and -270°
   * becomes 90°.
   */
  private static int wrapSigned(int raw) {
    raw %= angle360;
    if (raw != 0) {
      if (raw > angle180)
        raw -= angle360;
      // wrap values below -180 degrees
      else if (raw < angleMinus180)
        raw += angle360;
    }
    return raw;
  }
  
  /**
   * Folds any angle into [0, angle360), so -90° becomes 270°.
   */
  public static int wrapDegrees(int raw)
  {
    raw = raw % angle360;
    if (raw < 0)
      raw += angle360;
    return raw;
  }
  


  /**
   * The rectangle edges arrive in plain units and are converted to fixed-point, while fromX, fromY
   * and heading are taken as already fixed.
   */
  public static int dodgeAngle(int heading, int fromX, int fromY, int rectLeft, int rectTop, int rectRight, int rectBottom)
  {
    rectLeft = MathTables.toFixed(rectLeft);
    rectRight = MathTables.toFixed(rectRight);
    rectTop = MathTables.toFixed(rectTop);
    rectBottom = MathTables.toFixed(rectBottom);
    int angleA = 0;
    int angleB = 0;
    // Each of the eight regions around the rectangle uses the two corners whose bearings frame it
    // as seen from the point. A corner region uses opposite corners, and a side region uses the
    // two ends of the facing edge.
    if (fromX < rectLeft) {
      if (fromY < rectTop) {
        angleA = bearing(rectRight - fromX, rectTop - fromY);
        angleB = bearing(rectLeft - fromX, rectBottom - fromY);
      }
      else if (fromY > rectBottom) {
        angleA = bearing(rectLeft - fromX, rectTop - fromY);
        angleB = bearing(rectRight - fromX, rectBottom - fromY);
      }
      else {
        angleA = bearing(rectLeft - fromX, rectTop - fromY);
        angleB = bearing(rectLeft - fromX, rectBottom - fromY);
      }
    } else if (fromX > rectRight) {
      if (fromY < rectTop) {
        angleA = bearing(rectLeft - fromX, rectTop - fromY);
        angleB = bearing(rectRight - fromX, rectBottom - fromY);
      }
      else if (fromY > rectBottom) {
        angleA = bearing(rectRight - fromX, rectTop - fromY);
        angleB = bearing(rectLeft - fromX, rectBottom - fromY);
      }
      else {
        angleA = bearing(rectRight - fromX, rectTop - fromY);
        angleB = bearing(rectRight - fromX, rectBottom - fromY);
      }
    }
    else if (fromY < rectTop) {
      angleA = bearing(rectLeft - fromX, rectTop - fromY);
      angleB = bearing(rectRight - fromX, rectTop - fromY);
    }
    else if (fromY > rectBottom) {
      angleA = bearing(rectLeft - fromX, rectBottom - fromY);
      angleB = bearing(rectRight - fromX, rectBottom - fromY);
    } else {
      // A point inside or on the rectangle returns 0.
      return 0;
    }
    int diffA = wrapSigned(angleA - heading);
    int diffB = wrapSigned(angleB - heading);
    // The heading lies between the two bounding directions, and so points at the rectangle, when
    // the two gaps add up to the span between them. The extra 1000 is a tolerance, in fixed angle
    // units, for rounding.
    if (Math.abs(diffA) + Math.abs(diffB) > Math.abs(angleDifference(angleA, angleB)) + 1000) {
      return 0;
    }
    // The heading points into the rectangle, so this returns the signed turn to the nearer edge
    // direction; gaps of -5° and +30° give -5°.
    return Math.abs(diffA) < Math.abs(diffB) ? diffA : diffB;
  }
  

  /**
   * originX and originY are fixed-point and are converted to plain units to match the target.
   * spreadAngle is first compared as a distance, then replaced by the half-width angle. This
   * returns 0 while the heading stays inside the wedge around the target, which is the reverse of
   * dodgeAngle.
   */
  public static int aimCorrection(int heading, int originX, int originY, int targetX, int targetY, int spreadAngle)
  {
    originX = MathTables.fromFixed(originX);
    originY = MathTables.fromFixed(originY);
    int dist = distance(targetX - originX, targetY - originY);
    // For a non-negative spreadAngle this also catches a dist of 0 before the division below.
    if (dist <= spreadAngle)
      return 0;
    int sineVal = MathTables.toFixedScaled(spreadAngle);
    spreadAngle = sineVal / MathTables.toFixed(dist);
    // The ratio of spreadAngle to dist is turned into the half-width angle of the wedge by
    // SinkTable.getAltValue.
    spreadAngle = SinkTable.getAltValue(spreadAngle);
    int fwdAngle = bearing(MathTables.toFixed(targetX - originX), MathTables.toFixed(targetY - originY));
    int angleA = wrapSigned(fwdAngle + spreadAngle);
    int angleB = wrapSigned(fwdAngle - spreadAngle);
    // diffA is measured to angleB and diffB to angleA; the sum test and the choice below are
    // symmetric, so the pairing does not change the result.
    int diffA = wrapSigned(angleB - heading);
    int diffB = wrapSigned(angleA - heading);
    if (Math.abs(diffA) + Math.abs(diffB) <= Math.abs(angleDifference(angleA, angleB)) + 1000) {
      return 0;
    }
    return Math.abs(diffA) < Math.abs(diffB) ? diffA : diffB;
  }
}
