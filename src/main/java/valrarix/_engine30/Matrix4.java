/*
 * Stores a matrix in a float[16] and does the math through android.opengl.Matrix. A scratch array
 * lets products and inverses be written over one of their own operands. Indices 12, 13 and 14 hold
 * the translation, and RenderManager writes m directly.
 */
package valrarix._engine30;

import android.opengl.Matrix;

/**
 * A 4x4 float matrix in OpenGL's column-major order, starting as the identity. Points are column
 * vectors, so in a * b the matrix b applies first.
 */
public class Matrix4 {
  final float[] m = new float[16];
  /**
   * Scratch space for multiplyMM and invertM, whose output must not overlap an input. Each Matrix4
   * owns its own.
   */
  private final float[] temp = new float[16];

  public Matrix4() {
    Matrix.setIdentityM(m, 0);
  }

  public void set(Matrix4 other) {
    System.arraycopy(other.m, 0, m, 0, 16);
  }

  /** dest = this * src; dest may be src. */
  public void vec4Multiply(Vector4 dest, Vector4 src) {
    // All of src is read before dest is written, which lets dest be src; a holds w. Under a
    // translation by (10,0,0), the point (1,2,3,1) becomes (11,2,3,1).
    float x = src.x, y = src.y, z = src.z, w = src.a;
    dest.set(m[0] * x + m[4] * y + m[8] * z + m[12] * w,
        m[1] * x + m[5] * y + m[9] * z + m[13] * w,
        m[2] * x + m[6] * y + m[10] * z + m[14] * w,
        m[3] * x + m[7] * y + m[11] * z + m[15] * w);
  }

  /** dest = this * src for a direction (w 0): rotation and scale apply, translation does not. */
  public void vectorMultiply(Vector3 dest, Vector3 src) {
    float x = src.x, y = src.y, z = src.z;
    // Under a translation by (10,0,0), the direction (1,0,0) stays (1,0,0).
    dest.set(m[0] * x + m[4] * y + m[8] * z, m[1] * x + m[5] * y + m[9] * z, m[2] * x + m[6] * y + m[10] * z);
  }

  /** dest = a * b; dest may be a or b. */
  public static void matrixMultiply(Matrix4 dest, Matrix4 a, Matrix4 b) {
    Matrix.multiplyMM(dest.temp, 0, a.m, 0, b.m, 0);
    // The result is copied in only once the product is complete, which is what lets dest alias a
    // or b.
    System.arraycopy(dest.temp, 0, dest.m, 0, 16);
  }

  public void matrixOrtho(float left, float right, float bottom, float top, float near, float far) {
    // Overwrites m with the projection; whatever it held before is lost.
    Matrix.orthoM(m, 0, left, right, bottom, top, near, far);
  }

  public void matrixPerspective(float fovYDegrees, float aspect, float near, float far) {
    // fovYDegrees is the full vertical angle. This overwrites m.
    Matrix.perspectiveM(m, 0, fovYDegrees, aspect, near, far);
  }

  /** The view matrix of an eye at (eyeX, eyeY, eyeZ) looking at (lookX, lookY, lookZ). */
  public void lookAt(float eyeX, float eyeY, float eyeZ, float lookX, float lookY, float lookZ,
      float upX, float upY, float upZ) {
    Matrix.setLookAtM(m, 0, eyeX, eyeY, eyeZ, lookX, lookY, lookZ, upX, upY, upZ);
  }

  public void getTranslation(Vector3 out) {
    out.set(m[12], m[13], m[14]);
  }

  /** this = this * translation. */
  public void translate(float x, float y, float z) {
    // The translation works in the matrix's own frame and applies before the existing transform.
    // After a scale by 2, translate(1,0,0) moves points by 2.
    Matrix.translateM(m, 0, x, y, z);
  }

  /** dest = the inverse of src; dest may be src. A matrix without inverse leaves dest as it is. */
  public static void invert(Matrix4 dest, Matrix4 src) {
    // invertM returns false for a singular matrix, such as one containing a zero scale.
    if (Matrix.invertM(dest.temp, 0, src.m, 0))
      System.arraycopy(dest.temp, 0, dest.m, 0, 16);
  }
}
