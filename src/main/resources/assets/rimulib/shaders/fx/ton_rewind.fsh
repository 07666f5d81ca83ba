// Rewind playback: the recorded frame, torn into shifted bands.
uniform vec4 R0;   // game time, tear, rewind seconds, replay blend

void main() {
    float band = floor(texCoord.y * 24.0 + R0.x * 7.0);
    float shift = (fract(sin(band * 17.13) * 437.5) - 0.5) * 0.05 * R0.y;
    fragColor = vec4(texture(DiffuseSampler, vec2(texCoord.x + shift, texCoord.y)).rgb, 1.0);
}
