package cyou.rimuru.rimulib.mc1201.client.render;

import net.minecraft.world.phys.Vec3;

/** Write-only view over an effect's uniforms; keys mirror the shaders' names. */
public interface Uniforms {
  /** Set a float uniform. */
  void f1(String name, float x);

  /** Set a vec2 uniform. */
  void f2(String name, float x, float y);

  /** Set a vec3 uniform. */
  void f3(String name, float x, float y, float z);

  /** Set a vec4 uniform. */
  void f4(String name, float x, float y, float z, float w);

  /** Set a vec4-array uniform from packed floats. */
  void vec4s(String name, float[] values);

  /** Bind a sampler to a named texture. */
  void texture(String name, String id);

  /** Bind a sampler to a raw GL texture. */
  default void glTexture(String name, int glId) {}

  /** Bind a sampler to a recorded frame from some seconds ago. */
  default void tape(String name, float secondsAgo) {}

  /** Bind a sampler to the kept frame. */
  default void kept(String name) {}

  /** Set a vec3 uniform from a vector, reading its raw coordinates. */
  default void v3(String name, Vec3 v) {
    // Coordinates are narrowed from double to float, so large world positions lose precision.
    f3(name, (float) v.f_82479_, (float) v.f_82480_, (float) v.f_82481_);
  }
}
