// Test pass: the ward uniforms as a colour.
void main() {
    fragColor = vec4(float(WardCount) / 8.0, Wards[0].w / 16.0, (Wards[0].x + 8.0) / 16.0, 1.0);
}
