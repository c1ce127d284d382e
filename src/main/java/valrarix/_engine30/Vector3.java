/*
 * A mutable 3D float vector. Its instance methods change it in place and return nothing. The
 * static helpers write into a destination the caller gives, and that destination may be one of the
 * inputs, because each helper computes all three components before calling set. It also handles
 * headings, rotation about Z, and Euler angles from a quaternion, all in degrees.
 */
package valrarix._engine30;

/**
 * A 3-component float vector, changed in place. Angles are in degrees.
 */
public class Vector3 {
  public float x, y, z;

  public Vector3() {
  }

  public Vector3(float x, float y, float z) {
    set(x, y, z);
  }

  public void set(float x, float y, float z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public void set(Vector3 v) {
    set(v.x, v.y, v.z);
  }

  /** Sets all three components to the value. */
  public void set(float value) {
    set(value, value, value);
  }

  public void add(Vector3 v) {
    add(v.x, v.y, v.z);
  }

  public void add(float x, float y, float z) {
    this.x += x;
    this.y += y;
    this.z += z;
  }

  public void subtract(Vector3 v) {
    x -= v.x;
    y -= v.y;
    z -= v.z;
  }

  public void multiply(float s) {
    multiply(s, s, s);
  }

  public void multiply(float sx, float sy, float sz) {
    x *= sx;
    y *= sy;
    z *= sz;
  }

  public void divide(float d) {
    // Multiplies by the reciprocal, so a d of 0 gives infinite or NaN components.
    multiply(1.0f / d);
  }

  public float magnitude() {
    return (float) Math.sqrt(dotProduct(this));
  }

  /** Scales to unit length; a zero vector stays zero. */
  public void normalize() {
    float m = magnitude();
    if (m > 0.0f)
      divide(m);
  }

  public float dotProduct(Vector3 v) {
    return x * v.x + y * v.y + z * v.z;
  }

  /** The heading in the XY plane, in degrees counter-clockwise from +X. */
  public float angleZ() {
    // atan2 covers all four quadrants: (0,1) gives 90 and (-1,0) gives 180.
    return (float) Math.toDegrees(Math.atan2(y, x));
  }

  /** Turns the vector counter-clockwise around the Z axis (looking down from +Z). */
  public void rotateAroundZ(float degrees) {
    double r = Math.toRadians(degrees);
    // The standard 2D rotation. For example, (1,0) turned by 90 becomes about (0,1), and z is
    // unchanged.
    float c = (float) Math.cos(r), s = (float) Math.sin(r);
    set(x * c - y * s, x * s + y * c, z);
  }

  /** Sets this to the Euler angles in degrees (x roll, y pitch, z yaw) of the rotation quaternion. */
  public void setFromQuaternion(float qw, float qx, float qy, float qz) {
    double roll = Math.atan2(2 * (qw * qx + qy * qz), 1 - 2 * (qx * qx + qy * qy));
    // Clamping keeps asin defined when rounding pushes the value just past ±1 near a pitch of ±90
    // degrees.
    double sinPitch = Math.max(-1.0, Math.min(1.0, 2 * (qw * qy - qz * qx)));
    double yaw = Math.atan2(2 * (qw * qz + qx * qy), 1 - 2 * (qy * qy + qz * qz));
    set((float) Math.toDegrees(roll), (float) Math.toDegrees(Math.asin(sinPitch)), (float) Math.toDegrees(yaw));
  }

  public static void crossProduct(Vector3 dest, Vector3 a, Vector3 b) {
    // A right-handed cross product: X cross Y gives (0,0,1).
    dest.set(a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
  }

  /** dest = a at t 0 and b at t 1, in a straight line between. */
  public static void lerp(Vector3 dest, Vector3 a, Vector3 b, float t) {
    // A t outside 0..1 extrapolates. For example, a 0, b 10 and t 0.25 give 2.5.
    dest.set(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t, a.z + (b.z - a.z) * t);
  }

  /** The same blend as lerp: a at 0, b at 1. */
  public static void mix(Vector3 dest, Vector3 a, Vector3 b, float t) {
    lerp(dest, a, b, t);
  }

  public static float distanceBetween(Vector3 a, Vector3 b) {
    float dx = a.x - b.x, dy = a.y - b.y, dz = a.z - b.z;
    return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
  }
}
