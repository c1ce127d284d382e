/*
 * Builds one crowd mesh out of four-cornered sub-sections. For each sub-section, the constructor
 * gets seats from CrowdSeatSpawner, using the fixed person width and the given depth interval. It
 * adds every seat to a single CrowdMesh and bakes the mesh once, after all seats are in. upload
 * passes straight to that mesh, and render binds the transforms before drawing it.
 */
package syvavo.football.wallpaper;

import valrarix._engine30.RenderManager;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

import java.util.ArrayList;

public class CrowdSection {
    public static class SubSection {
        public static class Vertex {
            public final Vector3 position;
            public final Vector4 color;

            public Vertex(Vector3 position, Vector4 color) {
                this.position = position;
                this.color = color;
            }

            /**
             * Writes the result into dest's existing position and color objects rather than
             * replacing them, so dest must own its own vectors or the vertices it shares them with
             * change too.
             */
            public static void lerp(Vertex dest, Vertex v1, Vertex v2, float amount) {
                Vector3.lerp(dest.position, v1.position, v2.position, amount);
                Vector4.lerp(dest.color, v1.color, v2.color, amount);
            }
        }

        /**
         * The parser fills these from one quad: the two bottom corners are the quad's two lowest-z
         * vertices, and each top is paired with a side by its direction from side0Bottom.
         */
        public final Vertex side0Top;
        public final Vertex side0Bottom;
        public final Vertex side1Top;
        public final Vertex side1Bottom;

        public SubSection(
                Vertex side0Top,
                Vertex side0Bottom,
                Vertex side1Top,
                Vertex side1Bottom) {
            this.side0Top = side0Top;
            this.side0Bottom = side0Bottom;
            this.side1Top = side1Top;
            this.side1Bottom = side1Bottom;
        }
    }

    public static class Seat {
        /**
         * Starts as a default Vector4 and changes only through setLighting, in place, so
         * references to it stay valid.
         */
        public final Vector4 lighting = new Vector4();
        public final Vector3 position;
        public final float angle;

        public Seat(Vector3 position, float angle) {
            this.position = position;
            this.angle = angle;
        }

        public void setLighting(float r, float g, float b, float a) {
            lighting.set(r, g, b, a);
        }
    }

    private static final float personWidth = 1.1f;
    private static final float personHeight = 3.35f;

    /**
     * The same personWidth is passed to the seat spawner, so seat spacing and the mesh's
     * per-person size match.
     */
    private final CrowdMesh mesh = new CrowdMesh(personWidth, personHeight);

    public CrowdSection(SubSection[] subSections, float depthInterval) {
        for (SubSection subSection : subSections) {
            ArrayList<Seat> seats = CrowdSeatSpawner.spawnSeats(subSection, personWidth, depthInterval);
            for (int i = 0; i < seats.size(); i++)
                mesh.addSeat(seats.get(i));
        }
        mesh.bake();
    }

    public void render(RenderManager rm) {
        rm.bindTransforms();
        mesh.draw(rm);
    }

    public void upload() {
        mesh.upload();
    }
}
