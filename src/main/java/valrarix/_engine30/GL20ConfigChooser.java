/*
 * Asks EGL for one configuration with 8-bit red, green and blue, an optional 16-bit depth buffer
 * and OpenGL ES 2.0 rendering. It throws when no configuration matches.
 */
package valrarix._engine30;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;

/**
 * Picks the EGL configuration for an OpenGL ES 2.0 window: 8 bits a colour, and a 16-bit depth
 * buffer when asked for.
 */
public class GL20ConfigChooser {
  private final boolean depthBuffer;

  public GL20ConfigChooser() {
    this(false);
  }

  public GL20ConfigChooser(boolean depthBuffer) {
    this.depthBuffer = depthBuffer;
  }

  public EGLConfig chooseConfig(EGLDisplay display) {
    // EGL treats these sizes as minimums and alpha is not requested, so the result may have alpha
    // or a deeper depth buffer. EGL_NONE ends the list.
    int[] attributes = { EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
        EGL14.EGL_DEPTH_SIZE, depthBuffer ? 16 : 0, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
        EGL14.EGL_NONE };
    EGLConfig[] configs = new EGLConfig[1];
    int[] count = new int[1];
    // Only the first match in EGL's sorted order is kept. A false return or a count of zero
    // throws.
    if (!EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0)
      throw new IllegalStateException("No OpenGL ES 2.0 configuration");
    return configs[0];
  }
}
