/*
 * Checks that BaseRenderer sets the GL viewport from the surface size and the viewport offsets. It
 * also checks that onSizeChanged fires only when the effective size really changes and that
 * surfaceWidth reports the width left after the offsets. Each assertion reads the last "viewport"
 * entry of the RecordingGL20 log.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseRendererTest {
  static class SizedRenderer extends BaseRenderer {
    int sizeChanges;
    @Override public void onDrawFrame() {}
    @Override protected void onSizeChanged() { sizeChanges++; }
  }

  /**
   * Puts back a plain GL20 so the recorder installed by a test does not reach the next one.
   */
  @After public void restoreGL() { GL20.gl = new GL20(); }

  @Test public void appliesFullFrameAndOffsetViewportsOnRealChanges() {
    RecordingGL20 gl = RecordingGL20.install();
    SizedRenderer renderer = new SizedRenderer();
    renderer.onContextChangedInternal();
    renderer.onSurfaceChanged(1080, 1920);
    // The same size again is no real change, so sizeChanges stays at 1.
    renderer.onSurfaceChanged(1080, 1920);
    // While full frame is on, offsets do not change the viewport or the size.
    renderer.setViewportOffsets(80, 0);
    assertEquals(1, renderer.sizeChanges);
    assertEquals("viewport 0 0 1080 1920", gl.log.get(gl.log.size() - 1));

    renderer.setDisplayFullFrame(false);
    // Leaving full frame applies the 80 px offset: width 1080 − 80 = 1000. The repeated call
    // changes nothing, so the count stays 2.
    renderer.setDisplayFullFrame(false);
    assertEquals(2, renderer.sizeChanges);
    assertEquals("viewport 80 0 1000 1920", gl.log.get(gl.log.size() - 1));

    // New offsets apply at once: 1080 − 40 = 1040 wide and 1920 − 20 = 1900 high.
    renderer.setViewportOffsets(40, 20);
    assertEquals(3, renderer.sizeChanges);
    assertEquals("viewport 40 20 1040 1900", gl.log.get(gl.log.size() - 1));
    assertEquals(1040, renderer.surfaceWidth());
  }
}
