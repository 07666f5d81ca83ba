package cyou.rimuru.rimulib.client.render;

import java.util.function.Consumer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * One full-screen pass: the post-process shader and its uniforms.
 */
@Environment(EnvType.CLIENT)
public record PostPass(String program, Consumer<Uniforms> setup) {}
