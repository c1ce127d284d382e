/*
 * Reads a named mesh and turns each pair of its triangles that share an edge into one crowd
 * sub-section. Triangles come from the index buffer in threes and are paired greedily in index
 * order. A triangle is nulled once it is used, so it can join only one pair. Each pair becomes a
 * Face of four vertex indices. SectionDef then orders these four by z into two bottom and two top
 * corners, using static scratch vectors that every SectionDef construction shares.
 */
package syvavo.football.wallpaper;

import android.util.Log;

import valrarix._engine30.Mesh;
import valrarix._engine30.MeshManager;
import valrarix._engine30.Vector3;
import valrarix._engine30.Vector4;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class CrowdSectionParser {
    private static final Vector3 scratchVector3a = new Vector3();
    private static final Vector3 scratchVector3b = new Vector3();

    private static class Face
    {
        public final int v0;
        public final int v1;
        public final int v2;
        public final int v3;

        /**
         * v0..v2 come from tri0, and v3 is the first tri1 vertex that tri0 lacks; for example,
         * tri0 (0,1,2) and tri1 (2,1,3) give v3 = 3. If tri1 shares all three vertices, v3 falls
         * back to tri1.v2.
         */
        public Face(Triangle tri0, Triangle tri1) {
            v0 = tri0.v0;
            v1 = tri0.v1;
            v2 = tri0.v2;
            if (!tri0.sharedVertex(tri1.v0))
                v3 = tri1.v0;
            else if (!tri0.sharedVertex(tri1.v1))
                v3 = tri1.v1;
            else
                v3 = tri1.v2;
        }
    }

    private static class Triangle {
        public final int v0;
        public final int v1;
        public final int v2;

        public Triangle(int v0, int v1, int v2) {
            this.v0 = v0;
            this.v1 = v1;
            this.v2 = v2;
        }

        /**
         * Counts how many of this triangle's indices appear in other; two or more means an edge is
         * shared. For example, (0,1,2) and (2,1,3) share 1 and 2. Identical triangles also match.
         */
        public boolean sharedEdge(Triangle other) {
            int sharedCount = 0;
            if (other.sharedVertex(v0)) sharedCount += 1;
            if (other.sharedVertex(v1)) sharedCount += 1;
            if (other.sharedVertex(v2)) sharedCount += 1;
            return sharedCount > 1;
        }

        public boolean sharedVertex(int vertex) {
            return vertex == this.v0 || vertex == this.v1 || vertex == this.v2;
        }
    }

    /**
     * Positions are packed three floats per vertex and colors four entries per vertex, so index 5
     * reads positions[15..17] and colors[20..23].
     */
    private static CrowdSection.SubSection.Vertex newVertex(Mesh.Data meshData, int index) {
        Vector3 position = new Vector3(
                meshData.positions[index * 3 + 0],
                meshData.positions[index * 3 + 1],
                meshData.positions[index * 3 + 2]);

        // The & 0xFF keeps only the low 8 bits, giving 0..255 even for a negative entry, and
        // dividing by 255 maps that to 0..1; an entry of -1 becomes 255 and then 1.0.
        float r = (meshData.colors[index * 4 + 0] & 0xFF) / 255f;
        float g = (meshData.colors[index * 4 + 1] & 0xFF) / 255f;
        float b = (meshData.colors[index * 4 + 2] & 0xFF) / 255f;
        float a = (meshData.colors[index * 4 + 3] & 0xFF) / 255f;

        Vector4 color = new Vector4(r, g, b, a);
        return new CrowdSection.SubSection.Vertex(position, color);
    }

    private static class SectionDef {
        private static final Comparator<CrowdSection.SubSection.Vertex> comparePosZAscending =
                new CompareVertexPosZAscending();
        private static class CompareVertexPosZAscending
                implements Comparator<CrowdSection.SubSection.Vertex> {

            @Override
            public int compare(CrowdSection.SubSection.Vertex lhs, CrowdSection.SubSection.Vertex rhs) {
                // signum keeps small differences from truncating to zero: a gap of 0.4 would cast
                // to 0 and count as equal, but signum turns it into 1.
                return (int) Math.signum(lhs.position.z - rhs.position.z);
            }
        }


        public final CrowdSection.SubSection.Vertex side0Bottom;
        public final CrowdSection.SubSection.Vertex side1Bottom;
        public final CrowdSection.SubSection.Vertex side0Top;
        public final CrowdSection.SubSection.Vertex side1Top;

        public SectionDef(Mesh.Data meshData, Face face) {
            ArrayList<CrowdSection.SubSection.Vertex> vertexList = new ArrayList<CrowdSection.SubSection.Vertex>(4);
            vertexList.add(newVertex(meshData, face.v0));
            vertexList.add(newVertex(meshData, face.v1));
            vertexList.add(newVertex(meshData, face.v2));
            vertexList.add(newVertex(meshData, face.v3));
            Collections.sort(vertexList, comparePosZAscending);

            // After the ascending z sort, the two lowest vertices are the bottoms; which one
            // becomes side 0 depends on their sort order.
            side0Bottom = vertexList.get(0);
            side1Bottom = vertexList.get(1);

            // The upper vertex least aligned with the bottom edge becomes side 0's top
            scratchVector3a.set(side1Bottom.position);
            scratchVector3a.subtract(side0Bottom.position);
            scratchVector3a.normalize();

            scratchVector3b.set(vertexList.get(2).position);
            scratchVector3b.subtract(side0Bottom.position);
            scratchVector3b.normalize();
            // Negative dot products are clamped to 0, so a top vertex leaning backwards from the
            // bottom edge scores the same as one straight above side0Bottom.
            float v2DotProduct = Math.max(0f, scratchVector3a.dotProduct(scratchVector3b));

            scratchVector3b.set(vertexList.get(3).position);
            scratchVector3b.subtract(side0Bottom.position);
            scratchVector3b.normalize();
            float v3DotProduct = Math.max(0f, scratchVector3a.dotProduct(scratchVector3b));

            // Both directions are measured from side0Bottom. For bottoms at (0,0,0) and (4,0,0), a
            // top at (0,0,2) scores 0 and one at (4,0,2) scores 4/sqrt(20), about 0.89, so the
            // first becomes side0Top. Equal scores pick list index 3.
            int index0 = v2DotProduct < v3DotProduct ? 2 : 3;
            int index1 = index0 == 2 ? 3 : 2;
            side0Top = vertexList.get(index0);
            side1Top = vertexList.get(index1);
        }
    }

    public static CrowdSection.SubSection[] parse(String meshName) {
        final Mesh.Data meshData;
        // Any failure while reading is rethrown unchecked with the mesh name, so callers can't
        // recover a partial result.
        try {
            meshData = MeshManager.readMeshData(meshName);
        } catch (Exception e) {
            throw new RuntimeException("Error opening crowd section " + meshName);
        }

        // Indices past the last full group of three are ignored; for example, 10 indices give 3
        // triangles.
        final int numTriangles = meshData.indices.length / 3;
        final Triangle[] triangles = new Triangle[numTriangles];
        for (int i = 0; i < numTriangles; i++) {
            triangles[i] = new Triangle(
                    meshData.indices[(i * 3) + 0],
                    meshData.indices[(i * 3) + 1],
                    meshData.indices[(i * 3) + 2]);
        }

        LinkedList<CrowdSection.SubSection> subSections = new LinkedList<CrowdSection.SubSection>();

        // The search is quadratic: each unpaired triangle is matched with the first later unpaired
        // triangle that shares an edge.
        for (int t0 = 0; t0 < numTriangles; t0++) {
            Triangle tri0 = triangles[t0];
            if (tri0 == null) continue;

            for (int t1 = t0 + 1; t1 < numTriangles; t1++) {
                Triangle tri1 = triangles[t1];
                if (tri1 == null) continue;

                if (tri0.sharedEdge(tri1)) {
                    // This triangle has been paired
                    Face face = new Face(tri0, tri1);
                    SectionDef sectionDef = new SectionDef(meshData, face);

                    CrowdSection.SubSection subSection = new CrowdSection.SubSection(
                            sectionDef.side0Top,
                            sectionDef.side0Bottom,
                            sectionDef.side1Top,
                            sectionDef.side1Bottom);
                    subSections.add(subSection);

                    // Mark triangles as paired
                    triangles[t0] = null;
                    triangles[t1] = null;

                    // Break out of the sub-loop
                    break;
                }
            }

            // tri0 is still non-null only when no later triangle shared an edge with it. The
            // warning is logged once per such triangle, and that triangle adds nothing to the
            // output.
            if (triangles[t0] != null) {
                Log.d("Crowd",
                        String.format("WARNING: Crowd section %s has unmatched triangles!",
                                meshName));
            }
        }

        // Sub-sections come out in the order of their first triangle in the index buffer.
        return subSections.toArray(new CrowdSection.SubSection[subSections.size()]);
    }
}
