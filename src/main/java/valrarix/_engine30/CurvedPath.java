/*
 * Evaluates a quadratic Bezier curve between copied points. The control point is computed once in
 * the constructor, so later changes to the caller's offset vector do not move the curve.
 */
package valrarix._engine30;

/**
 * A quadratic curve from start to end, bent toward a control point given as an offset from start.
 * The points are copied, so the caller may change its vectors afterwards.
 */
public class CurvedPath {
  private final Vector3 start = new Vector3();
  private final Vector3 end = new Vector3();
  private final Vector3 control = new Vector3();

  public CurvedPath(Vector3 start, Vector3 end, Vector3 controlOffset) {
    this.start.set(start);
    this.end.set(end);
    // control = start + controlOffset, so with start at the origin an offset of (0, 2, 0) bends
    // the curve upward.
    this.control.set(start);
    this.control.add(controlOffset);
  }

  /** out = the point at t, start at 0 and end at 1 (t is held to 0..1). */
  public void solveForOffset(float t, Vector3 out) {
    t = Math.max(0.0f, Math.min(1.0f, t));
    float u = 1.0f - t;
    // These weights always sum to 1. At t = 0.5 they are 0.25, 0.5 and 0.25, so the midpoint lies
    // halfway between the chord's midpoint and the control point.
    float a = u * u, b = 2.0f * u * t, c = t * t;
    out.set(a * start.x + b * control.x + c * end.x,
        a * start.y + b * control.y + c * end.y,
        a * start.z + b * control.z + c * end.z);
  }
}
