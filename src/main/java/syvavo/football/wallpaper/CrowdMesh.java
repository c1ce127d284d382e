/*
 * Batches a crowd of flat billboard people into one static vertex buffer and one index buffer.
 * Calls go in the order addSeat, bake, upload, draw. bake turns each seat into a textured quad
 * from one of eight atlas cells, placed, rotated and tinted for its seat. upload copies the arrays
 * into GL buffers, and draw renders them.
 */
package syvavo.football.wallpaper;

import syvavo.football.wallpaper.CrowdSection.Seat;

import valrarix._engine30.GL20;
import valrarix._engine30.GlobalRand;
import valrarix._engine30.RenderManager;
import valrarix._engine30.ShaderProgram;
import valrarix._engine30.Utility;
import valrarix._engine30.Vector3;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.LinkedList;

public class CrowdMesh {

    /**
     * Nine floats per vertex: xyz position, UV, RGBA color. That gives a 36-byte stride, with UV
     * at byte 12 and color at byte 20.
     */
    private static final int vertexSize = 3 + 2 + 4;
    private static final int vertexStride = vertexSize * 4;
    private static final int vertexOffsetUV = 3 * 4;
    private static final int vertexOffsetColor = 5 * 4;

    private final LinkedList<Seat> seats = new LinkedList<>();
    private final Vector3 scratchVector3 = new Vector3();

    /**
     * The last template numbers picked, oldest first, kept so that consecutive seats avoid
     * repeating the same person.
     */
    private final LinkedList<Integer> personTemplatesRecent = new LinkedList<>();
    /**
     * Eight quads, one per cell of a 4 by 2 texture atlas; each quad holds four corners of x, y,
     * z, u, v.
     */
    private final float[][] personTemplates = new float[8][];

    private float vertices[];
    private short indices[];
    private int vboID;
    private int iboID;

    public CrowdMesh(float width, float height) {
        float wh = width / 2;
        for (int y = 0; y < 2; y++) {
            float ybot = y * 0.5f;
            float ytop = ybot + 0.5f;
            for (int x = 0; x < 4; x++) {
                float xlft = x * 0.25f;
                float xrgt = xlft + 0.25f;
                // The quad is centred on x and stands in the x-z plane from z 0 to height, with
                // corners ordered bottom-left, top-left, top-right, bottom-right. For example, y 1
                // and x 2 give index 6, with u from 0.5 to 0.75 and v from 0.5 to 1.
                personTemplates[y * 4 + x] = new float[]{
                        -wh, 0, 0, xlft, ybot,
                        -wh, 0, height, xlft, ytop,
                        wh, 0, height, xrgt, ytop,
                        wh, 0, 0, xrgt, ybot};
            }
        }
    }

