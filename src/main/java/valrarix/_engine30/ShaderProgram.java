/*
 * Compiles a vertex and a fragment shader from the assets and links them into one GL program, then
 * sets that program's inputs by slot number. A static table gives each slot its GLSL name and, for
 * attributes, the number of floats per vertex. The constructor runs load(). Every setter after
 * that looks up the location on first use through uniform() or attribute(), and does nothing when
 * the program lacks that input. Calling load() again builds a new program and clears the location
 * cache, so locations found for an earlier glID are never reused.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.io.IOException;
import java.io.InputStream;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Scanner;

/**
 * A GLSL program built from shaders/NAME.glsl in the assets. Callers address its inputs by
 * engine-wide slot numbers; SLOT_NAMES gives each slot's name in the GLSL:
 * attributes 0 a_position, 1 a_tailDelta, 2 a_color, 3 a_position2 (the frame blended toward),
 * 4 a_uv, 6 a_translation, 12 a_angle; samplers 15 s_diffuse, 18 s_blend, 19 s_envmap, 20 s_detail;
 * uniforms 24 u_mvp (projection * camera * model), 30 u_facing, 32 u_position, 33 u_cameraPos,
 * 34 u_scale, 35 u_angle, 36 u_blend (amount toward a_position2), 42 u_color, 43 u_color2,
 * 44 u_color3, 45 u_color4, 48 u_light.
 */
public class ShaderProgram {
  /**
   * These values must agree with the slot numbers in the names table below, because every lookup
   * indexes SLOT_NAMES by slot.
   */
  static final int SLOT_MVP = 24;
  static final int SLOT_POSITION2 = 3;
  static final int SLOT_BLEND = 36;
  /**
   * The size is 49 so that the highest slot, 48, fits. Slots with no table entry stay null.
   */
  private static final String[] SLOT_NAMES = new String[49];
  /**
   * The size is 13 so that attribute slot 12 fits. Only attribute slots get a nonzero entry.
   */
  private static final int[] ATTRIBUTE_SIZES = new int[13];
  static {
    // Each entry reads "slot name [size]". A third field marks an attribute and gives its float
    // count: "2 a_color 4" puts a_color in SLOT_NAMES[2] and 4 in ATTRIBUTE_SIZES[2]. Samplers and
    // uniforms have only two fields.
    String[] names = { "0 a_position 3", "1 a_tailDelta 3", "2 a_color 4", "3 a_position2 3", "4 a_uv 2",
        "6 a_translation 3", "12 a_angle 1", "15 s_diffuse", "18 s_blend", "19 s_envmap", "20 s_detail",
        "24 u_mvp", "30 u_facing", "32 u_position", "33 u_cameraPos", "34 u_scale", "35 u_angle", "36 u_blend",
        "42 u_color", "43 u_color2", "44 u_color3", "45 u_color4", "48 u_light" };
    for (String entry : names) {
      String[] part = entry.split(" ");
      int slot = Integer.parseInt(part[0]);
      SLOT_NAMES[slot] = part[1];
      // Only attribute entries carry a size. Without this check, sampler and uniform slots such as
      // 15 would index past the 13-entry ATTRIBUTE_SIZES.
      if (part.length > 2)
        ATTRIBUTE_SIZES[slot] = Integer.parseInt(part[2]);
    }
  }

  private final String vsName;
  private final String psName;
  /**
   * The GL program name; load() replaces it each time it runs.
   */
  int glID;
  /** Locations by slot; -2 until looked up, -1 when the program lacks the input. */
  private final int[] locations = new int[SLOT_NAMES.length];

  ShaderProgram(String vsName, String psName) {
    this.vsName = vsName;
    this.psName = psName;
    load();
  }

  /** Compiles and links the shaders in the current GL context. */
  void load() {
    // The cache is reset before the new program is created, so lookups made against the previous
    // glID are not reused.
    Arrays.fill(locations, -2);
    glID = GL20.gl.glCreateProgram();
    // compile() throws on a read or compile error, so linking only runs once both shaders have
    // been attached.
    GL20.gl.glAttachShader(glID, compile(GLES20.GL_VERTEX_SHADER, vsName));
    GL20.gl.glAttachShader(glID, compile(GLES20.GL_FRAGMENT_SHADER, psName));
    GL20.gl.glLinkProgram(glID);
    int[] status = new int[1];
    GL20.gl.glGetProgramiv(glID, GLES20.GL_LINK_STATUS, status, 0);
    // A link status of zero means failure, and the program's info log goes into the exception
    // message.
    if (status[0] == 0)
      throw new RuntimeException("Linking " + vsName + "+" + psName + ": " + GL20.gl.glGetProgramInfoLog(glID));
  }

