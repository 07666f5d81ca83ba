package cyou.rimuru.rimulib.mc1201.client.render;

import java.util.function.Consumer;

/**
 * One full-screen post-processing pass: a shader program name and a callback that fills
 * its uniforms.
 */
public record PostPass(String program, Consumer<Uniforms> setup) {}
