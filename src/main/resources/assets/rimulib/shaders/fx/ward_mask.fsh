// Takes the effects back out wherever a ward shelters the scene.
uniform sampler2D SceneSampler;

void main() {
    vec4 fx = texture(DiffuseSampler, texCoord);
    vec3 p = worldPos(texCoord, texture(DepthSampler, texCoord).r);
    for (int i = 0; i < 8; i++) {
        if (i < WardCount && inWard(i, p)) {
            fragColor = texture(SceneSampler, texCoord);
            return;
        }
    }
    fragColor = fx;
}
