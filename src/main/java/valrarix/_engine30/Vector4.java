/*
 * A mutable four-float vector, used both as an RGBA colour and as a homogeneous point. It has an
 * in-place divide for the perspective divide, and static colour and lerp helpers.
 */
package valrarix._engine30;

/**
 * A 4-component float vector; the fourth component is a (alpha, or w for points).
 */
public class Vector4 {
  public float x, y, z, a;

  public Vector4() {
  }

  public Vector4(float x, float y, float z, float a) {
    set(x, y, z, a);
  }

  public void set(float x, float y, float z, float a) {
    this.x = x;
    this.y = y;
    this.z = z;
    this.a = a;
  }

  public void set(Vector3 xyz, float a) {
    set(xyz.x, xyz.y, xyz.z, a);
  }

  public void divide(float d) {
    set(x / d, y / d, z / d, a / d);
  }

  /** A colour from 0-255 components, as 0-1 floats. */
  public static Vector4 fromRGB255(int r, int g, int b, int a) {
    // For example, 255 gives 1.0 and 128 gives about 0.502.
    return new Vector4(r / 255.0f, g / 255.0f, b / 255.0f, a / 255.0f);
  }

  /** dest = a at t 0 and b at t 1. */
  public static void lerp(Vector4 dest, Vector4 a, Vector4 b, float t) {
    dest.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t, a.a + (b.a - a.a) * t);
  }
}
