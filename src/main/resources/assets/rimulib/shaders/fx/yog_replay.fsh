// Replay playback: the recorded frame blended with the frame before it.
uniform sampler2D OlderSampler;
uniform vec4 R0;   // game time, tear, rewind seconds, replay blend

void main() {
    fragColor = vec4(mix(texture(DiffuseSampler, texCoord).rgb, texture(OlderSampler, texCoord).rgb, R0.w), 1.0);
}
