#version 330

// The White Space shapes (SaoUi.shape). The vertex colour packs the shape:
//   alpha byte  0x80 | flags << 4 | mode
//   red, green  an RGB 5-6-5 colour (high byte, low byte), or a 16-bit wipe progress
//   blue        alpha or the mode's own parameter
// The whole part of the texture coordinate is the rect size in gui units, its fraction runs
// 0.25..0.75 across the rect. Sampler0 is the noise texture, or the mirror for a mirror shard.

#moj_import <minecraft:dynamictransforms.glsl>

uniform sampler2D Sampler0;

in vec2 texCoord0;
in vec4 vertexColor;

out vec4 fragColor;

float box(vec2 p, vec2 extent, float r) {
    vec2 q = abs(p) - extent + r;
    return length(max(q, 0.0)) + min(max(q.x, q.y), 0.0) - r;
}

void main() {
    ivec4 b = ivec4(round(vertexColor * 255.0));
    int mode = b.a & 15;
    int flags = (b.a >> 4) & 7;
    vec2 size = floor(texCoord0);
    vec2 t = clamp((fract(texCoord0) - 0.25) * 2.0, 0.0, 1.0);
    vec2 p = (t - 0.5) * size;                      // gui units from the centre
    int c = (b.r << 8) | b.g;
    vec3 rgb = vec3(float((c >> 11) & 31) / 31.0, float((c >> 5) & 63) / 63.0, float(c & 31) / 31.0);
    float param = float(b.b) / 255.0;
    float eighths = float(flags + 1) / 8.0;
    float a = 0.0;

    if (mode == 0) {                                 // plate: rounded fill, flag 4 a darker rim
        int corner = flags & 3;
        float r = corner == 3 ? min(size.x, size.y) * 0.5 : float(2 << corner) * 0.5;
        float d = box(p, size * 0.5, r);
        a = param * (1.0 - smoothstep(-0.5, 0.5, d));
        if ((flags & 4) != 0 && d > -1.0) rgb *= 0.8;
    } else if (mode == 1) {                          // shadow: falls off over the margin
        float m = (flags & 4) != 0 ? 16.0 : 8.0;
        float d = box(p, size * 0.5 - m, 0.0);
        a = param * (1.0 - smoothstep(0.0, m, d));
    } else if (mode == 2) {                          // disc: fill, ring, glow, thick ring, face
        float d = length(p) - size.x * 0.5;
        float w = flags == 3 ? 2.0 : 1.0;
        a = flags == 2 ? 1.0 - smoothstep(-size.x * 0.5, 0.0, d)
            : (flags == 1 || flags == 3) ? 1.0 - smoothstep(w * 0.5 - 0.5, w * 0.5 + 0.5, abs(d + w * 0.5))
            : 1.0 - smoothstep(-0.5, 0.5, d);
        a *= param;
    } else if (mode == 3) {                          // arc: a ring over `param` of the sweep
        float d = abs(length(p) - size.x * 0.5 + 1.0);
        float turn = fract(atan(p.x, -p.y) / 6.2831853 + 1.0);
        a = eighths * (1.0 - smoothstep(0.5, 1.5, d)) * step(turn, param);
    } else if (mode == 4) {                          // wipe: covers up to the progress
        float progress = float(c) / 65535.0;
        rgb = vec3(1.0);
        a = param * step(t.x, progress);
    } else if (mode == 5) {                          // shard; with the mirror flag, the mirror
        a = param;
        if ((flags & 4) != 0) {
            // Mirror shards pack their centre into the whole part of the coordinate instead.
            vec2 at = size / 2047.0 + (t - 0.5) * (0.8 + float(b.g) / 255.0 * 0.5) * 0.1;
            rgb = texture(Sampler0, at).rgb;
        }
        a *= 1.0 - step(1.0, abs(p.x) / (size.x * 0.5) + abs(p.y) / (size.y * 0.5));
    } else if (mode == 6) {                          // reticle: a ring and four ticks
        float d = abs(length(p) - 8.0 - 2.0 * param);
        float tick = step(min(abs(p.x), abs(p.y)), 0.5) * step(10.0, max(abs(p.x), abs(p.y)));
        a = eighths * max(1.0 - smoothstep(0.5, 1.0, d), tick);
    } else if (mode == 7 || mode == 8) {             // rule / line: one unit across the middle
        float drawn = mode == 7 ? param : 1.0;
        float edge = min(t.x, 1.0 - t.x) * size.x;
        float fade = ((flags & 3) != 0 && (flags & 4) == 0) ? clamp(edge / 12.0, 0.0, 1.0) : 1.0;
        a = (mode == 7 ? 1.0 : param) * fade * step(abs(p.y), 0.5) * step(t.x, drawn);
    }
    if (a <= 0.0) discard;
    fragColor = vec4(rgb, a) * ColorModulator;
}
