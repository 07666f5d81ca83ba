// Test program for the warm-up: brightens the frame.
void main() {
    fragColor = vec4(texture(DiffuseSampler, texCoord).rgb * 1.5, 1.0);
}
