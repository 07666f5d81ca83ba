/*
 * Pairs a shader program name with the callback that sets its uniforms.
 */
package cyou.rimuru.rimulib.mc1211.client.render;

import java.util.function.Consumer;

public record PostPass(String program, Consumer<Uniforms> setup) {
}
