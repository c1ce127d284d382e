/*
 * Caches meshes by name, reading and parsing a text asset on the first request and building a Mesh
 * from it. readMeshData tokenises with a Scanner whose delimiter swallows white space and comments
 * together. It checks each section keyword in a fixed order before reading that section's numbers.
 * Later requests hit the cache, and unload drops every entry.
 */
package valrarix._engine30;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Scanner;

/**
 * The meshes by name, each read from meshes/NAME.mesh in the assets on first use.
 * <p>
 * Mesh format: plain text, numbers and words apart by white space, '#' starting a comment to the
 * end of the line. In this order:
 * <pre>
 * vertices V frames F indices I
 * positions  F*V*3 floats: x y z of each vertex, all of frame 0, then frame 1, ...
 * uvs        V*2 floats: u v of each vertex (v 0 is the image's top row)
 * colors     V*4 integers 0-255: r g b a of each vertex
 * indices    I integers: three vertex numbers a triangle, counter-clockwise when seen from the front
 * </pre>
 */
public class MeshManager {
  private final HashMap<String, Mesh> meshes = new HashMap<>();

  public Mesh getMeshByName(String name) {
    Mesh mesh = meshes.get(name);
    // A name that failed to load is never cached, so each later request reads the asset again and
    // throws again.
    return mesh != null ? mesh : createMeshFromFile(name);
  }

  public Mesh createMeshFromFile(String name) {
    try {
      Mesh mesh = new Mesh(readMeshData(name));
      meshes.put(name, mesh);
      return mesh;
    }
    catch (IOException e) {
      // Read and format errors become unchecked exceptions, so callers of getMeshByName need no
      // try block.
      throw new RuntimeException("Cannot load mesh " + name, e);
    }
  }

  public void unload() {
    // Only forgets the meshes. They hold direct buffers rather than GL objects, so nothing needs
    // deleting.
    meshes.clear();
  }

  public static Mesh.Data readMeshData(String name) throws IOException {
    // try-with-resources closes the asset stream even when parsing throws.
    try (InputStream in = AppContext.getContext().getAssets().open("meshes/" + name + ".mesh")) {
      // Any run of white space and comments counts as one separator, so "1 # note" followed by a
      // newline and "2" yields the tokens 1 and 2.
      Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("(\\s|#[^\\n]*)+");
      Mesh.Data data = new Mesh.Data();
      data.vertexCount = readCount(scanner, "vertices");
      data.frameCount = readCount(scanner, "frames");
      int indexCount = readCount(scanner, "indices");
      // The header's counts size each section: 2 frames of 4 vertices need 24 position floats.
      data.positions = readFloats(scanner, "positions", data.frameCount * data.vertexCount * 3);
      data.uvs = readFloats(scanner, "uvs", data.vertexCount * 2);
      expect(scanner, "colors");
      data.colors = new byte[data.vertexCount * 4];
      for (int i = 0; i < data.colors.length; i++)
        data.colors[i] = (byte) scanner.nextInt();
      expect(scanner, "indices");
      data.indices = new short[indexCount];
      for (int i = 0; i < indexCount; i++)
        data.indices[i] = (short) scanner.nextInt();
      return data;
    }
    catch (RuntimeException e) {
      throw new IOException("Bad mesh " + name, e);
    }
  }

  private static void expect(Scanner scanner, String word) throws IOException {
    // next() throws at the end of input, and readMeshData rewraps that exception.
    String found = scanner.next();
    if (!found.equals(word))
      throw new IOException("Expected " + word + ", found " + found);
  }

  private static int readCount(Scanner scanner, String word) throws IOException {
    expect(scanner, word);
    return scanner.nextInt();
  }

  private static float[] readFloats(Scanner scanner, String word, int count) throws IOException {
    expect(scanner, word);
    float[] values = new float[count];
    for (int i = 0; i < count; i++)
      values[i] = Float.parseFloat(scanner.next());
    return values;
  }
}
