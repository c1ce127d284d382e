/*
 * Fills a stand subsection with jittered seats in staggered rows. spawnSeats walks up both side
 * edges in equal steps and stretches a Row between matching points. It spaces seats evenly along
 * each row and nudges each one randomly. Each seat gets an angle from its direction toward the
 * origin in XY, and a tint blended between the two edge colors.
 */
package syvavo.football.wallpaper;

import syvavo.football.wallpaper.CrowdSection.Seat;
import syvavo.football.wallpaper.CrowdSection.SubSection;
import syvavo.football.wallpaper.CrowdSection.SubSection.Vertex;

import valrarix._engine30.GlobalRand;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

import java.util.ArrayList;

public class CrowdSeatSpawner {

    /**
     * Shared by Side's constructor and the seat loop, so spawnSeats must not run on two threads at
     * once.
     */
    private static final Vector3 scratchVector3 = new Vector3();

    public static ArrayList<Seat> spawnSeats(SubSection subSection, float seatWidth, float rowsGap) {
        Side side0 = new Side(subSection.side0Top, subSection.side0Bottom);
        Side side1 = new Side(subSection.side1Top, subSection.side1Bottom);
        float minLength = side0.length < side1.length ? side0.length : side1.length;

        // Rows fit the shorter side, truncated: sides of 10 and 12 with rowsGap 1.5 give 6 rows. A
        // side shorter than rowsGap gives an empty list.
        int rowsCount = (int) (minLength / rowsGap);
        ArrayList<Seat> seats = new ArrayList<>();
        Vertex vertex0 = new Vertex(new Vector3(), new Vector4());
        Vertex vertex1 = new Vertex(new Vector3(), new Vector4());
        for (int rowIndex = 0; rowIndex < rowsCount; rowIndex++) {
            // t runs from 1/rowsCount up to 1, so the first row sits one step above the bottom
            // edge and the last row on the top edge.
            Vertex.lerp(vertex0, side0.bottom, side0.top, (float) (rowIndex + 1) / rowsCount);
            Vertex.lerp(vertex1, side1.bottom, side1.top, (float) (rowIndex + 1) / rowsCount);

            // Odd rows are indented by half a seat, which staggers them.
            boolean indent = (rowIndex % 2) > 0;
            Row row = new Row(vertex0.position, vertex1.position, seatWidth, indent);
            int seatsCount = row.getSeatsCount();
            for (int seatIndex = 0; seatIndex < seatsCount; seatIndex++) {
                Vector3 seatPos = new Vector3();
                row.getSeatPos(seatIndex, seatPos);
                float seatJitterX = seatWidth * 0.25f;
                float seatJitterY = rowsGap * 0.086f;
                float seatJitterZ = rowsGap * 0.25f;
                seatPos.add(GlobalRand.floatRange(-seatJitterX, seatJitterX), GlobalRand.floatRange(-seatJitterY,
                        seatJitterY), GlobalRand.floatRange(-seatJitterZ, seatJitterZ));

                // The angle to down is 0 for a seat at (0, 5). Signed by x, it is -90 for a seat
                // at (5, 0).
                scratchVector3.set(-seatPos.x, -seatPos.y, 0f);
                scratchVector3.normalize();
                float angle = (float) Math.toDegrees(Math.acos(Row.down.dotProduct(scratchVector3)));
                angle *= Math.signum(scratchVector3.x);

                // Fraction of the row from its start to the jittered seat, used to blend the edge
                // colors; it is not clamped here.
                float lightingPos = Vector3.distanceBetween(vertex0.position, seatPos)
                        / Vector3.distanceBetween(vertex0.position, vertex1.position);
                final Vector4 lighting = new Vector4();
                Vector4.lerp(lighting, vertex0.color, vertex1.color, lightingPos);
                Seat seat = new Seat(seatPos, angle);
                seat.setLighting(lighting.x, lighting.y, lighting.z, lighting.a);
                seats.add(seat);
            }

        }

        return seats;
    }

    private static class Side {

        public final float length;
        public Vertex top, bottom;

        public Side(Vertex v0, Vertex v1) {
            scratchVector3.set(v0.position);
            scratchVector3.subtract(v1.position);
            // The vertex with the higher z becomes top; on equal z, v1 is top and v0 is bottom.
            this.length = (float) Math.sqrt(scratchVector3.dotProduct(scratchVector3));
            this.top = v0.position.z > v1.position.z ? v0 : v1;
            this.bottom = v0.position.z > v1.position.z ? v1 : v0;
        }
    }

    private static class Row {
        private final Vector3 origin = new Vector3();
        private final Vector3 direction = new Vector3();
        private final float seatWidth;
        private final float seatGapWidth;
        private final int seatsCount;
        private final boolean indent;
        private final float seatAngle;

        public static final Vector3 down = new Vector3(0, -1, 0);

        public Row(Vector3 p0, Vector3 p1, float seatWidth, boolean indent) {
            this.origin.set(p0);
            this.direction.set(p1);
            this.direction.subtract(this.origin);

            // Indented rows lose one seat width of usable length.
            float len = (float) Math.sqrt(this.direction.dotProduct(this.direction)) - (indent ? seatWidth : 0);
            this.direction.normalize();

            this.seatWidth = seatWidth;
            this.seatsCount = (int) (len / seatWidth);
            // Leftover length is split into seatsCount + 1 equal gaps: a length of 10 with seat
            // width 3 gives 3 seats and gaps of 0.25.
            this.seatGapWidth = (len - (this.seatsCount * seatWidth)) / (this.seatsCount + 1);
            this.indent = indent;
            this.seatAngle = (float) Math.toDegrees(Math.acos(down.dotProduct(this.direction)));
        }

        public int getSeatsCount() {
            return this.seatsCount;
        }

        public void getSeatPos(int number, Vector3 outPos) {
            int numberAdjusted = number + 1;
            outPos.set(this.direction);
            // Seat n lies n gaps plus n widths minus half a width along the row, plus half a width
            // when indented. In the example above, seat 0 lands at 1.75 and seat 2 at 8.25.
            outPos.multiply(this.seatGapWidth * numberAdjusted + this.seatWidth * numberAdjusted - this.seatWidth / 2
                    + (this.indent ? seatWidth / 2 : 0));
            outPos.add(this.origin);
        }

        public float getSeatAngle() {
            return this.seatAngle;
        }
    }
}
