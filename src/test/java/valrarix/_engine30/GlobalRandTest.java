/*
 * Checks that intRange gives min inclusive and max exclusive, and that floatRange stays in [min,
 * max). 2000 draws over three values are expected to hit each of them.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GlobalRandTest {
  @Test public void rangesStayInsideAndIntRangeExcludesItsTop() {
    boolean[] seen = new boolean[3];
    for (int i = 0; i < 2000; i++) {
      int n = GlobalRand.intRange(0, 3);
      assertTrue(n >= 0 && n < 3);
      seen[n] = true;
      float f = GlobalRand.floatRange(-1.5f, 2.5f);
      assertTrue(f >= -1.5f && f < 2.5f);
    }
    assertTrue(seen[0] && seen[1] && seen[2]);
    // A range one wide can only yield its lower end.
    assertEquals(5, GlobalRand.intRange(5, 6));
  }
}