  void delete() {
    GL20.gl.glDeleteProgram(glID);
  }

  private static int compile(int type, String name) {
    String source;
    try (InputStream in = AppContext.getContext().getAssets().open("shaders/" + name + ".glsl")) {
      // The \A delimiter matches only at the start of the input, so next() returns the whole
      // stream as one token. An empty file makes next() throw.
      source = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
    catch (IOException e) {
      throw new RuntimeException("Cannot read shader " + name, e);
    }
    int shader = GL20.gl.glCreateShader(type);
    GL20.gl.glShaderSource(shader, source);
    GL20.gl.glCompileShader(shader);
    int[] status = new int[1];
    GL20.gl.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
    if (status[0] == 0)
      throw new RuntimeException("Compiling " + name + ": " + GL20.gl.glGetShaderInfoLog(shader));
    return shader;
  }

  /**
   * The location is looked up once and cached. GL returns -1 for a missing uniform, and that -1 is
   * cached too, so a missing uniform is asked for only once.
   */
  private int uniform(int slot) {
    if (locations[slot] == -2)
      locations[slot] = GL20.gl.glGetUniformLocation(glID, SLOT_NAMES[slot]);
    return locations[slot];
  }

  /**
   * Caches the same way as uniform(), but uses the attribute lookup. Both share the locations
   * array, which works because no slot number is both an attribute and a uniform in the table.
   */
  private int attribute(int slot) {
    if (locations[slot] == -2)
      locations[slot] = GL20.gl.glGetAttribLocation(glID, SLOT_NAMES[slot]);
    return locations[slot];
  }

  /**
   * GL applies glUniform calls to the program currently in use, so this program must be bound
   * before any setter is called.
   */
  public void setUniform(int slot, float value) {
    if (uniform(slot) >= 0)
      GL20.gl.glUniform1f(locations[slot], value);
  }

  public void setUniform(int slot, float x, float y, float z) {
    if (uniform(slot) >= 0)
      GL20.gl.glUniform3f(locations[slot], x, y, z);
  }

  public void setUniform(int slot, float x, float y, float z, float w) {
    if (uniform(slot) >= 0)
      GL20.gl.glUniform4f(locations[slot], x, y, z, w);
  }

  public void setUniform(int slot, Vector3 v) {
    setUniform(slot, v.x, v.y, v.z);
  }

  public void setUniform(int slot, Vector4 v) {
    setUniform(slot, v.x, v.y, v.z, v.a);
  }

  public void setUniform(int slot, Matrix4 m) {
    if (uniform(slot) >= 0)
      GL20.gl.glUniformMatrix4fv(locations[slot], 1, false, m.m, 0);
  }

  /** Makes the sampler read the texture unit, and makes that unit the one the next bind goes to. */
  public void setSample(int samplerSlot, int textureUnit) {
    // The unit is made active even when the sampler is missing, so the next glBindTexture still
    // goes to the intended unit.
    GL20.gl.glActiveTexture(GLES20.GL_TEXTURE0 + textureUnit);
    if (uniform(samplerSlot) >= 0)
      GL20.gl.glUniform1i(locations[samplerSlot], textureUnit);
  }

  /** Feeds the attribute from client memory, the slot's size of floats a vertex. */
  public void setAttribute(int slot, FloatBuffer data) {
    if (attribute(slot) < 0)
      return;
    // With no array buffer bound, GL reads the last pointer argument as client memory instead of
    // as an offset into a buffer object.
    GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    // A stride of 0 means the values are tightly packed: ATTRIBUTE_SIZES[slot] floats per vertex,
    // one vertex after another.
    GL20.gl.glVertexAttribPointer(locations[slot], ATTRIBUTE_SIZES[slot], GLES20.GL_FLOAT, false, 0, data);
    GL20.gl.glEnableVertexAttribArray(locations[slot]);
  }

  /** Feeds the attribute from a vertex buffer object, at the byte offset with the byte stride. */
  public void setAttribute(int slot, int vboID, int glType, boolean normalized, int stride, int byteOffset) {
    if (attribute(slot) < 0)
      return;
    GL20.gl.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID);
    // With the VBO bound, the last argument is a byte offset into it. For example, stride 20 and
    // offset 12 read this attribute from byte 12 of each 20-byte vertex.
    GL20.gl.glVertexAttribPointer(locations[slot], ATTRIBUTE_SIZES[slot], glType, normalized, stride, byteOffset);
    GL20.gl.glEnableVertexAttribArray(locations[slot]);
  }
}
