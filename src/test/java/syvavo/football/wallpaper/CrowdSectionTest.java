/*
 * Checks the crowd geometry in two parts. CrowdSectionParser turns a named resource into
 * SubSections, and pairs of triangles that share an edge become one section whose sides are taken
 * from the lowest corner. CrowdSeatSpawner fills a section with staggered rows of seats and lights
 * each seat by mixing the colors of the section's two sides. AppContext is given the application
 * before parsing so the resource can be read.
 */
package syvavo.football.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import syvavo.football.wallpaper.CrowdSection.Seat;
import syvavo.football.wallpaper.CrowdSection.SubSection;
import syvavo.football.wallpaper.CrowdSection.SubSection.Vertex;
import valrarix._engine30.AppContext;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

@RunWith(RobolectricTestRunner.class)
public class CrowdSectionTest {
  /**
   * Compares each axis within 0.001 to allow for float rounding.
   */
  private static void assertAt(Vertex v, float x, float y, float z) {
    assertEquals(x, v.position.x, 0.001f);
    assertEquals(y, v.position.y, 0.001f);
    assertEquals(z, v.position.z, 0.001f);
  }

  /**
   * Only the red channel carries a value, so a seat's lighting can be traced from its x alone.
   */
  private static Vertex vertex(float x, float y, float z, float red) {
    return new Vertex(new Vector3(x, y, z), new Vector4(red, 0, 0, 1));
  }

  @Test public void trianglePairsSharingAnEdgeBecomeSectionsWithSidesFromTheLowestCorner() {
    AppContext.setContext(RuntimeEnvironment.getApplication());
    SubSection[] sections = CrowdSectionParser.parse("crowd_sections_north");
    assertEquals(2, sections.length);
    SubSection west = sections[0];
    assertAt(west.side0Bottom, -20, 72, 2);
    assertAt(west.side1Bottom, 0, 72, 2);
    assertAt(west.side0Top, -20, 80, 10);
    assertAt(west.side1Top, 0, 80, 10);
    // The corner color is held as a 0..1 fraction, so the expected 250 becomes 250/255, about
    // 0.980.
    assertEquals(250 / 255f, west.side0Top.color.x, 0.001f);
    assertAt(sections[1].side1Top, 20, 80, 10);
  }

  @Test public void seatsFillStaggeredRowsUpToTheTopEdgeLitByTheNearerEnd() {
    // a 20 wide section rising 8 over 8: side 11.3 long, so 7 rows of 18 and 17 (indented) seats
    SubSection section = new SubSection(vertex(-20, 80, 10, 1), vertex(-20, 72, 2, 1), vertex(0, 80, 10, 0), vertex(0, 72, 2, 0));
    ArrayList<Seat> seats = CrowdSeatSpawner.spawnSeats(section, 1.1f, 1.55f);
    // 4 * 18 + 3 * 17 = 123 seats: seven rows alternating full and indented, starting and ending
    // with a full row.
    assertEquals(4 * 18 + 3 * 17, seats.size());
    float lowest = 99, highest = 0;
    for (Seat seat : seats) {
      lowest = Math.min(lowest, seat.position.z);
      highest = Math.max(highest, seat.position.z);
      assertTrue(seat.position.x > -20.3f && seat.position.x < 0.3f);
      // red is full at side 0 (x -20) and none at side 1 (x 0)
      assertEquals(-seat.position.x / 20, seat.lighting.x, 0.05f);
    }
    // The top row reaches z 10 within 0.4. The lowest row sits one row step above z 2: 8 / 7 is
    // about 1.14, so about 3.14.
    assertEquals(10, highest, 0.4f);
    assertEquals(2 + 8 / 7f, lowest, 0.4f);
  }
}
