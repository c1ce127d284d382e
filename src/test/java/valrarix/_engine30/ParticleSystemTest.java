/*
 * Drives ParticleSystem through update and render with RecordingGL20 installed, counting draws,
 * programs and texture uploads. The first test checks that a burst of five lives and renders, then
 * dies out. The second checks that the live count matches the alive flags over many large steps.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParticleSystemTest {
  @After public void restoreGL() { GL20.gl = new GL20(); }

  @Test public void emitsAgesAndRendersParticlesWithItsAssets() {
    RecordingGL20 gl = RecordingGL20.install();
    // Rendering needs a RenderManager with a camera; the same camera is checked afterwards.
    RenderManager rm = new RenderManager(null);
    Camera camera = new Camera(Camera.MODE_PERSPECTIVE);
    rm.setCamera(camera);
    ParticleSystem system = new ParticleSystem() {
      { spawnBurst = 5; }
    };

    system.update(0.1f);
    system.update(0.6f);
    // After 0.7 s in total all five particles are still alive.
    assertEquals(5, system.getNumParticles());
    system.render(rm, 0, 10, 0);
    // One glDrawElements per live particle: 5 draws.
    assertEquals(5, gl.count("draw"));
    assertTrue(gl.log.contains("program " + rm.shaderManager.getProgram("p_basic").glID));
    assertTrue(gl.log.contains("teximage 16x16"));
    // Rendering is expected to leave the camera's rmNeedsUpdate flag cleared.
    assertFalse(camera.rmNeedsUpdate);

    system.update(0.5f);
    // By 1.2 s in total every particle has died, so rendering then draws nothing.
    assertEquals(0, system.getNumParticles());
    gl.log.clear();
    system.render(rm, 0, 10, 0);
    assertEquals(0, gl.count("draw"));
  }

  @Test public void aParticleThatDiesInItsSpawnFastForwardIsNotCountedAndSpawningGoesOn() {
    ParticleSystem system = new ParticleSystem() {
      { spawnRate = 0.5f; }
    };
    // Steps of 3 s spawn and age particles in one update. The count from the alive flags must
    // equal getNumParticles at each step, so a particle that dies within the update that spawned
    // it is not counted.
    for (int step = 0; step < 21; step++) {
      system.update(3.0f);
      int alive = 0;
      for (ParticleSystem.Particle p : system._particles)
        alive += p.alive ? 1 : 0;
      assertEquals(3, alive);
      assertEquals(alive, system.getNumParticles());
    }
  }
}
