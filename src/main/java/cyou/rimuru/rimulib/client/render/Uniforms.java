package cyou.rimuru.rimulib.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.world.phys.Vec3;

/**
 * Backend-neutral uniform setters offered to draw-time bindings.
 */
@Environment(EnvType.CLIENT)
public interface Uniforms {
    /** Scalar and vector float uniforms by name. */
    void f1(String path, float v);
    void f2(String path, float x, float y);
    void f3(String path, float x, float y, float z);
    void f4(String path, float x, float y, float z, float w);

    /** A named vec4-array uniform given as flat values. */
    void vec4s(String path, float[] values);

    /** Binds a texture, given by path, to the sampler {@code path}. */
    void texture(String path, String texturePath);

    /** Binds a raw GL texture id to a sampler. No-op by default. */
    default void glTexture(String sampler, int texture) {}

    /** Binds a sampler to the capture tape, {@code secondsAgo} old. No-op by default. */
    default void tape(String sampler, float secondsAgo) {}

    /** Marks a sampler as holding state kept frame to frame. No-op by default. */
    default void kept(String sampler) {}

    /**
     * Vector components are narrowed from double to float.
     */
    default void v3(String name, Vec3 v) {
        f3(name, (float) v.x, (float) v.y, (float) v.z);
    }
}
