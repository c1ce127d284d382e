/*
 * Wraps one shared java.util.Random that serves ranged floats, ranged ints and coin flips.
 */
package valrarix._engine30;

import java.util.Random;

/**
 * The engine's one random source.
 */
public class GlobalRand {
  private static final Random random = new Random();

  /** Makes points, e.g. spawn positions inside a shape. */
  public interface Domain {
    void generate(Vector3 out);
  }

  /** A float from min (included) up to max. */
  public static float floatRange(float min, float max) {
    // nextFloat lies in [0, 1), so floatRange(2, 5) gives values from 2 up to but not including 5.
    return min + random.nextFloat() * (max - min);
  }

  /** An int from min (included) up to max (excluded), so intRange(0, list.size()) is an index. */
  public static int intRange(int min, int max) {
    // max must be greater than min, because nextInt throws IllegalArgumentException for a bound of
    // zero or less. A span wider than Integer.MAX_VALUE overflows into such a bound.
    return min + random.nextInt(max - min);
  }

  public static boolean flipCoin() {
    return random.nextBoolean();
  }
}
