/*
 * Caches ShaderProgram objects by name, building each from named shader sources. Recreating a name
 * deletes the previous program first. reload rebuilds them all, and RenderManager.onContextChanged
 * calls it after a new GL context.
 */
package valrarix._engine30;

import java.util.HashMap;

/**
 * The shader programs by name. A program asked for before it was created is built from
 * NAME_vs and NAME_ps.
 */
public class ShaderManager {
  private final HashMap<String, ShaderProgram> programs = new HashMap<>();

  public ShaderProgram createProgram(String name, String vsName, String psName) {
    ShaderProgram old = programs.get(name);
    // The old program is deleted before it is replaced, so any reference to it held elsewhere
    // becomes unusable.
    if (old != null)
      old.delete();
    ShaderProgram program = new ShaderProgram(vsName, psName);
    programs.put(name, program);
    return program;
  }

  public ShaderProgram getProgram(String name) {
    ShaderProgram program = programs.get(name);
    // For example, "sky" is built from "sky_vs" and "sky_ps" and cached under "sky".
    return program != null ? program : createProgram(name, name + "_vs", name + "_ps");
  }

  /** Builds every program again in a new GL context. */
  void reload() {
    // The cached ShaderProgram objects stay the same, so references held elsewhere keep working
    // after the reload.
    for (ShaderProgram program : programs.values())
      program.load();
  }

  public void unload() {
    // Deletes every GL program before forgetting the names, so a later getProgram builds a new
    // one.
    for (ShaderProgram program : programs.values())
      program.delete();
    programs.clear();
  }
}
