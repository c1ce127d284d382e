/*
 * The base scene object. Each update ages it and deletes it when its lifetime runs out, and render
 * draws its mesh through renderMesh. renderMesh builds the model matrix from origin, angles and
 * scale, binds the texture on unit 0, sets the tint, and then lets a RenderAdditions hook set more
 * inputs before the draw. delete() only sets a flag; the owning ThingManager removes the thing and
 * calls onDelete. Subclasses override render, onTouch and onDelete.
 */
package valrarix._engine30;

/**
 * A scene object kept by a ThingManager: placed at origin, turned by angles (degrees around X, Y,
 * Z) and sized by scale, drawn as a mesh, optionally touchable and living sLifetime seconds
 * (0: for ever).
 */
public class Thing {

  /** Sets more program inputs after renderMesh has bound the program and placed the model. */
  public interface RenderAdditions {
    void renderAdditions(RenderManager rm, ShaderProgram sp);
  }

  protected String shaderName = "simple";
  protected String meshName;
  protected String texName = "white_dot";
  /** A name for the thing. */
  protected String targetName;
  /**
   * ThingManager.checkTouch tests only things that are touchable.
   */
  protected boolean touch_isTouchable;
  /** The touch distance, as a share of the screen width. */
  protected float touch_radius = 0.15f;
  /** Where the thing is touched, from its origin; null for the origin itself. */
  protected Vector3 touch_touchOffset;
  protected final Vector3 origin = new Vector3();
  protected final Vector3 scale = new Vector3(1.0f, 1.0f, 1.0f);
  protected final Vector3 angles = new Vector3();
  /**
   * A value of zero or below never triggers automatic deletion.
   */
  protected float sLifetime;
  protected boolean hidden;
  protected ThingManager owner;
  protected RenderAdditions renderAdditions;
  /**
   * Seconds since creation, summed from the timeDelta of each update.
   */
  private float sTimeElapsed;
  /**
   * Set by delete(). ThingManager reads it to skip the thing while drawing and touching, and to
   * remove it.
   */
  boolean deleted;

  /** Ages the thing, deleting it when its lifetime is over. */
  public void update(float timeDelta) {
    sTimeElapsed += timeDelta;
    // For example, sLifetime 2.0 with steps of 0.5 seconds deletes the thing on the fourth update,
    // when the elapsed time reaches 2.0.
    if (sLifetime > 0.0f && sTimeElapsed >= sLifetime)
      delete();
  }

  public void render(RenderManager rm) {
    // No tint is passed; renderAdditions may be null.
    renderMesh(rm, meshName, texName, shaderName, null, renderAdditions);
  }

  /** Called when the manager lets go of the thing. */
  public void onDelete() {
  }

  /**
   * Called on a touch within touch_radius: the touch's offset from the thing on screen (shares of
   * the screen width), 1 at its centre falling to 0 at the radius, and the MotionEvent action.
   */
  protected void onTouch(float screenOffsetX, float screenOffsetY, float touchAmount, int actionType) {
  }

  /** Asks the manager to remove the thing at the end of its current pass. */
  public void delete() {
    deleted = true;
  }

  protected void renderMesh(RenderManager rm, String mesh, String tex, String shader, Vector4 tint) {
    renderMesh(rm, mesh, tex, shader, tint, null);
  }

  /** Draws the mesh at the thing's place with the texture (on unit 0) and the tint (u_color) if given. */
  protected void renderMesh(RenderManager rm, String mesh, String tex, String shader, Vector4 tint, RenderAdditions additions) {
    ShaderProgram sp = rm.shaderManager.getProgram(shader);
    rm.bind(sp);
    // Each call composes onto the model matrix, starting from identity. The order translate, then
    // Z, Y and X rotations, then scale, fixes how the three angles combine.
    rm.matModelIdentity();
    rm.matModelTranslate(origin.x, origin.y, origin.z);
    rm.matModelRotate(angles.z, 0, 0, 1);
    rm.matModelRotate(angles.y, 0, 1, 0);
    rm.matModelRotate(angles.x, 1, 0, 0);
    rm.matModelScale(scale.x, scale.y, scale.z);
    if (tex != null) {
      // The s_diffuse sampler is pointed at unit 0, and unit 0 is made active, before the bind.
      // The texture therefore lands where the sampler reads, which needs rm.bind(sp) to have run
      // first.
      sp.setSample(15, 0);
      rm.texManager.bindTextureID(tex);
    }
    if (tint != null)
      sp.setUniform(42, tint);
    if (additions != null)
      additions.renderAdditions(rm, sp);
    rm.render(rm.meshManager.getMeshByName(mesh));
  }
}
