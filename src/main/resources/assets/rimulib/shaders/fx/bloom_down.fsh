// One step down the bloom pyramid: a box of four taps, the first step keeping only what glows.
uniform sampler2D AuxSampler;
uniform vec2 TexelSize;
uniform float Prefilter;
uniform float Synthetic;
uniform float MaskAlpha;
uniform float Wide;

void main() {
    vec2 o = TexelSize * (0.5 + 0.5 * Wide);
    vec4 c = (texture(DiffuseSampler, texCoord + vec2(-o.x, -o.y)) + texture(DiffuseSampler, texCoord + vec2(o.x, -o.y))
            + texture(DiffuseSampler, texCoord + vec2(-o.x, o.y)) + texture(DiffuseSampler, texCoord + vec2(o.x, o.y))) * 0.25;
    if (Prefilter > 0.5) {
        // A pass marks what glows in its alpha; the bare scene glows where it is bright.
        float glow = MaskAlpha > 0.5 ? c.a : smoothstep(0.7 - 0.3 * Synthetic, 1.0, luma(c.rgb));
        c.rgb *= glow;
    }
    fragColor = vec4(c.rgb, 1.0);
}
