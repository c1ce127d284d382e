/*
 * Owns a list of Things. update ages each one and then removes the deleted ones. render draws the
 * shown ones and records the camera. checkTouch projects each touchable thing onto the screen with
 * that camera and calls onTouch when the touch falls within its radius. Removal happens only after
 * a full pass, so a thing may delete itself or another thing while it is being visited.
 */
package valrarix._engine30;

import java.util.ArrayList;

/**
 * Keeps things: updates, draws and touches them, and removes the deleted ones, calling their
 * onDelete(). Touches are found on screen through the camera of the last render.
 */
public class ThingManager {
  private final ArrayList<Thing> things = new ArrayList<>();
  private BaseRenderer renderer;
  /**
   * The camera of the last render. It stays null until render runs, and until then touches are
   * ignored.
   */
  private Camera camera;
  /**
   * One vector is reused for every projection, so no object is allocated per thing.
   */
  private final Vector4 scratch = new Vector4();

  public void setRenderer(BaseRenderer renderer) {
    this.renderer = renderer;
  }

  public BaseRenderer getRenderer() {
    return renderer;
  }

  public void add(Thing thing) {
    thing.owner = this;
    things.add(thing);
  }

  public void clear() {
    for (Thing thing : things)
      thing.onDelete();
    things.clear();
  }

  public void update(float timeDelta) {
    // The loop reads size() on every step, so things added during an update are still visited in
    // the same pass.
    for (int i = 0; i < things.size(); i++)
      things.get(i).update(timeDelta);
    removeDeleted();
  }

  public void render(RenderManager rm) {
    camera = rm.getCamera();
    for (int i = 0; i < things.size(); i++) {
      Thing thing = things.get(i);
      if (!thing.hidden && !thing.deleted)
        thing.render(rm);
    }
  }

  /** Hands the touch at pixel (x, y) to every shown, touchable thing it is near. */
  public void checkTouch(float x, float y, int surfaceWidth, int surfaceHeight, int motionAction) {
    if (camera == null)
      return;
    // Height over width. Multiplying dy by it measures both axes in screen widths, the same unit
    // as touch_radius.
    float aspect = (float) surfaceHeight / surfaceWidth;
    for (int i = 0; i < things.size(); i++) {
      Thing thing = things.get(i);
      if (!thing.touch_isTouchable || thing.hidden || thing.deleted)
        continue;
      scratch.set(thing.origin, 1.0f);
      if (thing.touch_touchOffset != null) {
        scratch.x += thing.touch_touchOffset.x;
        scratch.y += thing.touch_touchOffset.y;
        scratch.z += thing.touch_touchOffset.z;
      }
      // Gives clip space. A w of zero or less lies at or behind the camera and cannot be
      // projected, so the thing is skipped.
      camera.getMatProjCamera().vec4Multiply(scratch, scratch);
      if (scratch.a <= 0.0f)
        continue;
      // The perspective divide gives normalized device coordinates in the range -1 to 1.
      scratch.divide(scratch.a);
      // NDC x maps to 0..1 across the screen, and NDC y is flipped because pixel y grows downward.
      // Example: on a 1000x2000 surface, a thing at NDC (0,0) and a touch at (600,1000) give dx
      // 0.1, dy 0 and distance 0.1; with radius 0.15, touchAmount is 1 - 0.1/0.15, about 0.33.
      float dx = x / surfaceWidth - (scratch.x * 0.5f + 0.5f);
      float dy = (y / surfaceHeight - (0.5f - scratch.y * 0.5f)) * aspect;
      float distance = (float) Math.sqrt(dx * dx + dy * dy);
      if (distance < thing.touch_radius)
        thing.onTouch(dx, dy, 1.0f - distance / thing.touch_radius, motionAction);
    }
    removeDeleted();
  }

  private void removeDeleted() {
    // The loop runs backwards so a removal does not shift the entries still to be visited.
    // onDelete runs after the thing is already out of the list.
    for (int i = things.size() - 1; i >= 0; i--) {
      Thing thing = things.get(i);
      if (thing.deleted) {
        things.remove(i);
        thing.onDelete();
      }
    }
  }
}
