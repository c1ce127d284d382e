/*
 * Caches GL textures by asset name, each decoded from a PNG and uploaded as RGBA bytes.
 * loadTextureFromPath creates or reuses an entry and uploads it. bindTextureID loads a texture on
 * first use, then binds it to whichever texture unit is active. reload uploads every known texture
 * again under new GL names, while unload deletes the GL textures and forgets the entries. Every
 * call touches GL and needs a current context.
 */
package valrarix._engine30;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;

/**
 * The textures by name, each loaded from textures/NAME.png in the assets on first use.
 */
public class TextureManager {

  /**
   * Per-texture state that survives a reload. A glID of 0 means no GL texture exists yet, and
   * upload() takes that as the cue to generate one.
   */
  public static class TextureInfo {
    public int glType = GLES20.GL_TEXTURE_2D;
    public int glID;
    boolean mipmaps;
  }

  private final HashMap<String, TextureInfo> textures = new HashMap<>();

  public void loadTextureFromPath(String name) {
    loadTextureFromPath(name, true);
  }

  /** Loads the texture into its GL texture, made the first time; mipmapped or not. */
  public void loadTextureFromPath(String name, boolean mipmaps) {
    TextureInfo info = textures.get(name);
    if (info == null) {
      info = new TextureInfo();
      textures.put(name, info);
    }
    // Loading a name that is already known uploads again into the same GL texture, using the new
    // mipmap choice.
    info.mipmaps = mipmaps;
    upload(name, info);
  }

  /** Binds the texture to the active unit, loading it first if needed. */
  public void bindTextureID(String name) {
    TextureInfo info = textures.get(name);
    if (info == null) {
      loadTextureFromPath(name);
      // loadTextureFromPath throws when the asset is missing, so info is always set by the time
      // the bind runs.
      info = textures.get(name);
    }
    GL20.gl.glBindTexture(info.glType, info.glID);
  }

  /** Loads every texture again in a new GL context. */
  void reload() {
    for (String name : textures.keySet()) {
      TextureInfo info = textures.get(name);
      // Clearing the old name makes upload() generate a new texture in the new context instead of
      // binding the old name.
      info.glID = 0;
      upload(name, info);
    }
  }

  public void unload() {
    for (TextureInfo info : textures.values())
      GL20.gl.glDeleteTextures(1, new int[] { info.glID }, 0);
    textures.clear();
  }

  private static void upload(String name, TextureInfo info) {
    Bitmap bitmap;
    try (InputStream in = AppContext.getContext().getAssets().open("textures/" + name + ".png")) {
      bitmap = BitmapFactory.decodeStream(in);
    }
    catch (IOException e) {
      throw new RuntimeException("Cannot load texture " + name, e);
    }
    // An ARGB_8888 bitmap holds 4 bytes per pixel, so getByteCount is width*height*4, which
    // matches the RGBA unsigned-byte upload below.
    if (bitmap.getConfig() != Bitmap.Config.ARGB_8888)
      bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, false);
    ByteBuffer pixels = ByteBuffer.allocateDirect(bitmap.getByteCount()).order(ByteOrder.nativeOrder());
    bitmap.copyPixelsToBuffer(pixels);
    // copyPixelsToBuffer advances the position; rewinding it makes GL read from the first pixel.
    pixels.position(0);

    if (info.glID == 0) {
      int[] id = new int[1];
      GL20.gl.glGenTextures(1, id, 0);
      info.glID = id[0];
    }
    GL20.gl.glBindTexture(info.glType, info.glID);
    GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
    // The mipmap minification filter is used only when mipmaps will be generated, because without
    // them GL would treat the texture as incomplete.
    GL20.gl.glTexParameteri(info.glType, GLES20.GL_TEXTURE_MIN_FILTER,
        info.mipmaps ? GLES20.GL_LINEAR_MIPMAP_LINEAR : GLES20.GL_LINEAR);
    GL20.gl.glTexImage2D(info.glType, 0, GLES20.GL_RGBA, bitmap.getWidth(), bitmap.getHeight(), 0,
        GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
    if (info.mipmaps)
      GL20.gl.glGenerateMipmap(info.glType);
  }
}
