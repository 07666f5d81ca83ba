// Test pass: the top-left texel of a mod's picture over the whole frame.
uniform sampler2D Picture;

void main() {
    fragColor = vec4(texelFetch(Picture, ivec2(0), 0).rgb, 1.0);
}
