/*
 * Owns the asset managers and tracks the bound program and frame buffer. Each draw goes through
 * renderFrameBlend: bindTransforms multiplies the cached camera matrix by the model matrix and
 * sends the result to the bound program, then the Mesh feeds its vertices and draws. bind must
 * come before any render, and onContextChanged must follow every new GL context because it drops
 * the bound state. The model matrix persists across draws until matModelIdentity or
 * matModelCreateRotation resets it.
 */
package valrarix._engine30;

import android.opengl.GLES20;
import android.opengl.Matrix;

/**
 * A renderer's drawing state: its meshes, textures and programs, the bound program and frame
 * buffer, the camera and the model matrix. Model calls apply in the order of OpenGL's: each
 * one acts on the model before the ones called earlier.
 */
public class RenderManager {
  public final MeshManager meshManager = new MeshManager();
  public final TextureManager texManager = new TextureManager();
  public final ShaderManager shaderManager = new ShaderManager();

  /**
   * Null until bind and again after onContextChanged; bindTransforms and every render method need
   * it set.
   */
  private ShaderProgram program;
  private FrameBuffer frameBuffer;
  /**
   * The viewport in use before the first frame buffer was bound, restored when drawing returns to
   * the screen.
   */
  private final int[] screenViewport = new int[4];
  private Camera camera;
  /**
   * The camera whose matrix matViewProj holds, compared by identity to notice a switch of camera.
   */
  private Camera viewProjCamera;
  private final Matrix4 matViewProj = new Matrix4();
  private final Matrix4 matModel = new Matrix4();
  private final Matrix4 matModelInverse = new Matrix4();
  /**
   * Every model change sets this flag, so getModelInverse recomputes only when something changed.
   */
  private boolean modelInverseDirty = true;
  private final Matrix4 matMVP = new Matrix4();

  public RenderManager(BaseRenderer renderer) {
  }

  /** After a new GL context: loads the textures and programs again; nothing is bound. */
  public void onContextChanged() {
    texManager.reload();
    shaderManager.reload();
    program = null;
    frameBuffer = null;
  }

  public void bind(ShaderProgram sp) {
    program = sp;
    GL20.gl.glUseProgram(sp.glID);
  }

  public ShaderProgram program() {
    return program;
  }

  /**
   * Draws into the frame buffer with a viewport its size, or into the screen again (null) with the
   * viewport it had; clears the given buffers when asked.
   */
  public void bindFrameBuffer(FrameBuffer fb, int clearMask, boolean clear) {
    if (fb != null) {
      // The viewport is saved only when leaving the screen. Going from one frame buffer to another
      // therefore keeps the screen's viewport, not the first buffer's.
      if (frameBuffer == null)
        System.arraycopy(GL20.gl.viewport, 0, screenViewport, 0, 4);
      GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fb.fbID[0]);
      GL20.gl.glViewport(0, 0, fb.width, fb.height);
    }
    else {
      GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
      // The viewport is restored only when a frame buffer was bound, so bindFrameBuffer(null, ...)
      // while already on the screen keeps the current viewport.
      if (frameBuffer != null)
        GL20.gl.glViewport(screenViewport[0], screenViewport[1], screenViewport[2], screenViewport[3]);
    }
    frameBuffer = fb;
    // Clearing happens after binding, so the mask applies to the new target, for example
    // GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT.
    if (clear)
      GL20.gl.glClear(clearMask);
  }

  public void setCamera(Camera camera) {
    this.camera = camera;
  }

  public Camera getCamera() {
    return camera;
  }

  public void matModelIdentity() {
    Matrix.setIdentityM(matModel.m, 0);
    modelInverseDirty = true;
  }

  public void matModelTranslate(float x, float y, float z) {
    // translateM post-multiplies, so after translate then rotate, a vertex is rotated first and
    // moved second.
    Matrix.translateM(matModel.m, 0, x, y, z);
    modelInverseDirty = true;
  }

  public void matModelRotate(float angleDegrees, float x, float y, float z) {
    Matrix.rotateM(matModel.m, 0, angleDegrees, x, y, z);
    modelInverseDirty = true;
  }

  /** Sets the model to this rotation alone. */
  public void matModelCreateRotation(float angleDegrees, float x, float y, float z) {
    Matrix.setRotateM(matModel.m, 0, angleDegrees, x, y, z);
    modelInverseDirty = true;
  }

  public void matModelScale(float x, float y, float z) {
    Matrix.scaleM(matModel.m, 0, x, y, z);
    modelInverseDirty = true;
  }

  public Matrix4 getModelInverse() {
    // The inverse is computed only when asked for after a change. A singular model, such as a
    // scale of 0, leaves the previous inverse in place.
    if (modelInverseDirty) {
      Matrix4.invert(matModelInverse, matModel);
      modelInverseDirty = false;
    }
    return matModelInverse;
  }

  /**
   * Gives the bound program projection * camera * model. The camera's matrices are taken again when
   * it is another camera or says it changed (rmNeedsUpdate, which this clears); no camera counts as
   * the identity.
   */
  public void bindTransforms() {
    // The same camera with changed matrices but rmNeedsUpdate unset keeps the cached product.
    if (camera != viewProjCamera || (camera != null && camera.rmNeedsUpdate)) {
      if (camera != null) {
        matViewProj.set(camera.getMatProjCamera());
        camera.rmNeedsUpdate = false;
      }
      else
        Matrix.setIdentityM(matViewProj.m, 0);
      viewProjCamera = camera;
    }
    // Recomputed on every draw because the model can change between draws. The projection-camera
    // matrix on the left applies after the model.
    Matrix4.matrixMultiply(matMVP, matViewProj, matModel);
    // Throws NullPointerException when no program is bound.
    program.setUniform(ShaderProgram.SLOT_MVP, matMVP);
  }

  public void render(Mesh mesh) {
    renderFrameBlend(mesh, 0, -1, 0.0f);
  }

  public void renderFrame(Mesh mesh, int frame) {
    renderFrameBlend(mesh, frame, -1, 0.0f);
  }

  /** Draws the mesh's frame blended by the amount toward blendFrame, with the bound program. */
  public void renderFrameBlend(Mesh mesh, int frame, int blendFrame, float amount) {
    bindTransforms();
    // Mesh wraps frame and blendFrame; a blendFrame of -1 feeds frame's positions to both position
    // slots.
    mesh.renderFrame_setup(program, frame, blendFrame, amount);
    mesh.renderFrame_render();
    mesh.renderFrame_clear();
  }
}
