/*
 * Forwards OpenGL ES 2.0 calls to android.opengl.GLES20 through the static instance gl, so every
 * engine GL call passes through one replaceable object. glViewport is the only method that keeps
 * state: it stores the last rectangle in viewport. RenderManager.bindFrameBuffer copies that
 * rectangle before drawing into a frame buffer and restores it when returning to the screen. Every
 * method must run on the thread that owns the current GL context, as GLES20 requires.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

/**
 * The engine's OpenGL ES 2.0 calls, all through the replaceable instance gl, whose methods call
 * GLES20. It also keeps the last viewport set, so a frame buffer can hand the screen's back.
 */
public class GL20 {
  /**
   * Not final, so a subclass instance can be assigned. Callers read GL20.gl at each call, so a
   * replacement takes effect on the next call.
   */
  public static GL20 gl = new GL20();

  public static final int GL_DEPTH_BUFFER_BIT = GLES20.GL_DEPTH_BUFFER_BIT;
  public static final int GL_COLOR_BUFFER_BIT = GLES20.GL_COLOR_BUFFER_BIT;
  public static final int GL_TRIANGLES = GLES20.GL_TRIANGLES;
  public static final int GL_ONE = GLES20.GL_ONE;
  public static final int GL_ONE_MINUS_SRC_ALPHA = GLES20.GL_ONE_MINUS_SRC_ALPHA;
  public static final int GL_BACK = GLES20.GL_BACK;
  public static final int GL_CCW = GLES20.GL_CCW;
  public static final int GL_CULL_FACE = GLES20.GL_CULL_FACE;
  public static final int GL_BLEND = GLES20.GL_BLEND;
  public static final int GL_DEPTH_TEST = GLES20.GL_DEPTH_TEST;
  public static final int GL_TEXTURE_2D = GLES20.GL_TEXTURE_2D;
  public static final int GL_UNSIGNED_SHORT = GLES20.GL_UNSIGNED_SHORT;
  public static final int GL_FLOAT = GLES20.GL_FLOAT;
  public static final int GL_RGBA = GLES20.GL_RGBA;
  public static final int GL_ARRAY_BUFFER = GLES20.GL_ARRAY_BUFFER;
  public static final int GL_ELEMENT_ARRAY_BUFFER = GLES20.GL_ELEMENT_ARRAY_BUFFER;
  public static final int GL_STATIC_DRAW = GLES20.GL_STATIC_DRAW;

  /**
   * Holds x, y, width and height from the last glViewport made through this object. It stays all
   * zero until the first call, and calls made straight to GLES20 bypass it.
   */
  final int[] viewport = new int[4];

  public void glViewport(int x, int y, int width, int height) {
    viewport[0] = x;
    viewport[1] = y;
    viewport[2] = width;
    viewport[3] = height;
    // GL is never queried, so the stored copy reflects only viewports set through this object.
    GLES20.glViewport(x, y, width, height);
  }

  /**
   * Capability and state calls pass straight through without tracking, so the engine cannot read
   * back what is enabled.
   */
  public void glEnable(int cap) { GLES20.glEnable(cap); }
  public void glDisable(int cap) { GLES20.glDisable(cap); }
  public void glBlendFunc(int sfactor, int dfactor) { GLES20.glBlendFunc(sfactor, dfactor); }
  public void glDepthMask(boolean flag) { GLES20.glDepthMask(flag); }
  public void glFrontFace(int mode) { GLES20.glFrontFace(mode); }
  public void glCullFace(int mode) { GLES20.glCullFace(mode); }
  public void glClearColor(float r, float g, float b, float a) { GLES20.glClearColor(r, g, b, a); }
  public void glClear(int mask) { GLES20.glClear(mask); }

  /**
   * These IntBuffer forms write or read names starting at the buffer's position.
   */
  public void glGenBuffers(int n, IntBuffer buffers) { GLES20.glGenBuffers(n, buffers); }
  public void glDeleteBuffers(int n, IntBuffer buffers) { GLES20.glDeleteBuffers(n, buffers); }
  public void glBindBuffer(int target, int buffer) { GLES20.glBindBuffer(target, buffer); }
  public void glBufferData(int target, int size, Buffer data, int usage) { GLES20.glBufferData(target, size, data, usage); }
  /**
   * This form reads indices from the bound GL_ELEMENT_ARRAY_BUFFER at that byte offset. The Buffer
   * form below reads them from client memory, which needs element buffer 0 bound, as
   * Mesh.renderFrame_render does.
   */
  public void glDrawElements(int mode, int count, int type, int offset) { GLES20.glDrawElements(mode, count, type, offset); }
  public void glDrawElements(int mode, int count, int type, Buffer indices) { GLES20.glDrawElements(mode, count, type, indices); }

