// Test pass: the whole frame in one colour.
uniform vec4 Tint;

void main() {
    fragColor = Tint;
}
