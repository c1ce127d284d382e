/*
 * Abstract base for a GL renderer that tracks the surface size, an optional viewport offset and
 * display flags, and keeps the GL viewport matching them. The host reports context and size
 * changes through onContextChangedInternal and onSurfaceChanged, which apply the viewport and then
 * call the overridable hooks. Offsets apply only when displayFullFrame is false, and then shrink
 * the drawable area. Subclasses implement onDrawFrame and override whichever empty callbacks they
 * need.
 */
package valrarix._engine30;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

public abstract class BaseRenderer implements BatteryCheckTask.BatteryCheckListener {

  private int surfaceWidth, surfaceHeight;
  private int surfaceOffsetX = 0, surfaceOffsetY = 0;
  private boolean hasGLContext = false;
  private boolean isPreview = true;
  private boolean isWearApp = false;
  private boolean isRoundDisplay = false;
  private boolean usesLowBitAmbientMode = false;
  private boolean displayFullFrame = true;
  protected final Context context = AppContext.getContext();
  /**
   * The manager receives this during field initialisation, before any constructor body runs.
   */
  protected final RenderManager rm = new RenderManager(this);

  public abstract void onDrawFrame();

  @Deprecated
  public BaseRenderer(Context context) {
  }

  public BaseRenderer() {
  }


  /**
   * Releases meshes, then textures, then shaders held by the render manager.
   */
  public void onDestroy() {
    rm.meshManager.unload();
    rm.texManager.unload();
    rm.shaderManager.unload();
  }

  public void onPause() {
  }

  public void onResume() {
  }

  public void setPreview(boolean aIsPreview) {
    this.isPreview = aIsPreview;
  }

  public final void setDisplayFullFrame(boolean displayFullFrame) {
    // XOR is true only when the flag actually flips, so setting the same value twice skips the
    // viewport reset and the onSizeChanged call.
    boolean changed = this.displayFullFrame ^ displayFullFrame;
    this.displayFullFrame = displayFullFrame;
    if (changed) {
      setGLViewport();
      onSizeChanged();
    }
  }

  public void setWearApp(boolean aIsWearApp) {
    this.isWearApp = aIsWearApp;
  }

  public void setRoundDisplay(boolean aIsRoundDisplay) {
    this.isRoundDisplay = aIsRoundDisplay;
  }

  public void setLowBitAmbientMode(boolean aUsesLowBitAmbientMode) {
    this.usesLowBitAmbientMode = aUsesLowBitAmbientMode;
  }

  public void setViewportOffsets(int x, int y) {
    boolean changed = (surfaceOffsetX != x || surfaceOffsetY != y);
    surfaceOffsetX = x;
    surfaceOffsetY = y;
    // Offsets are always stored but applied only once a context exists and the view is not full
    // frame; otherwise they take effect on the next viewport update, such as switching full frame
    // off.
    if (hasGLContext && changed && !displayFullFrame) {
      setGLViewport();
      onSizeChanged();
    }
  }

  public void onContextChanged() {
  }

  public final void onContextChangedInternal() {
    hasGLContext = true;
    rm.onContextChanged();
    // The render manager handles the new context first, then the viewport is set, so the subclass
    // hook sees both in place.
    setGLViewport();
    onContextChanged();
  }

  public final void onSurfaceChanged(int width, int height) {
    // A repeated call with the same size does nothing, and because both sizes start at 0, a 0x0
    // report never marks the context as present.
    if (width != surfaceWidth || height != surfaceHeight) {
      Utility.logD("BaseRenderer.onSurfaceChanged( " + width + ", " + height + " )");
      surfaceWidth = width;
      surfaceHeight = height;
      hasGLContext = true;
      setGLViewport();
      onSizeChanged();
    }
  }

  public void onAccelerometerChanged(Vector3 sensorAccelGravity, Vector3 sensorAccelImpulse) {
  }

  public void onShakeEvent() {
  }

  public void onOffsetsChanged(float xOffset, float yOffset) {
  }

  public void onOffsetsDeltaChanged(float xOffsetDelta, float yOffsetDelta) {
  }

  public void onSimulatedOffsetsChanged(float xOffset, float yOffset) {
  }

  public void onSimulatedOffsetsDeltaChanged(float xOffsetDelta, float yOffsetDelta) {
  }

  public void onOrientationChanged(float angle) {

  }

  public void onCompassChanged(float azimuth, float pitch, float roll) {
  }

  public void onTouch(float xPos, float yPos, int touchType) {
  }

  public void onMultiTouch(float xPos, float yPos, int action, int pointerId) {
  }

  @Override
  public void onBatteryChanged(float chargePercentage, boolean isCharging) {
  }

  public void onPhoneBatteryChanged(float chargePercentage, boolean isCharging) {
  }

  public void onAmbientModeChanged(boolean inAmbientMode) {
  }

  public void onPeekCardPositionUpdate(Rect rect) {
  }

  public void onWallpaperSet() {
  }

  public final GL20ConfigChooser getConfigChooser() {
    return createConfigChooser();
  }

  public float getRenderFrequencyMax() {
    return 1080.0f;
  }

  public final int surfaceWidth() {
    // With width 1080 and offset 100 outside full frame, this returns 980.
    return displayFullFrame ? surfaceWidth : surfaceWidth - surfaceOffsetX;
  }

  public final int surfaceHeight() {
    return displayFullFrame ? surfaceHeight : surfaceHeight - surfaceOffsetY;
  }

  public final float surfaceAspectRatio() {
    return displayFullFrame ?
      (float) surfaceWidth / (float) surfaceHeight :
      (float) (surfaceWidth - surfaceOffsetX) / (float) (surfaceHeight - surfaceOffsetY);
  }

  public final int surfaceOffsetX() {
    return surfaceOffsetX;
  }

  public final int surfaceOffsetY() {
    return surfaceOffsetY;
  }

  /**
   * A square surface counts as portrait.
   */
  protected final boolean isLandscape() {
    return (surfaceWidth() > surfaceHeight());
  }

  protected final boolean isPortrait() {
    return !isLandscape();
  }

  public boolean isPreview() {
    return isPreview;
  }

  public boolean isWearApp() {
    return isWearApp;
  }

  public boolean isRoundDisplay() {
    return isRoundDisplay;
  }

  public boolean usesLowBitAmbientMode() {
    return usesLowBitAmbientMode;
  }

  public Bitmap getScreenshot() {
    // The capture starts at 0,0 with the effective size, so it ignores the viewport offset.
    return Utility.glScreenshot(0, 0, surfaceWidth(), surfaceHeight());
  }

  protected void onSizeChanged() {
  }

  protected GL20ConfigChooser createConfigChooser() {
    return new GL20ConfigChooser();
  }

  /**
   * Outside full frame the viewport starts at the offset and shrinks by it: a 1080x1920 surface
   * with offsets 100,200 gives glViewport(100, 200, 980, 1720).
   */
  private void setGLViewport() {
    if (displayFullFrame)
      GL20.gl.glViewport(0, 0, surfaceWidth, surfaceHeight);
    else
      GL20.gl.glViewport(surfaceOffsetX, surfaceOffsetY, surfaceWidth - surfaceOffsetX, surfaceHeight - surfaceOffsetY);
  }
}