  public void glActiveTexture(int texture) { GLES20.glActiveTexture(texture); }
  public void glBindTexture(int target, int texture) { GLES20.glBindTexture(target, texture); }
  /**
   * Writes n texture names into textures, starting at offset.
   */
  public void glGenTextures(int n, int[] textures, int offset) { GLES20.glGenTextures(n, textures, offset); }
  public void glDeleteTextures(int n, int[] textures, int offset) { GLES20.glDeleteTextures(n, textures, offset); }
  public void glTexParameteri(int target, int pname, int param) { GLES20.glTexParameteri(target, pname, param); }
  public void glGenerateMipmap(int target) { GLES20.glGenerateMipmap(target); }
  /**
   * A null pixels buffer only allocates the image; FrameBuffer relies on this.
   */
  public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
    GLES20.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
  }

  public void glGenFramebuffers(int n, int[] framebuffers, int offset) { GLES20.glGenFramebuffers(n, framebuffers, offset); }
  public void glDeleteFramebuffers(int n, int[] framebuffers, int offset) { GLES20.glDeleteFramebuffers(n, framebuffers, offset); }
  public void glBindFramebuffer(int target, int framebuffer) { GLES20.glBindFramebuffer(target, framebuffer); }
  public void glFramebufferTexture2D(int target, int attachment, int textarget, int texture, int level) {
    GLES20.glFramebufferTexture2D(target, attachment, textarget, texture, level);
  }

  /**
   * GL returns 0 when the shader object cannot be created.
   */
  public int glCreateShader(int type) { return GLES20.glCreateShader(type); }
  public void glShaderSource(int shader, String source) { GLES20.glShaderSource(shader, source); }
  public void glCompileShader(int shader) { GLES20.glCompileShader(shader); }
  /**
   * Writes the queried value, for example GL_COMPILE_STATUS, into params[offset].
   */
  public void glGetShaderiv(int shader, int pname, int[] params, int offset) { GLES20.glGetShaderiv(shader, pname, params, offset); }
  public String glGetShaderInfoLog(int shader) { return GLES20.glGetShaderInfoLog(shader); }
  public void glDeleteShader(int shader) { GLES20.glDeleteShader(shader); }
  public int glCreateProgram() { return GLES20.glCreateProgram(); }
  public void glAttachShader(int program, int shader) { GLES20.glAttachShader(program, shader); }
  public void glLinkProgram(int program) { GLES20.glLinkProgram(program); }
  public void glGetProgramiv(int program, int pname, int[] params, int offset) { GLES20.glGetProgramiv(program, pname, params, offset); }
  public String glGetProgramInfoLog(int program) { return GLES20.glGetProgramInfoLog(program); }
  public void glDeleteProgram(int program) { GLES20.glDeleteProgram(program); }
  public void glUseProgram(int program) { GLES20.glUseProgram(program); }
  /**
   * Returns -1 when the name is not an active uniform of the linked program, and GL ignores
   * uniform calls made with location -1.
   */
  public int glGetUniformLocation(int program, String name) { return GLES20.glGetUniformLocation(program, name); }
  /**
   * Returns -1 when the name is not an active attribute of the linked program.
   */
  public int glGetAttribLocation(int program, String name) { return GLES20.glGetAttribLocation(program, name); }

  public void glUniform1i(int location, int x) { GLES20.glUniform1i(location, x); }
  public void glUniform1f(int location, float x) { GLES20.glUniform1f(location, x); }
  public void glUniform3f(int location, float x, float y, float z) { GLES20.glUniform3f(location, x, y, z); }
  public void glUniform4f(int location, float x, float y, float z, float w) { GLES20.glUniform4f(location, x, y, z, w); }
  /**
   * value must hold count * 16 floats starting at offset, in the column-major order that Matrix4.m
   * uses. OpenGL ES 2.0 only accepts transpose = false.
   */
  public void glUniformMatrix4fv(int location, int count, boolean transpose, float[] value, int offset) {
    GLES20.glUniformMatrix4fv(location, count, transpose, value, offset);
  }
  public void glEnableVertexAttribArray(int index) { GLES20.glEnableVertexAttribArray(index); }
  /**
   * Points the attribute at client memory, read from the buffer's position. Client memory is used
   * only while no GL_ARRAY_BUFFER is bound.
   */
  public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
    GLES20.glVertexAttribPointer(index, size, type, normalized, stride, ptr);
  }
  /**
   * Takes a byte offset into the bound GL_ARRAY_BUFFER.
   */
  public void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
    GLES20.glVertexAttribPointer(index, size, type, normalized, stride, offset);
  }
}
