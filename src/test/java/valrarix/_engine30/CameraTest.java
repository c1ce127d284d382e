/*
 * Checks Camera's world-to-projected mapping in perspective and ortho mode. A world point with w =
 * 1 is passed through projectClipFromWorld, and the test expects x and y already divided by depth
 * in perspective mode.
 */
package valrarix._engine30;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {
  private static Vector4 project(Camera camera, float x, float y, float z) {
    Vector4 p = new Vector4();
    Camera.projectClipFromWorld(p, camera, new Vector4(x, y, z, 1));
    return p;
  }

  @Test public void perspectiveLookAtProjectsByDistanceAndAspect() {
    Camera camera = new Camera(Camera.MODE_PERSPECTIVE);
    // The eye sits 10 units down −y looking at the origin, with z up, so world z becomes screen y.
    camera.setPositionAndLook(0, -10, 0, 0, 0, 0, 0, 0, 1);
    camera.setLensPerspective(90, 1, 100);
    camera.setAspectRatio(1);
    Vector4 centre = project(camera, 0, 0, 0);
    assertEquals(0, centre.x, 1e-5f);
    assertEquals(0, centre.y, 1e-5f);
    // A 90° field of view gives tan 45° = 1, so a point 10 units ahead maps x = 5/10 = 0.5 and y =
    // 2.5/10 = 0.25.
    Vector4 p = project(camera, 5, 0, 2.5f);
    assertEquals(0.5f, p.x, 1e-5f);
    assertEquals(0.25f, p.y, 1e-5f);
    Vector4 nearer = project(camera, 0, -5, 0);
    // A point 5 units ahead must get a smaller depth than one 10 units ahead, and both must stay
    // inside (−1, 1).
    assertTrue(-1 < nearer.z && nearer.z < centre.z && centre.z < 1);

    camera.setAspectRatio(2);
    // Doubling the aspect ratio halves x: 0.5 / 2 = 0.25.
    assertEquals(0.25f, project(camera, 5, 0, 2.5f).x, 1e-5f);
  }

  @Test public void orthoProjectsWithoutPerspective() {
    Camera camera = new Camera(Camera.MODE_ORTHO);
    camera.setPositionAndLook(0, -1, 0, 0, 0, 0, 0, 0, 1);
    // The box −4..4 maps x = 2 to 0.5 and z = 1 to 0.25. The depth range −1..1 covers both test
    // points, which lie 0.5 in front of the eye and 0.5 behind it, and the results do not depend
    // on that distance.
    camera.setLensOrtho(-4, 4, -4, 4, -1, 1);
    for (float y : new float[] { -0.5f, -1.5f }) {
      Vector4 p = project(camera, 2, y, 1);
      assertEquals(0.5f, p.x, 1e-5f);
      assertEquals(0.25f, p.y, 1e-5f);
    }
  }
}
