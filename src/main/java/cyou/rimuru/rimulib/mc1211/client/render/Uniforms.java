/*
 * Sets uniform values and textures for a program, and an instance is passed to a PostPass setup
 * callback. Implementations must provide the six abstract setters. glTexture, tape and kept do
 * nothing by default, and v3 narrows a Vec3 to floats and forwards it to f3.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import net.minecraft.world.phys.Vec3;

public interface Uniforms {

    void f1(String name, float value);

    void f2(String name, float x, float y);

    void f3(String name, float x, float y, float z);

    void f4(String name, float x, float y, float z, float w);

    void vec4s(String name, float[] values);

    void texture(String name, String path);

    default void glTexture(String sampler, int texture) {
    }

    default void tape(String sampler, float secondsAgo) {
    }

    default void kept(String sampler) {
    }

    default void v3(String name, Vec3 v) {
        f3(name, (float) v.x, (float) v.y, (float) v.z);
    }
}
