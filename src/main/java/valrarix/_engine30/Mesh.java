/*
 * Copies a parsed mesh into direct buffers once: one position buffer per animation frame, plus
 * shared uvs, colours and indices. Each draw feeds a frame and a blend frame to the bound program
 * as two position attributes with a blend uniform, then draws the indexed triangles from client
 * memory. Calls go setup, render, clear, in that order, as RenderManager makes them.
 */
package valrarix._engine30;

import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * A triangle mesh with one or more frames of positions, drawn from client memory with the bound
 * program. The format it is read from is described in MeshManager.
 */
public class Mesh {

  /** A mesh as read: positions (x,y,z a vertex, frame after frame), uvs, RGBA colours, triangles. */
  public static class Data {
    public float[] positions;
    public float[] uvs;
    public byte[] colors;
    public short[] indices;
    /**
     * Set by MeshManager's reader. These counts size each frame's slice of positions.
     */
    int vertexCount;
    int frameCount;
  }

  private final FloatBuffer[] framePositions;
  private final FloatBuffer uvs;
  private final FloatBuffer colors;
  private final ShortBuffer indices;

  Mesh(Data data) {
    // Floats per frame: a frame of 4 vertices holds 12 floats, so frame 2 starts at positions[24].
    int floats = data.vertexCount * 3;
    framePositions = new FloatBuffer[data.frameCount];
    for (int frame = 0; frame < data.frameCount; frame++) {
      framePositions[frame] = Utility.newFloatBuffer(floats);
      Utility.putArrayToBuffer(data.positions, frame * floats, framePositions[frame], floats);
    }
    uvs = Utility.newFloatBuffer(data.uvs.length);
    Utility.putArrayToBuffer(data.uvs, 0, uvs, data.uvs.length);
    // Java bytes are signed, so & 0xFF restores the 0-255 range before scaling. A stored 200 reads
    // as -56, becomes 200 again, then about 0.784.
    float[] rgba = new float[data.colors.length];
    for (int i = 0; i < rgba.length; i++)
      rgba[i] = (data.colors[i] & 0xFF) / 255.0f;
    colors = Utility.newFloatBuffer(rgba.length);
    Utility.putArrayToBuffer(rgba, 0, colors, rgba.length);
    indices = Utility.newShortBuffer(data.indices.length);
    Utility.putArrayToBuffer(data.indices, 0, indices, data.indices.length);
  }

  /** Draws frame 0. */
  public void render(ShaderProgram sp) {
    renderFrame_setup(sp, 0, -1, 0);
    renderFrame_render();
    renderFrame_clear();
  }

  /**
   * Feeds the frame's vertices to the program, and the blend frame's (the same frame when -1) with
   * the amount to blend toward it. Frame numbers wrap around the frame count.
   */
  public void renderFrame_setup(ShaderProgram sp, int frame, int blendFrame, float blendAmount) {
    // The modulo wraps frame numbers: with 3 frames, frame 4 draws frame 1. frame must not be
    // negative, since the remainder would then be a negative index.
    sp.setAttribute(0, framePositions[frame % framePositions.length]);
    // blendFrame -1 feeds the same frame's positions to both position slots.
    sp.setAttribute(ShaderProgram.SLOT_POSITION2, framePositions[(blendFrame < 0 ? frame : blendFrame) % framePositions.length]);
    sp.setUniform(ShaderProgram.SLOT_BLEND, blendAmount);
    sp.setAttribute(4, uvs);
    sp.setAttribute(2, colors);
  }

  /** Draws the triangles with what renderFrame_setup fed; may be called again between. */
  public void renderFrame_render() {
    // Unbinds any element buffer so the index Buffer is read from client memory. With a buffer
    // bound, GL would read an offset into that buffer instead.
    GL20.gl.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    // capacity is the index count, so 36 indices draw 12 triangles.
    GL20.gl.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, indices);
  }

  /** Ends a renderFrame_setup; client memory leaves no GL state to undo. */
  public void renderFrame_clear() {
  }
}
