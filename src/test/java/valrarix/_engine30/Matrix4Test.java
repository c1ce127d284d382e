/*
 * Checks Matrix4's lookAt, multiply and in-place invert by pushing points through the matrices
 * with vec4Multiply.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Matrix4Test {
  private static void assertPoint(float x, float y, float z, Matrix4 m, Vector4 p) {
    // Works on a copy so the caller's vector is untouched, and multiplies into the same vector to
    // exercise the aliased case.
    Vector4 out = new Vector4(p.x, p.y, p.z, p.a);
    m.vec4Multiply(out, out);
    assertEquals(x, out.x, 1e-4f);
    assertEquals(y, out.y, 1e-4f);
    assertEquals(z, out.z, 1e-4f);
  }

  @Test public void lookAtPutsTheEyeAtTheOriginLookingDownMinusZ() {
    Matrix4 view = new Matrix4();
    // The eye at (1,2,3) looks 10 units along +y to (1,12,3), with z up.
    view.lookAt(1, 2, 3, 1, 12, 3, 0, 0, 1);
    assertPoint(0, 0, 0, view, new Vector4(1, 2, 3, 1));
    // The target, 10 units ahead, lands at (0,0,−10), and one unit up from the eye becomes +y.
    assertPoint(0, 0, -10, view, new Vector4(1, 12, 3, 1));
    assertPoint(0, 1, 0, view, new Vector4(1, 2, 4, 1));
  }

  @Test public void multiplyAppliesTheRightMatrixFirstAndMayWriteAnInput() {
    Matrix4 move = new Matrix4();
    move.translate(5, 0, 0);
    Matrix4 turn = new Matrix4();
    turn.lookAt(0, 0, 0, 1, 0, 0, 0, 0, 1);
    Matrix4 product = new Matrix4();
    // product = move × turn. turn maps (1,0,0) to (0,0,−1), then move adds 5 to x, giving
    // (5,0,−1).
    Matrix4.matrixMultiply(product, move, turn);
    assertPoint(5, 0, -1, product, new Vector4(1, 0, 0, 1));
    // The output is also the left input, and the result must still match.
    Matrix4.matrixMultiply(move, move, turn);
    assertPoint(5, 0, -1, move, new Vector4(1, 0, 0, 1));
  }

  @Test public void invertUndoesTheMatrixInPlace() {
    Matrix4 m = new Matrix4();
    m.lookAt(3, -4, 2, 0, 1, 1, 0, 0, 1);
    m.translate(2, 7, -1);
    Vector4 moved = new Vector4(1, 2, 3, 1);
    m.vec4Multiply(moved, moved);
    // Output and input are the same matrix; the inverse must return the moved point to (1,2,3).
    Matrix4.invert(m, m);
    assertPoint(1, 2, 3, m, moved);
  }
}
