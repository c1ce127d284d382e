/*
 * Creates a colour texture with linear filtering and edge clamping, attaches it as the colour
 * target of a new frame buffer, and leaves the default frame buffer bound.
 * RenderManager.bindFrameBuffer reads width, height and fbID to send drawing here.
 * bindColorTexture then samples the result, and destroy frees both GL objects. Every call needs
 * the GL context that created these objects to be current.
 */
package valrarix._engine30;

import android.opengl.GLES20;

/**
 * An off-screen target: a frame buffer drawing into a colour texture of the given size.
 */
public class FrameBuffer {
  final int width;
  final int height;
  private final int texTarget;
  private final int[] texID = new int[1];
  final int[] fbID = new int[1];

  public FrameBuffer(int width, int height, int texTarget, int format) {
    this.width = width;
    this.height = height;
    this.texTarget = texTarget;
    GL20.gl.glGenTextures(1, texID, 0);
    GL20.gl.glBindTexture(texTarget, texID[0]);
    GL20.gl.glTexParameteri(texTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
    GL20.gl.glTexParameteri(texTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    GL20.gl.glTexParameteri(texTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
    GL20.gl.glTexParameteri(texTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    // Null pixels allocate storage without uploading anything, so the contents are undefined until
    // drawn into. format serves as both the internal and the pixel format, which OpenGL ES 2.0
    // requires to match.
    GL20.gl.glTexImage2D(texTarget, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
    GL20.gl.glGenFramebuffers(1, fbID, 0);
    GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbID[0]);
    GL20.gl.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, texTarget, texID[0], 0);
    // Rebinds frame buffer 0, so drawing goes to the screen until something binds this buffer.
    GL20.gl.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
  }

  /** Binds the colour texture to the active unit, to draw with what was rendered. */
  public void bindColorTexture() {
    GL20.gl.glBindTexture(texTarget, texID[0]);
  }

  public void destroy() {
    GL20.gl.glDeleteFramebuffers(1, fbID, 0);
    GL20.gl.glDeleteTextures(1, texID, 0);
  }
}
