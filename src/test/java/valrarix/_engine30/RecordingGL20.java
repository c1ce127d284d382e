/*
 * Replaces the static GL20.gl so that engine code calling GL through it writes short entries to
 * log, which tests compare as exact strings. Every override logs first and then calls super, so
 * the underlying GL20 behaviour still runs. Tests install it through install() and put back a
 * plain GL20 afterwards.
 */
package valrarix._engine30;

import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

/** Test helper: GL20 that notes viewports, frame buffer binds, programs, texture uploads and draws. */
class RecordingGL20 extends GL20 {
  final List<String> log = new ArrayList<>();

  /**
   * Also sets AppContext, so tests that install the recorder need not set it themselves.
   */
  static RecordingGL20 install() {
    AppContext.setContext(org.robolectric.RuntimeEnvironment.getApplication());
    RecordingGL20 gl = new RecordingGL20();
    GL20.gl = gl;
    return gl;
  }

  /**
   * Counts exact matches only, so "draw" counts draw entries but a prefix such as "fb " matches
   * nothing.
   */
  int count(String entry) {
    int n = 0;
    for (String s : log)
      n += s.equals(entry) ? 1 : 0;
    return n;
  }

  @Override public void glViewport(int x, int y, int width, int height) {
    // Format "viewport x y w h", for example "viewport 0 0 1080 1920".
    log.add("viewport " + x + " " + y + " " + width + " " + height);
    super.glViewport(x, y, width, height);
  }

  @Override public void glBindFramebuffer(int target, int framebuffer) {
    // "fb 0" is the default frame buffer; other ids are buffers the code under test created.
    log.add("fb " + framebuffer);
    super.glBindFramebuffer(target, framebuffer);
  }

  @Override public void glUseProgram(int program) {
    log.add("program " + program);
    super.glUseProgram(program);
  }

  @Override public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
    // Logs only the size, for example "teximage 16x16".
    log.add("teximage " + width + "x" + height);
    super.glTexImage2D(target, level, internalformat, width, height, border, format, type, pixels);
  }

  @Override public void glDrawElements(int mode, int count, int type, Buffer indices) {
    // Only glDrawElements is logged, so other draw calls are not counted by count("draw").
    log.add("draw");
    super.glDrawElements(mode, count, type, indices);
  }
}
