// Test pass: a white spot that glows (alpha 1) in the middle of a black frame.
void main() {
    bool inside = distance(texCoord, vec2(0.5)) < 0.05;
    fragColor = inside ? vec4(1.0) : vec4(0.0);
}