    public void draw(RenderManager rm) {
        ShaderProgram prog = rm.program();
        // attribute slots: 0 = position, 4 = UV, 2 = color
        prog.setAttribute(0, vboID, GL20.GL_FLOAT, false, vertexStride, 0);
        prog.setAttribute(4, vboID, GL20.GL_FLOAT, false, vertexStride, vertexOffsetUV);
        prog.setAttribute(2, vboID, GL20.GL_FLOAT, false, vertexStride, vertexOffsetColor);

        GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, iboID);
        // The count is six indices per seat, and the element buffer stays bound after drawing.
        GL20.gl.glDrawElements(GL20.GL_TRIANGLES, indices.length, GL20.GL_UNSIGNED_SHORT, 0);
    }

    public void upload() {
        IntBuffer buffer = Utility.newIntBuffer(2);
        GL20.gl.glGenBuffers(2, buffer);
        vboID = buffer.get(0);
        iboID = buffer.get(1);

        FloatBuffer vertexBuffer = Utility.newFloatBuffer(this.vertices.length);
        Utility.putArrayToBuffer(this.vertices, 0, vertexBuffer, this.vertices.length);
        vertexBuffer.position(0);
        GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, vboID);
        // Sizes are in bytes: four per float here, and two per short for the index data below.
        GL20.gl.glBufferData(GL20.GL_ARRAY_BUFFER, this.vertices.length * 4, vertexBuffer, GL20.GL_STATIC_DRAW);
        GL20.gl.glBindBuffer(GL20.GL_ARRAY_BUFFER, 0);

        ShortBuffer indexBuffer = Utility.newShortBuffer(this.indices.length);
        Utility.putArrayToBuffer(this.indices, 0, indexBuffer, this.indices.length);
        indexBuffer.position(0);
        GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, iboID);
        GL20.gl.glBufferData(GL20.GL_ELEMENT_ARRAY_BUFFER, this.indices.length * 2, indexBuffer, GL20.GL_STATIC_DRAW);
        GL20.gl.glBindBuffer(GL20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    public void bake() {
        // Four vertices and six indices per seat. Indices are shorts, so vertex numbers fit up to
        // 32767, which covers 8192 seats.
        this.vertices = new float[this.seats.size() * vertexSize * 4];
        this.indices = new short[this.seats.size() * 6];

        int i = 0;
        for (Seat seat : this.seats) {
            addPersonQuad(i, seat);
            i++;
        }
    }

    public void addSeat(Seat seat) {
        this.seats.add(seat);
    }

    private void addPersonQuad(int index, Seat seat) {
        final int personNumber = generatePersonNumber();
        final float[] quad = personTemplates[personNumber];

        final int vertexOffset = index * vertexSize * 4;
        // Bottom corners get a random brightness from 0.25 to 0.5, while top corners keep full
        // lighting, which darkens each figure toward its feet.
        addVertex(vertexOffset, quad, 0, seat, GlobalRand.floatRange(0.25f, 0.5f));
        addVertex(vertexOffset + vertexSize, quad, 5, seat, 1f);
        addVertex(vertexOffset + vertexSize * 2, quad, 10, seat, 1f);
        addVertex(vertexOffset + vertexSize * 3, quad, 15, seat, GlobalRand.floatRange(0.25f, 0.5f));

        final int q = index * 4;
        // Two triangles per quad, (1,0,2) and (2,0,3). For the seat at index 2, q is 8, which
        // gives 9,8,10,10,8,11.
        final short newIndices[] = {(short) (q + 1), (short) (q + 0), (short) (q + 2), (short) (q + 2),
                (short) (q + 0), (short) (q + 3)};
        final int indexOffset = index * 6;
        System.arraycopy(newIndices, 0, this.indices, indexOffset, newIndices.length);
    }

    private void addVertex(int offset, float[] quad, int quadOffset, Seat seat, float intensity) {
        this.scratchVector3.set(quad[quadOffset], quad[quadOffset + 1], quad[quadOffset + 2]);
        // The template corner is rotated about Z by the seat angle, then moved to the seat
        // position.
        scratchVector3.rotateAroundZ(seat.angle);
        scratchVector3.add(seat.position);
        this.vertices[offset] = this.scratchVector3.x;
        this.vertices[offset + 1] = this.scratchVector3.y;
        this.vertices[offset + 2] = this.scratchVector3.z;
        this.vertices[offset + 3] = quad[quadOffset + 3];
        this.vertices[offset + 4] = quad[quadOffset + 4];
        // RGB is scaled by the corner intensity, while alpha is copied unscaled.
        this.vertices[offset + 5] = seat.lighting.x * intensity;
        this.vertices[offset + 6] = seat.lighting.y * intensity;
        this.vertices[offset + 7] = seat.lighting.z * intensity;
        this.vertices[offset + 8] = seat.lighting.a;
    }

    private int generatePersonNumber() {
        boolean recent = true;
        boolean aborted = false;
        int attempts = 0;
        int number = 0;
        while (recent && !aborted) {
            // Draws again while the number is among the recent picks, giving up after 21 draws.
            number = GlobalRand.intRange(0, personTemplates.length);
            recent = this.personTemplatesRecent.contains(number);
            attempts++;
            if (attempts > 20) {
                aborted = true;
            }
        }
        // After an abort, the last draw is returned without being recorded. Otherwise the history
        // is trimmed to at most four entries, so four of the eight templates are always free.
        if (!aborted) {
            if (this.personTemplatesRecent.size() > 3) {
                this.personTemplatesRecent.remove();
            }
            this.personTemplatesRecent.add(number);
        }
        return number;
    }
}
