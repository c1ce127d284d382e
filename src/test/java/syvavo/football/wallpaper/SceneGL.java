/*
 * Records, in the order issued, which picture each draw call and each vec4 uniform used, so
 * wallpaper tests can check rendering without a real GL context. glActiveTexture and glBindTexture
 * are tracked to know the texture name on each unit. glTexImage2D ties that name to a picture key
 * built from the width and first pixel. Draws and uniforms then log the key of whatever is bound
 * on unit 0. Tests install an instance as GL20.gl and compare its log with keys that texture
 * builds from the asset files.
 */
package syvavo.football.wallpaper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.RuntimeEnvironment;

import valrarix._engine30.GL20;

/**
 * Test helper: GL20 that knows each texture by its picture (width and first pixel) and logs each
 * draw ("draw " + the texture on unit 0) and each vec4 uniform set (with that texture), in order.
 */
class SceneGL extends GL20 {
  /**
   * Holds entries of the form "draw <key>" and "u4 <key> x y z w". Tests read and clear it
   * directly.
   */
  final List<String> log = new ArrayList<String>();
  /**
   * Maps texture name to picture key. A later upload to the same name replaces the key.
   */
  private final Map<Integer, String> pictures = new HashMap<Integer, String>();
  /**
   * Texture name bound on each unit, covering units 0 to 7 only.
   */
  private final int[] bound = new int[8];
  /**
   * The active unit as an offset from GL_TEXTURE0, so GL_TEXTURE0 itself is unit 0.
   */
  private int unit;

  /** How the texture of that name is known here: its width and first pixel. */
  static String texture(String name) throws Exception {
    // Reads textures/<name>.png, copies it to ARGB_8888 and dumps its pixels into a buffer sized
    // by getByteCount, then keys it the same way as an upload. try-with-resources closes the
    // stream on every path.
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("textures/" + name + ".png")) {
      Bitmap b = BitmapFactory.decodeStream(in).copy(Bitmap.Config.ARGB_8888, false);
      ByteBuffer pixels = ByteBuffer.allocate(b.getByteCount());
      b.copyPixelsToBuffer(pixels);
      return picture(b.getWidth(), pixels);
    }
  }

  private static String picture(int width, Buffer pixels) {
    // An upload with no pixel buffer, such as an empty texture allocated to render into, is keyed
    // target.
    if (pixels == null)
      return "target";
    ByteBuffer p = (ByteBuffer) pixels;
    // Key example: a picture 256 wide whose first four bytes read as 0x1a2b3c4d gives
    // "256#1a2b3c4d". getInt reads in the buffer's default big-endian order, and toHexString drops
    // leading zeros.
    return width + "#" + Integer.toHexString(p.getInt(0));
  }

  /**
   * Counts entries equal to entry; the frame-rate test uses it to count one sky draw per frame.
   */
  int count(String entry) {
    int n = 0;
    for (String s : log)
      n += s.equals(entry) ? 1 : 0;
    return n;
  }

  @Override public void glActiveTexture(int texture) {
    unit = texture - GLES20.GL_TEXTURE0;
    super.glActiveTexture(texture);
  }

  @Override public void glBindTexture(int target, int texture) {
    bound[unit] = texture;
    super.glBindTexture(target, texture);
  }

  /**
   * Keys the texture bound on the active unit, then still passes the upload on to the base GL20.
   */
  @Override public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
    pictures.put(bound[unit], picture(width, pixels));
    super.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
  }

  /**
   * Logs without calling super, so nothing is really drawn. The texture on unit 0 names the draw.
   */
  @Override public void glDrawElements(int mode, int count, int type, Buffer indices) {
    log.add("draw " + pictures.get(bound[0]));
  }

  /**
   * Same as the buffer variant, for indices read from a bound buffer at an offset.
   */
  @Override public void glDrawElements(int mode, int count, int type, int offset) {
    log.add("draw " + pictures.get(bound[0]));
  }

  /**
   * Only vec4 uniforms are logged, each tagged with the unit-0 texture. This lets tests read the
   * drop shadow's shade frame by frame.
   */
  @Override public void glUniform4f(int location, float x, float y, float z, float w) {
    log.add("u4 " + pictures.get(bound[0]) + " " + x + " " + y + " " + z + " " + w);
  }
}
