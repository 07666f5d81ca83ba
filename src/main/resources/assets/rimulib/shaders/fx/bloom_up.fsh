// One step up the bloom pyramid: a tent over the smaller level added to this level's own.
uniform sampler2D AuxSampler;
uniform vec2 TexelSize;
uniform float Radius;
uniform float Wide;

void main() {
    vec2 o = TexelSize * Radius;
    vec3 c = texture(DiffuseSampler, texCoord).rgb * 4.0;
    c += (texture(DiffuseSampler, texCoord + vec2(o.x, 0.0)).rgb + texture(DiffuseSampler, texCoord - vec2(o.x, 0.0)).rgb
            + texture(DiffuseSampler, texCoord + vec2(0.0, o.y)).rgb + texture(DiffuseSampler, texCoord - vec2(0.0, o.y)).rgb) * 2.0;
    c += texture(DiffuseSampler, texCoord + o).rgb + texture(DiffuseSampler, texCoord - o).rgb
            + texture(DiffuseSampler, texCoord + vec2(o.x, -o.y)).rgb + texture(DiffuseSampler, texCoord + vec2(-o.x, o.y)).rgb;
    fragColor = vec4(c / 16.0 * (1.0 + 0.25 * Wide) + texture(AuxSampler, texCoord).rgb, 1.0);
}
