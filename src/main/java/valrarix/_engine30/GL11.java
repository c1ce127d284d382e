/*
 * Aliases a few GLES20 constants under fixed-function names. Each value is identical to the
 * same-named constant in GL20.
 */
package valrarix._engine30;

import android.opengl.GLES20;

/**
 * GL constants under their old names.
 */
public class GL11 {
  public static final int GL_COLOR_BUFFER_BIT = GLES20.GL_COLOR_BUFFER_BIT;
  public static final int GL_ONE = GLES20.GL_ONE;
  public static final int GL_BLEND = GLES20.GL_BLEND;
  public static final int GL_DEPTH_TEST = GLES20.GL_DEPTH_TEST;
  public static final int GL_TEXTURE_2D = GLES20.GL_TEXTURE_2D;
  public static final int GL_RGBA = GLES20.GL_RGBA;
}
