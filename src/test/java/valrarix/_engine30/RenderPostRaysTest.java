/*
 * Runs RenderPostRays's process and composite and checks the GL call sequence recorded by
 * RecordingGL20. process must render two passes into two distinct frame buffers of its own size.
 * composite must draw once to the default frame buffer at the screen viewport.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderPostRaysTest {
  @After public void restoreGL() { GL20.gl = new GL20(); }

  @Test public void rendersItsPassesIntoItsFrameBuffers() {
    RecordingGL20 gl = RecordingGL20.install();
    RenderManager rm = new RenderManager(null);
    // This full-screen viewport is the one composite is expected to restore after binding frame
    // buffer 0.
    gl.glViewport(0, 0, 720, 1280);
    // Offscreen size 64×32, which each pass's viewport must use.
    RenderPostRays rays = new RenderPostRays(64, 32);
    TextureManager.TextureInfo source = new TextureManager.TextureInfo();
    source.glID = 7;

    gl.log.clear();
    rays.process(rm, source);
    List<String> created = new ArrayList<>();
    // Distinct non-default binds in order of first use: the blurred buffer first, the result
    // buffer second.
    for (String entry : gl.log)
      if (entry.startsWith("fb ") && !entry.equals("fb 0") && !created.contains(entry))
        created.add(entry);
    assertEquals(2, created.size());
    String blurred = created.get(0), result = created.get(1);
    assertNotEquals(blurred, result);
    // The last eight entries are two passes, each binding its buffer, setting a 64×32 viewport and
    // drawing twice.
    String passes = blurred + ",viewport 0 0 64 32,draw,draw," + result + ",viewport 0 0 64 32,draw,draw";
    assertEquals(passes, String.join(",", gl.log.subList(gl.log.size() - 8, gl.log.size())));

    gl.log.clear();
    // The default frame buffer is bound before composite, which must still log its own "fb 0".
    rm.bindFrameBuffer(null, 0, false);
    rays.composite(rm, 1.0f);
    // composite restores the 720×1280 viewport, uses rm's current program and draws once.
    assertEquals("fb 0,viewport 0 0 720 1280,program " + rm.program().glID + ",draw", String.join(",", gl.log));
  }
}
